/*
 * Runs queued agent jobs on background threads and writes each agent's answer back to a form or a
 * workflow variable. start() creates a fixed worker pool and a single poller thread. On each tick
 * the poller loads PENDING jobs, claims each one through the DAO and submits the claimed ones to
 * the pool. stop() shuts both down, and the poller calls it itself once the tenant's datasource
 * settings are gone. Each worker rebuilds the app, user and workflow context from the persisted
 * job and runs the agent under a pre-generated run id. It then either runs the callbacks and marks
 * the job DONE, or marks it FAILED and flags the matching execution history entry.
 */
package org.prinevik.ai.agent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.prinevik.ai.agent.dao.AgentAsyncJobDao;
import org.prinevik.ai.agent.lib.AgentProcessTool;
import org.prinevik.ai.agent.model.AgentAsyncJob;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JsonApiUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background worker for AI Agent Tool Async mode.
 *
 * Polls for PENDING jobs every POLL_INTERVAL_SECONDS, claims each one and
 * dispatches it to a worker-thread pool. On completion, writes the result back
 * to the configured form or workflow variable (the "async callback" step).
 *
 * Thread pool defaults:
 *   - Poll interval : 5 seconds  (system property: agent.async.pollInterval)
 *   - Worker threads: 4          (system property: agent.async.workerThreads)
 */
public class AgentJobExecutor {

    /**
     * Read once at class load; Integer.getInteger falls back to 5 when the property is missing or
     * not an integer. The value is both the initial delay and the period, so the first poll
     * happens one interval after start().
     */
    private static final int POLL_INTERVAL_SECONDS =
            Integer.getInteger("agent.async.pollInterval", 5);
    /**
     * Only the no-argument constructor uses this default.
     */
    private static final int DEFAULT_WORKER_THREADS =
            Integer.getInteger("agent.async.workerThreads", 4);

    /**
     * Size of the fixed worker pool, which bounds how many jobs run at once; further claimed jobs
     * wait in the pool's queue.
     */
    private final int workerThreads;
    /**
     * Both executors are created only by start() and stay null before it, which is why stop()
     * checks them for null.
     */
    private ScheduledExecutorService pollScheduler;
    private ExecutorService workerPool;
    /**
     * Must be set before start(); otherwise every poll fails with an exception that the loop only
     * logs.
     */
    private AgentAsyncJobDao agentAsyncJobDao;

    public AgentJobExecutor() {
        this(DEFAULT_WORKER_THREADS);
    }

    public AgentJobExecutor(int workerThreads) {
        this.workerThreads = workerThreads;
    }

    public void setAgentAsyncJobDao(AgentAsyncJobDao agentAsyncJobDao) {
        this.agentAsyncJobDao = agentAsyncJobDao;
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    public void start() {
        // Daemon threads, so neither pool keeps the JVM alive on shutdown; every worker thread
        // carries the same name.
        workerPool = Executors.newFixedThreadPool(workerThreads, r -> {
            Thread t = new Thread(r, "agent-async-worker");
            t.setDaemon(true);
            return t;
        });
        pollScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-async-poller");
            t.setDaemon(true);
            return t;
        });
        // With scheduleAtFixedRate, an exception escaping a run would cancel all later runs. That
        // is why pollAndDispatch catches everything, and runs never overlap on the single poller
        // thread.
        pollScheduler.scheduleAtFixedRate(
                this::pollAndDispatch,
                POLL_INTERVAL_SECONDS,
                POLL_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
        LogUtil.info(getClass().getName(),
                "AgentJobExecutor started (workers=" + workerThreads
                + ", pollInterval=" + POLL_INTERVAL_SECONDS + "s)");
    }

    public void stop() {
        if (pollScheduler != null) {
            // shutdownNow interrupts the poller, possibly the current thread when called from
            // pollAndDispatch. The worker pool gets a plain shutdown, so queued and running jobs
            // still finish but no new ones are accepted.
            pollScheduler.shutdownNow();
        }
        if (workerPool != null) {
            workerPool.shutdown();
        }
    }

    // -----------------------------------------------------------------------
    // Polling loop (runs on pollScheduler thread)
    // -----------------------------------------------------------------------

