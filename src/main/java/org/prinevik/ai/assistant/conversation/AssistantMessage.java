/*
 * Mutable bean for one message, holding its id, its conversation id, its position seq, a role, its
 * text, a runId and a creation time, each set and read through a plain getter and setter.
 */
package org.prinevik.ai.assistant.conversation;

import java.util.Date;

/**
 * One message of a conversation; seq orders the messages of a conversation from 1.
 */
public class AssistantMessage {
    private String id;
    private String conversationId;
    /**
     * seq is an int defaulting to 0, and setSeq takes any value; the ordering from 1 is not
     * checked here, so callers must assign it.
     */
    private int seq;
    /**
     * role and content are free strings, null until set, with no fixed set of role values
     * enforced.
     */
    private String role;
    private String content;
    private String runId;
    private Date dateCreated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
