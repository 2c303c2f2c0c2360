/*
 * Contract for prompt palette elements, run through generate with an LLM, its config and the
 * current messages.
 */
package org.prinevik.ai.agent.model;

public interface AgentPrompt extends AgentBuilderPaletteElement {
    void generate(AgentLLM llm, LLMConfig config, Messages currentMessages) throws AgentException;
}
