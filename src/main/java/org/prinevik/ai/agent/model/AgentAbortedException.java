/*
 * Unchecked abort signal carrying only a message, so no throws clause is needed.
 */
package org.prinevik.ai.agent.model;

public class AgentAbortedException extends RuntimeException {

    public AgentAbortedException(String message) {
        super(message);
    }
}
