package org.prinevik.ai.agent.lib;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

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
import org.json.JSONObject;

/**
 * Tool that displays a JavaScript snippet inline in the chat window.
 *
 * <p>Two modes:
 * <ul>
 *   <li><b>Predefined</b> — the script is fixed in configurable properties and is
 *       never provided by the LLM.</li>
 *   <li><b>LLM-generated</b> — the LLM passes the script at call time via
 *       function parameters.</li>
 * </ul>
 */
public class ScriptRunnerTool extends AgentDisplayToolAbstract {

    /**
     * The mode and message-mode values share the same text but are compared against different
     * properties ("mode" and "messageMode"), so each can change without affecting the other.
     */
    private static final String MODE_LLM_GENERATED = "llm_generated";
    private static final String MESSAGE_MODE_LLM_GENERATED = "llm_generated";
    private static final String MESSAGE_MODE_CUSTOM = "custom";
    private static final String MESSAGE_MODE_NONE = "none";
    /**
     * Predefined arguments are exposed to the LLM as "arg_<name>" (declared "count" becomes
     * "arg_count") and the prefix is stripped again in getDisplayResult, which keeps them apart
     * from the "message" parameter.
     */
    static final String ARG_PREFIX = "arg_";
    static final String SOURCE_PREDEFINED = "predefined";
    // Only valid JS identifiers are accepted as parameter names
    private static final Pattern JS_IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    @Override
    public String getName() {
        return "ScriptRunnerTool";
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
        return "<i class=\"fas fa-terminal\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Function Name</dt><dd>${properties.name}</dd>"
            + "<dt>Description</dt><dd>${properties.description}</dd></dl></div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        Function func = new Function(getPropertyString("name"), getPropertyString("description"));

        if (isLlmGeneratedMode()) {
            // LLM-generated mode: expose a single 'script' parameter for free-form JS
            func.addParameter(
                "script",
                Function.ParameterType.STRING,
                "JavaScript code to execute in an isolated sandbox frame shown in the chat; "
                    + "it cannot access the host page, its cookies or its DOM. The code is wrapped in a function body — "
                    + "do NOT include the function declaration. An optional 'args' object is passed as the first argument.",
                true
            );
            // Optional JSON string passed as first argument to the generated script
            func.addParameter(
                "args",
                Function.ParameterType.STRING,
                "Optional JSON object passed as the first argument to the script function.",
                false
            );
        } else {
            // Predefined mode: expose parameters defined in the 'arguments' grid
            Object arguments = getProperty("arguments");
            // If no argument grid is configured, the function has no script parameters in
            // predefined mode.
            if (arguments instanceof Object[]) {
                for (Object arg : (Object[]) arguments) {
                    // Each grid row must be a Map with "name", "type", "description" and
                    // "required". After upper-casing, "type" must be a ParameterType constant
                    // name, otherwise valueOf throws IllegalArgumentException.
                    Map<?, ?> a = (Map<?, ?>) arg;
                    func.addParameter(
                        ARG_PREFIX + a.get("name").toString(),
                        Function.ParameterType.valueOf(a.get("type").toString().toUpperCase()),
                        a.get("description").toString(),
                        "true".equals(a.get("required").toString())
                    );
                }
            }
        }

        // Optional chat message — only when the message mode lets the LLM decide what to show
        if (!MESSAGE_MODE_NONE.equals(getPropertyString("messageMode")) && !MESSAGE_MODE_CUSTOM.equals(getPropertyString("messageMode"))) {
            func.addParameter(
                "message",
                Function.ParameterType.STRING,
                "Optional chat message to display when the script runs.",
                false
            );
        }

        functions.add(func);
        return functions;
    }

    @Override
    protected String executeInternal(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // Returns a fixed confirmation to the LLM. The script itself reaches the chat only through
        // getDisplayResult.
        return "Script executed.";
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        return super.execute(llm, config, call);
    }

    @Override
    public AgentDisplayResult getDisplayResult(ToolExecution call) {
        // Resolve script and args based on mode
        String script;
        String args;
        if (isLlmGeneratedMode()) {
            // In LLM-generated mode the args string is passed on exactly as the LLM sent it, with
            // no parsing or filtering.
            script = call.getArguments().optString("script", "");
            args = call.getArguments().optString("args", "");
        } else {
            script = getPropertyString("script");
            // Pass only declared args, no extra properties from the LLM
            Set<String> declared = getDeclaredArgumentNames();
            JSONObject stripped = new JSONObject();
            // Keeps only "arg_" keys whose bare name is declared. For example,
            // {"arg_count":3,"arg_x":1,"message":"hi"} with declared {count} becomes {"count":3}.
            for (String key : call.getArguments().keySet()) {
                if (key.startsWith(ARG_PREFIX)) {
                    String name = key.substring(ARG_PREFIX.length());
                    if (declared.contains(name)) {
                        stripped.put(name, call.getArguments().get(key));
                    }
                }
            }
            // In this mode args is always an object string, at least "{}", so the "args" data
            // entry below is always set.
            args = stripped.toString();
        }

        // Resolve optional chat message based on messageMode property
        String messageMode = getPropertyString("messageMode");
        String message;
        // A blank or unrecognised messageMode falls through to the LLM-supplied message.
        if (MESSAGE_MODE_NONE.equals(messageMode)) {
            message = "";
        } else if (MESSAGE_MODE_CUSTOM.equals(messageMode)) {
            message = getPropertyString("customMessage");
        } else { // MESSAGE_MODE_LLM_GENERATED (default)
            message = call.getArguments().optString("message", "");
        }

        // With no script there is nothing to display, so the resolved args and message are dropped
        // as well.
        if (script == null || script.isEmpty()) {
            return null;
        }

        AgentDisplayResult.Builder builder = displayScript(script)
            .mode(DisplayMode.INLINE);
        if (!args.isEmpty()) {
            builder.data("args", args);
        }
        if (!message.isEmpty()) {
            builder.message(message);
        }

        // Predefined mode: include a source marker so callers can inspect the origin.
        if (!isLlmGeneratedMode()) {
            // Only predefined scripts carry the source marker. LLM-generated results have no
            // "source" entry.
            builder.data("source", ScriptRunnerTool.SOURCE_PREDEFINED);
        }

        return builder.build();
    }

    /** Returns {@code true} when this tool is configured for LLM-generated mode. */
    private boolean isLlmGeneratedMode() {
        return MODE_LLM_GENERATED.equals(getPropertyString("mode"));
    }

    /**
     * Returns the set of predefined argument names declared in the tool's configuration.
     * Only these names are passed on from the LLM's arguments at display time.
     */
    private Set<String> getDeclaredArgumentNames() {
        Set<String> names = new HashSet<>();
        Object arguments = getProperty("arguments");
        if (arguments instanceof Object[]) {
            for (Object arg : (Object[]) arguments) {
                if (arg instanceof Map) {
                    Object name = ((Map<?, ?>) arg).get("name");
                    // Only allow valid JS identifiers as arg names
                    if (name != null && JS_IDENTIFIER.matcher(name.toString()).matches()) {
                        names.add(name.toString());
                    }
                }
            }
        }
        return names;
    }
}
