// Plain stand-in for the platform: per-request form state (primary key, assignment, loaded record).
package org.prinevik.apps.form.model;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.workflow.model.WorkflowAssignment;

public class FormData {

    private String primaryKeyValue;
    private WorkflowAssignment assignment;
    private final Map<Element, FormRowSet> loadBinderData = new HashMap<>();

    public FormData() {
    }

    /**
     * The record of the element's form (the root of its element tree), read from the form's
     * table by the primary key once and kept for this request. Empty when there is no key.
     */
    public FormRowSet getLoadBinderData(Element e) {
        Element root = e;
        while (root.parent != null) {
            root = root.parent;
        }
        return loadBinderData.computeIfAbsent(root, this::load);
    }

    private FormRowSet load(Element form) {
        FormRowSet rows = new FormRowSet();
        String tableName = form.getPropertyString("tableName");
        if (primaryKeyValue != null && !primaryKeyValue.isEmpty() && !tableName.isEmpty()) {
            FormDataDao dao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
            FormRow row = dao.load(form.getPropertyString("id"), tableName, primaryKeyValue);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    public String getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(String primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public void setAssignment(WorkflowAssignment assignment) {
        this.assignment = assignment;
    }
}
