package org.prinevik.ai.agent.lib.composer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.Session;

import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.utils.ComposerEnablementUtil;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.apps.app.model.UiHtmlInjectorPluginAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base class for composer chat UI plugins. Handles the WebSocket
 * lifecycle — session tracking, executor-service management, ping keepalive
 * scheduling, message dispatch, and error reporting — so composer
 * implementations only need to provide metadata and implement
 * {@code handleMessage()}.
 */
public abstract class AbstractComposerChat extends UiHtmlInjectorPluginAbstract implements PluginWebSocket {

    /**
     * Static, so one set spans every composer subclass. The empty check in cleanupSession and the
     * session listings therefore count sessions of all composer types together.
     */
    protected static final Set<Session> sessions = new CopyOnWriteArraySet<>();
    /**
     * Per instance and created lazily in onOpen. It is null or shut down after cleanupSession runs
     * with no sessions left, and the next onOpen rebuilds it.
     */
    protected ExecutorService executorService;

    /**
     * Static and shared by every composer. cleanupSession shuts it down and sets it to null, and
     * onOpen then replaces it with a single-thread executor.
     */
    private static ScheduledExecutorService pingScheduler = java.util.concurrent.Executors.newScheduledThreadPool(1);
    /**
     * Keyed by session id, holding at most one ping future per session. A replaced or removed
     * future is always cancelled.
     */
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> pingFutures = new ConcurrentHashMap<>();
    /**
     * Guards creation and shutdown of the worker pools and the shared ping scheduler.
     */
    private static final Object LIFECYCLE_LOCK = new Object();

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. It is set as both the text and the binary buffer size on
     * every accepted session.
     */
    private static final int MAX_BUFFER_SIZE = 2 * 1024 * 1024; // 2 MB
    /**
     * Reset to 0 whenever a new worker pool is built, so thread names restart at "-Worker-0".
     */
    private static final AtomicInteger WORKER_INDEX = new AtomicInteger(0);

    /**
     * Metadata captured when a session connects, kept alongside the raw
     * {@link Session} handle so the session summary and listing can show
     * which composer, which user and for how long.
     */
    private static final class SessionInfo {
        final String sessionId;
        final String composerType;
        final String composerClassName;
        final String username;
        final long connectedAt;
        final String artifactType;
        /**
         * The only mutable field. It is written from the message-dispatch thread in
         * captureArtifactId and read by listActiveSessions on other threads, hence volatile.
         */
        volatile String artifactId;

        SessionInfo(String sessionId, String composerType, String composerClassName, String username,
                    long connectedAt, String artifactType) {
            this.sessionId = sessionId;
            this.composerType = composerType;
            this.composerClassName = composerClassName;
            this.username = username;
            this.connectedAt = connectedAt;
            this.artifactType = artifactType;
        }
    }

    /**
     * Both maps are keyed by Session.getId(). Entries are added in onOpen only after the rejection
     * checks pass, and removed together by cleanupSession and killSession. The size of this map is
     * what the concurrent-session cap compares against.
     */
    protected static final Map<String, Session> sessionById = new ConcurrentHashMap<>();
    protected static final Map<String, SessionInfo> sessionInfoById = new ConcurrentHashMap<>();

    /** Error code sent to sessions rejected because the configured
     *  concurrent-session limit (SessionLimitsUtil) was already reached —
     *  distinct from {@link #ERROR_CODE_SESSION_KILLED} so the client shows an
     *  accurate message instead of implying an admin action. */
    public static final String ERROR_CODE_SESSION_LIMIT_REACHED = "SESSION_LIMIT_REACHED";

    /** Error code sent to sessions force-closed by an administrator via
     *  {@link #killSession(String)}, so the client can show an accurate
     *  message instead of a generic disconnect. */
    public static final String ERROR_CODE_SESSION_KILLED = "SESSION_KILLED";

    /** Error code sent to a session force-closed because it exceeded the
     *  configured maximum session duration (SessionLimitsUtil). */
    public static final String ERROR_CODE_SESSION_DURATION_EXCEEDED = "SESSION_DURATION_EXCEEDED";

