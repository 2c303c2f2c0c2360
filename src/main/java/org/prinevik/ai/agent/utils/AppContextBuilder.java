/*
 * Builds a JSON inventory of one app version from beans in the application context. build loads
 * the app definition, makes it the current one, and then fills "forms", "datalists", "userviews"
 * and "processes" through separate helpers. Each helper catches its own exceptions and returns an
 * array that may be empty, so one failing section does not fail the whole result. With column
 * detail, each form also gets its table's column names and the option sources of its fields, found
 * by walking the form JSON recursively. isUsable and describe read a built result, where an
 * "error" key marks a failed build.
 */
package org.prinevik.ai.agent.utils;

import java.util.Collection;

import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only inventory of an app — its forms (optionally with table and column
 * names and field options), userviews, processes and lists.
 */
public class AppContextBuilder {

    /** Option values collected per field. */
    static final int MAX_OPTION_VALUES = 25;

    /**
     * No instances; every member is static.
     */
    private AppContextBuilder() {
    }

    /**
     * Build the app-context object for a specific app and version.
     *
     * @param appId app id
     * @param appVersion app version; defaults to "1" when empty
     * @param includeColumnDetail also collect each form's table and column names
     * @return the app-context model, or a JSONObject with an {@code "error"} key
     */
    public static JSONObject build(String appId, String appVersion, boolean includeColumnDetail) {
        JSONObject result = new JSONObject();

        // A null or empty appId returns an object holding only "error", which isUsable reports as
        // unusable.
        if (appId == null || appId.isEmpty()) {
            return result.put("error", "No appId available in this session.");
        }

        try {
            AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // Load the requested version and publish it as the current app
            // definition before querying forms, datalists and userviews.
            String version = (appVersion == null || appVersion.isEmpty()) ? "1" : appVersion;
            // A non-numeric version such as "v2" makes Long.parseLong throw NumberFormatException,
            // which the outer catch turns into an error object.
            AppDefinition appDef = appDefinitionDao.loadVersion(appId, Long.parseLong(version));
            if (appDef == null) {
                return result.put("error", "No app definition found for " + appId + " v" + version);
            }
            AppUtil.setCurrentAppDefinition(appDef);
            result.put("appId", appDef.getAppId());
            // The version is stored as a string, not a number.
            result.put("appVersion", appDef.getVersion().toString());
            result.put("appName", appDef.getName());

            result.put("forms", buildForms(appDef, includeColumnDetail));
            result.put("datalists", buildDatalists(appDef));
            result.put("userviews", buildUserviews(appDef));
            // Processes are looked up by the resolved version string, so an empty appVersion
            // queries version "1".
            result.put("processes", buildProcesses(appId, version));

            return result;
        } catch (Exception e) {
            LogUtil.error(AppContextBuilder.class.getName(), e, "Error building app context for " + appId + " v" + appVersion);
            // The catch returns a fresh object, so keys already put on result are discarded and an
            // error result never carries partial sections.
            return new JSONObject().put("error", "Error building app context: " + e.getMessage());
        }
    }

