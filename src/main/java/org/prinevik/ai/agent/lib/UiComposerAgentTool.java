/*
 * Exposes five model-callable functions that edit a userview JSON tree held in thread-local state:
 * one-call dashboard generation, merging or removing one element's properties, visibility rules, a
 * multi-operation JSON patch, and creating a new userview. getFunctions publishes each function's
 * name, description and parameters, and executeFunction dispatches a call by name to the matching
 * fn* handler. The four editing handlers get the working tree through requireUserview, change it
 * in place, call persistUserview and wrap the tree in a success result. Bad input returns an error
 * result string rather than throwing. init_userview instead puts a new or reused userview into
 * CURRENT_USERVIEW, and also into RESULT_HOLDER when it creates one, so later calls edit that
 * canvas.
 */
package org.prinevik.ai.agent.lib;

import java.util.Collection;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Function.ParameterType;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.ExistingUserviewResolver;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state of its own. Every handler works on the userview and context that the
 * base class keeps per thread, so calls on one thread see each other's edits.
 */
public class UiComposerAgentTool extends UiComposerToolBase {

    /**
     * Both fields point at the very same ThreadLocal instances as the base class. A value set
     * under either name is visible under the other, and each thread sees only its own value.
     */
    public static final ThreadLocal<JSONObject> RESULT_HOLDER = UiComposerToolBase.RESULT_HOLDER;
    public static final ThreadLocal<String> ERROR_HOLDER = UiComposerToolBase.ERROR_HOLDER;

    @Override
    public String getName() {
        return "UiComposerAgentTool";
    }

    @Override
    public String getVersion() {
        // The version is read from the shared plugin bundle under the AgentBuilder class name, not
        // this tool's class, so it reports that plugin's version string.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-desktop\"></i>";
    }

    @Override
    public String getLabel() {
        // The label and description keys are built from getName(), for example
        // "UiComposerAgentTool.label", so changing the name changes which bundle entries are read.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Name</dt><dd>UiComposerAgentTool</dd><dt>Description</dt>"
                + "<dd>Dashboard generator, element mutator, and raw JSON-patch editor for userview structures</dd>"
                + "</dl></div>";
    }

