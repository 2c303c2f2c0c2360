/*
 * Chat message as a JSONObject with role and content. It can be built from raw JSON, from text,
 * from JSON content, as a tool result or as a file attachment. File messages add "type" and
 * "fileContentType" and keep their InputStream in a Java field, which is not part of the
 * serialized JSON. Provider-specific tool responses are produced by the agent.
 */
package org.prinevik.ai.agent.model;

import java.io.InputStream;

import org.json.JSONObject;

public class Message extends JSONObject {

    private InputStream fileInputStream;
    
    public enum Role {
        USER("user"),
        SYSTEM("system"),
        TOOL("tool"),
        ASSISTANT("assistant");

        private String value;
        private Role(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(this.value);
        }
    }
    
    public enum FileType {
        TEXT("TEXT"),
        IMAGE("IMAGE");
        
        private String value;
        private FileType(String value) {
            this.value = value;
        }
        
        @Override
        public String toString() {
            return String.valueOf(this.value);
        }
    }
    
    /**
     * Parses the given JSON as it stands, without checking role or content.
     */
    public Message(String json) {
        super(json);
    }
    
    public Message(Role role, String content) {
        put("role", role.toString());
        put("content", content);
    }
    
    /**
     * Stores the content's string form, not a nested object.
     */
    public Message(Role role, JSONObject content) {
        this(role, content.toString());
    }
    
    /**
     * The two-String form is always a tool result, with the first argument used as tool_call_id
     * and the role fixed to tool.
     */
    public Message(String toolCallId, String content) {
        put("role", Role.TOOL.toString());
        put("tool_call_id", toolCallId);
        put("content", content);
    }

    public Message(Role role, String purpose, FileType type, InputStream fileInputStream) {
        // fileContentType defaults to the empty string.
        this(role, purpose, type, fileInputStream, "");
    }
    
    /**
     * The purpose text goes into content; the stream is only stored here and is not read.
     */
    public Message(Role role, String purpose, FileType type, InputStream fileInputStream, String fileContentType) {
        put("role", role.toString());
        put("type", type.toString());
        put("content", purpose);
        put("fileContentType", fileContentType);
        this.fileInputStream = fileInputStream;
    }
    
    public InputStream getFileInputSteam() {
        return this.fileInputStream;
    }
    
    public void setFileInputStream(InputStream fileInputStream) {
        this.fileInputStream = fileInputStream;
    }

    /**
     * Create a tool response message in the format of the given agent's provider.
     */
    public static Message createFunctionResponseMessage(AgentLLM agent, String functionName, String toolCallId, String result) {
        return agent.createFunctionResponseMessage(functionName, toolCallId, result);
    }
}
