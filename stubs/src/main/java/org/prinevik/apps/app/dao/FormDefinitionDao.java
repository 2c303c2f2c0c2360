/* Plain stand-in for the platform: stores the form definitions of app versions (bean "formDefinitionDao"). */
package org.prinevik.apps.app.dao;

import java.util.Collection;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;

public class FormDefinitionDao extends AbstractAppVersionedObjectDao<FormDefinition> {

    @Override
    public String getEntityName() {
        return "FormDefinition";
    }

    /** filterString matches id or name; sort defaults to name. */
    public Collection<FormDefinition> getFormDefinitionList(String filterString, AppDefinition appDef, String sort,
                                                          Boolean desc, Integer start, Integer rows) {
        if (filterString == null || filterString.isEmpty()) {
            return find(null, null, appDef, sort != null ? sort : "name", desc, start, rows);
        }
        String like = "%" + filterString + "%";
        return find(" AND (e.id LIKE ? OR e.name LIKE ?) ", new Object[]{like, like}, appDef,
                sort != null ? sort : "name", desc, start, rows);
    }
}
