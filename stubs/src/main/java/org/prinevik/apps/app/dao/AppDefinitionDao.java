/* Plain stand-in for the platform: stores the app versions (bean "appDefinitionDao"). */
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.spring.model.AbstractSpringDao;

public class AppDefinitionDao extends AbstractSpringDao {
    private static final String ENTITY = "AppDefinition";
    private static final String[] APP_OBJECTS = {"FormDefinition", "DatalistDefinition", "UserviewDefinition",
            "BuilderDefinition", "AppResource", "PackageDefinition"};

    /** The given version of the app, or null. */
    public AppDefinition loadVersion(String appId, Long version) {
        return first(findApps("WHERE e.id = ? AND e.version = ?", new Object[]{appId, version}, null, null, 0, 1));
    }

    /** The latest version of the app, or null. */
    public AppDefinition loadById(String id) {
        return first(findApps("WHERE e.id = ?", new Object[]{id}, "version", true, 0, 1));
    }

    /** The published version of the app, or null. */
    public AppDefinition getPublishedAppDefinition(String appId) {
        return first(findApps("WHERE e.id = ? AND e.published = ?", new Object[]{appId, Boolean.TRUE}, null, null, 0, 1));
    }

    /** The versions of one app; sort defaults to version. */
    public Collection<AppDefinition> findVersions(String appId, String sort, Boolean desc, Integer start, Integer rows) {
        return findApps("WHERE e.id = ?", new Object[]{appId}, sort != null ? sort : "version", desc, start, rows);
    }

    /** The latest version of every app, optionally filtered by name (like), app id and published flag. */
    public Collection<AppDefinition> findLatestVersions(String name, String appId, Boolean published, String sort,
                                                        Boolean desc, Integer start, Integer rows) {
        String condition = "WHERE e.version = (SELECT MAX(a.version) FROM AppDefinition a WHERE a.id = e.id)";
        List<Object> params = new ArrayList<>();
        if (name != null) {
            condition += " AND e.name LIKE ?";
            params.add("%" + name + "%");
        }
        if (appId != null) {
            condition += " AND e.id = ?";
            params.add(appId);
        }
        if (published != null) {
            condition += " AND e.published = ?";
            params.add(published);
        }
        return findApps(condition, params.toArray(), sort != null ? sort : "name", desc, start, rows);
    }

    public void saveOrUpdate(AppDefinition appDef) {
        Tx.run(s -> {
            saveOrUpdate(ENTITY, appDef);
            return null;
        });
    }

    /** Deletes every version of the app together with the definitions, files and packages of those versions. */
    public void deleteAllVersions(String appId) {
        Tx.run(s -> {
            for (String entity : APP_OBJECTS) {
                for (Object o : find(entity, "WHERE e.appId = ?", new Object[]{appId}, null, null, null, null)) {
                    delete(entity, o);
                }
            }
            for (Object o : find(ENTITY, "WHERE e.id = ?", new Object[]{appId}, null, null, null, null)) {
                delete(ENTITY, o);
            }
            return null;
        });
    }

    private Collection<AppDefinition> findApps(String condition, Object[] params, String sort, Boolean desc,
                                               Integer start, Integer rows) {
        return Tx.run(s -> (Collection<AppDefinition>) find(ENTITY, condition, params, sort, desc, start, rows));
    }

    private static AppDefinition first(Collection<AppDefinition> apps) {
        return apps == null || apps.isEmpty() ? null : apps.iterator().next();
    }
}
