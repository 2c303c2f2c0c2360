/*
 * Adds an admin console page that lists AI designer workflow sessions and, for a chosen session,
 * its audit entries, and hooks into app import and export. render picks the view: with a non-empty
 * validated sessionId it shows the detail view, otherwise the list view. Each view renders a JSON
 * table whose data URL points back at this plugin's /list or /detail path, so the browser then
 * calls renderListJsonData or renderDetailJsonData to page, sort and search rows through DbHelper.
 * Export writes one text entry into the app zip, and import reads that entry back and logs its
 * content.
 */
package org.prinevik.ai.designer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.AppImportExportAwarePlugin;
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

public class AiDesignerGovernance extends ConsolePagePluginAbstract implements AppImportExportAwarePlugin {

    @Override
    public String getName() {
        return "AI Designer Governance";
    }

    /**
     * Reads the version from the AiDesigner message bundle, so this page reports the same version
     * string as that class.
     */
    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("aid.version", AiDesigner.class.getName(), "message/ai/AiDesigner");
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLabel() {
        return "AI Designer Governance";
    }

    @Override
    public String getPluginIcon() {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"17px\" viewBox=\"0 -960 960 960\" width=\"17px\" fill=\"currentColor\"><path d=\"M479.74-336q70.11 0 119.18-49Q648-434 648-504t-49-119q-49-49-119-49v48q50 0 85 35t35 85q0 50-35 85t-85 35q-33 0-60.5-16.5T376-444l-41 24q22 38 60 61t84.74 23ZM336-471q10.4 0 17.2-7 6.8-7 6.8-17t-6.8-17q-6.8-7-17.2-7-10.4 0-17.2 7-6.8 7-6.8 17t6.8 17q6.8 7 17.2 7Zm36-87.8q7-6.8 7-17.2 0-10.4-7-17.2-7-6.8-17-6.8t-17 6.8q-7 6.8-7 17.2 0 10.4 7 17.2 7 6.8 17 6.8t17-6.8Zm41-49.2q10.4 0 17.2-7 6.8-7 6.8-17t-6.8-17q-6.8-7-17.2-7-10.4 0-17.2 7-6.8 7-6.8 17t6.8 17q6.8 7 17.2 7Zm55 507.5q-6-.5-11-2.5-131-43-210-159t-79-253v-180q0-22.690 12.5-40.85Q193-754 214-762l240-92q13-5 26-5t26 5l240 92q21 8 33.5 26.15Q792-717.69 792-695v180q0 137-79 253T503-103q-5 2-11 2.5t-12 .5q-6 0-12-.5Z\"/></svg>".replace("22.690 ", "22.69 ");
    }

    @Override
    public int getOrder() {
        return 350;
    }

    @Override
    public ConsolePagePlugin.Location getLocation() {
        return ConsolePagePlugin.Location.MONITOR;
    }

    /**
     * Access is granted when the current user holds either ROLE_ADMIN or ROLE_APP_CREATOR; holding
     * one role is enough.
     */
    @Override
    public boolean isAuthorized() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        return wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    @Override
    public String render(HttpServletRequest request, HttpServletResponse response) {
        // Validating before the emptiness check means only a cleaned value chooses the detail
        // view; a missing or empty parameter falls through to the list.
        String sessionId = SecurityUtil.validateStringInput(request.getParameter("sessionId"));
        
        if (sessionId != null && !sessionId.isEmpty()) {
            return renderDetailView(request, sessionId);
        }
        
        return renderListView(request);
    }

    /**
     * Builds the session list page: a jsontable configuration rendered through a JSP, plus the set
     * of app IDs for the filter, merged into a FreeMarker template.
     */
    private String renderListView(HttpServletRequest request) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        
        Map<String, Object> tabledata = new HashMap<>();
        tabledata.put("divId", "governanceList");
        // getName() holds spaces, so the multi-argument URI constructor quotes them and appends
        // the current query string; for example "/ctx/web/console/plugin/AI Designer
        // Governance/list" with query "appId=a1" becomes
        // "/ctx/web/console/plugin/AI%20Designer%20Governance/list?appId=a1". If encoding fails,
        // the raw path is used without the query.
        String _url = request.getContextPath() + "/web/console/plugin/" + getName() + "/list";
        String url = _url;
        try {
            url = new URI(null, null, _url, request.getQueryString(), null).toString();
        } catch (URISyntaxException ex) {
            LogUtil.error(getClassName(), ex, "Failed to encode URI");
        }
        tabledata.put("url", url);
        // These field keys must match the keys renderListJsonData puts in each row, or the columns
        // show blank.
        tabledata.put("fields", "['appId', 'appName', 'userId', 'sessionId', 'createdAt']");

