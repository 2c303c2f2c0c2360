/*
 * Declares the storage for chat sessions scoped to an AppDefinition, extending the
 * versioned-object DAO and narrowing its loadById, add and update to AiChatSession. It adds a
 * lookup by user and session id together, a per-user listing, a filtered, sorted and paged list
 * with a matching count, and delete.
 */
package org.prinevik.ai.assistant.dao;

import java.util.Collection;

import org.prinevik.ai.assistant.model.AiChatSession;
import org.prinevik.apps.app.dao.AppVersionedObjectDao;
import org.prinevik.apps.app.model.AppDefinition;

public interface AiChatSessionDao extends AppVersionedObjectDao<AiChatSession> {

    @Override
    public AiChatSession loadById(String id, AppDefinition appDefinition);

    /**
     * Both userId and sessionId are passed, so a lookup is tied to the user as well as the
     * session.
     */
    public AiChatSession findBySessionId(String userId, String sessionId, AppDefinition appDef);

    public Collection<AiChatSession> findAllByUserId(String userId, AppDefinition appDef);

    public Collection<AiChatSession> findSessionList(String filterString, AppDefinition appDefinition, String sort,
                                                     Boolean desc, Integer start, Integer rows);

    /**
     * Takes the same filterString and appDefinition as findSessionList, so the total can size its
     * pages.
     */
    public Long findSessionListCount(String filterString, AppDefinition appDefinition);

    @Override
    public boolean add(AiChatSession session);

    @Override
    public boolean update(AiChatSession session);

    public boolean delete(AiChatSession session);

}
