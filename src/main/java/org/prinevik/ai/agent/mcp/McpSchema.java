/*
 * Caches tool specifications by tool name, for lookup of one tool or of a parameter's enum values.
 */
package org.prinevik.ai.agent.mcp;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class McpSchema {

    private final Map<String, ToolSpecification> tools = new HashMap<>();

    /**
     * Adds to the existing entries without clearing them; a later spec with the same name replaces
     * the earlier one.
     */
    public void setTools(List<ToolSpecification> tools) {
        for (ToolSpecification tool : tools) {
            this.tools.put(tool.getName(), tool);
        }
    }

    public ToolSpecification getTool(String toolName) {
        return tools.get(toolName);
    }

    /**
     * Returns an empty list when the tool or parameter is unknown, otherwise whatever the
     * parameter spec returns.
     */
    public List<String> getEnumValues(String toolName, String paramName) {
        ToolSpecification spec = getTool(toolName);
        if (spec == null) return Collections.emptyList();

        ToolSpecification.ParameterSpec param = spec.getParameters().get(paramName);
        if (param == null) return Collections.emptyList();

        return param.getEnumValues();
    }

    public void clear() {
        tools.clear();
    }
}
