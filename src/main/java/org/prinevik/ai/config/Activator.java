/*
 * Plugs a set of AI configuration and model-provider components into an OSGi framework. When the
 * bundle starts, it declares four plugin interfaces to PluginManager, all sharing one message
 * path. It then creates and registers thirteen services, keeping each returned registration. When
 * the bundle stops, it uses those kept registrations to withdraw the services, then removes the
 * plugin interfaces by class name. stop relies on the list that start fills.
 */
package org.prinevik.ai.config;

import java.util.ArrayList;
import java.util.Collection;

import org.prinevik.ai.config.config.AIConfigProvider;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.llm.LLMModelCapabilityProvider;
import org.prinevik.ai.config.llm.LLMProviderPlugin;
import org.prinevik.ai.config.llm.provider.AnthropicProvider;
import org.prinevik.ai.config.llm.provider.GeminiProvider;
import org.prinevik.ai.config.llm.provider.OpenAIProvider;
import org.prinevik.ai.config.provider.AnthropicConfigProvider;
import org.prinevik.ai.config.provider.CustomConfigProvider;
import org.prinevik.ai.config.provider.GeminiConfigProvider;
import org.prinevik.ai.config.provider.IBMConfigProvider;
import org.prinevik.ai.config.provider.OpenAIConfigProvider;
import org.prinevik.ai.config.provider.OpenRouterConfigProvider;
import org.prinevik.ai.config.provider.PineconeConfigProvider;
import org.prinevik.plugin.base.CustomPluginInterface;
import org.prinevik.plugin.base.PluginManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	
    /**
     * Holds every registration returned by registerService in start, so stop can unregister
     * exactly those services; it is null until start runs.
     */
    protected Collection<ServiceRegistration> registrationList;
    /**
     * Shared by all four plugin interfaces registered in start as their message path.
     */
    public static final String AI_MESSAGE_PATH = "config/messages/CentralConfig";

    @Override
    public void start(BundleContext context) {
        // A fresh list on each start means a stop that follows only unregisters the services from
        // that same start.
        registrationList = new ArrayList<ServiceRegistration>();

        // Each interface is registered with its class, a key string and the shared message path;
        // stop removes it again by that class's name, so the two places must use the same classes.
        PluginManager.registerCustomPluginInterface(new CustomPluginInterface(LLMProviderPlugin.class, "llm.provider.plugin", AI_MESSAGE_PATH));
        PluginManager.registerCustomPluginInterface(new CustomPluginInterface(LLMConfig.class, "llm.config", AI_MESSAGE_PATH));        
        PluginManager.registerCustomPluginInterface(new CustomPluginInterface(AIConfigProvider.class, "ai.config.provider", AI_MESSAGE_PATH));
        PluginManager.registerCustomPluginInterface(new CustomPluginInterface(LLMModelCapabilityProvider.class, "llm.model.capability", AI_MESSAGE_PATH));

        // Each service is published under its own concrete class name with no properties, and its
        // registration is kept for stop.
        registrationList.add(context.registerService(CentralConfig.class.getName(), new CentralConfig(), null));
        registrationList.add(context.registerService(UsageDashboard.class.getName(), new UsageDashboard(), null));
        registrationList.add(context.registerService(SessionMonitor.class.getName(), new SessionMonitor(), null));
        registrationList.add(context.registerService(OpenAIProvider.class.getName(), new OpenAIProvider(), null));
        registrationList.add(context.registerService(AnthropicProvider.class.getName(), new AnthropicProvider(), null));
        registrationList.add(context.registerService(GeminiProvider.class.getName(), new GeminiProvider(), null));
        registrationList.add(context.registerService(OpenAIConfigProvider.class.getName(), new OpenAIConfigProvider(), null));
        registrationList.add(context.registerService(GeminiConfigProvider.class.getName(), new GeminiConfigProvider(), null));
        registrationList.add(context.registerService(AnthropicConfigProvider.class.getName(), new AnthropicConfigProvider(), null));
        registrationList.add(context.registerService(IBMConfigProvider.class.getName(), new IBMConfigProvider(), null));
        registrationList.add(context.registerService(OpenRouterConfigProvider.class.getName(), new OpenRouterConfigProvider(), null));
        registrationList.add(context.registerService(CustomConfigProvider.class.getName(), new CustomConfigProvider(), null));
        registrationList.add(context.registerService(PineconeConfigProvider.class.getName(), new PineconeConfigProvider(), null));
    }

    /**
     * Undoes start in two steps: the recorded services are unregistered first, then the four
     * plugin interfaces are removed.
     */
    public void stop(BundleContext context) {
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
        // Removal goes by the fully qualified class name from getName, matching the classes passed
        // to registerCustomPluginInterface in start.
        PluginManager.unregisterCustomPluginInterface(LLMProviderPlugin.class.getName());
        PluginManager.unregisterCustomPluginInterface(LLMConfig.class.getName());
        PluginManager.unregisterCustomPluginInterface(AIConfigProvider.class.getName());
        PluginManager.unregisterCustomPluginInterface(LLMModelCapabilityProvider.class.getName());
    }
    
}
