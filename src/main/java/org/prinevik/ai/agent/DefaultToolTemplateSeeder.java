/*
 * Seeds and upgrades the built-in AI tool templates kept as a JSON array inside the
 * AI_TOOL_TEMPLATES setting, which is read and written through SetupManager.
 * seedDefaultToolTemplates loads the setting, or creates it, and parses its value into a tree. It
 * then matches each definition from buildDefaultToolTemplates against the stored rows by name,
 * appending missing rows and rewriting rows whose builtinVersion is lower. On a rewrite,
 * preserveHeaderValues and preserveEditedDocumentation copy admin-entered data from the old
 * properties into the rebuilt ones. The setting is saved once, at the end, and only if a row was
 * added or changed.
 */
package org.prinevik.ai.agent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.prinevik.ai.config.utils.SettingStoreUtil;
import org.prinevik.ai.config.utils.SettingTooLargeException;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

/**
 * Stateless holder of static helpers; every call rebuilds the definitions and rereads the setting,
 * so nothing is cached between runs.
 */
public class DefaultToolTemplateSeeder {

    /**
     * Stored as toolClass on documentation-backed builtins; applyDef gives these rows
     * sectionDelimiter and documentationResource properties.
     */
    private static final String DOCUMENTATION_TOOL_CLASS = "org.prinevik.ai.agent.lib.DocumentationAgentTool";
    private static final String JSON_API_TOOL_CLASS = "org.prinevik.ai.agent.lib.JsonApiAgentTool";

    private static final String AGENT_BUILDER_TARGET = "AGENT_BUILDER";

    /**
     * Message key for the KB base URL; getKbApiBaseUrl treats a lookup result that still contains
     * this key as unresolved and falls back to the constant below.
     */
    private static final String KB_API_BASE_URL_MSG_KEY = "agentBuilder.default.kbLuceneApiBaseUrl";
    private static final String KB_API_BASE_URL_FALLBACK = "https://kb-docs.example/api/kb-lucene";

    /**
     * Composer class names, put into a template's composers array to mark which composers may
     * offer that tool.
     */
    private static final String FORM_COMPOSER_CLASS = "org.prinevik.ai.agent.lib.composer.FormComposerChat";
    private static final String DATALIST_COMPOSER_CLASS = "org.prinevik.ai.agent.lib.composer.DatalistComposerChat";
    private static final String PROCESS_COMPOSER_CLASS = "org.prinevik.ai.agent.lib.composer.ProcessComposerChat";
    private static final String UI_COMPOSER_CLASS = "org.prinevik.ai.agent.lib.composer.UiComposerChat";
    private static final String THEME_COMPOSER_CLASS = "org.prinevik.ai.agent.lib.composer.ThemeBuilderComposerChat";
    private static final String ORCHESTRATOR_CLASS = "org.prinevik.ai.agent.lib.composer.OrchestratorChat";

