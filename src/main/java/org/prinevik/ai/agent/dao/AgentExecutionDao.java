/*
 * Declares persistence for agent execution records: saving one, looking one up by run id, listing
 * a sorted, paged and filtered set of runs, counting runs under the same filter parameters, and
 * listing distinct app ids.
 */
package org.prinevik.ai.agent.dao;

import java.util.List;

import org.prinevik.ai.agent.model.AgentExecution;

public interface AgentExecutionDao {
    void save(AgentExecution execution);

    AgentExecution findByRunId(String runId);

    List<AgentExecution> findAllRuns(String fieldName, Boolean descending, Integer start, Integer rows,
            String appId, String agentName, String runId, String username,
            String fullName, String status, String agentType,
            String dateFrom, String dateTo);

    Long countRuns(String appId, String agentName, String runId, String username,
            String fullName, String status, String agentType,
            String dateFrom, String dateTo);

    List<String> findDistinctAppIds();
}
