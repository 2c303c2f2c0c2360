/*
 * Runs a tool and, where it can, also pushes a UI display description to the run's live event
 * stream. execute does the real work through the subclass's executeInternal. It then asks
 * getDisplayResult what to show and passes the result to publishDisplayEvent. publishDisplayEvent
 * wraps it in a DisplayUI trace event and publishes it on AgentEventBus under the run id. The
 * display* helpers give subclasses builders with type, mode and data keys already set, ready to
 * finish and return from getDisplayResult.
 */
package org.prinevik.ai.agent.model;

import org.prinevik.ai.agent.core.AgentEventBus;
import org.prinevik.ai.agent.model.display.AgentDisplayResult;
import org.prinevik.ai.agent.model.display.DisplayMode;
import org.prinevik.ai.agent.model.display.DisplayType;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONObject;

public abstract class AgentDisplayToolAbstract extends AgentToolAbstract implements AgentDisplayTool {

    @Override
    public String execute(AgentLLM agentLLM, LLMConfig callConfig, ToolExecution call) throws AgentException {
        // Runs before any display work, so an exception from the tool propagates and no display
        // event is published for a failed call.
        String result = executeInternal(agentLLM, callConfig, call);

        String runId = callConfig.getRunId();
        // With no run id there is no stream to address, so display is skipped and only the tool
        // result is returned.
        if (runId != null && !runId.isEmpty()) {
            try {
                AgentDisplayResult display = getDisplayResult(call);
                if (display != null) {
                    publishDisplayEvent(runId, display);
                }
            } catch (Exception e) {
                LogUtil.warn(getClassName(), "[AgentDisplayTool] Failed to publish DisplayUI event: " + e.getMessage());
            }
        }

        return result;
    }


    protected abstract String executeInternal(AgentLLM agentLLM, LLMConfig callConfig, ToolExecution call) throws AgentException;


    private void publishDisplayEvent(String runId, AgentDisplayResult display) {
        // toJson must produce JSON object text; it is parsed here and re-serialised into the
        // event's request field, and a parse error surfaces in execute's catch.
        JSONObject payload = new JSONObject(display.toJson());
        AgentTraceEvent traceEvent = new AgentTraceEvent();
        traceEvent.setRunId(runId);
        // A fresh UUID for each event, so every display gets its own trace node and is not merged
        // with the tool's node.
        traceEvent.setNodeId(UuidGenerator.getInstance().getUuid());
        traceEvent.setType("DisplayUI");
        // A display without a title is labelled "Display" in the trace.
        traceEvent.setLabel(display.getTitle() != null ? display.getTitle() : "Display");
        traceEvent.setStatus(AgentTraceStatus.SUCCESS);
        traceEvent.setRequest(payload.toString());
        AgentEventBus.publish(runId, traceEvent.toString());
        LogUtil.debug(getClassName(), "[AgentDisplayTool] Published DisplayUI event | runId=" + runId
                + " | type=" + display.getType() + " | mode=" + display.getMode());
    }


    /**
     * Each helper returns an unbuilt builder, so callers can add more data or change fields before
     * building; every helper uses PANEL mode except displayScript, which uses INLINE.
     */
    public AgentDisplayResult.Builder displayHtml(String html) {
        return AgentDisplayResult.builder()
                .type(DisplayType.HTML)
                .mode(DisplayMode.PANEL)
                .data("html", html);
    }

    public AgentDisplayResult.Builder displayHtml(String html, String css) {
        return AgentDisplayResult.builder()
                .type(DisplayType.HTML)
                .mode(DisplayMode.PANEL)
                .data("html", html)
                .data("css", css);
    }

    public AgentDisplayResult.Builder displayAjax(String ajaxUrl) {
        return AgentDisplayResult.builder()
                .type(DisplayType.AJAX)
                .mode(DisplayMode.PANEL)
                .data("url", ajaxUrl);
    }

    public AgentDisplayResult.Builder displayUrl(String url) {
        return AgentDisplayResult.builder()
                .type(DisplayType.URL)
                .mode(DisplayMode.PANEL)
                .data("url", url);
    }

    public AgentDisplayResult.Builder displayScript(String scriptName) {
        return AgentDisplayResult.builder()
                .type(DisplayType.SCRIPT)
                .mode(DisplayMode.INLINE)
                .data("script", scriptName);
    }

    public AgentDisplayResult.Builder displayFile(String fileUrl) {
        return AgentDisplayResult.builder()
                .type(DisplayType.FILE)
                .mode(DisplayMode.PANEL)
                .data("url", fileUrl);
    }

    /**
     * Same as displayFile(fileUrl), plus a "mimeType" data entry.
     */
    public AgentDisplayResult.Builder displayFile(String fileUrl, String mimeType) {
        return AgentDisplayResult.builder()
                .type(DisplayType.FILE)
                .mode(DisplayMode.PANEL)
                .data("url", fileUrl)
                .data("mimeType", mimeType);
    }
}
