package org.prinevik.ai.config.llm;

import org.prinevik.ai.config.config.AbstractLLMConfig;
import org.prinevik.ai.config.model.LLMCredentialData;

/**
 * Configuration class for Anthropic provider.
 */
public class AnthropicLLMConfig extends AbstractLLMConfig {
    
    private static final String PROVIDER_NAME = "anthropic";
    private static final String DEFAULT_API_ENDPOINT = "https://api.anthropic.com/v1/messages";
    private static final String DEFAULT_MODEL_NAME = "claude-sonnet-5";
    private static final float DEFAULT_TEMPERATURE = 0.7f;
    private static final int DEFAULT_MAX_LENGTH = 4096;
    private static final String DEFAULT_BASE_PROMPT = "You are a helpful assistant.";
    
    /**
     * Constructor with default provider.
     * @throws Exception if the parent constructor fails
     */
    public AnthropicLLMConfig() throws Exception {
        super(PROVIDER_NAME);
    }
    
    /**
     * Constructor with specific API key and model.
     * @param apiKey The API key
     * @param modelName The model name (uses default if null)
     * @param customUrl The custom endpoint URL (uses default if null/empty)
     */
    public AnthropicLLMConfig(String apiKey, String modelName, String customUrl) {
        this.providerName = PROVIDER_NAME;
        this.apiKey = apiKey;
        this.modelName = modelName != null ? modelName : DEFAULT_MODEL_NAME;
        this.customEndpointUrl = customUrl != null ? customUrl : "";
    }
    
    /**
     * Constructor with credential data.
     * @param credentialData The LLM credential data
     */
    public AnthropicLLMConfig(LLMCredentialData credentialData) {
        this.providerName = PROVIDER_NAME;
        this.apiKey = credentialData.getApiKey();
        this.modelName = credentialData.getModelName() != null ? credentialData.getModelName() : DEFAULT_MODEL_NAME;
        this.customEndpointUrl = credentialData.getCustomLlmUrl() != null ? credentialData.getCustomLlmUrl() : "";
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
    
    @Override
    public String toString() {
        return "AnthropicLLMConfig{" +
                "providerName='" + providerName + '\'' +
                ", modelName='" + modelName + '\'' +
                ", apiEndpoint='" + getApiEndpoint() + '\'' +
                '}';
    }
}
