package org.prinevik.ai.agent.embedding;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for one embedding call: provider, model, API key, an optional base URL (empty means the
 * provider's public endpoint) and provider-specific extras such as "dimension" or "taskType".
 */
public class EmbeddingConfig {
    private EmbeddingProvider provider;
    private String model;
    private String apiKey;
    private String baseUrl;
    /** Never null; callers put extras straight into it. */
    private final Map<String, Object> additionalParams = new HashMap<>();

    public EmbeddingProvider getProvider() {
        return provider;
    }

    public void setProvider(EmbeddingProvider provider) {
        this.provider = provider;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Map<String, Object> getAdditionalParams() {
        return additionalParams;
    }
}
