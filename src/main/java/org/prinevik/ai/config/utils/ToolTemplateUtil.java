package org.prinevik.ai.config.utils;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility to access shared tool templates stored in the AI_TOOL_TEMPLATES setting.
 */
public class ToolTemplateUtil {

    static final String CONTEXT_KEY = "PENDING_TOOL_TEMPLATES";

    /**
     * Returns tool templates that are active and compatible with the given composer.
     *
     * @param target The target composer
     * @return JSONArray of matching templates
     */
    public static JSONArray getToolTemplatesForTarget(String target) {
        // Missing setting or any load error yields an empty array, so the result is never null.
        JSONArray all = getAllToolTemplates();
        JSONArray filtered = new JSONArray();

        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (t == null) continue;

            // Only include active templates
            if (!"active".equals(t.optString("status", "active"))) continue;

            // If no target specified, include all active templates
            if (target == null || target.isEmpty()) {
                filtered.put(t);
                continue;
            }

            // Check if template is compatible with the target
            JSONArray composers = t.optJSONArray("composers");
            // When a target is given, a template without a "composers" array never matches;
            // matching is exact and case-sensitive.
            if (composers != null) {
                for (int j = 0; j < composers.length(); j++) {
                    // Fails with a JSONException if an entry in "composers" is not a string.
                    if (target.equals(composers.getString(j))) {
                        filtered.put(t);
                        break;
                    }
                }
            }
        }

        return filtered;
    }

    /**
     * Returns a tool template by name.
     *
     * @param name The unique name of the template
     * @return JSONObject of the template, or null if not found
     */
    public static JSONObject getTemplateByName(String name) {
        // Blank or whitespace-only names return null without reading the setting; the name itself
        // is compared untrimmed.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        // Load without masking so nested values keep their stored form
        JSONArray all = getAllToolTemplates(false);
        // On duplicate names the first stored entry wins.
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            if (t != null && name.equals(t.optString("name"))) {
                // Return a deep copy with encrypted values decrypted
                return (JSONObject) decryptValues(t);
            }
        }

        return null;
    }

    /**
     * Rebuilds objects and arrays recursively, so the caller gets new containers and the parsed
     * setting is left untouched. Strings containing "%%%%" go through StringUtil.decryptContent;
     * all other leaves pass through as they are.
     */
    static Object decryptValues(Object value) {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            org.json.JSONObject copy = new org.json.JSONObject();
            for (String key : source.keySet()) {
                copy.put(key, decryptValues(source.get(key)));
            }
            return copy;
        } else if (value instanceof org.json.JSONArray) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            org.json.JSONArray copy = new org.json.JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(decryptValues(source.get(i)));
            }
            return copy;
        } else if (value instanceof String && ((String) value).contains("%%%%")) {
            return StringUtil.decryptContent((String) value);
        }
        return value;
    }

    /**
     * Returns a simplified list of all active tool templates as form options.
     * @return a JSONArray of JSONObjects representing options {value: name, label: displayName}
     */
    public static JSONArray getToolTemplateOptions() {
        JSONArray all = getAllToolTemplates();
        JSONArray options = new JSONArray();

        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            if (t == null) continue;

            // A missing status counts as active, the same rule getToolTemplatesForTarget applies.
            if (!"active".equals(t.optString("status", "active"))) continue;

            JSONObject opt = new JSONObject();
            opt.put("value", t.optString("name", ""));
            // Label falls back to the name, then to "": {"name":"x"} gives
            // {"value":"x","label":"x"}.
            opt.put("label", t.optString("displayName", t.optString("name", "")));
            options.put(opt);
        }

        return options;
    }

    /**
     * Instantiates an AgentToolAbstract plugin from a template's data.
     *
     * @param template  The template JSONObject with "toolClass" and "properties" keys
     * @param pluginManager  PluginManager to load the plugin
     * @return The configured AgentToolAbstract instance
     * @throws IllegalArgumentException if toolClass is missing
     * @throws IllegalStateException if plugin not found or is not an AgentToolAbstract
     */
    public static AgentToolAbstract instantiateToolTemplate(JSONObject template, PluginManager pluginManager) {
        String toolClass = template.optString("toolClass", "");
        if (toolClass.isEmpty()) {
            throw new IllegalArgumentException("Tool template has no toolClass");
        }

        Plugin plugin = pluginManager.getPlugin(toolClass);
        if (plugin == null) {
            throw new IllegalStateException("Plugin not found for class: " + toolClass);
        }
        // Checked before the cast below, so a wrong class fails with a clear message instead of a
        // ClassCastException.
        if (!(plugin instanceof AgentToolAbstract)) {
            throw new IllegalStateException(toolClass + " is not an AgentToolAbstract");
        }

        // Without saved "properties" the plugin is given an empty map.
        JSONObject savedProperties = template.optJSONObject("properties");
        Map<String, Object> props = savedProperties != null ?
                PropertyUtil.getProperties(savedProperties) : new HashMap<>();
        ((PropertyEditable) plugin).setProperties(props);

        return (AgentToolAbstract) plugin;
    }


    private static JSONArray getAllToolTemplates() {
        return getAllToolTemplates(true);
    }

    /**
     * Expected setting shape is {"properties":{"aiToolTemplates":[...]}}. With masked true the raw
     * value goes through PropertyUtil.propertiesJsonLoadProcessing first; false parses the stored
     * text unchanged. Any failure is logged and turned into an empty array rather than thrown.
     */
    private static JSONArray getAllToolTemplates(boolean masked) {
        try {
            SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
            Setting setting = setupManager.getSettingByProperty("AI_TOOL_TEMPLATES");
            if (setting == null) {
                return new JSONArray();
            }

            JSONObject root = new JSONObject(masked
                    ? PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())
                    : setting.getValue());
            
            JSONObject properties = root.optJSONObject("properties");
            if (properties == null) {
                return new JSONArray();
            }

            JSONArray arr = properties.optJSONArray("aiToolTemplates");
            // The setting is parsed afresh on every call, so callers may modify the returned array
            // without affecting other callers.
            return arr != null ? arr : new JSONArray();
        } catch (Exception e) {
            LogUtil.error(ToolTemplateUtil.class.getName(), e, "Error loading tool templates");
            return new JSONArray();
        }
    }
}
