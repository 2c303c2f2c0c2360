/*
 * Runs AI orchestration requests that arrive as JSON from a WebSocket client, on a shared pool of
 * daemon worker threads, and reports progress and results as JSON events through a caller-supplied
 * sink. submit assigns a runId, queues executeOrchestration and tracks its Future in ACTIVE_TASKS,
 * so cancel and shutdown can interrupt it. Each run resolves an LLM from the selected AI service
 * and builds persona, text and image prompts. It then either produces a tool-free plan in plan
 * mode, or runs an orchestration task with composer tools followed by a conditional gap-analysis
 * task that files a completion report. Per-run state reaches the tools through static
 * thread-locals on ComposerOrchestratorTool and CompletionReportAgentTool, which the finally block
 * resets because pooled threads are reused.
 */
package org.prinevik.ai.agent.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.websocket.Session;

import org.prinevik.ai.agent.core.AgentFactory;
import org.prinevik.ai.agent.lib.CompletionReportAgentTool;
import org.prinevik.ai.agent.lib.ComposerOrchestratorTool;
import org.prinevik.ai.agent.lib.ComposerPaletteTool;
import org.prinevik.ai.agent.lib.SearchKnowledgeTool;
import org.prinevik.ai.agent.lib.SkillComposerTool;
import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.lib.composer.OrchestratorChat;
import org.prinevik.ai.agent.model.AgentComponent;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.SystemAgentAbstract;
import org.prinevik.ai.agent.model.SystemAgentRequest;
import org.prinevik.ai.agent.utils.ImageUtils;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.ai.agent.utils.ThreadUserUtil;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.llm.LLMConfigFactory;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service layer for the orchestration pipeline.
 * Builds the context (AgentLLMAbstract + prompts via AgentFactory, tool thread-locals,
 * trace sink), dispatches to OrchestratorAgent on a daemon worker thread and streams
 * trace/result events through the supplied event sink.
 */
public class OrchestratorService {

    /**
     * Numbers worker threads across every pool this class creates and is never reset, so after a
     * shutdown and recreation the names continue: Worker-0 and Worker-1 in the first pool, then
     * Worker-2 in the next.
     */
    private static final AtomicInteger WORKER_IDX = new AtomicInteger(0);
    /** Recreated on demand; null after shutdown() has terminated it. */
    private static ExecutorService executor;
    /**
     * Lazily creates the shared pool under the class lock, so concurrent callers see one instance.
     * A cached pool starts a new thread when none is idle and reuses idle ones, so threads carry
     * over between runs; that reuse is why executeOrchestration resets its thread-locals in
     * finally.
     */
    private static synchronized ExecutorService executor() {
        // Recreates the pool on first use, and again after shutdown() has nulled the field or the
        // pool has been shut down.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setName("OrchestratorService-Worker-" + WORKER_IDX.getAndIncrement());
                // Daemon threads do not keep the JVM alive, so an in-flight orchestration does not
                // block process exit.
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }

    /** Cancels active runs and terminates the executor; a later {@link #executor()} call
     *  replaces the terminated pool with a fresh one. */
    public static void shutdown() {
        // Futures are cancelled with interruption first, so running orchestrations see an
        // interrupt (a pending confirmation wait, for example, ends at once) before the pool is
        // torn down. Clearing the map afterwards means each run's own removal in finally later
        // finds nothing.
        for (Future<?> f : ACTIVE_TASKS.values()) f.cancel(true);
        ACTIVE_TASKS.clear();
        // Locks the same monitor as the static synchronized executor(), so a concurrent submit
        // cannot obtain the pool between shutdownNow and the null assignment.
        synchronized (OrchestratorService.class) {
            if (executor != null) { executor.shutdownNow(); executor = null; }
        }
    }

    /**
     * Maps runId to the Future of its queued or running orchestration. Entries are added by submit
     * and removed by cancel, by shutdown, or by the run's own finally block.
     */
    private static final ConcurrentHashMap<String, Future<?>> ACTIVE_TASKS = new ConcurrentHashMap<>();

    /**
     * Submits an orchestration request asynchronously.
     * @param incoming    JSON payload from the WebSocket client
     * @param session     WebSocket session (may be null)
     * @param eventSink   receives JSON event objects ({@code agentic_trace},
     *                    {@code orchestrator_complete}, {@code orchestrator_error})
     * @return the assigned runId, used to correlate all events and to cancel
     */
    public String submit(JSONObject incoming, Session session, Consumer<JSONObject> eventSink) {
        // The ORCH- prefix plus a random UUID gives each run a distinct id. That id keys
        // ACTIVE_TASKS, the trace subscription and the completion-report registration.
        String runId = "ORCH-" + UUID.randomUUID();
        Future<?> future = executor().submit(ThreadUserUtil.wrapRunnable(
                () -> executeOrchestration(runId, incoming, session, eventSink)));
        // Registration happens after submission, so a very fast task can reach its finally block
        // and remove its runId before this put runs.
        ACTIVE_TASKS.put(runId, future);
        // Handles that race: a task that is already done would otherwise leave an entry nobody
        // removes. The two-argument remove only deletes while the key still maps to this Future.
        if (future.isDone()) ACTIVE_TASKS.remove(runId, future);
        return runId;
    }

    /** Cancels an in-flight orchestration. Returns true on successful cancel. */
    public boolean cancel(String runId) {
        // Removing first means a second cancel for the same runId returns false. cancel(true)
        // interrupts the worker thread and returns false when the task had already completed or
        // been cancelled; an unknown runId also gives false.
        Future<?> f = ACTIVE_TASKS.remove(runId);
        return f != null && f.cancel(true);
    }

    // ── Core pipeline ─────────────────────────────────────────────────────

