// Plain stand-in for the platform: form helpers over element trees and their loaded record.
package org.prinevik.apps.form.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.workflow.model.WorkflowAssignment;

public class FormUtil {

    /** Loads the form's record (by the primary key of formData) into formData. */
    public static FormData executeLoadBinders(Form form, FormData formData) {
        formData.getLoadBinderData(form);
        return formData;
    }

    public static Element findElement(String fieldId, Element element, FormData formData) {
        if (fieldId.equals(element.getPropertyString("id")) && !(element instanceof Form)) {
            return element;
        }
        for (Element child : element.getChildren(formData)) {
            Element found = findElement(fieldId, child, formData);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static JSONObject generatePropertyJsonObject(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /** The element's fixed options ({value, label} maps of its "options" property). */
    public static Collection<Map> getElementPropertyOptionsMap(Element e, FormData formData) {
        Collection<Map> options = new ArrayList<>();
        Object property = e.getProperty("options");
        if (property instanceof Collection) {
            for (Object option : (Collection) property) {
                if (option instanceof Map) {
                    options.add((Map) option);
                }
            }
        }
        return options;
    }

    /** The element's value in the loaded record; its default value when no record is loaded. */
    public static String getElementPropertyValue(Element el, FormData formData) {
        FormRowSet rows = formData.getLoadBinderData(el);
        if (rows.isEmpty()) {
            return el.getPropertyString("value");
        }
        Object value = rows.get(0).get(el.getPropertyString("id"));
        return value != null ? value.toString() : "";
    }

    public static String[] getElementPropertyValues(Element e, FormData formData) {
        String value = getElementPropertyValue(e, formData);
        return value.isEmpty() ? new String[0] : value.split(";");
    }

    public static boolean isHidden(Element element, FormData formData) {
        return false;
    }

    /** A JSON array of records (grid rows) as a multi-row set. */
    public static FormRowSet jsonToFormRowSet(String json) {
        FormRowSet rows = new FormRowSet();
        rows.setMultiRow(true);
        if (json != null && !json.trim().isEmpty()) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                FormRow row = new FormRow();
                for (String key : object.keySet()) {
                    row.put(key, object.get(key).toString());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The record of the form as a JSON object ({} when absent); sub-form and reference data are not expanded. */
    public static String loadFormDataJson(String appId, String appVersion, String formDefId, String primaryKeyValue, boolean includeSubformData, boolean includeReferenceElements, boolean flatten, WorkflowAssignment assignment) {
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
        AppDefinition appDef = appService.getAppDefinition(appId, appVersion);
        FormDefinition formDef = appDef != null ? formDefinitionDao.loadById(formDefId, appDef) : null;
        JSONObject data = new JSONObject();
        if (formDef != null && primaryKeyValue != null && !primaryKeyValue.isEmpty()) {
            FormRow row = formDataDao.load(formDefId, formDef.getTableName(), primaryKeyValue);
            if (row != null) {
                row.forEach((key, value) -> data.put(key.toString(), value.toString()));
            }
        }
        return data.toString();
    }
}
