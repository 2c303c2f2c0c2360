// Plain stand-in for the platform: creates a form data table with the given field columns.
package org.prinevik.apps.form.service;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;

public class CustomFormDataTableUtil {

    public static void createTable(AppDefinition appDef, String tableName, String[] columnNames) {
        FormRow columns = new FormRow();
        for (String column : columnNames) {
            columns.put(column, "");
        }
        FormRowSet rowSet = new FormRowSet();
        rowSet.add(columns);
        FormDataDao dao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
        dao.updateSchema(tableName, tableName, rowSet);
    }
}
