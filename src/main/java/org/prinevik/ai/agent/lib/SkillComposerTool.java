/*
 * Offers the model one invoke_skill function that lists the skills registered for the composer
 * class AbstractComposerChat reports as active when getFunctions runs, so the offered set can
 * change from one call to the next. If no composer is active, or that composer has no skills, an
 * empty Functions is returned and the tool adds nothing. The function text sets out a two-step
 * lookup: the name alone returns a section index, and the name plus a section returns that
 * section's content. No execute is defined here, so calls go to the inherited SkillAgentTool code.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.config.utils.SkillUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Composer-facing skill invoker. The target composer class is taken from
 * AbstractComposerChat, so the tool only offers skills for the composer
 * currently running. Builds on {@link SkillAgentTool}.
 */
public class SkillComposerTool extends SkillAgentTool {

    @Override
    public String getName() {
        return "SkillComposerTool";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "Skill Invoker (Composer)";
    }

    @Override
    public String getDescription() {
        return "Invokes a skill within a composer agent context.";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-bolt\"></i>";
    }

    @Override
    public Boolean isHidden() {
        // Internal tool; hidden from the setup UI.
        return true;
    }

    @Override
    public String getPropertyOptions() {
        return "[]";
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Name</dt><dd>SkillComposerTool</dd>"
                + "<dt>Description</dt><dd>Invokes a skill within a composer agent context.</dd></dl></div>";
    }

    @Override
    public Functions getFunctions() {
        // Read on every call rather than stored, so each request sees the composer running at that
        // moment.
        String composerClass = AbstractComposerChat.getActiveComposerClass();
        if (composerClass == null || composerClass.isEmpty()) {
            SkillUtil.warnNoActiveComposer("the invoke_skill tool");
            return new Functions();
        }

        JSONArray skills = SkillUtil.getSkillsForTarget(composerClass);
        StringBuilder offered = new StringBuilder();
        // Builds a comma-separated list of names for the log only. A skill with no name shows as
        // "?" here but as an empty name in the function description below.
        for (int i = 0; i < skills.length(); i++) {
            offered.append(i > 0 ? ", " : "").append(skills.getJSONObject(i).optString("name", "?"));
        }
        LogUtil.info(this.getClass().getName(), "invoke_skill for " + composerClass + ": "
                + skills.length() + " skill(s) offered [" + offered + "] (" + SkillUtil.threadContext() + ")");
        if (skills.length() == 0) {
            return new Functions();
        }

        StringBuilder skillList = new StringBuilder();
        skillList.append("Retrieve skill knowledge in two steps:\n");
        skillList.append("1. invoke_skill(name) — returns section index with one-line hints (call first)\n");
        skillList.append("2. invoke_skill(name, section) — returns that section's full content\n");
        skillList.append("Fetch only the sections you need — do not load more than required.\n");
        skillList.append("Available skills:\n");
        for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.getJSONObject(i);
            skillList.append("- ").append(skill.optString("name", "")).append(": ")
                    .append(skill.optString("description", "")).append("\n");
        }

        Functions functions = new Functions();
        // Trimmed to drop the newline after the last skill entry.
        Function func = new Function("invoke_skill", skillList.toString().trim());
        func.addParameter("name", Function.ParameterType.STRING,
                "Exact skill name", true);
        // Optional: leaving section out is what selects the index step.
        func.addParameter("section", Function.ParameterType.STRING,
                "Section name from the index (omit to get the index)", false);
        functions.add(func);

        return functions;
    }

}
