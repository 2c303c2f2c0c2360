package org.prinevik.ai.agent.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Configuration for one agent run: model, request-level prompts, tools, enhancers and the ordered
 * task list. When built through Builder, taskPrompts and tools mirror the first task.
 */
public class SystemAgentRequest {
    private String runId;

    // Core config
    private AgentLLM llm;
    private List<AgentPromptAbstract> agentPrompts;
    private List<AgentPromptAbstract> taskPrompts;
    private List<AgentToolAbstract> tools;
    private List<AgentEnhancerAbstract> enhancers;
    /**
     * The only final setting. The other fields stay mutable after construction.
     */
    private final boolean debugMode;
    /**
     * Stays 0 unless withMaxHistoryMessages is called.
     */
    private int maxHistoryMessages = 0;

    // Ordered task list; populated by the Builder.
    private List<TaskDefinition> tasks = Collections.emptyList();

    /**
     * Null lists become an empty list. Non-null lists are stored as given, not copied, so later
     * changes by the caller show through the getters.
     */
    public SystemAgentRequest(
            AgentLLM llm,
            List<AgentPromptAbstract> agentPrompts,
            List<AgentPromptAbstract> taskPrompts,
            List<AgentToolAbstract> tools,
            List<AgentEnhancerAbstract> enhancers,
            boolean debugMode
    ) {
        this.llm = llm;
        this.agentPrompts = safe(agentPrompts);
        this.taskPrompts = safe(taskPrompts);
        this.tools = safe(tools);
        this.enhancers = safe(enhancers);
        this.debugMode = debugMode;
    }

    /**
     * The substitute is Collections.emptyList(), which is immutable, so adding to a list obtained
     * from a getter throws when null was passed in.
     */
    private <T> List<T> safe(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }

    public AgentLLM getLlm() { return llm; }
    public List<AgentPromptAbstract> getAgentPrompts() { return agentPrompts; }
    public List<AgentPromptAbstract> getTaskPrompts() { return taskPrompts; }
    public List<AgentToolAbstract> getTools() { return tools; }
    public List<AgentEnhancerAbstract> getEnhancers() { return enhancers; }
    public String getRunId() { return runId; }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public boolean isDebugMode() { return debugMode; }

    public int getMaxHistoryMessages() { return maxHistoryMessages; }
    /**
     * Mutates this instance and returns it for chaining. No copy is made.
     */
    public SystemAgentRequest withMaxHistoryMessages(int max) { this.maxHistoryMessages = max; return this; }

    /** The ordered list of task definitions for this request. */
    public List<TaskDefinition> getTasks() { return tasks; }

    /** Package-private setter used by the Builder. */
    void setTasks(List<TaskDefinition> tasks) {
        // The list is kept as given. Only null is replaced.
        this.tasks = (tasks != null) ? tasks : Collections.<TaskDefinition>emptyList();
    }
    
    public static Builder builder() {
        return new Builder();
    }

    // -------------------------------------------------------------------------
    // TaskDefinition — one unit of work within a pipeline
    // -------------------------------------------------------------------------

    /**
     * An immutable descriptor of a single pipeline task.
     * Use {@link #getSystemPrompts()} for task-specific system prompts.
     * Use {@link #getTaskPromptsSupplier()} (when present) for dynamic mode — check
     * {@link #hasSupplier()} first.
     */
    public static class TaskDefinition {
        /**
         * Neither null nor uniqueness is checked. dependsOn entries refer to tasks by this label.
         */
        private final String label;
        /**
         * Unlike the other lists, never defaulted, so getSystemPrompts() may return null.
         */
        private final List<AgentPromptAbstract> systemPrompts;
        private final List<AgentPromptAbstract> taskPrompts;
        /**
         * Optional per-task supplier. When non-null {@link #resolvePrompts(Response)} uses this
         * instead of {@link #taskPrompts}, enabling dynamic mode where the task
         * prompts are computed from the previous task's result at runtime.
         */
        private final Function<Response, List<AgentPromptAbstract>> taskPromptsSupplier;
        private final List<AgentToolAbstract> tools;
        /** Sequence number; tasks in the same parallel group share the same value. */
        private final int order;
        /** True for tasks added to a parallel group. */
        private final boolean parallel;
        /** List of prerequisite task labels. Empty list means no declared dependencies. */
        private final List<String> dependsOn;
        /** Condition for runtime skipping; may be null. */
        private final BooleanSupplier runCondition;

