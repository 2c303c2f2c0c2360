/*
 * Palette element that maps an LLM response to a DecisionResult.
 */
package org.prinevik.ai.agent.model;

public interface AgentDecision extends AgentBuilderPaletteElement {
    public DecisionResult decide(AgentLLM llm, LLMConfig llmConfig, Response llmReturn) throws AgentException;
    
}
