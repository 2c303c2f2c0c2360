/* Plain stand-in for the platform: DAO of objects that belong to one app version. */
package org.prinevik.apps.app.dao;

import org.prinevik.apps.app.model.AppDefinition;

public interface AppVersionedObjectDao<T> {
    T loadById(String id, AppDefinition appDef);

    boolean add(T object);

    boolean update(T object);
}
