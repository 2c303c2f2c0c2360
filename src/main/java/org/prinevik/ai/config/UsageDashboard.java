/*
 * Serves an admin console page that reports LLM token usage read through DbHelper. render() builds
 * chart data from daily token totals, both overall and split by model class and by plugin name. It
 * also embeds a paginated JSON table whose rows are loaded from this page's own /list path.
 * renderListJsonData() answers those table requests by mapping column keys back to stored property
 * names, fetching one page of LLM call records plus the overall count, and reshaping each record
 * under the keys the table declares.
 */
package org.prinevik.ai.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.config.utils.DbHelper;
import org.prinevik.apps.app.model.ConsolePagePluginAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.service.UserviewUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class UsageDashboard extends ConsolePagePluginAbstract {

    @Override
    public String getName() {
        return "AI Usage Dashboard";
    }

    @Override
    public String getVersion() {
        // The version comes from the CentralConfig message bundle, using the same key as
        // SessionMonitor, so both console pages show one version string.
        return AppPluginUtil.getMessage("centralConfig.version", CentralConfig.class.getName(), "config/messages/CentralConfig");
    }

    @Override
    public String getDescription() {
        return "AI Usage Dashboard for Prinevik AI";
    }

    @Override
    public String getLabel() {
        return "AI Usage Dashboard";
    }

    @Override
    public String getPluginIcon() {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"17px\" viewBox=\"0 -960 960 960\" width=\"17px\" fill=\"currentColor\"><path d=\"M300-264h120q17 0 26.5-9.5T456-300v-48q0-17-9.5-26.5T420-384H300q-17 0-26.5 9.5T264-348v48q0 17 9.5 26.5T300-264Zm0-168h120q17 0 26.5-9.5T456-468v-192q0-17-9.5-26.5T420-696H300q-17 0-26.5 9.5T264-660v192q0 17 9.5 26.5T300-432Zm240 168h120q17 0 26.5-9.5T696-300v-192q0-17-9.5-26.5T660-528H540q-17 0-26.5 9.5T504-492v192q0 17 9.5 26.5T540-264Zm0-312h120q17 0 26.5-9.5T696-612v-48q0-17-9.5-26.5T660-696H540q-17 0-26.5 9.5T504-660v48q0 17 9.5 26.5T540-576ZM216-144q-29 0-50.5-21.5T144-216v-528q0-30 21.5-51t50.5-21h528q29 0 50.5 21t21.5 51v72h60q15 0 25.5 10.5T912-636q0 15-10.5 25.5T876-600h-60v84h60q15 0 25.5 10.5T912-480q0 15-10.5 25.5T876-444h-60v84h60q15 0 25.5 10.5T912-324q0 15-10.5 25.5T876-288h-60v72q0 29-21.5 50.5T744-144H216Z\"/></svg>";
    }

    @Override
    public int getOrder() {
        // 350 sorts this page just ahead of the AI Session Monitor, which returns 355, among
        // MONITOR console pages.
        return 350; 
    }

    @Override
    public Location getLocation() {
        return ConsolePagePlugin.Location.MONITOR;
    }

    @Override
    public boolean isAuthorized() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // Either role is enough; a user with neither role is refused the page.
        return wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    @Override
    public String render(HttpServletRequest request, HttpServletResponse httpResponse) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        // Build chart data JSON (daily totals + 2 breakdown groups)
        JSONObject chartData = new JSONObject();
        chartData.put("daily", DbHelper.getDailyTokenTotals());
        // The group keys are stored property names (modelClass, pluginName), not display keys such
        // as llmModelClass that the table uses.
        chartData.put("byModelClass", DbHelper.getDailyTokenTotalsGroupedBy("modelClass"));
        chartData.put("byPluginName", DbHelper.getDailyTokenTotalsGroupedBy("pluginName"));

        // Get JSON table HTML via UserviewUtil.renderJspAsString
        Map<String, Object> tabledata = new HashMap<>();
        tabledata.put("divId", "sampleList");

        String queryString = "";
        // The incoming query string is forwarded to the /list URL, so a page request ending in
        // ?foo=1 makes the table request .../list?foo=1.
        if (request.getQueryString() != null) {
            queryString = "?" + request.getQueryString();
        }
        URI uri = null;
        try {
            // The multi-argument URI constructor percent-encodes the path, so the spaces in "AI
            // Usage Dashboard" become %20 and the page name forms a valid path segment.
            uri = new URI(null, null, request.getContextPath() + "/web/console/plugin/" + getName() + "/list", null);
        } catch (URISyntaxException e) {
            LogUtil.error(getClassName(), e, "Failed to encode getName() as URI path segment");
        }
        tabledata.put("url", uri.toString() + queryString);
        // These field names must match the keys renderListJsonData writes for each row and the key
        // of each columnN entry below.
        tabledata.put("fields", "['id', 'pluginName', 'llmModelName', 'llmModelClass', 'createdAt', 'promptTokens', 'completionTokens']");

        // Dynamic Attributes
        Map<String, Object> dynamicAttributes = new HashMap<>();
        // The table starts at 15 rows per page, sorted by createdAt with the newest first.
        dynamicAttributes.put("rowsPerPage", "15");
        dynamicAttributes.put("width", "100%");
        dynamicAttributes.put("sort", "createdAt");
        dynamicAttributes.put("desc", "true");

        dynamicAttributes.put("column1", "{\"key\": \"id\", \"label\": \"ID\", \"sortable\": true, \"width\": \"12%\"}");
        dynamicAttributes.put("column2", "{\"key\": \"pluginName\", \"label\": \"Plugin Name\", \"sortable\": true, \"width\": \"10%\"}");
        dynamicAttributes.put("column3", "{\"key\": \"llmModelName\", \"label\": \"Model Name\", \"sortable\": true, \"width\": \"7%\"}");
        dynamicAttributes.put("column4", "{\"key\": \"llmModelClass\", \"label\": \"Model Class\", \"sortable\": true, \"width\": \"7%\"}");
        dynamicAttributes.put("column5", "{\"key\": \"createdAt\", \"label\": \"Created At\", \"sortable\": true, \"width\": \"10%\"}");
        dynamicAttributes.put("column6", "{\"key\": \"promptTokens\", \"label\": \"Prompt Tokens\", \"sortable\": true, \"width\": \"7%\"}");
        dynamicAttributes.put("column7", "{\"key\": \"completionTokens\", \"label\": \"Completion Tokens\", \"sortable\": true, \"width\": \"9%\"}");

        tabledata.put("dynamicAttributes", dynamicAttributes);

        // The table is rendered to an HTML string on the server, so the FreeMarker template can
        // embed it directly through tableHtml.
        String tableHtml = UserviewUtil.renderJspAsString("console/page/jsontable.jsp", tabledata);

        // Render FTL
        Map<String, Object> dataFinal = new HashMap<>();
        dataFinal.put("chartData", chartData);
        dataFinal.put("tableHtml", tableHtml);

        String ftl = pluginManager.getPluginFreeMarkerTemplate(dataFinal, getClassName(), "config/feature/UsageDashboard/ConsolePage.ftl", null);
        return ftl;
    }

    @ConsolePagePlugin.Path("/list")
    public void renderListJsonData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String callback = request.getParameter("callback");
        String sort = request.getParameter("sort");
        // Boolean.valueOf returns true only for "true", ignoring case; any other value that is
        // present gives false.
        Boolean desc = request.getParameter("desc") != null ? Boolean.valueOf(request.getParameter("desc")) : null;
        // A start or rows value that is not numeric makes Integer.valueOf throw
        // NumberFormatException before any query runs.
        Integer start = request.getParameter("start") != null ? Integer.valueOf(request.getParameter("start")) : null;
        Integer rows = request.getParameter("rows") != null ? Integer.valueOf(request.getParameter("rows")) : null;

        // Null sort, desc, start or rows are passed through unchanged for DbHelper to apply its
        // own defaults.
        // The table's renamed columns sort by the stored llmModel and modelClass properties.
        String sortProperty = "llmModelName".equals(sort) ? "llmModel" : "llmModelClass".equals(sort) ? "modelClass" : sort;
        // Only sortProperty reaches the query; the raw sort value is what gets echoed back to the
        // client further down.
        JSONArray workflowDocuments = DbHelper.findAllLLMCalls(sortProperty, desc, start, rows);
        // total is the full record count and does not depend on start or rows.
        long total = DbHelper.countAllLLMCalls();

        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < workflowDocuments.length(); i++) {
            JSONObject workflowDocument = workflowDocuments.getJSONObject(i);
            JSONObject data = new JSONObject();
            // optString turns a missing property into an empty string and a number into text, so
            // promptTokens 120 is sent as "120"; stored llmModel and modelClass are renamed to the
            // table's llmModelName and llmModelClass.
            data.put("id", workflowDocument.optString("id"));
            data.put("pluginName", workflowDocument.optString("pluginName"));
            data.put("llmModelName", workflowDocument.optString("llmModel"));
            data.put("llmModelClass", workflowDocument.optString("modelClass"));
            data.put("createdAt", workflowDocument.optString("createdAt"));
            data.put("promptTokens", workflowDocument.optString("promptTokens"));
            data.put("completionTokens", workflowDocument.optString("completionTokens"));
            // accumulate stores the first row as a plain object and turns "data" into an array
            // from the second row on; with no records, the key is absent.
            jsonObject.accumulate("data", data);
        }

        // A null start, sort or desc is left out of the response, because accumulate with a null
        // value puts nothing under that key.
        jsonObject.accumulate("total", total);
        jsonObject.accumulate("start", start);
        jsonObject.accumulate("sort", sort);
        jsonObject.accumulate("desc", desc);

        AppUtil.writeJson(response.getWriter(), jsonObject, callback);
    }
}