    @Override
    public Functions getFunctions() {
        // These descriptions and parameter texts are what the calling model receives, so every
        // format they promise (JSON shapes, operation names, defaults) must stay in step with what
        // the fn* handlers below actually parse.
        Functions functions = new Functions();

        Function genDash = new Function("generate_dashboard",
            "Generate a complete analytics dashboard in a single call — creates a DashboardMenu page "
            + "with KPI tiles followed by chart rows, all driven by one form. "
            + "USE THIS SHORTCUT when the user asks for a full dashboard, analytics overview, or KPI summary page. "
            + "Tiles are laid out in rows of 4 (col-md-3); charts in rows of 2 (col-md-6). "
            + "ALWAYS call get_app_context first to get valid formId values. "
            + "Do NOT call add_information_tile or add_chart separately if using this function — "
            + "this function handles both in one call.");
        // Parameters added with a trailing true are ones the handler copes without. A blank
        // categoryId creates a new category, and a missing id is resolved from the label.
        genDash.addParameter("categoryId", ParameterType.STRING,
            "Existing category id to place the dashboard menu in. If blank, a new category named after dashboardLabel is auto-created.", true);
        genDash.addParameter("dashboardLabel", ParameterType.STRING,
            "Display name of the new dashboard menu entry, e.g. 'Procurement Dashboard' or 'HR Analytics'. Plain text.");
        genDash.addParameter("formId", ParameterType.STRING,
            "Form definition id that backs ALL tiles and charts, e.g. 'procurement_form'. All aggregations reference this form.");
        // tiles and charts are declared as STRING because the model sends JSON text. The handler
        // turns it into an array with resolveJsonArray and uses an empty array when that returns
        // null.
        genDash.addParameter("tiles", ParameterType.STRING,
            "JSON array of KPI tile definitions. Each entry: {\"title\":\"Total Requests\",\"aggregationType\":\"total\",\"field\":\"\",\"icon\":\"<i class='fas fa-file-invoice'></i>\",\"color\":\"#3b82f6\"}. "
            + "aggregationType: total | size | sum | avg. "
            + "field required for sum/avg — must be a numeric form field. "
            + "icon: FontAwesome HTML with single quotes. color: 6-digit hex.");
        genDash.addParameter("charts", ParameterType.STRING,
            "JSON array of chart definitions. Each entry: {\"title\":\"By Department\",\"chartType\":\"bar\",\"groupByField\":\"department\",\"aggregateField\":\"department\",\"aggregateFunction\":\"AFD_COUNT_\"}. "
            + "chartType: bar | line | pie. "
            + "aggregateFunction: AFD_COUNT_ | AFD_SUM_ | AFD_AVG_ | AFD_MIN_ | AFD_MAX_ (include trailing underscore). "
            + "groupByField must be a form field id.");
        genDash.addParameter("id", ParameterType.STRING,
            "Unique snake_case id for the dashboard menu. Auto-generated from dashboardLabel if omitted.", true);
        functions.add(genDash);

        Function mutate = new Function("mutate_element",
            "FALLBACK for single-element property changes not covered by any specific edit_* function. "
            + "\n\nUSE THIS WHEN: "
            + "(a) No dedicated edit_* function exists for the change you need. "
            + "(b) You need to change a property that edit_* does not expose "
            + "— e.g., chart series customization, "
            + "    optionCustomization JSON, userviewCacheDuration, custom CSS on a menu, permission settings, "
            + "    the 'customId' field, or any other property visible in get_element_json output but not in edit_* params. "
            + "(c) You want to delete an element entirely. "
            + "\n\nDO NOT USE THIS WHEN a dedicated function already handles the change: "
            + "edit_information_tile, edit_chart_display, edit_chart_datasource, edit_heading, edit_paragraph, "
            + "edit_html_block, edit_button, edit_accordion_panels, edit_quick_navigation_items, "
            + "edit_category, edit_navigation_menu, edit_html_page — prefer those first. "
            + "\n\nTYPICAL WORKFLOW: call get_element_json(elementId) first to see the current property structure, "
            + "then call mutate_element with exactly the keys you want to change.");
        mutate.addParameter("elementId", ParameterType.STRING,
            "The properties.id value of the target element. Example: 'chart_requests_by_dept'. "
            + "Must exactly match an existing id — use get_userview_structure or list_page_elements to confirm.");
        mutate.addParameter("operation", ParameterType.STRING,
            "Exactly one of: merge (update/add specific properties — supply payload) | "
            + "remove (delete the element and all its children — no payload needed) | "
            + "set_label (rename — supply payload with {\"label\":\"New Name\"}).");
        mutate.addParameter("payload", ParameterType.STRING,
            "JSON object of property key-value pairs to apply. Required for merge and set_label. "
            + "Only include the keys you want to change — all other properties are preserved. "
            + "Example (chart series): {\"optionCustomization\":\"{...}\",\"series_customization\":[]}. "
            + "Example (rename): {\"label\":\"Updated Name\"}.", true);
        functions.add(mutate);

        Function setVisibility = new Function("set_element_visibility",
            "Set visibility for a menu or page component by element id. "
            + "Uses properties.hidden for default visibility and properties.permission_rules "
            + "for permission-key-specific rules. Use this to hide/show elements based on userview permission keys.");
        setVisibility.addParameter("elementId", ParameterType.STRING,
            "The properties.id value of the target menu or component.");
        setVisibility.addParameter("hidden", ParameterType.STRING,
            "Set to 'true' to hide, 'false' or '' to show. Required unless rules is provided.", true);
        setVisibility.addParameter("permissionKey", ParameterType.STRING,
            "Permission key to apply the visibility rule to. Use 'default' for the default rule. If omitted, defaults to 'default'.", true);
        setVisibility.addParameter("rules", ParameterType.STRING,
            "JSON object mapping permissionKey -> {\"hidden\":\"true\"|\"\"}. Example: {\"default\":{\"hidden\":\"\"},\"manager\":{\"hidden\":\"true\"}}. If provided, applies all rules in one call.", true);
        setVisibility.addParameter("clear", ParameterType.STRING,
            "Set to 'true' to remove all visibility rules (hidden + permission_rules).", true);
        functions.add(setVisibility);

        Function patch = new Function("patch_userview",
            "LAST-RESORT fallback for structural changes that require inserting, moving, or bulk-editing multiple elements at once, "
            + "or working with plugin components not covered by any other function. "
            + "\n\nUSE THIS ONLY WHEN: "
            + "(a) You need to add a completely custom/third-party plugin element with its full JSON. "
            + "(b) You need to move an element from one location to another (remove + add). "
            + "(c) You need to bulk-update properties across multiple elements in one call. "
            + "(d) No other function (add_*, edit_*, mutate_element) fits the required change. "
            + "\n\nDO NOT USE THIS when mutate_element or any edit_* function would work "
            + "— patch_userview requires you to know the full JSON path structure. "
            + "\n\nTYPICAL WORKFLOW: call get_userview_structure first to understand the path, "
            + "then construct operations with exact path syntax.");
        // Also sent as JSON text and parsed by resolveJsonArray. A null or empty array is rejected
        // before any operation runs.
        patch.addParameter("operations", ParameterType.STRING,
            "JSON array of patch operations. Supported op types: "
            + "ADD: {\"op\":\"add\",\"path\":\"categories[id=cat1]/menus\",\"value\":{...full element JSON...}} — appends to array at path. "
            + "MERGE: {\"op\":\"merge\",\"id\":\"element_id\",\"value\":{\"key\":\"val\"}} — merges into element properties by id. "
            + "REMOVE: {\"op\":\"remove\",\"id\":\"element_id\"} — deletes element by id. "
            + "Path syntax: slash-separated keys; use [id=X] to filter arrays by properties.id. "
            + "Example: 'categories[id=hr]/menus'. Full valid JSON required for add operations.");
        functions.add(patch);

        Function initUv = new Function("init_userview",
                "Create a brand-new userview for this app and set it as the active working canvas. Call this "
                + "when CURRENT_USERVIEW has no 'id' (the app has no userview yet). Creates a proper userview "
                + "with className, properties, setting, and empty categories, then add categories and menus "
                + "on top. It is saved with the rest of the result, not before. "
                + "DO NOT call this if a userview already exists — edit the existing one instead.");
        // name is the one parameter here registered with false. The handler still falls back to
        // "New Userview" when it is absent.
        initUv.addParameter("name", ParameterType.STRING,
                "Display name for the new userview, e.g. 'Service Desk Portal'.", false);
        initUv.addParameter("description", ParameterType.STRING,
                "Optional short description.", true);
        // init_userview is the only function registered through orchestratorOnly().
        functions.add(initUv.orchestratorOnly());

        return functions;
    }

