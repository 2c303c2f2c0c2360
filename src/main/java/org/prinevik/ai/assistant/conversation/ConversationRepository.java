package org.prinevik.ai.assistant.conversation;

import java.util.List;

import org.prinevik.ai.core.AppContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent conversation storage, backed by {@link DbConversationRepository}.
 *
 * <p>All data is bucketed per (app, agent) and, within that, per username, so
 * conversations and messages are never shared between users. The anonymous
 * bucket is quota- and retention-bounded so it cannot grow without limit.</p>
 *
 * <p>Obtain an instance via {@link #forUser(String, String, String)}.</p>
 */
public interface ConversationRepository {
    /** Maximum conversations listed per user. */
    int MAX_CONVERSATIONS_LISTED = 200;
    /** Maximum stored length of a single message body. */
    int MAX_MESSAGE_CHARS = 100000;
    /** Maximum stored length of a conversation title. */
    int MAX_TITLE_CHARS = 80;

    /** Anonymous-bucket prefix. */
    String ANONYMOUS_OWNER_PREFIX = "anon:";
    /** Default maximum conversations retained per anonymous bucket. */
    int MAX_ANONYMOUS_CONVERSATIONS = 20;
    /**
     * Upper bound that DbConversationRepository clamps any requested anonymous quota to.
     */
    int MAX_ANONYMOUS_CONVERSATIONS_LIMIT = 100;
    /** Default idle retention for anonymous conversations, in hours. */
    int ANONYMOUS_RETENTION_HOURS = 24;
    /**
     * Upper bound for anonymous retention, in hours (7 × 24).
     */
    int ANONYMOUS_RETENTION_HOURS_LIMIT = 168;
    /**
     * One hour in milliseconds. It is a long, so the products below are computed in long.
     */
    long HOUR_MILLIS = 3600_000L;
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    long ANONYMOUS_IDLE_MILLIS = ANONYMOUS_RETENTION_HOURS * HOUR_MILLIS;
    /**
     * 168 × 3,600,000 = 604,800,000 ms. This is the ceiling of the retention clamp.
     */
    long ANONYMOUS_IDLE_MILLIS_LIMIT = ANONYMOUS_RETENTION_HOURS_LIMIT * HOUR_MILLIS;

    /** True when the owner identifies the anonymous bucket. */
    static boolean isAnonymousOwner(String owner) {
        // Only the prefix is checked, and null is never anonymous. The part after the prefix is
        // not examined.
        return owner != null && owner.startsWith(ANONYMOUS_OWNER_PREFIX);
    }

    /**
     * Returns a repository view scoped to one user of one agent of one app.
     *
     * @param appId app scope (required)
     * @param agentId the agent in the app (required)
     * @param username the user, or the {@code anon:<id>} anonymous bucket (required)
     */
    static ConversationRepository forUser(String appId, String agentId, String username) {
        // Passes the defaults, so views from this overload get a quota of 20 conversations
        // and 24 hours of retention.
        return forUser(appId, agentId, username,
                MAX_ANONYMOUS_CONVERSATIONS, ANONYMOUS_IDLE_MILLIS);
    }

    /**
     * Returns a repository view with an explicit anonymous-bucket quota and retention.
     * Values are clamped to safe bounds. Authenticated conversations are never affected
     * by these knobs.
     */
    static ConversationRepository forUser(String appId, String agentId, String username,
                                          int maxAnonymousConversations, long anonymousRetentionMillis) {
        // Looks up the DAO bean on every call, and each call returns a new view.
        ConversationDao dao = (ConversationDao) AppContext.getInstance()
                .getAppContext().getBean("assistantConversationDao");
        return new DbConversationRepository(dao, appId, agentId, username,
                maxAnonymousConversations, anonymousRetentionMillis);
    }

    /** Accepts only 1-64 letters, digits, '_' or '-'. */
    static boolean isValidId(String id) {
        // The whole string must match, so ids containing spaces, dots or slashes are rejected.
        // DbConversationRepository checks this before handing an id to the DAO.
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    JSONObject create(String firstMessage);
    List<JSONObject> list();
    JSONObject getMeta(String id);
    JSONArray getMessages(String id);
    void appendMessage(String id, String role, String content, String runId);
    boolean rename(String id, String title);
    boolean delete(String id);

    /**
     * Derives a short title from the first message: whitespace collapsed and trimmed,
     * then hard-clamped to {@link #MAX_TITLE_CHARS} (with an ellipsis when cut).
     */
    static String titleFrom(String text) {
        // Null, empty and whitespace-only input all end up with the fixed title below.
        String t = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) {
            return "New conversation";
        }
        // Cuts to 79 chars, trims, then appends the one-char ellipsis so the result never exceeds
        // 80. For example, 100 chars becomes 79 + "…" = 80.
        return t.length() > MAX_TITLE_CHARS ? t.substring(0, MAX_TITLE_CHARS - 1).trim() + "\u2026" : t;
    }
}