        /** Static-mode constructor: prompts are fully known at build time. */
        TaskDefinition(String label, List<AgentPromptAbstract> systemPrompts,
                       List<AgentPromptAbstract> taskPrompts, List<AgentToolAbstract> tools, int order, boolean parallel,
                       List<String> dependsOn, BooleanSupplier runCondition) {
            this.label = label;
            this.systemPrompts = systemPrompts;
            this.taskPrompts = taskPrompts != null ? taskPrompts : Collections.emptyList();
            // Static mode: hasSupplier() is false and resolvePrompts returns taskPrompts.
            this.taskPromptsSupplier = null;
            this.tools = tools != null ? tools : Collections.emptyList();
            this.order = order;
            this.parallel = parallel;
            this.dependsOn = dependsOn != null ? dependsOn : Collections.emptyList();
            this.runCondition = runCondition;
        }

        /** Dynamic-mode constructor: the task prompts are computed by {@code taskPromptsSupplier}. */
        TaskDefinition(String label, List<AgentPromptAbstract> systemPrompts,
                       Function<Response, List<AgentPromptAbstract>> taskPromptsSupplier,
                       List<AgentToolAbstract> tools, int order, boolean parallel,
                       List<String> dependsOn, BooleanSupplier runCondition) {
            this.label = label;
            this.systemPrompts = systemPrompts;
            // Dynamic mode leaves taskPrompts null, so getTaskPrompts() returns null here. Callers
            // should use resolvePrompts.
            this.taskPrompts = null;
            // A null supplier is accepted. hasSupplier() is then false and resolvePrompts returns
            // an empty list.
            this.taskPromptsSupplier = taskPromptsSupplier;
            this.tools = tools != null ? tools : Collections.emptyList();
            this.order = order;
            this.parallel = parallel;
            this.dependsOn = dependsOn != null ? dependsOn : Collections.emptyList();
            this.runCondition = runCondition;
        }

        public String getLabel() { return label; }

        public List<AgentPromptAbstract> getSystemPrompts() { return systemPrompts; }

        /**
         * Null for tasks built with a supplier.
         */
        public List<AgentPromptAbstract> getTaskPrompts() { return taskPrompts; }

        public Function<Response, List<AgentPromptAbstract>> getTaskPromptsSupplier() { return taskPromptsSupplier; }

        /** Returns true when this is a dynamic (supplier-based) task. */
        public boolean hasSupplier() { return taskPromptsSupplier != null; }

        public List<AgentToolAbstract> getTools() { return tools; }

        public int getOrder() { return order; }

        public boolean isParallel() { return parallel; }

        public List<String> getDependsOn() { return dependsOn; }

        public BooleanSupplier getRunCondition() { return runCondition; }

        /**
         * Resolves the task prompts for this definition.
         * <ul>
         *   <li>Static mode: returns (never null) the list set at build time.</li>
         *   <li>Dynamic mode: calls the supplier with the provided previous result.</li>
         * </ul>
         *
         * @param previousResult the result from the task this one depends on,
         *                       or {@code null} when not a dynamic task or no dependency exists
         * @return the task prompts to use for this execution
         */
        public List<AgentPromptAbstract> resolvePrompts(Response previousResult) {
            // The supplier's return value is passed through unchanged, including null. Exceptions
            // it throws propagate to the caller.
            if (taskPromptsSupplier != null) {
                return taskPromptsSupplier.apply(previousResult);
            }
            // Reached with null taskPrompts only for a dynamic-mode task whose supplier was null.
            return (taskPrompts != null) ? taskPrompts : Collections.emptyList();
        }
    }

    // -------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------

    public static class Builder {
        /**
         * Accumulates settings and tasks. build() may be called more than once and snapshots the
         * task list each time.
         */
        private AgentLLM llm;
        /**
         * Request-level prompts, stored as the request's agentPrompts. They are separate from the
         * per-task systemPrompts.
         */
        private final List<AgentPromptAbstract> systemPrompts = new ArrayList<>();
        private final List<AgentEnhancerAbstract> enhancers = new ArrayList<>();
        private boolean debugMode = false;
        private int maxHistoryMessages = 0;

        private final List<TaskDefinition> tasks = new ArrayList<>();
        /**
         * Sequential adds take the current value and then increment it. Parallel adds reuse it.
         * Example: addTask A gets 1. addParallelTask B and C both get 2. endParallelGroup moves to
         * 3, so a following addTask D gets 3.
         */
        private int nextOrder = 1; // tracks the next sequence number to assign

        private Builder() {}

        // -- Core config ----------------------------------------------------------

        public Builder llm(AgentLLM llm) {
            this.llm = llm;
            return this;
        }

        public Builder systemPrompt(AgentPromptAbstract prompt) {
            // Null prompts are dropped rather than stored.
            if (prompt != null) this.systemPrompts.add(prompt);
            return this;
        }

