package org.prinevik.ai.agent.lib.composer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.Session;

import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.utils.ComposerEnablementUtil;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.ai.agent.utils.SessionLimitsUtil;
import org.prinevik.ai.agent.utils.ThreadUserUtil;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.apps.app.model.UiHtmlInjectorPluginAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSocket;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractComposerChat extends UiHtmlInjectorPluginAbstract implements PluginWebSocket {
    
    /**
     * Shared by every composer instance and type. The copy-on-write set keeps iteration safe while
     * sessions open and close on other threads.
     */
    protected static final Set<Session> sessions = new CopyOnWriteArraySet<>();
    /**
     * Per instance. It is null while this instance has no registered session, and it is recreated
     * on the next registerSession().
     */
    protected ExecutorService executorService;

    // Single daemon thread that pings every registered session. Created lazily and
    // stopped again once no session needs it.
    private static ScheduledExecutorService pingScheduler;
    private static final Object PING_LOCK = new Object();
    /**
     * Keyed by session id. schedulePing() cancels any earlier future for the same id first, so
     * each id has at most one live ping task.
     */
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> pingFutures = new ConcurrentHashMap<>();

    // Every live ExecutorService created by any composer instance. Lets shutdown() reach
    // the refs nulled out by releaseExecutorIfIdle() instead of leaking them.
    private static final Set<ExecutorService> EXECUTORS = ConcurrentHashMap.newKeySet();

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. It applies to both text and binary messages.
     */
    private static final int MAX_BUFFER_SIZE = 2 * 1024 * 1024; // 2MB

    /**
     * Shared by all instances and set back to 0 each time any instance creates a new pool.
     */
    private static final AtomicInteger WORKER_INDEX = new AtomicInteger(0);

    /** Metadata for a connected websocket session, for the admin monitor. */
    static final class SessionInfo {
        final String sessionId;
        final String composerType;       // human label (getName())
        final String composerClassName;  // fully-qualified plugin class, used to kill by class
        final String username;
        final long connectedAt;
        final String artifactType;
        // The artifact this session is editing, taken from the client's hint
        // (see captureArtifactId).
        volatile String artifactId;
        // The plugin instance this session is bound to; used to release its executor.
        final AbstractComposerChat owner;

        SessionInfo(String sessionId, String composerType, String composerClassName,
                    String username, long connectedAt, String artifactType,
                    AbstractComposerChat owner) {
            this.sessionId = sessionId;
            this.composerType = composerType;
            this.composerClassName = composerClassName;
            this.username = username;
            this.connectedAt = connectedAt;
            this.artifactType = artifactType;
            this.owner = owner;
        }
    }

    /**
     * Its size is what the max-concurrent-sessions cap counts, across every composer type.
     */
    protected static final Map<String, Session> sessionById = new ConcurrentHashMap<>();
    /**
     * It is written together with sessionById in registerSession() and removed together in
     * removeSession().
     */
    protected static final Map<String, SessionInfo> sessionInfoById = new ConcurrentHashMap<>();

    /** Error code sent to the client when the concurrent-session cap is hit. */
    public static final String ERROR_CODE_SESSION_LIMIT_REACHED = "SESSION_LIMIT_REACHED";

    /** Error code sent to the client when an admin force-closes a session from the monitor. */
    public static final String ERROR_CODE_SESSION_KILLED = "SESSION_KILLED";

    /** Error code sent to the client when a session is closed because it hit the max session duration. */
    public static final String ERROR_CODE_SESSION_DURATION_EXCEEDED = "SESSION_DURATION_EXCEEDED";

    /** Error code sent to the client when a composer type is disabled by an administrator. */
    public static final String ERROR_CODE_COMPOSER_DISABLED = "COMPOSER_DISABLED";

    /** Error code sent to the client when no AI service is active in AI Central Config. */
    public static final String ERROR_CODE_AI_SERVICES_NOT_CONFIGURED = "AI_SERVICES_NOT_CONFIGURED";

    /** Error code sent to the client when a message arrives without a valid composer token. */
    public static final String ERROR_CODE_UNAUTHORIZED = "UNAUTHORIZED";

    /** Accepted shape for a client-supplied artifact id hint. */
    private static final Pattern ARTIFACT_ID = Pattern.compile("[A-Za-z0-9_\\-.]{1,128}");

    public static final String COMPOSER_MSG_PATH = "agent/messages/agentComposer";

    public abstract String getName();
    public abstract String getVersion();
    public abstract String getDescription();
    public abstract String[] getInjectUrlPatterns();

    /** Globally unique identifier string for this composer. */
    public abstract String getComposerUuid();

    /** Builds a welcome chat response carrying the given content. */
    public static JSONObject createWelcomeMessage(String content) {
        // Marked with welcome=true so the client can tell it apart from an ordinary chat_response.
        JSONObject welcome = new JSONObject();
        welcome.put("type", "chat_response");
        welcome.put("content", content);
        welcome.put("welcome", true);
        return welcome;
    }

    protected abstract String getPlatformVersion();

    protected abstract String getMessagePath();

    /** The fully-qualified class of the AgentBuilder this composer lives in (its asset host),
     *  used as the message/i18n context. */
    protected abstract String getAgentBuilderClassName();

    /** Asset-host class used to resolve {@code @@composer.*@@} keys and load template + JS:
     *  the owning AgentBuilder if set, otherwise this class. */
    private String resolveAssetClassName() {
        // A null or empty AgentBuilder class name falls back to this plugin's own class.
        String name = getAgentBuilderClassName();
        return (name != null && !name.isEmpty()) ? name : getClassName();
    }
    
    public String getAgentName() {
        // Worked example: for a real simple name FormComposerChat the key is
        // "@@composer.FormComposerChat.name@@".
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        // Key composer.<real simple name>.name, resolved against the asset host.
        return pluginManager.processPluginTranslation("@@composer." + PluginProxyUtil.getRealSimpleName(this) + ".name@@", resolveAssetClassName(), getMessagePath());
    }

    public String getHtml(HttpServletRequest request) {
        // Never render the chat window when this composer type has been disabled.
        if (!ComposerEnablementUtil.isEnabled(realClassName())) {
            return "";
        }

        // No token issued (e.g. no signed-in user) -> nothing to render.
        String composerToken = ComposerAccessUtil.issueGrant(request);
        if (composerToken == null) {
            return "";
        }

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        Map<String, Object> data = new HashMap<>();
        data.put("composerToken", composerToken);
        data.put("contextPath", request.getContextPath());
                        
        // Reads the process environment variable "debug". Only the exact text "true", in any case,
        // turns it on.
        data.put("debug", ("true".equalsIgnoreCase(System.getenv("debug"))));
        data.put("platformVersion", getPlatformVersion());
        data.put("agentName", getAgentName());
        data.put("classPath", getClassName()); // The dispatch class -> WebSocket URL.
        data.put("assetClassPath", resolveAssetClassName()); // Where the freemarker template + JS assets live.
        data.put("composerUuid", getComposerUuid());
        data.put("placeholder", getInputPlaceholder());

        data.put("builderLabel", getBuilderLabel());
        data.put("rootElementClassName", getRootElementClassName());
        data.put("bridgeJs", getBridgeJs());
        data.put("composerLabel", getComposerLabel());

        data.put("noAiServiceTitle", pluginManager.processPluginTranslation("@@composer.noAiService.title@@", resolveAssetClassName(), getMessagePath()));
        data.put("noAiServiceDescription", pluginManager.processPluginTranslation("@@composer.noAiService.description@@", resolveAssetClassName(), getMessagePath()));
        data.put("noAiServiceButton", pluginManager.processPluginTranslation("@@composer.noAiService.button@@", resolveAssetClassName(), getMessagePath()));
        // All other client-facing strings, shipped as JSON keyed by message key.
        data.put("composerI18nJson", buildComposerI18nJson(pluginManager));
        data.put("isOrchestrator", String.valueOf(isOrchestrator()));
        data.put("showSelectedBar", String.valueOf(showSelectedElementBar()));
        
        // The template is loaded from the asset host class, not from the dispatch class passed in
        // as classPath.
        return pluginManager.getPluginFreeMarkerTemplate(data, resolveAssetClassName(), getTemplatePath(), getMessagePath());
    }

    /**
     * Every client-facing string, resolved server-side from {@code composer.<key>} (so they
     * localize via the bundle) and shipped as JSON.
     */
    private static final String[] COMPOSER_I18N_KEYS = {
        // No-AI-service card
        "noAiService.title", "noAiService.description", "noAiService.button",
        // Mode switch
        "mode.executionMode", "mode.ask", "mode.create", "mode.ask.titleShort", "mode.create.titleShort", "mode.createModeLabel", "mode.confirm", "mode.autopilot", "mode.plan",
        // Header buttons
        "header.toggleTheme", "header.toggleThemeTitle", "header.dockRight", "header.dockToggle", "header.newChat", "header.resetConversation", "header.collapse", "header.collapseToPill",
        // Element selection bar
        "selected.label", "selected.none", "selected.pathLabel", "selected.unknownElement", "selected.nonePrompt",
        // Empty state
        "emptyState.title", "emptyState.descOrchestrator", "emptyState.descOrchestratorDynamic", "emptyState.descBuilder",
        "emptyState.chip.orch.1", "emptyState.chip.orch.2", "emptyState.chip.orch.3", "emptyState.chip.orch.4",
        "emptyState.chip.builder.1", "emptyState.chip.builder.2", "emptyState.chip.builder.3",
        // Input + image upload + hint line
        "input.placeholder", "input.selectService", "input.selectAiServiceTitle", "input.attachImage", "input.uploadImage", "input.addMoreImages", "input.removeImage", "image.invalidType", "image.tooLarge", "input.send", "input.stop", "input.placeholderAsk", "input.placeholderBuild",
        "hint.key.enter", "hint.key.shift", "hint.key.ctrl", "hint.key.j", "hint.send", "hint.newLine", "hint.hide",
        // Pill
        "pill.defaultName", "pill.openAria",
        // Timeline phases (+ rotating thinking messages)
        "timeline.working",
        "timeline.thinking.1", "timeline.thinking.2", "timeline.thinking.3", "timeline.thinking.4", "timeline.thinking.5", "timeline.thinking.6", "timeline.thinking.7", "timeline.thinking.8", "timeline.thinking.9", "timeline.thinking.10", "timeline.thinking.11", "timeline.thinking.12", "timeline.thinking.13", "timeline.thinking.14", "timeline.thinking.15",
        "trace.llmFallback", "trace.task.running", "trace.task.success", "trace.task.failed", "trace.tool.running", "trace.tool.success", "trace.tool.failed", "trace.llm.running", "trace.llm.success", "trace.llm.failed",
        // Approval chip
        "approval.title", "approval.approveRun", "approval.skip", "approval.addInstruction", "approval.defaultTitle", "approval.defaultDesc", "approval.approved",
        // Finished build summary
        "success.noun.form", "success.noun.datalist", "success.noun.process", "success.noun.userview", "success.noun.theme", "success.noun.default", "success.builder.form", "success.builder.datalist", "success.builder.process", "success.builder.userview", "success.builder.theme", "success.builder.default", "success.titleNamed", "success.titleUnnamed", "success.metaWithTable", "success.metaSaved",
        "success.openIn",
        // Plan card
        "plan.mode", "plan.accept", "plan.executeUsing", "plan.ask.title", "plan.create.title", "plan.autopilot.title", "plan.yesExecute", "plan.no", "plan.tellPlaceholder",
        // Apply rail / steps / actions / builder chip
        "apply.perfect", "apply.okay", "apply.noChanges", "apply.success", "steps.hide", "steps.show", "action.apply", "action.cancel", "builder.defaultLabel", "builder.genericLabel",
        // Undo / redo toasts
        "undo.nothing", "undo.done.none", "undo.done.one", "undo.done.many", "redo.nothing", "redo.done.none", "redo.done.one", "redo.done.many",
        // CTA / sidebar chips / suggestion card
        "cta.readyToApply", "cta.open", "cta.result", "cta.viewInBuilderSaved", "cta.view", "cta.openInBuilderApply", "cta.copyJson", "cta.viewJson", "sidebar.launch", "sidebar.remove", "report.item", "common.dismiss", "suggestion.badge", "suggestion.prepared", "suggestion.applyChanges", "suggestion.applying", "suggestion.applied",
        // Connection / status / error lines
        "conn.failed", "conn.reloadLink", "conn.toReconnect", "conn.failedRefresh", "conn.lostReconnecting", "conn.notSent", "send.enterMessage", "send.sending", "status.aiWorking", "status.generationStopped", "status.takingLonger", "status.completed", "status.buildingSection", "status.addedSection",
        "error.prefix", "error.unknown", "error.failedToSend", "error.agenticFailed", "error.couldNotApply", "error.failedToGenerate", "error.bridgeUnavailable", "error.noBuilderData",
        // Window titles
        "window.undock", "window.dockRight",
        // Session monitor + live-session terminations
        "session.openMonitor", "session.limitReached", "session.terminated", "session.durationExceeded", "session.unauthorized", "session.composerDisabled", "session.toStartNewSession",
        // Max-session-duration countdown notice
        "session.minutesLeft", "session.willCloseAutomatically", "builder.suffix"
    };

    private String buildComposerI18nJson(PluginManager pluginManager) {
        String className = resolveAssetClassName(); // AgentBuilder bundle holds the key namespace
        String messagePath = getMessagePath();
        JSONObject json = new JSONObject();
        for (String key : COMPOSER_I18N_KEYS) {
            // Each key is wrapped as "@@composer.<key>@@". For example, "mode.ask" is looked up as
            // "@@composer.mode.ask@@".
            json.put(key, pluginManager.processPluginTranslation("@@composer." + key + "@@", className, messagePath));
        }
        return json.toString();
    }

    /** Label shown in the connection header. Generic subtitle by default. */
    protected String getComposerLabel() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.processPluginTranslation("@@composer.llm.label@@", resolveAssetClassName(), getMessagePath());
    }

    /**
     * Resolve a full message key (e.g. {@code composer.error.disabled}) against the AgentBuilder
     * bundle.
     */
    private String composerMessage(String key) {
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pm.processPluginTranslation("@@" + key + "@@", getAgentBuilderClassName(), getMessagePath());
    }

    protected String getBuilderLabel() {
        return "design";
    }

    protected String getRootElementClassName() {
        return null;
    }

    protected String getInputPlaceholder() {
        return "Describe what you want to create or modify.";
    }

    protected String getBridgeJs() {
        // Each bridge function returns null, or does nothing, when CustomBuilder or the needed
        // member is absent. getJson also returns null when the builder's JSON does not parse.
        return "window.ComposerBridge = {\n" +
               "  getJson: function() {\n" +
               "    if (typeof CustomBuilder !== 'undefined' && typeof CustomBuilder.getJson === 'function') {\n" +
               "      try { return JSON.parse(CustomBuilder.getJson()); } catch(e) { return null; }\n" +
               "    }\n" +
               "    return null;\n" +
               "  },\n" +
               "  loadJson: function(json) {\n" +
               "    if (typeof CustomBuilder !== 'undefined' && typeof CustomBuilder.loadJson === 'function') {\n" +
               "      CustomBuilder.loadJson(JSON.stringify(json), true);\n" +
               "    }\n" +
               "  },\n" +
               "  getPaletteElements: function() {\n" +
               "    if (typeof CustomBuilder !== 'undefined' && CustomBuilder.paletteElements) return CustomBuilder.paletteElements;\n" +
               "    return null;\n" +
               "  }\n" +
               "};";
    }

    /**
     * Checks run in order: the composer type must be enabled, then the user must be logged in,
     * then the session cap must not be reached. Only after that are buffers set, the session
     * registered and the ping scheduled. A rejected session is never registered.
     */
    @Override
    public void onOpen(Session session) {
        try {
            // Refuse a new session outright if this composer type has been disabled by an
            // administrator.
            if (!ComposerEnablementUtil.isEnabled(realClassName())) {
                LogUtil.info(getClassName(), "Rejecting new session: this composer type has been disabled by an administrator.");
                try {
                    WebsocketUtil.sendErrorMessage(this, session, composerMessage("composer.error.disabled"), ERROR_CODE_COMPOSER_DISABLED);
                } catch (Exception e) { /* socket may already be closing */ }
                try {
                    session.close();
                } catch (Exception e) { /* socket may already be closing */ }
                return;
            }

            // Refuse a websocket for anyone who is not logged in to the platform.
            if (!ComposerAccessUtil.isLoggedIn()) {
                LogUtil.info(getClassName(), "Rejecting new session: the connection is not logged in.");
                rejectUnauthorized(session);
                return;
            }

            // Snapshot current session limits.
            SessionLimitsUtil.Config limits = SessionLimitsUtil.load();
            
            // Refuse the new session before allocating an executor if the cap is hit.
            // The check and the slot reservation happen together, so concurrent opens cannot exceed the cap.
            boolean limitReached;
            synchronized (sessionById) {
                limitReached = limits.maxSessionsEnabled && sessionById.size() >= limits.maxSessions;
                if (!limitReached) {
                    sessionById.put(session.getId(), session);
                }
            }
            if (limitReached) {
                LogUtil.info(getClassName(), "Rejecting new session: max concurrent sessions (" + limits.maxSessions + ") reached.");
                try {
                    WebsocketUtil.sendErrorMessage(this, session, composerMessage("composer.error.sessionLimitReached"), ERROR_CODE_SESSION_LIMIT_REACHED);
                } catch (Exception e) { /* socket may already be closing */ }
                try {
                    session.close();
                } catch (Exception e) { /* socket may already be closing */ }
                return;
            }

            // Set before any message handling, so the limit applies from the first frame.
            session.setMaxTextMessageBufferSize(MAX_BUFFER_SIZE);
            session.setMaxBinaryMessageBufferSize(MAX_BUFFER_SIZE);

            // Server-side hard idle cap.
            session.setMaxIdleTimeout(limits.idleTimeoutMinutes * 60 * 1000L);

            // Snapshot who opened this and when, for the admin monitor.
            String username = null;
            try {
                WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
                // A failure here leaves username null. The monitor then shows an empty string.
                username = wum.getCurrentUsername();
            } catch (Exception ignored) { /* best-effort only */ }
            // This one timestamp feeds the client deadline below, the server-side duration check
            // in checkSession() and the monitor's connectedForSeconds.
            long connectedAt = System.currentTimeMillis();
            // The artifact type this session is bound to; falls back to the composer's
            // simple name when it has no builder route.
            String artifactType = getOrchestratorBuilderType();
            // Used when the composer has no orchestrator builder route, for example when it has no
            // function name.
            if (artifactType == null) artifactType = PluginProxyUtil.getRealSimpleName(this);
            registerSession(session, new SessionInfo(session.getId(), getName(), realClassName(), username,
                    connectedAt, artifactType, this));
            LogUtil.debug(getClassName(), "WebSocket connected. Session ID: " + session.getId());

            // If a max-session-duration is in force, tell this client its absolute cut-off so it can show
            // a countdown. Sent once, on open; the server enforces it too.
            if (limits.maxDurationEnabled) {
                JSONObject durationInfo = new JSONObject();
                durationInfo.put("type", "session_duration_info");
                // Worked example: with a 120-minute limit the deadline is connectedAt + 7,200,000
                // ms. It is an absolute server time, not a remaining duration.
                durationInfo.put("deadlineAt", connectedAt + limits.maxDurationMinutes * 60L * 1000L);
                WebsocketUtil.sendMessage(this, session, durationInfo.toString());
            }

            // Schedule this session's first ping after 1 second, then every 30 seconds.
            schedulePing(session);

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onOpen Error");
            // Undoes whatever registration happened before the failure, including the executor
            // created in registerSession().
            cleanupSession(session);
        }
    }

    @Override
    public void onClose(Session session) {
        try {
            // Centralized cleanup of the session's bookkeeping, ping task and executor.
            cleanupSession(session);
            // cleanupSession() can run several times for one session, from ping, kill or error
            // paths. Every removal it does is a no-op the second time.
            LogUtil.debug(getClassName(), "WebSocket disconnected. Session ID: " + session.getId());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onClose Error");
        }
    }

    /**
     * Register the session <em>and create this instance's executor</em> under one lock,
     * so a concurrent releaseExecutorIfIdle() from a just-closed session can never shut
     * down the executor between {@code sessionById.put} and the first {@link #executorService}
     * dispatch.
     */
    synchronized void registerSession(Session session, SessionInfo info) {
        // A pool released by releaseExecutorIfIdle() is null here and a shut-down one is replaced.
        // A new pool is therefore created only for the first session after an idle spell.
        if (executorService == null || executorService.isShutdown()) {
            // Restart worker numbering for the fresh pool.
            WORKER_INDEX.set(0);
            executorService = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                // Threads are named <class name>-Worker-N, with N counting from 0 for each new
                // pool.
                t.setName(getClassName() + "-Worker-" + WORKER_INDEX.getAndIncrement());
                return t;
            });
            // Registered so shutdown() can still reach this pool after releaseExecutorIfIdle() has
            // nulled the field.
            EXECUTORS.add(executorService);
        }
        sessions.add(session);
        sessionById.put(session.getId(), session);
        // This entry, with owner == this, is what releaseExecutorIfIdle() looks for. It must be in
        // place before the instance lock is released.
        sessionInfoById.put(session.getId(), info);
    }

    /**
     * Runs after registerSession(). The session is already in sessionById, so
     * stopPingSchedulerIfIdle() cannot shut the scheduler down between its creation here and the
     * scheduling call.
     */
    void schedulePing(Session session) {
        String sessionId = session.getId();
        synchronized (PING_LOCK) {
            if (pingScheduler == null || pingScheduler.isShutdown()) {
                // One daemon thread serves every session of every composer type, and it does not
                // hold the JVM open. Its name uses the class of whichever instance created it.
                pingScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r);
                    t.setName(getClassName() + "-Ping-0");
                    t.setDaemon(true);
                    return t;
                });
            }
            // A reconnect that reuses an id must not leave two ping tasks running for it.
            ScheduledFuture<?> stale = pingFutures.remove(sessionId);
            if (stale != null) {
                stale.cancel(false);
            }
            // The first run is after 1 second, then every 30 seconds at a fixed rate. If a run
            // throws anything other than the caught RejectedExecutionException, the scheduler
            // suppresses all later runs of this task.
            ScheduledFuture<?> pingFuture = pingScheduler.scheduleAtFixedRate(() -> {
                // Self-cancel if this exact session was already removed (or replaced by a new
                // connection with the same id).
                if (sessionById.get(sessionId) != session) {
                    removeSession(session);
                    return;
                }

                // Snapshot the executor field and use it directly; other sessions can null it
                // out at any time via releaseExecutorIfIdle(). A null snapshot is treated
                // exactly like a shutdown executor.
                ExecutorService es = executorService;
                try {
                    if (es == null) throw new RejectedExecutionException();
                    // The actual check runs on the instance pool, so a slow send never holds up
                    // the single ping thread for other sessions.
                    es.execute(() -> checkSession(session));
                } catch (RejectedExecutionException e) {
                    // Pool shut down; clean up this session rather than leaving it
                    // referencing a dead pool.
                    cleanupSession(session);
                }
            }, 1, 30, TimeUnit.SECONDS);
            pingFutures.put(sessionId, pingFuture);
        }
    }

    void checkSession(Session session) {
        try {
            SessionLimitsUtil.Config durationLimits = SessionLimitsUtil.load();
            SessionInfo info = sessionInfoById.get(session.getId());
            if (durationLimits.maxDurationEnabled && info != null) {
                // Integer division floors to whole minutes. With a 60-minute limit, an age of
                // 3,599,999 ms counts as 59 and is kept, while 3,600,000 ms counts as 60 and is
                // closed. Because checks run every 30 seconds, the close can come up to about 30
                // seconds after the deadline.
                long ageMinutes = (System.currentTimeMillis() - info.connectedAt) / 60000L;
                if (ageMinutes >= durationLimits.maxDurationMinutes) {
                    LogUtil.info(getClassName(), "Session " + session.getId() + " reached the maximum session duration (" + durationLimits.maxDurationMinutes + " min), closing automatically.");
                    try {
                        // The client is told the reason before the socket closes. A failed send
                        // does not stop the cleanup.
                        WebsocketUtil.sendErrorMessage(this, session, composerMessage("composer.error.sessionDurationExceeded"), ERROR_CODE_SESSION_DURATION_EXCEEDED);
                    } catch (Exception e) { /* socket may already be closing */ }
                    // Bookkeeping is cleared before close(), so the onClose() that close() may
                    // trigger finds nothing left to remove.
                    cleanupSession(session);
                    try {
                        session.close();
                    } catch (Exception e) { /* socket may already be closing */ }
                    return;
                }
            }

            boolean open;
            // The open check and the ping are done as one step, relative to any other code that
            // locks on the same Session object.
            synchronized (session) {
                open = session.isOpen();
                if (open) {
                    // An empty ping payload. Only a failure to send matters here, not a reply.
                    session.getAsyncRemote().sendPing(ByteBuffer.wrap(new byte[0]));
                }
            }
            if (!open) {
                LogUtil.debug(getClassName(), "Session " + session.getId() + " is already closed but was still registered. Cleaning it up.");
                cleanupSession(session);
            }
        } catch (IOException | IllegalStateException e) {
            // A failed ping is usually a normal disconnect, not a real fault. Log it quietly,
            // without a stack trace.
            LogUtil.debug(getClassName(), "Ping detected a lost connection for session: " + session.getId() + " (client likely disconnected abruptly, e.g. browser closed/killed). Cleaning up the session automatically — this is expected and not an error.");
            // The session is cleaned up before close() is attempted, so its entries and ping task
            // are gone even if close() throws.
            cleanupSession(session);
            try {
                session.close();
            } catch (Exception ignored) { /* socket already down */ }
        }
    }

    /**
     * Close everything owned by this instance, the session's ping task and its
     * executor, so no failure path leaks a live executor.
     */
    private void cleanupSession(Session session) {
        // removeSession() also releases the owner's executor via its SessionInfo. This direct call
        // covers sessions that were never registered and so have no SessionInfo, such as one
        // refused in onOpen().
        removeSession(session);
        releaseExecutorIfIdle();
    }

    /**
     * Remove a session from the bookkeeping, cancel its ping task, release the owning
     * instance's executor if it has no sessions left, and stop the shared ping scheduler
     * if nothing left needs it.
     */
    static void removeSession(Session session) {
        // Each map removal returns null on a repeat call, so calling this twice for one session is
        // harmless.
        if (session == null) return;
        String sessionId = session.getId();
        sessions.remove(session);
        sessionById.remove(sessionId);
        SessionInfo info = sessionInfoById.remove(sessionId);
        ScheduledFuture<?> future = pingFutures.remove(sessionId);
        if (future != null) {
            // cancel(false) lets a ping run that is already in progress finish rather than
            // interrupting it.
            future.cancel(false);
        }
        // Release the owning instance's executor once none of ITS sessions remain.
        if (info != null && info.owner != null) {
            // Called after the SessionInfo is removed, so this session no longer counts as keeping
            // the owner's pool alive.
            info.owner.releaseExecutorIfIdle();
        }
        // Runs last, after this session's id has left both sessionById and pingFutures.
        stopPingSchedulerIfIdle();
    }

    /** Stop the shared ping scheduler once no session remains. */
    private static void stopPingSchedulerIfIdle() {
        synchronized (PING_LOCK) {
            // Both maps must be empty. A ping future whose session entry is already gone still
            // keeps the scheduler alive.
            if (pingScheduler != null && sessionById.isEmpty() && pingFutures.isEmpty()) {
                pingScheduler.shutdown();
                pingScheduler = null;
            }
        }
    }

    /**
     * Release THIS instance's cached thread pool once none of its sessions remain, so
     * idle plugins hold no worker threads. Prunes terminated pools from the shared
     * registry as a side effect.
     */
    synchronized void releaseExecutorIfIdle() {
        // Pools that have fully terminated are dropped from the registry, so EXECUTORS does not
        // grow with every idle cycle.
        EXECUTORS.removeIf(ExecutorService::isTerminated);
        if (executorService == null) return;
        // A linear scan over every session of every composer type, made under this instance's
        // lock.
        for (SessionInfo info : sessionInfoById.values()) {
            if (info.owner == this) {
                return; // this instance still has a live session; keep its pool
            }
        }
        // shutdown() lets running checks finish but refuses new tasks. A ping task that reads the
        // nulled field treats it as rejected and cleans up its session.
        executorService.shutdown();
        executorService = null;
    }

    /**
     * Force-close remaining sessions, cancel every pending ping task, stop the shared ping
     * scheduler, and shut down every tracked executor, including the ones whose refs were
     * already nulled by releaseExecutorIfIdle().
     */
    public static void shutdown() {
        // The loop iterates over a copy, and each session is removed before close(), so the
        // onClose() callbacks that close() may trigger find nothing to undo.
        for (Session session : new ArrayList<>(sessionById.values())) {
            removeSession(session);
            try {
                session.close();
            } catch (Exception ignored) { /* best-effort during shutdown */ }
        }
        // Clears anything registered while the loop above was running.
        sessions.clear();
        sessionById.clear();
        sessionInfoById.clear();

        // Cancels ping futures whose sessions were no longer in sessionById when the loop ran.
        for (ScheduledFuture<?> future : pingFutures.values()) {
            future.cancel(false);
        }
        pingFutures.clear();

        synchronized (PING_LOCK) {
            if (pingScheduler != null) {
                // shutdownNow() interrupts a ping run in progress instead of waiting for it to
                // finish.
                pingScheduler.shutdownNow();
                pingScheduler = null;
            }
        }

        // Covers pools whose field was already nulled but which have not yet terminated.
        for (ExecutorService es : EXECUTORS) {
            es.shutdownNow();
        }
        EXECUTORS.clear();
    }

    // ---- Active-session snapshot for the admin monitor ----

    /** Session counts, total and per composer type. Pure in-memory reads. */
    public static JSONObject getSessionSummary() {
        JSONObject byType = new JSONObject();
        for (SessionInfo info : sessionInfoById.values()) {
            // Counted by display name. Two composer classes that share a getName() value are
            // merged into one count.
            byType.put(info.composerType, byType.optInt(info.composerType, 0) + 1);
        }
        JSONObject summary = new JSONObject();
        summary.put("total", sessionInfoById.size());
        summary.put("byType", byType);
        return summary;
    }

    /** One JSON object per live websocket session, for the session-monitor list. */
    public static JSONArray listActiveSessions() {
        JSONArray arr = new JSONArray();
        long now = System.currentTimeMillis();
        for (SessionInfo info : sessionInfoById.values()) {
            JSONObject o = new JSONObject();
            o.put("sessionId", info.sessionId);
            o.put("composerType", info.composerType);
            o.put("username", info.username != null ? info.username : "");
            o.put("connectedAt", info.connectedAt);
            // Floored to whole seconds. For example, 89,999 ms shows as 89.
            o.put("connectedForSeconds", (now - info.connectedAt) / 1000L);
            o.put("artifactType", info.artifactType != null ? info.artifactType : "");
            o.put("artifactId", info.artifactId != null ? info.artifactId : "");
            arr.put(o);
        }
        return arr;
    }

    /** Force-close a single session (admin action). Notifies the client first. */
    public static boolean killSession(String sessionId) {
        Session session = sessionById.get(sessionId);
        if (session == null) return false;
        try {
            // This is a static context, so the class object is passed where other callers pass the
            // plugin instance. The text is a fixed English string.
            WebsocketUtil.sendErrorMessage(AbstractComposerChat.class, session,
                    "This session was closed by an administrator.", ERROR_CODE_SESSION_KILLED);
        } catch (Exception ignored) { /* socket may already be dying */ }
        // Removed before close(), so the onClose() that follows has nothing left to undo.
        removeSession(session);
        try {
            session.close();
        } catch (Exception ignored) { /* best-effort */ }
        LogUtil.info(AbstractComposerChat.class.getName(), "Session " + sessionId + " was killed by an administrator.");
        return true;
    }

    /** Force-close every session across all composer types. */
    public static int killAllSessions() {
        int count = 0;
        // Iterates over a snapshot of the ids because killSession() removes entries from the live
        // map.
        for (String id : new ArrayList<>(sessionById.keySet())) {
            if (killSession(id)) count++;
        }
        return count;
    }

    /** Force-close all sessions for one composer class. */
    public static int killSessionsByComposerClass(String className) {
        int count = 0;
        for (SessionInfo info : new ArrayList<>(sessionInfoById.values())) {
            // A null className matches nothing and returns 0. The match is on the exact class name
            // stored at onOpen(), which comes from realClassName().
            if (className != null && className.equals(info.composerClassName) && killSession(info.sessionId)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        // Like the ping path, an onError here is usually just a dropped connection.
        // Log it quietly rather than as a stack-traced error.
        LogUtil.debug(getClassName(), "WebSocket connection lost for session: " + session.getId() + " (likely an abrupt client disconnect, e.g. browser closed/killed). Handling accordingly.");
        try {
            // The send is usually expected to fail here. The failure is logged at debug level
            // only, and cleanup and close still run.
            WebsocketUtil.sendErrorMessage(this, session, composerMessage("composer.error.connectionLost"));
        } catch (Exception ignored) {
            LogUtil.debug(getClassName(), "Could not deliver the error notice for session: " + session.getId() + " — the connection was already closed.");
        }
        cleanupSession(session);
        try {
            session.close();
        } catch (Exception ignored) { /* best-effort */ }
    }

    /** This plugin instance's real class name (its WebSocket dispatch key), via the shared proxy util. */
    protected final String realClassName() {
        // This is the same value that onOpen(), getHtml() and the enablement checks pass to
        // ComposerEnablementUtil.
        return PluginProxyUtil.getRealClassName(this);
    }

    /**
     * Thread-local carrying the composer class that is handling the current message, set by
     * {@link #onMessage} and by tasks wrapped with {@link #withComposerContext}.
     */
    private static final ThreadLocal<String> ACTIVE_COMPOSER_CLASS = new ThreadLocal<>();

    /** The composer class bound to the current thread, or null if none. */
    public static String getActiveComposerClass() {
        return ACTIVE_COMPOSER_CLASS.get();
    }

    /** {@link #getActiveComposerClass()} falling back to the given class when none is bound. */
    public static String getActiveComposerClass(Class<? extends AbstractComposerChat> fallback) {
        String active = ACTIVE_COMPOSER_CLASS.get();
        // An empty string bound on the thread counts as unbound.
        return (active != null && !active.isEmpty()) ? active : fallback.getName();
    }

    public static void setActiveComposerClass(String className) {
        ACTIVE_COMPOSER_CLASS.set(className);
    }

    public static void clearActiveComposerClass() {
        ACTIVE_COMPOSER_CLASS.remove();
    }

    /**
     * Wraps a Runnable that will be handed off to another thread so that it carries the
     * given composer class along (and the current user, via
     * {@link ThreadUserUtil#wrapRunnable(Runnable)}). The previous value is restored afterwards.
     */
    public static Runnable withComposerContext(String className, Runnable task) {
        // The user binding is applied inside the composer-class binding, so the wrapped task sees
        // both.
        Runnable userBoundTask = ThreadUserUtil.wrapRunnable(task);
        return () -> {
            String previous = ACTIVE_COMPOSER_CLASS.get();
            // A null or empty className leaves whatever value the running thread already holds.
            if (className != null && !className.isEmpty()) {
                ACTIVE_COMPOSER_CLASS.set(className);
            }
            try {
                userBoundTask.run();
            } finally {
                // Restoring the previous value, rather than always removing it, keeps nested
                // wrapped tasks on one thread from clearing the outer binding. Removing it when
                // there was none stops pooled threads from carrying the value into unrelated work.
                if (previous != null) {
                    ACTIVE_COMPOSER_CLASS.set(previous);
                } else {
                    ACTIVE_COMPOSER_CLASS.remove();
                }
            }
        };
    }

    /**
     * Final, so a subclass cannot skip the token check. Subclasses only get handleMessage(), and
     * only with the authorized message.
     */
    @Override
    public final void onMessage(String message, Session session) {
        // Nothing reaches handleMessage() unless the client proves it holds a valid composer
        // token for this session. The token is consumed here.
        String authorized = authorize(message, session);
        if (authorized == null) {
            rejectUnauthorized(session);
            return;
        }

        // Set only after authorization. The finally clause removes it so a container thread never
        // keeps it for the next message it handles.
        ACTIVE_COMPOSER_CLASS.set(realClassName());
        try {
            // Receives the authorized form of the message. That form has no token and has the
            // grant's appId and appVersion.
            captureArtifactId(authorized, session);
            handleMessage(authorized, session);
        } finally {
            ACTIVE_COMPOSER_CLASS.remove();
        }
    }

    /**
     * Check the message's composer token, strip it, and inject {@code appId}/{@code appVersion}
     * from the grant rather than trusting what the client put there. Returns null when the
     * message is refused.
     */
    private String authorize(String message, Session session) {
        try {
            JSONObject json = new JSONObject(message);
            // A missing composerToken field is passed to findGrant() as an empty string.
            ComposerAccessUtil.Grant grant = ComposerAccessUtil.findGrant(session, json.optString("composerToken", ""));
            if (grant == null) {
                LogUtil.info(getClassName(), "Refusing message for session " + session.getId()
                        + ": no valid composer token (not logged in, logged out, or not opened from a builder page of an app the user may edit).");
                return null;
            }
            // The token is removed so handleMessage() and anything it logs never see it. Any appId
            // or appVersion the client sent is overwritten with the grant's values.
            json.remove("composerToken");
            json.put("appId", grant.appId);
            json.put("appVersion", grant.appVersion);
            return json.toString();
        } catch (Exception e) {
            // A frame that is not parseable as a JSON object is not a composer request.
            LogUtil.info(getClassName(), "Refusing a message that is not a composer request for session " + session.getId());
            // Any parse or lookup exception refuses the message the same way a missing grant does.
            return null;
        }
    }

    /**
     * Used both before and after registration. cleanupSession() is harmless for a session that was
     * never registered.
     */
    private void rejectUnauthorized(Session session) {
        try {
            WebsocketUtil.sendErrorMessage(this, session, composerMessage("composer.error.unauthorized"), ERROR_CODE_UNAUTHORIZED);
        } catch (Exception ignored) { /* socket already dying */ }
        cleanupSession(session);
        try {
            session.close();
        } catch (Exception ignored) { /* best-effort */ }
    }

    /** Record which artifact a session is editing, from the client's artifact id hint. */
    private void captureArtifactId(String message, Session session) {
        if (!isOrchestratorArtifactInUrl()) return;
        try {
            JSONObject json = new JSONObject(message);
            // A missing field gives null, which is ignored.
            String candidate = json.optString("artifactIdCandidate", null);
            // Must be 1 to 128 characters drawn from letters, digits, "_", "-" and ".". Anything
            // else is ignored, and the previously recorded id stays in place.
            if (candidate != null && ARTIFACT_ID.matcher(candidate).matches()) {
                SessionInfo info = sessionInfoById.get(session.getId());
                if (info != null) info.artifactId = candidate;
            }
        } catch (Exception ignored) { /* not a JSON chat message; nothing to record */ }
    }

    /**
     * Gate a chat-bound WebSocket message on an AI service being configured and active.
     *
     * <p>Returns {@code true} if a service is active and processing may continue. Otherwise it
     * logs an info entry, sends the client an error with code
     * {@value #ERROR_CODE_AI_SERVICES_NOT_CONFIGURED}, and returns {@code false}.</p>
     */
    protected boolean ensureAiServiceConfigured(Session session, String messageType) {
        // Checked on every call, so activating a service in AI Central Config takes effect without
        // reconnecting.
        if (CredentialUtil.hasActiveAiService()) {
            return true;
        }
        LogUtil.info(getClassName(), "Refusing '" + messageType + "' for session " + session.getId()
                + ": no AI service is configured and activated. Add and activate one in AI Central Config.");
        WebsocketUtil.sendErrorMessage(this, session,
                AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", getAgentBuilderClassName(),
                "agent/messages/agentComposer"), ERROR_CODE_AI_SERVICES_NOT_CONFIGURED);
        return false;
    }

    /**
     * Handle an authorized message, after the composer-token gate in {@link #onMessage}.
     *
     * @param message the message JSON with the token removed and appId/appVersion taken from the grant
     * @param session the websocket session the message arrived on
     */
    protected abstract void handleMessage(String message, Session session);

    /**
     * Always true, so the composer is also injected when pages are switched via ajax theme
     * page switching.
     */
    @Override
    public boolean isIncludeForAjaxThemePageSwitching() {
        return true;
    }

    protected String getTemplatePath() {
        return "/resources/agent/feature/composer/ComposerChat.ftl";
    }
    
    /** Default is enabled. */
    public boolean isOrchestratorEnabled() {
        return true;
    }

    /** This composer type's own enabled state. */
    public final boolean isComposerFeatureEnabled() {
        return ComposerEnablementUtil.isEnabled(realClassName());
    }

    /**
     * When true, this composer acts as the orchestrator that drives sub-builders via
     * {@link #getOrchestratorRules()} and {@link #getOrchestratorFunction()}. Default false
     * (sub-agent).
     */
    protected boolean isOrchestrator() {
        return false;
    }

    /**
     * Whether this composer shows the "Selected element(s)" context bar. Default true;
     * override to hide it.
     */
    protected boolean showSelectedElementBar() {
        return true;
    }

    /**
     * (Orchestrator plugin only) The orchestrator system prompt carrying the routing rules.
     * Null by default.
     */
    public String getOrchestratorRules() {
        return null;
    }

    /**
     * Name of the function the orchestrator LLM is given to invoke this sub-builder.
     * Null by default, meaning this composer does not participate in orchestration.
     */
    public String getOrchestratorFunctionName() {
        return null;
    }

    /** Description of {@link #getOrchestratorFunctionName()} shown to the LLM. */
    public String getOrchestratorFunctionDescription() {
        return "";
    }

    /**
     * Builds the {@link Function} this sub-builder exposes to the orchestrator, or null when it
     * doesn't participate (no function name). Parameters: {@code userMessage, appId, appVersion,
     * json (current artifact JSON)} and the optional {@code imageIndices}.
     */
    public Function getOrchestratorFunction() {
        // A null name means this composer takes no part in orchestration. An empty name still
        // builds a Function.
        String fnName = getOrchestratorFunctionName();
        if (fnName == null) {
            return null;
        }
        Function func = new Function(fnName, getOrchestratorFunctionDescription());
        func.addParameter("userMessage", Function.ParameterType.STRING, "The user's instruction for creating or editing the artifact", true);
        func.addParameter("appId", Function.ParameterType.STRING, "Prinevik application ID", true);
        func.addParameter("appVersion", Function.ParameterType.STRING, "Prinevik application version", true);
        func.addParameter("json", Function.ParameterType.STRING, "Current artifact JSON as a string (pass '{}' for new artifacts)", true);
        func.addParameter("imageIndices", Function.ParameterType.STRING,
                "Comma-separated 0-based indices of uploaded images to forward to this sub-agent. Example: '0' for the first image, '0,2' for the first and third. Omit or leave empty when this sub-agent builds from prior artifacts and does not need any image.", false);
        return func;
    }

    /**
     * The builder route path this sub-builder edits, taken from the first of its own
     * getInjectUrlPatterns() after the app console prefix. {@code null} when there is no
     * pattern, no matching prefix, or no function name.
     */
    public String getOrchestratorBuilderPath() {
        if (getOrchestratorFunctionName() == null) {
            return null;
        }
        String[] patterns = getInjectUrlPatterns();
        if (patterns == null || patterns.length == 0) {
            return null;
        }
        String prefix = "/web/console/app/*/*/";
        String p = patterns[0];
        int idx = p.indexOf(prefix);
        if (idx < 0) {
            return null;
        }
        String rest = p.substring(idx + prefix.length());
        if (rest.endsWith("/*")) {
            rest = rest.substring(0, rest.length() - 2);
        } else if (rest.endsWith("*")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        // Strips every trailing slash. For example, "datalist//" becomes "datalist". A path that
        // ends up empty becomes null.
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return rest.isEmpty() ? null : rest;
    }

    /** Builder type key, the first segment of {@link #getOrchestratorBuilderPath()}. */
    public String getOrchestratorBuilderType() {
        String path = getOrchestratorBuilderPath();
        // Worked example: "userview/builder" gives "userview". This value is also the artifactType
        // that onOpen() records.
        return path == null ? null : path.split("/")[0];
    }

    /**
     * Whether this sub-builder's route carries the artifact ID (its first inject pattern
     * ends in {@code /*}).
     */
    public boolean isOrchestratorArtifactInUrl() {
        if (getOrchestratorFunctionName() == null) {
            return false;
        }
        String[] patterns = getInjectUrlPatterns();
        // Uses the same patterns[0] as getOrchestratorBuilderPath(). A pattern ending in "*"
        // without the slash does not count.
        return patterns != null && patterns.length > 0 && patterns[0].endsWith("/*");
    }

    /**
     * Namespace for this sub-agent's orchestrator-suggestion storage slot, derived from the
     * class name without its "ComposerChat" suffix. Null when there is no function name.
     */
    public String getOrchestratorStorageKey() {
        if (getOrchestratorFunctionName() == null) {
            return null;
        }
        String simple = PluginProxyUtil.getRealSimpleName(this);
        // The suffix is removed only at the end of the name. Worked example: "FormComposerChat"
        // gives "prinevik.orchestrator.suggestion.form". A name without the suffix is simply
        // lowercased.
        String segment = simple.replaceFirst("ComposerChat$", "").toLowerCase();
        return "prinevik.orchestrator.suggestion." + segment;
    }

    public JSONObject getServerSidePaletteElements() {
        return null;
    }

    /**
     * In-process execution for server-driven callers: takes one incoming JSON message (the
     * same shape the UI sends over WebSocket) and emits the resulting events into eventSink.
     * The default reports that headless execution is not supported.
     */
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        JSONObject err = new JSONObject();
        err.put("type", "agentic_error");
        err.put("message", getName() + " does not support headless execution");
        // The error is sent through eventSink and nothing is thrown. Callers must check for type
        // "agentic_error".
        eventSink.accept(err);
    }

    /**
     * Persist a built artifact JSON to its builder. Default false = unsupported.
     */
    public boolean persistArtifact(String appId, String appVersion, JSONObject artifactJson) {
        return false;
    }
}
