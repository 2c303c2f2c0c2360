/*
 * Wraps each method annotated with Traceable and publishes two trace events through
 * AgentBuilder.publishTraceEvent: RUNNING before the call, and SUCCESS or FAILED after it. The run
 * id comes from the call's arguments, and the promptType, parentId and debug flag for that run are
 * read from AgentExecutionContext. A per-thread set of method signatures means only the outermost
 * of several nested calls to the same signature is traced. Requests and responses are turned into
 * JSON with Gson, using ResponseAdapter for Response, and passed through JsonUtil.sanitizeJson.
 */
package org.prinevik.ai.agent.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.commons.util.UuidGenerator;

@Aspect
public class TraceableAspect {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Response.class, new ResponseAdapter())
            .create();

    // Input mapping: AgentType -> expected input class
    private static final java.util.Map<String, Class<?>> TYPE_CLASS_MAP = java.util.Map.of(
            "Tool", ToolExecution.class,
            "Enhancer", Response.class,
            "LLM", Messages.class,
            "Task", Messages.class,
            "Prompt", Messages.class
    );

    /**
     * Each thread has its own set, keyed by the long signature string of the methods it is
     * currently tracing.
     */
    private static final ThreadLocal<Set<String>> activeMethods =
            ThreadLocal.withInitial(HashSet::new);

    @Around("@annotation(traceable)")
    public Object traceExecution(ProceedingJoinPoint pjp, Traceable traceable) throws Throwable {
        String runId = extractRunId(pjp.getArgs());
        String promptType = (String) AgentExecutionContext.get(runId, "promptType");
        boolean agentDebugMode = Boolean.TRUE.equals(AgentExecutionContext.get(runId, "agentDebugMode"));
            
        // Skip tracing for agent prompts
        if (promptType != null && promptType.equalsIgnoreCase("agentPrompt")) {
            return pjp.proceed();
        }

        String signature = pjp.getSignature().toLongString();
        Set active = activeMethods.get();

        // add returns false when the signature is already present. A recursive call A→A on one
        // thread therefore runs untraced, and only the outer A produces events.
        boolean alreadyActive = !active.add(signature);

        if (alreadyActive) {
            return pjp.proceed();
        }

        Object[] args = pjp.getArgs();
        Object target = pjp.getTarget();
        // Null for any target that is not an enhancer, prompt, tool or LLM subclass;
        // extractRequest then returns null, so no request is recorded.
        String type = getAgentType(target);

        AgentTraceEvent event = new AgentTraceEvent();
        event.setRunId(runId);
        event.setNodeId(UuidGenerator.getInstance().getUuid());
        event.setDefId(getProperty(target, "id"));
        event.setParentId((String) AgentExecutionContext.get(runId, "parentId"));
        event.setType(type);
        event.setLabel(getLabel(target));
        event.setPersonalizedName(getProperty(target, "personalizedName"));
        event.setStatus(AgentTraceStatus.RUNNING);

        AgentBuilder.publishTraceEvent(event, true, agentDebugMode);

        AgentTraceEvent finalEvent = new AgentTraceEvent(event);
        finalEvent.setRunId(runId);

        Object result;
        try {
            result = pjp.proceed();

            // The request is serialised after proceed, from the same argument references, so it
            // shows any changes the call made to them.
            String requestJson = extractRequest(type, args);
            finalEvent.setRequest(JsonUtil.sanitizeJson(requestJson));
            finalEvent.setStatus(AgentTraceStatus.SUCCESS);
            finalEvent.setResponse(JsonUtil.sanitizeJson(toJson(result)));

        } catch (Throwable e) {
            String requestJson = extractRequest(type, args);
            finalEvent.setRequest(JsonUtil.sanitizeJson(requestJson));
            finalEvent.setStatus(AgentTraceStatus.FAILED);
            // The failure response is the exception message as a quoted JSON string, or null when
            // the message is null, and it is not sanitised.
            finalEvent.setResponse(toJson(e.getMessage()));
            throw e;

        } finally {
            // The thread-local is removed once nothing is active, so pooled threads do not keep an
            // empty set between calls.
            active.remove(signature);
            if (active.isEmpty()) {
                activeMethods.remove();
            }

            // Runs on both paths; on failure the event is published before the exception is
            // rethrown from the catch.
            AgentBuilder.publishTraceEvent(finalEvent, true, agentDebugMode);

        }

        return result;
    }

    /**
     * Returns null for null. Strings shaped like JSON objects or arrays are reparsed and
     * reserialised, so " [1,2] " becomes "[1,2]". Any other string becomes a quoted literal,
     * as "hi" becomes "\"hi\"". toString() is the fallback on any error.
     */
    private String toJson(Object obj) {
        if (obj == null) {
            return null;
        }

        try {
            if (obj instanceof String) {
                String str = obj.toString().trim();
                if ((str.startsWith("{") && str.endsWith("}")) || (str.startsWith("[") && str.endsWith("]"))) {
                    return gson.toJson(gson.fromJson(str, JsonElement.class));
                } else {
                    return gson.toJson(str);
                }
            } else {
                 // Non-string values are first passed through JsonParser.normalizeJson, then
                 // serialised with Gson.
                 Object normalized = JsonParser.normalizeJson(obj);

                return gson.toJson(normalized);
            }
        } catch (Exception e) {
            // For example, the text "{abc" fails to parse and is returned unchanged, without
            // trimming.
            return obj.toString();
        }
    }

    private String getLabel(Object target) {
        try {
            // Looks up a public no-argument getLabel by reflection. A missing or throwing method,
            // or a null result, gives an empty string.
            Method method = target.getClass().getMethod("getLabel");
            return Optional.ofNullable(method.invoke(target))
                    .map(Object::toString)
                    .orElse("");
        } catch (Exception ignore) {
            return "";
        }
    }

    private String extractRequest(String type, Object[] args) {
        if (type == null || args == null || args.length == 0) {
            return null;
        }

        Class<?> expectedClass = TYPE_CLASS_MAP.get(type);
        if (expectedClass == null) {
            return null;
        }

        // Uses the first argument of the expected class. For type LLM with arguments (LLMConfig,
        // Messages), the Messages toString() is used instead of Gson.
        for (Object arg : args) {
            if (expectedClass.isInstance(arg)) {
                return (arg instanceof Messages) ? ((Messages) arg).toString() : toJson(arg);
            }
        }

        return null;
    }

    private String extractRunId(Object[] args) {
        for (Object arg : args) {
            // The first LLMConfig decides the result even when its runId is null; later arguments
            // are not checked.
            if (arg instanceof LLMConfig) {
                return ((LLMConfig) arg).getRunId();
            }
            if (arg instanceof java.util.Map) {
                java.util.Map<?, ?> map = (java.util.Map<?, ?>) arg;
                // A Map without a runId key is skipped, and the search moves on to the next
                // argument.
                Object runId = map.get("runId");
                if (runId != null) {
                    return runId.toString();
                }
            }
        }

        return null;
    }

    public static String getAgentType(Object obj) {
        if (obj == null) {
            return null;
        }

        // The checks run in a fixed order, so an object that is an instance of more than one of
        // these types gets the first match.
        if (obj instanceof AgentEnhancerAbstract) {
            return "Enhancer";
        }
        if (obj instanceof AgentPromptAbstract) {
            return "Prompt";
        }
        if (obj instanceof AgentToolAbstract) {
            return "Tool";
        }
        if (obj instanceof AgentLLMAbstract) {
            return "LLM";
        }

        return null;
    }

    private String getProperty(Object target, String key) {
        if (target == null) {
            return null;
        }
        try {
            // Reads target.getProperty(key) by reflection; if the method is missing or fails, null
            // is returned.
            Method method = target.getClass().getMethod("getProperty", String.class);
            Object value = method.invoke(target, key);
            return value != null ? value.toString() : null;
        } catch (Exception ignore) {
            return null;
        }
    }
}
