/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.property.model;

import java.util.Map;

public interface PropertyEditable {
    String getClassName();

    String getLabel();

    String getPropertyOptions();

    Map<String, Object> getProperties();

    void setProperties(Map<String, Object> properties);

    String getPropertyString(String property);
}
