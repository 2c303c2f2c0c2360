package org.prinevik.ai.agent.core;

import java.util.Map;

import org.prinevik.plugin.property.model.PropertyEditable;

/**
 * Resolves a component's properties against its defaults and sets them on it.
 */
final class AgentPropertyInjector {

    private AgentPropertyInjector() {
    }

    public static void inject(
            PropertyEditable component,
            Map<String, Object> userProps) {

        // Resolution may throw for a missing required property before setProperties is called,
        // leaving the component unchanged.
        Map<String, Object> resolved
                = AgentPropertyResolver.resolve(
                        component.getPropertyOptions(),
                        userProps
                );

        component.setProperties(resolved);
    }
}
