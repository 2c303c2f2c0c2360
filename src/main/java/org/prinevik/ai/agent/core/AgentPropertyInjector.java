package org.prinevik.ai.agent.core;

import java.util.Map;

import org.prinevik.ai.agent.model.AgentPrompt;
import org.prinevik.plugin.property.model.PropertyEditable;

/**
 * Injects configured properties into a component after resolving plugin defaults.
 */
final class AgentPropertyInjector {

    private AgentPropertyInjector() {
    }

    @SuppressWarnings("unchecked")
    public static void inject(PropertyEditable component, Map<String, Object> userProps) {
        // The component receives the resolved map, not userProps itself.
        Map<String, Object> resolved = AgentPropertyResolver.resolve(component.getPropertyOptions(), userProps);

        // Prompt components keep their values as literals, without hash variable processing
        if (component instanceof AgentPrompt) {
            // Wrapping the map makes every read return the stored value as-is, with no hash
            // variable processing.
            component.setProperties(new LiteralPropertyMap(resolved));
            return;
        }

        component.setProperties(resolved);
    }
}
