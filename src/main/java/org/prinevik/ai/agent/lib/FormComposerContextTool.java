/*
 * Serves three read-only LLM functions (form list, field-type index, element property definitions)
 * that execute dispatches by function name. All data comes from two per-thread JSON objects,
 * APP_CONTEXT and PALETTE_ELEMENTS, which must be set on the executing thread before execute runs;
 * this class only reads them. When they are unset, get_form_context returns a note with an empty
 * form list, get_palette_tools returns a fixed built-in list, and get_element_definition returns
 * an error. The first two answer with hand-built YAML-style text whose free-text values pass
 * through yamlScalar, while get_element_definition answers with JSON holding one entry per
 * requested name. Any exception during a call is logged and rethrown as AgentException.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormComposerContextTool extends AgentToolAbstract {

    /**
     * Per-thread app snapshot read by fnGetFormContext: top-level "appId", "appVersion", "appName"
     * and a "forms" array whose entries carry "id", "name", "tableName", "columnNames" and
     * "fieldOptions". Nothing in this class sets or removes it, so the caller owns its lifecycle
     * on each thread.
     */
    public static final ThreadLocal<JSONObject> APP_CONTEXT = new ThreadLocal<>();
    /**
     * Per-thread palette keyed by fully qualified class name, each value an object that may hold
     * "label", "propertyOptions" and default "properties"; shared by get_palette_tools and
     * get_element_definition.
     */
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS = new ThreadLocal<>();

    @Override public String getName()        { return "FormComposerContextTool"; }
    @Override public String getVersion()     { return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins"); }
    @Override public String getClassName()   { return this.getClass().getName(); }
    @Override public String getIcon() { return "<i class=\"fas fa-info-circle\"></i>"; }
    @Override public String getLabel()       { return "Form Composer Context"; }

    public String getDescription() {
        return "Read-only context: app forms, field type index, and full element property definitions.";
    }

    /**
     * "[]" means the tool has no configurable properties.
     */
    @Override public String getPropertyOptions() { return "[]"; }
    /** Hidden from the agent configuration UI. */
    @Override public Boolean isHidden()          { return true; }
    /**
     * Both functions read ThreadLocal state, which is visible only on the thread where it was set.
     */
    @Override public boolean isParallelSafe() { return false; }
    @Override public boolean isSupersedable()    { return true; }

    @Override
    public String getInfoTemplate() {
        return "<div><dl>"
             + "<dt>Name</dt><dd>FormComposerContextTool</dd>"
             + "<dt>Description</dt><dd>Read-only context: app forms, field type index, and element property definitions</dd>"
             + "</dl></div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        // Takes no parameters; the description below is the only guidance the LLM gets about the
        // response content and when to call.
        Function getCtx = new Function("get_form_context",
            "Return all forms registered in the current Prinevik app, with their ids, names, tableName, and columnNames. \n\n"
                + "WHEN TO CALL: Call this before: (a) choosing a formId for a linked field (SubForm, SelectBox with form binder); "
                + "(b) referencing a form's tableName; (c) picking column names for cross-form references; "
                + "(d) any time the user refers to a form by name and you need its exact id. \n\n"
                + "HOW TO USE THE RESPONSE: 'forms' is an array of {id, name, tableName, columnNames[], optionValues}. "
                + "Use 'id' as the formId. 'optionValues' lists, per option field (select box, radio, check box), "
                + "the values it stores, with the label in brackets where it differs — e.g. 'inactive (Retired)'. "
                + "A filter on that form's data (extraCondition, SQL WHERE) must compare against these stored values, "
                + "matched from the user's words through the labels. \n\n"
                + "IMPORTANT: Never guess or invent form IDs or option values — only use what this function returns."
        );
        functions.add(getCtx);

        Function getPalette = new Function("get_palette_tools",
            "Return a compact index of all available form field plugins: simpleName, label, and className per entry. \n\n"
                + "WHEN TO CALL: Call this when you need to discover what field types are available or find the "
                + "simpleName/className for a type the user mentioned. Well-known types (TextField, TextArea, SelectBox, "
                + "DatePicker, FileUpload, HiddenField, CheckBox, RadioButton, SubForm, HtmlEditor) do NOT require this call. \n\n"
                + "HOW TO USE THE RESPONSE: Each entry has 'simpleName' (lowercase, e.g. 'passwordfield'), "
                + "'label' (e.g. 'Password Field'), and 'className' (fully-qualified, e.g. 'org.prinevik.apps.form.lib.PasswordField'). "
                + "Use 'className' in the form JSON element. Call get_element_definition(simpleName) to see the full property list "
                + "for any entry."
        );
        functions.add(getPalette);

        Function getElDef = new Function("get_element_definition",
            "Return the complete property definition of one or more form field types in a single call, "
                + "looked up by their simple class names. \n\n"
                + "WHEN TO CALL: Call this before adding field types you are unfamiliar with, to see what properties "
                + "are configurable and what their default values are. Also call it when the user asks you to set a "
                + "specific property on a field and you need to know the exact property key name. "
                + "Batch all the names you need into one call to avoid multiple round-trips. \n\n"
                + "HOW TO USE THE RESPONSE: Returns a 'definitions' array, one entry per requested name. "
                + "Each entry's 'propertyOptions' array contains property groups; for each property, "
                + "'name' is the key to use in the form JSON 'properties' object, 'label' describes it, and 'value' is the default. "
                + "Only include properties relevant to the user's request. \n\n"
                + "Example: get_element_definition('passwordfield,signature,calculationfield,formgrid') fetches all four at once."
        );
        // Besides this "simpleNames" parameter, fnGetElementDefinition also accepts a singular
        // "simpleName" argument as a fallback.
        getElDef.addParameter("simpleNames", Function.ParameterType.STRING,
            "Comma-separated list of simple (unqualified) class names, case-insensitive. "
                + "Examples: 'passwordfield' or 'passwordfield,signature,formgrid,ajaxsubform'. "
                + "Call get_palette_tools() first to see all available simpleNames if unsure.");
        functions.add(getElDef);

        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String functionName = call.getName();
        JSONObject arguments = call.getArguments();
        // Arguments and results are logged in full at debug level, including whole palette
        // definitions.
        LogUtil.debug(this.getClass().getName(), "[LLM\u2192TOOL] function=" + functionName + " args=" + arguments);
        try {
            String result;
            switch (functionName) {
                case "get_form_context":         result = fnGetFormContext(); break;
                case "get_palette_tools":         result = fnGetPaletteTools(); break;
                case "get_element_definition":    result = fnGetElementDefinition(arguments); break;
                // An unknown function name yields an error JSON result rather than an exception,
                // so the LLM receives it as a normal answer.
                default:                          result = createErrorResult("Unknown function: " + functionName);
            }
            LogUtil.debug(this.getClass().getName(), "[TOOL\u2192LLM] function=" + functionName + " result=" + result);
            return result;
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Error in FormComposerContextTool." + functionName);
            throw new AgentException("FormComposerContextTool error: " + e.getMessage());
        }
    }

    // ── get_form_context ──────────────────────────────────────────────────────

    /** App identity (appId, appVersion, appName) and all registered forms, as YAML. */
    private String fnGetFormContext() {
        JSONObject ctx = APP_CONTEXT.get();
        // An unseeded context still returns parseable output with an empty "forms" list, so the
        // LLM learns there is no data rather than getting an error.
        if (ctx == null) {
            return "note: App context not seeded \u2014 no form data available.\nforms: []\n";
        }
        return appContextToYaml(ctx);
    }

    private String appContextToYaml(JSONObject ctx) {
        StringBuilder sb = new StringBuilder();
        // appId, appVersion, form id, tableName and column names are written unquoted; only
        // appName, form names and option values go through yamlScalar.
        sb.append("appId: ").append(ctx.optString("appId", "")).append("\n");
        sb.append("appVersion: ").append(ctx.optString("appVersion", "")).append("\n");
        sb.append("appName: ").append(yamlScalar(ctx.optString("appName", ""))).append("\n");
        sb.append("forms:\n");
        JSONArray forms = ctx.optJSONArray("forms");
        if (forms != null) {
            for (int i = 0; i < forms.length(); i++) {
                JSONObject f = forms.optJSONObject(i);
                // Array entries that are not objects are skipped silently.
                if (f == null) continue;
                sb.append("  - id: ").append(f.optString("id", "")).append("\n");
                sb.append("    name: ").append(yamlScalar(f.optString("name", ""))).append("\n");
                sb.append("    tableName: ").append(f.optString("tableName", "")).append("\n");
                JSONArray cols = f.optJSONArray("columnNames");
                // The columns line is omitted when there are none; otherwise it is a YAML flow
                // list such as "columns: [id, name, status]".
                if (cols != null && cols.length() > 0) {
                    sb.append("    columns: [");
                    for (int j = 0; j < cols.length(); j++) {
                        if (j > 0) sb.append(", ");
                        sb.append(cols.optString(j, ""));
                    }
                    sb.append("]\n");
                }
                appendOptionValues(sb, f.optJSONObject("fieldOptions"));
            }
        }
        return sb.toString();
    }

    /**
     * Renders the "optionValues" block for a form entry from its "fieldOptions"
     * map. Each value is either a literal JSONArray (a field with options) or a
     * JSONObject (a dynamic lookup from another form). Sorted by field id so the
     * output is stable across calls.
     */
    public static void appendOptionValues(StringBuilder sb, JSONObject fieldOptions) {
        // Returns before writing the "optionValues:" header when there is nothing to list, so
        // forms without option fields get no empty block.
        if (fieldOptions == null || fieldOptions.length() == 0) return;
        sb.append("    optionValues:\n");
        // The TreeSet orders field ids by natural String order, so the output does not depend on
        // the JSON object's key order.
        for (String fieldId : new TreeSet<>(fieldOptions.keySet())) {
            sb.append("      ").append(fieldId).append(": ");
            JSONArray values = fieldOptions.optJSONArray(fieldId);
            JSONObject source = fieldOptions.optJSONObject(fieldId);
            // An array is checked before an object; for example ["active", "inactive (Retired)"]
            // renders as "[active, inactive (Retired)]", and neither value is quoted because
            // neither contains a character yamlScalar reacts to.
            if (values != null) {
                sb.append("[");
                for (int j = 0; j < values.length(); j++) {
                    if (j > 0) sb.append(", ");
                    sb.append(yamlScalar(values.optString(j, "")));
                }
                sb.append("]\n");
            } else if (source != null) {
                // A lookup source is described in one sentence; optString without a default yields
                // "" for a missing "formDefId", "idColumn" or "labelColumn", so those parts of the
                // sentence are simply blank.
                sb.append(yamlScalar("values of form " + source.optString("formDefId")
                    + " column " + source.optString("idColumn")
                    + ", labelled by " + source.optString("labelColumn"))).append("\n");
            } else {
                // A value that is neither array nor object renders as an empty quoted string,
                // keeping the line valid.
                sb.append("\"\"\n");
            }
        }
    }

    // ── get_palette_tools ─────────────────────────────────────────────────────

    /** Compact palette index with simpleName, label, and className. */
    private String fnGetPaletteTools() {
        JSONObject palette = PALETTE_ELEMENTS.get();
        // An empty palette object is treated the same as a missing one.
        if (palette == null || palette.length() == 0) {
            // No live palette available: fall back to a static list of canonical
            // Prinevik class names. get_element_definition returns an error in this case.
            return "note: No live palette. These classNames are always valid.\n"
                + "hint: Call get_element_definition(simpleName) for full property list.\n"
                + "fields:\n"
                + paletteEntry("ajaxsubform",       "AjaxSubForm",              "org.prinevik.plugin.enterprise.AjaxSubForm")
                + paletteEntry("checkbox",           "Check Box",                "org.prinevik.apps.form.lib.CheckBox")
                + paletteEntry("columncontainer",    "Column Container",         "org.prinevik.apps.form.lib.ColumnContainer")
                + paletteEntry("columns",            "Columns",                  "org.prinevik.apps.form.lib.Columns")
                + paletteEntry("customhtml",         "Custom HTML",              "org.prinevik.apps.form.lib.CustomHTML")
                + paletteEntry("datepicker",         "Date Picker",              "org.prinevik.apps.form.lib.DatePicker")
                + paletteEntry("fileupload",         "File Upload",              "org.prinevik.apps.form.lib.FileUpload")
                + paletteEntry("formgrid",           "Form Grid",                "org.prinevik.plugin.enterprise.FormGrid")
                + paletteEntry("grid",               "Grid",                     "org.prinevik.apps.form.lib.Grid")
                + paletteEntry("hiddenfield",        "Hidden Field",             "org.prinevik.apps.form.lib.HiddenField")
                + paletteEntry("htmleditor",         "HTML Editor",              "org.prinevik.apps.form.lib.HtmlEditor")
                + paletteEntry("idgeneratorfield",   "ID Generator",             "org.prinevik.apps.form.lib.IdGeneratorField")
                + paletteEntry("listgrid",           "List Grid",                "org.prinevik.plugin.enterprise.ListGrid")
                + paletteEntry("passwordfield",      "Password Field",           "org.prinevik.apps.form.lib.PasswordField")
                + paletteEntry("radiobutton",        "Radio Button",             "org.prinevik.apps.form.lib.RadioButton")
                + paletteEntry("richtexteditor",     "Rich Text Editor",         "org.prinevik.plugin.enterprise.RichTextEditorField")
                + paletteEntry("section",            "Section",                  "org.prinevik.apps.form.model.Section")
                + paletteEntry("sectiontabs",        "Section Tabs",             "org.prinevik.plugin.SectionTabs")
                + paletteEntry("selectbox",          "Select Box",               "org.prinevik.apps.form.lib.SelectBox")
                + paletteEntry("spreadsheet",        "Spreadsheet",              "org.prinevik.plugin.enterprise.Spreadsheet")
                + paletteEntry("spreadsheetgrid",    "SpreadSheet Grid",         "org.prinevik.plugin.enterprise.SpreadSheetGrid")
                + paletteEntry("subform",            "Sub Form",                 "org.prinevik.apps.form.lib.SubForm")
                + paletteEntry("subformrepeater",    "SubForm Repeater",         "org.prinevik.SubformRepeater")
                + paletteEntry("textarea",           "Text Area",                "org.prinevik.apps.form.lib.TextArea")
                + paletteEntry("textfield",          "Text Field",               "org.prinevik.apps.form.lib.TextField");
        }

        // Build entries, sort alphabetically by simpleName
        List<JSONObject> entries = new ArrayList<>();
        // The label falls back to the class name when the palette value is not an object or has no
        // "label"; the simple name is lowercased, so "org.prinevik.apps.form.lib.PasswordField"
        // becomes "passwordfield".
        for (String className : palette.keySet()) {
            JSONObject comp = palette.optJSONObject(className);
            String label = comp != null ? comp.optString("label", className) : className;
            entries.add(entry(extractSimpleName(className).toLowerCase(), label, className));
        }
        // Sorting uses String.compareTo on the lowercased simple names; List.sort is stable, so
        // entries with the same simple name keep palette key order.
        entries.sort((a, b) -> a.optString("simpleName").compareTo(b.optString("simpleName")));

        StringBuilder sb = new StringBuilder("hint: Call get_element_definition(simpleName) for full property list.\nfields:\n");
        for (JSONObject e : entries) {
            sb.append(paletteEntry(
                e.optString("simpleName"),
                e.optString("label"),
                e.optString("className")));
        }
        return sb.toString();
    }

    /**
     * Only the label is passed through yamlScalar; simpleName and className are written as-is.
     */
    private static String paletteEntry(String simpleName, String label, String className) {
        return "  - simpleName: " + simpleName + "\n"
            + "    label: " + yamlScalar(label) + "\n"
            + "    className: " + className + "\n";
    }

    // ── get_element_definition ────────────────────────────────────────────────

    /**
     * Lookup one or more palette elements by simple name (case-insensitive) and return
     * their full property definitions including propertyOptions and default values.
     * Accepts a comma-separated list of simple names so several elements
     * can be fetched in a single call.
     */
    private String fnGetElementDefinition(JSONObject args) {
        // "simpleNames" takes precedence and "simpleName" is read only when it is absent;
        // surrounding whitespace is trimmed before the emptiness check.
        String raw = args.optString("simpleNames", args.optString("simpleName", "")).trim();
        if (raw.isEmpty()) {
            return createErrorResult("simpleNames is required. Call get_palette_tools() to see available names.");
        }

        JSONObject palette = PALETTE_ELEMENTS.get();
        // Checked after argument validation, so a missing name is reported even when no palette is
        // seeded.
        if (palette == null || palette.length() == 0) {
            return createErrorResult("No palette data available for this session.");
        }

        String[] tokens = raw.split(",");
        List<String> inputs = new ArrayList<>();
        for (String t : tokens) {
            // Each token is trimmed, lowercased and stripped of dots and spaces, so " Password
            // Field" becomes "passwordfield"; empty tokens such as those from "a,,b" are dropped.
            String n = t.trim().toLowerCase().replace(".", "").replace(" ", "");
            if (!n.isEmpty()) inputs.add(n);
        }

        // Build a lookup: normalised simpleName → className
        Map<String, String> simpleToClass = new LinkedHashMap<>();
        // Keys are lowercased simple names without spaces; if two class names share a simple name,
        // the later one overwrites the earlier and only that class can be resolved.
        for (String className : palette.keySet()) {
            simpleToClass.put(extractSimpleName(className).toLowerCase().replace(" ", ""), className);
        }

        JSONArray definitions = new JSONArray();
        // One result per normalised input in request order; a name requested twice produces two
        // identical entries.
        for (String input : inputs) {
            definitions.put(resolveOneDefinition(input, palette, simpleToClass));
        }

        JSONObject result = new JSONObject();
        result.put("definitions", definitions);
        return result.toString();
    }

    /**
     * Resolves a single input element: returns its definition on a simple-name match (case-insensitive),
     * or a structured not-found entry with partial matches and available names.
     */
    private JSONObject resolveOneDefinition(String input, JSONObject palette, Map<String, String> simpleToClass) {
        // Only an exact match on the normalised simple name counts as found.
        if (simpleToClass.containsKey(input)) {
            String className = simpleToClass.get(input);
            JSONObject comp = palette.optJSONObject(className);
            JSONObject entry = new JSONObject();
            entry.put("success", true);
            entry.put("className", className);
            // Echoes the normalised input, which equals the palette's lowercased simple name
            // because the match was exact.
            entry.put("simpleName", input);
            entry.put("label", comp != null ? comp.optString("label", className) : className);
            if (comp != null) {
                JSONArray propOpts = comp.optJSONArray("propertyOptions");
                // "propertyOptions" and "defaultProperties" are added only when the palette entry
                // holds them, so the LLM must tolerate either being absent.
                if (propOpts != null) entry.put("propertyOptions", propOpts);
                JSONObject defaults = comp.optJSONObject("properties");
                if (defaults != null) entry.put("defaultProperties", defaults);
            }
            return entry;
        }

        // Not found: partial matches first, then all available names sorted
        List<String> partialMatches = new ArrayList<>();
        for (String sn : simpleToClass.keySet()) {
            // Substring match against every known name; for example input "password" lists
            // "passwordfield", in palette key order.
            if (sn.startsWith(input) || sn.contains(input)) partialMatches.add(sn);
        }
        List<String> available = new ArrayList<>(simpleToClass.keySet());
        // Sorted so the fallback list reads alphabetically regardless of palette key order.
        Collections.sort(available);

        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("requestedSimpleName", input);
        error.put("error", "No element found matching '" + input + "'.");
        // partialMatches is omitted when empty, while availableSimpleNames is always included so
        // the LLM can retry with a valid name.
        if (!partialMatches.isEmpty()) error.put("partialMatches", new JSONArray(partialMatches));
        error.put("availableSimpleNames", new JSONArray(available));
        return error;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String extractSimpleName(String className) {
        // Returns the text after the last dot, or the whole string when there is no dot, so
        // "a.b.TextField" gives "TextField".
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }

    /**
     * Builds the intermediate record that fnGetPaletteTools sorts before rendering.
     */
    private static JSONObject entry(String simpleName, String label, String className) {
        JSONObject obj = new JSONObject();
        obj.put("simpleName", simpleName);
        obj.put("label", label);
        obj.put("className", className);
        return obj;
    }

    /**
     * Same {"success": false, "error": ...} shape that resolveOneDefinition uses for failed
     * lookups.
     */
    private String createErrorResult(String message) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", message);
        return result.toString();
    }

    /** Quote a string for YAML if it contains characters that need escaping. */
    public static String yamlScalar(String s) {
        // Null or empty input becomes a literal pair of double quotes so the YAML key never has a
        // blank value.
        if (s == null || s.isEmpty()) return "\"\"";
        // Quote if the value contains a YAML-special character or leading/trailing space.
        if (s.contains(":") || s.contains("#") || s.contains("\"") ||
                s.contains("'") || s.startsWith(" ") || s.endsWith(" ")) {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled; for example Say "hi": now becomes "Say \"hi\": now". A backslash alone does
            // not trigger quoting.
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return s;
    }
}
