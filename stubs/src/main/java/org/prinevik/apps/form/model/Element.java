// Plain stand-in for the platform: a form element built from the form JSON (className, properties, elements).
package org.prinevik.apps.form.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Element {

    protected Map<String, Object> properties = new HashMap<>();
    private Collection<Element> children = new ArrayList<>();
    Element parent;

    public Collection<Element> getChildren(FormData formData) {
        return children;
    }

    /** Stand-in plumbing: FormService attaches the child elements it builds. */
    public void setChildren(Collection<Element> children) {
        this.children = children;
        for (Element c : children) {
            c.parent = this;
        }
    }

    /** The configured options binder ({className, properties}), or null when none is set. */
    public Object getOptionsBinder() {
        Object binder = properties.get("optionsBinder");
        if (binder instanceof Map) {
            Object className = ((Map) binder).get("className");
            if (className != null && !className.toString().isEmpty()) {
                return binder;
            }
        }
        return null;
    }

    public Object getProperty(String property) {
        return properties.get(property);
    }

    public String getPropertyString(String property) {
        Object value = properties.get(property);
        return value != null ? value.toString() : "";
    }

    public void setProperty(String property, Object value) {
        properties.put(property, value);
    }

    public boolean isAuthorize(FormData formData) {
        return true;
    }
}
