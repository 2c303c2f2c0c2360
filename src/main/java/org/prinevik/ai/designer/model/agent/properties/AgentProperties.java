/*
 * Declares the contract for property objects that carry a string identifier.
 */
package org.prinevik.ai.designer.model.agent.properties;

public interface AgentProperties {
    String getId();

    void setId(String id);
}
