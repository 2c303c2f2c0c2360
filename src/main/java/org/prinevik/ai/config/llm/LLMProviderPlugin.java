package org.prinevik.ai.config.llm;

import java.util.List;

import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.config.model.LLMCredentialData;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.property.model.PropertyEditable;

/**
 * Interface for LLM Provider plugins.
 * Installed plugins implementing this interface are looked up by
 * LLMServiceFactory through their provider name.
 * 
 * Provider plugins are responsible for:
 * 1. Creating LLMConfig instances for their specific provider
 * 2. Creating LLMService instances with proper configuration
 */
public interface LLMProviderPlugin extends Plugin, PropertyEditable {
    
    /**
     * Get the unique name/identifier of this LLM provider.
     * This is used to identify the provider in the system (matched case-insensitively).
     * 
     * @return Provider name
     */
    String getProviderName();
    
    /**
     * Get the list of available model names for this provider.
     * 
     * @return List of available model names for this provider
     */
    List<String> getModelNames();
    
    /**
     * Create an LLMConfig for this provider with the given credentials.
     * 
     * @param credentialData Credential configuration containing model name, API key, etc.
     * @return LLMConfig instance configured for this provider
     */
    LLMConfig createConfig(LLMCredentialData credentialData);
    
    /**
     * Create an LLMService instance for this provider with the given configuration.
     * 
     * @param config LLMConfig with credentials and connection settings
     * @param dao DAO for logging LLM calls (can be null)
     * @return LLMService instance configured for this provider
     */
    LLMService createService(LLMConfig config, LLMCallsDao dao);
}
