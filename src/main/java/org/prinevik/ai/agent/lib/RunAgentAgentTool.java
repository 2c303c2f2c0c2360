/*
 * Presents another stored agent as a function the LLM can call, and runs that agent when the call
 * arrives. getFunctions and getRenderHtml both read the target agent's "properties" object through
 * getAgentProperties, which loads the builder definition for the current app. execute turns the
 * call arguments into input properties and may attach a filtered slice of the parent conversation.
 * It then runs the agent with AgentBuilder.runAgent under the parent's run id and formats the
 * reply according to traceLevel: plain content, a text summary with tool names, or JSON carrying
 * the full message trace.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentBuilderElementAjaxRendering;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentTaskMetadata;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool that runs another agent as a sub-agent.
 */
public class RunAgentAgentTool extends AgentToolAbstract implements AgentBuilderElementAjaxRendering {

    @Override
    public String getName() {
        return "RunAgentAgentTool";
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
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins" );
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-user-secret\"></i>";
    }

    @Override
    public Functions getFunctions() {
        String agentId = getPropertyString("agentId");
        JSONObject props = getAgentProperties(agentId);

        Functions functions = new Functions();
        // When the agent definition cannot be loaded, no function is offered at all.
        if (props == null) {
            return functions;
        }
        // The function name comes from this tool's own functionName property, while its
        // description and parameters come from the target agent. getString and getJSONArray throw
        // JSONException if "description" or "inputs" is missing.
        Function func = new Function(getPropertyString("functionName"), props.getString("description"));
        JSONArray inputsArray = props.getJSONArray("inputs");

        // Each agent input becomes one parameter with just a name and a description.
        for (int i=0; i<inputsArray.length(); i++) {
            JSONObject inputObj = inputsArray.getJSONObject(i);
            func.addParameter(inputObj.getString("name"), inputObj.getString("description"));
        }

        functions.add(func);
        return functions;
    }

    @Override
    public String getInfoTemplate() {
        return "<div></div>";
    }
    
    @Override
    public String getRenderHtml() {
        // get properties
        String agentId = getPropertyString("agentId");
        JSONObject props = getAgentProperties(agentId);

        // Shows the configured function name with the agent's description, or a message asking the
        // user to choose an agent when none can be loaded.
        if (props != null) {
            String namelabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
            String desclabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");
            String desc = props.getString("description");

            String html = "<div><dl><dt>" + namelabel + "</dt><dd>" + getPropertyString("functionName") + "</dd><dt>" + desclabel +"</dt><dd>" + desc + "</dd></dl></div>";
            return html;
        } else {
            String error = AppPluginUtil.getMessage("runAgent.pleaseChoose", getClassName(), "agent/messages/agentPlugins");
            return "<div><div class=\"text-error\">" + error + "</div></div>";
        }
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // get workflow assignment
        WorkflowAssignment wfAssignment = (WorkflowAssignment) getProperty("workflowAssignment");

        try {
            // get agent ID
            String agentId = getPropertyString("agentId");
            // The arguments the LLM supplied for the call become the sub-agent's input properties.
            Map properties = PropertyUtil.getProperties(call.getArguments());

            String contextPropagation = getPropertyString("contextPropagation");
            // Non-positive or unparsable values fall back to 10, so the limit handed to
            // filterAndLimitMessages here is always positive.
            int maxContextMessages = parseMaxContext(getPropertyString("maxContextMessages"));
            String traceLevel = getPropertyString("traceLevel");

            Map<String, Object> extraConfig = new HashMap<>();
            // Parent messages are passed on only when contextPropagation is "history"; any other
            // value runs the sub-agent without them.
            if ("history".equals(contextPropagation)) {
                AgentTaskMetadata metadata = call.getMetadata();
                Messages parentMessages = (metadata != null) ? metadata.getMessages() : null;
                if (parentMessages != null && parentMessages.length() > 0) {
                    Messages filtered = filterAndLimitMessages(parentMessages, maxContextMessages);
                    if (filtered.length() > 0) {
                        // The filtered messages go in as serialized text, and the key is set only
                        // when at least one message survives filtering.
                        extraConfig.put(AgentExecutionConstants.ConfigKey.PARENT_MESSAGES.val(), filtered.toString());
                    }
                }
            }

            // Passing config.getRunId() runs the sub-agent under the parent's run id.
            Response r = AgentBuilder.runAgent(agentId, properties, wfAssignment, config.getRunId(), extraConfig);

            if (r == null) {
                return "";
            }
            // Any traceLevel other than "summary" or "full", including an empty one, returns just
            // the answer text.
            if ("summary".equals(traceLevel)) {
                return buildSummaryTrace(r);
            }
            if ("full".equals(traceLevel)) {
                return buildFullTrace(r);
            }
            return r.getContent() != null ? r.getContent() : "";

        } catch (Exception e) {
            // Every failure, including one from the sub-agent run, is logged and rethrown as an
            // AgentException that carries only the original message.
            LogUtil.error(getClassName(), e, "");
            throw new AgentException(e.getLocalizedMessage());
        }
    }

