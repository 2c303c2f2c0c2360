package org.prinevik.ai.designer.model.agent.properties;

/**
 * Holds the id every agent property object carries; it stays null until set.
 */
public abstract class BaseIDProperty implements AgentProperties {
    private String id;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
