package org.prinevik.ai.agent.model;

/**
 * Runtime exception thrown when an AgentGuard triggers a redirect action,
 * carrying the ID of the task to redirect execution to.
 */
public class AgentGuardRedirectException extends RuntimeException {

    private final String targetTaskId;

    /**
     * The reason becomes the exception message. The target task ID is stored as given, including
     * null.
     */
    public AgentGuardRedirectException(String targetTaskId, String reason) {
        super(reason);
        this.targetTaskId = targetTaskId;
    }

    public String getTargetTaskId() {
        return targetTaskId;
    }
}
