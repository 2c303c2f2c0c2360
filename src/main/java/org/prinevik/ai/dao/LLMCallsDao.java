/*
 * Persistence contract for LLMCalls records tied to a user id and a session id. It offers paged
 * find and count, each with an optional extra condition, plus get, save and delete of the entry
 * for one user and session.
 */
package org.prinevik.ai.dao;

import java.util.Collection;

import org.prinevik.ai.designer.model.LLMCalls;

public interface LLMCallsDao {

    public Collection<LLMCalls> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Collection<LLMCalls> findById(String userId, String sessionId, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Long count(String condition, Object[] params);
    public Long countById(String userId, String sessionId, String condition, Object[] params);
    public LLMCalls get(String userId, String sessionId);
    public void save(LLMCalls llmCalls);
    public void delete(String userId, String sessionId);
    
}
