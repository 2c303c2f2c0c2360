package org.prinevik.ai.config.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.ai.config.config.AIConfigProvider;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

/**
 * Registry for managing AI config provider plugins
 */
public class AIConfigProviderRegistry {
    
    /**
     * Get all available AI config provider plugins
     * 
     * @return List of AI config providers
     */
    public static List<AIConfigProvider> getAllProviders() {
        // Nothing is cached: every call lists all plugins again, so each lookup below pays for a
        // full plugin scan.
        List<AIConfigProvider> providers = new ArrayList<>();
        
        try {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Collection<Plugin> plugins = pluginManager.list();
            
            for (Plugin plugin : plugins) {
                // Only plugins that implement AIConfigProvider are kept. The result follows the
                // plugin manager's listing order.
                if (plugin instanceof AIConfigProvider) {
                    providers.add((AIConfigProvider) plugin);
                }
            }
        } catch (Exception e) {
            // Any failure here is logged, not thrown. Callers get the providers collected so far,
            // which may be an empty list.
            LogUtil.error(AIConfigProviderRegistry.class.getName(), e, "Error loading AI config provider plugins");
        }
        
        return providers;
    }
    
    /**
     * Get list of all config provider names
     * 
     * @return List of provider names
     */
    public static List<String> getProviderNames() {
        // Names come out in listing order, and duplicates are kept.
        return getAllProviders().stream()
                .map(AIConfigProvider::getProviderName)
                .collect(Collectors.toList());
    }
    
    /**
     * Find a provider by name
     * 
     * @param providerName The provider name to find
     * @return The provider instance, or null if not found
     */
    public static AIConfigProvider getProviderByName(String providerName) {
        // Null or empty names short-circuit to null without scanning plugins.
        if (providerName == null || providerName.isEmpty()) {
            return null;
        }
        
        for (AIConfigProvider provider : getAllProviders()) {
            // The comparison ignores case, and the first match in listing order wins when several
            // providers share a name.
            if (provider.getProviderName().equalsIgnoreCase(providerName)) {
                return provider;
            }
        }
        
        return null;
    }
    
    /**
     * Get the supported categories of the provider with the given name
     * 
     * @param providerName The provider name to look up
     * @return List of categories supported by this provider, or an empty list
     */
    public static List<String> getCategoriesForProvider(String providerName) {
        if (providerName == null || providerName.isEmpty()) {
            return new ArrayList<>();
        }
        
        AIConfigProvider provider = getProviderByName(providerName);
        if (provider != null) {
            List<String> categories = provider.getSupportedCategories();
            // A null category list and an empty one are both answered with a fresh empty list.
            if (categories != null && !categories.isEmpty()) {
                return categories;
            }
        }
        
        return new ArrayList<>();
    }
    
    /**
     * Get all unique categories across all AI config providers
     * 
     * @return Set of unique category names
     */
    public static Set<String> getAllCategories() {
        // Entries that differ only in case stay separate here, although getProvidersByCategory
        // compares ignoring case. Set order is unspecified.
        Set<String> categories = new HashSet<>();
        
        for (AIConfigProvider provider : getAllProviders()) {
            List<String> providerCategories = provider.getSupportedCategories();
            if (providerCategories != null) {
                categories.addAll(providerCategories);
            }
        }
        
        return categories;
    }
    
    /**
     * Get list of AI config providers that support the specified category
     * 
     * @param category The category to filter by; all providers if null or empty
     * @return List of provider names supporting this category
     */
    public static List<String> getProvidersByCategory(String category) {
        // A null or empty category means no filter, so every provider name is returned.
        if (category == null || category.isEmpty()) {
            return getProviderNames();
        }
        
        List<String> matchingProviders = new ArrayList<>();
        
        for (AIConfigProvider provider : getAllProviders()) {
            List<String> categories = provider.getSupportedCategories();
            if (categories != null) {
                // The category match ignores case, so "Chat" matches "chat".
                boolean hasMatchingCategory = categories.stream()
                        .anyMatch(c -> c.equalsIgnoreCase(category));
                
                if (hasMatchingCategory) {
                    matchingProviders.add(provider.getProviderName());
                }
            }
        }
        
        return matchingProviders;
    }
}
