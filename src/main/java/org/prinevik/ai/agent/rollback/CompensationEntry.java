package org.prinevik.ai.agent.rollback;

import org.prinevik.apps.form.model.FormRowSet;

/**
 * One journaled write plus what is needed to reverse it. The meaning of formDefId and recordId
 * depends on op.
 */
public class CompensationEntry {

    public enum Op {
        INSERT,
        UPDATE,
        DELETE,
        /** Workflow process variable write — uses workflowManager.activityVariable() for undo. */
        VARIABLE
    }

    private final Op op;
    /** For form ops: formDefId.  For VARIABLE ops: activityId. */
    private final String formDefId;
    /** For form ops: recordId.  For VARIABLE ops: variableName. */
    private final String recordId;

    /** Pre-modification snapshot for UPDATE/DELETE. Null for INSERT and VARIABLE. */
    private final FormRowSet beforeImage;

    /** Original variable value before a VARIABLE write. Only set for VARIABLE ops. */
    private final String oldValue;

    /**
     * op is not validated. Passing VARIABLE here leaves oldValue null, which undo writes back as
     * an empty string.
     */
    public CompensationEntry(Op op, String formDefId, String recordId, FormRowSet beforeImage) {
        this.op = op;
        this.formDefId = formDefId;
        this.recordId = recordId;
        this.beforeImage = beforeImage;
        this.oldValue = null;
    }

    /** Constructor for VARIABLE ops. formDefId holds activityId, recordId holds variableName. */
    public CompensationEntry(String activityId, String variableName, String oldValue) {
        this.op = Op.VARIABLE;
        this.formDefId = activityId;
        this.recordId = variableName;
        this.beforeImage = null;
        this.oldValue = oldValue;
    }

    public Op getOp() { return op; }
    public String getFormDefId() { return formDefId; }
    public String getRecordId() { return recordId; }
    public FormRowSet getBeforeImage() { return beforeImage; }
    public String getOldValue() { return oldValue; }

    @Override
    public String toString() {
        // The old value is left out of the text. Only the activity and the variable name are
        // shown.
        if (op == Op.VARIABLE) {
            return "VARIABLE activityId=" + formDefId + " var=" + recordId;
        }
        // Example: "INSERT orders#42".
        return op + " " + formDefId + "#" + recordId;
    }
}
