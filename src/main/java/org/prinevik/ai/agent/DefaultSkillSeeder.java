/*
 * Installs a fixed set of built-in skills into SkillStore from markdown resources packaged in an
 * OSGi bundle. seedDefaultSkills walks the map from buildDefaultSkills and looks up each skill by
 * name. A missing skill is created from its bundle resource. A stored skill with a lower
 * builtinVersion has its metadata and instructions overwritten. A current one only goes through
 * repairComposers, which normalises its composers field using SkillUtil.resolveComposerTargets.
 * Each skill runs in its own try block, so one failing store read, resource or save does not stop
 * the others.
 */
package org.prinevik.ai.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.prinevik.ai.config.utils.SkillStore;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

/**
 * Seeds default skills into the skills directory. Never overwrites an
 * existing skill unless the builtinVersion in its SkillDef is higher than
 * the stored one.
 *
 * Target keys used in {@code composers}:
 * - "org.prinevik.ai.agent.lib.composer.FormComposerChat" → Form composer
 * - "org.prinevik.ai.agent.lib.composer.DatalistComposerChat" → Datalist composer
 * - "org.prinevik.ai.agent.lib.composer.ProcessComposerChat" → Process composer
 * - "org.prinevik.ai.agent.lib.composer.UiComposerChat" → UI/Userview composer
 * - "org.prinevik.ai.agent.lib.composer.OrchestratorChat" → Orchestrator (multi-artifact app setup)
 * - "org.prinevik.ai.agent.lib.composer.ThemeBuilderComposerChat" → Theme builder
 * - "AGENT_BUILDER" → Agent builder
 */
public class DefaultSkillSeeder {

    /**
     * Composer target keys written into each skill's composers array; repairComposers leaves an
     * entry untouched only when SkillUtil.resolveComposerTargets returns exactly that string, so
     * these keys need to resolve to themselves.
     */
    private static final String FORM_COMPOSER_CLASS =
            "org.prinevik.ai.agent.lib.composer.FormComposerChat";

    private static final String DATALIST_COMPOSER_CLASS =
            "org.prinevik.ai.agent.lib.composer.DatalistComposerChat";

    private static final String PROCESS_COMPOSER_CLASS =
            "org.prinevik.ai.agent.lib.composer.ProcessComposerChat";

    private static final String UI_COMPOSER_CLASS =
            "org.prinevik.ai.agent.lib.composer.UiComposerChat";

    private static final String THEME_COMPOSER_CLASS =
            "org.prinevik.ai.agent.lib.composer.ThemeBuilderComposerChat";

    private static final String ORCHESTRATOR_CLASS =
            "org.prinevik.ai.agent.lib.composer.OrchestratorChat";

    private static final String AGENT_BUILDER_TARGET = "AGENT_BUILDER";

