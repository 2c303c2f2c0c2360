/*
 * Holds a prompt text and the role its message is sent under, which defaults to "USER"; the prompt
 * starts null.
 */
package org.prinevik.ai.designer.model.agent.properties;

class TextPromptProperties extends BaseIDProperty {

    private String msgRole = "USER";
    private String prompt;

    public String getMsgRole() {
        return msgRole;
    }

    public void setMsgRole(String msgRole) {
        this.msgRole = msgRole;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
}
