/*
 * Reads, writes and aggregates LLMCalls records, scoped by a user id and session id pair. Each
 * method fetches the transactionTemplate bean from the application context and runs its work in a
 * callback. That callback calls the inherited find, count, saveOrUpdate and delete helpers or, for
 * analytics, builds an HQL query on the current Hibernate session. The ById variants add the user
 * and session filters to a condition the caller supplies, while get returns the newest record for
 * the pair and delete removes that record. Failures are logged and swallowed: lookups return null,
 * analytics return an empty list, and writes return silently.
 */
package org.prinevik.ai.config.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.query.Query;
import org.prinevik.ai.config.model.LLMCalls;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class LLMCallsDaoImpl extends AbstractSpringDao implements LLMCallsDao {
    /**
     * Runs the generic find for the LLMCalls entity inside a transaction, passing condition,
     * params and paging straight through; any exception is logged and becomes a null result, so
     * callers must handle null apart from an empty collection.
     */
    @Override
    public Collection<LLMCalls> find(final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<LLMCalls> obj = (Collection<LLMCalls>) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    return find("LLMCalls", condition, params, sort, desc, start, rows);
                }
            });
            return obj;
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
            return null;
        }
    }

    @Override
    public Collection<LLMCalls> findById(final String userId, final String sessionId, final String condition, final Object[] params, final String sort, final Boolean desc, final Integer start, final Integer rows) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Collection<LLMCalls> obj = (Collection<LLMCalls>) transactionTemplate.execute(new TransactionCallback() {
                @Override
                public Object doInTransaction(TransactionStatus ts) {
                    String conds = condition;
                    // A non-empty condition must already start with its own where clause, because
                    // the user and session filters are joined with "and"; for a null or empty
                    // condition the method supplies the where itself. Example: "where e.llmModel =
                    // ?" becomes "where e.llmModel = ? and e.userId = ? and e.sessionId = ?".
                    if (conds != null && !conds.isEmpty()) {
                        conds += " and e.userId = ? and e.sessionId = ?";
                    } else {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    }
                    // Positional parameters are matched in order, so the caller's values come
                    // first and userId then sessionId are appended last to line up with the two
                    // placeholders added above; with params ["m1"] the final array is ["m1",
                    // userId, sessionId].
                    List list = new ArrayList();
                    if(params != null){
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
            return null;
        }
    }
    
    /**
     * Returns null when the query fails, since count starts as null and is only replaced by the
     * callback result.
     */
    @Override
    public Long count(final String condition, final Object[] params) {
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

    /**
     * Builds the same condition and parameter list as findById, so a count and a page requested
     * with the same arguments cover the same rows; errors are logged and return null.
     */
    @Override
    public Long countById(final String userId, final String sessionId, final String condition, final Object[] params) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            Long count = (Long) transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    String conds = condition;
                    if (conds != null && !conds.isEmpty()) {
                        conds += " and e.userId = ? and e.sessionId = ?";
                    } else {
                        conds = "where e.userId = ? and e.sessionId = ?";
                    }
                    List list = new ArrayList();
                    if(params != null){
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
            return null;
        }
    }
    
    /**
     * Fetches the most recent record for the user and session pair by sorting on createdAt
     * descending and asking for one row from offset 0; the callback passes its own literal entity,
     * condition and sort strings, while params, desc, start and rows come from the locals.
     */
    @Override
    public LLMCalls get(final String userId, final String sessionId) {
        
        final String entityName = "LLMCalls";
        final String condition = "WHERE e.userId = ? and e.sessionId = ?";
        final Object[] params = new Object[]{userId, sessionId};
        final String sort = "createdAt";
        final Boolean desc = true;
        final Integer start = 0;
        final Integer rows = 1;
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            LLMCalls jobDefinition = (LLMCalls)transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    Collection<LLMCalls> result = find("LLMCalls", 
                        "WHERE e.userId = ? and e.sessionId = ?", 
                        params, 
                        "createdAt", desc, start, rows);
                    // An empty or null result becomes null, so callers cannot tell a missing
                    // record from a failed lookup, which also returns null after logging.
                    if(result != null && !result.isEmpty()){
                        return result.iterator().next();
                    }else{
                        return null;
                    }
                }
            });
            return jobDefinition;
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
            return null;
        }
    }
    
    /**
     * Calls saveOrUpdate inside a transaction; the boolean return only satisfies the callback
     * signature, and a failure is logged without being rethrown, so the caller gets no signal that
     * the write did not happen.
     */
    @Override
    public void save(final LLMCalls llmCalls) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus ts) {
                    saveOrUpdate("LLMCalls", llmCalls);
                    return true;
                }
            });
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "");
        }
    }
    
    @Override
    public void delete(final String userId, final String sessionId){
        try {
            // The lookup runs in its own transaction before the delete opens a second one, so only
            // the newest record for the pair is removed, and nothing happens when get finds none
            // or fails.
            final LLMCalls llmCalls = get(userId, sessionId);
            if(llmCalls != null){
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

    /**
     * Aggregates call counts and token sums per group; each result row is [group value, call
     * count, prompt token sum, completion token sum], ordered by group value ascending.
     */
    @Override
    public List<Object[]> getUsageAnalytic(final String userId, final String sessionId, final String groupBy, final String startDate, final String endDate) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            // Allow-list mapping of safe fields
            final List<String> allowedGroupBy = Arrays.asList("pluginName", "pluginClassName", "pluginVersion", "modelClass", "llmModel", "DATE(e.createdAt)");
            // Any groupBy outside the list, including null, falls back to modelClass, so only
            // these fixed strings are ever concatenated into the query. The date expression
            // already carries its alias and is used as is, while plain field names get the e.
            // prefix: llmModel becomes e.llmModel, but DATE(e.createdAt) stays unchanged.
            final String groupByFinal = allowedGroupBy.contains(groupBy) ? groupBy : "modelClass";
            
            // Build safe HQL field path
            final String groupByExpr = groupByFinal.contains("(") ? groupByFinal : "e." + groupByFinal;

            return (List<Object[]>) transactionTemplate.execute(ts -> {
                // The always-true 1=1 lets every optional filter below begin with AND, whichever
                // ones are present.
                StringBuilder hql = new StringBuilder("SELECT " + groupByExpr + ", COUNT(e.id), SUM(e.promptTokens), SUM(e.completionTokens) FROM LLMCalls e WHERE 1=1 ");

                // Each filter is added only for a non-null, non-empty value, and the binding block
                // further down repeats exactly the same tests. The two must stay in step, since a
                // parameter bound without its clause, or a clause left unbound, makes the query
                // fail and the method return an empty list.
                if (userId != null && !userId.isEmpty()) {
                    hql.append("AND e.userId = :userId ");
                }
                if (sessionId != null && !sessionId.isEmpty()) {
                    hql.append("AND e.sessionId = :sessionId ");
                }
                if (startDate != null && !startDate.isEmpty()) {
                    hql.append("AND e.createdAt >= :startDate ");
                }
                if (endDate != null && !endDate.isEmpty()) {
                    hql.append("AND e.createdAt <= :endDate ");
                }

                hql.append("GROUP BY " + groupByExpr + " ORDER BY " + groupByExpr + " ASC");

                // The query runs on the current session inside the template's callback, so it
                // shares the transaction the template opened.
                Query query = getSessionFactory().getCurrentSession().createQuery(hql.toString());

                if (userId != null && !userId.isEmpty()) {
                    query.setParameter("userId", userId);
                }
                if (sessionId != null && !sessionId.isEmpty()) {
                    query.setParameter("sessionId", sessionId);
                }
                if (startDate != null && !startDate.isEmpty()) {
                    // The dates are bound as the strings received, leaving their comparison with
                    // createdAt to Hibernate and the database.
                    query.setParameter("startDate", startDate);
                }
                if (endDate != null && !endDate.isEmpty()) {
                    query.setParameter("endDate", endDate);
                }
                
                return query.list();
            });
        } catch (Exception e) {
            // Errors yield an empty list rather than null, so callers can iterate the result
            // without a null check.
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "Error fetching flexible usage analytics");
            return new ArrayList<>();
        }
    }

    /**
     * Filters like getUsageAnalytic but also splits every group by calendar day: each row is
     * [group value, date, call count, prompt token sum, completion token sum], sorted by group and
     * then by date.
     */
    @Override
    public List<Object[]> getUsageAnalyticByGroupAndDate(final String userId, final String sessionId, final String groupBy, final String startDate, final String endDate) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");

            // Allow-list mapping of safe fields for DB Group By args
            final List<String> allowedGroupBy = Arrays.asList("pluginName", "pluginClassName", "pluginVersion", "modelClass", "llmModel");
            // The allow-list leaves out the date expression because the date is already the second
            // grouping column; unknown or null values again fall back to modelClass, and the
            // chosen name is always prefixed with e.
            final String groupByFinal = allowedGroupBy.contains(groupBy) ? groupBy : "modelClass";

            return (List<Object[]>) transactionTemplate.execute(ts -> {
                // Group by the selected column and the creation date
                StringBuilder hql = new StringBuilder("SELECT e." + groupByFinal + ", DATE(e.createdAt), COUNT(e.id), SUM(e.promptTokens), SUM(e.completionTokens) FROM LLMCalls e WHERE 1=1 ");

                if (userId != null && !userId.isEmpty()) {
                    hql.append("AND e.userId = :userId ");
                }
                if (sessionId != null && !sessionId.isEmpty()) {
                    hql.append("AND e.sessionId = :sessionId ");
                }
                if (startDate != null && !startDate.isEmpty()) {
                    hql.append("AND e.createdAt >= :startDate ");
                }
                if (endDate != null && !endDate.isEmpty()) {
                    hql.append("AND e.createdAt <= :endDate ");
                }

                // GROUP BY and ORDER BY use the same two expressions as the first two SELECT
                // columns, so each pair of group value and day yields exactly one row.
                hql.append("GROUP BY e." + groupByFinal + ", DATE(e.createdAt) ORDER BY e." + groupByFinal + " ASC, DATE(e.createdAt) ASC");

                Query query = getSessionFactory().getCurrentSession().createQuery(hql.toString());

                // These bindings mirror the clauses appended above one for one, under the same
                // emptiness checks.
                if (userId != null && !userId.isEmpty()) { query.setParameter("userId", userId); }
                if (sessionId != null && !sessionId.isEmpty()) { query.setParameter("sessionId", sessionId); }
                if (startDate != null && !startDate.isEmpty()) { query.setParameter("startDate", startDate); }
                if (endDate != null && !endDate.isEmpty()) { query.setParameter("endDate", endDate); }

                return query.list();
            });
        } catch (Exception e) {
            LogUtil.error(LLMCallsDaoImpl.class.getName(), e, "Error fetching grouped+dated usage analytics");
            return new ArrayList<>();
        }
    }
}
