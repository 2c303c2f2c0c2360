/*
 * Connects an agent to OpenAI-style HTTP APIs and picks, for each call, either Chat Completions or
 * the Responses API, retrying or switching when an error message asks for it. respond() first
 * normalises the shared LLMConfig through presetConfig, then chooses a URL and calls the inherited
 * callService or callStreamingService. Those inherited calls come back into the overridden
 * preparePayload, parseResponse and parseStreamingResponse. A per-thread flag set by callResponses
 * tells these overrides which API shape to build and parse. The config is changed in place by each
 * step and retry. A static set shared by all instances and threads records chat-URL and model
 * pairs that need the Responses API, so later calls skip the Chat Completions attempt.
 */
package org.prinevik.ai.agent.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.URLUtility;
import org.prinevik.ai.config.llm.LLMModelCapability;
import org.prinevik.ai.config.llm.LLMProvider;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LLMConfig passed to getResponse or getStreamingResponse is edited in place by presetConfig
 * and by every retry, so a caller sees the final parameters after the call returns.
 */
public class OpenAIAgentLLM extends AgentLLMAbstract {

    /**
     * This is the only token-limit key sent; presetConfig folds any incoming max_tokens into it.
     */
    protected static final String MAX_COMPLETION_TOKENS = "max_completion_tokens";

    /**
     * Models (keyed by chat URL and model name) that are known to need the
     * Responses API. Once recorded, later calls for that model go straight to
     * the Responses API instead of trying Chat Completions first.
     */
    private static final Set<String> RESPONSES_ONLY_MODELS = ConcurrentHashMap.newKeySet();

    /**
     * Marks calls that run on the OpenAI Responses API, so the shared response
     * parser and request preparation can dispatch Responses-API logic.
     */
    private static final ThreadLocal<Boolean> RESPONSES_CALL = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Override
    public String getName() {
        // Also used as the key prefix for the label and description messages and as the property
        // JSON file name.
        return "OpenAIAgentLLM";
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
        // For this class the resource read is "/agent/properties/OpenAIAgentLLM.json".
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-user-secret\"></i>";
    }

    @Override
    public AgentLLM.Type getLLMType() {
        return AgentLLM.Type.OPENAI;
    }

    protected String getUrl() {
        String configuredUrl = getPropertyString("apiUrl");
        String openAiDefaultUrl = AppPluginUtil.getMessage("openAi.defaultapiUrl", this.getClassName(), "agent/messages/agentPlugins");
        String apiUrl = URLUtility.validateApiUrl(configuredUrl, openAiDefaultUrl);

        if (OpenAIResponsesApi.isResponsesUrl(apiUrl)) {
            return apiUrl.trim().replaceAll("/+$", "");
        }

        // A URL that already ends with "/completions" is kept as given.
        if (!apiUrl.endsWith("/completions")) {
            apiUrl += "/chat/completions";
        }
        return apiUrl;
    }

