/* Plain stand-in for the platform: app lookup, form data of app forms, form loading and workflow deployment (bean "appService"). */
package org.prinevik.apps.app.service;

import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormService;

public class AppService {
    /** The given version of the app; with no version, the published one. */
    public AppDefinition getAppDefinition(String appId, String version) {
        if (version == null || version.isEmpty()) {
            return ((AppDefinitionDao) bean("appDefinitionDao")).getPublishedAppDefinition(appId);
        }
        return ((AppDefinitionDao) bean("appDefinitionDao")).loadVersion(appId, Long.valueOf(version));
    }

    /** The data table of the app's form, or null when there is no such form. */
    public String getFormTableName(AppDefinition appDef, String formDefId) {
        FormDefinition formDef = ((FormDefinitionDao) bean("formDefinitionDao")).loadById(formDefId, appDef);
        return formDef != null ? formDef.getTableName() : null;
    }

    /** The record of the form with the primary key (empty when there is none). */
    public FormRowSet loadFormData(String appId, String appVersion, String formDefId, String primaryKeyValue) {
        FormRowSet rows = new FormRowSet();
        String tableName = getFormTableName(getAppDefinition(appId, appVersion), formDefId);
        FormRow row = tableName != null && primaryKeyValue != null
                ? ((FormDataDao) bean("formDataDao")).load(formDefId, tableName, primaryKeyValue) : null;
        if (row != null) {
            rows.add(row);
        }
        return rows;
    }

    public FormRowSet storeFormData(String appId, String appVersion, String formDefId, FormRowSet rows, String primaryKeyValue) {
        String tableName = getFormTableName(getAppDefinition(appId, appVersion), formDefId);
        if (tableName == null) {
            throw new IllegalArgumentException("No form " + formDefId + " in app " + appId + " version " + appVersion);
        }
        return storeFormData(formDefId, tableName, rows, primaryKeyValue);
    }

    /**
     * Stores the records in the form's table (only the fields they hold); a first record without id takes the
     * primary key, other records without id get a new one. Returns the rows with their ids.
     */
    public FormRowSet storeFormData(String formId, String tableName, FormRowSet rows, String primaryKeyValue) {
        if (!rows.isEmpty() && primaryKeyValue != null && !primaryKeyValue.isEmpty()
                && (rows.get(0).getId() == null || rows.get(0).getId().isEmpty())) {
            rows.get(0).setId(primaryKeyValue);
        }
        ((FormDataDao) bean("formDataDao")).saveOrUpdate(formId, tableName, rows);
        return rows;
    }

    /**
     * The form of the app built from its definition for the form data; null when there is no such form. The button
     * labels and URLs only concern the drawn page, which the stand-in does not draw.
     */
    public Form viewDataForm(String appId, String appVersion, String formDefId, String saveButtonLabel,
                             String submitButtonLabel, String cancelButtonLabel, FormData formData, String formUrl,
                             String cancelUrl) {
        FormDefinition formDef = ((FormDefinitionDao) bean("formDefinitionDao"))
                .loadById(formDefId, getAppDefinition(appId, appVersion));
        return formDef != null ? ((FormService) bean("formService")).loadFormFromJson(formDef.getJson(),
                formData != null ? formData : new FormData()) : null;
    }

    /** The process instance whose data the process keeps: the stand-in runs no sub-processes, so the process itself. */
    public String getOriginProcessId(String processId) {
        return processId;
    }

    /** Stores the XPDL as a new version of the app version's workflow package (every deployment makes a new one). */
    public PackageDefinition deployWorkflowPackage(String appId, String version, byte[] xpdl, boolean createNew) {
        AppDefinition appDef = getAppDefinition(appId, version);
        if (appDef == null) {
            throw new IllegalArgumentException("No app " + appId + " version " + version);
        }
        return ((PackageDefinitionDao) bean("packageDefinitionDao"))
                .storePackageContent(appDef.getAppId(), appDef.getVersion(), xpdl);
    }

    private static Object bean(String name) {
        return AppUtil.getApplicationContext().getBean(name);
    }
}
