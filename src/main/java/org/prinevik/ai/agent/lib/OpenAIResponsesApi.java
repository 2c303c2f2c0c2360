package org.prinevik.ai.agent.lib;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translator between OpenAI's Chat Completions wire format and the Responses API
 * ({@code /v1/responses}).
 *
 * <p>Responses differs from Chat Completions in four ways, all handled here:
 * <ol>
 *   <li>the request uses {@code input} items instead of {@code messages};</li>
 *   <li>text/image content parts are {@code input_text}/{@code input_image}
 *       rather than {@code text}/{@code image_url};</li>
 *   <li>function tools are flattened ({@code {type,name,parameters}} without a
 *       nested {@code function}), and tool results are
 *       {@code function_call_output} input items keyed by {@code call_id};</li>
 *   <li>the response is structured {@code output} items (not
 *       {@code choices[]}), surfaced here back into the chat-completions shape.</li>
 * </ol>
 */
public final class OpenAIResponsesApi {

    /**
     * Chat-Completions-only request keys that are removed from the Responses
     * payload. Anything not renamed/flattened by {@link #toPayload} and not in
     * this set is forwarded verbatim, so Responses-native parameters
     * ({@code reasoning}, {@code text}, {@code metadata}, {@code max_output_tokens}, ...)
     * written in a model card pass through.
     */
    private static final Set<String> CHAT_ONLY_KEYS = new HashSet<>(Arrays.asList(
            "messages",
            "n", "stop", "frequency_penalty", "presence_penalty", "logit_bias",
            "seed", "logprobs", "functions", "function_call", "modalities", "audio",
            "prediction", "web_search_options", "stream_options",
            "max_tokens", "max_completion_tokens", "reasoning_effort",
            "response_format", "verbosity"));

    /**
     * Narrower set of chat-only parameters checked by {@link #chatOnlyParameter}:
     * sampling controls, logprobs and legacy function keys. Unlike
     * {@link #CHAT_ONLY_KEYS} it does not include {@code max_tokens}/{@code max_completion_tokens},
     * {@code reasoning_effort}, {@code response_format} or {@code verbosity}.
     */
    private static final Set<String> CHAT_ONLY_FEATURES = new HashSet<>(Arrays.asList(
            "stop", "logprobs", "top_logprobs", "frequency_penalty", "presence_penalty",
            "logit_bias", "seed", "modalities", "audio", "prediction", "web_search_options",
            "functions", "function_call"));

    /**
     * Static helpers only, so no instances are created.
     */
    private OpenAIResponsesApi() { }

