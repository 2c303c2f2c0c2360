/*
 * Provides an admin-only monitor console page that lists stored AI designer query records, plus
 * hooks that run during app import and export. render builds an encoded URL to this plugin's
 * "/list" path and configures jsontable.jsp with five columns and a default sort of newest first.
 * It then places the rendered table HTML in ConsolePage.ftl. renderListJsonData answers "/list":
 * it reads one page of records and a total count from DbHelper and maps each record to the column
 * keys the table expects. On export a fixed entry "testing.txt" is added to the app zip, and on
 * import the first such entry is read back and its text logged.
 */
package org.prinevik.ai;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.utils.DbHelper;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.AppImportExportAwarePlugin;
import org.prinevik.apps.app.model.ConsolePagePluginAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.service.UserviewUtil;
import org.prinevik.commons.util.LogUtil;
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

    @Override
    public String getVersion() {
		return "8.2.0";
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
        return "<i class=\"fas fa-envelope\"></i>";
    }

    @Override
    public int getOrder() {
        return 350;
    }

    @Override
    public ConsolePagePlugin.Location getLocation() {
        // The page appears under the MONITOR location, while the central config page sits under
        // SETTINGS.
        return Location.MONITOR;
    }

    @Override
    public boolean isAuthorized() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
    	return wum.isCurrentUserInRole(WorkflowUserManager.ROLE_ADMIN);
    }

    @Override
    public String render(HttpServletRequest request, HttpServletResponse response) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        Map<String, Object> tabledata = new HashMap();
        tabledata.put("divId", "sampleList");
        String queryString = "";
        // The current query string is appended to the list URL, so parameters on the page request
        // also reach the "/list" call.
        if (request.getQueryString() != null) {
            queryString = "?" + request.getQueryString();
        }
        URI uri = null;
        try {
            // The multi-argument URI constructor percent-encodes the path, so the spaces in
            // getName() become %20. For example, "/web/console/plugin/AI Designer Governance/list"
            // becomes ".../AI%20Designer%20Governance/list".
            uri = new URI(null, null, request.getContextPath() + "/web/console/plugin/" + getName() + "/list", null);
        } catch (URISyntaxException ex) {
            LogUtil.error(getClassName(), ex, "Failed to encode getName() as URI path segment");
        }

        tabledata.put("url", uri.toString() + queryString);
        // These field names match the keys that renderListJsonData puts into each row.
        tabledata.put("fields", "[\'llmModelClass\', \'app_id\', \'llmModelName\', \'query\', \'createdAt\']");
        Map dynamicAttributes = new HashMap();
        // The table shows 15 rows per page, with a default sort on createdAt in descending order.
        dynamicAttributes.put("rowsPerPage", "15");
        dynamicAttributes.put("width", "100%");
        dynamicAttributes.put("sort", "createdAt");
        dynamicAttributes.put("desc", "true");
        // The five column widths add up to 100%: 10 + 7 + 7 + 66 + 10.
        dynamicAttributes.put("column1", "{\"key\": \"app_id\", \"label\": \"App ID\", \"sortable\": true, \"width\": \"10%\"}");
        dynamicAttributes.put("column2", "{\"key\": \"llmModelClass\", \"label\": \"LLM Class\", \"sortable\": true, \"width\": \"7%\"}");
        dynamicAttributes.put("column3", "{\"key\": \"llmModelName\", \"label\": \"Model Name\", \"sortable\": true, \"width\": \"7%\"}");
        dynamicAttributes.put("column4", "{\"key\": \"query\", \"label\": \"Query\", \"sortable\": true, \"width\": \"66%\"}");
        dynamicAttributes.put("column5", "{\"key\": \"createdAt\", \"label\": \"Created At\", \"sortable\": true, \"width\": \"10%\"}");

        tabledata.put("dynamicAttributes", dynamicAttributes);
        // The JSP is rendered to a string so it can be passed into the FreeMarker template as the
        // "tableHtml" value.
        String tableHtml = UserviewUtil.renderJspAsString("console/page/jsontable.jsp", tabledata);
        Map data = new HashMap();
        data.put("tableHtml", tableHtml);
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), "/templates/ConsolePage.ftl", null);
    }

    @ConsolePagePlugin.Path("/list")
    public void renderListJsonData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String callback = request.getParameter("callback");
        String sort = request.getParameter("sort");
        // Absent desc, start or rows parameters stay null. A non-numeric start or rows makes
        // Integer.valueOf throw NumberFormatException.
        Boolean desc = request.getParameter("desc") != null ? Boolean.valueOf(request.getParameter("desc")) : null;
        Integer start = request.getParameter("start") != null ? Integer.valueOf(request.getParameter("start")) : null;
        Integer rows = request.getParameter("rows") != null ? Integer.valueOf(request.getParameter("rows")) : null;

        JSONArray workflowDocuments = DbHelper.findAllWorkflows(sort, desc, start, rows);
        // The total is the length of a second query with the same sort and no paging. For example,
        // rows=15 gives up to 15 documents on the page, while total counts every record.
        Integer total = DbHelper.findAllWorkflows(sort, desc, null, null).length();

        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < workflowDocuments.length(); i++) {
            JSONObject workflowDocument = workflowDocuments.getJSONObject(i);
            JSONObject data = new JSONObject();
            data.put("id", workflowDocument.optString("id"));
            // A record without app_id gets an empty string, so every row carries an app_id key for
            // its column.
            if (workflowDocument.has("app_id")) {
                data.put("app_id", workflowDocument.optString("app_id"));
            } else {
                data.put("app_id", "");
            }
            data.put("llmModelClass", workflowDocument.optString("llmModelClass"));
            data.put("llmModelName", workflowDocument.optString("llmModelName"));
            data.put("query", workflowDocument.optString("query"));
            // The stored field created_at is exposed as createdAt, the key the table column and
            // the default sort use.
            data.put("createdAt", workflowDocument.optString("created_at"));
            // With accumulate, the first row is stored as a single object under "data" and later
            // rows turn it into an array. With no records, "data" is absent.
            jsonObject.accumulate("data", data);
        }
        jsonObject.accumulate("total", total);
        jsonObject.accumulate("start", start);
        jsonObject.accumulate("sort", sort);
        jsonObject.accumulate("desc", desc);

        // When a callback parameter is given, writeJson receives it along with the JSON.
        AppUtil.writeJson(response.getWriter(), jsonObject, callback);
    }

    @Override
    public String importAppConfigHtml() {
        return "AppImportExportAwarePlugin is injected";
    }

    @Override
    public void importAppPostProcessing(final AppDefinition appDef, final byte[] zip){
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); 
        ZipEntry entry = null;
        try {
            while ((entry = in.getNextEntry()) != null) {
                // Only non-directory entries whose name starts with "testing.txt" are read.
                if (!entry.isDirectory() && entry.getName().startsWith("testing.txt")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        byte[] temp = new byte[1024];
                        int length;
                        // The entry is copied in 1024-byte chunks. On a ZipInputStream, read
                        // returns -1 at the end of the current entry, not the end of the whole
                        // zip.
                        while ((length = in.read(temp, 0, 1024)) != -1)
                            out.write(temp, 0, length);
                        
                        // The bytes are decoded as UTF-8 and written to the info log.
                        String text = new String(out.toByteArray(), "UTF-8");
                        LogUtil.info(getClassName(), text);
                    } finally {
                        out.flush();
                        out.close();
                    }
                    // only the first matching entry is read
                    break;
                }
            }
        } catch (Exception e) {
            // Errors while reading the zip are logged and not rethrown, so the app import carries
            // on.
            LogUtil.error(getClassName(), e, "fail to read zip");
        } finally {
            try {
                // A failure to close the stream is ignored.
                in.close();
            } catch (IOException ex) {}
        }
    }

    @Override
    public String exportAppConfigHtml() {
        return "AppImportExportAwarePlugin is injected";
    }

    @Override
    public void exportAppPostProcessing(final AppDefinition appDef, final ZipOutputStream zip){
        try {
            // A single entry with fixed UTF-8 text is added to the exported app zip.
            // importAppPostProcessing looks for this name. Errors are logged and do not stop the
            // export.
            zip.putNextEntry(new ZipEntry("testing.txt"));
            zip.write("this is a test string".getBytes("UTF-8"));
            zip.closeEntry();
        } catch(Exception e){
            LogUtil.error(getClassName(), e, "Fail to export system variables");
        }
    }
}
