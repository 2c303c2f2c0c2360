/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.spring.model;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

/**
 * Base of the Hibernate DAOs. Conditions are HQL fragments on the alias "e"
 * ("WHERE e.name = ?"); their JDBC-style ? are bound to params in order.
 * Callers run these methods inside a Spring transaction.
 */
public class AbstractSpringDao {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\?(?!\\d)");

    private SessionFactory sessionFactory;

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /** The session of the current Spring transaction. */
    public Session findSession() {
        return sessionFactory.getCurrentSession();
    }

    public Collection find(String entityName, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        String hql = "SELECT e FROM " + entityName + " e " + (condition != null ? condition : "");
        if (sort != null && !sort.isEmpty()) {
            hql += " ORDER BY " + (sort.contains(".") ? sort : "e." + sort) + (Boolean.TRUE.equals(desc) ? " DESC" : "");
        }
        Query query = createQuery(hql, params);
        if (start != null && start > 0) {
            query.setFirstResult(start);
        }
        if (rows != null && rows > 0) {
            query.setMaxResults(rows);
        }
        return query.list();
    }

    public Long count(String entityName, String condition, Object[] params) {
        return (Long) createQuery("SELECT COUNT(*) FROM " + entityName + " e " + (condition != null ? condition : ""), params).uniqueResult();
    }

    public Object find(String entityName, String id) {
        return findSession().get(entityName, id);
    }

    public void saveOrUpdate(String entityName, Object obj) {
        findSession().saveOrUpdate(entityName, obj);
    }

    public void delete(String entityName, Object obj) {
        findSession().delete(entityName, obj);
    }

    private Query createQuery(String hql, Object[] params) {
        Matcher m = PLACEHOLDER.matcher(hql);
        StringBuffer sb = new StringBuffer();
        int n = 0;
        while (m.find()) {
            m.appendReplacement(sb, "?" + (++n));
        }
        m.appendTail(sb);
        Query query = findSession().createQuery(sb.toString());
        for (int i = 0; params != null && i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query;
    }
}