    private void executeOrchestration(String runId, JSONObject incoming,
                                      Session session, Consumer<JSONObject> eventSink) {
        // Runs one orchestration from start to finish on a worker thread. It ends by emitting
        // orchestrator_complete, or orchestrator_error when an exception escapes, and its finally
        // block undoes the per-thread setup. The plugin manager fetched here is the single
        // registry used for the LLM, every prompt, and the composer lists inside the system
        // prompts.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        // A fresh agent per run, so its trace subscription, keyed by runId, belongs to this run
        // alone and is dropped by unsubscribe in finally.
        OrchestratorAgent agent = new OrchestratorAgent();
        // Stays null until subscription succeeds, so finally only unsubscribes a listener that was
        // actually registered.
        UUID traceListenerId = null;
        // Collects every temporary image file written for this run so finally can delete them,
        // whichever path the run takes.
        List<File> tempFiles = new ArrayList<>();

        try {
            // Must run before buildSystemPrompt, which asks SkillUtil whether skills exist for the
            // active composer class in order to decide whether the routing rules mention
            // invoke_skill.
            AbstractComposerChat.setActiveComposerClass(OrchestratorChat.class.getName());
            // Forward agent trace events to the event stream.
            // Subscribed before anything runs so no event can race ahead of the listener.
            traceListenerId = agent.subscribe(runId, payload -> {
                // Each trace payload is wrapped as {type: agentic_trace, runId, payload}. Failures
                // here are logged and swallowed, so a broken sink or a payload that cannot be
                // parsed does not abort the agent that emitted the trace.
                try {
                    JSONObject out = new JSONObject();
                    out.put("type", "agentic_trace");
                    out.put("runId", runId);
                    out.put("payload", new JSONObject(payload));
                    eventSink.accept(out);
                } catch (Exception e) {
                    LogUtil.error(getClass().getName(), e, "Orchestrator trace forward error");
                }
            });

            // ── Build AgentLLMAbstract ────────────────────────────
            // Determine LLM provider from the service selected in the UI
            String selectedAiService = incoming.optString("selectedAiService");
            // Stores the selected service name on ComposerOrchestratorTool; the same name then
            // selects the LLM configuration on the next line.
            org.prinevik.ai.agent.lib.ComposerOrchestratorTool.setSelectedAiService(selectedAiService);
            
            org.prinevik.ai.config.config.LLMConfig llmConfig = org.prinevik.ai.config.llm.LLMConfigFactory.createByServiceOrActive(selectedAiService);
            String providerName = llmConfig.getProviderName();
            // A non-empty custom endpoint takes precedence over the provider's standard endpoint.
            // With an empty custom endpoint and a standard endpoint X, apiUrl becomes X.
            String apiUrl = llmConfig.getCustomEndpointUrl().isEmpty() ? llmConfig.getApiEndpoint() : llmConfig.getCustomEndpointUrl();
            
            // Build LLM properties
            Map<String, Object> llmProperties = new HashMap<>();
            llmProperties.put("apiKey", llmConfig.getApiKey());
            llmProperties.put("model", llmConfig.getModelName());
            llmProperties.put("apiUrl", apiUrl);
            
            // Add additional config if present
            if (llmConfig.getAdditionalConfig() != null) {
                // Added after the three base keys, so an additional-config entry named apiKey,
                // model or apiUrl replaces the value set above.
                llmProperties.putAll(llmConfig.getAdditionalConfig());
            }
            
            // This single LLM instance serves either the plan request or both the orchestration
            // and gap-analysis tasks.
            AgentLLMAbstract llm = AgentFactory.createLLM(pluginManager, providerName, llmProperties);

            // ── Build AgentPromptAbstract ────────────────────────
            String appId = incoming.optString("appId", "");
            // Defaults are version "1" and mode "interactive" when the keys are absent. The
            // version is later parsed as a long, and an empty string is treated as 1.
            String appVersion = incoming.optString("appVersion", "1");
            String mode = incoming.optString("mode", "interactive");

            // The backstory is built with the request's own mode, so the matching mode
            // instructions are appended. Building it also sets AppUtil's current app definition
            // for this thread as a side effect.
            AgentPromptAbstract systemPrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.PersonaAgentPrompt,
                    Map.of("role", "Prinevik AI Orchestrator",
                           "backstory", buildSystemPrompt(appId, appVersion, mode, pluginManager)));

            // Image input: either an images array or a single legacy image
            boolean hasImage = incoming.optBoolean("hasImage", false);
            // optJSONArray returns null when the key is missing or does not hold an array, and the
            // null checks below rely on that.
            JSONArray images = incoming.optJSONArray("images");
            // optString returns an empty string, not null, for a missing key, so callers that omit
            // these fields get empty strings here.
            String imageBase64 = incoming.optString("imageBase64"); // Legacy single-image
            String imageFileName = incoming.optString("imageFileName");

            // Build task prompt — text only
            AgentPromptAbstract taskPrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                    AgentComponent.TextPromptAgentPrompt,
                    Map.of("msgRole", "USER", "prompt", buildTaskPrompt(incoming)));

