package org.prinevik.ai.agent.core;

import java.util.Map;

import org.prinevik.plugin.base.HashVariableSupportedMap;

/**
 * A property map that returns its values as static literals.
 * 
 * By default, values read from a {@link HashVariableSupportedMap} are processed by
 * Prinevik's hash variable engine to replace tokens like {@code #curuser#}.
 * 
 * This map type is used when injecting properties into prompt components, so that
 * they receive the raw configured values instead of variable substituted values.
 */
public class LiteralPropertyMap extends HashVariableSupportedMap<String, Object> {

    public static final String MARKER = "literalProperties";

    /**
     * Built from the already-resolved properties; reads return the stored values without hash
     * variable processing.
     */
    public LiteralPropertyMap(Map<String, Object> initialValues) {
        super(initialValues);
    }

    /**
     * Disables HashVariable substitution for all property values.
     * 
     * @param value The raw value stored in the map.
     * @return The raw value, exactly as it was configured.
     */
    @Override
    protected Object getProcessedValue(Object value) {
        // Returning the stored object unchanged means tokens such as #curuser# reach the prompt
        // component as literal text and are never resolved.
        return value;
    }
}
