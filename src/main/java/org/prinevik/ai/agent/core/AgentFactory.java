package org.prinevik.ai.agent.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.model.AgentBuilderPaletteElement;
import org.prinevik.ai.agent.model.AgentComponent;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.model.PropertyEditable;

/**
 * Creates Prinevik plugin/component instances defined by {@link AgentComponent}.
 *
 * <p>
 * All component creation goes through AgentFactory. The type parameter ensures
 * the returned object implements the expected plugin API.
 * </p>
 *
 * @see AgentComponent
 */
public final class AgentFactory {

    static final String CLASS_NAME = AgentFactory.class.getName();

    private AgentFactory() {
    }

    /**
     * Creates an LLM instance using the provided Prinevik {@link PluginManager}.
     *
     * <p>The {@link AgentComponent} registry is checked first. Otherwise the LLM plugins known to
     * the plugin manager are matched against the provider name, both as given and normalized.
     *
     * <p>If no plugin matches, this method fails with an {@link IllegalArgumentException}
     * listing the available plugins.
     *
     * @param pluginManager Prinevik {@link PluginManager}
     * @param providerName  provider label (e.g. {@code "GoogleGenAIChat"}, {@code "OpenAI"})
     * @param properties    Agent LLM config map
     * @return An initialized {@link AgentLLMAbstract} instance
     */
    public static AgentLLMAbstract createLLM(PluginManager pluginManager, String providerName, Map<String, Object> properties) {
        // First try the component registry (static context)
        AgentComponent component = AgentComponent.of(providerName);
        // The registry entry is used only when its API type is exactly AgentLLMAbstract. Entries
        // registered under any other type fall through to the plugin search.
        if (component != null && component.apiType().equals(AgentLLMAbstract.class)) {
            return create(pluginManager, component.implClassName(), AgentLLMAbstract.class, properties, component.name());
        }

        // Fallback: search PluginManager by simple class name (dynamic context)
        String normalizedProvider = normalizeName(providerName);
        // This list is built only so the failure message can show what was available.
        List<String> availableProviders = new ArrayList<>();
        if (pluginManager != null) {
            Collection<Plugin> plugins = pluginManager.list(AgentLLM.class);
            for (Plugin plugin : plugins) {
                if (plugin instanceof AgentLLM) {
                    String className = PluginProxyUtil.getRealSimpleName(plugin);
                    String pluginName = plugin.getName();
                    availableProviders.add(pluginName + " (" + className + ")");
                    
                    // Match by raw or normalized substring of the simple class name or plugin name
                    String normalizedClass = normalizeName(className);
                    String normalizedPlugin = normalizeName(pluginName);
                    
                    // The first plugin in list order that matches wins. An empty provider name
                    // matches every plugin, and a null one throws NullPointerException as soon as
                    // a plugin is listed.
                    boolean match = className.contains(providerName) ||
                                    pluginName.contains(providerName) ||
                                    normalizedClass.contains(normalizedProvider) ||
                                    normalizedPlugin.contains(normalizedProvider);
                                    
                    if (match) {
                        LogUtil.debug(CLASS_NAME, "Matched LLM provider '" + providerName + "' to plugin '" + pluginName + " (" + className + ")'");
                        // Proxy-safe: use real class name for lookup
                        String realClassName = PluginProxyUtil.getRealClassName(plugin);
                        return create(pluginManager, realClassName, AgentLLMAbstract.class, properties, realClassName);
                    }
                }
            }
        }

        // Log a detailed error to the Prinevik system logs
        String availableStr = String.join(", ", availableProviders);
        String solutionMsg = "To fix this, either register the provider using AgentComponent.register() or pass the full plugin class name directly. " +
                             "Example: AgentComponent.register(\"" + providerName + "\", \"com.example.MyLLMPlugin\", AgentLLMAbstract.class)";
        // The same text is logged and then thrown, so it appears in the system log even if the
        // caller swallows the exception.
        LogUtil.error(AgentLLMAbstract.class.getName(), new IllegalArgumentException("No plugin found for provider: " + providerName),
                "No LLM plugin found for provider '" + providerName + "'. Normalized value='" + normalizedProvider + "'. Available providers: " + availableStr + ". " + solutionMsg);

        // Throw an exception to halt execution and return the message with solution to the caller
        throw new IllegalArgumentException("No plugin found for provider: " + providerName + ". Available providers: " + availableStr + ". " + solutionMsg);
    }

