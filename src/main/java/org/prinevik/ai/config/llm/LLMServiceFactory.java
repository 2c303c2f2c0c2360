package org.prinevik.ai.config.llm;

import java.util.Collection;

import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

/**
 * Factory class to create LLM service instances from LLM Provider plugins.
 * Maintains a volatile cached DAO instance for logging LLM calls.
 * Uses AppUtil to get PluginManager to access installed LLM Provider plugins.
 */
public class LLMServiceFactory {

    // Volatile for proper visibility across threads
    private static volatile LLMCallsDao dao;

    /**
     * Services created after this call receive this DAO. Services created earlier keep the one
     * they were given, and it may be null.
     */
    public static void setDao(LLMCallsDao llmCallsDao) {
        dao = llmCallsDao;
    }

    public static LLMCallsDao getDao() {
        return dao;
    }

    /**
     * Get the LLM Provider plugin for a specific provider name.
     * Uses AppUtil to get PluginManager and looks up installed plugins.
     * 
     * @param providerName Provider name (case-insensitive)
     * @return LLMProviderPlugin if found, null otherwise
     */
    private static LLMProviderPlugin getPlugin(String providerName) {
        // Get PluginManager from AppUtil
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        
        // Get list of all installed plugins
        Collection<Plugin> plugins = pluginManager.list();
        
        // Find the plugin matching the provider name
        for (Plugin plugin : plugins) {
            // Plugins are scanned in the order PluginManager lists them. The first one whose name
            // matches wins, so duplicate names resolve by list order.
            if (plugin instanceof LLMProviderPlugin) {
                LLMProviderPlugin llmPlugin = (LLMProviderPlugin) plugin;
                // The comparison ignores case, so "openai" matches "OpenAI". A null providerName
                // matches nothing, so the lookup returns null.
                if (llmPlugin.getProviderName().equalsIgnoreCase(providerName)) {
                    return llmPlugin;
                }
            }
        }
        
        return null;
    }

    /**
     * Create an LLM service from an LLMConfig.
     * 
     * @param config LLMConfig instance
     * @return LLMService instance configured with the config's credentials
     * @throws Exception if provider plugin is not found
     */
    public static LLMService create(LLMConfig config) throws Exception {
        // Get provider name from the config
        String providerName = config.getProviderName();

        // Get the LLM Provider plugin
        LLMProviderPlugin plugin = getPlugin(providerName);
        // A plugin that registers itself as "Custom" takes precedence. The OpenAI fallback below
        // runs only when no such plugin exists.
        if (plugin != null) {
            return plugin.createService(config, dao);
        }

        // Fallback: Try OpenAI plugin for custom endpoints
        if ("Custom".equalsIgnoreCase(providerName)) {
            plugin = getPlugin("OpenAI");
            if (plugin != null) {
                return plugin.createService(config, dao);
            }
        }

        throw new Exception("LLM Provider not found: " + providerName);
    }

    /**
     * Create an LLMService for the provider named by modelClass, or by the
     * config's provider when modelClass is null. modelName and apiKey are not used.
     */
    public static LLMService createLLMService(String modelClass, String modelName, String apiKey, LLMConfig config) throws Exception {
        // modelClass overrides the config's provider. When modelClass is null, config must not be
        // null.
        String providerName = modelClass != null ? modelClass : config.getProviderName();
        // 'Custom' is served by the OpenAI provider
        if ("Custom".equalsIgnoreCase(providerName)) {
            // Unlike create, "Custom" is always routed to OpenAI here, even if a plugin named
            // "Custom" is installed.
            providerName = "OpenAI";
        }

        LLMProviderPlugin plugin = getPlugin(providerName);
        if (plugin != null) {
            return plugin.createService(config, dao);
        }

        throw new Exception("LLM Provider not found: " + providerName);
    }

}
