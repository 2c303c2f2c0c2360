package org.prinevik.ai.agent.model;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.prinevik.ai.agent.core.AgentEventBus;
import org.prinevik.ai.agent.core.AgentEventListener;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for system agents. Builds a single-task agent definition from a
 * SystemAgentRequest and executes it through the AgentBuilder.
 */
public abstract class SystemAgentAbstract {

    /**
     * Unique agent id for the system agent. By default it will be the agent
     * class name.
     */
    protected String getAgentId() {
        // Subclasses get a distinct id from their class name without overriding.
        return getClass().getName();
    }

    /**
     * A human-readable agent name. By default it will be the simple class name.
    */
    protected String getAgentName() {
        return getClass().getSimpleName();
    }
    
    /**
     * Executes the agent workflow defined by this class.
     *
     * @param request    SystemAgentRequest containing configuration, prompts, and tools
     * @param properties Optional runtime properties passed in the execution config
     * @return Response from the agent builder, or a Response with the error message on failure
     */
    public Response run(SystemAgentRequest request, Map<String, Object> properties) {
        String runId = request.getRunId();
        
        // Validation errors from buildSingleTaskDefinition and reflective lookup failures are also
        // caught below and returned as a Response instead of thrown.
        try {
            // Generate runId if not provided
            if (runId == null || runId.isEmpty()) {
                runId = "RUN-" + UUID.randomUUID();
                // Written back so the caller can read the generated id from the request after run.
                // To subscribe before events start, set a runId on the request first.
                request.setRunId(runId);
            }
            
            // Build JSON definition from request components
            JSONObject def = buildSingleTaskDefinition(request);

            // Create AgentBuilder instance and execute with runId in config (for EXECUTION mode)
            Class<?> clsBuilder = Class.forName("org.prinevik.ai.agent.AgentBuilder");
            // AgentBuilder is loaded by name at runtime, so this class needs no compile-time
            // dependency on it. It must have a public no-argument constructor.
            Object objBuilder = clsBuilder.getDeclaredConstructor().newInstance();
            
            Map<String, Object> config = new HashMap<>();
            config.put(AgentExecutionConstants.ConfigKey.RUN_ID.val(), runId);
            config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), AgentExecutionConstants.OutputMode.EXECUTION.val());
            config.put(AgentExecutionConstants.ConfigKey.AGENT_TYPE.val(), AgentExecutionConstants.AgentType.SYSTEM.val());
            config.put(AgentExecutionConstants.ConfigKey.AGENT_ID.val(), getAgentId());
            config.put(AgentExecutionConstants.ConfigKey.AGENT_NAME.val(), getAgentName());
            
            // The properties key is left out entirely when none are given.
            if (properties != null) {
                config.put(AgentExecutionConstants.ConfigKey.PROPERTIES.val(), properties);
            }
            
            // The definition travels as a JSON string. If the result is not a Response, the cast
            // below throws and the catch turns it into an error Response.
            Object objResponse = clsBuilder.getMethod("getBuilderResult", String.class, Map.class).invoke(objBuilder, def.toString(), config);

