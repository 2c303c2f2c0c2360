/*
 * Exposes four read-only functions to the language model and answers them from state held by
 * UiComposerToolBase: the seeded app context, the current userview, the selected element id and a
 * cached palette. getFunctions declares each function's name, parameters and the description the
 * model reads. executeFunction maps the called name to one private handler and returns that
 * handler's JSON string. The element and structure functions need a userview in the session and
 * return an error result without one. The app-context and palette functions fall back to a small
 * explanatory object when their holder is empty.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppContextTool extends UiComposerToolBase {

    // ── Tool identity ─────────────────────────────────────────────────────────

    @Override public String getName() { return "AppContextTool"; }

    @Override
    public String getVersion() {
        // The version is read from the shared message bundle under AgentBuilder's class name, so
        // every plugin in this package reports the same version string.
        return AppPluginUtil.getMessage("agentBuilder.version",
            AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override public String getClassName() { return getClass().getName(); }

    @Override public String getIcon() { return "<i class=\"fas fa-info-circle\"></i>"; }

    @Override
    public String getLabel() {
        // The message key is built from getName(), for example "AppContextTool.label", so renaming
        // the tool changes which bundle entry is read.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getInfoTemplate() {
        // Unlike the BeanShell plugins, this info template is fixed HTML with no message lookup
        // and no property placeholders.
        return "<div><dl><dt>Name</dt><dd>AppContextTool</dd>"
             + "<dt>Description</dt><dd>Read-only context: app forms/datalists, element JSON inspection, userview structure</dd></dl></div>";
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean hasUserviewContext() {
        // Only a null check on the inherited CURRENT_USERVIEW holder; the element and structure
        // handlers call this first so they can return an error result instead of calling
        // requireUserview with nothing to read.
        return CURRENT_USERVIEW.get() != null;
    }

    // ── Functions ─────────────────────────────────────────────────────────────

    @Override
    public Functions getFunctions() {
        // Each name registered here must also appear as a case in executeFunction; a name added
        // only here would reach the default branch and get an "Unknown function" error result.
        Functions functions = new Functions();

        // get_app_context declares no parameters; its long description is the only guidance the
        // model gets about using these ids in other tools and hash variables.
        Function getCtx = new Function(
            "get_app_context",
            "Return all forms (with numeric column names), datalists, and workflow processes registered in the current Prinevik app. "
            + "\n\nWHEN TO CALL: ALWAYS call this before: (a) constructing a hash variable such as "
            + "#datalist.total.<datalistId>#, #datalist.col.sum.<datalistId>.<columnId>?decimal(2)# "
            + "(these take a DATALIST id from 'datalists', never a form id); "
            + "(b) supplying a formId or datalistId argument to any other function; "
            + "(c) editing an information tile's 'value' field. "
            + "\n\nHOW TO USE THE RESPONSE: 'forms' is an array of {id, name, tableName, columnNames[]}. "
            + "Use 'id' as formId arguments. Use 'columnNames' to pick numeric field names for sum/avg aggregations. "
            + "'datalists' is an array of {id, name}. Use 'id' as datalistId arguments. "
            + "'processes' is an array of {id, name}. Use 'id' as processId arguments. "
            + "\n\nIMPORTANT: Do not guess or invent form/datalist/process IDs. Only use IDs returned by this function.");
        functions.add(getCtx);

        Function getEl = new Function(
            "get_element_json",
            "Return the complete current JSON of a single element in the userview, looked up by its id. "
            + "\n\nWHEN TO CALL: Call this before using mutate_element with operation=merge, so you can "
            + "see which property keys already exist and what values they hold. Also useful for: "
            + "inspecting a chart's current binder/datasource config, seeing a tile's template HTML, "
            + "or reading an accordion's panel structure before editing. "
            + "\n\nHOW TO USE THE RESPONSE: The response contains the raw JSON node for the element. "
            + "Properties you want to change are under the 'properties' key of that node. "
            + "Pass the keys you want to update as the payload in mutate_element (merge). "
            + "\n\nNote: this function does NOT modify anything — it is purely read-only.");
        // elementId is this function's only parameter, and fnGetElementJson reads it with
        // optString, so an absent value becomes "" and gets an error result rather than an
        // exception.
        getEl.addParameter("elementId", Function.ParameterType.STRING,
            "The exact 'id' value from the element's properties object. Example: 'chart_requests_by_dept', 'tile_total_requests'. Use list_page_elements or list_navigation_structure to find the correct id if unknown.");
        functions.add(getEl);

        Function getStruct = new Function(
            "get_userview_structure",
            "Return a compact hierarchical summary of the entire userview: all categories, their menu entries "
            + "(with id, label, type), and a flat list of element ids on each dashboard/page. "
            + "\n\nWHEN TO CALL: Call this when the user refers to a part of the UI by name or description "
            + "rather than by id, and you need to resolve the correct element id before editing. "
            + "Also useful for understanding the overall structure before planning a series of changes. "
            + "\n\nHOW TO USE THE RESPONSE: Each category shows its id and label plus an array of menus. "
            + "Each menu shows its id, label, and short type name. Dashboard/page menus also show "
            + "their element ids inline. Use the ids found here in edit_*, mutate_element, or add_* calls.");
        functions.add(getStruct);

        // get_palette_tools takes no parameters and only serves the palette cache; it never builds
        // palette data itself.
        Function getPalette = new Function(
            "get_palette_tools",
            "Return all available page-component plugins and their exact className values. "
            + "\n\nWHEN TO CALL: Only call this when the user asks to add a custom or unfamiliar component type "
            + "whose className is not listed in the CANONICAL COMPONENT TEMPLATES section of the system prompt. "
            + "Standard components (InformationTileComponent, SqlChartMenu, HeadingComponent, ParagraphComponent, "
            + "ButtonComponent, ImageComponent, etc.) already have their classNames defined — do NOT call this "
            + "function for those. "
            + "\n\nHOW TO USE THE RESPONSE: Find the entry whose label or className matches what the user wants. "
            + "Use the exact 'className' value in add_page_component or patch_userview.");
        functions.add(getPalette);

        return functions;
    }

    // ── Dispatch ──────────────────────────────────────────────────────────────

    @Override
    protected String executeFunction(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String fn = call.getName();
        JSONObject args = call.getArguments();
        // Arguments here and results below are logged whole at debug level, so large userview JSON
        // appears in full in the debug log.
        LogUtil.debug(getClass().getName(), "[LLM→TOOL] function=" + fn + " args=" + args);

        try {
            String result;
            switch (fn) {
                case "get_app_context":        result = fnGetAppContext();               break;
                case "get_element_json":       result = fnGetElementJson(args);           break;
                case "get_userview_structure": result = fnGetUserviewStructure();         break;
                case "get_palette_tools":      result = fnGetPaletteTools();               break;

                default:
                    // An unknown name gives an error result string rather than an exception, so
                    // the model sees the message as an ordinary tool reply.
                    result = createErrorResult("Unknown function: " + fn);                break;
            }
            LogUtil.debug(getClass().getName(), "[TOOL→LLM] function=" + fn + " result=" + result);
            return result;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error in AppContextTool." + fn);
            throw new AgentException("AppContextTool error: " + e.getMessage());
        }
    }

    // ── Builder function implementations ─────────────────────────────────────

    private String fnGetAppContext() {
        // With no seeded context the reply still has the forms, datalists and processes keys, as
        // empty arrays plus a note, so the reply has the same shape as the seeded case.
        JSONObject ctx = APP_CONTEXT.get();
        if (ctx == null) {
            JSONObject empty = new JSONObject();
            empty.put("note", "App context not seeded — no form/datalist data available.");
            empty.put("forms",     new JSONArray());
            empty.put("datalists", new JSONArray());
            empty.put("processes", new JSONArray());
            return empty.toString();
        }
        String selectedId = SELECTED_ELEMENT_ID.get();
        // Re-parsing the serialized text gives an independent copy, so adding the selection keys
        // below leaves the shared APP_CONTEXT object unchanged for later calls.
        JSONObject result = new JSONObject(ctx.toString());
        // An empty selection id is treated like null, so no selection keys are added.
        if (selectedId != null && !selectedId.isEmpty()) {
            result.put("selectedElementId", selectedId);
            result.put("selectedElementNote", "The user currently has element '" + selectedId
                + "' selected in the UI builder. This is supplementary context — decide yourself if it is relevant to the current request.");
        }
        return result.toString();
    }

    private String fnGetElementJson(JSONObject args) {
        // The userview check runs before the argument check, so a session without a userview gets
        // this message even when elementId is missing.
        if (!hasUserviewContext()) return createErrorResult("get_element_json is only available in the UI composer — there is no userview in this session. Use get_app_context for app artifacts.");
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return createErrorResult("elementId is required.");

        JSONObject userview = requireUserview();
        JSONObject el = findById(userview, elementId);
        // A null from findById means no element has that id; the error names two lookup functions
        // the model can call next.
        if (el == null) return createErrorResult("Element '" + elementId + "' not found. Use get_userview_structure or list_page_elements to find valid ids.");

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("elementId", elementId);
        // The matched node goes under "element" as it is found and is serialized at once by
        // toString.
        result.put("element", el);
        return result.toString();
    }

    private String fnGetPaletteTools() {
        JSONObject cached = PALETTE_ELEMENTS.get();
        // A null cache and an empty cache both produce an object with only a note, with neither a
        // success flag nor an error.
        if (cached == null || cached.length() == 0) {
            JSONObject result = new JSONObject();
            result.put("note", "No palette data available for this session.");
            return result.toString();
        }
        return cached.toString();
    }

    private String fnGetUserviewStructure() {
        if (!hasUserviewContext()) return createErrorResult("get_userview_structure is only available in the UI composer — there is no userview in this session. Use get_app_context for app artifacts.");
        JSONObject userview = requireUserview();
        // buildNavigationSummary produces the per-category summaries that the loop below fills in
        // with page element ids.
        JSONArray navSummary = buildNavigationSummary(userview);

        // Enrich dashboard/page menus with their component ids
        JSONArray categories = userview.optJSONArray("categories");
        // Summaries are paired with userview entries by position: menu 2 of category 0 updates
        // navSummary[0].menus[2]. This depends on the summary keeping the userview's order, and
        // any position with no summary entry is skipped.
        if (categories != null) {
            for (int ci = 0; ci < categories.length(); ci++) {
                JSONObject cat = categories.optJSONObject(ci);
                if (cat == null) continue;
                JSONArray menus = cat.optJSONArray("menus");
                if (menus == null) continue;
                JSONObject catSummary = navSummary.optJSONObject(ci);
                if (catSummary == null) continue;
                JSONArray menuSummaries = catSummary.optJSONArray("menus");
                if (menuSummaries == null) continue;
                for (int mi = 0; mi < menus.length(); mi++) {
                    JSONObject menu = menus.optJSONObject(mi);
                    JSONObject menuSummary = menuSummaries.optJSONObject(mi);
                    if (menu == null || menuSummary == null) continue;
                    JSONObject refPage = menu.optJSONObject("referencePage");
                    // Only menus that hold a referencePage object are enriched; all other menus
                    // keep whatever buildNavigationSummary gave them.
                    if (refPage != null) {
                        JSONArray pageElements = buildPageElementsSummary(menu);
                        // Empty element lists are left out, so a page with no components gets no
                        // pageElements key rather than an empty array.
                        if (pageElements.length() > 0) {
                            menuSummary.put("pageElements", pageElements);
                        }
                    }
                }
            }
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("structure", navSummary);
        // The selected id is added here as well, but without the explanatory note that
        // get_app_context attaches.
        String selectedId = SELECTED_ELEMENT_ID.get();
        if (selectedId != null && !selectedId.isEmpty()) {
            result.put("selectedElementId", selectedId);
        }
        return result.toString();
    }

}
