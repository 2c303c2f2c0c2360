package org.prinevik.ai.agent.model;

import java.util.Collections;
import java.util.List;

/**
 * Configuration object for the SystemAgent.
 * <p>
 * Contains all the necessary components (LLM, prompts, tools, enhancers)
 * and settings required to build and execute an agent.
 *
 */

public class SystemAgentRequest {


    /**
     * Not set by the constructor. run fills it in when it is null or empty.
     */
    private String runId; // Optional, auto-generated if not provided
    private AgentLLM llm;
    private List<AgentPromptAbstract> agentPrompts; // Agent-level prompts (optional)
    private List<AgentPromptAbstract> taskPrompts;
    private List<AgentToolAbstract> tools;
    private List<AgentEnhancerAbstract> enhancers; // Single task enhancers
    /**
     * Fixed at construction, while runId stays mutable.
     */
    private final boolean debugMode;

    /**
     * Creates a new SystemAgentRequest.
     *
     * @param llm          The LLM provider (required)
     * @param agentPrompts Agent-level prompts (can be null or empty)
     * @param taskPrompts  Task-level prompts (required)
     * @param tools        Tools available to the agent (can be null or empty)
     * @param enhancers    Single task enhancers (can be null or empty)
     * @param debugMode    Whether debug mode is enabled
     */
    public SystemAgentRequest(
            AgentLLM llm,
            List<AgentPromptAbstract> agentPrompts,
            List<AgentPromptAbstract> taskPrompts,
            List<AgentToolAbstract> tools,
            List<AgentEnhancerAbstract> enhancers,
            boolean debugMode) {
        // Not checked here. buildSingleTaskDefinition rejects a null llm.
        this.llm = llm;
        this.agentPrompts = safe(agentPrompts);
        this.taskPrompts = safe(taskPrompts);
        this.tools = safe(tools);
        this.enhancers = safe(enhancers);
        this.debugMode = debugMode;
    }

    private <T> List<T> safe(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }

    public AgentLLM getLlm() {
        return llm;
    }

    public List<AgentPromptAbstract> getAgentPrompts() {
        return agentPrompts;
    }

    public List<AgentPromptAbstract> getTaskPrompts() {
        return taskPrompts;
    }

    public List<AgentToolAbstract> getTools() {
        return tools;
    }

    public List<AgentEnhancerAbstract> getEnhancers() {
        return enhancers;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }


    public boolean isDebugMode() {
        return debugMode;
    }
}
