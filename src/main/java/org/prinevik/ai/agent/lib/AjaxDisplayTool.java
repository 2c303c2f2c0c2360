/*
 * Turns a configurable AJAX request into an agent tool. getFunctions exposes each configured
 * argument to the LLM as a parameter named with the "arg_" prefix, plus optional title and message
 * parameters. When the tool is called, getDisplayResult keeps only the prefixed call arguments,
 * strips the prefix and sends them as request params along with the configured url, method and
 * display mode. The shared prefix is what keeps title and message out of the request params.
 */
package org.prinevik.ai.agent.lib;

import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentDisplayToolAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.ai.agent.model.display.AgentDisplayResult;
import org.prinevik.ai.agent.model.display.DisplayMode;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.json.JSONObject;

public class AjaxDisplayTool extends AgentDisplayToolAbstract {

    /**
     * Both getFunctions and getDisplayResult depend on this prefix, so changing it in one place
     * alone would leave every configured argument out of the request params.
     */
    private static final String ARG_PREFIX = "arg_";

    @Override
    public String getName() {
        return "AjaxDisplayTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-cloud-download-alt\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Function Name</dt><dd>${properties.name}</dd>"
                + "<dt>Description</dt><dd>${properties.description}</dd>"
                + "<dt>URL</dt><dd>${properties.url}</dd>"
                + "<dt>Display Mode</dt><dd>${properties.displayMode}</dd></dl></div>";
    }

    /**
     * Builds the Functions model from tool properties. Each configured argument
     * becomes a function parameter. The LLM tool-call arguments will then contain
     * user-provided values for these parameters.
     */
    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        Function func = new Function(getPropertyString("name"), getPropertyString("description"));
        Object arguments = getProperty("arguments");
        if (arguments != null && arguments instanceof Object[]) {
            for (Object argument : (Object[]) arguments) {
                Map arg = (Map) argument;
                // Each argument map needs name, type and description keys, or toString throws a
                // NullPointerException; a configured name "city" becomes the parameter "arg_city".
                String argName = ARG_PREFIX + arg.get("name").toString();
                String argType = arg.get("type").toString();
                String argDesc = arg.get("description").toString();
                // Only a case-insensitive "true" makes the parameter required; a missing value
                // becomes the string "null" and so counts as optional.
                boolean argReq = "true".equalsIgnoreCase(String.valueOf(arg.get("required")));
                // The type is upper-cased before lookup, so "string" maps to STRING; a type that
                // matches no ParameterType constant throws IllegalArgumentException.
                func.addParameter(argName, Function.ParameterType.valueOf(argType.toUpperCase()), argDesc, argReq);
            }
        }
        // These two parameters carry no prefix, so getDisplayResult uses them for the panel and
        // never forwards them as request params.
        func.addParameter("title", Function.ParameterType.STRING, "Optional title for the display panel or link button.", false);
        func.addParameter("message", Function.ParameterType.STRING, "Optional chat message to show alongside the display trigger.", false);
        functions.add(func);
        return functions;
    }

    @Override
    protected String executeInternal(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // The LLM receives this fixed text whatever the arguments are; the URL, method and params
        // are built separately in getDisplayResult.
        return "Content loaded.";
    }

    @Override
    @Traceable
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // Overridden only to add @Traceable; the behaviour is entirely the superclass's.
        return super.execute(llm, config, call);
    }

    /**
     * Builds the AgentDisplayResult. Static configuration (url, method) is read
     * from tool properties; runtime argument values come from the LLM tool-call
     * arguments and are passed along as request params.
     */
    @Override
    public AgentDisplayResult getDisplayResult(ToolExecution call) {
        String url = getPropertyString("url");
        String method = getPropertyString("method");
        if (method == null || method.isEmpty()) {
            method = "GET";
        }
        // A missing title or message becomes an empty string, which later skips the matching
        // builder call.
        String title = call.getArguments().optString("title", "");
        String message = call.getArguments().optString("message", "");
        DisplayMode mode = resolveMode(getPropertyString("displayMode"));

        JSONObject args = call.getArguments();
        JSONObject params = new JSONObject();
        if (args != null) {
            for (String key : args.keySet()) {
                if (key.startsWith(ARG_PREFIX)) {
                    // For example, "arg_city": "Paris" becomes "city": "Paris", and unprefixed
                    // keys such as title are ignored.
                    params.put(key.substring(ARG_PREFIX.length()), args.get(key));
                }
            }
        }
        AgentDisplayResult.Builder builder = displayAjax(url)
                .mode(mode)
                .data("method", method);
        // The params entry is added only when at least one prefixed argument was supplied, so a
        // call without them sends no empty params map.
        if (!params.isEmpty()) {
            builder.data("params", params.toMap());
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
     * The lookup ignores case, and a null, empty or unknown name falls back to PANEL instead of
     * throwing.
     */
    private DisplayMode resolveMode(String value) {
        try {
            if (value != null && !value.isEmpty()) {
                return DisplayMode.valueOf(value.toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            // fall through to default
        }
        return DisplayMode.PANEL;
    }

}
