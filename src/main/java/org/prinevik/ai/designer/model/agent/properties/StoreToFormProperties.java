package org.prinevik.ai.designer.model.agent.properties;

/**
 * Store-to-form enhancer settings; type is the kind of value stored.
 */
class StoreToFormProperties extends BaseIDProperty {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
