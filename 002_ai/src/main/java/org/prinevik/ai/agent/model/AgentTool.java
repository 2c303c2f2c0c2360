package org.prinevik.ai.agent.model;

/**
 * Agent tool interface, whatever functionality you can think of you can use tools for agents to perform 
 * CRUD to Database 
 * REST API
 * SOAP API
 * Run webtask
 * Creation of multiplatform notification
 * PDF Parsing Functionality
 */
public interface AgentTool extends AgentBuilderPaletteElement {
    /**
     * @return Provide the function definition for tool
     */
    Functions getFunctions();

    /**
     * Return sub-functions for a custom tool group.
     *
     * @param toolGroup the custom tool group name
     * @return sub-functions for the group, or null if not a group
     */
    default Functions getSubFunctions(String toolGroup) { return null; }

    /**
     * This returns the tool result as text for the LLM. Failures are reported as AgentException.
     */
    String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException;

    /**
     * Indicates whether this tool supersedes (replaces) other tool calls in an iteration.
     *
     * @return true if this tool supersedes the other tools in the same call set
     */
    default boolean isSupersedable() { return false; }

    /**
     * Indicates whether this tool is safe to execute in parallel with other parallel-safe tools.
     * Tools that modify shared state should return false to ensure sequential execution.
     *
     * @return true if this tool is safe for parallel execution (default)
     */
    default boolean isParallelSafe() { return true; }
}
