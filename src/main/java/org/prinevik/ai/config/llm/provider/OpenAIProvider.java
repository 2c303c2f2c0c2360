/*
 * Lets the host turn credentials into a usable service for this provider. The flow runs from
 * credential data through createConfig to a config object, and from there through createService,
 * which builds an agent's property map from that config and wraps the agent in an adapter. The
 * fixed-string getters describe the plugin.
 */
package org.prinevik.ai.config.llm.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.lib.OpenAIAgentLLM;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.config.llm.AgentLLMServiceAdapter;
import org.prinevik.ai.config.llm.LLMModel;
import org.prinevik.ai.config.llm.LLMProvider;
import org.prinevik.ai.config.llm.LLMProviderAbstract;
import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.ai.config.llm.OpenAILLMConfig;
import org.prinevik.ai.config.model.LLMCredentialData;
import org.prinevik.plugin.base.PluginProperty;

public class OpenAIProvider extends LLMProviderAbstract {

    @Override
    public String getProviderName() {
        return "OpenAI";
    }

    @Override
    public List<String> getModelNames() {
        // The supported models are looked up in LLMModel by provider constant, not listed here.
        return LLMModel.getModels(LLMProvider.OPENAI);
    }

    @Override
    public LLMConfig createConfig(LLMCredentialData credentialData) {
        try {
            return new OpenAILLMConfig(credentialData);
        } catch (Exception e) {
            // Any exception from the config constructor becomes an unchecked one, with the
            // original kept as its cause.
            throw new RuntimeException("Failed to create OpenAI Config", e);
        }
    }

    @Override
    public LLMService createService(LLMConfig config, LLMCallsDao llmCallsDao) {
        OpenAIAgentLLM agentLLM = new OpenAIAgentLLM();
        agentLLM.setProperties(buildProperties(config));
        return new AgentLLMServiceAdapter(agentLLM, config);
    }

    private Map<String, Object> buildProperties(LLMConfig config) {
        Map<String, Object> props = new HashMap<>();
        props.put("apiKey", config.getApiKey());
        props.put("model", config.getModelName());
        
        String customUrl = config.getCustomEndpointUrl();
        // Falls back to getApiEndpoint() unless a custom URL is set and has at least one
        // character.
        props.put("apiUrl", (customUrl != null && !customUrl.isEmpty()) ? customUrl : config.getApiEndpoint());
        
        if (config.getAdditionalConfig() != null) {
            // Because putAll runs last, extra config can override the three keys above; a null map
            // is skipped.
            props.putAll(config.getAdditionalConfig());
        }
        return props;
    }

    @Override
    public String getName() {
        return "OpenAI Provider";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    public String getDescription() {
        return "Standard OpenAI Integration";
    }

    @Override
    public String getLabel() {
        return "OpenAI";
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
        return getLabel();
    }

    public String getI18nDescription() {
        // Mirrors getDescription(), so both texts change together.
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
