package org.prinevik.ai.designer.model.agent.properties;

/**
 * LLM settings; model is the plugin property the agent LLMs read.
 */
class AgentLLMProperties extends BaseIDProperty {
    private String model;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
