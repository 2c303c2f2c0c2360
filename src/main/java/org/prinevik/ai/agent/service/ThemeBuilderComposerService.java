/*
 * Drives the theme-builder chat over a websocket. An init message resets per-connection state and
 * greets the client. An edit message is queued on an executor, where runHeadless resolves the
 * starting theme (posted, loaded from the app, or a built default), assembles system, image,
 * history and task prompts, seeds the theme tool's shared holders, runs the agent and reports
 * progress as JSON events through a sink. handleAgenticEditMessage turns those events into
 * websocket messages and records the run id on the session, so the next init can abort a stale
 * run. The finally block of runHeadless clears the holders, temp files, trace subscription and app
 * binding that the run set up.
 */
package org.prinevik.ai.agent.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.core.AgentFactory;
import org.prinevik.ai.agent.lib.ComposerOrchestratorTool;
import org.prinevik.ai.agent.lib.FormComposerContextTool;
import org.prinevik.ai.agent.lib.ThemeComposerAgentTool;
import org.prinevik.ai.agent.lib.UiComposerToolBase;
import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.lib.composer.ThemeBuilderComposerChat;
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
import org.prinevik.ai.agent.utils.HashVariableUtil;
import org.prinevik.ai.agent.utils.ImageUtils;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.llm.LLMConfigFactory;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeBuilderComposerService {

    /**
     * Bundle path used with the ThemeComposerAgentTool class name in every getMessage lookup here,
     * so all user-facing text for this composer comes from one message bundle.
     */
    private static final String MSG_BUNDLE = "agent/messages/agentComposer";

    /**
     * Agent that executes each run and publishes trace payloads per run id. runHeadless subscribes
     * to it before the run and unsubscribes in its finally block, so listeners do not pile up
     * across runs.
     */
    private final SystemAgentAbstract themeBuilderAgent;
    /**
     * Pool that runs each edit off the websocket thread. handleAgenticEditMessage returns as soon
     * as the job is queued, and all later replies come from the worker through the event sink.
     */
    private final ExecutorService executorService;

    public ThemeBuilderComposerService(SystemAgentAbstract themeBuilderAgent, ExecutorService executorService) {
        this.themeBuilderAgent = themeBuilderAgent;
        this.executorService = executorService;
    }

    /**
     * Handles the client's init message. It records the user and chat session ids on the websocket
     * session, checks that an AI service is configured, then replies with a status message and,
     * for a first connection only, a welcome message. Any exception in this sequence is logged and
     * reported to the client as an init failure instead of propagating to the websocket container.
     */
    public void handleInitMessage(Session session, JSONObject message) {
        // Fresh init: abort and forget any run tracked by a previous connection.
        String staleRunId = (String) session.getUserProperties().get("agentRunId");
        if (staleRunId != null) {
            // Abort errors are swallowed so a failed abort cannot block the new init, and the
            // stale id is removed from the session either way.
            try { DbHelper.requestAbort(staleRunId); } catch (Exception ignored) {}
            session.getUserProperties().remove("agentRunId");
        }
        try {
            final String userId = WorkflowUtil.getCurrentUsername();
            final String sessionId = message.optString("sessionId");
            LogUtil.debug(getClass().getName(), "Initializing theme builder composer for user: " + userId + ", session: " + sessionId);
            // The session's user properties map is the same one that carries agentRunId between
            // calls, so these values share its lifetime.
            session.getUserProperties().put("userId", userId);
            session.getUserProperties().put("sessionId", sessionId);

            // Without an active AI service the client gets an error tagged
            // AI_SERVICES_NOT_CONFIGURED, and neither the status nor the welcome message is sent.
            if (!CredentialUtil.hasActiveAiService()) {
                WebsocketUtil.sendErrorMessage(this, session,
                    AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", ThemeComposerAgentTool.class.getName(), MSG_BUNDLE),
                        "AI_SERVICES_NOT_CONFIGURED");
                return;
            }

            JSONObject response = new JSONObject();
            response.put("type", "status");
            response.put("message", AppPluginUtil.getMessage("agentComposer.theme.status.initialized", ThemeComposerAgentTool.class.getName(), MSG_BUNDLE));
            WebsocketUtil.sendMessage(this, session, response.toString());

            // A reconnecting client keeps its existing chat, so the welcome message is only sent
            // when reconnect is absent or false.
            final boolean isReconnect = message.optBoolean("reconnect", false);
            if (!isReconnect) {
                JSONObject welcome = AbstractComposerChat.createWelcomeMessage(
                    AppPluginUtil.getMessage("agentComposer.theme.welcome", ThemeComposerAgentTool.class.getName(), MSG_BUNDLE));
                WebsocketUtil.sendMessage(this, session, welcome.toString());
            }

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error handling init message");
            WebsocketUtil.sendErrorMessage(this, session, AppPluginUtil.getMessage("agentComposer.common.error.initFailed", ThemeComposerAgentTool.class.getName(), MSG_BUNDLE));
        }
    }

    /**
     * Validates the edit request, sends an immediate progress text, then queues the agent run
     * without waiting for it. The caller's username and full name are read here, on the request
     * thread, and written into the payload so runHeadless can attribute the run even though it
     * executes on a pool thread.
     */
    public void handleAgenticEditMessage(Session session, JSONObject incoming) {
        JSONObject json = incoming.optJSONObject("json");
        // A missing json object stops the edit with a noData error before any work is queued or
        // any progress text is sent.
        if (json == null) {
            WebsocketUtil.sendErrorMessage(this, session, AppPluginUtil.getMessage("agentComposer.theme.error.noData", ThemeComposerAgentTool.class.getName(), MSG_BUNDLE));
            return;
        }
        WebsocketUtil.sendAgenticTextDelta(this, session, "Working on your request...\n");

        // Kept as the baseline that the final theme is compared against to decide whether the
        // client should treat the theme as changed.
        final JSONObject originalJson = json;

        // The active composer class is captured on this thread and handed to withComposerContext,
        // so the worker runs under the same composer context as the request.
        final String composerClass = AbstractComposerChat.getActiveComposerClass(ThemeBuilderComposerChat.class);
        incoming.put("username", WorkflowUtil.getCurrentUsername());
        incoming.put("fullName", WorkflowUtil.getCurrentUserFullName());
        executorService.submit(AbstractComposerChat.withComposerContext(composerClass,
            () -> executeHeadless(incoming, payload -> {
                String eventType = payload.optString("type");
                if ("run_started".equals(eventType)) {
                    if (session.isOpen()) {
                        // Storing the run id lets a later init on this session abort the run; it
                        // is only stored while the socket is still open, so a closed session never
                        // receives it.
                        session.getUserProperties().put("agentRunId", payload.optString("runId"));
                    }
                } else if ("agentic_complete".equals(eventType)) {
                    JSONObject updatedJson = payload.optJSONObject("json");
                    // When the completion carries no json the original is reused, so the similar
                    // check below yields jsonChanged false for text-only answers.
                    if (updatedJson == null) {
                        updatedJson = originalJson;
                    }
                    // similar compares JSON content rather than object identity, so a theme that
                    // was reparsed but left unchanged still counts as unchanged.
                    boolean jsonChanged = (originalJson != null && !updatedJson.similar(originalJson));
                    WebsocketUtil.sendAgenticComplete(this, session, payload.optString("message", "Theme updated successfully."), updatedJson, jsonChanged);
                } else if ("agentic_partial_update".equals(eventType)) {
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                } else if ("agentic_aborted".equals(eventType)) {
                    WebsocketUtil.sendAgenticAborted(this, session);
                } else if ("agentic_error".equals(eventType)) {
                    WebsocketUtil.sendAgenticError(this, session, payload.optString("message", "Unknown error"));
                } else if ("agentic_trace".equals(eventType)) {
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                }
            })
        ));
    }

    /**
     * Entry point that needs no websocket: events go to whatever sink the caller supplies, after
     * ComposerPluginPolicy.guardResults wraps that sink together with the posted json.
     */
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        runHeadless(incoming, ComposerPluginPolicy.guardResults(incoming.optJSONObject("json"), eventSink));
    }

    /**
     * Runs one theme edit synchronously on the calling thread and reports only through eventSink.
     * On the normal path it emits run_started, then agentic_trace and agentic_partial_update
     * events while the agent works, and ends with one agentic_complete, agentic_aborted or
     * agentic_error. Failures are never thrown to the caller; the catch block turns them into one
     * of those closing events.
     */
    private void runHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        org.springframework.context.ApplicationContext ac = AppUtil.getApplicationContext();
        PluginManager pluginManager = (PluginManager) ac.getBean("pluginManager");
        final String userMessage = incoming.optString("message");
        final JSONObject selectedElement = incoming.optJSONObject("selectedElement");
        final JSONObject paletteElements = incoming.optJSONObject("paletteElements");
        final String selectedAiService = incoming.optString("selectedAiService");
        final boolean hasImage = incoming.optBoolean("hasImage", false);
        final JSONArray images = incoming.optJSONArray("images");
        final String imageBase64 = incoming.optString("imageBase64");
        final String imageFileName = incoming.optString("imageFileName");
        final JSONArray history = ComposerHistoryUtil.answeredTurns(incoming.optJSONArray("history"));
        // An empty appId skips the app theme lookup, the app binding and the app context;
        // appVersion defaults to "1" when absent.
        final String appId = incoming.optString("appId", "");
        final String appVersion = incoming.optString("appVersion", "1");

        // Use the posted value when it carries an actual theme block; otherwise
        // load the app's existing theme, falling back to the built-in default
        // theme if none exists. A default-theme run is flagged as a bootstrap.
        JSONObject rawJson = incoming.optJSONObject("json");
        final boolean noThemeYet;
        final JSONObject json;
        // Example: a posted object with a theme key is used as is; a posted {} with appId "crm"
        // tries the app's first saved theme, and with no appId goes straight to the built default
        // and sets noThemeYet.
        if (rawJson != null && rawJson.has("theme")) {
            noThemeYet = false;
            json = rawJson;
        } else {
            LogUtil.debug(getClass().getName(), "No theme JSON in request — resolving from app context (appId=" + appId + ", v=" + appVersion + ")");
            JSONObject existing = appId.isEmpty() ? null : loadExistingTheme(appId, appVersion);
            if (existing != null) {
                noThemeYet = false;
                JSONObject themeBlock = existing.optJSONObject("theme");
                // "?" is only a log placeholder for loaded JSON that lacks a theme block or an id.
                String themeId = themeBlock != null ? themeBlock.optString("id", "?") : "?";
                LogUtil.debug(getClass().getName(), "Using existing app theme: " + themeId);
                json = existing;
            } else {
                noThemeYet = true;
                LogUtil.debug(getClass().getName(), "No existing theme found — bootstrapping with default theme");
                json = buildDefaultThemeJson();
            }
        }

        // Declared outside the try so finally can unsubscribe and delete temp files even when the
        // run fails before these are set.
        UUID traceListenerId = null;
        String runId = null;
        List<File> tempFiles = new ArrayList<>();
        try {
            // Bind the host app for the duration of the run so app-scoped hash variables resolve.
            bindAppDefinition(appId, appVersion);

            // The RUN- prefixed id keys the trace subscription, the abort checks and the per-run
            // user record registered with AgentExecutionContext.
            runId = "RUN-" + UUID.randomUUID();
            // Username and full name come from the payload filled in by handleAgenticEditMessage,
            // falling back to the current thread's user for direct callers of executeHeadless.
            AgentExecutionContext.putUser(runId, incoming.optString("username", WorkflowUtil.getCurrentUsername()),
                    incoming.optString("fullName", WorkflowUtil.getCurrentUserFullName()));

            // Emit run_started FIRST so the client has the runId before any
            // trace event arrives.
            JSONObject started = new JSONObject();
            started.put("type", "run_started");
            started.put("runId", runId);
            eventSink.accept(started);

            // runId starts as null and is assigned inside the try, so it is not effectively final;
            // the lambda needs this final copy.
            final String finalRunId = runId;
            // Each trace payload is parsed as JSON and wrapped as agentic_trace with the run id,
            // so clients can match traces to the run they started.
            traceListenerId = themeBuilderAgent.subscribe(runId, payload -> {
                try {
                    JSONObject out = new JSONObject(payload);
                    JSONObject wrapper = new JSONObject();
                    wrapper.put("type", "agentic_trace");
                    wrapper.put("runId", finalRunId);
                    wrapper.put("payload", out);
                    eventSink.accept(wrapper);

                    // After a successful tool step, push the current theme state as a partial update.
                    if ("Tool".equals(out.optString("type")) && "SUCCESS".equals(out.optString("status"))) {
                        // Null here, before any tool has stored a theme, means no partial update
                        // is sent for this step.
                        JSONObject current = ThemeComposerAgentTool.RESULT_HOLDER.get();
                        if (current != null) {
                            JSONObject partial = new JSONObject();
                            partial.put("type", "agentic_partial_update");
                            partial.put("json", current);
                            // The step label prefers personalizedName, then label, then the
                            // literal "step".
                            partial.put("step", out.optString("personalizedName", out.optString("label", "step")));
                            eventSink.accept(partial);
                        }
                    }
                } catch (Exception e) {
                    // A failure forwarding one trace is logged and swallowed so it cannot
                    // interrupt the agent run.
                    LogUtil.error(getClass().getName(), e, "Failed to forward agent trace");
                }
            });

            // Provider, key, model and endpoints come from the service named in the request,
            // resolved by createByServiceOrActive.
            LLMConfig llmConfig = LLMConfigFactory.createByServiceOrActive(selectedAiService);
            String llmProviderId = llmConfig.getProviderName();
            // A non-empty custom endpoint overrides the provider's standard endpoint;
            // getCustomEndpointUrl is called without a null check.
            String apiUrl = llmConfig.getCustomEndpointUrl().isEmpty() ?
                    llmConfig.getApiEndpoint() : llmConfig.getCustomEndpointUrl();

            Map<String, Object> llmProps = new HashMap<>();
            llmProps.put("apiKey", llmConfig.getApiKey());
            llmProps.put("model", llmConfig.getModelName());
            llmProps.put("apiUrl", apiUrl);
            // Additional provider settings are merged after apiKey, model and apiUrl, so they can
            // override those three, but maxTokens is written last and always ends up "16000".
            if (llmConfig.getAdditionalConfig() != null) llmProps.putAll(llmConfig.getAdditionalConfig());
            llmProps.put("maxTokens", "16000");

            AgentLLMAbstract llm = AgentFactory.createLLM(pluginManager, llmProviderId, llmProps);
            // The system prompt is a persona prompt whose backstory is the full rule text from
            // buildSystemPrompt.
            AgentPromptAbstract systemPrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.PersonaAgentPrompt,
                    Map.of("role", "Prinevik Theme Builder Assistant", "backstory", buildSystemPrompt()));

            // The task text embeds the request, the selected element and the resolved theme; any
            // image context is prepended to it below.
            String taskPromptText = buildAgenticEditPrompt(userMessage, json, selectedElement);
            List<AgentPromptAbstract> imagePrompts = new ArrayList<>();
            // Images are only considered when hasImage is true, and a non-empty images array takes
            // precedence over the single imageBase64 field.
            if (hasImage) {
                StringBuilder imageContext = new StringBuilder("\n\n");
                if (images != null && !images.isEmpty()) {
                    // Example: two images give a "[2 IMAGE(S) PROVIDED]" header, then "Image 1
                    // (a.png)" and "Image 2 (image2.jpg)" when the second entry has no fileName.
                    int imageCount = images.length();
                    imageContext.append("[").append(imageCount).append(" IMAGE(S) PROVIDED]\n")
                            .append("The user has uploaded ").append(imageCount)
                            .append(" image(s). Analyse each image and use it as reference for the theme. ")
                            .append("Extract colors, design style, and layout preferences visible.\n")
                            .append("List every distinct UI element you can see before you decide what to build. ")
                            .append("If any of them are social/SSO sign-in buttons (Google, Apple, Microsoft, ")
                            .append("OAuth, a row of provider icons), you MUST name them in your reply and ")
                            .append("explain that they are configured at the authentication plugin level, not ")
                            .append("in the theme — then build the rest of the design.\n\n");
                    for (int i = 0; i < imageCount; i++) {
                        JSONObject imgObj = images.optJSONObject(i);
                        // Null entries are skipped but still use up an index, so labels and
                        // default names follow array positions.
                        if (imgObj != null) {
                            String imgBase64 = imgObj.optString("base64");
                            String imgFileName = imgObj.optString("fileName", "image" + (i + 1) + ".jpg");
                            imageContext.append("Image ").append(i + 1).append(" (").append(imgFileName).append(")\n");
                            // Each image is written to a temp file that its file prompt points to,
                            // and the file is recorded so finally deletes it.
                            File tempFile = ImageUtils.writeTempImageFile(imgBase64, imgFileName);
                            tempFiles.add(tempFile);
                            imagePrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager, AgentComponent.FileAgentPrompt, Map.of("source", "system", "fileType", "IMAGE", "filePath", tempFile.getAbsolutePath(), "purpose", "Image " + (i + 1) + " (" + imgFileName + ")", "msgRole", "USER", "appResorce", "", "formDefId", "", "fieldId", "", "url", "")));
                        }
                    }
                } else if (imageBase64 != null && !imageBase64.isEmpty()) {
                    // A missing or empty file name defaults to image.jpg.
                    String fname = (imageFileName != null && !imageFileName.isEmpty()) ? imageFileName : "image.jpg";
                    imageContext.append("[IMAGE PROVIDED: ").append(fname).append("]\n")
                            .append("The user has uploaded an image. Use it as reference for the theme.\n\n");
                    File tempFile = ImageUtils.writeTempImageFile(imageBase64, fname);
                    tempFiles.add(tempFile);
                    imagePrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager, AgentComponent.FileAgentPrompt, Map.of("source", "system", "fileType", "IMAGE", "filePath", tempFile.getAbsolutePath(), "purpose", fname, "msgRole", "USER", "appResorce", "", "formDefId", "", "fieldId", "", "url", "")));
                }
                // An empty user message is replaced by a default instruction so the model still
                // has a request to act on.
                imageContext.append("User request: ").append(userMessage.isEmpty() ? "Apply the theme from the uploaded image(s)." : userMessage);
                // Image context goes before the edit instructions, so the model reads the image
                // description and the request first.
                taskPromptText = imageContext + "\n\n" + taskPromptText;
            }
            AgentPromptAbstract taskPrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of("msgRole", "USER", "prompt", taskPromptText));

            // System prompt first; task prompts are the images, prior history turns, then the new request
            List<AgentPromptAbstract> agentPrompts = new ArrayList<>();
            agentPrompts.add(systemPrompt);
            // Image prompts lead the task list, so they come before the history turns and the new
            // request.
            List<AgentPromptAbstract> taskPrompts = new ArrayList<>(imagePrompts);
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    JSONObject turn = history.optJSONObject(i);
                    if (turn != null) {
                        String role = turn.optString("role", "");
                        String content = turn.optString("content", "");
                        // Turns with empty content, and roles other than user or assistant, are
                        // dropped.
                        if (!content.isEmpty()) {
                            if ("user".equals(role)) {
                                taskPrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of("msgRole", "USER", "prompt", content)));
                            } else if ("assistant".equals(role)) {
                                taskPrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager, AgentComponent.TextPromptAgentPrompt, Map.of("msgRole", "ASSISTANT", "prompt", content)));
                            }
                        }
                    }
                }
            }
            // The new request is appended last so the model sees it as the latest user turn.
            taskPrompts.add(taskPrompt);

            AgentToolAbstract themeComposerTool = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.ThemeComposerAgentTool, Map.of());
            // The tool works on a reparsed copy, so its edits cannot alter json, which is still
            // returned unchanged on a text-only completion.
            ThemeComposerAgentTool.CURRENT_THEME.set(new JSONObject(json.toString()));
            // Clearing the result before the run means a non-null result afterwards can only come
            // from this run's tool calls.
            ThemeComposerAgentTool.RESULT_HOLDER.remove();
            // Palette elements are only set when posted; finally removes the holder on every path.
            if (paletteElements != null) ThemeComposerAgentTool.PALETTE_ELEMENTS.set(paletteElements);

            AgentToolAbstract skillComposerTool = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.SkillComposerTool, Map.of());

            // Expose the host app's context to the tools when it is usable.
            if (!appId.isEmpty()) {
                // App context is built only for a non-empty appId and only stored for the tools
                // when isUsable accepts it; otherwise the run continues without it and logs a
                // warning.
                JSONObject appContext = AppContextBuilder.build(appId, appVersion, false);
                if (AppContextBuilder.isUsable(appContext)) {
                    UiComposerToolBase.APP_CONTEXT.set(appContext);
                    LogUtil.info(getClass().getName(), "Theme composer app context: " + AppContextBuilder.describe(appContext));
                } else {
                    LogUtil.warn(getClass().getName(), "Theme composer running without app context — " + AppContextBuilder.describe(appContext));
                }
            }
            // The app-context tool is added whether or not an app context was stored.
            AgentToolAbstract appContextTool = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.AppContextTool, Map.of());

            List<AgentToolAbstract> tools = new ArrayList<>(List.of(themeComposerTool, skillComposerTool, appContextTool));
            SystemAgentRequest req = new SystemAgentRequest(llm, agentPrompts, taskPrompts, tools, Collections.emptyList(), false);
            // The subscription above is keyed by this same run id, so setting it on the request is
            // what lets trace events reach the listener.
            req.setRunId(runId);

            // Blocks until the agent finishes; tool calls during the run fill RESULT_HOLDER and,
            // through the listener, trigger partial updates.
            Response r = themeBuilderAgent.run(req, new HashMap<>());

            // An abort flagged for this run wins over any result, so a cancelled run never reports
            // a completion.
            if (DbHelper.isRunAborted(runId)) {
                JSONObject aborted = new JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }
            JSONObject updatedTheme = ThemeComposerAgentTool.RESULT_HOLDER.get();
            // No theme was produced: non-blank agent text, such as a clarifying answer, is sent as
            // a completion carrying the unchanged theme, and blank text becomes an error.
            if (updatedTheme == null) {
                String agentText = (r != null && r.getContent() != null && !r.getContent().trim().isEmpty()) ? r.getContent().trim() : null;
                if (agentText != null) {
                    // No tool result and the agent responded with plain text — forward directly
                    LogUtil.debug(getClass().getName(), "Agent responded without tool call — forwarding text response.");
                    JSONObject complete = new JSONObject();
                    complete.put("type", "agentic_complete");
                    complete.put("message", agentText);
                    complete.put("json", json);
                    eventSink.accept(complete);
                } else {
                    JSONObject err = new JSONObject();
                    err.put("type", "agentic_error");
                    err.put("message", "Could not apply theme changes. Please try rephrasing your request.");
                    eventSink.accept(err);
                }
                return;
            }

            // Extract optional message from agent output; fall back to ComposerSummary
            // when the model returned something other than a {"message":...} wrapper.
            String finalMessage = "Theme updated successfully.";
            // Example: agent text {"message":"Header set to navy."} yields that message; plain
            // prose fails JSON parsing and goes through ComposerSummary.fromAgentText; blank text
            // keeps the default message.
            if (r != null && r.getContent() != null && !r.getContent().trim().isEmpty()) {
                String agentText = r.getContent().trim();
                try {
                    JSONObject wrapper = new JSONObject(agentText);
                    finalMessage = wrapper.optString("message", finalMessage);
                } catch (Exception ignored) {
                    finalMessage = ComposerSummary.fromAgentText(agentText, finalMessage);
                }
            }
            // A bootstrapped theme outside auto/ask_create mode gets a note that it was not created.
            String mode = ComposerOrchestratorTool.ORCHESTRATOR_MODE.get();
            if (noThemeYet && !"auto".equals(mode) && !"ask_create".equals(mode)) {
                finalMessage = finalMessage + "\n\n"
                    + AppPluginUtil.getMessage("agentComposer.theme.notCreatedInPreview", ThemeComposerAgentTool.class.getName(), MSG_BUNDLE);
            }

            JSONObject complete = new JSONObject();
            complete.put("type", "agentic_complete");
            complete.put("message", finalMessage);
            // The completion carries the tool's result rather than json, which the tool never
            // modified.
            complete.put("json", updatedTheme);
            eventSink.accept(complete);

        } catch (Exception ex) {
            // An exception during a run that was flagged as aborted is reported as an abort, not
            // as an error.
            if (runId != null && DbHelper.isRunAborted(runId)) {
                JSONObject aborted = new JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }
            LogUtil.error(getClass().getName(), ex, "Runtime agentic theme edit failed");
            String friendly = ComposerErrorUtil.toUserFriendlyMessage(ex,
                ThemeComposerAgentTool.class.getName(), MSG_BUNDLE);
            // If a tool had stored a theme before the failure, that partial theme is delivered as
            // a completion whose message is the friendly error plus the partialApplied note.
            JSONObject partial = ThemeComposerAgentTool.RESULT_HOLDER.get();
            if (partial != null) {
                JSONObject complete = new JSONObject();
                complete.put("type", "agentic_complete");
                complete.put("message", friendly + " "
                    + AppPluginUtil.getMessage("agentComposer.common.error.partialApplied", ThemeComposerAgentTool.class.getName(), MSG_BUNDLE));
                complete.put("json", partial);
                eventSink.accept(complete);
                return;
            }
            JSONObject err = new JSONObject();
            err.put("type", "agentic_error");
            err.put("message", friendly);
            eventSink.accept(err);
        } finally {
            // Cleanup runs on every path; file deletion, unsubscribe and unbinding each swallow
            // their own errors so the remaining steps still run.
            ThemeComposerAgentTool.RESULT_HOLDER.remove();
            ThemeComposerAgentTool.CURRENT_THEME.remove();
            ThemeComposerAgentTool.PALETTE_ELEMENTS.remove();
            UiComposerToolBase.APP_CONTEXT.remove();
            for (File f : tempFiles) try { f.delete(); } catch (Exception ignoreTmp) {}
            try { if (traceListenerId != null && runId != null) themeBuilderAgent.unsubscribe(runId, traceListenerId); } catch (Exception ignoreUn) {}
            // Clears the binding made by bindAppDefinition, and is harmless when nothing was
            // bound.
            try { AppUtil.setCurrentAppDefinition(null); } catch (Exception ignoreCtx) {}
        }
    }

    /**
     * Makes the given app version the current app definition so app-scoped hash variables resolve
     * during the run. An empty appId does nothing; a null or empty version means 1; a missing app
     * or any exception, including a non-numeric version, only logs a warning and leaves nothing
     * bound.
     */
    private void bindAppDefinition(String appId, String appVersion) {
        if (appId == null || appId.isEmpty()) return;
        try {
            AppDefinitionDao appDefDao = (AppDefinitionDao)
                    AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
            if (appDef != null) {
                AppUtil.setCurrentAppDefinition(appDef);
            } else {
                LogUtil.warn(getClass().getName(), "Could not bind app context for theme run (appId=" + appId + ", v=" + appVersion + "); app-scoped hash variables will not resolve.");
            }
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "Could not bind app context for theme run (appId=" + appId + "): " + e.getMessage());
        }
    }

    /**
     * Shared {@code #}-placeholder contract. The mechanics live in
     * HashVariableUtil; what stays here are the facts only a theme has:
     * it is chrome, so the record/process prefixes have nothing to bind to, and its
     * login page renders before anyone has logged in.
     */
    private String buildHashVariableRules() {
        return HashVariableUtil.buildRules(
                "IN A THEME SPECIFICALLY:\n"
                + "  - A theme is chrome. There is no record and no process instance behind it, so\n"
                + "    the form, variable, process and assignment hash variable prefixes all resolve to\n"
                + "    nothing here.\n"
                + "  - The login page renders before sign-in, so the currentUser prefix is empty there too.\n"
                + "  - Say this plainly when asked, and build what CAN be built. Do not send the user to\n"
                + "    the Userview menu — theme styling is configured here, not there.");
    }

    /**
     * Builds the persona backstory: tool routing, contrast checks, prefix and login rules, the
     * shared hash-variable rules and output rules, with the skills hint appended at the end when
     * non-empty.
     */
    private String buildSystemPrompt() {
        // The skills hint is resolved for the active composer class and omitted entirely when
        // empty.
        String skillsHint = SkillUtil.buildSkillsPromptHint(AbstractComposerChat.getActiveComposerClass());
        return "You are a Prinevik Theme Builder assistant with access to ThemeComposerAgentTool.\n\n"
                + "CORE RULE — NEVER WRITE THEME JSON YOURSELF:\n"
                + "All theme modifications are made exclusively by calling ThemeComposerAgentTool functions.\n"
                + "Your job is to decide which function to call and with what parameters.\n\n"
                + "TOOL USAGE RULES:\n"
                + "1. Header bar colors/height → update_header_theme (colors are auto-prefixed from current horizontal_menu)\n"
                + "2. Sidebar/navigation colors → update_nav_theme (provide ALL color params as a cohesive set; auto-prefixed)\n"
                + "3. Primary color, page/content background, borders, footer → update_content_theme\n"
                + "4. Font size, border radius, line height, spacing → update_typography\n"
                + "5. Menu layout mode + feature flags → update_sidebar_mode\n"
                + "6. Component styling (Card, Table, Button, Form, Input, etc.) → apply_component_changes(className, changes)\n"
                + "   - Call get_theme_components() first to see all available component classNames and their property keys\n"
                + "   - Pass the exact className and a JSON string of property changes\n"
                + "   - Works on both existing and fresh themes (auto-creates component with defaults if missing)\n\n"
                + "CONTRAST / ACCESSIBILITY:\n"
                + "When the user asks to maximize contrast, ensure readability, or meet WCAG AA, do NOT just pick colors "
                + "and assume they work — call check_color_contrast(foreground, background) for every text/background pair "
                + "you intend to apply BEFORE calling the update_* function. It returns the actual ratio and whether it passes "
                + "AA for normal text (4.5:1) and large text (3:1).\n"
                + "If a pair fails, adjust the foreground toward black/white (or the nearest shade in the current palette) "
                + "and call check_color_contrast again until it passes, then apply that color.\n"
                + "State the final ratio(s) achieved in your reply to the user — do not just say \"contrast improved\" with no "
                + "number, and do not skip this check for a plain color-change request (only do it when contrast/accessibility/"
                + "WCAG is explicitly asked for).\n\n"
                + "SIDEBAR/NAV/HEADER COLOR PREFIX SYSTEM:\n"
                + "Header and navigation color keys are variant-prefixed based on horizontal_menu value.\n"
                + "For example, with dark-sidebar mode:\n"
                + "  navBackground → dx8-dark-sidebar-navBackground\n"
                + "  headerColor → dx8-dark-sidebar-headerColor\n"
                + "  subMenuBgColor → dx8-dark-subMenuBgColor\n"
                + "The prefix is resolved AUTOMATICALLY by the tool — just provide the color values.\n\n"
                + "CONTENT PROPERTIES (flat keys — no prefix):\n"
                + "  primaryColor, dx8background, dx8contentbackground, dx8borderColor, dx8footerColor, dx8footerBackground\n\n"
                + "CUSTOM LOGIN PAGE RULES:\n"
                + "The login page component is org.prinevik.theme.lib.LoginPageComponent.\n"
                + "Its 'customLogin' property (value: \"true\") is the Enable Custom Login checkbox.\n"
                + "When the user asks to build or style a custom login page:\n"
                + "1. Call apply_component_changes with className=org.prinevik.theme.lib.LoginPageComponent\n"
                + "   and the styling you want. The tool enables 'customLogin' for you if it is off —\n"
                + "   you do NOT need a separate call for it, and you must never ask the user to tick it.\n"
                + "   The component always exists; if a previous attempt told you it was not found, that\n"
                + "   is no longer true. Do not report the login page as unsupported.\n"
                + "2. Style properties include: template, title, subtitle, btnText, colorGradientOne,\n"
                + "   colorGradientTwo, bgColor, btnColor, btnTextColor, cardColor, titleColor, formColor,\n"
                + "   image, icon, direction, customUsername, customPassword. Call\n"
                + "   get_component_definition('org.prinevik.theme.lib.LoginPageComponent') to confirm the\n"
                + "   exact set on this install before setting anything unusual.\n"
                + "3. Never remove or overwrite existing placeholder values ({{title}}, {{image}}, etc.) —\n"
                + "   only update the properties the user asked to change.\n"
                + "4. SOCIAL LOGIN / SSO — this rule applies to what you SEE as well as what you are told.\n"
                + "   If the request mentions, or an uploaded screenshot SHOWS, 'Sign in with Google',\n"
                + "   'Sign in with Apple', 'Continue with Microsoft', an SSO or OAuth button, or a row of\n"
                + "   provider icons under a login form, you MUST name them in your reply and say:\n"
                + "   \"Social login buttons are configured at the authentication plugin level (Active\n"
                + "   Directory / SSO plugin), not in the theme. I'll build the login page UI and you can\n"
                + "   configure the auth provider separately.\" Then build everything else in the design.\n"
                + "   Silently omitting them is a failure — the user cannot tell whether you saw them.\n"
                + "5. The login page renders BEFORE anyone is signed in. The currentUser prefix and any form\n"
                + "   or process hash variable resolve to nothing there. If the user asks for a personalised\n"
                + "   greeting on the login page, say that plainly and build the page with static copy —\n"
                + "   do not redirect them to the Userview menu, which is not where login styling lives.\n\n"
                + buildHashVariableRules() + "\n"
                + "OUTPUT RULES:\n"
                + "- After calling tool(s), respond with a SHORT plain-text explanation (1-2 sentences).\n"
                + "- Do NOT include any JSON — the tool result is applied automatically.\n"
                + (skillsHint.isEmpty() ? "" : "\n" + skillsHint);
    }

    /**
     * Builds the per-request task text: step instructions, login and social-login rules, the
     * shared hash-variable rules, then a context block. The message and selected element are
     * written as YAML scalars; the theme goes after "currentTheme: |" as one line indented four
     * spaces. A null selectedElement omits its line and a null json prints {}.
     */
    private String buildAgenticEditPrompt(String userMessage, JSONObject json, JSONObject selectedElement) {
        String skillsHint = SkillUtil.buildSkillsPromptHint(AbstractComposerChat.getActiveComposerClass());
        return "You are editing a Prinevik theme using ThemeComposerAgentTool.\n\n"
                + (skillsHint.isEmpty() ? "" : skillsHint + "\n\n")
                + "STEP 1 — Identify what to change (property, component, or full theme).\n"
                + "STEP 2 — Call the right function:\n"
                + "- Header colors/height → update_header_theme\n"
                + "- Sidebar/nav colors → update_nav_theme (all color params as cohesive set)\n"
                + "- Primary color, backgrounds, footer → update_content_theme\n"
                + "- Font size, border radius, spacing → update_typography\n"
                + "- Menu layout mode → update_sidebar_mode\n"
                + "- Component styling → get_theme_components() then apply_component_changes(className, changes)\n"
                + "- Full theme: call ALL relevant functions (base + components)\n\n"
                + "STEP 3 — Respond with 1-2 present-tense sentences. No JSON in text response.\n\n"
                + "CRITICAL: Colors=#rrggbb hex, dimensions include units, feature flags=\"true\"/\"false\".\n"
                + "CUSTOM LOGIN PAGE: Component=org.prinevik.theme.lib.LoginPageComponent. It always exists —\n"
                + "call apply_component_changes on it directly with the styling you want. The tool turns\n"
                + "'customLogin' on for you if it is off, so no separate call and no asking the user.\n"
                + "Never report the login page as missing or unsupported.\n"
                + "SOCIAL LOGIN: if the request or an uploaded screenshot shows Google/Apple/Microsoft/SSO/OAuth\n"
                + "sign-in buttons, name them explicitly in your reply and say they are configured at the\n"
                + "authentication plugin level, not the theme — then build the rest of the design.\n\n"
                + buildHashVariableRules() + "\n"
                + "context:\n"
                + "  message: " + FormComposerContextTool.yamlScalar(userMessage) + "\n"
                + (selectedElement != null ? "  selectedElement: " + FormComposerContextTool.yamlScalar(selectedElement.toString()) + "\n" : "")
                + "  currentTheme: |\n"
                + "    " + (json != null ? json.toString() : "{}") + "\n";
    }

    /**
     * Loads the app version's theme definitions, ordered by name, and returns the first one's
     * JSON. It returns null for a missing app, no themes, empty JSON or any error, including an
     * unparseable version, which makes runHeadless fall back to the default theme.
     */
    private JSONObject loadExistingTheme(String appId, String appVersion) {
        try {
            AppDefinitionDao appDefDao = (AppDefinitionDao)
                AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(appId,
                Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            if (appDef == null) {
                LogUtil.warn(getClass().getName(), "loadExistingTheme: app not found (appId=" + appId + ", v=" + appVersion + ")");
                return null;
            }
            BuilderDefinitionDao bdDao = (BuilderDefinitionDao)
                AppUtil.getApplicationContext().getBean("builderDefinitionDao");
            Collection<BuilderDefinition> themes =
                bdDao.getBuilderDefinitionList("theme", null, appDef, "name", false, null, null);
            if (themes == null || themes.isEmpty()) {
                LogUtil.debug(getClass().getName(), "loadExistingTheme: no themes in app (appId=" + appId + ")");
                return null;
            }
            BuilderDefinition first = themes.iterator().next();
            LogUtil.debug(getClass().getName(), "loadExistingTheme: found " + themes.size() + " theme(s), loading '" + first.getId() + "'");
            String json = first.getJson();
            if (json == null || json.isEmpty()) return null;
            return new JSONObject(json);
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "loadExistingTheme failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a starting theme with the root shape runHeadless checks for: outer properties with
     * id, name and description, plus a theme block holding className and properties. The nav keys
     * use the dx8-dark-sidebar prefix to match horizontal_menu "dark-sidebar".
     */
    private JSONObject buildDefaultThemeJson() {
        JSONObject themeProps = new JSONObject();
        themeProps.put("horizontal_menu", "dark-sidebar");
        themeProps.put("primaryColor", "#1677ff");
        themeProps.put("dx8background", "#f5f5f5");
        themeProps.put("dx8contentbackground", "#FFFFFF");
        themeProps.put("dx8borderColor", "rgba(5, 5, 5, 0.06)");
        themeProps.put("dx8footerColor", "#252F4A");
        themeProps.put("dx8footerBackground", "#FFFFFF");
        // Dark sidebar nav variants
        themeProps.put("dx8-dark-sidebar-navBackground", "#001529");
        themeProps.put("dx8-dark-sidebar-headerColor", "#FFFFFF");
        themeProps.put("dx8-dark-sidebar-headerFontColor", "#001529");
        themeProps.put("dx8-dark-sidebar-navLinkColor", "rgba(255, 255, 255, 0.65)");
        themeProps.put("dx8-dark-sidebar-navLinkBackground", "#001529");
        themeProps.put("dx8-dark-sidebar-navLinkIcon", "rgba(255, 255, 255, 0.65)");
        themeProps.put("dx8-dark-sidebar-navActiveLinkColor", "#FFFFFF");
        themeProps.put("dx8-dark-sidebar-navActiveIconColor", "#FFFFFF");
        themeProps.put("dx8-dark-sidebar-navBadge", "#ff4d4f");
        themeProps.put("dx8-dark-sidebar-navBadgeText", "#ffffff");
        themeProps.put("dx8-dark-sidebar-navScrollbarThumb", "#4D5F82");
        // The submenu keys use the shorter dx8-dark prefix, as in the prefix example given in the
        // system prompt.
        themeProps.put("dx8-dark-subMenuBgColor", "#000c17");
        themeProps.put("dx8-dark-subMenuColor", "rgba(255, 255, 255, 0.65)");
        // Global dimensions
        themeProps.put("global-headerHeight", "64px");
        themeProps.put("global-headerPadding", "20px");
        themeProps.put("global-sidebarWidth", "280px");
        themeProps.put("global-footerHeight", "54px");
        themeProps.put("global-footerPadding", "16px 50px");
        themeProps.put("global-fontSize", "14px");
        themeProps.put("global-borderRadius", "6px");
        themeProps.put("global-borderRadiusLG", "8px");
        themeProps.put("global-lineHeight", "1.5714285714285714");
        themeProps.put("global-padding", "16px");
        themeProps.put("global-contentPaddingInline", "40px");
        themeProps.put("global-contentPaddingInlineSM", "20px");
        themeProps.put("global-contentWidth", "1560px");
        themeProps.put("global-controlHeight", "40px");
        themeProps.put("global-itemHeight", "40px");
        themeProps.put("global-itemPaddingBlock", "5px");
        themeProps.put("global-itemPaddingInline", "50px");
        themeProps.put("global-itemMarginBlock", "4px");
        themeProps.put("global-itemMarginInline", "8px");
        themeProps.put("global-iconSize", "14px");
        themeProps.put("global-iconMarginInline", "10px");
        themeProps.put("global-boxShadowSecondary", "0 6px 16px 0 rgba(0, 0, 0, 0.08), 0 3px 6px -4px rgba(0, 0, 0, 0.12), 0 9px 28px 8px rgba(0, 0, 0, 0.05)");
        // Feature toggles
        themeProps.put("hideSidebarUserMenu", "true");
        themeProps.put("disablePush", "false");
        themeProps.put("disablePwa", "false");
        themeProps.put("disableHelpGuide", "false");
        themeProps.put("enableResponsiveSwitch", "true");
        themeProps.put("inbox", "current");
        themeProps.put("shortcutLinkLabel", "Shortcut");
        JSONObject themeBlock = new JSONObject();
        themeBlock.put("className", "org.prinevik.plugin.enterprise.BuilderTheme");
        themeBlock.put("properties", themeProps);
        JSONObject outerProps = new JSONObject();
        outerProps.put("id", "theme_default");
        outerProps.put("name", "default_theme");
        outerProps.put("description", "");
        JSONObject root = new JSONObject();
        root.put("properties", outerProps);
        root.put("theme", themeBlock);
        return root;
    }

}
