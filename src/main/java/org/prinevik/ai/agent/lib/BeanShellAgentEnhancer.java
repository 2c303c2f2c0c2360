/*
 * Runs a user-configured script as an agent enhancer step: enhance binds the plugin, model,
 * config, response and a rollback recorder for the current run, then executes the "script"
 * property. Whatever the script returns is ignored, and success is reported with a fixed JSON
 * message. The other methods provide the plugin's name, version, label, icon and property form
 * from shared message and resource files.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.rollback.RollbackRecorder;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

public class BeanShellAgentEnhancer extends AgentEnhancerAbstract {

    @Override
    public String getName() {
        return "BeanShellAgentEnhancer";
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
    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        Map arguments = new HashMap();
        arguments.put("plugin", this);
        arguments.put("llm", llm);
        arguments.put("llmConfig", config);
        arguments.put("response", response);
        // The recorder is created from config.getRunId() before the try block, so a failure while
        // building it is not wrapped in AgentException.
        arguments.put("rollback", new RollbackRecorder(config.getRunId()));

        try {
            String enhanceScript = getPropertyString("script");
            // The script's return value is discarded; it can act only through side effects on the
            // bound objects.
            AppPluginUtil.executeScript(enhanceScript, arguments, true);
        } catch (Exception ex) {
            // A script failure stops enhance with an AgentException carrying only the localized
            // message text.
            throw new AgentException(ex.getLocalizedMessage());
        }

        // The same fixed JSON string comes back after every script run that does not throw,
        // whatever the script did.
        return "{\"result\": \"Successfully execute script\"}";
    }
}
