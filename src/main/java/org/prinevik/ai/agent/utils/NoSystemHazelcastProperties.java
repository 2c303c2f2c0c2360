/*
 * Hazelcast properties that resolve each value only from the supplied Properties or else the
 * property's own default.
 */
package org.prinevik.ai.agent.utils;

import com.hazelcast.spi.properties.HazelcastProperties;
import com.hazelcast.spi.properties.HazelcastProperty;

import java.util.Properties;

public class NoSystemHazelcastProperties extends HazelcastProperties {
    private final Properties internalProps;

    public NoSystemHazelcastProperties(Properties properties) {
        super(properties);
        // A null argument is replaced by an empty Properties, so getInternalProps never returns
        // null.
        this.internalProps = properties != null ? properties : new Properties();
    }

    @Override
    public String getString(HazelcastProperty property) {
        if (property == null) {
            return null;
        }
        String key = property.getName();
        String value = internalProps.getProperty(key);
        if (value != null) {
            return value;
        }
        // A key absent from internalProps falls back to the property's built-in default.
        return property.getDefaultValue();
    }

    public Properties getInternalProps() {
        return internalProps;
    }
}
