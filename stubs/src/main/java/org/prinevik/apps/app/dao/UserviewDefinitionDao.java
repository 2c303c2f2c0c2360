/* Plain stand-in for the platform: stores the UI definitions of app versions (bean "userviewDefinitionDao"). */
package org.prinevik.apps.app.dao;

import java.util.Collection;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;

public class UserviewDefinitionDao extends AbstractAppVersionedObjectDao<UserviewDefinition> {

    @Override
    public String getEntityName() {
        return "UserviewDefinition";
    }

    /** filterString matches id or name; sort defaults to name. */
    public Collection<UserviewDefinition> getUserviewDefinitionList(String filterString, AppDefinition appDef, String sort,
                                                          Boolean desc, Integer start, Integer rows) {
        if (filterString == null || filterString.isEmpty()) {
            return find(null, null, appDef, sort != null ? sort : "name", desc, start, rows);
        }
        String like = "%" + filterString + "%";
        return find(" AND (e.id LIKE ? OR e.name LIKE ?) ", new Object[]{like, like}, appDef,
                sort != null ? sort : "name", desc, start, rows);
    }
}
