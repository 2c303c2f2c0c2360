/*
 * Holds one queued agent run as a mutable bean: the agent and its properties as a serialised
 * string, the app, version and user it runs for, the workflow process and activity it came from,
 * and its progress. The no-argument constructor fills the id, the starting status and both
 * timestamps, and every other field starts null. No setter checks its value or touches modifiedAt,
 * so a caller that changes status has to update modifiedAt too.
 */
package org.prinevik.ai.agent.model;

import java.util.Date;

import org.prinevik.commons.util.UuidGenerator;

/**
 * A queued asynchronous agent run. status moves PENDING, RUNNING, then DONE or FAILED; the job
 * executor picks up PENDING jobs oldest first.
 */
public class AgentAsyncJob {
    private String id;
    private String agentId;
    /**
     * Stored as text; nothing here parses it, so a malformed value only fails where it is read.
     */
    private String agentPropertiesJson;
    private String appId;
    private String appVersion;
    private String username;
    private String processId;
    private String processDefId;
    private String processName;
    private String activityId;
    private String activityName;
    private String activityDefId;
    /**
     * A plain string, so setStatus accepts any value and no order of changes is enforced.
     */
    private String status;
    private String errorMessage;
    private Date createdAt;
    private Date modifiedAt;

    public AgentAsyncJob() {
        // The id is read right after the first save, and a new job waits in PENDING.
        this.id = UuidGenerator.getInstance().getUuid();
        this.status = "PENDING";
        this.createdAt = new Date();
        // Both fields point at one Date object, so they read the same instant until one is
        // replaced through its setter.
        this.modifiedAt = this.createdAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentPropertiesJson() {
        return agentPropertiesJson;
    }

    public void setAgentPropertiesJson(String agentPropertiesJson) {
        this.agentPropertiesJson = agentPropertiesJson;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Leaves modifiedAt and errorMessage as they were, so a job moved back to PENDING still
        // carries its last error until setErrorMessage(null) is called.
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Returns the stored Date itself, so calling setTime on it changes the job, and right after
     * construction changes createdAt as well.
     */
    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
}
