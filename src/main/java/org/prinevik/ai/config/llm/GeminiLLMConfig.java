package org.prinevik.ai.config.llm;

import org.prinevik.ai.config.config.AbstractLLMConfig;
import org.prinevik.ai.config.model.LLMCredentialData;

/**
 * Configuration class for Gemini provider.
 */
public class GeminiLLMConfig extends AbstractLLMConfig {
    
    private static final String PROVIDER_NAME = LLMProvider.GEMINI.getValue();
    private static final String DEFAULT_API_ENDPOINT = "https://generativelanguage.googleapis.com/v1beta";
    private static final String DEFAULT_MODEL_NAME = "gemini-3.5-flash";
    private static final float DEFAULT_TEMPERATURE = 0.7f;
    private static final int DEFAULT_MAX_LENGTH = 8192;
    private static final String DEFAULT_BASE_PROMPT = "You are a helpful AI assistant.";
    
    /**
     * Constructor with default provider.
     */
    public GeminiLLMConfig() {
        super(PROVIDER_NAME);
    }
    
    /**
     * Constructor with specific API key and model.
     * @param apiKey The API key
     * @param modelName The model name (uses default if null)
     * @param customEndpoint The custom endpoint URL (uses default if null/empty)
     */
    public GeminiLLMConfig(String apiKey, String modelName, String customEndpoint) {
        this.providerName = PROVIDER_NAME;
        this.apiKey = apiKey;
        this.modelName = modelName != null ? modelName : DEFAULT_MODEL_NAME;
        this.customEndpointUrl = customEndpoint != null ? customEndpoint : "";
    }
    
    /**
     * Constructor with LLM credential data.
     * @param credentialData The LLM credential data
     */
    public GeminiLLMConfig(LLMCredentialData credentialData) {
        this.providerName = PROVIDER_NAME;
        this.apiKey = credentialData.getApiKey();
        this.modelName = credentialData.getModelName() != null ? credentialData.getModelName() : DEFAULT_MODEL_NAME;
        this.customEndpointUrl = credentialData.getCustomLlmUrl() != null ? 
            credentialData.getCustomLlmUrl() : "";
    }
    
    @Override
    protected String getDefaultApiEndpoint() {
        return DEFAULT_API_ENDPOINT;
    }
    
    @Override
    public String getDefaultModelName() {
        return DEFAULT_MODEL_NAME;
    }
    
    @Override
    public float getDefaultTemperature() {
        return DEFAULT_TEMPERATURE;
    }
    
    @Override
    public int getDefaultMaxLength() {
        return DEFAULT_MAX_LENGTH;
    }
    
    @Override
    public String getBasePrompt() {
        return basePrompt != null ? basePrompt : DEFAULT_BASE_PROMPT;
    }
    
    @Override
    public void setBasePrompt(String basePrompt) {
        this.basePrompt = basePrompt;
    }
    
    /**
     * Gets the Gemini-specific API key.
     * @return The Gemini API key
     */
    public String getGeminiApiKey() {
        return getApiKey();
    }
    
    /**
     * Checks if this config has a custom endpoint.
     * @return true if custom endpoint is configured
     */
    public boolean isCustomEndpoint() {
        return customEndpointUrl != null && !customEndpointUrl.isEmpty();
    }
    
    @Override
    public String toString() {
        return "GeminiLLMConfig{" +
                "providerName='" + providerName + '\'' +
                ", modelName='" + modelName + '\'' +
                ", customEndpoint=" + isCustomEndpoint() +
                ", apiEndpoint='" + getApiEndpoint() + '\'' +
                '}';
    }
}
