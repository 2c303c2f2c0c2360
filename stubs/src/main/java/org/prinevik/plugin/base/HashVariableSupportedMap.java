/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.workflow.model.WorkflowAssignment;

/** A map whose get() resolves #hash.variables# in text values. */
public class HashVariableSupportedMap<K, V> extends HashMap<K, V> {

    public HashVariableSupportedMap(Map<K, V> initialValues) {
        super(initialValues);
    }

    @Override
    public V get(Object key) {
        return (V) getProcessedValue(super.get(key));
    }

    protected Object getProcessedValue(Object value) {
        if (value instanceof String && ((String) value).contains("#")) {
            Object assignment = super.get("workflowAssignment");
            return AppUtil.processHashVariable((String) value,
                    assignment instanceof WorkflowAssignment ? (WorkflowAssignment) assignment : null, null, null);
        }
        return value;
    }
}
