package org.prinevik.ai.agent.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.prinevik.ai.agent.core.AgentEventBus;
import org.prinevik.ai.agent.core.AgentEventListener;
import org.prinevik.ai.agent.core.LiteralPropertyMap;
import org.prinevik.ai.agent.model.AgentExecutionConstants.AgentType;
import org.prinevik.ai.agent.model.AgentExecutionConstants.ConfigKey;
import org.prinevik.ai.agent.model.AgentExecutionConstants.OutputMode;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.ai.agent.utils.ThreadUserUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and runs a single-task agent definition internally using AgentBuilder.
 * 
 * For multi task, please use tasks from SystemAgentRequest and runAll(req, properties). 
 * For prompt options, use provided prompt plugin in SystemAgentPrompt.
 * For tool options, use provided tool plugin in SystemAgentTool.
 * 
 * Extend this class, override {@link #getAgentName()}, then call
 * {@link #run(SystemAgentRequest, Map)} or {@link #runAll(SystemAgentRequest, Map)} or {@link #runTask(String, SystemAgentRequest, Map)}.
 *
 * {@link #runAll(SystemAgentRequest, Map)} / {@link #runTask(String, SystemAgentRequest, Map)} use
 * {@link SystemAgentRequest.TaskDefinition} entries to execute tasks sequentially/in parallel,
 * with dependency chaining and conditional execution.
 * If {@code request.getTasks()} is empty, single-turn execution is used as fallback.
 *
 * Subscribe to execution events before calling {@link #run}:
 * <pre>
 *   UUID id = agent.subscribe(runId, json -> render(json));
 *   try {
 *       agent.run(req, props);
 *   } finally {
 *       agent.unsubscribe(runId, id);
 *   }
 * </pre>
 */
public abstract class SystemAgentAbstract {

    /**
     * Returns the agent id.
     * Defaults to the fully qualified class name; override to customise.
     */
    protected String getAgentId() {
        return getClass().getName();
    }

    protected String getAgentName() {
        return getClass().getSimpleName();
    }

    protected String getLoggedName() {
        return getAgentName();
    }

    /**
     * Runs the agent through a single-task execution definition built internally.
     *
     * @param request    The LLM, prompts, tools, and optional enhancers.
     * @param properties Optional properties available to all plugins.
     * @return The Response.
     */
    public Response run(SystemAgentRequest request, Map<String, Object> properties) {
        String runId = request.getRunId();
        try {
            // The generated id is written back into the request. A caller that wants events must
            // set the id before calling run, since subscribe needs it first.
            if (runId == null || runId.isEmpty()) {
                runId = "RUN-" + java.util.UUID.randomUUID().toString();
                request.setRunId(runId);
            }
            JSONObject def = buildSingleTaskDefinition(request);
            // AgentBuilder is resolved by name and instantiated fresh for each run. A missing
            // class or method ends in the catch below.
            Class<?> clsBuilder = Class.forName("org.prinevik.ai.agent.AgentBuilder");
            Object builder = clsBuilder.getDeclaredConstructor().newInstance();
            Map<String, Object> options = new HashMap<>();
            options.put(ConfigKey.RUN_ID.val(), runId);
            options.put(ConfigKey.OUTPUT.val(), OutputMode.EXECUTION.val());
            options.put(ConfigKey.AGENT_TYPE.val(), AgentType.SYSTEM.val());
            options.put(ConfigKey.AGENT_ID.val(), getAgentId());
            options.put(ConfigKey.AGENT_NAME.val(), getLoggedName());
            if (properties != null) options.put(ConfigKey.PROPERTIES.val(), properties);
            Method method = clsBuilder.getMethod("getBuilderResult", String.class, Map.class);
            Object obj = method.invoke(builder, def.toString(), options);
            return (Response) obj;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "SystemAgent.run error");
            Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
            return new Response(cause.getMessage());
        }
    }

    // ---- Multi-run result ----

    /**
     * Result for a single task within {@link #runAll(SystemAgentRequest, Map)}.
     */
    public static class TaskResult {
        private final String label;
        private final Response response;
        private final String errorMessage;

        public TaskResult(String label, Response response, String errorMessage) {
            this.label = label;
            this.response = response;
            this.errorMessage = errorMessage;
        }

        /** Task label (or auto-generated name). */
        public String getLabel() { return label; }

        /** The Response. */
        public Response getResponse() { return response; }

        /** Error message if the task failed, null on success. */
        public String getErrorMessage() { return errorMessage; }

        /** True if the task succeeded. */
        public boolean isSuccess() { return errorMessage == null && response != null; }

        /** True if the task failed. */
        public boolean isError() { return errorMessage != null; }
    }

    // ---- Multi-run support ----

    /**
     * Runs all tasks from {@code request.getTasks()} grouped by order; a group runs in parallel
     * when it has more than one task and all of them are parallel, otherwise sequentially.
     * Each task uses its own prompts and the previous group's result.
     *
     * Note: All enhancers in {@code req} are attached to every task.
     *
     * @param req Request with {@code tasks} populated and optional global pieces.
     * @param properties Various properties that can be used in tasks
     *
     * @return Results of all tasks, including skipped and failed ones.
     */
    public List<TaskResult> runAll(SystemAgentRequest req, Map<String, Object> properties) {
        List<SystemAgentRequest.TaskDefinition> tasks = req.getTasks();
        // Without tasks this is a plain run() labelled "default". Any error is carried inside the
        // Response, not in errorMessage.
        if (tasks == null || tasks.isEmpty()) {
            Response r = run(req, properties);
            return Collections.singletonList(
                new TaskResult("default", r, null)
            );
        }

        List<SystemAgentRequest.TaskDefinition> sorted = new ArrayList<>(tasks);
        // The copy leaves the caller's list in its original order. List.sort is stable, so tasks
        // sharing an order keep their list order. Orders 2,1,1,3 form the groups {1,1}, {2}, {3},
        // run in that sequence.
        sorted.sort(Comparator.comparingInt(SystemAgentRequest.TaskDefinition::getOrder));

        List<TaskResult> results       = new ArrayList<>();
        Map<String, Response> completedByLabel = new LinkedHashMap<>();
        Response lastResponse          = null;

        int i = 0;
        while (i < sorted.size()) {
            int groupOrder = sorted.get(i).getOrder();
            List<SystemAgentRequest.TaskDefinition> group = new ArrayList<>();
            while (i < sorted.size() && sorted.get(i).getOrder() == groupOrder) {
                group.add(sorted.get(i++));
            }
            // A single task, or any non-parallel task in the group, makes the whole group run
            // sequentially.
            boolean runParallel = group.size() > 1
                                  && group.stream().allMatch(SystemAgentRequest.TaskDefinition::isParallel);

            if (runParallel) {
                // The group's returned response becomes the previous result for the next group. It
                // is null if nothing in the group succeeded.
                lastResponse = executeParallelGroup(req, group, lastResponse, completedByLabel, results, properties);
            } else {
                lastResponse = executeSequentialGroup(req, group, lastResponse, completedByLabel, results, properties);
            }
        }
        return results;
    }

    /**
     * Runs a single task by label, without a previous result.
     */
    public Response runTask(String label, SystemAgentRequest req, Map<String, Object> properties) {
        // Only the first task with a matching label runs, and its dependencies and run condition
        // are not checked.
        SystemAgentRequest.TaskDefinition task = req.getTasks().stream()
            .filter(t -> label.equals(t.getLabel()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No task with label: " + label));
        return executeSingleTask(req, task, null, properties);
    }

    private Response executeSequentialGroup(SystemAgentRequest req,
                                          List<SystemAgentRequest.TaskDefinition> group,
                                          Response lastResponse,
                                          Map<String, Response> completedByLabel,
                                          List<TaskResult> results,
                                          Map<String, Object> properties) {
        for (SystemAgentRequest.TaskDefinition task : group) {
            // Dependencies are satisfied by earlier groups or by tasks earlier in this group. A
            // failed or skipped dependency stays unmet.
            if (!dependenciesMet(task, completedByLabel)) {
                results.add(new TaskResult(task.getLabel(), null,
                    "Skipped: dependencies not yet completed: " + task.getDependsOn()));
                continue;
            }
            // The condition is evaluated only when the task is reached, after all earlier tasks
            // have finished.
            if (task.getRunCondition() != null && !task.getRunCondition().getAsBoolean()) {
                results.add(new TaskResult(task.getLabel(), null, "Skipped: run condition not met"));
                continue;
            }
            try {
                // Failures inside run() arrive as a Response and are stored like any other result.
                // The catch below only sees exceptions raised while building the task request,
                // such as in resolvePrompts.
                Response r = executeSingleTask(req, task, lastResponse, properties);
                results.add(new TaskResult(task.getLabel(), r, null));
                // Entries are keyed by label, so a later task with the same label replaces the
                // earlier entry.
                completedByLabel.put(task.getLabel(), r);
                lastResponse = r;

            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                LogUtil.warn(getClass().getName(), "Task '" + task.getLabel() + "' failed: " + msg);
                results.add(new TaskResult(task.getLabel(), null, msg));
                // A failure clears the previous result, so the next task gets null rather than the
                // last successful response.
                lastResponse = null;

            }
        }
        return lastResponse;
    }

    private Response executeParallelGroup(SystemAgentRequest req,
                                          List<SystemAgentRequest.TaskDefinition> group,
                                          Response prevResponse,
                                          Map<String, Response> completedByLabel,
                                          List<TaskResult> results,
                                          Map<String, Object> properties) {
        // There is one thread per task in the group, so every parallel task can start at once.
        ExecutorService pool = Executors.newFixedThreadPool(group.size());
        List<Future<TaskResult>> futures = new ArrayList<>();
        try {
            for (SystemAgentRequest.TaskDefinition task : group) {
                // completedByLabel is updated only after every task in the group has been
                // submitted, so a dependency on a sibling in the same parallel group is never met
                // here.
                if (!dependenciesMet(task, completedByLabel)) {
                    results.add(new TaskResult(task.getLabel(), null,
                        "Skipped: dependencies not yet completed: " + task.getDependsOn()));
                    continue;
                }
                if (task.getRunCondition() != null && !task.getRunCondition().getAsBoolean()) {
                    results.add(new TaskResult(task.getLabel(), null, "Skipped: run condition not met"));
                    continue;
                }
                final Response prev = prevResponse;
                futures.add(pool.submit(
                    ThreadUserUtil.wrapCallable(() -> {
                        try {
                            Response r = executeSingleTask(req, task, prev, properties);
                            return new TaskResult(task.getLabel(), r, null);
                        } catch (Exception e) {
                            return new TaskResult(task.getLabel(), null, e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                    })
                ));
            }
            Response last = null;
            // Futures are read in submission order, so results follow the group's order rather
            // than completion order. Skipped tasks were already added ahead of them.
            for (Future<TaskResult> f : futures) {
                try {
                    TaskResult tr = f.get();
                    results.add(tr);
                    if (tr.isSuccess()) {
                        completedByLabel.put(tr.getLabel(), tr.getResponse());
                        last = tr.getResponse();
                    }
                } catch (Exception e) {
                    LogUtil.warn(getClass().getName(), "Parallel task future failed: " + e.getMessage());  
                    results.add(new TaskResult("unknown", null, e.getMessage()));
                }
            }
            // This is the last successful result in submission order, or null when none succeeded.
            return last;
        } finally {
            pool.shutdown();
        }
    }

    private Response executeSingleTask(SystemAgentRequest base, SystemAgentRequest.TaskDefinition task,
                                 Response previousResult, Map<String, Object> properties) {
        // The previous result is null for the first group, after a failure, and from runTask.
        List<AgentPromptAbstract> taskPrompts = task.resolvePrompts(previousResult);
        // A task's own system prompts replace the request-level agent prompts entirely rather than
        // being merged with them.
        List<AgentPromptAbstract> systemPrompts = task.getSystemPrompts() != null ? task.getSystemPrompts() : base.getAgentPrompts();
        SystemAgentRequest taskReq = new SystemAgentRequest(
            base.getLlm(), systemPrompts, taskPrompts, task.getTools(), base.getEnhancers(), base.isDebugMode()
        );
        String baseRunId = base.getRunId();
        // Sharing the base run id sends every task's events to the same subscribers. Without one,
        // run() generates a new id for each task.
        if (baseRunId != null) {
            taskReq.setRunId(baseRunId);
        }
        taskReq.withMaxHistoryMessages(base.getMaxHistoryMessages());
        return run(taskReq, properties);
    }

    private boolean dependenciesMet(SystemAgentRequest.TaskDefinition task,
                                    Map<String, Response> completedByLabel) {
        // getDependsOn() must not be null. An empty list is always met.
        for (String dep : task.getDependsOn()) {
            if (!completedByLabel.containsKey(dep)) {
                return false;
            }
        }
        return true;
    }

    // ---- Event listener ----

    /**
     * Registers a listener for streaming output events before calling {@link #run}.
     * Returns a listener UUID that must be passed to {@link #unsubscribe} to remove
     * the listener.
     *
     * Example:
     * <pre>
     *   UUID id = agent.subscribe(runId, json -> render(json));
     *   try {
     *       agent.run(req, props);
     *   } finally {
     *       agent.unsubscribe(runId, id);
     *   }
     * </pre>
     *
     * @param runId    The runId of the conversation.
     * @param consumer Receives the event payloads as strings.
     * @return The listener UUID, or null if arguments are invalid.
     */
    public UUID subscribe(String runId, Consumer<String> consumer) {
        // Invalid arguments register nothing and return null, which unsubscribe ignores.
        if (runId == null || consumer == null) return null;
        AgentEventListener listener = consumer::accept;
        return AgentEventBus.register(runId, listener);
    }

    /**
     * Removes a listener previously registered by {@link #subscribe} and clears
     * the bus for {@code runId}. Always call in a finally block to prevent leaks.
     *
     * @param runId      The runId of the conversation.
     * @param listenerId The UUID returned by {@link #subscribe}.
     */
    public void unsubscribe(String runId, UUID listenerId) {
        if (runId == null || listenerId == null) return;
        AgentEventBus.unregister(runId, listenerId);
        AgentEventBus.clear(runId);
    }

    // ---- Internal ----

    /**
     * Builds a minimal execution definition with a single implicit task.
     * Agent-level (all-tasks) prompt lives under agent.prompt[].
     *
     * Structure:
     * {
     *   "properties": {"id","name","description","agentDebugMode","maxHistoryMessages","inputs"},
     *   "agent": {"llm": [...], "prompt": [...]},
     *   "tasks": [{"properties":{id,label,personalizedName}, "prompt":[...], "tool":[...], "enhancer":[...]}]
     * }
     */
    protected JSONObject buildSingleTaskDefinition(SystemAgentRequest req) {
        if (req == null) throw new IllegalArgumentException("request is required");
        if (req.getLlm() == null) throw new IllegalArgumentException("request.llm is required");
        // getTaskPrompts() must be non-null. These checks throw, but run() turns them into an
        // error Response.
        if (req.getTaskPrompts().isEmpty()) throw new IllegalArgumentException("request.taskPrompts is required");

        // A new id is made on each build, so each run sends a distinct definition.
        String id = "SYSTEM-" + UuidGenerator.getInstance().getUuid();

        JSONObject root = new JSONObject();

        // Agent properties (inputs must be array; empty for system)
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("name", getAgentName());
        props.put("description", "System agent");
        // This is sent as the string "true" or "false", not as a JSON boolean.
        props.put("agentDebugMode", req.isDebugMode() ? "true" : "false"); 
        props.put("maxHistoryMessages", req.getMaxHistoryMessages());
        props.put("inputs", new JSONArray());
        root.put("properties", props);

        // Agent: llm + optional agent-level prompts
        JSONObject agent = new JSONObject();
        agent.put("llm", new JSONArray().put(pluginDef(req.getLlm(), req.getLlm().getProperties())));
        // Empty prompt, tool and enhancer lists leave the key out entirely rather than sending an
        // empty array.
        if (!req.getAgentPrompts().isEmpty()) {
            JSONArray prompts = new JSONArray();
            for (AgentPromptAbstract p : req.getAgentPrompts()) {
                prompts.put(pluginDef(p, p.getProperties()));
            }
            agent.put("prompt", prompts);
        }
        root.put("agent", agent);

        // Single task
        JSONObject task = new JSONObject();
        // The id and label are fixed because this definition always holds exactly one task.
        task.put("properties", new JSONObject()
            .put("id", "task1")
            .put("label", getAgentName() + " Task")
            .put("personalizedName", getAgentName()));
        JSONArray taskPrompts = new JSONArray();
        for (AgentPromptAbstract p : req.getTaskPrompts()) {
            taskPrompts.put(pluginDef(p, p.getProperties()));
        }
        task.put("prompt", taskPrompts);
        if (!req.getTools().isEmpty()) {
            JSONArray tools = new JSONArray();
            for (AgentToolAbstract t : req.getTools()) {
                tools.put(pluginDef(t, t.getProperties()));
            }
            task.put("tool", tools);
        }
        if (!req.getEnhancers().isEmpty()) {
            JSONArray arr = new JSONArray();
            for (AgentEnhancerAbstract e : req.getEnhancers()) {
                arr.put(pluginDef(e, e.getProperties()));
            }
            task.put("enhancer", arr);
        }
        root.put("tasks", new JSONArray().put(task));

        return root;
    }

    protected static JSONObject pluginDef(Object plugin, Map<String, Object> properties) {
        JSONObject o = new JSONObject();
        o.put("className", PluginProxyUtil.getRealClassName(plugin));
        // Null properties still produce an empty properties object, so the key is always present.
        if (properties != null) {
            o.put("properties", new JSONObject(properties));
        } else {
            o.put("properties", new JSONObject());
        }
        // Null is not a LiteralPropertyMap, so the flag is added only for a non-null map of that
        // type.
        if (properties instanceof LiteralPropertyMap) o.put("literalProperties", true);
        return o;
    }
}
