// Plain stand-in for the platform: a form element built from the form JSON (className, properties, elements).
package org.prinevik.apps.form.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public class Element extends ExtDefaultPlugin {

    {
        properties = new HashMap<>();
    }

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

    /** An element of a class the stand-in does not have is named by its class. */
    public String getName() {
        return getClass().getSimpleName();
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "";
    }

    public boolean isAuthorize(FormData formData) {
        return true;
    }
}
