/*
 * Adds script-generated instructions to an agent prompt: generate first records the purpose and
 * script in the trace, then runs the "script" property with the plugin, model, config, message
 * list and a rollback recorder bound as variables. A non-empty string result is appended to the
 * messages as a system message. An empty script returns early without touching the messages. The
 * other methods provide the plugin's name, version, label, icon and property form from shared
 * message and resource files.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.rollback.RollbackRecorder;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.json.JSONObject;

public class BeanShellAgentPrompt extends AgentPromptAbstract {

    @Override
    public String getName() {
        return "BeanShellAgentPrompt";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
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
        String json = AppUtil.readPluginResource(getClassName(), "/agent/properties/"+getName()+".json", null, false, "agent/messages/agentPlugins");
        return json;
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-code\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("beanshellprompt.purpose", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + label + "</dt><dd>${properties.purpose}</dd></dl></div>";
    }

    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        // The trace entry is written before the empty-script check, so a request is recorded even
        // when no script runs.
        AgentTrace.recordRequest(new JSONObject()
            .put("purpose", getPropertyString("purpose"))
            .put("script", getPropertyString("script")));

        Map arguments = new HashMap();
        arguments.put("plugin", this);
        arguments.put("llm", llm);
        arguments.put("llmConfig", config);
        arguments.put("messages", messages);
        // The rollback recorder is tied to the current run id, and the script receives it under
        // the name "rollback".
        arguments.put("rollback", new RollbackRecorder(config.getRunId()));

        try {
            String script = getPropertyString("script");
            // A null or empty script means this prompt step adds nothing; it is not an error.
            if (script == null || script.isEmpty()) return;

            // The result is cast to String inside the try block, so a script that returns another
            // type raises ClassCastException, which is rethrown below as AgentException.
            String extraInstructions = (String) AppPluginUtil.executeScript(script, arguments, true);
            if (extraInstructions != null && !extraInstructions.isEmpty()) {
                // The new system message is appended after all existing messages, and an empty or
                // null result adds none.
                messages.add(new Message(Message.Role.SYSTEM, extraInstructions));
            }
        } catch (Exception ex) {
            throw new AgentException(ex.getLocalizedMessage());
        }
    }
}
