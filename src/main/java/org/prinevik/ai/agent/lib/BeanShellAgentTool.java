/*
 * Turns a user-configured script into a single function callable by the language model.
 * getFunctions builds that function's name, description and parameters from the plugin's
 * properties, and execute runs the "script" property with the call's arguments bound and returns
 * the script's result as the tool reply. A rollback recorder for the current run is also bound so
 * the script can record changes. The other methods provide the plugin's name, version, label, icon
 * and property form from shared message and resource files.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.rollback.RollbackRecorder;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

public class BeanShellAgentTool extends AgentToolAbstract {

    @Override
    public String getName() {
        return "BeanShellAgentTool";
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
        String json = AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
        return json;
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-code\"></i>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        // Exactly one function is exposed; its name and description come directly from the "name"
        // and "description" properties.
        Function func = new Function(getPropertyString("name"), getPropertyString("description"));

        // Parameters are added only when the "arguments" property is an Object[]; any other shape
        // leaves the function with no parameters.
        Object arguments = getProperty("arguments");
        if (arguments != null && arguments instanceof Object[]) {
            for (Object argument : (Object[]) arguments) {
                Map argumentMap = (Map) argument;
                // Each entry must be a Map holding name, type, description and required, or
                // toString throws on the missing key. The type is upper-cased to match the enum,
                // so "string" becomes STRING, and an unknown type makes valueOf throw. Only the
                // exact text "true" marks a parameter as required.
                func.addParameter(argumentMap.get("name").toString(), Function.ParameterType.valueOf(argumentMap.get("type").toString().toUpperCase()), argumentMap.get("description").toString(), "true".equals(argumentMap.get("required").toString()));
            }
        }

        functions.add(func);
        return functions;
    }

    @Override
    public String getInfoTemplate() {
        String namelabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + namelabel + "</dt><dd>${properties.name}</dd><dt>" + desclabel + "</dt><dd>${properties.description}</dd></dl></div>";
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        Map arguments = new HashMap();
        arguments.put("plugin", this);
        arguments.put("llm", llm);
        arguments.put("llmConfig", config);
        // The model's call arguments reach the script under the variable "arguments", in the form
        // returned by call.getArguments().
        arguments.put("arguments", call.getArguments());
        arguments.put("rollback", new RollbackRecorder(config.getRunId()));

        try {
            // The script's result is cast to String and used as the tool reply. A non-String
            // result makes the cast fail, and that failure is rethrown as AgentException with only
            // the message text.
            return (String) AppPluginUtil.executeScript(getPropertyString("script"), arguments, true);
        } catch (Exception ex) {
            throw new AgentException(ex.getLocalizedMessage());
        }
    }
}
