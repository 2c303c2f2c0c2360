package org.prinevik.ai.agent.utils;

import javax.websocket.Session;

import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for WebSocket communication in the DX Composer.
 */
public class WebsocketUtil {

    /**
     * Does nothing for a null or closed session. A send that fails, for example because the
     * session closed after the isOpen check, is logged at debug level and not rethrown. caller
     * must be non-null, since its class names the log entry.
     */
    public static void sendMessage(Object caller, Session session, String message) {
        if (session == null || !session.isOpen()) {
            return;
        }
        // Serialize sends per session, as the basic remote endpoint must not be
        // written to concurrently.
        synchronized (session) {
            try {
                session.getBasicRemote().sendText(message);
            } catch (Exception e) {
                LogUtil.debug(caller.getClass().getName(),
                        "WebSocket send skipped for session id: " + session.getId()
                        + " — the client connection was already closed.");
            }
        }
    }

    /**
     * Sends an error message to the client via WebSocket
     */
    public static void sendErrorMessage(Object caller, Session session, String errorMessage) {
        sendErrorMessage(caller, session, errorMessage, null);
    }

    /**
     * Sends an error message with a dedicated errorCode to the client via WebSocket
     */
    public static void sendErrorMessage(Object caller, Session session, String errorMessage, String errorCode) {
        try {
            JSONObject error = new JSONObject();
            error.put("type", "error");
            error.put("message", errorMessage);
            // An empty errorCode is left out, the same as null.
            if (errorCode != null && !errorCode.isEmpty()) {
                error.put("errorCode", errorCode);
            }

            sendMessage(caller, session, error.toString());
        } catch (Exception e) {
            LogUtil.error(caller.getClass().getCanonicalName(), e, "Error sending error message");
        }
    }

    /**
     * Sends an agentic text delta chunk to the client for live streaming.
     */
    public static void sendAgenticTextDelta(Object caller, Session session, String text) {
        JSONObject json = new JSONObject();
        json.put("type", "agentic_text_delta");
        // Null text is sent as "", so the client always receives a string.
        json.put("text", text != null ? text : "");
        sendMessage(caller, session, json.toString());
    }

    /**
     * Sends agentic completion message with generated JSON and available actions.
     */
    public static void sendAgenticComplete(Object caller, Session session, String message, JSONObject json) {
        sendAgenticComplete(caller, session, message, json, true);
    }

    /**
     * @param includeActions When false, the apply/cancel actions are left out
     * of the message.
     */
    public static void sendAgenticComplete(Object caller, Session session, String message, JSONObject json, boolean includeActions) {
        JSONObject out = new JSONObject();
        out.put("type", "agentic_complete");
        out.put("message", message != null ? message : "");
        // The json key is always present, holding an empty object when none is given.
        out.put("json", json != null ? json : new JSONObject());
        if (includeActions) {
            out.put("actions", new JSONArray().put("apply").put("cancel"));
        }
        sendMessage(caller, session, out.toString());
    }

    /**
     * Sends an agentic aborted message to the client when user aborts.
     */
    public static void sendAgenticAborted(Object caller, Session session) {
        JSONObject json = new JSONObject();
        json.put("type", "agentic_aborted");
        sendMessage(caller, session, json.toString());
    }

    /**
     * Sends an agentic error message to the client.
     */
    public static void sendAgenticError(Object caller, Session session, String errorMessage) {
        JSONObject json = new JSONObject();
        json.put("type", "agentic_error");
        json.put("message", errorMessage != null ? errorMessage : "Agentic edit failed");
        sendMessage(caller, session, json.toString());
    }

    /**
     * Sends cumulative token usage update to the client during agentic execution.
     */
    public static void sendAgenticTokenUsage(Object caller, Session session, long inputTokens, long outputTokens) {
        sendAgenticTokenUsage(caller, session, inputTokens, outputTokens, null);
    }

    /**
     * modelId is included only when it is non-empty. totalTokens is the sum of the two counts:
     * 1200 input plus 300 output gives 1500.
     */
    public static void sendAgenticTokenUsage(Object caller, Session session, long inputTokens, long outputTokens, String modelId) {
        JSONObject json = new JSONObject();
        json.put("type", "agentic_token_usage");
        json.put("inputTokens", inputTokens);
        json.put("outputTokens", outputTokens);
        json.put("totalTokens", inputTokens + outputTokens);
        if (modelId != null && !modelId.isEmpty()) {
            json.put("modelId", modelId);
        }
        sendMessage(caller, session, json.toString());
    }

    /**
     * Forwards an agent event to the client, tagged with its run id. Token
     * usage events are sent as token usage updates instead.
     */
    public static void forwardAgentEvent(Object caller, Session session, String runId, String payload) {
        try {
            // payload must be the text of a JSON object. Anything else is logged and nothing is
            // sent.
            JSONObject parsed = new JSONObject(payload);
            String type = parsed.optString("type");

            // Token usage is a control signal, not a render event.
            if ("token_usage_update".equals(type)) {
                // Missing counts default to 0 and a missing modelId is left out. runId is not
                // passed on for these events.
                sendAgenticTokenUsage(caller, session,
                        parsed.optLong("inputTokens", 0),
                        parsed.optLong("outputTokens", 0),
                        parsed.optString("modelId", null));
                return;
            }

            JSONObject out = new JSONObject();
            out.put("type", "agentic_trace");
            out.put("runId", runId);
            // The parsed object is embedded as nested JSON, not as an escaped string.
            out.put("payload", parsed);
            sendMessage(caller, session, out.toString());
        } catch (Exception e) {
            LogUtil.error(caller.getClass().getName(), e, "Failed to forward agent event");
        }
    }
}
