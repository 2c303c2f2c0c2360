/*
 * Persistence contract for ProposedWorkflow records tied to a user id and a session id. It covers
 * paged searching and counting, optionally narrowed by a caller condition, and get, save and
 * delete of the entry for one user and session.
 */
package org.prinevik.ai.dao;

import java.util.Collection;

import org.prinevik.ai.model.ProposedWorkflow;

public interface ProposedWorkflowDao {

    public Collection<ProposedWorkflow> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Collection<ProposedWorkflow> findById(String userId, String sessionId, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Long count(String condition, Object[] params);
    public Long countById(String userId, String sessionId, String condition, Object[] params);
    public ProposedWorkflow get(String userId, String sessionId);
    public void save(ProposedWorkflow proposedWorkflow);
    public void delete(String userId, String sessionId);
    
}
