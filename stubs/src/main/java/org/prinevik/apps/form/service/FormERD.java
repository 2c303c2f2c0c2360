// Plain stand-in for the platform: the entity-relationship view of an app's form tables.
// {"entities":{"app_fd_<table>":{"forms":{formId:name},"fields":{fieldId:{id,label}},
//   "ownBy":{fieldId:{fieldId,entity,entityFieldId}},"hasMany":{key:{entity,fieldId}}}}}
package org.prinevik.apps.form.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;

public class FormERD {

    private final AppDefinition appDef;

    public FormERD(AppDefinition appDef) {
        this.appDef = appDef;
    }

    public String getJson() {
        FormDefinitionDao dao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
        JSONObject entities = new JSONObject();
        Map<String, String> formTables = new HashMap<>();
        List<String[]> references = new ArrayList<>();
        for (FormDefinition formDef : dao.getFormDefinitionList(null, appDef, null, null, null, null)) {
            if (formDef.getTableName() == null || formDef.getTableName().isEmpty()) {
                continue;
            }
            String table = "app_fd_" + formDef.getTableName();
            formTables.put(formDef.getId(), table);
            JSONObject entity = entities.optJSONObject(table);
            if (entity == null) {
                entity = new JSONObject().put("forms", new JSONObject()).put("fields", new JSONObject())
                        .put("ownBy", new JSONObject()).put("hasMany", new JSONObject());
                entities.put(table, entity);
            }
            entity.getJSONObject("forms").put(formDef.getId(), formDef.getName());
            if (formDef.getJson() != null && !formDef.getJson().isEmpty()) {
                JSONArray elements = new JSONObject(formDef.getJson()).optJSONArray("elements");
                collectFields(elements, table, entity.getJSONObject("fields"), references);
            }
        }
        for (String[] ref : references) {
            String target = formTables.get(ref[2]);
            if (target != null) {
                entities.getJSONObject(ref[0]).getJSONObject("ownBy").put(ref[1],
                        new JSONObject().put("fieldId", ref[1]).put("entity", target).put("entityFieldId", ref[3]));
                entities.getJSONObject(target).getJSONObject("hasMany").put(ref[0] + "." + ref[1],
                        new JSONObject().put("entity", ref[0]).put("fieldId", ref[1]));
            }
        }
        return new JSONObject().put("entities", entities).toString();
    }

    /** Fields are the elements with an id and no child elements; a form options binder makes a reference. */
    private static void collectFields(JSONArray elements, String table, JSONObject fields, List<String[]> references) {
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                continue;
            }
            JSONArray children = element.optJSONArray("elements");
            JSONObject props = element.optJSONObject("properties");
            String id = props != null ? props.optString("id", "") : "";
            if (children != null && !children.isEmpty()) {
                collectFields(children, table, fields, references);
            } else if (!id.isEmpty()) {
                fields.put(id, new JSONObject().put("id", id).put("label", props.optString("label", "")));
                JSONObject binder = props.optJSONObject("optionsBinder");
                JSONObject binderProps = binder != null ? binder.optJSONObject("properties") : null;
                if (binderProps != null && binder.optString("className").endsWith("FormOptionsBinder")
                        && !binderProps.optString("formDefId").isEmpty()) {
                    String idColumn = binderProps.optString("idColumn", "");
                    references.add(new String[]{table, id, binderProps.optString("formDefId"), idColumn.isEmpty() ? "id" : idColumn});
                }
            }
        }
    }
}
