/*
 * Records, checks and removes abort requests for agent runs, keyed by run id. request saves
 * through Hibernate in a transaction and rethrows failures after logging them; isRequested counts
 * matching rows over plain JDBC and answers false on any error; clear deletes the run's rows in a
 * transaction and only logs failures.
 */
package org.prinevik.ai.agent.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.prinevik.ai.agent.dao.AgentAbortRequestDao;
import org.prinevik.ai.agent.model.AgentAbortRequest;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Concrete implementation for AgentAbortRequestDao.
 * Persists abort requests in the database.
 */
public class AgentAbortRequestDaoImpl extends AbstractSpringDao implements AgentAbortRequestDao {
    
    /**
     * Fetched once in the constructor, so the application context must already be available when
     * this DAO is created.
     */
    private final TransactionTemplate transactionTemplate;

    public AgentAbortRequestDaoImpl() {
        this.transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
    }

    @Override
    public void request(String runId) {
        try {
            // Errors are logged and rethrown, so the caller learns that the request was not
            // stored.
            transactionTemplate.execute(status -> {
                saveOrUpdate("AgentAbortRequest", new AgentAbortRequest(runId));
                return null;
            });
        } catch (Exception e) {
            LogUtil.error(AgentAbortRequestDaoImpl.class.getName(), e, "Error persisting abort request for runId: " + runId);
            throw e;
        }
    }

    @Override
    public boolean isRequested(String runId) {
        try {
            // Queried with plain JDBC rather than the Hibernate session, and the data source is
            // fetched from the context on every call.
            DataSource dataSource = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
            
            try (Connection conn = dataSource.getConnection()) {
                String sql = "SELECT COUNT(*) FROM ai_agent_abort_request WHERE run_id = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, runId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            // Any count above zero counts as requested, so duplicate rows for a
                            // run still give true.
                            return rs.getInt(1) > 0;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LogUtil.error(AgentAbortRequestDaoImpl.class.getName(), e, "Error checking abort request for runId: " + runId);
            // A database failure is reported as false, the same answer as no request.
            return false;
        }
    }

    @Override
    public void clear(String runId) {
        try {
            transactionTemplate.execute(status -> {
                // Deletes every row for the run id; when none exist the update affects zero rows
                // and raises nothing.
                findSession().createQuery("DELETE FROM AgentAbortRequest WHERE runId = :runId")
                        .setParameter("runId", runId)
                        .executeUpdate();
                return null;
            });
        } catch (Exception e) {
            // Unlike request, the error is not rethrown, so the caller cannot tell the row may
            // still be there.
            LogUtil.error(AgentAbortRequestDaoImpl.class.getName(), e, "Error clearing abort request for runId: " + runId);
        }
    }
}
