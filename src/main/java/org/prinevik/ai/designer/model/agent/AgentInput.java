package org.prinevik.ai.designer.model.agent;

/**
 * One agent input as the agent definition lists it under properties.inputs: the variable name the
 * prompts refer to, its label and its description.
 */
public class AgentInput {
    private String name;
    private String label;
    private String description;

    public AgentInput(String name, String label, String description) {
        this.name = name;
        this.label = label;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
