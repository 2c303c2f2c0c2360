/*
 * Holds per-agent task settings: memory use, memory auto-sync, a history message cap, the agent's
 * name and id, and a message list. The defaults are no memory, auto-sync on and a cap of 0. With
 * Gson, agentId is read and written under the JSON key id.
 */
package org.prinevik.ai.agent.model;

import com.google.gson.annotations.SerializedName;

public class AgentTaskMetadata {
    private Boolean useMemory = false;
    private Messages messages;
    
    private String name; // label of the agent
    private Boolean isMemoryAutoSync = true;
    
    @SerializedName("id")
    private String agentId;

    public Boolean getUseMemory() {
        return useMemory;
    }

    public void setUseMemory(Boolean useMemory) {
        this.useMemory = useMemory;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public Messages getMessages() {
        return messages;
    }

    public void setMessages(Messages messages) {
        // Copies the argument's elements into a new Messages, so later adds or removes on the
        // caller's list are not seen here. A null argument throws a NullPointerException, while
        // getMessages hands out the internal list itself.
        this.messages = new Messages();
        messages.stream().forEach(this.messages::add);
    }

    public Boolean getIsMemoryAutoSync() {
        return isMemoryAutoSync;
    }

    public void setIsMemoryAutoSync(Boolean isMemoryAutoSync) {
        this.isMemoryAutoSync = isMemoryAutoSync;
    }

    private int maxHistoryMessages = 0;

    public int getMaxHistoryMessages() {
        return maxHistoryMessages;
    }

    public void setMaxHistoryMessages(int maxHistoryMessages) {
        this.maxHistoryMessages = maxHistoryMessages;
    }
}
