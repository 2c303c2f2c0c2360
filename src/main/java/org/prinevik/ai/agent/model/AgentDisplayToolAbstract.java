/*
 * Base for tools whose result is also shown in the frontend. execute runs the subclass's
 * executeInternal. When the config carries a run id, it then asks getDisplayResult for a display
 * description and publishes that description as a DisplayUI trace event for the run. The helper
 * methods give subclasses builders with the display type and mode already set and the first data
 * entries filled in.
 */
package org.prinevik.ai.agent.model;

import org.prinevik.ai.agent.core.AgentEventBus;
import org.prinevik.ai.agent.model.display.AgentDisplayResult;
import org.prinevik.ai.agent.model.display.DisplayMode;
import org.prinevik.ai.agent.model.display.DisplayType;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONObject;

/**
 * Abstract base class for AgentDisplayTool plugins.
 *
 * <p>Extends AgentToolAbstract so it works in the standard tool palette. After calling executeInternal(), publishes a DisplayUI trace event for the run so the frontend can render the appropriate viewer.</p>
 *
 * <p>Follows the same pattern as AgentInteractiveToolAbstract for publishing trace events via AgentEventBus.publishRelayed().</p>
 */
public abstract class AgentDisplayToolAbstract extends AgentToolAbstract implements AgentDisplayTool {

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution callRequest) throws AgentException {
        // The tool logic runs first; if it throws, no display event is sent, and otherwise its
        // result is returned unchanged whatever happens to the display.
        String result = executeInternal(llm, config, callRequest);

        String runId = config.getRunId();
        // Without a run id there is no stream to publish to, so the display step is skipped and
        // only the result is returned.
        if (runId != null && !runId.isEmpty()) {
            try {
                AgentDisplayResult display = getDisplayResult(callRequest);
                // A null display result means the tool has nothing to show for this call.
                if (display != null) {
                    publishDisplayEvent(runId, display);
                }
            } catch (Exception e) {
                // Any error while building or publishing the display is logged and swallowed, so a
                // display problem never fails the tool call.
                LogUtil.warn(getClassName(), "[AgentDisplayTool] Failed to publish DisplayUI event: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Subclasses implement the actual tool logic here. The DisplayUI trace event is published automatically after this returns.
     */
    protected abstract String executeInternal(AgentLLM llm, LLMConfig config, ToolExecution callRequest) throws AgentException;

    private void publishDisplayEvent(String runId, AgentDisplayResult display) {
        // The display JSON is parsed back into a JSONObject, so malformed output from toJson
        // throws here and is caught in execute.
        JSONObject payload = new JSONObject(display.toJson());
        AgentTraceEvent event = new AgentTraceEvent();
        event.setRunId(runId);
        // Each display gets a new UUID as its node id, so repeated calls show as separate trace
        // nodes.
        event.setNodeId(UuidGenerator.getInstance().getUuid());
        event.setType("DisplayUI");
        event.setLabel(display.getTitle() != null ? display.getTitle() : "Display");
        // The status is SUCCESS because the event is sent only after the tool logic has finished.
        event.setStatus(AgentTraceStatus.SUCCESS);
        event.setRequest(payload.toString());

        // The event string is published under the run id, which is what ties it to that run.
        AgentEventBus.publishRelayed(runId, event.toString());

        LogUtil.debug(getClassName(),
                "[AgentDisplayTool] Published DisplayUI event | runId=" + runId
                + " | type=" + display.getType()
                + " | mode=" + display.getMode());
    }

    // --- Factory helpers ---

    public AgentDisplayResult.Builder displayHtml(String html) {
        return AgentDisplayResult.builder()
                .type(DisplayType.HTML)
                .mode(DisplayMode.PANEL)
                .data("html", html);
    }

    /**
     * Same as the single-argument form, but it also stores the CSS under the "css" key.
     */
    public AgentDisplayResult.Builder displayHtml(String html, String css) {
        return AgentDisplayResult.builder()
                .type(DisplayType.HTML)
                .mode(DisplayMode.PANEL)
                .data("html", html)
                .data("css", css);
    }

    /**
     * The AJAX and URL helpers both store the address under "url" and differ only in their
     * DisplayType.
     */
    public AgentDisplayResult.Builder displayAjax(String url) {
        return AgentDisplayResult.builder()
                .type(DisplayType.AJAX)
                .mode(DisplayMode.PANEL)
                .data("url", url);
    }

    public AgentDisplayResult.Builder displayUrl(String url) {
        return AgentDisplayResult.builder()
                .type(DisplayType.URL)
                .mode(DisplayMode.PANEL)
                .data("url", url);
    }

    /**
     * This is the only helper that uses INLINE mode; every other helper opens in PANEL mode.
     */
    public AgentDisplayResult.Builder displayScript(String script) {
        return AgentDisplayResult.builder()
                .type(DisplayType.SCRIPT)
                .mode(DisplayMode.INLINE)
                .data("script", script);
    }

    public AgentDisplayResult.Builder displayFile(String url) {
        return AgentDisplayResult.builder()
                .type(DisplayType.FILE)
                .mode(DisplayMode.PANEL)
                .data("url", url);
    }

    /**
     * Adds a "mimeType" entry next to the URL so the viewer does not have to infer the file type.
     */
    public AgentDisplayResult.Builder displayFile(String url, String mimeType) {
        return AgentDisplayResult.builder()
                .type(DisplayType.FILE)
                .mode(DisplayMode.PANEL)
                .data("url", url)
                .data("mimeType", mimeType);
    }
}
