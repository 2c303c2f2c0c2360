/*
 * Declares the storage operations for chat messages: a generic query by condition, session-scoped
 * queries with sorting and paging, lookup by id, insert, delete and a per-session count.
 */
package org.prinevik.ai.assistant.dao;

import java.util.List;

import org.prinevik.ai.assistant.model.AiChatMessage;

public interface AiChatMessageDao {

    public List<AiChatMessage> find(String condition, Object[] params, String order, Boolean desc,
                                    Integer start, Integer rows);

    public List<AiChatMessage> findBySessionId(String chatSessionId, Object[] params, String order, Boolean desc,
                                               Integer start, Integer rows);

    /**
     * Gives a session's messages in ascending dateCreated order, since desc is false, and passes
     * null for the extra params, start and rows.
     */
    default List<AiChatMessage> findBySessionId(String chatSessionId) {
        return findBySessionId(chatSessionId, null, "dateCreated", false, null, null);
    }

    public AiChatMessage get(String id);

    public void add(AiChatMessage chatMessage);

    public void deleteById(String id);

    /**
     * Takes the same chatSessionId and params as findBySessionId, so the count can be matched to a
     * paged query.
     */
    public Long countBySessionId(String chatSessionId, Object[] params);

}
