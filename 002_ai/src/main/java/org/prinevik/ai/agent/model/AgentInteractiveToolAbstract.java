package org.prinevik.ai.agent.model;

import org.prinevik.ai.agent.model.display.AgentDisplayResult;

/**
 * Abstract base class for interactive AI Agent tools that pause execution
 * to collect information from the user via a UI widget in the canvas panel.
 *
 * Subclasses implement the standard AgentTool methods plus two UI methods.
 * The LLM interaction (execute) handles the full lifecycle:
 * 1. Build UI descriptor via getInteractionUI()
 * 2. Publish AgentTraceEvent(UserInput) with the descriptor
 * 3. Block on AgentInputBus until the user responds (or timeout)
 * 4. Parse the response via processUserInput()
 */
public abstract class AgentInteractiveToolAbstract extends AgentToolAbstract implements UserInteractionTool {

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String runId = config.getRunId();
        // Without a runId there is no channel to publish the prompt on or to wait on. This check
        // fails before any UI is built.
        if (runId == null || runId.isEmpty()) {
            throw new AgentException("Interactive tools require streaming mode — runId is not available.");
        }

        // 1. Build UI descriptor and inject UUID as "callId"
        String uiDescriptor = getInteractionUI(call);
        // A fresh UUID for each call. It serves as the event node id and as the key awaitInput
        // waits on, so only the response for this call releases it.
        String callId = org.prinevik.commons.util.UuidGenerator.getInstance().getUuid();

        // Parse JSON and add callId to the descriptor
        org.json.JSONObject requestPayload;
        // A descriptor that is not a JSON object is wrapped under "raw", so a callId can still be
        // attached.
        try {
            requestPayload = new org.json.JSONObject(uiDescriptor);
        } catch (Exception e) {
            requestPayload = new org.json.JSONObject();
            requestPayload.put("raw", uiDescriptor);
        }
        requestPayload.put("callId", callId);

        // 2. Create and publish UserInput trace event (status=WAITING_INPUT)
        String label = requestPayload.optString("message", "Waiting for user input...");
        // The label falls back to a generic text when the descriptor has no "message".
        AgentTraceEvent event = new AgentTraceEvent();
        event.setRunId(runId);
        event.setNodeId(callId);
        event.setType("UserInput");
        event.setLabel(label);
        event.setStatus(AgentTraceStatus.WAITING_INPUT);
        event.setRequest(requestPayload.toString());

        // This is published before blocking, so the client can show the widget while this thread
        // waits.
        org.prinevik.ai.agent.core.AgentEventBus.publish(runId, event.toString());
        org.prinevik.commons.util.LogUtil.debug(getClassName(),
                "[AgentInteractiveTool] Published UserInput event | runId=" + runId
                + " | callId=" + callId + " | type=" + requestPayload.optString("type"));

        // 3. Block and wait for user response
        String response = org.prinevik.ai.agent.core.AgentInputBus.awaitInput(
                runId, callId, getTimeoutSeconds(), getDefaultResponse());

        // 4. Parse and return structured response
        org.json.JSONObject responsePayload;
        // Parsing fails for plain text and for a null response. Either is wrapped as {"text":
        // ...}, with null becoming "".
        try {
            responsePayload = new org.json.JSONObject(response);
        } catch (Exception e) {
            responsePayload = new org.json.JSONObject();
            responsePayload.put("text", response != null ? response : "");
        }

        String result = processUserInput(responsePayload, call);

        // 5. If this is also a display tool, publish DisplayUI after input resolves
        if (this instanceof AgentDisplayTool) {
            // A failure here is only logged. The parsed user input result is still returned.
            try {
                AgentDisplayTool displayTool = (AgentDisplayTool) this;
                AgentDisplayResult displayResult = displayTool.getDisplayResult(call);
                if (displayResult != null) {
                    AgentTraceEvent displayEvent = new AgentTraceEvent();
                    displayEvent.setRunId(runId);
                    // This uses its own UUID, so the display event does not reuse the input
                    // event's node id.
                    displayEvent.setNodeId(org.prinevik.commons.util.UuidGenerator.getInstance().getUuid());
                    displayEvent.setType("DisplayUI");
                    displayEvent.setLabel(displayResult.getTitle() != null ? displayResult.getTitle() : "Display");
                    displayEvent.setStatus(AgentTraceStatus.SUCCESS);
                    displayEvent.setRequest(displayResult.toJson());
                    org.prinevik.ai.agent.core.AgentEventBus.publish(runId, displayEvent.toString());
                }
            } catch (Exception ex) {
                org.prinevik.commons.util.LogUtil.warn(getClassName(),
                        "[AgentInteractiveTool] Failed to publish DisplayUI event: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * @return Timeout in seconds before the execution waiting for user input times outs.
     */
    protected int getTimeoutSeconds() {
        // 300 seconds, which is five minutes.
        return 300;
    }

    /**
     * Returns the default response to use when user input times out.
     */
    protected String getDefaultResponse() {
        // This is handed to awaitInput as the fallback. A null fallback ends up as an empty "text"
        // entry after parsing.
        return null;
    }
}
