package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class DatalistComposerAgentTool extends AgentToolAbstract {

    /**
     * Thread-local, so tool calls running on different threads each see their own datalist. Both
     * holders are handed to guardToolCall with every call.
     */
    public static final ThreadLocal<JSONObject> CURRENT_DATALIST = new ThreadLocal<>();
    public static final ThreadLocal<JSONObject> RESULT_HOLDER = new ThreadLocal<>();

    @Override
    public String getInfoTemplate() {
        String namelabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");
        String descValue = AppPluginUtil.getMessage(getName() + ".tool.desc", getClassName(), "agent/messages/agentPlugins");

        return "<div>" +
            "<dl><dt>" + namelabel + "</dt><dd>DatalistComposerAgentTool</dd>" +
            "<dt>" + desclabel + "</dt><dd>" + descValue + "</dd></dl>" +
            "</div>";
    }

    /**
     * The composer's current datalist lives in the {@code currentDatalist}
     * inter-agent property. The dispatcher snapshots it before each tool call
     * and restores it on refusal.
     */
    @Override
    public String execute(AgentLLM llm, LLMConfig llmConfig, ToolExecution functionCall) throws AgentException {
        // Captured before the tool runs, because init_datalist and the other handlers overwrite
        // currentDatalist. The refusal callback needs the value from before this call to put it
        // back.
        Object storedDatalist = getProperty("currentDatalist");
        return ComposerPluginPolicy.guardToolCall(
                () -> executeFunction(functionCall),
                refusal -> setProperty("currentDatalist", storedDatalist),
                CURRENT_DATALIST, RESULT_HOLDER);
    }

    private String executeFunction(ToolExecution functionCall) throws AgentException {
        String functionName = functionCall.getName();
        JSONObject arguments = functionCall.getArguments();
        LogUtil.debug(getClass().getName(), "[DL-DEBUG] \u25b6 TOOL CALLED: " + functionName + " | args=" + arguments);
        try {
            String result;
            switch (functionName) {
                case "init_datalist":
                    result = fnInitDatalist(arguments);
                    break;
                case "create_enhanced_datalist":
                    result = createEnhancedDatalist(arguments);
                    break;
                case "add_smart_columns":
                    result = addSmartColumns(arguments);
                    break;
                case "configure_datalist_filters":
                    result = configureDatalistFilters(arguments);
                    break;
                case "add_column_formatters":
                    result = addColumnFormatters(arguments);
                    break;
                case "add_formatter_date":
                    result = addFormatterDate(arguments);
                    break;
                case "add_formatter_file_link":
                    result = addFormatterFileLink(arguments);
                    break;
                case "add_formatter_email_link":
                    result = addFormatterEmailLink(arguments);
                    break;
                case "add_formatter_font":
                    result = addFormatterFont(arguments);
                    break;
                case "add_formatter_image":
                    result = addFormatterImage(arguments);
                    break;
                case "add_formatter_condition":
                    result = addFormatterCondition(arguments);
                    break;
                case "add_formatter_options_static":
                    result = addFormatterOptionsStatic(arguments);
                    break;
                case "add_formatter_options_binder_beanshell":
                    result = ComposerPluginPolicy.checkPluginClass("org.prinevik.apps.form.lib.BeanShellFormBinder");
                    break;
                case "add_formatter_options_binder_jdbc":
                    result = addFormatterJdbcBinder(arguments);
                    break;
                case "add_formatter_options_binder_database_wizard":
                    result = addFormatterDatabaseWizardBinder(arguments);
                    break;
                case "add_formatter_options_binder_form":
                    result = addFormatterFormBinder(arguments);
                    break;
                case "add_formatter_options_binder_org_hierarchy":
                    result = addFormatterOrgHierarchyBinder(arguments);
                    break;
                case "add_formatter_options_binder_user":
                    result = addFormatterUserBinder(arguments);
                    break;
                case "configure_table_joins":
                    result = configureTableJoins(arguments);
                    break;
                case "add_datalist_actions":
                    result = addDatalistActions(arguments);
                    break;
                case "configure_column_visibility":
                    result = configureColumnVisibility(arguments);
                    break;
                case "configure_datalist_template":
                    result = configureDatalistTemplate(arguments);
                    break;
                case "mutate_datalist":
                    result = mutateDatalist(arguments);
                    break;
                case "patch_element":
                    result = fnPatchElement(arguments);
                    break;
                case "get_datalist_context":
                    result = execGetDatalistContext();
                    break;
                case "get_palette_tools":
                    result = execGetPaletteTools();
                    break;
                case "get_element_definition":
                    result = execGetElementDefinition(arguments);
                    break;
                default:
                    // An unknown name returns a result item instead of throwing, so the model gets
                    // a readable reply.
                    result = createResultItem("Unknown function: " + functionName);
                    break;
            }
            // RESULT_HOLDER is per thread and may be unset, so it is null-checked before its id is
            // read.
            LogUtil.debug(getClass().getName(), "[DL-DEBUG] \u25c0 TOOL RESULT: " + functionName +
                " | ack=" + result +
                " | RESULT_HOLDER=" + (RESULT_HOLDER.get() != null ? "SET (id=" + RESULT_HOLDER.get().optString("id","?") + ")" : "NULL"));
            return result;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error executing datalist composer tool");
            throw new AgentException("Error executing datalist composer tool: " + e.getMessage());
        }
    }

    /**
     * Phase 1: creates a minimal datalist SKELETON (name + description + formId binding) and pins
     * it in CURRENT_DATALIST so that every subsequent composer call has a valid datalistId to work
     * with. Columns are intentionally NOT added here — {@code add_smart_columns} does that after.
     */
    private String fnInitDatalist(JSONObject args) throws AgentException {
        String name = args.optString("name", "New Datalist");
        String formId = args.optString("formId", "");
        String description = args.optString("description", "");

        String appId = getPropertyString("appId");
        String appVersion = getPropertyString("appVersion");

        try {
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
            if (appDef == null) {
                throw new AgentException("App not found: appId=" + appId);
            }

            DatalistDefinitionDao datalistDao = (DatalistDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("datalistDefinitionDao");

            // Lower-cases the name, turns each non-alphanumeric character into "_", collapses runs
            // of "_" and trims them from both ends. Example: "Customer Orders!" becomes
            // "customer_orders__", then "customer_orders_", then "customer_orders".
            String baseId = name.toLowerCase().replaceAll("[^a-z0-9]", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
            // A name with no ASCII letters or digits (e.g. "!!!") reduces to an empty string, so
            // the fixed base "datalist" is used instead.
            if (baseId.isEmpty()) baseId = "datalist";
            String datalistId = baseId;
            int suffix = 2;
            // Probes the app until an unused id turns up. If "orders" is taken it tries
            // "orders_2", then "orders_3", and so on. Suffix 1 is never produced.
            while (datalistDao.loadById(datalistId, appDef) != null) {
                datalistId = baseId + "_" + suffix++;
            }

            // Build a minimal skeleton: bound to the form, but with an EMPTY columns array —
            // add_smart_columns fills in the columns after this call.
            JSONObject dlJson = new JSONObject();
            dlJson.put("id", datalistId);
            dlJson.put("name", name);
            dlJson.put("description", description);
            // The same defaults are written by create_enhanced_datalist, so both entry points
            // start from identical list settings.
            dlJson.put("pageSize", 0);
            dlJson.put("showPageSizeSelector", "true");
            dlJson.put("pageSizeSelectorOptions", "10,20,30,40,50,100");
            dlJson.put("buttonPosition", "bothLeft");
            dlJson.put("checkboxPosition", "left");
            dlJson.put("orderBy", "");
            dlJson.put("order", "");
            dlJson.put("useSession", "false");

            // Binder bound to the target form
            JSONObject binder = new JSONObject();
            // The skeleton uses the plain form binder. create_enhanced_datalist writes the
            // advanced binder over it when it reuses this id.
            binder.put("className", "org.prinevik.apps.datalist.lib.FormRowDataListBinder");
            JSONObject binderProps = new JSONObject();
            binderProps.put("formDefId", formId);
            binder.put("properties", binderProps);
            dlJson.put("binder", binder);

            // Filters, actions and row actions also start empty, so later tools can append to
            // arrays that always exist.
            dlJson.put("columns", new JSONArray()); // empty — filled by add_smart_columns
            dlJson.put("filters", new JSONArray());
            dlJson.put("actions", new JSONArray());
            dlJson.put("rowActions", new JSONArray());

            JSONObject template = new JSONObject();
            template.put("className", "");
            template.put("properties", new JSONObject());
            dlJson.put("template", template);

            DatalistDefinition dlDef = new DatalistDefinition();
            dlDef.setId(datalistId);
            dlDef.setName(name);
            dlDef.setJson(dlJson.toString());
            dlDef.setAppDefinition(appDef);
            // The definition row is added before the property and thread-local are set. If add()
            // throws, the previous current datalist stays in place.
            datalistDao.add(dlDef);

            // Both copies hold the same JSON: the property as a string and the thread-local as the
            // live object.
            setProperty("currentDatalist", dlJson.toString());
            CURRENT_DATALIST.set(dlJson);

            LogUtil.info(getClass().getName(), "init_datalist: created id=" + datalistId + " in app=" + appId);

            JSONObject resp = new JSONObject();
            resp.put("status", "ok");
            resp.put("datalistId", datalistId);
            resp.put("message", "Datalist '" + name + "' created with id: " + datalistId
                + " bound to form: " + formId + ". Now add columns using add_smart_columns.");
            return resp.toString();

        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "init_datalist failed");
            throw new AgentException("init_datalist failed: " + e.getMessage());
        }
    }

    private String createEnhancedDatalist(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        String datalistName = args.optString("datalistName");
        String description = args.optString("description", "");
        JSONArray keyColumns = parseArrayArg(args, "keyColumns");
        JSONObject columnTypeHints = parseColumnTypeHints(args);

        if (formId == null || formId.isEmpty()) {
            return createErrorResult("formId is required");
        }
        if (datalistName == null || datalistName.isEmpty()) {
            return createErrorResult("datalistName is required");
        }

        try {
            // Analyze form fields
            List<String> columns = analyzeFormFields(formId, keyColumns);
            if (columns.isEmpty()) {
                // Tell the model exactly which requested columns were rejected.
                return createErrorResult(invalidColumnsMessage(formId, lastDroppedColumns()));
            }

            // Create datalist structure
            JSONObject datalist = new JSONObject();

            // Reuse the ID of the current datalist (e.g. the skeleton created by fnInitDatalist).
            // Fall back to generating a fresh ID only if no current datalist exists.
            JSONObject existingDatalist = retrieveDatalist();
            String existingId = existingDatalist != null ? existingDatalist.optString("id", "") : "";
            // Reusing the current id lets this call overwrite the skeleton from init_datalist
            // instead of creating a second datalist. Columns, filters and row actions are rebuilt
            // wholesale, not merged.
            String datalistId = existingId.isEmpty() ? generateDatalistId(datalistName) : existingId;
            datalist.put("id", datalistId);
            datalist.put("name", datalistName);
            datalist.put("description", description);
            datalist.put("pageSize", 0);
            datalist.put("showPageSizeSelector", "true");
            datalist.put("pageSizeSelectorOptions", "10,20,30,40,50,100");
            datalist.put("buttonPosition", "bothLeft");
            datalist.put("checkboxPosition", "left");

            // Create columns
            JSONArray columnArray = new JSONArray();
            for (int i = 0; i < columns.size(); i++) {
                String columnName = columns.get(i);
                JSONObject column = createSmartColumn(columnName, i);
                applySmartFormatter(column, columnName, formId, columnTypeHints);
                columnArray.put(column);
            }
            datalist.put("columns", columnArray);

            // Create binder
            JSONObject binder = new JSONObject();
            binder.put("className", "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder");
            JSONObject binderProps = new JSONObject();
            binderProps.put("formDefId", formId);
            binderProps.put("customSelectionValue", "");
            binderProps.put("extraCondition", "");
            binderProps.put("groupBy", "");
            binderProps.put("cacheRowCount", "");
            binderProps.put("aggregateField", new JSONArray());
            binderProps.put("functionColumns", new JSONArray());
            // Always set joins/filters, defaulting to empty arrays
            JSONArray joins = args.optJSONArray("joins");
            // joins and binderFilters are passed through as given. A non-array value reads as
            // absent and becomes an empty array.
            binderProps.put("joins", joins != null ? joins : new JSONArray());
            JSONArray binderFilters = args.optJSONArray("binderFilters");
            binderProps.put("filters", binderFilters != null ? binderFilters : new JSONArray());
            binder.put("properties", binderProps);
            datalist.put("binder", binder);

            // Create filters
            JSONArray filters = createDefaultFilters(columns, datalistId);
            datalist.put("filters", filters);

            // No datalist-level actions; default per-row actions.
            datalist.put("actions", new JSONArray());
            datalist.put("rowActions", createDefaultRowActions());

            // Create template
            JSONObject template = new JSONObject();
            template.put("className", "");
            template.put("properties", new JSONObject());
            datalist.put("template", template);

            datalist.put("orderBy", "");
            datalist.put("order", "");
            datalist.put("useSession", "false");

            persistDatalist(datalist);

            // Also write a lightweight skeleton to DB if no definition with this ID exists yet,
            // so the datalist appears in the app's datalist list.
            try {
                String appId      = getPropertyString("appId");
                String appVersion = getPropertyString("appVersion");
                if (!appId.isEmpty()) {
                    AppDefinitionDao appDefDao = (AppDefinitionDao) org.prinevik.apps.app.service.AppUtil
                            .getApplicationContext().getBean("appDefinitionDao");
                    org.prinevik.apps.app.model.AppDefinition appDef = appDefDao.loadVersion(appId,
                            Long.parseLong(appVersion != null && !appVersion.isEmpty() ? appVersion : "1"));
                    if (appDef != null) {
                        DatalistDefinitionDao datalistDao = (DatalistDefinitionDao) org.prinevik.apps.app.service.AppUtil
                                .getApplicationContext().getBean("datalistDefinitionDao");
                        // Only writes a row when none exists for this id. After init_datalist the
                        // row already exists, so nothing is written here.
                        if (datalistDao.loadById(datalistId, appDef) == null) {
                            JSONObject skeleton = new JSONObject();
                            skeleton.put("id", datalistId);
                            skeleton.put("name", datalistName);
                            JSONObject skBinder = new JSONObject();
                            skBinder.put("className", "org.prinevik.apps.datalist.lib.FormRowDataListBinder");
                            JSONObject skProps = new JSONObject();
                            skProps.put("formDefId", formId);
                            skBinder.put("properties", skProps);
                            skeleton.put("binder", skBinder);
                            skeleton.put("columns", new JSONArray());
                            skeleton.put("filters", new JSONArray());
                            skeleton.put("actions", new JSONArray());
                            skeleton.put("rowActions", new JSONArray());
                            JSONObject skTemplate = new JSONObject();
                            skTemplate.put("className", "");
                            skTemplate.put("properties", new JSONObject());
                            skeleton.put("template", skTemplate);

                            DatalistDefinition dlDef = new DatalistDefinition();
                            dlDef.setId(datalistId);
                            dlDef.setName(datalistName);
                            dlDef.setJson(skeleton.toString());
                            dlDef.setAppDefinition(appDef);
                            datalistDao.add(dlDef);
                        }
                    }
                }
            } catch (Exception skeletonEx) {
                LogUtil.warn(getClass().getName(),
                    "create_enhanced_datalist: could not save skeleton to DB: " + skeletonEx.getMessage());
            }

            // Surface any requested column that was dropped while the real ones were
            // added — otherwise the datalist comes back with fewer columns than asked
            // for and the model has no signal that anything was missed.
            List<String> dropped = lastDroppedColumns();
            if (!dropped.isEmpty()) {
                LogUtil.warn(getClass().getName(), "Datalist '" + datalistId + "' created with "
                    + columnArray.length() + " of " + (keyColumns == null ? 0 : keyColumns.length())
                    + " requested column(s). Not applied: " + String.join(", ", dropped));
            }

            // Return columns with formatters so the model can see exactly what was configured
            return createColumnResult("Enhanced datalist created successfully", columnArray, dropped);

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error creating enhanced datalist");
            throw new AgentException("Error creating enhanced datalist: " + e.getMessage());
        }
    }

    /**
     * Phase 3: appends columns to an existing datalist.
     *
     * {@code keyColumns} is required and names the form fields wanted; fields listed in
     * {@code excludeFields} are skipped. Columns already present are never added twice,
     * so repeating this tool is safe.
     */
    private String addSmartColumns(JSONObject args) throws AgentException {
        String formId = args.optString("formId");

        JSONArray keyColumns = parseArrayArg(args, "keyColumns");
        JSONArray excludeFields = parseArrayArg(args, "excludeFields");
        JSONObject columnTypeHints = parseColumnTypeHints(args);

        JSONObject currentDatalist = retrieveDatalist(); // retrieve from inter-agent DB property

        if (formId == null || formId.isEmpty()) {
            return createErrorResult("formId is required");
        }
        if (currentDatalist == null) {
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }
        if (keyColumns == null || keyColumns.isEmpty()) {
            return createErrorResult("keyColumns is required: name the form fields to add as columns.");
        }

        try {
            // Columns already on the list are kept, duplicates are never added.
            Set<String> existingNames = new HashSet<>();
            JSONArray existingColumns = currentDatalist.optJSONArray("columns");
            int nextIndex = 0;
            if (existingColumns != null) {
                for (int i = 0; i < existingColumns.length(); i++) {
                    existingNames.add(existingColumns.getJSONObject(i).optString("name"));
                    // After the loop nextIndex equals the existing column count. With 3 columns it
                    // is 3, so new columns get indexes 3, 4 and so on.
                    nextIndex = i + 1;
                }
            } else {
                existingColumns = new JSONArray();
            }

            List<String> excludeList = new ArrayList<>();
            if (excludeFields != null) {
                for (int i = 0; i < excludeFields.length(); i++) excludeList.add(excludeFields.getString(i));
            }

            List<String> recommendedColumns = analyzeFormFields(formId, keyColumns);
            if (recommendedColumns.isEmpty()) {
                return createErrorResult(invalidColumnsMessage(formId, lastDroppedColumns()));
            }

            int columnIndex = nextIndex;
            List<String> added = new ArrayList<>();
            for (String column : recommendedColumns) {
                // Exclusions and existing columns are matched by field name, exactly and
                // case-sensitively.
                if (!excludeList.contains(column) && !existingNames.contains(column)) {
                    JSONObject newColumn = createSmartColumn(column, columnIndex++);
                    // Replaces the id from createSmartColumn. It is computed before the put, so
                    // each new column sees the ones added just before it.
                    newColumn.put("id", nextColumnId(existingColumns));
                    applySmartFormatter(newColumn, column, formId, columnTypeHints);
                    existingColumns.put(newColumn);
                    added.add(column);
                }
            }
            // An unchanged index means nothing was appended. The datalist is then not persisted
            // and an error is returned.
            if (columnIndex == nextIndex) {
                return createErrorResult("No new columns to add \u2014 all fields already exist or were excluded.");
            }

            currentDatalist.put("columns", existingColumns);
            persistDatalist(currentDatalist);

            List<String> droppedHere = lastDroppedColumns();
            if (!droppedHere.isEmpty()) {
                LogUtil.warn(getClass().getName(), "add_smart_columns applied "
                    + (columnIndex - nextIndex) + " column(s); not applied: " + String.join(", ", droppedHere));
            }

            // Returns the full column array, old and new, so the model sees the whole list and not
            // only the additions.
            return createColumnResult(added.size() + " column(s) added: " + String.join(", ", added)
                    + ". The list now has " + existingColumns.length() + " columns.", existingColumns, droppedHere);

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error adding smart columns");
            throw new AgentException("Error adding smart columns: " + e.getMessage());
        }
    }

    private String configureDatalistFilters(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        JSONObject currentDatalist = retrieveDatalist(); // retrieve from inter-agent DB property

        if (currentDatalist == null) {
            return createErrorResult("No active datalist found. Call create_enhanced_datalist first.");
        }
        String datalistId = currentDatalist.optString("id", "");

        // If the agent didn't pass keyColumns explicitly, derive the list from the existing columns.
        JSONArray keyColumns = args.optJSONArray("keyColumns");
        JSONArray existingColumns = currentDatalist.optJSONArray("columns");
        // Falls back to the current column names only when keyColumns is absent. If the datalist
        // has no columns array either, keyColumns stays null.
        if (keyColumns == null && existingColumns != null) {
            keyColumns = new JSONArray();
            for (int i = 0; i < existingColumns.length(); i++) {
                keyColumns.put(existingColumns.getJSONObject(i).optString("name"));
            }
        }

        // filterConfig can arrive as a JSON object or a JSON string
        JSONObject filterConfig = args.optJSONObject("filterConfig");
        if (filterConfig == null) {
            String raw = args.optString("filterConfig", "").trim();
            if (!raw.isEmpty()) {
                // A malformed string is treated as if no filterConfig was sent. Both default
                // filters are added, no custom filters, and the merge mode applies.
                try { filterConfig = new JSONObject(raw); } catch (Exception ignore) { /* leave null → defaults */ }
            }
        }

        try {
            List<String> columns = analyzeFormFields(formId, keyColumns);
            JSONArray filters = new JSONArray();

            // With no config both defaults are on. With a config each flag defaults to true, so
            // only an explicit false turns a filter off.
            boolean addFullText = filterConfig == null || filterConfig.optBoolean("fullTextSearch", true);
            boolean addDateRange = filterConfig == null || filterConfig.optBoolean("dateRange", true);

            if (addFullText) filters.put(createFullTextSearchFilter(formId, datalistId, columns));
            if (addDateRange) filters.put(createDateRangeFilter(datalistId));

            if (filterConfig != null) {
                JSONArray customFilters = filterConfig.optJSONArray("customFilters");
                if (customFilters != null) {
                    // Options are drawn from the binder's form, else from the requested form.
                    String optionsFormId = binderFormId(currentDatalist);
                    // The binder's form takes precedence over the formId argument for option
                    // lookups.
                    if (optionsFormId.isEmpty()) optionsFormId = formId;
                    for (int i = 0; i < customFilters.length(); i++) {
                        try {
                            filters.put(createCustomFilter(customFilters.getJSONObject(i), datalistId, optionsFormId));
                        } catch (IllegalArgumentException e) {
                            // One invalid custom filter aborts the whole call. The filters array
                            // has not been written back yet, so the stored datalist is unchanged.
                            return createErrorResult(e.getMessage());
                        }
                    }
                }
            }

            // Existing filters are kept and same-named ones replaced, unless
            // replaceExisting=true asks for the new set alone.
            boolean replaceExisting = filterConfig != null
                    && filterConfig.optBoolean("replaceExisting", false);
            // Merging is the default. replaceExisting=true drops every filter not built in this
            // call.
            currentDatalist.put("filters",
                    replaceExisting ? filters : mergeFilters(currentDatalist.optJSONArray("filters"), filters));

            persistDatalist(currentDatalist);

            return createSuccessResult("Filters configured successfully", currentDatalist);

        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring filters");
            throw new AgentException("Error configuring filters: " + e.getMessage());
        }
    }

    /* ── Filter helpers ── */

    /**
     * Merges freshly built {@code rebuilt} filters onto the {@code existing} ones.
     * A filter is identified by its name, or by its id when it has no name.
     * A rebuilt filter with the same key replaces the old one in place;
     * rebuilt filters that match nothing are appended; existing filters that do
     * not match anything rebuilt are KEPT.
     */
    static JSONArray mergeFilters(JSONArray existing, JSONArray rebuilt) {
        // With nothing to merge, the rebuilt array itself is returned, not a copy.
        if (existing == null || existing.length() == 0) return rebuilt;

        // Insertion order is kept so unmatched rebuilt filters are appended in the order they were
        // built. If two rebuilt filters share a key, the later one wins.
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (int i = 0; i < rebuilt.length(); i++) {
            JSONObject f = rebuilt.optJSONObject(i);
            if (f != null) byName.put(filterKey(f), f);
        }

        JSONArray merged = new JSONArray();
        for (int i = 0; i < existing.length(); i++) {
            JSONObject f = existing.optJSONObject(i);
            // Entries that are not JSON objects are dropped from the merged result.
            if (f == null) continue;
            // Removing the match makes each rebuilt filter replace at most one existing filter and
            // keeps it from being appended again below. Example: existing [a, b], rebuilt [b', c]
            // gives [a, b', c].
            JSONObject replacement = byName.remove(filterKey(f));
            merged.put(replacement != null ? replacement : f);
        }
        // Anything rebuilt that the existing array did not already hold.
        for (JSONObject f : byName.values()) merged.put(f);
        return merged;
    }

    private static String filterKey(JSONObject filter) {
        String name = filter.optString("name", "").trim();
        // The name is trimmed before comparing. Filters with neither a name nor an id all share
        // the empty key.
        return name.isEmpty() ? filter.optString("id", "") : name;
    }

}
