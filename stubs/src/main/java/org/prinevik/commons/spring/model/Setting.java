/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.spring.model;

/** A system setting: one row (property, value) of the table wf_setup. */
public class Setting {
    private String id;
    private String property;
    private String value;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
