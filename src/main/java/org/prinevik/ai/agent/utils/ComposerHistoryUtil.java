package org.prinevik.ai.agent.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History helpers for chat sessions.
 */
public final class ComposerHistoryUtil {

    private ComposerHistoryUtil() {
    }

    /**
     * Return the history turns with every unanswered user message dropped.
     * <p>
     * A user message is an <em>unanswered turn</em> when the next turn is not
     * an assistant turn. All other non-null turns are kept.
     *
     * @param history the session history array; may be null
     * @return the remaining turns, or null if history is null
     */
    public static JSONArray answeredTurns(JSONArray history) {
        if (history == null) {
            return null;
        }

        JSONArray answered = new JSONArray();
        for (int i = 0; i < history.length(); i++) {
            JSONObject turn = history.optJSONObject(i);
            // Entries that are null or not objects are dropped. As the "next" turn, they also
            // leave a preceding user message unanswered.
            if (turn == null) {
                continue;
            }

            if ("user".equals(turn.optString("role", ""))) {
                // Past the end this is null, so a trailing user message is always dropped.
                // Example: [user, assistant, user] gives [user, assistant].
                JSONObject next = history.optJSONObject(i + 1);
                boolean answeredByAssistant = next != null
                        && "assistant".equals(next.optString("role", ""));
                if (!answeredByAssistant) {
                    continue; // unanswered turn: drop it
                }
            }
            // Assistant and other roles are kept even when the user turn before them was dropped.
            answered.put(turn);
        }

        return answered;
    }
}
