package org.prinevik.ai.agent.model;

import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;

/**
 * Subclasses implement enhance() and getInfoTemplate(). Tracing is fixed by the final
 * enhanceWithTrace.
 */
public abstract class AgentEnhancerAbstract extends ExtDefaultPlugin implements AgentEnhancer {

    /**
     * HTML template displayed in the AgentBuilder UI for this plugin.
     */
    public abstract String getInfoTemplate();

    /** Converts the info template into the JSON structure the AgentBuilder expects. */
    @Override
    public String getBuilderJavaScriptTemplate() {
        return "{\"html\" : \"" + StringUtil.escapeString(getInfoTemplate(), "javascript") + "\"}";
    }

    /**
     * Traced execution. Wraps enhance() in AgentTrace.trace() so the call is recorded as an "Enhancer" trace node.
     *
     * @return the modified response text, or null to pass through
     * @throws AgentException if the response cannot be enhanced
     */
    @Override
    public final String enhanceWithTrace(AgentLLM llm, LLMConfig config,
            Response response) throws AgentException {
        // Final so the "Enhancer" trace node cannot be skipped. A null from enhance() passes
        // through unchanged.
        return AgentTrace.trace("Enhancer", this, config, response,
                () -> this.enhance(llm, config, response));
    }
}
