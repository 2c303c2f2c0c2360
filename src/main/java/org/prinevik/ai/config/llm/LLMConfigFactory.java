package org.prinevik.ai.config.llm;

import java.util.Collection;

import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.model.LLMCredentialData;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

/**
 * Factory for creating LLM configurations from credentials
 * Uses LLMProviderPlugin for provider-specific configuration creation
 */
public class LLMConfigFactory {
    
    /**
     * Find LLMProviderPlugin for the given provider name
     */
    private static LLMProviderPlugin getPlugin(String providerName) {
        
        // Every registered plugin is scanned on each call. The first provider whose name matches,
        // ignoring case, is used.
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Collection<Plugin> plugins = pluginManager.list();
        for (Plugin plugin : plugins) {
            if (plugin instanceof LLMProviderPlugin) {
                LLMProviderPlugin llmPlugin = (LLMProviderPlugin) plugin;
                if (llmPlugin.getProviderName().equalsIgnoreCase(providerName)) {
                    // The returned instance is the one resolved by class name through the plugin
                    // manager, not the listed object.
                    return (LLMProviderPlugin) pluginManager.getPlugin(llmPlugin.getClassName());
                }
            }
        }
        return null;
    }
    
    /**
     * Create configuration from credential data using plugins
     */
    public static LLMConfig create(LLMCredentialData credentialData) throws Exception {

        // credentialData must be non-null. Its modelClass selects the provider plugin.
        String providerName = credentialData.getModelClass();
        
        // Find plugin for this provider
        LLMProviderPlugin plugin = getPlugin(providerName);
        
        // If not found and it's "Custom", try OpenAI plugin
        if (plugin == null && "Custom".equalsIgnoreCase(providerName)) {
            // "Custom" credentials use the OpenAI plugin when no plugin claims that name,
            // consistent with matchesProvider.
            plugin = getPlugin("OpenAI");
        }
        
        if (plugin != null) {
            return plugin.createConfig(credentialData);
        }
        // Without a matching plugin this throws rather than returning null.
        throw new IllegalArgumentException("Unsupported LLM provider: " + providerName);
    }
    
    public static LLMConfig createByServiceOrActive(String serviceName) throws Exception{
        
        // Lookup failures from CredentialUtil propagate to the caller unchanged.
        LLMCredentialData llmCredentialData = CredentialUtil.getLLMCredentialData(serviceName);
        
        return create(llmCredentialData);
    }

}
