package org.prinevik.ai.agent.model;

/**
 * Extension Point: Tool
 *
 * Tool plugins expose functions to the LLM and execute the calls the LLM requests.
 *
 * @see ToolExecution
 */
public interface AgentTool extends AgentBuilderPaletteElement {

    /**
     * Returns the list of functions this plugin exposes to the LLM, or null if not applicable.
     *
     * @return list of function definitions, or null
     */
    public Functions getFunctions();

    /**
     * Null means the tool has no function group under this name.
     */
    default Functions getSubFunctions(String groupName) {
        return null;
    }

    /**
     * Main execution method.
     *
     * @param functionCall
     *            The specific function call requested by the LLM.
     * @return the tool result to be sent back to the LLM
     * @throws AgentException
     *             if the tool fails
     */
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution functionCall) throws AgentException;

    /**
     * Traced execution. By default simply delegates to execute(); callers should use this method.
     *
     * @return the tool result string or a tool result wrapper JSON object
     * @throws AgentException if the tool execution fails
     */
    public default String executeWithTrace(AgentLLM llm, LLMConfig config,
            ToolExecution functionCall) throws AgentException {
        return execute(llm, config, functionCall);
    }

    /**
     * Optional. Whether this tool's results may be superseded by later calls of the same tool. Default false.
     */
    default boolean isSupersedable() {
        // False keeps every earlier result of this tool.
        return false;
    }

    /**
     * Optional. Whether calls to this tool may run concurrently with other tools within a batch.
     *
     * true (default) — the tool may execute concurrently with other tools.
     *
     * false — this tool must run on its own, one at a time.
     */
    default boolean isParallelSafe() {
        // Return false from tools that must not run alongside others in the same batch.
        return true;
    }

}
