/*
 * Contract for a client that initializes, lists tools and executes them by name. It is
 * AutoCloseable, so it fits try-with-resources.
 */
package org.prinevik.ai.agent.mcp;

import java.util.List;
import java.util.Map;

public interface McpClient extends AutoCloseable {


    List<ToolSpecification> listTools() throws McpException;

    String executeTool(String methodName, Map<String, Object> arguments) throws McpException;

    void initialize() throws McpException;

    @Override
    void close() throws McpException;
}
