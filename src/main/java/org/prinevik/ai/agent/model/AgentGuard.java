/*
 * Guard that checks input messages and LLM responses, each returning a GuardResult, and names a
 * violation action and redirect task.
 */
package org.prinevik.ai.agent.model;

public interface AgentGuard extends AgentBuilderPaletteElement {

    GuardResult filterInput(Messages initialMessages, LLMConfig config) throws AgentException;

    GuardResult filterOutput(Response response, LLMConfig config) throws AgentException;

    String getOnViolationAction();

    String getRedirectTaskId();
}
