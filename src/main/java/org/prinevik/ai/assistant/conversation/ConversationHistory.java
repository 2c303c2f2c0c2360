package org.prinevik.ai.assistant.conversation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts stored conversation messages (a JSON array of {@code role}/{@code content}
 * objects) into the {@code parentMessages} JSON format.
 */
public final class ConversationHistory {

    /** Default cap on the number of stored messages considered. */
    public static final int DEFAULT_MAX_MESSAGES = 10;

    /** Per-message trim so a long answer cannot flood the prompt. */
    public static final int MAX_MESSAGE_CHARS = 2000;

    private ConversationHistory() {
    }

    /**
     * Loads the most recent stored messages into the {@code parentMessages} format:
     * <ul>
     *   <li>only the last {@code maxMessages} entries are considered (the OLDEST are
     *       dropped); blank and non-object entries are skipped, and each message is
     *       trimmed to {@link #MAX_MESSAGE_CHARS};</li>
     *   <li>any role other than {@code assistant} is treated as {@code user}; the result
     *       starts with the first user turn and strictly alternates user/assistant, with
     *       consecutive same-role turns merged;</li>
     *   <li>trailing user turns are dropped, so the result ends on an assistant turn.</li>
     * </ul>
     *
     * @param stored the stored messages, or null/empty
     * @return parentMessages JSON array, or null when nothing remains
     */
    public static String toParentMessages(JSONArray stored, int maxMessages) {
        // A null, empty or non-positive limit yields null, the same as history with nothing
        // usable.
        if (stored == null || stored.length() == 0 || maxMessages <= 0) {
            return null;
        }
        JSONArray valid = new JSONArray();
        // For example, 25 stored entries with max 10 reads indexes 15 to 24. Skipped entries still
        // use up the window, so fewer than max messages can result.
        for (int i = Math.max(0, stored.length() - maxMessages); i < stored.length(); i++) {
            JSONObject m = stored.optJSONObject(i);
            if (m == null) continue;
            String role = "assistant".equals(m.optString("role")) ? "assistant" : "user";
            String text = m.optString("content").trim();
            if (text.isEmpty()) continue;
            if (text.length() > MAX_MESSAGE_CHARS) {
                // A trimmed message therefore ends at 2006 characters including the marker.
                text = text.substring(0, MAX_MESSAGE_CHARS) + " [...]";
            }
            // This is the object already held in valid, so the put below merges into it in place.
            JSONObject last = valid.length() > 0 ? valid.getJSONObject(valid.length() - 1) : null;
            if (last != null && last.getString("role").equals(role)) {
                // merge consecutive same-role turns (alternation)
                last.put("content", last.getString("content") + "\n\n" + text);
            } else if (last != null || "user".equals(role)) {
                // usable history starts with the first USER turn (a leading assistant turn is skipped)
                valid.put(new JSONObject().put("role", role).put("content", text));
            }
        }
        // The result must not end on a user turn; drop any trailing ones.
        while (valid.length() > 0 && "user".equals(valid.getJSONObject(valid.length() - 1).getString("role"))) {
            // For example, user, assistant, user becomes user, assistant. A history with only user
            // turns ends up empty and returns null.
            valid.remove(valid.length() - 1);
        }
        return valid.length() == 0 ? null : valid.toString();
    }
}
