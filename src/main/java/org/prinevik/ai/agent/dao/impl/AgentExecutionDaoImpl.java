/*
 * Saves and queries agent execution records through Hibernate, with each call in its own
 * transaction from the Spring transaction template. findAllRuns and countRuns build the same HQL
 * WHERE clause from optional filters, numbering positional parameters in the order the filters are
 * added, so a listed page and its total count use identical conditions; findAllRuns also adds a
 * sort column chosen from a fixed set and optional paging. Every method logs and swallows errors,
 * answering null, an empty list or zero, so a failure looks like no data to callers.
 */
package org.prinevik.ai.agent.dao.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.prinevik.ai.agent.dao.AgentExecutionDao;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.springframework.transaction.support.TransactionTemplate;

public class AgentExecutionDaoImpl extends AbstractSpringDao implements AgentExecutionDao {

    private final TransactionTemplate transactionTemplate;

    public AgentExecutionDaoImpl() {
        this.transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
    }

    /**
     * Hibernate's current session is tied to the active transaction, so this is only called inside
     * transactionTemplate callbacks.
     */
    private Session getCurrentSession() {
        return this.getSessionFactory().getCurrentSession();
    }

    @Override
    public void save(AgentExecution execution) {
        try {
            transactionTemplate.execute(status -> {
                saveOrUpdate("AgentExecution", execution);
                return true;
            });
        } catch (Exception e) {
            // Save failures are only logged; the caller gets no signal that the record was not
            // stored.
            LogUtil.error(AgentExecutionDaoImpl.class.getName(), e, "Error saving AgentExecution");
        }
    }

    @Override
    public AgentExecution findByRunId(String runId) {
        try {
            return transactionTemplate.execute(status -> {
                Session session = getCurrentSession();
                Query<AgentExecution> query = session.createQuery("FROM AgentExecution e WHERE e.runId = ?1",
                        AgentExecution.class);
                query.setParameter(1, runId);
                List<AgentExecution> list = query.list();
                // There is no ORDER BY, so if several records share a run id, which one is
                // returned is not fixed; no match gives null.
                return list == null || list.isEmpty() ? (AgentExecution) null : list.get(0);
            });
        } catch (Exception e) {
            LogUtil.error(AgentExecutionDaoImpl.class.getName(), e, "Error finding execution by runId: " + runId);
            return null;
        }
    }

