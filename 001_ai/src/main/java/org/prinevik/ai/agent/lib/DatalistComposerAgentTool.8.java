package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-thread session state in ThreadLocals, so values set on one thread are not visible to a
 * call running on another thread. The property store is the only fallback that outlasts the
 * thread.
 */
public class DatalistComposerAgentTool extends AgentToolAbstract {

    // ── Per-thread session state ──
    public static final ThreadLocal<JSONObject> APP_CONTEXT       = new ThreadLocal<JSONObject>();
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS  = new ThreadLocal<JSONObject>();
    /** Live target datalist the tool mutates and persists. */
    public static final ThreadLocal<JSONObject> CURRENT_DATALIST  = new ThreadLocal<JSONObject>();

    /**
     * saveResult stores the same object here as in CURRENT_DATALIST, so a change made through
     * either holder shows in both.
     */
    public static final ThreadLocal<JSONObject> RESULT_HOLDER = new ThreadLocal<JSONObject>();

    /** Resolve the "payload" property to either a JSONObject or JSONArray. */
    private Object resolvePayload(JSONObject args) {
        // Payload may arrive as a real JSON object/array or as a JSON string
        JSONObject obj = args.optJSONObject("payload");
        if (obj != null) return obj;
        // A real object is checked first, then a real array. A string payload is parsed only after
        // both of those checks fail.
        JSONArray arr = args.optJSONArray("payload");
        if (arr != null) return arr;
        String raw = args.optString("payload", "").trim();
        if (raw.isEmpty()) return null;
        try {
            // Only strings that start with "[" or "{" are parsed. Any other text, and any parse
            // failure, yields null without an error.
            if (raw.startsWith("[")) return new JSONArray(raw);
            if (raw.startsWith("{")) return new JSONObject(raw);
        } catch (Exception ignored) { }
        return null;
    }

    /** Return payload as JSONObject, or null if it's not an object. */
    private JSONObject toObject(Object payload) {
        // A JSONArray payload also yields null here, so callers that need an object treat an array
        // like a missing payload.
        if (payload instanceof JSONObject) return (JSONObject) payload;
        return null;
    }

    private String createSuccessResult(String message, Object json) {
        // Return a compact ack only; the json argument is not echoed back.
        LogUtil.debug(getClass().getName(),
                "[DL-DEBUG] createSuccessResult: returning lightweight ACK (json suppressed) | msg=" + message);
        JSONObject wrapper = new JSONObject();
        wrapper.put("status", "ok");
        wrapper.put("message", message);
        return wrapper.toString();
    }

    private String createColumnResult(String message, JSONArray appliedColumns, List<String> droppedColumns) {
        JSONObject wrapper = new JSONObject();
        wrapper.put("status", "ok");
        // Report exactly which columns were added and which were dropped.
        wrapper.put("message", message);
        JSONArray applied = new JSONArray();
        for (int i = 0; i < appliedColumns.length(); i++) {
            JSONObject col = appliedColumns.optJSONObject(i);
            // Null entries are skipped, and an entry without a name is listed as "".
            if (col != null) applied.put(col.optString("name", ""));
        }
        wrapper.put("appliedColumns", applied);
        // The dropped list and the warning are added only when at least one column was dropped.
        if (droppedColumns != null && !droppedColumns.isEmpty()) {
            wrapper.put("droppedColumns", new JSONArray(droppedColumns));
            wrapper.put("warning", "These requested columns are not fields of the form and "
                    + "were NOT added: " + String.join(", ", droppedColumns) + ". Do not add "
                    + "formatters for them, and tell the user they do not exist. "
                    + "get_datalist_context() lists the form's real field ids.");
        }
        // No full datalist in the return — just a lightweight confirmation.
        return wrapper.toString();
    }

