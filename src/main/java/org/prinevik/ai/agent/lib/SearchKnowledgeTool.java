/*
 * Searches skill instructions, the orchestrator rules of enabled composer plugins and the central
 * instructions for a case-insensitive query, and returns a JSON string for the model. execute
 * reads these texts in that order and passes each one to addMatchIfFound. addMatchIfFound calls
 * findExcerpts and appends a source entry only when at least one line matched, so the matches
 * array follows source order. When nothing matches, the reply has found set to false, and if any
 * composers were enabled it lists their function names as hints to try next.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.List;

import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool that searches skill instructions, composer rules and central instructions for a given term.
 * Returns matching excerpts so the orchestrator can decide which sub-composer to delegate to.
 */
public class SearchKnowledgeTool extends AgentToolAbstract {

    /**
     * Lines kept before and after a matching line; with 2, one excerpt spans at most five lines.
     */
    private static final int CONTEXT_LINES = 2;
    /**
     * Caps excerpts per source text; later matching lines in the same text are dropped silently
     * rather than reported.
     */
    private static final int MAX_MATCHES_PER_SOURCE = 3;

    @Override
    public String getName() {
        return "SearchKnowledgeTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", this.getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "Search Knowledge Tool";
    }

    public String getDescription() {
        return "Search skill instructions, composer rules, and the knowledge base for a term or phrase.";
    }

    @Override
    public String getPropertyOptions() {
        // No configurable properties; the single exposed function is fixed in getFunctions.
        return "[]";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-search\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div>Search Knowledge Tool</div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        Function fn = new Function("search_knowledge", "Search all skill instructions, composer rules, and system prompts for a keyword or phrase. Use this when you are unsure which sub-composer handles a term, plugin, or concept. Returns matching source names with relevant excerpts so you can decide which composer to delegate to.");
        fn.addParameter("query", Function.ParameterType.STRING, "Keyword or short phrase to search for (case-insensitive)", true);
        functions.add(fn);
        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // A missing query becomes empty and surrounding whitespace is trimmed. A blank query
        // therefore returns the error object instead of matching every line, since every line
        // contains the empty string.
        String query = call.getArguments().optString("query", "").trim();
        if (query.isEmpty()) {
            return new JSONObject().put("error", "query parameter is required").toString();
        }

        JSONArray results = new JSONArray();

        // 1. Search skill instructions
        JSONArray skills = SkillUtil.getSkillsForTargetWithInstructions(null);
        for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.optJSONObject(i);
            // Non-object entries in the skills array are skipped rather than failing the whole
            // search.
            if (skill == null) continue;
            String name = skill.optString("name", "");
            String instructions = skill.optString("instructions", "");
            // Skills with empty instructions cannot match and are skipped; the source label is
            // prefixed with "skill:" so the model can tell source kinds apart.
            if (instructions.isEmpty()) continue;
            addMatchIfFound(results, "skill:" + name, instructions, query);
        }

        // 2. Search rules of enabled composers
        java.util.List<String> enabledFunctionNames = new java.util.ArrayList<>();
        // Any exception in this block, such as a missing pluginManager bean or a failing plugin,
        // ends only this step. Skill matches are kept, along with composer names and rules
        // collected before the failure, and the central instructions are still searched.
        try {
            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            java.util.Collection<Plugin> plugins = pm.list();
            for (Plugin plugin : plugins) {
                if (!(plugin instanceof AbstractComposerChat)) continue;
                AbstractComposerChat composer = (AbstractComposerChat) plugin;
                String fnName = composer.getOrchestratorFunctionName();
                // A composer counts only when it has a function name and both flags are on. Its
                // name goes into the no-match hint even if its rules are empty.
                if (fnName == null || !composer.isOrchestratorEnabled() || !composer.isComposerFeatureEnabled()) continue;
                enabledFunctionNames.add(fnName);
                String rules = composer.getOrchestratorRules();
                if (rules != null && !rules.isEmpty()) {
                    addMatchIfFound(results, "composer-rules:" + fnName, rules, query);
                }
            }
        } catch (Exception ignored) {
            // Composer lookup failures are ignored; the other sources are still searched
        }

        // 3. Search central general instructions
        String central = SkillUtil.getCentralInstructions(null);
        if (central != null && !central.isEmpty()) {
            addMatchIfFound(results, "central-instructions", central, query);
        }

        // The no-match reply carries a note instead of a matches array, so callers must check
        // found before reading matches.
        if (results.length() == 0) {
            String fallbackNote = enabledFunctionNames.isEmpty()
                ? "No matches found. Try a broader term."
                : "No matches found. Try a broader term or check sub-composer function names (" + String.join(", ", enabledFunctionNames) + ").";
            return new JSONObject()
                .put("query", query)
                .put("found", false)
                .put("note", fallbackNote)
                .toString();
        }

        return new JSONObject()
            .put("query", query)
            .put("found", true)
            .put("matches", results)
            .toString();
    }

    /**
     * Appends a match for {@code sourceName} with its excerpts to {@code results} if {@code text} contains {@code query}.
     */
    private void addMatchIfFound(JSONArray results, String sourceName, String text, String query) {
        // Empty excerpts mean no line contained the query, and the source is then left out
        // entirely.
        List<String> excerpts = findExcerpts(text, query);
        if (!excerpts.isEmpty()) {
            JSONObject match = new JSONObject();
            match.put("source", sourceName);
            JSONArray ex = new JSONArray();
            for (String e : excerpts) ex.put(e);
            match.put("excerpts", ex);
            results.put(match);
        }
    }

    /**
     * Finds up to {@link #MAX_MATCHES_PER_SOURCE} occurrences of {@code query} in {@code text}
     * and returns each with {@link #CONTEXT_LINES} lines of surrounding context.
     */
    private List<String> findExcerpts(String text, String query) {
        // The query and each line are both lowercased, so matching ignores case; the query was
        // already trimmed in execute.
        String lowerQuery = query.toLowerCase();
        String[] lines = text.split("\n");
        List<String> excerpts = new ArrayList<>();
        int count = 0;

        for (int i = 0; i < lines.length && count < MAX_MATCHES_PER_SOURCE; i++) {
            if (lines[i].toLowerCase().contains(lowerQuery)) {
                // Build context window around the match line
                int from = Math.max(0, i - CONTEXT_LINES);
                // Both window ends are clamped to the text. For a match at index 1 in a 10-line
                // text, from is 0 and to is 3; at index 9, from is 7 and to stays 9.
                int to = Math.min(lines.length - 1, i + CONTEXT_LINES);
                StringBuilder sb = new StringBuilder();
                for (int j = from; j <= to; j++) {
                    // The marker tells the model which line in the window actually matched.
                    if (j == i) sb.append(">>> ");
                    sb.append(lines[j]);
                    if (j < to) sb.append("\n");
                }
                // The trim removes whitespace only at the outer edges of the whole excerpt; inner
                // context lines keep their indentation.
                excerpts.add(sb.toString().trim());
                count++;
                // Skip lines already included in this excerpt
                i = to;
            }
        }
        return excerpts;
    }
}
