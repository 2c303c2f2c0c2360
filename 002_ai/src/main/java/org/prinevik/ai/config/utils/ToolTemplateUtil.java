package org.prinevik.ai.config.utils;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for managing AI Tool Templates.
 * Provides lookup by machine name and target, and instantiation of tool plugins with stored properties.
 */
public class ToolTemplateUtil {

    static final String CONTEXT_KEY = "PENDING_TOOL_TEMPLATES";

    /**
     * Returns all active tool templates whose composers array contains the given target.
     * If target is null or empty, returns all active templates.
     *
     * @param target The composer target
     * @return Filtered JSONArray of active tool template objects
     */
    public static JSONArray getToolTemplatesForTarget(String target) {
        JSONArray all = getAllToolTemplates();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            // Entries that are not JSON objects are skipped instead of failing the whole list.
            if (t == null) continue;
            // A template without a status counts as active.
            if (!"active".equals(t.optString("status", "active"))) continue;

            // A null or empty target keeps every active template. A template without a composers
            // array is only returned in that case.
            if (target != null && !target.isEmpty()) {
                JSONArray composers = t.optJSONArray("composers");
                if (composers != null) {
                    for (int j = 0; j < composers.length(); j++) {
                        if (target.equals(composers.getString(j))) {
                            filtered.put(t);
                            break;
                        }
                    }
                }
            } else {
                filtered.put(t);
            }
        }
        return filtered;
    }

    /**
     * Fetch a tool template object by its exact name.
     *
     * @param name The machine name of the tool template
     * @return The matching tool template JSONObject, or null if not found
     */
    public static JSONObject getTemplateByName(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        JSONArray all = getAllToolTemplates();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            // No status check, so inactive templates are still found by name. This differs from
            // the target and option lists.
            if (t != null && name.equals(t.optString("name"))) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns a JSONArray of tool template options for use in form SelectBoxes.
     * Each element has "value" (name) and "label" (displayName, falling back to name).
     * Only active templates are included.
     *
     * @return JSONArray of options
     */
    public static JSONArray getToolTemplateOptions() {
        JSONArray all = getAllToolTemplates();
        JSONArray options = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            if (t == null) continue;
            if (!"active".equals(t.optString("status", "active"))) continue;
            JSONObject opt = new JSONObject();
            opt.put("value", t.optString("name", ""));
            // The label falls back to name. If both are missing, value and label are both empty
            // strings.
            opt.put("label", t.optString("displayName", t.optString("name", "")));
            options.put(opt);
        }
        return options;
    }

    /**
     * Instantiates an AgentToolAbstract plugin from a tool template object.
     * Looks up the plugin class by name, calls setProperties with the stored properties,
     * and returns the configured instance.
     *
     * @param template      The tool template JSONObject (must contain "toolClass"; "properties" is optional)
     * @param pluginManager The Prinevik PluginManager
     * @return Configured AgentToolAbstract instance
     * @throws IllegalArgumentException if the template has no toolClass
     * @throws IllegalStateException if the plugin class is not found or not an AgentToolAbstract
     */
    public static AgentToolAbstract instantiateToolTemplate(JSONObject template, PluginManager pluginManager) {
        String toolClass = template.optString("toolClass", "");
        if (toolClass.isEmpty()) {
            throw new IllegalArgumentException("Tool template has no toolClass");
        }

        // The null check comes first so a missing plugin and a wrong plugin type give distinct
        // messages.
        Plugin plugin = pluginManager.getPlugin(toolClass);
        if (plugin == null) {
            throw new IllegalStateException("Plugin not found for class: " + toolClass);
        }
        if (!(plugin instanceof AgentToolAbstract)) {
            throw new IllegalStateException(toolClass + " is not an AgentToolAbstract");
        }

        // Apply stored properties
        JSONObject savedProperties = template.optJSONObject("properties");
        // With no stored properties, setProperties is still called, with an empty map.
        Map<String, Object> props = savedProperties != null
                ? PropertyUtil.getProperties(savedProperties) : new HashMap<>();

        ((PropertyEditable) plugin).setProperties(props);

        return (AgentToolAbstract) plugin;
    }

    /**
     * Loads all tool templates from the central property store.
     * Returns an empty array on error.
     *
     * @return JSONArray of all tool template objects
     */
    private static JSONArray getAllToolTemplates() {
        try {
            SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
            Setting setting = setupManager.getSettingByProperty("AI_TOOL_TEMPLATES");
            if (setting == null) return new JSONArray();
            JSONObject root = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue()));
            JSONObject properties = root.optJSONObject("properties");
            if (properties == null) return new JSONArray();
            JSONArray arr = properties.optJSONArray("aiToolTemplates");
            return arr != null ? arr : new JSONArray();
        } catch (Exception e) {
            LogUtil.error(ToolTemplateUtil.class.getName(), e, "Error loading tool templates");
            return new JSONArray();
        }
    }
}