            return (Response) objResponse;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "SystemAgent.run error");
            Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
            return new Response(cause.getMessage());
        }
    }

    /**
     * Subscribe to streaming events for a specific agent execution.
     *
     * @param runId    The RUN ID of the execution to observe
     * @param callback Consumer that receives each event
     * @return UUID listenerId for later unsubscription, or null if runId or callback is null
     */
    public UUID subscribe(String runId, Consumer<String> callback) {
        // Returns null instead of registering when either argument is missing.
        if (runId == null || callback == null) {
            return null;
        }
        
        // Convert Consumer<String> to AgentEventListener
        AgentEventListener listener = event -> callback.accept(event);
        
        return AgentEventBus.register(runId, listener);
    }
    
    /**
     * Unsubscribe from streaming events.
     * <p>
     * This also clears the event bus entries for the runId.
     * </p>
     *
     * @param runId      The RUN ID of the execution
     * @param listenerId The UUID returned by subscribe
     */
    public void unsubscribe(String runId, UUID listenerId) {
        if (runId == null || listenerId == null) {
            return;
        }
        AgentEventBus.unregister(runId, listenerId);
        // Runs after unregister, so the listener is removed before the runId's entries are
        // cleared.
        AgentEventBus.clear(runId);
    }

    /**
     * Builds a single-task agent definition from the SystemAgentRequest.
     * <p>
     * The LLM and agent prompts are placed at agent level; task prompts, tools
     * and enhancers are combined into a single task.
     * </p>
     */
    protected JSONObject buildSingleTaskDefinition(SystemAgentRequest req) {
        if (req == null) {
            throw new IllegalArgumentException("request is required");
        }
        if (req.getLlm() == null) {
            throw new IllegalArgumentException("request.llm is required");
        }
        // getTaskPrompts is never null, because the request replaces a null list with an empty
        // one.
        if (req.getTaskPrompts().isEmpty()) {
            throw new IllegalArgumentException("request.taskPrompts is required");
        }

        // Each call makes a new definition id, so repeated runs never share one.
        String id = "SYSTEM-" + UuidGenerator.getInstance().getUuid();
        JSONObject definition = new JSONObject();

        // Properties
        JSONObject props = new JSONObject();
        props.put("id", id);
        props.put("name", "System Agent");
        props.put("description", "System agent");
        // The debug flag is stored as the string "true" or "false", not as a JSON boolean.
        props.put("agentDebugMode", req.isDebugMode() ? "true" : "false");
        props.put("inputs", new JSONArray());
        definition.put("properties", props);

        // Agent (llm + agent-level prompts)
        JSONObject agent = new JSONObject();
        // The single LLM is still wrapped in an array.
        agent.put("llm", new JSONArray().put(pluginDef(req.getLlm().getClass().getName(), req.getLlm().getProperties())));

        // The "prompt", "tool" and "enhancer" keys are omitted, not set to empty arrays, when
        // their lists are empty.
        if (!req.getAgentPrompts().isEmpty()) {
            JSONArray prompts = new JSONArray();
            for (AgentPromptAbstract p : req.getAgentPrompts()) {
                prompts.put(pluginDef(p.getClass().getName(), p.getProperties()));
            }
            agent.put("prompt", prompts);
        }

        definition.put("agent", agent);

        // Single task containing task prompts, tools and enhancers
        JSONObject task = new JSONObject();
        // The id is fixed as "task1" because the definition always holds exactly one task.
        task.put("properties", new JSONObject()
                .put("id", "task1")
                .put("label", getAgentName() + " Task")
                .put("personalizedName", getAgentName()));

        // Task prompts
        JSONArray taskPrompts = new JSONArray();
        for (AgentPromptAbstract p : req.getTaskPrompts()) {
            taskPrompts.put(pluginDef(p.getClass().getName(), p.getProperties()));
        }
        task.put("prompt", taskPrompts);

        // All tools at task level (if any)
        if (!req.getTools().isEmpty()) {
            JSONArray tools = new JSONArray();
            for (AgentToolAbstract t : req.getTools()) {
                tools.put(pluginDef(t.getClass().getName(), t.getProperties()));
            }
            task.put("tool", tools);
        }

        // All enhancers at task level (if any)
        if (!req.getEnhancers().isEmpty()) {
            JSONArray enhancers = new JSONArray();
            for (AgentEnhancerAbstract e : req.getEnhancers()) {
                enhancers.put(pluginDef(e.getClass().getName(), e.getProperties()));
            }
            task.put("enhancer", enhancers);
        }

        definition.put("tasks", new JSONArray().put(task));
        return definition;
    }

    /**
     * Helper method to build plugin definition JSON.
     *
     * @param className  Fully qualified plugin class name
     * @param properties Plugin configuration properties
     * @return JSONObject with className and properties
     */
    protected static JSONObject pluginDef(String className, Map<String, Object> properties) {
        JSONObject o = new JSONObject();
        o.put("className", className);
        // Null properties become an empty object, so every plugin entry always has a "properties"
        // key.
        if (properties != null) {
            o.put("properties", new JSONObject(properties));
        } else {
            o.put("properties", new JSONObject());
        }
        return o;
    }    
}
