package org.prinevik.ai.assistant.dto;

import java.util.List;

/**
 * Suggested questions written to the client as {"suggestions":[...]}.
 */
public class SuggestionResponse {
    private final List<String> suggestions;

    public SuggestionResponse(List<String> suggestions) {
        this.suggestions = suggestions;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }
}