    /**
     * Seeds the default tool templates into the AI_TOOL_TEMPLATES setting > aiToolTemplates.
     * Adds templates whose name does not exist yet and upgrades existing ones whose
     * stored builtinVersion is older than the built-in definition.
     *
     * @param bundle The OSGi bundle providing the resource files
     */
    public static void seedDefaultToolTemplates(Bundle bundle) {
        // Any failure inside this block ends the run before the single save at the end, so a
        // failed run stores nothing beyond the optional creation of the empty setting.
        try {
            SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
            Setting setting = setupManager.getSettingByProperty("AI_TOOL_TEMPLATES");

            // A missing setting is created and stored with an empty aiToolTemplates array, the
            // same shape the parsing below builds when keys are absent.
            if (setting == null) {
                // Create the setting if it doesn't exist
                setting = new Setting();
                setting.setProperty("AI_TOOL_TEMPLATES");
                SettingStoreUtil.saveNew(setupManager, setting,
                "{\"className\": \"\", \"properties\": {\"aiToolTemplates\": []}}");
            }

            String settingValue = setting.getValue();
            // The raw value goes through the load processing before parsing; the same raw value is
            // later handed to the store processing together with the new JSON.
            JSONObject root = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
            JSONObject properties = root.optJSONObject("properties");
            // Absent keys are created and attached to root, so later appends to templatesArray
            // change the tree that root.toString() serialises.
            if (properties == null) {
                properties = new JSONObject();
                root.put("properties", properties);
            }

            JSONArray templatesArray = properties.optJSONArray("aiToolTemplates");
            if (templatesArray == null) {
                templatesArray = new JSONArray();
                properties.put("aiToolTemplates", templatesArray);
            }

            // The LinkedHashMap keeps definition order, so new rows are appended to the array in
            // that order.
            Map<String, ToolTemplateDef> defaults = buildDefaultToolTemplates();
            // Stays false when every stored row is already current, so a routine restart performs
            // no write.
            boolean modified = false;

            for (Map.Entry<String, ToolTemplateDef> entry : defaults.entrySet()) {
                String templateName = entry.getKey();
                ToolTemplateDef def = entry.getValue();

                // Null when the definition has no resource or the bundle file cannot be read;
                // preserveEditedDocumentation then keeps any non-blank stored documentation.
                String documentation = def.documentationResource != null
                    ? loadResource(bundle, def.documentationResource) : null;

                // Only the first row with this name is considered; any later duplicates are left
                // as they are.
                int existingIdx = findByName(templatesArray, templateName);
                if (existingIdx >= 0) {
                    JSONObject existing = templatesArray.getJSONObject(existingIdx);
                    // A row without builtinVersion counts as 0. Example: stored 2 against built-in
                    // 3 is upgraded, while stored 3 or 4 is skipped.
                    int storedVersion = existing.optInt("builtinVersion", 0);
                    if (storedVersion >= def.builtinVersion) {
                        continue; // already at this version — leave the row untouched
                    }
                    // Update the managed fields, keeping the admin's own status, any header
                    // values they have already filled in and documentation they have edited.
                    String preservedStatus = existing.optString("status", "active");
                    // Captured before applyDef, which replaces "properties" with a fresh object;
                    // after that the old values could not be reached.
                    JSONObject previousProps = existing.optJSONObject("properties");
                    applyDef(existing, def, documentation, preservedStatus);
                    // Both preserve steps write into the properties that applyDef just built, so
                    // they must run after it.
                    preserveHeaderValues(existing, previousProps);
                    preserveEditedDocumentation(existing, previousProps, documentation);
                    modified = true;
                    LogUtil.info(DefaultToolTemplateSeeder.class.getName(),
                        "Updated tool template '" + templateName + "' to builtinVersion " + def.builtinVersion);
                    continue;
                }

                // Create new tool template
                JSONObject newTemplate = new JSONObject();
                // Only new rows get an id; applyDef never writes "id", so an upgraded row keeps
                // its id.
                newTemplate.put("id", UUID.randomUUID().toString());
                applyDef(newTemplate, def, documentation, "active");

                templatesArray.put(newTemplate);
                modified = true;
                LogUtil.info(DefaultToolTemplateSeeder.class.getName(),
                    "Seeded tool template: " + templateName);
            }

            if (modified) {
                // The whole catalogue, not just the changed rows, is serialised and stored in one
                // write.
                String updated = PropertyUtil.propertiesJsonStoreProcessing(settingValue, root.toString());
                SettingStoreUtil.save(setupManager, setting, updated);
            }

        } catch (SettingTooLargeException e) {
            LogUtil.error(DefaultToolTemplateSeeder.class.getName(), e,
                "Could not seed tool templates — the tool template catalogue no longer fits in wf_setup.value ("
                + e.getRequiredBytes() + " bytes needed, " + e.getCapacityBytes()
                + " available). Remove or shrink large tool templates in AI Central Configuration > Tool Templates; documentation bodies in particular belong in a bundled file referenced by documentationResource, not pasted into the template. Until then, tool templates added by this plugin version will be missing.");
        } catch (Exception e) {
            // Any other failure is logged with its message only and seeding is skipped for this
            // run.
            LogUtil.warn(DefaultToolTemplateSeeder.class.getName(),
                "Could not seed tool templates: " + e.getMessage());
        }
    }

    /**
     * Resolve the KB Lucene API base URL from the plugin messages, falling back to the
     * default when the message is missing.
     */
    private static String getKbApiBaseUrl() {
        try {
            String url = AppPluginUtil.getMessage(KB_API_BASE_URL_MSG_KEY,
                DefaultToolTemplateSeeder.class.getName(), "agent/messages/agentPlugins");
            // A null, blank, or unresolved lookup, one that echoes the key back, yields the
            // fallback constant.
            if (url == null || url.trim().isEmpty() || url.contains(KB_API_BASE_URL_MSG_KEY)) {
                return KB_API_BASE_URL_FALLBACK;
            }
            // The regex strips any run of trailing slashes, so a value ending in "//" loses both;
            // an exception during lookup also yields the fallback.
            return url.trim().replaceAll("/+$", "");
        } catch (Exception e) {
            LogUtil.warn(DefaultToolTemplateSeeder.class.getName(),
                "Could not resolve KB API base URL from i18n: " + e.getMessage());
            return KB_API_BASE_URL_FALLBACK;
        }
    }

    // ─── Template Definitions ────────────────────────────────────────────────

