/*
 * Bridges saved credentials to a working service for this provider in two steps. createConfig
 * builds the provider's config from the credential data. createService turns that config into a
 * property map for a new agent and wraps the agent in an adapter implementing LLMService.
 * buildProperties is the only place where config values become agent settings. The other methods
 * supply fixed names, labels and version text for the plugin host.
 */
package org.prinevik.ai.config.llm.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.lib.GeminiAgentLLM;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.config.llm.AgentLLMServiceAdapter;
import org.prinevik.ai.config.llm.GeminiLLMConfig;
import org.prinevik.ai.config.llm.LLMModel;
import org.prinevik.ai.config.llm.LLMProvider;
import org.prinevik.ai.config.llm.LLMProviderAbstract;
import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.ai.config.model.LLMCredentialData;
import org.prinevik.plugin.base.PluginProperty;

/**
 * LLM Provider that integrates Google Gemini support.
 */
public class GeminiProvider extends LLMProviderAbstract {

    @Override
    public String getProviderName() {
        return "Google Gemini";
    }

    @Override
    public List<String> getModelNames() {
        // Delegates to LLMModel with the provider constant, so the model list is kept in one
        // registry rather than in this class.
        return LLMModel.getModels(LLMProvider.GEMINI);
    }

    @Override
    public LLMConfig createConfig(LLMCredentialData credentialData) {
        try {
            return new GeminiLLMConfig(credentialData);
        } catch (Exception e) {
            // Wraps every exception from config construction, including checked ones, so callers
            // only see a RuntimeException that carries the cause.
            throw new RuntimeException("Failed to create Gemini Config", e);
        }
    }

    @Override
    public LLMService createService(LLMConfig config, LLMCallsDao llmCallsDao) {
        GeminiAgentLLM agentLLM = new GeminiAgentLLM();
        agentLLM.setProperties(buildProperties(config));
        return new AgentLLMServiceAdapter(agentLLM, config);
    }

    private Map<String, Object> buildProperties(LLMConfig config) {
        Map<String, Object> props = new HashMap<>();
        props.put("apiKey", config.getApiKey());
        props.put("model", config.getModelName());
        
        String customUrl = config.getCustomEndpointUrl();
        props.put("apiUrl", (customUrl != null && !customUrl.isEmpty()) ? customUrl : config.getApiEndpoint());
        
        if (config.getAdditionalConfig() != null) {
            // Copied after the three fixed keys, so an additional entry named "apiKey", "model" or
            // "apiUrl" overrides them; nothing is copied when the map is null.
            props.putAll(config.getAdditionalConfig());
        }
        return props;
    }

    @Override
    public String getName() {
        return "GoogleGemini";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    public String getDescription() {
        return "Google Gemini AI Integration";
    }

    @Override
    public String getLabel() {
        return "Google Gemini";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    public String getI18nLabel() {
        // Returns the plain label, so the i18n label always matches getLabel().
        return getLabel();
    }

    public String getI18nDescription() {
        return getDescription();
    }

    public Object execute(Map properties) {
        return null;
    }

    public String getHelpLink() {
        return "";
    }

    public PluginProperty[] getPluginProperties() {
        return null;
    }
}
