/*
 * Offers a single invoke_skill function that hands out skill instructions in two steps: first an
 * index, then one named section. Skills come from SkillUtil for the target "AGENT_BUILDER" and are
 * filtered by the semicolon-separated enabledSkills property, where an empty filter allows every
 * skill. getPropertyOptions builds the checkbox field that fills that property from an AJAX
 * options URL. getInfoTemplate and getFunctions both render the filtered list. execute checks the
 * requested name against the same filter, records the skill's linked tools for the current run,
 * then returns either the index or the requested section.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashSet;
import java.util.Set;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONObject;

public class SkillAgentTool extends AgentToolAbstract {

    @Override
    public String getName() {
        return "SkillAgentTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        try {
            // Example: context path "/ctx" with app "crm" at version "3" gives
            // "/ctx/web/json/app/crm/3/plugin/.../service?action=skillOptions"; without a current
            // app, the app segment is left out.
            String contextPath = org.prinevik.apps.app.service.AppUtil.getRequestContextPath();
            String appPath = "";

            org.prinevik.apps.app.model.AppDefinition appDef = org.prinevik.apps.app.service.AppUtil.getCurrentAppDefinition();
            if (appDef != null) {
                appPath = "/" + appDef.getAppId() + "/" + appDef.getVersion();
            }

            String skillsUrl = contextPath + "/web/json/app" + appPath + "/plugin/org.prinevik.ai.agent.AgentBuilder/service?action=skillOptions";

            // Builds one section that holds one checkbox property; the checked option values are
            // later read back as the enabledSkills string.
            org.json.JSONObject prop = new org.json.JSONObject();
            prop.put("name", "enabledSkills");
            prop.put("label", AppPluginUtil.getMessage("skillAgentTool.enabledSkills.label", getClassName(), "agent/messages/agentPlugins"));
            prop.put("type", "checkbox");
            prop.put("options_ajax", skillsUrl);
            prop.put("description", AppPluginUtil.getMessage("skillAgentTool.enabledSkills.help", getClassName(), "agent/messages/agentPlugins"));

            org.json.JSONArray propList = new org.json.JSONArray();
            propList.put(prop);

            org.json.JSONObject section = new org.json.JSONObject();
            section.put("title", AppPluginUtil.getMessage("skillAgentTool.config", getClassName(), "agent/messages/agentPlugins"));
            section.put("properties", propList);

            org.json.JSONArray result = new org.json.JSONArray();
            result.put(section);
            return result.toString();
        } catch (Exception e) {
            // Any failure while building the options yields "[]", so the editor shows no
            // configurable properties instead of failing.
            return "[]";
        }
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-bolt\"></i>";
    }

    /**
     * Skill tools execute sequentially, never in parallel.
     */
    @Override
    public boolean isParallelSafe() {
        return false;
    }

    @Override
    public String getInfoTemplate() {
        org.json.JSONArray allSkills = org.prinevik.ai.config.utils.SkillUtil.getSkillsForTarget("AGENT_BUILDER");
        Set<String> enabled = getEnabledSkillNames();
        StringBuilder sb = new StringBuilder("<div><dl><dt>Invoke Skill</dt><dd>Fetches instructions for a configured skill.</dd>");
        // The same filter rule as in getFunctions applies: an empty enabled set lists every skill,
        // and names are HTML-escaped before they go into the list.
        if (allSkills.length() > 0) {
            sb.append("<dt>Available Skills</dt><dd><ul style=\"margin:0;padding-left:1.2em\">");
            for (int i = 0; i < allSkills.length(); i++) {
                JSONObject skill = allSkills.getJSONObject(i);
                String name = skill.optString("name", "");
                if (enabled.isEmpty() || enabled.contains(name)) {
                    sb.append("<li>").append(org.prinevik.commons.util.StringUtil.escapeString(name, "html")).append("</li>");
                }
            }
            sb.append("</ul></dd>");
        }
        sb.append("</dl></div>");
        return sb.toString();
    }

    @Override
    public Functions getFunctions() {
        org.json.JSONArray allSkills = org.prinevik.ai.config.utils.SkillUtil.getSkillsForTarget("AGENT_BUILDER");
        Set<String> enabled = getEnabledSkillNames();

        // The skill list goes into the function's description, one "- name: description" line per
        // visible skill, so the model sees its choices without a separate call.
        StringBuilder sb = new StringBuilder(
                "Retrieve skill knowledge in two steps:\n" +
                "1. invoke_skill(name) — returns section index with hints (call first)\n" +
                "2. invoke_skill(name, section) — returns that section's full content\n" +
                "Fetch only the sections you actually need.\n" +
                "Available skills:\n");
        for (int i = 0; i < allSkills.length(); i++) {
            JSONObject skill = allSkills.getJSONObject(i);
            String name = skill.optString("name", "");
            if (enabled.isEmpty() || enabled.contains(name)) {
                sb.append("- ").append(name).append(": ").append(skill.optString("description", "")).append("\n");
            }
        }
        Functions functions = new Functions();
        // trim() drops the newline after the last skill line.
        Function func = new Function("invoke_skill", sb.toString().trim());
        func.addParameter("name",    Function.ParameterType.STRING, "Exact skill name", true);
        func.addParameter("section", Function.ParameterType.STRING, "Section name from the index (omit to get the index)", false);
        functions.add(func);
        return functions;
    }

    private Set<String> getEnabledSkillNames() {
        // Example: " a; ;b " gives {a, b}; a null or blank property gives an empty set, which
        // every caller treats as "no filter".
        String raw = getPropertyString("enabledSkills");
        Set<String> result = new HashSet<String>();
        if (raw != null && !raw.trim().isEmpty()) {
            for (String s : raw.split(";")) {
                String trimmed = s.trim();
                if (!trimmed.isEmpty()) result.add(trimmed);
            }
        }
        return result;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // optString("name") returns "" for a missing key, so skillName is null only when the
        // arguments object itself is null.
        String skillName = call.getArguments() != null ? call.getArguments().optString("name") : null;
        if (skillName == null || skillName.trim().isEmpty()) {
            throw new AgentException("Skill name is required");
        }
        skillName = skillName.trim();
        Set<String> enabled = getEnabledSkillNames();
        if (!enabled.isEmpty() && !enabled.contains(skillName)) {
            throw new AgentException("Skill '" + skillName + "' is not enabled for this agent");
        }
        String instructions = org.prinevik.ai.config.utils.SkillUtil.getSkillInstructions(skillName);
        // An empty instructions string is treated as "skill not found".
        if (instructions.isEmpty()) {
            throw new AgentException("Skill not found: " + skillName);
        }
        // Store linked tools as pending templates for this run
        org.json.JSONArray linkedTools = org.prinevik.ai.config.utils.SkillUtil.getToolsForSkill(skillName);
        if (linkedTools.length() > 0) {
            // The linked tools are stored under the run id only when there is at least one. This
            // happens before the section check, so both the index call and the section call store
            // them.
            org.prinevik.ai.agent.utils.AgentExecutionContext.put(config.getRunId(),
                    "PENDING_TOOL_TEMPLATES", linkedTools);
        }
        // A blank or missing section, after trimming, returns the index instead of section
        // content.
        String section = call.getArguments() != null ? call.getArguments().optString("section", "").trim() : "";
        if (!section.isEmpty()) {
            // Return only the requested section
            return org.prinevik.ai.config.utils.SkillUtil.extractSkillSection(instructions, section);
        }
        // Return section index with hints
        return org.prinevik.ai.config.utils.SkillUtil.buildSkillIndex(instructions);
    }
}
