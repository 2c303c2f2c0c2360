/*
 * Records, for one runId, what is needed to undo a form write or a workflow variable write, and
 * appends it to RollbackJournal. Every record call does nothing unless RollbackJournal.begin has
 * opened that run. Each call reads the current row or variable, so it must run before the write it
 * describes. Updates and deletes keep a one-row before-image; inserts, and updates to rows that do
 * not exist yet, become INSERT entries undone by deletion.
 */
package org.prinevik.ai.agent.rollback;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.service.WorkflowManager;

public class RollbackRecorder {

    private static final String CLASS_NAME = RollbackRecorder.class.getName();

    /**
     * Shared empty sentinel compared by identity, so a failed read can be told apart from a
     * missing row, which is null.
     */
    private static final FormRowSet READ_FAILED = new FormRowSet();

    private final String runId;

    public RollbackRecorder(String runId) {
        this.runId = runId;
    }

    public void recordInsert(String formDefId, String recordId) {
        if (!eligible(formDefId, recordId)) {
            return;
        }
        RollbackJournal.append(runId, new CompensationEntry(CompensationEntry.Op.INSERT, formDefId, recordId, null));
    }

    /**
     * Each id goes through the single-id checks, so a blank id in the array is skipped on its own.
     */
    public void recordInsert(String formDefId, String[] recordIds) {
        if (recordIds == null) {
            return;
        }
        for (String id : recordIds) {
            recordInsert(formDefId, id);
        }
    }

    public void recordUpdate(String formDefId, String recordId) {
        if (!eligible(formDefId, recordId)) {
            return;
        }
        FormRowSet before = loadRow(formDefId, recordId);
        // On a failed read nothing is journaled: treating it as a missing row would journal an
        // INSERT, and replay would delete a row that existed.
        if (before == READ_FAILED) {
            return;
        }
        if (before == null || before.isEmpty()) {
            // No stored row yet, so the write creates it. Undo by deletion.
            RollbackJournal.append(runId, new CompensationEntry(CompensationEntry.Op.INSERT, formDefId, recordId, null));
        } else {
            RollbackJournal.append(runId, new CompensationEntry(CompensationEntry.Op.UPDATE, formDefId, recordId, before));
        }
    }

    public void recordUpdate(String formDefId, String[] recordIds) {
        if (recordIds == null) {
            return;
        }
        for (String id : recordIds) {
            recordUpdate(formDefId, id);
        }
    }

    public void recordDelete(String formDefId, String recordId) {
        if (!eligible(formDefId, recordId)) {
            return;
        }
        FormRowSet before = loadRow(formDefId, recordId);
        // READ_FAILED is empty, so a failed read also lands here and is skipped with this message
        // after loadRow's own warning.
        if (before == null || before.isEmpty()) {
            // Nothing to roll back — deleting a non-existent row is a no-op.
            LogUtil.warn(CLASS_NAME, "recordDelete: record " + formDefId + "#" + recordId + " does not exist; nothing to roll back. Skipping.");
            return;
        }
        RollbackJournal.append(runId, new CompensationEntry(CompensationEntry.Op.DELETE, formDefId, recordId, before));
    }

    public void recordDelete(String formDefId, String[] recordIds) {
        if (recordIds == null) {
            return;
        }
        for (String id : recordIds) {
            recordDelete(formDefId, id);
        }
    }

    /**
     * Capture pre-write value of a workflow process variable for undo.
     */
    public void recordVariableWrite(String activityId, String variableName, String processId) {
        // Checked before the argument checks so untracked runs are ignored without logging.
        if (!RollbackJournal.isTracked(runId)) {
            return;
        }
        if (isEmpty(activityId) || isEmpty(variableName)) {
            LogUtil.warn(CLASS_NAME, "rollback.recordVariableWrite: empty activityId or variableName; ignoring.");
            return;
        }
        // The old value is read by processId, while undo writes it back by activityId; a blank
        // processId or a failed read gives null, which is restored as an empty string.
        String oldValue = readVariable(processId, variableName);
        RollbackJournal.append(runId, new CompensationEntry(activityId, variableName, oldValue));
    }

    private boolean eligible(String formDefId, String recordId) {
        // Tracking is checked first so untracked runs return before any warning is logged or any
        // row is read.
        if (!RollbackJournal.isTracked(runId)) {
            return false;
        }
        if (isEmpty(formDefId) || isEmpty(recordId)) {
            LogUtil.warn(CLASS_NAME, "rollback.record*: empty formDefId or recordId; ignoring.");
            return false;
        }
        return true;
    }

    /**
     * Returns null for a missing row and an empty READ_FAILED set for any read failure.
     */
    private FormRowSet loadRow(String formDefId, String recordId) {
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");

            // The table name is resolved on each call from the current app definition.
            String tableName = appService.getFormTableName(appDef, formDefId);

            FormRow row = formDataDao.load(formDefId, tableName, recordId);
            // A null row means the record does not exist yet.
            if (row == null) {
                return null;
            }
            // Wrapped in a one-row set because the before-image is stored and later replayed as a
            // FormRowSet.
            FormRowSet rs = new FormRowSet();
            rs.add(row);
            return rs;
        } catch (Exception e) {
            LogUtil.warn(CLASS_NAME, "rollback: could not read current row " + formDefId + "#" + recordId + "; this row will not be rolled back. " + e.getMessage());
            return READ_FAILED;
        }
    }

    private String readVariable(String processId, String variableName) {
        // Without a processId no lookup is tried.
        if (isEmpty(processId)) {
            return null;
        }
        try {
            WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            return wm.getProcessVariable(processId, variableName);
        } catch (Exception e) {
            LogUtil.warn(CLASS_NAME, "rollback: could not read variable " + variableName + " for process " + processId + "; will restore to empty on rollback. " + e.getMessage());
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