        public Builder systemPrompts(List<AgentPromptAbstract> prompts) {
            if (prompts != null) this.systemPrompts.addAll(prompts);
            return this;
        }

        public Builder enhancers(List<AgentEnhancerAbstract> e) {
            if (e != null) this.enhancers.addAll(e);
            return this;
        }

        public Builder debugMode(boolean debug) {
            this.debugMode = debug;
            return this;
        }

        public Builder maxHistoryMessages(int max) {
            this.maxHistoryMessages = max;
            return this;
        }

        // -- Task pipeline --------------------------------------------------------

        /**
         * Adds a sequential task to the pipeline.
         *
         * @param label       human-readable name of the task
         * @param taskPrompts the prompts that define this specific unit of work
         * @param tools       the tools available during this task; use {@code Collections.emptyList()} for no tools
         * @return this builder for chaining
         */
        public Builder addTask(String label, List<AgentPromptAbstract> taskPrompts,
                               List<AgentToolAbstract> tools) {
            // Post-increment: the task gets the current order and the next task gets one more.
            this.tasks.add(new TaskDefinition(label, null, taskPrompts, tools, nextOrder++, false, Collections.emptyList(), null));
            return this;
        }

        /**
         * Adds a sequential task with its own system-level prompts.
         *
         * @param label          human-readable name of the task
         * @param systemPrompts  system-level prompts for this task; may be null
         * @param taskPrompts    the prompts that define this specific unit of work
         * @param tools          the tools available during this task; use {@code Collections.emptyList()} for no tools
         * @return this builder for chaining
         */
        public Builder addTask(String label, List<AgentPromptAbstract> systemPrompts,
                               List<AgentPromptAbstract> taskPrompts, List<AgentToolAbstract> tools) {
            this.tasks.add(new TaskDefinition(label, systemPrompts, taskPrompts, tools, nextOrder++, false, Collections.<String>emptyList(), null));
            return this;
        }

        /**
         * Adds a sequential task whose prompts are generated dynamically at runtime.
         * The {@code taskPromptsSupplier} receives the result of the previous task and
         * returns the prompts for this task. No static {@code taskPrompts} list is required.
         *
         * @param label                human-readable name of the task
         * @param taskPromptsSupplier  function receiving the previous task's result and returning prompts
         * @param tools                the tools available for this task
         * @return this builder for chaining
         */
        public Builder addTask(String label,
                               Function<Response, List<AgentPromptAbstract>> taskPromptsSupplier,
                               List<AgentToolAbstract> tools) {
            this.tasks.add(new TaskDefinition(label, null, taskPromptsSupplier, tools, nextOrder++, false, Collections.<String>emptyList(), null));
            return this;
        }

        /**
         * Adds a sequential task whose task prompts are generated dynamically at runtime,
         * while also providing its own system-level prompts.
         *
         * @param label                human-readable name of the task
         * @param systemPrompts        system-level prompts; may be null
         * @param taskPromptsSupplier  function receiving the previous task's result and returning prompts
         * @param tools                the tools available for this task
         * @return this builder for chaining
         */
        public Builder addTask(String label,
                               List<AgentPromptAbstract> systemPrompts,
                               Function<Response, List<AgentPromptAbstract>> taskPromptsSupplier,
                               List<AgentToolAbstract> tools) {
            this.tasks.add(new TaskDefinition(label, systemPrompts, taskPromptsSupplier, tools, nextOrder++, false, Collections.<String>emptyList(), null));
            return this;
        }

        /**
         * Adds a parallel task at the current order position. All parallel tasks added
         * before the next {@link #endParallelGroup()} call share the same {@code order} value.
         *
         * @param label       human-readable name of the task
         * @param taskPrompts the prompts that define this specific unit of work
         * @param tools       the tools available during this task
         * @return this builder for chaining
         */
        public Builder addParallelTask(String label, List<AgentPromptAbstract> taskPrompts,
                                       List<AgentToolAbstract> tools) {
            // No increment here. Without endParallelGroup(), the next sequential task takes this
            // same order as well.
            this.tasks.add(new TaskDefinition(label, null, taskPrompts, tools, nextOrder, true, Collections.emptyList(), null));
            return this;
        }

        /**
         * Closes the current parallel group by advancing to the next sequential
         * order position. The next {@code addParallelTask()} call will open a
         * fresh parallel group.
         */
        public Builder endParallelGroup() {
            // Calling this with no open parallel group leaves a gap in the order sequence.
            // Example: 1, then 3.
            this.nextOrder++;
            return this;
        }

