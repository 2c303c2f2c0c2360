package org.prinevik.ai.agent.model;

/**
 * Unchecked, so callers need not declare it; callService wraps every failure in one, keeping only
 * the message.
 */
public class AgentException extends RuntimeException {
    public AgentException(String message) {
        super(message);
    }
}