    /** Build forms; with column detail, also tableName, column names and field options. */
    private static JSONArray buildForms(AppDefinition appDef, boolean includeColumnDetail) {
        JSONArray forms = new JSONArray();
        try {
            FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            Collection<FormDefinition> formDefs = formDefDao.getFormDefinitionList(null, appDef, null, null, null, null);
            if (formDefs == null) {
                return forms;
            }

            // The form data DAO is looked up only when column detail is requested; otherwise it
            // stays null and is never used.
            FormDataDao formDataDao = includeColumnDetail
                    ? (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao") : null;

            for (FormDefinition fd : formDefs) {
                JSONObject info = new JSONObject();
                info.put("id", fd.getId());
                info.put("name", fd.getName());
                if (includeColumnDetail) {
                    String table = fd.getTableName();
                    info.put("tableName", table);
                    info.put("columnNames", columnNames(formDataDao, table));
                    JSONObject options = fieldOptions(fd.getJson());
                    // The "fieldOptions" key is left out entirely when a form has no
                    // option-carrying fields.
                    if (options.length() > 0) {
                        info.put("fieldOptions", options);
                    }
                }
                forms.put(info);
            }
        } catch (Exception e) {
            LogUtil.debug(AppContextBuilder.class.getName(), "Could not load forms: " + e.getMessage());
        }
        return forms;
    }

    /** The column names of the form's table, 'c_' prefix stripped. */
    private static JSONArray columnNames(FormDataDao formDataDao, String tableName) {
        JSONArray columns = new JSONArray();
        // A missing DAO or a blank table name gives an empty array instead of a query.
        if (formDataDao == null || tableName == null || tableName.trim().isEmpty()) {
            return columns;
        }
        try {
            Collection<String> cols = formDataDao.getFormDefinitionColumnNames(tableName);
            if (cols == null) {
                return columns;
            }
            for (String col : cols) {
                if (col == null || col.isEmpty()) {
                    continue;
                }
                // Strips the storage prefix, for example "c_status" becomes "status", while a
                // column such as "id" is kept unchanged.
                columns.put(col.startsWith("c_") ? col.substring(2) : col);
            }
        } catch (RuntimeException e) {
            LogUtil.debug(AppContextBuilder.class.getName(), "No column metadata for table " + tableName + ": " + e.getMessage());
        }
        return columns;
    }

    /**
     * Each option-carrying field's option source, keyed by field id: the
     * static option values (with their labels when they differ), or the
     * source form for a {@code FormOptionsBinder}.
     *
     * @param formJson form JSON
     * @return fieldId to an option-source descriptor; empty when there are none
     */
    static JSONObject fieldOptions(String formJson) {
        JSONObject result = new JSONObject();
        // Null or blank form JSON yields an empty object, so callers can test length() without a
        // null check.
        if (formJson == null || formJson.trim().isEmpty()) {
            return result;
        }
        try {
            // Malformed JSON fails in the JSONObject constructor before any walking, leaving the
            // result empty.
            collectFieldOptions(new JSONObject(formJson), result);
        } catch (Exception e) {
            LogUtil.debug(AppContextBuilder.class.getName(), "Could not read field options: " + e.getMessage());
        }
        return result;
    }

    private static void collectFieldOptions(JSONObject node, JSONObject result) {
        JSONObject props = node.optJSONObject("properties");
        String id = props == null ? "" : props.optString("id", "");
        // The root Form node is not recorded even when it has an id, and nodes without an id are
        // skipped too, but both still have their children walked below.
        if (!id.isEmpty() && !"org.prinevik.apps.form.model.Form".equals(node.optString("className"))) {
            JSONArray options = props.optJSONArray("options");
            JSONObject binder = props.optJSONObject("optionsBinder");
            String binderClass = binder == null ? "" : binder.optString("className", "");

            // A FormOptionsBinder takes precedence over static options: when it has no formDefId,
            // nothing is recorded for the field and its static options are ignored.
            if (binderClass.endsWith(".FormOptionsBinder")) {
                // A form source is recorded as a reference to that form.
                JSONObject bp = binder.optJSONObject("properties");
                if (bp != null && !bp.optString("formDefId", "").isEmpty()) {
                    result.put(id, new JSONObject()
                            .put("formDefId", bp.optString("formDefId"))
                            .put("idColumn", bp.optString("idColumn", "").isEmpty() ? "id" : bp.optString("idColumn"))
                            .put("labelColumn", bp.optString("labelColumn", "")));
                }
            } else if (options != null && options.length() > 0) {
                JSONArray values = new JSONArray();
                // The loop stops once MAX_OPTION_VALUES entries are collected; non-object entries
                // are skipped without counting.
                for (int i = 0; i < options.length() && values.length() < MAX_OPTION_VALUES; i++) {
                    JSONObject option = options.optJSONObject(i);
                    if (option != null) {
                        // The value as-is, followed by its label (HTML stripped)
                        // when the label differs from the value.
                        String value = option.optString("value", "");
                        // For example, value "A" with label "<b>Approved</b>" becomes "A
                        // (Approved)", while label "a" matches case-insensitively and gives just
                        // "A".
                        String label = option.optString("label", "").replaceAll("<[^>]*>", "").trim();
                        values.put(label.isEmpty() || label.equalsIgnoreCase(value)
                                ? value : value + " (" + label + ")");
                    }
                }
                // The overflow count uses the raw option count, so 30 options give 25 values plus
                // "… 5 more", even if some entries were not objects.
                if (options.length() > MAX_OPTION_VALUES) {
                    values.put("… " + (options.length() - MAX_OPTION_VALUES) + " more");
                }
                // A later field with the same id overwrites an earlier entry.
                result.put(id, values);
            }
        }
        // Children under "elements" are walked depth-first, so fields nested in sections and
        // columns are reached from the root form.
        JSONArray elements = node.optJSONArray("elements");
        if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                JSONObject child = elements.optJSONObject(i);
                if (child != null) {
                    collectFieldOptions(child, result);
                }
            }
        }
    }

    /**
     * Lists each datalist as id and name; a lookup failure is logged at debug level and leaves the
     * array empty or partly filled.
     */
    private static JSONArray buildDatalists(AppDefinition appDef) {
        JSONArray datalists = new JSONArray();
        try {
            DatalistDefinitionDao dlDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            Collection<DatalistDefinition> dlDefs = dlDao.getDatalistDefinitionList(null, appDef, null, null, null, null);
            if (dlDefs != null) {
                for (DatalistDefinition dl : dlDefs) {
                    datalists.put(new JSONObject().put("id", dl.getId()).put("name", dl.getName()));
                }
            }
        } catch (Exception e) {
            LogUtil.debug(AppContextBuilder.class.getName(), "Could not load datalists: " + e.getMessage());
        }
        return datalists;
    }

    /**
     * Lists each userview as id and name, with the same failure handling as the datalists.
     */
    private static JSONArray buildUserviews(AppDefinition appDef) {
        JSONArray userviews = new JSONArray();
        try {
            UserviewDefinitionDao uvDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            Collection<UserviewDefinition> uvDefs = uvDao.getUserviewDefinitionList(null, appDef, null, null, null, null);
            if (uvDefs != null) {
                for (UserviewDefinition uv : uvDefs) {
                    userviews.put(new JSONObject().put("id", uv.getId()).put("name", uv.getName()));
                }
            }
        } catch (Exception e) {
            LogUtil.debug(AppContextBuilder.class.getName(), "Could not load userviews: " + e.getMessage());
        }
        return userviews;
    }

    /**
     * Lists the workflow processes for the app and version with id, name and version.
     */
    private static JSONArray buildProcesses(String appId, String appVersion) {
        JSONArray processes = new JSONArray();
        try {
            WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
            Collection<WorkflowProcess> procs = workflowManager.getProcessList(appId, appVersion);
            if (procs != null) {
                for (WorkflowProcess p : procs) {
                    processes.put(new JSONObject().put("id", p.getId()).put("name", p.getName()).put("version", p.getVersion()));
                }
            }
        } catch (Exception e) {
            LogUtil.debug(AppContextBuilder.class.getName(), "Could not load processes: " + e.getMessage());
        }
        return processes;
    }

    /**
     * True when a context is usable: it exists, it did not fail, and it
     * lists forms.
     *
     * @param context built context
     * @return whether the context is usable
     */
    public static boolean isUsable(JSONObject context) {
        // Only the presence of "forms" is checked, so a context with an empty forms array still
        // counts as usable.
        return context != null && !context.has("error") && context.has("forms");
    }

    /**
     * One-line summary, for logs.
     *
     * @param context built context
     * @return e.g. "12 forms, 3 datalists, 2 userviews, 1 processes"
     */
    public static String describe(JSONObject context) {
        if (context == null) {
            return "no context";
        }
        if (context.has("error")) {
            return context.optString("error");
        }
        // Without a forms array the summary is "empty". Otherwise the other sections are counted
        // through lengthOf, so a missing section shows as 0, for example "12 forms, 0 datalists, 2
        // userviews, 1 processes".
        return context.optJSONArray("forms") == null
                ? "empty"
                : context.optJSONArray("forms").length() + " forms, "
                        + lengthOf(context, "datalists") + " datalists, "
                        + lengthOf(context, "userviews") + " userviews, "
                        + lengthOf(context, "processes") + " processes";
    }

    /**
     * A missing key or a non-array value counts as zero.
     */
    private static int lengthOf(JSONObject context, String key) {
        JSONArray arr = context.optJSONArray(key);
        return arr == null ? 0 : arr.length();
    }
}
