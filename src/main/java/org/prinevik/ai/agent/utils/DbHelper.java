/*
 * Static gateway between the agent runtime and persistence. DAO beans are fetched lazily and back
 * four jobs: saving executions and trace events, turning run and trace queries into JSON arrays
 * for display, building skill usage totals from tool-call trace requests, and signalling aborts.
 * Abort state lives in an in-process concurrent set and in the abort-request DAO; requestAbort
 * writes both and cancels pending input, isAbortRequested reads the set before the DAO, and
 * clearAbort removes from both. saveSystemAgent copies a JSON definition and passes password-type
 * plugin properties through the property store processing before persisting the copy.
 */
package org.prinevik.ai.agent.utils;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.ai.agent.core.AgentInputBus;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.ai.agent.model.SystemAgent;
import org.prinevik.ai.core.AppContext;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class DbHelper {

    /**
     * Run ids with an abort requested through this class; isAbortRequested answers from here
     * before it asks the DAO. It is a concurrent key set, so adds, checks and removes from
     * different threads need no extra locking.
     */
    private static final Set<String> ABORT_REGISTRY = ConcurrentHashMap.newKeySet();

    /**
     * Cached DAO beans, each filled on first use by its accessor below from the application
     * context, so nothing is looked up until a method needs it.
     */
    private static org.prinevik.ai.agent.dao.AgentAbortRequestDao agentAbortRequestDao;
    private static org.prinevik.ai.agent.dao.AgentTraceEventDao agentTraceEventDao;
    private static org.prinevik.ai.agent.dao.SystemAgentDao systemAgentDao;
    private static org.prinevik.ai.agent.dao.AgentExecutionDao agentExecutionDao;

    /**
     * Looks up the bean by name and casts it; the lookup runs again only while the cached field is
     * still null.
     */
    private static org.prinevik.ai.agent.dao.AgentAbortRequestDao agentAbortRequestDao() {
        if (agentAbortRequestDao == null) {
            agentAbortRequestDao = (org.prinevik.ai.agent.dao.AgentAbortRequestDao) AppContext.getInstance().getAppContext().getBean("agentAbortRequestDao");
        }
        return agentAbortRequestDao;
    }

    private static org.prinevik.ai.agent.dao.AgentTraceEventDao agentTraceEventDao() {
        if (agentTraceEventDao == null) {
            agentTraceEventDao = (org.prinevik.ai.agent.dao.AgentTraceEventDao) AppContext.getInstance().getAppContext().getBean("agentTraceEventDao");
        }
        return agentTraceEventDao;
    }

    private static org.prinevik.ai.agent.dao.SystemAgentDao systemAgentDao() {
        if (systemAgentDao == null) {
            systemAgentDao = (org.prinevik.ai.agent.dao.SystemAgentDao) AppContext.getInstance().getAppContext().getBean("systemAgentDao");
        }
        return systemAgentDao;
    }

    private static org.prinevik.ai.agent.dao.AgentExecutionDao agentExecutionDao() {
        if (agentExecutionDao == null) {
            agentExecutionDao = (org.prinevik.ai.agent.dao.AgentExecutionDao) AppContext.getInstance().getAppContext().getBean("agentExecutionDao");
        }
        return agentExecutionDao;
    }

    public static void saveAgentTraceEvent(org.prinevik.ai.agent.model.AgentTraceEvent event) {
        agentTraceEventDao().save(event);
    }

    public static void save(AgentExecution execution) {
        agentExecutionDao().save(execution);
    }

    /**
     * Returns whatever the DAO yields for the id, including null for an unknown run; isRunAborted
     * treats that null as not aborted.
     */
    public static AgentExecution findExecutionByRunId(String runId) {
        return agentExecutionDao().findByRunId(runId);
    }

    /**
     * Passes null for every sort, paging and filter argument, leaving the query's behaviour on
     * nulls to the DAO.
     */
    public static JSONArray findAllAgentRuns() {
        return findAllAgentRuns(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Delegates directly, so any DAO exception reaches the caller, unlike the JSON-building reads
     * in this class.
     */
    public static List<String> findDistinctAppIds() {
        return agentExecutionDao().findDistinctAppIds();
    }

    /**
     * Each shorter overload fills the newer trailing arguments with null and forwards, ending in
     * the thirteen-argument form that does the work.
     */
    public static JSONArray findAllAgentRuns(String sort, Boolean desc, Integer start, Integer rows, String appId, String agentName,
            String runId, String username, String fullName) {
        return findAllAgentRuns(sort, desc, start, rows, appId, agentName, runId, username, fullName, null, null);
    }

    public static JSONArray findAllAgentRuns(String sort, Boolean desc, Integer start, Integer rows, String appId, String agentName,
            String runId, String username, String fullName, String status, String agentType) {
        return findAllAgentRuns(sort, desc, start, rows, appId, agentName, runId, username, fullName, status, agentType, null, null);
    }

    public static JSONArray findAllAgentRuns(String sort, Boolean desc, Integer start, Integer rows, String appId, String agentName,
            String runId, String username, String fullName, String status, String agentType, String dateFrom, String dateTo) {
        // Rows are appended as they are built, so a failure partway through the loop still returns
        // the rows completed before it, and a failing query returns an empty array.
        JSONArray result = new JSONArray();
        try {
            List<AgentExecution> executions = agentExecutionDao().findAllRuns(sort, desc, start, rows, appId, agentName, runId, username, fullName, status, agentType, dateFrom, dateTo);
            // A fresh formatter per call keeps it private to this call, since SimpleDateFormat
            // instances are not thread-safe.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (AgentExecution execution : executions) {
                JSONObject runObj = new JSONObject();
                String storedAgentType = execution.getAgentType();
                // Only the stored value "system" maps to "AI Composer"; every other value, null
                // included, is labelled "AI Agent Builder".
                String displayAgentType = "system".equals(storedAgentType) ? "AI Composer" : "AI Agent Builder";
                String displayAgentName = execution.getAgentName() != null ? execution.getAgentName() : "Unknown Agent";
                runObj.put("runId", execution.getRunId());
                runObj.put("agentId", execution.getAgentId());
                runObj.put("agentName", displayAgentName);
                runObj.put("agentType", displayAgentType);
                runObj.put("appId", execution.getAppId());
                // Optional text fields are written as "" rather than null so every row carries the
                // same keys.
                runObj.put("username", execution.getUsername() != null ? execution.getUsername() : "");
                runObj.put("fullName", execution.getFullName() != null ? execution.getFullName() : "");
                runObj.put("processId", execution.getProcessId() != null ? execution.getProcessId() : "");
                runObj.put("activityId", execution.getActivityId() != null ? execution.getActivityId() : "");
                runObj.put("activityName", execution.getActivityName() != null ? execution.getActivityName() : "");
                runObj.put("processName", execution.getProcessName() != null ? execution.getProcessName() : "");
                runObj.put("processDefId", execution.getProcessDefId() != null ? execution.getProcessDefId() : "");
                runObj.put("triggerSource", displayTriggerSource(execution.getTriggerSource()));
                runObj.put("startTime", execution.getCreatedAt() != null ? dateFormat.format(execution.getCreatedAt()) : "");
                runObj.put("endTime", execution.getModifiedAt() != null ? dateFormat.format(execution.getModifiedAt()) : "");
                runObj.put("status", execution.getStatus() != null ? execution.getStatus().name() : "");
                // The node count is sent as a string, while the token counts keep their numeric
                // values.
                runObj.put("nodeCount", String.valueOf(execution.getNodeCount()));
                runObj.put("inputTokenCount", execution.getInputTokenCount());
                runObj.put("outputTokenCount", execution.getOutputTokenCount());
                runObj.put("cacheCreationInputTokens", execution.getCacheCreationInputTokens());
                runObj.put("cacheReadInputTokens", execution.getCacheReadInputTokens());
                // Duration is the modified time minus the created time. For example, created at
                // 10:00:00.000 and modified at 10:00:03.456 gives 3456 ms, shown as "3.46 s".
                // Without both timestamps it shows "-".
                if (execution.getCreatedAt() != null && execution.getModifiedAt() != null) {
                    long durationMs = execution.getModifiedAt().getTime() - execution.getCreatedAt().getTime();
                    runObj.put("duration", String.format("%.2f s", durationMs / 1000.0));
                } else {
                    runObj.put("duration", "-");
                }
                result.put(runObj);
            }
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e, "Error retrieving agent runs");
        }
        return result;
    }

    /** Renders the trigger-source code for display: an empty value shows as "", a known
     *  code shows its readable val(), and any unrecognized value passes through unchanged. */
    private static String displayTriggerSource(String triggerSource) {
        if (triggerSource == null || triggerSource.isEmpty()) {
            return "";
        }
        try {
            // valueOf needs the exact enum constant name, so a stored code that differs even in
            // letter case falls through to the catch and is shown as stored.
            return AgentExecutionConstants.TriggerSource.valueOf(triggerSource).val();
        } catch (IllegalArgumentException ignored) {
            return triggerSource;
        }
    }

    public static JSONArray findTracesByRunId(String runId) {
        JSONArray result = new JSONArray();
        try {
            // Events are emitted in the order the DAO returns them; the array is not re-sorted
            // here.
            List<AgentTraceEvent> traces = agentTraceEventDao().findByRunId(runId);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (AgentTraceEvent trace : traces) {
                JSONObject traceObj = new JSONObject();
                traceObj.put("id", trace.getId());
                traceObj.put("nodeId", trace.getNodeId());
                traceObj.put("parentId", trace.getParentId());
                traceObj.put("defId", trace.getDefId());
                traceObj.put("type", trace.getType());
                traceObj.put("label", trace.getLabel());
                traceObj.put("personalizedName", trace.getPersonalizedName());
                // Null status, request, response and time become "", but id, node, parent, label
                // and name values are put as returned.
                traceObj.put("status", trace.getStatus() != null ? trace.getStatus().name() : "");
                traceObj.put("request", trace.getRequest() != null ? trace.getRequest() : "");
                traceObj.put("response", trace.getResponse() != null ? trace.getResponse() : "");
                traceObj.put("createdAt", trace.getCreatedAt() != null ? dateFormat.format(trace.getCreatedAt()) : "");

                result.put(traceObj);
            }
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e, "Error retrieving traces for runId=" + runId);
        }

        return result;
    }

    /**
     * Fetches raw trace events — including the full request/response payloads — for a run.
     * Returns an empty list on any error. Pure read-only.
     */
    public static java.util.List<AgentTraceEvent> findTraceEventsByRunId(String runId) {
        try {
            return agentTraceEventDao().findByRunId(runId);
        } catch (Exception e) {
            // Unlike findTracesByRunId, the failure is not logged here; callers see only an empty
            // list.
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Fetches the run metadata for a single run, reusing the run query. Null when the run is
     * unknown. Pure read-only.
     */
    public static JSONObject getRunMetadata(String runId) {
        // Asks for the first row only (start 0, one row) with runId as the sole filter. Because
        // findAllAgentRuns swallows errors, a failed query also yields null here.
        JSONArray runs = findAllAgentRuns(null, null, 0, 1, null, null, runId, null, null, null, null);
        return runs.length() > 0 ? runs.getJSONObject(0) : null;
    }

    public static Long countAgentRuns(String appId, String agentName, String runId,
            String username, String fullName) {
        // The shorter overloads pass null for status, agent type and date range; all three forward
        // straight to the DAO without catching errors.
        return agentExecutionDao().countRuns(appId, agentName, runId, username, fullName, null, null, null, null);
    }

    public static Long countAgentRuns(String appId, String agentName, String runId,
            String username, String fullName, String status, String agentType) {
        return agentExecutionDao().countRuns(appId, agentName, runId, username, fullName, status, agentType, null, null);
    }

    public static Long countAgentRuns(String appId, String agentName, String runId,
            String username, String fullName, String status, String agentType,
            String dateFrom, String dateTo) {
        return agentExecutionDao().countRuns(appId, agentName, runId, username, fullName, status, agentType, dateFrom, dateTo);
    }

    // ── Agent overview: skill usage insights ───────────────────────────────────
    //
    // Skill invocations are recorded as tool trace events carrying the skill name inside the
    // tool-call request JSON (arguments.name). Per-skill insights are derived by grouping those
    // trace events by the skill name parsed from the request.

    /** Built-in trace labels that identify a skill-invocation tool execution; the current
     *  labels of the skill tools are added at lookup time. */
    private static final java.util.List<String> SKILL_TRACE_LABELS = java.util.Arrays.asList(
            "Invoke Skill", "Skill Invoker (Composer)");

    /**
     * Aggregates per-skill usage stats across all executions by parsing the recorded skill-invocation
     * tool traces. The returned list preserves the order in which each skill first appeared, so callers
     * that want "most popular first" should sort by the {@code invocations} field.
     */
    public static JSONArray getSkillUsageStats() {
        try {
            // Only trace events of type "Tool" whose label is one of the resolved skill labels are
            // fetched; all grouping happens in memory below.
            List<AgentTraceEvent> events = agentTraceEventDao().findByTypeAndLabels("Tool", resolveSkillTraceLabels());

            java.util.Map<String, JSONObject> statsMap = new java.util.LinkedHashMap<>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (AgentTraceEvent event : events) {
                // Events whose request has no readable skill name are skipped entirely and are not
                // counted anywhere.
                String skillName = extractSkillNameFromRequest(event.getRequest());
                if (skillName == null || skillName.isEmpty()) {
                    continue;
                }

                // The first event for a skill creates its zeroed counters; the LinkedHashMap keeps
                // skills in first-seen order.
                JSONObject stat = statsMap.computeIfAbsent(skillName, k -> {
                    JSONObject s = new JSONObject();
                    s.put("skillName", k);
                    s.put("invocations", 0);
                    s.put("successes", 0);
                    s.put("failures", 0);
                    s.put("lastInvoked", "");
                    return s;
                });

                stat.put("invocations", stat.getInt("invocations") + 1);

                // Each event adds one invocation; SUCCESS adds a success, FAILED or ABORTED adds a
                // failure, and any other or null status adds to neither. For example, events
                // SUCCESS, FAILED and one with no status give invocations 3, successes 1, failures
                // 1.
                String status = event.getStatus() != null ? event.getStatus().name() : "";
                if ("SUCCESS".equals(status)) {
                    stat.put("successes", stat.getInt("successes") + 1);
                } else if ("FAILED".equals(status) || "ABORTED".equals(status)) {
                    stat.put("failures", stat.getInt("failures") + 1);
                }

                // lastInvoked is set once, from the first event in DAO order that has a timestamp,
                // and is never overwritten by later events.
                if (stat.optString("lastInvoked", "").isEmpty() && event.getCreatedAt() != null) {
                    stat.put("lastInvoked", dateFormat.format(event.getCreatedAt()));
                }
            }

            JSONArray result = new JSONArray();
            for (JSONObject stat : statsMap.values()) {
                result.put(stat);
            }
            return result;
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e, "Error computing skill usage stats");
            return new JSONArray();
        }
    }

    /** Collects the built-in labels plus the current labels of the skill tools. */
    private static java.util.Collection<String> resolveSkillTraceLabels() {
        // The set starts with the built-in labels and drops duplicates, so a tool label equal to a
        // built-in one is queried once.
        java.util.Set<String> labels = new java.util.LinkedHashSet<>(SKILL_TRACE_LABELS);
        try {
            // The tool classes are instantiated only to read their labels. If either step throws,
            // labels added before it stay and the built-in ones still apply.
            labels.add(new org.prinevik.ai.agent.lib.SkillAgentTool().getLabel());
            labels.add(new org.prinevik.ai.agent.lib.SkillComposerTool().getLabel());
        } catch (Exception ignored) {
            // fall through to built-in labels
        }
        // Removes null or empty labels a tool might report, so they are never passed to the query.
        labels.removeIf(l -> l == null || l.isEmpty());
        return labels;
    }

    /**
     * Reads arguments.name from the request JSON, for example {"arguments":{"name":"summarize"}}
     * gives "summarize". Malformed JSON or a missing arguments object gives null.
     */
    private static String extractSkillNameFromRequest(String requestJson) {
        if (requestJson == null || requestJson.isEmpty()) {
            return null;
        }
        try {
            JSONObject req = new JSONObject(requestJson);
            JSONObject arguments = req.optJSONObject("arguments");
            if (arguments == null) {
                return null;
            }
            String name = arguments.optString("name", null);
            if (name != null && !name.isEmpty()) {
                return name;
            }
            // Some callers nest the args in a "map" wrapper.
            JSONObject nested = arguments.optJSONObject("map");
            // For {"arguments":{"map":{"name":"summarize"}}} this returns "summarize". An empty
            // nested name comes back as "", which the caller skips.
            return nested == null ? null : nested.optString("name", null);
        } catch (Exception e) {
            return null;
        }
    }

    public static void requestAbort(String runId) {
        // The in-process set is written before the DAO, so isAbortRequested can answer from memory
        // without a DAO read.
        ABORT_REGISTRY.add(runId);
        agentAbortRequestDao().request(runId);
        // Cancel any pending input the run is waiting on so it can stop right away.
        AgentInputBus.cancelPending(runId);
    }

    public static boolean isAbortRequested(String runId) {
        if (ABORT_REGISTRY.contains(runId)) {
            return true;
        }
        // The DAO is queried whenever the run id is not in the in-process set.
        return agentAbortRequestDao().isRequested(runId);
    }

    /**
     * Removes the abort from both stores; clearing only one would leave isAbortRequested returning
     * true from the other.
     */
    public static void clearAbort(String runId) {
        ABORT_REGISTRY.remove(runId);
        agentAbortRequestDao().clear(runId);
    }

    /**
     * Whether this run has received an abort: either an abort request is recorded, or the run's
     * persisted status is ABORTED. Read-only. Defaults to false on any error so a transient read
     * failure can't stop a healthy run.
     */
    public static boolean isRunAborted(String runId) {
        if (runId == null || runId.isEmpty()) {
            return false;
        }
        try {
            // The abort request check runs first; the execution lookup is needed only when no
            // request is recorded.
            if (isAbortRequested(runId)) {
                return true;
            }
            AgentExecution execution = findExecutionByRunId(runId);
            // A missing execution or a null status both count as not aborted, because the
            // comparison is made from the ABORTED constant.
            return execution != null && org.prinevik.ai.agent.model.AgentTraceStatus.ABORTED.equals(execution.getStatus());
        } catch (Exception e) {
            LogUtil.warn(DbHelper.class.getName(),
                    "Could not resolve abort state for runId=" + runId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Any failure, including the missing-id exception thrown below or a config value that is not a
     * String, is caught and logged, so callers never see an exception and nothing is saved.
     */
    public static void saveSystemAgent(JSONObject definition, java.util.Map<String, Object> config) {
        try {
            String agentId = (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_ID.val());
            String agentName = (String) config.get(AgentExecutionConstants.ConfigKey.AGENT_NAME.val());

            if (agentId == null) {
                throw new IllegalStateException("System agent id is required");
            }

            // Rebuilding from the serialized text gives an independent object, so the password
            // rewriting below does not change the caller's definition.
            JSONObject definitionCopy = new JSONObject(definition.toString());
            // The plugin manager is looked up on every call and is used to resolve each element's
            // className to its plugin.
            org.prinevik.plugin.base.PluginManager pluginManager = (org.prinevik.plugin.base.PluginManager) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("pluginManager");
            encryptElementsInDefinition(definitionCopy, pluginManager);
            SystemAgent agent = new SystemAgent(agentId, agentName, definitionCopy.toString());
            systemAgentDao().saveOrUpdateIfChanged(agent);
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e, "Failed to persist system agent");
        }
    }

    /**
     * Walks the agent's llm and prompt arrays and, for each task, its prompt, tool and enhancer
     * arrays. Any missing section or non-object entry is skipped.
     */
    private static void encryptElementsInDefinition(JSONObject definition, org.prinevik.plugin.base.PluginManager pluginManager) {
        JSONObject agent = definition.optJSONObject("agent");
        if (agent != null) {
            encryptPluginElements(agent.optJSONArray("llm"), pluginManager);
            encryptPluginElements(agent.optJSONArray("prompt"), pluginManager);
        }
        JSONArray tasks = definition.optJSONArray("tasks");
        if (tasks != null) {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                if (task != null) {
                    encryptPluginElements(task.optJSONArray("prompt"), pluginManager);
                    encryptPluginElements(task.optJSONArray("tool"), pluginManager);
                    encryptPluginElements(task.optJSONArray("enhancer"), pluginManager);
                }
            }
        }
    }

    private static void encryptPluginElements(JSONArray elements, org.prinevik.plugin.base.PluginManager pluginManager) {
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                continue;
            }
            encryptPasswordFields(element, pluginManager);
        }
    }

    /**
     * Works only for elements with a className whose plugin implements PropertyEditable and
     * declares at least one password property; otherwise the element is left as it is.
     */
    private static void encryptPasswordFields(JSONObject element, org.prinevik.plugin.base.PluginManager pluginManager) {
        String className = element.optString("className", "");
        JSONObject properties = element.optJSONObject("properties");
        if (className.isEmpty() || properties == null) {
            return;
        }
        org.prinevik.plugin.base.Plugin plugin = pluginManager.getPlugin(className);
        if (!(plugin instanceof org.prinevik.plugin.property.model.PropertyEditable)) {
            return;
        }
        String propertyOptionsJson = ((org.prinevik.plugin.property.model.PropertyEditable) plugin).getPropertyOptions();
        if (propertyOptionsJson == null || propertyOptionsJson.isEmpty()) {
            return;
        }
        Set<String> passwordFields = extractPasswordFieldNames(propertyOptionsJson);
        if (passwordFields.isEmpty()) {
            return;
        }
        for (String fieldName : passwordFields) {
            String value = properties.optString(fieldName, "");
            // Non-empty values are wrapped in %%%% markers before the store processing. Values
            // that already start with the marker are not wrapped again, so saving the same
            // definition twice does not nest markers.
            if (!value.isEmpty() && !value.startsWith("%%%%")) {
                properties.put(fieldName, "%%%%" + value + "%%%%");
            }
        }
        // The whole properties object goes through the store processing with a null first
        // argument. Only the password fields are copied back from its result, so the other
        // properties keep the values they had.
        String encryptedPropsJson = org.prinevik.plugin.property.service.PropertyUtil.propertiesJsonStoreProcessing(null, properties.toString());
        JSONObject encryptedProps = new JSONObject(encryptedPropsJson);
        for (String fieldName : passwordFields) {
            if (encryptedProps.has(fieldName)) {
                properties.put(fieldName, encryptedProps.get(fieldName));
            }
        }
    }

    /**
     * Expects the options JSON as an array of pages, each with a properties array. For example,
     * [{"properties":[{"name":"apiKey","type":"password"}]}] yields {"apiKey"}.
     */
    private static Set<String> extractPasswordFieldNames(String propertyOptionsJson) {
        Set<String> passwordFields = new HashSet<>();
        try {
            JSONArray pages = new JSONArray(propertyOptionsJson);
            for (int p = 0; p < pages.length(); p++) {
                JSONObject page = pages.optJSONObject(p);
                if (page == null) {
                    continue;
                }
                JSONArray props = page.optJSONArray("properties");
                if (props == null) {
                    continue;
                }
                for (int i = 0; i < props.length(); i++) {
                    JSONObject prop = props.optJSONObject(i);
                    if (prop == null) {
                        continue;
                    }
                    if ("password".equals(prop.optString("type"))) {
                        String name = prop.optString("name", "");
                        if (!name.isEmpty()) {
                            passwordFields.add(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is logged and the names gathered before it are still returned, so
            // the caller works with that partial set or skips the element when it is empty.
            LogUtil.warn(DbHelper.class.getName(), "Failed to parse property options for password fields: " + e.getMessage());
        }
        return passwordFields;
    }
}
