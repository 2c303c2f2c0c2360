package org.prinevik.ai.config.config;

import java.util.Map;

/**
 * Common configuration interface for all LLM providers
 */
public interface LLMConfig {
    
    /**
     * Get the LLM provider name
     */
    String getProviderName();
    
    /**
     * Get the API key
     */
    String getApiKey();
    
    /**
     * Get the model to use
     */
    String getModelName();
    
    /**
     * Get the default model name for this provider
     * This is useful when no specific model is configured
     */
    public String getDefaultModelName();
    
    /**
     * Get the default temperature for this provider
     * This is useful when no specific temperature is configured
     */
    public float getDefaultTemperature();
    
    /**
     * Get the default maximum token limit for this provider
     * This is useful when no specific max tokens limit is configured
     */
    public int getDefaultMaxLength();
    
    /**
     * Get the base prompt to use for system messages
     */
    public String getBasePrompt();
    
    
    /**
     * Get the custom endpoint URL
     */
    String getCustomEndpointUrl();
    
    /**
     * Get the API endpoint for the LLM provider
     */
    String getApiEndpoint();
    
    /**
     * Validate the configuration
     */
    void validate() throws Exception;
    
    /**
     * Sets the base prompt to use for system messages
     */
    public void setBasePrompt(String basePrompt);
    
    /**
     * Get additional configuration parameters from JSON
     */
    public Map<String, Object> getAdditionalConfig();
    
    /**
     * Load configuration from the MY_AI_SERVICES setting
     */
    public void loadConfiguration() throws Exception;
    
    /**
     * Get log safe mode
     */
    boolean isLogSafeMode();
    
    /**
     * Set log safe mode
     */
    void setLogSafeMode(boolean logSafeMode);
}