    /**
     * Rebuilds the request parameters in config on every respond() call. Keys for unsupported
     * capabilities are removed rather than left in place, so values left over from an earlier call
     * or another model are not sent.
     */
    protected void presetConfig(LLMConfig config, Functions functions) {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");

        // A non-empty task-level "_task_model" takes precedence over the plugin's model property.
        String taskModel = config.optString("_task_model", "");
        String model = taskModel.isEmpty() ? getPropertyString("model") : taskModel;
        config.put("model", model);
        config.put("user", wum.getCurrentUsername());

        String provider = getCapabilityProviderName();
        // These capabilities decide which sampling and reasoning parameters are kept below.
        LLMModelCapability.Capabilities caps = LLMModelCapability.resolve(provider, model);

        // Always send max_completion_tokens, accepting either key from the incoming config.
        Object existingLimit = config.has("max_tokens") ? config.get("max_tokens")
                : (config.has(MAX_COMPLETION_TOKENS) ? config.get(MAX_COMPLETION_TOKENS) : null);
        // Both keys are removed and only one is added back. With {max_tokens: 500,
        // max_completion_tokens: 800}, the result is max_completion_tokens 500, because max_tokens
        // is checked first.
        config.remove("max_tokens");
        config.remove(MAX_COMPLETION_TOKENS);
        if (existingLimit != null) {
            config.put(MAX_COMPLETION_TOKENS, existingLimit);
        }
        putOptional(config, "maxTokens", MAX_COMPLETION_TOKENS, Integer.class);
        // "_task_maxTokens" is written last, so it overrides both the incoming limit and the
        // plugin property.
        if (config.has("_task_maxTokens")) {
            config.put(MAX_COMPLETION_TOKENS, config.getInt("_task_maxTokens"));
        }

        // Sampling parameters are only sent to models whose capabilities include
        // them; they are stripped everywhere else.
        if (caps.supports("temperature")) {
            // The task-level value, when present, is written after the plugin property and so
            // takes precedence.
            putOptional(config, "temperature", "temperature", Double.class);
            if (config.has("_task_temperature")) {
                config.put("temperature", config.getDouble("_task_temperature"));
            }
        } else {
            config.remove("temperature");
        }
        if (caps.supports("topP")) {
            putOptional(config, "topP", "top_p", Double.class);
            if (config.has("_task_topP")) {
                config.put("top_p", config.getDouble("_task_topP"));
            }
        } else {
            config.remove("top_p");
        }

        // reasoning_effort is omitted for models that do not support it.
        if (caps.supports("reasoningEffort")) {
            // The effort comes only from the plugin property. A null or empty property leaves any
            // reasoning_effort already in config unchanged.
            String effort = getPropertyString("reasoningEffort");
            if (effort != null && !effort.isEmpty()) {
                config.put("reasoning_effort", effort);
            }
        } else {
            config.remove("reasoning_effort");
        }

        // Built-in parameters declared for this provider and model.
        applyDeclaredParameters(config, provider, model, LLMModelCapability.getBuiltInParameterIds());

        // parallel_tool_calls is sent only with a non-empty tool list, so a value left from a tool
        // call is not sent with a tool-free request.
        if (functions != null && !functions.isEmpty()) {
            config.put("parallel_tool_calls", config.isParallelToolCalls());
        } else {
            config.remove("parallel_tool_calls");
        }
    }

    @Override
    protected String getCapabilityProviderName() {
        return LLMProvider.OPENAI.getValue();
    }

    @Override
    protected void prepareRequestHeader(HttpRequestBase request) {
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Authorization", "Bearer " + CentralConfigUtil.getApiKey(this));
    }

    @Override
    protected void parseResponse(Response result, CloseableHttpResponse response) throws IOException {
        // The raw body is stored before any parsing, so it stays available even when an error is
        // thrown below.
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        result.setFullJsonResponse(jsonResponse);

        if (jsonResponse == null || jsonResponse.isEmpty()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonResponse);

            // On a Responses call, a top-level error object is turned into an exception by
            // OpenAIResponsesApi.toException. Otherwise the whole object is handed to populate,
            // and the Chat Completions parsing below is skipped.
            if (RESPONSES_CALL.get()) {
                JSONObject error = json.optJSONObject("error");
                if (error != null) {
                    LogUtil.error(getClass().getName(), null, "OpenAI API Error: " + error.optString("message"));
                    throw OpenAIResponsesApi.toException(error);
                }
                OpenAIResponsesApi.populate(result, json);
                return;
            }

            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                String msg = error.optString("message", "Unknown error");
                String type = error.optString("type", "error");

                // Errors that the fallback logic in respond() handles are not
                // logged here; they are still thrown to the caller.
                if (!(OpenAIResponsesApi.isResponsesOnlyError(msg) && OpenAIResponsesApi.toResponsesUrl(getUrl()) != null)
                        && !isToolsWithReasoningRefusal(msg)) {
                    LogUtil.error(getClass().getName(), null, "OpenAI API Error: " + msg);
                }
                // respond() and the retry helpers match substrings of this message text. For
                // example, type "invalid_request_error" gives "API Error [invalid_request_error]:
                // ...".
                throw new AgentException("API Error [" + type + "]: " + msg);
            }

