package org.prinevik.ai.agent.lib.composer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the AI Composers may do with plugins and plugin-provided content.
 * <p>
 * Script plugins (BeanShell and other script engines), plugins whose code
 * properties are filled in, and process expressions other than plain
 * comparisons are refused when a composer newly adds them. The only exception
 * is a BeanShellFormatter whose script was recorded through
 * {@link #trustGeneratedScript}.
 */
public final class ComposerPluginPolicy {

    /**
     * Plugins that run arbitrary code on the server.
     */
    private static final Set<String> SCRIPT_PLUGINS = new HashSet<>(Arrays.asList(
            "org.prinevik.apps.app.lib.BeanShellTool",
            "org.prinevik.apps.app.lib.BeanShellDecisionPlugin",
            "org.prinevik.apps.app.lib.BeanShellOverviewTool",
            "org.prinevik.apps.form.lib.BeanShellValidator",
            "org.prinevik.apps.form.lib.BeanShellMultiRowValidator",
            "org.prinevik.apps.form.lib.BeanShellFormBinder",
            "org.prinevik.apps.datalist.lib.BeanShellDatalistBinder",
            "org.prinevik.apps.datalist.lib.BeanShellColumn",
            "org.prinevik.apps.userview.lib.BeanShellPermission",
            "org.prinevik.plugin.enterprise.BeanShellFormatter",
            "org.prinevik.plugin.enterprise.BeanShellDatalistAction",
            "org.prinevik.plugin.enterprise.BeanShellHashVariable"));

    /**
     * Plugin properties that hold code. These count only when the property
     * has content.
     */
    private static final Map<String, String[]> CODE_PROPERTIES = new HashMap<>();
    static {
        // These keys count only when their value is non-blank; see checkPlugin.
        CODE_PROPERTIES.put("org.prinevik.plugin.enterprise.JasperReportsMenu", new String[]{"jrxml"});
        CODE_PROPERTIES.put("org.prinevik.apps.userview.lib.component.ScriptComponent", new String[]{"script"});
    }

    /** Other script hosts, recognised by a script engine's name in the class name. */
    private static final Pattern SCRIPT_ENGINE_NAME =
            Pattern.compile("(?i).*(beanshell|groovy|jython|nashorn).*");

    /** Property names that carry expressions left for the engine to evaluate. */
    private static final Set<String> EXPRESSION_KEYS = new HashSet<>(Arrays.asList(
            "Condition", "InitialValue", "ActualParameter"));

    /**
     * Deadlines are kept out of EXPRESSION_KEYS because the generated form uses "var" and "new",
     * which the expression grammar refuses. They are matched against GENERATED_DEADLINE instead.
     */
    private static final String DEADLINE_KEY = "DeadlineCondition";

    /** The only deadline expression form accepted: a date offset from the activation time. */
    private static final Pattern GENERATED_DEADLINE = Pattern.compile(
        "var ([A-Za-z]+)=new java\\.util\\.Date\\(\\);"
      + " \\1\\.setTime\\(ACTIVITY_ACTIVATED_TIME\\.getTime\\(\\)\\+\\(\\d+(\\.\\d+)?\\*\\d+\\)\\);"
      + " \\1;");

    /**
     * Identifiers an expression may not contain: they give access to host
     * classes, reflection or code evaluation.
     */
    private static final Set<String> RESERVED_NAMES = new HashSet<>(Arrays.asList(
            "java", "javax", "Packages", "JavaImporter", "importPackage", "importClass",
            "getClass", "eval", "Function", "new", "function", "this", "var", "let",
            "const", "delete", "with", "constructor", "prototype", "__proto__"));

    /**
     * Operators an expression may use, longer ones first so the longest match
     * is taken.
     */
    private static final String[] OPERATORS = {
            "===", "!==", "==", "!=", "<=", ">=", "&&", "||",
            "<", ">", "!", "+", "-", "*", "/", "%", "(", ")", "?", ":"};

    /**
     * Formatter scripts recorded as generated; a BeanShellFormatter carrying
     * one of these is not refused.
     */
    private static final String TRUSTED_FORMATTER = "org.prinevik.plugin.enterprise.BeanShellFormatter";
    /**
     * Insertion order lets eviction drop the oldest entry. The size check and add run together
     * under the set's own lock.
     */
    private static final Set<String> TRUSTED_SCRIPTS = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final int MAX_TRUSTED_SCRIPTS = 1000;

    private ComposerPluginPolicy() {
    }

    /** Record a generated formatter script as trusted, returning it for use in-line. */
    public static String trustGeneratedScript(String script) {
        if (script != null && !script.isEmpty()) {
            synchronized (TRUSTED_SCRIPTS) {
                // Bounded: the oldest trusted script is evicted first.
                if (!TRUSTED_SCRIPTS.contains(script) && TRUSTED_SCRIPTS.size() >= MAX_TRUSTED_SCRIPTS) {
                    // Adding a script that is already present keeps its original position, so
                    // eviction follows when a script was first recorded.
                    TRUSTED_SCRIPTS.remove(TRUSTED_SCRIPTS.iterator().next());
                }
                TRUSTED_SCRIPTS.add(script);
            }
        }
        return script;
    }

    public static boolean isScriptPlugin(String className) {
        if (className == null || className.trim().isEmpty()) { return false; }
        String cn = className.trim();
        // The engine name is matched on the simple class name only, so "x.y.GroovyRunner" counts,
        // but a package segment named "groovy" alone does not.
        return SCRIPT_PLUGINS.contains(cn)
                || SCRIPT_ENGINE_NAME.matcher(cn.substring(cn.lastIndexOf('.') + 1)).matches();
    }

    /** The refusal for a plugin class that is a script plugin or not installed, else null. */
    public static String checkPluginClass(String className) {
        if (className == null || className.trim().isEmpty()) { return null; }
        String cn = className.trim();
        if (isScriptPlugin(cn)) {
            return refusalForModel(Collections.singletonList(simpleName(cn)
                    + " (" + cn + ") runs a server-side script"));
        }
        // isInstalled answers true when the plugin manager cannot be queried, so only a definite
        // absence is refused.
        if (!isInstalled(cn)) {
            return "Refused: plugin " + cn
                    + " is not installed on this server, so it would load and do nothing. "
                    + "Use one of the installed plugins from the palette instead.";
        }
        return null;
    }

    /**
     * Descriptions of the code content found in {@code after} that
     * {@code before} does not already contain, each listed once.
     */
    public static List<String> newCodeContent(JSONObject before, JSONObject after) {
        if (after == null) { return Collections.emptyList(); }
        // A null before gives no existing keys, so all code content in after counts as new.
        Map<String, String> existing = findCodeContent(before);
        List<String> added = new ArrayList<>();
        for (Map.Entry<String, String> e : findCodeContent(after).entrySet()) {
            // Items are compared by key, which is their content, and listed by description. Two
            // different items with the same description appear once.
            if (!existing.containsKey(e.getKey()) && !added.contains(e.getValue())) {
                added.add(e.getValue());
            }
        }
        return added;
    }

    /**
     * Run a tool call over the given holders. If the call added code content
     * to any JSON holder, every holder is restored to its value before the
     * call, the refusal is passed to {@code onRefused} and a refused result is
     * returned instead of the call's own.
     */
    @SafeVarargs
    public static String guardToolCall(Supplier<String> call, Consumer<String> onRefused,
            ThreadLocal<? extends Object>... state) {
        Object[] saved = new Object[state.length];
        boolean[] isJson = new boolean[state.length];
        JSONArray before = new JSONArray();
        for (int i = 0; i < state.length; i++) {
            Object value = state[i].get();
            isJson[i] = value instanceof JSONObject;
            // JSON holders are saved as text, so in-place changes made by the call do not reach
            // the saved copy. Other values are kept by reference.
            saved[i] = isJson[i] ? value.toString() : value;
            if (isJson[i]) { before.put(new JSONObject(value.toString())); }
        }
        String result = call.get();
        JSONArray after = new JSONArray();
        for (ThreadLocal<? extends Object> holder : state) {
            Object value = holder.get();
            if (value instanceof JSONObject) { after.put(value); }
        }
        // Wrapping both lists under one key makes the result independent of which holder an item
        // sits in. Non-JSON holders are not inspected.
        List<String> added = newCodeContent(
                new JSONObject().put("holders", before),
                new JSONObject().put("holders", after));
        // When nothing was added, the holders keep whatever the call left in them.
        if (added.isEmpty()) { return result; }

        Map<String, JSONObject> copies = new HashMap<>();
        for (int i = 0; i < state.length; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ThreadLocal<Object> holder = (ThreadLocal) state[i];
            // A holder that was empty before is cleared. A JSON holder gets a fresh object parsed
            // from its saved text, and holders whose saved text was equal share one object.
            if (saved[i] == null) { holder.remove(); }
            else if (isJson[i]) { holder.set(copies.computeIfAbsent((String) saved[i], JSONObject::new)); }
            else { holder.set(saved[i]); }
        }
        String refusal = refusalForModel(added);
        LogUtil.info(ComposerPluginPolicy.class.getName(),
                     "Composer tool call undone: " + added);
        if (onRefused != null) { onRefused.accept(refusal); }
        JSONObject refused = new JSONObject();
        refused.put("status", "refused");
        refused.put("success", false);
        refused.put("error", refusal);
        return refused.toString();
    }

    /**
     * Wrap a result sink so that complete and partial results adding code
     * content not present in {@code baseline} are withheld. A withheld
     * completion is replaced by an error event for the user.
     */
    public static Consumer<JSONObject> guardResults(JSONObject baseline,
                                                    Consumer<JSONObject> sink) {
        // Copy the baseline so later changes to the original do not affect the comparison.
        JSONObject start = baseline != null ? new JSONObject(baseline.toString()) : null;
        return event -> {
            // Only complete and partial updates that carry a "json" object are checked. Every
            // other event passes through untouched.
            String type = event != null ? event.optString("type", "") : "";
            JSONObject json = ("agentic_complete".equals(type)
                    || "agentic_partial_update".equals(type)) ? event.optJSONObject("json") : null;
            // The comparison is against the baseline taken at wrap time, so code present from the
            // start is never withheld.
            List<String> added = json != null
                    ? newCodeContent(start, json) : Collections.emptyList();
            if (added.isEmpty()) { sink.accept(event); return; }
            LogUtil.info(ComposerPluginPolicy.class.getName(),
                         "Composer result withheld (" + type + "): " + added);
            if ("agentic_complete".equals(type)) {
                JSONObject err = new JSONObject();
                err.put("type", "agentic_error");
                err.put("message", refusalForUser(added));
                sink.accept(err);
            }
            // a withheld partial update is dropped without a replacement
        };
    }

    /** The refusal returned to the model. */
    public static String refusalForModel(List<String> refused) {
        return "Refused: " + String.join("; ", refused) + ". AI Composers may not add "
                + "or change plugins that run server-side code (BeanShell or other scripts) "
                + "or process expressions other than plain comparisons such as status == 'Approved'. Nothing from this "
                + "step was applied. Use a built-in plugin or a rule-based option instead; if a script is really "
                + "needed, tell the user to add it themselves in the builder.";
    }

    /**
     * The message shown to the user in place of a withheld result, from the
     * message bundle if available.
     */
    public static String refusalForUser(List<String> refused) {
        String detail = String.join("; ", refused);
        try {
            String msg = AppPluginUtil.getMessage("agentComposer.common.error.codeRefused",
                    ComposerPluginPolicy.class.getName(), "agent/messages/agentComposer");
            // The bundle text is used only when it has a {0} placeholder, so the refused items are
            // always shown. Otherwise the built-in wording is used.
            if (msg != null && msg.contains("{0}")) {
                return msg.replace("{0}", detail);
            }
        } catch (Exception ignored) {
            // fall through to the built-in wording
        }
        return "The result was not applied: it adds content that runs code on the server ("
                + detail + "). AI Composers cannot add BeanShell or other scripts; add them yourself in the builder if needed.";
    }

    /**
     * Whether an expression only uses the grammar a plain comparison needs:
     * quoted strings, numbers, identifiers that are not reserved names, and
     * the allowed operators, with no call on a preceding value.
     */
    public static boolean isSafeExpression(String expr) {
        // A null expression counts as allowed. walk only passes non-blank texts.
        if (expr == null) { return true; }
        int i = 0;
        int n = expr.length();
        String prev = "";
        while (i < n) {
            char c = expr.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }

            if (c == '\'' || c == '"') {
                // a quoted literal up to the matching quote, skipping escaped characters
                int j = i + 1;
                // A backslash skips the next character, so an escaped quote does not end the
                // literal. A quote left unterminated returns false.
                while (j < n && expr.charAt(j) != c) {
                    if (expr.charAt(j) == '\\') { j++; }
                    j++;
                }
                if (j >= n) { return false; }
                i = j + 1;
                prev = "lit";
                continue;
            }

            if (Character.isDigit(c)) {
                // numbers: digits with an optional fraction
                int j = i;
                while (j < n && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) { j++; }
                // Runs such as "1.2.3" or "1." are refused here.
                if (!expr.substring(i, j).matches("\\d+(\\.\\d+)?")) { return false; }
                i = j;
                prev = "lit";
                continue;
            }

            if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j))
                        || expr.charAt(j) == '_' || expr.charAt(j) == '$')) { j++; }
                // Reserved names are matched as whole identifiers, so "javaVersion" passes while
                // "java" fails.
                if (RESERVED_NAMES.contains(expr.substring(i, j))) { return false; }
                i = j;
                prev = "id";
                continue;
            }

            // operators, longest match first
            String op = null;
            // '.', '[', '=', ',' and ';' are not operators, so member access, indexing, assignment
            // and statement sequences are refused. For example, "x.getClass()" stops at '.'.
            for (String candidate : OPERATORS) {
                if (expr.startsWith(candidate, i)) { op = candidate; break; }
            }
            if (op == null) { return false; }
            // an opening parenthesis right after a value would be a call
            if ("(".equals(op) && ("id".equals(prev) || "lit".equals(prev) || ")".equals(prev))) {
                return false;
            }
            i += op.length();
            prev = op;
        }
        // For example, "status == 'Approved' && amount >= 10" reaches here.
        return true;
    }

    /**
     * The disallowed items in a payload, keyed by their content (so the same
     * item in before and after compares equal and repeats collapse) and
     * described by what they do.
     */
    static Map<String, String> findCodeContent(JSONObject json) {
        Map<String, String> found = new LinkedHashMap<>();
        if (json != null) { walk(json, found, 0); }
        return found;
    }

    private static void walk(Object node, Map<String, String> found, int depth) {
        // Nesting beyond 200 levels is not walked, which bounds the recursion.
        if (depth > 200) { return; }
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) { walk(arr.opt(i), found, depth + 1); }
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            Object cn = obj.opt("className");
            // className is checked at every depth, so plugins nested inside other plugins'
            // properties are found too.
            if (cn instanceof String) { checkPlugin((String) cn, obj, found); }

            for (String key : obj.keySet()) {
                Object value = obj.opt(key);
                if (EXPRESSION_KEYS.contains(key)) {
                    for (String expr : texts(value)) {
                        // The key holds the trimmed expression, so the same expression in before
                        // and after compares equal despite surrounding whitespace.
                        if (!expr.trim().isEmpty() && !isSafeExpression(expr)) {
                            found.put("expr|" + key + "|" + expr.trim(), "process "
                                    + describeKey(key) + " '" + abbreviate(expr) + "'");
                        }
                    }
                } else if (DEADLINE_KEY.equals(key)) {
                  for (String raw : texts(value)) {
                    // only the generated date-offset form is accepted
                    String expr = raw.trim();
                    // Accepted example: "var d=new java.util.Date();
                    // d.setTime(ACTIVITY_ACTIVATED_TIME.getTime()+(1.5*60000)); d;". The
                    // backreference requires the same variable name all three times, and the
                    // spacing must match exactly.
                    if (!expr.isEmpty() && !GENERATED_DEADLINE.matcher(expr).matches()) {
                        found.put("expr|" + key + "|" + expr, "process deadline expression '"
                                + abbreviate(expr) + "'");
                    }
                  }
                }
                // A string holding JSON with a className is parsed and walked. Other strings give
                // null, which walk ignores.
                walk(nested(value), found, depth + 1);
            }
        }
    }

    private static void checkPlugin(String className, JSONObject plugin, Map<String, String> found) {
        String cn = className.trim();
        JSONObject props = plugin.optJSONObject("properties");
        // With no "properties" object, the plugin's own fields are read as its properties.
        if (props == null) { props = plugin; }  // flattened form, or properties absent

        if (isScriptPlugin(cn)) {
            String script = props.optString("script", "");
            // a formatter whose script was recorded by trustGeneratedScript is allowed
            if (TRUSTED_FORMATTER.equals(cn) && !script.isEmpty()
                    && TRUSTED_SCRIPTS.contains(script)) { return; }
            // The key holds the canonical properties, so the same plugin with the same properties
            // in before and after compares equal whatever the key order. Changing any property
            // makes it new.
            found.put("plugin|" + cn + "|" + canonical(props),
                    simpleName(cn) + " (" + cn + ") runs a server-side script");
            return;
        }

        String[] codeKeys = CODE_PROPERTIES.get(cn);
        if (codeKeys != null) {
            for (String key : codeKeys) {
                // A code property that is blank or whitespace only is not counted. Only the first
                // filled key is reported.
                if (!props.optString(key, "").trim().isEmpty()) {
                    found.put("plugin|" + cn + "|" + canonical(props),
                            simpleName(cn) + " with its '" + key + "' code filled in");
                    return;
                }
            }
        }
    }

    /** The JSON structure a string-encoded nested plugin value holds, if it does. */
    private static Object nested(Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Only strings that mention className and start with { or [ are parsed. A parse
            // failure gives null, so that string is not inspected.
            if (s.length() > 1 && s.contains("className")
                    && (s.startsWith("{") || s.startsWith("["))) {
                try { return s.startsWith("{") ? new JSONObject(s) : new JSONArray(s); }
                catch (Exception e) { return null; }
            }
            return null;
        }
        return value;
    }

    /** A property value as its expression texts - plain, or the #text wrapper. */
    private static List<String> texts(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof String) {
            out.add((String) value);
        } else if (value instanceof JSONObject) {
            // From a #text wrapper only that string is taken; its other fields are ignored.
            Object text = ((JSONObject) value).opt("#text");
            if (text instanceof String) { out.add((String) text); }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) { out.addAll(texts(arr.opt(i))); }
        }
        return out;
    }

    /** Stable rendering of a value, keys sorted at every level. */
    static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            StringBuilder sb = new StringBuilder("{");
            for (String key : new TreeSet<>(obj.keySet())) {
                sb.append(JSONObject.quote(key)).append(':').append(canonical(obj.opt(key))).append(',');
            }
            return sb.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < arr.length(); i++) { sb.append(canonical(arr.opt(i))).append(','); }
            return sb.append(']').toString();
        }
        // Scalars are quoted from their string form, so 1 and "1" render alike. null and
        // JSONObject.NULL both give "null".
        return value == null || value == JSONObject.NULL ? "null" : JSONObject.quote(String.valueOf(value));
    }

    private static boolean isInstalled(String className) {
        try {
            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            return pm.getPlugin(className) != null;
        } catch (Exception e) {
            // if the plugin manager cannot be queried, do not block the plugin
            return true;
        }
    }

    private static String describeKey(String key) {
        switch (key) {
            case "Condition": return "transition condition";
            case "InitialValue": return "variable initial value";
            case "ActualParameter": return "sub-process parameter";
            default: return key;
        }
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static String abbreviate(String s) {
        String t = s.trim().replaceAll("\\s+", " ");
        // For example, a 100-character text becomes 77 characters plus "...", 80 in all.
        return t.length() > 80 ? t.substring(0, 77) + "..." : t;
    }
}
