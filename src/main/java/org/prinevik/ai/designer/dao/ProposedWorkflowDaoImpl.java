/*
 * Reads and writes proposed workflows under the entity name ProposedWorkflow, each operation in a
 * transaction from the transactionTemplate bean. The ById variants add a user and session filter
 * to the caller's condition and parameter list. get and getBySessionId each return the single
 * newest match by createdAt. delete looks the record up with get first and then removes it in a
 * second transaction. Every exception is logged and swallowed, so lookups and counts return null
 * and writes do nothing.
 */
package org.prinevik.ai.designer.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.prinevik.ai.designer.model.ProposedWorkflow;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class ProposedWorkflowDaoImpl extends AbstractSpringDao implements ProposedWorkflowDao {

    public Collection<ProposedWorkflow> find(final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            // The template is fetched by bean name on each call, so the application context must
            // already be available.
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<ProposedWorkflow> obj = (Collection<ProposedWorkflow>) transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // Resolves to the inherited seven-argument find keyed by entity name, not to
                    // this method.
                    return find("ProposedWorkflow", condition, params, sort, desc, start, rows);
                }
            });

            return obj;

        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public Collection<ProposedWorkflow> findById(final String userId, final String sessionId, final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<ProposedWorkflow> obj = (Collection<ProposedWorkflow>) transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // A null or empty condition becomes only the id clause. A non-empty one gets "
                    // and ..." appended, so it must start with "where" itself. Example: "where
                    // e.state = ?" becomes "where e.state = ? and e.userId = ? and e.sessionId =
                    // ?".
                    String conds = condition;
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    } else {
                        conds += " and e.userId = ? and e.sessionId = ?";
                    }
                    // The order must match the placeholders: caller params first, then userId and
                    // sessionId. Example: [draft] becomes [draft, u1, s1].
                    List list = new ArrayList();
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(userId);
                    list.add(sessionId);
                    
                    return find("ProposedWorkflow", conds, list.toArray(), sort, desc, start, rows);
                }
            });

            return obj;

        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public Long count(final String condition, final Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long count = (Long) transactionTemplate.execute(new TransactionCallback<Object>() {

                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    return count("ProposedWorkflow", condition, params);
                }
            });
            return count;
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        // Reached only after an exception, so null here means the count failed rather than matched
        // nothing.
        return null;
    }

    public Long countById(final String userId, final String sessionId, final String condition, final Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long count = (Long) transactionTemplate.execute(new TransactionCallback<Object>() {

                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // Built exactly as in findById, so this count agrees with the rows findById
                    // pages through.
                    String conds = condition;
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    } else {
                        conds += " and e.userId = ? and e.sessionId = ?";
                    }
                    List list = new ArrayList();
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(userId);
                    list.add(sessionId);
                    return count("ProposedWorkflow", conds, list.toArray());
                }
            });
            return count;
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public ProposedWorkflow get(final String userId, final String sessionId) {
        final String entityName = "ProposedWorkflow";
        // Sorted newest first by createdAt, taking one row, so several records for the same pair
        // resolve to the latest.
        final String condition = "WHERE e.userId = ? and e.sessionId = ?";
        final Object[] params = new Object[]{userId, sessionId};
        final String sort = "createdAt";
        final Boolean desc = true;
        final Integer start = 0;
        final Integer rows = 1;
        
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            ProposedWorkflow jobDefinition = (ProposedWorkflow) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // A null or empty result becomes null, which both callers and delete read as
                    // "no record".
                    Collection<ProposedWorkflow> result = ProposedWorkflowDaoImpl.this.find(entityName, condition, params, sort, desc, start, rows);
                    if (result != null && !result.isEmpty()) {
                        return result.iterator().next();
                    }
                    return null;
                }
            });
            return jobDefinition;
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    /**
     * Ignores the user id, so if different users share a session id, the newest workflow among
     * them is returned.
     */
    public ProposedWorkflow getBySessionId(final String sessionId) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            ProposedWorkflow proposedWorkflow = (ProposedWorkflow) transactionTemplate.execute(new TransactionCallback() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    // The same newest-first, single-row query as get, filtered only by
                    // e.sessionId.
                    Collection<ProposedWorkflow> result = ProposedWorkflowDaoImpl.this.find("ProposedWorkflow", "WHERE e.sessionId = ?", new Object[]{sessionId}, "createdAt", true, 0, 1);
                    if (result != null && !result.isEmpty()) {
                        return result.iterator().next();
                    }
                    return null;  
                }
            });
            return proposedWorkflow;
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public void save(final ProposedWorkflow proposedWorkflow) {
        try {
            final String entityName = "ProposedWorkflow";
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // Writes through the inherited entity-name saveOrUpdate. Errors are logged in
                    // the catch below, so the caller cannot tell whether the write happened.
                    ProposedWorkflowDaoImpl.this.saveOrUpdate(entityName, proposedWorkflow);
                    return true;
                }
            }
            );
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }

    }

    public void delete(final String userId, final String sessionId) {
        try {
            // The lookup and the removal run in two separate transactions. Only the newest
            // workflow for the pair is deleted, and a missing one makes this a no-op.
            final ProposedWorkflow proposedWorkflow = get(userId, sessionId);
            if (proposedWorkflow != null) {
                final String entityName = "ProposedWorkflow";
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    public Object doInTransaction(TransactionStatus ts) {
                        // Calls the inherited two-argument delete keyed by entity name, not this
                        // public method, so there is no recursion.
                        ProposedWorkflowDaoImpl.this.delete(entityName, proposedWorkflow);
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
    }
    
}
