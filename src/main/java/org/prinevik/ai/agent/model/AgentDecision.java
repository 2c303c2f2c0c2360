package org.prinevik.ai.agent.model;

/**
 * Extension Point: Decision
 *
 * Evaluates an LLM response and returns a routing decision that tells the agent loop whether to continue, call tools, stream, or stop.
 */
public interface AgentDecision extends AgentBuilderPaletteElement {

    // Primary method: evaluate the LLM response and return a routing decision
    public DecisionResult decide(AgentLLM llm, LLMConfig config, Response response) throws AgentException;

    /**
     * Traced execution. By default simply delegates to decide(); callers should use this method.
     *
     * @return a DecisionResult containing the routing action and optional final response
     * @throws AgentException if the decision cannot be made
     */
    default DecisionResult decideWithTrace(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        // The default runs without tracing. AgentDecisionAbstract replaces it with a final traced
        // version, so only implementations outside that base reach this.
        return decide(llm, config, response);
    }

}
