/* Plain stand-in for the platform: maps a workflow activity to a form (uid = processDefId::activityDefId). */
package org.prinevik.apps.app.model;

public class PackageActivityForm {
    private String processDefId;
    private String activityDefId;
    private String formId;
    private String formUrl;
    private String formIFrameStyle;
    private String type;
    private boolean autoContinue;
    private Boolean disableSaveAsDraft;

    public String getUid() {
        return processDefId + "::" + activityDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    public void setFormIFrameStyle(String formIFrameStyle) {
        this.formIFrameStyle = formIFrameStyle;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAutoContinue() {
        return autoContinue;
    }

    public void setAutoContinue(boolean autoContinue) {
        this.autoContinue = autoContinue;
    }

    public void setDisableSaveAsDraft(Boolean disableSaveAsDraft) {
        this.disableSaveAsDraft = disableSaveAsDraft;
    }
}
