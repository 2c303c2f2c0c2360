/* Plain stand-in for the platform: a form definition (JSON + data table) of an app version. */
package org.prinevik.apps.app.model;

public class FormDefinition extends AbstractAppVersionedObject {
    private String tableName;
    private String json;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