        /**
         * Adds a sequential task that declares an explicit dependency on one or more
         * prerequisite tasks by label.
         *
         * <p>Example (diamond DAG):
         * <pre>{@code
         * .addDependentTask("Root",   promptsRoot,   tools)
         * .addDependentTask("Stat",   promptsStat,   tools, "Root")
         * .addDependentTask("Grad",   promptsGrad,   tools, "Root")
         * .addDependentTask("Merge",  promptsMerge,  tools, "Stat", "Grad")
         * }</pre>
         *
         * @param label       human-readable name of the task
         * @param taskPrompts the prompts that define this specific unit of work
         * @param tools       the tools available during this task
         * @param dependsOn   labels of tasks that must complete before this one runs
         * @return this builder for chaining
         */
        public Builder addDependentTask(String label, List<AgentPromptAbstract> taskPrompts,
                                        List<AgentToolAbstract> tools, String... dependsOn) {
            // Arrays.asList wraps the varargs array as a fixed-size list. No labels gives an empty
            // list. Labels are not checked against existing tasks here.
            this.tasks.add(new TaskDefinition(label, null, taskPrompts, tools, nextOrder++, false, Arrays.asList(dependsOn), null));
            return this;
        }

        /**
         * Adds a sequential task whose prompts are computed at runtime from the result
         * of its declared dependency, while also declaring explicit dependencies on one
         * or more prerequisite tasks by label.
         *
         * @param label               human-readable name of the task
         * @param taskPromptsSupplier function receiving the dependency result and returning prompts
         * @param tools               the tools available for this task
         * @param dependsOn           labels of the prerequisite task(s)
         * @return this builder for chaining
         */
        public Builder addDependentTask(String label,
                                        Function<Response, List<AgentPromptAbstract>> taskPromptsSupplier,
                                        List<AgentToolAbstract> tools, String... dependsOn) {
            // Same ordering and dependency handling as the static overload. Only the prompt source
            // differs.
            this.tasks.add(new TaskDefinition(label, null, taskPromptsSupplier, tools, nextOrder++, false, Arrays.asList(dependsOn), null));
            return this;
        }

        /**
         * Adds a task that declares explicit dependencies, provides its own system-level
         * prompts, derives its task prompts dynamically from the dependency result and
         * carries a run condition evaluated at runtime.
         *
         * @param label               human-readable name of the task
         * @param systemPrompts       system-level prompts; may be null
         * @param taskPromptsSupplier function receiving the dependency result and returning prompts
         * @param tools               the tools available for this task
         * @param runCondition        guard evaluated before the task runs; may be null
         * @param dependsOn           labels of the prerequisite task(s)
         * @return this builder for chaining
         */
        public Builder addDependentTask(String label,
                                        List<AgentPromptAbstract> systemPrompts,
                                        Function<Response, List<AgentPromptAbstract>> taskPromptsSupplier,
                                        List<AgentToolAbstract> tools, BooleanSupplier runCondition,
                                        String... dependsOn) {
            // The only builder path that sets runCondition. All other tasks carry null.
            this.tasks.add(new TaskDefinition(label, systemPrompts, taskPromptsSupplier, tools, nextOrder++, false, Arrays.asList(dependsOn), runCondition));
            return this;
        }

        // -- Build ----------------------------------------------------------------

        /**
         * Builds the {@link SystemAgentRequest}.
         *
         * <p>The {@code taskPrompts} and {@code tools} fields on the request are taken
         * from the first task. For multi-task pipelines, code should iterate
         * {@link SystemAgentRequest#getTasks()} directly.
         */
        public SystemAgentRequest build() {
            // Legacy taskPrompts/tools come from the first task; prompts stay empty when it is dynamic
            TaskDefinition first = tasks.isEmpty() ? null : tasks.get(0);
            List<AgentPromptAbstract> legacyTaskPrompts = (first != null && !first.hasSupplier())
                    ? first.getTaskPrompts() : Collections.emptyList();
            // Tools are taken from the first task in both static and dynamic mode.
            List<AgentToolAbstract> legacyTools = (first != null)
                    ? first.getTools() : Collections.emptyList();

            // The builder's systemPrompts and enhancers lists are passed without copying, so the
            // request shares them with this builder.
            SystemAgentRequest req = new SystemAgentRequest(
                    llm,
                    systemPrompts,
                    legacyTaskPrompts,
                    legacyTools,
                    enhancers,
                    debugMode
            );
            // The return value is ignored because the call updates req in place.
            req.withMaxHistoryMessages(maxHistoryMessages);
            // Copied, so tasks added to the builder after build() do not reach this request. The
            // TaskDefinition objects themselves are shared.
            req.setTasks(new ArrayList<TaskDefinition>(tasks));
            return req;
        }
    }
}
