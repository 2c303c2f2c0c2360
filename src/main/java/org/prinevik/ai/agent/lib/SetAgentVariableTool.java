/*
 * Exposes one function, set_agent_variable, which stores a string under the key agentVar.<name> in
 * AgentExecutionContext, scoped to the run id taken from the LLMConfig, and returns a small JSON
 * confirmation. getFunctions builds the function description from a localized base text plus the
 * variable names declared in the agentProperties property, so the model sees which names are
 * configured. execute accepts any non-empty name and does not compare it with that list.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool that stores a value in a named agent variable for the current run.
 * Returns a confirmation JSON object. Stored under key {@code agentVar.<name>} in
 * {@link org.prinevik.ai.agent.utils.AgentExecutionContext}.
 */
public class SetAgentVariableTool extends AgentToolAbstract {

    @Override
    public String getName() {
        return "SetAgentVariableTool";
    }

    @Override
    public String getVersion() {
        // The version text is looked up under AgentBuilder's class name rather than this tool's.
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
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-pen-to-square\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>" + getLabel() + "</dt></dl></div>";
    }

    @Override
    public Functions getFunctions() {
        // Build a dynamic description that lists the configured agent variable names so
        // the LLM knows which variables exist. The declared variables are read from the
        // "variables" array of the agentProperties config property.
        String baseDesc = AppPluginUtil.getMessage("setAgentVariable.function.desc", getClassName(), "agent/messages/agentPlugins");
        StringBuilder desc = new StringBuilder(baseDesc);
        // Any failure while reading agentProperties only logs a warning, and the function is still
        // built. If an entry that is not an object throws midway, the names written before it stay
        // in the description, but the closing period does not.
        try {
            Object agentPropsRaw = getProperty("agentProperties");
            if (agentPropsRaw != null) {
                // The property is turned into a string and parsed again, so it may be either a
                // JSON string or an object whose toString yields JSON.
                JSONObject agentProps = new JSONObject(agentPropsRaw.toString());
                JSONArray vars = agentProps.optJSONArray("variables");
                // A missing or empty variables array leaves the base description unchanged.
                if (vars != null && vars.length() > 0) {
                    desc.append(" Available variable names: ");
                    // namesStart marks where the names begin, so a comma goes only between names.
                    // For entries "a", blank and "b", the text becomes "a, b.".
                    int namesStart = desc.length();
                    for (int i = 0; i < vars.length(); i++) {
                        JSONObject v = vars.getJSONObject(i);
                        String varName = v.optString("name", "").trim();
                        if (!varName.isEmpty()) {
                            if (desc.length() > namesStart) desc.append(", ");
                            desc.append(varName);
                        }
                    }
                    desc.append(".");
                }
            }
        } catch (Exception ex) {
            LogUtil.warn(getClassName(), "Could not read agentProperties for function description: " + ex.getMessage());
        }

        Function func = new Function("set_agent_variable", desc.toString());
        func.addParameter("name", Function.ParameterType.STRING, AppPluginUtil.getMessage("setAgentVariable.param.name.desc", getClassName(), "agent/messages/agentPlugins"), true);
        func.addParameter("value", Function.ParameterType.STRING, AppPluginUtil.getMessage("setAgentVariable.param.value.desc", getClassName(), "agent/messages/agentPlugins"), true);
        Functions functions = new Functions();
        functions.add(func);
        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // The name is trimmed but the value is not. An empty value is stored as an empty string,
        // not rejected.
        String name = call.getArguments().optString("name", "").trim();
        String value = call.getArguments().optString("value", "");
        if (name.isEmpty()) {
            // A missing name is reported to the model as a JSON error string instead of throwing
            // AgentException.
            return "{\"result\": \"error\", \"message\": \"Variable name is required\"}";
        }
        // The agentVar. prefix is added here, so code that reads the variable must use the
        // prefixed key and the same run id.
        AgentExecutionContext.put(config.getRunId(), "agentVar." + name, value);
        // Only the name is logged; the stored value never reaches the log.
        LogUtil.debug(this.getClassName(), "Set agent variable '" + name + "'");
        // JSONObject.quote escapes the name, so quotes or backslashes in it keep the reply valid
        // JSON; the value is not echoed back.
        return "{\"result\": \"ok\", \"variable\": " + JSONObject.quote(name) + "}";
    }
}
