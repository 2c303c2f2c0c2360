/*
 * Builds the JSON-RPC 2.0 request envelope as a Jackson tree from an id, a method and optional
 * params, and leaves serializing it to the caller.
 */
package org.prinevik.ai.agent.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON-RPC 2.0 request: {"jsonrpc":"2.0","id":…,"method":…,"params":…}.
 */
public class JRPCRequestDto {
    private final String id;
    private final JsonRpcMethod method;
    private final ObjectNode params;

    /**
     * A null params leaves "params" out of the request.
     */
    public JRPCRequestDto(String id, JsonRpcMethod method, ObjectNode params) {
        this.id = id;
        this.method = method;
        this.params = params;
    }

    public ObjectNode toJson(ObjectMapper objectMapper) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("jsonrpc", "2.0");
        // The id is always written as a JSON string, never as a number.
        node.put("id", id);
        // The wire name comes from getMethod(), not from the enum constant's name.
        node.put("method", method.getMethod());
        if (params != null) {
            node.set("params", params);
        }
        return node;
    }
}
