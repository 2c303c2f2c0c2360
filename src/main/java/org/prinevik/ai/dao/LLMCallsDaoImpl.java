/*
 * Stores and queries LLMCalls records through AbstractSpringDao's generic find, count,
 * saveOrUpdate and delete, always passing the entity name "LLMCalls". Each method fetches the
 * host's transactionTemplate bean and does its work inside a callback, so every public call runs
 * in its own transaction. The ById variants add user and session filters to any caller condition
 * and put their two values after the caller's parameters. Failures are logged and swallowed:
 * finders and counters then return null, and save and delete return normally. delete first looks
 * the entry up with get and removes only what that returns.
 */
package org.prinevik.ai.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.prinevik.ai.designer.model.LLMCalls;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class LLMCallsDaoImpl extends AbstractSpringDao implements LLMCallsDao {

    /**
     * Passes the caller's condition and parameters through unchanged; sort with desc orders the
     * rows, and start with rows pages them.
     */
    @Override
    public Collection<LLMCalls> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<LLMCalls> obj = ((Collection<LLMCalls>) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    return find("LLMCalls", condition, params, sort, desc, start, rows);
                }
            }));
            return obj;
        } catch (Exception e) {
            // The error is logged with an empty message and the method falls through to return
            // null, so a null result can mean a failed query.
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return null;
    }   
    
    @Override
    public Collection<LLMCalls> findById(String userId, String sessionId, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<LLMCalls> obj = ((Collection<LLMCalls>) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    
                    // A null or empty condition becomes a fresh where clause; otherwise the filter
                    // is and-ed onto the caller's text, which must already contain its own where.
                    // Example: "where e.status = ?" becomes "where e.status = ? and e.userId = ?
                    // and e.sessionId = ?".
                    String conds = condition;
                    
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    } else {
                        conds = conds + " and e.userId = ? and e.sessionId = ?";
                    }
                    
                    // Values must follow placeholder order: the caller's parameters first, then
                    // userId and sessionId for the two appended placeholders. Example: params
                    // {"done"} becomes {"done", userId, sessionId}; null params give just {userId,
                    // sessionId}.
                    List list = new ArrayList();
                    
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(userId);
                    list.add(sessionId);
                    
                    
                    return find("LLMCalls", conds, list.toArray(), sort, desc, start, rows);
                }
            }));
            return obj;
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return null;
    } 
    
    @Override
    public Long count(String condition, Object[] params) {
        // Starts as null, so a failure returns null rather than zero.
        Long count = null;
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            count = (Long) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    return count("LLMCalls", condition, params);
                }
            });

        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return count;
    } 
    
    @Override
    public Long countById(String userId, String sessionId, String condition, Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long count = (Long) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    
                    // Builds the same appended filter and parameter list as findById, but returns
                    // the number of matching rows instead of the rows themselves.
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
                    
                    return count("LLMCalls", conds, list.toArray());
                }
            });

            return  count;
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return null;
    } 
    
    @Override
    public LLMCalls get(String userId, String sessionId){
        String entityName = "LLMCalls";
        String condition = "WHERE e.userId = ? and e.sessionId = ?";
        final Object[] params = new Object[]{userId, sessionId};
        String sort = "createdAt";
        Boolean desc = true;
        Integer start = 0;
        Integer rows = 1;
        
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            LLMCalls jobDefinition = (LLMCalls) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // Sorts by createdAt descending and reads one row from offset 0, so the most
                    // recently created record for the user and session is returned; an empty or
                    // null result yields null.
                    Collection<LLMCalls> result = find("LLMCalls", "WHERE e.userId = ? and e.sessionId = ?", params, "createdAt", desc, start, rows);
                    if (result != null && !result.isEmpty()) {
                        return result.iterator().next();
                    }
                    return null;
                }
            });
            return jobDefinition;
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return null;
    }
    
    @Override
    public void save(LLMCalls llmCalls) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // The true returned below is only the callback's result; save ignores it.
                    saveOrUpdate("LLMCalls", llmCalls);

                    return true;
                }
            });
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
    }

    @Override
    public void delete(String userId, String sessionId) {
        try {
            // The lookup runs in its own transaction before the delete transaction starts; when
            // nothing matches, no delete is attempted. Only the newest record for the pair is
            // removed, so any older records with the same ids remain.
            final LLMCalls llmCalls = get(userId, sessionId);
            if (llmCalls != null) {
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                transactionTemplate.execute(new TransactionCallback() {

                    public Object doInTransaction(TransactionStatus ts) {
                        delete("LLMCalls", llmCalls);
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
    }
}