    @Override
    protected String executeFunction(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String functionName = call.getName();
        JSONObject arguments = call.getArguments();
        // Logs the raw arguments before dispatch, so the debug log shows exactly what the model
        // sent even when a handler fails.
        LogUtil.debug(this.getClass().getName(), "[LLM→TOOL] function=" + functionName + " args=" + arguments);

        try {
            String result;
            switch (functionName) {
                case "generate_dashboard":
                    result = fnGenerateDashboard(arguments);
                    break;
                case "mutate_element":
                    result = fnMutateElement(arguments);
                    break;
                case "set_element_visibility":
                    result = fnSetElementVisibility(arguments);
                    break;
                case "patch_userview":
                    result = fnPatchUserview(arguments);
                    break;
                case "init_userview":
                    result = fnInitUserview(arguments);
                    break;
                default:
                    // An unknown function name returns an error payload instead of throwing, so
                    // the model gets it as an ordinary tool answer.
                    result = createErrorResult("Unknown function: " + functionName);
                    break;
            }
            LogUtil.debug(this.getClass().getName(), "[TOOL→LLM] function=" + functionName + " result=" + result);
            return result;
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Error in UiComposerAgentTool." + functionName);
            // Any exception escaping a handler is logged with its stack trace and rethrown
            // carrying only its message. fnInitUserview catches its own exceptions and never
            // reaches here.
            throw new AgentException("UiComposerAgentTool error: " + e.getMessage());
        }
    }

    // =========================================================================
    // generate_dashboard
    // =========================================================================

