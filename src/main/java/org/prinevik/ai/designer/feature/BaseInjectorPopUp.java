/*
 * Shared WebSocket and page plumbing for the AI Designer chat pop-ups. getHtml renders a
 * subclass's FreeMarker template into the injected page. onOpen enlarges the message buffers,
 * creates the worker executor and ping scheduler when needed, registers the session in a static
 * set and schedules its keep-alive ping. onClose cancels that ping and, once the set is empty,
 * shuts both executors down so the next onOpen rebuilds them. Subclasses supply the steps,
 * actions, state and message handling, and send replies through Helper as JSON.
 */
package org.prinevik.ai.designer.feature;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.Session;

import org.prinevik.ai.designer.Activator;
import org.prinevik.apps.app.model.UiHtmlInjectorPluginAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base abstract class for AI Designer HTML supplier using UiHtmlInjectorPluginAbstract
 */
public abstract class BaseInjectorPopUp<TState extends BaseInjectorPopUp.BaseConversationState>
        extends UiHtmlInjectorPluginAbstract implements PluginWebSocket {
        
    /**
     * Static, so one ping thread serves every session of every subclass. onClose may shut it down
     * and set it to null.
     */
    protected static ScheduledExecutorService pingScheduler = Executors.newScheduledThreadPool(1);
    private static final AtomicInteger WORKER_INDEX = new AtomicInteger(0);
    /**
     * Runs pipeline steps. It is created in onOpen, and onClose shuts it down and clears it when
     * no session is left.
     */
    protected ExecutorService executor;
    /**
     * Static and shared by all subclasses. When this set becomes empty, onClose shuts the executor
     * down.
     */
    protected final static Set<Session> sessions = new CopyOnWriteArraySet<>();
    /**
     * Maps each open session to its ping task so that onClose can cancel it.
     */
    private static final Map<Session, ScheduledFuture<?>> pingTasks = new ConcurrentHashMap<>();
    /**
     * 2048 * 1024 = 2,097,152 bytes, applied to both text and binary messages in onOpen.
     */
    protected static final int MAX_BUFFER_SIZE = 2048 * 1024;

    // abstract methods to be implemented
    public abstract String getName();
    public abstract String getVersion();
    public abstract String getDescription();
    public abstract String[] getInjectUrlPatterns();
    protected abstract String getTemplatePath();
    protected abstract String[] getSteps();
    protected abstract JSONArray getActions();
    protected abstract TState createState();
    protected abstract void handleInitMessage(Session session, JSONObject message);
    protected abstract void handlePipelineStep(Session session, int step, TState state);

    /**
     * Get injected html template
     * @param request
     * @return html string
     */
    @Override
    public String getHtml(HttpServletRequest request) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> data = new HashMap<>();
        data.put("contextPath", request.getContextPath());
        // Debug is true only when the environment variable debug equals true, ignoring case.
        data.put("debug", "true".equalsIgnoreCase(System.getenv("debug")));
        data.put("platformVersion", Activator.PLATFORM_VERSION);
        String html = pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), getTemplatePath(), null);
        return html;
    }

    @Override
    public boolean isIncludeForAjaxThemePageSwitching() {
        return false;
    }

    public void onOpen(Session session) {
        try {
            session.setMaxTextMessageBufferSize(MAX_BUFFER_SIZE);
            session.setMaxBinaryMessageBufferSize(MAX_BUFFER_SIZE);
            
            // The class lock keeps creation of the executor and scheduler, and registration of the
            // session, from interleaving with the shutdown in onClose.
            synchronized (BaseInjectorPopUp.class) {
                if (executor == null || executor.isShutdown()) {
                    // Resetting the counter makes the thread names of a new pool start again at
                    // Base-Injector-Worker-0.
                    WORKER_INDEX.set(0); 
                    executor = Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r);
                        t.setName("Base-Injector-Worker-" + WORKER_INDEX.getAndIncrement());
                        return t;
                    });
                    LogUtil.info(getClassName(), "Executor service initialized for WebSocket handling.");
                }

                sessions.add(session);
                LogUtil.info(getClassName(), "WebSocket connected. Session ID: " + session.getId());

                // Rebuilt here because onClose shuts it down and sets it to null when the last
                // session closes.
                if (pingScheduler == null || pingScheduler.isShutdown()) {
                    pingScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                        Thread t = new Thread(r);
                        t.setName("Base-Injector-Ping-0");
                        return t;
                    });
                }

                // Pings every 240 s after a 1 s delay to keep idle connections open. The task is
                // cancelled when the session closes.
                ScheduledFuture<?> pingTask = pingScheduler.scheduleAtFixedRate(() -> {
                    try {
                        if (session.isOpen()) {
                            session.getAsyncRemote().sendPing(ByteBuffer.wrap(new byte[0]));
                            LogUtil.debug(getClassName(), "Ping sent for session: " + session.getId());
                        }
                    } catch (IOException e) {
                        LogUtil.error(getClassName(), e, "Ping failed for session: " + session.getId());
                    }
                }, 1, 4*60, TimeUnit.SECONDS);
                pingTasks.put(session, pingTask);
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onOpen Error");
        }
    }

    public void onClose(Session session) {
        try {
            sessions.remove(session);
            ScheduledFuture<?> pingTask = pingTasks.remove(session);
            if (pingTask != null) {
                // Passing false lets a ping that is already being sent finish instead of being
                // interrupted.
                pingTask.cancel(false);
            }
            
            synchronized (BaseInjectorPopUp.class) {
                // Runs only when no session remains. After this, onOpen must recreate both the
                // executor and the ping scheduler.
                if (sessions.isEmpty() && executor != null) {
                    executor.shutdown();
                    executor = null;
                    pingScheduler.shutdown();
                    pingScheduler = null;
                    LogUtil.info(getClassName(), "All WebSocket sessions closed, shutting down executor.");
                }
            }
            LogUtil.info(getClassName(), "WebSocket disconnected. Session ID: " + session.getId());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onClose Error");
        }
    }

    @Override
    public void onMessage(String message, Session session) {
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        LogUtil.error(getClassName(), throwable, "WebSocket Error for session: " + session.getId());
        try {
            // Tells the client about the error using the same error JSON shape as the other
            // replies.
            Helper.sendErrorMessage(session, "Connection error occurred. Please try again.");
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error sending error message to session: " + session.getId());
            sessions.remove(session);
        }
    }

    public static class Helper {
        public static void sendMessage(Session session, String message) {
            try {
                // Messages to closed sessions are dropped silently, and an IOException during
                // sending is logged rather than thrown.
                if (session.isOpen()) {
                    session.getBasicRemote().sendText(message);
                }
            } catch (IOException e) {
                LogUtil.error(AgentInjectorPopUp.class.getCanonicalName(), e, "Error sending message to session: " + session.getId());
            }
        }

        public static void sendErrorMessage(Session session, String errorMessage) {
            try {
                JSONObject error = new JSONObject();
                // Error replies carry type error and the text under message, for example
                // {"type":"error","message":"Initialization failed"}.
                error.put("type", "error");
                error.put("message", errorMessage);
                sendMessage(session, error.toString());
            } catch (Exception e) {
                LogUtil.error(AgentInjectorPopUp.class.getCanonicalName(), e, "Error sending error message");
            }
        }

        public static JSONArray actionsForStep(int step, int maxSteps, JSONArray customActions) {
            JSONArray actions = new JSONArray();
            // Custom actions are offered only from step 1 up to one below the last step, and
            // restart is always appended. With 3 steps and custom actions [continue], steps 1 and
            // 2 get [continue, restart] and step 3 gets [restart].
            if (step >= 1 && step < maxSteps) {
                actions.putAll(customActions);
            }
            actions.put("restart");
            return actions;
        }

        /**
         * Builds the JSON sent for each step. content is whatever the caller passes, and extra is
         * added only when it is not null.
         */
        public static String stepMessage(String type, Object content, int step, int maxSteps, JSONArray customActions, Object extra) {
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("content", content);
            o.put("step", step);
            o.put("actions", actionsForStep(step, maxSteps, customActions));
            if (extra != null) o.put("extra", extra);
            return o.toString();
        }
    }

    protected static class BaseConversationState {
        /**
         * Starts at 0, meaning no step has finished yet; AgentInjectorPopUp sets it after each
         * successful step.
         */
        protected int step = 0;
        protected String query = null;
    }
}