        Map<String, Object> dynamicAttributes = new HashMap<>();
        dynamicAttributes.put("rowsPerPage", "15");
        dynamicAttributes.put("width", "100%");
        dynamicAttributes.put("sort", "createdAt");
        dynamicAttributes.put("desc", "true");
        // The href is this same console page with its name already percent-encoded; each row link
        // adds its sessionId as a query parameter, which makes render switch to the detail view.
        dynamicAttributes.put("href", request.getContextPath() + "/web/console/plugin/AI%20Designer%20Governance");
        dynamicAttributes.put("hrefParam", "sessionId");
        dynamicAttributes.put("hrefQuery", "true");
        dynamicAttributes.put("hrefDialog", "false");
        // Search keys are the database column names (app_id, app_name) passed through as
        // searchParam to DbHelper, not the JSON field names.
        dynamicAttributes.put("searchItems", "app_id|App ID,app_name|App Name");
        dynamicAttributes.put("column1", "{\"key\": \"appId\", \"label\": \"App ID\", \"sortable\": true, \"width\": \"15%\"}");
        dynamicAttributes.put("column2", "{\"key\": \"appName\", \"label\": \"App Name\", \"sortable\": true, \"width\": \"25%\"}");
        dynamicAttributes.put("column3", "{\"key\": \"userId\", \"label\": \"User\", \"sortable\": true, \"width\": \"15%\"}");
        dynamicAttributes.put("column4", "{\"key\": \"sessionId\", \"label\": \"Session ID\", \"sortable\": true, \"width\": \"30%\"}");
        dynamicAttributes.put("column5", "{\"key\": \"createdAt\", \"label\": \"Created At\", \"sortable\": true, \"width\": \"15%\"}");
        tabledata.put("dynamicAttributes", dynamicAttributes);
        
        String tableHtml = UserviewUtil.renderJspAsString("console/page/jsontable.jsp", tabledata);
        
        JSONArray appIdsJson = DbHelper.findAllAppIds();
        // A LinkedHashSet drops duplicate IDs while keeping the order DbHelper returned them in.
        Set<String> appIds = new LinkedHashSet<>();
        for (int i = 0; i < appIdsJson.length(); i++) {
            appIds.add(appIdsJson.optString(i));
        }
        
