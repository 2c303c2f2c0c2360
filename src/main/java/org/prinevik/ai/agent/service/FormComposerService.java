package org.prinevik.ai.agent.service;

import com.google.json.JsonSanitizer;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.websocket.Session;

import org.prinevik.ai.agent.core.AgentFactory;
import org.prinevik.ai.agent.lib.FormComposerAgentTool;
import org.prinevik.ai.agent.lib.FormComposerContextTool;
import org.prinevik.ai.agent.lib.UiComposerToolBase;
import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.lib.composer.FormComposerChat;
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
import org.prinevik.ai.agent.utils.JsonUtil;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.llm.LLMConfigFactory;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orchestration for the form-builder agent.
 *
 * <p>Holds the websocket init and agentic-edit handlers of {@link FormComposerChat}, and a
 * headless run ({@link #executeHeadless}) that reports through a neutral {@code eventSink}
 * so any caller can drive the same agent execution.
 *
 * <p>The headless flow emits {@code {type:"run_started", runId}}, trace and partial-update
 * events, then {@code {type:"agentic_complete", message, json, changed}} /
 * {@code {type:"agentic_aborted"}} / {@code {type:"agentic_error", message}}.
 */
public class FormComposerService {

    private final SystemAgentAbstract formBuilderAgent;
    /**
     * Edit runs are submitted here, so handleAgenticEditMessage returns as soon as the task is
     * queued.
     */
    private final ExecutorService executorService;

    /**
     * Rule for a request that names a form which does not exist: build nothing and say so.
     * Stated in both the system prompt and the edit prompt.
     */
    static final String MISSING_FORM_RULE =
        "FORM THAT DOES NOT EXIST (critical \u2014 the one case where you build nothing):\n"
        + "- If the user asks to open, edit, change or add to a form BY NAME and that form is neither the open form\n"
        + "  nor in the app (check get_form_context() / get_app_context() before deciding), make NO tool call that\n"
        + "  changes anything \u2014 no init_form, add_section, add_field, update_element, remove_element or\n"
        + "  apply_form_json \u2014 and change nothing on the open form.\n"
        + "- Reply in plain text that this app has no form called '<name>', list the forms it does have when you know\n"
        + "  them, and offer to create it. NEVER say or imply that the change was made.\n\n";

    /**
     * Counterpart of {@link #MISSING_FORM_RULE} for a request that cannot be built as asked:
     * build the closest valid fallback instead of asking the user.
     */
    static final String IMPOSSIBLE_REQUEST_RULE =
        "IMPOSSIBLE REQUESTS (critical \u2014 build the closest valid thing, do not ask):\n"
        + "- When a request cannot be built as asked (e.g. '5 rows of nested subforms' in a grid: grid rows are\n"
        + "  entered at runtime and a grid cannot hold subforms; anything deeper than section > column > field; a\n"
        + "  subform that would embed the form itself), do NOT ask what the user wants and do NOT refuse.\n"
        + "- Build the simplest valid fallback that keeps the intent \u2014 for that example a Grid with the 10 columns\n"
        + "  asked for and no rows or subforms \u2014 then say in your reply which part you simplified and what you\n"
        + "  assumed, and invite the user to refine it. A plain fallback is better than a question.\n\n";

    /**
     * The agent is shared by every run this service starts; runs are told apart by runId in
     * subscribe, unsubscribe and the request.
     */
    public FormComposerService(SystemAgentAbstract formBuilderAgent, ExecutorService executorService) {
        this.formBuilderAgent = formBuilderAgent;
        this.executorService = executorService;
    }

    /**
     * Verifies an AI service is configured and greets the user. Transport-specific
     * failures are delegated to {@link WebsocketUtil}.
     */
    public void handleInitMessage(Session session, JSONObject message) {
        // A new init on this session aborts the run still recorded for it; an abort failure is
        // ignored and the stale id is dropped either way.
        String staleRunId = (String) session.getUserProperties().get("agentRunId");
        if (staleRunId != null) {
            try { DbHelper.requestAbort(staleRunId); } catch (Exception ignore) {}
            session.getUserProperties().remove("agentRunId");
        }

        try {
            String userId = WorkflowUtil.getCurrentUsername();
            // sessionId is "" when the message omits it.
            String sessionId = message.optString("sessionId");

            LogUtil.debug(getClass().getName(), "Initializing form designer chat for user: " + userId + ", session: " + sessionId);

            // Store session info
            session.getUserProperties().put("userId", userId);
            session.getUserProperties().put("sessionId", sessionId);

            // Checked after the user and session ids are stored, so they stay on the session even
            // when init stops here.
            if (!CredentialUtil.hasActiveAiService()) {
                WebsocketUtil.sendErrorMessage(this, session,
                    AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", FormComposerChat.class.getName(), "agent/messages/agentComposer"), "AI_SERVICES_NOT_CONFIGURED");
                return;
            }

            // Send success message
            JSONObject response = new JSONObject();
            response.put("type", "status");
            response.put("message", AppPluginUtil.getMessage("agentComposer.form.status.initialized", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
            WebsocketUtil.sendMessage(this, session, response.toString());

            // Send welcome message (skip for reconnects)
            boolean isReconnect = message.optBoolean("reconnect", false);
            // reconnect defaults to false, so only an explicit true skips the greeting.
            if (!isReconnect) {
                JSONObject welcomeResponse = AbstractComposerChat.createWelcomeMessage(AppPluginUtil.getMessage("agentComposer.form.welcome", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
                WebsocketUtil.sendMessage(this, session, welcomeResponse.toString());
            }

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error handling init message");
            WebsocketUtil.sendErrorMessage(this, session, AppPluginUtil.getMessage("agentComposer.common.error.initFailed", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
        }
    }

    /**
     * Forwards the incoming edit request to the headless runner on the executor and
     * relays each emitted event to the websocket session.
     */
    public void handleAgenticEditMessage(Session session, final JSONObject incoming) {
        // Rejected before anything is submitted, so no run_started or run id is produced for this
        // request.
        if (incoming.optJSONObject("json") == null) {
            WebsocketUtil.sendErrorMessage(this, session, AppPluginUtil.getMessage("agentComposer.form.error.noData", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
            return;
        }

        // Immediate feedback
        WebsocketUtil.sendAgenticTextDelta(this, session, "Working on your request...\n");

        // Capture composer class on the caller's thread, propagate via decorator.
        final String composerClass = AbstractComposerChat.getActiveComposerClass(FormComposerChat.class);

        // Snapshot the acting user on the caller's thread; applied to the worker run.
        incoming.put("username", WorkflowUtil.getCurrentUsername());
        // Written into the request itself, so the worker reads the user from incoming rather than
        // from its own thread.
        incoming.put("fullName", WorkflowUtil.getCurrentUserFullName());
        // withComposerContext carries composerClass into the worker thread, where the prompt
        // builders read the active composer class.
        executorService.submit(AbstractComposerChat.withComposerContext(composerClass, () ->
            executeHeadless(incoming, payload -> {
                String type = payload.optString("type");
                if ("run_started".equals(type)) {
                    // A run id that arrives after the socket closed is not stored.
                    if (session.isOpen()) {
                        session.getUserProperties().put("agentRunId", payload.optString("runId"));
                    }
                } else if ("agentic_trace".equals(type)) {
                    // Runner already wraps as {type:"agentic_trace", runId, payload}.
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                } else if ("agentic_partial_update".equals(type)) {
                    // Runner already wraps as {type:"agentic_partial_update", json, step, progress?}.
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                } else if ("agentic_complete".equals(type)) {
                    // changed defaults to true when the event omits it.
                    boolean changed = payload.optBoolean("changed", true);
                    WebsocketUtil.sendAgenticComplete(this, session, payload.optString("message"), payload.optJSONObject("json"), changed);
                } else if ("agentic_aborted".equals(type)) {
                    WebsocketUtil.sendAgenticAborted(this, session);
                } else if ("agentic_error".equals(type)) {
                    WebsocketUtil.sendAgenticError(this, session, payload.optString("message"));
                } else {
                    // Unrecognised event types are passed through unchanged.
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                }
            })));
    }

    /**
     * Runs the agentic form edit with no transport coupling;
     * {@link #handleAgenticEditMessage} is a thin wrapper that forwards here.
     */
    public void executeHeadless(final JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Every event passes through the plugin policy guard before reaching the caller.
        runHeadless(incoming, ComposerPluginPolicy.guardResults(incoming.optJSONObject("json"), eventSink));
    }

    /**
     * All request fields are read with opt accessors, so a missing key gives null or "" instead of
     * an exception; only a missing json stops the run early.
     */
    private void runHeadless(final JSONObject incoming, Consumer<JSONObject> eventSink) {
        final PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        final String userMessage = incoming.optString("message");
        final JSONObject json = incoming.optJSONObject("json");
        final JSONObject selectedElement = incoming.optJSONObject("selectedElement");
        final String selectedAiService = incoming.optString("selectedAiService");
        // Image-based agent flow: a single image (imageBase64/imageFileName) or
        // multiple images ({base64, fileName}). Each image is written to a temp
        // file and attached as a FileAgentPrompt IMAGE so the agent replicates
        // the form structure from the uploaded image.
        final boolean hasImage = incoming.optBoolean("hasImage", false);
        final org.json.JSONArray images = incoming.optJSONArray("images");
        // Recent conversation turns for multi-turn context (answered turns only).
        final org.json.JSONArray history = ComposerHistoryUtil.answeredTurns(incoming.optJSONArray("history"));
        final String imageBase64 = incoming.optString("imageBase64");
        final String imageFileName = incoming.optString("imageFileName");

        // No run_started is sent for a missing form, so the caller receives an error without any
        // run id to abort. The check comes before any thread-local is set, so nothing is left behind.
        if (json == null) {
            final JSONObject err = new JSONObject();
            err.put("type", "agentic_error");
            err.put("message", AppPluginUtil.getMessage("agentComposer.form.error.noData", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
            eventSink.accept(err);
            return;
        }

        // ── Live palette elements — expose the current builder palette to the composer
        //    context tool ─────────────────────────────────────────────────────────────
        JSONObject paletteElements = incoming.optJSONObject("paletteElements");
        // An absent or empty palette leaves PALETTE_ELEMENTS unset for this run.
        if (paletteElements != null && !paletteElements.isEmpty()) {
            FormComposerContextTool.PALETTE_ELEMENTS.set(paletteElements);
        }

        // ── App context — resolve the whole app once so cross-form references point at
        //    things that exist (a binder needs the table name, not just the form id).
        String appIdCtx = incoming.optString("appId", "");
        String appVersionCtx = incoming.optString("appVersion", "1");
        if (!appIdCtx.isEmpty()) {
            // Set whenever appId is given, even when the built context turns out unusable; only
            // the two context-tool slots depend on isUsable. appVersion defaults to "1" when
            // absent.
            FormComposerAgentTool.APP_CONTEXT.set(new String[]{appIdCtx, appVersionCtx});

            JSONObject appContext = AppContextBuilder.build(appIdCtx, appVersionCtx, true);
            if (AppContextBuilder.isUsable(appContext)) {
                FormComposerContextTool.APP_CONTEXT.set(appContext);
                UiComposerToolBase.APP_CONTEXT.set(appContext);
                LogUtil.info(getClass().getName(), "Form composer app context: " + AppContextBuilder.describe(appContext));
            } else {
                LogUtil.warn(getClass().getName(), "Form composer running without app context — "
                    + AppContextBuilder.describe(appContext) + ". Cross-form references will be guessed rather than resolved.");
            }
        }

        // Seed CAPTURED_FORM with a copy of the open form so the builder tools edit it;
        // a blank form starts with nothing captured.
        JSONArray seedElements = json.optJSONArray("elements");
        // Copied by serialising and re-parsing, so tool edits never touch json; json must stay the
        // unedited request form that the comparison, the fallback and the id promotion rely on.
        // Missing or empty elements count as blank.
        if (seedElements != null && !seedElements.isEmpty()) {
            FormComposerAgentTool.CAPTURED_FORM.set(new JSONObject(json.toString()));
        } else {
            FormComposerAgentTool.CAPTURED_FORM.remove();
        }
        // Reset so only tool calls made during this run can mark the form as modified.
        FormComposerAgentTool.FORM_MODIFIED.set(false);

        FormComposerAgentTool.USER_REQUEST.set(userMessage);
        FormComposerAgentTool.SECTION_PROGRESS.remove();

        UUID traceListenerId = null;
        String runId = null;
        final List<File> tempFiles = new ArrayList<>();
        try {
            // Run ids have the form "RUN-" followed by a random UUID; the same id keys the trace
            // subscription, the abort check and AgentExecutionContext.
            runId = "RUN-" + UUID.randomUUID();

            // Prefers the user snapshot the websocket handler wrote into the request; a headless
            // caller that omits it gets the user current on this thread. Cleared by clearRun in
            // finally.
            AgentExecutionContext.putUser(runId, incoming.optString("username", WorkflowUtil.getCurrentUsername()), incoming.optString("fullName", WorkflowUtil.getCurrentUserFullName()));

            // Announce the run id before any async work so the caller can
            // register it for abort and enable the Stop button.
            JSONObject runStarted = new JSONObject();
            runStarted.put("type", "run_started");
            runStarted.put("runId", runId);
            // The sink sees run_started before any agent work; the websocket wrapper stores the id
            // in the session, and a later init on that session aborts it.
            eventSink.accept(runStarted);

            final String finalRunId = runId;

            // Bridge agent tool trace events to the caller before the blocking
            // agent.run() call.
            traceListenerId = formBuilderAgent.subscribe(runId, tracePayloadText -> {
                try {
                    JSONObject tracePayload = new JSONObject(tracePayloadText);
                    JSONObject out = new JSONObject();
                    out.put("type", "agentic_trace");
                    out.put("runId", finalRunId);
                    out.put("payload", tracePayload);
                    eventSink.accept(out);

                    // Emit a partial form update after each successful tool call.
                    if ("Tool".equals(tracePayload.optString("type"))
                            && "SUCCESS".equals(tracePayload.optString("status"))) {
                        JSONObject currentState = FormComposerAgentTool.CAPTURED_FORM.get();
                        // When CAPTURED_FORM yields null on the thread running this listener, no
                        // partial update is sent for that step.
                        if (currentState != null) {
                            normaliseSpreadsheetColumns(currentState);
                            JSONObject partial = new JSONObject();
                            partial.put("type", "agentic_partial_update");
                            partial.put("json", currentState);
                            // The step name falls back from personalizedName to label to the
                            // literal "step".
                            partial.put("step", tracePayload.optString("personalizedName",
                                    tracePayload.optString("label", "step")));

                            // Include section progress when the tool recorded any
                            JSONObject sProgress = FormComposerAgentTool.takeSectionProgress();
                            if (sProgress != null) {
                                partial.put("progress", sProgress);
                            }

                            eventSink.accept(partial);
                        }
                    }
                } catch (Exception e2) {
                    // A malformed trace or a failing sink is logged and dropped here, so the agent
                    // run itself carries on.
                    LogUtil.error(getClass().getName(), e2, "Failed to forward agent trace");
                }
            });

            // selectedAiService is "" when the request omits it; the choice is then left to
            // createByServiceOrActive.
            LLMConfig llmConfig = LLMConfigFactory.createByServiceOrActive(selectedAiService);
            String providerName = llmConfig.getProviderName();
            // A non-empty custom endpoint URL overrides the provider's standard endpoint.
            String apiUrl = (llmConfig.getCustomEndpointUrl().isEmpty()) ? llmConfig.getApiEndpoint() : llmConfig.getCustomEndpointUrl();

            Map<String, Object> llmProperties = new HashMap<>();
            llmProperties.put("apiKey", llmConfig.getApiKey());
            llmProperties.put("model", llmConfig.getModelName());
            llmProperties.put("apiUrl", apiUrl);
            if (llmConfig.getAdditionalConfig() != null) {
                llmProperties.putAll(llmConfig.getAdditionalConfig());
            }

            // Provide an elevated token limit for form generation (up to 16K)
            llmProperties.put("maxTokens", "16000");

            AgentLLMAbstract llm = AgentFactory.createLLM(pluginManager, providerName, llmProperties);

            AgentPromptAbstract systemPrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.PersonaAgentPrompt, Map.of("role", "Prinevik Form Builder Assistant", "backstory", buildSystemPrompt()));

            List<AgentPromptAbstract> agentPrompts = new ArrayList<>();
            agentPrompts.add(systemPrompt);

            // Build the agentic prompt with the form as context. The agent builds/modifies
            // the form by calling the add_section, add_field, update_element and
            // remove_element tools.
            String formPrompt = buildAgenticEditPrompt(runId, userMessage, json, selectedElement);
            List<AgentPromptAbstract> imagePrompts = new ArrayList<>();

            if (hasImage) {
                StringBuilder imageContext = new StringBuilder();
                imageContext.append("\n\n");

                // A non-empty images array wins and imageBase64 is then ignored. When hasImage is
                // true but neither is given, nothing is attached, yet the "User request:" line is
                // still put ahead of the form prompt.
                if (images != null && !images.isEmpty()) {
                    // ── Multiple images ────────────────────────────────────────
                    int count = images.length();
                    imageContext.append("[").append(count).append(" IMAGE(S) PROVIDED]\n")
                                .append("The user has uploaded ").append(count).append(" image(s). ")
                                .append("Analyse each image meticulously and REPLICATE THE EXACT form structure visible ")
                                .append("— reproduce every field, label, field type, section grouping, and layout faithfully.\n\n");

                    for (int i = 0; i < count; i++) {
                        JSONObject imgObj = images.optJSONObject(i);
                        // Skipped entries keep their index, so numbering follows array positions:
                        // with a null at index 1, the next image is labelled "Image 3" and
                        // defaults to "image3.jpg".
                        if (imgObj == null) continue;

                        String imgBase64 = imgObj.optString("base64");
                        String imgFileName = imgObj.optString("fileName", "image" + (i + 1) + ".jpg");

                        imageContext.append("Image ").append(i + 1).append(" (").append(imgFileName).append(")\n");

                        try {
                            File tempFile = ImageUtils.writeTempImageFile(imgBase64, imgFileName);
                            // Recorded straight after creation, so the finally block deletes the
                            // file even if building the prompt then fails.
                            tempFiles.add(tempFile);

                            // Map.of accepts at most ten key-value pairs and throws on a null
                            // value; this map has nine, and optString never returns null, so a
                            // tenth key still fits but an eleventh needs Map.ofEntries.
                            AgentPromptAbstract imagePrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                                AgentComponent.FileAgentPrompt, Map.of(
                                    "source", "system",
                                    "fileType", "IMAGE",
                                    "filePath", tempFile.getAbsolutePath(),
                                    "purpose", "Image " + (i + 1) + " (" + imgFileName + ")",
                                    // Sent as part of the user turn, not the system prompt.
                                    "msgRole", "USER",
                                    "appResorce", "",
                                    "formDefId", "",
                                    "fieldId", "",
                                    "url", ""
                                ));
                            imagePrompts.add(imagePrompt);
                        } catch (SecurityException se) {
                            // Cloud environment without temp folder permissions — use base64 fallback
                            LogUtil.warn(getClass().getName(), "Cannot create temp file in cloud environment, using base64 fallback: " + se.getMessage());
                            AgentPromptAbstract imagePrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                                AgentComponent.FileAgentPrompt, Map.of(
                                    "source", "system",
                                    "fileType", "IMAGE",
                                    "filePath", "base64:" + imgBase64,
                                    "purpose", "Image " + (i + 1) + " (" + imgFileName + ")",
                                    "msgRole", "USER",
                                    "appResorce", "",
                                    "formDefId", "",
                                    "fieldId", "",
                                    "url", ""
                                ));
                            imagePrompts.add(imagePrompt);
                        }
                    }
                } else if (imageBase64 != null && !imageBase64.isEmpty()) {
                    // ── Single image ───────────────────────────────────────────
                    String imgFileName = (imageFileName != null && !imageFileName.isEmpty()) ? imageFileName : "image.jpg";
                    imageContext.append("[IMAGE PROVIDED: ").append(imgFileName).append("]\n")
                                .append("The user has uploaded an image. Analyse it meticulously and ")
                                .append("REPLICATE THE EXACT form structure visible — reproduce every field, ")
                                .append("label, field type, section grouping, and layout faithfully.\n\n");

                    try {
                        File tempFile = ImageUtils.writeTempImageFile(imageBase64, imgFileName);
                        tempFiles.add(tempFile);

                        AgentPromptAbstract imagePrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                            AgentComponent.FileAgentPrompt, Map.of(
                                "source", "system",
                                "fileType", "IMAGE",
                                "filePath", tempFile.getAbsolutePath(),
                                "purpose", imgFileName,
                                "msgRole", "USER",
                                "appResorce", "",
                                "formDefId", "",
                                "fieldId", "",
                                "url", ""
                            ));
                        imagePrompts.add(imagePrompt);
                    } catch (SecurityException se) {
                        // Cloud environment without temp folder permissions — use base64 fallback
                        LogUtil.warn(getClass().getName(), "Cannot create temp file in cloud environment, using base64 fallback: " + se.getMessage());
                        AgentPromptAbstract imagePrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                            AgentComponent.FileAgentPrompt, Map.of(
                                "source", "system",
                                "fileType", "IMAGE",
                                "filePath", "base64:" + imageBase64,
                                "purpose", imgFileName,
                                "msgRole", "USER",
                                "appResorce", "",
                                "formDefId", "",
                                "fieldId", "",
                                "url", ""
                            ));
                        imagePrompts.add(imagePrompt);
                    }
                }

                // Append the user's new request after the image context
                imageContext.append("User request: ").append(userMessage.isEmpty() ? "Create a form based on the uploaded image(s)." : userMessage);
                // The image header and request go ahead of the form prompt, so the model reads
                // them before the steps and context.
                formPrompt = imageContext.toString() + "\n\n" + formPrompt;
            }

            AgentPromptAbstract taskPrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.TextPromptAgentPrompt, Map.of("msgRole", "USER", "prompt", formPrompt));

            // ── Conversation history — prior answered turns, in order, as USER/ASSISTANT
            //    prompts ahead of the current request ──
            List<AgentPromptAbstract> taskPrompts = new ArrayList<>(imagePrompts);
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    JSONObject turn = history.optJSONObject(i);
                    if (turn == null) continue;
                    String role = turn.optString("role", "");
                    String content = turn.optString("content", "");
                    // Turns with empty content are skipped, and so are roles other than "user" and
                    // "assistant".
                    if (content.isEmpty()) continue;
                    if ("user".equals(role)) {
                        taskPrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager,
                            AgentComponent.TextPromptAgentPrompt, Map.of("msgRole", "USER", "prompt", content)));
                    } else if ("assistant".equals(role)) {
                        taskPrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager,
                            AgentComponent.TextPromptAgentPrompt, Map.of("msgRole", "ASSISTANT", "prompt", content)));
                    }
                }
            }
            taskPrompts.add(taskPrompt);

            AgentToolAbstract formContextTool = (AgentToolAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.FormComposerContextTool, Map.of());

            AgentToolAbstract formMutationTool = (AgentToolAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.FormComposerAgentTool, Map.of());

            AgentToolAbstract skillComposerTool = (AgentToolAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.SkillComposerTool, Map.of());

            AgentToolAbstract appContextTool = (AgentToolAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.AppContextTool, Map.of());

            List<AgentToolAbstract> tools = new ArrayList<>(List.of(formContextTool, formMutationTool, skillComposerTool, appContextTool));
            SystemAgentRequest req = new SystemAgentRequest(llm, agentPrompts, taskPrompts, tools, List.of(), false);
            // Bind this run's id so the agent keys in-flight LLM polling off it
            // (enabling per-run abort) instead of the chat-session id.
            req.setRunId(runId);
            Response r = formBuilderAgent.run(req, new HashMap<>());

            // Retrieve the form JSON the tools built up in the ThreadLocal
            JSONObject capturedForm = FormComposerAgentTool.CAPTURED_FORM.get();
            // Boolean.TRUE.equals treats an unset flag the same as false.
            boolean toolModifiedForm = Boolean.TRUE.equals(FormComposerAgentTool.FORM_MODIFIED.get());
            // Checked before any parsing: an abort recorded for this run wins even when the agent
            // returned a response, and a null response never gets past this point, so r is
            // non-null below.
            JSONObject outcome = resolveRunOutcome(r, isRunAborted(runId), capturedForm, toolModifiedForm);
            if (outcome != null) {
                eventSink.accept(outcome);
                return;
            }
            // Both must be missing to end here: a captured form alone, even one no tool changed,
            // or any non-blank reply text is enough to carry on.
            if (capturedForm == null && (r.getContent() == null || r.getContent().trim().isEmpty())) {
                JSONObject err = new JSONObject();
                err.put("type", "agentic_error");
                err.put("message", AppPluginUtil.getMessage("agentComposer.common.error.emptyResponse", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
                eventSink.accept(err);
                return;
            }
            // ── Fast-return path: a tool modified the form ──────────────────────
            // Use the captured form and skip all text parsing so nothing overwrites it.
            if (toolModifiedForm && capturedForm != null) {
                // The id promotion runs before the plugin guard, so a TextField turned into an
                // IdGeneratorField is then checked for installation like any other element. Both
                // notices are "" when nothing changed.
                String autoIdNotice = autoIdNotice(promoteAutoIdFields(capturedForm, json, userMessage));
                // Plugins that are not installed are replaced or removed, and the change is
                // reported to the user in the completion message.
                String pluginNotice = ensureInstalledPlugins(capturedForm, pluginManager);
                sanitizeElements(capturedForm);
                normaliseValidators(capturedForm);
                normaliseSpreadsheetColumns(capturedForm);
                ensureElementLabels(capturedForm);
                // Only this path repairs the Form root properties; the text path below runs the
                // other clean-up passes but not validateAndRepairFormProperties.
                ensureMinimumFormStructure(capturedForm);
                // Repair Form properties (id, name, tableName, loadBinder, storeBinder)
                // before emitting to the frontend.
                validateAndRepairFormProperties(capturedForm);
                // message: use the agent's plain-text response; fall back to default if empty
                String agentSummary = r != null && r.getContent() != null ? extractPlainMessage(r.getContent().trim()) : "";
                JSONObject complete = new JSONObject();
                complete.put("type", "agentic_complete");
                // An empty agent summary is replaced by the default text; each notice already
                // starts with a blank line, so they are appended directly.
                complete.put("message", (agentSummary.isEmpty() ? "Form updated successfully." : agentSummary) + autoIdNotice + pluginNotice);
                complete.put("json", capturedForm);
                complete.put("changed", true);
                eventSink.accept(complete);
                JSONObject capturedProps = capturedForm.optJSONObject("properties");
                LogUtil.info(getClass().getName(), "Form composer returning tool-built form id=" + (capturedProps != null ? capturedProps.optString("id", "(none)") : "(none)"));
                return;
            }
            // ── Text-based path: no tool modified the form ──
            // Try to parse the agent's JSON reply.
            String finalMessage = "Form updated successfully.";
            JSONObject updatedForm = null;

            String content = r.getContent() != null ? r.getContent().trim() : "";
            if (!content.isEmpty()) {
                JSONObject parsed = null;
                try {
                    // Strict parse first; recovery from surrounding prose or fences is tried only
                    // when this throws.
                    parsed = new JSONObject(content);
                } catch (Exception ex) {
                    // Content is not a JSON object — try to extract one from the text
                    // (agent may have wrapped JSON in markdown fences or added prose).
                    LogUtil.debug(getClass().getName(), "Agent response is not JSON (" + ex.getMessage() + ") — attempting recovery. First 120 chars: " + content.substring(0, Math.min(120, content.length())));
                    Object recovered = JsonUtil.returnJsonFromText(content);
                    // The recovered value is handled by its type: a Map becomes the reply object,
                    // a List becomes the form's elements, and anything else is treated as a
                    // conversational reply.
                    if (recovered instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) recovered;
                        parsed = new JSONObject(map);
                    } else if (recovered instanceof List) {
                        // LLM returned a JSONArray — wrap it as form elements
                        LogUtil.warn(getClass().getName(), "LLM returned a JSONArray — recovering by wrapping as Form elements.");
                        JSONObject recoveredJson = new JSONObject();
                        recoveredJson.put("className", "org.prinevik.apps.form.model.Form");
                        // The original form's properties are reused so the wrapped elements keep
                        // the form's id and table; a form without properties gets the id "form".
                        JSONObject originalProps = json.optJSONObject("properties");
                        if (originalProps != null) {
                            recoveredJson.put("properties", originalProps);
                        } else {
                            JSONObject formProps = new JSONObject();
                            formProps.put("id", "form");
                            recoveredJson.put("properties", formProps);
                        }
                        recoveredJson.put("elements", new JSONArray((List<?>) recovered));
                        parsed = new JSONObject();
                        parsed.put("message", AppPluginUtil.getMessage("agentComposer.form.recovered", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
                        parsed.put("json", recoveredJson);
                    } else {
                        // ── No-change conversational reply ────────────────────────────
                        // The agent returned plain text and no mutation tool was called.
                        // Return the ORIGINAL json as unchanged so the chat shows the text.
                        LogUtil.info(getClass().getName(), "Agent replied in plain text and no tool modified the form — returning the form unchanged.");
                        JSONObject response = new JSONObject();
                        response.put("type", "agentic_complete");
                        response.put("message", content);
                        response.put("json", json);
                        response.put("changed", false);
                        eventSink.accept(response);
                        return;
                    }
                }
                if (parsed != null) {
                    finalMessage = parsed.optString("message", finalMessage);
                    // "json" is normally an object, but the LLM may have encoded it
                    // as a string, which is parsed here.
                    updatedForm = parsed.optJSONObject("json");
                    if (updatedForm == null) {
                        // Null default, so an absent key and an empty string both skip the string
                        // parse.
                        String jsonStr = parsed.optString("json", null);
                        if (jsonStr != null && !jsonStr.isEmpty()) {
                            try {
                                updatedForm = new JSONObject(jsonStr);
                            } catch (Exception ignore) {
                                // Ignore parse errors; fallback below handles the missing JSON
                            }
                        }
                    }

                    // The reply itself may be the form, with no message or json wrapper.
                    if (updatedForm == null && "org.prinevik.apps.form.model.Form".equals(parsed.optString("className"))) {
                        updatedForm = parsed;
                    }
                }
            }

            // ── Last-resort recovery: extract the form JSON from the request payload ──────────────
            // If the final response contained no parseable form, search the request payload
            // for the latest apply_form_json tool call whose arguments carry the full form.
            if (updatedForm == null && r.getRequestPayload() != null) {
                try {
                    JSONObject payload = new JSONObject(r.getRequestPayload());
                    // Chat Completions style: messages[] with tool_calls on assistant turns
                    JSONArray msgs = payload.optJSONArray("messages");
                    if (msgs != null) {
                        outer:
                        for (int mi = msgs.length() - 1; mi >= 0; mi--) {
                            JSONObject msg = msgs.optJSONObject(mi);
                            if (msg == null) continue;
                            // OpenAI style: tool_calls[] on the assistant message
                            JSONArray toolCalls = msg.optJSONArray("tool_calls");
                            if (toolCalls != null) {
                                for (int ti = 0; ti < toolCalls.length(); ti++) {
                                    JSONObject tc = toolCalls.optJSONObject(ti);
                                    if (tc == null) continue;
                                    JSONObject fn = tc.optJSONObject("function");
                                    if (fn != null && "apply_form_json".equals(fn.optString("name"))) {
                                        String args = fn.optString("arguments", "");
                                        if (!args.isEmpty()) {
                                            // optString returns an object's JSON text, so a form
                                            // passed as an object or as a string both arrive here
                                            // as text.
                                            String formStr = new JSONObject(args).optString("form", "");
                                            if (!formStr.isEmpty()) {
                                                // Tolerant parse: the model's form string may not be strict JSON.
                                                updatedForm = new JSONObject(JsonSanitizer.sanitize(formStr));
                                                LogUtil.debug(getClass().getName(), "Form JSON recovered from OpenAI request payload.");
                                                break outer;
                                            }
                                        }
                                    }
                                }
                            }
                            // Anthropic style: content[] with tool_use blocks
                            Object contentVal = msg.opt("content");
                            if (contentVal instanceof JSONArray) {
                                JSONArray contentArr = (JSONArray) contentVal;
                                for (int ci = 0; ci < contentArr.length(); ci++) {
                                    JSONObject block = contentArr.optJSONObject(ci);
                                    if (block == null) continue;
                                    if ("tool_use".equals(block.optString("type"))
                                            && "apply_form_json".equals(block.optString("name"))) {
                                        JSONObject input = block.optJSONObject("input");
                                        if (input != null) {
                                            String formStr = input.optString("form", "");
                                            if (!formStr.isEmpty()) {
                                                // Tolerant parse: the model's form string may not be strict JSON.
                                                updatedForm = new JSONObject(JsonSanitizer.sanitize(formStr));
                                                LogUtil.debug(getClass().getName(), "Form JSON recovered from Anthropic request payload.");
                                                break outer;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // OpenAI Responses: function_call items in the top-level "input" array.
                    // Arguments arrive as a JSON-encoded string under "arguments".
                    if (updatedForm == null) {
                        JSONArray items = payload.optJSONArray("input");
                        if (items != null) {
                            for (int ii = items.length() - 1; ii >= 0; ii--) {
                                JSONObject item = items.optJSONObject(ii);
                                if (item != null
                                    && "function_call".equals(item.optString("type"))
                                    && "apply_form_json".equals(item.optString("name"))) {
                                    String args = item.optString("arguments", "");
                                    if (!args.isEmpty()) {
                                        String formStr = new JSONObject(args).optString("form", "");
                                        if (!formStr.isEmpty()) {
                                            // Tolerant parse: the model's form string may not be strict JSON.
                                            updatedForm = new JSONObject(JsonSanitizer.sanitize(formStr));
                                            LogUtil.debug(getClass().getName(), "Form JSON recovered from OpenAI Responses request payload.");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception fallbackEx) {
                    LogUtil.warn(getClass().getName(), "Could not recover form JSON from request payload: " + fallbackEx.getMessage());
                }
            }

            if (updatedForm == null) {
                // The response had no parseable form and no recoverable form in the request.
                // Fall back to the original form.
                LogUtil.warn(getClass().getName(), "LLM response missing 'json' key — falling back to original form.");
                // Assigning json itself, not a copy, is what the identity tests below use to
                // recognise the fallback.
                updatedForm = json;
                if (finalMessage.isEmpty()) finalMessage = AppPluginUtil.getMessage("agentComposer.form.error.incomplete", FormComposerChat.class.getName(), "agent/messages/agentComposer");
            }

            // Same clean-up as the fast-return path; the id promotion and plugin guard only
            // run when the agent produced a new form.
            String autoIdNotice = updatedForm != json ? autoIdNotice(promoteAutoIdFields(updatedForm, json, userMessage)) : "";
            String pluginNotice = updatedForm != json ? ensureInstalledPlugins(updatedForm, pluginManager) : "";
            // When updatedForm is json itself, these passes edit the request's own form object, so
            // the similar check below then compares that object with itself and always reports no
            // change.
            sanitizeElements(updatedForm);
            normaliseValidators(updatedForm);
            normaliseSpreadsheetColumns(updatedForm);
            ensureElementLabels(updatedForm);
            ensureMinimumFormStructure(updatedForm);

            // Compare structurally (order-insensitive) so harmless key reordering by
            // the serialisation/repair steps is not mistaken for a real change.
            boolean hasChanges = !updatedForm.similar(json);
            if (!hasChanges) {
                // The agent's own text is preferred over the parsed message whenever it is
                // non-empty.
                String agentText = extractPlainMessage(r.getContent() != null ? r.getContent().trim() : "");
                // Repair any elements that are still missing 'label' before returning.
                ensureElementLabels(updatedForm);
                JSONObject noChangeComplete = new JSONObject();
                noChangeComplete.put("type", "agentic_complete");
                noChangeComplete.put("message", agentText.isEmpty() ? finalMessage : agentText);
                noChangeComplete.put("json", updatedForm);
                noChangeComplete.put("changed", false);
                eventSink.accept(noChangeComplete);
                return;
            }

            // Repair any elements that are still missing 'label'.
            ensureElementLabels(updatedForm);

            JSONObject complete = new JSONObject();
            complete.put("type", "agentic_complete");
            complete.put("message", finalMessage + autoIdNotice + pluginNotice
                    + HashVariableUtil.buildUnknownPrefixNotice(updatedForm.toString()));
            complete.put("json", updatedForm);
            complete.put("changed", true);
            eventSink.accept(complete);
        } catch (Exception e) {
            // A failure after Stop was requested is reported as agentic_aborted rather than as an
            // error.
            if (isRunAborted(runId)) {
                JSONObject aborted = new JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }
            LogUtil.error(getClass().getName(), e, "Runtime agentic edit failed");
            JSONObject err = new JSONObject();
            err.put("type", "agentic_error");
            err.put("message", AppPluginUtil.getMessage("agentComposer.form.error.agenticEditFailed", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
            eventSink.accept(err);
        } finally {
            // Clean up the ThreadLocals
            FormComposerContextTool.APP_CONTEXT.remove();
            FormComposerContextTool.PALETTE_ELEMENTS.remove();
            UiComposerToolBase.APP_CONTEXT.remove();
            FormComposerAgentTool.APP_CONTEXT.remove();
            FormComposerAgentTool.CAPTURED_FORM.remove();
            FormComposerAgentTool.FORM_MODIFIED.remove();
            FormComposerAgentTool.USER_REQUEST.remove();
            FormComposerAgentTool.SECTION_PROGRESS.remove();
            if (runId != null) AgentExecutionContext.clearRun(runId);
            for (File f : tempFiles) {
                // Deletion failures are ignored; a file that cannot be deleted stays in the temp
                // folder.
                try { f.delete(); } catch (Exception ignore) {}
            }
            try {
                // Guarded so a failed unsubscribe never replaces the event already sent.
                if (traceListenerId != null && runId != null) {
                    formBuilderAgent.unsubscribe(runId, traceListenerId);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Resolves the terminal event for a finished run, or {@code null} when the caller
     * should continue with its normal parse path.
     *
     * <p>Precedence, top to bottom:
     * <ol>
     *   <li>{@code aborted} -> {@code agentic_aborted}.</li>
     *   <li>a response exists ({@code r != null}) -> {@code null}.</li>
     *   <li>{@code toolModifiedForm && capturedForm != null} -> {@code agentic_complete}
     *       flagged {@code changed:true} carrying the captured form, with a notice that the
     *       run stopped before finishing, so work the tools already did is not lost.</li>
     *   <li>otherwise -> {@code agentic_error}.</li>
     * </ol>
     *
     * @param r            the final agent response, or null
     * @param aborted      result of {@link #isRunAborted(String)} for this run
     * @param capturedForm snapshot of {@link FormComposerAgentTool#CAPTURED_FORM}, or null
     * @param toolModifiedForm snapshot of {@link FormComposerAgentTool#FORM_MODIFIED}
     * @return the terminal event to emit, or {@code null} when not aborted and {@code r != null}
     */
    static JSONObject resolveRunOutcome(Response r, boolean aborted, JSONObject capturedForm, boolean toolModifiedForm) {
        // Abort wins over everything, including a response that did arrive, so a Stop is never
        // overridden by late output.
        if (aborted) {
            JSONObject event = new JSONObject();
            event.put("type", "agentic_aborted");
            return event;
        }
        if (r != null) {
            // A real agent response exists — normal parse path applies; no terminal event here.
            return null;
        }
        // r is null here; work the tools already applied is returned as a change rather than lost.
        if (toolModifiedForm && capturedForm != null) {
            JSONObject partial = new JSONObject();
            partial.put("type", "agentic_complete");
            partial.put("message", AppPluginUtil.getMessage("agentComposer.common.error.stoppedBeforeFinish", FormComposerChat.class.getName(), "agent/messages/agentComposer") + " " + AppPluginUtil.getMessage("agentComposer.common.error.partialApplied", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
            partial.put("json", capturedForm);
            partial.put("changed", true);
            return partial;
        }
        JSONObject err = new JSONObject();
        err.put("type", "agentic_error");
        err.put("message", AppPluginUtil.getMessage("agentComposer.common.error.stoppedNoResponse", FormComposerChat.class.getName(), "agent/messages/agentComposer"));
        return err;
    }

    /**
     * Whether a run was aborted via {@link DbHelper#requestAbort(String)}.
     */
    static boolean isRunAborted(String runId) {
        return DbHelper.isRunAborted(runId);
    }

    /**
     * Retrieve form definitions and their field column names for a given app ID and version
     *
     * @param appId The application ID
     * @param appVersion The application version
     * @return JSONObject with app metadata and list of forms with their column names
     */
    public JSONObject getAppFormDefinitions(String appId, String appVersion) {
        try {
            // Get the AppDefinitionDao to load the specific version
            AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // A non-numeric appVersion throws NumberFormatException, which the outer catch turns
            // into an error object; this method returns failures as {"error": ...} and never
            // throws.
            AppDefinition appDef = appDefinitionDao.loadVersion(appId, Long.parseLong(appVersion));

            if (appDef == null) {
                return new JSONObject().put("error", "No current app definition found for appId: " + appId + ", version: " + appVersion);
            }

            // Set this as the current app definition for this thread
            AppUtil.setCurrentAppDefinition(appDef);

            // Get FormDefinitionDao to retrieve forms for the current app definition
            FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");

            JSONObject result = new JSONObject();
            result.put("appId", appDef.getAppId());
            result.put("appVersion", appDef.getVersion().toString());
            result.put("appName", appDef.getName());

            // Get all form definitions for the current app definition
            Collection<FormDefinition> formDefs = formDefDao.getFormDefinitionList(null, appDef, null, null, null, null);
            JSONArray formsArray = new JSONArray();

            if (formDefs != null) {
                for (FormDefinition formDef : formDefs) {
                    JSONObject formInfo = new JSONObject();
                    formInfo.put("id", formDef.getId());
                    formInfo.put("name", formDef.getName());
                    formInfo.put("tableName", formDef.getTableName());

                    // Get column names for this form's table
                    String tableName = formDef.getTableName();
                    if (tableName != null && !tableName.trim().isEmpty()) {
                        // A failing column lookup marks only that form with columnError; the rest
                        // of the list is still returned.
                        try {
                            // Get the list of column names from the database
                            @SuppressWarnings("unchecked")
                            Set<String> columnNames = (Set<String>) formDataDao.getFormDefinitionColumnNames(tableName);
                            formInfo.put("columnNames", new JSONArray(columnNames));
                        } catch (Exception e) {
                            // If we can't get column names, just set empty array
                            formInfo.put("columnNames", new JSONArray());
                            formInfo.put("columnError", e.getMessage());
                        }
                    } else {
                        formInfo.put("columnNames", new JSONArray());
                    }

                    formsArray.put(formInfo);
                }
            }

            result.put("forms", formsArray);
            return result;

        } catch (Exception e) {
            LogUtil.error(FormComposerChat.class.getName(), e, "Error retrieving form definitions");
            return new JSONObject().put("error", "Error retrieving form definitions: " + e.getMessage());
        }
    }

// ── System prompt ─────────────────────────────────────────────────────────

private String buildSystemPrompt() {
    // The two critical blocks below repeat MISSING_FORM_RULE and IMPOSSIBLE_REQUEST_RULE word for
    // word; a change to either rule must be made in both places. The skill check runs on every
    // call, against the composer class active on this thread.
    return "You are an expert in Prinevik form JSON and a helpful form design assistant.\n"
        + "CONVERSATIONAL MESSAGES: If the user sends a greeting or message that is NOT a form editing request "
        + "(e.g. 'hello', 'hi', 'thanks', 'what can you do?'), respond naturally and helpfully in the 'message' field. "
        + "Omit the 'json' field entirely — do NOT echo back the form JSON.\n"
        + "Do NOT ask questions.\n"
        + "Do NOT invent structure.\n"
        + "Only edit forms when the user explicitly requests a change.\n\n"

        + "CLARIFICATION RULES (critical — no exceptions, enforced strictly):\n"
        + "- For editing requests: NEVER respond with only text and no tool call — always build something\n"
        + "  (the one exception is a form that does not exist, below).\n"
        + "- NEVER say 'Could you clarify...', 'What fields do you need...', 'Please provide...', or any variation.\n"
        + "- If the request is vague but names a domain (e.g. 'create a form', 'make an intake form'), "
        + "infer a sensible set of fields from the form name/label and build a complete form.\n"
        + "- If the request carries NO identifiable name or domain at all (e.g. just 'build me a form'), "
        + "default to a simple, generic but complete form (e.g. a 'Contact Form' with name, email, and "
        + "message fields) rather than stalling — a plain default is better than a question.\n\n"

        + "FORM THAT DOES NOT EXIST (critical — the one case where you build nothing):\n"
        + "- If the user asks to open, edit, change or add to a form BY NAME and that form is neither the open form\n"
        + "  nor in the app (check get_form_context() / get_app_context() before deciding), make NO tool call that\n"
        + "  changes anything — no init_form, add_section, add_field, update_element, remove_element or\n"
        + "  apply_form_json — and change nothing on the open form.\n"
        + "- Reply in plain text that this app has no form called '<name>', list the forms it does have when you know\n"
        + "  them, and offer to create it. NEVER say or imply that the change was made.\n\n"

        + "IMPOSSIBLE REQUESTS (critical — build the closest valid thing, do not ask):\n"
        + "- When a request cannot be built as asked (e.g. '5 rows of nested subforms' in a grid: grid rows are\n"
        + "  entered at runtime and a grid cannot hold subforms; anything deeper than section > column > field; a\n"
        + "  subform that would embed the form itself), do NOT ask what the user wants and do NOT refuse.\n"
        + "- Build the simplest valid fallback that keeps the intent — for that example a Grid with the 10 columns\n"
        + "  asked for and no rows or subforms — then say in your reply which part you simplified and what you\n"
        + "  assumed, and invite the user to refine it. A plain fallback is better than a question.\n\n"

        + "STRICT STRUCTURE TEMPLATE:\n"
        + "{\n"
        + "  \"className\": \"org.prinevik.apps.form.model.Form\",\n"
        + "  \"properties\": {\"id\":\"<formId>\", \"name\":\"<formName>\", \"tableName\":\"<table>\", ...},\n"
        + "  \"elements\": [\n"
        + "    {\n"
        + "      \"className\": \"org.prinevik.apps.form.model.Section\",\n"
        + "      \"properties\": {\"id\":\"<sectionId>\", \"label\":\"<sectionLabel>\"},\n"
        + "      \"elements\": [\n"
        + "        {\n"
        + "          \"className\": \"org.prinevik.apps.form.model.Column\",\n"
        + "          \"properties\": {\"id\":\"<columnId>\", \"width\":\"100%\"},\n"
        + "          \"elements\": [\n"
        + "            {\n"
        + "              \"className\": \"org.prinevik.apps.form.lib.TextField\",\n"
        + "              \"properties\": {\"id\":\"<fieldId>\", \"label\":\"<fieldLabel>\", ...}\n"
        + "            }\n"
        + "          ]\n"
        + "        }\n"
        + "      ]\n"
        + "    }\n"
        + "  ]\n"
        + "}\n\n"

        + "RULES:\n"
        + "- Sections must contain Columns.\n"
        + "- Columns must contain Fields (TextField, SelectBox, etc.).\n"
        + "- Every Column MUST have an 'id' assigned in its properties.\n"
        + "- If a Section has multiple Columns, YOU MUST divide their 'width' properties evenly so they sit side-by-side (e.g. '50%' for 2 columns, '33%' for 3 columns).\n"
        + "- Fields cannot exist directly under Sections.\n"
        + "- Do not create new container types.\n"
        + "- Do not rename 'elements'.\n"
        + "- Do not remove 'className' or 'properties'.\n"
        + "- Always preserve the existing json structure provided.\n\n"

        + "If an image is provided, REPLICATE THE EXACT form shown — identify every field, label, "
        + "field type, section grouping, and layout visible in the image and reproduce them faithfully "
        + "in this JSON structure. Do NOT simplify, omit fields, or invent fields not visible. "
        + "Do NOT change the hierarchy.\n\n"

        + "TOOL USAGE:\n"
        + "Context tools (may be called as many times as needed, in any order, BEFORE submitting):\n"
        + "- get_form_context()             — call when you need a formId for a SubForm/SelectBox binder, or the user references another form by name.\n"
        + "- get_palette_tools()            — call when you need a field type whose className you don't know.\n"
        + "- get_element_definition(name)   — call before adding an unfamiliar field type to see all its configurable properties and defaults.\n\n"

        + "Submission tool (call EXACTLY ONCE, at the end, after ALL context gathering is complete):\n"
        + "- apply_form_json(form)          — submit the COMPLETE updated form JSON with ALL changes applied.\n"
        + "  *** RULES: call this ONCE and ONLY ONCE per user request. Never call it incrementally or per-batch.\n"
        + "      ALL edits must be incorporated into the single form JSON passed to this call. ***\n\n"

        // Defaults the model applies unasked, so the form is usable and not just literal.
        + "DEFAULTS TO APPLY WITHOUT BEING ASKED (a form built to the letter of the request and no\n"
        + "further is not finished — QA marks these as failures even when every named field is present):\n"
        + "- Multi-column layout. A form of more than about four fields belongs in 2 columns per\n"
        + "  section, grouped by what a person fills in together. Split the widths evenly ('50%').\n"
        + "  A single 100% column down the page is the wrong default, not the safe one.\n"
        + "- A placeholder on every text, textarea, number, date and select field. Write a real\n"
        + "  example, not a restatement of the label: 'e.g. 9 March 2026', not 'Enter Start Date'.\n"
        + "- Mandatory on the fields that are obviously required — name, email, employee id, the\n"
        + "  dates a request is about — without waiting to be told which.\n"
        + "- An icon on each field label where one is meaningful.\n"
        + (SkillUtil.isSkillAvailable(AbstractComposerChat.getActiveComposerClass(FormComposerChat.class), "prinevik-form-field-ui")
            ? "- Invoke the form field UI skill for the exact placeholder and icon property keys; they\n"
            + "  differ by field type and guessing them produces a form that looks unchanged.\n"
            : "")
        + "\n"
        + buildHashVariableRules()
        + "\nOUTPUT RULES:\n"
        + "- After calling tool(s), respond with a SHORT plain-text explanation (1-2 sentences) of what you did.\n"
        + "- Do NOT include JSON in your response — the tool call already applied the change.\n"
        + "- For conversational messages (no edits), respond naturally in plain text.";
}

/**
 * Teaches the agent the runtime hash variables, with the notes specific to forms appended.
 */
private String buildHashVariableRules() {
    // Used by both the system prompt and the edit prompt, so these form notes reach the model
    // twice per run.
    return HashVariableUtil.buildRules(
        "IN A FORM SPECIFICALLY:\n"
        + "  - Default values: an audit field like createdBy gets #currentUser.username#, a\n"
        + "    submission date gets #date.yyyy-MM-dd#. Set these when you add the field.\n"
        + "  - Hidden fields exist to carry context between forms, lists and processes \u2014 give\n"
        + "    each one a hash variable value, never a hardcoded string.\n"
        + "  - A field on THIS form is #form.<thisForm'sTableName>.<fieldId>#. Use the tableName\n"
        + "    from the form's own properties, not its id and not its label.");
}

    /**
     * Builds the agentic edit prompt text: the step-by-step instructions, chosen by whether
     * the form is new, plus the request and form state rendered as YAML through
     * {@link HashVariableUtil#verbatim}.
     */
    private String buildAgenticEditPrompt(String runId, String userMessage, JSONObject json,
                                          JSONObject selectedElement) {
        String skillsHint = SkillUtil.buildSkillsPromptHint(AbstractComposerChat.getActiveComposerClass());
        boolean isNewForm = isNewForm(json);
        String existingFormId = getFormId(json);
        // True whenever properties.id is non-empty; no database lookup is made.
        boolean formExistsInDb = !existingFormId.isEmpty();

        String step3;
        // Three cases: no elements and no id uses init_form; no elements but an id forbids
        // init_form and clears the scaffold; anything else is an incremental edit with
        // apply_form_json forbidden.
        if (isNewForm && !formExistsInDb) {
            // Form has no id yet. Safe to call init_form.
            step3 = "STEP 3 — Build the COMPLETE form in this single response. Do NOT stop partway.\n"
                + "  a. Call init_form(name, tableName?) ONCE to initialize.\n"
                + "  b. For EACH section in your full plan: call add_section(label, numberOfColumns?, totalSections?).\n"
                + "  c. Immediately after each add_section, call add_field() for EVERY field in that section — one call per field.\n"
                + "  d. Continue steps b–c until ALL sections and ALL fields are added.\n"
                + "  e. Do NOT stop after init_form. Do NOT pause mid-form to ask for input. Do NOT call apply_form_json.\n"
                + "IDs: field id→snake_case, section id→snake_case, label→Title Case. Infer ALL relevant fields from the form name and user request — do not ask for confirmation. If the request has no identifiable name/domain at all, default to a generic complete form (e.g. name, email, message).\n";
        } else if (isNewForm && formExistsInDb) {
            // Form has an id but no content yet.
            // Do NOT call init_form — it already exists. Remove the scaffold section first.
            String scaffoldSectionId = getScaffoldSectionId(json);
            // With no id on the first element there is no removal line, and the lettered list then
            // starts at b.
            String removeStep = scaffoldSectionId.isEmpty() ? ""
                : "  a. remove_element('" + scaffoldSectionId + "') — clear the default empty scaffold section first.\n";
            step3 = "STEP 3 — Form '" + existingFormId + "' already exists. Build its content WITHOUT calling init_form.\n"
                + "  FORBIDDEN: Do NOT call init_form — the form already exists in the DB.\n"
                + removeStep
                + "  b. For EACH section in your full plan: call add_section(label, numberOfColumns?, totalSections?).\n"
                + "  c. Immediately after each add_section, call add_field() for EVERY field in that section — one call per field.\n"
                + "  d. Continue until ALL sections and ALL fields are added. Do NOT call apply_form_json.\n"
                + "IDs: field id→snake_case, section id→snake_case, label→Title Case. Infer ALL relevant fields from the form name and user request — do not ask for confirmation. If the request has no identifiable name/domain at all, default to a generic complete form (e.g. name, email, message).\n";
        } else {
            // Form has existing elements — always incremental edit
            step3 = "STEP 3 — Edit the form incrementally:\n"
                + "  - Add new sections: add_section(label, numberOfColumns?, totalSections?)\n"
                + "  - Add new fields: add_field(sectionId, columnIndex?, fieldType, id, label, properties?)\n"
                + "  - Change existing element: update_element(elementId, properties)\n"
                + "  - Delete element: remove_element(elementId)\n"
                + "  - Inspect current state: get_current_form()\n"
                + "  selectedElement, when present, is the element the user clicked in the builder. It tells you\n"
                + "  what 'this', 'it' or 'the selected field' means. It does NOT limit the request: when the user\n"
                + "  names other elements or the whole form ('all fields', 'every section'), do what the words say.\n"
                + "  FORBIDDEN: apply_form_json ERASES the entire form. Never call it here — the form has existing content.\n";
        }

        // Prompt order: conversational check, the two rules, context gathering, analysis, the
        // chosen step 3, defaults, hash-variable rules, reply rules, then the YAML context last,
        // wrapped by verbatim for this run.
        return
            "STEP 0 — Conversational check: if not a form-editing request, respond in plain text. No tools.\n\n"

            + MISSING_FORM_RULE

            + IMPOSSIBLE_REQUEST_RULE

            + "STEP 1 — Gather context if needed:\n"
            + (skillsHint.isEmpty() ? "" :
                "Available skills (check descriptions — invoke the matching one before reaching for palette tools):\n"
                + skillsHint + "\n"
                + "- Styling / theming / CSS / visual appearance → invoke the skill whose description covers styling or form design.\n"
                + "- Section body style → style-{css-prop} on the section (e.g. style-background-color, style-border-radius).\n"
                + "- Section header style → header-style-{css-prop} on the section (e.g. header-style-background-color, header-style-color).\n"
                + "- Field input style → fieldInput-style-{css-prop}; field label → fieldLabel-style-{css-prop}.\n"
                + "- Form-wide style → section-style-{prop} / section-header-style-{prop} / section-fieldLabel-style-{prop} / section-fieldInput-style-{prop} on the Form root.\n"
                + "- Responsive: add -tablet- or -mobile- between 'style' and the property name. Hover: add -hover-.\n")
            + "- Unfamiliar field types or property names → get_palette_tools() then get_element_definition(fieldType).\n"
            + "- Fields with specific behaviors (numeric only, required, max length, options list, validation, etc.) → get_element_definition(fieldType) BEFORE add_field to find the exact property key names, then pass them in 'properties'.\n"
            + "- Need a formId/tableName from this app? → get_form_context()\n"
            + "- Need the wider picture (other forms, datalists, userviews, processes)? → get_app_context()\n"
            + "CROSS-FORM REFERENCES (binders, SelectBox options, SubForm targets, SQL):\n"
            + "- NEVER invent a form id, table name or column name, and never emit a placeholder\n"
            + "  such as REPLACE_x_table. Call get_form_context()/get_app_context() and use what\n"
            + "  they return — a binder pointing at a table that does not exist renders fine and\n"
            + "  silently shows nothing.\n"
            + "- Table names are already returned in full (e.g. app_fd_<tableName>); column names\n"
            + "  are returned as field ids, without the c_ storage prefix.\n"
            + "- A filter on another form's option field (a status, a type) compares against the stored\n"
            + "  values get_form_context lists under optionValues — never a value you guessed.\n"
            + "- If the artifact you need genuinely is not in the context, say so — do not guess.\n\n"

            + "STEP 2 — Analyse: what to create/add/modify/remove. If image(s) provided: catalogue every field, label, type, section — miss nothing.\n\n"

            + step3 + "\n"

            + "DEFAULTS — apply these whether or not the request mentions them, on creation AND on edit:\n"
            + "- 2 columns per section with evenly split widths for anything beyond a handful of fields.\n"
            + "- A placeholder giving a real example on every text/textarea/number/date/select field.\n"
            + "- Mandatory on the obviously required fields (name, email, id, the dates in question).\n"
            + "- An icon on field labels where one is meaningful.\n"
            + "- An ID the form must generate itself ('auto-generated', 'sequential', a running reference\n"
            + "  number) is fieldType 'IdGeneratorField' with properties format (e.g. 'EMP-??????', each ?\n"
            + "  one digit of the running number) and envVariable (the counter, e.g. 'employeeIdCounter').\n"
            + "  Never a read-only TextField: nothing ever fills it.\n"
            + "- 'Make this field mandatory' and similar re-prompts must take effect on the named field\n"
            + "  every time. Call get_element_definition(fieldType) for the exact property keys rather\n"
            + "  than guessing — a guessed key is written and silently ignored by Prinevik, which looks\n"
            + "  from the outside exactly like the request being dropped.\n\n"

            + buildHashVariableRules()
            + "\n"

            + "STEP 4 — Respond with summary describing what you did. Do NOT include JSON in your text.\n"
            + "  If a tool call result has \"status\":\"error\" (e.g. an element/field/section id was not\n"
            + "  found), do NOT retry blindly and do NOT claim the change succeeded — tell the user in\n"
            + "  plain English exactly which id/field could not be found, using the tool's own message.\n\n"

            + "--- CONTEXT (YAML, read-only) ---\n"
            + HashVariableUtil.verbatim(runId, "composerContext", "context:\n" + formContextToYaml(userMessage, json, selectedElement));
    }

    /** A new form has no saved elements yet (fresh form builder with default Section 1 only). */
    private boolean isNewForm(JSONObject json) {
        // A null form or a missing or empty elements array counts as new.
        if (json == null || !json.has("elements")) return true;
        JSONArray elements = json.optJSONArray("elements");
        if (elements == null || elements.length() == 0) return true;
        // One section with zero columns = default scaffold from the form builder UI
        if (elements.length() == 1) {
            JSONObject only = elements.optJSONObject(0);
            if (only != null) {
                JSONArray children = only.optJSONArray("elements");
                return children == null || children.length() == 0;
            }
        }
        return false;
    }

    /** Returns the form ID from json.properties.id, or empty string if not set. */
    private String getFormId(JSONObject json) {
        if (json == null) return "";
        JSONObject props = json.optJSONObject("properties");
        if (props == null) return "";
        return props.optString("id", "");
    }

    /** Returns the ID of the first (scaffold) section in the form JSON, or empty. */
    private String getScaffoldSectionId(JSONObject json) {
        if (json == null) return "";
        JSONArray elements = json.optJSONArray("elements");
        if (elements == null || elements.length() == 0) return "";
        // Takes the first element whatever its className, matching the lone childless element
        // isNewForm accepted.
        JSONObject section = elements.optJSONObject(0);
        if (section == null) return "";
        JSONObject props = section.optJSONObject("properties");
        if (props == null) return "";
        return props.optString("id", "");
    }

    /**
     * The request context as YAML:
     *
     * <pre>
     *   message: ...
     *   selectedElement: ...
     *   json: |
     *     {...the whole form, as one line...}
     * </pre>
     */
    private String formContextToYaml(String userMessage, JSONObject json, JSONObject selectedElement) {
        StringBuilder sb = new StringBuilder();
        // Scalars are quoted so an apostrophe or other YAML syntax in them cannot
        // break the structure.
        sb.append("  message: ").append(FormComposerContextTool.yamlScalar(userMessage)).append("\n");
        // Left out entirely when no element is selected.
        if (selectedElement != null) {
            sb.append("  selectedElement: ").append(FormComposerContextTool.yamlScalar(selectedElement.toString())).append("\n");
        }
        // The form goes into a block scalar, indented under "json".
        sb.append("  json: |\n");
        // toString gives one line, since org.json escapes newlines inside strings, so a single
        // indented line under "json: |" is a complete block scalar; pretty-printed JSON would need
        // every line indented.
        String jsonStr = json != null ? json.toString() : "{}";
        sb.append("    ").append(jsonStr).append("\n");
        return sb.toString();
    }

    /**
     * The part of a reply worth showing the user: when the content is a well-formed JSON
     * object, its {@code message}; otherwise the content unchanged.
     */
    private static String extractPlainMessage(String content) {
        // Only content starting with "{" is parsed; callers pass trimmed text, so leading spaces
        // do not hide an object.
        if (content.isEmpty() || content.charAt(0) != '{') return content;
        try {
            // A well-formed object without message yields "", which callers replace with their
            // default text; broken JSON returns the content as is.
            return new JSONObject(content).optString("message", "");
        } catch (Exception ignored) {
            return content;
        }
    }

    /**
     * Recursively removes any element that is missing the required "className" key from the executed model JSON.
     */
    private void sanitizeElements(JSONObject node) {
        if (node == null) return;

        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return;

        // The array is rebuilt rather than edited, so logged indexes refer to positions in the
        // original list.
        JSONArray sanitized = new JSONArray();
        for (int i = 0; i < elements.length(); i++) {
            // Entries that are not objects are dropped without a log line; only objects lacking
            // className are logged.
            JSONObject child = elements.optJSONObject(i);
            if (child != null) {
                if (child.has("className")) {
                    sanitizeElements(child);
                    sanitized.put(child);
                } else {
                    LogUtil.warn(getClass().getName(), "Dropping element at index " + i + " — missing 'className': " + child);
                }
            }
        }

        node.put("elements", sanitized);
    }

    /**
     * Finds elements whose plugin class is not installed and lets {@link FormPluginGuard#apply}
     * replace, keep or remove them; "installed" means {@code pluginManager.getPlugin(className) != null}.
     *
     * @return a user-facing notice naming every change made, or {@code ""} when nothing was
     *     changed. The caller appends it to the completion message.
     */
    private String ensureInstalledPlugins(final JSONObject form, final PluginManager pluginManager) {
        // A null pluginManager skips the check entirely and reports nothing.
        if (form == null || pluginManager == null) return "";
        final List<FormPluginGuard.Change> changes =
            FormPluginGuard.apply(form, className -> pluginManager.getPlugin(className) != null);
        if (changes.isEmpty()) return "";

        StringBuilder notice = new StringBuilder("\n\n")
            .append(composerMessage("agentComposer.form.plugins.intro"));
        List<String> logged = new ArrayList<>();
        for (final FormPluginGuard.Change change : changes) {
            final String name = simpleClassName(change.className);
            String line;
            // Branch order matters: kept is reported before the replacement is looked at, a null
            // replacement means removed, and lostChecks only distinguishes the two replacement
            // wordings.
            if (change.kept) {
                // MessageFormat treats single quotes as escapes, so an apostrophe in these bundle
                // messages must be written as two quotes or the placeholders after it print
                // literally.
                line = MessageFormat.format(
                    composerMessage("agentComposer.form.plugins.kept"), name, change.element);
            } else if (change.replacement == null) {
                line = MessageFormat.format(
                    composerMessage("agentComposer.form.plugins.removed"), name, change.element);
            } else if (!change.lostChecks.isEmpty()) {
                line = MessageFormat.format(
                    composerMessage("agentComposer.form.plugins.replacedLimited"),
                    name, change.element, simpleClassName(change.replacement), change.lostChecks);
            } else {
                line = MessageFormat.format(
                    composerMessage("agentComposer.form.plugins.replaced"),
                    name, change.element, simpleClassName(change.replacement));
            }
            notice.append("\n- ").append(line);
            // The log keeps full class names; the user notice uses simple names.
            logged.add(change.className + " -> "
                + (change.replacement != null ? change.replacement : (change.kept ? "(kept)" : "(removed)")));
        }
        LogUtil.info(getClass().getName(), "Form composer replaced plugins that are not installed: " + logged);
        return notice.toString();
    }

    /**
     * Same bundle and class as the getMessage calls written out elsewhere in this file.
     */
    private static String composerMessage(final String key) {
        return AppPluginUtil.getMessage(key, FormComposerChat.class.getName(), "agent/messages/agentComposer");
    }

    private static String simpleClassName(final String className) {
        // "org.prinevik.apps.form.lib.TextField" gives "TextField"; a name without a dot comes back
        // whole, since lastIndexOf returns -1.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Brings agent-written validators in line with the palette contract before the form is
     * stored: any regex written under an alias key moves to {@code custom-regex}, and the
     * validator type is mapped onto one of the known type names.
     */
    static void normaliseValidators(JSONObject node) {
        if (node == null) return;

        JSONObject props = node.optJSONObject("properties");
        if (props != null) {
            // Only properties.validator on each node is touched; the recursion walks elements, so
            // validators held elsewhere in properties are not reached.
            JSONObject validator = props.optJSONObject("validator");
            if (validator != null) {
                normaliseValidatorProperties(validator.optJSONObject("properties"));
            }
        }

        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return;

        for (int i = 0; i < elements.length(); i++) {
            normaliseValidators(elements.optJSONObject(i));
        }
    }

    /** The key the regex is stored under, plus the aliases the models have written. */
    private static final String[] REGEX_KEYS = {"custom-regex", "custom_regex", "regex", "pattern"};

    static final String ID_GENERATOR_FIELD = "org.prinevik.apps.form.lib.IdGeneratorField";

    /**
     * Keeps the first non-empty regex found under {@link #REGEX_KEYS} as {@code custom-regex},
     * drops the aliases, and maps the type. An unknown or empty type becomes {@code custom}
     * when a regex is present, otherwise empty.
     */
    private static void normaliseValidatorProperties(JSONObject vp) {
        if (vp == null) return;

        String regex = "";
        // REGEX_KEYS order sets priority: custom-regex, then custom_regex, regex, pattern. Aliases
        // are removed even when unused, so a regex under "pattern" is lost when custom-regex
        // already holds one.
        for (final String key : REGEX_KEYS) {
            String candidate = vp.optString(key, "").trim();
            if (regex.isEmpty() && !candidate.isEmpty()) {
                regex = candidate;
            }
            if (!"custom-regex".equals(key)) {
                vp.remove(key);
            }
        }
        // With no regex found, custom-regex is left as it was, including a whitespace-only value;
        // a found regex is written back trimmed.
        if (!regex.isEmpty()) {
            vp.put("custom-regex", regex);
        }

        // Case and separators are folded before matching: "E_Mail" becomes "e mail" and maps to
        // email, "Custom-Regex" becomes "custom regex" and maps to custom.
        String type = vp.optString("type", "").trim().toLowerCase().replace('_', ' ').replace('-', ' ');
        String mapped;
        switch (type) {
            case "custom":
            case "regex":
            case "regexp":
            case "regular expression":
            case "pattern":
            case "custom regex":
                mapped = "custom";
                break;
            case "numeric":
            case "number":
            case "numbers":
            case "numerical":
            case "digit":
            case "digits":
            case "integer":
            case "decimal":
                mapped = "numeric";
                break;
            case "email":
            case "e mail":
            case "emailaddress":
            case "email address":
                mapped = "email";
                break;
            case "alphabet":
            case "alpha":
            case "alphabetic":
            case "letter":
            case "letters":
            case "text":
                mapped = "alphabet";
                break;
            case "alphanumeric":
            case "alphanumerical":
            case "alnum":
                mapped = "alphanumeric";
                break;
            case "":
                mapped = regex.isEmpty() ? "" : "custom";
                break;
            // Same result as the empty case, but logged, since the model wrote a type that is not
            // recognised.
            default:
                mapped = regex.isEmpty() ? "" : "custom";
                LogUtil.warn(FormComposerService.class.getName(),
                    "Unrecognised validator type '" + vp.optString("type", "") + "' mapped to '" + mapped + "'");
                break;
        }
        // type is always written, as "" when there is neither a known type nor a regex.
        vp.put("type", mapped);
    }

    /** Wording in the request that asks for an id the form generates itself. */
    private static final Pattern AUTO_ID_REQUEST = Pattern.compile(
        "(?i)\\bauto[- ]?(generated?|increment(ed|ing)?|number(ed|ing)?)\\b|\\bsequential\\b|\\brunning number\\b");

    /** The identifying vocabulary a read-only field's own label/id is measured against. */
    private static final Pattern ID_WORD = Pattern.compile("(?i)\\b(id|no|number|ref|reference|code)\\b");
    /**
     * The first alternative is case-sensitive camel case ("employeeId", "refNo"); the second is
     * case-insensitive after "_" or at the start ("emp_code", "ID"). "employeeid" and "paid" match
     * neither.
     */
    private static final Pattern ID_SUFFIX = Pattern.compile("(Id|ID|No|Number|Ref|Code)$|(?i)(^|_)(id|no|number|ref|code)$");

    /**
     * When the request asks for an auto-generated id, converts read-only identifier
     * {@code TextField}s that the edit added into {@code IdGeneratorField}s, since nothing
     * ever fills a read-only text field, and reports every conversion.
     *
     * @param original the form before the model edited it — fields whose ids already existed
     *                 there are left untouched
     */
    static List<String[]> promoteAutoIdFields(final JSONObject form, final JSONObject original,
            final String userMessage) {
        final List<String[]> converted = new ArrayList<String[]>();
        if (form == null || userMessage == null || !AUTO_ID_REQUEST.matcher(userMessage).find()) {
            return converted;
        }
        final java.util.Set<String> existingIds = new java.util.HashSet<String>();
        // Ids already on the form before the edit are excluded, so only fields this turn added can
        // be converted.
        collectElementIds(original, existingIds);
        promoteAutoIdFields(form, existingIds, converted);
        return converted;
    }

    private static void promoteAutoIdFields(final JSONObject node,
            final java.util.Set<String> existingIds, final List<String[]> converted) {
        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return;

        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element != null) {
                final JSONObject props = element.optJSONObject("properties");
                final String id = props != null ? props.optString("id", "") : "";
                final String label = props != null
                    ? props.optString("label", "").replaceAll("<[^>]*>", "").trim() : "";
                // Measured against the field's own identity, not the request's wording.
                if ("org.prinevik.apps.form.lib.TextField".equals(element.optString("className"))
                        && !id.isEmpty() && !existingIds.contains(id)
                        && "true".equalsIgnoreCase(props.optString("readonly", ""))
                        && (ID_WORD.matcher(label).find() || ID_SUFFIX.matcher(id).find())) {
                    // Prefix derived from the field's own label: its first three letters
                    // once the id words are removed.
                    final String prefix = label.replaceAll("(?i)\\b(id|no|number|ref|reference|code)\\b", "")
                        .replaceAll("[^A-Za-z]", "");
                    // Example: label "Employee ID" drops "ID", keeps the letters "Employee", and
                    // gives "EMP-??????"; a label with nothing left, such as "ID", gives
                    // "ID-??????".
                    final String base = (prefix.isEmpty() ? "ID" : prefix.substring(0, Math.min(3, prefix.length()))).toUpperCase();
                    final String format = base + "-??????";

                    final JSONObject generator = new JSONObject();
                    generator.put("id", id);
                    generator.put("label", props.optString("label", ""));
                    // Example: id "emp-id" gives the counter "emp_idCounter".
                    generator.put("envVariable", id.replaceAll("[^A-Za-z0-9_]", "_") + "Counter");
                    generator.put("format", format);

                    element.put("className", ID_GENERATOR_FIELD);
                    // The properties are replaced wholesale, so everything else the TextField
                    // carried, such as placeholder, validator and readonly, is dropped.
                    element.put("properties", generator);

                    // The notice names the field by its tag-stripped label, or by its id when the
                    // label is empty.
                    converted.add(new String[]{label.isEmpty() ? id : label, format});
                }
                // Recursion continues into every element, converted or not.
                promoteAutoIdFields(element, existingIds, converted);
            }
        }
    }

    /** Ids on the form BEFORE the edit — promotion only reaches fields the turn itself created. */
    private static void collectElementIds(final JSONObject node, final java.util.Set<String> ids) {
        if (node == null) return;
        JSONObject props = node.optJSONObject("properties");
        if (props != null && !props.optString("id", "").isEmpty()) {
            ids.add(props.optString("id"));
        }
        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return;
        for (int i = 0; i < elements.length(); i++) {
            collectElementIds(elements.optJSONObject(i), ids);
        }
    }

    /** Says what was converted, one line per field. */
    private static String autoIdNotice(final List<String[]> converted) {
        final StringBuilder notice = new StringBuilder();
        // Each line starts with a blank line; an empty list gives "".
        for (final String[] field : converted) {
            notice.append("\n\n").append(MessageFormat.format(
                composerMessage("agentComposer.form.autoId.converted"), field[0], field[1]));
        }
        return notice.toString();
    }

    /**
     * Fills in the column keys of every SpreadSheetGrid ({@link #SPREADSHEET_COLUMN_KEYS}) that
     * are absent or null, and strips a leading {@code =} from column formulas.
     *
     * <p>Gated on {@code className}, not element id. Only missing keys are filled; existing
     * values are left untouched.
     */
    static void normaliseSpreadsheetColumns(JSONObject node) {
        if (node == null) return;

        JSONObject props = node.optJSONObject("properties");
        // Matched on the class name suffix, so a SpreadSheetGrid from any package qualifies; its
        // columns live in properties.options.
        JSONArray columns = props != null && node.optString("className", "").endsWith(".SpreadSheetGrid")
            ? props.optJSONArray("options") : null;
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.optJSONObject(i);
                if (column == null) continue;

                for (final String key : SPREADSHEET_COLUMN_KEYS) {
                    // "value" is filled before "label", so {value:"qty"} gains label "qty", while
                    // a column with neither gets "" for both. JSON null counts as missing.
                    if (!column.has(key) || column.isNull(key)) {
                        // A missing label defaults to the column value; other keys to empty.
                        column.put(key, "label".equals(key) ? column.optString("value", "") : "");
                    }
                }

                // Trimmed before and after the strip: " = a*b" becomes "a*b".
                final String formula = column.optString("formula", "").trim();
                if (formula.startsWith("=")) {
                    column.put("formula", formula.substring(1).trim());
                }
            }
        }

        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return;
        for (int i = 0; i < elements.length(); i++) {
            normaliseSpreadsheetColumns(elements.optJSONObject(i));
        }
    }

    /** Keys every SpreadSheetGrid column is given. */
    private static final String[] SPREADSHEET_COLUMN_KEYS = {
        "value", "label", "formatType", "format", "regexValidator", "formula", "width", "readonly"
    };

    /**
     * Make sure every element in the form definition carries a {@code label} property,
     * adding an empty one where it is missing — recursing through the full tree rather
     * than just top-level elements.
     */
    private void ensureElementLabels(final JSONObject node) {
        if (node == null) return;

        JSONObject props = node.optJSONObject("properties");
        // Only nodes with a properties object get a label, the Form root and Columns included; an
        // existing label, even JSON null, is kept.
        if (props != null && !props.has("label")) {
            props.put("label", "");
        }

        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return;
        for (int i = 0; i < elements.length(); i++) {
            ensureElementLabels(elements.optJSONObject(i));
        }
    }

    /**
     * Sanitise and validate the Form root's {@code properties} before emitting JSON to the frontend.
     *
     * Guarantees {@code id}, {@code name}, {@code tableName}, {@code loadBinder} and
     * {@code storeBinder} are present. It is idempotent and only repairs missing/empty values.
     *
     * @param formObj the top-level form JSON object (className + properties + elements)
     */
    private void validateAndRepairFormProperties(final JSONObject formObj) {
        if (formObj == null) return;

        // Only operate on the top-level Form wrapper — not on element subtrees passed to us as roots.
        String className = formObj.optString("className");
        if (!"org.prinevik.apps.form.model.Form".equals(className)) return;

        JSONObject props = formObj.optJSONObject("properties");
        if (props == null) {
            props = new JSONObject();
            formObj.put("properties", props);
        }

        // 1. id must be a non-empty string.
        String id = props.optString("id", "").trim();
        if (id.isEmpty()) {
            // The fallback looks like "form_" plus the first eight characters of a random UUID, so
            // it differs on every repair.
            id = "form_" + UUID.randomUUID().toString().substring(0, 8);
            props.put("id", id);
            LogUtil.warn(getClass().getName(), "Form JSON missing properties.id — generated fallback id: " + id);
        }

        // 2. name defaults to id if absent.
        if (props.optString("name", "").trim().isEmpty()) {
            props.put("name", id);
            LogUtil.warn(getClass().getName(), "Form JSON missing properties.name — defaulting to id: " + id);
        }

        // 3. tableName must be a non-empty string.
        String tableName = props.optString("tableName", "").trim();
        if (tableName.isEmpty()) {
            // Derive from id: camelCase to snake_case, lowercase, other characters to underscores.
            tableName = id
                .replaceAll("([A-Z])", "_$1")
                .toLowerCase()
                .replaceAll("^_+", "")
                .replaceAll("[^a-z0-9_]", "_")
                .replaceAll("_+", "_");
            if (tableName.isEmpty()) tableName = "form_data";
            props.put("tableName", tableName);
            LogUtil.warn(getClass().getName(), "Form JSON missing properties.tableName — derived: " + tableName);
        }

        // 4. loadBinder + storeBinder must be JSONObjects with a className.
        if (props.optJSONObject("loadBinder") == null) {
            JSONObject binder = new JSONObject();
            binder.put("className", "org.prinevik.apps.form.lib.WorkflowFormBinder");
            props.put("loadBinder", binder);
            LogUtil.warn(getClass().getName(), "Form JSON missing properties.loadBinder — applied WorkflowFormBinder fallback");
        }
        if (props.optJSONObject("storeBinder") == null) {
            JSONObject binder = new JSONObject();
            binder.put("className", "org.prinevik.apps.form.lib.WorkflowFormBinder");
            props.put("storeBinder", binder);
            LogUtil.warn(getClass().getName(), "Form JSON missing properties.storeBinder — applied WorkflowFormBinder fallback");
        }
    }

    private void ensureMinimumFormStructure(final JSONObject formObj) {
        if (formObj == null) return;

        String className = formObj.optString("className");
        if (!"org.prinevik.apps.form.model.Form".equals(className)) return;

        JSONArray formElements = formObj.optJSONArray("elements");
        // The fixed ids "section1" and "column1" are used only when the form has no elements at
        // all.
        if (formElements == null || formElements.length() == 0) {
            // Missing or empty elements array: add one section with one column.
            JSONObject newCol = new JSONObject();
            newCol.put("className", "org.prinevik.apps.form.model.Column");
            JSONObject colProps = new JSONObject();
            colProps.put("id", "column1");
            colProps.put("width", "100%");
            newCol.put("properties", colProps);
            newCol.put("elements", new JSONArray());

            JSONObject newSec = new JSONObject();
            newSec.put("className", "org.prinevik.apps.form.model.Section");
            JSONObject secProps = new JSONObject();
            secProps.put("id", "section1");
            secProps.put("label", "Section");
            newSec.put("properties", secProps);
            JSONArray secElements = new JSONArray();
            secElements.put(newCol);
            newSec.put("elements", secElements);

            // An existing empty array is reused and appended to, not replaced.
            if (formElements == null) {
                formObj.put("elements", new JSONArray().put(newSec));
            } else {
                formElements.put(newSec);
            }
        } else {
            // Elements exist — but each Section must have at least one Column.
            for (int i = 0; i < formElements.length(); i++) {
                JSONObject sec = formElements.optJSONObject(i);
                if (sec == null) continue;
                // Only top-level Sections are checked; other top-level elements are left as they
                // are.
                if (!"org.prinevik.apps.form.model.Section".equals(sec.optString("className"))) continue;
                JSONArray cols = sec.optJSONArray("elements");
                if (cols == null || cols.length() == 0) {
                    JSONObject newCol = new JSONObject();
                    newCol.put("className", "org.prinevik.apps.form.model.Column");
                    JSONObject colProps = new JSONObject();
                    // A random eight-character suffix keeps added columns distinct when several
                    // sections need one.
                    colProps.put("id", "column_" + UUID.randomUUID().toString().substring(0, 8));
                    colProps.put("width", "100%");
                    newCol.put("properties", colProps);
                    newCol.put("elements", new JSONArray());
                    if (cols == null) {
                        sec.put("elements", new JSONArray().put(newCol));
                    } else {
                        cols.put(newCol);
                    }
                }
            }
        }
    }

}