    /**
     * Seeds (or upgrades) default skills into the skills directory. Missing
     * skills are written with the current builtinVersion. Existing skills are
     * rewritten only when their builtinVersion has been bumped.
     *
     * @param bundle the OSGi bundle to load default skill files from
     */
    public static void seedDefaultSkills(Bundle bundle) {
        // The LinkedHashMap keeps declaration order, so skills are seeded, upgraded and logged in
        // the order buildDefaultSkills adds them.
        Map<String, SkillDef> defaults = buildDefaultSkills();

        for (Map.Entry<String, SkillDef> entry : defaults.entrySet()) {
            String skillName = entry.getKey();
            SkillDef def = entry.getValue();

            try {
                // A null result sends the skill down the fresh-install path below; a non-null one
                // decides between upgrade and repair by version.
                JSONObject existing = SkillStore.findByName(skillName);

                if (existing != null) {
                    // A stored skill without builtinVersion counts as 0, so any default at version
                    // 1 or higher upgrades it. For example, datalist-builder stored at 2 against a
                    // default of 5 is rewritten, while process-builder stored at 3 against 3 is
                    // only repaired.
                    int storedVersion = existing.optInt("builtinVersion", 0);
                    // A stored version equal to or above the default, including one raised by
                    // hand, blocks the overwrite, so edits to such a skill survive every later
                    // seeding run.
                    if (storedVersion >= def.builtinVersion) {
                        // Up to date — just repair composers if needed
                        repairComposers(skillName, existing, def);
                        continue;
                    }

                    // Version bumped — update metadata and instructions from bundle
                    existing.put("description", def.description);
                    existing.put("composers", def.composers);
                    existing.put("tools", def.tools);

                    // If the bundle resource is missing or empty, the value from
                    // SkillStore.readInstructions is written instead, so a broken resource does
                    // not blank out an upgraded skill.
                    String refreshedInstructions = loadResource(bundle, def.resourcePath);
                    existing.put("instructions",
                            (refreshedInstructions != null && !refreshedInstructions.isEmpty())
                            ? refreshedInstructions : SkillStore.readInstructions(skillName));
                    // Storing the new version means the next run takes the up-to-date branch and
                    // only repairs composers, instead of rewriting the skill again.
                    existing.put("builtinVersion", def.builtinVersion);
                    // Instant.toString gives an ISO-8601 UTC timestamp. createdAt is left as
                    // stored, and status and id are not touched on upgrade.
                    existing.put("updatedAt", Instant.now().toString());
                    SkillStore.saveSkill(existing);

                    LogUtil.info(DefaultSkillSeeder.class.getName(),
                            "Updated skill '" + skillName + "' to builtinVersion " + def.builtinVersion);
                    // Skips the fresh-install code, which would otherwise create a second record
                    // for a skill that already exists.
                    continue;
                }

                // Fresh install — write skill file with current builtinVersion
                String instructions = loadResource(bundle, def.resourcePath);
                // A fresh install needs real instruction text. With no resource nothing is saved,
                // so the skill is tried again on the next run once the resource exists.
                if (instructions == null || instructions.isEmpty()) {
                    LogUtil.warn(DefaultSkillSeeder.class.getName(),
                            "Skill resource not found: " + def.resourcePath);
                    continue;
                }

                JSONObject newSkill = new JSONObject();
                // A fresh random id is generated each time the skill is created, so a skill
                // deleted from the store comes back under a different id.
                newSkill.put("id", UUID.randomUUID().toString());
                newSkill.put("name", skillName);
                newSkill.put("description", def.description);
                newSkill.put("instructions", instructions);
                // Only new skills are set active; the upgrade path keeps whatever status the
                // stored skill already has.
                newSkill.put("status", "active");
                newSkill.put("composers", def.composers);
                newSkill.put("tools", def.tools);
                // Recording the version at install means the next run compares against it and does
                // not treat the skill as outdated.
                newSkill.put("builtinVersion", def.builtinVersion);
                newSkill.put("createdAt", Instant.now().toString());

                SkillStore.saveSkill(newSkill);
                LogUtil.info(DefaultSkillSeeder.class.getName(), "Seeded default skill: " + skillName);

            } catch (Exception e) {
                // Seeding is best-effort: skip this skill and continue with the rest.
                LogUtil.error(DefaultSkillSeeder.class.getName(), e,
                        "Could not seed default skill '" + skillName + "' into "
                        + SkillStore.getSkillsDirectoryPath());
            }
        }
    }

