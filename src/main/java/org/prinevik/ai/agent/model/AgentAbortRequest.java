package org.prinevik.ai.agent.model;

import org.prinevik.commons.util.UuidGenerator;

/**
 * A stop request for an agent run. A run may hold several requests, so each row has its own id.
 */
public class AgentAbortRequest {
    private String id;
    private String runId;

    public AgentAbortRequest() {
        this.id = UuidGenerator.getInstance().getUuid();
    }

    public AgentAbortRequest(String runId) {
        this();
        this.runId = runId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }
}
