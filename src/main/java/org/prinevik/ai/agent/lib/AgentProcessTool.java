package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.rollback.RollbackJournal;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JsonApiUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowVariable;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the configured agent from a process activity and stores its output to a form and a workflow
 * variable. Async runs are only dispatched; every other run stores the output and applies
 * onFailure, and a sync run may also roll back.
 */
public class AgentProcessTool extends DefaultApplicationPlugin {

    /**
     * Best-effort snapshot of everything {@link #storeToForm}/{@link #storeToVariable}
     * is about to touch, taken BEFORE the write so a later failure can un-apply those writes.
     *
     * <p>It covers every agent output shape the tool can land from the same execution:
     * the "text -> form field" record, and the "json -> rows" upsert (both newly inserted
     * rows and overwritten existing rows).</p>
     *
     * <p>Best-effort: if an "old value" cannot be read (or did not exist), the
     * corresponding restore is skipped and a warn is logged.</p>
     */
    private static class StoreSnapshot {
        // Form record (text -> field): null/empty when that path is not used.
        String formDefId;
        String formRecordId;
        FormRowSet formOldRows; // null or empty if the record did not exist before => put back = delete
        // Variable (null old value = did not exist)
        String variableName;
        String variableOldValue;
        // json -> rows: rows newly INSERTED by this run, so a rollback can delete them by id.
        List<String> insertedRowIds = new ArrayList<>();
        // json -> rows: pre-existing rows this run OVERWROTE, holding their OLD content so a
        // rollback can re-apply it.
        FormRowSet overwrittenOldRows = new FormRowSet();
    }

    @Override
    public String getName() {
        return "AgentProcessTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public Object execute(Map properties) {
        // May be null outside a workflow context; each helper checks it before use.
        WorkflowAssignment wfAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        String runMode = getPropertyString("runMode");

        if ("async".equalsIgnoreCase(runMode)) {
            dispatchAsync(wfAssignment);
            return null;
        }

        String onFailure = getPropertyString("onFailure");
        // Journaling is on only for a sync run whose onFailure is terminate or status. With
        // continue, or any other runMode, the agent's own writes are never replayed back.
        boolean rollbackEnabled = "sync".equalsIgnoreCase(runMode)
                && ("terminate".equalsIgnoreCase(onFailure) || "status".equalsIgnoreCase(onFailure));
        String rollbackRunId = null;
        if (rollbackEnabled) {
            // The run id ties the agent's journaled writes to this execution, so replayReverse
            // undoes only those.
            rollbackRunId = org.prinevik.commons.util.UuidGenerator.getInstance().getUuid();
            org.prinevik.ai.agent.rollback.RollbackJournal.begin(rollbackRunId);
        }

        try {
            Response r;
            String failureReason;
            try {
                Object agent = getProperty("agent");
                // Only the journaled call receives the run id; the plain call leaves the agent's
                // writes unrecorded.
                r = rollbackEnabled
                        ? AgentBuilder.runAgent(agent, wfAssignment, rollbackRunId)
                        : AgentBuilder.runAgent(agent, wfAssignment);
                failureReason = detectFailure(r);
            } catch (Exception ex) {
                // Undo runs before handleFailure, so a terminate or status action sees the data
                // already back in its pre-run state.
                if (rollbackEnabled) org.prinevik.ai.agent.rollback.RollbackJournal.replayReverse(rollbackRunId);
                return handleFailure(properties, wfAssignment, runMode, "agent execution threw an exception", ex);
            }
            if (failureReason != null) {
                if (rollbackEnabled) org.prinevik.ai.agent.rollback.RollbackJournal.replayReverse(rollbackRunId);
                return handleFailure(properties, wfAssignment, runMode, failureReason, null);
            }

            // Capture the pre-write snapshot unless onFailure=continue: a "continue" run never
            // un-applies its partial writes, so there is nothing to restore.
            StoreSnapshot snapshot = "continue".equalsIgnoreCase(onFailure)
                    ? null : captureSnapshot(wfAssignment);

            try {
                storeToForm(properties, wfAssignment, r, snapshot);
            } catch (Exception ex) {
                // The tool's own form and variable writes are undone first, then the agent's
                // journaled writes are replayed in reverse. Only after both does handleFailure
                // abort the process or write the status.
                restoreSnapshot(snapshot, wfAssignment);
                if (rollbackEnabled) org.prinevik.ai.agent.rollback.RollbackJournal.replayReverse(rollbackRunId);
                return handleFailure(properties, wfAssignment, runMode, "store to form threw an exception", ex);
            }

            try {
                // The variable's old value was already captured in captureSnapshot, so this call
                // takes no snapshot. A failure here also restores the form writes that storeToForm
                // already made.
                storeToVariable(properties, wfAssignment, r);
            } catch (Exception ex) {
                restoreSnapshot(snapshot, wfAssignment);
                if (rollbackEnabled) org.prinevik.ai.agent.rollback.RollbackJournal.replayReverse(rollbackRunId);
                return handleFailure(properties, wfAssignment, runMode, "store to variable threw an exception", ex);
            }

            return null;
        } finally {
            // Ends the journal on every exit path, including the early failure returns, so a run
            // id never stays open after execute returns.
            if (rollbackEnabled) org.prinevik.ai.agent.rollback.RollbackJournal.end(rollbackRunId);
        }
    }

