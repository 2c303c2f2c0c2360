/*
 * Exposes one function to the LLM whose parameters depend on the tool's urlMode and displayMode
 * properties, and turns a call of that function into a display result carrying a URL for the chat
 * UI. In predefined mode the configured url property is extended with a query string built from
 * the call's arg_-prefixed arguments; otherwise the LLM's url argument is passed through as given.
 * executeInternal only produces the short text handed back to the LLM, while getDisplayResult
 * builds the UI payload. Both branch on isPredefined, so they read the same arguments that
 * getFunctions declared.
 */
package org.prinevik.ai.agent.lib;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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
 * Function tool that signals the chat UI to display a URL in an iframe panel
 * or as a clickable link button.
 * <p>
 * Supports two modes, configurable per tool instance:
 * <ul>
 *   <li><b>predefined</b> — a fixed URL is stored in the tool config; arguments
 *       with the prefix {@code arg_} are appended as query-string parameters.</li>
 *   <li><b>dynamic</b> (default) — the LLM supplies {@code url} directly.</li>
 * </ul>
 * <p>
 * Arguments:
 * <ul>
 *   <li>{@code url}     – arbitrary URL (dynamic mode)</li>
 *   <li>{@code title}   – optional panel/button title</li>
 *   <li>{@code message} – optional chat message shown alongside the trigger</li>
 *   <li>{@code width}   – optional iframe width (e.g. "100%", "800px")</li>
 *   <li>{@code height}  – optional iframe height (e.g. "600px")</li>
 * </ul>
 */
public class UrlDisplayTool extends AgentDisplayToolAbstract {

    /**
     * Prefix that marks configured arguments as query parameters: getFunctions adds it to each
     * configured name and buildPredefinedUrl strips it again, so a configured argument "id" is
     * declared as "arg_id" and sent as query key "id".
     */
    private static final String ARG_PREFIX = "arg_";

    @Override
    public String getName() {
        return "UrlDisplayTool";
    }

    @Override
    public String getVersion() {
        // The version text comes from the shared agentBuilder.version key, looked up with
        // AgentBuilder as the owning class rather than this tool.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        // Message keys are derived from getName(), e.g. "UrlDisplayTool.label" here and
        // "UrlDisplayTool.desc" below, in the agentPlugins bundle.
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        // The property form definition is read from /agent/properties/UrlDisplayTool.json among
        // the plugin's resources.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-external-link-alt\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div>"
                + "<dl>"
                + "<dt>Function Name</dt><dd>${properties.name}</dd>"
                + "<dt>Description</dt><dd>${properties.description}</dd>"
                + "<dt>URL Mode</dt><dd>${properties.urlMode}</dd>"
                + "<dt>Display Mode</dt><dd>${properties.displayMode}</dd>"
                + "</dl>"
                + "</div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        // The function name and description come from the instance configuration, so the LLM sees
        // the configured name, not getName().
        Function func = new Function(
                getPropertyString("name"),
                getPropertyString("description")
        );

        if (isPredefined()) {
            // Each configured argument is expected to be a Map with name, type and description
            // entries, plus an optional required entry; a value that is not an Object[] leaves the
            // function without custom parameters.
            Object arguments = getProperty("arguments");
            if (arguments instanceof Object[]) {
                for (Object obj : (Object[]) arguments) {
                    Map arg = (Map) obj;
                    String argName = ARG_PREFIX + arg.get("name").toString();
                    String argType = arg.get("type").toString();
                    String argDesc = arg.get("description").toString();
                    // Only a string form equal to "true" in any case makes the parameter required;
                    // a missing entry gives "null" through String.valueOf, so the parameter is
                    // optional.
                    boolean argReq = "true".equalsIgnoreCase(String.valueOf(arg.get("required")));
                    // The type must match a ParameterType constant after upper-casing, e.g.
                    // "string" becomes STRING; an unmatched name makes valueOf throw
                    // IllegalArgumentException.
                    func.addParameter(argName, Function.ParameterType.valueOf(argType.toUpperCase()), argDesc, argReq);
                }
            }
        } else {
            // Dynamic mode — LLM supplies the URL
            func.addParameter("url", Function.ParameterType.STRING,
                    "The URL to display in the iframe.", true);
        }

        func.addParameter("title", Function.ParameterType.STRING,
                "Optional title for the display panel or link button.", false);
        func.addParameter("message", Function.ParameterType.STRING,
                "Optional chat message to show alongside the display trigger.", false);

        // Width and height are declared only when displayMode is INLINE in any case, although
        // getDisplayResult copies them whenever they are present.
        if ("INLINE".equalsIgnoreCase(getPropertyString("displayMode"))) {
            func.addParameter("width", Function.ParameterType.STRING,
                    "Optional iframe width (e.g. '100%', '800px'). Used in INLINE mode.", false);
            func.addParameter("height", Function.ParameterType.STRING,
                    "Optional iframe height (e.g. '600px'). Used in INLINE mode.", false);
        }

        functions.add(func);
        return functions;
    }

