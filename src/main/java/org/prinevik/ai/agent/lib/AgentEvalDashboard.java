/*
 * Renders an admin console page for agent evaluation runs in one of two modes, chosen by the runId
 * request parameter: a list of recent runs with a total count, or the detail of one run with its
 * stored per-case results. Both modes fetch the run DAO and the plugin manager from the
 * application context, turn run data into JSON strings, and pass them to a FreeMarker template
 * that builds the page. The list is limited to the current app when one is set, and covers all
 * runs otherwise. Any exception while rendering is logged and returned as a short HTML error
 * paragraph with the message HTML-escaped.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.eval.dao.EvalRunDao;
import org.prinevik.ai.agent.eval.model.EvalRun;
import org.prinevik.ai.core.AppContext;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.ConsolePagePluginAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Console page that lists agent evaluation runs and shows the detail of a
 * selected run.
 */
public class AgentEvalDashboard extends ConsolePagePluginAbstract {

    @Override
    public String getName() {
        return "Agent Eval Dashboard";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return "View results of all agent evaluation runs";
    }

    @Override
    public String getLabel() {
        return "Agent Eval Runs";
    }

    @Override
    public String getPluginIcon() {
        return "<i class=\"fas fa-flask\"></i>";
    }

    @Override
    public int getOrder() {
        return 352;
    }

    @Override
    public ConsolePagePlugin.Location getLocation() {
        return ConsolePagePlugin.Location.MONITOR;
    }

    @Override
    public boolean isAuthorized() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // Returns true only for users holding the admin or the app-creator role; every other user
        // gets false.
        return wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    @Override
    public String render(HttpServletRequest request, HttpServletResponse response) {
        // The raw parameter is validated before use; a value that is null or empty after
        // validation selects the list view.
        String runId = SecurityUtil.validateStringInput(request.getParameter("runId"));
        if (runId != null && !runId.isEmpty()) {
            return renderDetailView(request, runId);
        }
        return renderListView(request);
    }

    private String renderListView(HttpServletRequest request) {
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            // With no current app definition the id stays null, which makes listRuns and countRuns
            // cover every app.
            String appId = appDef != null ? appDef.getAppId() : null;

            EvalRunDao dao = (EvalRunDao) AppContext.getInstance().getAppContext().getBean("evalRunDao");
            // Only the first 50 runs from offset 0 are fetched, while totalRuns counts every
            // matching run, so the page can show, for example, 50 runs listed out of 120 in total.
            List<EvalRun> runs = listRuns(dao, appId, EVAL_DASHBOARD_LIMIT);
            long totalRuns = countRuns(dao, appId);

            // Build JSON for JS consumption
            JSONArray runsJson = new JSONArray();
            for (EvalRun run : runs) {
                runsJson.put(runToSummaryJson(run));
            }

            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Map<String, Object> data = new HashMap<>();
            data.put("runsJson", runsJson.toString());
            data.put("totalRuns", totalRuns);
            data.put("contextPath", request.getContextPath());

            return pm.getPluginFreeMarkerTemplate(data, getClassName(),
                    "/resources/agent/feature/AgentEvalDashboard/eval_dashboard.ftl",
                    "agent/messages/agentBuilder");
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "renderListView failed");
            // The exception message is HTML-escaped because it is placed directly into markup.
            return "<p>Error loading eval runs: " + StringUtil.escapeString(e.getMessage(), "html") + "</p>";
        }
    }

    /** Maximum number of eval runs fetched for the dashboard. */
    private static final int EVAL_DASHBOARD_LIMIT = 50;

    /**
     * Fetches up to {@code rows} runs, restricted to the given app when {@code appId} is set.
     */
    static List<EvalRun> listRuns(EvalRunDao dao, String appId, int rows) {
        // Both queries start at offset 0, so the result is always the first page of at most rows
        // entries.
        return appId != null
                ? dao.findByAppId(appId, 0, rows)
                : dao.findAll(0, rows);
    }

    /** Counts runs, restricted to the given app when {@code appId} is set; 0 when unknown. */
    static long countRuns(EvalRunDao dao, String appId) {
        Long total = appId != null ? dao.countByAppId(appId) : dao.countAll();
        return total != null ? total : 0L;
    }

    private JSONObject runToSummaryJson(EvalRun run) {
        JSONObject obj = new JSONObject();
        obj.put("id", run.getId());
        obj.put("suiteId", run.getSuiteId());
        obj.put("agentId", run.getAgentId());
        obj.put("agentName", run.getAgentName());
        obj.put("appId", run.getAppId());
        obj.put("status", run.getStatus());
        obj.put("scorerType", run.getScorerType());
        obj.put("totalCases", run.getTotalCases());
        obj.put("passedCases", run.getPassedCases());
        // The score is treated as a fraction and shown as a percentage with one decimal in the
        // default locale; for example, 0.857 becomes 85.7%.
        obj.put("overallScore", String.format("%.1f%%", run.getOverallScore() * 100.0));
        obj.put("username", run.getUsername());
        // Missing timestamps become empty strings so these two keys are always present, because
        // org.json drops any key whose value is null.
        obj.put("createdAt", run.getCreatedAt() != null ? run.getCreatedAt().toString() : "");
        obj.put("completedAt", run.getCompletedAt() != null ? run.getCompletedAt().toString() : "");
        return obj;
    }

    private String renderDetailView(HttpServletRequest request, String runId) {
        try {
            EvalRunDao dao = (EvalRunDao) AppContext.getInstance().getAppContext().getBean("evalRunDao");
            EvalRun run = dao.findById(runId);
            if (run == null) {
                // The id came from the request and is echoed into HTML, so it is escaped.
                return "<p>Eval run not found: " + StringUtil.escapeString(runId, "html") + "</p>";
            }

            JSONArray results = new JSONArray();
            // Stored results that are null, empty or not a valid JSON array all leave an empty
            // results list, so the detail page still renders.
            if (run.getResultsJson() != null && !run.getResultsJson().isEmpty()) {
                try {
                    results = new JSONArray(run.getResultsJson());
                } catch (Exception ignore) {
                    // Malformed resultsJson → keep empty array
                }
            }
            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Map<String, Object> data = new HashMap<>();
            data.put("run", runToSummaryJson(run).toString());
            data.put("resultsJson", results.toString());
            data.put("contextPath", request.getContextPath());
            // The back link opens this page with no runId, which makes render show the list view;
            // its path segment is the getName value with the spaces percent-encoded.
            data.put("backUrl", request.getContextPath()
                    + "/web/console/plugin/Agent%20Eval%20Dashboard");
            return pm.getPluginFreeMarkerTemplate(data, getClassName(),
                    "/resources/agent/feature/AgentEvalDashboard/eval_run_detail.ftl",
                    "agent/messages/agentBuilder");
        } catch (Exception e) {
            // The runId is included in the log entry so a failed lookup can be traced to the
            // requested run.
            LogUtil.error(getClassName(), e, "renderDetailView failed for runId=" + runId);
            return "<p>Error loading run detail: " + StringUtil.escapeString(e.getMessage(), "html") + "</p>";
        }
    }
}
