package org.prinevik.ai.designer.model.agent.properties;

/**
 * Form data prompt settings; format is the layout the record is given to the LLM in.
 */
class FormDataProperties extends BaseIDProperty {
    private String format;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
