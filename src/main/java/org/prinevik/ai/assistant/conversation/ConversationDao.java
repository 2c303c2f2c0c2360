package org.prinevik.ai.assistant.conversation;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Data access for persistent assistant conversations, their messages and run correlations.
 *
 * <p>
 * Extending {@link AbstractSpringDao} gives the generic {@code saveOrUpdate} and
 * {@code findSession} helpers; every access runs inside a {@link TransactionTemplate}.
 *
 * <p>
 * Conversation reads, renames and deletes are scoped by (appId, agentId, username), so a
 * user can only reach their own conversations. Deleting a conversation is a soft delete
 * (dateDeleted); pruning anonymous conversations and deleting runs remove rows.
 */
public class ConversationDao extends AbstractSpringDao {

    // Hibernate entity names.
    static final String CONVERSATION = "AssistantConversation";
    static final String MESSAGE = "AssistantMessage";
    static final String RUN = "AssistantRun";

    /**
     * Attempts for {@link #appendMessage} when a constraint violation rejects the insert.
     */
    static final int APPEND_ATTEMPTS = 6;

    /** Runs older than this are pruned on the next {@link #saveRun}. */
    static final long STALE_RUN_MILLIS = 12L * 60L * 60L * 1000L;

    private final TransactionTemplate transactionTemplate;

    /** Max ids collected per prune query. */
    static final int PRUNE_BATCH = 200;

    public ConversationDao() {
        // The TransactionTemplate is resolved from the application context rather than injected.
        this.transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
    }

    // ---- conversations ----