    private static Map<String, ToolTemplateDef> buildDefaultToolTemplates() {
        // Each key must equal the definition's name: findByName searches by key, while applyDef
        // writes def.name, so a mismatch would append a new row on every run.
        Map<String, ToolTemplateDef> map = new LinkedHashMap<>();
        getKbApiBaseUrl();

        // DocumentationAgentTool builtins (identified by documentationResource)
        map.put("search_hash_variables", new ToolTemplateDef(
            "search_hash_variables",
            "Search Hash Variables",
            "Search Prinevik DX hash variable documentation. Use to look up any #prefix.attribute# syntax, " +
            "find the right variable for a use case (user info, form data, process state, dates, " +
            "request params, expressions), or check escape formats and scope rules.",
            DOCUMENTATION_TOOL_CLASS, "### ", "documentations/hash_variables.md", 3, composersArray(
                FORM_COMPOSER_CLASS, DATALIST_COMPOSER_CLASS, PROCESS_COMPOSER_CLASS,
                UI_COMPOSER_CLASS, THEME_COMPOSER_CLASS, ORCHESTRATOR_CLASS
            )));

        return map;
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private static void applyDef(JSONObject target, ToolTemplateDef def, String documentation, String status) {
        // Overwrites every managed field on both new and upgraded rows, so any admin edits to
        // name, displayName, toolClass or composers are replaced on upgrade.
        target.put("name", def.name);
        target.put("displayName", def.displayName);
        target.put("toolClass", def.toolClass);
        target.put("status", status);
        target.put("composers", def.composers);
        target.put("builtinVersion", def.builtinVersion);
        // Every apply stamps the current instant in ISO-8601 form, so updatedAt marks the last
        // seed or upgrade.
        target.put("updatedAt", Instant.now().toString());

        // The toString round trip gives a separate object, so the name and description puts below
        // never change the definition's customProperties.
        JSONObject props = def.customProperties != null ? new JSONObject(def.customProperties.toString()) : new JSONObject();
        props.put("name", def.name);
        props.put("description", def.description);

        // Only documentation-style definitions get these fields; "documentation" itself is never
        // written here, so an old body is gone unless preserveEditedDocumentation puts it back.
        if (def.customProperties == null) {
            // Documentation tool fields
            props.put("sectionDelimiter", def.sectionDelimiter);
            if (def.documentationResource != null && !def.documentationResource.isEmpty()) {
                props.put("documentationResource", def.documentationResource);
            }
        }
        target.put("properties", props);
    }

    /**
     * On an upgrade, decide what to do with whatever documentation was stored on the existing row:
     * <ul>
     *   <li>No stored documentation → nothing to preserve.</li>
     *   <li>Stored documentation equals the current bundled resource (ignoring surrounding
     *       whitespace) → it is just a leftover copy of the seeded body, so it is dropped and
     *       read from the bundle instead.</li>
     *   <li>Stored documentation differs from the bundle → treat it as an admin edit and keep it.</li>
     * </ul>
     */
    private static void preserveEditedDocumentation(JSONObject template, JSONObject previousProps,
                                                    String bundledDocumentation) {
        // Example: stored "X\n" with bundled "X" matches after trimming and is dropped; stored "Y"
        // is kept as an edit.
        if (previousProps == null) return;
        String stored = previousProps.optString("documentation", "");
        if (stored.trim().isEmpty()) return;
        // When no bundled text could be loaded this branch cannot match, so any non-blank stored
        // documentation is kept.
        if (bundledDocumentation != null && stored.trim().equals(bundledDocumentation.trim())) {
            // applyDef already rebuilds properties without carrying the old `documentation`
            // key forward, so only log the drop here.
            LogUtil.info(DefaultToolTemplateSeeder.class.getName(),
                "Dropped the seeded documentation copy from template '"
                + template.optString("name", "") + "' (" + stored.length()
                + " chars); it is now read from the plugin bundle.");
            return;
        }
        // Written into the rebuilt properties that applyDef attached to the row, not into
        // previousProps.
        JSONObject props = template.optJSONObject("properties");
        if (props != null) {
            props.put("documentation", stored);
            LogUtil.info(DefaultToolTemplateSeeder.class.getName(),
                "Kept edited documentation on template '" + template.optString("name", "")
                + "' — it differs from the bundled file.");
        }
    }

    /**
     * On upgrade, preserve any header values the admin has already filled in (e.g. API keys).
     */
    private static void preserveHeaderValues(JSONObject template, JSONObject previousProps) {
        // Fills only new headers whose value is empty, taking the first old header with the same
        // name. Example: new [{api_key:""}] with old [{api_key:"k1"}] gives api_key "k1"; old
        // headers whose names are no longer listed are dropped.
        if (previousProps == null) return;
        JSONArray prevHeaders = previousProps.optJSONArray("headers");
        JSONObject props = template.optJSONObject("properties");
        JSONArray headers = props != null ? props.optJSONArray("headers") : null;
        // Rows whose rebuilt properties have no headers array, such as documentation tools, are
        // left unchanged.
        if (prevHeaders == null || headers == null) return;
        for (int i = 0; i < headers.length(); i++) {
            JSONObject header = headers.optJSONObject(i);
            // A header that already carries a value from the definition is not overwritten by the
            // old one.
            if (header == null || !header.optString("value", "").isEmpty()) continue;
            for (int j = 0; j < prevHeaders.length(); j++) {
                JSONObject prev = prevHeaders.optJSONObject(j);
                if (prev != null && header.optString("name").equals(prev.optString("name"))) {
                    header.put("value", prev.optString("value", ""));
                    break;
                }
            }
        }
    }

    private static JSONObject jsonApiProperties(String jsonUrl, JSONObject... arguments) {
        JSONObject props = new JSONObject();
        props.put("jsonUrl", jsonUrl);
        props.put("requestType", "");
        props.put("postMethod", "");
        props.put("customPayload", "");
        props.put("params", new JSONArray());
        props.put("copyCookies", "");
        props.put("debugMode", "");
        JSONArray args = new JSONArray();
        for (JSONObject arg : arguments) args.put(arg);
        props.put("arguments", args);
        // Seed standard header placeholders so they appear in the form
        JSONArray headers = new JSONArray();
        headers.put(new JSONObject().put("name", "api_id").put("value", ""));
        headers.put(new JSONObject().put("name", "api_key").put("value", ""));
        props.put("headers", headers);
        return props;
    }

    private static JSONObject argument(String name, String type, String description, boolean required) {
        JSONObject arg = new JSONObject();
        arg.put("name", name);
        arg.put("type", type);
        arg.put("description", description);
        arg.put("required", String.valueOf(required));
        return arg;
    }

    /**
     * Returns the index of the first JSON object whose name matches, skipping entries that are not
     * objects; -1 when none matches.
     */
    private static int findByName(JSONArray arr, String name) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t != null && name.equals(t.optString("name"))) return i;
        }
        return -1;
    }

    /**
     * Returns null when the bundle lacks the path or reading fails, so callers treat a missing
     * file like no documentation.
     */
    private static String loadResource(Bundle bundle, String path) {
        try {
            URL url = bundle.getResource(path);
            if (url == null) return null;
            try (InputStream is = url.openStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Rejoining lines with "\n" and trimming the result makes the text line-ending
                    // neutral and trimmed, matching the trimmed comparison in
                    // preserveEditedDocumentation.
                    sb.append(line).append("\n");
                }
                return sb.toString().trim();
            }
        } catch (Exception e) {
            LogUtil.warn(DefaultToolTemplateSeeder.class.getName(),
                "Could not load resource '" + path + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the argument order, which becomes the order of the stored composers array.
     */
    private static JSONArray composersArray(String... classNames) {
        JSONArray arr = new JSONArray();
        for (String cn : classNames) arr.put(cn);
        return arr;
    }

    // ─── Template Definition Model ───────────────────────────────────────────

    private static class ToolTemplateDef {
        /**
         * The two public constructors are exclusive: one leaves customProperties null, the other
         * leaves sectionDelimiter and documentationResource null, and applyDef picks its branch by
         * whether customProperties is null.
         */
        final String name;
        final String displayName;
        final String description;
        final String toolClass;
        final String sectionDelimiter;
        final String documentationResource;
        final JSONObject customProperties;
        final int builtinVersion;
        /**
         * Composer plugin classnames (FQCNs) this tool template is available to.
         * Explicit list, no wildcards — to make a tool available to a new
         * composer, add the FQCN here and bump {@link #builtinVersion}.
         */
        final JSONArray composers;

        ToolTemplateDef(String name, String displayName, String description, String toolClass,
                        String sectionDelimiter, String documentationResource, int builtinVersion,
                        JSONArray composers) {
            // Documentation variant: customProperties is null, so applyDef adds sectionDelimiter
            // and, if non-empty, documentationResource.
            this(name, displayName, description, toolClass, sectionDelimiter, documentationResource,
                null, builtinVersion, composers);
        }

        ToolTemplateDef(String name, String displayName, String description, String toolClass,
                        JSONObject customProperties, int builtinVersion, JSONArray composers) {
            // Custom-properties variant: applyDef copies these properties and adds only name and
            // description to them.
            this(name, displayName, description, toolClass, null, null, customProperties,
                builtinVersion, composers);
        }

        private ToolTemplateDef(String name, String displayName, String description, String toolClass,
                                String sectionDelimiter, String documentationResource,
                                JSONObject customProperties, int builtinVersion, JSONArray composers) {
            this.name = name;
            this.displayName = displayName;
            this.description = description;
            this.toolClass = toolClass;
            this.sectionDelimiter = sectionDelimiter;
            this.documentationResource = documentationResource;
            this.customProperties = customProperties;
            this.builtinVersion = builtinVersion;
            this.composers = composers;
        }
    }
}
