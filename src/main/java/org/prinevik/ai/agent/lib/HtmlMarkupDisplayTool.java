/*
 * Lets the model show a piece of HTML to the user. It calls a function whose name and description
 * are taken from the tool's properties. The work is split in two. executeInternal only builds the
 * short confirmation text that goes back to the model. getDisplayResult reads the same call's
 * arguments again and packs them into an AgentDisplayResult for the user. resolveMode turns the
 * displayMode property into a DisplayMode every time a result is built.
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
 * Display tool that renders LLM-generated HTML markup dynamically.
 *
 * The LLM supplies HTML content through the function's "html" parameter,
 * with optional "title", "message" and "css" parameters. The tool returns
 * the HTML for display - optionally followed by a chat message.
 *
 * The display mode comes from the "displayMode" property and defaults to panel.
 */
public class HtmlMarkupDisplayTool extends AgentDisplayToolAbstract {

    @Override
    public String getName() {
        return "HtmlMarkupDisplayTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", this.getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", this.getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-code\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        // The ${properties...} placeholders stay in the string as written; this method fills in no
        // values itself.
        return "<div><dl>"
                + "<dt>Function Name</dt><dd>${properties.name}</dd>"
                + "<dt>Description</dt><dd>${properties.description}</dd>"
                + "<dt>Display Mode</dt><dd>${properties.displayMode}</dd>"
                + "</dl></div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        // Name and description are read from properties on every call, so changing them renames
        // the function the model sees. html is the only parameter with the required flag (the
        // final true); the other three are optional.
        Function func = new Function(getPropertyString("name"), getPropertyString("description"));
        func.addParameter("html", Function.ParameterType.STRING,
                "The HTML markup to display. Do NOT include <html>, <head>, or <body> tags. Self-contained snippet only. Including library links or external resources if needed. Script should put in <script> tag with jQuery ready function. The markup is shown in an isolated sandbox frame: scripts run there and cannot access the host page.",
                true);
        func.addParameter("title", Function.ParameterType.STRING,
                "Optional title for the display panel or link button.", false);
        func.addParameter("message", Function.ParameterType.STRING,
                "Optional chat message to show alongside the display trigger.", false);
        func.addParameter("css", Function.ParameterType.STRING,
                "Optional CSS styles to inject alongside the HTML.", false);

        functions.add(func);
        return functions;
    }

    /**
     * Returns a short confirmation naming the rendered content.
     */
    @Override
    protected String executeInternal(AgentLLM llm, LLMConfig config, ToolExecution toolExecution) throws AgentException {
        // Only the title is used. A title of Sales chart gives "Sales chart" rendered., and a
        // missing or empty title gives the generic sentence.
        String title = toolExecution.getArguments().optString("title", "");
        return title.isEmpty() ? "HTML content rendered." : "\"" + title + "\" rendered.";
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution toolExecution) throws AgentException {
        return super.execute(llm, config, toolExecution);
    }

    @Override
    public AgentDisplayResult getDisplayResult(ToolExecution toolExecution) {
        // Every argument defaults to an empty string, so a call without html still builds a
        // display result, with empty markup.
        String html = toolExecution.getArguments().optString("html", "");
        String css = toolExecution.getArguments().optString("css", "");
        String title = toolExecution.getArguments().optString("title", "");
        String message = toolExecution.getArguments().optString("message", "");

        // The mode comes from the tool's property and not from the call arguments, so the model
        // cannot choose it.
        DisplayMode mode = resolveMode(getPropertyString("displayMode"));

        AgentDisplayResult.Builder builder = displayHtml(html).mode(mode);
        // css, title and message are set only when non-empty, so otherwise the builder's own
        // defaults stay in place. css is passed as a data entry named css, not merged into the
        // html.
        if (!css.isEmpty()) {
            builder.data("css", css);
        }
        if (!title.isEmpty()) {
            builder.title(title);
        }
        if (!message.isEmpty()) {
            builder.message(message);
        }
        return builder.build();
    }

    /**
     * Upper-cases the value before matching enum constant names, so panel and Panel both resolve
     * to PANEL. A null or empty value skips the lookup, and a value that matches no constant
     * throws IllegalArgumentException, which is swallowed; both cases end at PANEL.
     */
    private DisplayMode resolveMode(String value) {
        try {
            if (value != null && !value.isEmpty()) {
                return DisplayMode.valueOf(value.toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            // unknown mode, fall back to panel
        }
        return DisplayMode.PANEL;
    }
}