    public AssistantConversation createConversation(final String appId, final String agentId, final String username, final String title) {
        // The same instant is used for both dates, so a new conversation sorts by its creation
        // time in listConversations.
        final Date now = new Date();
        final AssistantConversation c = new AssistantConversation();
        c.setId(UUID.randomUUID().toString());
        c.setAppId(appId);
        c.setAgentId(agentId);
        c.setUsername(username);
        c.setTitle(title);
        // appendMessage increments this count, in the same transaction as each message insert.
        c.setMessageCount(0);
        c.setDateCreated(now);
        c.setDateModified(now);
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                saveOrUpdate(CONVERSATION, c);
                return null;
            }
        });
        return c;
    }

    @SuppressWarnings("unchecked")
    public List<AssistantConversation> listConversations(final String appId, final String agentId, final String username, final int max) {
        return (List<AssistantConversation>) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // Newest first, soft-deleted rows excluded. Rows of other users are never returned
                // because username is part of the filter.
                return findSession().createQuery("from " + CONVERSATION + " where appId = :appId and agentId = :agentId and username = :username and dateDeleted is null order by dateModified desc").setParameter("appId", appId).setParameter("agentId", agentId).setParameter("username", username).setMaxResults(max).list();
            }
        });
    }

    /**
     * A conversation the user owns and has not deleted, or null.
     */
    public AssistantConversation getConversation(final String appId, final String agentId, final String username, final String id) {
        return (AssistantConversation) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                List<?> rows = findSession().createQuery("from " + CONVERSATION + " where id = :id and appId = :appId and agentId = :agentId and username = :username and dateDeleted is null").setParameter("id", id).setParameter("appId", appId).setParameter("agentId", agentId).setParameter("username", username).list();
                // A wrong owner, a deleted row and an unknown id all look the same to the caller:
                // null.
                return rows.isEmpty() ? null : rows.get(0);
            }
        });
    }

    /**
     * Update for (appId, agentId, username, id) so a user can only rename their own
     * conversation — in one statement, no read-check-then-write race. Returns whether
     * a row was updated (false if it isn't the caller's or was deleted).
     */
    public boolean renameConversation(final String appId, final String agentId, final String username, final String id, final String title) {
        return (Boolean) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                int updated = findSession().createQuery("update " + CONVERSATION + " set title = :title where id = :id and appId = :appId and agentId = :agentId and username = :username and dateDeleted is null").setParameter("title", title).setParameter("id", id).setParameter("appId", appId).setParameter("agentId", agentId).setParameter("username", username).executeUpdate();
                return updated == 1;
            }
        });
    }

    /**
     * Soft-deletes for (appId, agentId, username, id) — only the owner's conversation.
     * Returns whether a row was deleted (false if it isn't the caller's or already deleted).
     */
    public boolean deleteConversation(final String appId, final String agentId, final String username, final String id) {
        return (Boolean) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // The dateDeleted-is-null condition makes a repeated delete return false and keeps
                // the first deletion time.
                int updated = findSession().createQuery("update " + CONVERSATION + " set dateDeleted = :now where id = :id and appId = :appId and agentId = :agentId and username = :username and dateDeleted is null").setParameter("now", new Date()).setParameter("id", id).setParameter("appId", appId).setParameter("agentId", agentId).setParameter("username", username).executeUpdate();
                return updated == 1;
            }
        });
    }

    /**
     * Hard-deletes anonymous conversations, with their messages, that are no longer needed: the owner's
     * conversations beyond the most recent {@code keep} for (appId, agentId), the owner's conversations
     * already soft-deleted, anonymous conversations of (appId, agentId) idle for {@code anonTtlMillis},
     * and anonymous conversations of any agent idle for the longer of {@code anonTtlMillis} and one week.
     * Each query collects at most {@link #PRUNE_BATCH} ids, and a signed-in (non-anon:) conversation is
     * never deleted.
     */
    public void pruneAnonymousConversations(final String appId, final String agentId, final String owner, final int keep, final long anonTtlMillis) {
        // Prune only for anonymous owners.
        if (!ConversationRepository.isAnonymousOwner(owner)) {
            // A signed-in owner returns before any query runs, so nothing is pruned for them.
            return;
        }
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                Session session = findSession();
                // Several queries can return the same id; the set keeps each id once so it is
                // deleted once.
                Set<String> ids = new LinkedHashSet<String>();
                // Oldest conversations beyond the newest `keep` for this owner (one page per call).
                for (Object id : session.createQuery("select id from " + CONVERSATION + " where appId = :appId and agentId = :agentId and username = :owner and dateDeleted is null order by dateModified desc").setParameter("appId", appId).setParameter("agentId", agentId).setParameter("owner", owner).setFirstResult(Math.max(0, keep)).setMaxResults(PRUNE_BATCH).list()) {
                    ids.add(String.valueOf(id));
                }
                // This owner's conversations already soft-deleted.
                for (Object id : session.createQuery("select id from " + CONVERSATION + " where username = :owner and dateDeleted is not null").setParameter("owner", owner).setMaxResults(PRUNE_BATCH).list()) {
                    ids.add(String.valueOf(id));
                }
                // Anonymous conversations of this agent (any owner) idle past anonTtlMillis.
                long now = System.currentTimeMillis();
                for (Object id : session.createQuery("select id from " + CONVERSATION + " where appId = :appId and agentId = :agentId and username like :prefix and dateModified < :cutoff").setParameter("appId", appId).setParameter("agentId", agentId).setParameter("prefix", "anon:%").setParameter("cutoff", new Date(now - anonTtlMillis)).setMaxResults(PRUNE_BATCH).list()) {
                    ids.add(String.valueOf(id));
                }
                // Backstop across agents: anonymous conversations idle past anonTtlMillis,
                // with a floor of one week.
                for (Object id : session.createQuery("select id from " + CONVERSATION + " where username like :prefix and dateModified < :cutoff").setParameter("prefix", "anon:%").setParameter("cutoff", new Date(now - Math.max(anonTtlMillis, 7L * 24L * 60L * 60L * 1000L))).setMaxResults(PRUNE_BATCH).list()) {
                    ids.add(String.valueOf(id));
                }
                for (String id : ids) {
                    // Messages are removed by conversation id before the conversation row itself,
                    // within the same transaction.
                    session.createQuery("delete from " + MESSAGE + " where conversationId = :id").setParameter("id", id).executeUpdate();
                    // Re-assert the anon: prefix on the conversation delete so this can never hard-delete
                    // a signed-in conversation.
                    session.createQuery("delete from " + CONVERSATION + " where id = :id and username like :prefix").setParameter("id", id).setParameter("prefix", "anon:%").executeUpdate();
                }
                return null;
            }
        });
    }

    // ---- messages ----

    @SuppressWarnings("unchecked")
    public List<AssistantMessage> getMessages(final String conversationId) {
        return (List<AssistantMessage>) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                return findSession().createQuery("from " + MESSAGE + " where conversationId = :id order by seq").setParameter("id", conversationId).list();
            }
        });
    }

    /**
     * Appends one message with the next {@code seq} for the conversation and
     * updates the conversation's messageCount and dateModified. Two concurrent
     * appenders can compute the same next {@code seq}; when the insert is rejected
     * by a constraint violation, the seq read + insert is retried up to
     * {@link #APPEND_ATTEMPTS} times. Any other failure propagates.
     */
    public void appendMessage(final String conversationId, final String role, final String content, final String runId) {
        RuntimeException last = null;
        // Each attempt is its own transaction, so max(seq) is re-read after a conflicting insert.
        for (int attempt = 0; attempt < APPEND_ATTEMPTS; attempt++) {
            try {
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    @Override
                    public Object doInTransaction(TransactionStatus status) {
                        Session session = findSession();
                        Number max = (Number) session.createQuery("select max(seq) from " + MESSAGE + " where conversationId = :id").setParameter("id", conversationId).uniqueResult();
                        Date now = new Date();
                        AssistantMessage m = new AssistantMessage();
                        m.setId(UUID.randomUUID().toString());
                        m.setConversationId(conversationId);
                        // The sequence starts at 1 for an empty conversation. For example, with
                        // max 7 the new message gets 8.
                        m.setSeq(max == null ? 1 : max.intValue() + 1);
                        m.setRole(role);
                        m.setContent(content);
                        m.setRunId(runId);
                        m.setDateCreated(now);
                        saveOrUpdate(MESSAGE, m);
                        // Flush the insert now so a seq conflict surfaces inside this attempt.
                        session.flush();
                        // Runs only after the flush succeeds and shares its transaction, so a
                        // rejected insert never bumps messageCount or dateModified.
                        session.createQuery("update " + CONVERSATION + " set messageCount = messageCount + 1, dateModified = :now where id = :id").setParameter("now", now).setParameter("id", conversationId).executeUpdate();
                        return null;
                    }
                });
                return;
            } catch (RuntimeException e) {
                // A constraint violation from a concurrent appender is retried; anything else propagates.
                if (!isConstraintViolation(e)) {
                    // Only constraint violations are retried; any other failure leaves on the
                    // first attempt.
                    throw e;
                }
                last = e;
            }
        }
        // Reached only after every attempt hit a violation, so last is set and the final violation
        // is rethrown.
        throw last;
    }

    /**
     * True when {@code e}'s causal chain (up to ten levels) carries a constraint violation:
     * a Hibernate {@link ConstraintViolationException}, a Spring
     * {@link DataIntegrityViolationException}, or a {@link SQLException} with an
     * integrity-violation SQLState ({@code 23xxx}).
     */
    static boolean isConstraintViolation(Throwable e) {
        int depth = 0;
        // The depth limit also stops a cause chain that loops back on itself; at most ten
        // throwables are checked.
        while (e != null && depth++ < 10) {
            if (e instanceof ConstraintViolationException || e instanceof DataIntegrityViolationException) {
                return true;
            }
            if (e instanceof SQLException) {
                String state = ((SQLException) e).getSQLState();
                // SQLState class 23 is the SQL standard's integrity constraint violation class,
                // which covers unique and foreign key violations.
                if (state != null && state.startsWith("23")) {
                    return true;
                }
            }
            e = e.getCause();
        }
        return false;
    }

    // ---- runs ----

    public void saveRun(final String runId, final String parentRunId, final String conversationId, final String appId, final String agentId, final String username) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // Prune runs older than the stale window so they don't accumulate.
                findSession().createQuery("delete from " + RUN + " where dateCreated < :cutoff").setParameter("cutoff", new Date(System.currentTimeMillis() - STALE_RUN_MILLIS)).executeUpdate();
                AssistantRun r = new AssistantRun();
                r.setRunId(runId);
                r.setParentRunId(parentRunId);
                r.setConversationId(conversationId);
                r.setAppId(appId);
                r.setAgentId(agentId);
                r.setUsername(username);
                r.setDateCreated(new Date());
                saveOrUpdate(RUN, r);
                return null;
            }
        });
    }

    public AssistantRun getRun(final String runId) {
        return (AssistantRun) transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // Null for an unknown run id and for a run already pruned as stale.
                List<?> rows = findSession().createQuery("from " + RUN + " where runId = :id").setParameter("id", runId).list();
                return rows.isEmpty() ? null : rows.get(0);
            }
        });
    }

    public void deleteRun(final String runId) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // Remove the run and any runs whose parent it is, so they don't linger as orphaned rows.
                findSession().createQuery("delete from " + RUN + " where runId = :id or parentRunId = :id").setParameter("id", runId).executeUpdate();
                return null;
            }
        });
    }
}
