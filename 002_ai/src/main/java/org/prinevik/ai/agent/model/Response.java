package org.prinevik.ai.agent.model;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * A Response object contains the result of an LLM service call
 * The Response content is a string
 *
 */
public class Response {

    private String fullJsonResponse;
    private JSONObject message;
    private Collection<ToolExecution> toolExecutions;
    private String content;
    private String requestPayload;

    /**
     * Create an empty Response instance
     */
    public Response() {
        // Starts empty and non-null, so addToolExecution works on a fresh Response.
        this.toolExecutions = new ArrayList<>();
    }

    /**
     * Create an Response instance with the specified content
     *
     * @param content
     */
    public Response(String content) {
        this();
        this.content = content;
    }

    /**
     * Returns the tool executions as a Collection
     *
     * @return executions
     */
    public Collection<ToolExecution> getToolExecutions() {
        return toolExecutions;
    }

    /**
     * Set the tool executions as a Collection
     *
     * @param toolExecutions
     */
    public void setToolExecutions(Collection<ToolExecution> toolExecutions) {
        // Replaces the list. Later adds need a non-null, modifiable collection.
        this.toolExecutions = toolExecutions;
    }

    public void addToolExecution(ToolExecution toolExecution) {
        this.toolExecutions.add(toolExecution);
    }
    
    public String getFullJsonResponse() {
        return fullJsonResponse;
    }

    public void setFullJsonResponse(String fullJsonResponse) {
        this.fullJsonResponse = fullJsonResponse;
    }

    /**
     * Returns the content of the response
     *
     * @return content
     */
    public String getContent() {
        return content;
    }

    /**
     * Set the content of the response
     *
     * @param content
     */
    public void setContent(String content) {
        this.content = content;
    }

    public JSONObject getMessage() {
        return message;
    }

    public void setMessage(JSONObject message) {
        // Holds the raw choices[0].message. When tool calls are present, content stays null.
        this.message = message;
    }

    public String getRequestPayload() {
        return requestPayload;
    }

    public void setRequestPayload(String requestPayload) {
        // The exact body posted, set before the request is executed.
        this.requestPayload = requestPayload;
    }

}
