package org.prinevik.ai.assistant.conversation;

import java.util.Iterator;

import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

/**
 * Records what an agent run says into its conversation as assistant turns.
 *
 * <p>Each {@code LLMMessage} event of this run (matched by its {@code runId}) and the
 * question of each {@code UserInput} event with status {@code WAITING_INPUT} is persisted
 * as an assistant turn; {@link #finish} persists the run's final answer.
 */
public class ConversationRecorder {

    // Event type and status values, matched on the decoded JSON payload.
    static final String TYPE_LLM_MESSAGE = "LLMMessage";
    static final String TYPE_USER_INPUT = "UserInput";
    static final String STATUS_WAITING  = "WAITING_INPUT";

    private final ConversationRepository store;
    private final String conversationId;
    private final String runId;
    /** Content of the last recorded assistant turn, used to suppress consecutive duplicates. */
    private String lastAssistantMessage;

    public ConversationRecorder(ConversationRepository store, String conversationId, String runId) {
        this.store = store;
        this.conversationId = conversationId;
        this.runId = runId;
    }

    /**
     * Handles one event given as a JSON string. Any failure is logged and swallowed so a
     * persistence problem never breaks the run.
     */
    public void onEvent(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            String type = json.optString("type");
            // LLMMessage events are filtered by runId; UserInput events are not, so any waiting
            // question that reaches this recorder is stored.
            if (TYPE_LLM_MESSAGE.equals(type) && runId.equals(json.optString("runId"))) {
                record(json.optString("label"));
            } else if (TYPE_USER_INPUT.equals(type) && STATUS_WAITING.equals(json.optString("status"))) {
                record(question(json));
            }
        } catch (Exception e) {
            LogUtil.warn(ConversationRecorder.class.getName(),
                    "Could not record an agent message: " + e.getMessage());
        }
    }

    /**
     * Persists the run's final answer. Going through {@link #record} applies the same
     * consecutive-duplicate guard as the event path, so an answer already recorded as the
     * last turn is not written twice. Any failure is logged and swallowed.
     */
    public void finish(String finalContent) {
        try {
            record(finalContent);
        } catch (Exception e) {
            LogUtil.warn(ConversationRecorder.class.getName(),
                    "Could not record the agent's answer: " + e.getMessage());
        }
    }

    /**
     * Synchronized so the duplicate check and the update of lastAssistantMessage happen together
     * when onEvent and finish run on different threads.
     */
    private synchronized void record(String content) throws Exception {
        // Skip blank turns and consecutive duplicates; only consecutive repeats are dropped,
        // so otherwise-distinct turns are kept in order.
        if (content == null || content.trim().isEmpty() || content.equals(lastAssistantMessage)) {
            return;
        }
        store.appendMessage(conversationId, "assistant", content, runId);
        // Updated only after the append succeeds, so a failed write is not remembered and the same
        // content is attempted again next time.
        lastAssistantMessage = content;
    }

    /**
     * The question to persist for a WAITING_INPUT event: the {@code message} of the event's
     * {@code request} (a JSON object or a JSON string), falling back to the event's
     * {@code label} when there is none.
     */
    public static String question(JSONObject event) {
        Object request = event.opt("request");
        JSONObject req = null;
        if (request instanceof JSONObject) {
            req = (JSONObject) request;
        } else if (request instanceof String && ((String) request).trim().startsWith("{")) {
            try {
                req = new JSONObject((String) request);
            } catch (Exception ignore) {
                // unparseable request payload — fall through to the bare label
            }
        }
        String message = req != null ? req.optString("message") : "";
        // optString gives "" for a missing message, so a request without one falls back to the
        // label.
        return message.isEmpty() ? event.optString("label") : message;
    }

    /**
     * The human's answer from an {@code inputResponse} JSON object (field id → value):
     * the non-blank trimmed values joined by newlines. A non-JSON string is returned
     * trimmed; a null or blank one gives the empty string.
     */
    public static String answerText(String inputResponse) {
        if (inputResponse == null || inputResponse.trim().isEmpty()) {
            return "";
        }
        try {
            JSONObject values = new JSONObject(inputResponse);
            StringBuilder sb = new StringBuilder();
            // Values are joined in the JSONObject's key iteration order, which org.json does not
            // promise to match the submitted order.
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String value = values.optString(keys.next()).trim();
                if (!value.isEmpty()) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(value);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Anything that does not parse as a JSON object, including a JSON array, is returned
            // as trimmed text.
            return inputResponse.trim();
        }
    }
}
