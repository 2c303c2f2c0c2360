/*
 * Checked MCP failure that can carry an HTTP status code. The constructors without a code store
 * -1, so -1 means no status was supplied.
 */
package org.prinevik.ai.agent.mcp;

public class McpException extends Exception {

    private final int httpStatusCode;

    public McpException(String message) {
        super(message);
        this.httpStatusCode = -1;
    }

    public McpException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public McpException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = -1;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
