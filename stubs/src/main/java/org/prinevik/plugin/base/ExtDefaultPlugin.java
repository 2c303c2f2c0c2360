/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.plugin.property.model.PropertyEditable;

public abstract class ExtDefaultPlugin implements Plugin, PropertyEditable {
    protected Map<String, Object> properties;

    public String getClassName() {
        return getClass().getName();
    }

    public String getLabel() {
        return getName();
    }

    public String getPropertyOptions() {
        return "";
    }

    public String getPluginIcon() {
        return null;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object getProperty(String property) {
        return properties != null ? properties.get(property) : null;
    }

    /** The property as text; "" when it is not set. */
    public String getPropertyString(String property) {
        Object value = getProperty(property);
        return value != null ? value.toString() : "";
    }

    public void setProperty(String property, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(property, value);
    }
}
