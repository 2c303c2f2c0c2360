/*
 * Bridges a process composer's websocket session to a background agent run that edits a process
 * definition through tool calls. handleInitMessage records the user and session id, aborts any run
 * still tied to the session, and sends a status message and, on a first connect, a welcome
 * message. handleAgenticEditMessage captures the caller's identity, then hands executeHeadless to
 * the executor. executeHeadless wraps the event sink with ComposerPluginPolicy.guardResults, and
 * runHeadless builds the LLM, prompts and tools, shares run state with ProcessComposerAgentTool
 * through its static holders, runs processBuilderAgent, and reports progress and the outcome as
 * typed JSON events. The holders are filled just before the run and cleared in a finally block,
 * and the run id is kept in the session's user properties so that a later init can abort that run.
 */
package org.prinevik.ai.agent.service;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.lib.FormComposerContextTool;
import org.prinevik.ai.agent.lib.ProcessComposerAgentTool;
import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.lib.composer.ProcessComposerChat;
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
import org.prinevik.ai.agent.utils.ImageUtils;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONObject;

/**
 * Service for process composition operations
 * Handles init and agentic process editing
 */
public class ProcessComposerService {

    /**
     * Agent that executes each run and publishes trace events keyed by run id; runHeadless
     * subscribes to it before the run and unsubscribes from it afterwards.
     */
    private final SystemAgentAbstract processBuilderAgent;
    /**
     * Worker pool for agentic edits, so the websocket handler returns at once while the agent
     * runs; it comes from the caller, and nothing here shuts it down.
     */
    private final ExecutorService executorService;

    /**
     * Both collaborators are stored as given, with no null checks, so a null agent or executor
     * only shows up when the first edit is submitted.
     */
    public ProcessComposerService(SystemAgentAbstract processBuilderAgent, ExecutorService executorService) {
        this.processBuilderAgent = processBuilderAgent;
        this.executorService = executorService;
    }

    // ========== INIT HANDLING ==========

