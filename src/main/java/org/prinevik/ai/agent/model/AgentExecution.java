/*
 * Describes a single agent run as a mutable bean: the agent, the app and user it ran for, the
 * workflow process and activity it belongs to, what triggered it, its status and its usage totals.
 * Only createdAt is filled by the constructor; runId, status and modifiedAt stay null and the
 * counts stay 0 until their setters are called. Every setter overwrites its field without checks,
 * so totals gathered over a run must be summed by the caller before they are set.
 */
package org.prinevik.ai.agent.model;

import java.util.Date;

/**
 * One row per agent run, keyed by runId. It is saved when the run starts (status RUNNING) and
 * again when it ends, with the final status, end time, node count and token counts.
 */
public class AgentExecution {
    /**
     * Not generated here, unlike createdAt; it stays null until setRunId is called, so the caller
     * supplies the key.
     */
    private String runId;
    private String agentId;
    private String agentName;
    private String agentType;
    private String appId;
    private String username;
    private String fullName;
    private String processId;
    private String processDefId;
    private String processName;
    private String activityId;
    private String activityName;
    /**
     * Free text; any string or null is kept as given.
     */
    private String triggerSource;
    private AgentTraceStatus status;
    private Date createdAt;
    private Date modifiedAt;
    /**
     * Primitive longs default to 0, so a count never reads null and an unset count looks the same
     * as a recorded zero.
     */
    private long nodeCount;
    private long inputTokenCount;
    private long outputTokenCount;
    /**
     * Cache creation and cache read tokens are held apart from inputTokenCount; this class neither
     * adds them in nor subtracts them.
     */
    private long cacheCreationInputTokens;
    private long cacheReadInputTokens;

    public AgentExecution() {
        // Runs are listed by creation time, so it is set when the run starts.
        this.createdAt = new Date();
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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

    public String getTriggerSource() {
        return triggerSource;
    }

    public void setTriggerSource(String triggerSource) {
        this.triggerSource = triggerSource;
    }

    public AgentTraceStatus getStatus() {
        return status;
    }

    /**
     * Accepts any status or null; no move between statuses is checked.
     */
    public void setStatus(AgentTraceStatus status) {
        this.status = status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Overwrites the time set by the constructor; null is kept as given.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    /**
     * Overwrites the count: after setNodeCount(3), adding two more nodes means
     * setNodeCount(getNodeCount() + 2), giving 5.
     */
    public void setNodeCount(long nodeCount) {
        this.nodeCount = nodeCount;
    }

    public long getInputTokenCount() {
        return inputTokenCount;
    }

    /**
     * Overwrites in the same way; for two calls using 100 and 250 input tokens, the caller sets
     * 350.
     */
    public void setInputTokenCount(long inputTokenCount) {
        this.inputTokenCount = inputTokenCount;
    }

    public long getOutputTokenCount() {
        return outputTokenCount;
    }

    public void setOutputTokenCount(long outputTokenCount) {
        this.outputTokenCount = outputTokenCount;
    }

    public long getCacheCreationInputTokens() {
        return cacheCreationInputTokens;
    }

    public void setCacheCreationInputTokens(long cacheCreationInputTokens) {
        this.cacheCreationInputTokens = cacheCreationInputTokens;
    }

    public long getCacheReadInputTokens() {
        return cacheReadInputTokens;
    }

    public void setCacheReadInputTokens(long cacheReadInputTokens) {
        this.cacheReadInputTokens = cacheReadInputTokens;
    }
}