    /**
     * Repairs a skill whose stored {@code composers} is a plain string, or
     * contains an entry that does not resolve to exactly itself as a composer
     * target. Rewrites the field to a JSON array of the resolved target keys,
     * falling back to the default composers when nothing resolves. Skills whose
     * composers are valid are left intact.
     *
     * @param skillName the skill to inspect
     * @param metadata  the stored skill metadata
     * @param def       the default definition holding the correct composers array
     */
    private static void repairComposers(String skillName, JSONObject metadata, SkillDef def)
            throws IOException {
        // opt returns null when the key is absent, which falls through to the early return below.
        Object stored = metadata.opt("composers");
        // Normalises the stored value: an array is checked as is, and a single string becomes a
        // one-element array. Any other type, or no value, gives null.
        JSONArray entries = (stored instanceof JSONArray) ? (JSONArray) stored
                : (stored instanceof String) ? new JSONArray().put(stored) : null;

        // Composers that are absent or neither string nor array are left alone rather than guessed
        // at.
        if (entries == null) {
            return;
        }

        // The LinkedHashSet drops duplicate targets while keeping first-seen order, so two entries
        // resolving to the same class produce one entry in the rewritten array.
        Set<String> repaired = new LinkedHashSet<>();
        boolean changed = false;
        for (int i = 0; i < entries.length(); i++) {
            // A missing or null element is read as an empty string and resolved like any other
            // entry.
            String entry = entries.optString(i, "");
            List<String> targets = SkillUtil.resolveComposerTargets(entry);
            // An entry counts as valid only when it resolves to exactly one target equal to its
            // trimmed text. An entry resolving to no targets, or to two, marks the array for
            // rewriting.
            if (targets.size() != 1 || !targets.get(0).equals(entry.trim())) {
                changed = true;
            }
            // The resolved targets are kept even for an invalid entry, so an entry that expands to
            // several targets contributes all of them.
            repaired.addAll(targets);
        }

        // A valid array is left as stored. A single string is rewritten into an array even when it
        // resolves cleanly.
        if (!changed && stored instanceof JSONArray) {
            return;
        }

        // If no entry resolves, the default composers are used. For example, ["unknown"] resolving
        // to an empty list becomes the skill's default array from SkillDef.
        JSONArray composers = repaired.isEmpty() ? def.composers : new JSONArray(repaired);

        // The save uses the record re-read with its instructions rather than the metadata passed
        // in, so the write carries the instructions text. If the skill can no longer be found,
        // nothing is written.
        JSONObject full = SkillStore.findByNameWithInstructions(skillName);
        if (full == null) {
            return;
        }
        full.put("composers", composers);
        full.put("updatedAt", Instant.now().toString());
        SkillStore.saveSkill(full);

        // Logs both the old stored value and the new array, so the rewrite can be traced from the
        // log.
        LogUtil.warn(DefaultSkillSeeder.class.getName(),
                "Skill '" + skillName + "' had composers " + stored + " which no composer "
                + "matches by class name; rewritten to " + composers);
    }