    void pollAndDispatch() {
        // Checked before any DAO access, so a removed tenant ends polling for good instead of
        // failing on every tick.
        if (isTenantRemoved()) {
            LogUtil.info(getClass().getName(), "Datasource settings for profile " + HostManager.getCurrentProfile() + " no longer exist, stopping AgentJobExecutor");
            stop();
            return;
        }
        try {
            // Every tick reloads all PENDING rows, so a job not dispatched now is seen again on
            // the next tick while it stays PENDING.
            List<AgentAsyncJob> pending =
                    agentAsyncJobDao.findByStatus("PENDING");

            for (AgentAsyncJob job : pending) {
                // Only a job whose claim returns true is submitted, so a job is handed to a worker
                // only by the poll that claimed it.
                boolean claimed = agentAsyncJobDao.claim(job.getId());
                if (!claimed) continue;

                final AgentAsyncJob j = job;
                // executeJob handles its own failures; anything escaping it would end up in the
                // discarded Future rather than in the log.
                workerPool.submit(() -> {
                    executeJob(j);
                });
            }
        } catch (Exception e) {
            // Catching here keeps the fixed-rate schedule alive after a DAO or submit failure; the
            // next tick simply tries again.
            LogUtil.error(getClass().getName(), e,
                    "Error in AgentJobExecutor poll loop");
        }
    }

