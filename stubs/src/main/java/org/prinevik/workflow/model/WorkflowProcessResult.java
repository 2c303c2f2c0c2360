// Plain stand-in for the platform: the result of starting a process.
package org.prinevik.workflow.model;

public class WorkflowProcessResult {

    private final WorkflowProcess process;

    /** Stand-in plumbing for WorkflowManager. */
    public WorkflowProcessResult(WorkflowProcess process) {
        this.process = process;
    }

    public WorkflowProcess getProcess() {
        return process;
    }
}
