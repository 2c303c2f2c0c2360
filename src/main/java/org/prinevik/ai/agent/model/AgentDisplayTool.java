/*
 * Tool that can also describe what to display for a given execution.
 */
package org.prinevik.ai.agent.model;

import org.prinevik.ai.agent.model.display.AgentDisplayResult;

public interface AgentDisplayTool extends AgentTool {
    
    public AgentDisplayResult getDisplayResult(ToolExecution call) throws AgentException;
}