            // Build image prompts — one FileAgentPrompt per image, backed by a temp file
            List<AgentPromptAbstract> imagePrompts = new ArrayList<>();
            // Image prompts are built only when the client sets hasImage. Image data sent without
            // the flag is ignored here and also in buildTaskPrompt's image count.
            if (hasImage) {
                // Prefer images array; fall back to single imageBase64 for legacy callers
                if (images != null && !images.isEmpty()) {
                    // Each array entry becomes one prompt, in array order, with a 1-based label.
                    // Non-object entries are skipped but still advance the index, so a third entry
                    // without fileName gets image3.jpg and the purpose 'Image 3 (image3.jpg)'.
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject imgObj = images.optJSONObject(i);
                        if (imgObj == null) continue;
                        String imgBase64 = imgObj.optString("base64");
                        String imgFileName = imgObj.optString("fileName", "image" + (i + 1) + ".jpg");
                        // The base64 data is written to disk because FileAgentPrompt is given a
                        // filesystem path (filePath), not inline data.
                        File tempFile = ImageUtils.writeTempImageFile(imgBase64, imgFileName);
                        // Tracked before the prompt is created, so the file is still deleted in
                        // finally if AgentFactory.create throws.
                        tempFiles.add(tempFile);
                        // FileAgentPrompt with absolute filesystem path
                        imagePrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager,
                                AgentComponent.FileAgentPrompt,
                                Map.of("source", "system", "fileType", "IMAGE",
                                       "filePath", tempFile.getAbsolutePath(),
                                       "purpose", "Image " + (i + 1) + " (" + imgFileName + ")",
                                       "msgRole", "USER",
                                       "appResorce", "", "formDefId", "", "fieldId", "", "url", "")));
                    }
                } else if (imageBase64 != null && !imageBase64.isEmpty()) {
                    // The legacy path runs only when the images array is absent or empty. A
                    // missing file name defaults to image.jpg, which also becomes the purpose
                    // text.
                    String imgFileName = (imageFileName != null && !imageFileName.isEmpty()) ? imageFileName : "image.jpg";
                    File tempFile = ImageUtils.writeTempImageFile(imageBase64, imgFileName);
                    tempFiles.add(tempFile);
                    imagePrompts.add((AgentPromptAbstract) AgentFactory.create(pluginManager,
                            AgentComponent.FileAgentPrompt,
                            Map.of("source", "system", "fileType", "IMAGE",
                                   "filePath", tempFile.getAbsolutePath(),
                                   "purpose", imgFileName,
                                   "msgRole", "USER",
                                   "appResorce", "", "formDefId", "", "fieldId", "", "url", "")));
                }
            }

            // All task prompts: image files first, then the text task prompt
            List<AgentPromptAbstract> taskPrompts = new ArrayList<>(imagePrompts);
            // Images precede the text prompt in the task list, so the model receives the pictures
            // before the message that refers to them.
            taskPrompts.add(taskPrompt);

            // ── Plan mode: generate plan text, do NOT call any tools ──────
            if ("plan".equals(mode)) {
                // Plan mode returns before any tool thread-locals are set, so nothing in this
                // branch depends on the normal-mode setup further down.
                String planningBackstory = buildSystemPrompt(appId, appVersion, "plan", pluginManager);
                AgentPromptAbstract planningPrompt = (AgentPromptAbstract) AgentFactory.create(pluginManager,
                        AgentComponent.PersonaAgentPrompt,
                        Map.of("role", "Prinevik AI Orchestrator", "backstory", planningBackstory));

                // The plan request carries only the planning persona and the task prompts. The
                // remaining list slots are empty, so the model is given no tools to call.
                SystemAgentRequest planReq = new SystemAgentRequest(
                        llm,
                        Collections.singletonList(planningPrompt),
                        taskPrompts,
                        Collections.emptyList(),
                        Collections.emptyList(),
                        false);
                // Setting the runId ties the agent's trace events to the listener subscribed under
                // the same id.
                planReq.setRunId(runId);

                Response planResponse = agent.run(planReq, new HashMap<>());
                // A null response or null content becomes an empty string, so extractPlanText and
                // the fallback below never receive null.
                String planContent = planResponse != null && planResponse.getContent() != null
                        ? planResponse.getContent() : "";
                String planText = extractPlanText(planContent);

                JSONObject planEvent = new JSONObject();
                planEvent.put("type", "orchestrator_plan");
                // When the reply has no well-formed <plan> block, the whole reply is sent as the
                // plan instead of an empty string.
                planEvent.put("plan", planText.isEmpty() ? planContent : planText);
                planEvent.put("originalMessage", incoming.optString("message", ""));
                eventSink.accept(planEvent);

                // Plan runs also finish with orchestrator_complete, carrying an empty message, so
                // the client ends every mode on the same event type.
                JSONObject complete = new JSONObject();
                complete.put("type", "orchestrator_complete");
                complete.put("runId", runId);
                complete.put("message", "");
                eventSink.accept(complete);
                // Returning here still runs finally, which deletes the temporary images and
                // unsubscribes the trace listener.
                return;
            }

            // ── Normal modes: execute orchestration + gap analysis ────────
            // Clear stale pending suggestions from previous requests
            ComposerOrchestratorTool.popSuggestions();

            // Thread context for the orchestrator tools
            ComposerOrchestratorTool.setAppContext(appId, appVersion);
            // Tools emit their own events through the same sink as the orchestrator, so the client
            // receives a single interleaved stream.
            ComposerOrchestratorTool.setTraceSink(eventSink);
            // Read by the tools during the run and removed in finally, because the pooled thread
            // will serve later runs.
            ComposerOrchestratorTool.ORCHESTRATOR_MODE.set(mode);
            // Existing app artifacts as lightweight {id, name} skeletons
            ComposerOrchestratorTool.APP_ARTIFACTS_CONTEXT.set(loadAppArtifactsContext(appId, appVersion));

            // interactive / ask_create: ask the user over the session before each artifact
            if (("interactive".equals(mode) || "ask_create".equals(mode)) && session != null) {
                // The key is fixed, so every interactive run on the same session shares one map of
                // pending confirmations; each run removes its own entries.
                @SuppressWarnings("unchecked")
                Map<String, CompletableFuture<JSONObject>> confirmMap =
                        (Map<String, CompletableFuture<JSONObject>>) session.getUserProperties().computeIfAbsent(
                                "pendingConfirmations", k -> new ConcurrentHashMap<String, CompletableFuture<JSONObject>>());
                // Invoked by the orchestrator tool before an artifact is built. It registers a
                // future under a new confirmId, sends an orchestrator_confirm_request event, then
                // blocks this worker thread until the client's reply completes the future. In auto
                // mode, or when there is no session, no callback is installed.
                Function<JSONObject, JSONObject> confirmCb = args -> {
                    String confirmId = UUID.randomUUID().toString();
                    CompletableFuture<JSONObject> future = new CompletableFuture<>();
                    // The future is registered before the event is sent, so a reply that arrives
                    // immediately finds it.
                    confirmMap.put(confirmId, future);
                    JSONObject confirmReq = new JSONObject();
                    confirmReq.put("type", "orchestrator_confirm_request");
                    confirmReq.put("confirmId", confirmId);
                    confirmReq.put("description", args.optString("description", ""));
                    confirmReq.put("artifactType", args.optString("artifactType", ""));
                    confirmReq.put("artifactName", args.optString("artifactName", ""));
                    confirmReq.put("mode", mode);
                    // Tells the client whether approval writes straight to the database
                    // (ask_create) or only previews the change in the builder (interactive).
                    confirmReq.put("willSave", "ask_create".equals(mode));
                    eventSink.accept(confirmReq);
                    // The wait is bounded at thirty minutes, and this pool thread stays blocked
                    // for as long as the confirmation is pending.
                    try {
                        // Wait for the user's decision; on timeout or error treat as declined
                        // The reply handler removes the entry before it completes the future.
                        return future.get(30, TimeUnit.MINUTES);
                    } catch (Exception e) {
                        // Timeout, interruption, cancellation and exceptional completion all land
                        // here. Restoring the interrupt flag lets cancel() or shutdown() still
                        // stop the run after this declined answer is returned.
                        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                        LogUtil.warn(getClass().getName(), "Confirm wait ended without a response: " + e.getMessage());
                        // Removing the entry and cancelling the future means a late reply for this
                        // confirmId finds nothing to complete, and the shared session map does not
                        // keep growing.
                        confirmMap.remove(confirmId);
                        future.cancel(false);
                        // Has the same shape as a user refusal, so the model follows the
                        // approved=false path described in its mode instructions.
                        return new JSONObject().put("approved", false).put("instruction", "");
                    }
                };
                // Installed only for the two asking modes when a session exists; finally removes
                // it.
                ComposerOrchestratorTool.CONFIRM_CALLBACK_V2.set(confirmCb);
            }

            // Set uploaded images for composers to use — support both single and multi-image.
            if (hasImage) {
                // Passes the raw base64 data on to the composers, whereas the orchestrator itself
                // received temp-file prompts. Both the images array and the legacy single-image
                // fields are included when present.
                JSONObject imagesCtx = new JSONObject();
                imagesCtx.put("hasImage", true);
                if (images != null) {
                    imagesCtx.put("images", images);
                }
                // Also keep legacy single-image fields for composers that still check them
                if (imageBase64 != null && !imageBase64.isEmpty()) {
                    imagesCtx.put("imageBase64", imageBase64);
                    // The file name may be an empty string here, because only the legacy image
                    // data is checked.
                    imagesCtx.put("imageFileName", imageFileName);
                }
                ComposerOrchestratorTool.setImages(imagesCtx);
            }

            // ── Build dependency chain ────────────────────────────
            // Gap analysis runs after the orchestration task, receiving its output via a transform function.
            List<AgentToolAbstract> tools = Arrays.asList(
                    new ComposerOrchestratorTool(),
                    new org.prinevik.ai.agent.lib.ComposerPaletteTool(),
                    new org.prinevik.ai.agent.lib.SearchKnowledgeTool(),
                    new org.prinevik.ai.agent.lib.SkillComposerTool());

            // ── Gap-analysis task ─────────────────────────────────
            // Phase 1: orchestration task executes
            // Phase 2: the transform reads suggestions/PENDING_COLLECTOR from thread-locals
            //          (populated by the tool handlers during Phase 1) and builds the gap prompt.
            PluginManager pm = pluginManager;
            JSONObject inc = incoming;
            // The gap analyzer gets its own persona, which lists the exact composer class names,
            // in place of the orchestrator's routing prompt.
            AgentPromptAbstract gapSysPrompt = (AgentPromptAbstract) AgentFactory.create(pm,
                    AgentComponent.PersonaAgentPrompt,
                    java.util.Map.of("role", "Prinevik AI Gap Analyzer",
                           "backstory", buildGapAnalysisSystemPrompt(pm)));

            // Combines two tasks in one request. 'orchestration' runs first with the composer
            // tools. 'gap_analysis' depends on it, builds its prompt from that result through the
            // transform lambda, receives only CompletionReportAgentTool, and runs only when the
            // condition supplier returns true.
            SystemAgentRequest combinedReq = SystemAgentRequest.builder()
                    .llm(llm)
                    .systemPrompts(Collections.singletonList(systemPrompt))
                    .addTask("orchestration", taskPrompts, tools)
                    .addDependentTask("gap_analysis",
                            Collections.singletonList(gapSysPrompt),
                            prev -> {
                                // Phase 2 lambda: read Phase 1 state from thread-locals
                                List<JSONObject> peek = org.prinevik.ai.agent.lib.ComposerOrchestratorTool.peekSuggestions();
                                // Copied into a new list, so the prompt text is built from a
                                // snapshot of the collector taken at this moment.
                                List<JSONObject> failures = new ArrayList<>(
                                        org.prinevik.ai.agent.lib.CompletionReportAgentTool.PENDING_COLLECTOR.get());
                                List<String> notes = org.prinevik.ai.agent.lib.ComposerOrchestratorTool.peekArtifactNotes();
                                // prev is the orchestration task's response. Null, or null
                                // content, becomes an empty string, which drops the
                                // orchestrator-response section from the gap prompt.
                                String orchResp = (prev != null && prev.getContent() != null)
                                        ? prev.getContent() : "";
                                // Returns a one-element list: a USER text prompt built by
                                // buildGapPromptText from the Phase 1 state and the original
                                // request message.
                                return Collections.singletonList((AgentPromptAbstract) AgentFactory.create(pm,
                                        AgentComponent.TextPromptAgentPrompt,
                                        java.util.Map.of("msgRole", "USER",
                                               "prompt", buildGapPromptText(peek, failures, orchResp,
                                                       inc.optString("message", ""), notes))));
                            },
                            Collections.singletonList(new org.prinevik.ai.agent.lib.CompletionReportAgentTool()),
                            // Skip gap analysis if no tool activity occurred
                            () -> !org.prinevik.ai.agent.lib.ComposerOrchestratorTool.peekSuggestions().isEmpty()
                                    || !org.prinevik.ai.agent.lib.CompletionReportAgentTool.PENDING_COLLECTOR.get().isEmpty(),
                            // Wire Phase 1 results into Phase 2
                            new String[]{"orchestration"})
                    .build();

            // The shared runId ties traces from both tasks to this run's listener and to the
            // completion report registered next.
            combinedReq.setRunId(runId);
            // Register as a report-requiring run — cleared by popCompletionReport below.
            org.prinevik.ai.agent.lib.CompletionReportAgentTool.expectCompletionReport(runId);

            // Only the orchestration result is read from this list. Gap-analysis output reaches
            // this method through the completion report instead.
            List<SystemAgentAbstract.TaskResult> allResults = agent.runAll(combinedReq, new HashMap<>());
            // The first result labelled orchestration supplies the fallback message text. If there
            // is none, r is null and the message falls back to an empty string.
            Response r = allResults.stream()
                    .filter(tr -> "orchestration".equals(tr.getLabel()))
                    .map(SystemAgentAbstract.TaskResult::getResponse)
                    .findFirst().orElse(null);
            // Popping takes the suggestions that the gap-analysis lambda and its condition only
            // peeked at, so they are reported here once and not left for the next run on this
            // thread.
            List<JSONObject> suggestions = org.prinevik.ai.agent.lib.ComposerOrchestratorTool.popSuggestions();
            // Null means no report was filed for this runId, and the plain response text is then
            // used as the message.
            JSONObject completionReport = org.prinevik.ai.agent.lib.CompletionReportAgentTool.popCompletionReport(runId);

            JSONObject complete = new JSONObject();
            complete.put("type", "orchestrator_complete");
            complete.put("runId", runId);
            
            // Use structured report if available, otherwise fall back to response text
            if (completionReport != null) {
                // The report's summary wins, with the response text as fallback. A report with
                // pendingItems but no summary, combined with the response 'Done', gives the
                // message 'Done'.
                complete.put("message", completionReport.optString("summary",
                        (r != null && r.getContent() != null) ? r.getContent() : ""));
                JSONArray pendingItems = completionReport.optJSONArray("pendingItems");
                // An empty or missing pendingItems array is left out of the event entirely rather
                // than sent as [].
                if (pendingItems != null && pendingItems.length() > 0) {
                    complete.put("pendingItems", pendingItems);
                }
                complete.put("bestPractices", completionReport.optString("bestPractices", ""));
                // violations defaults to the text 'None', while bestPractices defaults to an empty
                // string.
                complete.put("violations", completionReport.optString("violations", "None"));
                // The whole report is also sent, serialised as a string, in validationSummary.
                complete.put("validationSummary", completionReport.toString());
            } else {
                complete.put("message", (r != null && r.getContent() != null) ? r.getContent() : "");
            }
            
            // Suggestions are added as an array only when at least one exists.
            if (!suggestions.isEmpty()) {
                complete.put("suggestions", new JSONArray(suggestions));
            }
            // Emitted only after both tasks have run and the report has been popped, so it
            // reflects the whole run.
            eventSink.accept(complete);

        } catch (Exception e) {
            // Exceptions thrown by trace forwarding never reach this block because the listener
            // catches them. A message-less exception still gives the client readable text.
            LogUtil.error(getClass().getName(), e, "Orchestration failed for runId=" + runId);
            JSONObject err = new JSONObject();
            err.put("type", "orchestrator_error");
            err.put("runId", runId);
            err.put("message", e.getMessage() != null ? e.getMessage() : "Unknown orchestration error");
            eventSink.accept(err);
        } finally {
            // File.delete signals failure by returning false. The catch covers runtime exceptions
            // such as SecurityException, so one file that cannot be deleted does not stop the rest
            // of the cleanup.
            for (File f : tempFiles) {
                try { f.delete(); } catch (Exception ignored) {}
            }
            // Removes the entry whether the run finished, failed or was cancelled. After cancel()
            // has already removed it, this call changes nothing.
            ACTIVE_TASKS.remove(runId);
            if (traceListenerId != null) {
                agent.unsubscribe(runId, traceListenerId);
            }
            // These resets matter because the cached pool reuses this thread for later runs.
            // Without them, the next run on this thread would inherit this run's composer class,
            // mode and confirmation callback.
            AbstractComposerChat.clearActiveComposerClass();
            ComposerOrchestratorTool.clearThreadContext();
            ComposerOrchestratorTool.ORCHESTRATOR_MODE.remove();
            ComposerOrchestratorTool.CONFIRM_CALLBACK_V2.remove();
            // Safety: clear completion report if error occurred before it was consumed
            CompletionReportAgentTool.popCompletionReport(runId);
        }
    }

    /**
     * Loads existing app artifacts (forms, datalists, userviews) as lightweight skeletons.
     * Only loads [{id, name}] lists — NO full form JSON.
     * Sets AppUtil's current App Definition thread-local for the DAO queries.
     */
    private JSONObject loadAppArtifactsContext(String appId, String appVersion) {
        // Seeds all three keys with empty arrays, so a missing app, a failed lookup or a null DAO
        // result still yields a complete skeleton {forms:[], datalists:[], userviews:[]}.
        JSONObject ctx = new JSONObject();
        ctx.put("forms", new JSONArray());
        ctx.put("datalists", new JSONArray());
        ctx.put("userviews", new JSONArray());
        try {
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // An empty version is read as 1. A non-numeric version throws NumberFormatException,
            // which the catch turns into a warning and the empty skeleton.
            AppDefinition appDef = appDefDao.loadVersion(appId, Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            // A null app returns before the current app definition is touched.
            if (appDef == null) return ctx;
            AppUtil.setCurrentAppDefinition(appDef);

            FormDefinitionDao formDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            // Only the app definition is passed and the other arguments are null. Each result is
            // reduced to its id and name, for example [{id: orders, name: Orders}].
            Collection<FormDefinition> forms = formDao.getFormDefinitionList(null, appDef, null, null, null, null);
            if (forms != null) {
                JSONArray arr = new JSONArray();
                for (FormDefinition fd : forms) arr.put(new JSONObject().put("id", fd.getId()).put("name", fd.getName()));
                // Each list is stored as soon as it is loaded, so if a later DAO call throws, the
                // forms already loaded stay in the returned context.
                ctx.put("forms", arr);
            }

            DatalistDefinitionDao dlDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            Collection<DatalistDefinition> datalists = dlDao.getDatalistDefinitionList(null, appDef, null, null, null, null);
            if (datalists != null) {
                JSONArray arr = new JSONArray();
                for (DatalistDefinition dl : datalists) arr.put(new JSONObject().put("id", dl.getId()).put("name", dl.getName()));
                ctx.put("datalists", arr);
            }

            UserviewDefinitionDao uvDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            Collection<UserviewDefinition> userviews = uvDao.getUserviewDefinitionList(null, appDef, null, null, null, null);
            if (userviews != null) {
                JSONArray arr = new JSONArray();
                for (UserviewDefinition uv : userviews) arr.put(new JSONObject().put("id", uv.getId()).put("name", uv.getName()));
                ctx.put("userviews", arr);
            }
        } catch (Exception e) {
            // Failures are logged as warnings rather than rethrown, so the orchestration continues
            // with whatever was loaded.
            LogUtil.warn(getClass().getName(), "loadAppArtifactsContext failed: " + e.getMessage());
        }
        return ctx;
    }

    /** Extracts text between <plan> and </plan> tags. Returns empty string if not found. */
    private static String extractPlanText(String content) {
        // Returns the trimmed text between the first <plan> and the first </plan>; for 'Intro
        // <plan> A </plan>' the result is 'A'. A missing tag, or a </plan> that comes before
        // <plan>, gives an empty string, which the caller replaces with the full reply.
        if (content == null) return "";
        int start = content.indexOf("<plan>");
        int end   = content.indexOf("</plan>");
        if (start >= 0 && end > start) {
            return content.substring(start + "<plan>".length(), end).trim();
        }
        return "";
    }

    /**
     * Builds the orchestrator's persona backstory. It walks the plugin registry twice: once to
     * number one routing line per enabled composer and collect disabled artifact types, then again
     * to gather each enabled composer's own rules. It also sets the thread's app definition, then
     * appends fixed rule sections and the text for the mode.
     */
    private String buildSystemPrompt(String appId, String appVersion, String mode, PluginManager pluginManager) {
        // Build routing rules dynamically — only composers that are installed AND enabled receive their
        // edit_* routing line. Disabled artifacts are gathered separately so the prompt can tell the
        // model to decline building them instead of routing elsewhere.
        StringBuilder routingRules = new StringBuilder();
        StringBuilder disabledArtifacts = new StringBuilder();
        int ruleNum = 1;
        // Excludes the orchestrator's own chat plugin, so the model is never told to route a
        // request back to itself.
        for (Plugin plugin : pluginManager.list()) {
            if (plugin instanceof AbstractComposerChat && !(plugin instanceof OrchestratorChat)) {
                AbstractComposerChat composer = (AbstractComposerChat) plugin;
                String fnName = composer.getOrchestratorFunctionName();
                // A composer without an orchestrator function name appears in neither the routing
                // rules nor the disabled list.
                if (fnName == null) continue;
                // Only a leading edit_ is stripped: edit_form yields 'form', and a name without
                // that prefix is used unchanged.
                String artifact = fnName.replaceFirst("^edit_", "");
                // Both switches must be on. A composer with either one off goes to the disabled
                // list instead of the routing rules.
                if (composer.isOrchestratorEnabled() && composer.isComposerFeatureEnabled()) {
                    routingRules.append(ruleNum++).append(". If the user wants to CREATE or EDIT a ")
                            .append(artifact).append(" → call ").append(fnName).append(".\n");
                } else {
                    disabledArtifacts.append("- ").append(artifact).append("\n");
                }
            }
        }
        // Only reference invoke_skill when a skill actually exists for the orchestrator.
        routingRules.append(ruleNum++).append(". For any Prinevik question (explain, guide, describe) → ")
                .append(SkillUtil.hasSkillsFor(AbstractComposerChat.getActiveComposerClass(OrchestratorChat.class))
                    ? "check invoke_skill first if a skill covers the topic, then answer in plain text. "
                    : "answer in plain text. ")
                .append("Do NOT call any edit_* function.\n");
        // Rule numbers continue after the composer lines. With two enabled composers, the
        // composers take 1 and 2, the knowledge rule 3, this off-topic rule 4 and the cannot-build
        // rule 5.
        routingRules.append(ruleNum++).append(". For completely off-topic queries ")
                    .append("(people, passwords, non-Prinevik topics) → ")
                    .append("politely decline and explain you are a Prinevik AI Orchestrator. ")
                    .append("Do NOT call any edit_* function.\n");
        // Uses ruleNum without incrementing it, because no numbered rule follows this one.
        routingRules.append(ruleNum).append(". If an artifact CANNOT be built automatically ")
                .append("(e.g. requires credentials, requires manual wiring) → ")
                .append("say 'I cannot create [artifact] automatically because [reason]' and do NOT call any edit_* function. ")
                .append("The gap analyzer will add it to the user's pending items list automatically.\n");

        // Collect each enabled composer's own orchestrator rules.
        StringBuilder orderingRules = new StringBuilder();
        for (Plugin plugin : pluginManager.list()) {
            if (plugin instanceof AbstractComposerChat && !(plugin instanceof OrchestratorChat)) {
                AbstractComposerChat composer = (AbstractComposerChat) plugin;
                // Applies the same three conditions as the routing pass, so only composers that
                // received a routing line contribute their rules.
                if (composer.getOrchestratorFunctionName() != null && composer.isOrchestratorEnabled() && composer.isComposerFeatureEnabled()) {
                    String rules = composer.getOrchestratorRules();
                    if (rules != null && !rules.isEmpty()) {
                        // Each rule is prefixed with a bullet and followed by a blank line.
                        orderingRules.append("• ").append(rules).append("\n\n");
                    }
                }
            }
        }

        // ── Set app context so get_form_json can resolve forms within this session ──
        try {
            // Sets AppUtil's current app definition for this thread. Errors, such as a non-numeric
            // version, are logged as warnings and the prompt is still built.
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(appId, Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            if (appDef != null) {
                AppUtil.setCurrentAppDefinition(appDef);
            }
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "Could not set app context: " + e.getMessage());
        }

        // An empty builder collapses to an empty string, so no header appears without content.
        String orderingSection = orderingRules.length() > 0
                ? "COMPOSER RULES:\n" + orderingRules : "";

        // Surface disabled artifact types as an explicit, top-priority constraint, since the
        // routing rules only cover enabled composers.
        String disabledSection = disabledArtifacts.length() > 0
                ? "DISABLED ARTIFACT TYPES (currently unavailable — an administrator has turned these off):\n"
                        + disabledArtifacts
                        + "For any of the above: do NOT call any edit_* function for it, and do NOT substitute a"
                        + " different artifact type as a workaround (e.g. do not use edit_userview in place of a"
                        + " disabled form request). Tell the user this artifact type is currently disabled and"
                        + " to ask an administrator to re-enable it in AI Session Monitor, or edit it manually"
                        + " in its own builder. This rule takes priority over anything below that mentions these types.\n\n"
                : "";

        // Currently empty; existing artifacts are provided through get_app_context instead.
        String formsSection = "";

        // An unrecognised mode gives an empty string, so the prompt simply ends after the response
        // rules.
        String modeInstructions = buildModeInstructions(mode);

        // appId and appVersion are inserted verbatim inside quotes, so the model passes the same
        // values in every tool call.
        return "You are a Prinevik AI Orchestrator — a general-purpose assistant for the Prinevik low-code platform.\n\n"
                + formsSection
                + "ROUTING RULES:\n"
                + routingRules + "\n"
                + disabledSection
                + "TOOL PARAMETER RULES:\n"
                + "- Always pass appId='" + appId + "' and appVersion='" + appVersion + "'.\n"
                + "- json parameter: pass '{}' for a NEW artifact. To edit an EXISTING datalist pass '{\"id\":\"<its id from get_app_context>\"}'\n"
                + "  — the datalist composer loads the saved list itself. For an existing form pass its JSON from get_form_json.\n"
                + "  For any other existing artifact pass '{}'.\n"
                + "- The userMessage parameter must contain the user's original instruction verbatim.\n\n"
                + orderingSection
                + "BUILD ORDER (when building multiple artifacts in one request):\n"
                + "- Forms first — datalists, processes, and UI depend on form table/field IDs.\n"
                + "- Datalists after forms — reference form tableName for the data binder.\n"
                + "- Processes after forms — workflow steps reference form IDs.\n"
                + "- UI (userview) after forms and datalists — embeds them as portlets.\n"
                + "- Theme is independent — can be applied at any point.\n"
                + "- After edit_form succeeds, the framework auto-injects the form JSON into the next edit_datalist call.\n"
                + "  You do NOT need to pass formJson — just call edit_datalist next.\n"
                + "- NEVER call get_form_json for a form created in this session.\n\n"
                + "COMPOUND REQUESTS (critical):\n"
                + "- If the user's message names more than one distinct, independently-scoped artifact"
                + " (e.g. \"a form for orders and a datalist for invoices\", where the two are unrelated), issue"
                + " ONE edit_* call PER ARTIFACT. Do NOT fold them into a single edit_* call.\n"
                + "- Each call's userMessage should contain only the portion of the request relevant to that"
                + " artifact — do not pass the entire compound sentence to every sub-composer.\n"
                + "- Example: \"Create a form for orders and a datalist for invoices\" →\n"
                + "  call 1: edit_form(userMessage=\"Create a form for orders\")\n"
                + "  call 2: edit_datalist(userMessage=\"Create a datalist for invoices\")\n"
                + "- This is separate from BUILD ORDER below, which covers artifacts that DEPEND on each other (e.g. a"
                + " form and the datalist that lists it) — those still get separate calls, just in dependency order"
                + " instead of request order.\n\n"
                + "VAGUE REQUESTS (critical — the same rule the composers follow):\n"
                + "- A request to BUILD something that gives few or no details (e.g. 'Build me a form.', 'Create a workflow',\n"
                + "  'Build an HR module') is NOT a reason to ask. Call the matching edit_* function(s) straight away and let\n"
                + "  the composer build a sensible, complete default — a form with no named purpose becomes a generic contact\n"
                + "  form (name, email, message). Then say in your reply what you assumed and invite the user to refine it.\n"
                + "- NEVER answer a build request with a list of questions. A plain default is better than a question.\n"
                + "- Ask only when the request CHANGES an existing artifact and leaves out a value that cannot be defaulted\n"
                + "  without guessing at the user's data (e.g. 'Change the default sort' with no column): ask for that value\n"
                + "  and call no edit_* function.\n\n"
                + "SCOPE RULES (critical):\n"
                + "- Only call tools for artifacts the user EXPLICITLY requested.\n"
                + "- get_form_json is ONLY valid for forms listed in existing-forms (already saved to the database before this session).\n"
                + "  Forms created by edit_form in this session are NOT yet in the database — never call get_form_json for them;\n"
                + "  use the json field from the edit_form response directly instead.\n"
                + "- Translating, localising or renaming the app's UI text (menus, page titles, labels, e.g. 'Translate the\n"
                + "  entire UI into French') is a USERVIEW change: call edit_userview only. NEVER call edit_form,\n"
                + "  edit_datalist or edit_process for it unless the user names that form, list or process.\n"
                + "- NEVER fabricate JSON directly — delegate all JSON generation to tools.\n\n"
                + "EXISTING ARTIFACT RULES (critical):\n"
                + "- Before calling request_user_permission or any edit_* function, call get_app_context() to see\n"
                + "  what forms, datalists, and userviews already exist (returns {id, name} skeletons — NOT full JSON).\n"
                + "- get_app_context only tells you an artifact EXISTS, not whether it has content.\n"
                + "  An artifact that exists in the database can still be EMPTY (no fields, no columns, no pages).\n"
                + "  NEVER assume an existing artifact is complete without checking its content.\n"
                + "- If an artifact ID/name appears in get_app_context AND the user is asking to build it:\n"
                + "  → Forms: load its current JSON via get_form_json. Datalists: pass json='{\"id\":\"<its id>\"}' — the\n"
                + "    saved list (columns, filters, binder, sort) is loaded and edited in place, never rebuilt.\n"
                + "    Other types: pass '{}'.\n"
                + "  → Inspect the content: if it has no fields / no columns / no pages, it is EMPTY — build it fully.\n"
                + "  → If it already has substantial content that satisfies the request, frame the call as an UPDATE.\n"
                + "- ONLY skip calling edit_* if the artifact already has full content AND you have no changes to make:\n"
                + "  → Respond: \"[Name] already exists with content (id: [id]). Would you like me to update it?\"\n"
                + "- NEVER skip building an artifact just because its ID appears in get_app_context.\n"
                + "- NEVER describe an existing artifact as a new creation — frame it as an update when content exists.\n\n"
                + "KNOWLEDGE SEARCH:\n"
                + "- Unsure which composer handles a plugin, field type, or concept? Call search_knowledge(query).\n"
                + "- Example: not sure who handles 'JdbcOptionsBinder'? search_knowledge('JdbcOptionsBinder') will tell you.\n"
                + "- Always search before guessing — one tool call beats a wrong delegation.\n\n"
                + "IMAGE ROUTING: You have already seen all uploaded images in your context.\n"
                + "Decide per edit_* call which images each sub-agent needs by passing imageIndices.\n"
                + "- imageIndices=\"0\" forwards the first image; \"0,2\" forwards the first and third.\n"
                + "- The SAME index can be passed to multiple sub-agents when one image covers multiple artifacts.\n"
                + "- Omit imageIndices entirely for sub-agents that build from prior artifacts (no image needed).\n"
                + "- Form inputs / data-entry screens → edit_form with imageIndices\n"
                + "- Data tables / record listings → edit_datalist with imageIndices\n"
                + "- Workflow diagrams / swim lanes → edit_process with imageIndices\n"
                + "- Color palettes / brand visuals / style guides → edit_theme with imageIndices\n"
                + "- Full UI / screen layouts → edit_userview with imageIndices\n\n"
                + "NAMING RULES (IDs only — labels/display names are not constrained):\n"
                + "- ALL artifact IDs (form id, datalist id, userview id, process id) must be ≤ 20 characters.\n"
                + "- Labels and display names can be as descriptive as needed — these rules do NOT apply to them.\n"
                + "- Focus the ID on the CORE ENTITY. Strip generic, redundant suffixes and prefixes:\n"
                + "  Remove: Form, Submission, Details, Information, Request, Entry, Record\n"
                + "  Remove: List, All_, All , Report, Overview\n"
                + "  Remove: Management, Administration, System\n"
                + "  Examples: 'donor_registration_form' → 'donor_registration'\n"
                + "            'all_donors_list' → 'donors'\n"
                + "            'event_submission' → 'event'\n"
                + "            'customer_details' → 'customer'\n"
                + "            'leave_request_form' → 'leave_request'\n"
                + "            'employee_information' → 'employee'\n"
                + "- Use abbreviations when needed to stay within 20 chars:\n"
                + "  documentation → doc, registration → reg, application → app\n"
                + "  management → mgmt (only if still too long after stripping suffixes)\n"
                + "- Datalist IDs: do NOT prefix with 'all' — name by entity (e.g. 'donors', 'events', 'leave_requests').\n"
                + "- Form IDs become DB table names (tbl_ prefix is added automatically) — keep them concise.\n"
                + "- ALL IDs use snake_case (lowercase, underscores, no spaces), as the composers generate them: 'donor_registration', not 'donorRegistration' or 'Donor Registration'.\n"
                + "- That includes field IDs inside a form ('donor_name', 'donation_amount') — tell edit_form so.\n\n"
                + "ARTIFACT NOTES (add_artifact_note — mandatory when result includes requiresConfiguration):\n"
                + "- When an edit_* result contains a \"requiresConfiguration\" array, call add_artifact_note IMMEDIATELY.\n"
                + "- The array lists activities and the plugin className + a short hint. Use it to write a specific,\n"
                + "  step-by-step note naming each activity and exactly what the user must configure.\n"
                + "- Example: result = {\"requiresConfiguration\":[{\"activity\":\"notify\",\"plugin\":\"...EmailTool\",\"hint\":\"Configure SMTP...\"}]}\n"
                + "  → add_artifact_note(artifactId='donationProcess', note='The \\'Notify\\' activity uses EmailTool.\\n"
                + "  To enable email delivery:\\n1. Go to Admin → General Settings → Email\\n"
                + "  2. Set SMTP Host, Port, Username, Password\\n3. Save and send a test email to verify.')\n"
                + "- DO NOT call add_artifact_note when requiresConfiguration is absent or empty.\n\n"
                + "RESPONSE RULES:\n"
                + "- Summarise results in plain text. No JSON in text responses — it is captured automatically.\n"
                + "- WRONG: 'Here is the form JSON: {\"className\":...}'\n"
                + "- RIGHT: 'I\\'ve created a Bug Tracker form with id bug_tracker.'\n"
                + "- Report each artifact exactly as its edit_* result says. Only \"persisted\":true means it was saved.\n"
                + "  \"status\":\"error\" means it was NOT saved: say so and give the error — never call it saved or created.\n"
                + "  \"persisted\":false with a \"note\" is a preview the user still has to apply in its builder.\n"
                + "  \"status\":\"no_changes\" means the composer built nothing: pass its message on — if it asks the user\n"
                + "  a question, ask that question — and never report a failure or tell the user to do it manually.\n\n"
                + modeInstructions;
    }

    /**
     * interactive and ask_create share the permission steps and differ only in whether approval
     * saves directly. auto forbids request_user_permission, which matches the absence of a confirm
     * callback in that mode. plan asks for a <plan> block, which extractPlanText later parses.
     */
    private String buildModeInstructions(String mode) {
        // A switch on a null String throws NullPointerException, so a null mode is mapped to
        // interactive first.
        switch (mode != null ? mode : "interactive") {
            case "interactive": return "CURRENT MODE: Ask Before Preview\n"
                    + "STEP 1: Call get_app_context() to check what already exists before any edit_* call.\n"
                    + "STEP 2: Call request_user_permission — use 'Create' or 'Update' based on the context result:\n"
                    + "- New form: \"Create form '[name]' with fields: [list all fields with their types]\"\n"
                    + "- Existing form: \"Update form '[name]' — [describe specific changes]\"\n"
                    + "- New datalist: \"Create datalist '[name]' bound to '[formId]', columns: [list], filters: [list]\"\n"
                    + "- Existing datalist: \"Update datalist '[name]' — [describe specific changes]\"\n"
                    + "- (same pattern for userview, process, theme)\n"
                    + "STEP 3: After request_user_permission returns:\n"
                    + "- approved=true: proceed with the edit_* call. If instruction is non-empty, incorporate it first.\n"
                    + "- approved=false: skip that artifact and mention it in your summary.\n"
                    + "Changes in this mode are previewed in the builder; the user applies them manually.\n";
            case "ask_create": return "CURRENT MODE: Ask Before Create\n"
                    + "STEP 1: Call get_app_context() to check what already exists before any edit_* call.\n"
                    + "STEP 2: Call request_user_permission — use 'Create' or 'Update' based on the context result:\n"
                    + "- New form: \"Create form '[name]' with fields: [list all fields with their types]\"\n"
                    + "- Existing form: \"Update form '[name]' — [describe specific changes]\"\n"
                    + "- New datalist: \"Create datalist '[name]' bound to '[formId]', columns: [list], filters: [list]\"\n"
                    + "- Existing datalist: \"Update datalist '[name]' — [describe specific changes]\"\n"
                    + "- (same pattern for userview, process, theme)\n"
                    + "STEP 3: After request_user_permission returns:\n"
                    + "- approved=true: proceed with the edit_* call. If instruction is non-empty, incorporate it first.\n"
                    + "  Changes are saved DIRECTLY to the database — the user does not need to open a builder.\n"
                    + "- approved=false: skip that artifact and mention it in your summary.\n";
            case "auto": return "CURRENT MODE: Rogue (Automatic)\n"
                    + "Execute all changes immediately without asking for permission.\n"
                    + "All artifacts are saved DIRECTLY to the database.\n"
                    + "Do NOT call request_user_permission — it is not available in this mode.\n";
            // The <plan>...</plan> tags requested in this text are exactly what extractPlanText
            // searches for.
            case "plan": return "CURRENT MODE: Planning\n"
                    + "Do NOT call any edit_* tools. Think deeply and output a structured plan only.\n"
                    + "Consider:\n"
                    + "- Prinevik best practices: snake_case IDs (forms, lists, userviews, processes, fields), table names prefixed with tbl_, process assignment patterns, userview navigation UX\n"
                    + "- UI/UX: what screens the user needs and how they navigate between them\n"
                    + "- Dependencies: which artifacts to create first (form → datalist → userview)\n"
                    + "- Data model: required fields, relationships, lookup tables\n"
                    + "Output a structured plan with these sections inside <plan>...</plan> tags:\n"
                    + "## Overview\n[What is being built and why]\n"
                    + "## Artifacts to Create (in order)\n[Numbered list with name, purpose, key fields/columns]\n"
                    + "## Design Decisions\n[Rationale for choices]\n"
                    + "## Prinevik Best Practices Applied\n[Specific practices]\n";
            // Any other mode string, including one with different letter case, contributes no mode
            // section.
            default: return "";
        }
    }

    /** Builds the user-message text for the gap-analysis phase from structured Phase 1 state. */
    private String buildGapPromptText(List<JSONObject> suggestions, List<JSONObject> runtimeFailures,
            String orchResponse, String userMessage, java.util.List<String> artifactNotes) {
        // Turns the Phase 1 state into the gap analyzer's user message, in sections: artifacts
        // built, failed artifacts, optional configuration notes, the original request, and the
        // orchestrator's reply when it is non-empty. A suggestion {composerFunction: edit_form,
        // artifactName: Orders, artifactId: orders, persistedToDb: true} becomes '- edit_form:
        // Orders (id=orders) — saved'.
        StringBuilder gapPrompt = new StringBuilder();
        gapPrompt.append("ARTIFACTS BUILT:\n");
        if (suggestions.isEmpty()) {
            // An empty list prints '(none)' rather than leaving the header with nothing under it.
            gapPrompt.append("(none)\n");
        } else {
            for (JSONObject s : suggestions) {
                String fn = s.optString("composerFunction", "");
                String name = s.optString("artifactName", "");
                String id = s.optString("artifactId", "");
                gapPrompt.append("- ").append(fn).append(": ").append(name);
                // The id part is left out when artifactId is missing or empty; a missing
                // persistedToDb flag counts as NOT saved.
                if (!id.isEmpty()) gapPrompt.append(" (id=").append(id).append(")");
                // Mark whether each artifact was persisted, so the gap analyzer does not report
                // an unsaved artifact as created.
                gapPrompt.append(s.optBoolean("persistedToDb", false) ? " — saved" : " — NOT saved");
                gapPrompt.append("\n");
            }
        }
        gapPrompt.append("\nFAILED ARTIFACTS:\n");
        if (runtimeFailures.isEmpty()) {
            gapPrompt.append("(none)\n");
        } else {
            for (JSONObject f : runtimeFailures) {
                // A failure {type: form, name: Orders, reason: timeout} becomes '- form: Orders —
                // timeout'; missing keys print as empty text.
                gapPrompt.append("- ").append(f.optString("type", ""))
                        .append(": ").append(f.optString("name", ""))
                        .append(" — ").append(f.optString("reason", "")).append("\n");
            }
        }
        // Include artifact notes written at build time — allows gap analysis to write specific pending items.
        if (artifactNotes != null && !artifactNotes.isEmpty()) {
            // The notes section appears only when at least one note exists, and each note is
            // followed by a blank line.
            gapPrompt.append("\nARTIFACT CONFIGURATION NOTES (from build-time inspection):\n");
            gapPrompt.append("Use these notes to write specific, actionable pending item reasons.\n");
            for (String note : artifactNotes) {
                gapPrompt.append(note).append("\n\n");
            }
        }
        gapPrompt.append("\nORIGINAL USER REQUEST:\n").append(userMessage);
        // This section is left out when the orchestration produced no text.
        if (!orchResponse.isEmpty()) {
            gapPrompt.append("\n\nORCHESTRATOR RESPONSE (what it said after building):\n").append(orchResponse);
        }
        return gapPrompt.toString();
    }
    
    /**
     * Discovers and returns the exact simple class names of all registered composer plugins.
     * Used in the gap analysis system prompt to provide the correct composer names.
     */
    private static String discoverComposerClassNames(PluginManager pluginManager) {
        // Lists every composer plugin except the orchestrator, comma-separated, whether or not it
        // is enabled. With two composers named A and B the result is 'A, B'; with none it is an
        // empty string.
        StringBuilder names = new StringBuilder();
        for (Plugin plugin : pluginManager.list()) {
            if (plugin instanceof AbstractComposerChat
                    && !(plugin instanceof OrchestratorChat)) {
                // The separator is written before every name except the first, so no leading or
                // trailing comma appears.
                if (names.length() > 0) names.append(", ");
                names.append(org.prinevik.ai.agent.utils.PluginProxyUtil.getRealSimpleName(plugin));
            }
        }
        return names.toString();
    }

    /**
     * Built fresh for each run, so the listed class names reflect the plugins installed at that
     * moment. The prompt demands a single report_completion call, which is what files the
     * completion report popped after runAll.
     */
    private String buildGapAnalysisSystemPrompt(PluginManager pluginManager) {
        return "You are a Prinevik AI Gap Analyzer. You receive the results of an orchestration run and MUST call report_completion ONCE with a structured summary. report_completion is your ONLY output — no text before or after it.\n\n" +
                "summary: describe an artifact marked NOT saved as not saved (a preview to apply in its builder, or a failed save) — never as saved or created in the app.\n\n" +
                "RULES FOR pendingItems:\n" +
                "1. Add ONE entry for EVERY artifact in ARTIFACTS BUILT — even if it needs no manual work:\n" +
                "   {\"composer\":\"<EXACT class>\",\"name\":\"<artifact name>\",\"artifactSummary\":\"<one sentence what was created>\",\"reason\":\"<manual step — OMIT if none>\"}\n" +
                "   artifactSummary examples:\n" +
                "   - form: 'Created with 5 fields: name, email, phone, amount, date.'\n" +
                "   - datalist: 'Bound to Donor Registration form, shows 4 columns with search filter.'\n" +
                "   - userview: 'Created with two pages: Donor Registration and Donations List.'\n" +
                "   - process: 'Created with 3 steps: Submit, Review, Approve.'\n" +
                "   Composer class names (EXACT, no variations): " + discoverComposerClassNames(pluginManager) + "\n" +
                "2. Add reason ONLY when manual work is genuinely needed:\n" +
                "   - userview built → reason: 'Assign roles and permissions in Userview Builder for access control.'\n" +
                "   - If ARTIFACT CONFIGURATION NOTES are present: use them as the source of truth for process pending items.\n" +
                "     Write the reason as a concise step-by-step instruction, e.g.:\n" +
                "     'EmailTool is used at activities X and Y. To enable email sending:\\n" +
                "1. Go to Admin > General Settings > Email.\\n" +
                "2. Configure SMTP host, port, username, and password.\\n" +
                "3. Save and test with a sample email.'\n" +
                "   - If no ARTIFACT CONFIGURATION NOTES exist for a process, do NOT invent pending items for it.\n" +
                "   DO NOT add a reason just because a process was built — form-to-step mapping is already generated in the process JSON.\n" +
                "3. FAILED artifact → add entry with reason = failure message, no artifactSummary.\n" +
                "4. GRACEFUL REFUSAL → add entry with reason = 'Could not build automatically: <reason>.'\n" +
                "5. Off-topic (no builds, no build intent) → pendingItems='[]'\n" +
                "6. pendingItems MUST be a valid JSON array string.\n" +
                "7. Check best practices: snake_case IDs everywhere, tbl_ table prefixes.\n";
    }


    /**
     * Starts from the user's message and appends markers: an image count, plus notes when formJson
     * or datalistJson keys are present. Only their presence is noted; their contents are not
     * copied into the prompt text.
     */
    private String buildTaskPrompt(JSONObject incoming) {
        String userMessage = incoming.optString("message", "");
        StringBuilder sb = new StringBuilder(userMessage);

        // Determine image count from array or legacy flag
        boolean hasImage = incoming.optBoolean("hasImage", false);
        JSONArray images = incoming.optJSONArray("images");
        String imageBase64 = incoming.optString("imageBase64");
        // Images count only when hasImage is true. A non-empty images array counts by its length;
        // otherwise a legacy single image counts as one. For example, 3 entries give
        // "[3 IMAGE(S) PROVIDED]".
        int imageCount = !hasImage ? 0
                : (images != null && !images.isEmpty()) ? images.length()
                : (!imageBase64.isEmpty() ? 1 : 0);

        // No marker is added when the count is zero. For example, hasImage true with an empty
        // images array and no legacy data gives a count of 0.
        if (imageCount > 0) {
            sb.append("\n\n[").append(imageCount).append(" IMAGE(S) PROVIDED]\n")
              .append("Analyse the image(s) to identify the artifact type and call the appropriate composer tool.");
        }

        // Note if existing form/datalist JSON was included
        if (incoming.has("formJson")) {
            // has() tests only that the key exists, so even a JSON null or empty value produces
            // this marker.
            sb.append("\n\n[Current form JSON provided]");
        }
        if (incoming.has("datalistJson")) {
            sb.append("\n\n[Current datalist JSON provided]");
        }

        return sb.toString();
    }

    // ── Concrete inner agent ──────────────────────────────────────────────

    /**
     * Minimal concrete subclass of {@link SystemAgentAbstract}.
     * Provides identity strings; all execution logic is inherited.
     */
    private static class OrchestratorAgent extends SystemAgentAbstract {
        @Override protected String getAgentName()   { return "Orchestrator Agent"; }
        @Override protected String getLoggedName()  { return "AI Composer"; }
    }
}