    /** Error code sent to sessions rejected because an administrator
     *  disabled this composer via {@link ComposerEnablementUtil}. Sent before
     *  the connection is closed so the client can show an accurate
     *  message instead of a generic disconnect. */
    public static final String ERROR_CODE_COMPOSER_DISABLED = "COMPOSER_DISABLED";

    /** Error code for composer chat messages sent while no active AI
     *  service is configured. */
    public static final String ERROR_CODE_AI_SERVICES_NOT_CONFIGURED = "AI_SERVICES_NOT_CONFIGURED";

    public static final String COMPOSER_MSG_PATH = "agent/messages/agentComposer";

    public abstract String getName();
    public abstract String getVersion();
    public abstract String getDescription();
    public abstract String[] getInjectUrlPatterns();
    public abstract String getComposerUuid();
    protected abstract String getPlatformVersion();
    protected abstract String getMessagePath();
    protected abstract String getAgentBuilderClassName();

    /**
     * Returns the translated display name of this composer, resolved from the
     * {@code composer.<SimpleClassName>.name} message key.
     *
     * @return the agent name for this composer
     */
    public String getAgentName() {
        // The key is built from the runtime simple class name, so each subclass needs its own
        // composer.<SimpleClassName>.name entry.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.processPluginTranslation(
                "@@composer." + getClass().getSimpleName() + ".name@@",
                getAgentBuilderClassName(), getMessagePath());
    }

    @Override
    public String getHtml(HttpServletRequest request) {
        // A disabled composer renders nothing at all, matching the rejection of new sessions in
        // onOpen.
        if (!ComposerEnablementUtil.isEnabled(this.getClass().getName())) {
            return "";
        }
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> data = new HashMap<>();
        data.put("contextPath", request.getContextPath());
        // Read from the process environment variable "debug"; only a case-insensitive "true" turns
        // it on.
        data.put("debug", "true".equalsIgnoreCase(System.getenv("debug")));
        data.put("platformVersion", getPlatformVersion());

        data.put("agentName", getAgentName());
        data.put("classPath", getClassName());
        data.put("composerUuid", getComposerUuid());
        data.put("placeholder", getInputPlaceholder());
        data.put("builderLabel", getBuilderLabel());
        data.put("rootElementClassName", getRootElementClassName());
        data.put("bridgeJs", getBridgeJs());
        data.put("composerLabel", getComposerLabel());

        // Labels for the empty state shown when no AI service is configured.
        data.put("noAiServiceTitle", pluginManager.processPluginTranslation(
                "@@composer.noAiService.title@@", getAgentBuilderClassName(), getMessagePath()));
        data.put("noAiServiceDescription", pluginManager.processPluginTranslation(
                "@@composer.noAiService.description@@", getAgentBuilderClassName(), getMessagePath()));
        data.put("noAiServiceButton", pluginManager.processPluginTranslation(
                "@@composer.noAiService.button@@", getAgentBuilderClassName(), getMessagePath()));
        // Passed to the template as the strings "true" or "false", not as booleans.
        data.put("isOrchestrator", String.valueOf(isOrchestrator()));
        data.put("showSelectedBar", String.valueOf(showSelectedElementBar()));

        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), getTemplatePath(), getMessagePath());
    }

    /**
     * Label of this composer, resolved from the shared
     * {@code composer.llm.label} message key. Subclasses can override for a
     * more specific label.
     */
    protected String getComposerLabel() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.processPluginTranslation("@@composer.llm.label@@", getAgentBuilderClassName(), getMessagePath());
    }

    protected String getBuilderLabel() {
        return "design";
    }

    protected String getRootElementClassName() {
        // The default null means no root element class name is given to the template.
        return null;
    }

    protected String getInputPlaceholder() {
        return "Describe what you want to create or modify.";
    }

    protected String getBridgeJs() {
        // Every bridge function first checks that CustomBuilder and the member exist. Pages
        // without them get null from getJson and getPaletteElements, and loadJson does nothing
        // there. getJson also returns null when the builder JSON cannot be parsed.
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

    @Override
    public void onOpen(Session session) {
        try {
            // Honour the per-composer enable/disable toggle before doing
            // anything else: send a structured error message so the client
            // can show an accurate label, then close immediately.
            if (!ComposerEnablementUtil.isEnabled(this.getClass().getName())) {
                LogUtil.info(getClassName(), "Rejecting new session: this composer type has been disabled by an administrator.");
                try {
                    WebsocketUtil.sendErrorMessage(this, session,
                            "This AI Composer feature is currently disabled by an administrator.",
                            ERROR_CODE_COMPOSER_DISABLED);
                } catch (Exception ignore) {}
                try { session.close(); } catch (Exception ignore) {}
                return;
            }

            // Concurrent-session cap — reject any connection beyond the
            // configured limit, with a structured error sent before closing;
            // same pattern as COMPOSER_DISABLED above.
            org.prinevik.ai.agent.utils.SessionLimitsUtil.Config limits = org.prinevik.ai.agent.utils.SessionLimitsUtil.load();
            // Checked before this session is registered, so with a limit of 5 and 5 sessions open,
            // the sixth is rejected. The count spans all composer types. The check and the slot
            // reservation happen together, so concurrent opens cannot exceed the cap.
            boolean limitReached;
            synchronized (sessionById) {
                limitReached = limits.maxSessionsEnabled && sessionById.size() >= limits.maxSessions;
                if (!limitReached) {
                    sessionById.put(session.getId(), session);
                }
            }
            if (limitReached) {
                LogUtil.info(getClassName(), "Rejecting new session: max concurrent sessions ("
                        + limits.maxSessions + ") reached.");
                try {
                    org.prinevik.ai.agent.utils.WebsocketUtil.sendErrorMessage(this, session,
                            "Maximum number of active sessions has been reached. "
                                    + "An administrator can increase this limit in AI Session Monitor.",
                            ERROR_CODE_SESSION_LIMIT_REACHED);
                } catch (Exception ignore) {}
                try { session.close(); } catch (Exception ignore) {}
                return;
            }

            // Buffer sizes and the idle timeout are applied only to sessions that passed both
            // rejection checks.
            session.setMaxTextMessageBufferSize(MAX_BUFFER_SIZE);
            session.setMaxBinaryMessageBufferSize(MAX_BUFFER_SIZE);
            // Minutes are converted to milliseconds, e.g. 30 minutes gives 30 * 60 * 1000 =
            // 1,800,000 ms.
            session.setMaxIdleTimeout(limits.idleTimeoutMinutes * 60 * 1000L); // honour the configured idle timeout

            // The pool is recreated here after cleanupSession has shut it down. A cached pool adds
            // threads on demand and reuses idle ones.
            synchronized (LIFECYCLE_LOCK) {
                if (executorService == null || executorService.isShutdown()) {
                    WORKER_INDEX.set(0);
                    executorService = Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r);
                        t.setName(getClassName() + "-Worker-" + WORKER_INDEX.getAndIncrement());
                        return t;
                    });
                }

                // Registration happens only after both checks, so rejected sessions never enter the
                // maps or get a ping task.
                sessions.add(session);
                sessionById.put(session.getId(), session);
            }

            // Capture connect-time metadata once. artifactId is filled in later
            // when a message carries one; until then it is null.
            String username = null;
            // If the user lookup fails, username stays null, and listActiveSessions reports it as
            // an empty string.
            try {
                org.prinevik.workflow.model.service.WorkflowUserManager wum =
                        (org.prinevik.workflow.model.service.WorkflowUserManager) AppUtil.getApplicationContext()
                                .getBean("workflowUserManager");
                username = wum.getCurrentUsername();
            } catch (Exception ignore) {}
            long connectedAt = System.currentTimeMillis();
            // Composers with no builder path fall back to their simple class name as the artifact
            // type.
            String artifactType = getOrchestratorBuilderType();
            if (artifactType == null) artifactType = this.getClass().getSimpleName();
            sessionInfoById.put(session.getId(), new SessionInfo(session.getId(), getName(),
                    this.getClass().getName(), username, connectedAt, artifactType));

            LogUtil.debug(getClassName(), "WebSocket connected. Session ID: " + session.getId());

            // Tell the client when this session expires, only when a
            // max-duration limit is actually enforced.
            if (limits.maxDurationEnabled) {
                org.json.JSONObject durationInfo = new org.json.JSONObject();
                durationInfo.put("type", "session_duration_info");
                // The deadline is in epoch milliseconds, e.g. a 60-minute limit adds 3,600,000 ms
                // to connectedAt.
                durationInfo.put("deadlineAt", connectedAt + limits.maxDurationMinutes * 60_000L);
                org.prinevik.ai.agent.utils.WebsocketUtil.sendMessage(this, session, durationInfo.toString());
            }

            // The first scheduler is a one-thread pool. After cleanupSession nulls it, a
            // single-thread replacement is built here, with threads named after the composer that
            // reopened it.
            ScheduledExecutorService scheduler;
            synchronized (LIFECYCLE_LOCK) {
                if (pingScheduler == null || pingScheduler.isShutdown()) {
                    pingScheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                        Thread t = new Thread(r);
                        t.setName(getClassName() + "-Ping-0");
                        return t;
                    });
                }
                scheduler = pingScheduler;
            }

            // Cancel any ping task still registered under this session ID so
            // it is not orphaned when the new future is stored below.
            ScheduledFuture<?> stale = pingFutures.remove(session.getId());
            if (stale != null) {
                stale.cancel(false);
            }

            // Every 30 seconds: close the session if it exceeded the configured
            // maximum duration, otherwise send a keepalive ping.
            ScheduledFuture<?> pingFuture = scheduler.scheduleAtFixedRate(() -> {
                // Copied into a local so that a concurrent null assignment in cleanupSession
                // cannot land between the check and execute.
                ExecutorService es = executorService;
                if (es != null && !es.isShutdown()) {
                    es.execute(() -> {
                        try {
                            // Re-read limits each tick so a running session honours a
                            // max-duration change without reconnecting.
                            org.prinevik.ai.agent.utils.SessionLimitsUtil.Config durationLimits =
                                    org.prinevik.ai.agent.utils.SessionLimitsUtil.load();
                            SessionInfo info = sessionInfoById.get(session.getId());
                            if (durationLimits.maxDurationEnabled && info != null) {
                                // Integer division floors the age: 59 min 59 s counts as 59.
                                // Closure therefore happens on the first tick after the full
                                // limit, up to about 30 seconds late.
                                long ageMinutes = (System.currentTimeMillis() - info.connectedAt) / 60_000L;
                                if (ageMinutes >= durationLimits.maxDurationMinutes) {
                                    LogUtil.info(getClassName(), "Session " + session.getId()
                                            + " reached the maximum session duration ("
                                            + durationLimits.maxDurationMinutes + " min), closing automatically.");
                                    try {
                                        org.prinevik.ai.agent.utils.WebsocketUtil.sendErrorMessage(this, session,
                                                "This session reached the maximum allowed duration and was closed automatically.",
                                                ERROR_CODE_SESSION_DURATION_EXCEEDED);
                                    } catch (Exception ignore) {}
                                    // Maps and the ping future are cleared before close, so they
                                    // are gone even if close throws. A later cleanup for the same
                                    // session only removes entries that are already absent.
                                    cleanupSession(session);
                                    try { session.close(); } catch (Exception ignore) {}
                                    return;
                                }
                            }
                            // The ping is sent while holding the session's monitor, so it is
                            // serialized with any other sender that locks the same object. A
                            // closed session is skipped.
                            synchronized (session) {
                                if (session.isOpen()) {
                                    session.getAsyncRemote().sendPing(java.nio.ByteBuffer.wrap(new byte[0]));
                                }
                            }
                        } catch (IOException e) {
                            // Reached when the ping fails on a dead connection,
                            // typically after an abrupt client disconnect that never
                            // triggered onError/onClose; the session is cleaned up here.
                            LogUtil.debug(getClassName(), "Ping detected a lost connection for session: "
                                    + session.getId() + " (client likely disconnected abruptly, e.g. "
                                    + "browser closed/killed). Cleaning up the session automatically \u2014 "
                                    + "this is expected and not an error.");
                            cleanupSession(session);
                            try { session.close(); } catch (Exception ce) {}
                        }
                    });
                }
            }, 1L, 30L, java.util.concurrent.TimeUnit.SECONDS);
            // Stored only after any stale future for the same id was cancelled above, so each id
            // keeps a single live ping task.
            pingFutures.put(session.getId(), pingFuture);

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onOpen Error");
        }
    }

    @Override
    public void onClose(Session session) {
        try {
            cleanupSession(session);
            // Paired with the "WebSocket connected" line logged by onOpen.
            LogUtil.debug(getClassName(), "WebSocket disconnected. Session ID: " + session.getId());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onClose Error");
        }
    }

    /**
     * Removals are idempotent, so this can run more than once for a session, e.g. after an
     * automatic close followed by onClose.
     */
    private void cleanupSession(Session session) {
        sessions.remove(session);
        sessionById.remove(session.getId());
        sessionInfoById.remove(session.getId());

        ScheduledFuture<?> future = pingFutures.remove(session.getId());
        if (future != null) {
            future.cancel(false);
        }

        // Shut down the worker pool and the shared ping scheduler once no
        // composer sessions remain.
        synchronized (LIFECYCLE_LOCK) {
            if (sessions.isEmpty() && executorService != null) {
                executorService.shutdown();
                executorService = null;

                if (pingScheduler != null) {
                    pingScheduler.shutdown();
                    pingScheduler = null;
                }
            }
        }
    }

    /**
     * Snapshot of the current session count by composer name. Returned JSON
     * has shape:
     * <pre>{@code
     *   { "total": 7, "byType": { "<composer name>": 2, ... } }
     * }</pre>
     * Returns a non-null object even when no sessions are open (empty
     * byType map, total 0).
     */
    public static JSONObject getSessionSummary() {
        JSONObject byType = new JSONObject();
        for (SessionInfo info : sessionInfoById.values()) {
            // optInt with a default of 0 starts each composer name at zero. For example, two
            // sessions of A and one of B give {"total":3,"byType":{"A":2,"B":1}}.
            byType.put(info.composerType, byType.optInt(info.composerType, 0) + 1);
        }
        JSONObject summary = new JSONObject();
        summary.put("total", sessionInfoById.size());
        summary.put("byType", byType);
        return summary;
    }

    /**
     * Per-session detail rows (user, type, artifact context, duration) so an
     * admin can identify a specific session. Never returns null — empty
     * array when no sessions are open.
     */
    public static JSONArray listActiveSessions() {
        JSONArray arr = new JSONArray();
        long now = System.currentTimeMillis();
        for (SessionInfo info : sessionInfoById.values()) {
            JSONObject o = new JSONObject();
            o.put("sessionId", info.sessionId);
            o.put("composerType", info.composerType);
            // Null values are replaced with "" because org.json drops a key whose value is null.
            // This way every row has the same keys.
            o.put("username", info.username != null ? info.username : "");
            o.put("connectedAt", info.connectedAt);
            // Whole seconds, truncated by integer division.
            o.put("connectedForSeconds", (now - info.connectedAt) / 1000);
            o.put("artifactType", info.artifactType != null ? info.artifactType : "");
            o.put("artifactId", info.artifactId != null ? info.artifactId : "");
            arr.put(o);
        }
        return arr;
    }

    /**
     * Admin kill: send an error with code {@link #ERROR_CODE_SESSION_KILLED},
     * remove the session from all maps, cancel its ping and close it.
     * Returns true if a session with the given id was found and torn down.
     */
    public static boolean killSession(String sessionId) {
        Session session = sessionById.get(sessionId);
        // Unknown or already removed ids return false without side effects.
        if (session == null) return false;
        try {
            // The error is sent before removal and close so the client receives the code first. A
            // failed send is ignored and the teardown continues.
            WebsocketUtil.sendErrorMessage(AbstractComposerChat.class, session,
                    "This session was closed by an administrator.", ERROR_CODE_SESSION_KILLED);
        } catch (Exception ignore) {}
        // Same removals as cleanupSession, but the worker pool and the scheduler are never shut
        // down here.
        sessions.remove(session);
        sessionById.remove(sessionId);
        sessionInfoById.remove(sessionId);
        ScheduledFuture<?> future = pingFutures.remove(sessionId);
        if (future != null) {
            future.cancel(false);
        }
        try { session.close(); } catch (Exception ignore) {}
        LogUtil.info(AbstractComposerChat.class.getName(),
                "Session " + sessionId + " was killed by an administrator.");
        return true;
    }

    /**
     * Admin kill: tear down every live session. Returns the count actually
     * torn down; 0 when nothing is connected. Unlike {@link #cleanupSession},
     * this does not shut down the executor or the ping scheduler.
     */
    public static int killAllSessions() {
        int count = 0;
        // Snapshot first because killSession mutates sessionById as it iterates.
        for (String id : new java.util.ArrayList<>(sessionById.keySet())) {
            if (killSession(id)) count++;
        }
        return count;
    }

    /**
     * Kill all sessions belonging to a specific composer plugin class,
     * matched against the fully-qualified class name captured at
     * session-connect time. Returns the count actually torn down.
     */
    public static int killSessionsByComposerClass(String className) {
        int count = 0;
        for (SessionInfo info : new java.util.ArrayList<>(sessionInfoById.values())) {
            // A null className matches nothing and returns 0. Matching is exact on the fully
            // qualified name.
            if (className != null && className.equals(info.composerClassName)
                    && killSession(info.sessionId)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        // Try to notify the client; if that fails the connection is gone.
        LogUtil.debug(getClassName(), "WebSocket connection lost for session: " + session.getId()
                + " (likely an abrupt client disconnect, e.g. browser closed/killed). "
                + "Handling accordingly.");
        // Only the sessions set is touched here. The id maps and the ping future are cleared by
        // cleanupSession through onClose or the ping's IOException path.
        try {
            WebsocketUtil.sendErrorMessage(this, session, "Connection error occurred. Please try again.");
        } catch (Exception e) {
            // The connection has already closed; drop the session from the set.
            LogUtil.debug(getClassName(), "Could not deliver the error notice for session: "
                    + session.getId() + " \u2014 the connection was already closed. Removing the session.");
            sessions.remove(session);
        }
    }

    /**
     * Class name of the composer whose {@link #onMessage(String, Session)}
     * dispatch is currently running on this thread; {@code null} outside
     * any dispatch.
     */
    private static final ThreadLocal<String> ACTIVE_COMPOSER_CLASS = new ThreadLocal<String>();

    /**
     * Returns the active composer's class name on the current thread, or
     * null if no composer dispatch is in flight on this thread.
     */
    public static String getActiveComposerClass() {
        return ACTIVE_COMPOSER_CLASS.get();
    }

    /**
     * Returns the active composer's class name on the current thread when
     * set and non-empty, otherwise the name of the given fallback class.
     *
     * @param fallback the class whose name is used when no composer is bound
     * @return the resolved class name
     */
    public static String getActiveComposerClass(java.lang.Class<? extends AbstractComposerChat> fallback) {
        String active = ACTIVE_COMPOSER_CLASS.get();
        // An empty string is treated the same as unset.
        if (active != null && !active.isEmpty()) return active;
        return fallback.getName();
    }

    /**
     * Sets the active composer class binding for the duration of a
     * dispatch. Always pair with {@link #clearActiveComposerClass()} in
     * a {@code finally} block to prevent ThreadLocal leaks on
     * long-lived worker threads.
     */
    public static void setActiveComposerClass(String className) {
        ACTIVE_COMPOSER_CLASS.set(className);
    }

    /**
     * Clears the active composer class binding on the current thread.
     */
    public static void clearActiveComposerClass() {
        ACTIVE_COMPOSER_CLASS.remove();
    }

    /**
     * Returns a {@link Runnable} that runs {@code task} with {@code className}
     * as the active composer class on the current thread, then restores
     * the previous binding (or clears if none) in a {@code finally}.
     * Useful when work is handed to another thread, since ThreadLocals are
     * not inherited.
     *
     * @param className the fully-qualified class name of the composer
     *                  the work belongs to; ignored when null or empty
     * @param task      the work to re-bind around
     */
    public static Runnable withComposerContext(String className, Runnable task) {
        return () -> {
            // The previous binding is restored afterwards, so wrapping on a thread that is already
            // bound keeps the outer value. A null or empty className leaves the current binding in
            // place for the task.
            String previous = ACTIVE_COMPOSER_CLASS.get();
            if (className != null && !className.isEmpty()) {
                ACTIVE_COMPOSER_CLASS.set(className);
            }
            try {
                task.run();
            } finally {
                if (previous != null) {
                    ACTIVE_COMPOSER_CLASS.set(previous);
                } else {
                    ACTIVE_COMPOSER_CLASS.remove();
                }
            }
        };
    }

    /**
     * {@link PluginWebSocket#onMessage} entry point. Binds
     * {@link #ACTIVE_COMPOSER_CLASS} for the duration of the
     * subclass's {@link #handleMessage} dispatch.
     *
     * <p>Composers implement {@link #handleMessage} instead; the
     * {@code final} modifier keeps the binding from being bypassed.
     */
    @Override
    public final void onMessage(String message, Session session) {
        // Clear in finally so the binding doesn't leak into the next task
        // on a reused thread.
        ACTIVE_COMPOSER_CLASS.set(this.getClass().getName());
        try {
            // Runs before handleMessage so the session listing shows the artifact id as soon as a
            // message carries one. Each later non-empty candidate overwrites it.
            captureArtifactId(message, session);
            handleMessage(message, session);
        } finally {
            ACTIVE_COMPOSER_CLASS.remove();
        }
    }

    /**
     * Records the message's {@code artifactIdCandidate} on this session's
     * info, for composers whose inject URL carries the artifact id.
     * Non-JSON messages are ignored.
     */
    private void captureArtifactId(String message, Session session) {
        if (!isOrchestratorArtifactInUrl()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            // A missing or empty candidate leaves any previously recorded id unchanged.
            String candidate = json.optString("artifactIdCandidate", null);
            if (candidate != null && !candidate.isEmpty()) {
                SessionInfo info = sessionInfoById.get(session.getId());
                if (info != null) {
                    info.artifactId = candidate;
                }
            }
        } catch (Exception ignore) { /* non-JSON message — no candidate to extract */ }
    }

    /**
     * Gate for AI-capable {@code handleMessage} branches. Returns {@code true}
     * only when an active AI service exists. Otherwise logs, sends a
     * structured {@link #ERROR_CODE_AI_SERVICES_NOT_CONFIGURED} error and
     * returns {@code false} so the caller aborts the message.
     */
    protected boolean ensureAiServiceConfigured(Session session, String messageType) {
        // Callers must return without doing AI work when this returns false; the client has
        // already received the error code.
        if (CredentialUtil.hasActiveAiService()) {
            return true;
        }
        LogUtil.info(getClassName(), "Refusing '" + messageType + "' for session " + session.getId()
                + ": no AI service is configured and activated. Add and activate one in AI Central Config.");
        WebsocketUtil.sendErrorMessage(this, session,
                "No AI services configured.",
                ERROR_CODE_AI_SERVICES_NOT_CONFIGURED);
        return false;
    }

    protected abstract void handleMessage(String message, Session session);

    public boolean isIncludeForAjaxThemePageSwitching() { return true; }

    protected String getTemplatePath() { return "/resources/agent/feature/composer/ComposerChat.ftl"; }

    public boolean isOrchestratorEnabled() { return true; }

    /**
     * Whether an administrator has enabled this composer, as reported by
     * {@link ComposerEnablementUtil}. When {@code false}, {@link #getHtml}
     * renders nothing and new WebSocket sessions are rejected. Independent
     * of {@link #isOrchestratorEnabled()}.
     */
    public final boolean isComposerFeatureEnabled() {
        return ComposerEnablementUtil.isEnabled(this.getClass().getName());
    }

    protected boolean isOrchestrator() { return false; }

    protected boolean showSelectedElementBar() { return true; }

    public String getOrchestratorRules() { return null; }

    public String getOrchestratorFunctionName() { return null; }

    public String getOrchestratorFunctionDescription() { return ""; }

    public Function getOrchestratorFunction() {
        String fnName = getOrchestratorFunctionName();
        // A null function name means this composer exposes no orchestrator function.
        if (fnName == null) return null;
        
        Function func = new Function(fnName, getOrchestratorFunctionDescription());
        func.addParameter("userMessage", Function.ParameterType.STRING,
            "The user's instruction for creating or editing the artifact", true);
        // userMessage, appId, appVersion and json are required, and imageIndices is optional.
        func.addParameter("appId", Function.ParameterType.STRING, "Prinevik application ID", true);
        func.addParameter("appVersion", Function.ParameterType.STRING, "Prinevik application version", true);
        func.addParameter("json", Function.ParameterType.STRING,
            "Current artifact JSON as a string (pass '{}' for new artifacts)", true);
        func.addParameter("imageIndices", Function.ParameterType.STRING,
            "Comma-separated 0-based indices of uploaded images to forward to this " +
            "sub-agent. Example: '0' for the first image, '0,2' for the first and " +
            "third. Omit or leave empty when this sub-agent builds from prior " +
            "artifacts and does not need any image.", false);
        return func;
    }

    public String getOrchestratorBuilderPath() {
        if (getOrchestratorFunctionName() == null) return null;
        String[] patterns = getInjectUrlPatterns();
        if (patterns == null || patterns.length == 0) return null;
        String prefix = "/web/console/app/*/*/";
        String p = patterns[0];
        int idx = p.indexOf(prefix);
        if (idx < 0) return null;
        String rest = p.substring(idx + prefix.length());
        if (rest.endsWith("/*")) rest = rest.substring(0, rest.length() - 2);
        else if (rest.endsWith("*")) rest = rest.substring(0, rest.length() - 1);
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        return rest.isEmpty() ? null : rest;
    }

    public String getOrchestratorBuilderType() {
        String path = getOrchestratorBuilderPath();
        if (path == null) return null;
        // Only the first path segment is kept, e.g. "userview/builder" gives "userview".
        return path.split("/")[0];
    }

    public boolean isOrchestratorArtifactInUrl() {
        if (getOrchestratorFunctionName() == null) return false;
        String[] patterns = getInjectUrlPatterns();
        if (patterns == null || patterns.length == 0) return false;
        return patterns[0].endsWith("/*");
    }

    public String getOrchestratorStorageKey() {
        if (getOrchestratorFunctionName() == null) return null;
        String simple = this.getClass().getSimpleName();
        // The regex is anchored at the end, e.g. FormComposerChat gives
        // "prinevik.orchestrator.suggestion.form". A name without that suffix is lowercased whole.
        String segment = simple.replaceFirst("ComposerChat$", "").toLowerCase();
        return "prinevik.orchestrator.suggestion." + segment;
    }

    /**
     * Returns a server-side palette for this composer, or {@code null} when
     * none is available.
     *
     * @return palette JSON, or {@code null} if unavailable
     */
    public JSONObject getServerSidePaletteElements() {
        return null;
    }

    /**
     * Runs this composer without an open WebSocket, delivering events to
     * {@code eventSink}. The default emits an {@code agentic_error} event
     * stating that headless execution is not supported; subclasses that
     * support it should override.
     */
    public void executeHeadless(org.json.JSONObject incoming, java.util.function.Consumer<org.json.JSONObject> eventSink) {
        // The default emits exactly one event and throws nothing, so callers always receive a
        // reply.
        org.json.JSONObject err = new org.json.JSONObject();
        err.put("type", "agentic_error");
        err.put("message", getName() + " does not support headless execution");
        eventSink.accept(err);
    }

    /**
     * Persists an artifact JSON for this composer. The default does nothing
     * and returns {@code false}; subclasses override with their own save path.
     *
     * @param appId        target app id
     * @param appVersion   app version
     * @param artifactJson the artifact JSON
     * @return true if persisted successfully, false otherwise
     */
    public boolean persistArtifact(String appId, String appVersion, org.json.JSONObject artifactJson) {
        return false;
    }
}
