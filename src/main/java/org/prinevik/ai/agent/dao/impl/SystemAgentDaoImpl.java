package org.prinevik.ai.agent.dao.impl;

import java.util.Objects;

import org.prinevik.ai.agent.dao.SystemAgentDao;
import org.prinevik.ai.agent.model.SystemAgent;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores system agent definitions by agent id. Every call runs inside the transaction template;
 * errors are logged.
 */
public class SystemAgentDaoImpl extends AbstractSpringDao implements SystemAgentDao {

    private final TransactionTemplate transactionTemplate;

    public SystemAgentDaoImpl() {
        this.transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
    }

    @Override
    public SystemAgent findById(String id) {
        try {
            return (SystemAgent) transactionTemplate.execute(status -> getSessionFactory().getCurrentSession().get("SystemAgent", id));
        } catch (Exception e) {
            LogUtil.error(SystemAgentDaoImpl.class.getName(), e, "Error finding SystemAgent: " + id);
            return null;
        }
    }

    /**
     * Writes only a new agent, or one whose name or definition differs from the stored row.
     */
    @Override
    public void saveOrUpdateIfChanged(SystemAgent systemAgent) {
        try {
            transactionTemplate.execute(status -> {
                SystemAgent stored = (SystemAgent) getSessionFactory().getCurrentSession().get("SystemAgent", systemAgent.getId());
                if (stored == null) {
                    saveOrUpdate("SystemAgent", systemAgent);
                } else if (!Objects.equals(stored.getName(), systemAgent.getName())
                        || !Objects.equals(stored.getDefinition(), systemAgent.getDefinition())) {
                    // The stored instance belongs to this session, so it is updated in place.
                    stored.setName(systemAgent.getName());
                    stored.setDefinition(systemAgent.getDefinition());
                    saveOrUpdate("SystemAgent", stored);
                }
                return null;
            });
        } catch (Exception e) {
            LogUtil.error(SystemAgentDaoImpl.class.getName(), e, "Error saving SystemAgent: " + systemAgent.getId());
        }
    }
}
