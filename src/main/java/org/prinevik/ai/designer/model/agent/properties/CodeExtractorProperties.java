/*
 * Package-private bean for a code extractor property object: one purpose string plus the inherited
 * id.
 */
package org.prinevik.ai.designer.model.agent.properties;

/**
 * Code extractor enhancer settings.
 */
class CodeExtractorProperties extends BaseIDProperty {
    private String purpose;

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