    /**
     * Whether the base URL targets OpenAI's first-party API (host
     * {@code api.openai.com} or a subdomain of it).
     */
    public static boolean isOpenAIHost(String baseUrl) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return false;
        }
        try {
            // A URL without a scheme has no host, e.g. "api.openai.com/v1" parses as a relative
            // path and yields false.
            String host = new URI(baseUrl.trim()).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase();
            // The leading dot limits matches to real subdomains, so "xapi.openai.com" is false.
            return host.equals("api.openai.com") || host.endsWith(".api.openai.com");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Name the first chat-only parameter the request config carries, or null if it
     * is clean. {@code n} only counts when it is non-1 (its wire default); the rest
     * count whenever present and non-null.
     */
    public static String chatOnlyParameter(JSONObject config) {
        if (config == null) {
            return null;
        }
        // CHAT_ONLY_FEATURES is a HashSet, so when several of these keys are present, which one is
        // reported first is not fixed.
        for (String key : CHAT_ONLY_FEATURES) {
            if (config.has(key) && !config.isNull(key)) {
                return key;
            }
        }
        // optInt falls back to 1 for non-numeric values, so n=2 is reported, while n=1 or n="abc"
        // is not.
        if (config.has("n") && !config.isNull("n") && config.optInt("n", 1) != 1) {
            return "n";
        }
        return null;
    }

    /**
     * Whether an API error message indicates a model that is not chat-capable:
     * "not a chat model" or "not supported in the v1/chat/completions endpoint".
     */
    public static boolean isResponsesOnlyError(String message) {
        if (message == null) {
            return false;
        }
        // Matching is case-insensitive and works on substrings, so surrounding wording does not
        // matter.
        String lower = message.toLowerCase();
        return lower.contains("not a chat model")
                || lower.contains("not supported in the v1/chat/completions endpoint");
    }

    /** True when the URL already points at the {@code /responses} endpoint (any trailing slash). */
    public static boolean isResponsesUrl(String baseUrl) {
        if (baseUrl == null) {
            return false;
        }
        String trimmed = baseUrl.trim();
        // Strips every trailing slash, so ".../v1/responses//" counts. A query string defeats the
        // match.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.endsWith("/responses");
    }

    /** Map a chat-completions endpoint URL to its Responses counterpart, or null. */
    public static String toResponsesUrl(String chatUrl) {
        if (chatUrl != null && chatUrl.endsWith("/chat/completions")) {
            return chatUrl.substring(0, chatUrl.length() - "/chat/completions".length()) + "/responses";
        }
        return null;
    }

    /** Canonical {@code /v1/responses} endpoint for an OpenAI host (ignores any path). */
    public static String openAIResponsesUrl(String baseUrl) {
        try {
            URI u = new URI(baseUrl.trim());
            String scheme = u.getScheme() == null ? "https" : u.getScheme();
            String host = u.getHost();
            int port = u.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "") + "/v1/responses";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Build the Responses request payload from the model card config and the
     * chat-completion {@code messages} and {@code functions}. The chat-only
     * keys are removed, limits/reasoning are renamed, messages become
     * {@code input}, and tools are flattened.
     */
    public static JSONObject toPayload(JSONObject config, JSONArray messages, JSONArray functions) {
        // Round-tripping through toString gives an independent copy, so the removals below never
        // touch the caller's config.
        JSONObject payload = new JSONObject(config.toString());
        // Keys starting with "_task_" are not in CHAT_ONLY_KEYS and would otherwise be forwarded
        // verbatim.
        payload.keySet().removeIf(k -> k.startsWith("_task_"));

        // max_completion_tokens (preferred) or legacy max_tokens -> max_output_tokens
        Object limit = config.has("max_completion_tokens") ? config.get("max_completion_tokens")
                : (config.has("max_tokens") ? config.get("max_tokens") : null);
        // The source keys are read from config, and CHAT_ONLY_KEYS strips them later. An explicit
        // max_output_tokens always wins over the renamed limit.
        if (limit != null && !payload.has("max_output_tokens")) {
            payload.put("max_output_tokens", limit);
        }

        // flat reasoning_effort -> reasoning.effort
        String effort = config.optString("reasoning_effort", "");
        // This merges into any existing reasoning object, overwriting only its effort.
        if (!effort.isEmpty()) {
            JSONObject reasoning = payload.optJSONObject("reasoning");
            if (reasoning == null) {
                reasoning = new JSONObject();
            }
            reasoning.put("effort", effort);
            payload.put("reasoning", reasoning);
        }

        // Fold chat-style response_format + verbosity into the Responses text object while
        // response_format is still visible (before the CHAT_ONLY_KEYS strip below removes it).
        JSONObject rfFormat = toTextFormat(config.optJSONObject("response_format"));
        String verbosity = config.optString("verbosity", "");
        if (rfFormat != null || !verbosity.isEmpty()) {
            JSONObject text = payload.optJSONObject("text");
            if (text == null) {
                text = new JSONObject();
            }
            if (rfFormat != null) {
                text.put("format", rfFormat);
            }
            if (!verbosity.isEmpty()) {
                text.put("verbosity", verbosity);  // top-level verbosity -> text.verbosity
            }
            payload.put("text", text);
        }

        // drop chat-completions-only keys
        for (String k : CHAT_ONLY_KEYS) {
            // Every rename above must run before this loop, because max_tokens,
            // max_completion_tokens, reasoning_effort, response_format and verbosity are all in
            // the set.
            payload.remove(k);
        }

        payload.put("input", toInput(messages));

        // tools: native Responses tools declared in the config "tools" pass through
        // unchanged; each function definition is flattened. Both live on one array.
        JSONArray tools = new JSONArray();
        // Config tools also go through toTool, so a chat-shaped entry with a nested function is
        // flattened too. Entries without one are returned as the same config objects, not copies.
        JSONArray nativeTools = config.optJSONArray("tools");
        if (nativeTools != null) {
            for (int i = 0; i < nativeTools.length(); i++) {
                tools.put(toTool(nativeTools.getJSONObject(i)));
            }
        }
        if (functions != null) {
            for (int i = 0; i < functions.length(); i++) {
                tools.put(toTool(functions.getJSONObject(i)));
            }
        }
        if (tools.length() > 0) {
            payload.put("tools", tools);
            Object toolChoice = payload.opt("tool_choice");
            // A missing tool_choice defaults to "auto". String choices such as "required" are kept
            // as they are, and only object choices are reshaped.
            if (toolChoice == null) {
                payload.put("tool_choice", "auto");
            } else if (toolChoice instanceof JSONObject) {
                payload.put("tool_choice", toToolChoice((JSONObject) toolChoice));
            }
        } else {
            // Without any tools these settings have nothing to apply to, so they are dropped even
            // if the config set them.
            payload.remove("tools");
            payload.remove("tool_choice");
            payload.remove("parallel_tool_calls");
        }

        // default to not storing the response server-side
        if (!payload.has("store")) {
            payload.put("store", false);
        }

        return payload;
    }

    /** Map a chat-completions {@code response_format} to a Responses text {@code format}, or null. */
    private static JSONObject toTextFormat(JSONObject rf) {
        if (rf == null) {
            return null;
        }
        String type = rf.optString("type", "");
        if ("json_schema".equals(type)) {
            JSONObject js = rf.optJSONObject("json_schema");
            if (js == null) {
                // A json_schema format without a json_schema object falls back to plain
                // json_object. The name defaults to "response".
                return new JSONObject().put("type", "json_object");
            }
            JSONObject fmt = new JSONObject().put("type", "json_schema")
                    .put("name", js.optString("name", "response"));
            if (js.has("schema")) {
                fmt.put("schema", js.get("schema"));
            }
            if (js.has("strict")) {
                fmt.put("strict", js.get("strict"));
            }
            if (js.has("description")) {
                fmt.put("description", js.get("description"));
            }
            return fmt;
        }
        if ("json_object".equals(type)) {
            return new JSONObject().put("type", "json_object");
        }
        return null;
    }

    /** Flatten {@code {type:"function", function:{...}}} to the Responses tool shape. */
    private static JSONObject toTool(JSONObject tool) {
        JSONObject fn = tool.optJSONObject("function");
        if (fn == null) {
            // Native Responses tools, which have no nested function, pass through untouched.
            return tool;
        }
        JSONObject out = new JSONObject()
                .put("type", "function")
                .put("name", fn.optString("name"));
        if (fn.has("description")) {
            out.put("description", fn.get("description"));
        }
        // function.strict moves up to the tool object in Responses
        out.put("parameters", fn.has("parameters") ? fn.get("parameters")
                : new JSONObject().put("type", "object").put("properties", new JSONObject()));
        // Strict is always written, and it is false when the function omits it.
        out.put("strict", fn.optBoolean("strict", false));
        return out;
    }

    /** {@code {type:function,function:{name}}} -> {@code {type:function,name}}. */
    private static Object toToolChoice(JSONObject choice) {
        JSONObject fn = choice.optJSONObject("function");
        if (fn != null) {
            return new JSONObject().put("type", "function").put("name", fn.optString("name"));
        }
        // Choices without a nested function are returned unchanged.
        return choice;
    }

    /**
     * Translate chat-completion messages into Responses {@code input} items.
     * Tool-result messages become {@code function_call_output}; assistant tool
     * calls become {@code function_call} items; content arrays convert their
     * parts to Responses shapes via {@link #toInputParts}.
     */
    static JSONArray toInput(JSONArray messages) {
        JSONArray input = new JSONArray();
        if (messages == null) {
            return input;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            if (msg == null) {
                continue;
            }
            // A message without a role is treated as user input.
            String role = msg.optString("role", "user");

            if ("tool".equals(role) || "function".equals(role)) {
                input.put(new JSONObject()
                        .put("type", "function_call_output")
                        .put("call_id", msg.optString("tool_call_id", msg.optString("name", "")))
                        .put("output", contentAsText(msg.opt("content"))));
                continue;
            }

            if ("assistant".equals(role)) {
                String text = contentAsText(msg.opt("content"));
                // Empty assistant text is skipped, so a turn with only tool calls produces only
                // function_call items. Text always precedes its calls.
                if (!text.isEmpty()) {
                    input.put(new JSONObject().put("role", "assistant").put("content", text));
                }
                JSONArray calls = msg.optJSONArray("tool_calls");
                if (calls != null) {
                    for (int c = 0; c < calls.length(); c++) {
                        JSONObject call = calls.optJSONObject(c);
                        JSONObject fn = call == null ? null : call.optJSONObject("function");
                        // Calls lacking a function object are dropped.
                        if (fn == null) {
                            continue;
                        }
                        input.put(new JSONObject()
                                .put("type", "function_call")
                                .put("call_id", call.optString("id", ""))
                                .put("name", fn.optString("name"))
                                .put("arguments", argumentsAsText(fn.opt("arguments"))));
                    }
                }
                continue;
            }

            // developer / system / user
            Object content = msg.opt("content");
            JSONObject item = new JSONObject().put("role", role);
            if (content instanceof JSONArray) {
                item.put("content", toInputParts((JSONArray) content));
            } else {
                // Scalar content is stringified, and null or JSON null becomes "".
                item.put("content", content == null || JSONObject.NULL.equals(content) ? "" : content.toString());
            }
            input.put(item);
        }
        return input;
    }

    /** Convert chat-completions array content parts to {@code input_*} Responses parts. */
    private static JSONArray toInputParts(JSONArray parts) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            Object p = parts.opt(i);
            if (!(p instanceof JSONObject)) {
                // Bare array entries become text parts of their string form, so "hi" stays "hi"
                // and a JSON null entry becomes "null".
                out.put(new JSONObject().put("type", "input_text").put("text", String.valueOf(p)));
                continue;
            }
            JSONObject part = (JSONObject) p;
            String type = part.optString("type", "");
            if ("text".equals(type)) {
                out.put(new JSONObject().put("type", "input_text").put("text", part.optString("text", "")));
            } else if ("image_url".equals(type)) {
                Object image = part.opt("image_url");
                JSONObject img = new JSONObject().put("type", "input_image");
                if (image instanceof JSONObject) {
                    // An object image_url without url gives "". A string image_url is used
                    // directly below.
                    img.put("image_url", ((JSONObject) image).optString("url", ""));
                    String detail = ((JSONObject) image).optString("detail", "");
                    if (!detail.isEmpty()) {
                        img.put("detail", detail);
                    }
                } else {
                    img.put("image_url", String.valueOf(image));
                }
                out.put(img);
            } else {
                // other parts pass through unchanged
                out.put(part);
            }
        }
        return out;
    }

    /**
     * Null gives "". Array parts are joined with newlines, skipping empty ones: ["a", {text:""},
     * {text:"b"}] gives "a\nb". Object parts without text, such as images, contribute nothing.
     */
    private static String contentAsText(Object content) {
        if (content == null || JSONObject.NULL.equals(content)) {
            return "";
        }
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                String text = part == null ? String.valueOf(parts.opt(i)) : part.optString("text", "");
                if (!text.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(text);
                }
            }
            return sb.toString();
        }
        return content.toString();
    }

    private static String argumentsAsText(Object arguments) {
        // Missing arguments serialize as "{}". Object arguments are stringified.
        if (arguments == null || JSONObject.NULL.equals(arguments)) {
            return "{}";
        }
        return arguments.toString();
    }

    /**
     * Populate the result from a Responses payload: function_call output items
     * become {@link ToolExecution}s (id = {@code call_id}) and the assistant text
     * is surfaced as an OpenAI-shaped {@code message} ({@code content} plus
     * {@code tool_calls}). Throws AgentException on an API error envelope.
     */
    public static void populate(Response result, JSONObject response) {
        // An "error": null entry is not an object, so it does not count as an error.
        JSONObject error = response.optJSONObject("error");
        if (error != null) {
            throw toException(error);
        }

        StringBuilder text = new StringBuilder();
        JSONArray toolCalls = new JSONArray();

        JSONArray output = response.optJSONArray("output");
        if (output != null) {
            for (int i = 0; i < output.length(); i++) {
                JSONObject item = output.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String type = item.optString("type", "");
                if ("message".equals(type)) {
                    JSONArray parts = item.optJSONArray("content");
                    if (parts == null) {
                        continue;
                    }
                    for (int p = 0; p < parts.length(); p++) {
                        JSONObject part = parts.optJSONObject(p);
                        if (part == null) {
                            continue;
                        }
                        String partType = part.optString("type", "");
                        if ("output_text".equals(partType)) {
                            // Text from all message items is concatenated without separators, and
                            // refusal text is merged into the same content.
                            text.append(part.optString("text", ""));
                        } else if ("refusal".equals(partType)) {
                            text.append(part.optString("refusal", ""));
                        }
                    }
                } else if ("function_call".equals(type)) {
                    // call_id is preferred, and the item id is the fallback.
                    String callId = item.optString("call_id", item.optString("id", ""));
                    String name = item.optString("name");
                    String args = item.optString("arguments", "{}");

                    // store the arguments as a parsed object
                    JSONObject parsedArgs;
                    try {
                        parsedArgs = new JSONObject(args.isEmpty() ? "{}" : args);
                    } catch (JSONException e) {
                        throw new AgentException("Invalid arguments for function call '" + name + "': " + e.getMessage());
                    }
                    ToolExecution te = new ToolExecution(name, parsedArgs);
                    te.setId(callId);
                    result.addToolExecution(te);

                    // echo as a chat-completions tool_call so the next turn's
                    // tool message correlates by this id
                    toolCalls.put(new JSONObject()
                            .put("id", callId)
                            .put("type", "function")
                            .put("function", new JSONObject().put("name", name).put("arguments", args)));
                }
            }
        }

        JSONObject message = new JSONObject().put("role", "assistant");
        // setContent is only called when some text was produced. The echoed message uses JSON null
        // instead of "".
        if (text.length() > 0) {
            result.setContent(text.toString());
            message.put("content", text.toString());
        } else {
            message.put("content", JSONObject.NULL);
        }
        if (toolCalls.length() > 0) {
            message.put("tool_calls", toolCalls);
        }
        result.setMessage(message);
    }

    public static AgentException toException(JSONObject error) {
        // Type falls back to code, then "error". {"message":"Bad"} gives "API Error [error]: Bad".
        String type = error.optString("type", error.optString("code", "error"));
        return new AgentException("API Error [" + type + "]: " + error.optString("message", "Unknown error"));
    }

    /** {@code [input_tokens, output_tokens]} from a Responses {@code usage}, or null. */
    public static int[] tokenUsage(JSONObject usage) {
        // input_tokens must be present. A missing output_tokens counts as 0.
        if (usage == null || !usage.has("input_tokens")) {
            return null;
        }
        return new int[] {usage.optInt("input_tokens", 0), usage.optInt("output_tokens", 0)};
    }
}
