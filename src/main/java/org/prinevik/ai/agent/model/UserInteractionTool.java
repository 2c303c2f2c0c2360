package org.prinevik.ai.agent.model;

import org.json.JSONObject;

/**
 * Defines tools that have a special UI to interact with end user
 */
public interface UserInteractionTool {
    /**
     * Generates UI to show to end user
     * @param toolExecution the tool execution to render
     * @return the UI content
     */
    public String getInteractionUI(ToolExecution toolExecution);
    
    /**
     * Process the request from this tool
     * @param request the user input
     * @param toolExecution the tool execution the input belongs to
     * @return the processing result
     */
    public String processUserInput(JSONObject request, ToolExecution toolExecution);
}
