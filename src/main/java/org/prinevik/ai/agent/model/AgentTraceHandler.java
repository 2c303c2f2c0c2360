/*
 * Contract for running a unit of work inside a trace described by TraceInfo and returning that
 * work's result.
 */
package org.prinevik.ai.agent.model;

public interface AgentTraceHandler {

    <T> T trace(TraceInfo info, TraceWork<T> work);
}
