package org.prinevik.ai.agent.service;

/** Shared extraction of the user-facing summary from the Agent Composer's free text. */
final class ComposerSummary {

    static final int MAX_LENGTH = 8000;

    private ComposerSummary() {
    }

    /**
     * The agent's long-form text as the summary shown to the user, capped at
     * {@link #MAX_LENGTH}; when there is no usable text, {@code fallback} is returned.
     */
    static String fromAgentText(String agentText, String fallback) {
        if (agentText == null) {
            return fallback;
        }
        // Whitespace-only text counts as no text and yields the fallback.
        String text = agentText.trim();
        if (text.isEmpty()) {
            return fallback;
        }
        if (text.length() > MAX_LENGTH) {
            // The cut text is trimmed before "..." is appended, so the result can be up to
            // MAX_LENGTH + 3 (8003) characters.
            text = text.substring(0, MAX_LENGTH).trim() + "...";
        }
        return text;
    }
}
