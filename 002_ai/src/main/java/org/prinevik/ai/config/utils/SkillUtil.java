package org.prinevik.ai.config.utils;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for managing AI Skills.
 * Provides methods to fetch skill instructions and list skills filtered by composer target.
 */
public class SkillUtil {

    public static final String AGENT_BUILDER_TARGET = "AGENT_BUILDER";

    /**
     * Returns a compact YAML-like summary of all active skills assigned to the given target.
     * Only name and description are included.
     *
     * @param target The composer target (e.g. "AGENT_BUILDER")
     * @return YAML summary string, or empty string if none found
     */
    public static String getSkillsSummaryYaml(String target) {
        try {
            if (target == null || target.isEmpty()) {
                return "";
            }
            JSONArray skills = loadSkillsForTarget(target, true);
            if (skills.length() == 0) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < skills.length(); i++) {
                JSONObject skill = skills.getJSONObject(i);
                sb.append("- name: ").append(skill.optString("name", "")).append("\n");
                sb.append("  description: ").append(skill.optString("description", "")).append("\n");
            }
            // Trimming drops the final newline, so the result never ends with one.
            return sb.toString().trim();
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error building skills YAML for target: " + target);
            return "";
        }
    }

    /**
     * Returns a short prompt hint listing each active skill as an invoke_skill(name) call,
     * followed by its description when present. No instruction content is included here.
     *
     * @param target The composer target (e.g. "AGENT_BUILDER")
     * @return Prompt hint string, or empty string if no skills are found
     */
    public static String buildSkillsPromptHint(String target) {
        try {
            if (target == null || target.isEmpty()) {
                return "";
            }
            JSONArray skills = loadSkillsForTarget(target, true);
            if (skills.length() == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < skills.length(); i++) {
                JSONObject skill = skills.getJSONObject(i);
                String name = skill.optString("name", "");
                String desc = skill.optString("description", "");
                // The separator goes before each entry after the first, so there is no trailing
                // newline.
                if (i > 0) sb.append("\n");
                sb.append("- invoke_skill('").append(name).append("')");
                if (!desc.isEmpty()) sb.append(" — ").append(desc);
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error building skills prompt hint for target: " + target);
            return "";
        }
    }

    /**
     * Extracts a compact section index from skill instructions (headings + one-line hints).
     */
    public static String buildSkillIndex(String instructions) {
        if (instructions == null || instructions.isEmpty()) return "";
        // The lookahead splits only before a line starting with "## " and keeps the marker. "### "
        // headings do not split. Text before the first such heading becomes parts[0], including a
        // heading on the very first line, which has no newline before it.
        String[] parts = instructions.split("\n(?=## )");
        StringBuilder sb = new StringBuilder();
        // parts[0] is printed as a preamble and never listed as a section. With no "## " headings,
        // only the preamble and call line are returned.
        sb.append(parts[0].trim()).append("\n\n");
        sb.append("Call invoke_skill(name, section) with a section name to get full content:\n");
        for (int i = 1; i < parts.length; i++) {
            String[] lines = parts[i].split("\n");
            // Removes every "## " in the heading line, not only the leading one.
            String title = lines[0].replace("## ", "").trim();
            // pick first meaningful non-code line as a hint
            String hint = "";
            boolean inCode = false;
            for (int j = 1; j < lines.length; j++) {
                String l = lines[j].trim();
                // A fence line opens or closes a code block, so no hint is taken from inside
                // fenced code.
                if (l.startsWith("```")) { inCode = !inCode; continue; }
                // Skips blank lines, horizontal rules, table rows and subheadings, so the hint is
                // prose.
                if (inCode || l.isEmpty() || l.startsWith("---") || l.startsWith("|") || l.startsWith("#")) continue;
                // Caps the hint at 100 characters. A 150-character line becomes its first 100
                // characters plus "…".
                hint = l.length() > 100 ? l.substring(0, 100) + "…" : l;
                break;
            }
            sb.append("- ").append(title);
            if (!hint.isEmpty()) sb.append(" — ").append(hint);
            sb.append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * Returns only the named ## section from skill instructions (case-insensitive, ignoring
     * all characters other than letters and digits).
     * Falls back to the skill index if the section is not found.
     */
    public static String extractSkillSection(String instructions, String section) {
        if (instructions == null || instructions.isEmpty()) return "";

        String[] parts = instructions.split("\n(?=## )");
        // Only lowercase letters and digits are kept, so "Tool Setup!" and "toolsetup" compare
        // equal. Input with no letters or digits becomes "" and matches the first section through
        // startsWith.
        String normalized = section.toLowerCase().replaceAll("[^a-z0-9]", "");

        // Starts at 1 so the preamble is never returned as a section. The first matching section
        // wins.
        for (int i = 1; i < parts.length; i++) {
            String title = parts[i].split("\n")[0].replace("## ", "").trim();
            String normalizedTitle = title.toLowerCase().replaceAll("[^a-z0-9]", "");
            // A prefix match always counts. A substring match needs at least 3 characters, so a
            // short query like "ap" cannot match "Mapping".
            if (normalizedTitle.startsWith(normalized) || (normalized.length() >= 3 && normalizedTitle.contains(normalized))) {
                return parts[i].trim();
            }
        }
        // Section not found — return index
        return buildSkillIndex(instructions) + "\n\nSection '" + section + "' not found. Use a name from the list above.";
    }

    /**
     * Fetch the instructions content for a skill by its exact name.
     * Returns an empty string if the skill is not found, is a draft, or an error occurs.
     *
     * @param skillName The exact name of the skill to look up
     * @return The instructions string, or empty string
     */
    public static String getSkillInstructions(String skillName) {
        if (skillName == null || skillName.trim().isEmpty()) return "";
        try {
            JSONObject skill = SkillStore.findByNameWithInstructions(skillName);
            // A missing status counts as active, and only "draft" is rejected. Any other status
            // still returns instructions, unlike the active-only filter used for listings.
            if (skill == null || "draft".equals(skill.optString("status", "active"))) {
                return "";
            }
            return skill.optString("instructions", "");
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error fetching skill instructions for: " + skillName);
            return "";
        }
    }

    /**
     * Returns the central instructions for AI composer sessions.
     * This value is a JSON object:
     * { "properties": { "global": "...", "perTarget": { "TARGET": "..." } } }
     * Returns an empty string if not configured or no instructions exist.
     *
     * @param target The composer target (e.g. "AGENT_BUILDER")
     * @return Central composer instructions text for the target
     */
    public static String getCentralInstructions(String target) {
        try {
            SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
            Setting setting = setupManager.getSettingByProperty("AI_CENTRAL_INSTRUCTIONS");
            if (setting == null) return "";

            JSONObject root = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue()));
            JSONObject properties = root.optJSONObject("properties");
            if (properties == null) return "";

            String global = properties.optString("global", "").trim();
            String perTarget = "";
            JSONObject perTargetMap = properties.optJSONObject("perTarget");
            // With a null target, or no perTarget map, only the global text can be returned.
            if (perTargetMap != null && target != null) {
                perTarget = perTargetMap.optString(target, "").trim();
            }

            if (global.isEmpty() && perTarget.isEmpty()) return "";
            if (global.isEmpty()) return perTarget;
            if (perTarget.isEmpty()) return global;
            // Global text always comes first, separated from the target text by a blank line.
            // Blank parts are dropped, so there is no stray separator.
            return global + "\n\n" + perTarget;
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error fetching central instructions for target: " + target);
            return "";
        }
    }

    // -------------------------------------------------------------------------
    // Tool-bundle skill helpers
    // -------------------------------------------------------------------------

    private static JSONArray getAllSkills() {
        try {
            return SkillStore.listSkills();
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error loading all skills");
            return new JSONArray();
        }
    }

    /**
     * Returns the list of tools bundled under the given skill.
     * Returns an empty array if the skill is not found or has no tools.
     *
     * @param skillName The skill name
     * @return JSONArray of the skill's tools
     */
    public static JSONArray getToolsForSkill(String skillName) {
        if (skillName == null || skillName.trim().isEmpty()) return new JSONArray();
        try {
            JSONArray allSkills = getAllSkills();
            for (int i = 0; i < allSkills.length(); i++) {
                JSONObject skill = allSkills.getJSONObject(i);
                // The first skill with this exact name wins, whatever its status.
                if (skillName.equals(skill.optString("name"))) {
                    JSONArray tools = skill.optJSONArray("tools");
                    return tools != null ? tools : new JSONArray();
                }
            }
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error fetching tools for skill: " + skillName);
        }
        return new JSONArray();
    }

    /**
     * Returns all active skills (no instructions) whose composers array contains the given target.
     */
    public static JSONArray getSkillsForTarget(String target) {
        return loadSkillsForTarget(target, true);
    }

    /**
     * Returns all active skills (full instructions) whose composers array contains the given target.
     */
    public static JSONArray getSkillsForTargetWithInstructions(String target) {
        // Has no catch of its own, so an exception from listSkillsWithInstructions reaches the
        // caller.
        return filterForTarget(SkillStore.listSkillsWithInstructions(), target, true);
    }

    /**
     * Loads skills (no instructions) for the given target.
     * Skills whose composers array contains the given target are included.
     *
     * @param target     The composer target string (e.g. "AGENT_BUILDER")
     * @param activeOnly If true, only active skills are returned; if false, all skills
     * @return JSONArray of matching skill objects
     */
    private static JSONArray loadSkillsForTarget(String target, boolean activeOnly) {
        return filterForTarget(getAllSkills(), target, activeOnly);
    }

    /**
     * Filters a pre-loaded skill list by target and optionally by active status.
     * An empty or null target keeps every skill that passes the status check.
     */
    private static JSONArray filterForTarget(JSONArray all, String target, boolean activeOnly) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject skill = all.getJSONObject(i);

            if (activeOnly) {
                // A skill without a status counts as active.
                String status = skill.optString("status", "active");
                if (!"active".equals(status)) continue;
            }

            // A null or empty target keeps every skill that passes the status check.
            if (target != null && !target.isEmpty()) {
                JSONArray composers = skill.optJSONArray("composers");
                if (composers != null) {
                    for (int j = 0; j < composers.length(); j++) {
                        if (target.equals(composers.getString(j))) {
                            filtered.put(skill);
                            break;
                        }
                    }
                }
            } else {
                filtered.put(skill);
            }
        }
        return filtered;
    }
}
