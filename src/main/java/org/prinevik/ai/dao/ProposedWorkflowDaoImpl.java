/*
 * Stores and queries ProposedWorkflow records through AbstractSpringDao's generic find, count,
 * saveOrUpdate and delete, using the entity name "ProposedWorkflow". Each method looks up the
 * host's transactionTemplate bean and runs its query in a callback, giving each public call its
 * own transaction. The ById methods append user and session placeholders after any caller
 * condition and add their values after the caller's parameters. Exceptions are logged and
 * swallowed, so queries then return null and save or delete simply return. delete removes the
 * record that get returns, found in a separate, earlier transaction.
 */
package org.prinevik.ai.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.prinevik.ai.model.ProposedWorkflow;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class ProposedWorkflowDaoImpl extends AbstractSpringDao implements ProposedWorkflowDao {

    /**
     * Forwards the caller's condition, parameters, sorting and paging to the generic finder
     * without adding any filter.
     */
    @Override
    public Collection<ProposedWorkflow> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<ProposedWorkflow> obj = ((Collection<ProposedWorkflow>) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    return find("ProposedWorkflow", condition, params, sort, desc, start, rows);
                }
            }));
            return obj;
        } catch (Exception e) {
            // Logs the failure with an empty message and falls through to return null, so callers
            // cannot tell a failure from a null result by the return value alone.
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }   
    
    @Override
    public Collection<ProposedWorkflow> findById(String userId, String sessionId, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<ProposedWorkflow> obj = ((Collection<ProposedWorkflow>) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    
                    String conds = condition;
                    
                    // With no caller condition the filter opens its own where clause; otherwise it
                    // is joined with "and", so the caller's text must already begin the where
                    // clause. Example: "where e.status = ?" turns into "where e.status = ? and
                    // e.userId = ? and e.sessionId = ?".
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    } else {
                        conds = conds + " and e.userId = ? and e.sessionId = ?";
                    }
                    
                    // The placeholders are filled positionally, so userId and sessionId must come
                    // after every caller value. Example: params {"draft", 5} becomes {"draft", 5,
                    // userId, sessionId}.
                    List list = new ArrayList();
                    
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(userId);
                    list.add(sessionId);
                    
                    return find("ProposedWorkflow", conds, list.toArray(), sort, desc, start, rows);
                }
            }));
            return obj;
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }  
    
    @Override
    public Long count(String condition, Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long count = (Long) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    return count("ProposedWorkflow", condition, params);
                }
            });

            // On failure this line is skipped and the method returns null rather than zero.
            return count;
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    } 
    
    @Override
    public Long countById(String userId, String sessionId, String condition, Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long count = (Long) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    
                    // Narrows the count to one user and session with the same condition and
                    // parameter building as findById.
                    String conds = condition;
                    
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    } else {
                        conds = conds + " and e.userId = ? and e.sessionId = ?";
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

            return  count;
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
        return null;
    }  
    
    @Override
    public ProposedWorkflow get(String userId, String sessionId){
        String entityName = "ProposedWorkflow";
        String condition = "WHERE e.userId = ? and e.sessionId = ?";
        final Object[] params = new Object[]{userId, sessionId};
        String sort = "createdAt";
        Boolean desc = true;
        Integer start = 0;
        Integer rows = 1;
        
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            ProposedWorkflow jobDefinition = (ProposedWorkflow) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // Sorts by createdAt descending and reads one row from offset 0, so the latest
                    // proposal for the user and session wins. When no row matches, null is
                    // returned.
                    Collection<ProposedWorkflow> result = find("ProposedWorkflow", "WHERE e.userId = ? and e.sessionId = ?", params, "createdAt", desc, start, rows);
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
    
     @Override
    public void save(final ProposedWorkflow proposedWorkflow) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // Insert or update goes through the inherited saveOrUpdate; the true returned
                    // here is discarded by save.
                    saveOrUpdate("ProposedWorkflow", proposedWorkflow);

                    return true;
                }
            });
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
    }

    @Override
    public void delete(String userId, String sessionId) {
        try {
            // The lookup finishes in its own transaction before the delete transaction begins; a
            // missing record skips the delete entirely. Because get reads only the newest row,
            // earlier rows for the same user and session stay in place.
            final ProposedWorkflow proposedWorkflow = get(userId, sessionId);
            if (proposedWorkflow != null) {
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                transactionTemplate.execute(new TransactionCallback() {

                    public Object doInTransaction(TransactionStatus ts) {
                        delete("ProposedWorkflow", proposedWorkflow);
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(ProposedWorkflowDaoImpl.class.getName(), e, "");
        }
    }
    
}
