package org.prinevik.ai.agent.model;

/**
 * The stored definition of a system agent, keyed by its agent id. The definition JSON holds its
 * password fields encrypted.
 */
public class SystemAgent {
    private String id;
    private String name;
    private String definition;

    public SystemAgent() {
    }

    public SystemAgent(String id, String name, String definition) {
        this.id = id;
        this.name = name;
        this.definition = definition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
