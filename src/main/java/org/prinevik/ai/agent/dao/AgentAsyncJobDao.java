/*
 * Declares storage for async agent jobs: saving one, claiming one by id, setting its status with
 * an error message, and listing jobs by status.
 */
package org.prinevik.ai.agent.dao;

import java.util.List;

import org.prinevik.ai.agent.model.AgentAsyncJob;

public interface AgentAsyncJobDao {
    void save(AgentAsyncJob job);
    boolean claim(String id);
    void updateStatus(String id, String status, String errorMessage);
    List<AgentAsyncJob> findByStatus(String status);
}