    /**
     * Filters parent messages to user messages and the plain text of assistant messages, and limits
     * to the last {@code max} entries. System/tool messages and tool results are excluded; assistant
     * messages without text are dropped. When {@code max <= 0}, no limit is applied.
     */
    Messages filterAndLimitMessages(Messages messages, int max) {
        // User messages are kept as the same objects, while assistant messages are rebuilt as
        // plain text, so their tool calls and non-text blocks are not carried over.
        List<Message> usable = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            Message m = messages.get(i);
            String role = m.optString("role", "");
            if ("system".equalsIgnoreCase(role) || "tool".equalsIgnoreCase(role)) continue;
            // Any message carrying tool_call_id is dropped whatever its role, which removes tool
            // results filed under other roles.
            if (m.has("tool_call_id")) continue;
            if ("assistant".equalsIgnoreCase(role)) {
                String text = extractPlainText(m);
                if (!text.isEmpty()) {
                    usable.add(new Message(Message.Role.ASSISTANT, text));
                }
            } else {
                usable.add(m);
            }
        }
        // Keeps the newest entries: with 15 usable messages and max 10, start is 5 and messages 5
        // to 14 are copied.
        int start = (max > 0 && usable.size() > max) ? (usable.size() - max) : 0;
        Messages result = new Messages();
        for (int i = start; i < usable.size(); i++) {
            result.add(usable.get(i));
        }
        return result;
    }

    private String extractPlainText(Message m) {
        // Array content is reduced to its "text" blocks, each trimmed and joined with newlines;
        // blocks of other types such as tool_use contribute nothing.
        JSONArray blocks = m.optJSONArray("content");
        if (blocks != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null) continue;
                if ("text".equals(block.optString("type", ""))) {
                    String text = block.optString("text", "").trim();
                    if (!text.isEmpty()) {
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(text);
                    }
                }
            }
            return sb.toString();
        }
        String content = m.optString("content", "").trim();
        // String content equal to "null" in any case counts as no text, so filterAndLimitMessages
        // drops that assistant message.
        return "null".equalsIgnoreCase(content) ? "" : content;
    }

    private String buildSummaryTrace(Response r) {
        // Produces, for example, "[Sub-Agent Result]\nAnswer: 42\nTools used: search, calc"; the
        // tools line is left out when no tool names are found.
        StringBuilder sb = new StringBuilder("[Sub-Agent Result]\n");
        sb.append("Answer: ").append(r.getContent() != null ? r.getContent() : "").append("\n");
        Messages trace = r.getExecutionMessages();
        if (trace != null) {
            List<String> toolNames = new ArrayList<>();
            for (int i = 0; i < trace.length(); i++) {
                Message m = trace.get(i);
                // Tool names are taken only from assistant messages, both from tool_calls entries
                // under "function" and from content blocks of type "tool_use".
                if ("assistant".equalsIgnoreCase(m.optString("role", ""))) {
                    // tool_calls array on message
                    JSONArray toolCalls = m.optJSONArray("tool_calls");
                    if (toolCalls != null) {
                        for (int j = 0; j < toolCalls.length(); j++) {
                            JSONObject fn = toolCalls.optJSONObject(j) != null
                                ? toolCalls.optJSONObject(j).optJSONObject("function") : null;
                            if (fn != null) collectName(fn.optString("name", ""), toolNames);
                        }
                    }
                    // tool_use blocks inside content array
                    JSONArray contentBlocks = m.optJSONArray("content");
                    if (contentBlocks != null) {
                        for (int j = 0; j < contentBlocks.length(); j++) {
                            JSONObject block = contentBlocks.optJSONObject(j);
                            if (block != null && "tool_use".equals(block.optString("type", ""))) {
                                collectName(block.optString("name", ""), toolNames);
                            }
                        }
                    }
                }
            }
            if (!toolNames.isEmpty()) {
                sb.append("Tools used: ").append(String.join(", ", toolNames));
            }
        }
        return sb.toString();
    }

    private void collectName(String name, List<String> toolNames) {
        // Empty names are ignored, and a name already in the list is not added again, so names
        // keep the order in which they first appeared.
        if (!name.isEmpty() && !toolNames.contains(name)) {
            toolNames.add(name);
        }
    }

    private String buildFullTrace(Response r) {
        // The result has the form {"answer": ..., "trace": [...]}; the trace is rebuilt by parsing
        // the messages' serialized text and is an empty array when the response has none.
        JSONObject result = new JSONObject();
        result.put("answer", r.getContent() != null ? r.getContent() : "");
        Messages trace = r.getExecutionMessages();
        result.put("trace", trace != null ? new JSONArray(trace.toString()) : new JSONArray());
        return result.toString();
    }

    private int parseMaxContext(String val) {
        // A blank value, a non-number, zero or a negative number all give 10; "25" gives 25.
        if (val == null || val.trim().isEmpty()) return 10;
        try {
            int parsed = Integer.parseInt(val.trim());
            return parsed > 0 ? parsed : 10;
        } catch (NumberFormatException e) {
            return 10;
        }
    }
    
    protected JSONObject getAgentProperties(String agentId){
        // get current app
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();

        // get definition from ID
        BuilderDefinitionDao builderDefinitionDao = (BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao");
        BuilderDefinition builderDefinition = builderDefinitionDao.loadById(agentId, appDef);
        if (builderDefinition != null) {
            JSONObject definition = new JSONObject(builderDefinition.getJson());
            if (definition.has("properties")) {
                return definition.getJSONObject("properties");
            }
        }
        return null;
    }
}
