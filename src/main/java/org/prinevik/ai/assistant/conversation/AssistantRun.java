/*
 * Mutable bean recording one run: its runId, an optional parentRunId, its conversation id, the
 * owning app, agent and username, and a creation time, all exposed through plain getters and
 * setters with no validation.
 */
package org.prinevik.ai.assistant.conversation;

import java.util.Date;

/**
 * Links an agent run (and the runs it starts, through parentRunId) to its conversation and owner.
 */
public class AssistantRun {
    private String runId;
    /**
     * parentRunId is null until set. Following it from run to run walks back through the runs that
     * started this one, but the class does not check that the named run exists.
     */
    private String parentRunId;
    private String conversationId;
    private String appId;
    private String agentId;
    private String username;
    /**
     * dateCreated, like every field here, starts null and holds whatever Date reference its setter
     * is given.
     */
    private Date dateCreated;

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getParentRunId() {
        return parentRunId;
    }

    public void setParentRunId(String parentRunId) {
        this.parentRunId = parentRunId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
