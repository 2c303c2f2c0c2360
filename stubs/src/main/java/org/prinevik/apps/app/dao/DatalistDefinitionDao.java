/* Plain stand-in for the platform: stores the list definitions of app versions (bean "datalistDefinitionDao", an interface as the
 * designer's LazyProxy needs; DatalistDefinitionDaoImpl does the work). */
package org.prinevik.apps.app.dao;

import java.util.Collection;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;

public interface DatalistDefinitionDao extends AppVersionedObjectDao<DatalistDefinition> {

    Collection<DatalistDefinition> getDatalistDefinitionList(String filterString, AppDefinition appDef, String sort,
                                                          Boolean desc, Integer start, Integer rows);
}
