/*
 * Works as a named container in the agent's tool list. It offers the model one trigger function
 * and, when that function is called, returns a marker object instead of doing any work. The
 * trigger's name and description come from the functionName and description properties. The
 * contained functions are not worked out here: they must be passed in through
 * registerSubFunctions, and getSubFunctions returns whatever was last registered.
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
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.json.JSONObject;

/**
 * Group Agent Tool - a grouping container for sub-tools
 * 
 * When an LLM selects the group function, it returns a signal asking for
 * the subfunctions defined in this group.
 */
public class GroupAgentTool extends AgentToolAbstract {

    /**
     * Stays null until registerSubFunctions is called, and getSubFunctions returns that null
     * unchanged.
     */
    private Functions registeredSubFunctions;

    @Override
    public String getName() {
        return "GroupAgentTool";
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
        return AppPluginUtil.getMessage(getName() + ".label", this.getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", this.getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-layer-group\"></i>";
    }

    @Override
    public String getBuilderJavaScriptTemplate() {
        // The values refer to client-side AgentGroupToolSection functions and are not quoted
        // strings, so the text is not strict JSON.
        return "{\"clientRender\": AgentGroupToolSection.renderGroupTool,"
                + "\"afterRender\": AgentGroupToolSection.afterRenderGroupTool,"
                + "\"customPasteData\": AgentGroupToolSection.pasteGroupTool,"
                + "\"childsContainerAttr\": \"tool\","
                + "\"supportStyle\": false}";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/GroupAgentTool.json", null, true, "agent/messages/agentPlugins");
    }

    @Override
    public String getInfoTemplate() {
        // An unset functionName shows as an empty label rather than as null.
        String functionName = getProperty("functionName") != null ? (String)getProperty("functionName") : "";
        return "<div class=\"agent-tool-group-info\">"
                + "<span class=\"glyphicon glyphicon-folder-open\"></span>&nbsp;"
                + "<strong>" + functionName + "</strong></div>";
    }

    @Override
    public Functions getFunctions() {
        String functionName = getPropertyString("functionName");
        String description = getPropertyString("description");

        // Without a functionName the group offers no functions at all, so the model cannot select
        // it. With a name but no description, a fixed generic description is used.
        if (functionName != null && !functionName.isEmpty()) {
            Functions functions = new Functions();
            Function trigger = new Function(functionName,
                    description != null && !description.isEmpty() ? description :
                    "Select this group to access its sub-tools.");
            functions.add(trigger);
            return functions;
        }
        return new Functions();
    }

    /**
     * groupName is ignored; the same registered set is returned for every name.
     */
    @Override
    public Functions getSubFunctions(String groupName) {
        // Returns the pre-registered children
        return registeredSubFunctions;
    }

    /**
     * Registers the sub-functions returned by getSubFunctions.
     */
    public void registerSubFunctions(Functions subFunctions) {
        // Replaces any earlier registration and keeps the reference as given.
        this.registeredSubFunctions = subFunctions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution toolExecution) throws AgentException {
        // This is called when the LLM selects this group.
        // Return a special __subfunctions__ signal naming the group.
        String functionName = getPropertyString("functionName");
        // The result is a marker, not output: __subfunctions__ is true and groupName repeats the
        // configured name. If functionName is null, org.json's put drops the key, leaving
        // {"__subfunctions__":true}.
        JSONObject signal = new JSONObject();
        signal.put("__subfunctions__", true);
        signal.put("groupName", functionName);
        return signal.toString();
    }
}
