/*
 * Handles requests for method names it reports as supported.
 */
package org.prinevik.ai.agent.model;

public interface IRequestHandler<T> {

    public boolean supports(String method);

    public void handle(T messages, LLMConfig llmConfig, AgentLLM agentLLM);
}
