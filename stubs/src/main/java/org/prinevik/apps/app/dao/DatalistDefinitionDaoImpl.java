/* Plain stand-in for the platform: the implementation of DatalistDefinitionDao (bean "datalistDefinitionDao"). */
package org.prinevik.apps.app.dao;

import java.util.Collection;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;

public class DatalistDefinitionDaoImpl extends AbstractAppVersionedObjectDao<DatalistDefinition> implements DatalistDefinitionDao {

    @Override
    public String getEntityName() {
        return "DatalistDefinition";
    }

    /** filterString matches id or name; sort defaults to name. */
    public Collection<DatalistDefinition> getDatalistDefinitionList(String filterString, AppDefinition appDef, String sort,
                                                          Boolean desc, Integer start, Integer rows) {
        if (filterString == null || filterString.isEmpty()) {
            return find(null, null, appDef, sort != null ? sort : "name", desc, start, rows);
        }
        String like = "%" + filterString + "%";
        return find(" AND (e.id LIKE ? OR e.name LIKE ?) ", new Object[]{like, like}, appDef,
                sort != null ? sort : "name", desc, start, rows);
    }
}
