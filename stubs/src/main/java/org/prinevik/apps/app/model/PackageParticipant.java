/* Plain stand-in for the platform: maps a workflow participant to users, roles or a plug-in (uid = processDefId::participantId). */
package org.prinevik.apps.app.model;

public class PackageParticipant {
    private String processDefId;
    private String participantId;
    private String type;
    private String value;
    private String pluginProperties;

    public String getUid() {
        return processDefId + "::" + participantId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPluginProperties(String pluginProperties) {
        this.pluginProperties = pluginProperties;
    }
}
