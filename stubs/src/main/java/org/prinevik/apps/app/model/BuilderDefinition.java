/* Plain stand-in for the platform: a custom-builder item (agent, eval set, theme …) of an app version. */
package org.prinevik.apps.app.model;

public class BuilderDefinition extends AbstractAppVersionedObject {
    private String type;
    private String json;

    public void setType(String type) {
        this.type = type;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