    /**
     * Builds the default skills map: skillName → SkillDef.
     *
     * To add a new skill: create the .md file, add an entry here with a
     * description, resourcePath, and composers array. Bump builtinVersion if
     * an existing skill is updated and needs to be rewritten.
     */
    private static Map<String, SkillDef> buildDefaultSkills() {
        // Insertion order here sets the processing order in seedDefaultSkills. A new map and new
        // arrays are built on every call.
        Map<String, SkillDef> map = new LinkedHashMap<>();

        // Form composer skills
        map.put("prinevik-form-builder",
                new SkillDef(
                        "Expert Prinevik DX form builder. Trigger for any Prinevik form creation, JSON generation, field design, CSS styling, property-based visual appearance, AJAX dropdowns, visibility controls, custom HTML, form design and layout. Delegates validator and binder details to prinevik-form-validators-binders.",
                        "skills/prinevik-form-builder.md",
                        composersArray(FORM_COMPOSER_CLASS, ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        2));

        // The fifth SkillDef argument is builtinVersion: raising it makes every store holding a
        // lower number take the new description, composers, tools and instructions on the next
        // seeding.
        map.put("prinevik-form-validators-binders",
                new SkillDef(
                        "Prinevik form validators (DefaultValidator, DuplicateValue, Jdbc, BeanShell, Number), binders (FormOptions, Jdbc, Workflow), post processors (DatabaseUpdateTool, FormDataUpdateTool).",
                        "skills/prinevik-form-validators-binders.md",
                        composersArray(FORM_COMPOSER_CLASS, ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        2));

        // Version 5 means any stored copy of this skill below 5 is overwritten, including user
        // changes to its description or composers.
        map.put("prinevik-datalist-builder",
                new SkillDef(
                        "Prinevik datalist patterns: column types, filter configuration, formatters (date, badge, file link, font, image, options-binder), row actions, cross-table joins, template options, column visibility, datalist editing (rename/remove/reorder columns), and common datalist archetypes (approval inbox, master data, reports).",
                        "skills/prinevik-datalist-builder.md",
                        composersArray(DATALIST_COMPOSER_CLASS, ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        5));

        map.put("prinevik-process-builder",
                new SkillDef(
                        "Prinevik workflow process patterns: approval archetypes (single-level, two-level, clarification loop, parallel approval), route condition expressions, email tool wiring, workflow variables, workflow task form assignment (linking forms to activities), and common anti-patterns.",
                        "skills/prinevik-process-builder.md",
                        composersArray(PROCESS_COMPOSER_CLASS, ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        3));

        map.put("prinevik-userview-builder",
                new SkillDef(
                        "Prinevik userview patterns: menu type reference, CrudMenu/DataListMenu/CalendarMenu configuration, dashboard tiles and charts, SqlChartMenu SQL patterns, permission types, multi-role app layout patterns, workflow task inboxes, RunProcess, ProcessListMenu, page canvas components (tiles, charts, headings, containers), Context A vs Context B placement rules.",
                        "skills/prinevik-userview-builder.md",
                        composersArray(UI_COMPOSER_CLASS, ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        3));

        map.put("prinevik-form-field-ui",
                new SkillDef(
                        "Prinevik form field visual polish: label icons (icon-textfield format with data-pe-icon and iconIncluded), placeholder support matrix across field types, and Font Awesome 5 icon class reference for common form fields.",
                        "skills/prinevik-form-field-ui.md",
                        composersArray(FORM_COMPOSER_CLASS, ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        1));

        // Theme Builder skills
        map.put("prinevik-theme-builder",
                new SkillDef(
                        "Full end-to-end Prinevik DX9 theme generation. Use whenever the user wants to create, design, or generate a Prinevik theme, color scheme, branded look-and-feel, sidebar styling, or UI customization.",
                        "skills/prinevik-theme-builder.md",
                        composersArray(THEME_COMPOSER_CLASS, ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        1));

        // Orchestrator skills
        map.put("prinevik-orchestrator",
                new SkillDef(
                        "Orchestrator coordination guide: sub-composer capabilities, multi-step patterns (form→datalist→userview), data passing between composers, query mode, and delegation rules.",
                        "skills/prinevik-orchestrator.md",
                        composersArray(ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        3));

        map.put("prinevik-app-design",
                new SkillDef(
                        "Orchestrator app-design guide for multi-artifact requests: how to break a request into entities, roles and stages, choose the lightest mechanism (CRUD vs post-processor vs process), share one table across role/step form views, pass exact field ids between composers, order master, child and parent forms, plan per-audience lists and role categories, write participant-mapping notes after edit_process, and prove one representative slice before multiplying pages.",
                        "skills/prinevik-app-design.md",
                        composersArray(ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        1));

        // Listed for all six composer class keys, so this skill's repair check resolves each of
        // the six entries in turn.
        map.put("prinevik-known-solutions",
                new SkillDef(
                        "Proven native Prinevik solutions for recurring build decisions: native formatters, binders, tools and processes instead of BeanShell; never replacing stock Save/Submit/Approve or list filters; Email Tool for notifications; dashboard counts from datalist hash variables; #form lookups by tableName; escaping hash variables by output context; approvers needing login accounts; no empty process activities; userview permissions being open by default; theme-consistent chart colours; never-invented integrations; builder-terms user notes.",
                        "skills/prinevik-known-solutions.md",
                        composersArray(
                                FORM_COMPOSER_CLASS,
                                DATALIST_COMPOSER_CLASS,
                                PROCESS_COMPOSER_CLASS,
                                UI_COMPOSER_CLASS,
                                THEME_COMPOSER_CLASS,
                                ORCHESTRATOR_CLASS),
                        new JSONArray(),
                        1));

        // Hash variable reference skill — available to every composer class
        JSONArray hashVarTools = new JSONArray();
        // Only this skill declares a tool; every other default passes an empty tools array.
        hashVarTools.put("search_hash_variables");
        map.put("prinevik-hash-variables",
                new SkillDef(
                        "Complete Prinevik DX hash variable reference. Trigger for any dynamic data placeholder: current user info (#currentUser.*), form field values (#form.table.field#), workflow state (#process.*, #assignment.*, #variable.*), date formatting (#date.*), request params (#requestParam.*), math expressions (#exp.*), environment/app variables, nested variables, escape formats, or any #prefix.attribute# syntax question.",
                        "skills/prinevik-hash-variables.md",
                        composersArray(
                                FORM_COMPOSER_CLASS,
                                DATALIST_COMPOSER_CLASS,
                                PROCESS_COMPOSER_CLASS,
                                UI_COMPOSER_CLASS,
                                THEME_COMPOSER_CLASS,
                                ORCHESTRATOR_CLASS),
                        hashVarTools,
                        2));

        // The returned map is keyed by skill name, and that name is also the key used for
        // SkillStore lookups.
        return map;
    }

    /**
     * Loads a resource file from the bundle's JAR.
     */
    private static String loadResource(Bundle bundle, String path) {
        try {
            // getResource returns null when the path is not in the bundle; callers treat that null
            // the same as an empty file.
            URL url = bundle.getResource(path);
            if (url == null) return null;

            // try-with-resources closes both the stream and the reader, even when reading fails
            // partway.
            try (InputStream is = url.openStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so joining with "\n" turns CRLF files into
                    // LF-only text.
                    sb.append(line).append("\n");
                }
                // Trimming drops leading and trailing whitespace, so a file holding only
                // whitespace yields an empty string, which callers treat as missing.
                return sb.toString().trim();
            }
        } catch (Exception e) {
            // Any failure is logged and reduced to null, so a bad resource leads to a skip or a
            // fallback rather than an exception in seeding.
            LogUtil.warn(DefaultSkillSeeder.class.getName(),
                    "Could not load resource '" + path + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Helper to build a JSONArray from varargs strings.
     */
    private static JSONArray composersArray(String... classNames) {
        // A new array is built per call, so each SkillDef gets its own composers array even when
        // two hold the same keys.
        JSONArray arr = new JSONArray();
        for (String cn : classNames) {
            arr.put(cn);
        }
        return arr;
    }

    /**
     * Internal definition of a default skill.
     */
    private static class SkillDef {
        /**
         * Description, composers and tools are copied into stored skill records on install and on
         * upgrade.
         */
        final String description;
        /**
         * A path inside the bundle passed to loadResource; it is not a file-system path.
         */
        final String resourcePath;
        final JSONArray composers;
        final JSONArray tools;
        /**
         * The version compared against the stored skill's builtinVersion; only a higher value here
         * triggers a rewrite.
         */
        final int builtinVersion;

        /**
         * Defaults to no tools and builtinVersion 1, so a skill built this way is rewritten only
         * over stored copies with no version or version 0.
         */
        SkillDef(String description, String resourcePath, JSONArray composers) {
            this(description, resourcePath, composers, new JSONArray(), 1);
        }

        SkillDef(String description, String resourcePath, JSONArray composers,
                 JSONArray tools, int builtinVersion) {
            this.description = description;
            this.resourcePath = resourcePath;
            this.composers = composers;
            this.tools = tools;
            this.builtinVersion = builtinVersion;
        }
    }
}
