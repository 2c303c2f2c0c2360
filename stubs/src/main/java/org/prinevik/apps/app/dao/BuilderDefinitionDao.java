/* Plain stand-in for the platform: stores the custom-builder items of app versions (bean "builderDefinitionDao"). */
package org.prinevik.apps.app.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;

public class BuilderDefinitionDao extends AbstractAppVersionedObjectDao<BuilderDefinition> {

    @Override
    public String getEntityName() {
        return "BuilderDefinition";
    }

    /** Items of one builder type (null = all); filterString matches id or name; sort defaults to name. */
    public Collection<BuilderDefinition> getBuilderDefinitionList(String type, String filterString, AppDefinition appDef,
                                                                  String sort, Boolean desc, Integer start, Integer rows) {
        String condition = "";
        List<Object> params = new ArrayList<>();
        if (type != null) {
            condition += " AND e.type = ?";
            params.add(type);
        }
        if (filterString != null && !filterString.isEmpty()) {
            condition += " AND (e.id LIKE ? OR e.name LIKE ?)";
            params.add("%" + filterString + "%");
            params.add("%" + filterString + "%");
        }
        return find(condition, params.toArray(), appDef, sort != null ? sort : "name", desc, start, rows);
    }
}
