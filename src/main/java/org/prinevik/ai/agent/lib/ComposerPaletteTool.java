/*
 * Gives an agent three callable functions for reading builder palette metadata and saved forms,
 * and provides static builders that produce those palettes as JSON. execute routes by function
 * name. get_form_json loads a stored form through the DAO beans, using the app id and version held
 * in ComposerOrchestratorTool.APP_CONTEXT. The other two functions find a matching, enabled
 * AbstractComposerChat plugin, read its server-side palette, and then either filter it by class
 * name or reduce it to a className→label index. Each static builder fetches the plugin manager
 * bean and merges registered plugins with fixed node definitions into one JSON object keyed by
 * class name. buildDatalistPaletteFromForm calls buildFormPalette to learn which form element
 * classes count as fields.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataListAction;
import org.prinevik.apps.datalist.model.DataListBinder;
import org.prinevik.apps.datalist.model.DataListColumnFormat;
import org.prinevik.apps.datalist.model.DataListDisplayColumn;
import org.prinevik.apps.datalist.model.DataListFilterType;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.userview.model.PageComponent;
import org.prinevik.apps.userview.model.SimplePageComponent;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.plugin.base.ApplicationPlugin;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONObject;

/**
 * Hidden AgentTool that is not shown in the Agent Builder tool picker.
 *
 * Reads palette metadata server-side from the AbstractComposerChat plugin identified
 * by the composerFunction argument.
 *
 * Provides three functions:
 *   - get_palette(composerFunction)         → compact className→label index
 *   - get_element_schema(composerFunction, classNames) → full property schema for specific elements
 *   - get_form_json(formId)                  → fetch the saved JSON of an existing app form
 */
public class ComposerPaletteTool extends AgentToolAbstract {

    /**
     * getLabel and getDescription use this name as the prefix of their message keys, so renaming
     * it changes which bundle entries they read.
     */
    @Override
    public String getName() {
        return "ComposerPaletteTool";
    }

    @Override
    public String getVersion() {
        // The version comes from a shared bundle key rather than from the tool name, so every
        // agent plugin that reads this key reports the same version.
        return AppPluginUtil.getMessage("agentBuilder.version", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        // Every getMessage call in this class passes this runtime class name as its class
        // argument.
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        // Looks up the key "ComposerPaletteTool.label" in the agent plugin message bundle.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        // Looks up the "ComposerPaletteTool.desc" key in the same bundle that getLabel uses.
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        // The tool has no configurable properties, so it reports an empty JSON array of property
        // options.
        return "[]";
    }

    /** Hidden: not exposed in Agent Builder tool picker. */
    @Override
    public Boolean isHidden() {
        // Returning true keeps the tool out of the Agent Builder picker, though its functions can
        // still be called when they are offered to the agent.
        return true;
    }

    @Override
    public String getIcon() {
        // The icon is a raw HTML fragment that is returned as is.
        return "<i class=\"fas fa-palette\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        // The info template is fixed markup with no placeholders.
        return "<div>Composer Palette Tool</div>";
    }

    @Override
    public Functions getFunctions() {
        // Declares the three functions that execute recognises. Every parameter is registered with
        // its required flag set to true.
        Functions functions = new Functions();

        // Each description tells the model to call this function before get_element_schema, which
        // keeps the first response small.
        Function paletteFn = new Function("get_palette",
            "Retrieve a compact className\u2192label index of available element types for a builder composer. " +
            "Call this first to discover what element types exist. Returns {className: label} only — " +
            "call get_element_schema for property details.");
        // execute compares this value exactly against each composer plugin's orchestrator function
        // name, so it must match exactly.
        paletteFn.addParameter("composerFunction", Function.ParameterType.STRING,
            "The composer function name to query (e.g. 'edit_form', 'edit_datalist')", true);
        functions.add(paletteFn);

        // get_element_schema returns the full palette entries, so it costs more than get_palette
        // and is meant for elements that are actually needed.
        Function schemaFn = new Function("get_element_schema",
            "Fetch full property schema for one or more specific element types from a composer palette. " +
            "Call this after get_palette when you need property names, defaults, or type info for elements you are about to use.");
        schemaFn.addParameter("composerFunction", Function.ParameterType.STRING,
            "The composer function name (same as used in get_palette)", true);
        // The class names arrive as one comma-separated string rather than a JSON array; execute
        // splits this string on commas and trims each piece.
        schemaFn.addParameter("classNames", Function.ParameterType.STRING,
            "Comma-separated list of exact classNames to get schemas for", true);
        functions.add(schemaFn);

        // get_form_json has no palette dependency and reads from the application's stored forms
        // instead.
        Function formFn = new Function("get_form_json",
            "Fetch the saved JSON definition of an existing Prinevik form by its form ID. " +
            "Use this when the app already has a form and you need its JSON to pass as formJson to edit_datalist.");
        // fetchFormJson resolves the id only within the app version taken from the orchestrator
        // context.
        formFn.addParameter("formId", Function.ParameterType.STRING,
            "The form definition ID (from the APP FORMS list in the system prompt)", true);
        functions.add(formFn);

        return functions;
    }

    /**
     * Dispatches on the function name. get_form_json is handled first. Any other name goes through
     * the composer plugin lookup and then either the schema filter or the compact index.
     */
    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // The function name is the only thing that selects a branch, and it is compared with exact
        // string equality.
        String fnName = call.getName();

        // get_form_json fetches from DB — handled separately (no palette dependency)
        if ("get_form_json".equals(fnName)) {
            // A missing formId argument becomes an empty string, which is then looked up like any
            // other id.
            return fetchFormJson(call.getArguments().optString("formId", ""));
        }

        // A missing argument defaults to an empty string rather than null, so the equals call in
        // the loop below cannot fail on null.
        String composerFunction = call.getArguments().optString("composerFunction", "");

        // The plugin manager is fetched from the application context on every call; nothing is
        // cached on the tool.
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        JSONObject fullPalette = null;
        // The first plugin that matches the name and has both feature flags enabled wins. A
        // matching plugin with a disabled flag is skipped, so a later enabled plugin with the same
        // function name can still be used.
        for (Plugin plugin : pm.list()) {
            if (!(plugin instanceof AbstractComposerChat)) continue;
            AbstractComposerChat c = (AbstractComposerChat) plugin;
            if (composerFunction.equals(c.getOrchestratorFunctionName())
                    && c.isOrchestratorEnabled()
                    && c.isComposerFeatureEnabled()) {
                // The chosen plugin supplies the whole palette, keyed by class name, and both
                // later branches read from it.
                fullPalette = c.getServerSidePaletteElements();
                break;
            }
        }

        // No match, a null palette and an empty palette all produce the same note object. It is
        // returned as an ordinary result, not thrown, so the agent sees it as tool output.
        if (fullPalette == null || fullPalette.isEmpty()) {
            return new JSONObject().put("note",
                "No palette info for " + composerFunction).toString();
        }

        // Schema branch: copies only the requested entries out of the full palette, keeping their
        // complete JSON values.
        if ("get_element_schema".equals(fnName)) {
            // For example, "TextField, SelectBox" splits into "TextField" and " SelectBox", and
            // the trim on the next line turns the second piece into "SelectBox" before lookup.
            String[] requested = call.getArguments().optString("classNames", "").split(",");
            JSONObject result = new JSONObject();
            for (String cn : requested) {
                cn = cn.trim();
                // Unknown names are skipped silently. A repeated name just writes the same key
                // again.
                if (fullPalette.has(cn)) result.put(cn, fullPalette.get(cn));
            }
            // If nothing matched, the note echoes the raw classNames argument so the caller can
            // see what was asked for.
            return result.isEmpty()
                ? new JSONObject().put("note", "No matching elements found for: " + call.getArguments().optString("classNames")).toString()
                : result.toString();
        }

        // get_palette fallback: build compact index from full palette (label only)
        JSONObject compact = new JSONObject();
        // Every function name other than get_form_json and get_element_schema reaches this loop,
        // including unknown names, and receives the compact index.
        for (String key : fullPalette.keySet()) {
            Object val = fullPalette.opt(key);
            // An object entry contributes its "label" value, or the key itself when that field is
            // missing. Any other value is stringified. For example,
            // {"a":{"label":"Text"},"b":"Plain"} becomes {"a":"Text","b":"Plain"}.
            String label = (val instanceof JSONObject)
                ? ((JSONObject) val).optString("label", key)
                : String.valueOf(val);
            compact.put(key, label);
        }
        return compact.toString();
    }

