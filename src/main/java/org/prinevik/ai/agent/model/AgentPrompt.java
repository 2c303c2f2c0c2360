package org.prinevik.ai.agent.model;

/**
 * Extension Point: Prompt
 *
 * Prompt plugins assemble or modify the messages list sent to the LLM.
 */
public interface AgentPrompt extends AgentBuilderPaletteElement {

    /**
     * Main execution method. Plugins may inspect and modify the provided Messages object.
     */
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException;

    /**
     * Traced execution. By default simply delegates to generate(); callers should use this method.
     *
     * @throws AgentException if message injection or retrieval fails
     */
    public default void generateWithTrace(AgentLLM llm, LLMConfig config,
            Messages messages) throws AgentException {
        // The default is untraced. AgentPromptAbstract records the appended messages instead.
        generate(llm, config, messages);
    }

}