    /**
     * Handle init message - initialize session and send welcome message
     */
    public void handleInitMessage(Session session, JSONObject message) {
        // Cancel any stale run left by a prior page session before clearing the reference
        String staleRunId = (String) session.getUserProperties().get("agentRunId");
        // agentRunId is written by the run_started callback in handleAgenticEditMessage, so a
        // value here means an earlier page session on this socket started a run that may still be
        // producing events.
        if (staleRunId != null) {
            try {
                // A failed abort request is swallowed so it can never stop the new session from
                // initializing.
                org.prinevik.ai.agent.utils.DbHelper.requestAbort(staleRunId);
            } catch (Exception ignored) {
            }
            // The property is removed even when the abort threw, so a later init does not try to
            // abort the same run again.
            session.getUserProperties().remove("agentRunId");
        }
        try {
            // Read on the websocket thread, where the current workflow user is the one who opened
            // the session.
            String userId = WorkflowUtil.getCurrentUsername();
            // optString gives an empty string when the client sends no sessionId, so an empty
            // value is stored rather than null.
            String sessionId = message.optString("sessionId");
            LogUtil.debug(this.getClass().getName(), "Initializing process composer chat for user: " + userId + ", session: " + sessionId);
            
            // Store session info
            session.getUserProperties().put("userId", userId);
            // Both properties are stored before the AI-service check, so they are kept even when
            // init stops at the guard below.
            session.getUserProperties().put("sessionId", sessionId);

            // Guard: check if any AI services are configured
            if (!CredentialUtil.hasActiveAiService()) {
                // Returns after sending the error with code AI_SERVICES_NOT_CONFIGURED, so the
                // client gets neither the status nor the welcome message.
                WebsocketUtil.sendErrorMessage(this, session,
                    AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"),
                    "AI_SERVICES_NOT_CONFIGURED");
                return;
            }

            // Send initialization confirmation
            JSONObject response = new JSONObject();
            // The status message goes out before the welcome, so the client sees "initialized"
            // first on every connect, including reconnects.
            response.put("type", "status");
            response.put("message", AppPluginUtil.getMessage("agentComposer.process.status.initialized", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
            WebsocketUtil.sendMessage(this, session, response.toString());
            
            // reconnect defaults to false when absent, so a client that sends only sessionId is
            // treated as a fresh connect and gets the welcome message.
            boolean isReconnect = message.optBoolean("reconnect", false);
            if (!isReconnect) {
                // The welcome is skipped on reconnect so a client restoring an existing
                // conversation does not show a second greeting.
                JSONObject welcome = AbstractComposerChat.createWelcomeMessage(
                    AppPluginUtil.getMessage("agentComposer.process.welcome", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
                WebsocketUtil.sendMessage(this, session, welcome.toString());
            }

        } catch (Exception e) {
            // Any failure after the guard ends here with a generic initFailed message; userId and
            // sessionId may already be stored on the session at that point.
            LogUtil.error(this.getClass().getName(), e, "Error handling init message");
            WebsocketUtil.sendErrorMessage(this, session,
                AppPluginUtil.getMessage("agentComposer.common.error.initFailed", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
        }
    }

    // ========== EDIT HANDLING ==========

    /**
     * Handle edit via Agentic AI (full process replacement).
     * Runs the agent headlessly in a background thread, streams trace events to the session,
     * and sends a single {@code agentic_complete} message on finish.
     */
    public void handleAgenticEditMessage(Session session, org.json.JSONObject incoming) {
        // Rejects a request with no process JSON before any background work is queued; runHeadless
        // checks again because executeHeadless can be called directly.
        if (incoming.optJSONObject("json") == null) {
            WebsocketUtil.sendErrorMessage(this, session,
                AppPluginUtil.getMessage("agentComposer.process.error.noData", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
            return;
        }

        // Sends the "working" text at once on the request thread, so the user gets feedback before
        // the worker picks up the task.
        WebsocketUtil.sendAgenticTextDelta(this, session,
                AppPluginUtil.getMessage("agentComposer.common.working",
                        ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
        // Resolved here on the request thread and handed to withComposerContext for the task; the
        // prompt builders call getActiveComposerClass() on the worker.
        String composerClass = AbstractComposerChat.getActiveComposerClass(ProcessComposerChat.class);
        // Capture the session owner before submitting, so the background run is attributed
        // to this user rather than to whatever the worker thread holds.
        incoming.put("username", WorkflowUtil.getCurrentUsername());
        // The worker thread's current user is not the session's user, so username and fullName are
        // put into the request now; runHeadless reads them back and falls back to the worker's
        // user only when they are missing.
        incoming.put("fullName", WorkflowUtil.getCurrentUserFullName());
        // The returned Future is not kept; the client hears about the run only through the event
        // sink below.
        executorService.submit(AbstractComposerChat.withComposerContext(composerClass,
            () -> executeHeadless(incoming, payload -> {
                // The sink turns each headless event into the matching websocket call, dispatching
                // on the event's type field.
                String type = payload.optString("type");
                // run_started is not sent to the client; it only records the run id so that
                // handleInitMessage can abort the run later.
                if ("run_started".equals(type)) {
                    // Remember the run so a later init can abort it
                    if (session.isOpen()) {
                        // Stored only while the socket is open, so a run that outlives its page
                        // leaves no id behind on the closed session.
                        session.getUserProperties().put("agentRunId", payload.optString("runId"));
                    }
                } else if ("agentic_trace".equals(type)) {
                    // Trace events carry the agent's raw event under payload and are forwarded
                    // unchanged.
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                } else if ("agentic_partial_update".equals(type)) {
                    // Partial updates carry the whole current process under json, so the client
                    // can redraw the canvas after each successful tool call.
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                } else if ("agentic_complete".equals(type)) {
                    // changed defaults to true because runHeadless sets it only on the text-only
                    // reply, where it is false; a completion that carries a process leaves it
                    // unset.
                    boolean changed = payload.optBoolean("changed", true);
                    WebsocketUtil.sendAgenticComplete(this, session, payload.optString("message"),
                            payload.optJSONObject("json"), changed);
                } else if ("agentic_aborted".equals(type)) {
                    // Sent when runHeadless found that the run had been asked to stop.
                    WebsocketUtil.sendAgenticAborted(this, session);
                } else if ("agentic_error".equals(type)) {
                    // Carries the user-facing message built by runHeadless, never a raw exception.
                    WebsocketUtil.sendAgenticError(this, session, payload.optString("message"));
                } else {
                    // Any other event type is forwarded as-is, so new event kinds reach the client
                    // without a change here.
                    WebsocketUtil.sendMessage(this, session, payload.toString());
                }
            })));
    }

    /**
     * Execute the agentic edit headlessly, forwarding intermediate events to {@code eventSink}.
     * <p>
     * Used by the WebSocket path via {@link #handleAgenticEditMessage}.
     *
     * @param incoming  the full request JSON (same shape as the WS payload)
     * @param eventSink receives all agentic_* event objects during execution
     */
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // The sink is wrapped by ComposerPluginPolicy.guardResults, given the request's process
        // JSON, before runHeadless runs, so every event runHeadless emits passes through that
        // wrapper first.
        runHeadless(incoming, ComposerPluginPolicy.guardResults(incoming.optJSONObject("json"), eventSink));
    }

    /**
     * Emits run_started, then trace and partial-update events while the agent works, and ends the
     * run with agentic_complete, agentic_aborted or agentic_error through the same sink.
     */
    private void runHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Fetched from the application context on every run; every AgentFactory call below takes
        // it.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        // optString returns an empty string for a missing key, so userMessage, appId, appVersion
        // and the image fields are never null, but the JSON objects and arrays read here can be.
        String userMessage = incoming.optString("message");
        org.json.JSONObject json = incoming.optJSONObject("json");
        org.json.JSONObject selectedElement = incoming.optJSONObject("selectedElement");
        org.json.JSONObject paletteElements = incoming.optJSONObject("paletteElements");
        String appId = incoming.optString("appId");
        String appVersion = incoming.optString("appVersion");
        String selectedAiService = incoming.optString("selectedAiService");
        // hasImage alone decides whether image content is built; images and imageBase64 are only
        // looked at when it is true.
        boolean hasImage = incoming.optBoolean("hasImage", false);
        org.json.JSONArray images = incoming.optJSONArray("images");
        String imageBase64 = incoming.optString("imageBase64");
        String imageFileName = incoming.optString("imageFileName");
        // The client's history is first filtered by ComposerHistoryUtil.answeredTurns, and only
        // what that returns is replayed to the agent below.
        org.json.JSONArray history = ComposerHistoryUtil.answeredTurns(
                incoming.optJSONArray("history"));

        // Checked before a run id exists and before the try block, so this path emits a single
        // agentic_error, with no run_started and none of the cleanup in finally.
        if (json == null) {
            org.json.JSONObject err = new org.json.JSONObject();
            err.put("type", "agentic_error");
            err.put("message", AppPluginUtil.getMessage("agentComposer.process.error.noData", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
            eventSink.accept(err);
            return;
        }

        // A fresh id such as "RUN-" followed by a random UUID; it is the shared key for the trace
        // subscription, the abort checks, the user record and the verbatim context registered in
        // buildAgenticEditPrompt.
        String runId = "RUN-" + java.util.UUID.randomUUID();
        // Prefers the identity captured on the request thread; a direct caller of executeHeadless
        // that did not set it gets the current thread's user. clearRun in finally removes this
        // record.
        AgentExecutionContext.putUser(runId, incoming.optString("username", WorkflowUtil.getCurrentUsername()),
                incoming.optString("fullName", WorkflowUtil.getCurrentUserFullName()));
        org.json.JSONObject runStarted = new org.json.JSONObject();
        runStarted.put("type", "run_started");
        runStarted.put("runId", runId);
        // Emitted before subscribing and running, so the websocket sink can store the run id
        // before any trace event arrives.
        eventSink.accept(runStarted);

        // Subscribe to trace events from the agent
        UUID traceListenerId = null;
        // Every temp image file written below is added here, so finally deletes it whether the run
        // succeeds, fails or is aborted.
        final java.util.List<java.io.File> tempFiles = new java.util.ArrayList<>();
        try {
            final String finalRunId = runId;
            // Each agent event string is parsed as JSON and wrapped as an agentic_trace carrying
            // the run id, so the client can tell which run a trace belongs to.
            traceListenerId = processBuilderAgent.subscribe(runId, event -> {
                try {
                    // An event that is not a JSON object throws here; the catch below only logs
                    // it, so one bad event costs a trace line and not the run.
                    org.json.JSONObject eventJson = new org.json.JSONObject(event);
                    org.json.JSONObject out = new org.json.JSONObject();
                    out.put("type", "agentic_trace");
                    out.put("runId", finalRunId);
                    out.put("payload", eventJson);
                    eventSink.accept(out);

                    // On successful tool completion, emit an incremental partial_update so the
                    // frontend can apply canvas changes in real time without waiting for the LLM.
                    if ("Tool".equals(eventJson.optString("type"))
                            && "SUCCESS".equals(eventJson.optString("status"))) {
                        // Read after each successful Tool event; it stays null until a tool has
                        // stored a result in this run, because RESULT_HOLDER is cleared before the
                        // run starts, so no partial update is sent before then.
                        org.json.JSONObject currentState = org.prinevik.ai.agent.lib.ProcessComposerAgentTool.RESULT_HOLDER.get();
                        if (currentState != null) {
                            org.json.JSONObject partial = new org.json.JSONObject();
                            partial.put("type", "agentic_partial_update");
                            partial.put("json", currentState);
                            // The step label falls back from personalizedName to label to the
                            // literal "step", e.g. an event with only label "add_activity" yields
                            // step "add_activity".
                            partial.put("step", eventJson.optString("personalizedName",
                                    eventJson.optString("label", "step")));
                            eventSink.accept(partial);
                        }
                    }
                } catch (Exception e) {
                    // Errors in the listener are logged and swallowed so that forwarding problems
                    // cannot break the agent run that publishes the events.
                    LogUtil.error(this.getClass().getName(), e, "Failed to forward agent trace");
                }
            });

            // The config is chosen from selectedAiService, which is an empty string when the
            // client named none.
            org.prinevik.ai.config.config.LLMConfig llmConfig = org.prinevik.ai.config.llm.LLMConfigFactory.createByServiceOrActive(selectedAiService);
            String providerName = llmConfig.getProviderName();
            // A non-empty custom endpoint URL wins over the provider's standard endpoint, e.g. a
            // configured proxy URL replaces the default API URL.
            String apiUrl = llmConfig.getCustomEndpointUrl().isEmpty() ? llmConfig.getApiEndpoint() : llmConfig.getCustomEndpointUrl();
            java.util.Map<String, Object> llmProperties = new java.util.HashMap<>();
            llmProperties.put("apiKey", llmConfig.getApiKey());
            llmProperties.put("model", llmConfig.getModelName());
            llmProperties.put("apiUrl", apiUrl);
            // Additional config is merged after apiKey, model and apiUrl, so any of those keys in
            // it override the values set just above.
            if (llmConfig.getAdditionalConfig() != null) {
                llmProperties.putAll(llmConfig.getAdditionalConfig());
            }
            // Put last so it overrides any maxTokens from the additional config; the value is
            // passed as the string "16000".
            llmProperties.put("maxTokens", "16000");
            AgentLLMAbstract llm = org.prinevik.ai.agent.core.AgentFactory.createLLM(pluginManager, providerName, llmProperties);

            // Gives forms and processes for the app, or an object holding only an "error" key when
            // the lookup fails; in that case no forms array exists and the tool below gets "[]".
            org.json.JSONObject appContext = getAppProcessContext(appId, appVersion);

            // Enrich with shared app context (datalists, userviews)
            // so the agent can resolve datalist/userview references from whatever naming the user uses.
            org.json.JSONObject sharedContext = AppContextBuilder.build(appId, appVersion, false);
            // datalists and userviews are added only when AppContextBuilder.isUsable accepts the
            // shared context; otherwise the run goes ahead without them and a warning is logged.
            if (AppContextBuilder.isUsable(sharedContext)) {
                appContext.put("datalists", sharedContext.optJSONArray("datalists"));
                appContext.put("userviews", sharedContext.optJSONArray("userviews"));
                LogUtil.info(this.getClass().getName(), "Process composer app context: " + AppContextBuilder.describe(sharedContext));
            } else {
                // Log it, so missing datalists and userviews are visible
                LogUtil.warn(this.getClass().getName(),
                        "Process composer running without full app context — " + AppContextBuilder.describe(sharedContext)
                        + ". Datalist and userview references will be guessed rather than resolved.");
            }

            // The system prompt is a persona prompt with a fixed role and the rule text from
            // buildSystemPrompt as its backstory.
            AgentPromptAbstract systemPrompt = org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                AgentComponent.PersonaAgentPrompt,
                java.util.Map.of("role", "Prinevik Process Builder Assistant", "backstory", buildSystemPrompt()));

            // The run id is passed because buildAgenticEditPrompt registers its context block
            // under that id.
            String taskPromptText = buildAgenticEditPrompt(runId, userMessage, json, selectedElement);

            java.util.List<AgentPromptAbstract> imagePrompts = new java.util.ArrayList<>();
            // When an images array with entries is present it takes precedence and imageBase64 is
            // ignored; with neither, only the "User request" line is added.
            if (hasImage) {
                // Starts with two newlines; the finished text is put in front of the edit prompt,
                // not after it.
                StringBuilder imageContext = new StringBuilder("\n\n");
                              
                if (images != null && !images.isEmpty()) {
                    // The header counts every slot in the array, e.g. three entries give "[3
                    // IMAGE(S) PROVIDED]", even if one of them turns out to be null.
                    int count = images.length();
                    imageContext.append("[").append(count).append(" IMAGE(S) PROVIDED]\n")
                                .append("The user has uploaded ").append(count).append(" image(s). ")
                                .append("Analyse each image and REPLICATE the process/workflow design visible.\n\n");
                    
                    for (int i = 0; i < count; i++) {
                        // A null entry is skipped, but numbering follows the array index, so with
                        // entry 1 null the prompts are labelled Image 1 and Image 3.
                        org.json.JSONObject imgObj = images.optJSONObject(i);
                        if (imgObj != null) {
                            String imgBase64 = imgObj.optString("base64");
                            // A missing fileName defaults by position, e.g. the third entry
                            // becomes "image3.jpg".
                            String imgFileName = imgObj.optString("fileName", "image" + (i+1) + ".jpg");
                            imageContext.append("Image ").append(i+1).append(" (").append(imgFileName).append(")\n");
                            try {
                                // The image is passed to the prompt by file path; the file is
                                // tracked at once so it is deleted even if building the prompt
                                // then fails.
                                java.io.File tempFile = ImageUtils.writeTempImageFile(imgBase64, imgFileName);
                                tempFiles.add(tempFile);
                                imagePrompts.add(org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                                        AgentComponent.FileAgentPrompt,
                                        java.util.Map.of("source", "system", "fileType", "IMAGE",
                                                "filePath", tempFile.getAbsolutePath(), "purpose", "Image " + (i+1) + " (" + imgFileName + ")",
                                                "msgRole", "USER",
                                                "appResorce", "","formDefId","","fieldId","","url","")));
                            } catch (SecurityException se) {
                                // Only a SecurityException triggers the fallback; any other
                                // failure while writing the file reaches the outer catch and ends
                                // the run as an error.
                                LogUtil.warn(ProcessComposerChat.class.getName(),
                                        "Cannot create temp file in cloud environment, using base64 fallback: " + se.getMessage());
                                // The fallback passes the image inline as filePath "base64:"
                                // followed by the encoded data instead of a path on disk.
                                imagePrompts.add(org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                                        AgentComponent.FileAgentPrompt,
                                        java.util.Map.of("source", "system", "fileType", "IMAGE",
                                                "filePath", "base64:" + imgBase64, "purpose", "Image " + (i+1) + " (" + imgFileName + ")",
                                                "msgRole", "USER",
                                                "appResorce", "","formDefId","","fieldId","","url","")));
                            }
                        }
                    }
                } else if (imageBase64 != null && !imageBase64.isEmpty()) {
                    // Single-image path
                    String fname = (imageFileName != null && !imageFileName.isEmpty()) ? imageFileName : "image.jpg";
                    // The one-image header has no count, unlike the array path above.
                    imageContext.append("[IMAGE PROVIDED: ").append(fname).append("]\n")
                                .append("The user has uploaded an image. Replicate the process diagram visible.\n\n");
                    try {
                        // Tracked in tempFiles like the array case, so the single image is also
                        // deleted in finally.
                        java.io.File tempFile = ImageUtils.writeTempImageFile(imageBase64, fname);
                        tempFiles.add(tempFile);
                        imagePrompts.add(org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                                AgentComponent.FileAgentPrompt,
                                java.util.Map.of("source", "system", "fileType", "IMAGE",
                                        "filePath", tempFile.getAbsolutePath(), "purpose", fname,
                                        "msgRole", "USER",
                                        "appResorce", "","formDefId","","fieldId","","url","")));
                    } catch (SecurityException se) {
                        // Same fallback rule as the array case: only a SecurityException switches
                        // to inline base64 data.
                        LogUtil.warn(ProcessComposerChat.class.getName(),
                                "Cannot create temp file in cloud environment, using base64 fallback: " + se.getMessage());
                        imagePrompts.add(org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                                AgentComponent.FileAgentPrompt,
                                java.util.Map.of("source", "system", "fileType", "IMAGE",
                                        "filePath", "base64:" + imageBase64, "purpose", fname,
                                        "msgRole", "USER",
                                        "appResorce", "","formDefId","","fieldId","","url","")));
                    }
                }
                
                // An empty message is replaced with a default request to build a process from the
                // uploaded images, so an image-only upload still gives the agent a task.
                imageContext.append("User request: ").append(
                        userMessage.isEmpty() ? "Create a process based on the uploaded image(s)." : userMessage);
                // The image context goes first, so the composerContext block that
                // buildAgenticEditPrompt puts at its end stays the last text in the task prompt.
                taskPromptText = imageContext + "\n\n" + taskPromptText;
            }

            AgentPromptAbstract taskPrompt = org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                AgentComponent.TextPromptAgentPrompt,
                java.util.Map.of("msgRole", "USER", "prompt", taskPromptText));

            // The only agent-level prompt is the system prompt; everything about this request goes
            // into the task prompts.
            java.util.List<AgentPromptAbstract> agentPrompts = java.util.Collections.singletonList(systemPrompt);
            // Build final task prompt list: image prompts, then history turns, then the latest task prompt
            java.util.List<AgentPromptAbstract> taskPrompts = new java.util.ArrayList<>(imagePrompts);
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    org.json.JSONObject turn = history.optJSONObject(i);
                    if (turn != null) {
                        // Turns with an empty content or a role other than "user" or "assistant"
                        // are dropped, so they never reach the model.
                        String role = turn.optString("role", "");
                        String content = turn.optString("content", "");
                        if (!content.isEmpty()) {
                            if ("user".equals(role)) {
                                taskPrompts.add(org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                                    AgentComponent.TextPromptAgentPrompt,
                                    java.util.Map.of("msgRole", "USER", "prompt", content)));
                            } else if ("assistant".equals(role)) {
                                taskPrompts.add(org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                                    AgentComponent.TextPromptAgentPrompt,
                                    java.util.Map.of("msgRole", "ASSISTANT", "prompt", content)));
                            }
                        }
                    }
                }
            }
            // Added last so the model reads the current request after the replayed conversation.
            taskPrompts.add(taskPrompt);
            // The composer tool gets the current process as text through its properties, and the
            // same process is also put in the static CURRENT_PROCESS holder below.
            AgentToolAbstract processComposerTool = org.prinevik.ai.agent.core.AgentFactory.create(pluginManager,
                AgentComponent.ProcessComposerAgentTool, java.util.Map.of());
            processComposerTool.setProperty("currentProcess", json.toString());
            // Id of the process this conversation is working on; empty when none is bound yet
            processComposerTool.setProperty("activeProcessId",
                incoming.optString("activeProcessId", ""));
            // Inject the app's available forms into the tool
            org.json.JSONArray availableForms = appContext.optJSONArray("forms");
            // Falls back to the string "[]" when the app context has no forms array, e.g. when
            // getAppProcessContext returned an error object.
            processComposerTool.setProperty("availableForms", availableForms != null ? availableForms.toString() : "[]");
            // CURRENT_PROCESS gets a separate object parsed from the text, so changes made through
            // it do not reach the request's json instance, which guardResults was also given.
            ProcessComposerAgentTool.CURRENT_PROCESS.set(new org.json.JSONObject(json.toString()));
            // Cleared before the run so that a null result afterwards means no tool call in this
            // run stored one, rather than reading a value left over from an earlier run.
            ProcessComposerAgentTool.RESULT_HOLDER.remove();
            // Palette elements are only shared when the client sent them; finally clears the
            // holder either way.
            if (paletteElements != null) {
                ProcessComposerAgentTool.PALETTE_ELEMENTS.set(paletteElements);
            }
            if (appContext != null) {
                ProcessComposerAgentTool.APP_CONTEXT.set(appContext);
            }

            // The agent gets the process composer tool plus the skill composer tool, and no
            // others.
            java.util.List<AgentToolAbstract> tools = new java.util.ArrayList<>(java.util.List.of(
                processComposerTool,
                (AgentToolAbstract) org.prinevik.ai.agent.core.AgentFactory.create(pluginManager, AgentComponent.SkillComposerTool, java.util.Map.of())
            ));
            SystemAgentRequest req = new SystemAgentRequest(llm, agentPrompts, taskPrompts, tools, java.util.Collections.emptyList(), false);
            // Setting the run id ties the agent's trace events to the subscription above and lets
            // the abort checks find this run.
            req.setRunId(runId);
            // run returns only when the agent has finished, so everything below sees the final
            // state of RESULT_HOLDER.
            Response r = processBuilderAgent.run(req, new java.util.HashMap<>());

            // If stop was requested, send aborted status to the frontend and exit silently
            if (org.prinevik.ai.agent.utils.DbHelper.isRunAborted(runId)) {
                org.json.JSONObject aborted = new org.json.JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }

            // The tool leaves the complete updated process here, and this object is what the
            // client applies.
            org.json.JSONObject updatedProcess = org.prinevik.ai.agent.lib.ProcessComposerAgentTool.RESULT_HOLDER.get();
            // No tool result: a non-blank reply is sent as a completion with changed false and no
            // json, otherwise the noResult error is sent.
            if (updatedProcess == null) {
                // Agent answered the user conversationally without calling a tool (e.g. "please provide details").
                // Forward the response text as-is rather than a generic error.
                String agentText = (r != null && r.getContent() != null) ? r.getContent().trim() : null;
                if (agentText != null && !agentText.isEmpty()) {
                    LogUtil.debug(this.getClass().getName(), "Agent responded without tool call — forwarding text response.");
                    org.json.JSONObject complete = new org.json.JSONObject();
                    complete.put("type", "agentic_complete");
                    complete.put("message", agentText);
                    complete.put("changed", false);
                    eventSink.accept(complete);
                    return;
                }
                org.json.JSONObject err = new org.json.JSONObject();
                err.put("type", "agentic_error");
                err.put("message", AppPluginUtil.getMessage("agentComposer.process.error.noResult", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
                eventSink.accept(err);
                return;
            }

            // Extract user-facing message from the agent's response
            String finalMessage = AppPluginUtil.getMessage("agentComposer.process.success", ProcessComposerChat.class.getName(), "agent/messages/agentComposer");
            // Blank content keeps the default message; otherwise the text is tried as JSON first.
            if (r != null && r.getContent() != null && !r.getContent().trim().isEmpty()) {
                String agentText = r.getContent().trim();
                try {
                    // A reply such as {"message":"Adding a review step"} yields "Adding a review
                    // step"; a JSON reply without a message key keeps the default text.
                    org.json.JSONObject parsed = new org.json.JSONObject(agentText);
                    finalMessage = parsed.optString("message", finalMessage);
                } catch (Exception e) {
                    // Not JSON: derive the summary from the plain text
                    finalMessage = ComposerSummary.fromAgentText(agentText, finalMessage);
                }
            }

            // Append a notice naming any unknown hash-variable prefixes in the result
            String hashVarNotice = org.prinevik.ai.agent.utils.HashVariableUtil.buildUnknownPrefixNotice(updatedProcess.toString());
            finalMessage = finalMessage + hashVarNotice;

            org.json.JSONObject complete = new org.json.JSONObject();
            complete.put("type", "agentic_complete");
            complete.put("message", finalMessage);
            // changed is left unset here, so the websocket sink treats this completion as a
            // change.
            complete.put("json", updatedProcess);
            eventSink.accept(complete);

        } catch (Exception ex) {
            // If a stop was requested and the agent threw as a result, treat it as aborted not an error
            if (org.prinevik.ai.agent.utils.DbHelper.isRunAborted(runId)) {
                org.json.JSONObject aborted = new org.json.JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }
            LogUtil.error(this.getClass().getName(), ex, "Headless process edit failed");
            // Turns the exception into a message for the user; this text is used for both the
            // partial-result and the error paths below.
            String friendly = ComposerErrorUtil.toUserFriendlyMessage(ex, ProcessComposerChat.class.getName(), "agent/messages/agentComposer");

            // RESULT_HOLDER may have partial results from tool calls before the error.
            // Apply them so the user doesn't lose changes that were already made.
            org.json.JSONObject partial = org.prinevik.ai.agent.lib.ProcessComposerAgentTool.RESULT_HOLDER.get();
            // A partial process is sent as agentic_complete with the error text and a "partial
            // changes applied" note, so the client keeps the work already done.
            if (partial != null) {
                org.json.JSONObject partialComplete = new org.json.JSONObject();
                partialComplete.put("type", "agentic_complete");
                partialComplete.put("message", friendly + " " + AppPluginUtil.getMessage("agentComposer.common.error.partialApplied", ProcessComposerChat.class.getName(), "agent/messages/agentComposer"));
                partialComplete.put("json", partial);
                eventSink.accept(partialComplete);
                return;
            }

            // Only when no tool produced anything does the run end with agentic_error.
            org.json.JSONObject err = new org.json.JSONObject();
            err.put("type", "agentic_error");
            err.put("message", friendly);
            eventSink.accept(err);
        } finally {
            // Runs after every terminal event has been emitted; clearing all four holders keeps
            // this run's process, result, palette and app context from being seen by a later run.
            org.prinevik.ai.agent.lib.ProcessComposerAgentTool.RESULT_HOLDER.remove();
            org.prinevik.ai.agent.lib.ProcessComposerAgentTool.CURRENT_PROCESS.remove();
            org.prinevik.ai.agent.lib.ProcessComposerAgentTool.PALETTE_ELEMENTS.remove();
            org.prinevik.ai.agent.lib.ProcessComposerAgentTool.APP_CONTEXT.remove();
            // Removes the user record stored under this run id by putUser.
            org.prinevik.ai.agent.utils.AgentExecutionContext.clearRun(runId);
            // Each delete is attempted and failures are ignored, so one undeletable file does not
            // stop the others or the unsubscribe below.
            for (java.io.File f : tempFiles) {
                try { f.delete(); } catch (Exception ignored) {}
            }
            try {
                // Guarded so a run that failed before subscribing does not try to remove a
                // listener that was never added.
                if (traceListenerId != null) {
                    processBuilderAgent.unsubscribe(runId, traceListenerId);
                }
            } catch (Exception ex) {
                /* ignore */
            }
        }
    }

    // ========== HELPER METHODS ==========

    /**
     * Get form and process context for the app
     */
    public org.json.JSONObject getAppProcessContext(String appId, String appVersion) {
        // Returns appId, appVersion, appName, forms and processes, or an object with a single
        // "error" key; it never throws, so runHeadless always gets a JSON object.
        try {
            org.prinevik.apps.app.dao.AppDefinitionDao appDefinitionDao = (org.prinevik.apps.app.dao.AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // appVersion must parse as a long; an empty or non-numeric value throws
            // NumberFormatException, which the outer catch turns into an error object.
            org.prinevik.apps.app.model.AppDefinition appDef = appDefinitionDao.loadVersion(appId, Long.parseLong(appVersion));
            // An unknown app or version gives an error object, which has no forms array, so the
            // composer tool then gets "[]".
            if (appDef == null) {
                return new org.json.JSONObject().put("error", "No app definition found for appId: " + appId);
            }

            // The loaded definition is set as the current app definition before the form and
            // process lookups run.
            AppUtil.setCurrentAppDefinition(appDef);

            org.prinevik.apps.app.dao.FormDefinitionDao formDefDao = (org.prinevik.apps.app.dao.FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");

            org.json.JSONObject result = new org.json.JSONObject();
            result.put("appId", appDef.getAppId());
            // The version is sent as a string, e.g. version 3 becomes "3".
            result.put("appVersion", appDef.getVersion().toString());
            result.put("appName", appDef.getName());

            // Only the app definition is given and every other filter is null, so the whole form
            // list for that app version comes back.
            java.util.Collection<org.prinevik.apps.app.model.FormDefinition> formDefs = formDefDao.getFormDefinitionList(null, appDef, null, null, null, null);
            org.json.JSONArray formsArray = new org.json.JSONArray();
            if (formDefs != null) {
                for (org.prinevik.apps.app.model.FormDefinition fd : formDefs) {
                    // Each form is described by id, name and tableName, which the prompts tell the
                    // agent to use for formId choice and for hash variables.
                    org.json.JSONObject formMeta = new org.json.JSONObject()
                            .put("id", fd.getId())
                            .put("name", fd.getName())
                            .put("tableName", fd.getTableName());
                    // Extract flat field list so the LLM can reference fields in hash variables
                    try {
                        String formJson = fd.getJson();
                        if (formJson != null && !formJson.isEmpty()) {
                            org.json.JSONArray fieldSummary = new org.json.JSONArray();
                            extractFormFieldSummary(new org.json.JSONObject(formJson), fieldSummary);
                            // fields is left out entirely when no qualifying element was found,
                            // rather than added as an empty array.
                            if (fieldSummary.length() > 0) formMeta.put("fields", fieldSummary);
                        }
                    } catch (Exception ignored) {}
                    formsArray.put(formMeta);
                }
            }
            result.put("forms", formsArray);

            try {
                org.prinevik.workflow.model.service.WorkflowManager wfManager =
                    (org.prinevik.workflow.model.service.WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                // The lookup key is appId#appVersion#, e.g. "hr_app#3#" for app hr_app version 3.
                java.util.Collection<org.prinevik.workflow.model.WorkflowProcess> processes = wfManager.getProcessList(appId + "#" + appVersion + "#");
                org.json.JSONArray processesArray = new org.json.JSONArray();
                if (processes != null) {
                    for (org.prinevik.workflow.model.WorkflowProcess wp : processes) {
                        processesArray.put(new org.json.JSONObject()
                                .put("id", wp.getId())
                                .put("name", wp.getName()));
                    }
                }
                result.put("processes", processesArray);
            } catch (Exception pe) {
                // If the process lookup fails, processes becomes an empty array and the forms
                // already collected are kept.
                result.put("processes", new org.json.JSONArray());
            }

            return result;
        } catch (Exception e) {
            // Any other failure is logged and reported as {"error": "Error retrieving context:
            // ..."} with the exception message.
            LogUtil.error(ProcessComposerChat.class.getName(), e, "Error retrieving app process context");
            return new org.json.JSONObject().put("error", "Error retrieving context: " + e.getMessage());
        }
    }

    /**
     * Recursively extract form element IDs and labels from Prinevik form JSON.
     * Skips layout elements (className containing "Section", "Column", "Row", "Container")
     * and elements missing an id. Stops when array reaches 40 entries.
     */
    private void extractFormFieldSummary(Object node, org.json.JSONArray out) {
        // Walks the form JSON depth-first; the check on entry means at most 40 entries are added,
        // e.g. once the 40th is added every later call returns at once.
        if (out.length() >= 40) return;
        if (node instanceof org.json.JSONObject) {
            org.json.JSONObject obj = (org.json.JSONObject) node;
            String className = obj.optString("className", "");
            String id = obj.optString("id", "");
            // An element is kept only when it has both an id and a className and the className
            // contains none of the four layout words.
            if (!id.isEmpty() && !className.isEmpty()
                    && !className.contains("Section") && !className.contains("Column")
                    && !className.contains("Row") && !className.contains("Container")) {
                // The label falls back to the id, e.g. {"className":"…TextField","id":"reason"}
                // with no label gives {"id":"reason","label":"reason"}.
                String label = obj.optString("label", id);
                try { out.put(new org.json.JSONObject().put("id", id).put("label", label)); }
                catch (Exception ignored) {}
            }
            // Children are walked even for skipped layout elements, so fields inside sections and
            // columns are still found; which fields make the first 40 follows the JSONObject's key
            // order.
            for (String key : obj.keySet()) {
                extractFormFieldSummary(obj.opt(key), out);
            }
        } else if (node instanceof org.json.JSONArray) {
            // Array items are walked in index order; strings, numbers and other scalars end the
            // recursion.
            org.json.JSONArray arr = (org.json.JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                extractFormFieldSummary(arr.opt(i), out);
            }
        }
    }

    /** Hash-variable rules for process elements (emails, plugin args, route conditions). */
    private String buildHashVariableRules() {
        // Both the system prompt and the edit prompt include this text, so an edit here changes
        // what the agent is told in both places.
        return org.prinevik.ai.agent.utils.HashVariableUtil.buildRules(
            "IN A PROCESS SPECIFICALLY:\n"
          + "  - #variable.<name># reads a workflow variable; #form.<tableName>.<fieldId># reads the\n"
          + "    record the process was started with. Map form fields to process variables by\n"
          + "    reference, never by copying a literal value.\n"
          + "  - #assignment.*#, #process.*#, #variable.*# and #performer.*# resolve ONLY inside a\n"
          + "    running process — never use them in a form, list or theme.\n"
          + "  - An assignee taken from a form field is #form.<tableName>.<fieldId>#, and the user\n"
          + "    behind it is #user.{form.<tableName>.<fieldId>}.email#.");
    }

    /**
     * Build the system prompt that constrains the agent to always use ProcessComposerAgentTool.
     */
    private String buildSystemPrompt() {
        // Uses the composer class active on the current thread; an empty hint adds nothing to the
        // prompt.
        String skillsHint = org.prinevik.ai.config.utils.SkillUtil.buildSkillsPromptHint(
            org.prinevik.ai.agent.lib.composer.AbstractComposerChat.getActiveComposerClass());
        // Many rules here are repeated in buildAgenticEditPrompt, e.g. the pass-through Route rule
        // and the formId rules, so a change to one should be matched in the other.
        return "You are a Prinevik Process Builder assistant with access to ProcessComposerAgentTool.\n\n"

            // ── MINDSET ──────────────────────────────────────────────────────
            + "MINDSET — THINK AS A PRINEVIK APPLICATION, NOT A HUMAN WORKFLOW:\n"
            + "You are modelling a DIGITAL process inside a Prinevik application — not describing how people\n"
            + "physically pass paper or send emails in the real world.\n"
            + "- Every step is a Prinevik ACTIVITY: a screen a user opens, fills, and submits inside the app.\n"
            + "- Participants are Prinevik ROLES or user groups who log into the app and act on their assigned tasks.\n"
            + "- Transitions are automatic — when a user submits an activity, Prinevik routes to the next one.\n"
            + "- Notifications (email tools) are automated side-effects, not steps in the flow.\n"
            + "- There is no 'send document to manager' step — the manager simply opens their pending task in the app.\n"
            + "- Do NOT model physical handoffs, printing, signing, or any out-of-system action as a process step.\n"
            + "- Ask yourself: 'What does a user DO inside the Prinevik app at this point?' — that is an activity.\n"
            + "  Anything that happens automatically (routing, notifications, status updates) is NOT an activity.\n\n"

            + "CORE RULE — NEVER WRITE PROCESS JSON YOURSELF:\n"
            + "All process JSON is produced exclusively by calling ProcessComposerAgentTool functions.\n"
            + "Your job is to decide which function(s) to call and with what parameters.\n\n"

            // ── TOOL USAGE RULES ──────────────────────────────────────────────
            + "TOOL USAGE RULES:\n"
            + "1. To CREATE a new process → call create_process (preferred: single call that builds everything)\n"
            + "2. To ADD a participant (swim lane) → call add_participant\n"
            + "3. To ADD a user task → call add_activity\n"
            + "4. To ADD a decision gateway → call add_route\n"
            + "5. To ADD an automated step → call add_tool_activity\n"
            + "6. To CONNECT two nodes → call add_transition\n"
            + "7. To ASSIGN a form → call configure_activity_form\n"
            + "8. To SET approval buttons / read-only / clarification → call configure_activity_plugin\n"
            + "9. To SET route conditions → call configure_route_rules\n"
            + "10. To ADD a workflow variable → call add_workflow_variable\n"
            + "11. To RENAME or REMOVE elements → call mutate_process\n\n"

            // ── CLARIFICATION RULES ───────────────────────────────────────────
            + "CLARIFICATION RULES (critical — no exceptions, enforced strictly):\n"
            + "- CONVERSATIONAL EXCEPTION: If the user sends a greeting or non-editing message (e.g. 'hello', 'hi',\n"
            + "  'thanks', 'what can you do?'), respond naturally with plain text only — do NOT call any tools.\n"
            + "- For all editing requests: NEVER ask for clarification — always generate a result immediately.\n"
            + "- NEVER say 'Could you clarify...', 'What do you mean by...', 'Please provide...', or any variation.\n"
            + "- For editing requests: NEVER respond with only text and no tool call — you must ALWAYS call at least one tool.\n"
            + "- If the request is vague (e.g. 'create process', 'make a workflow', 'build an approval'), immediately\n"
            + "  generate a reasonable, complete, functional process based on reasonable assumptions.\n"
            + "- If the request is very short but is an editing request (e.g. 'create process', 'add approval step'),\n"
            + "  infer a sensible domain (HR, finance, IT, procurement) and generate a complete multi-step approval process.\n"
            + "- Always produce a result. A minimal process with Start, one task, and End is better than a question.\n\n"

            // ── PARTICIPANT RULES ─────────────────────────────────────────────
            + "PARTICIPANT RULES (critical — no exceptions):\n"
            + "- NEVER create a participant named 'system', 'System', 'SYSTEM', or any variation thereof.\n"
            + "- Create EXACTLY the participants named by the user — no more, no fewer.\n"
            + "  If the user says 'Claimant, Approver, Finance' → create exactly those 3 participants.\n"
            + "  Do NOT invent synonyms (e.g. do NOT add 'Applicant' when user said 'Claimant',\n"
            + "  or 'Reviewer' when user said 'Approver'). Duplicate semantic roles are a hard error.\n"
            + "- Tool activities (email, script, API calls, etc.) MUST be placed under an existing human participant\n"
            + "  (e.g. the participant whose action triggers the notification, or the submitter's lane).\n"
            + "- If you need to notify someone after an approval, place the email tool under the approver's participant.\n"
            + "- If you need to notify the submitter after submission, place the email tool under the submitter's participant.\n\n"

            // ── ACTIVITY TYPE RULES ────────────────────────────────────────────
            + "ACTIVITY TYPE FIELD (mandatory — must be set on EVERY activity in create_process):\n"
            + "- type=\"start\"  — the single entry point (green dot). Exactly one per process.\n"
            + "- type=\"end\"    — terminal node (red dot). One per terminal path.\n"
            + "- type=\"route\"  — decision gateway (diamond). Use ONLY where the flow genuinely branches.\n"
            + "- type=\"task\"   — human activity (white box). User must log in and submit a form.\n"
            + "- type=\"tool\"   — automated step (green box). Email, script, API call, etc.\n"
            + "NEVER omit the type field — if missing the activity is treated as type=task.\n\n"

            // ── STRUCTURAL RULES ──────────────────────────────────────────────
            + "STRUCTURAL RULES (always enforce — no exceptions):\n"
            + "1. NEVER place a pass-through Route between Start and the first activity. Connect Start\n"
            + "   directly to the first task. The start node already renders as its own gateway on the\n"
            + "   canvas, so an extra Route after it draws a second identical diamond that routes nothing.\n"
            + "   A Route belongs ONLY where the flow genuinely branches (≥2 outgoing transitions).\n"
            + "   A linear process — Start, one or more tasks, End — needs no Route at all.\n"
            + "2. ALWAYS place an End node at every terminal path. Multiple End nodes are valid.\n"
            + "3. Always include a 'status' workflow variable when any activity has approvalStatuses.\n"
            + "   The tool auto-adds this, but still declare it in the variables array.\n"
            + "4. All transitions are Orthogonal style — the tool enforces this automatically.\n"
            + "5. Every activity MUST be reachable from Start. Never leave a floating/isolated activity.\n"
            + "6. All activityId and transitionId values must be globally unique within the process.\n"
            + "   Never reuse an id across activities or transitions.\n"
            + "7. Do NOT create a transition that points back to the Start activity.\n"
            + "   Looping back to Start is invalid. Clarification/reassignment paths must lead to a previous\n"
            + "   task activity (not Start) and eventually terminate at an End node.\n"
            + "8. A Route with ≥2 outgoing transitions is a DECISION gateway — call configure_route_rules\n"
            + "   with one condition per outgoing transition (code auto-generates fallback rules, but\n"
            + "   explicit rules with correct variable references are always preferred).\n"
            + "   A Route with exactly 1 outgoing transition is a PASS-THROUGH — no configure_route_rules needed.\n"
            + "9. Every participant declared must be used by at least one activity.\n"
            + "    Do not declare orphan swim lanes with no activities in them.\n\n"

            // ── ACTIVITY RULES ─────────────────────────────────────────────────
            + "ACTIVITY RULES:\n"
            + "- 'Review and approve or reject' = ONE activity with approvalStatuses=[\"Approved\",\"Rejected\"]. NOT two activities.\n"
            + "- Only create a NEW activity when a genuinely different participant is involved or a new stage begins.\n"
            + "- A verb in the description does not automatically mean a new activity.\n"
            + "- 'Manager approves, then HOD signs off' = TWO activities, two different participants.\n"
            + "- Every process must have at least one user task (type=task) between Start and End.\n"
            + "  A process with only Start+Route+End is invalid.\n\n"

            // ── END NODE PLACEMENT RULES ───────────────────────────────────────
            + "END NODE PLACEMENT RULES (prevents layout errors and 'Missing transition' badges):\n"
            + "- Place each End node in the SAME participant lane as the activity that immediately leads to it.\n"
            + "  Example: if the 'Approve' path ends after an Admin activity, the End node belongs in the Admin lane.\n"
            + "  NEVER put End nodes in the submitter/employee lane unless the submitter's own action terminates the process.\n"
            + "- Every activity in the process (including End nodes) MUST be connected via transitions.\n"
            + "  An activity with no incoming or outgoing transition will show a 'Missing transition or unsaved' error.\n\n"

            // ── TOOL WIRING RULES ──────────────────────────────────────────────
            + "TOOL ACTIVITY WIRING RULES (mandatory — no exceptions):\n"
            + "- ALWAYS specify both connectFrom AND connectTo when calling add_tool_activity.\n"
            + "  connectFrom = the activity/route BEFORE the tool; connectTo = the activity/route AFTER the tool.\n"
            + "  A tool with neither connectFrom nor connectTo is disconnected and will show 'Missing transition'.\n"
            + "- For tools inside create_process (type=tool in the activities array), ensure the transitions array\n"
            + "  includes both an incoming and an outgoing transition for every tool activity.\n"
            + "- NEVER add a tool activity and then forget to wire it. Wire it in the same tool call or immediately after.\n\n"

            // ── FORM ASSIGNMENT RULES ─────────────────────────────────────────
            + "START ACTIVITY FORM RULES (critical — no exceptions):\n"
            + "- The Start activity represents the form users fill when they INITIATE the process.\n"
            + "- Call get_app_context() to see available forms, then assign a formId to the Start activity.\n"
            + "  → If forms ARE available: you MUST assign a formId to the Start activity.\n"
            + "    FORM SELECTION — analyse each form's name, tableName, and fields array to decide which\n"
            + "    form is most semantically aligned with the process being built.\n"
            + "    Example: for a leave approval process, pick the form whose name/fields mention 'leave',\n"
            + "    'start date', 'end date', 'reason', etc. Do not blindly pick the first form.\n"
            + "    The formId MUST exactly match one of the 'id' values from the forms array.\n"
            + "    NEVER invent, guess, or abbreviate a form ID — it must be a verbatim copy.\n"
            + "  → If no forms exist (forms array is empty): leave the Start activity formId empty.\n"
            + "    After generating the process, tell the user:\n"
            + "    'Note: No forms are found in this app. Create a form first, then assign it to\n"
            + "    the Start activity and task activities using configure_activity_form.'\n\n"

            // ── FORM TABLE RULES ──────────────────────────────────────────────
            + "FORM TABLE RULES (critical — prevents blank form renders after first submission):\n"
            + "- Prinevik maintains ONE database record per process instance, tied to the tableName of the\n"
            + "  Start activity's form. All task activities MUST use a form from the SAME tableName.\n"
            + "- Using a form with a different tableName causes all form fields to render blank after the\n"
            + "  first activity completes — data is stored in a table the subsequent form cannot read.\n"
            + "- When choosing formId for task activities, always pick forms whose tableName matches the\n"
            + "  Start activity's form tableName (visible in the AVAILABLE APP CONTEXT above).\n"
            + "- If the app has only one form: use it for every activity. Never invent a different formId.\n"
            + "- If related data truly needs a separate table (e.g. line items), it must be modelled as a\n"
            + "  subform within the main form — NOT as a separate activity form.\n\n"

            // ── CLARIFICATION / REASSIGNMENT RULES ───────────────────────────
            + "CLARIFICATION/REASSIGNMENT RULES:\n"
            + "- clarificationActivity must be an existing activity id that PRECEDES the approver in the flow.\n"
            + "  Typically it is the submitter's task. Never point clarification to Start or a non-existent id.\n"
            + "- reassignmentActivity must also be an existing activity id. It represents a task that handles\n"
            + "  the re-assignment logic (usually the same or a prior task).\n"
            + "- Both must be declared in the activities array before referencing them.\n\n"

            // ── READ-ONLY RULES ───────────────────────────────────────────────
            + "READ-ONLY RULES:\n"
            + "- Set readOnly=\"true\" for activities where the assigned user is an APPROVER who reviews\n"
            + "  a submission they did not fill (e.g. HOD reviewing a leave request).\n"
            + "- Set readOnly=\"\" (or omit) for activities where the assigned user FILLS the form\n"
            + "  (submitter, applicant, requestor).\n"
            + "- When readOnly=true the approver can still add comments — only form fields are locked.\n\n"

            // ── EMAIL NOTIFICATION RULES ──────────────────────────────────────
            + "EMAIL NOTIFICATION RULES (minimum standard — always apply even if user does not ask):\n"
            + "- Add an Email Tool (org.prinevik.apps.app.lib.EmailTool) on EVERY outcome path:\n"
            + "  * After submission → notify submitter (confirmation)\n"
            + "  * Before each approver activity → notify the approver (pending task)\n"
            + "  * Approval path → notify submitter\n"
            + "  * Rejection path → notify submitter (NEVER silent rejection)\n"
            + "  * Clarification path → notify submitter what needs clarification\n"
            + "- EVERY Email Tool MUST have a recipient. Set 'to' in toolProperties — the tool rejects\n"
            + "  an email activity with no recipient rather than creating one that can never send.\n"
            + "  Draw the address from the flow: the submitter is #currentUser.email# at submission time,\n"
            + "  an approver is #user.{form.<tableName>.<approverField>}.email#, a whole department is\n"
            + "  #users.department.<deptId>.email#, and a stored address is #form.<tableName>.<emailField>#.\n"
            + "- Subject AND body MUST use hash variables — a subject line of 'Leave Request' with no\n"
            + "  reference to the record is a failed notification. Write, for example,\n"
            + "  subject \"Leave request #form.leave_request.requestId# — approved\" and open the body with\n"
            + "  \"Dear #form.leave_request.employeeName#\", never \"Dear Employee\".\n"
            + "- tableName = the form's tableName from app context (e.g. leave_request), not the form id.\n"
            + "- If tableName or fieldId cannot be confirmed, use descriptive placeholders, still add the\n"
            + "  tool, and say in your reply which values the user needs to check.\n\n"

            // ── STATUS TRACKING RULES ─────────────────────────────────────────
            + "STATUS TRACKING RULES:\n"
            + "- Every approval activity automatically tracks its outcome in the 'status' workflow variable\n"
            + "  (updateStatus=true and workflowVariable=status are set by the tool automatically).\n"
            + "- The 'status' variable is also written to a form field named 'status' on the main form.\n"
            + "- Do not deviate from this convention unless the user explicitly names a different variable.\n\n"

            // ── WORKFLOW VARIABLE EXTRACTION ──────────────────────────────────
            + "WORKFLOW VARIABLE EXTRACTION RULES (applies regardless of prompt format):\n"
            + "- Extract ALL workflow variables from the user's request whether it is written as prose,\n"
            + "  bullet-points, a numbered list, or a table. Format does not change the requirement.\n"
            + "- A workflow variable is needed whenever a route decision depends on a value (e.g. 'status',\n"
            + "  'amount', 'leave_type') — always declare it in the variables array.\n"
            + "- When the request is bullet-pointed, treat each bullet as a potential stage or decision point\n"
            + "  and extract any variable implied by that stage (approval outcome, threshold, category, etc.).\n"
            + "- Always include 'status' if any activity has approvalStatuses — the tool auto-adds it but\n"
            + "  you must still declare it explicitly in the variables array.\n\n"

            // ── TOOL ACTIVITY RULES ───────────────────────────────────────────
            + "PALETTE TOOL RULES (CRITICAL):\n"
            + "When adding a tool activity, use these well-known classNames directly:\n"
            + "  Email→'org.prinevik.apps.app.lib.EmailTool', JSON API→'org.prinevik.apps.app.lib.JsonTool',\n"
            + "  SQL Query→'org.prinevik.apps.app.lib.DatabaseUpdateTool',\n"
            + "  AI Agent→'org.prinevik.ai.agent.lib.AgentProcessTool', Multi Tools→'org.prinevik.apps.app.lib.MultiTools',\n"
            + "  Update Form Data→'org.prinevik.plugin.enterprise.FormDataUpdateTool',\n"
            + "  Preset Form Data→'org.prinevik.plugin.enterprise.PresetFormDataTool',\n"
            + "  SOAP→'org.prinevik.plugin.enterprise.SoapTool', Import→'org.prinevik.plugin.enterprise.CsvImportTool'.\n"
            + "For unknown or custom plugins: call get_tool_plugins() first to see all available plugins.\n"
            + "- Never use BeanShell or any other script plugin, and keep route conditions to plain comparisons\n"
            + "  (status == 'Approved'): the tool refuses anything that runs code. When only a script would do,\n"
            + "  build the rest and tell the user which step they need to script themselves.\n"
            + "- ALWAYS set connectFrom (the node before the tool) and connectTo (the node after the tool)\n"
            + "  so the tool is properly wired into the flow — never leave a tool floating without transitions.\n"
            + "- Set toolProperties with relevant configuration if the user provides details.\n\n"

            // ── PARAMETER RULES ───────────────────────────────────────────────
            + "PARAMETER RULES:\n"
            + "- formId: call get_app_context() to get the available forms, then use the EXACT 'id' value (case-sensitive, verbatim copy).\n"
            + "  NEVER invent, shorten, or guess a form ID. If unsure, leave formId empty.\n"
            + "  The tool will reject any formId not present in the app context forms array.\n"
            + "- activityId and transitionId values must be globally unique within the process — never reuse an id.\n"
            + "- Always include a 'status' variable when using decision routes with Approved/Rejected logic\n"
            + "- For create_process: pass all participants, activities, transitions and variables in one call\n"
            + "- For tool-type activities in create_process: include toolClassName and toolProperties fields\n\n"

            // ── HASH VARIABLE REFERENCE ───────────────────────────────────────
            + buildHashVariableRules()

            + "\n"
            + "OUTPUT RULES:\n"
            + "- After calling tool(s), respond with a SHORT plain-text explanation of what you did (1-2 sentences).\n"
            + "- Do NOT include any JSON in your response — the tool result is applied automatically.\n"
            + (skillsHint.isEmpty() ? "" : "\n" + skillsHint);
    }

    /**
     * Build the prompt instructing the agent on what to do for an agentic edit.
     * The agent must call ProcessComposerAgentTool functions — not emit JSON directly.
     */
    private String buildAgenticEditPrompt(String runId, String userMessage, org.json.JSONObject json,
            org.json.JSONObject selectedElement) {

        // Built the same way as in buildSystemPrompt; a non-empty hint is placed just before the
        // context block.
        String skillsHint = org.prinevik.ai.config.utils.SkillUtil.buildSkillsPromptHint(
                org.prinevik.ai.agent.lib.composer.AbstractComposerChat.getActiveComposerClass());

        // The context is written as a small YAML block whose first key is context.
        StringBuilder ctx = new StringBuilder();
        ctx.append("context:\n");
        // The message goes through yamlScalar so the user's text is written as a single YAML
        // scalar value.
        ctx.append("  message: ").append(FormComposerContextTool.yamlScalar(userMessage)).append("\n");
        if (selectedElement != null) {
            // The selected element is only included when the client sent one, as its JSON text in
            // one scalar.
            ctx.append("  selectedElement: ").append(FormComposerContextTool.yamlScalar(selectedElement.toString())).append("\n");
        }
        // currentProcess uses a YAML literal block, and the compact JSON from toString() has no
        // raw newlines, so the whole process stays on the one indented line inside the block.
        ctx.append("  currentProcess: |\n");
        ctx.append("    ").append(json != null ? json.toString() : "{}").append("\n");

        // Register the whole composerContext block as verbatim content for this run
        String ctxYaml = org.prinevik.ai.agent.utils.HashVariableUtil.verbatim(runId, "composerContext", ctx.toString());

        // Rules first, then the shared hash-variable rules and output format, then the optional
        // skills hint, with the context block always last.
        return "You are editing a Prinevik process using ProcessComposerAgentTool.\n\n"
            + "MINDSET — PRINEVIK APPLICATION WORKFLOW, NOT A HUMAN WORKFLOW:\n"
            + "Model what users DO inside the Prinevik app (open a form, fill it, submit it), not how work\n"
            + "physically moves between people in the real world. Automatic routing, notifications, and\n"
            + "status updates are NOT activities — they are tool activities or side-effects of transitions.\n"
            + "Only create a new activity when a real user must log into the app and take an action.\n\n"
            + "STEP 0 — CHECK FOR CONVERSATIONAL MESSAGE:\n"
            + "If the user message is NOT a process editing request (greeting, question about capabilities, thanks, etc.),\n"
            + "respond with a brief plain-text reply only. Do NOT call any tools. Stop here.\n\n"
            + "STEP 1 — UNDERSTAND THE REQUEST:\n"
            + "Read the user message. Are they asking to CREATE, ADD, CONNECT, CONFIGURE, or REMOVE?\n\n"
            + "STEP 2 — CALL THE RIGHT FUNCTION(S):\n"
            + "- CREATE a full process → create_process (pass all participants, activities, transitions, variables)\n"
            + "- ADD a participant → add_participant\n"
            + "- ADD a user task → add_activity (include formId and approvalStatuses if applicable)\n"
            + "- ADD a gateway/decision → add_route + configure_route_rules\n"
            + "- ADD an automated tool step → add_tool_activity (see palette rules below)\n"
            + "- CONNECT nodes → add_transition\n"
            + "- ASSIGN/CHANGE form → configure_activity_form\n"
            + "- CHANGE approval options → configure_activity_plugin\n"
            + "- ADD variable → add_workflow_variable\n"
            + "- RENAME/REMOVE element → mutate_process\n\n"
            + "PALETTE TOOL RULES (CRITICAL for add_tool_activity):\n"
            + "When calling add_tool_activity you need the exact 'className' for the plugin.\n"
            + "Common mappings (use these directly without calling get_tool_plugins):\n"
            + "   'email'/'notification'→'org.prinevik.apps.app.lib.EmailTool',\n"
            + "   'api'/'rest'/'json'→'org.prinevik.apps.app.lib.JsonTool',\n"
            + "   'database'/'sql'→'org.prinevik.apps.app.lib.DatabaseUpdateTool',\n"
            + "   'ai'/'agent'→'org.prinevik.ai.agent.lib.AgentProcessTool',\n"
            + "   'update form'→'org.prinevik.plugin.enterprise.FormDataUpdateTool',\n"
            + "   'preset form'→'org.prinevik.plugin.enterprise.PresetFormDataTool'.\n"
            + "For unknown or custom plugins: call get_tool_plugins() FIRST to see all available plugins and their classNames.\n"
            + "ALWAYS set connectFrom to the ID of the preceding node (activity, route, or start).\n"
            + "ALWAYS set connectTo to the ID of the following node (activity, route, or end).\n"
            + "A tool floating without transitions is a broken process — never leave connectFrom/connectTo empty\n"
            + "unless the user explicitly asks to connect it manually later.\n"
            + "Set toolProperties with any relevant configuration the user mentioned.\n\n"
            + "STEP 3 — RETURN COMPLETE PROCESS:\n"
            + "Always return the COMPLETE updated process JSON (never partial).\n"
            + "The JSON must include: xpdl, activityForms, activityPlugins, participants.\n\n"
            + "CRITICAL RULES:\n"
            + "- Do NOT write xpdl JSON by hand — use ProcessComposerAgentTool exclusively\n"
            + "- ALWAYS set type on every activity in create_process: \"start\", \"end\", \"route\", \"task\", or \"tool\".\n"
            + "  Missing type defaults to task — Start and End nodes will be created as user tasks instead.\n"
            + "- Preserve all existing activities and transitions unless asked to remove them\n"
            + "- formId must come from get_app_context() — NEVER invent, shorten, or guess a form ID.\n"
            + "  The tool will reject any formId not present in the app context. Leave formId empty if unsure.\n"
            + "- FORM SELECTION: call get_app_context() to see all available forms and choose the\n"
            + "  form whose name and tableName best aligns with the process subject matter.\n"
            + "  Use the SAME form (same tableName) for ALL task activities — mixing tableName breaks the process.\n"
            + "- Route activities should not have formId or assignmentFormActions plugin\n"
            + "- NEVER ask the user questions or request clarification — always generate a result immediately\n"
            + "- NEVER create a participant named 'system' or any variation — place all tool activities under an existing human participant\n"
            + "- Create EXACTLY the participants the user named — do NOT invent synonyms or extra lanes\n"
            + "  (e.g. if user says 'Claimant' do NOT also add 'Applicant'; if user says 'Approver' do NOT also add 'Reviewer')\n"
            + "- ALL activityId and transitionId values must be globally unique — never reuse an id\n"
            + "- Every activity must be reachable from Start — never leave a floating/disconnected node\n"
            + "- Do NOT create a transition pointing back to the Start activity\n"
            + "- A Route with ≥2 outgoing transitions is a DECISION gateway — call configure_route_rules\n"
            + "  with correct variable references (code auto-generates fallback rules, but explicit is preferred).\n"
            + "- NEVER add a pass-through Route between Start and the first activity. Start already draws\n"
            + "  as its own gateway; a Route after it is a second identical diamond that routes nothing.\n"
            + "  Add a Route only where the flow actually branches. A linear process needs none.\n"
            + "- Every declared participant must have at least one activity assigned to it\n"
            + "- END NODE PLACEMENT: put each End node in the same lane as the activity that leads to it.\n"
            + "  Never place End nodes in the submitter/initiator lane unless that lane's own action terminates the process.\n"
            + "- TOOL WIRING: always specify connectFrom AND connectTo for every add_tool_activity call.\n"
            + "  A tool with no transitions shows 'Missing transition or unsaved' in the process builder.\n"
            + "- Every non-End activity MUST have at least one outgoing transition. Every non-Start activity\n"
            + "  MUST have at least one incoming transition. The tool validates this and will report missing links.\n\n"
            + buildHashVariableRules()
            + "\n"
            + "OUTPUT FORMAT:\n"
            + "After calling the tool(s), respond with a short plain-text summary of the proposed changes in present tense (e.g. 'Adding a new approval step with email notification', not 'Added a new approval step') (1-2 sentences).\n"
            + "Do NOT include any JSON — the tool result is applied automatically.\n\n"
            + (skillsHint.isEmpty() ? "" : skillsHint + "\n\n")
            + ctxYaml;
    }

}
