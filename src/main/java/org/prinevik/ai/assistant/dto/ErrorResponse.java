/*
 * Holds an HTTP-style status code and a message, both set once in the constructor and read back
 * through the two getters.
 */
package org.prinevik.ai.assistant.dto;

/**
 * An error written to the client as {"status":code,"message":text}.
 */
public class ErrorResponse {
    private final int status;
    private final String message;

    public ErrorResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
