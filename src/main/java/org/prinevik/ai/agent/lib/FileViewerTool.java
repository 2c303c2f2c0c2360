/*
 * Exposes a single LLM function that takes a file URL plus optional MIME type, filename, title and
 * chat message, and turns those same call arguments into a display result for the frontend.
 * getFunctions defines the parameters, getDisplayResult reads them back from the ToolExecution
 * into an AgentDisplayResult builder, and executeInternal returns only a short text
 * acknowledgement built from the filename. The display mode, function name and description come
 * from the tool's configured properties rather than from the LLM.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentDisplayToolAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.display.AgentDisplayResult;
import org.prinevik.ai.agent.model.display.DisplayMode;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;

/**
 * Display-mode tool that passes a file URL back to the frontend for rendering.
 *
 * <p>The LLM-provided URL is returned as an {@link AgentDisplayResult} that the
 * frontend renders according to the configured display mode.
 */
public class FileViewerTool extends AgentDisplayToolAbstract {

    @Override
    public String getName() { return "FileViewerTool"; }

    @Override
    public String getVersion() { return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins"); }

    @Override
    public String getClassName() { return getClass().getName(); }

    @Override
    public String getLabel() { return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins"); }

    public String getDescription() { return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins"); }

    @Override
    public String getPropertyOptions() {
        // The resource path is built from getName(), giving
        // "/agent/properties/FileViewerTool.json"; renaming the tool changes which property
        // definition file is loaded.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() { return "<i class=\"fas fa-file-alt\"></i>"; }

    @Override
    public String getInfoTemplate() {
        // The placeholders read the configured properties "name", "description" and "displayMode",
        // the same keys that getFunctions and getDisplayResult read through getPropertyString.
        return "<div>"
            + "<dl>"
            + "<dt>Function Name</dt><dd>${properties.name}</dd>"
            + "<dt>Description</dt><dd>${properties.description}</dd>"
            + "<dt>Display Mode</dt><dd>${properties.displayMode}</dd>"
            + "</dl>"
            + "</div>";
    }

    /**
     * Single LLM function: (url, mimeType?, filename?, title?, message?).
     * mimeType is optional — when absent, the frontend falls back to its own
     * URL-extension detection.
     */
    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        // The function's name and description are whatever is configured in the "name" and
        // "description" properties, so the LLM sees the configured text; only "url" below is
        // declared required (true), every other parameter is optional (false).
        Function func = new Function(getPropertyString("name"), getPropertyString("description"));
        func.addParameter("url", Function.ParameterType.STRING,
            "The URL of the file to display. " +
            "YouTube URLs (youtube.com/watch, youtu.be) are automatically embedded.",
            true);
        func.addParameter("mimeType", Function.ParameterType.STRING,
            "MIME type of the file (e.g. 'image/png', 'application/pdf', 'video/mp4'). " +
            "If omitted, the frontend will attempt to detect it from the URL extension.",
            false);
        func.addParameter("filename", Function.ParameterType.STRING,
            "Optional display filename shown in the panel title.",
            false);
        func.addParameter("title", Function.ParameterType.STRING,
            "Optional title for the display panel or link button. " +
            "If omitted, 'filename' is used as the title.",
            false);
        func.addParameter("message", Function.ParameterType.STRING,
            "Optional chat message to show alongside the display trigger.",
            false);
        functions.add(func);
        return functions;
    }

    /** Trivial LLM-facing result — the payload is on the display channel. */
    @Override
    protected String executeInternal(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // A missing filename defaults to "", which selects the generic text; for example filename
        // "report.pdf" yields "\"report.pdf\" ready to view."
        String filename = call.getArguments().optString("filename", "");
        return filename.isEmpty() ? "File ready to view." : "\"" + filename + "\" ready to view.";
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        return super.execute(llm, config, call);
    }

    @Override
    public AgentDisplayResult getDisplayResult(ToolExecution call) {
        // Every argument defaults to "" when absent, so the emptiness checks below skip optional
        // values instead of forwarding nulls; url is passed on even when empty.
        String url = call.getArguments().optString("url", "");
        String mimeType = call.getArguments().optString("mimeType", "");
        String filename = call.getArguments().optString("filename", "");
        String title = call.getArguments().optString("title", "");
        String message = call.getArguments().optString("message", "");
        // The mode comes from tool configuration, not from the LLM call, and is resolved leniently
        // by resolveMode.
        DisplayMode mode = resolveMode(getPropertyString("displayMode"));
        // Title precedence is title, then filename, then none; for example title "" and filename
        // "a.pdf" gives "a.pdf", while both empty leaves displayTitle null so no title is set.
        String displayTitle = !title.isEmpty() ? title : (!filename.isEmpty() ? filename : null);
        AgentDisplayResult.Builder builder = displayFile(url).mode(mode);
        // Only non-empty optional values are attached, so the frontend sees a "mimeType" entry
        // only when the LLM supplied one.
        if (!mimeType.isEmpty())    builder.data("mimeType", mimeType);
        if (!filename.isEmpty())    builder.data("filename", filename);
        if (displayTitle != null)   builder.title(displayTitle);
        if (!message.isEmpty())     builder.message(message);
        return builder.build();
    }

    /**
     * Matches the configured text against DisplayMode constant names after upper-casing, so
     * "panel" resolves to PANEL; null, empty or any name that is not a constant falls back to
     * PANEL instead of failing the display.
     */
    private DisplayMode resolveMode(String value) {
        try {
            return (value != null && !value.isEmpty()) ? DisplayMode.valueOf(value.toUpperCase()) : DisplayMode.PANEL;
        } catch (IllegalArgumentException e) {
            return DisplayMode.PANEL;
        }
    }
}
