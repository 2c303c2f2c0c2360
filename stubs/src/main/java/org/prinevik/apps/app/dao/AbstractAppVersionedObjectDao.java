/* Plain stand-in for the platform: Hibernate DAO of objects that belong to one app version (entity alias e). */
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.prinevik.apps.app.model.AbstractAppVersionedObject;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.spring.model.AbstractSpringDao;

public abstract class AbstractAppVersionedObjectDao<T extends AbstractAppVersionedObject> extends AbstractSpringDao
        implements AppVersionedObjectDao<T> {

    public abstract String getEntityName();

    public T loadById(String id, AppDefinition appDef) {
        Collection<T> found = find(" AND e.id = ? ", new Object[]{id}, appDef, null, null, 0, 1);
        return found.isEmpty() ? null : found.iterator().next();
    }

    public boolean add(T object) {
        Tx.run(s -> {
            saveOrUpdate(getEntityName(), object);
            return null;
        });
        return true;
    }

    public boolean update(T object) {
        return add(object);
    }

    /** condition is appended to the app filter, e.g. " AND userId = ? "; appDef null = every app. */
    public Collection<T> find(String condition, Object[] params, AppDefinition appDef, String sort, Boolean desc,
                              Integer start, Integer rows) {
        List<Object> args = new ArrayList<>();
        String where = where(condition, params, appDef, args);
        return Tx.run(s -> (Collection<T>) find(getEntityName(), where, args.toArray(), sort, desc, start, rows));
    }

    public Long count(String condition, Object[] params, AppDefinition appDef) {
        List<Object> args = new ArrayList<>();
        String where = where(condition, params, appDef, args);
        return Tx.run(s -> count(getEntityName(), where, args.toArray()));
    }

    private static String where(String condition, Object[] params, AppDefinition appDef, List<Object> args) {
        String where = "WHERE 1=1";
        if (appDef != null) {
            where += " AND e.appId = ? AND e.appVersion = ?";
            args.add(appDef.getAppId());
            args.add(appDef.getVersion());
        }
        if (params != null) {
            args.addAll(Arrays.asList(params));
        }
        return condition != null ? where + " " + condition : where;
    }
}
