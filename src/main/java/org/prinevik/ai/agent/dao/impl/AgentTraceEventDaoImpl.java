/*
 * Persists agent trace events and reads them back through Hibernate. Every operation runs inside
 * the platform's "transactionTemplate" bean, and the Hibernate session comes from that template's
 * transaction. Saves are keyed by event id. Reads are ordered by createdAt: oldest first for a
 * single run, newest first for type and label lookups. A failed save is only logged, so the caller
 * is never interrupted.
 */
package org.prinevik.ai.agent.dao.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.prinevik.ai.agent.dao.AgentTraceEventDao;
import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores the trace events of agent runs. Every query runs inside the transaction template; errors
 * are logged and give an empty list.
 */
public class AgentTraceEventDaoImpl extends AbstractSpringDao implements AgentTraceEventDao {

    /**
     * Looked up once per DAO instance; its transaction is what binds the session that
     * getCurrentSession returns.
     */
    private final TransactionTemplate transactionTemplate;

    public AgentTraceEventDaoImpl() {
        // Needs the platform application context to be up when the DAO is built, because the bean
        // is fetched here rather than injected.
        this.transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
    }

    private Session getCurrentSession() {
        // Called only inside transactionTemplate.execute callbacks, where the template's
        // transaction has bound a session to the current thread.
        return this.getSessionFactory().getCurrentSession();
    }

    /**
     * An event saved again under the same id (for example RUNNING, then SUCCESS) updates its row.
     */
    @Override
    public void save(AgentTraceEvent event) {
        try {
            transactionTemplate.execute(status -> {
                saveOrUpdate("AgentTraceEvent", event);
                return true;
            });
        } catch (Exception e) {
            // The exception is not rethrown, so the agent run that is recording the trace carries
            // on.
            LogUtil.error(AgentTraceEventDaoImpl.class.getName(), e, "Error saving AgentTraceEvent: " + event.getId());
        }
    }

    /**
     * The run's events in the order they were created.
     */
    @Override
    public List<AgentTraceEvent> findByRunId(String runId) {
        try {
            return transactionTemplate.execute(status -> {
                Query<AgentTraceEvent> query = getCurrentSession().createQuery(
                        "FROM AgentTraceEvent e WHERE e.runId = ?1 ORDER BY e.createdAt ASC", AgentTraceEvent.class);
                // Binds the positional placeholder ?1 in the HQL above; the index must match the
                // number after the question mark.
                query.setParameter(1, runId);
                return query.list();
            });
        } catch (Exception e) {
            LogUtil.error(AgentTraceEventDaoImpl.class.getName(), e, "Error finding trace events by runId: " + runId);
            // A failed query looks the same to the caller as a run with no events.
            return new ArrayList<>();
        }
    }

    /**
     * Newest first.
     */
    @Override
    public List<AgentTraceEvent> findByTypeAndLabel(String type, String label) {
        try {
            return transactionTemplate.execute(status -> {
                Query<AgentTraceEvent> query = getCurrentSession().createQuery(
                        "FROM AgentTraceEvent e WHERE e.type = ?1 AND e.label = ?2 ORDER BY e.createdAt DESC", AgentTraceEvent.class);
                query.setParameter(1, type);
                query.setParameter(2, label);
                return query.list();
            });
        } catch (Exception e) {
            LogUtil.error(AgentTraceEventDaoImpl.class.getName(), e, "Error finding trace events by type and label: " + type + ", " + label);
            return new ArrayList<>();
        }
    }

    /**
     * Newest first, so the first event per label is its latest. No labels gives an empty list.
     */
    @Override
    public List<AgentTraceEvent> findByTypeAndLabels(String type, Collection<String> labels) {
        // Returns before any transaction starts, so a null or empty collection never reaches the
        // IN clause below.
        if (labels == null || labels.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return transactionTemplate.execute(status -> {
                Query<AgentTraceEvent> query = getCurrentSession().createQuery(
                        "FROM AgentTraceEvent e WHERE e.type = :type AND e.label IN (:labels) ORDER BY e.createdAt DESC", AgentTraceEvent.class);
                query.setParameter("type", type);
                // Expands the collection into the IN list; a label repeated in the collection adds
                // no extra rows.
                query.setParameterList("labels", labels);
                return query.list();
            });
        } catch (Exception e) {
            LogUtil.error(AgentTraceEventDaoImpl.class.getName(), e, "Error finding trace events by type and labels: " + type);
            return new ArrayList<>();
        }
    }
}
