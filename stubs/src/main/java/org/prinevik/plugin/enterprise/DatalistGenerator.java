/* Plain stand-in for the platform's list generator plug-in: stores a list over the form's rows with the given columns. */
package org.prinevik.plugin.enterprise;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.generator.model.GeneratorPlugin;
import org.prinevik.apps.generator.model.GeneratorResult;

public class DatalistGenerator extends GeneratorPlugin {

    public String getName() {
        return "DatalistGenerator";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "Generates a list for a form";
    }

    /** Properties listId, listName and columns (field ids separated by ";"); returns the list's id. */
    @Override
    public GeneratorResult generate() {
        DatalistDefinitionDao dao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        String listId = getPropertyString("listId");
        JSONArray columns = new JSONArray();
        for (String field : getPropertyString("columns").split(";")) {
            if (!field.isEmpty()) {
                columns.put(new JSONObject().put("id", "column_" + columns.length()).put("name", field).put("label", field)
                        .put("format", new JSONObject().put("className", "").put("properties", new JSONObject())));
            }
        }
        JSONObject json = new JSONObject().put("id", listId).put("name", getPropertyString("listName")).put("pageSize", "0")
                .put("binder", new JSONObject().put("className", "org.prinevik.apps.datalist.lib.FormRowDataListBinder")
                        .put("properties", new JSONObject().put("formDefId", formId)))
                .put("columns", columns).put("actions", new JSONArray()).put("rowActions", new JSONArray()).put("filters", new JSONArray());
        DatalistDefinition list = new DatalistDefinition();
        list.setAppDefinition(appDefinition);
        list.setId(listId);
        list.setName(getPropertyString("listName"));
        list.setJson(json.toString());
        dao.add(list);
        return new GeneratorResult(listId);
    }
}
