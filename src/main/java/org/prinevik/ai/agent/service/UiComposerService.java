/*
 * Drives one AI-assisted edit of a userview JSON tree, either for a WebSocket session or
 * headlessly into a consumer of JSON events. Each edit builds a language model client from the
 * configured AI service and a persona system prompt. It also builds a task prompt, placed after
 * any image prompt and earlier conversation turns, and hands seven composer tools to the injected
 * agent. The tools and this class share state through static per-thread holders on
 * UiComposerToolBase: inputs are set before the run, the resulting userview and any tool error are
 * read after it, and all holders are removed in a finally block. A returned userview is repaired
 * and checked for structure before it replaces the client's state. The helpers in the lower half
 * edit a userview tree by slash path or by properties.id.
 */
package org.prinevik.ai.agent.service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.core.AgentFactory;
import org.prinevik.ai.agent.lib.ComposerPaletteTool;
import org.prinevik.ai.agent.lib.UiComposerToolBase;
import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.lib.composer.UiComposerChat;
import org.prinevik.ai.agent.model.AgentComponent;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.SystemAgentAbstract;
import org.prinevik.ai.agent.model.SystemAgentRequest;
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.ai.agent.utils.AppContextBuilder;
import org.prinevik.ai.agent.utils.ComposerHistoryUtil;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.ExistingUserviewResolver;
import org.prinevik.ai.agent.utils.HashVariableUtil;
import org.prinevik.ai.agent.utils.ImageUtils;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.llm.LLMConfigFactory;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-run fields. Everything a run needs lives in locals, in the session's user
 * properties, in AgentExecutionContext keyed by runId, or in the tool holders.
 */
public class UiComposerService {

    /**
     * Agent that performs every run. It is also the source of trace events, through subscribe and
     * unsubscribe keyed by the runId.
     */
    private final SystemAgentAbstract uiBuilderAgent;
    /**
     * Only the WebSocket edit is submitted here. The headless edit runs on whichever thread calls
     * executeHeadless.
     */
    private final ExecutorService executorService;

    public UiComposerService(SystemAgentAbstract uiBuilderAgent, ExecutorService executorService) {
        this.uiBuilderAgent = uiBuilderAgent;
        this.executorService = executorService;
    }

    /**
     * Prepares a connection for chat. It aborts any run recorded on the session and records the
     * user and session ids. It stops with AI_SERVICES_NOT_CONFIGURED when no AI service is active;
     * otherwise it sends a status message and, unless the client says it is reconnecting, a
     * welcome message.
     */
    public void handleInitMessage(Session session, JSONObject message) {
        // Cancel any agentic run left alive by the previous WebSocket connection
        String staleRunId = (String) session.getUserProperties().get("agentRunId");
        if (staleRunId != null) {
            // A failing abort request is swallowed so initialisation still goes on. The property
            // is removed either way, so the same run is not aborted again by a later init.
            try { DbHelper.requestAbort(staleRunId); } catch (Exception ignored) {}
            session.getUserProperties().remove("agentRunId");
        }

        try {
            String userId = org.prinevik.workflow.util.WorkflowUtil.getCurrentUsername();
            String sessionId = message.optString("sessionId"); // Get session ID sent from UI

            LogUtil.debug(this.getClass().getName(), "Initializing UI designer chat for user: " + userId + ", session: " + sessionId);

            // Later handlers on this connection can read these values back from the session. The
            // sessionId is an empty string when the client leaves it out, because optString
            // defaults to empty.
            session.getUserProperties().put("userId", userId);
            session.getUserProperties().put("sessionId", sessionId);

            if (!CredentialUtil.hasActiveAiService()) {
                WebsocketUtil.sendErrorMessage(this, session,
                        AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", UiComposerChat.class.getName(), "agent/messages/agentComposer"),
                        "AI_SERVICES_NOT_CONFIGURED");
                return;
            }

            JSONObject response = new JSONObject();
            response.put("type", "status");
            response.put("message", AppPluginUtil.getMessage("agentComposer.ui.status.initialized", UiComposerChat.class.getName(), "agent/messages/agentComposer"));
            WebsocketUtil.sendMessage(this, session, response.toString());

            // A reconnecting client already shows its conversation, so only a first connection
            // gets the welcome text.
            boolean isReconnect = message.optBoolean("reconnect", false);
            if (!isReconnect) {
                JSONObject welcomeResponse = AbstractComposerChat.createWelcomeMessage(
                        AppPluginUtil.getMessage("agentComposer.ui.welcome", UiComposerChat.class.getName(), "agent/messages/agentComposer")
                );
                WebsocketUtil.sendMessage(UiComposerService.this, session, welcomeResponse.toString());
            }

        } catch (RuntimeException e) {
            // Only RuntimeException is caught. The client gets the generic localized init-failed
            // message and the details go to the log.
            LogUtil.error(this.getClass().getName(), e, "Error handling init message");
            WebsocketUtil.sendErrorMessage(this, session,
                    AppPluginUtil.getMessage("agentComposer.common.error.initFailed", UiComposerChat.class.getName(), "agent/messages/agentComposer"));
        }
    }

