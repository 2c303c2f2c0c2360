package org.prinevik.ai.agent.lib;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prompt processor for the Agent Variable node.
 *
 * Reads agent variables from
 * {@link AgentExecutionContext} and appends them
 * as a SYSTEM message to the LLM prompt. The LLM can then
 * read the current variable state and use it to decide how to proceed.
 *
 * Injection format:
 * 
 * Current agent variables:
 * - &lt;varname&gt;: &lt;value&gt;
 * 
 *
 * variablesConfig (grid):
 * 
 * - variableName (required) – name to match, e.g. "status"
 * - label (optional) – human-readable label shown in the prompt
 *   (defaults to variableName)
 * 
 *
 * If the grid is left empty, ALL agent variables in the current run
 * are injected automatically.
 */
public class AgentVariableAgentPrompt extends AgentPromptAbstract {

    @Override
    public String getName() {
        return "AgentVariableAgentPrompt";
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
        // Attempt to resolve agent variable names for a dynamic select box,
        // using the agent's JSON definition identified by the request parameters.
        try {
            HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
            if (request != null) {
                AppDefinition appDef = AppUtil.getCurrentAppDefinition();
                if (appDef != null) {
                    BuilderDefinitionDao dao = (BuilderDefinitionDao) AppUtil.getApplicationContext()
                            .getBean("builderDefinitionDao");
                    // Parameters are tried in this order. The first value that loads a builder
                    // definition decides the options, and an id that loads nothing falls through
                    // to the next parameter.
                    for (String param : new String[]{"builderDefinitionId", "agentId", "id", "value"}) {
                        String agentId = SecurityUtil.validateStringInput(request.getParameter(param));
                        if (agentId != null && !agentId.isEmpty()) {
                            BuilderDefinition bd = dao.loadById(agentId, appDef);
                            if (bd != null) {
                                return buildDynamicPropertyOptions(bd.getJson());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including malformed agent JSON, falls back to the static form rather
            // than breaking the property editor.
            LogUtil.warn(getClassName(), "Could not resolve agent variables for dynamic options, using static form: " + e.getMessage());
        }

        // Fallback: return the static form JSON
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    /**
     * Builds the full Properties array with a grid containing the agent's declared variables.
     * Constructed via {@link JSONArray}/{@link JSONObject} so the structure is validated as
     * real JSON and contains no raw control characters.
     */
    private String buildDynamicPropertyOptions(String agentJson) throws Exception {
        JSONObject definition = new JSONObject(agentJson);
        JSONObject props = definition.optJSONObject("properties");
        // A definition without "properties" yields no declared variables; only the blank option
        // remains.
        JSONArray declaredVars = props != null ? props.optJSONArray("variables") : new JSONArray();

        JSONArray varOptions = new JSONArray();
        // blank option so the select isn't forced to pick
        JSONObject blank = new JSONObject();
        blank.put("value", "");
        blank.put("label", "");
        varOptions.put(blank);
        if (declaredVars != null) {
            for (int i = 0; i < declaredVars.length(); i++) {
                JSONObject varObj = declaredVars.getJSONObject(i);
                // Declared variables without a name are skipped, and surrounding whitespace is
                // trimmed.
                String varName = varObj.optString("name", "").trim();
                if (!varName.isEmpty()) {
                    JSONObject opt = new JSONObject();
                    opt.put("value", varName);
                    opt.put("label", varName);
                    varOptions.put(opt);
                }
            }
        }

        JSONObject varNameCol = new JSONObject();
        varNameCol.put("key", "variableName");
        varNameCol.put("label", AppPluginUtil.getMessage("agentVariable.variableName", getClassName(), "agent/messages/agentPlugins"));
        varNameCol.put("type", "selectbox");
        varNameCol.put("options", varOptions);

        JSONObject labelCol = new JSONObject();
        labelCol.put("key", "label");
        labelCol.put("label", AppPluginUtil.getMessage("agentVariable.promptVariables.label", getClassName(), "agent/messages/agentPlugins"));

        JSONObject variablesProp = new JSONObject();
        variablesProp.put("name", "variables");
        variablesProp.put("label", AppPluginUtil.getMessage("agentVariable.promptVariables", getClassName(), "agent/messages/agentPlugins"));
        variablesProp.put("description", AppPluginUtil.getMessage("agentVariable.promptVariables.desc", getClassName(), "agent/messages/agentPlugins"));
        variablesProp.put("type", "grid");
        // The property name "variables" and the column keys "variableName"/"label" are what
        // generate() reads back.
        variablesProp.put("columns", new JSONArray().put(varNameCol).put(labelCol));

        JSONObject page = new JSONObject();
        page.put("title", AppPluginUtil.getMessage("agentVariable.promptConfig", getClassName(), "agent/messages/agentPlugins"));
        page.put("properties", new JSONArray().put(variablesProp));

        return new JSONArray().put(page).toString();
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-memory\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("agentVariable.promptTitle", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + label + "</dt></dl></div>";
    }

    @Override
    @Traceable()
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        // llm is not needed here — we only read Java-side context
        String runId = config.getRunId();

        // Collect variables to inject
        Map<String, String> toInject = new HashMap<>();

        // Each grid row arrives as a Map keyed by column key, so "variableName" and "label" must
        // stay in step with the columns built in buildDynamicPropertyOptions.
        Object[] variablesConfig = (Object[]) getProperty("variables");

        // Snapshot all agent variables available in this run from Java-side context
        Map<String, Object> allContext = AgentExecutionContext.getAll(runId);

        // An empty or unset grid switches to injecting every agent variable of the run.
        if (variablesConfig != null && variablesConfig.length > 0) {
            // Inject only the configured variables
            for (Object rowObj : variablesConfig) {
                Map<String, Object> row = (Map<String, Object>) rowObj;
                String varName = row.get("variableName").toString().trim();
                // Rows whose variable name is blank after trimming are ignored.
                if (varName.isEmpty()) {
                    continue;
                }
                // Agent variables are stored under a prefixed key, e.g. "status" is looked up as
                // "agentVar.status".
                String contextKey = "agentVar." + varName;
                Object value = allContext.get(contextKey);
                // The label defaults to the variable name when it is missing or blank.
                String label = row.containsKey("label") ? row.get("label").toString().trim() : varName;
                // A configured variable that is absent from the run is still listed with an empty
                // value. Rows that resolve to the same label overwrite each other, and the last
                // one wins.
                toInject.put(label.isEmpty() ? varName : label, value != null ? value.toString() : "");
            }
        } else {
            // Inject all agent variables
            for (Map.Entry<String, Object> entry : allContext.entrySet()) {
                // Only keys carrying the agent-variable prefix are injected; other context entries
                // are left out.
                if (entry.getKey().startsWith("agentVar.")) {
                    // Strips the prefix so the prompt shows the bare name, e.g. "agentVar.status"
                    // becomes "status".
                    String varName = entry.getKey().substring("agentVar.".length());
                    toInject.put(varName, entry.getValue() != null ? entry.getValue().toString() : "");
                }
            }
        }

        // When there is nothing to inject, no SYSTEM message is added at all.
        if (toInject.isEmpty()) {
            return;
        }

        // Build the injection text
        StringBuilder sb = new StringBuilder();
        sb.append("Current agent variables:\n");
        // HashMap iteration order is unspecified, so the order of lines in the prompt is not the
        // grid order and may vary.
        for (Map.Entry<String, String> entry : toInject.entrySet()) {
            sb.append("- ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }

        // Append as a SYSTEM message to the message list
        Message contextMessage = new Message(Message.Role.SYSTEM, sb.toString().trim());
        messages.add(contextMessage);
    }
}
