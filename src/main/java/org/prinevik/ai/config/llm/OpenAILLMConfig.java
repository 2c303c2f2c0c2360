package org.prinevik.ai.config.llm;

import org.prinevik.ai.config.config.AbstractLLMConfig;
import org.prinevik.ai.config.model.LLMCredentialData;

/**
 * Configuration class for OpenAI provider.
 */
public class OpenAILLMConfig extends AbstractLLMConfig {
    
    private static final String PROVIDER_NAME = LLMProvider.OPENAI.getValue();
    private static final String DEFAULT_API_ENDPOINT = "https://api.openai.com/v1";
    private static final String DEFAULT_MODEL_NAME = "gpt-5.4";
    private static final float DEFAULT_TEMPERATURE = 0.7f;
    private static final int DEFAULT_MAX_LENGTH = 4096;
    private static final String DEFAULT_BASE_PROMPT = "You are a helpful AI assistant.";
    
    /**
     * Constructor with default provider.
     */
    public OpenAILLMConfig() {
        super(PROVIDER_NAME);
    }
    
    /**
     * Constructor with specific API key and model.
     * @param apiKey The API key
     * @param modelName The model name (uses default if null)
     * @param customEndpoint The custom endpoint URL (uses default if null/empty)
     */
    public OpenAILLMConfig(String apiKey, String modelName, String customEndpoint) {
        this.providerName = PROVIDER_NAME;
        this.apiKey = apiKey;
        this.modelName = modelName != null ? modelName : DEFAULT_MODEL_NAME;
        this.customEndpointUrl = customEndpoint != null ? customEndpoint : "";
    }
    
    /**
     * Constructor with LLM credential data.
     * @param credentialData The LLM credential data
     */
    public OpenAILLMConfig(LLMCredentialData credentialData) {
        this.providerName = PROVIDER_NAME;
        this.apiKey = credentialData.getApiKey();

        // Resolve effective model name: for the "Custom" model class, a non-blank
        // custom model name takes precedence over the selected model name.
        final String declaredClass = credentialData.getModelClass();
        final String customName = credentialData.getCustomModelName();
        final String selectModel = credentialData.getModelName();

        if ("Custom".equals(declaredClass)
                && customName != null && !customName.isBlank()) {
            this.modelName = customName;
        } else if (selectModel != null && !selectModel.isBlank()) {
            this.modelName = selectModel;
        } else {
            this.modelName = DEFAULT_MODEL_NAME;
        }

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
     * Gets the OpenAI-specific API key.
     * @return The OpenAI API key
     */
    public String getOpenAiApiKey() {
        return getApiKey();
    }
    
    /**
     * Checks if this config has a custom endpoint.
     * @return true if custom endpoint is configured
     */
    public boolean isCustomEndpoint() {
        return customEndpointUrl != null && !customEndpointUrl.isEmpty();
    }

    /**
     * Returns the custom endpoint URL.
     */
    @Override
    public String getCustomEndpointUrl() {
        return customEndpointUrl;
    }
    
    @Override
    public String toString() {
        return "OpenAILLMConfig{" +
                "providerName='" + providerName + '\'' +
                ", modelName='" + modelName + '\'' +
                ", customEndpoint=" + isCustomEndpoint() +
                ", apiEndpoint='" + getApiEndpoint() + '\'' +
                '}';
    }
}
