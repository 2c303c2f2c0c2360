/*
 * Stores AiChatSession rows scoped to an app definition, on top of a versioned-object base class.
 * add and update stamp the creation and modification dates before delegating, while softDelete
 * marks dateDeleted through the base update. Single-session lookups, deletes and soft deletes all
 * go through findBySessionId, which matches user and session id together, while list and count
 * queries share one filter builder that appends a name-or-description match and its values.
 */
package org.prinevik.ai.assistant.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.prinevik.ai.assistant.model.AiChatSession;
import org.prinevik.apps.app.dao.AbstractAppVersionedObjectDao;
import org.prinevik.apps.app.model.AppDefinition;

class AiChatSessionDaoImpl extends AbstractAppVersionedObjectDao<AiChatSession> implements AiChatSessionDao {

    private static final String ENTITY_NAME = "AiChatSession";

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public AiChatSession loadById(String id, AppDefinition appDefinition) {
        return super.loadById(id, appDefinition);
    }

    @Override
    public boolean add(AiChatSession session) {
        // One Date instance sets both stamps, so a new session has equal created and modified
        // times.
        Date now = new Date();
        session.setDateCreated(now);
        session.setDateModified(now);
        return super.add(session);
    }

    @Override
    public boolean update(AiChatSession session) {
        // Every update made through this class refreshes dateModified before the base class saves.
        session.setDateModified(new Date());
        return super.update(session);
    }

    @Override
    public Collection<AiChatSession> findSessionList(String filterString, AppDefinition appDefinition,
                                                     String sort, Boolean desc, Integer start, Integer rows) {
        List<Object> params = new ArrayList<>();
        // Fills params as a side effect, so the condition and its bound values stay paired.
        String conditions = buildFilterConditions(filterString, params);
        return find(conditions, params.toArray(), appDefinition, sort, desc, start, rows);
    }

    @Override
    public Long findSessionListCount(String filterString, AppDefinition appDefinition) {
        List<Object> params = new ArrayList<>();
        String conditions = buildFilterConditions(filterString, params);
        return count(conditions, params.toArray(), appDefinition);
    }

    @Override
    public AiChatSession findBySessionId(String userId, String sessionId,
                                         AppDefinition appDef) {
        // Matching on userId as well as id means a session belonging to another user reads as
        // null.
        String condition = " AND userId = ? AND id = ? ";
        Object[] params = {userId, sessionId};

        Collection<AiChatSession> result =
                find(condition, params, appDef, "dateCreated", true, 0, 1);

        return result.stream().findFirst().orElse(null);
    }

    @Override
    public Collection<AiChatSession> findAllByUserId(String userId, AppDefinition appDef) {
        String condition = " AND userId = ? ";
        Object[] params = {userId};
        // Scoped to the given app definition and capped at 20 rows, most recently modified
        // first.
        return find(condition, params, appDef, "dateModified", true, null, 20);
    }

    @Override
    public boolean delete(AiChatSession session) {
        // A null session deletes nothing and returns false.
        if (session != null) {
            super.delete(ENTITY_NAME, session);
            return true;
        }
        return false;
    }
    public boolean deleteBySessionId(String userId, String sessionId,
                                 AppDefinition appDef) {
        AiChatSession session =
                findBySessionId(userId, sessionId, appDef);

        // Deletes only when the lookup under this user finds the session.
        return session != null && delete(session);
    }

    public boolean softDelete(AiChatSession session) {
        session.setDateDeleted(new Date());
        // Calls the base update directly, so dateModified keeps its old value and only dateDeleted
        // changes.
        return super.update(session);
    }

    public boolean softDeleteBySessionId(String userId, String sessionId, AppDefinition appDef) {
        AiChatSession session = findBySessionId(userId, sessionId, appDef);
        return session != null && softDelete(session);
    }

    private String buildFilterConditions(String filterString, List<Object> params) {
        if (filterString != null && !filterString.trim().isEmpty()) {
            // The trimmed filter becomes a contains pattern bound twice, once per column, so '
            // chat ' becomes '%chat%'; a null or blank filter adds no condition and no values.
            String f = "%" + filterString.trim() + "%";
            params.add(f);
            params.add(f);
            return " and (name like ? or description like ?) ";
        }
        return "";
    }
}
