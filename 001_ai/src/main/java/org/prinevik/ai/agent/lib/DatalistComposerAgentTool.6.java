package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool that composes Prinevik datalist JSON (columns, filters, row actions,
 * binders and joins) from the model's arguments.
 */
public class DatalistComposerAgentTool extends AgentToolAbstract {

    /**
     * Per-thread app context holding a "forms" array.
     * Format: {"forms":[{"id":"…","tableName":"…","columnNames":["…",…]},…]}
     */
    public static final ThreadLocal<JSONObject> APP_CONTEXT = new ThreadLocal<JSONObject>();

    /**
     * Returns the valid field IDs of a form. Sources, tried in order:
     *
     * <ol>
     *   <li><b>Precomputed field list</b> — the precomputedFormId / precomputedFieldIds properties.</li>
     *   <li><b>APP_CONTEXT</b> — the column names listed for the form.</li>
     *   <li><b>Form Builder JSON</b> — the formJson property.</li>
     *   <li><b>DB table columns</b> — the form table's column names.</li>
     * </ol>
     * Returns an empty set when no source is available.
     */
    private Set<String> getValidFormFieldIds(String formId) {
        // Any exception in a strategy ends the whole lookup with an empty set, and callers read
        // empty as "cannot validate", not as "no valid fields".
        try {
            // ── Strategy 1: pre-computed field list ───────────────────────────
            String preFormId    = getPropertyString("precomputedFormId");
            String preFieldIds  = getPropertyString("precomputedFieldIds");

            // Used only when the precomputed list targets this exact form; a list for another form
            // falls through to the next strategy.
            if (!preFieldIds.isEmpty() && formId.equals(preFormId)) {
                Set<String> ids = new LinkedHashSet<>();
                for (String f : preFieldIds.split(",")) {
                    String t = f.trim();
                    if (!t.isEmpty()) ids.add(t);
                }
                // System columns are added so they pass validation even when the precomputed list
                // omits them.
                ids.add("id"); ids.add("createdBy"); ids.add("createdByName");
                ids.add("dateCreated"); ids.add("dateModified");
                LogUtil.debug(getClass().getName(),
                    "getValidFormFieldIds: using precomputed fields — " + ids.size() +
                    " fields for formId=" + formId);
                return ids;
            }

            // ── Strategy 2: APP_CONTEXT ───────────────────────────────────────
            Set<String> ctxFields = getFieldIdsFromAppContext(formId);
            if (!ctxFields.isEmpty()) {
                LogUtil.debug(getClass().getName(),
                    "getValidFormFieldIds: using APP_CONTEXT — " + ctxFields.size() +
                    " fields for formId=" + formId);
                return ctxFields;
            }

            // ── Strategy 3: formJson property — Form Builder JSON ────────────
            Set<String> propFields = getFieldIdsFromFormJsonProperty(formId);
            if (!propFields.isEmpty()) {
                LogUtil.debug(getClass().getName(),
                    "getValidFormFieldIds: using formJson property — " + propFields.size() + " fields for formId=" + formId);
                return propFields;
            }

            // ── Strategy 4: DB schema query ──────────────────────────────────
            String appId      = getPropertyString("appId");
            String appVersion = getPropertyString("appVersion");

            if (appId == null || appId.isEmpty() || appVersion == null || appVersion.isEmpty()) {
                LogUtil.warn(getClass().getName(),
                    "Cannot validate form fields: appId or appVersion not provided");
                return Collections.emptySet();
            }

            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // A non-numeric appVersion throws NumberFormatException here, which is caught below
            // and yields an empty set.
            AppDefinition    appDef    = appDefDao.loadVersion(appId, Long.parseLong(appVersion));
            if (appDef == null) {
                LogUtil.warn(getClass().getName(), "Cannot validate form fields: AppDefinition not found for appId=" + appId);
                return Collections.emptySet();
            }

            FormDefinitionDao formDefDao  = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDefinition    formDef     = formDefDao.loadById(formId, appDef);
            if (formDef == null) {
                LogUtil.warn(getClass().getName(), "Cannot validate form fields: FormDefinition not found for formId=" + formId);
                return Collections.emptySet();
            }

            // Strip the c_ DB prefix so callers compare plain field IDs.
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
            Collection<String> dbCols = formDataDao.getFormDefinitionColumnNames(formDef.getTableName());

            Set<String> fieldIds = new HashSet<>();
            if (dbCols != null && !dbCols.isEmpty()) {
                for (String col : dbCols) {
                    // Handle both prefixed (c_field) and non-prefixed (field) column names
                    String fieldId = col.startsWith("c_") ? col.substring(2) : col;
                    fieldIds.add(fieldId);
                }
            }
            fieldIds.add("id");
            fieldIds.add("createdBy");
            fieldIds.add("createdByName");
            fieldIds.add("dateCreated");
            fieldIds.add("dateModified");
            // The five system IDs are always present, and unprefixed DB columns such as "id" or
            // "dateCreated" collapse into them. So a size above 5 means at least one user column
            // exists, e.g. c_title becomes "title" and the size is 6.
            if (fieldIds.size() > 5) {
                return fieldIds;
            }
            // Only the five system fields are known: without a user column list
            // validation is skipped rather than rejecting every field ID.
            LogUtil.warn(getClass().getName(),
                "Form " + formId + " has no user columns in DB — validation skipped");
            return Collections.emptySet();
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "Could not load form field IDs for validation: " + e.getMessage());
        }
        return Collections.emptySet();
    }

    /**
     * Reads field IDs for {@code formId} from {@link #APP_CONTEXT}.
     * Returns an empty set if APP_CONTEXT is not set or the form is not found.
     */
    private Set<String> getFieldIdsFromAppContext(String formId) {
        try {
            // The context is read only from the current thread, so it must be set on the thread
            // that runs the tool.
            JSONObject ctx = APP_CONTEXT.get();
            if (ctx == null) return Collections.emptySet();
            JSONArray forms = ctx.optJSONArray("forms");
            if (forms == null) return Collections.emptySet();
            for (int i = 0; i < forms.length(); i++) {
                JSONObject form = forms.optJSONObject(i);
                if (form != null && formId.equals(form.optString("id"))) {
                    JSONArray cols = form.optJSONArray("columnNames");
                    // An empty column list returns empty so the formJson and DB strategies still
                    // get a chance.
                    if (cols == null || cols.isEmpty()) return Collections.emptySet();
                    Set<String> ids = new HashSet<>();
                    for (int j = 0; j < cols.length(); j++) {
                        // Names are taken verbatim, with no c_ stripping. A non-string entry
                        // throws, and the catch returns an empty set.
                        ids.add(cols.getString(j));
                    }
                    ids.add("id"); ids.add("createdBy"); ids.add("createdByName");
                    ids.add("dateCreated"); ids.add("dateModified");
                    return ids;
                }
            }
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "getFieldIdsFromAppContext failed: " + e.getMessage());
        }
        return Collections.emptySet();
    }

    /**
     * Parses the {@code formJson} property set on this tool instance as a Form
     * Builder definition and extracts all field IDs from the element tree.
     * Returns an empty set if no formJson is present or if the formId in the
     * JSON does not match the requested formId.
     */
    private Set<String> getFieldIdsFromFormJsonProperty(String formId) {
        try {
            String raw = getPropertyString("formJson");
            if (raw == null || raw.isEmpty()) return Collections.emptySet();

            JSONObject formJson = new JSONObject(raw);
            // The form id is read from the top level first, then from properties.id.
            String fid = formJson.optString("id", "");
            if (fid.isEmpty()) {
                JSONObject props = formJson.optJSONObject("properties");
                if (props != null) fid = props.optString("id", "");
            }
            if (!formId.equals(fid)) {
                // The formJson is for a different form — skip
                return Collections.emptySet();
            }

            Set<String> fieldIds = new LinkedHashSet<String>();
            walkFormElements(formJson, fieldIds);
            // System fields are added only when the walk found real fields, so an empty result
            // still tells the caller this source gave nothing.
            if (!fieldIds.isEmpty()) {
                fieldIds.add("id");
                fieldIds.add("createdBy");
                fieldIds.add("createdByName");
                fieldIds.add("dateCreated");
                fieldIds.add("dateModified");
                LogUtil.debug(getClass().getName(),
                    "getFieldIdsFromFormJsonProperty: found " + fieldIds.size()
                    + " fields for formId=" + formId + " | " + fieldIds);
            } else {
                LogUtil.warn(getClass().getName(),
                    "getFieldIdsFromFormJsonProperty: no fields extracted from formJson for formId=" + formId);
            }
            return fieldIds;
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "getFieldIdsFromFormJsonProperty failed: " + e.getMessage());
            return Collections.emptySet();
        }
    }

    /** Container element classes (Form, Section, Column, Panel) whose ids are not form fields. */
    private static final Set<String> FORM_CONTAINER_CLASSES = new HashSet<String>(
        Arrays.asList(
            "org.prinevik.apps.form.model.Form",
            "org.prinevik.apps.form.model.Section",
            "org.prinevik.apps.form.model.Column",
            "org.prinevik.apps.form.lib.Panel"
        )
    );

    /** Recursively walks a Prinevik element tree and adds every non-container
     *  element's {@code id} property to {@code fieldIds}.
     */
    private void walkFormElements(JSONObject element, Set<String> fieldIds) {
        String className = element.optString("className", "");
        JSONObject props = element.optJSONObject("properties");

        // Collect the field ID if this is a real form field (not a container)
        if (!className.isEmpty() && !FORM_CONTAINER_CLASSES.contains(className) && props != null) {
            String fieldId = props.optString("id", "");
            if (!fieldId.isEmpty()) fieldIds.add(fieldId);
        }

        // Recurse into children, stored either in "elements" or in
        // "properties.elements"; the top-level list wins when present.
        JSONArray children = element.optJSONArray("elements");
        // When both lists exist, properties.elements is ignored.
        if (children == null && props != null) {
            children = props.optJSONArray("elements");
        }
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                if (child != null) walkFormElements(child, fieldIds);
            }
        }
    }

    /**
     * Columns rejected by the last {@link #analyzeFormFields} call on this
     * thread (read back by {@link #lastDroppedColumns()}).
     */
    private static final ThreadLocal<List<String>> DROPPED_COLUMNS = ThreadLocal.withInitial(ArrayList::new);

    private List<String> analyzeFormFields(String formId, JSONArray keyColumns) {
        List<String> fields = new LinkedList<String>();
        // The per-thread list is reused and cleared on every call, so it only ever reflects the
        // most recent call on this thread.
        List<String> dropped = DROPPED_COLUMNS.get();
        dropped.clear();

        if (keyColumns != null && !keyColumns.isEmpty()) {
            // Start from the form's real fields.
            Set<String> validIds = new HashSet<String>(getValidFormFieldIds(formId));
            // Decided before join columns are added, so columns from a binder join alone never
            // switch validation on; only a known form schema does.
            boolean canValidate = !validIds.isEmpty();

            // Columns that come from a binder join are accepted as well.
            validIds.addAll(joinedColumnNames(retrieveDatalist()));

            if (!canValidate) {
                // The form schema is not reachable: use the requested columns
                // unvalidated instead of falling back to the defaults.
                LogUtil.warn(getClass().getName(),
                    "Cannot validate form fields for '" + formId + "' — no schema available. "
                    + "Using the " + keyColumns.length()
                    + " requested column(s) unvalidated rather than falling back to defaults.");
                for (int i = 0; i < keyColumns.length(); i++) {
                    String col = keyColumns.optString(i, "").trim();
                    if (!col.isEmpty()) fields.add(col);
                }
            } else {
                // Drop any column the form does not contain; the survivors are
                // used verbatim.
                for (int i = 0; i < keyColumns.length(); i++) {
                    String col = keyColumns.optString(i, "").trim();
                    if (col.isEmpty()) continue;
                    if (!validIds.contains(col)) {
                        LogUtil.warn(getClass().getName(),
                            "Column '" + col + "' not found in form '" + formId + "' — skipped.");
                        dropped.add(col);
                        continue;
                    }
                    fields.add(col);
                }
            }
        }

        // DEFAULT only when the caller supplied no columns at all — not when they
        // supplied only invalid ones.
        if (fields.isEmpty() && dropped.isEmpty()) {
            fields.add("id");
            fields.add("dateCreated");
        }

        // De-duplicate while preserving order.
        return new ArrayList<String>(new LinkedHashSet<String>(fields));
    }

    /** Columns that were requested but rejected by the last {@link #analyzeFormFields} call. */
    private List<String> lastDroppedColumns() {
        // Returns a copy so the caller's list survives the next analyzeFormFields call, which
        // clears the shared one.
        return new ArrayList<String>(DROPPED_COLUMNS.get());
    }

    /** Builds the error text returned to the model when the requested columns are invalid. */
    private String invalidColumnsMessage(String formId, List<String> invalid) {
        // The field list comes from a fresh lookup and covers only the form's own fields, not
        // joined columns. Its order follows the set that lookup returns.
        return "No column was added: " + String.join(", ", invalid)
            + " " + (invalid.size() == 1 ? "is not a field" : "are not fields")
            + " of form '" + formId + "'. Its fields are: "
            + String.join(", ", getValidFormFieldIds(formId))
            + ". Tell the user which requested columns do not exist rather than substituting others.";
    }

    /**
     * Reads the {@code columnTypes} argument as a JSON map of {@code fieldId →
     * type} hints. Accepts either a JSON object or a JSON-encoded string.
     * Returns {@code null} when absent or unparseable.
     */
    static JSONObject parseColumnTypeHints(JSONObject args) {
        JSONObject columnTypes = args.optJSONObject("columnTypes");
        if (columnTypes == null) {
            String raw = args.optString("columnTypes", "").trim();
            if (!raw.isEmpty()) {
                // Malformed JSON is ignored and null is returned, so the name heuristics decide
                // instead.
                try { columnTypes = new JSONObject(raw); } catch (Exception ignored) {}
            }
        }
        return columnTypes;
    }

    /**
     * Applies a date or options formatter to a column. An explicit
     * {@code columnTypes} hint ("date" or "select") takes precedence; without a
     * hint the column name heuristics decide.
     */
    static void applySmartFormatter(JSONObject column, String columnName, String formId,
            JSONObject columnTypeHints) {
        // Hints are looked up by exact column name. An unrecognised non-empty hint such as "text"
        // turns off both heuristics, so no formatter is applied.
        String typeHint = columnTypeHints != null ? columnTypeHints.optString(columnName, "") : "";
        if ("date".equalsIgnoreCase(typeHint) || (typeHint.isEmpty() && isDateField(columnName))) {
            applyDateFormatter(column, "", "MMM dd, yyyy");
        } else if ("select".equalsIgnoreCase(typeHint)
                || (typeHint.isEmpty() && isSelectBoxField(formId, columnName))) {
            addOptionsFormatter(column, formId, columnName);
        }
    }

    /**
     * Builds a column node with a generated label and empty action and format.
     *
     * @param columnName dataListColumn {@code name} value
     * @param index 0-based position (for generating column id)
     */
    private JSONObject createSmartColumn(String columnName, int index) {
        JSONObject column = new JSONObject();
        column.put("name", columnName);
        // Example: index 2 gives "column_2".
        column.put("id", "column_" + index);
        column.put("label", formatLabel(columnName));
        column.put("datalist_type", "column");
        column.put("sortable", "false");
        column.put("filterable", "true");
        column.put("hidden", "false");
        column.put("renderHtml", "");
        column.put("include_export", "");
        column.put("width", "");
        column.put("style", "");
        column.put("alignment", "");
        column.put("headerAlignment", "");

        // Empty action
        JSONObject emptyAction = new JSONObject();
        emptyAction.put("className", "");
        emptyAction.put("properties", new JSONObject());
        column.put("action", emptyAction);

        // Empty format
        JSONObject emptyFormat = new JSONObject();
        emptyFormat.put("className", "");
        emptyFormat.put("properties", new JSONObject());
        column.put("format", emptyFormat);

        return column;
    }

    /* ====================================================================
     * JSON hygiene helpers
     * ==================================================================== */

    /**
     * Tolerant accessor for array arguments. Accepts a JSON array, a
     * JSON-encoded array string, or a comma-separated list.
     */
    private JSONArray parseArrayArg(JSONObject args, String key) {
        JSONArray arr = args.optJSONArray(key);
        if (arr != null) {
            return arr;
        }
        String raw = args.optString(key, "").trim();
        if (raw.isEmpty()) {
            return null;
        }
        try {
            // A string starting with "[" must be valid JSON. If it fails to parse, null is
            // returned and it is not split on commas.
            if (raw.startsWith("[")) {
                return new JSONArray(raw);
            }
            // Plain comma-separated list, e.g. "a, b, c"
            JSONArray result = new JSONArray();
            // Example: "a, b,,c" gives ["a","b","c"]; blank parts are dropped.
            for (String part : raw.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.put(trimmed);
                }
            }
            return result;
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(),
                    "Could not parse array arg '" + key + "': " + raw);
            return null;
        }
    }

    /**
     * Adds the OptionsValueFormatter with a FormOptionsBinder whose emptyLabel
     * is derived from the field name, e.g. "-- Select Status --".
     */
    private static void addOptionsFormatter(JSONObject column, String formId, String fieldName) {
        JSONObject format = new JSONObject();
        format.put("className", "org.prinevik.plugin.enterprise.OptionsValueFormatter");

        JSONObject properties = new JSONObject();

        JSONObject optionsBinder = new JSONObject();
        optionsBinder.put("className", "org.prinevik.apps.form.lib.FormOptionsBinder");
        JSONObject binderProps = new JSONObject();
        binderProps.put("formDefId", formId);
        binderProps.put("labelColumn", getLabelColumnForField(fieldName));
        binderProps.put("idColumn", "id");
        binderProps.put("addEmptyOption", "true");
        // Example: "status_id" gives "-- Select Status Id --".
        binderProps.put("emptyLabel", "-- Select " + formatLabel(fieldName) + " --");
        optionsBinder.put("properties", binderProps);
        properties.put("optionsBinder", optionsBinder);

        properties.put("options", new JSONArray());
        format.put("properties", properties);

        column.put("format", format);
    }

    /* ====================================================================
     * Shared skeleton builders
     * ==================================================================== */

    /**
     * Creates the default filter array for datalist.
     * Includes: search filter (always) + Creation Date Range (if dateCreated column exists)
     */
    private JSONArray createDefaultFilters(List<String> columns, String datalistId) {
        JSONArray filters = new JSONArray();

        // Always add the search filter
        filters.put(createFullTextSearchFilter("", datalistId, columns));

        // Add Creation Date Range filter if dateCreated column exists
        if (columns.contains("dateCreated")) {
            filters.put(createDateRangeFilter(datalistId));
        }

        return filters;
    }

    /**
     * Creates a search filter for the datalist over the given columns: the Full
     * Text Search plugin when installed, otherwise a text field filter.
     */
    private JSONObject createFullTextSearchFilter(String formId, String datalistId, List<String> columns) {

        JSONObject filter = new JSONObject();
        filter.put("hidden", "");
        filter.put("name", "id");
        filter.put("id", "filter_0");
        filter.put("label", "Search");

        JSONObject type = new JSONObject();
        JSONObject properties = new JSONObject();

        // The two filter types take the same semicolon list under different property names:
        // "columns" for full text search and "searchFields" for the text field filter.
        if (isPluginInstalled("org.prinevik.FullTextSearch")) {
            type.put("className", "org.prinevik.FullTextSearch");
            properties.put("useCustomQuery", "");
            properties.put("searchCondition", "OR");
            properties.put("columns", buildSearchColumns(columns));
        } else {
            type.put("className", "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType");
            properties.put("defaultValue", "");
            properties.put("searchFields", buildSearchColumns(columns));
        }
        type.put("properties", properties);
        filter.put("type", type);

        filter.put("datalist_type", "filter");
        // Generate filterParamName using hash of datalist ID
        String numericId = getDatalistNumericId(datalistId);
        // Example: a numeric ID n gives "d-n-fn_id", matching the filter name "id".
        filter.put("filterParamName", "d-" + numericId + "-fn_id");

        return filter;
    }

    /**
     * Builds semicolon-separated search columns from key columns.
     * Skips columns whose names contain "date" or "created".
     */
    private String buildSearchColumns(List<String> columns) {
        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            // Skip date-like columns
            if (col.toLowerCase().contains("date") || col.toLowerCase().contains("created")) {
                continue;
            }
            if (sb.length() > 0) sb.append(";");
            sb.append(col);
        }
        // If all columns were filtered out, default to 'id'
        if (sb.length() == 0) sb.append("id");
        return sb.toString();
    }

    /**
     * Checks if a plugin is installed via the PluginManager.
     */
    boolean isPluginInstalled(String className) {
        try {
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            return pluginManager.getPlugin(className) != null;
        } catch (Exception e) {
            // Any lookup failure counts as not installed, which selects the text field filter.
            LogUtil.debug(getClass().getName(), "Plugin lookup failed for " + className + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Generates a consistent numeric ID from the datalist ID's hashCode.
     */
    private String getDatalistNumericId(String datalistId) {
        // String.hashCode is deterministic, so the same datalist ID always yields the same
        // filterParamName across rebuilds.
        return String.valueOf(Math.abs(datalistId.hashCode()) % 10000000);
    }

    /**
     * Creates a date range filter for creation date using DateDataListFilterType.
     */
    private JSONObject createDateRangeFilter(String datalistId) {
        JSONObject filter = new JSONObject();
        filter.put("hidden", "");
        filter.put("name", "dateCreated");
        filter.put("id", "filter_creation");
        filter.put("label", "Created Date");

        JSONObject type = new JSONObject();
        type.put("className", "org.prinevik.plugin.enterprise.DateDataListFilterType");
        JSONObject properties = new JSONObject();
        properties.put("dateStoreInUTC", "");
        properties.put("formatJava", "yyyy-MM-dd");
        properties.put("yearRange", "c-10:c+10");
        properties.put("defaultValue", "");
        properties.put("format", "mm/dd/yy");
        properties.put("enableTime", "");
        type.put("properties", properties);
        filter.put("type", type);

        filter.put("datalist_type", "filter");
        String numericId = getDatalistNumericId(datalistId);
        filter.put("filterParamName", "d-" + numericId + "-fn_dateCreated");

        return filter;
    }

    /**
     * Creates the default edit row action.
     */
    private JSONArray createDefaultRowActions() {
        JSONArray actions = new JSONArray();

        // Edit action
        JSONObject editAction = new JSONObject();
        editAction.put("className", "org.prinevik.apps.datalist.lib.HyperlinkDataListAction");
        editAction.put("id", "rowAction_edit");

        JSONObject editProps = new JSONObject();
        editProps.put("hrefColumn", "id");
        editProps.put("hrefParam", "id");
        editProps.put("rules", new JSONArray());
        editProps.put("label", "<i class=\"fas fa-pen-to-square\"></i>  ");  // icon followed by two spaces
        editProps.put("href", "new_case?embed=true");
        editProps.put("confirmation", "");
        editProps.put("link-css-display-type", "btn btn-sm btn-primary");
        editProps.put("datalist_type", "row_action");
        editProps.put("iconIncluded", true);
        editProps.put("target", "popup");
        editProps.put("header_label", "");

        editAction.put("properties", editProps);
        actions.put(editAction);

        return actions;
    }

    /* ====================================================================
     * Label helpers
     * ==================================================================== */

    /**
     * Converts a snake_case column name to a human-readable label.
     * Example: "file_number" -> "File Number"
     */
    static String formatLabel(String fieldName) {
        // The rest of each part is lowercased and empty parts are skipped. Example: "dateCreated"
        // gives "Datecreated", and "a__b" gives "A B".
        String[] parts = fieldName.split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (result.length() > 0) result.append(" ");
                result.append(Character.toUpperCase(part.charAt(0)));
                result.append(part.substring(1).toLowerCase());
            }
        }
        return result.toString();
    }

    /**
     * Generates a URL-safe datalist ID from the name.
     * Example: "Case Tracking List" -> "case_tracking_list"
     */
    private String generateDatalistId(String name) {
        // Every non-alphanumeric character becomes its own underscore without collapsing. Example:
        // "Orders (Open)" gives "orders__open_".
        return name.toLowerCase()
                   .replaceAll("[^a-z0-9]", "_")
                   .replaceAll(" ", "_");
    }

    /* ====================================================================
     * Field-type detection
     * ==================================================================== */

    /**
     * Detects if a field is a select box using a naming heuristic
     * (status, type, category, priority).
     */
    private static boolean isSelectBoxField(String formId, String fieldName) {
        // Case-insensitive substring match, so names like "ticketType" or "order_status" count as
        // select boxes.
        return fieldName.toLowerCase().contains("status")
               || fieldName.toLowerCase().contains("type")
               || fieldName.toLowerCase().contains("category")
               || fieldName.toLowerCase().contains("priority");
    }

    /**
     * Checks if a field is a date field based on naming patterns.
     */
    private static boolean isDateField(String fieldName) {
        String lower = fieldName.toLowerCase();
        // Substring rules: "created_at" and "approved_on" count as dates, and "dob" only on an
        // exact match.
        return lower.contains("date")
               || lower.equals("dob")
               || lower.contains("_at")
               || lower.contains("_on");
    }

    /**
     * Determines the labelColumn for an options binder: the matching "_name"
     * column for status_id, priority_id and category_id, otherwise the field itself.
     */
    private static String getLabelColumnForField(String fieldName) {
        String lower = fieldName.toLowerCase();

        // Only these exact names map to a "_name" column; "order_status_id" falls through and
        // labels with itself.
        switch (lower) {
            case "status_id":
            case "priority_id":
            case "category_id":
                return fieldName.replace("_id", "_name"); // e.g., status_id → status_name
        }

        return fieldName;
    }

    /* ====================================================================
     * Joins
     * ==================================================================== */

    /**
     * Turns a form binder into an {@code AdvancedFormRowDataListBinder}.
     *
     * <p>An existing {@code properties} block is copied and kept; only missing
     * keys are filled in, and {@code formDefId} is set from {@code formId}
     * when empty.
     */
    static JSONObject toAdvancedFormBinder(JSONObject binder, String formId) {
        JSONObject existing = binder != null ? binder.optJSONObject("properties") : null;
        // The existing block is re-parsed from its string form, so later puts never modify the
        // caller's binder.
        JSONObject props = existing != null ? new JSONObject(existing.toString()) : new JSONObject();

        // A non-empty formDefId already in the binder wins over formId, and a null formId leaves
        // it unset.
        if (props.optString("formDefId", "").isEmpty() && formId != null) {
            props.put("formDefId", formId);
        }
        // Missing string properties default to "", missing list properties to [].
        for (String key : new String[]{"customSelectionValue", "extraCondition", "groupBy", "cacheRowCount"}) {
            // has() keeps any existing value, whatever its type; only absent keys get defaults.
            if (!props.has(key)) props.put(key, "");
        }
        for (String key : new String[]{"aggregateField", "functionColumns", "filters", "joins"}) {
            if (!props.has(key)) props.put(key, new JSONArray());
        }

        JSONObject upgraded = new JSONObject();
        upgraded.put("className", "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder");
        upgraded.put("properties", props);
        return upgraded;
    }

    /**
     * Table names of the app's forms, pulled from {@link #APP_CONTEXT}.
     */
    private static Set<String> formTableNames() {
        // Insertion order follows the forms array, and duplicate table names appear once.
        Set<String> tables = new LinkedHashSet<String>();
        JSONObject ctx = APP_CONTEXT.get();
        JSONArray forms = ctx != null ? ctx.optJSONArray("forms") : null;
        if (forms == null) return tables;
        for (int i = 0; i < forms.length(); i++) {
            JSONObject form = forms.optJSONObject(i);
            String table = form != null ? form.optString("tableName", "").trim() : "";
            if (!table.isEmpty()) tables.add(table);
        }
        return tables;
    }

    /**
     * Copies a join configuration, leaving out null values and blank strings.
     */
    private JSONObject createTableJoin(JSONObject joinConfig) {
        JSONObject join = new JSONObject();
        if (joinConfig == null) {
            return join;
        }
        for (String key : joinConfig.keySet()) {
            Object value = joinConfig.opt(key);
            // JSONObject.NULL is checked separately because optJSON returns it for explicit JSON
            // nulls.
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            // Whitespace-only strings are dropped too, while non-string values such as numbers or
            // arrays are kept.
            if (value instanceof String && ((String) value).trim().isEmpty()) {
                continue;
            }
            join.put(key, value);
        }
        return join;
    }

}
