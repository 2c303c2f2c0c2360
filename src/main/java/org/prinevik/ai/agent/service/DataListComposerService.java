/*
 * Runs an LLM agent that edits a datalist definition for a websocket client and reports the
 * outcome as a stream of JSON events. handleInitMessage prepares the session and aborts any run
 * the session still records. handleAgenticEditMessage checks the request and submits
 * executeHeadless to the executor, relaying each event back to the socket. runHeadless assembles
 * the LLM settings, the prompts (system, images, history, task) and three tools, and seeds static
 * holders on the tool classes with the current datalist and the app's forms from
 * getAppDatalistDefinitions. After the agent runs, it turns either the tool's stored result or the
 * parsed reply text into one final event, and its finally block clears every holder and temp file.
 */
package org.prinevik.ai.agent.service;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.core.AgentFactory;
import org.prinevik.ai.agent.lib.ComposerOrchestratorTool;
import org.prinevik.ai.agent.lib.DatalistComposerAgentTool;
import org.prinevik.ai.agent.lib.FormComposerContextTool;
import org.prinevik.ai.agent.lib.UiComposerToolBase;
import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.lib.composer.DatalistComposerChat;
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
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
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
 * Keeps no per-request fields, only the injected agent and executor; everything for a single edit
 * lives in local variables and in the tool-class holders that runHeadless fills and clears.
 */
public class DataListComposerService {

    /**
     * Runs every edit and publishes trace payloads keyed by run id; runHeadless subscribes to
     * those traces for the length of one run and unsubscribes in its finally block.
     */
    private final SystemAgentAbstract datalistBuilderAgent;
    /**
     * Edits are submitted here so that handleAgenticEditMessage returns as soon as the task is
     * queued instead of blocking the websocket handler for the whole agent run.
     */
    private final ExecutorService executorService;

    public DataListComposerService(SystemAgentAbstract datalistBuilderAgent, ExecutorService executorService) {
        this.datalistBuilderAgent = datalistBuilderAgent;
        this.executorService = executorService;
    }

    /**
     * Resets a session for a new or resumed conversation: it aborts any earlier run, records the
     * user and session ids, and then sends a status message and, for fresh connections only, a
     * welcome message.
     */
    public void handleInitMessage(Session session, JSONObject message) {
        // This id is put on the session by the run_started relay in handleAgenticEditMessage, so a
        // leftover value means a run started on this connection may still be going when the client
        // sends a new init.
        String staleRunId = (String) session.getUserProperties().get("agentRunId");
        if (staleRunId != null) {
            // An abort that fails is ignored so that a stale run can never stop the session from
            // initialising; the id is removed either way.
            try { DbHelper.requestAbort(staleRunId); } catch (Exception ignored) {}
            session.getUserProperties().remove("agentRunId");
        }
        try {
            String userId = WorkflowUtil.getCurrentUsername();
            String sessionId = message.optString("sessionId");

            LogUtil.debug(getClass().getName(), "Initializing datalist designer chat for user: " + userId + ", session: " + sessionId);

            // Both values are stored in the session's user properties so they remain available to
            // later messages on the same connection.
            session.getUserProperties().put("userId", userId);
            session.getUserProperties().put("sessionId", sessionId);

            // The service check comes before the status message, so a client with no AI service
            // configured receives only the error code and never the initialized status or the
            // welcome text.
            if (!CredentialUtil.hasActiveAiService()) {
                WebsocketUtil.sendErrorMessage(this, session,
                    AppPluginUtil.getMessage("agentComposer.common.error.noAiServices",
                                            DatalistComposerChat.class.getName(), "agent/messages/agentComposer"),
                    "AI_SERVICES_NOT_CONFIGURED");
                return;
            }

            JSONObject response = new JSONObject();
            response.put("type", "status");
            response.put("message", AppPluginUtil.getMessage("agentComposer.datalist.status.initialized",
                                                              DatalistComposerChat.class.getName(), "agent/messages/agentComposer"));
            // The status message goes out on fresh and reconnecting sessions alike; only the
            // welcome message below depends on the reconnect flag.
            WebsocketUtil.sendMessage(this, session, response.toString());

            // Only send the welcome message on a fresh connection, not on a reconnect.
            boolean isReconnect = message.optBoolean("reconnect", false);
            if (!isReconnect) {
                JSONObject welcomeResponse = AbstractComposerChat.createWelcomeMessage(AppPluginUtil.getMessage("agentComposer.datalist.welcome", DatalistComposerChat.class.getName(), "agent/messages/agentComposer"));
                WebsocketUtil.sendMessage(this, session, welcomeResponse.toString());
            }

        } catch (Exception e) {
            // Any failure during init is logged and reported to the client as a generic init error
            // rather than being thrown back to the websocket container.
            LogUtil.error(getClass().getName(), e, "Error handling init message");
            WebsocketUtil.sendErrorMessage(this, session, AppPluginUtil.getMessage("agentComposer.common.error.initFailed", DatalistComposerChat.class.getName(), "agent/messages/agentComposer"));
        }
    }

    /**
     * Only the presence of a "json" object is checked here; the message text, images and history
     * are read later by runHeadless on the executor thread.
     */
    public void handleAgenticEditMessage(Session session, JSONObject incoming) {
        if (incoming.optJSONObject("json") == null) {
            WebsocketUtil.sendErrorMessage(this, session, AppPluginUtil.getMessage("agentComposer.datalist.error.noData", DatalistComposerChat.class.getName(), "agent/messages/agentComposer"));
            return;
        }
        // The client gets this text straight away, before the task is even queued, so it can show
        // progress while the run waits for a worker.
        WebsocketUtil.sendAgenticTextDelta(this, session, "Working on your request...\n");
        // The composer class is resolved on the calling thread and passed to withComposerContext,
        // which wraps the task; buildSystemPrompt and buildAgenticEditPrompt read the active
        // composer class while they run on the worker.
        final String composerClass = AbstractComposerChat.getActiveComposerClass(DatalistComposerChat.class);
        // The headless engine streams through this sink; its events are relayed onto the websocket session.
        incoming.put("username", WorkflowUtil.getCurrentUsername());
        incoming.put("fullName", WorkflowUtil.getCurrentUserFullName());
        // The lambda is the event sink: each event from the headless run is mapped to the matching
        // WebsocketUtil call, so the relay reflects the exact order in which runHeadless emits
        // events.
        executorService.submit(AbstractComposerChat.withComposerContext(composerClass, () -> executeHeadless(incoming, payload -> {
            String type = payload.optString("type");
            if ("run_started".equals(type)) {
                // The run id is recorded only while the socket is open; a later init on this
                // session reads it to abort this run.
                if (session.isOpen()) session.getUserProperties().put("agentRunId", payload.optString("runId"));
            } else if ("agentic_trace".equals(type)) {
                // Trace events are passed through unchanged, including the runId and the nested
                // trace payload.
                WebsocketUtil.sendMessage(this, session, payload.toString());
            } else if ("agentic_partial_update".equals(type)) {
                // Partial updates carry the current datalist state after each successful tool call
                // and are forwarded unchanged so the client can redraw progressively.
                WebsocketUtil.sendMessage(this, session, payload.toString());
            } else if ("agentic_complete".equals(type)) {
                // "changed" defaults to true. Of the completions built in runHeadless, only the
                // conversational ones set it, to false.
                boolean changed = payload.optBoolean("changed", true);
                // A completion without a "changed" key is sent as changed=true, so completions
                // that carry a datalist are treated by the client as edits.
                WebsocketUtil.sendAgenticComplete(this, session, payload.optString("message"), payload.optJSONObject("json"), changed);
            } else if ("agentic_aborted".equals(type)) {
                // An abort carries no message; the client only learns that the run was stopped.
                WebsocketUtil.sendAgenticAborted(this, session);
            } else if ("agentic_error".equals(type)) {
                WebsocketUtil.sendAgenticError(this, session, payload.optString("message"));
            } else {
                // Unknown event type — forward as-is.
                WebsocketUtil.sendMessage(this, session, payload.toString());
            }
        })));
    }

