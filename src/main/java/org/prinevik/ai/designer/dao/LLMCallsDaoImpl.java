/*
 * Reads and writes LLM call records under the entity name LLMCalls, each operation in a
 * transaction from the transactionTemplate bean. The ById variants append a user and session
 * filter to the caller's condition and parameters. get picks the newest record for the pair by
 * createdAt. delete first calls get, then removes that one record in a second transaction.
 * Exceptions are logged and swallowed: lookups and counts return null, and writes simply do
 * nothing.
 */
package org.prinevik.ai.designer.dao;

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
     * Passes the condition and params through unchanged. Conditions in this class refer to the
     * entity by the alias e, with one ? per element of params.
     */
    public Collection<LLMCalls> find(final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<LLMCalls> obj = (Collection<LLMCalls>) transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    return find("LLMCalls", condition, params, sort, desc, start, rows);
                }
            });

            return obj;

        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public Collection<LLMCalls> findById(final String userId, final String sessionId, final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<LLMCalls> obj = (Collection<LLMCalls>) transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // A null or empty condition becomes just the id clause. Otherwise the clause
                    // is joined with "and", so a non-empty condition must already begin with
                    // "where". Example: "where e.status = ?" becomes "where e.status = ? and
                    // e.userId = ? and e.sessionId = ?".
                    String conds = condition;
                    if (conds == null || conds.isEmpty()) {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    } else {
                        conds += " and e.userId = ? and e.sessionId = ?";
                    }
                    // Caller parameters keep their order, then userId and sessionId follow to
                    // match the two placeholders appended last. Example: params [done] become
                    // [done, u1, s1].
                    List list = new ArrayList();
                    if (params != null) {
                        list.addAll(Arrays.asList(params));
                    }
                    list.add(userId);
                    list.add(sessionId);
                    
                    return find("LLMCalls", conds, list.toArray(), sort, desc, start, rows);
                }
            });

            return obj;

        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return null;
    }

    public Long count(final String condition, final Object[] params) {
        // Stays null if the template throws, so a failed count here reads as null rather than
        // zero.
        Long count = null;
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            count = (Long) transactionTemplate.execute(new TransactionCallback<Object>() {

                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    return count("LLMCalls", condition, params);
                }
            });
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        return count;
    }

    public Long countById(final String userId, final String sessionId, final String condition, final Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long count = (Long) transactionTemplate.execute(new TransactionCallback<Object>() {

                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    // Same condition and parameter building as findById, so the count matches the
                    // rows that findById would page through.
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
                    return count("LLMCalls", conds, list.toArray());
                }
            });
            return count;
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
        // Reached only after an exception, so null means the count failed, not that nothing
        // matched.
        return null;
    }

    public LLMCalls get(final String userId, final String sessionId) {
        final String entityName = "LLMCalls";
        // Sorted newest first by createdAt with one row, so when several records share the pair
        // only the latest is returned.
        final String condition = "WHERE e.userId = ? and e.sessionId = ?";
        final Object[] params = new Object[]{userId, sessionId};
        final String sort = "createdAt";
        final Boolean desc = true;
        final Integer start = 0;
        final Integer rows = 1;
        
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            LLMCalls jobDefinition = (LLMCalls) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // Calls the inherited entity-name find from inside the anonymous callback. A
                    // null or empty result gives null.
                    Collection<LLMCalls> result = LLMCallsDaoImpl.this.find(entityName, condition, params, sort, desc, start, rows);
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

    public void save(final LLMCalls llmCalls) {
        try {
            final String entityName = "LLMCalls";
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback<Object>() {
                public Object doInTransaction(TransactionStatus ts) {
                    // Writes the record through the inherited saveOrUpdate keyed by entity name.
                    // The returned true is not used by the caller.
                    LLMCallsDaoImpl.this.saveOrUpdate(entityName, llmCalls);
                    return true;
                }
            }
            );
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }

    }

    public void delete(final String userId, final String sessionId) {
        try {
            // The lookup runs in its own transaction before the delete's transaction. Only the
            // newest record for the pair is removed, and when none exists nothing happens.
            final LLMCalls llmCalls = get(userId, sessionId);
            if (llmCalls != null) {
                final String entityName = "LLMCalls";
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                transactionTemplate.execute(new TransactionCallback<Object>() {
                    public Object doInTransaction(TransactionStatus ts) {
                        // Calls the inherited two-argument delete with the entity name, not this
                        // public method.
                        LLMCallsDaoImpl.this.delete(entityName, llmCalls);
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
    }
    
}
