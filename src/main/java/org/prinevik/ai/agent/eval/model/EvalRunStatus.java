/*
 * Enumerates four states: pending, running, completed and failed.
 */
package org.prinevik.ai.agent.eval.model;

public enum EvalRunStatus {
    PENDING,
    RUNNING,
    COMPLETED,
    FAILED
}
