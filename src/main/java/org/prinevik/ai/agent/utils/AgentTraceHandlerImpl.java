package org.prinevik.ai.agent.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentAbortedException;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.AgentTraceEvent;
import org.prinevik.ai.agent.model.AgentTraceHandler;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.TraceInfo;
import org.prinevik.ai.agent.model.TraceWork;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of {@link AgentTraceHandler} that records individual
 * work units as {@link AgentTraceEvent}s: it publishes a RUNNING event as
 * work starts, then a terminal SUCCESS / FAILED / ABORTED event once the
 * unit finishes.
 * <p>
 * Work run under the {@code "agentPrompt"} prompt type is not traced here.
 */
public class AgentTraceHandlerImpl implements AgentTraceHandler {

    /**
     * JSONObject and JSONArray are serialized through toMap and toList, so they appear as plain
     * JSON values and not as the library's internal fields. The hierarchy adapters also cover
     * subclasses, and a null becomes JSON null.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Response.class, new ResponseAdapter())
            .registerTypeHierarchyAdapter(JSONObject.class, (JsonSerializer<JSONObject>) (src, typeOfSrc, context) -> src == null ? JsonNull.INSTANCE : context.serialize(src.toMap()))
            .registerTypeHierarchyAdapter(JSONArray.class, (JsonSerializer<JSONArray>) (src, typeOfSrc, context) -> src == null ? JsonNull.INSTANCE : context.serialize(src.toList()))
            .create();

    /**
     * Records a single unit of work as a RUNNING -> SUCCESS / FAILED / ABORTED
     * trace-event pair, with the parent id taken from
     * {@link AgentExecutionContext#get}({@code runId, "parentId"}).
     * The {@code "agentPrompt"} prompt type is not traced.
     *
     * @param info traceable work context
     * @param work unit of work to run
     * @return result of {@code work}
     */
    @Override
    public <T> T trace(TraceInfo info, TraceWork<T> work) {
        String runId = info.getRunId();

        String promptType = (String) AgentExecutionContext.get(runId, "promptType");
        boolean agentDebugMode = Boolean.TRUE.equals(AgentExecutionContext.get(runId, "agentDebugMode"));

        // Skip tracing for agent prompts
        if (promptType != null && promptType.equalsIgnoreCase("agentPrompt")) {
            return work.run();
        }

        // Start trace event
        AgentTraceEvent event = new AgentTraceEvent();
        event.setRunId(runId);
        event.setNodeId(UuidGenerator.getInstance().getUuid());
        event.setDefId(info.getDefId());
        event.setParentId((String)AgentExecutionContext.get(runId, "parentId"));
        event.setType(info.getType());
        event.setLabel(info.getLabel());
        event.setPersonalizedName(info.getPersonalizedName());
        event.setStatus(AgentTraceStatus.RUNNING);

        AgentBuilder.publishTraceEvent(event, true, agentDebugMode);

        // Final trace event for success or failure
        AgentTraceEvent finalEvent = new AgentTraceEvent(event);
        // The terminal event is built from the RUNNING event so the two can be paired. The runId
        // is set again explicitly on the copy.
        finalEvent.setRunId(runId);

        try {
            // Skip this work unit if an abort was requested for the run
            if (runId != null && !runId.isEmpty() && DbHelper.isAbortRequested(runId)) {
                LogUtil.warn(AgentTraceHandlerImpl.class.getName(),
                        "Abort requested — skipping " + info.getType() + " execution for runId=" + runId);
                throw new AgentAbortedException(
                        "Execution aborted for runId: " + runId);
            }

            T result = work.run();
            // The request is resolved only after the work has run, so a request recorded through
            // AgentTrace during the work takes precedence over info.getRequest().
            finalEvent.setRequest(JsonUtil.sanitizeJson(extractRequest(resolveRequest(info))));
            finalEvent.setStatus(AgentTraceStatus.SUCCESS);
            finalEvent.setResponse(JsonUtil.sanitizeJson(toJson(result)));
            return result;
        } catch (AgentAbortedException ex) {
            // Distinct ABORTED terminal state for an aborted call.
            finalEvent.setStatus(AgentTraceStatus.ABORTED);
            // The ABORTED event carries no request, only this fixed response text.
            finalEvent.setResponse("Execution aborted");
            throw ex;
        } catch (RuntimeException | Error ex) {
            finalEvent.setRequest(JsonUtil.sanitizeJson(extractRequest(resolveRequest(info))));
            finalEvent.setStatus(AgentTraceStatus.FAILED);
            // The message goes through toJson: a null message gives null, and a message shaped
            // like a JSON object or array is re-serialized.
            finalEvent.setResponse(toJson(ex.getMessage()));
            throw ex;
        } finally {
            // Publish the trace event
            AgentBuilder.publishTraceEvent(finalEvent, true, agentDebugMode);
        }
    }

    private Object resolveRequest(TraceInfo info) {
        // A request recorded through AgentTrace wins over the one carried in TraceInfo.
        Object recorded = AgentTrace.getRecordedRequest();
        return recorded != null ? recorded : info.getRequest();
    }

    private String extractRequest(Object request) {
        if (request == null) {
            return null;
        }
        // Messages are rendered with their own toString, not through Gson.
        if (request instanceof Messages) {
            return request.toString();
        }
        return toJson(request);
    }

    private String toJson(Object obj) {
        if (obj == null) {
            return null;
        }

        try {
            if (obj instanceof String) {
                String raw = obj.toString().trim();
                // Example: "  {\"a\": 1} " is parsed and re-emitted as {"a":1}, while "hello"
                // becomes the quoted JSON string "\"hello\"". A parse failure falls through to the
                // catch and returns the raw text.
                if ((raw.startsWith("{") && raw.endsWith("}")) || (raw.startsWith("[") && raw.endsWith("]"))) {
                    return gson.toJson(gson.fromJson(raw, JsonElement.class));
                }

                return gson.toJson(raw);
            }

            return gson.toJson(JsonParser.normalizeJson(obj));
        } catch (Exception e) {
            // Any serialization failure falls back to toString, so building the trace text never
            // throws from here.
            return obj.toString();
        }
    }
}
