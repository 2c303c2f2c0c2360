package org.prinevik.ai.agent.lib;

import java.util.Iterator;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentInteractiveToolAbstract;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.json.JSONObject;

/**
 * Interactive tool that renders LLM-generated HTML inside the chat UI so the
 * user can interact with it (e.g. fill a form, answer a question, pick an
 * option) before the LLM continues.
 *
 * The submitted data is returned as the tool result so the LLM can act on it.
 * If the user does not respond within the timeout, the configured default
 * response is used.
 */
public class HtmlUiAgentTool extends AgentInteractiveToolAbstract {

    @Override
    public String getName() {
        return "HtmlUiAgentTool";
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
        return "<div><dl>"
                + "<dt>Function Name</dt><dd>${properties.name}</dd>"
                + "<dt>Description</dt><dd>${properties.description}</dd>"
                + "</dl></div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        Function func = new Function(getPropertyString("name"), getPropertyString("description"));
        // "html" is required. The text tells the LLM how a response must be submitted (a form
        // submit or a data-submit element) and what is stripped.
        func.addParameter("html", Function.ParameterType.STRING,
                "Self-contained HTML to render in the chat UI. Can be any interactive HTML: a <form> with inputs, buttons, a custom widget, etc. "
                + "Do NOT include <html>, <head>, or <body> tags. Must contain a mechanism to send the user's response back: a <form> with a submit button, "
                + "or an element with a data-submit attribute (and optional data-value). Scripts, inline event handlers and <style> tags are removed; inline style attributes are kept. "
                + "All submitted key-value pairs will be returned to you as the tool result.",
                true);
        func.addParameter("message", Function.ParameterType.STRING,
                "Optional instruction or context text to show above the rendered HTML (plain text or simple HTML).", false);

        functions.add(func);
        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution toolExecution) throws AgentException {
        return super.execute(llm, config, toolExecution);
    }

    /**
     * Returns the UI definition as a JSON string with the type "html_ui",
     * the HTML to render and the optional message.
     */
    @Override
    public String getInteractionUI(ToolExecution toolExecution) {
        // A missing "html" becomes an empty string, and "message" is included only when it is
        // non-empty.
        String html = toolExecution.getArguments().optString("html", "");
        String message = toolExecution.getArguments().optString("message", "");

        JSONObject ui = new JSONObject();
        // The "html_ui" type tags this definition so it can be told apart from other interaction
        // UIs.
        ui.put("type", "html_ui");
        ui.put("html", html);
        if (!message.isEmpty()) {
            ui.put("message", message);
        }
        return ui.toString();
    }

    /**
     * Called when the user submits the interactive UI. We receive the raw form data and
     * return it as key=value lines. This is what the LLM receives as the tool result.
     */
    @Override
    public String processUserInput(JSONObject userInput, ToolExecution toolExecution) {
        // Null or empty input still yields a non-empty tool result, so the LLM always gets
        // something to act on.
        if (userInput == null || userInput.length() == 0) {
            return "No data was submitted.";
        }
        // Return the raw key-value pairs as the tool result
        StringBuilder summary = new StringBuilder();
        // org.json does not keep insertion order, so the lines may not follow the order of the
        // form fields.
        Iterator<String> keys = userInput.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (summary.length() > 0) {
                summary.append("\n");
            }
            // Each pair becomes one "key=value" line. For example, {"color":"red","qty":2} gives
            // "color=red" and "qty=2" on separate lines. Non-string values are converted with
            // optString.
            summary.append(key).append("=").append(userInput.optString(key, ""));
        }
        return summary.toString();
    }

    @Override
    protected int getTimeoutSeconds() {
        // Defaults to 300 seconds (five minutes) when the property is blank or not a whole number.
        // Zero or negative values are passed through unchanged.
        try {
            String val = getPropertyString("timeout");
            if (val == null || val.isEmpty()) return 300;
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return 300;
        }
    }

    @Override
    protected String getDefaultResponse() {
        // A blank property is reported as null rather than as an empty string.
        String val = getPropertyString("defaultResponse");
        return (val != null && !val.isEmpty()) ? val : null;
    }
}
