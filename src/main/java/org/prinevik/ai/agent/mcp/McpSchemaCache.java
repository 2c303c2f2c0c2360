package org.prinevik.ai.agent.mcp;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches MCP tool schemas.
 */
public class McpSchemaCache {

    // Map of tool name to tool specification
    private static final Map<String, ToolSpecification> toolCache = new HashMap<>();
    
    /**
     * Cache tool specifications
     */
    public static void cacheTools(List<ToolSpecification> tools) {
        for (ToolSpecification tool : tools) {
            // A later spec with the same name replaces the earlier one; nothing here ever removes
            // entries.
            toolCache.put(tool.getName(), tool);
        }
    }
    
    /**
     * Get tool specification by name
     */
    public static ToolSpecification getTool(String toolName) {
        // Null when the name was never cached.
        return toolCache.get(toolName);
    }
    
    /**
     * Get enum values for a specific parameter
     */
    public static List<String> getEnumValues(String toolName, String paramName) {
        ToolSpecification spec = getTool(toolName);
        if (spec == null) {
            // Unknown tools and parameters both give an empty list rather than null.
            return Collections.emptyList();
        }
        
        ToolSpecification.ParameterSpec param = spec.getParameters().get(paramName);
        if (param == null) {
            return Collections.emptyList();
        }
        
        return param.getEnumValues();
    }
}
