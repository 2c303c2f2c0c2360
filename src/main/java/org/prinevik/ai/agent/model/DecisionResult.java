package org.prinevik.ai.agent.model;

/**
 * Represents a routing decision for an agent run.
 *
 * <p>A decision can either abort the entire agent run, continue to the next
 * sequential task, or jump to a specific target task that can be resolved
 * by id, label or index.</p>
 */
public final class DecisionResult {

    /**
     * High-level action to perform after a task is evaluated.
     */
    public enum Action { CONTINUE, ABORT, GOTO }

    /**
     * How the target task should be resolved.
     */
    public enum TargetType { ID, LABEL, INDEX }

    private final Action action;
    private final String target;
    private final TargetType targetType;

    /**
     * The constructor is private, so only the factories create instances. CONTINUE and ABORT
     * therefore always have null target and targetType, and GOTO always has a targetType.
     */
    private DecisionResult(Action action, String target, TargetType targetType) {
        this.action = action;
        this.target = target;
        this.targetType = targetType;
    }

    /**
     * Continue with the next sequential task.
     */
    public static DecisionResult continueExecution() {
        return new DecisionResult(Action.CONTINUE, null, null);
    }

    /**
     * Abort the entire agent run.
     */
    public static DecisionResult abort() {
        return new DecisionResult(Action.ABORT, null, null);
    }

    /**
     * Jump to the task that matches the provided identifier.
     */
    public static DecisionResult goTo(String targetTaskId) {
        // The target is not checked, so it may be null.
        return new DecisionResult(Action.GOTO, targetTaskId, TargetType.ID);
    }

    /**
     * Jump to the task that matches the provided task label.
     */
    public static DecisionResult goToLabel(String label) {
        return new DecisionResult(Action.GOTO, label, TargetType.LABEL);
    }

    /**
     * Jump to the task at the provided sequential index.
     */
    public static DecisionResult goToIndex(int index) {
        // The index is stored as its decimal string, for example 3 becomes "3". Negative values
        // are not rejected here.
        return new DecisionResult(Action.GOTO, String.valueOf(index), TargetType.INDEX);
    }

    /**
     * @return The action requested by the decision.
     */
    public Action getAction() {
        return action;
    }

    /**
     * @return The raw target reference, or {@code null} if none was supplied.
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return The raw target task identifier, or {@code null} if none was supplied.
     * @deprecated use {@link #getTarget()} to support label/index targets.
     */
    @Deprecated
    public String getTargetTaskId() {
        // This returns the same field as getTarget(). For a label or index goto it holds the label
        // or the index string, not a task id.
        return target;
    }

    /**
     * @return The hint describing how to interpret {@link #getTarget()}.
     */
    public TargetType getTargetType() {
        return targetType;
    }

    @Override
    public String toString() {
        return "DecisionResult{action=" + action
                + ", targetType=" + targetType
                + ", target=" + target + "}";
    }
}
