/*
 * Package-private bean holding a BeanShell property object's purpose text beside the id inherited
 * from BaseIDProperty.
 */
package org.prinevik.ai.designer.model.agent.properties;

/**
 * BeanShell prompt, tool and enhancer settings.
 */
class BeanShellProperties extends BaseIDProperty {
    private String purpose;

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
