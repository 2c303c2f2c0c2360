package org.prinevik.ai.assistant.conversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DB-backed {@link ConversationRepository}. One instance is per
 * (app, agent, username); operations are scoped to that
 * app + agent + username, so a crafted id cannot reach another user's data.
 */
class DbConversationRepository implements ConversationRepository {

    private final ConversationDao dao;
    private final String appId;
    private final String agentId;
    private final String username;
    private final boolean anonymous;
    private final int maxAnonymousConversations;
    private final long anonymousRetentionMillis;

    /**
     * Uses the default quota of 20 and retention of 24 hours, still subject to the clamp.
     */
    DbConversationRepository(ConversationDao dao, String appId, String agentId, String username) {
        this(dao, appId, agentId, username, MAX_ANONYMOUS_CONVERSATIONS, ANONYMOUS_IDLE_MILLIS);
    }

    DbConversationRepository(ConversationDao dao, String appId, String agentId, String username,
                             int maxAnonymousConversations, long anonymousRetentionMillis) {
        // Values that are blank after trimming are rejected too. The values that are stored are
        // not trimmed.
        if (isEmpty(appId) || isEmpty(agentId) || isEmpty(username)) {
            throw new IllegalArgumentException("appId, agentId and username are required");
        }
        this.dao = dao;
        this.appId = appId;
        this.agentId = agentId;
        this.username = username;
        // Decided once from the username. The quota and retention below only take effect when this
        // is true.
        this.anonymous = ConversationRepository.isAnonymousOwner(username);
        // Clamped to 1..100. For example, 0 becomes 1 and 500 becomes 100, so the quota - 1 passed
        // by create is never negative.
        this.maxAnonymousConversations = Math.max(1,
                Math.min(MAX_ANONYMOUS_CONVERSATIONS_LIMIT, maxAnonymousConversations));
        // Clamped to 1..168 hours. For example, 10 minutes becomes 3,600,000 ms.
        this.anonymousRetentionMillis = Math.max(HOUR_MILLIS,
                Math.min(ANONYMOUS_IDLE_MILLIS_LIMIT, anonymousRetentionMillis));
    }

    /** Anonymous-bucket quota in effect for this view. */
    int maxAnonymousConversations() {
        return maxAnonymousConversations;
    }

    /** Anonymous-bucket retention in effect for this view, in milliseconds. */
    long anonymousRetentionMillis() {
        return anonymousRetentionMillis;
    }

    @Override
    public JSONObject create(String firstMessage) {
        if (anonymous) {
            // Make room BEFORE creating so the bucket never exceeds its quota.
            dao.pruneAnonymousConversations(appId, agentId, username,
                    maxAnonymousConversations - 1, anonymousRetentionMillis);
        }
        // The title comes from titleFrom, so a null or blank first message gives "New
        // conversation".
        AssistantConversation conv = dao.createConversation(appId, agentId, username,
                ConversationRepository.titleFrom(firstMessage));
        return toJson(conv);
    }

    @Override
    public List<JSONObject> list() {
        if (anonymous) {
            // Prunes down to the full quota here, whereas create prunes to quota - 1 to leave room
            // for the new row.
            dao.pruneAnonymousConversations(appId, agentId, username,
                    maxAnonymousConversations, anonymousRetentionMillis);
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        // Returns at most 200 rows, however many conversations the user owns.
        for (AssistantConversation c : dao.listConversations(appId, agentId, username, MAX_CONVERSATIONS_LISTED)) {
            result.add(toJson(c));
        }
        return result;
    }

    @Override
    public JSONObject getMeta(String id) {
        // An invalid id returns null without a database lookup.
        if (!ConversationRepository.isValidId(id)) {
            return null;
        }
        // The lookup is scoped by app, agent and username, so an id belonging to another user
        // reads as null.
        AssistantConversation c = dao.getConversation(appId, agentId, username, id);
        // Anonymous conversations expire after the idle window: an expired one
        // reads as absent.
        if (c != null && anonymous && isExpired(c, System.currentTimeMillis())) {
            return null;
        }
        return c != null ? toJson(c) : null;
    }

    /**
     * True when an anonymous conversation has been idle past the retention window,
     * measured from its last activity (dateModified), falling back to creation.
     */
    boolean isExpired(AssistantConversation c, long now) {
        // Falling back to now makes a conversation with no dates count as just active, so it is
        // never expired here.
        long last = c.getDateModified() != null ? c.getDateModified().getTime()
                : (c.getDateCreated() != null ? c.getDateCreated().getTime() : now);
        // The comparison is strict: a conversation idle for exactly the retention window is still
        // live.
        return (now - last) > anonymousRetentionMillis;
    }

    @Override
    public JSONArray getMessages(String id) {
        JSONArray result = new JSONArray();
        // Ownership and expiry are enforced through getMeta, because the DAO message query takes
        // only the id.
        if (getMeta(id) == null) {
            return result; // not owned or unknown
        }
        for (AssistantMessage m : dao.getMessages(id)) {
            // Null content and dates map to "" and 0, so every entry carries the same three
            // fields.
            result.put(new JSONObject()
                    .put("role", m.getRole())
                    .put("content", m.getContent() != null ? m.getContent() : "")
                    .put("createdAt", m.getDateCreated() != null ? m.getDateCreated().getTime() : 0L));
        }
        return result;
    }

    @Override
    public void appendMessage(String id, String role, String content, String runId) {
        // Same ownership and expiry check as getMessages, so an expired anonymous conversation
        // cannot be written to.
        if (getMeta(id) == null) {
            throw new IllegalArgumentException("Conversation not found");
        }
        String text = content == null ? "" : content;
        if (text.length() > MAX_MESSAGE_CHARS) {
            // Over-long content is truncated to 100,000 chars without any error.
            text = text.substring(0, MAX_MESSAGE_CHARS);
        }
        dao.appendMessage(id, role, text, runId);
    }

    @Override
    public boolean rename(String id, String title) {
        // An invalid id returns false without touching the DAO. A blank title is stored as "New
        // conversation" via titleFrom.
        if (!ConversationRepository.isValidId(id)) {
            return false;
        }
        // Run the title through the shared cap/whitespace policy like every other title
        // write path, so a rename cannot store an oversized title.
        return dao.renameConversation(appId, agentId, username, id,
                ConversationRepository.titleFrom(title));
    }

    @Override
    public boolean delete(String id) {
        // Short-circuits, so the DAO is never called for an invalid id. False covers both an
        // invalid id and the DAO's result.
        return ConversationRepository.isValidId(id) && dao.deleteConversation(appId, agentId, username, id);
    }

    private static JSONObject toJson(AssistantConversation c) {
        // Missing dates serialize as 0 rather than being omitted.
        return new JSONObject()
                .put("id", c.getId())
                .put("title", c.getTitle())
                .put("createdAt", c.getDateCreated() != null ? c.getDateCreated().getTime() : 0L)
                .put("updatedAt", c.getDateModified() != null ? c.getDateModified().getTime() : 0L)
                .put("messageCount", c.getMessageCount());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