    /**
     * Headless agentic datalist-edit driver. The resolved definition is returned on the
     * agentic_complete event's {@code json}; nothing is saved here.
     *
     * Contract per event: run_started(runId); agentic_trace; agentic_partial_update(json); then one of
     * agentic_complete(message, json, changed) | agentic_aborted | agentic_error.
     */
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Wrap the sink with the composer plugin policy guard.
        runHeadless(incoming, ComposerPluginPolicy.guardResults(incoming.optJSONObject("json"), eventSink));
    }

    /** Core streaming run; {@link #executeHeadless} wraps its sink with the plugin policy guard. */
    private void runHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // The plugin manager is needed to create the LLM, every prompt and every tool, and later
        // to check that plugin classes in the result are installed.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        String userMessage = incoming.optString("message");
        // For an orchestrated request the saved definition replaces the incoming one whenever the
        // incoming json has an id and the load succeeds; in every other case the client's json is
        // edited as sent.
        JSONObject json = incoming.optBoolean("orchestrated", false)
                ? loadSavedDatalist(incoming.optJSONObject("json"), incoming.optString("appId"), incoming.optString("appVersion"))
                : incoming.optJSONObject("json");
        JSONObject selectedElement = incoming.optJSONObject("selectedElement");
        String appId = incoming.optString("appId");
        String appVersion = incoming.optString("appVersion");
        String selectedAiService = incoming.optString("selectedAiService");
        boolean hasImage = incoming.optBoolean("hasImage", false);
        JSONArray images = incoming.optJSONArray("images");
        String imageBase64 = incoming.optString("imageBase64");
        String imageFileName = incoming.optString("imageFileName");
        // answeredTurns filters the raw history before it is turned into prompts further down.
        JSONArray history = ComposerHistoryUtil.answeredTurns(incoming.optJSONArray("history"));
        JSONObject incomingFormJson = incoming.optJSONObject("formJson");

        // With no datalist there is no run: an error event is emitted without a run_started event,
        // and no run id, subscription or temp file is created.
        if (json == null) {
            JSONObject err = new JSONObject();
            err.put("type", "agentic_error");
            err.put("message", AppPluginUtil.getMessage("agentComposer.datalist.error.noData", DatalistComposerChat.class.getName(), "agent/messages/agentComposer"));
            eventSink.accept(err);
            return;
        }

        // These are declared before the try so that the finally block can unsubscribe the
        // listener, clear the run context and delete temp files even when setup fails halfway.
        UUID traceListenerId = null;
        String runId = null;
        List<File> tempFiles = new ArrayList<>();
        try {
            // A fresh id per call; it keys the user context, the trace subscription, the abort
            // check and the verbatim wrapping of the user context in the task prompt.
            runId = "RUN-" + UUID.randomUUID();
            // The user is recorded against this run id so code running during the agent run can
            // look it up; AgentExecutionContext.clearRun in the finally block removes it.
            AgentExecutionContext.putUser(runId, incoming.optString("username", WorkflowUtil.getCurrentUsername()),
                                              incoming.optString("fullName", WorkflowUtil.getCurrentUserFullName()));
            JSONObject runStarted = new JSONObject();
            runStarted.put("type", "run_started");
            runStarted.put("runId", runId);
            // run_started is always the first event of a real run and is sent before the trace
            // subscription, so the caller can abort the run even while setup is still in progress.
            eventSink.accept(runStarted);

            // Progressive-render trace stream: forward each trace to the caller, and after a
            // successful tool call push a partial update with the current datalist state.
            final String finalRunId = runId;
            // The agent delivers trace payloads as strings; each one is parsed, wrapped with the
            // run id and forwarded as an agentic_trace event.
            traceListenerId = datalistBuilderAgent.subscribe(runId, payload -> {
                try {
                    JSONObject tracePayload = new JSONObject(payload);
                    JSONObject out = new JSONObject();
                    out.put("type", "agentic_trace");
                    out.put("runId", finalRunId);
                    out.put("payload", tracePayload);
                    eventSink.accept(out);
                    // Only a successful tool trace can change the datalist, so only those traces
                    // trigger a partial update; failed tool calls and non-tool traces are
                    // forwarded as traces alone.
                    if ("Tool".equals(tracePayload.optString("type"))
                            && "SUCCESS".equals(tracePayload.optString("status"))) {
                        // RESULT_HOLDER holds whatever the composer tool last stored, which is
                        // null until the first tool call writes a result, so early traces produce
                        // no partial update.
                        JSONObject currentState = DatalistComposerAgentTool.RESULT_HOLDER.get();
                        if (currentState != null) {
                            JSONObject partial = new JSONObject();
                            partial.put("type", "agentic_partial_update");
                            // sanitizeDatalistJson works on the object in place, so the id and
                            // name defaults it adds also appear in the state the tool keeps.
                            partial.put("json", sanitizeDatalistJson(currentState));
                            // The step label falls back from personalizedName to label to the
                            // literal "step"; for example, a trace with only label "Add columns"
                            // yields step "Add columns".
                            partial.put("step", tracePayload.optString("personalizedName",
                                                tracePayload.optString("label", "step")));
                            eventSink.accept(partial);
                        }
                    }
                } catch (Exception e) {
                    // A trace that cannot be parsed or forwarded is logged and dropped; the
                    // exception does not reach the agent, so the run itself continues.
                    LogUtil.error(getClass().getName(), e, "Failed to forward agent trace");
                }
            });

            // Use the selected AI service if provided, otherwise fall back to the active one
            LLMConfig llmConfig = LLMConfigFactory.createByServiceOrActive(selectedAiService);
            String providerName = llmConfig.getProviderName();
            // A non-empty custom endpoint takes precedence; for example, an empty custom URL
            // leaves apiUrl set to the provider's standard API endpoint.
            String apiUrl = llmConfig.getCustomEndpointUrl().isEmpty()
                ? llmConfig.getApiEndpoint()
                : llmConfig.getCustomEndpointUrl();

            Map<String, Object> llmProperties = new HashMap<>();
            llmProperties.put("apiKey", llmConfig.getApiKey());
            llmProperties.put("model", llmConfig.getModelName());
            llmProperties.put("apiUrl", apiUrl);
            // The additional settings are merged after the three base keys, so they can override
            // apiKey, model or apiUrl.
            if (llmConfig.getAdditionalConfig() != null) {
                llmProperties.putAll(llmConfig.getAdditionalConfig());
            }
            // Written last, so the token limit is always "16000" whatever the additional settings
            // contain.
            llmProperties.put("maxTokens", "16000");

            AgentLLMAbstract llm = AgentFactory.createLLM(pluginManager, providerName, llmProperties);

            // The backstory carries the full rule set from buildSystemPrompt; the per-turn steps
            // and context go into the task prompt instead.
            AgentPromptAbstract systemPrompt = (AgentPromptAbstract) AgentFactory.create(
                pluginManager,
                AgentComponent.PersonaAgentPrompt,
                Map.of(
                    "role", "Prinevik Datalist Builder Assistant",
                    "backstory", buildSystemPrompt()
                )
            );

            List<AgentPromptAbstract> agentPrompts = new ArrayList<>();
            agentPrompts.add(systemPrompt);

            // The task text is built first because any image instructions are prepended to it once
            // the images have been processed.
            String taskPromptText = buildAgenticEditPrompt(runId, userMessage, json, selectedElement);

            // Handle images - create FileAgentPrompt for each image
            List<AgentPromptAbstract> imagePrompts = new ArrayList<>();
            // The images array takes precedence over the single imageBase64 field; if hasImage is
            // true and neither is supplied, no image prompt is created but the "User request" line
            // is still prepended.
            if (hasImage) {
                StringBuilder imageContext = new StringBuilder("\n\n");

                if (images != null && !images.isEmpty()) {
                    // Multiple images
                    int count = images.length();
                    imageContext.append("[").append(count).append(" IMAGE(S) PROVIDED]\n")
                        .append("The user has uploaded ").append(count).append(" image(s). Analyse each image meticulously and ")
                        .append("REPLICATE THE  datalist design or layout visible. reproduce every column while crosschecking the forms structure.\n\n");

                    for (int i = 0; i < count; i++) {
                        JSONObject imgObj = images.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, but numbering uses the
                        // array index, so the next valid image keeps its original position, for
                        // example "Image 3".
                        if (imgObj != null) {
                            String imgBase64 = imgObj.optString("base64");
                            // A missing file name becomes image1.jpg, image2.jpg and so on, based
                            // on the array position.
                            String imgFileName = imgObj.optString("fileName", "image" + (i + 1) + ".jpg");
                            imageContext.append("Image ").append(i + 1).append(" (").append(imgFileName).append(")\n");

                            // Try to create a temp file, fall back to base64
                            try {
                                // Each temp file is recorded before its prompt is created, so the
                                // finally block deletes it even if creating the prompt throws.
                                File tempFile = ImageUtils.writeTempImageFile(imgBase64, imgFileName);
                                tempFiles.add(tempFile);

                                AgentPromptAbstract fileAgentPrompt = (AgentPromptAbstract) AgentFactory.create(
                                    pluginManager,
                                    AgentComponent.FileAgentPrompt,
                                    Map.of(
                                        "source", "system",
                                        "fileType", "IMAGE",
                                        "filePath", tempFile.getAbsolutePath(),
                                        "purpose",  "Image " + (i + 1) + " (" + imgFileName + ")",
                                        "msgRole",  "USER",
                                        "appResorce", "",
                                        "formDefId",  "",
                                        "fieldId",    "",
                                        "url",        ""
                                    )
                                );

                                imagePrompts.add(fileAgentPrompt);
                            } catch (SecurityException e) {
                                // Fallback: pass the image as base64 instead of a file path
                                LogUtil.warn(getClass().getName(), "Cannot create temp file in cloud environment, using base64 fallback: " + e.getMessage());

                                AgentPromptAbstract fileAgentPrompt = (AgentPromptAbstract) AgentFactory.create(
                                    pluginManager,
                                    AgentComponent.FileAgentPrompt,
                                    Map.of(
                                        "source", "system",
                                        "fileType", "IMAGE",
                                        "filePath", "base64:" + imgBase64,
                                        "purpose", "Image " + (i + 1) + " (" + imgFileName + ")",
                                        "msgRole", "USER",
                                        "appResorce", "",
                                        "formDefId", "",
                                        "fieldId", "",
                                        "url", ""
                                    )
                                );

                                imagePrompts.add(fileAgentPrompt);
                            }
                        }
                    }
                } else if (imageBase64 != null && !imageBase64.isEmpty()) {
                    // Single image
                    String imgFileName = (imageFileName != null && !imageFileName.isEmpty()) ? imageFileName : "image.jpg";
                    imageContext.append("[IMAGE PROVIDED: ").append(imgFileName).append("]\n")
                        .append("The user has uploaded an image. Analyse it meticulously and ")
                        .append("REPLICATE THE EXACT datalist design or layout visible. reproduce every column while crosschecking the forms structure.\n\n");

                    // Try to create a temp file, fall back to base64
                    try {
                        // Same temp-file handling as the multi-image branch: the file is tracked
                        // for deletion and the prompt points at its absolute path.
                        File tempFile = ImageUtils.writeTempImageFile(imageBase64, imgFileName);
                        tempFiles.add(tempFile);

                        AgentPromptAbstract fileAgentPrompt = (AgentPromptAbstract) AgentFactory.create(
                            pluginManager,
                            AgentComponent.FileAgentPrompt,
                            Map.of(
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
                        );

                        imagePrompts.add(fileAgentPrompt);
                    } catch (SecurityException e) {
                        // Fallback: pass the image as base64 instead of a file path
                        LogUtil.warn(getClass().getName(), "Cannot create temp file in cloud environment, using base64 fallback: " + e.getMessage());

                        AgentPromptAbstract fileAgentPrompt = (AgentPromptAbstract) AgentFactory.create(
                            pluginManager,
                            AgentComponent.FileAgentPrompt,
                            Map.of(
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
                        );

                        imagePrompts.add(fileAgentPrompt);
                    }
                }

                // An empty message is replaced by a default request, so an upload with no text
                // still asks for a datalist built from the images.
                imageContext.append("User request: ").append(userMessage.isEmpty() ? "Create a datalist based on the uploaded image(s)." : userMessage);
                // The image instructions come before the task text, so the model reads the upload
                // context before the workflow steps and the YAML context.
                taskPromptText = imageContext + "\n\n" + taskPromptText;
            }

            // The task prompt is a USER message; it is added last to taskPrompts, so it is the
            // newest turn the model sees.
            AgentPromptAbstract taskPrompt = (AgentPromptAbstract) AgentFactory.create(
                pluginManager,
                AgentComponent.TextPromptAgentPrompt,
                Map.of(
                    "msgRole", "USER",
                    "prompt", taskPromptText
                )
            );

            // Image prompts first, then conversation history (as USER/ASSISTANT prompts),
            // then the current turn's task prompt.
            List<AgentPromptAbstract> taskPrompts = new ArrayList<>(imagePrompts);
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    JSONObject turn = history.optJSONObject(i);
                    // Null turns and turns with empty content are skipped, and any role other than
                    // "user" or "assistant" is silently dropped.
                    if (turn == null) continue;
                    String role = turn.optString("role", "");
                    String content = turn.optString("content", "");
                    if (content.isEmpty()) continue;
                    if ("user".equals(role)) {
                        taskPrompts.add((AgentPromptAbstract) AgentFactory.create(
                            pluginManager,
                            AgentComponent.TextPromptAgentPrompt,
                            Map.of("msgRole", "USER", "prompt", content)
                        ));
                    } else if ("assistant".equals(role)) {
                        taskPrompts.add((AgentPromptAbstract) AgentFactory.create(
                            pluginManager,
                            AgentComponent.TextPromptAgentPrompt,
                            Map.of("msgRole", "ASSISTANT", "prompt", content)
                        ));
                    }
                }
            }
            taskPrompts.add(taskPrompt);

            // All settings are passed as strings; the tool's own code interprets values such as
            // "7" for maxColumns and "true" for includeDateCreated.
            AgentToolAbstract datalistComposerTool = (AgentToolAbstract) AgentFactory.create(
                pluginManager,
                AgentComponent.DatalistComposerAgentTool,
                Map.ofEntries(
                    Map.entry("maxColumns", "7"),
                    Map.entry("includeDateCreated", "true"),
                    Map.entry("excludeTextAreaFields", "true"),
                    Map.entry("enableFullTextSearch", "true"),
                    Map.entry("enableDateRangeFilter", "true"),
                    Map.entry("defaultTemplateType", "table"),
                    Map.entry("formatters", "enabled"),
                    Map.entry("filters", "enabled"),
                    Map.entry("joins", "enabled"),
                    Map.entry("actions", "enabled"),
                    Map.entry("visibility", "enabled"),
                    Map.entry("templates", "enabled"),
                    Map.entry("visibilityRules", "enabled"),
                    Map.entry("templateType", "table"),
                    Map.entry("templateConfig", "enabled"),
                    Map.entry("actionConfig", "enabled"),
                    Map.entry("joinConfig", "enabled"),
                    Map.entry("filterConfig", "enabled"),
                    Map.entry("formatterConfig", "enabled"),
                    Map.entry("columnTypes", "enabled"),
                    Map.entry("excludeFields", "enabled"),
                    Map.entry("keyColumns", "enabled"),
                    Map.entry("formId", "enabled"),
                    Map.entry("datalistName", "enabled"),
                    Map.entry("description", "enabled")
                )
            );

            // Seed the current datalist definition and app coordinates on the tool.
            datalistComposerTool.setProperty("currentDatalist", json.toString());
            datalistComposerTool.setProperty("appId", appId);
            datalistComposerTool.setProperty("appVersion", appVersion);

            // Seed the form id and field ids from the incoming form JSON, when both are present.
            if (incomingFormJson != null && !incomingFormJson.isEmpty()) {
                String preFormId = extractFormIdFromJson(incomingFormJson);
                Set<String> preFieldIds = extractFieldIdsFromFormJson(incomingFormJson);
                if (!preFormId.isEmpty() && !preFieldIds.isEmpty()) {
                    datalistComposerTool.setProperty("precomputedFormId", preFormId);
                    // Field ids are joined with commas in the order they were walked, for example
                    // "name,email,status".
                    datalistComposerTool.setProperty("precomputedFieldIds", String.join(",", preFieldIds));
                    LogUtil.debug(getClass().getName(), "Seeded precomputed fields for formId=" + preFormId + ": " + preFieldIds);
                }
            }

            // Inject available forms and datalists for the tool to validate formId against
            JSONObject fullCtx = getAppDatalistDefinitions(appId, appVersion);
            DatalistComposerAgentTool.APP_CONTEXT.set(fullCtx);
            LogUtil.debug(getClass().getName(), "[DatalistCtx] APP_CONTEXT forms=" + fullCtx.optJSONArray("forms"));

            // A second, richer context for UiComposerToolBase is set only when AppContextBuilder
            // judges it usable; otherwise the run proceeds without it and the reason is logged.
            JSONObject appContext = AppContextBuilder.build(appId, appVersion, true);
            if (AppContextBuilder.isUsable(appContext)) {
                UiComposerToolBase.APP_CONTEXT.set(appContext);
                LogUtil.info(getClass().getName(),
                        "Datalist composer app context: " + AppContextBuilder.describe(appContext));
            } else {
                LogUtil.warn(getClass().getName(), "Datalist composer running without app context — "
                        + AppContextBuilder.describe(appContext)
                        + ". Form and column references will be guessed rather than resolved.");
            }

            // Register the saved datalist being edited
            if (json.has("id") && !json.optString("id", "").isEmpty()) {
                DatalistComposerAgentTool.CURRENT_DATALIST.set(json);
            }

            AgentToolAbstract skillTool = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.SkillComposerTool, Map.of());
            AgentToolAbstract appContextTool = (AgentToolAbstract) AgentFactory.create(pluginManager, AgentComponent.AppContextTool, Map.of());
            // The composer tool carries the seeded state; the skill and app-context tools are
            // created with no settings.
            List<AgentToolAbstract> tools = List.of(datalistComposerTool, skillTool, appContextTool);
            SystemAgentRequest req = new SystemAgentRequest(llm, agentPrompts, taskPrompts, tools, List.of(), false);
            req.setRunId(runId);
            // The call blocks until the agent finishes; all intermediate output has already left
            // through the trace listener by the time it returns.
            Response agentResponse = datalistBuilderAgent.run(req, new HashMap<>());

            // The abort flag is checked before the result is read, so an aborted run reports
            // agentic_aborted even if the tool had already stored a datalist.
            if (DbHelper.isRunAborted(runId)) {
                JSONObject aborted = new JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }

            // The result is read before the holders are cleared; later steps work only from this
            // local copy.
            JSONObject capturedResult = DatalistComposerAgentTool.RESULT_HOLDER.get();
            DatalistComposerAgentTool.RESULT_HOLDER.remove();
            DatalistComposerAgentTool.CURRENT_DATALIST.remove();
            DatalistComposerAgentTool.APP_CONTEXT.remove();
            String content = agentResponse != null && agentResponse.getContent() != null
                ? agentResponse.getContent().trim() : "";

            // A tool result always wins over the reply text: the text becomes only the message,
            // and "Datalist created successfully." is used when the reply is blank.
            if (capturedResult != null) {
                String finalMessage = content.isEmpty()
                    ? "Datalist created successfully."
                    : content;
                JSONObject sanitized = sanitizeDatalistJson(capturedResult);
                // Both notices are appended to the message and may be empty;
                // ensureInstalledPlugins can also change plugin entries in the sanitized list
                // before it is sent.
                finalMessage += HashVariableUtil.buildUnknownPrefixNotice(sanitized.toString());
                finalMessage += ensureInstalledPlugins(sanitized, pluginManager);
                JSONObject complete = new JSONObject();
                complete.put("type", "agentic_complete");
                complete.put("message", finalMessage);
                complete.put("json", sanitized);
                eventSink.accept(complete);
                return;
            }

            // With no stored result and no text there is nothing to report, so the run ends as an
            // error.
            if (content.isEmpty()) {
                JSONObject err = new JSONObject();
                err.put("type", "agentic_error");
                err.put("message", AppPluginUtil.getMessage("agentComposer.common.error.emptyResponse",
                        DatalistComposerChat.class.getName(), "agent/messages/agentComposer"));
                eventSink.accept(err);
                return;
            }

            // No RESULT_HOLDER; accept what the LLM wrote back if parseable.
            JSONObject parsed;
            // The reply is first parsed as a plain JSON object; if that fails, JsonUtil tries to
            // pull JSON out of the surrounding text, and a reply with no extractable object is
            // treated as a plain conversational answer.
            try { parsed = new JSONObject(content); }
            catch (Exception e) {
                Object parsedResult = JsonUtil.returnJsonFromText(content);
                if (!(parsedResult instanceof Map)) {
                    JSONObject conversational = new JSONObject();
                    conversational.put("type", "agentic_complete");
                    conversational.put("message", content);
                    conversational.put("changed", false);
                    eventSink.accept(conversational);
                    return;
                }
                // Only a Map result reaches this point, since anything else returned just above.
                Map<String,Object> map = (Map<String,Object>) parsedResult;
                parsed = new JSONObject(map);
            }

            String parsedMessage = parsed.optString("message", "");
            JSONObject updatedDatalist = parsed.optJSONObject("json");
            // A JSON reply with a message and no "json" object is a conversational answer, as the
            // system prompt asks for; without either it is reported as an error.
            if (updatedDatalist == null && !parsedMessage.isEmpty()) {
                JSONObject conversational = new JSONObject();
                conversational.put("type", "agentic_complete");
                conversational.put("message", parsedMessage);
                conversational.put("changed", false);
                eventSink.accept(conversational);
                return;
            }
            // A JSON reply with neither a message nor a "json" object, for example {}, is reported
            // as a missing-datalist error.
            if (updatedDatalist == null) {
                JSONObject err = new JSONObject();
                err.put("type", "agentic_error");
                err.put("message", AppPluginUtil.getMessage("agentComposer.datalist.error.missingDatalist", DatalistComposerChat.class.getName(), "agent/messages/agentComposer"));
                eventSink.accept(err);
                return;
            }
            // Normalize the fallback-path datalist
            JSONObject parsedList = sanitizeDatalistJson(updatedDatalist);
            JSONObject complete = new JSONObject();
            complete.put("type", "agentic_complete");
            // The message may be empty here; the plugin notice, if any, starts with a blank line.
            complete.put("message", parsedMessage + ensureInstalledPlugins(parsedList, pluginManager));
            complete.put("json", parsedList);
            eventSink.accept(complete);

        } catch (Exception ex) {
            // A failure caused by aborting the run is reported as an abort, not as an error.
            if (runId != null && DbHelper.isRunAborted(runId)) {
                JSONObject aborted = new JSONObject();
                aborted.put("type", "agentic_aborted");
                eventSink.accept(aborted);
                return;
            }
            LogUtil.error(getClass().getName(), ex, "Runtime agentic edit failed");
            // The exception is turned into a localized, user-facing message; the full stack trace
            // appears only in the log.
            String friendly = ComposerErrorUtil.toUserFriendlyMessage(ex, DatalistComposerChat.class.getName(), "agent/messages/agentComposer");
            // If a tool call stored a datalist before the failure, it is still sent as a
            // completion with the error text and a partial-applied notice; the holder is empty if
            // the failure came after it was cleared above.
            JSONObject partial = DatalistComposerAgentTool.RESULT_HOLDER.get();
            if (partial != null) {
                JSONObject partialComplete = new JSONObject();
                partialComplete.put("type", "agentic_complete");
                JSONObject partialList = sanitizeDatalistJson(partial);
                partialComplete.put("message", friendly + " " + AppPluginUtil.getMessage("agentComposer.common.error.partialApplied", DatalistComposerChat.class.getName(), "agent/messages/agentComposer") + ensureInstalledPlugins(partialList, pluginManager));
                partialComplete.put("json", partialList);
                eventSink.accept(partialComplete);
                return;
            }
            // With no partial result the caller receives only the friendly error message.
            JSONObject err = new JSONObject();
            err.put("type", "agentic_error");
            err.put("message", friendly);
            eventSink.accept(err);
        } finally {
            // Every holder is cleared whatever the outcome, including PALETTE_ELEMENTS, which this
            // method never sets.
            DatalistComposerAgentTool.APP_CONTEXT.remove();
            UiComposerToolBase.APP_CONTEXT.remove();
            DatalistComposerAgentTool.PALETTE_ELEMENTS.remove();
            DatalistComposerAgentTool.CURRENT_DATALIST.remove();
            DatalistComposerAgentTool.RESULT_HOLDER.remove();
            if (runId != null) {
                // Removes the user recorded for this run id at the start of the run.
                AgentExecutionContext.clearRun(runId);
            }
            for (File f : tempFiles) {
                // The result of each delete is ignored, and a failure to delete one file does not
                // stop the others from being tried.
                try { f.delete(); } catch (Exception ignored) {}
            }
            try {
                // The listener is removed last, so traces emitted while the final event is being
                // built still reach the caller.
                if (traceListenerId != null && runId != null) {
                    datalistBuilderAgent.unsubscribe(runId, traceListenerId);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Load a saved datalist by id when {@code json} carries one, so the saved definition is edited.
     * Returns {@code json} unchanged when it has no saved id, when no app id is given, or when the
     * load fails.
     */
    JSONObject loadSavedDatalist(JSONObject json, String appId, String appVersion) {
        // A null json and a json without an id both end up here as an empty id and are returned
        // unchanged.
        String datalistId = json != null ? json.optString("id", "") : "";
        if (datalistId.isEmpty() || appId == null || appId.isEmpty()) return json;
        try {
            AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // A missing or empty version defaults to "1"; a version that is not a number throws,
            // and the catch below returns the original json.
            AppDefinition appDef = (AppDefinition) appDefinitionDao.loadVersion(appId, Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
            if (appDef == null) return json;
            DatalistDefinitionDao datalistDefDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            DatalistDefinition saved = datalistDefDao.loadById(datalistId, appDef);
            // A definition that is missing or has a blank saved JSON also returns the original
            // json, so only a real saved definition replaces it.
            if (saved == null || saved.getJson() == null || saved.getJson().trim().isEmpty()) return json;
            LogUtil.info(getClass().getName(), "Editing saved datalist " + datalistId + " in app=" + appId);
            // The returned object is built fresh from the stored JSON, so edits to it do not
            // affect the DAO's entity.
            return new JSONObject(saved.getJson());
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "Could not load saved datalist " + datalistId + ": " + e.getMessage());
            return json;
        }
    }

    /**
     * Describe a saved datalist for the list inventory — its column set (name+label), binder type
     * and binder properties — by parsing the saved definition JSON. Best-effort: a malformed
     * definition yields empty values.
     */
    static void describeSavedDatalist(JSONObject datalistInfo, String savedJson) {
        // The defaults are written even when parsing fails, so every inventory entry has the keys
        // binderType, columns and binderProperties.
        JSONArray columns = new JSONArray();
        String binderType = "unknown";
        JSONObject binderProperties = new JSONObject();
        try {
            JSONObject definition = new JSONObject(savedJson);
            JSONArray savedColumns = definition.optJSONArray("columns");
            if (savedColumns != null) {
                for (int i = 0; i < savedColumns.length(); i++) {
                    JSONObject column = savedColumns.optJSONObject(i);
                    // Columns without a name are skipped; a column without a label takes its name
                    // as the label, for example {"name":"status"} becomes status/status.
                    if (column == null || column.optString("name", "").isEmpty()) continue;
                    columns.put(new JSONObject()
                            .put("name", column.optString("name"))
                            .put("label", column.optString("label", column.optString("name"))));
                }
            }
            JSONObject binder = definition.optJSONObject("binder");
            // The binder type is set only when the className is non-empty; otherwise it remains
            // "unknown".
            if (binder != null && !binder.optString("className", "").isEmpty()) {
                binderType = binder.optString("className");
                JSONObject props = binder.optJSONObject("properties");
                // formDefId is the only binder property copied into the summary, and only when it
                // is non-empty.
                if (props != null && !props.optString("formDefId", "").isEmpty()) {
                    binderProperties.put("formDefId", props.optString("formDefId"));
                }
            }
        } catch (Exception ignored) {
            // Unparseable definition — the description stays empty.
        }
        // These puts come after the try, so a definition that cannot be parsed yields "unknown",
        // an empty column list and empty properties rather than missing keys.
        datalistInfo.put("binderType", binderType);
        datalistInfo.put("columns", columns);
        datalistInfo.put("binderProperties", binderProperties);
    }

    /**
     * Get real datalist and form definitions from the specified app version
     * Returns basic info (id, name) for datalists and forms with their field lists
     * @return JSONObject with real datalists and forms available in the app version
     */
    public JSONObject getAppDatalistDefinitions(String appId, String appVersion) {
        // The whole lookup runs inside one try, so any failure, including a null or non-numeric
        // version, produces an object with only an "error" key instead of an exception.
        try {
        // Get the app definition DAO and current app definition
        AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        // Long.parseLong needs a numeric version string; the empty string that optString returns
        // for a missing version throws and ends up in the outer catch.
        AppDefinition appDef = appDefinitionDao.loadVersion(appId, Long.parseLong(appVersion));
        if (appDef == null) {
            return new JSONObject()
                .put("error", "No current app definition found for appId: "+appId+", version: "+appVersion);
        }

        // Set current app definition in AppUtil context
        AppUtil.setCurrentAppDefinition(appDef);

        // Get DAOs
        DatalistDefinitionDao datalistDefDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");

        JSONObject result = new JSONObject();
        result.put("appId", appDef.getAppId());
        result.put("appVersion", appDef.getVersion().toString());
        result.put("appName", appDef.getName());

        // Get datalists for the specified app version
        Collection<DatalistDefinition> datalistDefs = datalistDefDao.getDatalistDefinitionList(null, appDef, null, null, null, null);
        JSONArray datalistsArray = new JSONArray();
        if (datalistDefs != null) {
            for (DatalistDefinition datalistDef : datalistDefs) {
                JSONObject datalistInfo = new JSONObject();
                datalistInfo.put("id", datalistDef.getId());
                datalistInfo.put("name", datalistDef.getName());
                // Describe the saved list's columns and binder. Best-effort only.
                describeSavedDatalist(datalistInfo, datalistDef.getJson());
                // Each datalist entry carries id, name and the column and binder summary from
                // describeSavedDatalist.
                datalistsArray.put(datalistInfo);
            }
        }

        // Get forms for the specified app version
        Collection<FormDefinition> formDefs = formDefDao.getFormDefinitionList(null, appDef, null, null, null, null);
        JSONArray formsArray = new JSONArray();
        if (formDefs != null) {
            for (FormDefinition formDef : formDefs) {
                JSONObject formInfo = new JSONObject();
                formInfo.put("id", formDef.getId());
                formInfo.put("name", formDef.getName());
                formInfo.put("tableName", formDef.getTableName());

                // Get actual field IDs from database columns
                JSONArray fieldArray = new JSONArray();
                // Fields come from the form's database table, not from its designer JSON, so a
                // form whose table has no columns yet reports zero fields.
                String tableName = formDef.getTableName();
                if (tableName != null && !tableName.trim().isEmpty()) {
                    try {
                        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
                        Collection<String> dbCols = formDataDao.getFormDefinitionColumnNames(tableName);
                        if (dbCols != null && !dbCols.isEmpty()) {
                            for (String col : dbCols) {
                                // The "c_" prefix is removed to get the field id, for example
                                // c_status becomes status; a column without the prefix is kept as
                                // is.
                                String fieldId = col.startsWith("c_") ? col.substring(2) : col;
                                fieldArray.put(fieldId);
                            }
                        }
                        // On success, columnNames and fields are the same array; on failure
                        // columnNames is a new empty array while fields keeps any ids collected
                        // before the exception.
                        formInfo.put("columnNames", fieldArray);
                    } catch (Exception e) {
                        LogUtil.warn(getClass().getName(), "Error loading field IDs for form " + formDef.getId() + ": " + e.getMessage());
                        formInfo.put("columnNames", new JSONArray());
                    }
                } else {
                    formInfo.put("columnNames", new JSONArray());
                }
                formInfo.put("fields", fieldArray);
                // The count is stored as a string and matches the length of the fields array.
                formInfo.put("fieldCount", String.valueOf(fieldArray.length()));

                formsArray.put(formInfo);
            }
        }

        // Merge in forms built by the orchestrator's current run that exist only as
        // in-memory definitions (not yet saved to DB).
        try {
            // Forms the orchestrator built earlier in the current run may exist only in memory;
            // they are merged in so the tool can see them as valid form ids.
            List<JSONObject> runSuggestions = ComposerOrchestratorTool.peekSuggestions();
            // Index existing entries by id
            Map<String, JSONObject> byId = new HashMap<>();
            // If two DB entries share an id, the later one in the list is indexed.
            for (int i = 0; i < formsArray.length(); i++) {
                JSONObject existing = formsArray.optJSONObject(i);
                if (existing != null) byId.put(existing.optString("id", ""), existing);
            }
            for (JSONObject sug : runSuggestions) {
                // Only suggestions from an edit_form step that have an artifact id and a json body
                // are used; all others are skipped.
                if (!"edit_form".equals(sug.optString("composerFunction", ""))) continue;
                String sugId = sug.optString("artifactId", "");
                if (sugId.isEmpty()) continue;
                JSONObject formJson = sug.optJSONObject("json");
                if (formJson == null) continue;
                // Read id, name and table name from formJson.properties, defaulting from the artifact id.
                JSONObject sugProps = formJson.optJSONObject("properties");
                // The id, name and table fall back in a chain: for artifact "leave" with no
                // properties, the entry is id "leave", name "leave", table "tbl_leave".
                String fId   = sugProps != null ? sugProps.optString("id",        sugId) : sugId;
                String fName = sugProps != null ? sugProps.optString("name",       fId)  : fId;
                String fTable= sugProps != null ? sugProps.optString("tableName",  "tbl_" + fId) : "tbl_" + fId;
                Set<String> fieldSet = extractFieldIdsFromFormJson(formJson);
                JSONArray fieldArr = new JSONArray(fieldSet);
                JSONObject existing = byId.get(fId);
                if (existing != null) {
                    // DB already has this form; replace its fields when this run built more of them.
                    JSONArray dbFields = existing.optJSONArray("fields");
                    int dbCount  = dbFields == null ? 0 : dbFields.length();
                    int runCount = fieldArr.length();
                    // Run fields replace the DB list only when there are strictly more of them;
                    // for example, 0 DB fields and 5 run fields are replaced, while 5 and 5 keep
                    // the DB list.
                    if (runCount > dbCount) {
                        existing.put("fields", fieldArr);
                        existing.put("columnNames", fieldArr);
                        existing.put("fieldCount", String.valueOf(runCount));
                        LogUtil.info(getClass().getName(), "Merged " + runCount
                                + " field(s) built this run into form '" + fId
                                + "' (DB row is still empty).");
                    }
                    continue;
                }
                // Entirely new form not yet in DB — add full entry
                JSONObject formInfo = new JSONObject();
                formInfo.put("id",          fId);
                formInfo.put("name",        fName);
                formInfo.put("tableName",   fTable);
                formInfo.put("fields",      fieldArr);
                formInfo.put("fieldCount",  String.valueOf(fieldArr.length()));
                formInfo.put("columnNames", fieldArr);
                formsArray.put(formInfo);
                // The new entry is indexed so that a later suggestion with the same id merges into
                // it instead of adding a duplicate form.
                byId.put(fId, formInfo);
            }
        } catch (Exception e) {
            // A failure while merging suggestions keeps the forms collected so far, and the result
            // is still returned.
            LogUtil.warn(getClass().getName(), "Could not augment form list from current run: " + e.getMessage());
        }

        // Add arrays to result
        result.put("datalists", datalistsArray);
        result.put("forms", formsArray);

        return result;

        } catch (Exception e) {
            // The error is logged under the DatalistComposerChat class name, not this service's.
            LogUtil.error(DatalistComposerChat.class.getName(), e, "Error retrieving datalist definitions");
            return new JSONObject()
                .put("error", "Error retrieving datalist definitions: " + e.getMessage());
        }
    }

    // ─── Installed-plugin guard ───────────

    /**
     * Validate every plugin className in the produced list against the PluginManager via
     * ListPluginGuard. Returns a user-facing note listing the changes, or "" when everything
     * was already installed.
     */
    private String ensureInstalledPlugins(JSONObject list, PluginManager pluginManager) {
        // ListPluginGuard.apply receives the list itself, so any replacement or removal it makes
        // is visible to the caller, who sends this same object to the client.
        if (list == null || pluginManager == null) return "";
        // A class counts as installed when the plugin manager returns a plugin for it.
        List<ListPluginGuard.Change> changes = ListPluginGuard.apply(list,
                className -> pluginManager.getPlugin(className) != null);
        if (changes.isEmpty()) return "";

        // Build a localized summary using simple class names.
        StringBuilder notice = new StringBuilder("\n\n")
                .append(composerMessage("agentComposer.datalist.plugins.intro"));
        List<String> logged = new ArrayList<>();
        boolean export = false;
        for (ListPluginGuard.Change c : changes) {
            String name = simpleClassName(c.className);
            // Each change maps to one message key: kept when the guard kept the class, removed
            // when there is no replacement, and replaced otherwise.
            String key = c.kept ? "kept"
                    : (c.replacement == null ? "removed" : "replaced");
            // The message pattern gets {0} the simple class name, {1} the affected element and {2}
            // the simple name of the replacement, or an empty string when there is none.
            String line = MessageFormat.format(composerMessage("agentComposer.datalist.plugins." + key),
                    name, c.element, c.replacement == null ? "" : simpleClassName(c.replacement));
            notice.append("\n- ").append(line);
            // A single change that isExport reports is enough to add the export note once at the
            // end.
            export |= c.isExport();
            // The log line keeps full class names, unlike the user notice, for example "a.b.Foo ->
            // (removed)".
            logged.add(c.className + " -> " + (c.replacement != null ? c.replacement : (c.kept ? "(kept)" : "(removed)")));
        }
        if (export) {
            notice.append("\n\n").append(composerMessage("agentComposer.datalist.plugins.export"));
        }
        LogUtil.info(getClass().getName(), "List composer replaced plugins that are not installed: " + logged);
        return notice.toString();
    }

    /** Bundle a composer message key against this class's localization resources. */
    private static String composerMessage(String key) {
        // Every composer message uses the same class name and bundle path as the rest of this
        // service.
        return AppPluginUtil.getMessage(key, DatalistComposerChat.class.getName(), "agent/messages/agentComposer");
    }

    /** dotted class path -> simple class name, for human-readable plugin labels. */
    private static String simpleClassName(String className) {
        // Only the text after the last dot is kept: "org.x.MyFormatter" becomes "MyFormatter", and
        // a name with no dot is returned whole.
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }

    /**
     * The object is changed in place and returned; a null input gives a new empty object, and
     * existing id or name values are never overwritten.
     */
    private JSONObject sanitizeDatalistJson(JSONObject datalist) {
        if (datalist == null) return new JSONObject();

        // Ensure id and name are present
        if (!datalist.has("id")) datalist.put("id", "");
        if (!datalist.has("name")) datalist.put("name", "");

        return datalist;
    }

    /**
     * The skills section appears only when SkillUtil returns a non-empty hint for the active
     * composer; the rest of the prompt is fixed text plus the hash-variable rules.
     */
    private String buildSystemPrompt() {
        String skillsHint = SkillUtil.buildSkillsPromptHint(
            AbstractComposerChat.getActiveComposerClass());

        return """
            You are a Prinevik datalist builder agent with access to the DatalistComposerAgentTool.

            CONVERSATIONAL MESSAGES:
            If the user sends a greeting or message that is NOT a datalist editing request
            (e.g. 'hello', 'hi', 'thanks', 'what can you do?'), respond naturally and helpfully
            in the 'message' field. Omit the 'json' field entirely.
            """ +
            (skillsHint.isEmpty() ? "" : "For knowledge questions, use invoke_skill:\n" + skillsHint + "\n\n") +
            """
            CORE RULE — NEVER WRITE DATALIST JSON YOURSELF:
            You do not construct datalist JSON manually. All datalist JSON is produced exclusively
            by calling DatalistComposerAgentTool functions. Your job is to decide which function
            to call and with what parameters, then return the tool's output verbatim.

            TOOL USAGE RULES:
            1. To create a new datalist → call create_enhanced_datalist
            2. To add columns → call add_smart_columns
            3. To configure filters → call configure_datalist_filters (pass datalistId from step 1)
            4. To add row/export actions → call add_datalist_actions
            5. To add formatters → call add_column_formatters or specific formatter tools
            6. To configure joins → call configure_table_joins
            7. To set page size, sort order, or datalist-level properties → call mutate_datalist with operation=update_datalist

            PARAMETER RULES:
            - formId: call get_datalist_context() to get the available forms, then use the exact 'id' value (case-sensitive).
            - datalistId: carry forward the id returned by create_enhanced_datalist
            - keyColumns: REQUIRED — call get_datalist_context() to see the target form's columnNames.
              If the user names the columns (or asks for a number of columns), pass exactly those, as
              their exact field names, and nothing else — do not add id or dateCreated.
              Otherwise pass the 4-7 most meaningful field names as a JSON array.
              Rules for picking keyColumns when the user did not name them:
                * Include dateCreated
                * Prefer short identifying fields: id fields, name fields, status fields, dates
                * Exclude textarea/description/notes/body fields
                * Use exact field names as they appear in the form definition (case-sensitive)
                * Example: ["complaint_id", "complaint_type", "status", "priority", "dateCreated"]
            - If columnNames from get_datalist_context() is empty (form fields not yet defined),
              derive field names from the user's description using snake_case (e.g. 'Employee Name' → 'employee_name').
              Add 'id' and 'dateCreated' only when the user did not name the columns.

            SPECIFIC CAPABILITIES:
            - Page size: call mutate_datalist with operation=update_datalist, payload={"pageSize":"20"}
            - Sort order: call mutate_datalist with operation=update_datalist, payload={"orderBy":"field_name","order":"asc"} (or "desc")
            - Status badges / Condition Formatter: call add_formatter_condition with columnName and conditions array.
              Each condition MUST use these exact keys: {"rule":"...","format":"..."}
              'rule' = a JavaScript boolean expression using {fieldName} placeholders, e.g. "{status} == 'active'"
              'format' = a JavaScript expression producing the cell content, e.g. "'<span style=\\"background-color:#28a745;color:#ffffff;\\">Active</span>'"
              The format value must be a JS expression — a bare word like Active evaluates as an undefined variable and renders an empty cell.
              For a simple status badge you may instead pass the shorthand {"value":"active","label":"Active","backgroundColor":"#28a745","fontColor":"#ffffff"}
              and the tool will convert it into the rule/format pair for you.
            - Date formatting: call add_formatter_date with columnName and displayFormat.
              displayFormat is how it looks; dataFormat is how it is STORED and is only used to read the value.
              The tool sets dataFormat itself for form fields and dateCreated/dateModified (it reads how each is really stored),
              so omit dataFormat unless the user states the storage format — never pass a time-only dataFormat.
              Pick displayFormat from the request, never by copying a column's dataFormat: unless the user names a format,
              use 'dd/MM/yyyy' for a date, 'hh:mm a' for a time, and 'dd/MM/yyyy hh:mm a' for date and time.
            - Export capability: a Prinevik list already offers CSV, Excel, PDF and XML export on its own, from the
              list's visible columns. There is NO export action plugin: do not add one and never invent an export className.
              When the user asks for export, add nothing and tell them the list can already be exported at runtime.
              Only a HIDDEN column is left out of the export; to include it, set its include_export property to "true".
            - Specific filters only (no full-text/date defaults): pass filterConfig with fullTextSearch:false, dateRange:false,
              and list your filters in customFilters array.
              SelectBox filter: {"type":"select","fieldId":"plan_type","label":"Plan Type"}
              Text filter: {"type":"text","fieldId":"policy_number","label":"Policy Number"}

            TABLE JOIN RULES (the highest-value thing this composer does, and the easiest to get wrong):
            - Call get_element_definition('AdvancedFormRowDataListBinder') BEFORE configure_table_joins
              and use the property key names it returns. Every property you pass is written through
              to the binder verbatim, so a wrong key name lands as a wrong key, not as nothing.
            - Field ids follow NO convention across apps: a primary key may be 'id' while the foreign
              key pointing at it is 'invoiceId' in one app and 'requestRef' in the next. Read both
              forms' field lists from get_datalist_context() and infer the pair from meaning.
            - ALWAYS report the pair you chose: "I joined these two forms on <fieldA> = <fieldB>. If
              that's wrong, tell me the correct field and I'll update it." Never guess silently.
            - After a join, columns from the joined table arrive PREFIXED with the table name. Build
              the column list from the prefixed names, and never invent a column that is not in the
              configured data source.

            """ + buildHashVariableRules() + """

            OUTPUT RULES:
            - After calling tool(s), respond with a SHORT plain-text explanation (1-2 sentences).
            - Do NOT include JSON in your response — the tool stores the result automatically.
            - Do NOT echo, reformat, or verify the tool's JSON output.
            """;
    }

    /**
     * The datalist-specific rules are passed to HashVariableUtil.buildRules, and the same text
     * appears in both the system prompt and the task prompt.
     */
    private String buildHashVariableRules() {
        return HashVariableUtil.buildRules(
            "IN A DATALIST SPECIFICALLY:\n" +
            "  - A row action URL passes the record id as a parameter. Use the datalist's own row\n" +
            "    placeholder for it — do NOT use the form hash variable prefix, which resolves\n" +
            "    against the current form context and not the row being rendered.\n" +
            "  - #datalist.size.<listId># and #datalist.col.sum.<listId>.column_N# are what an info\n" +
            "    tile elsewhere in the app will point at, so name lists predictably.\n" +
            "  - A filter default drawn from the signed-in user is #currentUser.username#.");
    }

    /**
     * Builds the per-turn task text: the workflow steps, the hash-variable rules and a YAML
     * context block holding the user's message, the selected element and the current datalist.
     */
    private String buildAgenticEditPrompt(String runId, String userMessage, JSONObject json, JSONObject selectedElement) {
        // The edit prompt adds per-turn workflow steps and context to the system prompt.
        return "You are editing a Prinevik datalist using DatalistComposerAgentTool.\n\n"
            + "STEP 0 — Conversational check: if not a datalist-editing request, "
            + (SkillUtil.hasSkillsFor(AbstractComposerChat.getActiveComposerClass(DatalistComposerChat.class)) ? "call invoke_skill for knowledge questions or " : "")
            + "reply in plain text.\n\n"
            + "STEP 1 — Read the currentDatalist in context below. Apply changes relative to actual state.\n\n"
            + "STEP 2 — Call the right function:\n"
            + "- CREATE → create_enhanced_datalist\n"
            + "- ADD/CHANGE columns → add_smart_columns\n"
            + "- ADD/CHANGE filters → configure_datalist_filters (datalistId from currentDatalist.id)\n"
            + "- ADD/CHANGE row/export actions → add_datalist_actions\n"
            + "- ADD/CHANGE formatters → add_column_formatters or specific formatter tools\n"
            + "  * Status badges / Condition Formatter → add_formatter_condition\n"
            + "- ADD joins → get_element_definition('AdvancedFormRowDataListBinder') then configure_table_joins\n"
            + "- CHANGE template → configure_datalist_template\n"
            + "- SET page size / sort order → mutate_datalist (operation=update_datalist)\n\n"
            + "STEP 3 — Respond with 1-2 plain-text sentences. No JSON in text.\n"
            + "  If you configured a join, name the FK/PK pair you chose and invite a correction.\n\n"
            + "CRITICAL: Column ids are zero-based (column_0, column_1…). Never write column/filter JSON by hand.\n"
            + "Every column must come from the configured data source — including joined columns, which\n"
            + "arrive prefixed with the table name. Never invent a column name or guess a field id.\n\n"
            + buildHashVariableRules() + "\n--- CONTEXT (YAML, read-only) — datalist tool functions accept JSON parameters, not YAML ---\n"
            // The user-supplied context is wrapped verbatim under the run id.
            + HashVariableUtil.verbatim(runId, "composerContext",
                "context:\n"
                + "  message: " + FormComposerContextTool.yamlScalar(userMessage) + "\n"
                + (selectedElement != null
                    ? "  selectedElement: " + FormComposerContextTool.yamlScalar(selectedElement.toString()) + "\n"
                    : "")
                + "  currentDatalist: |\n"
                + "    " + (json != null ? json.toString() : "{}") + "\n");
    }

    /**
     * Extracts the form id from a form JSON object (checks "id" then "properties.id").
     * Returns an empty string when not found.
     */
    private String extractFormIdFromJson(JSONObject formJson) {
        // The top-level "id" is preferred; "properties.id" is read only when it is missing or
        // empty, and an empty string means no id was found.
        if (formJson == null) return "";
        String id = formJson.optString("id", "");
        if (id.isEmpty()) {
            JSONObject props = formJson.optJSONObject("properties");
            if (props != null) id = props.optString("id", "");
        }
        return id;
    }

    // Class names that are Prinevik containers, not data fields — excluded when walking form elements.
    private static final Set<String> FORM_CONTAINER_CLASSES = new HashSet<>(Arrays.asList(
        "org.prinevik.apps.form.model.Form",
        "org.prinevik.apps.form.model.Section",
        "org.prinevik.apps.form.model.Column",
        "org.prinevik.apps.form.lib.Panel"
    ));

    /**
     * Walks a Prinevik form JSON element tree and returns all data-field IDs. Containers
     * (Form, Section, Column, Panel) are traversed but not added to the result set.
     */
    private Set<String> extractFieldIdsFromFormJson(JSONObject formJson) {
        // A LinkedHashSet removes duplicate ids and keeps the order of first appearance, which is
        // also the order used when the ids are joined for the tool.
        Set<String> fieldIds = new LinkedHashSet<>();
        if (formJson != null) walkFormElements(formJson, fieldIds);
        return fieldIds;
    }

    /**
     * Depth-first recursion: an element is checked before its children, so a form with section >
     * column > [name, email] yields [name, email].
     */
    private void walkFormElements(JSONObject element, Set<String> fieldIds) {
        String className = element.optString("className", "");
        JSONObject props = element.optJSONObject("properties");

        // An element with an empty className, a container class or no properties is not added, but
        // its children are still walked.
        if (!className.isEmpty() && !FORM_CONTAINER_CLASSES.contains(className) && props != null) {
            String fieldId = props.optString("id", "");
            if (!fieldId.isEmpty()) fieldIds.add(fieldId);
        }

        // Container children may live at `elements` (top-level) or under `properties` (nested)
        JSONArray children = element.optJSONArray("elements");
        // Top-level "elements" takes precedence; properties.elements is read only when the element
        // has no top-level array.
        if (children == null && props != null) children = props.optJSONArray("elements");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                if (child != null) walkFormElements(child, fieldIds);
            }
        }
    }
}
