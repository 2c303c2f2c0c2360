/*
 * Agent prompt plugin that sets a persona by appending one system message built from the role and
 * backstory properties. Its metadata getters follow the same pattern as the output format prompt:
 * bundle keys and the "/agent/properties/PersonaAgentPrompt.json" form are derived from getName().
 * generate changes the shared messages list in place, so where the persona lands among other
 * messages depends on when it is called.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

public class PersonaAgentPrompt extends AgentPromptAbstract {
    @Override
    public String getName() {
        return "PersonaAgentPrompt";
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
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return """
                <i class="fas fa-user-tag"></i>""";
    }

    @Override
    public String getInfoTemplate() {
        // Both labels are localized from the bundle, while the values stay as ${properties.role}
        // and ${properties.backstory} placeholders for later rendering.
        String rolelabel = AppPluginUtil.getMessage("persona.role", getClassName(), "agent/messages/agentPlugins");
        String bstorylabel = AppPluginUtil.getMessage("persona.backstory", getClassName(), "agent/messages/agentPlugins");
        StringBuilder info = new StringBuilder();
        // The backstory is wrapped in pre so its line breaks and spacing show as entered.
        info.append("<div>")
                .append("<dl>")
                .append("<dt>").append(rolelabel).append("</dt><dd>${properties.role}</dd>")
                .append("<dt>").append(bstorylabel).append("</dt><dd><pre>${properties.backstory}</pre></dd>")
                .append("</dl>")
                .append("</div>");
        return info.toString();
    }

    @Traceable
    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        // Nothing checks for empty values, unlike the output format prompt, so a message is added
        // on every call. For example, role "tutor" and backstory "Be patient." give "You are a
        // tutor. \nBe patient.", with the backstory on its own line.
        messages.add(new Message(Message.Role.SYSTEM,
                "You are a " + getPropertyString("role") + ". \n" +
                getPropertyString("backstory")
        ));
    }
}
