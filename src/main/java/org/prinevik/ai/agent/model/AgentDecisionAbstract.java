package org.prinevik.ai.agent.model;

import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;

/**
 * Subclasses implement decide() and getInfoTemplate(). Tracing is fixed by the final
 * decideWithTrace.
 */
public abstract class AgentDecisionAbstract extends ExtDefaultPlugin implements AgentDecision {

    /**
     * HTML template displayed in the AgentBuilder UI for this plugin.
     */
    public abstract String getInfoTemplate();

    /** Converts the info template into the JSON structure the AgentBuilder expects. */
    @Override
    public String getBuilderJavaScriptTemplate() {
        // The template is escaped for JavaScript so quotes and line breaks in the HTML cannot
        // break the JSON string.
        return "{\"html\" : \"" + StringUtil.escapeString(getInfoTemplate(), "javascript") + "\"}";
    }

    /**
     * Traced execution. Wraps decide() in AgentTrace.trace() so the call is recorded as a "Decision" trace node.
     *
     * @return a DecisionResult containing the routing action and optional final response
     * @throws AgentException if the decision cannot be made
     */
    @Override
    public final DecisionResult decideWithTrace(AgentLLM llm, LLMConfig config,
            Response response) throws AgentException {
        // Final so no subclass can skip the "Decision" trace node. Exceptions from decide() come
        // back through trace().
        return AgentTrace.trace("Decision", this, config, response,
                () -> this.decide(llm, config, response));
    }
}
