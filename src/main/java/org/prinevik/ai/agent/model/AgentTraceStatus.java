/*
 * Lifecycle states of a trace event; each code equals its constant's name, so getCode and name()
 * return the same text.
 */
package org.prinevik.ai.agent.model;

public enum AgentTraceStatus {
    RUNNING("RUNNING"),
    END("END"),
    SUCCESS("SUCCESS"),
    FAILED("FAILED"),
    ABORTED("ABORTED"),
    WAITING_INPUT("WAITING_INPUT");

    private final String code;

    AgentTraceStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
