/*
 * Reads and writes AiChatMessage rows through the inherited find, count, saveOrUpdate and delete
 * helpers. The session lookup and the count build their conditions the same way: a session id
 * match plus one placeholder per extra value, with the values bound in that order. Rows are either
 * removed by deleteById or kept and stamped with dateDeleted by softDeleteById, and both first
 * load the row through get.
 */
package org.prinevik.ai.assistant.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.prinevik.ai.assistant.model.AiChatMessage;
import org.prinevik.commons.spring.model.AbstractSpringDao;

class AiChatMessageDaoImpl  extends AbstractSpringDao implements AiChatMessageDao {

    /**
     * Entity name passed to every inherited find, count, save and delete call.
     */
    private static final String ENTITY_NAME = "AiChatMessage";

    @Override
    public List<AiChatMessage> find(final String condition, final Object[] params, final String sort,
                                    final Boolean desc, final Integer start, final Integer rows) {
        return (List<AiChatMessage>) find(ENTITY_NAME, condition, params, sort, desc, start, rows);
    }

    @Override
    public List<AiChatMessage> findBySessionId(String chatSessionId, Object[] params, String sort, 
                                               Boolean desc, Integer start, Integer rows) {
        // Adds one 'param = ?' clause per extra value, joined by 'and', so two extra values give
        // 'where chatSessionId = ? and param = ? and param = ?'.
        String cond = (params == null || params.length == 0)
                ? " where chatSessionId = ?"
                : "where chatSessionId = ? and " +
                Arrays.stream(params).map(p -> "param = ?")
                        .reduce((a, b) -> a + " and " + b)
                        .orElse("");

        // Bind order matches the placeholders: the session id first, then the extra values in
        // array order.
        List<Object> paramList = new ArrayList<>();
        paramList.add(chatSessionId);
        if (params != null) {
            paramList.addAll(Arrays.asList(params));
        }

        return (List<AiChatMessage>) find(ENTITY_NAME, 
                                          cond, 
                                          paramList.toArray(), 
                                          sort, desc, start, rows);
    }

    @Override
    public List<AiChatMessage> findBySessionId(String chatSessionId) {
        // Oldest first by dateCreated, with no offset and no row limit.
        return findBySessionId(chatSessionId, null, "dateCreated", false, null, null);
    }

    @Override
    public AiChatMessage get(String id) {
        // Fetches at most one row, and an unknown id yields null.
        List<AiChatMessage> list = (List<AiChatMessage>) find(
            ENTITY_NAME, 
            "WHERE id = ?",
            new Object[]{id},
            null, true, 0, 1
        );
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Long countBySessionId(String chatSessionId, Object[] params) {
        // Builds clauses the same way as the session lookup, using uppercase keywords; with no
        // extra values it matches the session id alone.
        String cond = (params == null || params.length == 0)
                ? " WHERE chatSessionId = ? "
                : " WHERE chatSessionId = ? AND " +
                Arrays.stream(params)
                        .map(p -> "param = ?")
                        .reduce((a, b) -> a + " AND " + b)
                        .orElse("");

        List<Object> paramList = new ArrayList<>();
        paramList.add(chatSessionId);
        if (params != null) {
            paramList.addAll(Arrays.asList(params));
        }

        return count(ENTITY_NAME, cond, paramList.toArray());
    }
    
    @Override
    public void add(AiChatMessage message) {
        saveOrUpdate(ENTITY_NAME, message);
    }

    @Override
    public void deleteById(String id) {
        AiChatMessage message = get(id);
        delete(ENTITY_NAME, message);
    }

    /**
     * Marks the row with dateDeleted and saves it rather than removing it; an unknown id does
     * nothing.
     */
    public void softDeleteById(String id) {
        AiChatMessage message = get(id);
        if (message != null) {
            message.setDateDeleted(new Date());
            saveOrUpdate(ENTITY_NAME, message);
        }
    }
}
