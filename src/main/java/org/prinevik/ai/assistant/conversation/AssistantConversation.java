/*
 * Mutable bean holding one conversation's owner (app, agent and username), its title, a message
 * count and three timestamps. Every field is private and is read and written through its paired
 * getter and setter, with no checks and no defaults beyond Java's own.
 */
package org.prinevik.ai.assistant.conversation;

import java.util.Date;

/**
 * A saved assistant conversation of one user with one agent of an app. A set dateDeleted marks
 * it deleted.
 */
public class AssistantConversation {
    private String id;
    private String appId;
    private String agentId;
    private String username;
    private String title;
    /**
     * messageCount is a plain int, so it starts at 0 and setMessageCount accepts any value,
     * negative included; nothing here keeps it in step with the stored messages.
     */
    private int messageCount;
    /**
     * dateCreated and dateModified are null until set, and the setters store the caller's Date
     * object itself, so changing that object later changes this conversation's value too.
     */
    private Date dateCreated;
    private Date dateModified;
    /**
     * Stays null until setDateDeleted is called, since the class never sets it on its own.
     */
    private Date dateDeleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public Date getDateDeleted() {
        return dateDeleted;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = dateDeleted;
    }
}
