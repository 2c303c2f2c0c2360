/*
 * Routes an agent's run after an LLM reply by testing the reply text against configured
 * conditions. decide turns a missing reply into an empty string. It then evaluates the "routes"
 * property array if it has entries, and otherwise the single condition, value, action and
 * targetTaskId properties. Each condition is either a string test in evaluateCondition or, for
 * llm_eval, a yes/no question sent back through the same llm and config. The first condition that
 * matches becomes a DecisionResult through buildResult.
 */
package org.prinevik.ai.agent.lib;

import java.util.Map;
import java.util.regex.Pattern;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentDecisionAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.DecisionResult;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

/**
 * A decision plugin that routes agent execution based on conditions evaluated against the LLM response.
 * <p>Supports the condition operators {@code contains}, {@code not_contains}, {@code equals},
 * {@code not_equals} and {@code matches_regex} against the response content, plus {@code always}.
 * The {@code llm_eval} operator asks the LLM a yes/no question about the response content.
 * <p>When a match fires, the decision specifies a target task (by ID) and an action (goto, continue, abort).
 * No match returns DecisionResult.continueExecution().
 */
public class ResponseConditionAgentDecision extends AgentDecisionAbstract {

    @Override
    public String getName() {
        return "ResponseConditionAgentDecision";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-code-branch\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String routesLabel = AppPluginUtil.getMessage("decision.routes", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl>"
                + "<dt>" + routesLabel + "</dt>"
                + "</dl></div>";
    }

    @Override
    public DecisionResult decide(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        // A null response or null content becomes "", so the string operators never see a null
        // content; for example "not_contains" with value "x" then matches.
        String content = (response != null && response.getContent() != null) ? response.getContent() : "";

        // The property is expected to hold an array of maps, one per route; an empty array is
        // handled like an absent one and falls through to the single-condition properties.
        Object[] routes = (Object[]) getProperty("routes");

        if (routes != null && routes.length > 0) {
            return evaluateRoutes(routes, llm, config, content);
        }

        // Backward compat: fall back to single-condition config
        return evaluateLegacy(llm, config, content);
    }

    @SuppressWarnings("unchecked")
    private DecisionResult evaluateRoutes(Object[] routes, AgentLLM llm, LLMConfig config, String content) throws AgentException {
        // Routes are tried in order and the loop returns on the first match, so later routes,
        // including any llm_eval calls they would make, are never evaluated.
        for (Object routeObj : routes) {
            // str turns missing keys into "", so a route without a condition reaches the default
            // branch of evaluateCondition and never matches.
            Map<String, Object> route = (Map<String, Object>) routeObj;
            String condition  = str(route.get("condition"));
            String value      = str(route.get("value"));
            String action     = str(route.get("action"));
            String targetTaskId = str(route.get("targetTaskId"));

            boolean matched = "llm_eval".equals(condition)
                    ? evaluateLlmCondition(llm, config, content, value)
                    : evaluateCondition(condition, content, value);

            if (matched) {
                return buildResult(action, targetTaskId);
            }
        }
        return DecisionResult.continueExecution();
    }

    private DecisionResult evaluateLegacy(AgentLLM llm, LLMConfig config, String content) throws AgentException {
        String condition    = getPropertyString("condition");
        String value        = getPropertyString("value");
        String action       = getPropertyString("action");
        String targetTaskId = getPropertyString("targetTaskId");

        boolean matched = "llm_eval".equals(condition)
                ? evaluateLlmCondition(llm, config, content, value)
                : evaluateCondition(condition, content, value);

        if (!matched) {
            return DecisionResult.continueExecution();
        }
        return buildResult(action, targetTaskId);
    }

    /**
     * Comparisons are exact and case-sensitive with no trimming: content "Yes" does not equal
     * "yes", and contains("yes") on "Yes" is false; a null or unknown operator yields false.
     */
    private boolean evaluateCondition(String condition, String content, String value) {
        if (condition == null) {
            return false;
        }

        switch (condition) {
            case "always":         return true;
            case "contains":       return content.contains(value);
            case "not_contains":   return !content.contains(value);
            case "equals":         return content.equals(value);
            case "not_equals":     return !content.equals(value);
            case "matches_regex":
                try {
                    // DOTALL lets "." cross line breaks, and find() matches anywhere in the
                    // content, so "error" matches "an error here"; an invalid pattern is caught
                    // and counts as no match, and the pattern is compiled again on every call.
                    return Pattern.compile(value, Pattern.DOTALL).matcher(content).find();
                } catch (Exception e) {
                    return false;
                }
            default:               return false;
        }
    }

    private boolean evaluateLlmCondition(AgentLLM llm, LLMConfig config, String content, String question) throws AgentException {
        // A blank question returns false without calling the LLM.
        if (question == null || question.trim().isEmpty()) {
            return false;
        }
        Messages msgs = new Messages();
        msgs.add(new Message(Message.Role.SYSTEM, "You are a decision evaluator. Given the response content and a question, answer ONLY 'yes' or 'no'. Do not provide any explanation."));
        msgs.add(new Message(Message.Role.USER, "Response content:\n" + content + "\n\nQuestion: " + question));
        // The evaluation call passes an empty Functions collection rather than any agent tools.
        Response evalResponse = llm.getResponse(config, msgs, new Functions());
        if (evalResponse != null && evalResponse.getContent() != null) {
            // The answer is trimmed, lower-cased and tested with startsWith, so "Yes, it does" and
            // " YES" count as yes, while "No" or an empty reply count as no.
            return evalResponse.getContent().trim().toLowerCase().startsWith("yes");
        }
        return false;
    }

    /**
     * Only "goto" and "abort" are recognised; any other action, including "continue" or "",
     * continues execution, and goto passes targetTaskId through even when it is "".
     */
    private DecisionResult buildResult(String action, String targetTaskId) {
        if ("goto".equals(action))  return DecisionResult.goTo(targetTaskId);
        if ("abort".equals(action)) return DecisionResult.abort();
        return DecisionResult.continueExecution();
    }

    private static String str(Object o) {
        return o != null ? o.toString() : "";
    }
}
