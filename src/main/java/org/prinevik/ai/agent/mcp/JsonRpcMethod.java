/*
 * Maps each constant to its JSON-RPC method name string, read through getMethod.
 */
package org.prinevik.ai.agent.mcp;

public enum JsonRpcMethod {
    TOOLS_INIT("initialize"),
    TOOLS_LIST("tools/list"),
    TOOLS_CALL("tools/call");

    private final String method;

    JsonRpcMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
