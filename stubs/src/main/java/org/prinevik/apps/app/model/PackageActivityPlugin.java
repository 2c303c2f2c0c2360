/* Plain stand-in for the platform: maps a workflow activity to a tool plug-in (uid = processDefId::activityDefId). */
package org.prinevik.apps.app.model;

public class PackageActivityPlugin {
    private String processDefId;
    private String activityDefId;
    private String pluginName;
    private String pluginProperties;

    public String getUid() {
        return processDefId + "::" + activityDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public void setPluginProperties(String pluginProperties) {
        this.pluginProperties = pluginProperties;
    }
}