    private String fnGenerateDashboard(JSONObject args) {
        // Fetches the working userview before any argument checks, so every path below edits that
        // same tree in place.
        JSONObject userview = requireUserview();
        String categoryId = args.optString("categoryId", "").trim();
        String dashboardLabel = args.optString("dashboardLabel", "Dashboard");
        String formId = args.optString("formId", "").trim();
        // The dashboard id comes from the explicit id when given, otherwise from the label. Both
        // the menu id and the reference page id are derived from it.
        String dashId = resolveId(args.optString("id", ""), dashboardLabel);

        // formId is checked before anything is changed, so a missing form leaves the userview
        // exactly as it was.
        if (formId.isEmpty()) return createErrorResult("formId is required.");

        JSONArray tilesArr = resolveJsonArray(args, "tiles");
        JSONArray chartsArr = resolveJsonArray(args, "charts");
        if (tilesArr == null) tilesArr = new JSONArray();
        if (chartsArr == null) chartsArr = new JSONArray();

        JSONObject category;
        if (!categoryId.isEmpty()) {
            category = findCategoryById(userview, categoryId);
            // An unknown category id also returns before any change. The error lists the ids that
            // exist so the model can retry.
            if (category == null) return createErrorResult("Category '" + categoryId + "' not found. Available: " + listAllCategoryIds(userview));
        } else {
            // With no categoryId, a new category whose id comes from the label is appended at the
            // end of categories (the array is created if absent), and the dashboard menu goes into
            // it.
            categoryId = sanitizeId(dashboardLabel);
            JSONObject cat = new JSONObject();
            cat.put("className", "org.prinevik.apps.userview.model.UserviewCategory");
            JSONObject catProps = new JSONObject();
            catProps.put("id", categoryId); catProps.put("label", dashboardLabel);
            catProps.put("hide", ""); catProps.put("comment", "");
            cat.put("properties", catProps); cat.put("menus", new JSONArray());
            JSONArray categories = userview.optJSONArray("categories");
            if (categories == null) { categories = new JSONArray(); userview.put("categories", categories); }
            categories.put(cat);
            category = cat;
        }

        // The reference page holds the whole layout. Its id is "up-" plus the dashboard id, so
        // dashId "hr_analytics" gives "up-hr_analytics".
        JSONObject refPage = new JSONObject();
        refPage.put("className", "org.prinevik.apps.userview.model.UserviewPage");
        JSONObject refPageProps = new JSONObject();
        refPageProps.put("id", "up-" + dashId); refPage.put("properties", refPageProps);
        refPage.put("elements", new JSONArray());

        JSONObject dashMenu = new JSONObject();
        dashMenu.put("className", "org.prinevik.plugin.enterprise.DashboardMenu");
        JSONObject dashProps = new JSONObject();
        dashProps.put("id", dashId); dashProps.put("label", dashboardLabel);
        // Fixed menu defaults: plugin mode, a cache duration of "20" and a default portlet height
        // of "250". Only id and label come from the arguments.
        dashProps.put("mode", "plugins"); dashProps.put("userviewCacheDuration", "20");
        dashProps.put("userviewCacheScope", ""); dashProps.put("enableOffline", "");
        dashProps.put("customId", ""); dashProps.put("plugins", new JSONArray());
        dashProps.put("customHeader", ""); dashProps.put("customFooter", "");
        dashProps.put("defaultPortletHeight", "250"); dashProps.put("style-custom", "display:none;");
        dashMenu.put("properties", dashProps); dashMenu.put("referencePage", refPage);

        // Fallback tile colours, picked by the tile's index modulo 8. The tile at index 9 gets
        // palette entry 1, "#f59e0b".
        String[] TILE_COLORS = {"#3b82f6", "#f59e0b", "#10b981", "#ef4444", "#8b5cf6", "#059669", "#f97316", "#06b6d4"};

        // Tiles are split into rows of four. For 10 tiles, start takes 0, 4 and 8, giving rows of
        // 4, 4 and 2 tiles.
        for (int start = 0; start < tilesArr.length(); start += 4) {
            JSONObject columnsRow = buildColumnsRow();
            for (int i = start; i < Math.min(start + 4, tilesArr.length()); i++) {
                // A non-object entry is skipped but keeps its index, so colours and id suffixes
                // still follow positions in the input array.
                JSONObject td = tilesArr.optJSONObject(i); if (td == null) continue;
                String tileTitle = td.optString("title", "Count");
                // The aggregation type is trimmed and lowercased before buildHashVariable, so "SUM
                // " becomes "sum". A missing type defaults to "total".
                String aggrType = td.optString("aggregationType", "total").trim().toLowerCase();
                String field = td.optString("field", "");
                String icon = td.optString("icon", "<i class='fas fa-chart-bar'></i>");
                String color = td.optString("color", TILE_COLORS[i % TILE_COLORS.length]);
                String hashValue = buildHashVariable(aggrType, formId, field);
                String tileId = "tile_" + sanitizeId(tileTitle);
                // Three lookups are needed. The userview holds existing elements, but refPage is
                // not yet attached to it, and the current row is not yet in refPage. Two tiles
                // titled "Open" at indices 0 and 1 give a base id and that id plus "_1".
                if (findById(userview, tileId) != null || findById(refPage, tileId) != null || findById(columnsRow, tileId) != null) tileId += "_" + i;

                JSONObject tile = new JSONObject();
                tile.put("className", "org.prinevik.plugin.enterprise.InformationTileComponent");
                JSONObject tileProps = new JSONObject();
                tileProps.put("id", tileId); tileProps.put("title", tileTitle);
                tileProps.put("value", hashValue); tileProps.put("icon", icon);
                tileProps.put("color", color); tileProps.put("colClass", "col-md-3");
                tileProps.put("height", "auto"); tileProps.put("template", buildTileTemplate());
                tile.put("properties", tileProps);
                addChildColumnToRow(columnsRow, tile);
            }
            // Each row is appended to the page after it is filled, so later rows' id checks can
            // see it through findById(refPage, ...).
            refPage.getJSONArray("elements").put(columnsRow);
        }

        // Charts go two per row. Three charts give one row of 2 and one row of 1, placed after all
        // tile rows.
        for (int start = 0; start < chartsArr.length(); start += 2) {
            JSONObject columnsRow = buildColumnsRow();
            for (int i = start; i < Math.min(start + 2, chartsArr.length()); i++) {
                JSONObject cd = chartsArr.optJSONObject(i); if (cd == null) continue;
                String chartTitle = cd.optString("title", "Chart");
                String chartType = cd.optString("chartType", "bar").trim().toLowerCase();
                String groupBy = cd.optString("groupByField", "");
                String aggField = cd.optString("aggregateField", groupBy);
                // The function name is uppercased and given a trailing underscore if it lacks one,
                // so "afd_sum" becomes "AFD_SUM_".
                String aggFunc = cd.optString("aggregateFunction", "AFD_COUNT_").trim().toUpperCase();
                if (!aggFunc.endsWith("_")) aggFunc += "_";
                // optString's default only covers a missing key. An aggregateField sent as "" is
                // mapped to groupBy here.
                if (aggField.isEmpty()) aggField = groupBy;
                // A chart without groupByField is dropped entirely. It does not stop the other
                // charts in the same row.
                if (groupBy.isEmpty()) continue;
                // The key joins function and field, so "AFD_SUM_" with field "amount" gives
                // "AFD_SUM_amount".
                String aggKey = aggFunc + aggField;
                String chartId = "chart_" + sanitizeId(chartTitle);
                // Same three-place id check as for tiles, with the chart's index as the suffix.
                if (findById(userview, chartId) != null || findById(refPage, chartId) != null || findById(columnsRow, chartId) != null) chartId += "_" + i;
                JSONObject chart = buildChart(chartId, chartTitle, chartType, formId, groupBy, aggKey, aggField, aggFunc);
                addChildColumnToRow(columnsRow, chart);
            }
            refPage.getJSONArray("elements").put(columnsRow);
        }

        JSONObject menuComp = new JSONObject();
        menuComp.put("className", "menu-component");
        // The menu-component entry is always the last element of the page, after all tile and
        // chart rows.
        refPage.getJSONArray("elements").put(menuComp);

        JSONArray menus = category.optJSONArray("menus");
        if (menus == null) { menus = new JSONArray(); category.put("menus", menus); }
        // The menu is attached to the category only once it is fully built, after all rows and the
        // trailing component are in place.
        menus.put(dashMenu);

        persistUserview(userview);
        // The reported counts are the lengths of the input arrays, taken before any entries were
        // skipped.
        return createSuccessResult("Dashboard '" + dashboardLabel + "' generated with "
            + tilesArr.length() + " tile(s) and " + chartsArr.length() + " chart(s).", userview);
    }

