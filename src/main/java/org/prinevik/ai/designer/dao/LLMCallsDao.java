/*
 * Contract for stored LLM call records scoped by a user id and session id pair. It offers paged
 * find and count, variants that add that pair to a caller's condition, and get, save and delete of
 * one record for the pair.
 */
package org.prinevik.ai.designer.dao;

import java.util.Collection;

import org.prinevik.ai.designer.model.LLMCalls;

public interface LLMCallsDao {
    public Collection<LLMCalls> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Collection<LLMCalls> findById(String userId, String sessionId, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows);
    public Long count(String condition, Object[] params);
    public Long countById (String userId, String sessionId, String condition, Object[] params);
    public LLMCalls get(String userId, String sessionId);
    public void save(LLMCalls llmCalls);
    public void delete(String userId, String sessionId);
}
