package org.prinevik.ai.agent.model;

import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.json.JSONObject;

public abstract class AgentToolAbstract extends ExtDefaultPlugin implements AgentTool {

    /**
     * HTML template displayed in the AgentBuilder UI for this plugin.
     */
    public abstract String getInfoTemplate();

    /** Converts the info template into the JSON structure the AgentBuilder expects. */
    @Override
    public String getBuilderJavaScriptTemplate() {
        return "{\"html\" : \"" + StringUtil.escapeString(getInfoTemplate(), "javascript") + "\"}";
    }

    /**
     * Traced execution. Wraps execute() in AgentTrace.trace() so the call is recorded as a "Tool" trace node, with the
     * function name and arguments as its request.
     *
     * @return the tool result string or a tool result wrapper JSON object
     * @throws AgentException if the tool execution fails
     */
    @Override
    public final String executeWithTrace(AgentLLM llm, LLMConfig config,
            ToolExecution functionCall) throws AgentException {
        // A null call is still traced, with a null request.
        Object request = null;
        if (functionCall != null) {
            request = new JSONObject()
                    .put("function", functionCall.getName())
                    .put("arguments", functionCall.getArguments());
        }
        Object req = request;
        // Final so every tool call produces a "Tool" trace node carrying its function name and
        // arguments.
        return AgentTrace.trace("Tool", this, config, req,
                () -> this.execute(llm, config, functionCall));
    }
}
