package org.prinevik.ai.agent.model;

public interface AgentEnhancer extends AgentBuilderPaletteElement {

    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException;

    /**
     * Traced execution. By default simply delegates to enhance(); callers should use this method.
     *
     * @return the modified response text, or null to pass through
     * @throws AgentException if the response cannot be enhanced
     */
    default String enhanceWithTrace(AgentLLM llm, LLMConfig config,
            Response response) throws AgentException {
        // The default runs untraced. AgentEnhancerAbstract replaces it with a final traced
        // version.
        return enhance(llm, config, response);
    }

}
