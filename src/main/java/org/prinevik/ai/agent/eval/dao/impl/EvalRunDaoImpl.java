/*
 * Stores and reads EvalRun records through Hibernate, running every query inside the shared
 * transaction template so the session from getCurrentSession is bound for the callback. Errors are
 * logged and swallowed rather than rethrown: save returns quietly, single lookups return null,
 * lists come back empty and counts come back as 0, so callers cannot tell a failure from no data.
 * Run lists are ordered newest first by createdAt.
 */
package org.prinevik.ai.agent.eval.dao.impl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.prinevik.ai.agent.eval.dao.EvalRunDao;
import org.prinevik.ai.agent.eval.model.EvalRun;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.support.TransactionTemplate;

public class EvalRunDaoImpl extends AbstractSpringDao implements EvalRunDao {

    /**
     * Looked up by bean name from the application context when the DAO is built, so that context
     * must already exist at construction time.
     */
    private final TransactionTemplate transactionTemplate =
            (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

    /**
     * Called only from inside the transactionTemplate callbacks below, where a transaction and its
     * session are active.
     */
    private Session getCurrentSession() {
        return getSessionFactory().getCurrentSession();
    }

    @Override
    public void save(EvalRun run) {
        try {
            // Any exception from the write is logged below and not passed on, so a failed save
            // looks the same as a successful one to the caller.
            transactionTemplate.execute(ts -> {
                saveOrUpdate("EvalRun", run);
                return true;
            });
        } catch (Exception e) {
            LogUtil.error(EvalRunDaoImpl.class.getName(), e,
                "Error saving EvalRun id=" + run.getId());
        }
    }

    @Override
    public EvalRun findById(String evalRunId) {
        try {
            return transactionTemplate.execute(ts -> {
                Query<EvalRun> q = getCurrentSession()
                    .createQuery("FROM EvalRun r WHERE r.id = ?1", EvalRun.class);
                q.setParameter(1, evalRunId);
                List<EvalRun> list = q.list();
                // Returns the first matching row, or null when the id matches nothing.
                return (list != null && !list.isEmpty()) ? list.get(0) : null;
            });
        } catch (Exception e) {
            LogUtil.error(EvalRunDaoImpl.class.getName(), e,
                "Error finding EvalRun by id=" + evalRunId);
        }
        // Reached only after an exception, so a query failure returns the same null as a missing
        // id.
        return null;
    }

    @Override
    public List<EvalRun> findBySuiteId(String evalSuiteId) {
        try {
            return transactionTemplate.execute(ts -> {
                Query<EvalRun> q = getCurrentSession()
                    .createQuery("FROM EvalRun r WHERE r.suiteId = ?1 ORDER BY r.createdAt DESC", EvalRun.class);
                q.setParameter(1, evalSuiteId);
                return q.list();
            });
        } catch (Exception e) {
            LogUtil.error(EvalRunDaoImpl.class.getName(), e,
                "Error finding runs by suiteId=" + evalSuiteId);
        }
        return new ArrayList<>();
    }

    @Override
    public List<EvalRun> findByAppId(String appId, Integer offset, Integer limit) {
        try {
            return transactionTemplate.execute(ts -> {
                Query<EvalRun> q = getCurrentSession()
                    .createQuery("FROM EvalRun r WHERE r.appId = ?1 ORDER BY r.createdAt DESC", EvalRun.class);
                q.setParameter(1, appId);
                // A null or negative offset starts at the first row, and a null or non-positive
                // limit leaves the result uncapped; for example, offset 20 and limit 10 return the
                // 21st to 30th newest runs.
                if (offset != null && offset >= 0) q.setFirstResult(offset);
                if (limit  != null && limit  > 0)  q.setMaxResults(limit);
                return q.list();
            });
        } catch (Exception e) {
            LogUtil.error(EvalRunDaoImpl.class.getName(), e,
                "Error listing runs for appId=" + appId);
        }
        return new ArrayList<>();
    }

    @Override
    public Long countByAppId(String appId) {
        try {
            List<?> result = transactionTemplate.execute(ts -> {
                Query<Long> q = getCurrentSession()
                    .createQuery("SELECT COUNT(r.id) FROM EvalRun r WHERE r.appId = ?1", Long.class);
                q.setParameter(1, appId);
                return q.list();
            });
            // COUNT yields a single row, read through Number and converted to a long.
            if (result != null && !result.isEmpty()) return ((Number) result.get(0)).longValue();
        } catch (Exception e) {
            LogUtil.error(EvalRunDaoImpl.class.getName(), e,
                "Error counting runs for appId=" + appId);
        }
        // Returned both when the query fails and when it yields no row.
        return 0L;
    }

    @Override
    public List<EvalRun> findAll(int offset, int limit) {
        try {
            return transactionTemplate.execute(ts -> {
                Query<EvalRun> q = getCurrentSession()
                    .createQuery("FROM EvalRun r ORDER BY r.createdAt DESC", EvalRun.class);
                // The primitive ints cannot be null, so only the range checks apply; a limit of 0
                // returns every run.
                if (offset >= 0) q.setFirstResult(offset);
                if (limit > 0) q.setMaxResults(limit);
                return q.list();
            });
        } catch (Exception e) {
            LogUtil.error(EvalRunDaoImpl.class.getName(), e, "Error listing all runs");
        }
        return new ArrayList<>();
    }

    @Override
    public Long countAll() {
        try {
            List<?> result = transactionTemplate.execute(ts ->
                getCurrentSession().createQuery("SELECT COUNT(r.id) FROM EvalRun r", Long.class).list());
            if (result != null && !result.isEmpty()) return ((Number) result.get(0)).longValue();
        } catch (Exception e) {
            LogUtil.error(EvalRunDaoImpl.class.getName(), e, "Error counting all runs");
        }
        return 0L;
    }
}
