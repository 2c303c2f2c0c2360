/*
 * Turns a provider or component name into a plugin instance from the PluginManager, checks that it
 * has the expected type, and sets resolved properties on it. createLLM and the public create first
 * look for a registered AgentComponent by name. Failing that, they scan the plugins the manager
 * lists for AgentLLM or AgentBuilderPaletteElement and match them by name. Both paths end in the
 * private five-argument create, which fetches the plugin by class name, checks the API type and
 * hands the plugin to AgentPropertyInjector. When nothing matches, the same message is logged and
 * then thrown as an IllegalArgumentException that lists the plugins that were seen.
 */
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
 * Factory for creating AI Agent components and plugins
 */
public final class AgentFactory {

    /**
     * Package-visible so it can serve as the log source name; used by the debug messages on a
     * successful match.
     */
    static final String CLASS_NAME = AgentFactory.class.getName();

    private AgentFactory() {
    }

    /**
     * Returns a new {@link  AgentLLMAbstract} based on the given
     * {@link PluginManager} and properties
     *
     * @param pluginManager The {@link PluginManager}
     * @param providerName The provider name. Either the name of a registered
     * {@link AgentComponent}, or matched against the class and plugin names of the
     * {@link AgentLLM} plugins listed by the {@link PluginManager}.
     * @param properties The properties injected into the created plugin
     * @return The created and configured {@link AgentLLMAbstract}
     * @throws IllegalArgumentException If the {@code providerName} does not
     * match any registered component or listed {@link AgentLLM} plugin.
     * @throws IllegalStateException If the plugin cannot be found, does not
     * implement the expected type, or fails to be created.
     * @see AgentLLMAbstract
     */
    @SuppressWarnings("unchecked")
    public static AgentLLMAbstract createLLM(PluginManager pluginManager, final String providerName, Map<String, Object> properties) {
        // A registered component takes this shortcut only when its apiType is exactly
        // AgentLLMAbstract; a component registered under another API type falls through to the
        // plugin scan instead of failing here.
        AgentComponent component = AgentComponent.of(providerName);
        if (component != null && component.apiType().equals(AgentLLMAbstract.class)) {
            return create(pluginManager, component.implClassName(), AgentLLMAbstract.class, properties, component.name());
        }
        // Try to resolve via PluginManager if it's not a built-in AgentComponent
        String normProvider = normalizeName(providerName);
        // Gathers a "name (SimpleClassName)" label for each AgentLLM plugin scanned before a
        // match; it is used only in the error text.
        List<String> availablePluginNames = new ArrayList<>();
        // With a null pluginManager the scan is skipped, so the caller gets the
        // IllegalArgumentException below rather than create's IllegalStateException.
        if (pluginManager != null) {
            Collection<Plugin> plugins = pluginManager.list(AgentLLM.class);
            for (Plugin plugin : plugins) {
                if (plugin instanceof AgentLLM) {
                    String className = plugin.getClass().getSimpleName();
                    String pluginName = plugin.getName();
                    availablePluginNames.add(pluginName + " (" + className + ")");
                    String normClass = normalizeName(className);
                    String normPlugin = normalizeName(pluginName);

                    // Substring match on raw or normalized names, and the first listed plugin that
                    // matches wins. Example: "Gemini-Pro" normalizes to "geminipro", and a plugin
                    // named "Google Gemini Pro" also normalizes to "geminipro", so it matches. A
                    // normalized provider of "" (for instance "google") matches every plugin,
                    // because contains("") is true.
                    if (className.contains(providerName) || pluginName.contains(providerName)
                            || normClass.contains(normProvider) || normPlugin.contains(normProvider)) {
                        LogUtil.debug(CLASS_NAME, "Matched LLM provider '" + providerName + "' to plugin '" + pluginName + " (" + className + ")'");
                        // This path checks that the plugin extends AgentLLMAbstract before
                        // injecting properties.
                        String realClassName = PluginProxyUtil.getRealClassName(plugin);
                        // The name from getRealClassName serves both as the getPlugin key and as
                        // the label in any creation error.
                        return create(pluginManager, realClassName, AgentLLMAbstract.class, properties, realClassName);
                    }
                }
            }
        }

        String availableStr = String.join(", ", availablePluginNames);
        String solution = "To fix this, either register the provider using AgentComponent.register() or pass the full plugin class name directly. Example: AgentComponent.register(\"" + providerName + "\", \"com.example.MyLLMPlugin\", AgentLLMAbstract.class)";
        LogUtil.error(AgentLLMAbstract.class.getName(), new IllegalArgumentException("No plugin found for provider: " + providerName), "No LLM plugin found for provider '" + providerName + "'. Normalized value='" + normProvider + "'. Available providers: " + availableStr + ". " + solution);
        throw new IllegalArgumentException("No plugin found for provider: " + providerName + ". Available providers: " + availableStr + ". " + solution);
    }

