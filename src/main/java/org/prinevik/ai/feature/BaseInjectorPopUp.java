/*
 * Shared base for chat popups that are injected into builder pages and talk to the browser over a
 * WebSocket. getHtml renders the subclass's FreeMarker template, while onOpen and onClose track
 * open sessions in one static set and start or stop a cached thread pool around them for
 * subclasses to run pipeline steps on. Subclasses supply metadata, steps, actions, per-session
 * state and message handling. Helper builds and sends JSON messages, including step messages whose
 * action list depends on the step number.
 */
package org.prinevik.ai.feature;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.Session;

import org.prinevik.apps.app.model.UiHtmlInjectorPluginAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base abstract class for AI Designer Feature Injectors
 * Provides common functionality for WebSocket-based chat injectors
 */
public abstract class BaseInjectorPopUp<TState extends BaseInjectorPopUp.BaseConversationState>
        extends UiHtmlInjectorPluginAbstract implements PluginWebSocket {

    /**
     * Per instance and created lazily on the first onOpen; it is shut down and set to null when
     * the last session closes, so it is null between those times.
     */
    protected ExecutorService executor;
    /**
     * Static, so the set is shared by every instance and subclass; changes made together with the
     * executor happen inside synchronized blocks on this set.
     */
    protected static final Set<Session> sessions = new CopyOnWriteArraySet<>();
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, applied to both the text and binary buffers of each
     * session.
     */
    protected static final int MAX_BUFFER_SIZE = 2 * 1024 * 1024;

    // Abstract methods that subclasses must implement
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

    // Common implementation for all injectors
    @Override
    public String getHtml(HttpServletRequest request) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> data = new HashMap<>();
        data.put("contextPath", request.getContextPath());
        // The flag is true only when the "debug" environment variable equals "true", ignoring
        // case; an unset variable gives false.
        data.put("debug", "true".equalsIgnoreCase(System.getenv("debug")));
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), getTemplatePath(), null);
    }

    @Override
    public void onOpen(Session session) {
        try {
            session.setMaxTextMessageBufferSize(MAX_BUFFER_SIZE);
            session.setMaxBinaryMessageBufferSize(MAX_BUFFER_SIZE);

            // Creating the executor and adding the session under one lock keeps an onClose that
            // empties the set from shutting the pool down between the two steps.
            synchronized (sessions) {
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newCachedThreadPool();
                    LogUtil.info(getClassName(), "Executor service initialized for WebSocket handling.");
                }

                sessions.add(session);
            }
            LogUtil.info(getClassName(), "WebSocket connected. Session ID: " + session.getId());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onOpen Error");
        }
    }

    @Override
    public void onClose(Session session) {
        try {
            synchronized (sessions) {
                sessions.remove(session);
                // The pool is shut down only once no sessions remain; shutdown lets already
                // submitted tasks finish, and the next onOpen creates a new pool.
                if (sessions.isEmpty() && executor != null) {
                    executor.shutdown();
                    executor = null;
                    LogUtil.info(getClassName(), "All WebSocket sessions closed, shutting down executor.");
                }
            }
            LogUtil.info(getClassName(), "WebSocket disconnected. Session ID: " + session.getId());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "onClose Error");
        }
    }

    /**
     * Does nothing here; subclasses override it to handle messages.
     */
    @Override
    public void onMessage(String message, Session session) {
        // Default implementation - subclasses can override
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        LogUtil.error(getClassName(), throwable, "WebSocket Error for session: " + session.getId());
        try {
            Helper.sendErrorMessage(session, "Connection error occurred. Please try again.");
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error sending error message to session: " + session.getId());
            sessions.remove(session);
        }
    }

    @Override
    public boolean isIncludeForAjaxThemePageSwitching() {
        return false;
    }

    // Base state class
    protected static class BaseConversationState {
        /**
         * 0 means no step has completed yet.
         */
        protected int step = 0;
        protected String query = null;
    }

    // Helper class with common utility methods
    public static class Helper {

        public static void sendMessage(Session session, String message) {
            try {
                // Sends to a closed session are skipped, and send failures are logged rather than
                // rethrown, so callers never see them.
                if (session.isOpen()) {
                    session.getBasicRemote().sendText(message);
                }
            } catch (IOException e) {
                LogUtil.error(AgentInjectorPopUp.class.getCanonicalName(), e,
                        "Error sending message to session: " + session.getId());
            }
        }

        /**
         * Wraps the text as {"type":"error","message":...} and sends it through sendMessage.
         */
        public static void sendErrorMessage(Session session, String errorMessage) {
            try {
                JSONObject error = new JSONObject();
                error.put("type", "error");
                error.put("message", errorMessage);
                sendMessage(session, error.toString());
            } catch (Exception e) {
                LogUtil.error(AgentInjectorPopUp.class.getCanonicalName(), e, "Error sending error message");
            }
        }

        public static JSONArray actionsForStep(int step, int maxSteps, JSONArray customActions) {
            JSONArray actions = new JSONArray();

            // Example with maxSteps 3 and custom ["continue"]: steps 1 and 2 give
            // ["continue","restart"], while step 0 or 3 gives ["restart"].
            if (step >= 1 && step < maxSteps) {
                actions.putAll(customActions);
            }

            actions.put("restart");
            return actions;
        }

        /**
         * Builds JSON with type, content, step and the computed actions; "extra" is added only
         * when it is not null.
         */
        public static String stepMessage(String type, Object content, int step, int maxSteps, JSONArray customActions,
                Object extra) {
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("content", content);
            o.put("step", step);
            o.put("actions", actionsForStep(step, maxSteps, customActions));
            if (extra != null)
                o.put("extra", extra);
            return o.toString();
        }
    }
}
