/*
 * Provides an admin console page for agent executions with three entry points: render, the /list
 * route and the /abort route. Render shows either a paged table of runs or the trace detail of one
 * run, depending on the runId parameter. The list view only builds the table configuration, and
 * that table's data URL points at /list with the current query string, so filtering, sorting and
 * paging happen there through DbHelper queries that share one set of filters. The detail view
 * loads every trace of a run plus run-level metadata, together with localized strings for its
 * script. The abort route requires POST, an authorized user, an existing run and a RUNNING status
 * before it records ABORTED.
 */
package org.prinevik.ai.agent.lib;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.model.ConsolePagePluginAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.service.UserviewUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class AgentExecutionAuditTrail extends ConsolePagePluginAbstract  {

    public String getName() {
        return "Agent Execution Audit Trail";
    }

    public String getDescription() {
        return "View audit trail of all agent executions with detailed trace information";
    }

    public String getVersion() {
        // The version is read from the shared plugin message bundle, so it always matches the
        // evaluation dashboard's version.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

        public String getLabel() {
        return "Agent Execution History";
    }

    public String getPluginIcon() {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"17px\" viewBox=\"0 -960 960 960\" width=\"17px\" fill=\"currentColor\"><path d=\"M270-186.17q-42-42.18-42-101.4V-581q-37-12-60.5-44T144-696q0-50 35.5-85t85-35q49.5 0 84.5 35t35 85q0 41-24 72t-60 42v294.06q0 29.67 21.21 50.81 21.21 21.13 51 21.13T423-237.15q21-21.15 21-50.85v-384q0-60 42-102t102-42q60 0 102 42t42 102v294q36 11 60 42t24 72q0 50-35 85t-85 35q-49 0-84.5-35T576-264q0-38 24-71t60-43.77v-293.6Q660-702 638.79-723q-21.21-21-51-21T537-722.85Q516-701.7 516-672v384q0 60-42 102t-102 42q-60 0-102-42.17Z\"/></svg>";
    }

    public int getOrder() {
        return 351;
    }

    public ConsolePagePlugin.Location getLocation() {
        return ConsolePagePlugin.Location.MONITOR;
    }

    public boolean isAuthorized() {
        // Admin or App Designer (App Builder) can access
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // The abort route calls this same check again because that route can be reached by URL
        // without going through render.
        return wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    public String render(HttpServletRequest request, HttpServletResponse response) {
        // The value is validated before use; a value that is null or empty after validation shows
        // the list.
        String runId = SecurityUtil.validateStringInput(request.getParameter("runId"));

        // If runId is provided, show detail view; otherwise show list view
        if (runId != null && !runId.isEmpty()) {
            return renderDetailView(request, runId);
        } else {
            return renderListView(request);
        }
    }

    private String renderListView(HttpServletRequest request) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        // Prepare data for JSON table
        Map<String, Object> tabledata = new HashMap<>();
        tabledata.put("divId", "agentAuditList");

        // Use this plugin's URL with /list path for JSON data
        String queryString = request.getQueryString();
        URI uri = null;
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a path or
            // query, such as the spaces in getName, so the path becomes
            // /web/console/plugin/Agent%20Execution%20Audit%20Trail/list. The incoming query
            // string, for example an appId filter, is carried on to the data request.
            String path = request.getContextPath() + "/web/console/plugin/" + this.getName() + "/list";
            uri = new URI(null, null, path, queryString, null);
        } catch (URISyntaxException ex) {
            LogUtil.error(getClassName(), ex, "Failed to encode URI");
        }
        tabledata.put("url", uri.toString());

        // Define table fields
        tabledata.put("fields", "['startTime', 'agentName', 'agentType', 'triggerSource', 'appId', 'runId', 'status', 'username', 'nodeCount', 'inputTokenCount', 'outputTokenCount', 'duration']");

        // Configure table options
        Map<String, Object> dynamicAttributes = new HashMap<>();
        // The table opens at 15 rows per page, sorted by start time with the newest first.
        dynamicAttributes.put("rowsPerPage", "15");
        dynamicAttributes.put("width", "100%");
        dynamicAttributes.put("sort", "startTime");
        dynamicAttributes.put("desc", "true");

        // Click row to view details
        dynamicAttributes.put("href", request.getContextPath() + "/web/console/plugin/Agent%20Execution%20Audit%20Trail");
        dynamicAttributes.put("hrefParam", "runId");
        dynamicAttributes.put("hrefQuery", "true");
        dynamicAttributes.put("hrefDialog", "false");

        // Search box options
        dynamicAttributes.put("searchItems", "agentName|Agent Name,runId|Run ID,username|Username");

        // Define columns with meaningful labels
        dynamicAttributes.put("column1", "{\"key\": \"startTime\", \"label\": \"Start Time\", \"sortable\": true, \"width\": \"10%\"}");
        dynamicAttributes.put("column2", "{\"key\": \"agentName\", \"label\": \"Agent Name\", \"sortable\": true, \"width\": \"13%\"}");
        dynamicAttributes.put("column3", "{\"key\": \"agentType\", \"label\": \"Agent Type\", \"sortable\": false, \"width\": \"10%\"}");
        dynamicAttributes.put("column4", "{\"key\": \"triggerSource\", \"label\": \"Trigger Source\", \"sortable\": true, \"width\": \"10%\"}");
        dynamicAttributes.put("column5", "{\"key\": \"appId\", \"label\": \"App ID\", \"sortable\": true, \"width\": \"8%\"}");
        dynamicAttributes.put("column6", "{\"key\": \"runId\", \"label\": \"Run ID\", \"sortable\": true, \"width\": \"13%\"}");
        dynamicAttributes.put("column7", "{\"key\": \"status\", \"label\": \"Status\", \"sortable\": true, \"width\": \"8%\"}");
        dynamicAttributes.put("column8", "{\"key\": \"username\", \"label\": \"Username\", \"sortable\": true, \"width\": \"8%\"}");
        dynamicAttributes.put("column9", "{\"key\": \"nodeCount\", \"label\": \"Nodes\", \"sortable\": true, \"width\": \"5%\"}");
        dynamicAttributes.put("column10", "{\"key\": \"inputTokenCount\", \"label\": \"Prompt Tokens\", \"sortable\": false, \"width\": \"7%\"}");
        dynamicAttributes.put("column11", "{\"key\": \"outputTokenCount\", \"label\": \"Completion Tokens\", \"sortable\": false, \"width\": \"7%\"}");
        dynamicAttributes.put("column12", "{\"key\": \"duration\", \"label\": \"Duration\", \"sortable\": false, \"width\": \"8%\"}");

        tabledata.put("dynamicAttributes", dynamicAttributes);

        // Render table HTML using JSP template
        String tableHtml = UserviewUtil.renderJspAsString("console/page/jsontable.jsp", tabledata);

        // Get list of app IDs that exist in agent runs for dropdown filter
        List<String> appIds = DbHelper.findDistinctAppIds();

        Map<String, Object> data = new HashMap<>();
        data.put("tableHtml", tableHtml);
        data.put("appIds", appIds);
        // The incoming filters are passed back as received, so the template can keep the dropdown
        // selections after a reload.
        data.put("selectedAppId", request.getParameter("appId"));

        // Pre-select agent type if provided
        String selectedAgentType = request.getParameter("agentType");
        data.put("selectedAgentType", selectedAgentType);

        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(),
                "/resources/agent/feature/AgentExecutionAuditTrail/AgentExecutionAuditTrail.ftl", "agent/messages/agentBuilder");
    }

    private String renderDetailView(HttpServletRequest request, String runId) {
        // Load all traces of the run
        JSONArray traces = DbHelper.findTracesByRunId(runId);

        Map<String, Object> data = new HashMap<>();
        data.put("runId", runId);
        // Traces are serialized to one JSON string so the detail template can embed them for its
        // script.
        data.put("tracesJson", traces.toString());
        data.put("contextPath", request.getContextPath());

        // Bundle localized strings for the detail view's script
        data.put("detailI18nJson", buildDetailI18nJson());

        // Get run metadata for display
        if (traces.length() > 0) {
            JSONObject firstTrace = traces.getJSONObject(0);
            data.put("startTime", firstTrace.optString("createdAt", ""));
            data.put("hasTraces", true);

            // Get run-level metadata
            JSONObject runMeta = DbHelper.getRunMetadata(runId);
            // When no metadata is found, these template keys stay unset; each field that is
            // missing falls back to an empty string, or to Unknown Agent for the name.
            if (runMeta != null) {
                data.put("agentName", runMeta.optString("agentName", "Unknown Agent"));
                data.put("appId", runMeta.optString("appId", ""));
                data.put("status", runMeta.optString("status", ""));
                data.put("duration", runMeta.optString("duration", ""));
                data.put("nodeCount", runMeta.optString("nodeCount", ""));
                data.put("username", runMeta.optString("username", ""));
                data.put("fullName", runMeta.optString("fullName", ""));
                data.put("processId", runMeta.optString("processId", ""));
                data.put("activityId", runMeta.optString("activityId", ""));
                data.put("activityName", runMeta.optString("activityName", ""));
                data.put("processName", runMeta.optString("processName", ""));
                data.put("processDefId", runMeta.optString("processDefId", ""));
                data.put("triggerSource", runMeta.optString("triggerSource", ""));
            }
        } else {
            data.put("hasTraces", false);
        }

        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(),
                "/resources/agent/feature/AgentExecutionAuditTrail/AgentExecutionAuditDetail.ftl", "agent/messages/agentBuilder");
    }

    @ConsolePagePlugin.Path(value = "/list")
    public void renderListJsonData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String callback = request.getParameter("callback");
        String sort = request.getParameter("sort");
        // Paging and sort values stay null when absent and are passed to DbHelper as null. A start
        // or rows value that is not numeric makes Integer.valueOf throw NumberFormatException out
        // of this handler.
        Boolean desc = request.getParameter("desc") != null ? Boolean.valueOf(request.getParameter("desc")) : null;
        Integer start = request.getParameter("start") != null ? Integer.valueOf(request.getParameter("start")) : null;
        Integer rows = request.getParameter("rows") != null ? Integer.valueOf(request.getParameter("rows")) : null;

        // Get filter parameters from request
        String filterAppId = request.getParameter("appId");
        String filterAgentName = request.getParameter("agentName");
        String filterRunId = request.getParameter("runId");
        String filterUsername = request.getParameter("username");
        String filterAgentType = request.getParameter("agentType");
        String filterStatus = SecurityUtil.validateStringInput(request.getParameter("status"));
        String filterDateFrom = SecurityUtil.validateStringInput(request.getParameter("dateFrom"));
        String filterDateTo = SecurityUtil.validateStringInput(request.getParameter("dateTo"));

        // Handle search box: map searchParam to specific filter
        String searchParam = request.getParameter("searchParam");
        String searchValue = request.getParameter("searchValue");
        // A search applies only when both parts are non-empty, and it replaces any filter of the
        // same name sent directly; an unrecognized searchParam is ignored. For example,
        // searchParam=runId with searchValue=abc sets filterRunId to abc.
        if (searchParam != null && !searchParam.isEmpty() && searchValue != null && !searchValue.isEmpty()) {
            // Map search parameter to corresponding filter
            if ("agentName".equals(searchParam)) {
                filterAgentName = searchValue;
            } else if ("appId".equals(searchParam)) {
                filterAppId = searchValue;
            } else if ("runId".equals(searchParam)) {
                filterRunId = searchValue;
            } else if ("username".equals(searchParam)) {
                filterUsername = searchValue;
            }
        }

        // Drop an unknown status value instead of failing on it
        if (filterStatus != null && !filterStatus.isEmpty()) {
            // valueOf is case-sensitive, so RUNNING is kept while running is dropped, which leaves
            // the status unfiltered.
            try { AgentTraceStatus.valueOf(filterStatus); }
            catch (IllegalArgumentException e) { filterStatus = null; }
        }

        // Get agent runs
        JSONArray runs = DbHelper.findAllAgentRuns(sort, desc, start, rows, filterAppId, filterAgentName, filterRunId, filterUsername, null, filterStatus, filterAgentType, filterDateFrom, filterDateTo);
        
        // Get total count for pagination
        Long total = DbHelper.countAgentRuns(filterAppId, filterAgentName, filterRunId, filterUsername, null, filterStatus, filterAgentType, filterDateFrom, filterDateTo);

        // Build JSON response for Prinevik JSON table widget
        JSONObject jsonObject = new JSONObject();
        // Every row is rebuilt with display defaults, such as - for duration, 0 for nodeCount and
        // Unknown Agent for the name, so the table always receives each column key.
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);

            // Build data object with all fields
            JSONObject data = new JSONObject();
            data.put("id", run.optString("runId")); // Use runId as the row identifier
            data.put("agentName", run.optString("agentName", "Unknown Agent"));
            data.put("agentType", run.optString("agentType", "AI Agent Builder"));
            data.put("triggerSource", run.optString("triggerSource", ""));
            data.put("appId", run.optString("appId", ""));
            data.put("runId", run.optString("runId", ""));
            data.put("status", run.optString("status", ""));
            data.put("startTime", run.optString("startTime", ""));
            data.put("duration", run.optString("duration", "-"));
            data.put("nodeCount", run.optString("nodeCount", "0"));
            // Token counts stay numeric, with 0 when missing, while the other fields are sent as
            // strings.
            data.put("inputTokenCount", run.optLong("inputTokenCount", 0));
            data.put("outputTokenCount", run.optLong("outputTokenCount", 0));
            data.put("username", run.optString("username", ""));

            // accumulate stores the first row as a single object and turns data into an array from
            // the second row on; with no runs at all, the data key is absent.
            jsonObject.accumulate("data", data);
        }

        jsonObject.accumulate("total", total);
        // accumulate with a null value leaves the key out, so start, sort and desc appear only
        // when the request supplied them.
        jsonObject.accumulate("start", start);
        jsonObject.accumulate("sort", sort);
        jsonObject.accumulate("desc", desc);

        // The callback parameter, when present, is handed to writeJson together with the object.
        AppUtil.writeJson(response.getWriter(), jsonObject, callback);
    }

    /**
     * Route: POST /web/console/plugin/Agent Execution Audit Trail/abort
     *
     * Requests an abort of a running agent execution and marks the execution
     * as ABORTED.
     */
    @ConsolePagePlugin.Path(value = "/abort")
    public void abortExecution(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject result = new JSONObject();

        // 1. Must be POST
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            // Requests that are not POST get a 405 with no JSON body, before any other check runs.
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        // 2. Authorization check
        if (!isAuthorized()) {
            // Denied users get a 403 with a JSON body of success false and a localized message,
            // the same shape used by the later error responses.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            result.put("success", false);
            result.put("message", getMessage("agentbuilder.execution.abort.error.unauthorized"));
            AppUtil.writeJson(response.getWriter(), result, null);
            return;
        }

        // 3. Validate input
        String runId = SecurityUtil.validateStringInput(request.getParameter("runId"));
        if (runId == null || runId.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            result.put("success", false);
            result.put("message", getMessage("agentbuilder.execution.abort.error.missingRunId"));
            AppUtil.writeJson(response.getWriter(), result, null);
            return;
        }

        // 4. Find execution
        AgentExecution execution = DbHelper.findExecutionByRunId(runId);
        if (execution == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            result.put("success", false);
            // The not-found message is a MessageFormat pattern that receives the runId as its
            // first argument.
            result.put("message", MessageFormat.format(getMessage("agentbuilder.execution.abort.error.notFound"), runId));
            AppUtil.writeJson(response.getWriter(), result, null);
            return;
        }

        // 5. Only RUNNING executions can be aborted
        if (execution.getStatus() != AgentTraceStatus.RUNNING) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            result.put("success", false);
            result.put("message", getMessage("agentbuilder.execution.abort.error.notRunning"));
            AppUtil.writeJson(response.getWriter(), result, null);
            return;
        }

        // 6. Request the abort, then save the execution with status ABORTED
        try {
            // The abort is requested before the status change is saved. If either step throws, the
            // response is a 500 with success false, and an abort already recorded by requestAbort
            // is not undone here.
            DbHelper.requestAbort(runId);
            execution.setStatus(AgentTraceStatus.ABORTED);
            DbHelper.save(execution);
            result.put("success", true);
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Failed to request abort for runId: " + runId);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result.put("success", false);
            result.put("message", getMessage("agentbuilder.execution.abort.error.requestFailed"));
        }

        // On success the status stays at its default and the body carries only success true; each
        // failure above has already set a status and a localized message.
        AppUtil.writeJson(response.getWriter(), result, null);
    }

    /** Convenience wrapper to shorten message lookups. */
    private String getMessage(String key) {
        return AppPluginUtil.getMessage(key, getClassName(), "agent/messages/agentBuilder");
    }

    /**
     * Build JSON map of localized strings needed by the detail view.
     */
    private String buildDetailI18nJson() {
        // Each pair maps a key that the detail script reads to a message bundle key; a new string
        // for the script needs a new pair here.
        String[][] keys = {
            {"abortLabel", "agentbuilder.execution.action.abort"},
            {"abortConfirm", "agentbuilder.execution.abort.confirm"},
            {"abortSuccess", "agentbuilder.execution.abort.success"},
            {"abortFailed", "agentbuilder.execution.abort.failed"},
            {"nodeViewerTitle", "agentbuilder.nodeViewer.title"},
            {"nodeViewerReqLabel", "agentbuilder.nodeViewer.req"},
            {"nodeViewerResLabel", "agentbuilder.nodeViewer.res"},
            {"nodeViewerReqPlaceholder", "agentbuilder.nodeViewer.reqPlaceholder"},
            {"nodeViewerResPlaceholder", "agentbuilder.nodeViewer.resPlaceholder"},
            {"nodeViewerLoadError", "agentbuilder.execution.detail.loadError"}
        };

        JSONObject json = new JSONObject();
        for (String[] k : keys) {
            json.put(k[0], getMessage(k[1]));
        }
        // The whole map is returned as one serialized JSON string, which renderDetailView stores
        // under detailI18nJson.
        return json.toString();
    }

}
