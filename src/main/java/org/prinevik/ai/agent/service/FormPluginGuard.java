package org.prinevik.ai.agent.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a drafted form for plugin classes that this Prinevik instance does not have
 * installed, and repairs or removes them.
 *
 * <ul>
 *   <li><b>Form components</b> — an unknown component is renamed to an installed
 *       equivalent when one exists; otherwise it is removed when it has no children,
 *       or kept and reported when it still has children.</li>
 *   <li><b>Validators and other plugin references</b> in an element's
 *       {@code properties} — renamed to an installed equivalent when possible; a
 *       missing number validator becomes a numeric {@link #DEFAULT_VALIDATOR}; a
 *       missing multi-validator is replaced by its first usable inner validator;
 *       anything else is emptied.</li>
 *   <li><b>Form-level binders</b> ({@code loadBinder}/{@code storeBinder}) — when
 *       they cannot be repaired, {@link #WORKFLOW_FORM_BINDER} is substituted if it is
 *       installed.</li>
 * </ul>
 */
final class FormPluginGuard {

    /** Validator used as the numeric stand-in for a missing number validator. */
    static final String DEFAULT_VALIDATOR = "org.prinevik.apps.form.lib.DefaultValidator";

    /** Form-level load/store binder substituted for a missing one, when installed. */
    static final String WORKFLOW_FORM_BINDER = "org.prinevik.apps.form.lib.WorkflowFormBinder";

    // Form builder structure. These are never checked against the installed plugins.
    private static final Set<String> STRUCTURE = new HashSet<>(Arrays.asList(
            "org.prinevik.apps.form.model.Form",
            "org.prinevik.apps.form.model.Section",
            "org.prinevik.apps.form.model.Column"));

    // Misnamed classnames mapped to the class they are taken to mean.
    private static final Map<String, String> ALIASES = new HashMap<>();
    static {
        // Lookup is exact-case, so each spelling variant needs its own key.
        ALIASES.put("org.prinevik.apps.form.lib.MultiRowFormBinder", "org.prinevik.plugin.enterprise.MultirowFormBinder");
        ALIASES.put("org.prinevik.apps.form.lib.MultirowFormBinder", "org.prinevik.plugin.enterprise.MultirowFormBinder");
        ALIASES.put("org.prinevik.plugin.enterprise.MultiRowFormBinder", "org.prinevik.plugin.enterprise.MultirowFormBinder");

        // FormRowDataBinder is redirected to the options binder.
        ALIASES.put("org.prinevik.apps.form.lib.FormRowDataBinder", "org.prinevik.apps.form.lib.FormOptionsBinder");
    }

    // Packages a missing plugin's simple name is sought under, in this order.
    private static final String[] PACKAGES = {
            "org.prinevik.apps.form.lib.",
            "org.prinevik.plugin.enterprise.",
            "org.prinevik.apps.form.model."
    };

    private final Predicate<String> installed;
    /**
     * One guard per apply call, so each class name is tested against the predicate at most once
     * per form.
     */
    private final Map<String, Boolean> installedCache = new HashMap<>();
    private final List<Change> changes = new ArrayList<>();

    private FormPluginGuard(Predicate<String> installed) {
        this.installed = installed;
    }

    /** One renamed, replaced, removed or kept reference. */
    static final class Change {
        final String className;
        /** The installed class it was replaced with, or {@code null} when dropped. */
        final String replacement;
        final String element;
        /** The comparison no longer enforced when a number validator was replaced by a
         *  numeric {@code DefaultValidator}. Empty otherwise. */
        final String lostChecks;
        /** The unknown element was left in place because it still has children. */
        final boolean kept;

        Change(String className, String replacement, String element, String lostChecks, boolean kept) {
            this.className = className;
            this.replacement = replacement;
            this.element = element;
            this.lostChecks = lostChecks;
            this.kept = kept;
        }
    }

    /**
     * Checks and repairs an agent-drafted form JSON in place and returns the changes
     * made. A {@code null} form yields no changes.
     */
    static List<Change> apply(JSONObject form, Predicate<String> installed) {
        FormPluginGuard guard = new FormPluginGuard(installed);
        if (form != null) {
            // The root is walked with formRoot=true so that only its loadBinder/storeBinder get
            // the fallback binder. The root's own className is never checked.
            guard.checkPluginReferences(form, label(form), true);
            guard.checkChildren(form);
        }
        return guard.changes;
    }

    /** Walks the {@code elements} of {@code parent} recursively. */
    private void checkChildren(JSONObject parent) {
        JSONArray elements = parent.optJSONArray("elements");
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                continue;
            }
            String className = element.optString("className", "");
            if (!className.isEmpty() && !STRUCTURE.contains(className) && !isInstalled(className)) {
                // Without an installed equivalent, a childless element is removed; one
                // that still holds children is kept and reported.
                String equivalent = installedEquivalent(className);
                JSONArray children = element.optJSONArray("elements");
                if (equivalent != null) {
                    element.put("className", equivalent);
                    changes.add(new Change(className, equivalent, label(element), "", false));
                } else if (children == null || children.length() == 0) {
                    // Decrementing i keeps the index on the element that shifts into this slot.
                    elements.remove(i--);
                    changes.add(new Change(className, null, label(element), "", false));
                    // A removed element is not walked for references or children.
                    continue;
                } else {
                    changes.add(new Change(className, null, label(element), "", true));
                }
            }
            // Every element is walked, including a renamed or kept one.
            checkPluginReferences(element, label(element), false);
            checkChildren(element);
        }
    }

    /** Checks plugin references held in {@code properties}, either as a single object
     *  with a {@code className} or as an array of such objects. */
    private void checkPluginReferences(JSONObject element, String where, boolean formRoot) {
        JSONObject props = element.optJSONObject("properties");
        if (props == null) {
            return;
        }
        // Iterates over a copy of the keys, since props.put below rewrites entries while the loop
        // runs.
        for (String key : new ArrayList<>(props.keySet())) {
            JSONArray refs = props.optJSONArray(key);
            if (refs != null) {
                for (int i = 0; i < refs.length(); i++) {
                    JSONObject item = refs.optJSONObject(i);
                    if (item != null && item.has("className")) {
                        // Array items get no fallback. An unrepairable item becomes an
                        // empty-className placeholder, so the array length never changes here.
                        refs.put(i, checkReference(item, where, null));
                    }
                }
                continue;
            }
            JSONObject ref = props.optJSONObject(key);
            if (ref == null || !ref.has("className")) {
                continue;
            }
            // Only the form-level load/store binders get a fallback binder.
            JSONObject fallback = null;
            if (formRoot && ("loadBinder".equals(key) || "storeBinder".equals(key))
                    && isInstalled(WORKFLOW_FORM_BINDER)) {
                // A new fallback object is built for each key, so load and store never share one
                // instance.
                fallback = new JSONObject().put("className", WORKFLOW_FORM_BINDER)
                        .put("properties", new JSONObject());
            }
            props.put(key, checkReference(ref, where, fallback));
        }
    }

    private JSONObject checkReference(JSONObject ref, String where, JSONObject fallback) {
        String className = ref.optString("className", "");
        // An empty className is left as is. This is also the shape of an emptied reference, so a
        // second pass leaves it alone.
        if (className.isEmpty()) {
            return ref;
        }
        if (isInstalled(className)) {
            // It exists, so its own nested references are worth walking: a multi-
            // validator can hold a missing entry among installed ones.
            checkPluginReferences(ref, where, false);
            return ref;
        }
        String equivalent = installedEquivalent(className);
        if (equivalent != null) {
            ref.put("className", equivalent);
            changes.add(new Change(className, equivalent, where, "", false));
            checkPluginReferences(ref, where, false);
            return ref;
        }
        String simpleName = simpleName(className);
        if (isNumberValidator(simpleName) && isInstalled(DEFAULT_VALIDATOR)) {
            JSONObject props = ref.optJSONObject("properties");
            // Replaced by a numeric check; the comparison it no longer enforces is reported.
            changes.add(new Change(className, DEFAULT_VALIDATOR, where, comparison(props), false));
            // Only mandatory and message survive. All other properties of the number validator are
            // dropped.
            return numericValidator(props);
        }
        // A substring match, so prefixed or suffixed names are caught too. With no usable inner
        // validator, it falls through and is emptied.
        if (simpleName.contains("MultiFormValidator") || simpleName.contains("MultiValidator")) {
            JSONObject replacement = firstUsableValidator(ref);
            if (replacement != null) {
                // Reports the checks of every inner number validator, even when the replacement is
                // a different installed validator.
                changes.add(new Change(className, replacement.optString("className"), where, comparisons(ref), false));
                return replacement;
            }
        }
        changes.add(new Change(className, fallback != null ? fallback.optString("className") : null, where, "", false));
        // Records the fallback's class as the replacement, or null when the reference is only
        // emptied.
        return fallback != null ? fallback : new JSONObject().put("className", "").put("properties", new JSONObject());
    }

    /** The first installed inner validator of a multi-validator. Failing that, a numeric
     *  {@code DefaultValidator} standing in for the first number validator when
     *  {@code DefaultValidator} is installed; otherwise {@code null}. */
    private JSONObject firstUsableValidator(JSONObject multi) {
        JSONObject props = multi.optJSONObject("properties");
        if (props == null) {
            return null;
        }
        JSONObject numeric = null;
        for (String key : validatorKeys(props)) {
            JSONObject inner = props.optJSONObject(key);
            if (inner == null) {
                continue;
            }
            String innerClass = inner.optString("className", "");
            if (innerClass.isEmpty()) {
                continue;
            }
            if (isInstalled(innerClass)) {
                // Returned as is; its own nested references are not walked.
                return inner;
            }
            if (numeric == null && isNumberValidator(simpleName(innerClass))
                    && isInstalled(DEFAULT_VALIDATOR)) {
                numeric = numericValidator(inner.optJSONObject("properties"));
            }
        }
        return numeric;
    }

    private static JSONObject numericValidator(JSONObject numberProps) {
        JSONObject props = new JSONObject();
        props.put("type", "numeric");
        props.put("mandatory", numberProps != null ? numberProps.optString("mandatory", "") : "");
        // Carry across "message", or "customErrorMessage" when there is none.
        String message = numberProps == null ? ""
                : numberProps.optString("message", numberProps.optString("customErrorMessage", ""));
        props.put("message", message);
        return new JSONObject().put("className", DEFAULT_VALIDATOR).put("properties", props);
    }

    /** The comparisons of every number validator inside a multi-validator, joined. */
    private String comparisons(JSONObject multi) {
        JSONObject props = multi.optJSONObject("properties");
        List<String> parts = new ArrayList<String>();
        if (props != null) {
            for (String key : validatorKeys(props)) {
                JSONObject inner = props.optJSONObject(key);
                if (inner != null && isNumberValidator(simpleName(inner.optString("className", "")))) {
                    String part = comparison(inner.optJSONObject("properties"));
                    if (!part.isEmpty()) {
                        parts.add(part);
                    }
                }
            }
        }
        return String.join(", ", parts);
    }

    /** A number validator's comparison as text: operator and target, or else its
     *  min/max limits. */
    private static String comparison(JSONObject props) {
        if (props == null) {
            return "";
        }
        String operator = props.optString("operator", "").trim();
        // The target is another field's id for compareAgainst=formField, else the custom value.
        String against = "formField".equals(props.optString("compareAgainst"))
                ? props.optString("fieldId", "")
                : props.optString("customValue", "");
        // Falls back to limits only when both parts are blank. Example: min 1, max 10 gives "min
        // 1, max 10".
        String result = (operator + " " + against.trim()).trim();
        if (!result.isEmpty()) {
            return result;
        }
        List<String> limits = new ArrayList<String>();
        for (String key : new String[] {"min", "max", "minValue", "maxValue"}) {
            String value = props.optString(key, "").trim();
            if (!value.isEmpty()) {
                limits.add(key + " " + value);
            }
        }
        return String.join(", ", limits);
    }

    private static List<String> validatorKeys(JSONObject props) {
        List<String> keys = new ArrayList<String>();
        // Ordinal keys come first, in order, and the rest follow sorted, so the scan order does
        // not depend on the key order of the JSONObject.
        for (String ordinal : new String[] {"first", "second", "third", "fourth", "fifth"}) {
            if (props.has(ordinal + "Validator")) {
                keys.add(ordinal + "Validator");
            }
        }
        List<String> rest = new ArrayList<String>(props.keySet());
        rest.removeAll(keys);
        Collections.sort(rest);
        keys.addAll(rest);
        return keys;
    }

    private static boolean isNumberValidator(String simpleName) {
        return simpleName.endsWith("NumberValidator") || simpleName.endsWith("NumericValidator");
    }

    private String installedEquivalent(String className) {
        String alias = ALIASES.get(className);
        // An alias that is not installed falls through to the package search by the original
        // simple name.
        if (alias != null && isInstalled(alias)) {
            return alias;
        }
        String simpleName = simpleName(className);
        for (String pkg : PACKAGES) {
            String candidate = pkg + simpleName;
            // Skips the class's own name, which is already known to be missing.
            if (!candidate.equals(className) && isInstalled(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isInstalled(String className) {
        // A predicate that throws counts as not installed, and that result is cached too.
        return installedCache.computeIfAbsent(className, c -> {
            try {
                return installed.test(c);
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    private static String simpleName(String className) {
        int dot = className.lastIndexOf('.');
        // A name with no dot is its own simple name.
        return dot >= 0 ? className.substring(dot + 1) : className;
    }

    private static String label(JSONObject element) {
        JSONObject props = element.optJSONObject("properties");
        if (props == null) {
            return "";
        }
        // HTML tags are stripped, e.g. "<b>Age</b>" becomes "Age". Falls back to name, then id.
        String label = props.optString("label", "").replaceAll("<[^>]*>", "").trim();
        if (label.isEmpty()) {
            label = props.optString("name", "").trim();
        }
        return label.isEmpty() ? props.optString("id", "") : label;
    }
}
