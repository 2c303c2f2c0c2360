/*
 * Palette element that turns an LLM response into a string.
 */
package org.prinevik.ai.agent.model;

public interface AgentEnhancer extends AgentBuilderPaletteElement {

    public String enhance(AgentLLM llm, LLMConfig llmConfig, Response response)throws AgentException;
}
