/* Plain stand-in for the platform: a list definition (JSON) of an app version. */
package org.prinevik.apps.app.model;

public class DatalistDefinition extends AbstractAppVersionedObject {
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