            // Only the first choice is read; any others are ignored.
            if (json.has("choices") && json.getJSONArray("choices").length() > 0) {
                JSONObject message = json.getJSONArray("choices").getJSONObject(0).optJSONObject("message");
                if (message != null) {
                    result.setMessage(message);

                    // optString returns the null default for a missing key or JSON null content,
                    // as in a tool-call-only reply, so content is then left unset.
                    String content = message.optString("content", null);
                    if (content != null && !content.isEmpty()) {
                        result.setContent(content);
                    }

                    if (message.has("tool_calls")) {
                        JSONArray toolCalls = message.getJSONArray("tool_calls");
                        for (int i = 0; i < toolCalls.length(); i++) {
                            JSONObject tc = toolCalls.getJSONObject(i);
                            JSONObject fn = tc.optJSONObject("function");
                            if (fn != null) {
                                String name = fn.optString("name");
                                // arguments arrives as a JSON string. A missing value becomes an
                                // empty object. Malformed text raises a JSONException that the
                                // generic catch below turns into "Error parsing response".
                                JSONObject args = new JSONObject(fn.optString("arguments", "{}"));
                                ToolExecution te = new ToolExecution(name, args);
                                // The id defaults to an empty string when the call entry has none.
                                te.setId(tc.optString("id"));
                                result.addToolExecution(te);
                            }
                        }
                    }
                }
            }
        } catch (AgentException ae) {
            // AgentExceptions are rethrown unchanged so their "API Error [...]" text is not
            // wrapped and respond() can still match it.
            throw ae;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error parsing OpenAI response: " + jsonResponse);
            throw new AgentException("Error parsing response: " + e.getMessage());
        }
    }

    @Override
    public void injectStructuredOutput(LLMConfig config, String mode, String jsonSchema) {
        // An existing response_format is kept, and in that case "_enforceStrictSchema" is not
        // removed from config.
        if (config.has("response_format")) {
            return;
        }
        // Only json_schema mode with a non-blank schema gets a strict json_schema format. Every
        // other mode, and a schema that fails to parse, falls back to plain json_object.
        if ("json_schema".equals(mode) && jsonSchema != null && !jsonSchema.trim().isEmpty()) {
            try {
                // "_enforceStrictSchema" is an internal flag; it is removed on each path past the
                // early return so it is not sent. strict is set to true whether or not the schema
                // is rewritten.
                boolean enforce = config.optBoolean("_enforceStrictSchema", false);
                config.remove("_enforceStrictSchema");
                JSONObject schema = enforce
                        ? enforceStrictSchema(new JSONObject(jsonSchema.trim()))
                        : new JSONObject(jsonSchema.trim());
                config.put("response_format", new JSONObject()
                        .put("type", "json_schema")
                        .put("json_schema", new JSONObject()
                                .put("name", "response")
                                .put("schema", schema)
                                .put("strict", true)));
            } catch (JSONException e) {
                config.remove("_enforceStrictSchema");
                config.put("response_format", new JSONObject().put("type", "json_object"));
            }
        } else {
            config.remove("_enforceStrictSchema");
            config.put("response_format", new JSONObject().put("type", "json_object"));
        }
    }

    /**
     * Transform a raw JSON Schema into the subset required by OpenAI Structured Outputs strict mode.
     * strict:true demands every field be required and additionalProperties be false.
     * The caller owns the incoming schema (freshly parsed), so it is mutated in place.
     */
    private JSONObject enforceStrictSchema(JSONObject schema) {
        // Recursion follows only the direct values of "properties" that are objects. Non-object
        // schemas, and nested schemas reached through other keys such as array items, are not
        // changed. For example, {type: object, properties: {a: {type: string}, b: {type: object,
        // properties: {c: ...}}}} gets required [a, b], and b gets required [c].
        if (!"object".equals(schema.optString("type"))) {
            return schema;
        }
        JSONObject properties = schema.optJSONObject("properties");
        if (properties != null) {
            JSONArray required = new JSONArray();
            for (String key : properties.keySet()) {
                required.put(key);
                Object val = properties.get(key);
                if (val instanceof JSONObject) {
                    properties.put(key, enforceStrictSchema((JSONObject) val));
                }
            }
            // Any existing required list is replaced with every property name.
            schema.put("required", required);
        }
        // This is set even for object schemas that have no properties.
        schema.put("additionalProperties", false);
        return schema;
    }

    @Override
    public Response getResponse(LLMConfig config, Messages messages, Functions functions) throws AgentException {
        return respond(config, messages, functions, null);
    }

    @Override
    public Response getStreamingResponse(LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        return respond(config, messages, functions, tokenCallback);
    }

    /**
     * Pick the API surface to call: the Responses API for Responses URLs, for
     * OpenAI hosts without Chat-only parameters, and for models known to need it;
     * otherwise Chat Completions, falling back to the Responses API when the
     * error shows the model needs it.
     */
    private Response respond(LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        // presetConfig must run first, because chatOnlyParameter and the cache key below read the
        // model and parameters it sets.
        presetConfig(config, functions);
        if (tokenCallback != null) {
            // Ask for token usage in the streamed response.
            config.put("stream_options", new JSONObject().put("include_usage", true));
        }

        String chatUrl = getUrl();

        // A base URL that already points at the Responses API uses it directly.
        if (OpenAIResponsesApi.isResponsesUrl(chatUrl)) {
            return callResponses(chatUrl, config, messages, functions, tokenCallback);
        }

        // On OpenAI hosts the Responses API is the default. Chat Completions is used only when a
        // chat-only parameter is present or no Responses URL can be built.
        if (OpenAIResponsesApi.isOpenAIHost(chatUrl)) {
            String chatOnly = OpenAIResponsesApi.chatOnlyParameter(config);
            String openAIResponsesUrl = OpenAIResponsesApi.openAIResponsesUrl(chatUrl);
            if (chatOnly == null && openAIResponsesUrl != null) {
                return callResponses(openAIResponsesUrl, config, messages, functions, tokenCallback);
            }
            LogUtil.debug(getClass().getName(), "'" + chatOnly + "' has no Responses API equivalent; using Chat Completions for " + config.optString("model", ""));
        }

        String responsesUrl = OpenAIResponsesApi.toResponsesUrl(chatUrl);
        String key = chatUrl + "|" + config.optString("model", "");

        // A pair recorded earlier goes straight to the Responses API, with no Chat Completions
        // attempt.
        if (responsesUrl != null && RESPONSES_ONLY_MODELS.contains(key)) {
            return callResponses(responsesUrl, config, messages, functions, tokenCallback);
        }

        try {
            return callChat(chatUrl, config, messages, functions, tokenCallback);
        } catch (AgentException e) {
            // First fallback: an error saying the model needs the Responses API is recorded in the
            // cache before switching, so later calls skip the failing attempt.
            if (responsesUrl != null && OpenAIResponsesApi.isResponsesOnlyError(e.getMessage())) {
                LogUtil.info(getClass().getName(), "Model " + config.optString("model", "") + " is only served on the Responses API; using " + responsesUrl);
                RESPONSES_ONLY_MODELS.add(key);
                return callResponses(responsesUrl, config, messages, functions, tokenCallback);
            }
            // Remember the original reasoning_effort so it can be restored if the
            // retry with "none" also fails and the Responses API is tried instead.
            boolean hadEffort = config.has("reasoning_effort");
            Object originalEffort = config.opt("reasoning_effort");
            // retryWithoutReasoningEffort changes reasoning_effort to "none" only for a
            // tools-with-reasoning refusal. Any other error is rethrown as it is.
            if (!retryWithoutReasoningEffort(e, config)) {
                throw e;
            }
            try {
                return callChat(chatUrl, config, messages, functions, tokenCallback);
            } catch (AgentException retryError) {
                // If the retry with "none" is also refused, and both messages match
                // needsResponsesForTools, the original effort is put back before switching to
                // Responses. Without this, the Responses call would carry the "none" written for
                // the retry.
                if (responsesUrl != null && needsResponsesForTools(e.getMessage(), retryError.getMessage())) {
                    if (hadEffort) {
                        config.put("reasoning_effort", originalEffort);
                    } else {
                        config.remove("reasoning_effort");
                    }
                    LogUtil.info(getClass().getName(), "Model " + config.optString("model", "") + " only runs function tools on the Responses API; using " + responsesUrl);
                    RESPONSES_ONLY_MODELS.add(key);
                    return callResponses(responsesUrl, config, messages, functions, tokenCallback);
                }
                // Any other failure of the retry reaches the caller in place of the first error.
                throw retryError;
            }
        }
    }

    /**
     * Whether the first error refused function tools with reasoning_effort and
     * pointed at /v1/responses, and the retry with reasoning_effort "none" was
     * refused as well.
     */
    static boolean needsResponsesForTools(String firstError, String retryError) {
        // Both messages are compared case-insensitively, and a null message gives false. For
        // example, a first error naming "function tools", "reasoning_effort" and "/v1/responses",
        // followed by a retry error containing "reasoning_effort" and "none", gives true.
        if (firstError != null && retryError != null) {
            String first = firstError.toLowerCase();
            String retry = retryError.toLowerCase();
            return first.contains("function tools") && first.contains("reasoning_effort")
                    && first.contains("/v1/responses") && retry.contains("reasoning_effort") && retry.contains("none");
        }
        return false;
    }

    private Response callChat(String url, LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        // A null callback selects the non-streaming call.
        if (tokenCallback == null) {
            return callService(url, config, messages, functions);
        }
        return callStreamingService(url, config, messages, functions, tokenCallback);
    }

    private Response callResponses(String url, LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        // The flag must be set before the request is built, because preparePayload and both parse
        // methods read it. The finally block clears it, so a reused thread does not build a
        // Responses payload for a later chat call.
        RESPONSES_CALL.set(Boolean.TRUE);
        try {
            return callResponsesOnce(url, config, messages, functions, tokenCallback);
        } catch (AgentException e) {
            // Only one retry is made; a second failure propagates, and the flag is still set while
            // it runs.
            if (!retryWithoutUnsupportedReasoningEffort(e, config)) {
                throw e;
            }
            // Retry once without the rejected reasoning_effort.
            return callResponsesOnce(url, config, messages, functions, tokenCallback);
        } finally {
            RESPONSES_CALL.remove();
        }
    }

    private Response callResponsesOnce(String url, LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        if (tokenCallback == null) {
            return callService(url, config, messages, functions);
        }
        try {
            return callStreamingService(url, config, messages, functions, tokenCallback);
        } catch (AgentException e) {
            // Only a streaming refusal leads to the non-streaming fallback; other errors
            // propagate.
            if (!isStreamingRefused(e.getMessage())) {
                throw e;
            }
            // Streaming was refused: answer without streaming and pass the whole
            // content to the callback at once.
            LogUtil.info(getClass().getName(), "Streaming refused for " + config.optString("model", "") + "; answering without streaming: " + e.getMessage());
            Response result = callService(url, config, messages, functions);
            if (result.getContent() != null && !result.getContent().isEmpty()) {
                // The callback receives the whole content as one token. It is not called at all
                // when the content is empty.
                tokenCallback.accept(result.getContent());
            }
            return result;
        }
    }

    /**
     * Whether the error message says that streaming is refused, e.g. because it
     * requires a verified organization or is not supported for the model.
     */
    static boolean isStreamingRefused(String message) {
        // The check is case-insensitive. For example, "Your organization must be verified to
        // stream this model" contains "stream" and "verified", so it returns true.
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase();
        return lower.contains("stream") && (lower.contains("verified") || lower.contains("not supported") || lower.contains("unsupported") || lower.contains("does not support"));
    }

    /**
     * Reasoning-capable models reject reasoning_effort values they do not support.
     * When that happens, drop the parameter so the model's own default applies and retry once.
     */
    protected boolean retryWithoutUnsupportedReasoningEffort(AgentException e, LLMConfig config) {
        // With no reasoning_effort set there is nothing to drop, so no retry is made.
        if (!config.has("reasoning_effort")) {
            return false;
        }
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        String lower = msg.toLowerCase();
        // For example, "Unsupported value: 'reasoning.effort' ..." lowercases to text containing
        // "reasoning" and "unsupported value", so the parameter is dropped.
        if (lower.contains("reasoning")
                && (lower.contains("unsupported value") || lower.contains("not supported") || lower.contains("does not support"))) {
            LogUtil.warn(getClass().getName(), "Model rejected reasoning_effort '" + config.optString("reasoning_effort")
                    + "'; retrying with the model's default: " + msg);
            // The key is removed rather than set to "none", unlike retryWithoutReasoningEffort, so
            // the model's own default applies.
            config.remove("reasoning_effort");
            return true;
        }
        return false;
    }

    @Override
    protected String preparePayload(LLMConfig config, Messages messages, Functions functions) {
        // Chat calls use the inherited payload. Responses calls run processingFileMessages on the
        // messages before they are converted and passed to toPayload.
        if (!RESPONSES_CALL.get()) {
            return super.preparePayload(config, messages, functions);
        }
        processingFileMessages(messages);
        return OpenAIResponsesApi.toPayload(config, convertMessages(messages), convertFunctions(functions)).toString();
    }

    @Override
    protected void parseStreamingResponse(Response result, CloseableHttpResponse response, Consumer<String> tokenCallback) throws IOException {
        // Only Responses calls are handled here; chat streams go to the inherited parser.
        if (!RESPONSES_CALL.get()) {
            super.parseStreamingResponse(result, response, tokenCallback);
            return;
        }

        // Responses streaming emits typed events on "data:" lines. Text deltas are
        // passed on as they arrive; the final response event carries the complete
        // response object to hand to OpenAIResponsesApi.populate().
        StringBuilder streamed = new StringBuilder();
        JSONObject finalResponse = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only "data:" lines carry events; "event:" lines and blank separators are
                // skipped.
                if (!line.startsWith("data:")) {
                    continue;
                }
                // Five characters remove the "data:" prefix, and trim removes the space that
                // usually follows it.
                String data = line.substring(5).trim();
                if (data.isEmpty()) {
                    continue;
                }
                // The "[DONE]" sentinel ends reading even when no final response event was seen.
                if ("[DONE]".equals(data)) {
                    break;
                }
                JSONObject event;
                try {
                    // Lines that are not valid JSON are skipped silently, so one bad chunk does
                    // not end the stream.
                    event = new JSONObject(data);
                } catch (Exception malformed) {
                    continue;
                }

                switch (event.optString("type", "")) {
                    case "response.output_text.delta":
                    case "response.refusal.delta":
                        // A refusal is the model's reply, not an error: surface it as text.
                        String token = event.optString("delta", "");
                        if (!token.isEmpty()) {
                            streamed.append(token);
                            if (tokenCallback != null) {
                                tokenCallback.accept(token);
                            }
                        }
                        break;
                    case "response.completed":
                    case "response.incomplete":
                        // Incomplete responses are used as the final response too.
                        finalResponse = event.optJSONObject("response");
                        break;
                    case "response.failed":
                        JSONObject failed = event.optJSONObject("response");
                        JSONObject error = failed != null ? failed.optJSONObject("error") : null;
                        // A failure with an error object becomes the mapped exception; otherwise a
                        // generic AgentException is thrown.
                        throw error != null ? OpenAIResponsesApi.toException(error)
                                : new AgentException("API Error [error]: the model did not complete the response");
                    case "error":
                        // Code and message are top-level here, not nested under "error".
                        throw new AgentException("API Error [" + event.optString("code", "error") + "]: "
                                + event.optString("message", "Unknown error"));
                    default:
                        break;
                }

                // Reading stops as soon as a completed or incomplete response arrives; later lines
                // are not read.
                if (finalResponse != null) {
                    break;
                }
            }
        }

        // When a final response arrived it supplies the result, and the text built from deltas is
        // used only for the callback. The full JSON is set to the response object, so
        // extractTokenUsage finds its top-level "usage".
        if (finalResponse != null) {
            OpenAIResponsesApi.populate(result, finalResponse);
            result.setFullJsonResponse(finalResponse.toString());
        } else {
            // Without a final event, the streamed text is kept as an assistant message. Content is
            // omitted when nothing was streamed, and the full JSON is not set here.
            JSONObject message = new JSONObject().put("role", "assistant");
            if (streamed.length() > 0) {
                result.setContent(streamed.toString());
                message.put("content", streamed.toString());
            }
            result.setMessage(message);
        }
    }

    @Override
    protected int[] extractTokenUsage(String fullJsonResponse) {
        try {
            // The Responses usage shape is tried first. A null result, a missing usage object or
            // an unparseable body falls through to the inherited Chat Completions parser.
            int[] usage = OpenAIResponsesApi.tokenUsage(new JSONObject(fullJsonResponse).optJSONObject("usage"));
            if (usage != null) {
                return usage;
            }
        } catch (Exception ignored) {
            // Fall through to the default parser.
        }
        return super.extractTokenUsage(fullJsonResponse);
    }

    /**
     * Some models reject function tools combined with a reasoning_effort other
     * than "none". When that happens, set reasoning_effort to "none" and retry once.
     */
    protected boolean retryWithoutReasoningEffort(AgentException e, LLMConfig config) {
        // A config already at "none" is not retried again, so respond() makes at most one retry of
        // this kind.
        if ("none".equals(config.optString("reasoning_effort", ""))) {
            return false;
        }
        String msg = e.getMessage();
        if (!isToolsWithReasoningRefusal(msg)) {
            return false;
        }
        LogUtil.warn(getClass().getName(), "Model rejected reasoning_effort with function tools; retrying with reasoning_effort=none: " + msg);
        // The effort is set to "none" rather than removed, which is the value this refusal
        // accepts. respond() restores the original value if it then switches to the Responses API.
        config.put("reasoning_effort", "none");
        return true;
    }

    static boolean isToolsWithReasoningRefusal(String message) {
        // Case-insensitive, and a null message gives false. Both "reasoning_effort" and "function
        // tools" must appear in the message.
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase();
        return lower.contains("reasoning_effort") && lower.contains("function tools");
    }
}