    /**
     * Runs one agent edit of the userview for a WebSocket client. Validation and user capture
     * happen on the socket thread, the agent run happens on the executor, and every outcome is
     * sent back through WebsocketUtil. Outcomes are complete, error, aborted, or partial result on
     * failure. Absent string fields read as empty strings and absent counters as 0.
     */
    public void handleAgenticEditMessage(Session session, JSONObject incoming) {
        String userMessage     = incoming.optString("message");
        JSONObject json        = incoming.optJSONObject("json");
        JSONObject selectedElement = incoming.optJSONObject("selectedElement");
        JSONObject paletteElements = incoming.optJSONObject("paletteElements");
        String appId           = incoming.optString("appId");
        String appVersion      = incoming.optString("appVersion");
        String selectedAiService = incoming.optString("selectedAiService");
        boolean hasImage       = incoming.optBoolean("hasImage", false);
        String imageBase64     = incoming.optString("imageBase64");
        String imageFileName   = incoming.optString("imageFileName");
        // The undo and redo counts are only written into the prompt. Nothing here applies an undo
        // or redo.
        int undoSteps          = incoming.optInt("undoSteps", 0);
        int redoSteps          = incoming.optInt("redoSteps", 0);
        // Answered user/assistant turns from the conversation.
        JSONArray history = ComposerHistoryUtil.answeredTurns(incoming.optJSONArray("history"));

        // Validate: json must be present
        if (json == null) {
            // With no JSON nothing is submitted and the working notice is never sent, so the
            // client receives only this error.
            WebsocketUtil.sendErrorMessage(this, session,
                AppPluginUtil.getMessage("agentComposer.ui.error.noData", UiComposerChat.class.getName(), "agent/messages/agentComposer"));
            return;
        }

        // Capture the current user on the WS thread before handing off to the executor.
        final String capturedUsername = WorkflowUtil.getCurrentUsername();
        // Both names are stored under the runId in AgentExecutionContext once the task starts,
        // which is how code running during the executor task reads them.
        final String capturedFullName = WorkflowUtil.getCurrentUserFullName();

        // Sent before submission so the client has feedback while the task waits for an executor
        // thread.
        WebsocketUtil.sendAgenticTextDelta(this, session,
                AppPluginUtil.getMessage("agentComposer.common.working", UiComposerChat.class.getName(), "agent/messages/agentComposer"));

        // The composer class is resolved here, on the socket thread, and handed to
        // withComposerContext together with the task.
        String composerClass = AbstractComposerChat.getActiveComposerClass(UiComposerChat.class);
        executorService.submit(AbstractComposerChat.withComposerContext(composerClass, () -> {
            // These three are declared outside the try so the finally block can unsubscribe and
            // delete temp files even when setup fails early.
            java.util.UUID traceListenerId = null;
            String runId = null;
            List<java.io.File> tempFiles = new ArrayList<>();
            try {
                // Generate a runId for this run (defined early so finally block can use it)
                runId = "RUN-" + java.util.UUID.randomUUID();
                // Stash appId, username, fullName in AgentExecutionContext for this run.
                AgentExecutionContext.put(runId, "appId", appId);
                AgentExecutionContext.put(runId, "username", capturedUsername);
                AgentExecutionContext.put(runId, "fullName", capturedFullName);
                // Subscribe to traces BEFORE agent.run so we don't miss any events.
                final String finalRunId = runId;
                // Each trace payload is forwarded as it arrives. When it reports a successful Tool
                // step and the result holder already has a userview, an agentic_partial_update
                // carrying that userview is also sent. Its step label prefers personalizedName,
                // then label, then the word step.
                traceListenerId = uiBuilderAgent.subscribe(runId, payload -> {
                    WebsocketUtil.forwardAgentEvent(UiComposerService.this, session, finalRunId, payload);
                    try {
                        // A payload that is not JSON has already been forwarded above. For such a
                        // payload only the partial update is skipped, and the parse error is
                        // dropped.
                        JSONObject tp = new JSONObject(payload);
                        if ("Tool".equals(tp.optString("type")) && "SUCCESS".equals(tp.optString("status"))) {
                            JSONObject currentState = UiComposerToolBase.RESULT_HOLDER.get();
                            if (currentState != null) {
                                JSONObject partial1 = new JSONObject();
                                partial1.put("type", "agentic_partial_update");
                                partial1.put("json", currentState);
                                partial1.put("step", tp.optString("personalizedName", tp.optString("label", "step")));
                                WebsocketUtil.sendMessage(UiComposerService.this, session, partial1.toString());
                            }
                        }
                    } catch (Exception e) { /* ignore parse errors */ }
                });
                // Recording the run and listener ids on an open session is what lets a later init
                // on this session abort the run. A closed session is not written to.
                if (session.isOpen()) {
                    session.getUserProperties().put("agentRunId", runId);
                    session.getUserProperties().put("traceListenerId", traceListenerId);
                }

                PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

                // Build LLM per-request
                LLMConfig llmConfig = LLMConfigFactory.createByServiceOrActive(selectedAiService);
                String providerName = llmConfig.getProviderName();
                // A non-empty custom endpoint wins over the provider's default endpoint.
                // getCustomEndpointUrl must return a non-null value here; otherwise isEmpty throws
                // and the run ends in the catch below.
                String apiUrl = llmConfig.getCustomEndpointUrl().isEmpty() ? llmConfig.getApiEndpoint() : llmConfig.getCustomEndpointUrl();
                Map<String, Object> llmProperties = new HashMap<>();
                llmProperties.put("apiKey", llmConfig.getApiKey());
                llmProperties.put("model", llmConfig.getModelName());
                llmProperties.put("apiUrl", apiUrl);
                // Additional config is merged after the base keys, so it can override apiKey,
                // model or apiUrl. maxTokens is put afterwards, so it is always the string 16000
                // whatever the config holds.
                if (llmConfig.getAdditionalConfig() != null) {
                    llmProperties.putAll(llmConfig.getAdditionalConfig());
                }
                llmProperties.put("maxTokens", "16000");
                AgentLLMAbstract llm = AgentFactory.createLLM(pluginManager, providerName, llmProperties);

                // Pre-compute column detail flag
                boolean needsColumnDetail = needsColumnDetail(userMessage, selectedElement);
                // Resolve app forms once for this request
                JSONObject appFormsContext = getAppContext(appId, appVersion, needsColumnDetail);

                // Build system agent prompt
                AgentPromptAbstract systemPrompt = (AgentPromptAbstract) AgentFactory.create(
                    pluginManager, AgentComponent.PersonaAgentPrompt,
                    Map.of("role", "Prinevik UI Builder Assistant",
                           "backstory", buildSystemPrompt())
                );

                // The persona prompt is the only system-side prompt. Everything specific to this
                // request goes into taskPrompts.
                List<AgentPromptAbstract> agentPrompts = new ArrayList<>();
                agentPrompts.add(systemPrompt);

                // Build task prompt (instructions + edit history counts + JSON state)
                String taskPromptText = buildAgenticEditPrompt(userMessage, json, selectedElement, undoSteps, redoSteps);

                // Create image prompts for file context.
                List<AgentPromptAbstract> imagePrompts = new ArrayList<>();

                // Handle image if provided
                if (hasImage && imageBase64 != null && !imageBase64.isEmpty()) {
                    // A missing file name defaults to image.jpg. The image note is put in front of
                    // the task text, and an empty user message is replaced in that note by a
                    // request to build a page from the image.
                    String imgFileName = imageFileName != null && !imageFileName.isEmpty() ? imageFileName : "image.jpg";

                    // Modify task prompt to reference image
                    String imageContext = "\n\n[IMAGE PROVIDED: " + imgFileName + "]\n"
                        + "The user has uploaded an image. Analyse it and use it as reference for creating or modifying "
                        + "the UI page. Map the visual layout to the Prinevik userview JSON structure.\n\n"
                        + "User request: " + (userMessage.isEmpty() ? "Create a UI page based on the uploaded image." : userMessage);
                    taskPromptText = imageContext + "\n\n" + taskPromptText;

                    // Create FileAgentPrompt (writes temp file or uses base64 for cloud compatibility)
                    try {
                        // The file is added to tempFiles right after it is written and before the
                        // prompt is created. If AgentFactory.create then throws, the finally block
                        // still deletes it.
                        java.io.File tempFile = ImageUtils.writeTempImageFile(imageBase64, imgFileName);
                        tempFiles.add(tempFile);
                        imagePrompts.add((AgentPromptAbstract) AgentFactory.create(
                            pluginManager, AgentComponent.FileAgentPrompt, Map.of(
                                "source", "system",
                                "fileType", "IMAGE",
                                "filePath", tempFile.getAbsolutePath(),
                                "purpose", imgFileName,
                                "msgRole", "USER",
                                "appResorce", "",
                                "formDefId", "",
                                "fieldId", "",
                                "url", ""
                            )
                        ));
                    } catch (SecurityException se) {
                        // Cloud environment - use base64 data URI as fallback
                        LogUtil.warn(this.getClass().getName(), "Cannot create temp file in cloud environment, using base64 fallback: " + se.getMessage());
                        // Only SecurityException leads to this base64 fallback. Any other failure
                        // while writing the file reaches the outer catch and ends the run with an
                        // error.
                        imagePrompts.add((AgentPromptAbstract) AgentFactory.create(
                            pluginManager, AgentComponent.FileAgentPrompt, Map.of(
                                "source", "system",
                                "fileType", "IMAGE",
                                "filePath", "base64:" + imageBase64,
                                "purpose", imgFileName,
                                "msgRole", "USER",
                                "appResorce", "",
                                "formDefId", "",
                                "fieldId", "",
                                "url", ""
                            )
                        ));
                    }
                }

                // Create task prompt (user request + JSON state)
                AgentPromptAbstract taskPrompt = (AgentPromptAbstract) AgentFactory.create(
                    pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of(
                        "msgRole", "USER",
                        "prompt", taskPromptText
                    )
                );

                // Add image prompt and conversation history before the current task prompt
                List<AgentPromptAbstract> taskPrompts = new ArrayList<>(imagePrompts);

                // Inject conversation history
                if (history != null) {
                    // Prompt order becomes image prompts, then history turns in array order, then
                    // the current task prompt last. Turns that are not objects, have empty
                    // content, or carry a role other than user or assistant are dropped.
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject turn = history.optJSONObject(i);
                        if (turn == null) continue;
                        String role = turn.optString("role", "");
                        String content = turn.optString("content", "");
                        if (content.isEmpty()) continue;
                        if ("user".equals(role)) {
                            taskPrompts.add((AgentPromptAbstract) AgentFactory.create(
                                pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of(
                                    "msgRole", "USER", "prompt", content)));
                        } else if ("assistant".equals(role)) {
                            taskPrompts.add((AgentPromptAbstract) AgentFactory.create(
                                pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of(
                                    "msgRole", "ASSISTANT", "prompt", content)));
                        }
                    }
                }

                // Added last so the model's final user message is the current request together
                // with the current JSON state.
                taskPrompts.add(taskPrompt);

                // Store per-turn data in PERSISTENT ThreadLocals — values must survive
                // across tool calls within agent.run(). Never removed mid-run.
                UiComposerToolBase.CURRENT_USERVIEW.set(new JSONObject(json.toString()));
                // CURRENT_USERVIEW above holds a copy made by a string round trip, so tool edits
                // never touch json, which stays the baseline for repair, policy and change checks.
                // The selected id is the element's own id, else properties.id; when both are empty
                // SELECTED_ELEMENT_ID is not set.
                if (selectedElement != null) {
                    String selId = selectedElement.optString("id",
                        selectedElement.optJSONObject("properties") != null
                            ? selectedElement.optJSONObject("properties").optString("id", "") : "");
                    if (!selId.isEmpty()) UiComposerToolBase.SELECTED_ELEMENT_ID.set(selId);
                }
                UiComposerToolBase.APP_CONTEXT.set(appFormsContext);
                // Without client palette elements this holder stays unset on this path. The
                // headless path falls back to a built catalog instead.
                if (paletteElements != null) {
                    UiComposerToolBase.PALETTE_ELEMENTS.set(paletteElements);
                }

                // Create tools via AgentFactory
                Map<String, Object> emptyProps = new HashMap<>();
                // Seven tools are created for each request with empty properties. List order is
                // the order handed to the request.
                AgentToolAbstract navigationTool    = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.NavigationComposerTool, emptyProps);
                AgentToolAbstract pageContentTool   = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.PageContentComposerTool, emptyProps);
                AgentToolAbstract themeTool         = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.ThemeComposerTool, emptyProps);
                AgentToolAbstract settingsTool      = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.SettingsComposerTool, emptyProps);
                AgentToolAbstract uiComposerTool    = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.UiComposerAgentTool, emptyProps);
                AgentToolAbstract appContextTool    = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.AppContextTool, emptyProps);
                AgentToolAbstract skillComposerTool = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.SkillComposerTool, Map.of());

                final List<AgentToolAbstract> tools = new ArrayList<>(List.of(navigationTool, pageContentTool, themeTool, settingsTool, uiComposerTool, appContextTool, skillComposerTool));

                // Build and run agent
                SystemAgentRequest req = new SystemAgentRequest(llm, agentPrompts, taskPrompts, tools, List.of(), false);
                // The same runId names the trace subscription above and the abort checks through
                // DbHelper, so the three stay in step.
                req.setRunId(runId);

                // Clear holders before agent.run()
                UiComposerToolBase.RESULT_HOLDER.remove();
                // Clearing just before the run means any value read afterwards was written during
                // this run. Nothing is left over from an earlier task on the same thread.
                UiComposerToolBase.ERROR_HOLDER.remove();

                // LIVE RUN
                LogUtil.debug(this.getClass().getName(), "[handleAgenticEditMessage] starting agent run. userMessage=" + userMessage);
                // Blocks this executor thread until the agent finishes. Tool calls fill the result
                // and error holders meanwhile.
                Response r = uiBuilderAgent.run(req, new HashMap<>());

                // Read tool results after agent.run() returns
                JSONObject updatedUserview = UiComposerToolBase.RESULT_HOLDER.get();
                // The holders are read before the abort check. An aborted run discards them, and
                // the finally block clears them.
                String toolError = UiComposerToolBase.ERROR_HOLDER.get();
                LogUtil.debug(this.getClass().getName(), "[handleAgenticEditMessage] agent run complete. updatedUserview=" + (updatedUserview != null ? "present" : "null") + " toolError=" + toolError);

                // If abort was requested, report it and stop here
                if (DbHelper.isRunAborted(runId)) {
                    WebsocketUtil.sendAgenticAborted(this, session);
                    return;
                }

                // Build final response
                String finalMessage = AppPluginUtil.getMessage("agentComposer.ui.success", UiComposerChat.class.getName(), "agent/messages/agentComposer");

                // With no tool result the outcome is chosen in order. Non-empty agent text wins
                // and is sent as complete with the unchanged json and changed false. Next comes a
                // tool error, sent as an agentic error. Last is the localized no-changes notice.
                if (updatedUserview == null) {
                    String agentText = r != null && r.getContent() != null && !r.getContent().trim().isEmpty()
                        ? r.getContent().trim() : null;
                    if (agentText != null) {
                        // Conversational reply: unwrap a {"message": ...} wrapper if present
                        String displayMessage = agentText;
                        try {
                            // Example: the reply {"message":"Hello"} is shown as Hello. A JSON
                            // reply without a message key, or text that does not parse, is shown
                            // whole.
                            displayMessage = new JSONObject(agentText).optString("message", agentText);
                        } catch (Exception ignored) {}
                        LogUtil.debug(this.getClass().getName(), "Agent responded without tool call - forwarding text response.");
                        WebsocketUtil.sendAgenticComplete(this, session, displayMessage, json, false);
                        return;
                    }
                    if (toolError != null && !toolError.isEmpty()) {
                        LogUtil.debug(this.getClass().getName(), "[handleAgenticEditMessage] sending agentic error: Tool error: " + toolError);
                        WebsocketUtil.sendAgenticError(this, session,
                            String.format(AppPluginUtil.getMessage("agentComposer.ui.error.tool", UiComposerChat.class.getName(), "agent/messages/agentComposer"), toolError));
                        return;
                    }
                    LogUtil.warn(this.getClass().getName(), "Agent produced no tool call and no text response.");
                    WebsocketUtil.sendAgenticComplete(this, session,
                        AppPluginUtil.getMessage("agentComposer.ui.error.noChanges", UiComposerChat.class.getName(), "agent/messages/agentComposer"),
                        json, false);
                    return;
                }

                // Use agent text as final message if available
                if (r != null && r.getContent() != null && !r.getContent().trim().isEmpty()) {
                    // Agent text replaces the default success message. A JSON reply supplies its
                    // message key, and any other text goes through ComposerSummary.fromAgentText
                    // with the default as fallback.
                    String agentText = r.getContent().trim();
                    try {
                        JSONObject wrapper = new JSONObject(agentText);
                        finalMessage = wrapper.optString("message", finalMessage);
                    } catch (Exception ignored) {
                        finalMessage = ComposerSummary.fromAgentText(agentText, finalMessage);
                    }
                }

                // Repair mirrored structural fields first.
                repairUserviewJson(updatedUserview, json);

                // Reject code content that the tool output adds over the original userview
                java.util.List<String> codeAdded = ComposerPluginPolicy.newCodeContent(json, updatedUserview);

                // Repair runs first so that the code-content check and the validation both see the
                // filled-in properties and setting. The code-content refusal comes next and
                // structural validation last. Any of the three stops the run before the client
                // state is replaced.
                if (!codeAdded.isEmpty()) {
                    WebsocketUtil.sendAgenticError(this, session,
                        ComposerPluginPolicy.refusalForUser(codeAdded));
                    return;
                }
                // validateUserviewJson returns null for a valid tree. Otherwise it returns a
                // reason, which is formatted into the localized invalidJson message.
                String validationError = validateUserviewJson(updatedUserview);
                if (validationError != null) {
                    LogUtil.warn(this.getClass().getName(), "Userview JSON failed validation: " + validationError);
                    WebsocketUtil.sendAgenticError(this, session,
                        String.format(AppPluginUtil.getMessage("agentComposer.ui.error.invalidJson", UiComposerChat.class.getName(), "agent/messages/agentComposer"), validationError));
                    return;
                }

                LogUtil.debug(this.getClass().getName(), "[handleAgenticEditMessage] sending agentic_complete. message=" + finalMessage);

                // Don't show success message if no changes were made
                boolean hasChanges = !updatedUserview.similar(json);
                // similar compares deeply with the original json. A tool call that leaves the tree
                // identical therefore reports No changes were needed with changed false, instead
                // of the success text.
                WebsocketUtil.sendAgenticComplete(this, session,
                    hasChanges ? finalMessage : "No changes were needed.",
                    updatedUserview, hasChanges);

            } catch (Exception ex) {
                // If abort was requested, report it and stop here
                if (runId != null && DbHelper.isRunAborted(runId)) {
                    WebsocketUtil.sendAgenticAborted(this, session);
                    return;
                }
                // Failures that are not aborts are logged and turned into a localized friendly
                // message.
                LogUtil.error(this.getClass().getName(), ex, "Runtime agentic edit failed");
                String friendly = ComposerErrorUtil.toUserFriendlyMessage(ex, UiComposerChat.class.getName(), "agent/messages/agentComposer");
                // If a tool updated the userview before the exception fired, apply it rather than discard it
                JSONObject partial = UiComposerToolBase.RESULT_HOLDER.get();
                // A userview left in the result holder by an earlier successful tool call is
                // delivered as complete, with changed true and a partial-applied note, so work
                // done before the failure reaches the client. It is sent without the repair and
                // validation steps.
                if (partial != null) {
                    WebsocketUtil.sendAgenticComplete(this, session,
                        friendly + " " + AppPluginUtil.getMessage("agentComposer.common.error.partialApplied", UiComposerChat.class.getName(), "agent/messages/agentComposer"), partial, true);
                } else {
                    WebsocketUtil.sendAgenticError(this, session, friendly);
                }
            } finally {
                // Every holder is removed on every exit path, so nothing set for this run stays on
                // the executor thread for whatever task it runs next.
                UiComposerToolBase.RESULT_HOLDER.remove();
                UiComposerToolBase.ERROR_HOLDER.remove();
                UiComposerToolBase.CURRENT_USERVIEW.remove();
                UiComposerToolBase.SELECTED_ELEMENT_ID.remove();
                UiComposerToolBase.APP_CONTEXT.remove();
                UiComposerToolBase.PALETTE_ELEMENTS.remove();
                for (java.io.File f : tempFiles) {
                    // Deletion is best effort; a failure to delete one file does not stop the
                    // others or the unsubscribe.
                    try { f.delete(); } catch (Exception ignored) {}
                }
                // Unsubscribing ends trace forwarding to this session. It is skipped when
                // subscription never happened.
                try { if (traceListenerId != null && runId != null) uiBuilderAgent.unsubscribe(runId, traceListenerId); } catch (Exception ignored) {}
            }
        }));
    }

    /** Headless entry — wraps the event sink with the composer's plugin policy guard. */
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Every event of the headless run, including run_started and errors, passes through the
        // guard built from the original json before reaching the caller's sink.
        runHeadless(incoming, ComposerPluginPolicy
            .guardResults(incoming.optJSONObject("json"), eventSink));
    }

    /**
     * Headless counterpart of {@link #handleAgenticEditMessage}: runs one UI
     * edit and streams milestones to {@code eventSink} as JSON objects. The
     * {@code try/finally} clears the ThreadLocals and temp files on every path.
     */
    private void runHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Reads the same request fields as the WebSocket handler, with the same empty-string,
        // false and zero defaults.
        String userMessage       = incoming.optString("message");
        JSONObject json          = incoming.optJSONObject("json");
        JSONObject selectedElement = incoming.optJSONObject("selectedElement");
        JSONObject paletteElements = incoming.optJSONObject("paletteElements");
        String appId             = incoming.optString("appId");
        String appVersion        = incoming.optString("appVersion");
        String selectedAiService = incoming.optString("selectedAiService");
        boolean hasImage         = incoming.optBoolean("hasImage", false);
        String imageBase64       = incoming.optString("imageBase64");
        String imageFileName     = incoming.optString("imageFileName");
        int undoSteps            = incoming.optInt("undoSteps", 0);
        int redoSteps            = incoming.optInt("redoSteps", 0);
        JSONArray history        = ComposerHistoryUtil.answeredTurns(incoming.optJSONArray("history"));

        // Missing json yields a single agentic_error and no run_started, so a caller gets no runId
        // in that case.
        if (json == null) {
            JSONObject err = new JSONObject();
            err.put("type", "agentic_error");
            err.put("message", "No UI data provided.");
            eventSink.accept(err);
            return;
        }

        // The runId is generated here and announced to the caller immediately.
        String runId = "RUN-" + java.util.UUID.randomUUID();
        // run_started goes out before any setup, so the caller holds the runId, which the abort
        // checks below look up, for the whole run.
        JSONObject runStarted = new JSONObject();
        runStarted.put("type", "run_started");
        runStarted.put("runId", runId);
        eventSink.accept(runStarted);

        // Declared before the try so the finally block can unsubscribe and delete temp files
        // whatever fails.
        UUID traceListenerId = null;
        List<File> tempFiles = new ArrayList<>();
        try {
            // Same trace forwarding as the WebSocket handler, but into the sink.
            final String finalRunId = runId;
            // Unlike the WebSocket listener, nothing is forwarded for a payload that fails to
            // parse. The agentic_trace wrapper embeds the parsed object, and the failure is only
            // logged.
            traceListenerId = uiBuilderAgent.subscribe(runId, payload -> {
                try {
                    JSONObject tracePayload = new JSONObject(payload);
                    JSONObject out = new JSONObject();
                    out.put("type", "agentic_trace");
                    out.put("runId", finalRunId);
                    out.put("payload", tracePayload);
                    eventSink.accept(out);

                    // Every SUCCESS tool finish carries the userview as it
                    // stands at that instant, so a client can render partial state.
                    if ("Tool".equals(tracePayload.optString("type"))
                            && "SUCCESS".equals(tracePayload.optString("status"))) {
                        JSONObject currentState = UiComposerToolBase.RESULT_HOLDER.get();
                        if (currentState != null) {
                            JSONObject partial1 = new JSONObject();
                            partial1.put("type", "agentic_partial_update");
                            partial1.put("json", currentState);
                            partial1.put("step", tracePayload.optString(
                                "personalizedName", tracePayload.optString("label", "step")));
                            eventSink.accept(partial1);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error(this.getClass().getName(), e, "Failed to forward agent trace");
                }
            });

            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

            // Built exactly as on the WebSocket path: a custom endpoint wins over the default,
            // additional config is merged, and maxTokens is fixed at 16000.
            LLMConfig llmConfig = LLMConfigFactory.createByServiceOrActive(selectedAiService);
            String providerName = llmConfig.getProviderName();
            String apiUrl = llmConfig.getCustomEndpointUrl().isEmpty()
                ? llmConfig.getApiEndpoint() : llmConfig.getCustomEndpointUrl();
            Map<String, Object> llmProperties = new HashMap<>();
            llmProperties.put("apiKey", llmConfig.getApiKey());
            llmProperties.put("model", llmConfig.getModelName());
            llmProperties.put("apiUrl", apiUrl);
            if (llmConfig.getAdditionalConfig() != null) {
                llmProperties.putAll(llmConfig.getAdditionalConfig());
            }
            llmProperties.put("maxTokens", "16000");
            AgentLLMAbstract llm = AgentFactory.createLLM(pluginManager, providerName, llmProperties);

            boolean needsColumnDetail = needsColumnDetail(userMessage, selectedElement);
            JSONObject appFormsContext = getAppContext(appId, appVersion, needsColumnDetail);

            // Resolve the userview to edit; fall back to an empty userview skeleton
            JSONObject effectiveJson = ExistingUserviewResolver.resolve(AppUtil.getCurrentAppDefinition(),
                json, userMessage);
            // The resolver receives the current app definition, the client json and the message,
            // and its result replaces json as the baseline for the prompt, tools and repair. A
            // null or empty result falls back to a skeleton with blank ids and no categories. Its
            // empty properties.id matches the prompt's rule to call init_userview first.
            if (effectiveJson == null || effectiveJson.length() == 0) {
                effectiveJson = new JSONObject("{\"className\":\"org.joget.apps.userview.model.Userview\",\"properties\":{\"id\":\"\",\"name\":\"\",\"description\":\"\"},\"setting\":{\"properties\":{\"userviewName\":\"\",\"theme\":{\"className\":\"\",\"properties\":{}}}},\"categories\":[]}");
            }

            AgentPromptAbstract systemPrompt = (AgentPromptAbstract) AgentFactory.create(
                pluginManager, AgentComponent.PersonaAgentPrompt,
                Map.of("role", "Prinevik UI Builder Assistant", "backstory", buildSystemPrompt())
            );

            // The task prompt shows the resolved userview, not the raw client json.
            String taskPromptText = buildAgenticEditPrompt(userMessage, effectiveJson, selectedElement, undoSteps, redoSteps);

            // Images: temp file where possible, base64 data URI otherwise.
            List<AgentPromptAbstract> imagePrompts = new ArrayList<>();
            if (hasImage && imageBase64 != null && !imageBase64.isEmpty()) {
                String imgFileName = imageFileName != null && !imageFileName.isEmpty() ? imageFileName : "image.jpg";
                String imageContext = "\n\n[IMAGE PROVIDED: " + imgFileName + "]\n"
                    + "The user has uploaded an image. Analyse it and use it as reference for creating or modifying "
                    + "the UI page. Map the visual layout to the Prinevik userview JSON structure.\n\n"
                    + "User request: " + (userMessage.isEmpty() ? "Create a UI page based on the uploaded image." : userMessage);
                taskPromptText = imageContext + "\n\n" + taskPromptText;

                // As on the WebSocket path, the temp file is tracked for deletion as soon as it
                // exists, and only SecurityException switches to the base64 data URI.
                try {
                    File tempFile = ImageUtils.writeTempImageFile(imageBase64, imgFileName);
                    tempFiles.add(tempFile);
                    imagePrompts.add((AgentPromptAbstract) AgentFactory.create(
                        pluginManager, AgentComponent.FileAgentPrompt, Map.of(
                            "source", "system",
                            "fileType", "IMAGE",
                            "filePath", tempFile.getAbsolutePath(),
                            "purpose", imgFileName,
                            "msgRole", "USER",
                            "appResorce", "",
                            "formDefId", "",
                            "fieldId", "",
                            "url", ""
                    )));
                } catch (SecurityException se) {
                    // Cloud environment - base64 data URI fallback, same as the WebSocket path
                    LogUtil.warn(this.getClass().getName(),
                        "Cannot create temp file in cloud environment, using base64 fallback: " + se.getMessage());
                    imagePrompts.add((AgentPromptAbstract) AgentFactory.create(
                        pluginManager, AgentComponent.FileAgentPrompt, Map.of(
                            "source", "system",
                            "fileType", "IMAGE",
                            "filePath", "base64:" + imageBase64,
                            "purpose", imgFileName,
                            "msgRole", "USER",
                            "appResorce", "",
                            "formDefId", "",
                            "fieldId", "",
                            "url", ""
                    )));
                }
            }

            AgentPromptAbstract taskPrompt = (AgentPromptAbstract) AgentFactory.create(
                pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of(
                    "msgRole", "USER",
                    "prompt", taskPromptText
                )
            );

            List<AgentPromptAbstract> agentPrompts = new ArrayList<>();
            agentPrompts.add(systemPrompt);
            List<AgentPromptAbstract> taskPrompts = new ArrayList<>(imagePrompts);

            // Here any role other than assistant, a missing role included, becomes a USER turn.
            // The WebSocket path drops unknown roles instead.
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    JSONObject turn = history.optJSONObject(i);
                    if (turn == null) continue;
                    String content = turn.optString("content", "");
                    if (content.isEmpty()) continue;
                    String msgRole = "assistant".equals(turn.optString("role")) ? "ASSISTANT" : "USER";
                    taskPrompts.add((AgentPromptAbstract) AgentFactory.create(
                        pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of(
                            "msgRole", msgRole, "prompt", content)));
                }
            }
            taskPrompts.add(taskPrompt);

            // Same persistent ThreadLocal contract as the WebSocket path: set
            // before agent.run(), removed in the finally block unconditionally.
            UiComposerToolBase.CURRENT_USERVIEW.set(new JSONObject(effectiveJson.toString()));
            // The selected id is the element's own id, else properties.id. When both are empty
            // SELECTED_ELEMENT_ID stays unset.
            if (selectedElement != null) {
                String selId = selectedElement.optString("id",
                    selectedElement.optJSONObject("properties") != null
                        ? selectedElement.optJSONObject("properties").optString("id", "") : "");
                if (!selId.isEmpty()) UiComposerToolBase.SELECTED_ELEMENT_ID.set(selId);
            }
            UiComposerToolBase.APP_CONTEXT.set(appFormsContext);
            // Client-supplied palette wins; the static catalog is the fallback.
            JSONObject effectivePalette = paletteElements != null
                ? paletteElements
                : ComposerPaletteTool.buildUiPalette();
            // The client palette is used when present, else ComposerPaletteTool.buildUiPalette().
            // The holder is set only when the chosen palette is non-null.
            if (effectivePalette != null) {
                UiComposerToolBase.PALETTE_ELEMENTS.set(effectivePalette);
            }

            Map<String, Object> emptyProps = new HashMap<>();
            // An immutable list of the same seven tools, in the same order as the WebSocket path.
            final List<AgentToolAbstract> tools = List.of(
                (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.NavigationComposerTool, emptyProps),
                (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.PageContentComposerTool, emptyProps),
                (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.ThemeComposerTool, emptyProps),
                (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.SettingsComposerTool, emptyProps),
                (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.UiComposerAgentTool, emptyProps),
                (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.AppContextTool, emptyProps),
                (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.SkillComposerTool, emptyProps));

            SystemAgentRequest req = new SystemAgentRequest(llm, agentPrompts, taskPrompts, tools, List.of(), false);
            req.setRunId(runId);

            // Cleared right before the run so that only values written by this run are read
            // afterwards.
            UiComposerToolBase.RESULT_HOLDER.remove();
            UiComposerToolBase.ERROR_HOLDER.remove();
            Response r = uiBuilderAgent.run(req, new HashMap<>());

            // Here the abort check comes before the holders are read, so an aborted run never
            // reports results.
            if (DbHelper.isRunAborted(runId)) {
                JSONObject aborted = new JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }

            JSONObject updatedUserview = UiComposerToolBase.RESULT_HOLDER.get();
            String toolError = UiComposerToolBase.ERROR_HOLDER.get();
            // Clear the holders as soon as the results are read.
            UiComposerToolBase.RESULT_HOLDER.remove();
            UiComposerToolBase.ERROR_HOLDER.remove();
            // The input holders are removed together with the result holders once results are
            // read. The finally block removes them again for the paths that never reach this
            // point.
            UiComposerToolBase.CURRENT_USERVIEW.remove();
            UiComposerToolBase.SELECTED_ELEMENT_ID.remove();
            UiComposerToolBase.APP_CONTEXT.remove();
            UiComposerToolBase.PALETTE_ELEMENTS.remove();

            if (updatedUserview == null) {
                // No userview came from the tools, so resolveNoResultOutcome builds the single
                // event from the tool error and the agent's text.
                eventSink.accept(resolveNoResultOutcome(toolError, r != null ? r.getContent() : null));
                return;
            }

            // No separate code-content check runs here. The policy step for headless output is the
            // guard that executeHeadless wraps around the sink.
            repairUserviewJson(updatedUserview, effectiveJson);
            String validationError = validateUserviewJson(updatedUserview);
            if (validationError != null) {
                JSONObject err = new JSONObject();
                err.put("type", "agentic_error");
                // Unlike the WebSocket path, this message is a fixed English string rather than a
                // localized one.
                err.put("message", "Generated JSON is invalid: " + validationError);
                eventSink.accept(err);
                return;
            }

            JSONObject complete = new JSONObject();
            complete.put("type", "agentic_complete");
            // The completion message is the trimmed unknown-prefix notice from HashVariableUtil
            // for the serialized userview, not the agent's reply. The event carries no changed
            // flag.
            complete.put("message",
                HashVariableUtil.buildUnknownPrefixNotice(updatedUserview.toString()).trim());
            complete.put("json", updatedUserview);
            eventSink.accept(complete);

        } catch (Exception ex) {
            // runId is assigned before the try, so this check works for an exception at any point.
            // An exception during an aborted run is reported as agentic_aborted, not as a failure.
            if (DbHelper.isRunAborted(runId)) {
                JSONObject aborted = new JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }
            LogUtil.error(this.getClass().getName(), ex, "Headless UI edit failed");
            String friendly = ComposerErrorUtil.toUserFriendlyMessage(ex, UiComposerChat.class.getName(), "agent/messages/agentComposer");
            // Holders were cleared right after the results were read. So a partial userview can be
            // delivered only when the exception came during setup or the agent run itself.
            JSONObject partial = UiComposerToolBase.RESULT_HOLDER.get();
            if (partial != null) {
                JSONObject partialComplete = new JSONObject();
                partialComplete.put("type", "agentic_complete");
                partialComplete.put("message",
                    friendly + " " + AppPluginUtil.getMessage("agentComposer.common.error.partialApplied", UiComposerChat.class.getName(), "agent/messages/agentComposer"));
                partialComplete.put("json", partial);
                eventSink.accept(partialComplete);
            } else {
                JSONObject err = new JSONObject();
                err.put("type", "agentic_error");
                err.put("message", friendly);
                eventSink.accept(err);
            }
        } finally {
            // Same unconditional cleanup as the WebSocket path: all six holders, then temp files,
            // then the trace listener.
            UiComposerToolBase.RESULT_HOLDER.remove();
            UiComposerToolBase.ERROR_HOLDER.remove();
            UiComposerToolBase.CURRENT_USERVIEW.remove();
            UiComposerToolBase.SELECTED_ELEMENT_ID.remove();
            UiComposerToolBase.APP_CONTEXT.remove();
            UiComposerToolBase.PALETTE_ELEMENTS.remove();
            for (File f : tempFiles) {
                try { f.delete(); } catch (Exception ignored) {}
            }
            // Unlike the WebSocket finally block, runId cannot be null here, so only the listener
            // id is checked.
            try { if (traceListenerId != null) uiBuilderAgent.unsubscribe(runId, traceListenerId); } catch (Exception ignored) {}
        }
    }

    /**
     * Builds the event for a run where {@code agent.run()} returned without a
     * userview mutation: a non-empty agent reply becomes an unchanged
     * {@code agentic_complete}; otherwise an {@code agentic_error} carrying the
     * tool error, or a no-changes message.
     */
    static JSONObject resolveNoResultOutcome(String toolError, String agentContent) {
        // Worked cases. Content {"message":"Done"} gives complete with message Done and changed
        // false. Content hello gives complete hello. Null content with tool error bad id gives
        // agentic_error with Tool error: bad id. Null or blank content with no tool error gives
        // agentic_error No changes were made.
        String agentText = agentContent != null ? agentContent.trim() : "";
        JSONObject outcome = new JSONObject();
        if (!agentText.isEmpty()) {
            String displayMessage = agentText;
            try {
                // A JSON object without a message key falls back to the whole trimmed text.
                displayMessage = new JSONObject(agentText).optString("message", agentText);
            } catch (Exception ignored) {
                // Not a JSON wrapper — use the raw text as-is.
            }
            outcome.put("type", "agentic_complete");
            outcome.put("message", displayMessage);
            outcome.put("changed", false);
            return outcome;
        }
        outcome.put("type", "agentic_error");
        outcome.put("message", toolError != null && !toolError.isEmpty()
            ? "Tool error: " + toolError : "No changes were made.");
        return outcome;
    }

    /**
     * Decides whether the app context should include column detail. The message is lowercased and
     * tested by substring, so Add a sales chart matches chart and Update the header matches
     * update. Otherwise a selected element whose className contains SqlChartMenu, InformationTile
     * or CalendarMenu also qualifies. A null message with no selected element gives false.
     */
    private boolean needsColumnDetail(String userMessage, JSONObject selectedElement) {
        if (userMessage != null) {
            String lc = userMessage.toLowerCase();
            if (lc.contains("chart") || lc.contains("graph") || lc.contains("tile") || lc.contains("count")
                    || lc.contains("sum") || lc.contains("total") || lc.contains("average") || lc.contains("avg")
                    || lc.contains("dashboard") || lc.contains("calendar") || lc.contains("event")
                    || lc.contains("schedule")
                    // Edits to existing elements also get the column list.
                    || lc.contains("edit") || lc.contains("update") || lc.contains("change")
                    || lc.contains("modify") || lc.contains("rename") || lc.contains("replace")) {
                return true;
            }
        }
        if (selectedElement != null) {
            String cls = selectedElement.optString("className", "");
            if (cls.contains("SqlChartMenu") || cls.contains("InformationTile") || cls.contains("CalendarMenu")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both edit paths call this once per request with the computed column flag and store the
     * result in APP_CONTEXT for the tools.
     */
    public JSONObject getAppContext(String appId, String appVersion, boolean includeColumnDetail) {
        return AppContextBuilder.build(appId, appVersion, includeColumnDetail);
    }

    /**
     * Assembles the persona backstory from fixed sections: placement contexts, the tool's
     * operation list, internal link URL shape and information tiles. The skills hint is inserted
     * after the placement contexts, and the hash-variable rules and output format come last.
     */
    private String buildSystemPrompt() {
        // The hint is built for the active composer class. An empty hint adds nothing, not even
        // its blank separator lines.
        String skillsHint = SkillUtil.buildSkillsPromptHint(
            AbstractComposerChat.getActiveComposerClass());
        return
            "You are an expert Prinevik userview JSON editor. NEVER invent classNames, property keys, IDs, or field names. " +
            "Use only classNames and IDs present in the task context.\n\n" +

            "=== TWO PLACEMENT CONTEXTS - CRITICAL ===\n" +
            "CONTEXT A - Navigation menus (go in categories[].menus[]):\n" +
            "  CrudMenu, DataListMenu, FormMenu, DataListInboxMenu, RunProcess, ProcessListMenu,\n" +
            "  CalendarMenu, HtmlPage, Link, UniversalInboxMenu, UserProfileMenu, DashboardMenu, CsvImportMenu\n\n" +
            "CONTEXT B - Page canvas components (go inside referencePage > ColumnsComponent > ColumnComponent):\n" +
            "  InformationTileComponent, SqlChartMenu, HeadingComponent, ParagraphComponent, LabelComponent,\n" +
            "  ButtonComponent, ImageComponent, HtmlCodeComponent, ScriptComponent,\n" +
            "  ContainerComponent, AccordionComponent, QuickNavigation\n\n" +

            (skillsHint.isEmpty() ? "" : skillsHint + "\n\n") +

            "=== UiComposerAgentTool - call for every edit ===\n" +
            "  add_category | add_navigation_menu(categoryId, menuType, label, ...) | add_page\n" +
            "  menuType values: crud | datalist | form | inbox | run_process | process_list | calendar | html_page | link | universal_inbox | user_profile | dashboard | csv_import\n" +
            "  add_information_tile(pageId, formId, title, aggregationType?, field?, icon?, color?)\n" +
            "  add_chart(pageId, formId, chartType, groupByField, aggregateField, aggregateFunction?, title)\n" +
            "  add_page_component(pageId, componentType, content?, href?, imageUrl?, tagName?, buttonStyle?, id?)\n" +
            "  add_accordion | add_quick_navigation\n" +
            "  list_directory(type, orgId?) - call BEFORE setting any directory-based permission\n" +
            "  set_userview_permission | set_category_permission | set_element_visibility\n" +
            "  mutate_element(elementId, operation, payload?) - merge | remove | set_label\n" +
            "  patch_userview(operations) - fallback for unknown plugin components\n" +
            "  init_userview(name) - call FIRST when properties.id is empty (no userview exists yet); then add categories and menus\n\n" +

            "=== INTERNAL LINK URLs - get the shape right or the link 400s ===\n" +
            "A link to another menu in a Prinevik userview has FIVE path segments after the context path:\n" +
            "  #request.contextPath#/web/userview/<appId>/<userviewId>/<key>/<menuId>\n" +
            "The <key> segment is NOT optional. When the userview has no key, it is a single underscore:\n" +
            "  #request.contextPath#/web/userview/hr_app/hr_portal/_/leave_requests\n" +
            "Dropping it leaves four segments, which Prinevik cannot map and answers with HTTP 400.\n" +
            "- Take appId, userviewId and menuId from get_app_context() and the current userview JSON.\n" +
            "  Never invent a menuId; never abbreviate one.\n" +
            "- To open one record, append the id as a parameter: ...?id=<recordId>.\n" +
            "- If the form you are linking to has no menu in this userview yet, say so rather than\n" +
            "  guessing: use a clearly named placeholder menuId and tell the user \"I couldn't find\n" +
            "  this form in the Userview. I've used <menu_id> as a placeholder — link the correct\n" +
            "  menu, or tell me its label and I'll update it.\"\n\n" +

            "=== INFORMATION TILES ===\n" +
            "- Default to four tiles, and pre-configure each one's value with the hash variable that\n" +
            "  actually reports it — a datalist aggregate (#datalist.size.<listId>#,\n" +
            "  #datalist.col.sum.<listId>.column_N#) or a form field. Do not leave tile values blank\n" +
            "  and do not write a literal number.\n" +
            "- If the datalist a tile should report on does not exist yet, still output the four tiles,\n" +
            "  put an obviously-labelled placeholder in the value, and list in your reply exactly which\n" +
            "  values the user needs to fill in. Silently emitting empty tiles is a failure.\n" +
            "- Work within the tile template's own properties; do not invent property keys for it.\n\n" +

            buildHashVariableRules() + "\n" +

            "OUTPUT: {\"message\":\"<one sentence present tense>\", \"json\":<complete userview JSON from tool>}\n" +
            "For conversational messages: plain text only.";
    }

    /**
     * Hash variable rules for userviews, built from {@link HashVariableUtil}
     * with the userview-specific additions.
     */
    private String buildHashVariableRules() {
        // Passes the userview-specific block to HashVariableUtil.buildRules and returns that
        // result as is.
        return HashVariableUtil.buildRules(
            "IN A USERVIEW SPECIFICALLY:\n" +
            "  - A tile or label reporting on a list uses #datalist.size.<listId>#,\n" +
            "    #datalist.col.sum.<listId>.column_N# or #datalist.col.avg.<listId>.column_N#.\n" +
            "    Column indexes are zero-based and exclude the checkbox column.\n" +
            "  - A menu badge count is #uiListCount.<menuId>#.\n" +
            "  - A greeting is #currentUser.firstName# / #currentUser.fullName#.\n" +
            "  - Table names must match what the other composers used for the same form: read the\n" +
            "    tableName from get_app_context(), never derive it from the form's label or id.");
    }

    private String buildAgenticEditPrompt(String userMessage, JSONObject json,
                                           JSONObject selectedElement, int undoSteps, int redoSteps) {
        // Sections come in a fixed order: app context hint, objective, edit history counts, the
        // optional selected element, output rules, and the full current JSON last. Example:
        // undoSteps 2 and redoSteps 0 produce the lines Undo steps available: 2 and Redo steps
        // available: 0.
        StringBuilder prompt = new StringBuilder();

        // Task Objective
        prompt.append("=== APP CONTEXT ===\n");
        prompt.append("Call get_app_context() if you need form IDs, datalist IDs, or process IDs from this app.\n\n");
        prompt.append("=== OBJECTIVE ===\n");
        // Both callers pass optString results, so the objective is never null; an empty message
        // leaves this section blank.
        prompt.append(userMessage).append("\n\n");

        // Edit History (undo/redo counts so agent can reason about what's been done)
        prompt.append("=== EDIT HISTORY ===\n");
        prompt.append("Undo steps available: ").append(undoSteps).append("\n");
        prompt.append("Redo steps available: ").append(redoSteps).append("\n");
        prompt.append("The current JSON shown below reflects the state AFTER those edits were applied.\n\n");

        // Selected element — injected as supplementary context, agent decides relevance
        if (selectedElement != null) {
            prompt.append("=== SELECTED ELEMENT (supplementary context - the user has this element focused in the builder) ===\n");
            String selClassName = selectedElement.optString("className", "");
            // The id falls back to cbuilderId. If both are missing, the id line is left out and
            // the instruction below quotes an empty id.
            String selId        = selectedElement.optString("id", selectedElement.optString("cbuilderId", ""));
            String selPath      = selectedElement.optString("pathString", "");
            prompt.append("  className:  ").append(selClassName).append("\n");
            if (!selId.isEmpty()) prompt.append("  id:         ").append(selId).append("\n");
            if (!selPath.isEmpty()) prompt.append("  path:       ").append(selPath).append("\n");

            JSONObject selProps = selectedElement.optJSONObject("properties");
            if (selProps != null && selProps.length() > 0) {
                prompt.append("  currentProperties:\n");
                for (String key : selProps.keySet()) {
                    // Each property is printed as key: value using the value's string form, so
                    // nested objects appear as JSON text on one line.
                    prompt.append("    ").append(key).append(": ").append(selProps.opt(key)).append("\n");
                }
            }

            // Valid property keys for this element, as sent by the client
            JSONArray availKeys = selectedElement.optJSONArray("availablePropertyKeys");
            if (availKeys != null && availKeys.length() > 0) {
                prompt.append("  validPropertyKeys (ONLY use keys from this list):\n    ");
                for (int i = 0; i < availKeys.length(); i++) {
                    if (i > 0) prompt.append(", ");
                    prompt.append(availKeys.getString(i));
                }
                prompt.append("\n");
            }

            // Enum constraints — for keys with dropdown values
            JSONObject propSchema = selectedElement.optJSONObject("propertySchema");
            if (propSchema != null && propSchema.length() > 0) {
                prompt.append("  propertySchema (enum constraints - use ONLY listed values for these keys):\n");
                // Only schema entries that are objects with a non-empty options array are printed,
                // with options joined by a bar. Example: align with options left and center prints
                // align: left | center.
                for (String propKey : propSchema.keySet()) {
                    JSONObject propDef = propSchema.optJSONObject(propKey);
                    if (propDef == null) continue;
                    JSONArray options = propDef.optJSONArray("options");
                    if (options != null && options.length() > 0) {
                        prompt.append("    ").append(propKey).append(": ");
                        for (int i = 0; i < options.length(); i++) {
                            if (i > 0) prompt.append(" | ");
                            prompt.append(options.opt(i));
                        }
                        prompt.append("\n");
                    }
                }
            }
            prompt.append("\n");

            // Guidance so agent knows this is merely context
            prompt.append("INSTRUCTION: This is supplementary context - use your judgement to decide if the user's request ")
                  .append("is about this selected element or something else entirely. ")
                  .append("If relevant, its id is \"").append(selId).append("\". ")
                  .append("Do not assume the user is always referring to this element.\n\n");
        }

        // Output Rules
        prompt.append("=== OUTPUT RULES ===\n");
        // This rule is why a run can end with agent text and no tool result. Both callers treat
        // that case as a conversational reply with the userview unchanged.
        prompt.append("0. If the message is NOT a userview editing request (conversational/greeting/question),\n");
        prompt.append("   do NOT call any tool - respond with a brief plain-text explanation only.\n");
        prompt.append("1. For editing requests: call UiComposerAgentTool once with all operations.\n");
        prompt.append("   After the tool responds with {\"status\":\"ok\"}, reply with ONLY a brief 1-sentence plain-text\n");
        prompt.append("   confirmation (e.g. \"Navigation menu updated.\"). Do NOT include JSON in your text response.\n");
        prompt.append("2. Never ask for clarification. Never return an operations array directly.\n");
        prompt.append("   Exception: if no userview changes can or should be made, respond with a brief\n");
        prompt.append("   1-2 sentence plain-text explanation instead of calling any tool.\n\n");

        // Current JSON State
        prompt.append("=== CURRENT USERVIEW JSON ===\n");
        // The whole userview is serialized on one line, so the prompt grows with the size of the
        // tree.
        prompt.append(json.toString()).append("\n");

        return prompt.toString();
    }

    // --- Operation handlers ---

    private void applyOperations(JSONObject userview, JSONArray operations) {
        // Operations are applied in array order to the same tree, so a later merge can target an
        // element that an earlier add inserted. Non-object entries are skipped. An unknown op, or
        // one that throws, is logged and skipped, and the rest still run.
        for (int i = 0; i < operations.length(); i++) {
            JSONObject op = operations.optJSONObject(i);
            if (op == null) {
                continue;
            }
            String opType = op.optString("op", "");
            try {
                switch (opType) {
                    case "add":    opAdd(userview, op);    break;
                    case "merge":  opMerge(userview, op);  break;
                    case "remove": opRemove(userview, op); break;
                    default:
                        LogUtil.warn(getClass().getName(), "Unknown operation type ignored: " + opType);
                }
            } catch (Exception e) {
                LogUtil.warn(getClass().getName(), "Operation '" + opType + "' failed (skipped): " + e.getMessage());
            }
        }
    }

    /** Append a new element to the array at 'path'. */
    private void opAdd(JSONObject userview, JSONObject op) {
        // Both path and value are required. The value is appended at the end of the array the path
        // resolves to, and missing parts of the path may be created on the way.
        String path = op.optString("path", "");
        Object value = op.opt("value");
        if (path.isEmpty()) throw new IllegalArgumentException("add: missing 'path'");
        if (value == null)  throw new IllegalArgumentException("add: missing 'value'");
        JSONArray target = resolveArrayPath(userview, path);
        target.put(value);
    }

    /**
     * Shallow-merge 'value' into the properties of the element with the given 'id'.
     * Only supplied keys are overwritten — existing properties are preserved.
     */
    private void opMerge(JSONObject userview, JSONObject op) {
        // The element is found anywhere in the tree by properties.id, and each top-level key of
        // value is copied into its properties, which are created if absent. Example: properties
        // {id:x, label:A} merged with {label:B} becomes {id:x, label:B}.
        String id = op.optString("id", "");
        JSONObject patch = op.optJSONObject("value");
        if (id.isEmpty())   throw new IllegalArgumentException("merge: missing 'id'");
        if (patch == null)  throw new IllegalArgumentException("merge: missing 'value'");

        JSONObject element = findById(userview, id);
        if (element == null) throw new IllegalArgumentException("merge: element not found: " + id);

        JSONObject props = element.optJSONObject("properties");
        if (props == null) {
            props = new JSONObject();
            element.put("properties", props);
        }
        for (String key : patch.keySet()) {
            props.put(key, patch.get(key));
        }
    }

    /** Remove the element with the given 'id' from its parent array. */
    private void opRemove(JSONObject userview, JSONObject op) {
        String id = op.optString("id", "");
        if (id.isEmpty()) throw new IllegalArgumentException("remove: missing 'id'");
        // Throwing when nothing was removed makes applyOperations log the miss as a failed
        // operation.
        boolean removed = removeById(userview, id);
        if (!removed) throw new IllegalArgumentException("remove: element not found: " + id);
    }

    // --- Path resolver ---

    /**
     * Navigate 'root' by the given '/'-separated path and return the JSONArray that
     * the last segment points to. If the final segment doesn't exist yet it is
     * created as a new empty array.
     *
     * Path syntax:
     *   "categories"                  - root.categories
     *   "categories[id=KEY]/menus"    - categories[properties.id=KEY].menus
     *   "referencePage/elements"      - root.referencePage.elements
     */
    private JSONArray resolveArrayPath(JSONObject root, String path) {
        // Example: categories[id=cat1]/menus splits into two segments. The first finds the element
        // of categories whose properties.id is cat1. The second returns that element's menus
        // array, creating an empty one if absent.
        String[] segments = path.split("/");
        Object current = root;

        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean isLast = (i == segments.length - 1);

            if (!(current instanceof JSONObject)) {
                throw new IllegalArgumentException(
                    "Expected JSONObject at segment '" + segment + "' but got "
                    + (current == null ? "null" : current.getClass().getSimpleName()));
            }

            JSONObject node = (JSONObject) current;
            // A segment is a filter only when it contains [id=. The id is taken from after that
            // marker up to the last character, which is assumed to be the closing bracket. In
            // categories[id=cat1] the marker sits at index 10, so characters 14 to 17 give cat1.
            int bracketPos = segment.indexOf("[id=");

            if (bracketPos >= 0) {
                // Array filter: "arrayKey[id=TARGET_ID]"
                String arrayKey = segment.substring(0, bracketPos);
                String targetId = segment.substring(bracketPos + 4, segment.length() - 1); // strip [id= ... ]

                JSONArray arr = node.optJSONArray(arrayKey);
                if (arr == null) {
                    throw new IllegalArgumentException("Array '" + arrayKey + "' not found at this level");
                }

                // When the filter segment is last, the whole array is returned, so the id only
                // matters for segments that are not last.
                if (isLast) return arr;

                // Navigate into the matching element
                JSONObject found = null;
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject el = arr.optJSONObject(j);
                    if (el == null) continue;
                    JSONObject props = el.optJSONObject("properties");
                    // Elements are matched on properties.id, and the first match wins.
                    if (props != null && targetId.equals(props.optString("id"))) {
                        found = el;
                        break;
                    }
                }
                if (found == null) {
                    throw new IllegalArgumentException("No element with id='" + targetId + "' in '" + arrayKey + "'");
                }
                current = found;

            } else {
                // Plain key segment
                if (isLast) {
                    JSONArray arr = node.optJSONArray(segment);
                    if (arr == null) {
                        // Auto-create missing array on final segment
                        arr = new JSONArray();
                        node.put(segment, arr);
                    }
                    return arr;
                } else {
                    // A missing intermediate key becomes a new empty object. An existing value
                    // that is not an object makes the next loop step throw.
                    Object child = node.opt(segment);
                    if (child == null) {
                        // Auto-create missing intermediate object
                        JSONObject newObj = new JSONObject();
                        node.put(segment, newObj);
                        current = newObj;
                    } else {
                        current = child;
                    }
                }
            }
        }

        // Reached only when split yields no segments, for example a path made only of slashes such
        // as a single /.
        throw new IllegalArgumentException("Path did not resolve to an array: " + path);
    }

    // --- Element lookup / removal ---

    /**
     * Recursively search the userview tree for the element whose properties.id equals id.
     * Searches the categories, menus and elements arrays and referencePage at every level.
     */
    private JSONObject findById(JSONObject node, String id) {
        // Depth-first, pre-order search. A node is tested before its children, then categories,
        // menus and elements in that order, then referencePage. When ids repeat, the first in that
        // order wins.
        if (node == null || id == null) return null;

        // Check if this node itself has the target ID
        JSONObject props = node.optJSONObject("properties");
        if (props != null && id.equals(props.optString("id"))) return node;

        // Search all known array children
        for (String key : new String[]{"categories", "menus", "elements"}) {
            JSONArray arr = node.optJSONArray(key);
            if (arr == null) continue;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject found = findById(arr.optJSONObject(i), id);
                if (found != null) return found;
            }
        }

        // Search referencePage
        JSONObject refPage = node.optJSONObject("referencePage");
        if (refPage != null) {
            JSONObject found = findById(refPage, id);
            if (found != null) return found;
        }

        return null;
    }

    /**
     * Recursively search and remove the element with properties.id equal to id from its parent array.
     * Returns true if removed, false if not found.
     */
    private boolean removeById(JSONObject node, String id) {
        // The node passed in is never removed itself, since it has no parent array here. Only the
        // first match in traversal order is removed.
        if (node == null || id == null) return false;

        for (String key : new String[]{"categories", "menus", "elements"}) {
            JSONArray arr = node.optJSONArray(key);
            if (arr == null) continue;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject child = arr.optJSONObject(i);
                if (child == null) continue;
                JSONObject childProps = child.optJSONObject("properties");
                if (childProps != null && id.equals(childProps.optString("id"))) {
                    // Returning right after the removal avoids walking an array whose later
                    // indexes have just shifted.
                    arr.remove(i);
                    return true;
                }
                if (removeById(child, id)) return true;
            }
        }

        JSONObject refPage = node.optJSONObject("referencePage");
        return refPage != null && removeById(refPage, id);
    }

    /** Ensure required fields exist on the userview JSON before applying to state. */
    private void repairUserviewJson(JSONObject result, JSONObject originalJson) {
        // Missing or null properties are taken from the original's properties. Without them they
        // default to id userview and name New Userview.
        if (!result.has("properties") || result.isNull("properties")) {
            JSONObject src = originalJson != null ? originalJson.optJSONObject("properties") : null;
            result.put("properties", src != null ? src : new JSONObject().put("id", "userview").put("name", "New Userview"));
        }
        // A missing or null setting becomes an empty object, which the next step then fills.
        if (!result.has("setting") || result.isNull("setting")) {
            result.put("setting", new JSONObject());
        }
        JSONObject setting = result.optJSONObject("setting");
        // setting.properties is taken from the original's setting.properties when present, else
        // defaulted to userviewName New Userview with an empty theme. Existing non-null values are
        // never overwritten.
        if (setting != null && (!setting.has("properties") || setting.isNull("properties"))) {
            JSONObject origSetting = originalJson != null ? originalJson.optJSONObject("setting") : null;
            JSONObject src = origSetting != null ? origSetting.optJSONObject("properties") : null;
            if (src != null) {
                setting.put("properties", src);
            } else {
                setting.put("properties", new JSONObject()
                    .put("userviewName", "New Userview")
                    .put("theme", new JSONObject().put("className", "").put("properties", new JSONObject())));
            }
        }
    }

    /**
     * Validate the userview root className, a non-empty categories array, and a menus
     * array on the first category. Returns null if valid, or an error message string if not.
     */
    private String validateUserviewJson(JSONObject userview) {
        // Checks run in order and the first failure is returned. The root className must match
        // this exact string, categories must be a non-empty array, and only the first category is
        // checked for menus.
        if (!"org.prinevik.apps.userview.model.Userview".equals(userview.optString("className"))) {
            return "Root className must be 'org.prinevik.apps.userview.model.Userview'";
        }
        if (!userview.has("categories")) {
            return "Missing required 'categories' array";
        }
        JSONArray categories = userview.optJSONArray("categories");
        if (categories == null || categories.length() == 0) {
            return "categories array is empty";
        }
        JSONObject firstCat = categories.optJSONObject(0);
        // A first category that is not a JSON object passes, because the menus check needs a
        // non-null object.
        if (firstCat != null && !firstCat.has("menus")) {
            return "First category is missing required 'menus' array";
        }
        return null;
    }

}
