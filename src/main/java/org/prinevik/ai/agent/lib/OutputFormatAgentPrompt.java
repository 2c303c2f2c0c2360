/*
 * Agent prompt plugin that, when run, asks the LLM wrapper to apply a structured output format
 * chosen in its properties, and adds no messages itself. Label, description and version come from
 * the shared "agent/messages/agentPlugins" bundle under keys built from getName(), and the
 * property form is a JSON resource named after it, so changing getName() changes every key and
 * path looked up. getInfoTemplate returns HTML whose ${properties.outputFormat} placeholder is not
 * substituted here.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

public class OutputFormatAgentPrompt extends AgentPromptAbstract {
    @Override
    public String getName() {
        return "OutputFormatAgentPrompt";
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
        // Resolves to "/agent/properties/OutputFormatAgentPrompt.json" for this class.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return """
                <i class="fas fa-code"></i>""";
    }

    @Override
    public String getInfoTemplate() {
        String modeLbl = AppPluginUtil.getMessage("outputFormat.outputFormat", getClassName(), "agent/messages/agentPlugins");
        StringBuilder info = new StringBuilder();
        info.append("<div>")
                .append("<dl>")
                .append("<dt>").append(modeLbl).append("</dt><dd>${properties.outputFormat}</dd>")
                .append("</dl>")
                .append("</div>");
        return info.toString();
    }

    @Traceable
    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        java.lang.String outputFormat = getPropertyString("outputFormat");
        // Null, empty or "none" all mean no format is wanted, so the method returns before config
        // is touched; for example, outputFormat "none" leaves config unchanged.
        if (outputFormat == null || outputFormat.isEmpty() || "none".equals(outputFormat)) return;

        // The schema is read only once a format is confirmed, and it is passed on exactly as read,
        // which may be null.
        String jsonSchema = getPropertyString("jsonSchema");
        llm.injectStructuredOutput(config, outputFormat, jsonSchema);
    }
}
