/*
 * Stores async agent jobs with Hibernate, each operation in its own transaction from the Spring
 * transaction template. findByStatus lists jobs oldest first in batches, claim moves one job from
 * PENDING to RUNNING only if it is still pending, and updateStatus records any later status and
 * error. Every method logs and swallows errors: save and updateStatus return quietly, claim
 * returns false and findByStatus an empty list.
 */
package org.prinevik.ai.agent.dao.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.prinevik.ai.agent.dao.AgentAsyncJobDao;
import org.prinevik.ai.agent.model.AgentAsyncJob;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.support.TransactionTemplate;

public class AgentAsyncJobDaoImpl extends AbstractSpringDao implements AgentAsyncJobDao {
    private final TransactionTemplate transactionTemplate;
    /**
     * At most 8 jobs per findByStatus call; because the query filters by status, the same oldest 8
     * come back until their status changes.
     */
    private static final int FETCH_LIMIT = 8;

    public AgentAsyncJobDaoImpl() {
        this.transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
    }

    @Override
    public void save(AgentAsyncJob job) {
        try {
            transactionTemplate.execute(status -> {
                saveOrUpdate("AgentAsyncJob", job);
                return null;
            });
        } catch (Exception e) {
            // The failure is only logged, so a caller cannot tell whether the job was stored.
            LogUtil.error(AgentAsyncJobDaoImpl.class.getName(), e, "Error saving AgentAsyncJob: " + job.getId());
        }
    }

    @Override
    public boolean claim(String id) {
        try {
            // Only moves a PENDING job to RUNNING, so exactly one caller wins the claim
            Integer updated = transactionTemplate.execute(status -> {
                Session session = getSessionFactory().getCurrentSession();
                return session.createQuery("UPDATE AgentAsyncJob SET status = :running, modifiedAt = :now WHERE id = :id AND status = :pending")
                        .setParameter("running", "RUNNING")
                        .setParameter("now", new Date())
                        .setParameter("id", id)
                        .setParameter("pending", "PENDING")
                        .executeUpdate();
            });
            // Zero updated rows means the id is unknown or the job has already left PENDING, so
            // the claim is lost.
            return updated != null && updated == 1;
        } catch (Exception e) {
            LogUtil.error(AgentAsyncJobDaoImpl.class.getName(), e, "Error claiming AgentAsyncJob: " + id);
            // A database error reads to the caller the same as a lost claim.
            return false;
        }
    }

    @Override
    public void updateStatus(String id, String status, String errorMessage) {
        try {
            transactionTemplate.execute(txStatus -> {
                Session session = getSessionFactory().getCurrentSession();
                // No status condition here, so any job can be moved to any status; a null
                // errorMessage clears the stored one.
                session.createQuery("UPDATE AgentAsyncJob SET status = :status, errorMessage = :err, modifiedAt = :now WHERE id = :id")
                        .setParameter("status", status)
                        .setParameter("err", errorMessage)
                        .setParameter("now", new Date())
                        .setParameter("id", id)
                        .executeUpdate();
                return null;
            });
        } catch (Exception e) {
            LogUtil.error(AgentAsyncJobDaoImpl.class.getName(), e, "Error updating status for AgentAsyncJob: " + id);
        }
    }

    @Override
    public List<AgentAsyncJob> findByStatus(String status) {
        try {
            return transactionTemplate.execute(txStatus -> {
                Session session = getSessionFactory().getCurrentSession();
                Query<AgentAsyncJob> query = session.createQuery("FROM AgentAsyncJob WHERE status = :status ORDER BY createdAt ASC", AgentAsyncJob.class);
                query.setParameter("status", status);
                query.setMaxResults(FETCH_LIMIT);
                return query.list();
            });
        } catch (Exception e) {
            LogUtil.error(AgentAsyncJobDaoImpl.class.getName(), e, "Error finding AgentAsyncJobs by status: " + status);
            // An error gives an empty list, which looks the same as having no jobs in that status.
            return new ArrayList<>();
        }
    }
}