    /**
     * Only agentComponent.name() drives the lookup, so the registry entry returned by of() wins
     * over the fields of the passed object; those fields appear only in the hint text below.
     */
    public static <T extends PropertyEditable> T create(PluginManager pluginManager, AgentComponent agentComponent, Map<String, Object> properties) {
        String componentName = agentComponent.name();
        AgentComponent component = AgentComponent.of(componentName);
        if (component != null) {
            return create(pluginManager, component.implClassName(), component.apiType(), properties, component.name());
        }

        // Try to resolve via PluginManager if it's not a built-in component
        List<String> availableComponents = new ArrayList<>();
        if (pluginManager != null) {
            Collection<Plugin> plugins = pluginManager.list(AgentBuilderPaletteElement.class);
            for (Plugin plugin : plugins) {
                if (plugin instanceof AgentBuilderPaletteElement) {
                    availableComponents.add(plugin.getName() + " (" + plugin.getClass().getSimpleName() + ")");
                    // Unlike createLLM, this is an exact but case-insensitive comparison of plugin
                    // names, with no normalization.
                    if (plugin.getName().equalsIgnoreCase(componentName)) {
                        LogUtil.debug(CLASS_NAME, "Matched plugin manager component '" + componentName + "' to plugin '" + plugin.getName() + " (" + plugin.getClass().getSimpleName() + ")'");
                        // Goes through the three-argument overload, so the plugin is only checked
                        // against PropertyEditable and not against the component's own API type.
                        return create(pluginManager, PluginProxyUtil.getRealClassName(plugin), properties);
                    }
                }
            }
        }

        String solution = "To fix this, register the component using AgentComponent.register() Example: AgentComponent.register(\"" + componentName + "\", \"" + agentComponent.implClassName() + "\", " + agentComponent.apiType().getSimpleName() + ".class)";
        LogUtil.error(AgentLLMAbstract.class.getName(), new IllegalArgumentException("No plugin found for agent component: " + componentName), "No plugin/component found for '" + componentName + "'. Available plugin manager components: " + availableComponents + ". " + solution);
        throw new IllegalArgumentException("No plugin/component found for '" + componentName + "'. Available plugin manager components: " + availableComponents + ". " + solution);
    }

    @SuppressWarnings("unchecked")
    private static <T extends PropertyEditable> T create(PluginManager pluginManager, String className, Map<String, Object> properties) {
        // The class name doubles as the component name used in error messages.
        return create(pluginManager, className, PropertyEditable.class, properties, className);
    }

    /**
     * Central plugin creation & validation
     */
    @SuppressWarnings("unchecked")
    private static <T extends PropertyEditable> T create(
            PluginManager pluginManager,
            String className,
            Class<?> apiType,
            Map<String, Object> properties,
            String componentName) {

        // Every failure leaves this method as an IllegalStateException; the catch clauses below
        // keep its own messages and wrap anything else.
        try {
            if (pluginManager == null) {
                throw new IllegalStateException("PluginManager is required to instantiate plugin: " + componentName);
            }

            Plugin plugin = pluginManager.getPlugin(className);
            if (plugin == null) {
                throw new IllegalStateException("Plugin not found: " + className);
            }

            // isInstance accepts subclasses and implementors, so a plugin that extends
            // AgentLLMAbstract passes the LLM check.
            if (!apiType.isInstance(plugin)) {
                throw new IllegalStateException(
                        componentName + " does not implement " + apiType.getSimpleName());
            }

            // A missing required property raises IllegalArgumentException from the resolver; it is
            // not an IllegalStateException, so the generic catch wraps it as "Failed to create
            // agent".
            AgentPropertyInjector.inject((PropertyEditable) plugin, properties);
            // The cast to T is unchecked; a caller expecting a narrower type than apiType would
            // only see a ClassCastException at its own assignment.
            return (T) plugin;

        } catch (IllegalStateException e) {
            // Rethrown unchanged so that messages built above are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create agent: " + componentName, e);
        }
    }

    private static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        // Example: "Google_Vertex AI" becomes "google_vertex ai", then "_vertex ai", then
        // "vertexai".
        return value.toLowerCase()
                .replace("google", "")
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "");
    }
}
