/*
 * Contract for stored proposed workflows keyed by user id and session id. It offers paged find and
 * count, variants that add the pair to a caller condition, fetching the latest record by the pair
 * or by session id alone, and save and delete.
 */
package org.prinevik.ai.designer.dao;

import java.util.Collection;

import org.prinevik.ai.designer.model.ProposedWorkflow;

public interface ProposedWorkflowDao {
    public Collection<ProposedWorkflow> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Collection<ProposedWorkflow> findById(String userId, String sessionId, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Long count(String condition, Object[] params);
    public Long countById (String userId, String sessionId, String condition, Object[] params);
    public ProposedWorkflow get(String userId, String sessionId);
    public ProposedWorkflow getBySessionId(String sessionId);
    public void save(ProposedWorkflow proposedWorkflow);
    public void delete(String userId, String sessionId);
}