    /**
     * Captures the pre-write state of the variable this tool is about to write. Must be
     * called BEFORE the writes. Failures to read an old value are tolerated (logged, and
     * that target's restore is later skipped) -- they never block the write.
     */
    protected StoreSnapshot captureSnapshot(WorkflowAssignment wfAssignment) {
        StoreSnapshot snap = new StoreSnapshot();

        // Variable
        try {
            String variable = getPropertyString("variable");
            if (!isEmpty(variable) && wfAssignment != null) {
                snap.variableName = variable;
                WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                snap.variableOldValue = wm.getProcessVariable(wfAssignment.getProcessId(), variable);
            }
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "captureSnapshot: could not read current variable value; "
                    + "variable restore will be skipped if needed. " + e.getMessage());
            // Clearing the name makes restoreSnapshot skip the variable, so an unknown old value
            // is never written back.
            snap.variableName = null;
        }
        return snap;
    }

    /**
     * Re-applies the captured pre-write state to undo partial storage writes. Each step is
     * independently guarded so a restore failure can never mask the original failure that
     * triggered it. Order: variable, form record, inserted rows, overwritten rows.
     */
    protected void restoreSnapshot(StoreSnapshot snapshot, WorkflowAssignment wfAssignment) {
        if (snapshot == null) {
            return;
        }

        // Variable: re-apply the old value.
        if (!isEmpty(snapshot.variableName) && wfAssignment != null) {
            try {
                // A null old value means the variable had no value before; it keeps the new
                // content because there is no way to remove it.
                if (snapshot.variableOldValue == null) {
                    // The variable did not exist before this run wrote it and cannot be un-set,
                    // so the restore is skipped.
                    LogUtil.warn(getClassName(),
                            "restoreSnapshot: variable '" + snapshot.variableName
                            + "' did not exist before the write; cannot un-set it in Shark. "
                            + "Skipping variable restore.");
                } else {
                    WorkflowManager wm = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                    // The old value was read at process level but is written back through the
                    // current activity, the same route storeToVariable uses.
                    wm.activityVariable(wfAssignment.getActivityId(), snapshot.variableName, snapshot.variableOldValue);
                    LogUtil.warn(getClassName(), "restoreSnapshot: restored variable '"
                            + snapshot.variableName + "' to its previous value.");
                }
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "restoreSnapshot: failed to restore variable '"
                        + snapshot.variableName + "'. Original failure reason is preserved.");
            }
        }

        // text -> field: put the old values back
        // (delete the record if it was newly created, i.e. formOldRows is null/empty).
        if (!isEmpty(snapshot.formDefId) && !isEmpty(snapshot.formRecordId)) {
            try {
                org.prinevik.apps.app.model.AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                org.prinevik.apps.app.service.AppService appService =
                        (org.prinevik.apps.app.service.AppService) AppUtil.getApplicationContext().getBean("appService");
                // A non-empty snapshot means the record existed, so its old row set is stored back
                // under the same id. An empty or null one means this run created it, so it is
                // deleted.
                if (snapshot.formOldRows != null && !snapshot.formOldRows.isEmpty()) {
                    appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(),
                            snapshot.formDefId, snapshot.formOldRows, snapshot.formRecordId);
                    LogUtil.warn(getClassName(), "restoreSnapshot: restored form record '"
                            + snapshot.formRecordId + "' in form '" + snapshot.formDefId + "' to its previous values.");
                } else {
                    FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
                    String tableName = appService.getFormTableName(appDef, snapshot.formDefId);
                    formDataDao.delete(snapshot.formDefId, tableName, new String[]{snapshot.formRecordId});
                    LogUtil.warn(getClassName(), "restoreSnapshot: deleted newly inserted form record '"
                            + snapshot.formRecordId + "' in form '" + snapshot.formDefId + "'.");
                }
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "restoreSnapshot: failed to restore form record '"
                        + snapshot.formRecordId + "'. Original failure reason is preserved.");
            }
        }

        // json -> rows:
        //   1. rows this run added that did not exist before -> delete them by id.
        //   2. pre-existing rows this run overwrote -> re-apply each one's captured old content.
        if (!isEmpty(snapshot.formDefId) && !snapshot.insertedRowIds.isEmpty()) {
            try {
                String[] ids = snapshot.insertedRowIds.toArray(new String[0]);
                org.prinevik.apps.form.dao.FormDataDao formDataDao =
                        (org.prinevik.apps.form.dao.FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
                org.prinevik.apps.app.model.AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                org.prinevik.apps.app.service.AppService appService =
                        (org.prinevik.apps.app.service.AppService) AppUtil.getApplicationContext().getBean("appService");
                String tableName = appService.getFormTableName(appDef, snapshot.formDefId);
                formDataDao.delete(snapshot.formDefId, tableName, ids);
                LogUtil.warn(getClassName(), "restoreSnapshot: deleted " + ids.length
                        + " inserted row(s) from form '" + snapshot.formDefId + "'.");
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "restoreSnapshot: failed to delete inserted rows from form '"
                        + snapshot.formDefId + "'. Original failure reason is preserved.");
            }
        }
        if (!isEmpty(snapshot.formDefId) && !snapshot.overwrittenOldRows.isEmpty()) {
            try {
                org.prinevik.apps.app.model.AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                org.prinevik.apps.app.service.AppService appService =
                        (org.prinevik.apps.app.service.AppService) AppUtil.getApplicationContext().getBean("appService");
                // Flagged multi-row because the set may hold several restored rows with different
                // ids and is stored with no single record id.
                snapshot.overwrittenOldRows.setMultiRow(true);
                appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(),
                        snapshot.formDefId, snapshot.overwrittenOldRows, null);
                LogUtil.warn(getClassName(), "restoreSnapshot: restored " + snapshot.overwrittenOldRows.size()
                        + " overwritten row(s) in form '" + snapshot.formDefId + "' to their previous values.");
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "restoreSnapshot: failed to restore overwritten rows in form '"
                        + snapshot.formDefId + "'. Original failure reason is preserved.");
            }
        }
    }

    protected boolean isEmpty(String s) {
        // Whitespace-only strings count as empty throughout the class.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Decides whether the finished agent run was a failure, given the {@link Response} the
     * runtime returned. Returns a short reason string when the run failed, or {@code null}
     * when it succeeded.
     *
     * <p>A run is treated as a failure when any of these hold:</p>
     * <ul>
     *   <li>no response at all;</li>
     *   <li>the content is missing / blank;</li>
     *   <li>the content is one of the runtime's fixed error strings
     *       ("Agent LLM not available." / "Agent not found.");</li>
     *   <li>the full JSON response is missing / blank;</li>
     *   <li>the full JSON response carries a provider {@code error} member.</li>
     * </ul>
     */
    public String detectFailure(Response r) {
        // Checks run in this order, so blank content is reported before any provider error in the
        // JSON.
        if (r == null) {
            return "Agent not found or returned no response";
        }

        String content = r.getContent();
        String fullJsonResponse = r.getFullJsonResponse();

        if (isEmpty(content)) {
            return "Agent returned empty content";
        }

        // Check for specific error messages returned by the runner
        if ("Agent LLM not available.".equals(content)) {
            return "Agent LLM not available.";
        }
        if ("Agent not found.".equals(content)) {
            return "Agent not found.";
        }

        // 1. Check if JSON response is empty/null
        if (isEmpty(fullJsonResponse)) {
            return "Agent returned no JSON response";
        }

        // 2. Check for "error" member in the JSON response (Gateway/LLM Errors)
        if (hasErrorPayload(fullJsonResponse)) {
            // The reason embeds the response content, not the error member itself.
            return "agent returned a provider error: " + content;
        }

        return null;
    }

    /**
     * Returns true when the full JSON payload of an agent response carries a non-null
     * {@code error} member.
     */
    protected boolean hasErrorPayload(String fullJsonResponse) {
        if (isEmpty(fullJsonResponse)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(fullJsonResponse);
            // An error member holding JSON null is not a failure, and a payload that does not
            // parse as an object counts as no error.
            return json.has("error") && !json.isNull("error");
        } catch (Exception parseEx) {
            // Non-JSON payload is not treated as an error indicator here.
            return false;
        }
    }

    /**
     * Single funnel for run-mode / failure handling.
     *
     * <ul>
     *   <li>{@code runMode != sync}: no-op.</li>
     *   <li>{@code runMode == sync}: perform the configured {@code onFailure} action
     *       (terminate, status, or continue).</li>
     * </ul>
     *
     * @param properties   element properties
     * @param wfAssignment the workflow assignment, or {@code null}
     * @param runMode      {@code runMode} property value
     * @param reason       short human-readable cause of the failure
     * @param cause        the throwable that triggered the failure, or {@code null}
     */
    protected Object handleFailure(Map properties, WorkflowAssignment wfAssignment, String runMode, String reason, Throwable cause) {
        if (cause != null) {
            LogUtil.error(getClassName(), cause, "Agent Process Tool failure: " + reason);
        } else {
            LogUtil.warn(getClassName(), "Agent Process Tool failure: " + reason);
        }

        String onFailure = getPropertyString("onFailure");

        // Non-sync path: the process is not waiting, so there is no failure to act on.
        if (!"sync".equalsIgnoreCase(runMode)) {
            return null;
        }

        // Sync path: do what the designer configured.
        if ("terminate".equalsIgnoreCase(onFailure)) {
            terminateProcess(wfAssignment, reason);
        } else if ("status".equalsIgnoreCase(onFailure)) {
            writeFailureStatus(wfAssignment, reason);
        } else {
            // Any onFailure value other than terminate or status, including blank, falls back to
            // continue.
            continueAfterFailure(reason);
        }

        // Always returns null, so execute returns null on both success and failure.
        return null;
    }

    /**
     * Continue-on-failure: only logs the outcome; no status write is performed.
     */
    protected void continueAfterFailure(String reason) {
        LogUtil.warn(getClassName(), "Agent failed (" + reason + "); continuing to the next activity per onFailure=continue.");
    }

    /**
     * Writes a configurable "failed" marker string into the configured failure-status
     * workflow variable so the designer can branch or show status.
     *
     * <p>The success variable is left untouched. The write is skipped with a warning when
     * the activity does not declare the target variable.</p>
     */
    protected void writeFailureStatus(WorkflowAssignment wfAssignment, String reason) {
        if (wfAssignment == null) {
            LogUtil.warn(getClassName(), "onFailure=status but no workflow assignment in context; cannot write status. Reason: " + reason);
            return;
        }

        String variable = getPropertyString("failureStatusVariable");
        if (isEmpty(variable)) {
            LogUtil.warn(getClassName(), "onFailure=status but no failureStatusVariable configured; skipping status write. Reason: " + reason);
            return;
        }

        String marker = getPropertyString("failureMarker");
        if (isEmpty(marker)) {
            // A blank marker defaults to "failed".
            marker = "failed";
        }

        WorkflowManager workflowManager = getWorkflowManager();
        // Only variables the activity declares are written; an undeclared name just logs a
        // warning.
        if (!hasActivityVariable(workflowManager, wfAssignment.getActivityId(), variable)) {
            LogUtil.warn(getClassName(), "Agent failed (" + reason + "); could not write '" + marker
                    + "' to process variable '" + variable + "' per onFailure=status: "
                    + "the process does not declare that workflow variable. "
                    + "Process continues without the failure status.");
            return;
        }

        workflowManager.activityVariable(wfAssignment.getActivityId(), variable, marker);
        LogUtil.warn(getClassName(), "Agent failed (" + reason + "); wrote '" + marker
                + "' to process variable '" + variable + "' per onFailure=status. Success variable left untouched.");
    }

    /**
     * Returns true if the given activity declares a workflow variable with the given id.
     */
    protected boolean hasActivityVariable(WorkflowManager workflowManager, String activityId, String variable) {
        Collection<WorkflowVariable> variables = workflowManager.getActivityVariableList(activityId);
        if (variables != null) {
            for (WorkflowVariable v : variables) {
                // Ids are compared exactly and case-sensitively. A null variable list means not
                // declared.
                if (variable.equals(v.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected WorkflowManager getWorkflowManager() {
        return (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
    }

    /**
     * Aborts the whole process via {@link WorkflowManager#processAbort(String)}.
     */
    protected void terminateProcess(WorkflowAssignment wfAssignment, String reason) {
        if (wfAssignment == null) {
            LogUtil.warn(getClassName(), "onFailure=terminate but no workflow assignment in context; nothing to abort. Reason: " + reason);
            return;
        }
        String processId = wfAssignment.getProcessId();
        if (isEmpty(processId)) {
            LogUtil.warn(getClassName(), "onFailure=terminate but process id is empty; nothing to abort. Reason: " + reason);
            return;
        }
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        // A false result is logged as an error but not thrown, so the run still ends normally.
        boolean aborted = workflowManager.processAbort(processId);
        if (aborted) {
            LogUtil.warn(getClassName(), "Agent failed (" + reason + "); aborted process " + processId + " per onFailure=terminate.");
        } else {
            // Reported as an error so the operator knows the terminate did not take effect.
            LogUtil.error(getClassName(), null, "Agent failed (" + reason + "); processAbort returned false for process "
                    + processId + " (process may have already completed or could not be aborted).");
        }
    }

    protected void dispatchAsync(WorkflowAssignment wfAssignment) {
        try {
            Object agentProp = getProperty("agent");
            if (agentProp == null) {
                LogUtil.warn(getClassName(), "dispatchAsync: no agent configured, skipping");
                return;
            }

            // Extract agentId from the agent property
            String agentId = null;
            if (agentProp instanceof Map) {
                // The agent id comes from the className entry of the agent property map; any other
                // property shape skips dispatch.
                Object cn = ((Map) agentProp).get("className");
                if (cn != null) agentId = cn.toString();
            }
            if (agentId == null || agentId.isEmpty()) {
                LogUtil.warn(getClassName(), "dispatchAsync: could not determine agentId, skipping");
                return;
            }

            org.prinevik.apps.app.model.AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            if (appDef == null) {
                LogUtil.warn(getClassName(), "dispatchAsync: no AppDefinition in context, skipping");
                return;
            }

            AgentBuilder.submitAsync(agentId, buildAsyncProperties(agentProp, wfAssignment), wfAssignment, appDef);
        } catch (Exception e) {
            // Dispatch errors are only logged, so an async run never triggers onFailure or
            // rollback.
            LogUtil.error(getClassName(), e, "Error dispatching async agent job");
        }
    }

    /**
     * Assembles the property map handed to the async agent run. Callback/storage
     * properties (formDefId, type, fieldId, ..., fieldMapping) are added first; the agent
     * block's inner {@code properties} are processed for hash-variables LAST and never
     * override an already-set callback property.
     */
    protected Map<String, Object> buildAsyncProperties(Object agentProp, WorkflowAssignment wfAssignment) {
        Map<String, Object> props = new java.util.HashMap<>();
        // Callback and storage properties; blank values are left out.
        String[] callbackKeys = {"formDefId", "type", "fieldId", "recordId", "multirowBaseObject", "primaryKey", "variable"};
        for (String key : callbackKeys) {
            String val = getPropertyString(key);
            if (val != null && !val.isEmpty()) {
                props.put(key, val);
            }
        }
        // fieldMapping rows are converted to a JSON array of string-valued objects.
        Object fieldMapping = getProperty("fieldMapping");
        if (fieldMapping instanceof Object[]) {
            JSONArray arr = new JSONArray();
            for (Object row : (Object[]) fieldMapping) {
                if (row instanceof Map) {
                    Map<?, ?> rowMap = (Map<?, ?>) row;
                    JSONObject rowObj = new JSONObject();
                    for (Object k : rowMap.keySet()) {
                        Object v = rowMap.get(k);
                        // Null values become empty strings, and rows that are not maps are
                        // dropped.
                        rowObj.put(k.toString(), v != null ? v.toString() : "");
                    }
                    arr.put(rowObj);
                }
            }
            props.put("fieldMapping", arr);
        }
        // Inner properties from the agent property block. Their hash-variables are resolved and
        // they must NOT override callback/storage configuration already set above.
        if (agentProp instanceof Map) {
            Object innerProps = ((Map) agentProp).get("properties");
            if (innerProps instanceof Map) {
                Map<?, ?> innerMap = (Map<?, ?>) innerProps;
                for (Object k : innerMap.keySet()) {
                    String key = k.toString();
                    // Callback keys win: if formDefId is configured as "orders", an inner
                    // formDefId never replaces it.
                    if (props.containsKey(key)) {
                        continue; // never override an already-set callback property
                    }
                    Object v = innerMap.get(k);
                    if (v == null) {
                        continue;
                    }
                    // Inner values are resolved against the current assignment and stored as
                    // strings.
                    String resolved = AppUtil.processHashVariable(v.toString(), wfAssignment, null, null);
                    props.put(key, resolved);
                }
            }
        }
        return props;
    }

    /**
     * Shortcut that delegates with a {@code null} snapshot (no restore state captured).
     */
    protected void storeToForm(Map properties, WorkflowAssignment wfAssignment, Response r) {
        // Without a snapshot nothing is captured, so a failure after this write cannot be undone
        // by restoreSnapshot.
        storeToForm(properties, wfAssignment, r, null);
    }

    /**
     * Writes the agent output to the configured form. When a {@code snapshot} is supplied,
     * the pre-write state is captured into it BEFORE the AppService write, so a later
     * failure can undo the partial write. A {@code null} snapshot captures nothing.
     */
    protected void storeToForm(Map properties, WorkflowAssignment wfAssignment, Response r, StoreSnapshot snapshot) {
        String formDefId = (String) getProperty("formDefId");
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");

        String type = (String) getProperty("type");
        if ("json".equalsIgnoreCase(type)) {
            Object[] fieldMapping = (Object[]) getProperty("fieldMapping");

            // The json path writes nothing unless a form and at least one field mapping are set.
            // buildRow relies on the mapping being non-null.
            if (formDefId == null || formDefId.trim().isEmpty() || fieldMapping == null || fieldMapping.length == 0) {
                return;
            }
            if (snapshot != null) {
                // Set before the write so the json restore steps, which require formDefId, can
                // run.
                snapshot.formDefId = formDefId;
            }
            handleJsonContent(appService, appDef, properties, formDefId, r, snapshot);
        } else {
            String fieldId = (String) getProperty("fieldId");
            String recordId = (String) getProperty("recordId");

            // Fall back to the origin process id when no recordId is configured
            if ((recordId == null || recordId.isEmpty()) && wfAssignment != null) {
                // With no recordId the record is keyed by the origin process id. With no recordId
                // and no assignment, nothing is written.
                recordId = appService.getOriginProcessId(wfAssignment.getProcessId());
            }
            if (recordId != null && !recordId.isEmpty()) {
                if (fieldId == null || fieldId.isEmpty()) {
                    return;
                }
                if (snapshot != null) {
                    try {
                        snapshot.formDefId = formDefId;
                        snapshot.formRecordId = recordId;
                        // A null or empty result marks the record as new, so a restore deletes it.
                        snapshot.formOldRows = appService.loadFormData(
                                appDef.getAppId(), appDef.getVersion().toString(), formDefId, recordId);
                    } catch (Exception e) {
                        LogUtil.warn(getClassName(), "storeToForm: could not read current form data; "
                                + "form restore will be skipped if needed. " + e.getMessage());
                        // Do not attempt a delete-on-restore for an unknown state: clear so the
                        // restore path treats it as "nothing to do".
                        snapshot.formDefId = null;
                        snapshot.formRecordId = null;
                        snapshot.formOldRows = null;
                    }
                }
                FormRow row = new FormRow();
                // The raw content text goes into the single field, whatever format the agent
                // returned.
                row.put(fieldId, r.getContent());
                FormRowSet rows = new FormRowSet();
                rows.add(row);
                appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formDefId, rows, recordId);
            }
        }
    }

    /**
     * Delegates to the snapshot variant with no snapshot; exceptions are logged, not thrown.
     */
    protected void handleJsonContent(AppService appService, AppDefinition appDef, Map properties, String formDefId, Response r) {
        try {
            // Exceptions, including JSON parse errors, are logged with an empty message and not
            // rethrown.
            handleJsonContent(appService, appDef, properties, formDefId, r, null);
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "");
        }
    }

    protected void handleJsonContent(AppService appService, AppDefinition appDef, Map properties, String formDefId, Response r, StoreSnapshot snapshot) {
        String content = r.getContent();
        if (content == null || content.trim().isEmpty()) {
            return;
        }

        //Ensure content is fully wrapped in curly braces to prevent JSONException
        content = content.trim();
        // Wrapping gives JSONObject an object to parse: [{"a":1}] becomes {"response":[{"a":1}]}
        // and plain text hello becomes {"response":"hello"}, so mappings address either one under
        // response.
        if (content.startsWith("[") && content.endsWith("]")) {
            content = "{\"response\":" + content + "}";
        } else if (!content.startsWith("{") && !content.endsWith("}")) {
            content = "{\"response\":" + JSONObject.quote(content) + "}";
        }

        // Content that is still not valid JSON throws here. In the snapshot variant this reaches
        // execute, which triggers the restore and failure handling.
        JSONObject responseObject = new JSONObject(content);
        Map<String, Object> results = JsonApiUtil.getJsonObjectMap(responseObject);

        if (results == null) {
            return;
        }

        String baseObject = (String) getProperty("multirowBaseObject");
        FormRowSet rowSet = new FormRowSet();

        if (baseObject != null && !baseObject.isEmpty()) {
            // The base object must resolve to an array. If it resolves to nothing, the row set
            // stays empty and nothing is written.
            Object[] array = (Object[]) JsonApiUtil.getObjectFromMap(baseObject, results);
            if (array != null) {
                rowSet.setMultiRow(true);
                for (Object rowObj : array) {
                    rowSet.add(buildRow((Map) rowObj, baseObject, array));
                }
            }
        } else {
            // Without a base object the whole result map becomes one row, and the empty base name
            // turns off prefix stripping.
            rowSet.add(buildRow(results, ""));
        }

        if (!rowSet.isEmpty()) {
            // Classify each row before the write:
            //  - blank id => its id is generated by the write, so it is registered afterwards;
            //  - id of an existing row => keep its old content for restore;
            //  - id with no existing row => a new insert, deletable by that id.
            List<FormRow> uuidRows = null;
            if (snapshot != null) {
                uuidRows = new java.util.ArrayList<>();
                for (FormRow row : rowSet) {
                    String id = row.getId();
                    if (isEmpty(id)) {
                        uuidRows.add(row);
                        continue;
                    }
                    // Each caller-chosen id costs one load before the write.
                    FormRowSet old = appService.loadFormData(appDef.getId(), appDef.getVersion().toString(), formDefId, id);
                    if (old != null && !old.isEmpty()) {
                        // Existing row being overwritten: keep its OLD content for restore.
                        snapshot.overwrittenOldRows.add((FormRow) old.get(0));
                    } else {
                        // Fresh row using a caller-chosen id: a rollback may delete it by that id.
                        snapshot.insertedRowIds.add(id);
                    }
                }
            }
            appService.storeFormData(appDef.getId(), appDef.getVersion().toString(), formDefId, rowSet, null);
            // Rows with a blank id are registered only after the write, and only if they now carry
            // an id. A row still without one cannot be deleted on rollback.
            if (snapshot != null && uuidRows != null) {
                for (FormRow row : uuidRows) {
                    if (!isEmpty(row.getId())) {
                        snapshot.insertedRowIds.add(row.getId());
                    }
                }
            }
        }
    }

    protected FormRow buildRow(Map object, String baseObjectName) {
        // The single object doubles as the only row, so the sibling-key check looks only at
        // itself.
        return buildRow(object, baseObjectName, new Object[]{object});
    }

    protected FormRow buildRow(Map object, String baseObjectName, Object[] rows) {
        FormRow row = new FormRow();
        Object[] fieldMapping = (Object[]) getProperty("fieldMapping");

        for (Object o : fieldMapping) {
            Map mapping = (Map) o;
            String field = (String) mapping.get("field");
            String jsonName = (String) mapping.get("jsonObjectName");

            if (baseObjectName != null && !baseObjectName.isEmpty()) {
                // Strips the base prefix so the name resolves within one array element: with base
                // "items", mapping "items.name" becomes "name".
                jsonName = jsonName.replace(baseObjectName + ".", "");
            }

            Object value = JsonApiUtil.getObjectFromMap(jsonName, object);
            if (value == null) {
                // The key exists in the agent output but resolved to no value here: skip the mapping.
                if (isAgentJsonKey(jsonName, object, rows)) {
                    continue;
                }
                // Not an output key: the mapping name itself is used as a literal value.
                value = jsonName;
            }
            // A field named id sets the row id rather than a column, and that id decides whether
            // the row is an insert or an overwrite.
            if ("id".equals(field)) {
                row.setId(value.toString());
            } else {
                row.put(field, value.toString());
            }
        }

        // Set primary key if specified
        String primaryKey = StoreToFormAgentEnhancer.getEffectivePrimaryKey(object, baseObjectName,
                getPropertyString("primaryKey"), (WorkflowAssignment) getProperty("workflowAssignment"));
        // The effective primary key is applied last, so when non-empty it overrides any id set by
        // an id mapping.
        if (primaryKey != null && !primaryKey.isEmpty()) {
            row.setId(primaryKey);
        }

        return row;
    }

    /**
     * Decides whether a mapping's {@code jsonName} is a key of the agent's output.
     *
     * <ul>
     *   <li>the given object {@code containsKey(jsonName)} -> true;</li>
     *   <li>any of the given rows contains the key, or resolves it to a non-null value -> true;</li>
     *   <li>otherwise -> false.</li>
     * </ul>
     */
    public static boolean isAgentJsonKey(String jsonName, Map object, Object[] rows) {
        // containsKey is true even when the key maps to null, so such a key still counts as agent
        // output.
        if (object != null && object.containsKey(jsonName)) {
            return true;
        }
        if (rows != null) {
            for (Object r : rows) {
                if (r instanceof Map && (((Map) r).containsKey(jsonName)
                        || org.prinevik.apps.app.service.JsonApiUtil.getObjectFromMap(jsonName, (Map) r) != null)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void storeToVariable(Map properties, WorkflowAssignment wfAssignment, Response r) {
        // Without an assignment there is no activity to hold the variable, so nothing is written.
        if (wfAssignment == null) {
            return;
        }

        String variable = (String) getProperty("variable");
        if (variable != null && !variable.isEmpty()) {
            WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            // Unlike the failure status, this write does not check that the activity declares the
            // variable.
            workflowManager.activityVariable(wfAssignment.getActivityId(), variable, r.getContent());
        }
    }
}
