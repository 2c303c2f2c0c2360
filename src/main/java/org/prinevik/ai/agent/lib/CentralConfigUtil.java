package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.json.JSONObject;

/**
 * Helper for resolving AI plugin values from the central AI configuration.
 *
 * <p>When a plugin has a property named {@code aiConfigName}, its value
 * identifies which AI configuration to read from.</p>
 */
public class CentralConfigUtil {

    private CentralConfigUtil() {
        // utility class
    }

    /**
     * Read the API key for the given LLM, preferring the central
     * AI configuration when an {@code aiConfigName} is set.
     *
     * @param llm the LLM instance from which to read the property values
     * @return the apiKey of the named AI configuration if it has one,
     *         otherwise the plugin's own {@code apiKey} property
     */
    public static String getApiKey(AgentLLMAbstract llm) {
        String cfgName = llm.getPropertyString("aiConfigName");
        // An empty name is treated the same as no name.
        if (cfgName != null && !cfgName.isEmpty()) {
            JSONObject cfg = CredentialUtil.getAIConfig(cfgName);
            // A named configuration that is missing or lacks an apiKey entry falls through to the
            // plugin's own apiKey property.
            if (cfg != null && cfg.has("apiKey")) {
                return cfg.optString("apiKey");
            }
        }
        // fall back to locally defined property on the plugin
        return llm.getPropertyString("apiKey");
    }
}
