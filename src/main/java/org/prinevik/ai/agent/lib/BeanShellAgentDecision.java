/*
 * Lets the agent's routing decision come from a user-configured script: decide binds the plugin,
 * model, config, response and a DecisionResult helper into the script's variables, runs the script
 * from the "script" property, and turns the value it returns into a DecisionResult. A script that
 * returns anything else, or nothing, lets execution continue. The remaining methods provide the
 * plugin's name, version, label, icon and property form from shared message and resource files.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentDecisionAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.DecisionResult;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

public class BeanShellAgentDecision extends AgentDecisionAbstract {

    /**
     * Wraps each static DecisionResult factory in an instance method, so a script given an
     * instance of this class can build abort, continue, go-to-task, go-to-label and go-to-index
     * results.
     */
    public static class DecisionResultHelper {
        public DecisionResult abort()                    { return DecisionResult.abort(); }
        public DecisionResult continueExecution()        { return DecisionResult.continueExecution(); }
        public DecisionResult goTo(String targetTaskId)  { return DecisionResult.goTo(targetTaskId); }
        public DecisionResult goToLabel(String label)    { return DecisionResult.goToLabel(label); }
        public DecisionResult goToIndex(int index)       { return DecisionResult.goToIndex(index); }
    }

    @Override
    public String getName() {
        return "BeanShellAgentDecision";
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
        // Property options come from the plugin resource
        // "/agent/properties/BeanShellAgentDecision.json", which follows from getName(); renaming
        // the plugin needs a matching resource file.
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
        // ${properties.purpose} stays in the returned string as literal text; this method
        // substitutes nothing.
        return "<div><dl><dt>" + label + "</dt><dd>${properties.purpose}</dd></dl></div>";
    }

    @Override
    public DecisionResult decide(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("plugin", this);
        properties.put("llm", llm);
        properties.put("llmConfig", config);
        properties.put("response", response);
        // The helper is bound under the variable name DecisionResult, so script code written as
        // DecisionResult.goTo("task1") calls the helper's method and gets a real DecisionResult
        // back.
        properties.put("DecisionResult", new DecisionResultHelper());

        try {
            Object result = AppPluginUtil.executeScript(getPropertyString("script"), properties, true);
            if (result instanceof DecisionResult) {
                return (DecisionResult) result;
            }
            // A null or non-DecisionResult return value, such as a string or a boolean, counts as
            // continue rather than as an error.
            return DecisionResult.continueExecution();
        } catch (Exception ex) {
            // Script failures become AgentException carrying only the localized message; the
            // underlying exception is not kept as the cause.
            throw new AgentException(ex.getLocalizedMessage());
        }
    }
}
