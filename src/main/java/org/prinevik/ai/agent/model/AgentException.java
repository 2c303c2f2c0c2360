package org.prinevik.ai.agent.model;

/**
 * Unchecked, so callers need not declare it; callService wraps every failure in one, keeping only
 * the message.
 */
public class AgentException extends RuntimeException {
    /** The failed attempt's Response (request payload and raw body), when there is one. */
    private Response response;

    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Response response) {
        super(message);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
