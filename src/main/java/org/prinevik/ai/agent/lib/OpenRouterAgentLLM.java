/*
 * Adapts the shared agent LLM base class to the OpenRouter chat API. Each call first runs
 * presetConfig, which writes the current username, the resolved hyperparameters, an optional
 * thinking budget and the parallel-tool-call flag into the LLMConfig passed in. The resolved URL
 * and that config then go to the base class's callService or callStreamingService. The protected
 * overrides supply the request headers, rewrite the base payload's flat thinking budget into a
 * nested object, and fill the Response from the first choice's message, text and tool calls.
 * Because presetConfig changes the caller's config object, those keys stay in it after the call.
 */
package org.prinevik.ai.agent.lib;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.HyperParameters;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.URLUtility;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpenRouterAgentLLM extends AgentLLMAbstract {
    @Override
    public String getName() {
        return OpenRouterAgentLLM.class.getSimpleName();
    }

    @Override
    public String getVersion() {
        // The version is looked up under AgentBuilder's class name rather than this plugin's, so
        // it reads the same bundle entry as the builder.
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
        // The property form comes from a JSON resource named after the simple class name, i.e.
        // "/agent/properties/OpenRouterAgentLLM.json".
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<svg width=\"512\" height=\"512\" viewBox=\"0 0 512 512\" xmlns=\"http://www.w3.org/2000/svg\" fill=\"currentColor\" stroke=\"currentColor\">" +
                "<g clip-path=\"url(#clip0_205_3)\">" +
                "<path d=\"M3 248.945C18 248.945 76 236 106 219C136 202 136 202 198 158C276.497 102.293 332 120.945 423 120.945\" stroke-width=\"90\" />" +
                "<path d=\"M511 121.5L357.25 210.268L357.25 32.7324L511 121.5Z\" />" +
                "<path d=\"M0 249C15 249 73 261.945 103 278.945C133 295.945 133 295.945 195 339.945C273.497 395.652 329 377 420 377\" stroke-width=\"90\" />" +
                "<path d=\"M508 376.445L354.25 287.678L354.25 465.213L508 376.445Z\" />" +
                "</g>" +
                "</svg>";
    }

    protected String getUrl() {
        // The configured apiUrl property and the bundle's OpenRouter default are both handed to
        // URLUtility.validateApiUrl, which chooses the URL that is returned.
        String configuredUrl = getPropertyString("apiUrl");
        String genericAIDefaultUrl = AppPluginUtil.getMessage("openRouter.apiUrl.default", this.getClassName(), "agent/messages/agentPlugins");
        return URLUtility.validateApiUrl(configuredUrl, genericAIDefaultUrl);
    }

    @Override
    protected void prepareRequestHeader(HttpRequestBase request) {
        request.setHeader("Content-Type", "application/json");
        // The API key comes from CentralConfigUtil for this plugin instance and is sent as a
        // Bearer token on every request.
        request.setHeader("Authorization", "Bearer " + CentralConfigUtil.getApiKey(this));
    }

    /**
     * Must run before callService or callStreamingService, because it writes the keys that
     * preparePayload and the base class read from the same config.
     */
    protected void presetConfig(LLMConfig config, Functions functions) {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // The requesting user's name is looked up fresh on every call, so the config always
        // carries whoever is logged in at the time of the request.
        config.put("user",  wum.getCurrentUsername());

        // Uses the config-aware overload, so per-task "_task_*" overrides win over the plugin
        // properties before they are copied into the config.
        HyperParameters hyperparameters = getHyperParameters(config);
        hyperparameters.populateConfig(config);

        // Thinking mode setup
        String thinkingBudget = getPropertyString("thinkingBudgetTokens");
        if (thinkingBudget != null && !thinkingBudget.isEmpty()) {
            try {
                // Only a plain integer is accepted: "2048" stores 2048, while "abc" or "1.5"
                // throws NumberFormatException, which is swallowed, so no thinking key is added
                // and thinking stays off.
                int budget = Integer.parseInt(thinkingBudget);
                config.put("thinkingBudgetTokens", budget);
            } catch (NumberFormatException ignored) {}
        }

        // Parallel tool calls: only send when tools are present
        if (functions != null && !functions.isEmpty()) {
            // The flag is sent only when at least one function is offered; with null or empty
            // functions the key is removed, including any value the config already held.
            config.put("parallel_tool_calls", config.isParallelToolCalls());
        } else {
            config.remove("parallel_tool_calls");
        }
    }

    /**
     * Prepares the OpenRouter-specific payload.
     * Maps "thinkingBudgetTokens" to the "thinking" object if enabled.
     */
    @Override
    protected String preparePayload(LLMConfig config, Messages messages, Functions functions) {
        // The base class builds the full JSON body first; this method only post-processes that
        // string.
        String payload = super.preparePayload(config, messages, functions);

        // Without a budget in the config, the base payload is returned untouched and no JSON
        // re-parse happens.
        if (!config.has("thinkingBudgetTokens")) {
            return payload;
        }

        JSONObject payloadObj = new JSONObject(payload);

        // The rewrite applies only if the base payload copied the flat key through. For example, a
        // budget of 2048 becomes "thinking":{"type":"enabled","budget_tokens":2048}, and
        // "thinkingBudgetTokens" is dropped from the body.
        if (payloadObj.has("thinkingBudgetTokens")) {
            int budget = payloadObj.getInt("thinkingBudgetTokens");
            payloadObj.remove("thinkingBudgetTokens");

            JSONObject thinking = new JSONObject();
            thinking.put("type", "enabled");
            thinking.put("budget_tokens", budget);
            payloadObj.put("thinking", thinking);
        }

        // Re-serialising through org.json's JSONObject can change the key order of the base
        // payload string.
        return payloadObj.toString();
    }

    /**
     * Lets one task override model, temperature, topP and maxTokens without touching the plugin's
     * saved properties. Every other parameter still comes from properties or bundle defaults.
     */
    protected HyperParameters getHyperParameters(LLMConfig config) {
        HyperParameters base = getHyperParameters();
        // If none of the four override keys is present, the property-based set is returned
        // unchanged.
        if (!config.has("_task_model") && !config.has("_task_temperature")
                && !config.has("_task_maxTokens") && !config.has("_task_topP")) {
            return base;
        }
        String bundle = "agent/messages/agentPlugins";
        String cn = getClassName();
        HyperParameters.Builder builder = new HyperParameters.Builder();
        String taskModel = config.optString("_task_model", "");
        // An empty "_task_model" counts as absent, so the property or bundle default model is used
        // instead.
        builder.model(taskModel.isEmpty() ? getOrDefault("model", String.class,
                AppPluginUtil.getMessage("llm.default.model", cn, bundle)) : taskModel);
        // For example, a config holding only "_task_temperature" 0.2 yields temperature 0.2 with
        // topP and maxTokens from properties. A non-numeric override makes getDouble or getInt
        // throw a JSONException.
        builder.temperature(config.has("_task_temperature") ? Double.valueOf(config.getDouble("_task_temperature"))
                : getOrDefault("temperature", Double.class,
                Double.valueOf(AppPluginUtil.getMessage("llm.default.temperature", cn, bundle))));
        builder.topP(config.has("_task_topP") ? Double.valueOf(config.getDouble("_task_topP"))
                : getOrDefault("topP", Double.class,
                Double.valueOf(AppPluginUtil.getMessage("llm.default.top_p", cn, bundle))));
        builder.maxTokens(config.has("_task_maxTokens") ? Integer.valueOf(config.getInt("_task_maxTokens"))
                : getOrDefault("maxTokens", Integer.class,
                Integer.valueOf(AppPluginUtil.getMessage("llm.default.max_tokens", cn, bundle))));
        // topK, the penalties, minP and topA have no task override and always come from properties
        // or bundle defaults.
        builder.topK(getOrDefault("topK", Integer.class,
                Integer.valueOf(AppPluginUtil.getMessage("llm.default.top_k", cn, bundle))))
            .frequencyPenalty(getOrDefault("frequencyPenalty", Double.class,
                Double.valueOf(AppPluginUtil.getMessage("llm.default.frequency_penalty", cn, bundle))))
            .presencePenalty(getOrDefault("presencePenalty", Double.class,
                Double.valueOf(AppPluginUtil.getMessage("llm.default.presence_penalty", cn, bundle))))
            .repetitionPenalty(getOrDefault("repetitionPenalty", Double.class,
                Double.valueOf(AppPluginUtil.getMessage("llm.default.repetition_penalty", cn, bundle))))
            .minP(getOrDefault("minP", Double.class,
                Double.valueOf(AppPluginUtil.getMessage("llm.default.min_p", cn, bundle))))
            .topA(getOrDefault("topA", Double.class,
                Double.valueOf(AppPluginUtil.getMessage("llm.default.top_a", cn, bundle))));
        return builder.build();
    }

    /**
     * Each parameter is read from the plugin properties via getOrDefault, falling back to a bundle
     * default. The bundle default is parsed with Double.valueOf or Integer.valueOf, so a
     * non-numeric bundle entry throws NumberFormatException here.
     */
    protected HyperParameters getHyperParameters() {
        String bundle = "agent/messages/agentPlugins";
        String cn = getClassName();
        HyperParameters.Builder builder = new HyperParameters.Builder();
        builder.model(getOrDefault("model", String.class, AppPluginUtil.getMessage("llm.default.model", cn, bundle)))
            .temperature(getOrDefault("temperature", Double.class, Double.valueOf(AppPluginUtil.getMessage("llm.default.temperature", cn, bundle))))
            .topP(getOrDefault("topP", Double.class, Double.valueOf(AppPluginUtil.getMessage("llm.default.top_p", cn, bundle))))
            .topK(getOrDefault("topK", Integer.class, Integer.valueOf(AppPluginUtil.getMessage("llm.default.top_k", cn, bundle))))
            .frequencyPenalty(getOrDefault("frequencyPenalty", Double.class, Double.valueOf(AppPluginUtil.getMessage("llm.default.frequency_penalty", cn, bundle))))
            .presencePenalty(getOrDefault("presencePenalty", Double.class, Double.valueOf(AppPluginUtil.getMessage("llm.default.presence_penalty", cn, bundle))))
            .repetitionPenalty(getOrDefault("repetitionPenalty", Double.class, Double.valueOf(AppPluginUtil.getMessage("llm.default.repetition_penalty", cn, bundle))))
            .minP(getOrDefault("minP", Double.class, Double.valueOf(AppPluginUtil.getMessage("llm.default.min_p", cn, bundle))))
            .topA(getOrDefault("topA", Double.class, Double.valueOf(AppPluginUtil.getMessage("llm.default.top_a", cn, bundle))))
            .maxTokens(getOrDefault("maxTokens", Integer.class, Integer.valueOf(AppPluginUtil.getMessage("llm.default.max_tokens", cn, bundle))));
        return builder.build();
    }

    /**
     * Parses the OpenRouter response, including content and tool calls.
     */
    @Override
    protected void parseResponse(Response result, CloseableHttpResponse response) throws IOException {
        // The raw body is read as UTF-8 and stored before any checks, so the full text is on the
        // Response even when parsing later fails.
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        result.setFullJsonResponse(jsonResponse);

        // An empty body ends parsing with no message, content or tool calls set.
        if (jsonResponse == null || jsonResponse.isEmpty()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonResponse);

            // The response may carry an error object
            if (json.has("error")) {
                // An error object in the body becomes an AgentException. For example, type
                // "invalid_request" with message "bad model" gives "API Error [invalid_request]:
                // bad model".
                JSONObject error = json.getJSONObject("error");
                String msg = error.optString("message", "Unknown error");
                String type = error.optString("type", "error");
                LogUtil.error(this.getClass().getName(), null, "OpenRouter API Error: " + msg);
                throw new AgentException("API Error [" + type + "]: " + msg);
            }

            // Only the first choice is read; any further choices are ignored.
            if (json.has("choices") && json.getJSONArray("choices").length() > 0) {
                JSONObject message = json.getJSONArray("choices").getJSONObject(0).optJSONObject("message");
                if (message != null) {
                    result.setMessage(message);
                    // A missing or JSON-null content gives null here, which happens on tool-call
                    // turns. In that case no content is set, and the message is still stored with
                    // its tool calls.
                    String content = message.optString("content", null);
                    if (content != null && !content.isEmpty()) {
                        result.setContent(content);
                    }

                    // Handle tool/function calls
                    if (message.has("tool_calls")) {
                        // Each tool call becomes a ToolExecution carrying its function name, its
                        // id, and its "arguments" string parsed as JSON.
                        JSONArray toolCalls = message.getJSONArray("tool_calls");
                        for (int i = 0; i < toolCalls.length(); i++) {
                            JSONObject tc = toolCalls.getJSONObject(i);
                            // Entries without a function object are skipped rather than failing
                            // the whole response.
                            JSONObject fn = tc.optJSONObject("function");
                            if (fn != null) {
                                String name = fn.optString("name");
                                // Missing arguments default to "{}". Malformed argument text
                                // throws a JSONException, which is caught below and wrapped as a
                                // parsing AgentException.
                                JSONObject args = new JSONObject(fn.optString("arguments", "{}"));
                                ToolExecution te = new ToolExecution(name, args);
                                te.setId(tc.optString("id"));
                                result.addToolExecution(te);
                            }
                        }
                    }
                }
            }
        } catch (AgentException e) {
            // AgentException is caught first so the API error above passes through unchanged
            // instead of being rewrapped by the generic handler.
            throw e; // Re-throw API errors
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Error parsing OpenRouter response: " + jsonResponse);
            // Any other failure is logged with the full raw body and rethrown as an AgentException
            // that keeps only the cause's message.
            throw new AgentException("Error parsing response: " + e.getMessage());
        }
    }

    @Override
    public Response getResponse(LLMConfig config, Messages messages, Functions functions) throws AgentException {
        // Config preparation must happen before the URL and config are handed to the base call.
        presetConfig(config, functions);
        return callService(getUrl(), config, messages, functions);
    }

    @Override
    public Response getStreamingResponse(LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        presetConfig(config, functions);
        // Asks the streaming API to report token usage in the stream, and is set after
        // presetConfig on the same config object.
        config.put("stream_options", (new JSONObject()).put("include_usage", true));
        return callStreamingService(getUrl(), config, messages, functions, tokenCallback);
    }

    @Override
    public Type getLLMType() {
        return Type.DEFAULT;
    }
}