    @Override
    public List<AgentExecution> findAllRuns(String fieldName, Boolean descending, Integer start, Integer rows,
            String appId, String agentName,
            String runId, String username,
            String fullName, String status, String agentType,
            String dateFrom, String dateTo) {
        try {
            // sortField is concatenated into the HQL text rather than bound, so only the fixed
            // names in the switch below can reach the query.
            String sortField = "createdAt";

            // Map the requested sort field onto a known column; anything else sorts by creation time
            if (fieldName != null) {
                switch (fieldName) {
                    case "id":
                        sortField = "runId"; break;
                    case "appId":
                        sortField = "appId"; break;
                    case "agentName":
                        sortField = "agentName"; break;
                    case "createdAt":
                    // startTime is accepted as an alias and sorts by createdAt.
                    case "startTime":
                        sortField = "createdAt"; break;
                    case "status":
                        sortField = "status"; break;
                    case "runId":
                        sortField = "runId"; break;
                    default:
                        sortField = "createdAt"; break;
                }
            }

            // A null descending flag sorts ascending.
            String order = (descending != null && descending) ? "DESC" : "ASC";

            StringBuilder predicates = new StringBuilder();
            // Base condition that drops records without a run id and lets every later filter start
            // with AND.
            predicates.append("WHERE e.runId IS NOT NULL ");
            
            List<Object> params = new ArrayList<>();
            // Each filter appends its placeholder number and its value together, so placeholder ?n
            // always matches params index n-1; for example, with only appId and status given,
            // appId is ?1 and status ?2.
            int paramIdx = 1;
            
            if (appId != null && !appId.isEmpty()) {
                predicates.append("AND e.appId = ?").append(paramIdx++).append(" ");
                params.add(appId);
            }
            if (runId != null && !runId.isEmpty()) {
                predicates.append("AND lower(e.runId) LIKE ?").append(paramIdx++).append(" ");
                // Text filters match case-insensitively anywhere in the value: a runId of AbC
                // becomes the pattern %abc% against lower(e.runId).
                params.add("%" + runId.toLowerCase() + "%");
            }
            if (agentName != null && !agentName.isEmpty()) {
                predicates.append("AND lower(e.agentName) LIKE ?").append(paramIdx++).append(" ");
                params.add("%" + agentName.toLowerCase() + "%");
            }
            if (username != null && !username.isEmpty()) {
                predicates.append("AND lower(e.username) LIKE ?").append(paramIdx++).append(" ");
                params.add("%" + username.toLowerCase() + "%");
            }
            if (fullName != null && !fullName.isEmpty()) {
                predicates.append("AND lower(e.fullName) LIKE ?").append(paramIdx++).append(" ");
                params.add("%" + fullName.toLowerCase() + "%");
            }
            if (agentType != null && !agentType.isEmpty()) {
                predicates.append("AND e.agentType = ?").append(paramIdx++).append(" ");
                params.add(agentType);
            }
            if (status != null && !status.isEmpty()) {
                predicates.append("AND e.status = ?").append(paramIdx++).append(" ");
                // The status string must be an exact AgentTraceStatus constant name; any other
                // value throws, which the outer catch turns into an empty list.
                params.add(AgentTraceStatus.valueOf(status));
            }
            // Dates are parsed as yyyy-MM-dd at midnight in the JVM's default time zone; a string
            // that fails to parse drops that filter instead of failing the query.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (dateFrom != null && !dateFrom.isEmpty()) {
                try {
                    Date from = sdf.parse(dateFrom);
                    predicates.append("AND e.createdAt >= ?").append(paramIdx++).append(" ");
                    params.add(from);
                } catch (ParseException e) { /* ignore parse error */ }
            }
            if (dateTo != null && !dateTo.isEmpty()) {
                try {
                    // 86,399,999 ms is one day of 24 x 60 x 60 x 1000 = 86,400,000 ms less one, so
                    // midnight moves to the last millisecond of the same day.
                    Date to = sdf.parse(dateTo);
                    // Include the whole end day, up to 23:59:59.999
                    Date fixTo = new Date(to.getTime() + 86399999L);
                    predicates.append("AND e.createdAt <= ?").append(paramIdx++).append(" ");
                    params.add(fixTo);
                } catch (ParseException e) { /* ignore parse error */ }
            }

            // Rows with equal sort values, such as runs sharing a status, have no secondary order,
            // so their order across pages is not fixed.
            String hql = "FROM AgentExecution e " + predicates.toString() + "ORDER BY e." + sortField + " " + order;

            return transactionTemplate.execute(ts -> {
                Session session = getCurrentSession();
                Query<AgentExecution> query = session.createQuery(hql, AgentExecution.class);

                for (int i = 0; i < params.size(); i++) {
                    query.setParameter(i + 1, params.get(i));
                }

                // A null or negative start reads from the first row.
                if (start != null && start >= 0) {
                    query.setFirstResult(start);
                }
                // A null, zero or negative rows value leaves the result unlimited, returning every
                // match.
                if (rows != null && rows > 0) {
                    query.setMaxResults(rows);
                }
                return query.list();
            });

        } catch (Exception e) {
            // Any error, including an unknown status name, gives an empty list.
            LogUtil.error(AgentExecutionDaoImpl.class.getName(), e, "Error finding all runs");
            return new ArrayList<AgentExecution>();
        }
    }

    @Override
    public Long countRuns(String appId, String agentName,
            String runId, String username,
            String fullName, String status, String agentType,
            String dateFrom, String dateTo) {
        try {
            // These filter blocks must stay identical to the ones in findAllRuns, or the count
            // will disagree with the listed rows.
            StringBuilder predicates = new StringBuilder();
            predicates.append("WHERE e.runId IS NOT NULL ");

            List<Object> params = new ArrayList<>();
            int paramIdx = 1;

            if (appId != null && !appId.isEmpty()) {
                predicates.append("AND e.appId = ?").append(paramIdx++).append(" ");
                params.add(appId);
            }
            if (runId != null && !runId.isEmpty()) {
                predicates.append("AND lower(e.runId) LIKE ?").append(paramIdx++).append(" ");
                params.add("%" + runId.toLowerCase() + "%");
            }
            if (agentName != null && !agentName.isEmpty()) {
                predicates.append("AND lower(e.agentName) LIKE ?").append(paramIdx++).append(" ");
                params.add("%" + agentName.toLowerCase() + "%");
            }
            if (username != null && !username.isEmpty()) {
                predicates.append("AND lower(e.username) LIKE ?").append(paramIdx++).append(" ");
                params.add("%" + username.toLowerCase() + "%");
            }
            if (fullName != null && !fullName.isEmpty()) {
                predicates.append("AND lower(e.fullName) LIKE ?").append(paramIdx++).append(" ");
                params.add("%" + fullName.toLowerCase() + "%");
            }
            if (agentType != null && !agentType.isEmpty()) {
                predicates.append("AND e.agentType = ?").append(paramIdx++).append(" ");
                params.add(agentType);
            }
            if (status != null && !status.isEmpty()) {
                predicates.append("AND e.status = ?").append(paramIdx++).append(" ");
                // An unknown status name throws here too, and the count comes back as zero.
                params.add(AgentTraceStatus.valueOf(status));
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (dateFrom != null && !dateFrom.isEmpty()) {
                try {
                    Date from = sdf.parse(dateFrom);
                    predicates.append("AND e.createdAt >= ?").append(paramIdx++).append(" ");
                    params.add(from);
                } catch (ParseException e) { /* ignore parse error */ }
            }
            if (dateTo != null && !dateTo.isEmpty()) {
                try {
                    // As in findAllRuns, the end date is pushed forward by 86,399,999 ms to cover
                    // the whole day.
                    Date to = sdf.parse(dateTo);
                    // Include the whole end day, up to 23:59:59.999
                    Date fixTo = new Date(to.getTime() + 86399999L);
                    predicates.append("AND e.createdAt <= ?").append(paramIdx++).append(" ");
                    params.add(fixTo);
                } catch (ParseException e) { /* ignore parse error */ }
            }

            // No ORDER BY or paging here: the count covers every match regardless of the page
            // requested.
            String hql = "SELECT COUNT(e.runId) FROM AgentExecution e " + predicates.toString();

            List<?> result = (List<?>) transactionTemplate.execute(ts -> {
                Session session = getCurrentSession();
                Query<Long> query = session.createQuery(hql, Long.class);

                for (int i = 0; i < params.size(); i++) {
                    query.setParameter(i + 1, params.get(i));
                }

                return query.list();
            });

            if (result != null && !result.isEmpty()) {
                // COUNT gives a single row; reading it as Number copes with whatever numeric type
                // the provider returns.
                return ((Number) result.get(0)).longValue();
            }
            return 0L;

        } catch (Exception e) {
            LogUtil.error(AgentExecutionDaoImpl.class.getName(), e, "Error counting runs");
            // A failure counts as zero runs, the same as an empty result.
            return 0L;
        }
    }

    @Override
    public List<String> findDistinctAppIds() {
        try {
            return transactionTemplate.execute(status -> {
                Session session = getCurrentSession();
                // Records without an app id are left out, and the ids come back sorted ascending.
                Query<String> query = session.createQuery("SELECT DISTINCT e.appId FROM AgentExecution e WHERE e.appId IS NOT NULL ORDER BY e.appId ASC", String.class);
                return query.list();
            });
        } catch (Exception e) {
            LogUtil.error(AgentExecutionDaoImpl.class.getName(), e, "Error finding distinct appIds");
            // Errors give an empty list, which reads the same as no recorded apps.
            return new ArrayList<String>();
        }
    }
}