    /**
     * Errors use the "success"/"error" keys, while successes use "status":"ok".
     */
    private String createErrorResult(String message) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", message);
        return result.toString();
    }

    private String createResultItem(String message) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("message", message);
        return result.toString();
    }

    // ════════════════════════════════════════════════════════════════════
    //  CONTEXT / PALETTE / DEFINITIONS
    // ════════════════════════════════════════════════════════════════════

    private String execGetDatalistContext() {
        JSONObject ctx = APP_CONTEXT.get();
        // A seeded but empty context object counts as unseeded and falls through to the fallbacks.
        if (ctx != null && ctx.length() > 0) return ctx.toString();
        // Fallback: build minimal Forms + Datalists context from precomputed config fields
        String preFormId   = getPropertyString("precomputedFormId");
        String preFieldIds = getPropertyString("precomputedFieldIds");
        // The fallback is used only when both the form id and the field ids are set. For example,
        // "a, b,,c" gives the columns ["a","b","c"], and the form name repeats the id.
        if (!preFormId.isEmpty() && !preFieldIds.isEmpty()) {
            JSONArray cols = new JSONArray();
            for (String f : preFieldIds.split(",")) {
                String t = f.trim();
                if (!t.isEmpty()) cols.put(t);
            }
            JSONObject formEntry = new JSONObject();
            formEntry.put("id", preFormId);
            formEntry.put("name", preFormId);
            formEntry.put("columnNames", cols);
            JSONObject built = new JSONObject();
            built.put("forms", new JSONArray().put(formEntry));
            built.put("datalists", new JSONArray());
            return built.toString();
        }
        JSONObject empty = new JSONObject();
        empty.put("note", "App context not seeded — no form/datalist data available.");
        empty.put("forms", new JSONArray());
        empty.put("datalists", new JSONArray());
        return empty.toString();
    }

    private String execGetPaletteTools() {
        JSONObject palette = PALETTE_ELEMENTS.get();
        // This fixed list is returned as it stands, without the script-plugin check used for live
        // palette data.
        if (palette == null || palette.length() == 0) {
            JSONObject result = new JSONObject();
            result.put("note", "No palette data available. These well-known classNames are always valid:");
            result.put("formatters", new JSONArray()
                    .put(dlEntry("optionsvalueformatter", "Options Value Formatter",
                            "org.prinevik.plugin.enterprise.OptionsValueFormatter"))
                    .put(dlEntry("dateformatter", "Date Formatter",
                            "org.prinevik.plugin.enterprise.DateFormatter")));
            result.put("filters", new JSONArray()
                    .put(dlEntry("textfielddatalistfiltertype", "Text Field Filter",
                            "org.prinevik.apps.datalist.lib.TextFieldDataListFilterType"))
                    .put(dlEntry("datedatalistfiltertype", "Date Range Filter",
                            "org.prinevik.plugin.enterprise.DateDataListFilterType"))
                    .put(dlEntry("selectboxdatalistfiltertype", "Select Box Filter",
                            "org.prinevik.plugin.enterprise.SelectBoxDataListFilterType")));
            return result.toString();
        }

        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (String className : palette.keySet()) {
            // Script plugins are never offered.
            if (ComposerPluginPolicy.isScriptPlugin(className)) continue;
            JSONObject comp = palette.optJSONObject(className);
            String label = comp != null ? comp.optString("label", className) : className;
            // The simpleName is the lowercased last segment of the class name. For example,
            // "org.prinevik.plugin.enterprise.DateFormatter" becomes "dateformatter".
            entries.add(dlEntry(extractDlSimpleName(className).toLowerCase(), label, className));
        }
        entries.sort(new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("simpleName").compareTo(b.optString("simpleName"));
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject e : entries) arr.put(e);

        JSONObject result = new JSONObject();
        result.put("plugins", arr);
        result.put("hint", "Call get_element_definition(simpleName) to get the full property list for any entry.");
        return result.toString();
    }

    private String execGetElementDefinition(JSONObject args) {
        // "simpleNames" wins when both keys are present. The value is a comma-separated list.
        String raw = args.optString("simpleNames", args.optString("simpleName", "")).trim();
        if (raw.isEmpty()) {
            return createErrorResult("simpleNames is required. Call get_palette_tools() to see available names.");
        }

        JSONObject palette = PALETTE_ELEMENTS.get();
        if (palette == null || palette.length() == 0) {
            return createErrorResult("No palette data available for this session.");
        }

        // Build lookup map — short alias → FQCN
        Map<String, String> simpleToClass = new LinkedHashMap<String, String>();
        for (String className : palette.keySet()) {
            // Spaces are also removed from the key. If two classes share a simple name, the later
            // one replaces the earlier one in the map.
            simpleToClass.put(extractDlSimpleName(className).toLowerCase().replace(" ", ""), className);
        }

        String[] tokens = raw.split(",");
        JSONArray definitions = new JSONArray();
        for (String t : tokens) {
            // Dots and spaces are stripped and case is folded. For example, "Date Formatter"
            // matches "dateformatter". Empty tokens are skipped, and the results keep the input
            // order.
            String input = t.trim().toLowerCase().replace(".", "").replace(" ", "");
            if (!input.isEmpty()) definitions.put(resolveDlDefinition(input, palette, simpleToClass));
        }
        JSONObject result = new JSONObject();
        result.put("definitions", definitions);
        return result.toString();
    }

    private JSONObject resolveDlDefinition(String input, JSONObject palette, Map<String, String> simpleToClass) {
        // Two tiers:
        //   Tier 1: exact alias match (short keys: optionsvalueformatter, textfielddatalistfiltertype, etc.)
        //   Tier 2: not-found error with partialMatches and availableSimpleNames
        if (simpleToClass.containsKey(input)) {
            // Only a key that matches exactly resolves. Any partial hit goes to the error branch.
            String className = simpleToClass.get(input);
            JSONObject comp = palette.optJSONObject(className);
            JSONObject entry = new JSONObject();
            entry.put("success", true);
            entry.put("className", className);
            entry.put("simpleName", input);
            entry.put("label", comp != null ? comp.optString("label", className) : className);
            if (comp != null) {
                JSONArray propOpts = comp.optJSONArray("propertyOptions");
                if (propOpts != null) entry.put("propertyOptions", propOpts);
                JSONObject defaults = comp.optJSONObject("properties");
                if (defaults != null) entry.put("defaultProperties", defaults);
            }
            return entry;
        }

        // Not found — partial matches + full available list
        List<String> partialMatches = new ArrayList<String>();
        for (String sn : simpleToClass.keySet()) {
            // This is a substring match on the normalized key. availableSimpleNames is always
            // included, sorted, even when nothing partially matched.
            if (sn.startsWith(input) || sn.contains(input)) partialMatches.add(sn);
        }
        List<String> available = new ArrayList<String>(simpleToClass.keySet());
        Collections.sort(available);
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("requestedSimpleName", input);
        error.put("error", "No plugin found matching '" + input + "'.");
        if (!partialMatches.isEmpty()) error.put("partialMatches", new JSONArray(partialMatches));
        error.put("availableSimpleNames", new JSONArray(available));
        return error;
    }

    private static String extractDlSimpleName(String className) {
        int lastDot = className.lastIndexOf('.');
        // A name with no dot is returned whole.
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }

    private static JSONObject dlEntry(String simpleName, String label, String className) {
        JSONObject obj = new JSONObject();
        obj.put("simpleName", simpleName);
        obj.put("label", label);
        obj.put("className", className);
        return obj;
    }

    // ════════════════════════════════════════════════════════════════════
    //  PERSISTENCE
    // ════════════════════════════════════════════════════════════════════

    private void saveResult(JSONObject datalist) {
        // Keep date formatters aligned with the storage format.
        alignDateFormattersWithStorage(datalist);
        // Alignment runs before either holder is set, so both holders receive the aligned
        // datalist.
        CURRENT_DATALIST.set(datalist);
        // Also store in RESULT_HOLDER
        RESULT_HOLDER.set(datalist);
        LogUtil.debug(getClass().getName(),
                "[DL-DEBUG] RESULT_HOLDER set: id=" + datalist.optString("id", "?")
                + " | columns=" + (datalist.optJSONArray("columns") != null ? datalist.optJSONArray("columns").length() : 0)
                + " | filters=" + (datalist.optJSONArray("filters") != null ? datalist.optJSONArray("filters").length() : 0));
    }

    private void persistDatalist(JSONObject datalist) {
        try {
            // If setProperty throws, saveResult is skipped and the thread-local keeps its earlier
            // datalist. The error is only logged.
            setProperty("currentDatalist", datalist.toString());
            saveResult(datalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Failed to persist datalist");
        }
    }

    private JSONObject retrieveDatalist() {
        // Primary: thread-local
        JSONObject fromLocal = CURRENT_DATALIST.get();
        // The thread-local copy always wins over the property store when present.
        if (fromLocal != null) {
            LogUtil.debug(getClass().getName(),
                    "[DL-DEBUG] retrieveDatalist: source=THREAD_LOCAL id=" + fromLocal.optString("id", "?"));
            return fromLocal;
        }
        // Fallback: property store
        try {
            String raw = getPropertyString("currentDatalist");
            if (raw != null && !raw.isEmpty()) {
                JSONObject fromProp = new JSONObject(raw);
                // A stored datalist without an id is ignored and treated as absent. Malformed JSON
                // is logged and also yields null.
                if (!fromProp.optString("id", "").isEmpty()) {
                    LogUtil.debug(getClass().getName(),
                            "[DL-DEBUG] retrieveDatalist: source=PROPERTY_STORE id=" + fromProp.optString("id", "?"));
                    return fromProp;
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Failed to retrieve datalist");
        }
        LogUtil.debug(getClass().getName(), "[DL-DEBUG] retrieveDatalist: source=NONE (null)");
        return null;
    }
}