    // =========================================================================
    // mutate_element
    // =========================================================================

    private String fnMutateElement(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "");
        // The operation is trimmed and lowercased, so " MERGE " is accepted as merge.
        String operation = args.optString("operation", "").trim().toLowerCase();
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");
        if (operation.isEmpty()) return createErrorResult("operation is required.");

        // The element must exist before the operation is checked, so an unknown id is reported as
        // not found even when the operation is also invalid.
        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        switch (operation) {
            case "remove":
                // removeById searches the whole tree and takes the element's children with it. A
                // false result returns an error before anything is persisted.
                if (!removeById(userview, elementId)) return createErrorResult("Could not remove element '" + elementId + "'.");
                persistUserview(userview);
                return createSuccessResult("Element '" + elementId + "' removed.", userview);
            case "merge":
            // set_label shares the merge path. The payload keys are written as given, so set_label
            // is not limited to the label key.
            case "set_label":
                JSONObject payload = resolvePayloadObject(args);
                if (payload == null || payload.length() == 0) return createErrorResult("payload is required for operation '" + operation + "'.");
                JSONObject props = element.optJSONObject("properties");
                if (props == null) { props = new JSONObject(); element.put("properties", props); }
                // The merge is shallow. Keys in the payload replace whole values, including nested
                // objects and arrays, and keys not in the payload are kept.
                for (String key : payload.keySet()) {
                    props.put(key, payload.get(key));
                }
                persistUserview(userview);
                return createSuccessResult("Element '" + elementId + "' updated.", userview);
            default:
                return createErrorResult("Unsupported operation '" + operation + "'. Use: merge, remove, set_label.");
        }
    }

    // =========================================================================
    // patch_userview — multi-op JSON-patch engine
    // =========================================================================

    private String fnPatchUserview(JSONObject args) {
        JSONObject userview = requireUserview();
        JSONArray operations = resolveJsonArray(args, "operations");
        if (operations == null || operations.length() == 0) {
            return createErrorResult("operations array is required and must not be empty.");
        }

        int applied = 0;
        StringBuilder log = new StringBuilder();

        // Operations run in order on the same tree, so a later operation sees earlier changes. For
        // example, merge can target an element added earlier in the batch.
        for (int i = 0; i < operations.length(); i++) {
            // Non-object entries are skipped silently: they are neither counted nor mentioned in
            // the warnings.
            JSONObject op = operations.optJSONObject(i); if (op == null) continue;
            String opType = op.optString("op", "");
            try {
                switch (opType) {
                    // applied is only incremented after a handler returns normally. An operation
                    // that throws shows up only in the warning log.
                    case "add": patchOpAdd(userview, op); applied++; break;
                    case "merge": patchOpMerge(userview, op); applied++; break;
                    case "remove": patchOpRemove(userview, op); applied++; break;
                    default: log.append("Skipped unknown op type '").append(opType).append("'. "); break;
                }
            } catch (Exception e) {
                // Log and continue — one bad op must not block the rest
                log.append("Op[").append(i).append("] '").append(opType)
                   .append("' failed: ").append(e.getMessage()).append(". ");
                LogUtil.warn(this.getClass().getName(), "patch_userview op failed (skipped): " + e.getMessage());
            }
        }

        // One write for the whole batch.
        persistUserview(userview);

        // An unmatched theme id leaves the userview on the default theme, so warn about it.
        String themeWarning = checkThemeExists(userview);
        // The theme check runs on the patched tree, so a theme id set by this batch is checked
        // too. It only adds a warning and never undoes anything.
        if (themeWarning != null) log.append(themeWarning);

        String msg = applied + " operation(s) applied.";
        // For example, "2 operation(s) applied. Warnings: Op[1] 'remove' failed: remove: element
        // not found: x. ". Partial failure is still reported as success.
        if (log.length() > 0) msg += " Warnings: " + log;
        return createSuccessResult(msg, userview);
    }

    /**
     * Returns null when no theme id is set, when there is no current app, when the id matches an
     * installed theme, or when the lookup fails. Only a completed lookup with no match produces
     * the warning text.
     */
    private String checkThemeExists(JSONObject userview) {
        String themeId = extractThemeId(userview);
        if (themeId.isEmpty()) return null;
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            if (appDef == null) return null;
            BuilderDefinitionDao builderDefinitionDao =
                    (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
            // Lists the "theme" builder definitions of the current app and compares each
            // definition id exactly with the extracted theme id.
            Collection<BuilderDefinition> themes = builderDefinitionDao.getBuilderDefinitionList(
                    "theme", null, appDef, "name", false, null, null);
            if (themes != null) {
                for (BuilderDefinition bd : themes) {
                    if (themeId.equals(bd.getId())) return null;
                }
            }
        } catch (Exception e) {
            // A failed lookup is logged and treated as no warning, so patch results never fail
            // because of the theme check.
            LogUtil.warn(this.getClass().getName(),
                    "checkThemeExists: could not look up installed themes: " + e.getMessage());
            return null;
        }
        return "Theme '" + themeId + "' was not found among installed themes; the userview will "
                + "use the default theme until '" + themeId + "' is installed. ";
    }

    /**
     * Extracts the theme id from a userview JSON, checking
     * setting.properties.theme first and then properties.theme.
     */
    static String extractThemeId(JSONObject userview) {
        // Because the setting is checked first, a userview with setting theme "a" and properties
        // theme "b" yields "a". "b" is used only when the setting gives an empty id.
        JSONObject setting = userview.optJSONObject("setting");
        JSONObject settingProps = (setting != null) ? setting.optJSONObject("properties") : null;
        String id = themeIdFrom(settingProps != null ? settingProps.optJSONObject("theme") : null);
        if (!id.isEmpty()) return id;
        return themeIdFrom(userview.optJSONObject("properties") != null
                ? userview.getJSONObject("properties").optJSONObject("theme") : null);
    }

    /**
     * Tries four places in order: theme.properties.id, theme.properties.themeId, theme.id, then
     * theme.themeId. For {"properties":{"themeId":"t1"},"id":"x"} it returns "t1". It returns ""
     * when none is set or theme is null.
     */
    private static String themeIdFrom(JSONObject theme) {
        if (theme == null) return "";
        JSONObject themeProps = theme.optJSONObject("properties");
        if (themeProps != null) {
            String id = themeProps.optString("id", "");
            if (id.isEmpty()) id = themeProps.optString("themeId", "");
            if (!id.isEmpty()) return id;
        }
        String id = theme.optString("id", "");
        return id.isEmpty() ? theme.optString("themeId", "") : id;
    }

    private String fnSetElementVisibility(JSONObject args) {
        JSONObject userview = requireUserview();
        String elementId = args.optString("elementId", "").trim();
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        JSONObject element = findById(userview, elementId);
        if (element == null) return createErrorResult("Element '" + elementId + "' not found.");

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // clear takes precedence: with clear "true", rules, hidden and permissionKey are ignored,
        // and both hidden and permission_rules are removed.
        String clear = args.optString("clear", "").trim();
        boolean clearAll = "true".equalsIgnoreCase(clear);
        if (clearAll) {
            props.remove("hidden");
            props.remove("permission_rules");
            persistUserview(userview);
            return createSuccessResult("Visibility cleared for '" + elementId + "'.", userview);
        }

        // A rules object takes precedence over the single hidden/permissionKey pair. Those two
        // arguments are not read on this path.
        JSONObject rules = resolvePayloadFromKey(args, "rules");
        if (rules != null) {
            JSONObject ruleStore = props.optJSONObject("permission_rules");
            // An existing rule store is changed in place. A new one is attached to the properties
            // only if it ends up non-empty.
            if (ruleStore == null) ruleStore = new JSONObject();
            for (String key : rules.keySet()) {
                Object rawRule = rules.get(key);
                String hiddenValue;
                // A rule may be an object or a bare value, so {"manager":"true"} is handled like
                // {"manager":{"hidden":"true"}}.
                if (rawRule instanceof JSONObject) {
                    hiddenValue = normalizeHiddenValue(((JSONObject) rawRule).opt("hidden"));
                } else {
                    hiddenValue = normalizeHiddenValue(rawRule);
                }
                // The key "default", in any letter case, maps to the element's own hidden
                // property, not to a permission_rules entry.
                if ("default".equalsIgnoreCase(key)) {
                    if (!hiddenValue.isEmpty()) {
                        props.put("hidden", hiddenValue);
                    } else {
                        props.remove("hidden");
                    }
                } else {
                    // A non-empty normalized value stores {"hidden": value} under the key. An
                    // empty one deletes that key's rule.
                    if (!hiddenValue.isEmpty()) {
                        JSONObject ruleObj = new JSONObject();
                        ruleObj.put("hidden", hiddenValue);
                        ruleStore.put(key, ruleObj);
                    } else {
                        ruleStore.remove(key);
                    }
                }
            }
            // An emptied store is removed instead of being left as {}, so an element whose rules
            // are all cleared carries no permission_rules key.
            if (ruleStore.length() > 0) {
                props.put("permission_rules", ruleStore);
            } else {
                props.remove("permission_rules");
            }
            persistUserview(userview);
            return createSuccessResult("Visibility rules updated for '" + elementId + "'.", userview);
        }

        // Single-rule path. A missing permissionKey defaults to "default", which targets the
        // hidden property.
        String permissionKey = args.optString("permissionKey", "default").trim();
        String hiddenRaw = args.optString("hidden", "").trim();
        // A blank hidden is rejected on this path before any change. Only the rules path accepts
        // empty values, to clear rules.
        if (hiddenRaw.isEmpty()) return createErrorResult("hidden is required unless rules is provided.");
        String hiddenValue = normalizeHiddenValue(hiddenRaw);

        if ("default".equalsIgnoreCase(permissionKey)) {
            if (!hiddenValue.isEmpty()) {
                props.put("hidden", hiddenValue);
            } else {
                props.remove("hidden");
            }
        } else {
            // Same storage rules as the rules path: set or delete the key's entry, then drop
            // permission_rules if it is left empty.
            JSONObject ruleStore = props.optJSONObject("permission_rules");
            if (ruleStore == null) ruleStore = new JSONObject();
            if (!hiddenValue.isEmpty()) {
                JSONObject ruleObj = new JSONObject();
                ruleObj.put("hidden", hiddenValue);
                ruleStore.put(permissionKey, ruleObj);
            } else {
                ruleStore.remove(permissionKey);
            }
            if (ruleStore.length() > 0) {
                props.put("permission_rules", ruleStore);
            } else {
                props.remove("permission_rules");
            }
        }

        persistUserview(userview);
        return createSuccessResult("Visibility updated for '" + elementId + "'.", userview);
    }

    /**
     * Creates a brand-new userview via {@link GeneratorUtil#createNewUserviewJson}
     * and installs it as the working canvas. The id is derived from the name and
     * uniquified against existing userviews in the current app. It is NOT saved
     * here — persistence happens for the whole result downstream.
     */
    private String fnInitUserview(JSONObject args) {
        try {
            // A missing name defaults to "New Userview". That counts as a usable name, so
            // canvasToKeep returns null for it.
            String name = args.optString("name", "New Userview");
            String desc = args.optString("description", "");

            // A request without a usable name keeps the existing userview as the canvas.
            JSONObject canvas = canvasToKeep(name, CURRENT_USERVIEW.get());
            if (canvas != null) return existingUserviewResult(canvas);

            JSONObject appContext = APP_CONTEXT.get();
            // APP_CONTEXT is the per-thread app descriptor. Its appId and appVersion select the
            // app version that the new userview must be unique within.
            if (appContext == null) return createErrorResult("No app context available — cannot create userview.");

            String appId = appContext.optString("appId");
            String appVersion = appContext.optString("appVersion");
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // A non-numeric appVersion throws NumberFormatException. The catch below turns it into
            // an error result.
            AppDefinition appDef = appDefDao.loadVersion(appId, Long.parseLong(appVersion));
            if (appDef == null) return createErrorResult("App not found: " + appId + " v" + appVersion);

            UserviewDefinitionDao uvDao = (UserviewDefinitionDao)
                    AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            // Lowercases the name, turns each run of non [a-z0-9] characters into one underscore,
            // then trims edge underscores. "  Service Desk Portal! " gives "service_desk_portal".
            // A name with none of those characters falls back to "userview".
            String baseId = name.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
            if (baseId.isEmpty()) baseId = "userview";

            // A userview with this exact name already exists — reuse it instead of
            // creating a second one. When the name is new this misses and we fall
            // through to creating one.
            JSONObject namedJson = ExistingUserviewResolver.findSameNamedJson(appDef, name, baseId);
            if (namedJson != null) return existingUserviewResult(namedJson);

            String uvId = baseId;
            int suffix = 1;
            // Adds an increasing suffix until the id is free: with "hr" and "hr_1" taken, the new
            // id is "hr_2".
            while (uvDao.loadById(uvId, appDef) != null) {
                uvId = baseId + "_" + (suffix++);
            }

            // The template comes from GeneratorUtil. A null or empty string is reported as an
            // error before any holder is changed.
            String jsonStr = GeneratorUtil.createNewUserviewJson(uvId, name, desc);
            if (jsonStr == null || jsonStr.isEmpty()) {
                return createErrorResult("Failed to generate userview template.");
            }
            JSONObject uvJson = new JSONObject(jsonStr);

            // Both holders receive the same object, so later edits through CURRENT_USERVIEW also
            // show up in RESULT_HOLDER.
            CURRENT_USERVIEW.set(uvJson);
            RESULT_HOLDER.set(uvJson);

            JSONObject result = new JSONObject();
            result.put("status", "ok");
            result.put("userviewId", uvId);
            result.put("message", "Userview '" + name + "' (id=" + uvId + ") created. Now add categories and menus as requested.");
            return result.toString();
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "init_userview failed");
            // Every failure in this handler, including parsing and DAO errors, becomes an error
            // result string, so executeFunction's catch is never reached.
            return createErrorResult("Failed to initialize userview: " + e.getMessage());
        }
    }

    /**
     * Decides whether an init_userview call should keep the userview the app
     * already has (returned) or create a new one (null). Reuse applies when the
     * requested name yields no usable userview id (blank or all-symbol) AND an
     * existing userview carrying a properties.id is present.
     *
     * <p>A named request is handled by the caller — either reused by the
     * same-name resolver or created new.</p>
     */
    static JSONObject canvasToKeep(String name, JSONObject current) {
        // Only Unicode letters and digits count as usable. "***" with a current userview whose id
        // is "main" returns that userview, while "Équipe" counts as named and returns null.
        boolean unnamed = name == null || name.replaceAll("[^\\p{L}\\p{N}]+", "").isEmpty();
        if (!unnamed || current == null) return null;
        JSONObject props = current.optJSONObject("properties");
        return (props != null && !props.optString("id", "").isEmpty()) ? current : null;
    }

    /**
     * Installs an existing userview as the working canvas and returns the
     * standard result, signalling that nothing new was created.
     */
    static String existingUserviewResult(JSONObject existing) {
        // Sets only CURRENT_USERVIEW. RESULT_HOLDER is not changed on this path.
        CURRENT_USERVIEW.set(existing);
        JSONObject props = existing.optJSONObject("properties");
        String id   = (props != null) ? props.optString("id", "")   : "";
        // The display name falls back to the id when properties.name is absent.
        String name = (props != null) ? props.optString("name", id) : id;

        JSONObject result = new JSONObject();
        result.put("status", "ok");
        result.put("userviewId", id);
        // created false marks reuse. The fresh-creation result in fnInitUserview carries no
        // created key.
        result.put("created", false);
        result.put("message", "This app already has the userview '" + name + "' (id=" + id
                + "), so no new userview was created. It is now the working canvas: make the "
                + "requested changes to it. Create a separate userview only if the user "
                + "explicitly asked for an additional one, and give it a different name.");
        return result.toString();
    }

    // =========================================================================
    // patch_userview operation handlers
    // =========================================================================

    /**
     * ADD: { op: "add", path: "categories[id=cat1]/menus", value: {...} }
     * Navigates structural tree, appends value to the resolved array.
     */
    private void patchOpAdd(JSONObject userview, JSONObject op) {
        String path = op.optString("path", "");
        Object value = op.opt("value");
        if (path.isEmpty()) throw new IllegalArgumentException("add: missing 'path'");
        if (value == null) throw new IllegalArgumentException("add: missing 'value'");
        // resolveArrayPath errors and a path that does not reach an array propagate as exceptions.
        // The per-op catch in fnPatchUserview records them and moves on.
        JSONArray target = resolveArrayPath(userview, path);
        // The value is appended unchanged at the end of the array, with no id-uniqueness or schema
        // check.
        target.put(value);
    }

    /**
     * MERGE: { op: "merge", id: "element-id", value: { key: value, ... } }
     * Updates properties of the element matching id.
     */
    private void patchOpMerge(JSONObject userview, JSONObject op) {
        String id = op.optString("id", "");
        JSONObject patch = op.optJSONObject("value");
        if (id.isEmpty()) throw new IllegalArgumentException("merge: missing 'id'");
        if (patch == null) throw new IllegalArgumentException("merge: missing 'value'");

        JSONObject element = findById(userview, id);
        if (element == null) throw new IllegalArgumentException("merge: element not found: " + id);

        JSONObject props = element.optJSONObject("properties");
        if (props == null) { props = new JSONObject(); element.put("properties", props); }

        // Shallow merge like mutate_element: each key replaces the whole existing value, and other
        // properties are kept.
        for (String key : patch.keySet()) {
            props.put(key, patch.get(key));
        }
    }

    /**
     * REMOVE: { op: "remove", id: "element-id" }
     * Deletes the element matching id anywhere in the tree.
     */
    private void patchOpRemove(JSONObject userview, JSONObject op) {
        String id = op.optString("id", "");
        if (id.isEmpty()) throw new IllegalArgumentException("remove: missing 'id'");
        // A missing element counts as a failure, so it appears in the batch warnings instead of
        // being counted as applied.
        if (!removeById(userview, id)) throw new IllegalArgumentException("remove: element not found: " + id);
    }
}
