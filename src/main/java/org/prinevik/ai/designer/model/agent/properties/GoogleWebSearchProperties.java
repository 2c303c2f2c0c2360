/*
 * Package-private bean holding the web search tool's apiKey string with the inherited id; it stays
 * null until set.
 */
package org.prinevik.ai.designer.model.agent.properties;

/**
 * Google web search tool settings.
 */
class GoogleWebSearchProperties extends BaseIDProperty {
    private String apiKey;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