    /**
     * Returns true when virtual hosts are enabled and the datasource properties for the
     * current profile no longer exist; any error while checking counts as not removed.
     */
    boolean isTenantRemoved() {
        try {
            return HostManager.isVirtualHostEnabled()
                    && DynamicDataSourceManager.getProperties().isEmpty();
        } catch (Exception e) {
            // A failed check lets polling continue rather than stopping the executor.
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Worker: execute one job
    // -----------------------------------------------------------------------

    private void executeJob(AgentAsyncJob job) {
        // Looked up before the try block so the finally block can always clear the thread user. If
        // this lookup throws, the job is left without any status update.
        WorkflowUserManager wum = ((WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager"));
        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        // Pool threads are reused across jobs, so the original context class loader is restored in
        // finally.
        Thread.currentThread().setContextClassLoader(WorkflowManager.class.getClassLoader());

        // Pre-generated execution id, passed to the agent run and used to find its
        // execution history entry if the job fails.
        String runId = UuidGenerator.getInstance().getUuid();

        try {
            // Load the AppDefinition the job was submitted against.
            AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = null;
            try {
                // The version is persisted as a string. A non-numeric value throws
                // NumberFormatException here, is logged, and then fails the job through the null
                // guard.
                appDef = appDefinitionDao.loadVersion(
                        job.getAppId(), Long.parseLong(job.getAppVersion()));
            } catch (Exception e) {
                // Fall through to null-guard below
                LogUtil.warn(getClass().getName(),
                        "Could not load AppDefinition version " + job.getAppVersion()
                        + " for appId=" + job.getAppId() + ", job=" + job.getId());
            }

            if (appDef == null) {
                // Cannot store results without the exact AppDefinition — fail the job.
                throw new IllegalStateException(
                        "AppDefinition not found for appId=" + job.getAppId()
                        + " version=" + job.getAppVersion());
            }

            // Current app and user are set for this worker thread and reset in finally, so a
            // reused thread never carries them into the next job.
            AppUtil.setCurrentAppDefinition(appDef);
            wum.setCurrentThreadUser(job.getUsername());

            // Reconstruct a minimal WorkflowAssignment from persisted fields so
            // storeToForm() and storeToVariable() can operate.
            WorkflowAssignment wfAssignment = null;
            // Without a process id the assignment stays null. The variable callback is then
            // skipped, and storeToForm cannot derive a record id from the process.
            if (job.getProcessId() != null && !job.getProcessId().isEmpty()) {
                wfAssignment = new WorkflowAssignment();
                wfAssignment.setProcessId(job.getProcessId());
                wfAssignment.setActivityId(job.getActivityId());
                wfAssignment.setProcessName(job.getProcessName());
                wfAssignment.setActivityName(job.getActivityName());
                wfAssignment.setActivityDefId(job.getActivityDefId());
                wfAssignment.setProcessDefId(job.getProcessDefId());
            }

            // Malformed JSON yields an empty map, which is logged, and the run still proceeds,
            // carrying only the trigger source.
            Map<String, Object> agentProperties = deserialiseProperties(job.getAgentPropertiesJson());

            // Mark the trigger source so the history shows how the run was fired.
            agentProperties.put(AgentExecutionConstants.ConfigKey.TRIGGER_SOURCE.val(),
                    AgentExecutionConstants.TriggerSource.PROCESS_TOOL_ASYNC.name());

            // A Response that detectFailure accepts is treated as success even if its content is
            // empty.
            Response response = AgentBuilder.runAgent(
                    job.getAgentId(), agentProperties, wfAssignment, appDef, runId);

            // A failed response fails the job without running the callbacks.
            String failureReason = detectFailure(response);
            if (failureReason != null) {
                LogUtil.warn(getClass().getName(),
                        "Async agent job failed: " + job.getId() + " - " + failureReason);
                // Status is written before the history update, so a failure while recording
                // history cannot leave the job stuck as claimed.
                agentAsyncJobDao.updateStatus(job.getId(), "FAILED", failureReason);
                recordFailureInHistory(job, runId, failureReason);
                return;
            }

            // Exceptions from the callbacks, for example storeToVariable on a closed process,
            // reach the catch below and mark the job FAILED even though the agent itself ran.
            executeCallbacks(job, response, wfAssignment, appDef);

            agentAsyncJobDao.updateStatus(job.getId(), "DONE", null);
            LogUtil.info(getClass().getName(), "Async agent job completed: " + job.getId());

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Async agent job failed: " + job.getId());
            // Exceptions with no message fall back to toString(), so the stored reason is never
            // null.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            agentAsyncJobDao.updateStatus(job.getId(), "FAILED", message);
            recordFailureInHistory(job, runId, message);
        } finally {
            // Runs on every path, including the early return after a failed response.
            AppUtil.setCurrentAppDefinition(null);
            wum.clearCurrentThreadUser();
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Marks the execution recorded under runId as failed and publishes a single failure
     * trace for it. Does nothing when no execution exists for runId; errors are logged.
     */
    private void recordFailureInHistory(AgentAsyncJob job, String runId, String reason) {
        try {
            // Returns without changes when no execution carries this run id, such as when the job
            // failed before runAgent was reached.
            AgentExecution execution = DbHelper.findExecutionByRunId(runId);
            if (execution == null) {
                return;
            }
            // The status is changed in memory first and then persisted by the save call.
            markExecutionFailed(execution);
            DbHelper.save(execution);
            AgentBuilder.publishTraceEvent(buildFailureTrace(job, runId, reason), true, false);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e,
                    "Could not record async agent job failure " + job.getId() + " in the execution history");
        }
    }

    /** Sets the execution status to FAILED and updates its modification time. */
    static void markExecutionFailed(AgentExecution execution) {
        execution.setStatus(AgentTraceStatus.FAILED);
        execution.setModifiedAt(new Date());
    }

    /**
     * Builds the single failure trace explaining why the run failed.
     * Carries job/context detail in the {@code request} and the reason in the {@code response}
     * JSON.
     */
    static AgentTraceEvent buildFailureTrace(AgentAsyncJob job, String runId, String reason) {
        // Context detail only: a missing, empty or malformed properties JSON leaves the variable
        // as an empty string.
        String variable = "";
        try {
            String propertiesJson = job.getAgentPropertiesJson();
            if (propertiesJson != null && !propertiesJson.isEmpty()) {
                variable = new JSONObject(propertiesJson).optString("variable", "");
            }
        } catch (Exception ignored) {
            // context detail is best-effort; never block the failure record on it
        }
        JSONObject request = new JSONObject();
        request.put("jobId", job.getId());
        // Null ids are replaced with empty strings so the request JSON keeps the same four keys on
        // every failure.
        request.put("processInstance", job.getProcessId() != null ? job.getProcessId() : "");
        request.put("activity", job.getActivityId() != null ? job.getActivityId() : "");
        request.put("variable", variable);
        JSONObject response = new JSONObject();
        // A null reason falls back to a generic message, so the trace always carries an error
        // text.
        response.put("error", reason != null ? reason : "Async agent job failed");

        AgentTraceEvent event = new AgentTraceEvent();
        event.setRunId(runId);
        // Each failure trace gets a fresh node id, separate from the run id.
        event.setNodeId(UuidGenerator.getInstance().getUuid());
        event.setType("AsyncJob");
        event.setLabel("Async agent job failed");
        event.setStatus(AgentTraceStatus.FAILED);
        event.setRequest(request.toString());
        event.setResponse(response.toString());
        return event;
    }

    // -----------------------------------------------------------------------
    // Async callback — execute configured result targets
    // -----------------------------------------------------------------------

    private void executeCallbacks(AgentAsyncJob job, Response response,
                                  WorkflowAssignment wfAssignment, AppDefinition appDef) {
        String propertiesJson = job.getAgentPropertiesJson();
        // Without stored properties there is no target, yet the caller still marks the job DONE.
        if (propertiesJson == null || propertiesJson.isEmpty()) {
            return;
        }

        // Unlike deserialiseProperties, malformed JSON throws here and so fails the job.
        JSONObject props = new JSONObject(propertiesJson);

        // Optional: write to a form field
        String formDefId = props.optString("formDefId", "");
        // Form and variable targets are independent; when both are configured, the form is written
        // first.
        if (!formDefId.isEmpty()) {
            storeToForm(props, formDefId, response, wfAssignment, appDef);
        }

        // Optional: write to a workflow variable
        String variable = props.optString("variable", "");
        // The variable target also needs an activity id, since the value is written through the
        // activity.
        if (!variable.isEmpty() && wfAssignment != null
                && wfAssignment.getActivityId() != null
                && !wfAssignment.getActivityId().isEmpty()) {
            WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            storeToVariable(workflowManager, wfAssignment, variable, response.getContent());
        }
    }

    /**
     * Writes the agent's answer to a workflow variable on the process instance.
     *
     * Only writes while the process instance is still in an "open..." state; otherwise
     * throws an IllegalStateException with a clear message.
     */
    static void storeToVariable(WorkflowManager workflowManager, WorkflowAssignment wfAssignment,
                                String variable, String value) {
        String processId = wfAssignment.getProcessId();
        WorkflowProcess process = workflowManager.getRunningProcessById(processId);
        // A missing process and a process with no state both take the exception path, reported as
        // "completed or archived".
        String state = process != null ? process.getState() : null;
        if (state != null && state.startsWith("open")) {
            workflowManager.activityVariable(wfAssignment.getActivityId(), variable, value);
            return;
        }
        throw new IllegalStateException("Process instance " + processId
                + " is no longer running (" + (state != null ? state : "completed or archived")
                + "), so the agent's answer could not be stored in workflow variable '"
                + variable + "'.");
    }

    private void storeToForm(JSONObject props, String formDefId, Response response,
                             WorkflowAssignment wfAssignment, AppDefinition appDef) {
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        // Any type other than "json", compared case-insensitively, takes the plain-text path,
        // including the "text" default.
        String type = props.optString("type", "text");

        if ("json".equalsIgnoreCase(type)) {
            storeJsonToForm(props, formDefId, response, appService, appDef);
        } else {
            String fieldId = props.optString("fieldId", "");
            String recordId = props.optString("recordId", "");
            // When no recordId is configured, the record comes from the process's origin id. With
            // neither available, nothing is stored and no error is raised.
            if ((recordId == null || recordId.isEmpty()) && wfAssignment != null) {
                recordId = appService.getOriginProcessId(wfAssignment.getProcessId());
            }
            if (!fieldId.isEmpty() && recordId != null && !recordId.isEmpty()) {
                FormRow row = new FormRow();
                row.put(fieldId, response.getContent());
                FormRowSet rows = new FormRowSet();
                rows.add(row);
                // Stores one row holding only the configured field, filled with the raw answer
                // text.
                appService.storeFormData(
                        appDef.getAppId(), appDef.getVersion().toString(),
                        formDefId, rows, recordId);
            }
        }
    }

    private void storeJsonToForm(JSONObject props, String formDefId, Response response,
                                 AppService appService, AppDefinition appDef) {
        String content = response.getContent();
        // An empty or whitespace-only answer writes nothing and is not treated as a failure.
        if (content == null || content.trim().isEmpty()) return;

        content = content.trim();
        // Coerce bare array or non-JSON text into a wrapper object
        if (content.startsWith("[") && content.endsWith("]")) {
            content = "{\"response\":" + content + "}";
        } else if (!(content.startsWith("{") && content.endsWith("}"))) {
            content = "{\"response\":" + JSONObject.quote(content) + "}";
        }

        Map<String, Object> results = JsonApiUtil.getJsonObjectMap(new JSONObject(content));
        if (results == null) return;

        // With a base object, each element of that array becomes its own row; without one, the
        // whole answer becomes a single row.
        String baseObject = props.optString("multirowBaseObject", "");
        FormRowSet rowSet = new FormRowSet();

        if (!baseObject.isEmpty()) {
            // The whole array is also passed to buildRow so AgentProcessTool.isAgentJsonKey can
            // check names against every row.
            Object[] array = (Object[]) JsonApiUtil.getObjectFromMap(baseObject, results);
            if (array != null) {
                rowSet.setMultiRow(true);
                for (Object rowObj : array) {
                    rowSet.add(buildRow(props, (Map) rowObj, baseObject, array));
                }
            }
        } else {
            rowSet.add(buildRow(props, results, "", new Object[]{results}));
        }

        // A null recordId is passed because row ids come from buildRow's id mapping or primary
        // key.
        if (!rowSet.isEmpty()) {
            appService.storeFormData(
                    appDef.getAppId(), appDef.getVersion().toString(),
                    formDefId, rowSet, null);
        }
    }

    private FormRow buildRow(JSONObject props, Map object, String baseObjectName, Object[] rows) {
        FormRow row = new FormRow();
        Object fieldMappingRaw = props.opt("fieldMapping");
        // Without a fieldMapping array, an empty row is returned; it is still added, so
        // storeFormData still runs.
        if (!(fieldMappingRaw instanceof JSONArray)) return row;

        JSONArray fieldMapping = (JSONArray) fieldMappingRaw;
        for (int i = 0; i < fieldMapping.length(); i++) {
            JSONObject mapping = fieldMapping.getJSONObject(i);
            String field = mapping.optString("field", "");
            String jsonName = mapping.optString("jsonObjectName", "");
            if (baseObjectName != null && !baseObjectName.isEmpty()) {
                // Example: with base "items", the mapping "items.name" becomes "name" and is
                // looked up inside each element.
                jsonName = jsonName.replace(baseObjectName + ".", "");
            }
            Object value = JsonApiUtil.getObjectFromMap(jsonName, object);
            // A missing name that isAgentJsonKey recognises is skipped. Otherwise the name itself
            // is stored as a literal, so a mapping of "Pending" with no such key stores the text
            // "Pending".
            if (value == null) {
                if (AgentProcessTool.isAgentJsonKey(jsonName, object, rows)) {
                    continue;
                }
                value = jsonName;
            }
            // A mapping to the field "id" sets the row id rather than a column value.
            if ("id".equals(field)) {
                row.setId(value.toString());
            } else {
                row.put(field, value.toString());
            }
        }
        // Defaults to "id" and runs after the mappings, so a non-empty value under this key
        // overrides any id set above. An explicitly empty primaryKey turns the override off.
        String primaryKeyField = props.optString("primaryKey", "id");
        if (!primaryKeyField.isEmpty()) {
            Object pk = JsonApiUtil.getObjectFromMap(primaryKeyField, object);
            if (pk != null && !pk.toString().isEmpty()) {
                row.setId(pk.toString());
            }
        }
        return row;
    }

    /**
     * Reuses the shared failure-detection logic from AgentProcessTool so the sync and
     * async paths agree on what counts as a "failed" Response.
     */
    static String detectFailure(Response response) {
        // Builds a fresh AgentProcessTool on each call and uses it only for this check.
        return new AgentProcessTool().detectFailure(response);
    }

    private Map<String, Object> deserialiseProperties(String json) {
        Map<String, Object> map = new HashMap<>();
        // Returns a mutable map even for missing JSON because executeJob adds the trigger source
        // to it.
        if (json == null || json.isEmpty()) return map;
        try {
            JSONObject obj = new JSONObject(json);
            for (String key : obj.keySet()) {
                // Values keep their org.json types, so nested objects stay as JSONObject or
                // JSONArray and JSON null stays JSONObject.NULL.
                map.put(key, obj.get(key));
            }
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error deserialising agent properties JSON");
        }
        return map;
    }
}
