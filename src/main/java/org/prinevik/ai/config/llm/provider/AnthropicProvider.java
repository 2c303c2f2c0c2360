/*
 * Turns stored credentials into a provider config and then into a callable service. createConfig
 * wraps the credentials in a provider-specific config object. createService reads that config back
 * into a flat property map, configures a fresh agent with it, and hands the agent to an adapter
 * that exposes it as an LLMService. A config is needed first, because buildProperties takes the
 * key, model, endpoint and extras from it. The remaining methods return fixed plugin metadata.
 */
package org.prinevik.ai.config.llm.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.lib.AnthropicAgentLLM;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.config.llm.AgentLLMServiceAdapter;
import org.prinevik.ai.config.llm.AnthropicLLMConfig;
import org.prinevik.ai.config.llm.LLMModel;
import org.prinevik.ai.config.llm.LLMProvider;
import org.prinevik.ai.config.llm.LLMProviderAbstract;
import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.ai.config.model.LLMCredentialData;
import org.prinevik.plugin.base.PluginProperty;

/**
 * LLM Provider for Anthropic API.
 * <p>
 * It is responsible for exposing supported models and creating Anthropic-specific
 * configurations and services.
 * </p>
 */
public class AnthropicProvider extends LLMProviderAbstract {

    @Override
    public String getProviderName() {
        return "Anthropic";
    }

    @Override
    public List<String> getModelNames() {
        // The list comes from the shared LLMModel registry, filtered by the provider constant, so
        // adding a model there needs no change in this class.
        return LLMModel.getModels(LLMProvider.ANTHROPIC);
    }

    @Override
    public LLMConfig createConfig(LLMCredentialData credentialData) {
        try {
            return new AnthropicLLMConfig(credentialData);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked, with the original exception kept
            // as the cause.
            throw new RuntimeException("Failed to create Anthropic Config", e);
        }
    }

    @Override
    public LLMService createService(LLMConfig config, LLMCallsDao llmCallsDao) {
        AnthropicAgentLLM agentLLM = new AnthropicAgentLLM();
        // The properties are applied to the agent before the adapter wraps it.
        agentLLM.setProperties(buildProperties(config));
        return new AgentLLMServiceAdapter(agentLLM, config);
    }

    private Map<String, Object> buildProperties(LLMConfig config) {
        Map<String, Object> props = new HashMap<>();
        props.put("apiKey", config.getApiKey());
        props.put("model", config.getModelName());
        
        String customUrl = config.getCustomEndpointUrl();
        // The custom URL wins only when it is non-null and non-empty. A custom URL of "" therefore
        // falls back to getApiEndpoint(), just as null does.
        props.put("apiUrl", (customUrl != null && !customUrl.isEmpty()) ? customUrl : config.getApiEndpoint());
        
        if (config.getAdditionalConfig() != null) {
            // Additional entries are copied last, so any that reuse a key such as "model" or
            // "apiUrl" replace the value set above.
            props.putAll(config.getAdditionalConfig());
        }
        return props;
    }

    @Override
    public String getName() {
        return "Anthropic Provider";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    public String getDescription() {
        return "Standard Anthropic Integration";
    }

    @Override
    public String getLabel() {
        return "Anthropic";
    }

    @Override
    public String getClassName() {
        // Uses the runtime class, so a subclass reports its own name.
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