    @Override
    protected String executeInternal(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // This string is the tool result the LLM receives; in predefined mode the built URL is not
        // echoed back.
        if (isPredefined()) {
            return "URL content opened.";
        }
        String url = call.getArguments().optString("url", "");
        // An absent or empty url gives the generic text; e.g. url "/docs" yields "Opened: /docs".
        return url.isEmpty() ? "URL content opened." : "Opened: " + url;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // Adds no behaviour of its own; execution goes straight to the superclass.
        return super.execute(llm, config, call);
    }

    /**
     * Returns the URL and display metadata the chat UI uses to render a
     * panel or link button.
     */
    @Override
    public AgentDisplayResult getDisplayResult(ToolExecution call) {
        String url;
        if (isPredefined()) {
            // Predefined mode ignores any url argument, and only arg_ keys shape the final
            // address.
            url = buildPredefinedUrl(call.getArguments());
        } else {
            url = call.getArguments().optString("url", "");
        }
        String title = call.getArguments().optString("title", "");
        String message = call.getArguments().optString("message", "");
        String width = call.getArguments().optString("width", "");
        String height = call.getArguments().optString("height", "");

        // An unset or unrecognised displayMode falls back to PANEL through resolveMode.
        DisplayMode mode = resolveMode(getPropertyString("displayMode"));

        AgentDisplayResult.Builder builder = displayUrl(url).mode(mode);
        // optString turned missing arguments into empty strings, so only values the LLM actually
        // supplied reach the builder.
        if (!width.isEmpty()) builder.data("width", width);
        if (!height.isEmpty()) builder.data("height", height);
        if (!title.isEmpty()) builder.title(title);
        if (!message.isEmpty()) builder.message(message);
        return builder.build();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private boolean isPredefined() {
        // Exact, case-sensitive match; any other urlMode, including an unset one, means dynamic
        // mode.
        return "predefined".equals(getPropertyString("urlMode"));
    }

    /**
     * Builds a URL from the predefined base URL plus query parameters derived
     * from the {@code arg_}-prefixed tool call arguments.
     */
    private String buildPredefinedUrl(JSONObject args) {
        String base = getPropertyString("url");
        // With no arguments object, the configured base URL is returned unchanged.
        if (args == null) return base;

        StringBuilder query = new StringBuilder();
        for (String key : args.keySet()) {
            // Keys without the prefix, such as title, message, width and height, never enter the
            // query string.
            if (!key.startsWith(ARG_PREFIX)) continue;
            String paramKey = key.substring(ARG_PREFIX.length());
            if (query.length() > 0) query.append("&");
            // Key and value are both form-encoded as UTF-8, so a space becomes + and & becomes
            // %26; e.g. base /report with arg_q "a b" yields /report?q=a+b.
            query.append(URLEncoder.encode(paramKey, StandardCharsets.UTF_8))
                    .append("=")
                    .append(URLEncoder.encode(args.get(key).toString(), StandardCharsets.UTF_8));
        }
        if (query.length() == 0) return base;
        // A base that already has a query is extended with &, e.g. /r?x=1 plus q=2 gives
        // /r?x=1&q=2; otherwise ? starts the query.
        return base.contains("?") ? base + "&" + query : base + "?" + query;
    }

    private DisplayMode resolveMode(String value) {
        try {
            if (value != null && !value.isEmpty()) {
                // Upper-casing lets "inline" match INLINE; an unmatched name throws, the exception
                // is swallowed, and control falls through to PANEL.
                return DisplayMode.valueOf(value.toUpperCase());
            }
        } catch (IllegalArgumentException ignored) {}
        return DisplayMode.PANEL;
    }
}