    /**
     * Loads an app definition, then the form within it, and returns the form's stored JSON text
     * unchanged. Not-found cases return a JSON error object; every other failure is raised as an
     * AgentException.
     */
    private String fetchFormJson(String formId) throws AgentException {
        try {
            // The context array holds the app id at index 0 and the version at index 1. When it is
            // unset, the id falls back to an empty string and the version to "1".
            String[] ctx = ComposerOrchestratorTool.APP_CONTEXT.get();
            String appId = ctx != null ? ctx[0] : "";
            String appVersion = ctx != null ? ctx[1] : "1";

            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // An empty version string is treated as version 1. A non-numeric version makes
            // parseLong throw, and the catch below turns that into an AgentException.
            AppDefinition appDef = appDefDao.loadVersion(appId, Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            // A missing app is reported as an error result rather than an exception, so the agent
            // can read it and react.
            if (appDef == null) {
                return new JSONObject().put("error", "App not found: " + appId).toString();
            }

            FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            // The form is looked up inside the loaded app version, so the same form id in another
            // app or version is not returned.
            FormDefinition formDef = formDefDao.loadById(formId, appDef);
            if (formDef == null) {
                return new JSONObject().put("error", "Form not found: " + formId).toString();
            }

            String json = formDef.getJson();
            // A form with no stored JSON yields "{}" rather than null, so the caller always gets
            // parseable JSON.
            return json != null ? json : new JSONObject().toString();

        } catch (Exception e) {
            // Every exception, including DAO and parsing failures, is rewrapped. Only the original
            // message is carried over; the cause is not attached.
            throw new AgentException("Failed to fetch form JSON for '" + formId + "': " + e.getMessage());
        }
    }

    // ---- Static palette builders ----

    public static org.json.JSONObject buildFormPalette() {
        // Builds a className→info map for every form palette element except those in the "None"
        // category. Each info object holds the plugin name as label, the category, and, when they
        // parse, the default properties and the property options.
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        org.json.JSONObject result = new org.json.JSONObject();
        // Categories come out in alphabetical order and elements in builder position order. If two
        // elements resolve to the same real class name, the later one overwrites the earlier.
        for (Map.Entry<String, List<FormBuilderPaletteElement>> entry : paletteElementCategoryMap(pm).entrySet()) {
            String category = entry.getKey();
            // Elements whose category is exactly "None" are left out of the result entirely.
            if ("None".equals(category)) continue;
            for (FormBuilderPaletteElement el : entry.getValue()) {
                org.json.JSONObject info = new org.json.JSONObject();
                // The cast holds because every element came from the plugin manager's Plugin list.
                Plugin plugin = (Plugin) el;
                info.put("label", plugin.getName());
                info.put("category", category);
                String defaults = el.getDefaultPropertyValues();
                if (defaults != null && !defaults.trim().isEmpty()) {
                    // Defaults that are not valid JSON object text are dropped silently, and the
                    // entry then has no "properties" key.
                    try { info.put("properties", new org.json.JSONObject(defaults)); } catch (Exception ignored) {}
                }
                if (plugin instanceof org.prinevik.plugin.property.model.PropertyEditable) {
                    String propOpts = ((org.prinevik.plugin.property.model.PropertyEditable) plugin).getPropertyOptions();
                    if (propOpts != null && !propOpts.trim().isEmpty()) {
                        // Property options must parse as a JSON array; anything else is dropped
                        // and the "propertyOptions" key is omitted.
                        try { info.put("propertyOptions", new org.json.JSONArray(propOpts)); } catch (Exception ignored) {}
                    }
                }
                // The real class name is used as the key so that a proxied plugin maps to its
                // underlying class, matching the className values found in saved form JSON.
                String className = org.prinevik.ai.agent.utils.PluginProxyUtil.getRealClassName(plugin);
                result.put(className, info);
            }
        }
        // An empty palette is returned as null rather than {}, so callers must check for null, as
        // buildDatalistPaletteFromForm does.
        return result.isEmpty() ? null : result;
    }

    /**
     * Returns a map of category → elements sorted by form builder position.
     */
    static Map<String, List<FormBuilderPaletteElement>> paletteElementCategoryMap(PluginManager pm) {
        // A natural-order TreeMap keeps the categories sorted by name. It also means
        // getFormBuilderCategory must not return null, because such a map rejects null keys.
        Map<String, List<FormBuilderPaletteElement>> map = new TreeMap<>();
        // The list is filtered by the FormBuilderPaletteElement type. The null check that follows
        // guards a manager that returns no collection.
        Collection<Plugin> plugins = pm.list(FormBuilderPaletteElement.class);
        if (plugins != null) {
            for (Plugin p : plugins) {
                if (p instanceof FormBuilderPaletteElement) {
                    FormBuilderPaletteElement el = (FormBuilderPaletteElement) p;
                    // Each category gets its own list, created the first time an element of that
                    // category appears.
                    map.computeIfAbsent(el.getFormBuilderCategory(), k -> new ArrayList<>()).add(el);
                }
            }
        }
        for (List<FormBuilderPaletteElement> l : map.values()) {
            // List.sort is stable, so elements with equal positions keep the order in which the
            // plugin manager listed them. For example, positions 300, 100, 100 become 100, 100,
            // 300, with the two 100s in their original order.
            l.sort(Comparator.comparingInt(FormBuilderPaletteElement::getFormBuilderPosition));
        }
        return map;
    }

    /**
     * DataList palette: available fields from the provided form, plus display columns and actions.
     */
    public static org.json.JSONObject buildDatalistPaletteFromForm(org.json.JSONObject formJson) {
        // Returns one map that mixes three kinds of entry: form fields keyed by field id, display
        // column plugins keyed by class name, and action plugins keyed by class name. The keys
        // share one namespace, so a field id equal to a plugin class name would be overwritten by
        // the plugin entry.
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        org.json.JSONObject result = new org.json.JSONObject();

        // Form fields: extracted from formJson when a form is provided.
        // Reuse buildFormPalette() to identify which classNames are form fields.
        if (formJson != null && !formJson.isEmpty()) {
            org.json.JSONObject formPalette = buildFormPalette();
            // If the form palette is null, the empty set matches no element, so no fields are
            // added.
            java.util.Set<String> fieldClasses = formPalette != null ? formPalette.keySet() : java.util.Collections.emptySet();
            // Entries are written straight into result, so fields come before the plugin entries
            // added below.
            extractFormFields(formJson, fieldClasses, result);
        }

        // Display column plugins
        for (Plugin p : pm.list(org.prinevik.apps.datalist.model.DataListDisplayColumn.class)) {
            // The instanceof check guards the cast below when the list contains something that is
            // not a display column.
            if (!(p instanceof org.prinevik.apps.datalist.model.DataListDisplayColumn)) continue;
            org.json.JSONObject info = new org.json.JSONObject();
            // The isDisplayColumn flag sets these entries apart from the form fields and actions
            // in the same map.
            info.put("isDisplayColumn", true);
            info.put("label", p.getName());
            info.put("icon", ((org.prinevik.apps.datalist.model.DataListDisplayColumn) p).getIcon());
            // Default properties are only available for DataListDisplayColumnDefault subclasses.
            // Other display columns get no "properties" key.
            if (p instanceof org.prinevik.apps.datalist.model.DataListDisplayColumnDefault) {
                String defaults = ((org.prinevik.apps.datalist.model.DataListDisplayColumnDefault) p).getDefaultPropertyValues();
                if (defaults != null && !defaults.trim().isEmpty()) {
                    try { info.put("properties", new org.json.JSONObject(defaults)); } catch (Exception ignored) {}
                }
            }
            // This key uses the real class name, just as the form palette keys do.
            result.put(PluginProxyUtil.getRealClassName(p), info);
        }

        // Actions with their supported placements (column, row, list)
        for (Plugin p : pm.list(DataListAction.class)) {
            // The instanceof check guards the cast when the listed plugin does not implement
            // DataListAction.
            if (!(p instanceof DataListAction)) continue;
            DataListAction action = (DataListAction) p;
            org.json.JSONObject info = new org.json.JSONObject();
            info.put("label", p.getName());
            // Boolean.TRUE.equals turns a null from any of the three support getters into false,
            // so each flag is always a plain boolean.
            info.put("supportColumn", Boolean.TRUE.equals(action.supportColumn()));
            info.put("supportRow", Boolean.TRUE.equals(action.supportRow()));
            info.put("supportList", Boolean.TRUE.equals(action.supportList()));
            // Both the icon and the default properties come only from DataListActionDefault
            // subclasses. Other actions carry just their label and support flags.
            if (p instanceof org.prinevik.apps.datalist.model.DataListActionDefault) {
                info.put("icon", ((org.prinevik.apps.datalist.model.DataListActionDefault) p).getIcon());
                String defaults = ((org.prinevik.apps.datalist.model.DataListActionDefault) p).getDefaultPropertyValues();
                if (defaults != null && !defaults.trim().isEmpty()) {
                    // Invalid default JSON is dropped without failing the whole palette.
                    try { info.put("properties", new org.json.JSONObject(defaults)); } catch (Exception ignored) {}
                }
            }
            result.put(PluginProxyUtil.getRealClassName(p), info);
        }

        // Returns null rather than {} when there are no fields, no display columns and no actions.
        return result.isEmpty() ? null : result;
    }

    /** Recursively walk formJson element tree; add form fields to result. */
    private static void extractFormFields(org.json.JSONObject element,
            java.util.Set<String> fieldClasses, org.json.JSONObject result) {
        // Walks the tree depth first and visits a parent before its children. Only elements whose
        // className is a known form palette class and whose properties carry a non-empty id become
        // fields.
        String className = element.optString("className", "");
        org.json.JSONObject props = element.optJSONObject("properties");
        // Elements without properties, or with a class outside the palette, add nothing
        // themselves, but their children are still visited below.
        if (props != null && fieldClasses.contains(className)) {
            String fieldId = props.optString("id", "");
            // optString returns fieldId only when "label" is absent. A label that is present but
            // empty is fixed on the line that puts the label.
            String label   = props.optString("label", fieldId);
            // Elements with an empty id are skipped, yet the recursion into their children still
            // happens.
            if (!fieldId.isEmpty()) {
                org.json.JSONObject info = new org.json.JSONObject();
                // For example, {"id":"name","label":""} is stored with the label "name".
                info.put("label", label.isEmpty() ? fieldId : label);
                info.put("filterable", true);
                // A field id that appears more than once keeps the info from the last occurrence
                // visited.
                result.put(fieldId, info);
            }
        }
        // Children are read only from the "elements" array. Nested structures stored under any
        // other key are not visited.
        org.json.JSONArray children = element.optJSONArray("elements");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                // Array entries that are not JSON objects are skipped instead of stopping the
                // walk.
                org.json.JSONObject child = children.optJSONObject(i);
                if (child != null) extractFormFields(child, fieldClasses, result);
            }
        }
    }

    /**
     * Process palette: standard builder elements plus ApplicationPlugin tool types.
     */
    public static org.json.JSONObject buildProcessPalette() {
        // Combines fixed process, participant, transition, activity and event nodes with one tool
        // node for each ApplicationPlugin. The result is never null because the fixed nodes are
        // always present.
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        org.json.JSONObject result = new org.json.JSONObject();

        // The process, participant and transition entries come from dedicated helpers because
        // their property options and builder templates differ from those of the simpler nodes.
        result.put("process",     processRootNode());
        result.put("participant", participantNode());
        result.put("transition",  transitionNode());
        // activity, tool and subflow share empty split/join properties
        org.json.JSONObject splitJoin = new org.json.JSONObject().put("split", "").put("join", "");
        // Activity passes false for noSupportStyle, so its builder template has no supportStyle
        // key.
        result.put("activity", processActivityNode("activity", "Activity",
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100%\"><rect fill=\"#ffffff\" stroke=\"#282828\" stroke-width=\"1\" radius=\"2\" rx=\"2\" x=\"1\" y=\"1\" ry=\"2\" width=\"14px\" height=\"12px\"></rect></svg>",
            false, splitJoin));
        result.put("tool",     processActivityNode("tool",     "Tool",
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100%\"><rect fill=\"#ebfdf2\" stroke=\"#386f5c\" stroke-width=\"1\" radius=\"2\" rx=\"2\" x=\"1\" y=\"1\" ry=\"2\" width=\"14px\" height=\"12px\"></rect></svg>",
            false, splitJoin));
        // Subflow passes true, so its builder template gets supportStyle set to false.
        result.put("subflow",  processActivityNode("subflow",  "Subflow",
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100%\"><rect x=\"1\" y=\"1\" width=\"14\" height=\"12\" fill=\"#fff\" fill-opacity=\"1\" stroke=\"#282828\" stroke-width=\"1\" stroke-opacity=\"1\" opacity=\"1\" rx=\"2\" ry=\"2\"></rect><rect x=\"3\" y=\"3\" width=\"10\" height=\"8\" fill=\"#fff\" stroke=\"#282828\" stroke-width=\"1\" opacity=\"1\" rx=\"1\" ry=\"1\"></rect></svg>",
            true,  splitJoin));

        // Event nodes: empty propertyOptions, no properties
        result.put("start", processEventNode("start", "Start",
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100%\"><rect fill=\"#f6ffed\" stroke=\"#52c41a\" stroke-width=\"1\" x=\"1\" y=\"1\" rx=\"20\" ry=\"20\" width=\"13px\" height=\"13px\"></rect></svg>",
            false, true));
        // The end node disables both style support and property support.
        result.put("end",   processEventNode("end",   "End",
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"12\" height=\"12\" viewBox=\"0 0 50 50\"><circle cx=\"20\" cy=\"20\" r=\"18\" fill=\"#fff\" fill-opacity=\"1\" stroke=\"#ff4d4f\" stroke-width=\"2\" stroke-opacity=\"1\" opacity=\"1\"></circle><circle cx=\"20\" cy=\"20\" r=\"13\" fill=\"#ff4d4f\" stroke=\"#ff4d4f\" stroke-width=\"2\" opacity=\"1\"></circle></svg>",
            true,  true));
        // Route passes false twice, so neither supportStyle nor supportProperties is written into
        // its builder template.
        result.put("route", processEventNode("route", "Route",
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"12\" height=\"12\" viewBox=\"0 0 50 50\"><polygon fill=\"#fffbe6\" stroke=\"#faad14\" stroke-width=\"2\" points=\"25,0 50,25 25,50 0,25\" opacity=\"1\"></polygon><path d=\"m 16,15 7.42857142857143,9.714285714285715 -7.42857142857143,9.714285714285715 3.428571428571429,0 5.714285714285715,-7.464228571428572 5.714285714285715,7.464228571428572 3.428571428571429,0 -7.42857142857143,-9.714285714285715 7.42857142857143,-9.714285714285715 -3.428571428571429,0 -5.714285714285715,7.464228571428572 -5.714285714285715,-7.464228571428572 -3.428571428571429,0 z\" fill=\"#fffbe6\" stroke=\"#faad14\" stroke-width=\"2\" opacity=\"1\"></path></svg>",
            false, false));

        // Plugin tool nodes: key = "Tool_" + className, icon from ExtDefaultPlugin.getPluginIcon()
        for (Plugin p : pm.list(ApplicationPlugin.class)) {
            // The "Tool_" prefix keeps plugin keys apart from the fixed keys such as "tool". Two
            // plugins with the same real class name collapse into one entry.
            result.put("Tool_" + PluginProxyUtil.getRealClassName(p), pluginToolNode(p));
        }

        // Unlike the form and datalist builders, this one returns the map even when no plugin
        // tools are registered.
        return result;
    }

    /** Constructs a process tool node from an ApplicationPlugin instance. */
    private static org.json.JSONObject pluginToolNode(Plugin p) {
        // The plugin name becomes both the label and the text inside the drag HTML.
        String label = p.getName();
        String icon = "<i class=\"fas fa-th-large\"></i>";
        // The icon falls back to a generic grid icon unless an ExtDefaultPlugin supplies a
        // non-empty one.
        if (p instanceof org.prinevik.plugin.base.ExtDefaultPlugin) {
            String pi = ((org.prinevik.plugin.base.ExtDefaultPlugin) p).getPluginIcon();
            if (pi != null && !pi.isEmpty()) icon = pi;
        }
        // The className repeats the key that buildProcessPalette uses, so entry and key stay in
        // step.
        String className = "Tool_" + PluginProxyUtil.getRealClassName(p);
        // The builder template mirrors the one processActivityNode makes for "tool", except that
        // the drag label comes from the plugin name. Each plugin gets its own split/join
        // properties object instead of the shared one.
        return new org.json.JSONObject()
            .put("className", className)
            .put("label", label)
            .put("icon", icon)
            .put("propertyOptions", new org.json.JSONArray())
            .put("builderTemplate", new org.json.JSONObject()
                .put("dragHtml", "<div class=\"node tool\"><div class=\"node_label\">" + label + "</div></div>")
                .put("absolutePosition", true).put("parentDataHolder", "activities").put("copyable", true)
                .put("movable", false).put("draggable", true).put("navigable", false)
                .put("parentContainerAttr", "activities").put("deletable", true))
            .put("properties", new org.json.JSONObject().put("split", "").put("join", ""));
    }

    /** Helper for standard process activity node entries (tool, subflow, activity). */
    private static org.json.JSONObject processActivityNode(String cn, String label, String icon, boolean noSupportStyle, org.json.JSONObject properties) {
        // Every activity-style node gets the same template attributes: it is positioned
        // absolutely, stored under "activities", copyable, draggable and deletable, but not
        // movable or navigable.
        org.json.JSONObject bt = new org.json.JSONObject()
            .put("dragHtml", "<div class=\"node " + cn + "\"><div class=\"node_label\">" + label + "</div></div>")
            .put("absolutePosition", true).put("parentDataHolder", "activities").put("copyable", true)
            .put("movable", false).put("draggable", true).put("navigable", false)
            .put("parentContainerAttr", "activities").put("deletable", true);
        // supportStyle is written only when noSupportStyle is true. Otherwise the key is left out.
        if (noSupportStyle) bt.put("supportStyle", false);
        // The properties object is stored as given, so the split/join instance passed by
        // buildProcessPalette stays shared.
        return new org.json.JSONObject()
            .put("className", cn)
            .put("label", label)
            .put("icon", icon)
            .put("propertyOptions", new org.json.JSONArray())
            .put("builderTemplate", bt)
            .put("properties", properties);
    }

    /** Helper for event node entries (start, end, route). */
    private static org.json.JSONObject processEventNode(String cn, String label, String icon, boolean noSupportStyle, boolean noSupportProperties) {
        // Event nodes use a drag HTML with no label and carry no "properties" key at all.
        org.json.JSONObject bt = new org.json.JSONObject()
            .put("dragHtml", "<div class=\"node " + cn + "\"></div>")
            .put("absolutePosition", true).put("parentDataHolder", "activities").put("copyable", true)
            .put("movable", false).put("draggable", true).put("navigable", false)
            .put("parentContainerAttr", "activities").put("deletable", true);
        // Each flag adds its false-valued key only when set, so passing false leaves that
        // attribute out.
        if (noSupportStyle)      bt.put("supportStyle", false);
        if (noSupportProperties) bt.put("supportProperties", false);
        // The className matches the key that buildProcessPalette stores the node under.
        return new org.json.JSONObject()
            .put("className", cn)
            .put("label", label)
            .put("icon", icon)
            .put("propertyOptions", new org.json.JSONArray())
            .put("builderTemplate", bt);
    }

    /** Root process node with full 3-group propertyOptions (Properties / Subflow / SLA). */
    private static org.json.JSONObject processRootNode() {
        // Three property groups are defined: process properties (id, label, a hidden autoLayout
        // field and a variables grid), subflow formal parameters with IN, OUT and INOUT modes, and
        // SLA duration unit and limit. The ID field accepts only letters, digits and underscore,
        // and it names a client-side duplicate check.
        org.json.JSONArray props = new org.json.JSONArray()
            .put(new org.json.JSONObject()
                .put("title", "Process Properties")
                .put("helplink", "https://kb.prinevik.org/jw/web/userview/jdocs/docs/DX9/process-builder")
                .put("properties", new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("name", "id").put("label", "ID")
                        .put("type", "textfield").put("required", "True")
                        .put("regex_validation", "^[a-zA-Z0-9_]+$").put("validation_message", "Invalid ID")
                        .put("js_validation", "ProcessBuilder.validateProcessDuplicateId"))
                    .put(new org.json.JSONObject().put("name", "label").put("label", "Label")
                        .put("type", "textfield").put("value", "Process").put("required", "True"))
                    .put(new org.json.JSONObject().put("name", "autoLayout").put("type", "Hidden"))
                    .put(new org.json.JSONObject().put("name", "dataFields").put("label", "Variables")
                        .put("type", "grid").put("js_validation", "ProcessBuilder.validateVariables")
                        .put("columns", new org.json.JSONArray()
                            .put(new org.json.JSONObject().put("label", "Variable ID").put("key", "variableId"))))))
            .put(new org.json.JSONObject()
                .put("title", "Subflow Properties")
                .put("properties", new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("name", "formalParameters").put("label", "Formal Parameters")
                        .put("type", "grid")
                        .put("columns", new org.json.JSONArray()
                            .put(new org.json.JSONObject().put("label", "Parameter ID").put("key", "parameterId"))
                            .put(new org.json.JSONObject().put("label", "Mode").put("key", "mode")
                                .put("options", new org.json.JSONArray()
                                    .put(new org.json.JSONObject().put("label", "In and Out").put("value", "INOUT"))
                                    .put(new org.json.JSONObject().put("label", "In").put("value", "IN"))
                                    .put(new org.json.JSONObject().put("label", "Out").put("value", "OUT"))))))))
            .put(new org.json.JSONObject()
                .put("title", "SLA Options").put("helplink", "")
                .put("properties", new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("name", "durationUnit").put("label", "Duration Unit")
                        .put("type", "selectbox")
                        .put("options", new org.json.JSONArray()
                            .put(new org.json.JSONObject().put("label", "Day").put("value", "D"))
                            .put(new org.json.JSONObject().put("label", "Hour").put("value", "h"))
                            .put(new org.json.JSONObject().put("label", "Minute").put("value", "m"))
                            .put(new org.json.JSONObject().put("label", "Second").put("value", "s"))))
                    .put(new org.json.JSONObject().put("name", "limit").put("label", "Limit")
                        .put("type", "textfield").put("regex_validation", "^[0-9_]+$"))));
        // process node has extra builderTemplate attrs (uneditable, supportStyle, childsDataHolder)
        return new org.json.JSONObject()
            .put("className", "process").put("label", "Process").put("icon", "<i class=\"fas fa-th-list\"></i>")
            .put("propertyOptions", props).put("builderTemplate", new org.json.JSONObject()
                .put("parentDataHolder", "elements").put("absolutePosition", false).put("builderReady", true)
                .put("navigable", false).put("childsDataHolder", "elements").put("uneditable", false)
                .put("deletable", false).put("supportProperties", true).put("supportStyle", false)
                .put("copyable", false).put("childsContainerAttr", "elements").put("movable", false)
                .put("draggable", false).put("parentContainerAttr", "elements").put("renderNodeAdditional", false));
    }

    /** Participant node with label/id propertyOptions. */
    private static org.json.JSONObject participantNode() {
        // The participant id uses the same letters, digits and underscore pattern, and
        // id_suggestion points to the label field, so an id can be proposed from the label.
        org.json.JSONArray props = new org.json.JSONArray()
            .put(new org.json.JSONObject()
                .put("title", "Participant Properties")
                .put("helplink", "https://kb.prinevik.org/jw/web/userview/jdocs/docs/DX9/process-builder#Participant")
                .put("properties", new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("name", "label").put("label", "Label")
                        .put("type", "textfield").put("value", "Participant").put("required", "True"))
                    .put(new org.json.JSONObject().put("name", "id").put("label", "ID")
                        .put("type", "textfield").put("required", "True")
                        .put("regex_validation", "^[a-zA-Z0-9_]+$").put("validation_message", "Invalid ID")
                        .put("js_validation", "ProcessBuilder.validateDuplicateId").put("id_suggestion", "label"))));
        // Participants are movable and hold their activities under "activities", the same holder
        // that activity, tool and event nodes name as their parent.
        return new org.json.JSONObject()
            .put("className", "participant").put("label", "Participant")
            .put("icon", "<i class=\"las la-swimmer\"></i>")
            .put("propertyOptions", props).put("builderTemplate", new org.json.JSONObject()
                .put("dragHtml", "<div class=\"participant\"><div class=\"participant_handle\"><div class=\"participant_label\">Participant</div></div><div class=\"activities-container\"></div></div>")
                .put("parentDataHolder", "participants").put("copyable", true).put("movable", true)
                .put("childsContainerAttr", "activities").put("draggable", true).put("navigable", false)
                .put("parentContainerAttr", "participants").put("childsDataHolder", "activities").put("deletable", true));
    }

    /** Transition node with condition propertyOptions. */
    private static org.json.JSONObject transitionNode() {
        // The "Normal" type is the empty value. Condition, Otherwise and Exception are the
        // non-empty choices that later fields depend on.
        org.json.JSONArray conditionOptions = new org.json.JSONArray()
            .put(new org.json.JSONObject().put("label", "Normal").put("value", ""))
            .put(new org.json.JSONObject().put("label", "Condition").put("value", "CONDITION"))
            .put(new org.json.JSONObject().put("label", "Otherwise").put("value", "OTHERWISE"))
            .put(new org.json.JSONObject().put("label", "Exception").put("value", "EXCEPTION"));

        // Columns of the "conditions" grid
        org.json.JSONArray conditionRows = new org.json.JSONArray()
            .put(new org.json.JSONObject().put("label", "Join").put("key", "join").put("options",
                new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("label", "AND").put("value", "&&"))
                    .put(new org.json.JSONObject().put("label", "OR").put("value", "||"))))
            .put(new org.json.JSONObject().put("label", "Variable").put("key", "variable")
                .put("options_callback", "ProcessBuilder.getWorkflowVariablesOptions"))
            .put(new org.json.JSONObject().put("label", "Operation").put("key", "operator").put("options",
                new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("label", "Equal To").put("value", "==="))
                    .put(new org.json.JSONObject().put("label", "Not Equal To").put("value", "!=="))
                    .put(new org.json.JSONObject().put("label", "Greater Than").put("value", ">"))
                    .put(new org.json.JSONObject().put("label", "Greater Than Or Equal To").put("value", ">="))
                    .put(new org.json.JSONObject().put("label", "Less Than").put("value", "<"))
                    .put(new org.json.JSONObject().put("label", "Less Than Or Equal To").put("value", "<="))
                    .put(new org.json.JSONObject().put("label", "Is True").put("value", "=== 'true'"))
                    .put(new org.json.JSONObject().put("label", "Is False").put("value", "=== 'false'"))
                    .put(new org.json.JSONObject().put("label", "Open Parenthesis").put("value", "("))
                    .put(new org.json.JSONObject().put("label", "Close Parenthesis").put("value", ")"))))
            .put(new org.json.JSONObject().put("label", "Value").put("key", "value"));

        // control_field links drive which fields are visible. The condition helper appears only
        // when the type is CONDITION. The conditions grid appears when the helper is "yes", and
        // the free-text condition appears when the helper is "". The exception name appears only
        // when the type is EXCEPTION.
        org.json.JSONArray props = new org.json.JSONArray()
            .put(new org.json.JSONObject()
                .put("title", "Transition Properties").put("helplink", "")
                .put("properties", new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("name", "label").put("label", "Label")
                        .put("type", "textfield").put("value", "Transition").put("required", "False"))
                    .put(new org.json.JSONObject().put("name", "transitionStyle").put("label", "Style")
                        .put("type", "radio").put("value", "orthogonal")
                        .put("options", new org.json.JSONArray()
                            .put(new org.json.JSONObject().put("label", "Straight").put("value", "straight"))
                            .put(new org.json.JSONObject().put("label", "Orthogonal").put("value", "orthogonal"))))
                    .put(new org.json.JSONObject().put("name", "type").put("label", "Type")
                        .put("type", "selectbox").put("value", "").put("options", conditionOptions))
                    .put(new org.json.JSONObject().put("name", "conditionHelper").put("label", "Use Condition Helper")
                        .put("type", "selectbox").put("value", "yes")
                        .put("control_field", "type").put("control_value", "CONDITION")
                        .put("control_use_regex", "false")
                        .put("options", new org.json.JSONArray()
                            .put(new org.json.JSONObject().put("label", "No").put("value", ""))
                            .put(new org.json.JSONObject().put("label", "Yes").put("value", "yes"))))
                    .put(new org.json.JSONObject().put("name", "conditions").put("label", "Conditions")
                        .put("type", "grid").put("value", "").put("required", "True")
                        .put("control_field", "conditionHelper").put("control_value", "yes")
                        .put("control_use_regex", "false")
                        .put("js_validation", "ProcessBuilder.validateConditions")
                        .put("columns", conditionRows))
                    .put(new org.json.JSONObject().put("name", "condition").put("label", "Condition")
                        .put("type", "textarea").put("value", "").put("required", "True")
                        .put("control_field", "conditionHelper").put("control_value", "")
                        .put("control_use_regex", "false")
                        .put("js_validation", "ProcessBuilder.validateConditions"))
                    .put(new org.json.JSONObject().put("name", "exceptionName").put("label", "Exception Name")
                        .put("type", "textfield").put("value", "").put("required", "True")
                        .put("control_field", "type").put("control_value", "EXCEPTION")
                        .put("control_use_regex", "false"))));
        // transition has a minimal builderTemplate (no dragHtml/absolutePosition)
        return new org.json.JSONObject()
            .put("className", "transition").put("label", "Transition").put("icon", "<i class=\"las la-arrow-right\"></i>")
            .put("propertyOptions", props).put("builderTemplate", new org.json.JSONObject()
                .put("parentDataHolder", "transitions").put("copyable", false).put("movable", false)
                .put("draggable", false).put("navigable", false).put("deletable", true)
                .put("supportProperties", true).put("supportStyle", false));
    }

    /**
     * UserView palette: fixed structural elements plus non-hidden UserviewMenu and
     * SimplePageComponent plugins.
     */
    public static org.json.JSONObject buildUiPalette() {
        // Starts with five fixed structural entries and then adds every non-hidden UserviewMenu
        // and SimplePageComponent plugin, keyed by real class name. The result is never null.
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        org.json.JSONObject result = new org.json.JSONObject();

        // Fixed structural builder-only elements
        result.put("userview-header",                              uiHeaderNode());
        // The header, sidebar and categories entries are builder-only keys, not plugin class
        // names.
        result.put("userview-sidebar",                             uiSidebarNode());
        result.put("userview-categories",                          uiCategoriesNode());
        // The category and page entries are keyed by the model class names that they stand for.
        result.put("org.prinevik.apps.userview.model.UserviewCategory", uiCategoryElement());
        // The page entry has an empty label and an empty builder template.
        result.put("org.prinevik.apps.userview.model.UserviewPage",
            new org.json.JSONObject()
                .put("className", "org.prinevik.apps.userview.model.UserviewPage")
                .put("label", "").put("icon", "<i class=\"fas fa-th-large\"></i>")
                .put("builderTemplate", new org.json.JSONObject()));

        // All UserviewMenu plugins available as menu items
        for (Plugin p : pm.list(UserviewMenu.class)) {
            // Plugins that implement the HiddenPlugin marker are left out of the palette.
            if (p instanceof org.prinevik.plugin.base.HiddenPlugin) continue;
            // Menu entries are tagged with the type "menu". A plugin listed as both menu and page
            // component is overwritten by the second loop and tagged "component".
            result.put(PluginProxyUtil.getRealClassName(p), buildUiPluginEntry(p, "menu"));
        }

        // All SimplePageComponent plugins available as page components
        for (Plugin p : pm.list(SimplePageComponent.class)) {
            if (p instanceof org.prinevik.plugin.base.HiddenPlugin) continue;
            // Hidden page components are skipped in the same way as hidden menus.
            result.put(PluginProxyUtil.getRealClassName(p), buildUiPluginEntry(p, "component"));
        }

        return result;
    }

    /**
     * Builds one UserView palette entry from any UserviewMenu or SimplePageComponent plugin instance:
     * icon and default properties from PageComponent, propertyOptions from
     * PropertyEditable.getPropertyOptions(), builderTemplate from getBuilderJavaScriptTemplate().
     */
    private static org.json.JSONObject buildUiPluginEntry(Plugin p, String type) {
        // Each of the three parsed parts has its own try block, so a failure in one leaves only
        // that part at its empty default while the other parts are kept.
        String label = p.getName();
        String icon  = "";
        // The icon stays an empty string for plugins that are not PageComponents or that return
        // null.
        if (p instanceof PageComponent) {
            String rawIcon = ((PageComponent) p).getIcon();
            if (rawIcon != null) icon = rawIcon;
        }
        // Property options that are not a valid JSON array leave the empty array in place.
        org.json.JSONArray propertyOptions = new org.json.JSONArray();
        try {
            if (p instanceof org.prinevik.plugin.property.model.PropertyEditable) {
                String po = ((org.prinevik.plugin.property.model.PropertyEditable) p).getPropertyOptions();
                if (po != null && !po.trim().isEmpty()) propertyOptions = new org.json.JSONArray(po);
            }
        } catch (Exception ignored) {}
        // Default properties fall back to an empty object when they are absent or cannot be
        // parsed.
        org.json.JSONObject properties = new org.json.JSONObject();
        try {
            if (p instanceof PageComponent) {
                String dv = ((PageComponent) p).getDefaultPropertyValues();
                if (dv != null && !dv.trim().isEmpty()) properties = new org.json.JSONObject(dv);
            }
        } catch (Exception ignored) {}
        org.json.JSONObject builderTemplate = new org.json.JSONObject();
        try {
            // The cast is not guarded by instanceof. For a non-PageComponent it throws
            // ClassCastException, which the catch absorbs, leaving the empty template.
            String tmpl = ((PageComponent) p).getBuilderJavaScriptTemplate();
            if (tmpl != null && !tmpl.trim().isEmpty()) {
                // The template is a single-quoted JS object: convert single→double quotes and
                // remove trailing commas before '}' so it can be parsed as JSON.
                String json = tmpl.trim()
                    .replaceAll("(?<!\\\\)'", "\"")   // single→double, skipping escaped \'
                    .replaceAll(",\\s*}", "}");        // remove trailing commas
                // If the converted text still cannot be parsed, the catch keeps the empty builder
                // template.
                builderTemplate = new org.json.JSONObject(json);
            }
        } catch (Exception ignored) {}
        // developer_mode is always the empty string.
        return new org.json.JSONObject()
            .put("className", PluginProxyUtil.getRealClassName(p))
            .put("label", label)
            .put("icon", icon)
            .put("type", type)
            .put("developer_mode", "")
            .put("propertyOptions", propertyOptions)
            .put("builderTemplate", builderTemplate)
            .put("properties", properties);
    }

    /**
     * The header exposes two colour properties under one "Theme Color" group. It cannot be copied,
     * moved, dragged or deleted, and its styles use the "header" prefix.
     */
    private static org.json.JSONObject uiHeaderNode() {
        org.json.JSONArray props = new org.json.JSONArray()
            .put(new org.json.JSONObject().put("title", "Theme Color").put("properties", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("name", "dx8headerColor").put("label", "Header Color").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8headerFontColor").put("label", "Header Font Color").put("type", "color"))));
        // This builder template has no data holder attributes, unlike the sidebar and categories
        // entries.
        return new org.json.JSONObject()
            .put("className", "userview-header").put("label", "Header").put("icon", "<i class=\"fas fa-heading\"></i>")
            .put("propertyOptions", props)
            .put("builderTemplate", new org.json.JSONObject()
                .put("copyable", false).put("movable", false).put("draggable", false).put("navigable", false)
                .put("renderNodeAdditional", false).put("deletable", false).put("stylePrefix", "header"));
    }

    /**
     * The sidebar groups nine colour properties for background, link, icon, active and badge
     * states. Its builder template supports style but not properties.
     */
    private static org.json.JSONObject uiSidebarNode() {
        org.json.JSONArray props = new org.json.JSONArray()
            .put(new org.json.JSONObject().put("title", "Theme Color").put("properties", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("name", "dx8navBackground").put("label", "Sidebar Background").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navLinkBackground").put("label", "Sidebar Menu Background").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navLinkColor").put("label", "Sidebar Menu Color").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navLinkIcon").put("label", "Sidebar Icon Color").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navActiveLinkBackground").put("label", "Sidebar Menu Background (Active)").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navActiveLinkColor").put("label", "Sidebar Menu Color (Active)").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navActiveIconColor").put("label", "Sidebar Icon Color (Active)").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navBadge").put("label", "Sidebar Badge Background").put("type", "color"))
                .put(new org.json.JSONObject().put("name", "dx8navBadgeText").put("label", "Sidebar Badge Color").put("type", "color"))));
        // The sidebar keeps its children under "elements" and is fixed in place: not copyable,
        // movable, draggable or deletable.
        return new org.json.JSONObject()
            .put("className", "userview-sidebar").put("label", "Sidebar").put("icon", "<i class=\"fas fa-columns\"></i>")
            .put("propertyOptions", props)
            .put("builderTemplate", new org.json.JSONObject()
                .put("parentDataHolder", "elements").put("absolutePosition", false).put("builderReady", true)
                .put("navigable", false).put("childsDataHolder", "elements").put("uneditable", false)
                .put("deletable", false).put("supportProperties", false).put("supportStyle", true)
                .put("stylePrefix", "sidebar").put("copyable", false).put("childsContainerAttr", "elements")
                .put("movable", false).put("draggable", false).put("parentContainerAttr", "elements")
                .put("renderNodeAdditional", false));
    }

    /**
     * The categories container has no propertyOptions key. It is navigable, keeps its children
     * under "elements", and uses the "categories" style prefix.
     */
    private static org.json.JSONObject uiCategoriesNode() {
        return new org.json.JSONObject()
            .put("className", "userview-categories").put("label", "Categories").put("icon", "<i class=\"fas fa-folder\"></i>")
            .put("builderTemplate", new org.json.JSONObject()
                .put("parentDataHolder", "elements").put("absolutePosition", false).put("builderReady", true)
                .put("navigable", true).put("childsDataHolder", "elements").put("uneditable", false)
                .put("deletable", false).put("supportProperties", false).put("supportStyle", true)
                .put("stylePrefix", "categories").put("copyable", false).put("childsContainerAttr", "elements")
                .put("movable", false).put("draggable", false).put("parentContainerAttr", "elements")
                .put("renderNodeAdditional", false));
    }

    /** UserviewCategory element with its edit properties and builder template. */
    private static org.json.JSONObject uiCategoryElement() {
        // The category edit group has a hidden id, a required icon label, a permission header and
        // a single-option checkbox whose checked value is "yes".
        org.json.JSONArray props = new org.json.JSONArray()
            .put(new org.json.JSONObject().put("title", "Edit Category")
                .put("helplink", "https://kb.prinevik.org/jw/web/userview/jdocs/docs/DX9/ui-category")
                .put("properties", new org.json.JSONArray()
                    .put(new org.json.JSONObject().put("name", "id").put("label", "ID").put("type", "hidden"))
                    .put(new org.json.JSONObject().put("name", "label").put("label", "Label").put("type", "icon-textfield").put("required", "True"))
                    .put(new org.json.JSONObject().put("label", "Permission Setting").put("type", "header"))
                    .put(new org.json.JSONObject().put("name", "hide").put("label", "Hide From Menu").put("type", "checkbox")
                        .put("options", new org.json.JSONArray()
                            .put(new org.json.JSONObject().put("label", "").put("value", "yes"))))));
        // A category sits in the "categories" container and holds its menus under "menus". Unlike
        // the fixed structural nodes, it can be copied, moved, dragged and deleted.
        return new org.json.JSONObject()
            .put("className", "org.prinevik.apps.userview.model.UserviewCategory")
            .put("label", "Category")
            .put("icon", "<i class=\"far fa-folder\"></i>")
            .put("propertyOptions", props)
            .put("builderTemplate", new org.json.JSONObject()
                .put("parentDataHolder", "elements").put("absolutePosition", false).put("builderReady", true)
                .put("navigable", true).put("childsDataHolder", "elements").put("uneditable", false)
                .put("deletable", true).put("supportProperties", true).put("supportStyle", false)
                .put("copyable", true).put("childsContainerAttr", "menus").put("movable", true)
                .put("draggable", true).put("parentContainerAttr", "categories").put("renderNodeAdditional", true));
    }

    /**
     * DataList palette: binders, columnFormats, filterTypes, actions, displayColumns,
     * each as a className→label map.
     */
    public static org.json.JSONObject buildDatalistPalette() {
        // Produces five fixed groups, each a className→name map from pluginListToMap. Groups with
        // no plugins are kept as empty objects, so the result is never null.
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        org.json.JSONObject result = new org.json.JSONObject();
        result.put("binders",          pluginListToMap(pm, DataListBinder.class));
        result.put("columnFormats",    pluginListToMap(pm, DataListColumnFormat.class));
        result.put("filterTypes",      pluginListToMap(pm, DataListFilterType.class));
        result.put("actions",          pluginListToMap(pm, DataListAction.class));
        result.put("displayColumns",   pluginListToMap(pm, DataListDisplayColumn.class));
        return result;
    }

    /**
     * Maps each plugin of the given type from its real class name to its name. A later plugin with
     * the same real class name overwrites the earlier one.
     */
    private static org.json.JSONObject pluginListToMap(PluginManager pm, Class<?> type) {
        org.json.JSONObject map = new org.json.JSONObject();
        for (Plugin p : pm.list(type)) {
            map.put(PluginProxyUtil.getRealClassName(p), p.getName());
        }
        return map;
    }

}
