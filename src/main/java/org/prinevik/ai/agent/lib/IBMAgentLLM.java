/*
 * Connects the agent framework to an IBM watsonx chat endpoint, authenticating each request with
 * an IAM bearer token. prepareRequestHeader gets that token through getIamToken, which reuses a
 * cached value held in two volatile fields shared by all threads and calls refreshIamToken only
 * when the value is absent or close to expiry. getResponse and getStreamingResponse both run
 * presetConfig to fold plugin properties and per-task overrides into the request config before
 * handing off to the inherited call methods. parseResponse turns the returned JSON into content,
 * the raw message and tool executions, or raises an AgentException.
 */
package org.prinevik.ai.agent.lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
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
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class IBMAgentLLM extends AgentLLMAbstract {

    private static final String IBM_IAM_URL = "https://iam.cloud.ibm.com/identity/token";
    /**
     * Safety margin subtracted from the token's expiry, so a token is replaced a minute before the
     * expiry time reported for it.
     */
    private static final long TOKEN_EXPIRY_BUFFER_SECONDS = 60;

    /**
     * Shared between threads; written only inside the synchronized refresh and read without
     * locking on the fast path, which is why both fields are volatile.
     */
    private volatile String cachedIamToken;
    /**
     * Absolute expiry in Unix seconds, taken from the IAM response rather than computed as a
     * duration.
     */
    private volatile long cachedTokenExpiryEpochSeconds;

    @Override
    public String getName() {
        return "IBMAgentLLM";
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
        return "<i class=\"fab fa-connectdevelop\"></i>";
    }

    /**
     * Passes the configured apiUrl and a default read from the plugin message bundle to
     * URLUtility, which decides which one is used.
     */
    protected String getUrl() {
        String configuredUrl = getPropertyString("apiUrl");
        String genericAIDefaultUrl = AppPluginUtil.getMessage("ibm.apiUrl.defaultValue", getClassName(), "agent/messages/agentPlugins");
        return URLUtility.validateApiUrl(configuredUrl, genericAIDefaultUrl);
    }

    @Override
    protected void prepareRequestHeader(HttpRequestBase request) {
        String apiKey = CentralConfigUtil.getApiKey(this);
        // A token is looked up on every request, but getIamToken normally answers from the cache
        // without any network call.
        String iamToken = getIamToken(apiKey);

        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");
        // If the token could not be obtained, the request goes out with no Authorization header
        // rather than failing here.
        if (iamToken != null && !iamToken.isEmpty()) {
            request.setHeader("Authorization", "Bearer " + iamToken);
        }
    }

    private String getIamToken(String apiKey) {
        long now = System.currentTimeMillis() / 1000;
        // Fast path without locking. For example, with expiry 1000 and the 60-second buffer, the
        // cached token is returned while now is 939 or less; at 940 a refresh is triggered.
        if (cachedIamToken != null && (cachedTokenExpiryEpochSeconds - TOKEN_EXPIRY_BUFFER_SECONDS) > now) {
            return cachedIamToken;
        }

        return refreshIamToken(apiKey);
    }

    /**
     * Repeats the expiry check under the lock so that threads which queued up behind a refresh
     * reuse the new token instead of each issuing another token request.
     */
    private synchronized String refreshIamToken(String apiKey) {
        long now = System.currentTimeMillis() / 1000;
        if (cachedIamToken != null && (cachedTokenExpiryEpochSeconds - TOKEN_EXPIRY_BUFFER_SECONDS) > now) {
            return cachedIamToken;
        }

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", "urn:ibm:params:oauth:grant-type:apikey"));
        params.add(new BasicNameValuePair("apikey", apiKey));

        // A fresh client is created and closed for every token request, separate from the client
        // used for the model calls.
        HttpPost tokenRequest = new HttpPost(IBM_IAM_URL);
        tokenRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        tokenRequest.setHeader("Accept", "application/json");
        tokenRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(tokenRequest)) {

            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject json = new JSONObject(body);
            if (json.has("access_token")) {
                cachedIamToken = json.getString("access_token");
                // If the response has no expiration field, the token is treated as valid for 300
                // seconds from when this refresh began.
                cachedTokenExpiryEpochSeconds = json.optLong("expiration", now + 300);
                return cachedIamToken;
            }

            // Reached when the IAM service answers without access_token. The old cached value,
            // which may be stale or null, is returned below.
            LogUtil.error(getClass().getName(), null, "Failed to fetch IBM IAM token: " + body);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error while requesting IBM IAM token");
        }
        // On any failure this returns whatever was cached before, so callers get either an expired
        // token or null, never an exception.
        return cachedIamToken;
    }

    /**
     * Task-level keys prefixed with _task_ are written after the plugin-level values, so they win
     * whenever they are present.
     */
    protected void presetConfig(LLMConfig config, Functions functions) {
        String taskModel = config.optString("_task_model", "");
        // An empty or absent _task_model falls back to the plugin's model property.
        config.put("model_id", taskModel.isEmpty() ? getPropertyString("model") : taskModel);
        config.put("project_id", getPropertyString("projectId"));

        putOptional(config, "maxTokens", "max_completion_tokens", Integer.class);
        if (config.has("_task_maxTokens")) {
            config.put("max_completion_tokens", config.getInt("_task_maxTokens"));
        }

        putOptional(config, "temperature", "temperature", Double.class);
        if (config.has("_task_temperature")) {
            config.put("temperature", config.getDouble("_task_temperature"));
        }

        putOptional(config, "topP", "top_p", Double.class);
        if (config.has("_task_topP")) {
            config.put("top_p", config.getDouble("_task_topP"));
        }

        // parallel_tool_calls is sent only when tools are supplied; otherwise any earlier value is
        // removed from the shared config.
        if (functions != null && !functions.isEmpty()) {
            config.put("parallel_tool_calls", config.isParallelToolCalls());
        } else {
            config.remove("parallel_tool_calls");
        }
    }

    @Override
    public Response getResponse(LLMConfig config, Messages messages, Functions functions) throws AgentException {
        presetConfig(config, functions);
        return callService(getUrl(), config, messages, functions);
    }

    @Override
    public Response getStreamingResponse(LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        presetConfig(config, functions);
        // Asks the streaming endpoint to also report token usage, and is added only on the
        // streaming path.
        config.put("stream_options", new JSONObject().put("include_usage", true));
        return callStreamingService(getUrl(), config, messages, functions, tokenCallback);
    }

    @Override
    protected void parseResponse(Response result, CloseableHttpResponse response) throws IOException {
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        result.setFullJsonResponse(jsonResponse);

        // A missing status line is treated as 200, so only the body decides whether the call
        // failed.
        int statusCode = (response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : 200;

        if (jsonResponse != null && !jsonResponse.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonResponse);

                // Error checks run before the status check, so a JSON error body produces its own
                // message instead of the generic HTTP text.
                if (json.has("error")) {
                    JSONObject error = json.getJSONObject("error");
                    String msg = error.optString("message", "Unknown error");
                    String type = error.optString("type", "error");
                    LogUtil.error(getClass().getName(), null, "IBM API Error: " + msg);
                    throw new AgentException("API Error [" + type + "]: " + msg);
                }

                JSONArray errors = json.optJSONArray("errors");
                if (errors != null && errors.length() > 0) {
                    JSONObject error = errors.optJSONObject(0);
                    // Handles an errors array whose first entry is a plain string rather than an
                    // object, using that string as the message and error as the code.
                    String msg = error != null ? error.optString("message", "Unknown error") : errors.optString(0);
                    String code = error != null ? error.optString("code", "error") : "error";
                    // A status_code field in the body overrides the HTTP status in the message.
                    int status = json.optInt("status_code", statusCode);
                    LogUtil.error(getClass().getName(), null, "IBM API Error: " + msg);
                    throw new AgentException("API Error [" + code + "] (HTTP " + status + "): " + msg);
                }

                // Catches error responses whose JSON has neither an error nor an errors field.
                if (statusCode >= 400) {
                    throw new AgentException("IBM watsonx API Error: HTTP " + statusCode + " - " + jsonResponse);
                }

                // Only the first choice is read, and any further choices are ignored.
                if (json.has("choices") && json.getJSONArray("choices").length() > 0) {
                    JSONObject message = json.getJSONArray("choices").getJSONObject(0).optJSONObject("message");
                    if (message != null) {
                        result.setMessage(message);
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
                                    // Arguments arrive as a JSON string. A missing value becomes
                                    // an empty object, while malformed JSON lands in the generic
                                    // catch below as a parsing error.
                                    JSONObject args = new JSONObject(fn.optString("arguments", "{}"));
                                    ToolExecution te = new ToolExecution(name, args);
                                    te.setId(tc.optString("id"));
                                    result.addToolExecution(te);
                                }
                            }
                        }
                    }
                }

                // A successful HTTP response still counts as a failure when it yields neither text
                // nor tool calls.
                if ((result.getContent() == null || result.getContent().isEmpty()) && result.getToolExecutions().isEmpty()) {
                    throw new AgentException("IBM watsonx returned no content and no tool calls: " + jsonResponse);
                }
            } catch (AgentException e) {
                throw e;
            } catch (Exception e) {
                LogUtil.error(getClass().getName(), e, "Error parsing IBM response: " + jsonResponse);
                throw new AgentException("Error parsing response: " + e.getMessage());
            }
        } else if (statusCode >= 400) {
            throw new AgentException("IBM watsonx API Error: HTTP " + statusCode);
        }
    }

    @Override
    public AgentLLM.Type getLLMType() {
        return AgentLLM.Type.IBM;
    }
}