    /**
     * Creates a Prinevik component instance using the provided {@link PluginManager}.
     *
     * <p><strong>General Lookup Strategy:</strong> The method checks the internal
     * {@link AgentComponent} registry first. If not found, it falls back to searching
     * the palette plugins via {@link PluginManager} by plugin name.
     *
     * @param pluginManager        Prinevik {@link PluginManager}
     * @param agentComponent       Agent component metadata (type name + expected API type)
     * @param properties           Configuration map
     * @param <T>                  The expected plugin API type
     * @return An instance of the requested component cast to the expected type
     * @throws IllegalArgumentException if no matching component is found
     * @throws IllegalStateException if the found component cannot be created or does not implement the requested type
     */
    public static <T extends PropertyEditable> T create(PluginManager pluginManager, AgentComponent agentComponent, Map<String, Object> properties) {
        // Only the name is used for the lookup. The argument's own implClassName and apiType
        // appear only in the failure message.
        String componentName = agentComponent.name();

        // First try the component registry directly (explicitly registered or default components)
        AgentComponent component = AgentComponent.of(componentName);
        if (component != null) {
            return create(pluginManager, component.implClassName(), component.apiType(), properties, component.name());
        }

        // Fallback: dynamically load and match against PluginManager
        List<String> availableComponents = new ArrayList<>();
        if (pluginManager != null) {
            Collection<Plugin> plugins = pluginManager.list(AgentBuilderPaletteElement.class);
            for (Plugin plugin : plugins) {
                if (plugin instanceof AgentBuilderPaletteElement) {
                    availableComponents.add(plugin.getName() + " (" + plugin.getClass().getSimpleName() + ")");
                    
                    // Palette components need a whole-name, case-insensitive match, unlike the
                    // substring match used for LLM providers.
                    if (plugin.getName().equalsIgnoreCase(componentName)) {
                        LogUtil.debug(CLASS_NAME, "Matched plugin manager component '" + componentName + "' to plugin '" + plugin.getName() + " (" + plugin.getClass().getSimpleName() + ")'");
                        // Proxy-safe: use real class name for lookup
                        return create(pluginManager, PluginProxyUtil.getRealClassName(plugin), properties);
                    }
                }
            }
        }

        // Log failure to system logs and throw an exception if not found
        String solutionMsg = "To fix this, register the component using AgentComponent.register() " +
                             "Example: AgentComponent.register(\"" + componentName + "\", \"" + agentComponent.implClassName() + "\", " + agentComponent.apiType().getSimpleName() + ".class)";
        LogUtil.error(AgentLLMAbstract.class.getName(), new IllegalArgumentException("No plugin found for agent component: " + componentName),
                "No plugin/component found for '" + componentName + "'. Available plugin manager components: " + availableComponents + ". " + solutionMsg);
        throw new IllegalArgumentException("No plugin/component found for '" + componentName + "'. Available plugin manager components: " + availableComponents + ". " + solutionMsg);
    }

    @SuppressWarnings("unchecked")
    private static <T extends PropertyEditable> T create(PluginManager pluginManager, String className,
                                                         Map<String, Object> properties) {
        // This path checks only PropertyEditable, and the class name also serves as the component
        // name in error messages.
        return (T) create(pluginManager, className, PropertyEditable.class, properties, className);
    }

    @SuppressWarnings("unchecked")
    private static <T extends PropertyEditable> T create(PluginManager pluginManager,
                                                         String className, Class<?> apiType,
                                                         Map<String, Object> properties,
                                                         String componentName) {
        try {
            // Only the registry paths can get here with a null manager; the fallback searches are
            // skipped when it is null.
            if (pluginManager == null) {
                throw new IllegalStateException("PluginManager is required to instantiate plugin: " + componentName);
            }
            Plugin plugin = pluginManager.getPlugin(className);
            if (plugin == null) {
                throw new IllegalStateException("Plugin not found: " + className);
            }
            if (!apiType.isInstance(plugin)) {
                throw new IllegalStateException(componentName + " does not implement " + apiType.getSimpleName());
            }

            // Properties are set on whatever instance getPlugin returned, and that same instance
            // is returned to the caller.
            AgentPropertyInjector.inject((PropertyEditable) plugin, properties);
            return (T) plugin;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create agent: " + componentName, e);
        }
    }

    /**
     * Normalizes a provider/plugin name for flexible matching by lowercasing
     * and stripping {@code "google"}, spaces, hyphens, and underscores.
     */
    private static String normalizeName(String value) {
        // Null becomes "", which every string contains, so a null provider name matches any
        // plugin's normalized name.
        if (value == null) {
            return "";
        }
        // Lowercasing comes first so "google" is stripped in any letter case, including where it
        // appears inside a longer word.
        return value.toLowerCase()
                .replace("google", "")
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "");
    }

}
