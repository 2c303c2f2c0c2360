package org.prinevik.ai.agent.dao;

/**
 * DAO for persisting and checking agent abort requests.
 */
public interface AgentAbortRequestDao {
    /**
     * Stores a stop request for the run id. It has no effect until something polls isRequested.
     */
    void request(String runId);
    boolean isRequested(String runId);
    void clear(String runId);
}
