package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each tool edits the active datalist JSON in place and persists it. Input problems return an
 * error result with nothing saved. Unexpected exceptions are logged and rethrown as
 * AgentException.
 */
public class DatalistComposerAgentTool extends AgentToolAbstract {

    /** Sets an OptionsValueFormatter backed by the given options binder on the named column. */
    private String applyOptionsBinderFormatter(JSONObject args, String binderClassName, JSONObject binderProps)
            throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) {
            return createErrorResult("columnName is required.");
        }

        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) {
                return createErrorResult("Column not found: " + columnName);
            }

            JSONObject optionsBinder = new JSONObject();
            optionsBinder.put("className", binderClassName);
            optionsBinder.put("properties", binderProps);

            JSONObject props = new JSONObject();
            props.put("optionsBinder", optionsBinder);
            // An empty static options list leaves the binder as the source of option values.
            props.put("options", new JSONArray());

            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.plugin.enterprise.OptionsValueFormatter");
            formatter.put("properties", props);

            // Any existing formatter on the column is replaced outright, not merged.
            column.put("format", formatter);
            // renderHtml is reset to an empty string whenever this formatter is applied.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);

            return createSuccessResult("Options binder formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying options binder formatter");
            throw new AgentException("Error applying options binder formatter: " + e.getMessage());
        }
    }

    private String addFormatterJdbcBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.plugin.enterprise.JdbcOptionsBinder",
                parseBinderProperties(args));
    }

    private String addFormatterDatabaseWizardBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.plugin.enterprise.DatabaseWizardOptionsBinder",
                parseBinderProperties(args));
    }

    private String addFormatterFormBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.apps.form.lib.FormOptionsBinder",
                parseBinderProperties(args));
    }

    /** Format column with an org hierarchy options binder; the binder class comes from the arguments */
    private String addFormatterOrgHierarchyBinder(JSONObject args) throws AgentException {
        // No default class: an absent binderClassName is written as an empty className in the
        // formatter.
        String binderClassName = args.optString("binderClassName", "");
        return applyOptionsBinderFormatter(args, binderClassName, parseBinderProperties(args));
    }

    /** Format column with UserOptionsBinder */
    private String addFormatterUserBinder(JSONObject args) throws AgentException {
        return applyOptionsBinderFormatter(args, "org.prinevik.plugin.enterprise.UserOptionsBinder",
                parseBinderProperties(args));
    }

    // =========================================================================
    // configure_table_joins: set the binder's "joins" property for cross-table queries
    // =========================================================================
    private String configureTableJoins(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        // joinConfig may arrive as an array or as JSON text. Text that does not parse counts as no
        // joins.
        JSONArray joinConfig = parseArrayArg(args, "joinConfig");
        if (joinConfig == null) {
            String raw = args.optString("joinConfig", "").trim();
            if (!raw.isEmpty()) {
                try {
                    joinConfig = new JSONArray(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> none */ }
            }
        }

        try {
            // The join table must be an existing form's table. All targets are validated
            // before mutating/persisting so a bad join is never half-applied.
            Set<String> formTables = formTableNames();
            // Join keys are resolved against the binder's own form first. The formId argument is
            // used only when the binder names no form.
            String mainFormId = binderFormId(currentDatalist);
            if (mainFormId.isEmpty()) {
                mainFormId = formId; // binder has no form yet -> fall back to the given form
            }

            Set<String> joinedTables = new HashSet<>();
            JSONArray joins = new JSONArray();
            if (joinConfig != null) {
                for (int i = 0; i < joinConfig.length(); i++) {
                    JSONObject join = joinConfig.optJSONObject(i);
                    if (join == null) {
                        continue;
                    }
                    JSONObject tableJoin = createTableJoin(join);
                    // Normalise prefixed table names, but reject tables that are not forms.
                    String requested = tableJoin.optString("tableName", "").trim();
                    // Names are compared against form tables only after the physical-table prefix
                    // is stripped, and the stripped name is what gets saved.
                    String table = stripPhysicalTablePrefix(requested);
                    // When formTableNames() returns nothing, only the empty-name check applies, so
                    // any non-empty table name is accepted.
                    if (table.isEmpty() || (!formTables.isEmpty() && !formTables.contains(table))) {
                        return createErrorResult("Cannot join '" + requested + "': it is not the table of any form in "
                                + "this app" + (formTables.isEmpty() ? "" : " (form tables: " + String.join(", ", formTables) + ")")
                                + ". No join was configured.");
                    }
                    tableJoin.put("tableName", table);
                    // joinedTables holds only the tables of earlier joins in this call. A table is
                    // added after its keys pass, so a join can refer to tables joined before it
                    // but not after it.
                    String problem = normaliseJoinKeys(tableJoin, table, mainFormId, joinedTables);
                    if (problem != null) {
                        return createErrorResult(problem + " No join was configured.");
                    }
                    joinedTables.add(table);
                    joins.put(tableJoin);
                }
            }

            JSONObject binder = currentDatalist.optJSONObject("binder");
            String binderClass = (binder != null) ? binder.optString("className", "") : "";

            // Joins are applied by AdvancedFormRowDataListBinder. A FormRowDataListBinder is
            // switched to it only when joins are given.
            boolean switched = false;
            // Four outcomes: no binder means one is always created, even with zero joins, and
            // switched stays false. A FormRowDataListBinder is converted only when at least one
            // join is given. An Advanced binder is kept. Any other binder passes through only when
            // joins is empty, and then receives an empty "joins" property.
            if (binderClass.isEmpty() || (joins.length() > 0
                    && "org.prinevik.apps.datalist.lib.FormRowDataListBinder".equals(binderClass))) {
                // No binder yet, or a form binder that needs the switch for its joins.
                switched = !binderClass.isEmpty();
                binder = toAdvancedFormBinder(binder, formId);
            } else if (joins.length() > 0
                    && !"org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder".equals(binderClass)) {
                // any other binder cannot run joins and must not be silently replaced.
                return createErrorResult("This list reads its rows through " + binderClass
                        + ", which cannot join tables; joins need a form binder. No join was configured.");
            }

            // binder is non-null here. An empty binderClass was replaced above, and a non-empty
            // one could only come from an existing binder object.
            JSONObject binderProps = binder.optJSONObject("properties");
            if (binderProps == null) {
                binderProps = new JSONObject();
            }
            // The whole "joins" array is replaced, not appended to. A missing or unparsable
            // joinConfig therefore leaves an empty array and clears any earlier joins.
            binderProps.put("joins", joins);
            binder.put("properties", binderProps);

            currentDatalist.put("binder", binder);
            persistDatalist(currentDatalist);

            return createSuccessResult(switched
                    ? "Table joins configured. The list's binder was switched from "
                      + "FormRowDataListBinder to AdvancedFormRowDataListBinder, the binder that applies joins."
                    : "Table joins configured successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring table joins");
            throw new AgentException("Error configuring table joins: " + e.getMessage());
        }
    }

    // =========================================================================
    // add_datalist_actions: append row actions and datalist actions
    // =========================================================================
    private String addDatalistActions(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        JSONObject actionConfig = args.optJSONObject("actionConfig");
        if (actionConfig == null) {
            // A bare JSON array is taken as the rowActions list; anything that cannot be
            // read as an object is refused below instead of reporting success.
            JSONArray rowActionList = parseArrayArg(args, "actionConfig");
            String raw = args.optString("actionConfig", "").trim();
            if (rowActionList != null && raw.startsWith("[")) {
                actionConfig = new JSONObject().put("rowActions", rowActionList);
            } else if (!raw.isEmpty()) {
                try {
                    actionConfig = new JSONObject(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> null, refused below */ }
            }
        }
        if (actionConfig == null) {
            return createErrorResult("actionConfig must be a JSON object: "
                    + "{\"rowActions\":[...],\"datalistActions\":[...]}. No action was added.");
        }

        try {
            JSONArray actions = currentDatalist.optJSONArray("actions");
            if (actions == null) {
                actions = new JSONArray();
            }
            JSONArray rowActions = currentDatalist.optJSONArray("rowActions");
            if (rowActions == null) {
                rowActions = new JSONArray();
            }

            if (actionConfig != null) {
                // Build every new action before touching the lists: one unsupported type
                // refuses the whole call with nothing added.
                List<JSONObject> newRowActions = new ArrayList<>();
                List<JSONObject> newActions = new ArrayList<>();
                try {
                    JSONArray rowActionConfig = actionConfig.optJSONArray("rowActions");
                    if (rowActionConfig != null) {
                        for (int i = 0; i < rowActionConfig.length(); i++) {
                            // getJSONObject throws for a non-object entry. That is not an
                            // IllegalArgumentException, so it reaches the outer catch and surfaces
                            // as an AgentException rather than an error result.
                            newRowActions.add(createRowAction(rowActionConfig.getJSONObject(i)));
                        }
                    }
                    JSONArray datalistActionConfig = actionConfig.optJSONArray("datalistActions");
                    if (datalistActionConfig != null) {
                        for (int i = 0; i < datalistActionConfig.length(); i++) {
                            newActions.add(createDatalistAction(datalistActionConfig.getJSONObject(i)));
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // the specific reason is returned to the caller instead of being swallowed.
                    return createErrorResult(e.getMessage());
                }
                // An id that collides with an existing action is made unique; the existing
                // action keeps its id.
                for (JSONObject a : newRowActions) {
                    // rowActions grows as each new action is appended. Two new actions asking for
                    // the same id therefore also end up with distinct ids.
                    a.put("id", uniqueActionId(rowActions, a.optString("id")));
                    rowActions.put(a);
                }
                for (JSONObject a : newActions) {
                    a.put("id", uniqueActionId(actions, a.optString("id")));
                    actions.put(a);
                }
            }

            // Both keys are written back even if they were absent, so the saved datalist always
            // has "actions" and "rowActions".
            currentDatalist.put("actions", actions);
            currentDatalist.put("rowActions", rowActions);
            persistDatalist(currentDatalist);

            return createSuccessResult("Actions added successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error adding actions");
            throw new AgentException("Error adding actions: " + e.getMessage());
        }
    }

    // =========================================================================
    // configure_column_visibility: hide or show columns by name
    // =========================================================================
    private String configureColumnVisibility(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        JSONArray visibilityRules = parseArrayArg(args, "visibilityRules");
        if (visibilityRules == null) {
            String raw = args.optString("visibilityRules", "").trim();
            if (!raw.isEmpty()) {
                try {
                    visibilityRules = new JSONArray(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> none */ }
            }
        }

        try {
            JSONArray columns = currentDatalist.optJSONArray("columns");
            if (columns != null && visibilityRules != null) {
                for (int i = 0; i < visibilityRules.length(); i++) {
                    JSONObject rule = visibilityRules.optJSONObject(i);
                    if (rule == null) {
                        continue;
                    }
                    String targetColumn = rule.optString("columnName");
                    // Any action other than "hide", including a misspelled one, makes the column
                    // visible.
                    String action = rule.optString("action", "hide");
                    for (int j = 0; j < columns.length(); j++) {
                        // getJSONObject throws for a non-object column entry, which becomes an
                        // AgentException.
                        JSONObject col = columns.getJSONObject(j);
                        // All columns with this name are updated. A rule naming no existing column
                        // is skipped without an error.
                        if (col.optString("name").equals(targetColumn)) {
                            // hidden is stored as the strings "true"/"false", not as JSON
                            // booleans.
                            col.put("hidden", "hide".equals(action) ? "true" : "false");
                        }
                    }
                }
                currentDatalist.put("columns", columns);
            }

            // Persisted and reported as success even when no rule matched or no rules were given.
            persistDatalist(currentDatalist);
            return createSuccessResult("Column visibility configured successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring visibility");
            throw new AgentException("Error configuring visibility: " + e.getMessage());
        }
    }

    // =========================================================================
    // configure_datalist_template: set the datalist template plugin and its layout
    // properties
    // =========================================================================
    private String configureDatalistTemplate(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found.");
        }

        String templateType = args.optString("templateType", "table");
        JSONObject templateConfig = args.optJSONObject("templateConfig");
        // templateConfig may arrive as an object or as JSON text. Unparsable text leaves it null,
        // and every property then takes its default.
        if (templateConfig == null) {
            String raw = args.optString("templateConfig", "").trim();
            if (!raw.isEmpty()) {
                try {
                    templateConfig = new JSONObject(raw);
                } catch (Exception ignored) {
                    /* invalid JSON -> omitted */ }
            }
        }

        try {
            // A fresh template object replaces the old one, so properties from a previously
            // configured template are dropped.
            JSONObject template = new JSONObject();
            JSONObject properties = new JSONObject();

            // The table types clear the template className (the classic grid); every other
            // type names a template plugin together with its layout properties.
            switch (templateType.toLowerCase()) {
                case "table":
                case "table_classic":
                case "classic":
                case "default":
                    template.put("className", "");
                    break;
                case "card_simple":
                case "card simple":
                case "simple_card":
                case "cards":
                    template.put("className", "org.prinevik.apps.datalist.lib.SimpleCardTemplate");
                    // Keys missing from templateConfig are stored as empty strings, never omitted.
                    properties.put("image", templateConfig != null ? templateConfig.optString("image", "") : "");
                    properties.put("inlineLabel", templateConfig != null ? templateConfig.optString("inlineLabel", "") : "");
                    properties.put("footerMsg", templateConfig != null ? templateConfig.optString("footerMsg", "") : "");
                    properties.put("cardAction", templateConfig != null ? templateConfig.optString("cardAction", "") : "");
                    // Defaults on a 12-column grid: col-12 gives one card per row on mobile,
                    // col-md-6 gives 12/6 = 2 on tablet, and col-lg-3 gives 12/3 = 4 on desktop.
                    properties.put("columns_mobile", templateConfig != null ? templateConfig.optString("columns_mobile", "col-12") : "col-12");
                    properties.put("columns_tablet", templateConfig != null ? templateConfig.optString("columns_tablet", "col-md-6") : "col-md-6");
                    properties.put("columns_desktop", templateConfig != null ? templateConfig.optString("columns_desktop", "col-lg-3") : "col-lg-3");
                    break;
                case "card_icon":
                case "card icon":
                case "icon_card":
                case "app_icon":
                    template.put("className", "org.prinevik.apps.datalist.lib.AppIconTemplate");
                    properties.put("columns_mobile", templateConfig != null ? templateConfig.optString("columns_mobile", "col-12") : "col-12");
                    properties.put("columns_tablet", templateConfig != null ? templateConfig.optString("columns_tablet", "col-md-6") : "col-md-6");
                    properties.put("columns_desktop", templateConfig != null ? templateConfig.optString("columns_desktop", "col-lg-3") : "col-lg-3");
                    properties.put("splitListByColumn", templateConfig != null ? templateConfig.optString("splitListByColumn", "") : "");
                    properties.put("enableSuperApp", templateConfig != null ? templateConfig.optString("enableSuperApp", "") : "");
                    break;
                case "list_column":
                case "list column":
                case "column_data":
                case "column data":
                    template.put("className", "org.prinevik.plugin.enterprise.ColumnDataListTemplate");
                    properties.put("actionsStyle", templateConfig != null ? templateConfig.optString("actionsStyle", "") : "");
                    break;
                case "list_simple":
                case "list simple":
                case "simple_list":
                case "simple list":
                    template.put("className", "org.prinevik.plugin.enterprise.SimpleListTemplate");
                    properties.put("actionsStyle", templateConfig != null ? templateConfig.optString("actionsStyle", "") : "");
                    break;
                default:
                    // an unknown templateType is refused rather than silently becoming the
                    // classic table.
                    return createErrorResult("Unknown templateType '" + templateType
                            + "'. Supported values: table_classic (or: table, classic, default), card_simple (or: cards), "
                            + "card_icon (or: app_icon), list_column (or: column_data), list_simple (or: simple_list).");
            }

            template.put("properties", properties);
            currentDatalist.put("template", template);

            persistDatalist(currentDatalist);
            return createSuccessResult("Template configured successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring template");
            throw new AgentException("Error configuring template: " + e.getMessage());
        }
    }

    // =========================================================================
    // mutate_datalist: dispatch one edit operation on the active datalist to its
    // handler
    // =========================================================================
    private String mutateDatalist(JSONObject args) throws AgentException {
        // The operation is trimmed and lowercased, but target is only trimmed, so names and ids
        // are matched case-sensitively.
        String operation = args.optString("operation", "").trim().toLowerCase();
        String target = args.optString("target", "").trim();
        Object payloadRaw = resolvePayload(args);

        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) {
            // Checked after the arguments are read, so an unknown operation with no active
            // datalist reports the missing datalist.
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }

        try {
            switch (operation) {
                case "remove_column":
                    return mutRemoveColumn(currentDatalist, target);
                case "rename_column":
                    return mutRenameColumn(currentDatalist, target, toObject(payloadRaw));
                case "update_column":
                    return mutUpdateColumn(currentDatalist, target, toObject(payloadRaw));
                case "duplicate_column":
                    return mutDuplicateColumn(currentDatalist, target, toObject(payloadRaw));
                case "reorder_columns":
                    return mutReorderColumns(currentDatalist, toObject(payloadRaw));
                case "clear_column_formatter":
                    return mutClearColumnFormatter(currentDatalist, target);
                case "set_column_action":
                    return mutSetColumnAction(currentDatalist, target, toObject(payloadRaw));
                case "remove_filter":
                    return mutRemoveFilter(currentDatalist, target);
                case "update_filter":
                    return mutUpdateFilter(currentDatalist, target, toObject(payloadRaw));
                case "remove_row_action":
                    return mutRemoveAction(currentDatalist, target, "rowActions");
                case "remove_action":
                    return mutRemoveAction(currentDatalist, target, "actions");
                case "update_row_action":
                    return mutUpdateAction(currentDatalist, target, "rowActions", toObject(payloadRaw));
                case "update_action":
                    return mutUpdateAction(currentDatalist, target, "actions", toObject(payloadRaw));
                case "update_binder_property":
                    return mutUpdateBinderProperty(currentDatalist, target, toObject(payloadRaw));
                case "update_datalist":
                    return mutUpdateDatalist(currentDatalist, toObject(payloadRaw));
                default:
                    return createErrorResult("Unknown operation: '" + operation
                            + "'. Supported operations: remove_column, rename_column, update_column, duplicate_column, reorder_columns, clear_column_formatter, set_column_action, remove_filter, update_filter, remove_row_action, remove_action, update_row_action, update_action, update_binder_property, update_datalist");
            }
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error in mutate_datalist");
            throw new AgentException("mutate_datalist failed: " + e.getMessage());
        }
    }

    // =========================================================================
    // patch_element: merge properties into one column, filter, action or the datalist
    // =========================================================================
    private String fnPatchElement(JSONObject args) {
        String elementType = args.optString("elementType", "").trim().toLowerCase();
        String elementId = args.optString("elementId", "").trim();
        // A nested object argument is read back as its JSON text by optString, so both object and
        // string forms parse below. The "{}" default is refused by the empty check.
        String propsStr = args.optString("properties", "{}").trim();
        if (elementType.isEmpty()) {
            return createErrorResult("elementType is required.");
        }

        JSONObject payload;
        try {
            payload = new JSONObject(propsStr);
        } catch (Exception e) {
            return createErrorResult("properties must be valid JSON: " + e.getMessage());
        }
        if (payload.length() == 0) {
            return createErrorResult("properties must contain at least one key-value pair.");
        }

        JSONObject dl = retrieveDatalist();
        if (dl == null) {
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }

        switch (elementType) {
            case "column": {
                JSONObject col = findColumn(dl, elementId);
                if (col == null) {
                    return createErrorResult("Column '" + elementId + "' not found.");
                }
                String problem = checkColumnPayload(dl, col, payload);
                if (problem != null) {
                    return createErrorResult(problem);
                }
                mergeInto(col, payload);
                break;
            }
            case "filter": {
                JSONArray filters = dl.optJSONArray("filters");
                if (filters == null) {
                    return createErrorResult("No filters on this datalist.");
                }
                JSONObject found = null;
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject f = filters.optJSONObject(i);
                    // Filters match on id or name, and the first match wins. Actions below match
                    // on id only.
                    if (f != null && (elementId.equals(f.optString("id")) || elementId.equals(f.optString("name")))) {
                        found = f;
                        break;
                    }
                }
                if (found == null) {
                    return createErrorResult("Filter '" + elementId + "' not found.");
                }
                mergeInto(found, payload);
                break;
            }
            case "action":
            case "row_action": {
                String arrayKey = "row_action".equals(elementType) ? "rowActions" : "actions";
                JSONArray actions = dl.optJSONArray(arrayKey);
                if (actions == null) {
                    return createErrorResult("No " + arrayKey + " on this datalist.");
                }
                JSONObject found = null;
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject a = actions.optJSONObject(i);
                    if (a != null && elementId.equals(a.optString("id"))) {
                        found = a;
                        break;
                    }
                }
                if (found == null) {
                    return createErrorResult("Action '" + elementId + "' not found in " + arrayKey + ".");
                }
                mergeInto(found, payload);
                break;
            }
            case "datalist": {
                // Structural parts of the datalist are changed through their own tools.
                List<String> guarded = Arrays.asList("columns", "filters", "binder", "actions",
                        "rowActions", "template");
                for (String key : guarded) {
                    if (payload.has(key)) {
                        return createErrorResult("Cannot overwrite '" + key
                                + "' via patch_element. Use dedicated tools for structural changes.");
                    }
                }
                String problem = checkDatalistKeys(dl, payload);
                if (problem != null) {
                    return createErrorResult(problem);
                }
                mergeInto(dl, payload);
                break;
            }
            default:
                return createErrorResult("Unknown elementType '" + elementType
                        + "'. Use: column, filter, action, row_action, datalist.");
        }

        // Reached only after a case has merged successfully. Every refusal above returns before
        // any change, so nothing is persisted on error.
        persistDatalist(dl);
        return createSuccessResult("Element '" + elementId + "' (" + elementType + ") patched.", dl);
    }

    // ── mutate_datalist operation handlers ─────────────────────────────────────

    private String mutRemoveColumn(JSONObject dl, String colName) {
        if (colName.isEmpty())
            return createErrorResult("target (column name) is required for remove_column");
        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null)
            return createErrorResult("Datalist has no columns");
        // First pass decides the match key for the whole removal. Example: with target "status",
        // if any column is named "status", a different column whose id is "status" is kept.
        boolean byName = false;
        for (int i = 0; i < columns.length() && !byName; i++) {
            JSONObject col = columns.optJSONObject(i);
            byName = col != null && colName.equals(col.optString("name"));
        }
        JSONArray updated = new JSONArray();
        boolean found = false;
        // Every matching column is removed, not just the first. Null entries are dropped from the
        // rebuilt array as well.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col == null) continue;
            // Match on "name" when some column carries that name, otherwise on "id".
            if (colName.equals(col.optString(byName ? "name" : "id"))) {
                found = true;
                continue;
            }
            updated.put(col);
        }
        if (!found)
            return createErrorResult("Column '" + colName + "' not found");
        dl.put("columns", updated);
        persistDatalist(dl);
        return createSuccessResult("Column '" + colName + "' removed", dl);
    }

    private String mutRenameColumn(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty())
            return createErrorResult("target (column name) is required for rename_column");
        // Only the display label changes. Name and id stay as they are, so filters and actions
        // that refer to the column still resolve.
        if (payload != null && payload.has("label")) {
            JSONObject col = findColumn(dl, colName);
            if (col == null)
                return createErrorResult("Column '" + colName + "' not found");
            col.put("label", payload.getString("label"));
            persistDatalist(dl);
            return createSuccessResult("Column '" + colName + "' renamed to '" + payload.getString("label") + "'", dl);
        }
        return createErrorResult("payload must contain {\"label\":\"New Label\"}");
    }

}
