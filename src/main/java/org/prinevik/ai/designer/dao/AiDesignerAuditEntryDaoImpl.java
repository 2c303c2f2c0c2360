/*
 * Stores and queries audit entries under the entity name AiDesignerAuditEntry. Each operation runs
 * inside a transaction from the application's transactionTemplate bean. Every method catches any
 * exception, logs it and returns a fallback instead of throwing. After a failure, find returns
 * null, count returns zero and save returns as if nothing happened.
 */
package org.prinevik.ai.designer.dao;

import java.util.Collection;

import org.prinevik.ai.designer.model.AiDesignerAuditEntry;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class AiDesignerAuditEntryDaoImpl extends AbstractSpringDao implements AiDesignerAuditEntryDao {

    public void save(final AiDesignerAuditEntry aiDesignerAuditEntry) {
        try {
            // The template is looked up by bean name from the application context on every call
            // rather than held in a field.
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // Runs the inherited entity-name helper inside the transaction. Any error is
                    // caught below, so the caller never learns whether the entry was written.
                    saveOrUpdate("AiDesignerAuditEntry", aiDesignerAuditEntry);
                    return null;
                }
            });
        } catch (Exception e) {
            LogUtil.error(AiDesignerAuditEntryDaoImpl.class.getName(), e, "");
        }
    }

    public Collection<AiDesignerAuditEntry> find(final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<AiDesignerAuditEntry> obj = (Collection<AiDesignerAuditEntry>) transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // Resolves to the inherited seven-argument find that takes the entity name,
                    // not to this six-argument method, so it does not recurse.
                    return find("AiDesignerAuditEntry", condition, params, sort, desc, start, rows);
                }
            });

            return obj;

        } catch (Exception e) {
            LogUtil.error(AiDesignerAuditEntryDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public Long count(final String condition, final Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long obj = (Long) transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    return count("AiDesignerAuditEntry", condition, params);
                }
            });

            return obj;

        } catch (Exception e) {
            LogUtil.error(AiDesignerAuditEntryDaoImpl.class.getName(), e, "");
        }
        // A failed count reads as zero, the same as a query that matched nothing.
        return 0l;
    }
    
}
