package org.prinevik.ai.agent.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a drafted datalist for plugin classes that this Prinevik instance does not have
 * installed, and repairs or removes them.
 *
 * <p>The datalist sibling of {@link FormPluginGuard}. An unknown reference is renamed to an
 * installed class of the same simple name when one exists. Otherwise an array item holding it
 * is removed, an object under one of {@link #DROPPABLE_KEYS} is removed, and any other object
 * is kept and reported.</p>
 */
final class ListPluginGuard {

    // Packages a missing plugin's simple name is sought under, in this order.
    private static final String[] PACKAGES = {
        "org.prinevik.apps.datalist.lib.", "org.prinevik.plugin.enterprise.", "org.prinevik.apps.form.lib."
    };

    /**
     * Any class under this prefix counts as datalist structure and is never checked.
     */
    private static final String STRUCTURE_PREFIX = "org.prinevik.apps.datalist.model.";

    /** Keys whose object may be dropped outright when its class is missing. */
    private static final List<String> DROPPABLE_KEYS = List.of("format", "optionsBinder");

    private final Predicate<String> installed;
    private final Map<String, Boolean> installedCache = new HashMap<>();
    private final List<Change> changes = new ArrayList<>();

    private ListPluginGuard(Predicate<String> installed) {
        this.installed = installed;
    }

    static final class Change {
        final String className;
        /** The installed class the reference was rewritten to, or {@code null} when dropped. */
        final String replacement;
        final String element;
        /** True when the reference was left in place rather than removed. */
        final boolean kept;

        Change(String className, String replacement, String element, boolean kept) {
            this.className = className;
            this.replacement = replacement;
            this.element = element;
            this.kept = kept;
        }

        /** True when an export plugin was removed without a replacement. */
        boolean isExport() {
            // Matches "export" anywhere in the lower-cased class name.
            return replacement == null && !kept && className.toLowerCase().contains("export");
        }
    }

    static List<Change> apply(JSONObject list, Predicate<String> installed) {
        ListPluginGuard guard = new ListPluginGuard(installed);
        if (list != null) {
            // The root object's own className is never checked; only nested objects and arrays
            // are.
            guard.checkObject(list, label(list));
        }
        return guard.changes;
    }

    private void checkObject(JSONObject obj, String element) {
        // Iterates over a copy of the keys, because obj.remove below would otherwise change the
        // set being iterated.
        for (String key : new ArrayList<>(obj.keySet())) {
            Object value = obj.opt(key);
            if (value instanceof JSONArray) {
                checkArray((JSONArray) value, element);
            } else if (value instanceof JSONObject) {
                JSONObject child = (JSONObject) value;
                String className = child.optString("className", "");
                if (isUnknown(className)) {
                    String equivalent = installedEquivalent(className);
                    if (equivalent != null) {
                        child.put("className", equivalent);
                        changes.add(new Change(className, equivalent, element, false));
                    } else if (DROPPABLE_KEYS.contains(key)) {
                        // The removed object is not walked further.
                        obj.remove(key);
                        changes.add(new Change(className, null, element, false));
                        continue;
                    } else {
                        // Not a droppable key: keep the reference and report it.
                        changes.add(new Change(className, null, element, true));
                    }
                }
                // Installed and renamed objects are walked too, since missing plugins can be
                // nested inside them.
                checkObject(child, element);
            }
        }
    }

    private void checkArray(JSONArray array, String owner) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Label an item by its own name, falling back to the owner's.
            String element = label(item);
            if (element.isEmpty()) {
                element = owner;
            }
            // The class is either on the item itself or on its "type" object.
            boolean wraps = item.has("className");
            JSONObject typed = item.optJSONObject("type");
            JSONObject holder = wraps ? item : typed;
            String className = holder != null ? holder.optString("className", "") : "";
            if (isUnknown(className)) {
                String equivalent = installedEquivalent(className);
                if (equivalent == null) {
                    // Decrementing i keeps the index on the item that shifts into this slot.
                    array.remove(i--);
                    changes.add(new Change(className, null, element, false));
                    continue;
                }
                // holder is non-null here, since an unknown className is never empty.
                holder.put("className", equivalent);
                changes.add(new Change(className, equivalent, element, false));
            }
            // For a "type" holder, the renamed class is installed, so walking the item does not
            // report it again.
            checkObject(item, element);
        }
    }

    private boolean isUnknown(String className) {
        return !className.isEmpty()
            && !className.startsWith(STRUCTURE_PREFIX)
            && !isInstalled(className);
    }

    private boolean isInstalled(String className) {
        return installedCache.computeIfAbsent(className, c -> {
            try {
                return installed.test(c);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private String installedEquivalent(String className) {
        // No dot gives the whole name. A trailing dot leaves an empty name, which is not looked
        // up. Unlike the form guard, there are no aliases.
        String simple = className.substring(className.lastIndexOf('.') + 1);
        if (simple.isEmpty()) {
            return null;
        }
        for (String pkg : PACKAGES) {
            String candidate = pkg + simple;
            if (!candidate.equals(className) && isInstalled(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static String label(JSONObject element) {
        // Read from the object's top-level keys, not from a properties object.
        for (String key : new String[] {"label", "name", "id"}) {
            String value = element.optString(key, "");
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }
}
