package org.prinevik.ai.agent.core;

/**
 * Receives events published on the {@link AgentEventBus}.
 */
@FunctionalInterface
public interface AgentEventListener {

  /**
   * Called when an event is published for the run this listener is registered to.
   *
   * @param event The event, formatted as a plain String
   */
  void onEvent(String event);
}
