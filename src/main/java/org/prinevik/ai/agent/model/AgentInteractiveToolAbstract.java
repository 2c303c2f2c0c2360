package org.prinevik.ai.agent.model;

import org.prinevik.ai.agent.core.AgentEventBus;
import org.prinevik.ai.agent.core.AgentInputBus;
import org.prinevik.ai.agent.model.display.AgentDisplayResult;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONObject;

/**
 * Abstract base class for tools that require human-in-the-loop user interaction.
 */
public abstract class AgentInteractiveToolAbstract extends AgentToolAbstract implements UserInteractionTool {

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution callRequest) throws AgentException {
        String runId = config.getRunId();
        // The UI request travels over the event bus for this run, so calls without a run id fail
        // instead of blocking.
        if (runId == null || runId.isEmpty()) {
            throw new AgentException("Interactive tools require streaming mode — runId is not available.");
        }

        // Get the UI descriptor JSON from the tool
        String uiDescriptor = getInteractionUI(callRequest);
        String callId = UuidGenerator.getInstance().getUuid();

        // Inject callId into the descriptor
        JSONObject requestPayload;
        try {
            // A descriptor that is not valid JSON is wrapped under "raw", so a callId can still be
            // attached.
            requestPayload = new JSONObject(uiDescriptor);
        } catch (Exception e) {
            // If not valid JSON, wrap it
            requestPayload = new JSONObject();
            requestPayload.put("raw", uiDescriptor);
        }
        // Overwrites any callId in the descriptor. The node id and awaitInput rely on this same
        // value.
        requestPayload.put("callId", callId);

        String label = requestPayload.optString("message", "Waiting for user input...");

        // Publish UserInput trace event so the frontend renders the interactive UI
        AgentTraceEvent event = new AgentTraceEvent();
        event.setRunId(runId);
        // Node id equals callId so the frontend's reply can be matched to this waiting call.
        event.setNodeId(callId);
        event.setType("UserInput");
        event.setLabel(label);
        event.setStatus(AgentTraceStatus.WAITING_INPUT);
        event.setRequest(requestPayload.toString());

        AgentEventBus.publishRelayed(runId, event.toString());

        LogUtil.debug(getClassName(), "[AgentInteractiveTool] Published UserInput event | runId=" + runId
                + " | callId=" + callId + " | type=" + requestPayload.optString("type"));

        // Block until user responds or timeout
        String responseJson = AgentInputBus.awaitInput(
                runId, callId, getTimeoutSeconds(), getDefaultResponse());

        // Parse the response
        JSONObject responseData;
        try {
            // A response that is null or not JSON is wrapped as {"text": ...}, with null becoming
            // "".
            responseData = new JSONObject(responseJson);
        } catch (Exception e) {
            responseData = new JSONObject();
            responseData.put("text", responseJson != null ? responseJson : "");
        }

        // Process and return the result
        String result = processUserInput(responseData, callRequest);

        // If this tool also implements AgentDisplayTool, publish a DisplayUI trace
        // event so the frontend can render the payload in the display PANEL
        // (e.g. pie chart, scatter plot, table, etc. alongside the interactive UI).
        if (this instanceof AgentDisplayTool) {
            try {
                AgentDisplayResult display =
                        ((AgentDisplayTool) this).getDisplayResult(callRequest);
                if (display != null) {
                    AgentTraceEvent displayEvent = new AgentTraceEvent();
                    displayEvent.setRunId(runId);
                    displayEvent.setNodeId(UuidGenerator.getInstance().getUuid());
                    displayEvent.setType("DisplayUI");
                    displayEvent.setLabel(display.getTitle() != null ? display.getTitle() : "Display");
                    displayEvent.setStatus(AgentTraceStatus.SUCCESS);
                    displayEvent.setRequest(display.toJson());
                    AgentEventBus.publishRelayed(runId, displayEvent.toString());
                }
            } catch (Exception e) {
                LogUtil.warn(getClassName(),
                        "[AgentInteractiveTool] Failed to publish DisplayUI event: " + e.getMessage());
            }
        }

        return result;
    }

    protected int getTimeoutSeconds() {
        // 300 seconds, that is five minutes of waiting for user input.
        return 300;
    }

    protected String getDefaultResponse() {
        return null;
    }
}