        Map<String, Object> data = new HashMap<>();
        data.put("tableHtml", tableHtml);
        data.put("appIds", appIds);
        // The raw appId parameter is passed on so the template can mark the current filter choice.
        data.put("selectedAppId", request.getParameter("appId"));
        data.put("contextPath", request.getContextPath());
        
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), 
            "/resources/feature/AiDesignerGovernance/AiDesignerGovernance.ftl", null);
    }

    /**
     * Builds the page for one session: its audit entries table and the app and user of the
     * workflow that owns the session.
     */
    private String renderDetailView(HttpServletRequest request, String sessionId) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        
        Map<String, Object> tabledata = new HashMap<>();
        tabledata.put("divId", "governanceDetail");
        String _url = request.getContextPath() + "/web/console/plugin/" + getName() + "/detail";
        String url = _url;
        try {
            url = new URI(null, null, _url, request.getQueryString(), null).toString();
        } catch (URISyntaxException ex) {
            LogUtil.error(getClassName(), ex, "Failed to encode URI");
        }
        tabledata.put("url", url);
        // These keys must match the camelCase keys renderDetailJsonData writes for each entry.
        tabledata.put("fields", "['stageLabel', 'userQuery', 'llmModelClass', 'llmModelName', 'createdAt']");

        Map<String, Object> dynamicAttributes = new HashMap<>();
        dynamicAttributes.put("rowsPerPage", "20");
        dynamicAttributes.put("width", "100%");
        dynamicAttributes.put("sort", "createdAt");
        // Entries are shown oldest first, unlike the list view, which shows newest sessions first.
        dynamicAttributes.put("desc", "false");
        dynamicAttributes.put("column1", "{\"key\": \"stageLabel\", \"label\": \"Stage\", \"sortable\": true, \"width\": \"15%\"}");
        dynamicAttributes.put("column2", "{\"key\": \"userQuery\", \"label\": \"Query\", \"sortable\": false, \"width\": \"45%\"}");
        dynamicAttributes.put("column3", "{\"key\": \"llmModelClass\", \"label\": \"LLM Class\", \"sortable\": true, \"width\": \"15%\"}");
        dynamicAttributes.put("column4", "{\"key\": \"llmModelName\", \"label\": \"Model\", \"sortable\": true, \"width\": \"15%\"}");
        dynamicAttributes.put("column5", "{\"key\": \"createdAt\", \"label\": \"Time\", \"sortable\": true, \"width\": \"10%\"}");
        tabledata.put("dynamicAttributes", dynamicAttributes);
        
        String tableHtml = UserviewUtil.renderJspAsString("console/page/jsontable.jsp", tabledata);
        
        JSONObject workflow = DbHelper.findWorkflowBySessionId(sessionId);
        
        Map<String, Object> data = new HashMap<>();
        data.put("tableHtml", tableHtml);
        data.put("sessionId", sessionId);
        // optString with an empty default leaves a header field blank rather than failing when the
        // workflow JSON lacks that key.
        data.put("appId", workflow.optString("app_id", ""));
        data.put("appName", workflow.optString("app_name", ""));
        data.put("userId", workflow.optString("user_id", ""));
        data.put("contextPath", request.getContextPath());
        data.put("listUrl", request.getContextPath() + "/web/console/plugin/AI%20Designer%20Governance");
        
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(),
            "/resources/feature/AiDesignerGovernance/AiDesignerGovernanceDetail.ftl", null);
    }

    /**
     * Answers the list table's data requests with one page of sessions and the total count for
     * paging.
     */
    @ConsolePagePlugin.Path("/list")
    public void renderListJsonData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String callback = request.getParameter("callback");
        String sort = request.getParameter("sort");
        // Boolean.valueOf yields true only for "true" in any case, so any other value sorts
        // ascending; a missing parameter stays null and is passed on to DbHelper as is.
        Boolean desc = request.getParameter("desc") != null ? Boolean.valueOf(request.getParameter("desc")) : null;
        // Integer.valueOf throws NumberFormatException on a non-numeric start or rows value, and
        // this method does not catch it.
        Integer start = request.getParameter("start") != null ? Integer.valueOf(request.getParameter("start")) : null;
        Integer rows = request.getParameter("rows") != null ? Integer.valueOf(request.getParameter("rows")) : null;
        String filterAppId = request.getParameter("appId");

        String searchParam = request.getParameter("searchParam");
        String searchValue = request.getParameter("searchValue");

        JSONArray workflows = DbHelper.findAllWorkflows(sort, desc, start, rows, filterAppId, searchParam, searchValue);
        // The count uses the same filter and search as the query but no paging, so total is the
        // full match count the table pages over.
        Long total = DbHelper.countAllWorkflows(filterAppId, searchParam, searchValue);

        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < workflows.length(); i++) {
            JSONObject w = workflows.getJSONObject(i);
            String appId = w.optString("app_id", "");
            
            JSONObject data = new JSONObject();
            // The session ID doubles as the row id.
            data.put("id", w.optString("session_id"));
            data.put("appId", appId);
            data.put("appName", w.optString("app_name", ""));
            data.put("userId", w.optString("user_id", ""));
            data.put("sessionId", w.optString("session_id", ""));
            data.put("createdAt", w.optString("created_at", ""));
            
            // accumulate stores the first row as a plain object and turns "data" into an array
            // only from the second row on; with no rows the key is absent.
            jsonObject.accumulate("data", data);
        }
        // With org.json, a null start, sort or desc is not stored, so those keys are left out of
        // the reply.
        jsonObject.accumulate("total", total);
        jsonObject.accumulate("start", start);
        jsonObject.accumulate("sort", sort);
        jsonObject.accumulate("desc", desc);

        // When callback is given, the JSON goes out wrapped for that callback name.
        AppUtil.writeJson(response.getWriter(), jsonObject, callback);
    }

    @ConsolePagePlugin.Path("/detail")
    public void renderDetailJsonData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String callback = request.getParameter("callback");
        String sessionId = SecurityUtil.validateStringInput(request.getParameter("sessionId"));
        String sort = request.getParameter("sort");
        Boolean desc = request.getParameter("desc") != null ? Boolean.valueOf(request.getParameter("desc")) : null;
        Integer start = request.getParameter("start") != null ? Integer.valueOf(request.getParameter("start")) : null;
        Integer rows = request.getParameter("rows") != null ? Integer.valueOf(request.getParameter("rows")) : null;

        JSONArray entries = DbHelper.findAuditEntriesBySessionId(sessionId, sort, desc, start, rows);
        // The count is by session only, ignoring start and rows, so paging works over the
        // session's full history.
        Long total = DbHelper.countAuditEntriesBySessionId(sessionId);

        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            
            JSONObject data = new JSONObject();
            // Audit entry keys are camelCase here, unlike the snake_case keys of workflow rows,
            // and are copied under the same names.
            data.put("id", e.optString("id"));
            data.put("stageLabel", e.optString("stageLabel", ""));
            data.put("userQuery", e.optString("userQuery", ""));
            data.put("llmModelClass", e.optString("llmModelClass", ""));
            data.put("llmModelName", e.optString("llmModelName", ""));
            data.put("createdAt", e.optString("createdAt", ""));
            
            jsonObject.accumulate("data", data);
        }
        jsonObject.accumulate("total", total);
        jsonObject.accumulate("start", start);
        jsonObject.accumulate("sort", sort);
        jsonObject.accumulate("desc", desc);

        AppUtil.writeJson(response.getWriter(), jsonObject, callback);
    }

    @Override
    public String importAppConfigHtml() {
        return "";
    }

    /**
     * Scans the imported app zip for the entry that exportAppPostProcessing writes and logs its
     * text.
     */
    @Override
    public void importAppPostProcessing(AppDefinition appDef, byte[] zip) {
        // A null zip throws here, outside the try block, so it is not caught by the handler below.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry = null;
        try {
            // read zip
            while ((entry = in.getNextEntry()) != null) {
                // Directories and any entry whose name does not start with "testing.txt" are
                // skipped.
                if (entry.isDirectory() || !entry.getName().startsWith("testing.txt")) {
                    continue;
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    int length;
                    byte[] temp = new byte[1024];
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so only this entry's bytes are copied, 1024 at a time.
                    while ((length = in.read(temp, 0, temp.length)) != -1) {
                        out.write(temp, 0, length);
                    }
                    // Bytes are decoded as UTF-8, the same encoding export uses to write them.
                    String text = new String(out.toByteArray(), "UTF-8");
                    LogUtil.info(getClassName(), text);
                } finally {
                    out.flush();
                    out.close();
                }
                // only the first matching entry is read
                break;
            }
        } catch (Exception ve) {
            // Any read failure is logged and swallowed, so import of the app goes on.
            LogUtil.error(getClassName(), ve, "fail to read zip");
        } finally {
            try {
                // Closing in finally releases the stream on both success and failure; a failure
                // while closing is ignored.
                in.close();
            } catch (IOException ex) {
                // IGNORE
            }
        }
    }

    @Override
    public String exportAppConfigHtml() {
        return "";
    }

    @Override
    public void exportAppPostProcessing(AppDefinition appDef, ZipOutputStream zip) {
        try {
            zip.putNextEntry(new ZipEntry("testing.txt"));
            zip.write("this is a test string".getBytes("UTF-8"));
            zip.closeEntry();
        } catch (Exception e) {
            // A failure to write the entry is logged, not rethrown, so the rest of the export
            // still runs.
            LogUtil.error(getClassName(), e, "Fail to export system variables");
        }
    }
}
