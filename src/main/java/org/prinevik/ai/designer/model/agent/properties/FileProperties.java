package org.prinevik.ai.designer.model.agent.properties;

/**
 * File prompt settings: message role, where the file comes from and its type.
 */
class FileProperties extends BaseIDProperty {
    private String msgRole;
    private String source;
    private String fileType;

    public String getMsgRole() {
        return msgRole;
    }

    public void setMsgRole(String msgRole) {
        this.msgRole = msgRole;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
