package org.prinevik.ai.agent.lib;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class DatalistComposerAgentTool extends AgentToolAbstract {

    // ===================================================================
    // Constants & Knowledge Base
    // ===================================================================

    /** App schema (its forms with their tables and column names) for the current thread. */
    public static final ThreadLocal<JSONObject> APP_CONTEXT = new ThreadLocal<>();

    /** The joined columns available for a datalist whose binder is the
     *  Advanced form row binder and which has joins, as {@code <joinTable>.<field>}.
     *  Fields come from the binder's own joins plus the schema. Empty for any other datalist. */
    private static Set<String> joinedColumnNames(JSONObject dl) {
        Set<String> names = new LinkedHashSet<>();
        JSONObject binder = dl != null ? dl.optJSONObject("binder") : null;
        // Any binder other than the Advanced form row binder yields an empty set. A null join, or
        // one without tableName, looks up "" and adds nothing.
        if (binder == null
                || !"org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder".equals(binder.optString("className"))) {
            return names;
        }
        JSONObject props = binder.optJSONObject("properties");
        JSONArray joins = props != null ? props.optJSONArray("joins") : null;
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject join = joins.optJSONObject(i);
            String table = join != null ? join.optString("tableName", "") : "";
            for (String field : formFieldsOfTable(table)) {
                names.add(table + "." + field);
            }
        }
        return names;
    }

    /**
     * Field ids of the forms saved to a table, from the app schema, plus the standard columns of such a
     * form. Empty when the schema can't be read or no form uses the table.
     */
    private static Set<String> formFieldsOfTable(String tableName) {
        Set<String> fields = new LinkedHashSet<>();
        JSONObject ctx = APP_CONTEXT.get();
        JSONArray forms = ctx != null ? ctx.optJSONArray("forms") : null;
        // A null or empty table name yields an empty set. If several forms use the table, their
        // fields are merged, and the set drops duplicates.
        for (int f = 0; forms != null && tableName != null && !tableName.isEmpty() && f < forms.length(); f++) {
            JSONObject form = forms.optJSONObject(f);
            if (form == null || !tableName.equals(form.optString("tableName"))) {
                continue;
            }
            JSONArray names = form.optJSONArray("columnNames");
            for (int c = 0; names != null && c < names.length(); c++) {
                fields.add(names.optString(c));
            }
            // The standard columns are added only for a matching form. An unknown table therefore
            // still gives an empty set, which callers read as "schema unknown".
            fields.addAll(Arrays.asList("id", "dateCreated", "dateModified", "createdBy", "createdByName"));
        }
        return fields;
    }

    /** Table a form is saved to, from the app schema, so a join's {@code joinFieldId} can be resolved
     *  against the form's own fields; empty when the schema can't be read. */
    private static String tableOfForm(String formId) {
        JSONObject ctx = APP_CONTEXT.get();
        JSONArray forms = ctx != null ? ctx.optJSONArray("forms") : null;
        // The first form with a matching id decides. A null formId never matches and gives "".
        for (int f = 0; forms != null && f < forms.length(); f++) {
            JSONObject form = forms.optJSONObject(f);
            if (form != null && formId != null && formId.equals(form.optString("id"))) {
                return form.optString("tableName", "");
            }
        }
        return "";
    }

    /** Drops a leading {@code app_fd_} (any case) from a referenced table name. */
    private static String stripPhysicalTablePrefix(String name) {
        String trimmed = name == null ? "" : name.trim();
        // Only the prefix is matched case-insensitively, and the rest keeps its case, e.g.
        // "APP_FD_Supplier" becomes "Supplier".
        return trimmed.toLowerCase().startsWith("app_fd_") ? trimmed.substring("app_fd_".length()) : trimmed;
    }

    /**
     * Validates and normalises one join of the Advanced form row binder. {@code fieldId} becomes
     * {@code <table>.<field>} of the joined table; {@code joinFieldId} must be a plain field of the main
     * form or a {@code <table>.<field>} of a table joined before this one. Fields are checked against the
     * schema where it is known. Returns an error message, or {@code null} when the join is valid.
     */
    private String normaliseJoinKeys(JSONObject join, String table, String mainFormId, Set<String> joinedTables) {
        // fieldId is the joined table's own key column, written <table>.<field> (e.g. supplier.id).
        // A bare field is read as <table>.<field> too; a missing one defaults to <table>.id.
        String fieldId = join.optString("fieldId", "").trim();
        // Examples with table supplier: "" gives "supplier.id", "code" gives "supplier.code", and
        // "APP_FD_supplier.code" gives "supplier.code".
        if (fieldId.isEmpty()) {
            fieldId = table + ".id";
        } else if (!fieldId.contains(".")) {
            fieldId = table + "." + fieldId;
        } else {
            // Strip a leading app_fd_ so the table name is matched against the schema.
            fieldId = stripPhysicalTablePrefix(fieldId);
        }
        // fieldId always contains a dot here. Only the first dot splits it, so any later dots stay
        // in keyField.
        String keyTable = fieldId.substring(0, fieldId.indexOf('.'));
        String keyField = fieldId.substring(fieldId.indexOf('.') + 1);
        if (!keyTable.equals(table)) {
            return "fieldId '" + fieldId + "' must be a field of the joined table '" + table + "', written "
                    + table + ".<field>.";
        }
        Set<String> joinedFields = formFieldsOfTable(table);
        // An empty set means the schema does not know the table, so the field check is skipped
        // rather than failing.
        if (!joinedFields.isEmpty() && !joinedFields.contains(keyField)) {
            return "'" + keyField + "' is not a field of form table '" + table + "'. Its fields: "
                    + String.join(", ", joinedFields) + ".";
        }
        // The join is changed in place, and fieldId is written before joinFieldId is checked. A
        // join refused further down may therefore already carry its normalised fieldId.
        join.put("fieldId", fieldId);
        // joinFieldId is the key on the main form. Two shapes are accepted:
        //  • a plain field id of the main form;
        //  • <table>.<field> of a table joined before this one.
        String joinFieldId = join.optString("joinFieldId", "").trim();
        if (joinFieldId.isEmpty()) {
            return "Each join needs joinFieldId: the field of form '" + mainFormId + "' that holds the key of the "
                    + table + " record.";
        }
        // Normalise a physical table token (app_fd_…) to the table name. A reference to the main form's own
        // table (when that table is not also joined) is really a plain field of the main form.
        if (joinFieldId.contains(".")) {
            joinFieldId = stripPhysicalTablePrefix(joinFieldId);
            String mainTable = tableOfForm(mainFormId);
            // A main-table prefix is dropped only when that table is not also joined. With main
            // table orders, "app_fd_orders.supplier" becomes the plain field "supplier". If orders
            // is itself joined, the value stays "orders.supplier" and refers to that joined copy.
            if (!mainTable.isEmpty() && !joinedTables.contains(mainTable) && joinFieldId.startsWith(mainTable + ".")) {
                joinFieldId = joinFieldId.substring(mainTable.length() + 1);
            }
        }
        if (joinFieldId.contains(".")) {
            String fromTable = joinFieldId.substring(0, joinFieldId.indexOf('.'));
            Set<String> fromFields = formFieldsOfTable(fromTable);
            // The table must already be in joinedTables, whether or not the schema is known, so
            // callers pass only the tables of earlier joins. The field part is checked only when
            // the schema lists that table's fields.
            if (!joinedTables.contains(fromTable) || (!fromFields.isEmpty()
                    && !fromFields.contains(joinFieldId.substring(joinFieldId.indexOf('.') + 1)))) {
                return "joinFieldId '" + joinFieldId + "' must be a field of form '" + mainFormId
                        + "' (a plain field id) or of a table joined before this one (<table>.<field>).";
            }
        } else {
            // As with the joined table, an empty field set means the main form is unknown and the
            // check is skipped.
            Set<String> mainFields = getValidFormFieldIds(mainFormId);
            if (!mainFields.isEmpty() && !mainFields.contains(joinFieldId)) {
                return "'" + joinFieldId + "' is not a field of form '" + mainFormId + "'. Its fields: "
                        + String.join(", ", mainFields) + ".";
            }
        }
        // A null return means the join is valid and both keys in it are normalised.
        join.put("joinFieldId", joinFieldId);
        return null;
    }

    /**
     * Creates a per-row datalist link action (row_action) with its full property set; see
     * {@link #createLinkAction}.
     */
    static JSONObject createRowAction(JSONObject actionConfig) {
        return createLinkAction(actionConfig, true);
    }

    /** Creates a datalist toolbar link action with its full property set; see {@link #createLinkAction}. */
    static JSONObject createDatalistAction(JSONObject actionConfig) {
        return createLinkAction(actionConfig, false);
    }

    /**
     * Shared builder for a link action (row or toolbar), emitting the complete property set.
     * Any value already present in the nested properties or the config is reused.
     */
    static JSONObject createLinkAction(JSONObject actionConfig, boolean rowAction) {
        JSONObject nested = actionConfig.optJSONObject("properties");
        // The nested properties are copied through a string round trip, so the caller's object is
        // never changed, including when the exception below is thrown.
        JSONObject props = nested != null ? new JSONObject(nested.toString()) : new JSONObject();
        String className = actionConfig.optString("className", "").trim();
        if (className.isEmpty()) {
            className = "org.prinevik.apps.datalist.lib.HyperlinkDataListAction";
        }
        String label = firstNonEmpty(props, "label");
        if (label.isEmpty()) label = firstNonEmpty(actionConfig, "label");
        if (label.isEmpty()) label = "Action";
        // href may arrive at the top level or nested, under a few common shapes.
        String href = firstNonEmpty(props, "href", "url", "link");
        if (href.isEmpty()) href = firstNonEmpty(actionConfig, "href", "url", "link");
        props.remove("url");
        props.remove("link");
        // A Hyperlink action with no link (or just the "#" placeholder) leads nowhere, so it is refused.
        // This is enforced for the Hyperlink action only.
        if ("org.prinevik.apps.datalist.lib.HyperlinkDataListAction".equals(className)
                && (href.isEmpty() || "#".equals(href))) {
            throw new IllegalArgumentException("The '" + label + "' " + (rowAction ? "row" : "toolbar")
                    + " action needs a real link in href (for example the URL of the userview menu or form it "
                    + "should open). An empty or \"#\" link does nothing. No action was added.");
        }
        if (!href.isEmpty()) {
            props.put("href", href);
        }
        // Link style, defaulting by action kind.
        String css = firstNonEmpty(props, "link-css-display-type");
        if (css.isEmpty()) css = firstNonEmpty(actionConfig, "link-css-display-type", "cssClass");
        if (css.isEmpty()) css = rowAction ? "btn btn-sm btn-primary" : "btn btn-secondary";
        // Fill every property, with defaults where none was given.
        props.put("label", label);
        props.put("target", propOrConfig(props, actionConfig, "target", rowAction ? "_blank" : "_self"));
        props.put("link-css-display-type", css);
        props.put("confirmation", propOrConfig(props, actionConfig, "confirmation", ""));
        props.put("datalist_type", rowAction ? "row_action" : "action");
        if (rowAction) {
            props.put("hrefColumn", propOrConfig(props, actionConfig, "hrefColumn", "id"));
            props.put("hrefParam", propOrConfig(props, actionConfig, "hrefParam", "id"));
            // has() is used so that an explicit false in the nested properties is kept.
            if (!props.has("iconIncluded")) props.put("iconIncluded", actionConfig.optBoolean("iconIncluded", false));
            props.put("header_label", propOrConfig(props, actionConfig, "header_label", ""));
            if (!props.has("rules")) props.put("rules", new JSONArray());
        } else {
            // A toolbar action has no row, so hrefColumn/hrefParam are emitted only when supplied.
            for (String key : new String[] {"hrefColumn", "hrefParam"}) {
                String v = propOrConfig(props, actionConfig, key, "");
                if (!v.isEmpty()) {
                    props.put(key, v);
                }
            }
        }
        // Keep the given action id, else a default by action kind.
        String id = firstNonEmpty(actionConfig, "id");
        JSONObject action = new JSONObject();
        action.put("className", className);
        // The default ids are fixed, so adding several actions needs uniqueActionId to keep ids
        // distinct.
        action.put("id", id.isEmpty() ? (rowAction ? "rowAction_custom" : "action_custom") : id);
        action.put("properties", props);
        return action;
    }

    /** Prop value from {@code props}, falling back to the action config, else {@code fallback}. */
    private static String propOrConfig(JSONObject props, JSONObject config, String key, String fallback) {
        String value = firstNonEmpty(props, key);
        if (value.isEmpty()) value = firstNonEmpty(config, key);
        return value.isEmpty() ? fallback : value;
    }

    /** A datalist action id, unique among {@code actions} (suffixed with _2, _3... if already used). */
    private static String uniqueActionId(JSONArray actions, String id) {
        Set<String> used = new HashSet<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a != null) {
                used.add(a.optString("id"));
            }
        }
        String candidate = id;
        // The suffix is always added to the original id. With "a" and "a_2" already used, the
        // result is "a_3".
        for (int n = 2; used.contains(candidate); n++) {
            candidate = id + "_" + n;
        }
        return candidate;
    }

    /**
     * Creates a visibility rule for conditional column display.
     * Format: {"columnName": "status", "condition": "=", "value": "active", "action": "hide"}
     */
    private JSONObject createVisibilityRule(JSONObject rule) {
        // Missing keys become "", and action defaults to hide.
        JSONObject visibilityRule = new JSONObject();

        // Column Name - which column to check
        visibilityRule.put("columnName", rule.optString("columnName"));

        // Condition - comparison operator
        visibilityRule.put("condition", rule.optString("condition"));

        // Value - value to compare against
        visibilityRule.put("value", rule.optString("value"));

        // Action - what to do when condition is true (defaults to hide)
        visibilityRule.put("action", rule.optString("action", "hide"));

        return visibilityRule;
    }

    // ===================================================================
    // Formatter Creation
    // ===================================================================

    /**
     * Creates a document download link formatter.
     * Generates HTML anchor tag with download attribute.
     */
    private JSONObject createDocumentLinkFormatter() {
        JSONObject formatter = new JSONObject();
        formatter.put("className", "org.prinevik.plugin.enterprise.BeanShellFormatter");

        JSONObject props = new JSONObject();
        // A null or blank value renders as an empty cell rather than a link with no target.
        props.put("script", ComposerPluginPolicy.trustGeneratedScript("// Format document as download link\n"
                + "String raw = (value == null) ? \"\" : String.valueOf(value).trim();\n"
                + "if (raw.isEmpty()) return \"\";\n"
                + "return \"<a href='\" + raw + \"' download><i class='fas fa-download'></i> Download</a>\";"));
        formatter.put("properties", props);

        return formatter;
    }

    /**
     * Creates a custom formatter from configuration.
     */
    private JSONObject createCustomFormatter(JSONObject formatterConfig) {
        JSONObject formatter = new JSONObject();
        // Without a class name the BeanShell formatter is used, and a missing script becomes "".
        formatter.put("className", formatterConfig.optString("className", "org.prinevik.plugin.enterprise.BeanShellFormatter"));

        JSONObject props = new JSONObject();
        props.put("script", formatterConfig.optString("script", ""));
        formatter.put("properties", props);

        return formatter;
    }

    /**
     * Creates a custom filter from configuration.
     */
    private JSONObject createCustomFilter(JSONObject filterConfig) {
        // With empty datalistId and optionsFormId, the parameter name is derived from the filter
        // name. No form can be loaded, so a dropdown filter is accepted only when it brings its
        // own options or binder.
        return createCustomFilter(filterConfig, "", "");
    }

    /**
     * Maps a short filter type token to the filter-type plugin class.
     * Accepts the concise forms ("select", "text", "date", "fulltext") and their aliases;
     * anything else maps to the text field filter.
     */
    static String resolveFilterClassName(String type) {
        // Matching ignores case and surrounding spaces. Null and unknown tokens silently become a
        // text filter.
        switch (type == null ? "" : type.trim().toLowerCase()) {
            case "select":
            case "selectbox":
            case "dropdown":
                return "org.prinevik.plugin.enterprise.SelectBoxDataListFilterType";
            case "date":
            case "daterange":
                return "org.prinevik.plugin.enterprise.DateDataListFilterType";
            case "fulltext":
            case "full_text":
            case "search":
                return "org.prinevik.FullTextSearch";
            case "text":
            case "textfield":
            default:
                return "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType";
        }
    }

    /**
     * Normalises a filter's {@code options} into the {value,label} array a SelectBoxDataListFilterType
     * consumes. Accepts a JSON array of {value,label} objects or plain values, or a semicolon-separated
     * list ("value1;value2"); each plain entry may be {@code value|label} or {@code value:label}. A missing
     * label defaults to a humanised value.
     */
    static JSONArray parseFilterOptions(Object raw) {
        JSONArray out = new JSONArray();
        // JSON null counts as no options.
        if (raw == null || raw == JSONObject.NULL) {
            return out;
        }
        if (raw instanceof JSONArray) {
            JSONArray in = (JSONArray) raw;
            for (int i = 0; i < in.length(); i++) {
                Object entry = in.opt(i);
                if (entry instanceof JSONObject) {
                    JSONObject row = (JSONObject) entry;
                    String value = row.optString("value", "").trim();
                    // An object entry without a value is dropped. Plain entries such as strings or
                    // numbers go through the same value|label parsing as the list form.
                    if (value.isEmpty()) continue;
                    String label = row.optString("label", "").trim();
                    JSONObject option = new JSONObject();
                    option.put("value", value);
                    option.put("label", label.isEmpty() ? formatLabel(value) : label);
                    out.put(option);
                } else if (entry != null) {
                    addFilterOption(out, String.valueOf(entry));
                }
            }
            return out;
        }
        // A "value1;value2" list.
        for (String token : String.valueOf(raw).split(";")) {
            addFilterOption(out, token);
        }
        return out;
    }

    /** Adds one {@code value} or {@code value:label} / {@code value|label} entry. */
    private static void addFilterOption(JSONArray out, String token) {
        String entry = token == null ? "" : token.trim();
        if (entry.isEmpty()) return;
        String value = entry;
        String label = "";
        int sep = entry.indexOf('|');
        // '|' takes precedence over ':', and only the first separator splits. So "time|10:30"
        // gives value time with label "10:30", and "a:b:c" gives value a with label "b:c". A token
        // that starts with a separator is kept whole as the value.
        if (sep < 0) sep = entry.indexOf(':');
        if (sep > 0) {
            value = entry.substring(0, sep).trim();
            label = entry.substring(sep + 1).trim();
        }
        if (value.isEmpty()) return;
        JSONObject option = new JSONObject();
        option.put("value", value);
        option.put("label", label.isEmpty() ? formatLabel(value) : label);
        out.put(option);
    }

    /**
     * Builds a full filter from configuration. A dropdown filter must end up with an option source
     * (given options, or options copied from the field on {@code optionsFormId}), otherwise it is refused.
     */
    private JSONObject createCustomFilter(JSONObject filterConfig, String datalistId, String optionsFormId) {
        String fieldId = filterConfig.optString("fieldId", "");
        if (fieldId.isEmpty()) fieldId = filterConfig.optString("field", "");
        // An explicit empty name also falls back to the field id.
        String name = filterConfig.optString("name", fieldId);
        if (name.isEmpty()) name = fieldId;

        String id = filterConfig.optString("id", "");
        // With neither id nor field, the filter id stays "".
        if (id.isEmpty() && !fieldId.isEmpty()) {
            id = "filter_" + fieldId;
        }

        // Maps the short type token ("select"/"text"/"date"/"fulltext") to the filter-type class
        // when no explicit className is given.
        String className = filterConfig.optString("className", "");
        if (className.isEmpty()) {
            className = resolveFilterClassName(filterConfig.optString("type", ""));
        }

        JSONObject properties = filterConfig.optJSONObject("properties");

        // Without the full-text search plugin, fall back to a plain text filter over the columns
        // the search was meant to cover.
        if ("org.prinevik.FullTextSearch".equals(className) && !isPluginInstalled("org.prinevik.FullTextSearch")) {
            className = "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType";
            JSONObject textProps = new JSONObject();
            textProps.put("defaultValue", "");
            String searchColumns = properties != null ? properties.optString("columns", "") : "";
            if (!searchColumns.isEmpty()) {
                textProps.put("searchFields", searchColumns);
            }
            properties = textProps;
        }

        // Fills properties with the stock defaults for the filter type when none are supplied.
        if (properties == null) {
            properties = new JSONObject();
            if (className.contains("DateDataListFilterType")) {
                properties.put("dateStoreInUTC", "");
                properties.put("formatJava", "yyyy-MM-dd");
                properties.put("format", "mm/dd/yy");
                properties.put("yearRange", "c-10:c+10");
                properties.put("defaultValue", "");
                properties.put("enableTime", "");
            } else if (className.contains("SelectBoxDataListFilterType")) {
                properties.put("addEmptyOption", "true");
                properties.put("emptyLabel", "");
                properties.put("options", new JSONArray());
                JSONObject emptyBinder = new JSONObject();
                emptyBinder.put("className", "");
                emptyBinder.put("properties", new JSONObject());
                properties.put("optionsBinder", emptyBinder);
            }
        }

        // Options passed with the config replace the existing ones when any of them parse.
        if (className.contains("SelectBoxDataListFilterType") && filterConfig.has("options")) {
            JSONArray parsedOptions = parseFilterOptions(filterConfig.opt("options"));
            // An options value that parses to nothing leaves the existing options in place.
            if (parsedOptions.length() > 0) {
                properties.put("options", parsedOptions);
            }
        }

        // A dropdown filter with neither options nor an options binder would be empty. Copy the options
        // or binder of the same-named field on the options form ({@code optionsFormId}); nothing to copy -> refuse.
        if (className.contains("SelectBoxDataListFilterType") && !hasOptionSource(properties)) {
            JSONObject field = findFormField(loadFormJson(optionsFormId), name);
            if (field == null || !copyOptionSource(field, properties)) {
                throw new IllegalArgumentException("The '" + name + "' dropdown filter has no options, and "
                        + (field == null
                            ? "form '" + optionsFormId + "' has no field '" + name + "'"
                            : "field '" + name + "' on form '" + optionsFormId + "' has none")
                        + " to copy. Pass the choices as options (e.g. \"value1;value2\") or use a text filter. "
                        + "No filter was changed.");
            }
        }
        // This guarantees an options key even when only a binder supplies the choices.
        if (className.contains("SelectBoxDataListFilterType") && !properties.has("options")) {
            properties.put("options", new JSONArray());
        }

        // Default parameter name in the "d-<id>-fn_<name>" form.
        String paramName = filterConfig.optString("paramName", filterConfig.optString("filterParamName", ""));
        // The parameter takes the form d-<numeric id>-fn_<name>, where the numeric id comes from
        // the datalist id, or from the filter name when no datalist id is given.
        if (paramName.isEmpty() && !name.isEmpty()) {
            String numericId = getDatalistNumericId(datalistId.isEmpty() ? name : datalistId);
            paramName = "d-" + numericId + "-fn_" + name;
        }

        JSONObject filter = new JSONObject();
        filter.put("hidden", "");
        filter.put("name", name);
        filter.put("id", id);
        // The generated label is used only when the config has no label key.
        filter.put("label", filterConfig.optString("label", formatLabel(name)));

        JSONObject typeObj = new JSONObject();
        typeObj.put("className", className);
        typeObj.put("properties", properties);
        filter.put("type", typeObj);

        filter.put("datalist_type", "filter");

        filter.put("filterParamName", paramName);

        return filter;
    }

    /** Whether a select filter has a usable option source: a non-empty {@code options} array or an
     *  {@code optionsBinder} with a class name. */
    static boolean hasOptionSource(JSONObject properties) {
        // A binder whose class name is only blank counts as no source.
        JSONArray options = properties.optJSONArray("options");
        JSONObject binder = properties.optJSONObject("optionsBinder");
        return (options != null && options.length() > 0)
            || (binder != null && !binder.optString("className", "").trim().isEmpty());
    }

    /**
     * Copies an options source from a form field onto a filter's properties: a non-empty
     * {@code options} array and an options binder with a class name are each copied when present.
     * Returns true if a source was copied.
     */
    static boolean copyOptionSource(JSONObject fieldProperties, JSONObject filterProperties) {
        boolean copied = false;
        JSONArray options = fieldProperties.optJSONArray("options");
        if (options != null && options.length() > 0) {
            // Options and binder are copied by value, so the filter never shares objects with the
            // form definition.
            filterProperties.put("options", new JSONArray(options.toString()));
            copied = true;
        }
        JSONObject binder = fieldProperties.optJSONObject("optionsBinder");
        if (binder != null && !binder.optString("className", "").trim().isEmpty()) {
            filterProperties.put("optionsBinder", new JSONObject(binder.toString()));
            copied = true;
        }
        return copied;
    }

    /** Container elements, which carry ids but are not real fields. */
    private static final Set<String> FORM_CONTAINER_CLASSES = new HashSet<>(Arrays.asList(
            "org.prinevik.apps.form.model.Form",
            "org.prinevik.apps.form.model.Section",
            "org.prinevik.apps.form.model.Column",
            "org.prinevik.apps.form.lib.Panel"));

    /**
     * The {@code properties} object of the form field whose {@code id} equals {@code fieldId},
     * or null. Searches recursively through the {@code elements} array, or the one nested under
     * {@code properties} when the element has none.
     */
    static JSONObject findFormField(JSONObject element, String fieldId) {
        // A missing element or empty fieldId gives null, so a failed form load leads to "no field"
        // for the caller.
        if (element == null || fieldId == null || fieldId.isEmpty()) {
            return null;
        }
        JSONObject props = element.optJSONObject("properties");
        // Skip containers so only real fields are returned.
        String className = element.optString("className", "");
        // A container whose id matches is not returned, but its children are still searched.
        if (props != null && !FORM_CONTAINER_CLASSES.contains(className)
                && fieldId.equals(props.optString("id"))) {
            return props;
        }
        // Prefer the element array if present, else the one nested under properties.
        JSONArray children = element.optJSONArray("elements");
        if (children == null && props != null) {
            children = props.optJSONArray("elements");
        }
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject found = findFormField(children.optJSONObject(i), fieldId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Loads a form's parsed JSON by id, or {@code null}. Tries the {@code formJson} property first,
     * then the form definition of the app given by {@code appId}/{@code appVersion} (version 1 when
     * unset). Any failure is logged and gives {@code null}.
     */
    JSONObject loadFormJson(String formId) {
        if (formId == null || formId.isEmpty()) {
            return null;
        }
        try {
            // The formJson property is used only when its id matches. The top-level id is read
            // first, and properties.id is used only when there is none.
            String raw = getPropertyString("formJson");
            if (raw != null && !raw.isEmpty()) {
                JSONObject formJson = new JSONObject(raw);
                JSONObject props = formJson.optJSONObject("properties");
                String id = formJson.optString("id", props != null ? props.optString("id", "") : "");
                if (formId.equals(id)) {
                    return formJson;
                }
            }
            String appId = getPropertyString("appId");
            String appVersion = getPropertyString("appVersion");
            if (appId == null || appId.isEmpty()) {
                return null;
            }
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
            if (appDef == null) {
                return null;
            }
            FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDefinition formDef = formDefDao.loadById(formId, appDef);
            return (formDef == null || formDef.getJson() == null) ? null : new JSONObject(formDef.getJson());
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "Could not load form '" + formId + "': " + e.getMessage());
            return null;
        }
    }

    private static String binderFormId(JSONObject dl) {
        // This gives "" when the binder or its properties are missing. dl itself must not be null.
        JSONObject binder = dl.optJSONObject("binder");
        JSONObject props = binder != null ? binder.optJSONObject("properties") : null;
        return props != null ? props.optString("formDefId", "") : "";
    }

    // ===================================================================
    // Utility Methods
    // ===================================================================

    private JSONObject findColumn(JSONObject dl, String colName) {
        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null) {
            return null;
        }
        // Names are compared across all columns before any id is tried, so a column named X wins
        // over an earlier column whose id is X.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null && colName.equals(col.optString("name"))) {
                return col;
            }
        }
        // No column by that name: fall back to matching the column id.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null && colName.equals(col.optString("id"))) {
                return col;
            }
        }
        return null;
    }

    /**
     * Finds a column in a datalist by its human-readable label (case-insensitive).
     */
    private JSONObject findColumnByLabel(JSONObject dl, String label) {
        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null) {
            return null;
        }

        // Both sides are trimmed and lower-cased, so " Status " matches "status".
        String labelLower = label.toLowerCase().trim();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null) {
                String colLabel = col.optString("label", "").toLowerCase().trim();
                if (labelLower.equals(colLabel)) {
                    return col;
                }
            }
        }
        return null;
    }

    private void mergeInto(JSONObject dst, JSONObject src) {
        if (src == null) {
            return;
        }
        // The merge is shallow: values from src replace those in dst, and nested objects are
        // shared, not copied.
        for (String key : src.keySet()) {
            dst.put(key, src.get(key));
        }
    }
}
