package org.prinevik.ai.config.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Skills as the source of composer capability. Skill metadata lives in
 * SkillStore; this class filters that catalog for a composer, renders it as
 * prompt text, and builds section indexes and section extracts of a skill's
 * instructions.
 */
public class SkillUtil {

    /** Composer target for the Agent Builder route; resolves to itself. */
    public static final String AGENT_BUILDER_TARGET = "AGENT_BUILDER";

    /**
     * Build a YAML summary of available skills for the system prompt.
     * Returns empty string on error or if no skills are available.
     * @param target The composer name (e.g., "FormComposerChat") to filter skills.
     */
    public static String getSkillsSummaryYaml(String target) {
        try {
            if (target == null || target.isEmpty()) {
                warnNoActiveComposer("the skills prompt hint");
                return "";
            }
            // Only the active-only lookup with a real target logs a rate-limited warning when
            // nothing matches, so an empty result here has already been reported.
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
            // The trim drops the newline after the last entry, and also any trailing spaces or
            // newlines inside the final description.
            return sb.toString().trim();
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error building skills YAML for target: " + target);
            return "";
        }
    }

    /**
     * Build a prompt hint listing one invoke_skill call per available skill,
     * with its description.
     * @param target The composer name (e.g., "FormComposerChat") to filter skills.
     */
    public static String buildSkillsPromptHint(String target) {
        try {
            // A missing target returns "" here without the no-composer warning that
            // getSkillsSummaryYaml logs.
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
                // The separator goes before every entry except the first, so there is no trailing
                // newline and no trim is needed.
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append("- invoke_skill('").append(name).append("')");
                // A skill with no description renders as the bare call, with no dangling dash.
                if (!desc.isEmpty()) {
                    sb.append(" — ").append(desc);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error building skills prompt hint for target: " + target);
            return "";
        }
    }

    /**
     * Build a compact section index from instructions markdown.
     * Skill bodies are split on `## ` headings (section names). Returns the
     * preamble, a usage hint, and one line per section name with a short hint
     * taken from its first line of text.
     *
     * The markdown is never modified; sections are extracted on demand via
     * invoke_skill.
     */
    public static String buildSkillIndex(String instructions) {
        // Null or empty instructions give an empty index, not just the usage line.
        if (instructions == null || instructions.isEmpty()) return "";

        // Split by ## headings
        String[] parts = instructions.split("\n(?=## )");
        // The lookahead keeps "## " at the start of each part and splits only after a newline. A
        // "## " heading on the very first line therefore stays in the preamble. "### " headings
        // never split, because their third character is not a space, so they stay inside their
        // section.
        StringBuilder sb = new StringBuilder();

        // Preamble (content before first ##)
        sb.append(parts[0].trim()).append("\n\n");

        // parts[0] always exists, since split returns at least one element. With no headings, the
        // index is just the preamble plus this usage line.
        sb.append("Call invoke_skill(name, section) with a section name to get full content:\n");
        for (int i = 1; i < parts.length; i++) {
            String[] lines = parts[i].split("\n");
            // replace removes every "## " in the heading line, not only the leading one.
            String title = lines[0].replace("## ", "").trim();

            // Extract a short hint from the first non-empty line after the heading that is
            // not code, a rule, a table row or a heading
            String hint = "";
            boolean inCode = false;
            for (int j = 1; j < lines.length; j++) {
                String l = lines[j].trim();
                // Each fence toggles the code state. Lines inside a block are skipped, and an
                // unclosed fence leaves the section without a hint.
                if (l.startsWith("```")) { inCode = !inCode; continue; }
                // Lines starting with "---", "|" or "#" are skipped. A 150-character line becomes
                // its first 100 characters plus "…" (101 characters in all).
                if (!inCode && !l.isEmpty() && !l.startsWith("---") && !l.startsWith("|")
                        && !l.startsWith("#")) {
                    // Take first meaningful line as hint
                    hint = l.length() > 100 ? l.substring(0, 100) + "…" : l;
                    break;
                }
            }

            sb.append("- ").append(title);
            if (!hint.isEmpty()) {
                sb.append(" — ").append(hint);
            }
            sb.append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * Extract a specific section from instructions markdown.
     * Matches section heading (or its keywords) and returns content until the next heading.
     */
    public static String extractSkillSection(String instructions, String section) {
        if (instructions == null || instructions.isEmpty()) return "";

        // Same split as buildSkillIndex, so the section names offered in the index are the ones
        // matched here.
        String[] parts = instructions.split("\n(?=## )");
        // Example: "Field Types!" normalises to "fieldtypes". Non-ASCII letters are dropped, and a
        // null section throws NullPointerException.
        String normalized = section.toLowerCase().replaceAll("[^a-z0-9]", "");

        for (int i = 1; i < parts.length; i++) {
            String title = parts[i].split("\n")[0].replace("## ", "").trim();
            // Sections are tried in document order and the first match wins. A prefix of any
            // length matches ("fi" matches "## Field Types"), but a match inside the title needs
            // at least 3 characters ("type"). An input that normalises to "" matches the first
            // section.
            String normalizedTitle = title.toLowerCase().replaceAll("[^a-z0-9]", "");

            // Partial and fuzzy matching
            if (normalizedTitle.startsWith(normalized) || 
                (normalized.length() >= 3 && normalizedTitle.contains(normalized))) {
                // The returned section includes its own "## " heading line.
                return parts[i].trim();
            }
        }
        // On no match, the full index is returned so the caller can retry with a listed name.
        return buildSkillIndex(instructions) + "\n\nSection '" + section + "' not found. Use a name from the list above.";
    }

    /**
     * Fetch the instructions for a skill by name.
     * Returns an empty string when the skill is absent or a draft, so callers
     * can use returned value directly.
     */
    public static String getSkillInstructions(String skillName) {
        if (skillName == null || skillName.trim().isEmpty()) {
            return "";
        }
        try {
            JSONObject skill = SkillStore.findByNameWithInstructions(skillName);
            if (skill == null) return "";
            // Only the exact status "draft" is withheld. A missing status counts as active, and
            // any other status is served.
            if ("draft".equals(skill.optString("status", "active"))) return "";  // drafts are not served
            return skill.optString("instructions", "");
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error fetching skill instructions for: " + skillName);
            return "";
        }
    }

    /**
     * Fetch the Central Instructions for a specific target: the global text,
     * the per-target text, or both joined.
     */
    public static String getCentralInstructions(String target) {
        try {
            SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
            Setting setting = setupManager.getSettingByProperty("AI_CENTRAL_INSTRUCTIONS");
            if (setting == null) return "";

            // Any parse failure falls to the catch and yields "", the same as having no setting.
            JSONObject root = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue()));
            JSONObject properties = root.optJSONObject("properties");
            if (properties == null) return "";

            String global = properties.optString("global", "").trim();
            String perTarget = "";
            JSONObject perTargetMap = properties.optJSONObject("perTarget");
            // A null target, or one missing from perTarget, yields the global text alone.
            if (perTargetMap != null && target != null) {
                perTarget = perTargetMap.optString(target, "").trim();
            }

            if (global.isEmpty() && perTarget.isEmpty()) return "";
            if (global.isEmpty()) return perTarget;
            if (perTarget.isEmpty()) return global;
            // Example: global "Be brief" and per-target "Use tables" give "Be brief\n\nUse
            // tables".
            return global + "\n\n" + perTarget;
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error fetching central instructions for target: " + target);
            return "";
        }
    }

    /**
     * Lists every stored skill as metadata; an empty array on error.
     */
    private static JSONArray getAllSkills() {
        try {
            return SkillStore.listSkills();
        } catch (Exception e) {
            LogUtil.error(SkillUtil.class.getName(), e, "Error loading all skills");
            return new JSONArray();
        }
    }

    public static JSONArray getToolsForSkill(String skillName) {
        if (skillName == null || skillName.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            JSONArray allSkills = getAllSkills();
            for (int i = 0; i < allSkills.length(); i++) {
                JSONObject skill = allSkills.getJSONObject(i);
                // This is an exact, case-sensitive name match over the unfiltered catalog, so
                // status is not checked. The first skill with that name wins.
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
     * Summary of the skills a composer offers (active only).
     */
    public static JSONArray getSkillsForTarget(String target) {
        return loadSkillsForTarget(target, true);
    }

    /**
     * The active skills for a composer, WITH instructions.
     */
    public static JSONArray getSkillsForTargetWithInstructions(String target) {
        // Unlike getSkillsForTarget, this logs no warning when nothing matches. A null or empty
        // target returns every active skill.
        return filterForTarget(SkillStore.listSkillsWithInstructions(), target, true);
    }

    /**
     * True when a composer can use at least one active skill.
     */
    public static boolean hasSkillsFor(String target) {
        return target != null && !target.isEmpty() && getSkillsForTarget(target).length() > 0;
    }

    /**
     * Does a composer have a specific active skill available?
     */
    public static boolean isSkillAvailable(String target, String skillName) {
        if (target == null || target.isEmpty()) return false;
        JSONArray skills = getSkillsForTarget(target);
        for (int i = 0; i < skills.length(); i++) {
            // skillName must be non-null whenever the target has at least one skill.
            if (skillName.equals(skills.getJSONObject(i).optString("name"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray loadSkillsForTarget(String target, boolean activeOnly) {
        JSONArray all = getAllSkills();
        JSONArray filtered = filterForTarget(all, target, activeOnly);
        // Only the active-only view with a real target warns, because an empty result there means
        // a composer has nothing to offer.
        if (filtered.length() == 0 && activeOnly && target != null && !target.isEmpty()) {
            warnNoSkillsFor(target, all);
        }
        return filtered;
    }

    // Re-report an unchanged problem at most once per interval; a changed one
    // has a new key and is reported at once.
    private static final Map<String, Long> LAST_REPORTED = new ConcurrentHashMap<>();
    private static final long REPORT_INTERVAL_MS = 60_000L;
    private static final String COMPOSER_PACKAGE = "org.prinevik.ai.agent.lib.composer.";

    /**
     * Example: a key reported at t=0 is suppressed until t=60000 ms. The check and the put are
     * separate steps, so two threads can both report once.
     */
    private static boolean dueForReport(String key) {
        long now = System.currentTimeMillis();
        Long last = LAST_REPORTED.get(key);
        if (last != null && now - last < REPORT_INTERVAL_MS) return false;
        LAST_REPORTED.put(key, now);
        return true;
    }

    /**
     * No skill is available to this composer. Reports the directory being
     * read, the thread it ran on, and what is stored therein, so the message
     * identifies the cause.
     */
    private static void warnNoSkillsFor(String target, JSONArray stored) {
        int skillsInStore = stored.length();
        String directory = SkillStore.getSkillsDirectoryPath();
        // The directory and the stored count are part of the key, so adding a skill or switching
        // directory reports at once instead of waiting out the interval.
        if (!dueForReport(target + "|" + directory + "|" + skillsInStore)) return;

        // With nothing stored, a directory check separates a missing folder from an empty or
        // unreadable one.
        String reason = skillsInStore == 0
                ? "the skills directory holds no readable skill ("
                        + (new File(directory).isDirectory()
                                ? "folder exists but is empty or unreadable"
                                : "folder does not exist") + ")"
                : skillsInStore + " skill(s) are stored but none is active and lists this composer in its composers: "
                        + describeStored(stored);
        LogUtil.warn(SkillUtil.class.getName(),
                "No skill is available to " + target + " — " + reason
                        + ". Directory: " + directory + " (" + threadContext() + ")");
    }

    /**
     * No composer binding was found for this thread at all, so the caller could
     * not even ask for target-specific skills.
     */
    public static void warnNoActiveComposer(String what) {
        String context = threadContext();
        if (dueForReport("no-composer|" + what + "|" + context)) {
            LogUtil.warn(SkillUtil.class.getName(),
                    "No composer is bound to this thread, so " + what + " has no skills to offer (" + context + ")");
        }
    }

    private static String describeStored(JSONArray stored) {
        StringBuilder sb = new StringBuilder();
        // Capped at 20 skills so that a large catalog cannot flood one log line.
        for (int i = 0; i < stored.length() && i < 20; i++) {
            JSONObject skill = stored.getJSONObject(i);
            if (i > 0) sb.append("; ");
            sb.append(skill.optString("name", "?"))
                    .append(" [").append(skill.optString("status", "?"))
                    .append(", composers=").append(skill.opt("composers")).append("]");
        }
        return sb.toString();
    }

    public static String threadContext() {
        String profile;
        try {
            // Any failure becomes "unavailable", so building the log context never throws.
            profile = DynamicDataSourceManager.getCurrentProfile();
        } catch (Exception e) {
            profile = "unavailable";
        }
        return "thread=" + Thread.currentThread().getName() + ", profile=" + profile;
    }

    /**
     * A skill is applicable to a composer when the composer appears in its
     * `composers` list (a list or a single string), each entry resolved through
     * resolveComposerTargets. A skill without a composers field matches no
     * composer. With no target, every skill passes the composer check.
     */
    static JSONArray filterForTarget(JSONArray all, String rawTarget, boolean activeOnly) {
        // A composer arrives here as its possibly-proxied class name. Strip the
        // proxy suffix once so every comparison below works off the
        // canonical class name.
        String target = PluginProxyUtil.stripProxySuffix(rawTarget);

        // The target must be a full class name or "AGENT_BUILDER", because entries resolve to full
        // names. A bare "ProcessComposerChat" target matches nothing.
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject skill = all.getJSONObject(i);

            if (activeOnly) {
                // A missing status counts as active.
                String status = skill.optString("status", "active");
                if (!"active".equals(status)) continue;
            }

            if (target != null && !target.isEmpty()) {
                // Resolve each composers entry to class names and match the
                // target's canonical class name.
                Object composersValue = skill.opt("composers");
                // A composers value that is neither an array nor a string, such as a number or an
                // object, is treated as absent, and the skill matches no composer.
                JSONArray composers = composersValue instanceof JSONArray
                        ? (JSONArray) composersValue
                        : (composersValue instanceof String ? new JSONArray().put(composersValue) : null);
                boolean match = false;
                if (composers != null) {
                    for (int j = 0; j < composers.length(); j++) {
                        String entry = composers.optString(j, "");
                        if (resolveComposerTargets(entry).contains(target)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) continue;
            }

            filtered.put(skill);
        }
        return filtered;
    }

    /** prefix-or-spelling -> composer class name, for free-text resolution. */
    private static final Map<String, String> COMPOSER_WORDS = new LinkedHashMap<String, String>();
    static {
        // Keys are single lowercase words, because free text is split on every non-letter. A key
        // with digits, spaces or capitals could never match.
        COMPOSER_WORDS.put("form",         COMPOSER_PACKAGE + "FormComposerChat");
        COMPOSER_WORDS.put("datalist",     COMPOSER_PACKAGE + "DatalistComposerChat");
        COMPOSER_WORDS.put("list",         COMPOSER_PACKAGE + "DatalistComposerChat");
        COMPOSER_WORDS.put("ui",           COMPOSER_PACKAGE + "UiComposerChat");
        COMPOSER_WORDS.put("userview",     COMPOSER_PACKAGE + "UiComposerChat");
        COMPOSER_WORDS.put("process",      COMPOSER_PACKAGE + "ProcessComposerChat");
        COMPOSER_WORDS.put("workflow",     COMPOSER_PACKAGE + "ProcessComposerChat");
        COMPOSER_WORDS.put("theme",        COMPOSER_PACKAGE + "ThemeBuilderComposerChat");
        COMPOSER_WORDS.put("orchestrator", COMPOSER_PACKAGE + "OrchestratorChat");
    }

    /**
     * Resolve a composers entry to composer class names.
     *
     * Accepts:
     *  - the Agent Builder marker ("AGENT_BUILDER"), returned as is
     *  - a class name without whitespace ("...composer.ProcessComposerChat"), returned as is
     *  - a composer's simple class name ("ProcessComposerChat"), case-insensitive
     *  - free text, resolved word by word ("ui userview", "form, theme"),
     *    where "agent builder" maps to the Agent Builder marker
     */
    public static List<String> resolveComposerTargets(String entry) {
        List<String> targets = new ArrayList<String>();
        String value = entry == null ? "" : entry.trim();
        if (value.isEmpty()) {
            return targets;
        }
        // "AGENT_BUILDER" matches case-sensitively. Any dotted value without whitespace is taken
        // as a class name without checking, so "form.theme" is returned as is.
        if ("AGENT_BUILDER".equals(value) || (value.contains(".") && !value.matches(".*\\s.*"))) {
            targets.add(value);
            return targets;
        }
        // The LinkedHashSet removes duplicate class names, for example the two keys that point to
        // UiComposerChat.
        for (String target : new LinkedHashSet<String>(COMPOSER_WORDS.values())) {
            // The simple-name match ignores case, so "processcomposerchat" resolves to the full
            // ProcessComposerChat name.
            if (target.substring(COMPOSER_PACKAGE.length()).equalsIgnoreCase(value)) {
                targets.add(target);
                return targets;
            }
        }
        // Example: "UI, Userview" becomes " ui userview ", and both words map to UiComposerChat,
        // which is added once. The padding means "agent builder" matches only as whole words, and
        // punctuation such as "Agent-Builder" also matches.
        String words = " " + value.toLowerCase().replaceAll("[^a-z]+", " ").trim() + " ";
        if (words.contains(" agent builder ")) {
            targets.add(AGENT_BUILDER_TARGET);
            words = words.replace(" agent builder ", " ");
        }
        // Unknown words are ignored. Text with no known word gives an empty list, which matches no
        // composer.
        for (String word : words.trim().split(" ")) {
            String target = COMPOSER_WORDS.get(word);
            if (target != null && !targets.contains(target)) {
                targets.add(target);
            }
        }
        return targets;
    }
}
