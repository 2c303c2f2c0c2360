/*
 * Declares the id getter and setter that an agent property object must provide.
 */
package org.prinevik.ai.designer.model.agent;

public interface AgentProperties {
    public String getId();
    public void setId(String id);
}
