// Plain stand-in for the platform: a process variable (id, value).
package org.prinevik.workflow.model;

public class WorkflowVariable {

    private final String id;
    private final Object val;

    /** Stand-in plumbing for WorkflowManager. */
    public WorkflowVariable(String id, Object val) {
        this.id = id;
        this.val = val;
    }

    public String getId() {
        return id;
    }

    public Object getVal() {
        return val;
    }
}
