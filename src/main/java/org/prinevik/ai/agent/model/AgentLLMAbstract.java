package org.prinevik.ai.agent.model;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.config.llm.LLMModelCapability;
import org.prinevik.ai.config.llm.LLMModelCapabilityRegistry;
import org.prinevik.ai.config.llm.LLMParameter;
import org.prinevik.ai.config.model.LLMCalls;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base implementation of AgentLLM.
 */
public abstract class AgentLLMAbstract extends ExtDefaultPlugin implements AgentLLM {

    /**
     * A null field means persistLLMCall falls back to this plugin's own name, class, version, run
     * id or current user.
     */
    private String metaUserId;
    private String metaSessionId;
    private String metaPluginName;
    private String metaPluginClassName;
    private String metaPluginVersion;

    // When true, record metadata only — never store full prompt or response payloads.
    private boolean logSafeMode = false;

    /**
     * Enable or disable log-safe mode. When enabled, persistLLMCall stores
     * token counts and metadata but omits the prompt and response payloads.
     */
    @Override
    public void setLogSafeMode(boolean logSafeMode) {
        this.logSafeMode = logSafeMode;
    }

    @Override
    public void setExecutionMetadata(String userId, String sessionId, String pluginName, String pluginClassName, String pluginVersion) {
        this.metaUserId = userId;
        this.metaSessionId = sessionId;
        this.metaPluginName = pluginName;
        this.metaPluginClassName = pluginClassName;
        this.metaPluginVersion = pluginVersion;
    }
    
    @Override
    public String getBuilderJavaScriptTemplate() {
        return "";
    }

    /**
     * Process file messages
     * @param messages
     */
    protected void processingFileMessages(Messages messages) {
        // An explicit iterator is used so a message whose file fails to load can be removed while
        // iterating.
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            Message message = (Message)it.next();
            if (message.getFileInputSteam() != null) {
                try (InputStream is = message.getFileInputSteam()) {
                    String type = message.getString("type");
                    // Any type other than IMAGE, including a missing one, is treated as text.
                    if (Message.FileType.IMAGE.toString().equals(type)) {
                        processingImageFileMessage(message, is);
                    } else {                    
                        processingTextFileMessage(message, is);
                    }
                    
                    // remove other parameter after converted to OpenAI format
                    message.remove("type");
                    message.remove("fileContentType");
                    message.setFileInputStream(null);
                } catch (Exception e) {
                    LogUtil.error(AgentLLMAbstract.class.getName(), e, "");
                    // A message whose file cannot be read or converted is dropped from the
                    // conversation, not sent without its file.
                    it.remove();
                }
            }
        }
    }

    /**
     * Process image file message
     * @param message
     * @param is
     * @throws IOException 
     */
    @Override
    public void processingImageFileMessage(Message message, InputStream is) throws IOException {
        // Replaces the string content with a two-part array: the original text, then the image as
        // a data URL. The role is set to "user".
        JSONArray content = new JSONArray();
        JSONObject text = new JSONObject();
        text.put("type", "text");
        text.put("text", message.getString("content"));
        content.put(text);
        
        JSONObject url = new JSONObject();
        url.put("type", "image_url");
        
        JSONObject image = new JSONObject();
        image.put("url", convertImageToBase64(is, message.getString("fileContentType")));
        url.put("image_url", image);
        content.put(url);
        
        message.put("content", content);
        message.put("role", "user");
    }
    
    /**
     * Convert image to base 64
     * @param is
     * @param fileContentType
     * @return
     * @throws IOException 
     */
    protected String convertImageToBase64(InputStream is, String fileContentType) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            byte[] imageBytes = baos.toByteArray();
            // Produces "data:<content type>;base64,<bytes>". The whole file is held in memory. The
            // stream is closed by the caller's try block.
            return "data:" + fileContentType + ";base64," + Base64.getEncoder().encodeToString(imageBytes);
        }
    }
    
    /**
     * Processing text file message
     * @param message
     * @param is
     * @throws IOException 
     */
    protected void processingTextFileMessage(Message message, InputStream is) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }

            // File bytes are decoded as UTF-8. For example, content "Summarize" with the file
            // "a,b" becomes "Summarize\n\n```\na,b\n```".
            String fileContent = baos.toString("UTF-8");
            StringBuilder content = new StringBuilder();
            content.append(message.getString("content"));
            content.append("\n\n")
                    .append("```\n")
                    .append(fileContent)
                    .append("\n```");
            message.put("content", content.toString());
        }
    }
    
    /**
     * Converts {@link Messages} to appropriate format
     * @param messages
     * @return
     */
    protected JSONArray convertMessages(Messages messages) {
        // Identity by default. Subclasses override this for providers whose message format
        // differs.
        return messages;    // JSONArray by default
    }
    
    /**
     * Converts {@link Functions} to appropriate format
     * @param functions
     * @return 
     */
    protected JSONArray convertFunctions(Functions functions) {
        return functions;   // JSONArray by default
    }
    
    /**
     * Prepare payload for LLM service
     * @param config
     * @param messages
     * @param functions
     * @return
     */
    protected String preparePayload(LLMConfig config, Messages messages, Functions functions) {
        // Files must be folded into their messages before the messages are serialised at line 212.
        processingFileMessages(messages);
        // Works on a copy of the config parsed from its string form, so stripping keys and adding
        // messages leaves the config object unchanged.
        JSONObject payload = new JSONObject(config.toString());

        // strip internal task metadata — not valid LLM API parameters
        payload.keySet().removeIf(k -> k.startsWith("_task_"));

        // Messages already in the config (the structured-output instruction) stay ahead of the history.
        if (payload.has("messages")) {
            payload.getJSONArray("messages").putAll(convertMessages(messages));
        } else {
            payload.put("messages", convertMessages(messages));
        }
        
        if (!functions.isEmpty()) {
            if (payload.has("tools")) {
                // Tools already declared in the config are kept, and the functions are appended
                // after them.
                payload.getJSONArray("tools").putAll(convertFunctions(functions));
            } else {
                payload.put("tools", convertFunctions(functions));
            }
            
            // tool_choice defaults to "auto" only when functions are sent and the config has not
            // set it.
            if (!payload.has("tool_choice")) {
                payload.put("tool_choice", "auto");
            }
        }
        
        return payload.toString();
    }
    
    /**
     * Prepare request header
     * @param request
     */
    protected void prepareRequestHeader(HttpRequestBase request) {
        // Set headers
        request.setHeader("Content-Type", "application/json");
        // Uses the Bearer scheme with the apiKey property. Providers needing other headers
        // override this method.
        request.setHeader("Authorization", "Bearer " + getPropertyString("apiKey"));
    }
    
    /**
     * Extract response
     * @param result
     * @param response
     * @throws IOException 
     */
    protected void parseResponse(Response result, CloseableHttpResponse response) throws IOException {
        // Reading the entity consumes it. The raw body is stored before parsing so it is recorded
        // even when parsing throws.
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        result.setFullJsonResponse(jsonResponse);
        
        if (jsonResponse == null || jsonResponse.isEmpty()) {
            return;
        }
        
        JSONObject jsonResponseObj = new JSONObject(jsonResponse);
        if (jsonResponseObj.has("choices")) {
            // Only the first choice is used.
            JSONObject message = jsonResponseObj.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
            result.setMessage(message);
            // When tool calls are present, content is not read. Otherwise the message's "content"
            // string becomes the result content.
            if (message.has("tool_calls") && !message.isNull("tool_calls") && message.get("tool_calls") instanceof JSONArray && !message.getJSONArray("tool_calls").isEmpty()) {
                JSONArray toolCalls = message.getJSONArray("tool_calls");
                for (int i = 0; i < toolCalls.length(); i++) {
                    JSONObject call = toolCalls.getJSONObject(i);
                    // Tool-call entries without a "function" object are skipped.
                    if (call.has("function")) {
                        JSONObject function = call.getJSONObject("function");
                        String name = function.getString("name");
                        String argJson = function.getString("arguments");
                        // Arguments arrive as a JSON-encoded string and are parsed into an object
                        // here.
                        JSONObject arguments = new JSONObject(argJson);
                        ToolExecution te = new ToolExecution(name, arguments);
                        if (call.has("id")) {
                            te.setId(call.getString("id"));
                        }
                        result.addToolExecution(te);
                    }
                }
            } else {
                result.setContent(message.getString("content"));
            }
        } else if (jsonResponseObj.has("error")) {
            String errorMessage = jsonResponseObj.getJSONObject("error").getString("message");
            throw new AgentException(errorMessage);
        }
    }
    
    /**
     * Calling LLM service with retry logic.
     *
     * Retries on transient failures (connection errors, 429 rate-limit, 5xx
     * server errors) using exponential back-off with random jitter.
     * Persists one LLMCalls record for the attempt whose response is parsed.
     *
     * Retry settings (max attempts, initial delay, max delay) are read from the
     * LLMConfig.
     */
    protected Response callService(String url, LLMConfig config, Messages messages, Functions functions) throws AgentException {
        // Seconds are converted to milliseconds. HttpClient treats 0 as no timeout.
        int socketTimeoutMs    = config.getLlmSocketTimeoutSeconds() * 1000;
        int connectTimeoutMs   = config.getLlmConnectTimeoutSeconds() * 1000;
        // At least one attempt is always made, and negative delays are treated as 0.
        int retryMaxAttempts   = Math.max(1, config.getLlmRetryMaxAttempts());
        int retryInitialDelayMs = Math.max(0, config.getLlmRetryInitialDelayMs());
        int retryMaxDelayMs    = Math.max(0, config.getLlmRetryMaxDelayMs());

        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(socketTimeoutMs)
                .setConnectTimeout(connectTimeoutMs)
                .setConnectionRequestTimeout(connectTimeoutMs)
                .build();

        // The payload is built once, before the loop, because preparePayload consumes file streams
        // and rewrites or drops messages; building it again on a retry would find the streams
        // already gone.
        String payload = preparePayload(config, messages, functions);
        AgentException lastException = null;
        Random jitterRng = new Random();

        for (int attempt = 1; attempt <= retryMaxAttempts; attempt++) {
            CloseableHttpClient client = null;
            HttpRequestBase request = null;
            // A fresh Response per attempt keeps a retried call free of state left by a failed
            // one.
            Response result = new Response();
            result.setRequestPayload(payload);

            try {
                // A new client is built for each attempt and closed in the finally block.
                client = HttpClients.custom()
                        .setDefaultRequestConfig(requestConfig)
                        .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                        .build();

                URL urlObj = new URL(url);
                request = new HttpPost(urlObj.toURI());
                prepareRequestHeader(request);

                StringEntity requestEntity = new StringEntity(payload, "UTF-8");
                ((HttpEntityEnclosingRequestBase) request).setEntity(requestEntity);

                try (CloseableHttpResponse httpResponse = client.execute(request)) {
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // Only 429 and 5xx statuses are retried. Any other status goes straight to
                    // parseResponse, which throws on an "error" body, and that AgentException is
                    // not retried.
                    boolean retryable = statusCode == 429 || statusCode >= 500;

                    // On the last attempt a retryable status is not retried but parsed like any
                    // other response, so its error body becomes the thrown message.
                    if (retryable && attempt < retryMaxAttempts) {
                        // Exponential back-off capped at retryMaxDelayMs. With an initial delay of
                        // 500 and a max of 4000, attempts 1, 2, 3 and 4 wait 500, 1000, 2000 and
                        // 4000 ms, and later attempts stay at 4000. The long cast and 1L keep the
                        // product out of int range.
                        long delay = Math.min((long) retryInitialDelayMs * (1L << (attempt - 1)), retryMaxDelayMs);
                        // Adds 0 to 999 ms of random jitter, so the total wait can go up to 999 ms
                        // beyond retryMaxDelayMs.
                        delay += jitterRng.nextInt(1_000);
                        LogUtil.warn(AgentLLMAbstract.class.getName(),
                                "LLM API returned HTTP " + statusCode + " on attempt " + attempt + "/" + retryMaxAttempts + ". Retrying in " + delay + " ms.");
                        lastException = new AgentException("HTTP " + statusCode + " from LLM API");
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw new AgentException("Retry interrupted");
                        }
                        // Skips parsing and persisting for this attempt. The finally block still
                        // releases the connection and closes this attempt's client first.
                        continue;
                    }

                    parseResponse(result, httpResponse);
                    persistLLMCall(result, config);
                    return result;
                }

            } catch (AgentException ae) {
                // An AgentException is rethrown at once, without further attempts. This covers an
                // error body and an interrupted back-off. The attempt's Response is attached so
                // the caller can see the request payload and raw body.
                if (ae.getResponse() == null) ae.setResponse(result);
                throw ae;
            } catch (Exception e) {
                // Every other exception is retried with the same back-off, including I/O failures
                // and JSON errors while parsing the body.
                lastException = new AgentException(e.getLocalizedMessage());
                if (attempt < retryMaxAttempts) {
                    long delay = Math.min((long) retryInitialDelayMs * (1L << (attempt - 1)), retryMaxDelayMs);
                    delay += jitterRng.nextInt(1_000);
                    LogUtil.warn(AgentLLMAbstract.class.getName(),
                            "LLM call failed on attempt " + attempt + "/" + retryMaxAttempts + " (" + e.getLocalizedMessage() + "). Retrying in " + delay + " ms.");
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new AgentException("Retry interrupted");
                    }
                } else {
                    LogUtil.error(AgentLLMAbstract.class.getName(), e, "LLM call failed after " + retryMaxAttempts + " attempt(s).");
                }
            } finally {
                try {
                    if (request != null) request.releaseConnection();
                    if (client != null) client.close();
                } catch (IOException e) {
                    LogUtil.error(AgentLLMAbstract.class.getName(), e, "");
                }
            }
        }

        // The loop only runs out after the final attempt failed with a non-AgentException, so this
        // normally rethrows that attempt's message.
        throw lastException != null ? lastException : new AgentException("LLM call failed after " + retryMaxAttempts + " attempt(s).");
    }

    /**
     * Calling LLM service in streaming mode (Server-Sent Events / chunked JSON).
     *
     * Sends the payload with {@code "stream": true}, iterates SSE chunks from
     * the response stream, and invokes {@code tokenCallback} for each text token.
     *
     * Tool-call fragments are accumulated across chunks and assembled into
     * {@link ToolExecution} objects in the returned {@link Response}, just as the
     * non-streaming path produces them from a complete JSON message.
     *
     * On any error (network, HTTP status 400 or above) the method throws
     * {@link AgentException}.
     *
     * @param url           LLM API endpoint
     * @param config        LLM configuration (temperature, model, etc.)
     * @param messages      Conversation messages array
     * @param functions     Tool functions available to the model (may be empty)
     * @param tokenCallback Invoked with each individual text token as it arrives
     * @return Assembled Response (same contract as callService)
     * @throws AgentException on any failure
     */
    protected Response callStreamingService(String url, LLMConfig config, Messages messages,
                                            Functions functions, Consumer<String> tokenCallback) throws AgentException {
        // Socket timeout is 0 (infinite) for streaming so the connection stays
        // open for the full generation. The connect timeout still applies.
        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(0)
                .setConnectTimeout(config.getLlmConnectTimeoutSeconds() * 1000)
                .setConnectionRequestTimeout(config.getLlmConnectTimeoutSeconds() * 1000)
                .build();

        // Reuses the non-streaming payload and adds only "stream": true, so the recorded request
        // payload includes that flag.
        String basePayload = preparePayload(config, messages, functions);
        JSONObject streamPayload = new JSONObject(basePayload);
        streamPayload.put("stream", true);
        String payloadString = streamPayload.toString();

        CloseableHttpClient client = null;
        HttpRequestBase request = null;
        Response result = new Response();
        result.setRequestPayload(payloadString);

        try {
            client = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                    .build();

            request = new HttpPost(new URL(url).toURI());
            prepareRequestHeader(request);
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(payloadString, "UTF-8"));

            try (CloseableHttpResponse response = client.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status of 400 or above is not retried. The whole error body is read into the
                // exception message and the Response.
                if (statusCode >= 400) {
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    result.setFullJsonResponse(body);
                    throw new AgentException("HTTP " + statusCode + " from LLM streaming API: " + body, result);
                }
                parseStreamingResponse(result, response, tokenCallback);
            }

            // A call is recorded only after the whole stream has been read. Failed streaming calls
            // are not persisted.
            persistLLMCall(result, config);
            return result;

        } catch (AgentException ae) {
            if (ae.getResponse() == null) ae.setResponse(result);
            throw ae;
        } catch (Exception e) {
            throw new AgentException("LLM streaming call failed: " + e.getLocalizedMessage(), result);
        } finally {
            // Close failures are ignored so they cannot replace the result or the exception being
            // thrown.
            try { if (request != null) request.releaseConnection(); } catch (Exception ignored) {}
            try { if (client != null) client.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Parse a Server-Sent Events (SSE) response stream opened by {@link #callStreamingService}.
     *
     * Each SSE line starting with {@code data: } carries a JSON delta chunk.
     * The stream is terminated by the line {@code data: [DONE]}.
     *
     * Text tokens are forwarded to {@code tokenCallback} as they arrive.
     * Tool-call fragments (which arrive incrementally across multiple chunks)
     * are accumulated in a per-index buffer and assembled into {@link ToolExecution}
     * objects once the stream ends, matching the structure produced by
     * {@link #parseResponse} for non-streaming calls.
     *
     * Finally, a synthetic "message" JSONObject is built from the assembled content
     * and tool calls so callers inspecting {@code response.getMessage()} see the
     * same shape as for non-streaming calls.
     *
     * @param result        Mutable Response to populate
     * @param response      Open HTTP response (status below 400 confirmed by caller)
     * @param tokenCallback Called for each text delta token
     */
    protected void parseStreamingResponse(Response result,
                                          CloseableHttpResponse response,
                                          Consumer<String> tokenCallback) throws IOException {
        // Per-index accumulator: index → {id?, type?, name?, _argBuf}
        Map<Integer, JSONObject> toolCallAccumulator = new LinkedHashMap<>();
        StringBuilder contentBuilder = new StringBuilder();
        JSONObject capturedUsage = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only "data: " lines carry chunks. Event names, comments and blank keep-alive
                // lines are skipped.
                if (!line.startsWith("data: ")) continue;
                String data = line.substring(6).trim();
                // The [DONE] marker ends reading even if the server keeps the connection open.
                if ("[DONE]".equals(data)) break;
                if (data.isEmpty()) continue;

                try {
                    JSONObject chunk = new JSONObject(data);

                    // Capture the usage block if present
                    if (chunk.has("usage") && !chunk.isNull("usage")) {
                        // Usage is captured before the choices check because it may come in a
                        // chunk whose choices array is empty. If several chunks carry usage, the
                        // last one wins.
                        capturedUsage = chunk.getJSONObject("usage");
                    }

                    if (!chunk.has("choices") || chunk.getJSONArray("choices").isEmpty()) continue;
                    JSONObject delta = chunk.getJSONArray("choices").getJSONObject(0)
                            .optJSONObject("delta");
                    if (delta == null) continue;

                    // Forward text tokens as they arrive
                    if (delta.has("content") && !delta.isNull("content")) {
                        String token = delta.getString("content");
                        if (!token.isEmpty()) {
                            contentBuilder.append(token);
                            if (tokenCallback != null) tokenCallback.accept(token);
                        }
                    }

                    // Accumulate tool-call fragments (arguments stream as partial JSON)
                    if (delta.has("tool_calls")) {
                        JSONArray toolCallDeltas = delta.getJSONArray("tool_calls");
                        for (int i = 0; i < toolCallDeltas.length(); i++) {
                            JSONObject tc = toolCallDeltas.getJSONObject(i);
                            // Fragments are keyed by the provider's "index". When no index is
                            // given, the position inside this chunk is used instead.
                            int tcIndex = tc.optInt("index", i);
                            JSONObject acc = toolCallAccumulator.computeIfAbsent(tcIndex, k -> new JSONObject());
                            if (tc.has("id")) acc.put("id", tc.getString("id"));
                            if (tc.has("type")) acc.put("type", tc.getString("type"));
                            if (tc.has("function")) {
                                JSONObject fn = tc.getJSONObject("function");
                                if (fn.has("name")) acc.put("name", fn.getString("name"));
                                // Arguments arrive as partial JSON strings — concatenate
                                String fragment = fn.optString("arguments", "");
                                // Argument fragments are joined in arrival order. For example
                                // "{\"ci" followed by "ty\":\"X\"}" gives the full JSON text
                                // {"city":"X"}, which is parsed only once the stream ends.
                                acc.put("_argBuf", acc.optString("_argBuf", "") + fragment);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Ignore malformed SSE chunks
                }
            }
        }

        // Assemble accumulated text content
        if (contentBuilder.length() > 0) {
            // Content stays null when no text token arrived, for example on a pure tool-call
            // reply. Line 564 relies on this.
            result.setContent(contentBuilder.toString());
        }

        // Assemble tool-call fragments into ToolExecution objects
        for (JSONObject acc : toolCallAccumulator.values()) {
            try {
                String name = acc.optString("name");
                // The "{}" default applies only when no function part ever arrived for this index.
                // A present but empty buffer is parsed as is.
                String argJson = acc.optString("_argBuf", "{}");
                ToolExecution te = new ToolExecution(name, new JSONObject(argJson));
                if (acc.has("id")) te.setId(acc.getString("id"));
                result.addToolExecution(te);
            } catch (Exception e) {
                LogUtil.warn(AgentLLMAbstract.class.getName(), "Failed to assemble streamed tool call: " + e.getMessage());
            }
        }

        // Build a synthetic non-streaming message JSONObject so callers that
        // inspect response.getMessage() work unchanged.
        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        if (result.getContent() != null) {
            message.put("content", result.getContent());
        }
        if (!result.getToolExecutions().isEmpty()) {
            JSONArray toolCallsArr = new JSONArray();
            for (ToolExecution te : result.getToolExecutions()) {
                JSONObject tc = new JSONObject();
                // A tool call with no streamed id is written with an empty id.
                tc.put("id", te.getId() != null ? te.getId() : "");
                tc.put("type", "function");
                JSONObject fn = new JSONObject();
                fn.put("name", te.getName());
                fn.put("arguments", te.getArguments() != null ? te.getArguments().toString() : "{}");
                tc.put("function", fn);
                toolCallsArr.put(tc);
            }
            message.put("tool_calls", toolCallsArr);
        }
        result.setMessage(message);

        // Build a fullJsonResponse so persistLLMCall can read usage tokens.
        // Only populated when the provider sent a usage block.
        if (capturedUsage != null) {
            // For streamed calls the stored raw response holds only the usage block, not the
            // streamed text. Without a usage block it stays null, and the recorded token counts
            // are 0.
            result.setFullJsonResponse(new JSONObject()
                    .put("usage", capturedUsage).toString());
        }
    }

    /**
     * Inject a standard structured-output instruction into {@code config} as a
     * user message if no messages have already been supplied in the config.
     *
     * The instruction asks the model to reply with JSON only, matching
     * {@code jsonSchema} when one is given.
     */
    @Override
    public void injectStructuredOutput(LLMConfig config,
            String mode, String jsonSchema) {
        // This is a no-op when the config already carries messages.
        if (config.has("messages")) {
            return;
        }
        String instruction;
        if (jsonSchema != null && !jsonSchema.trim().isEmpty()) {
            instruction = "You must respond with a valid JSON object that matches the following schema exactly."
                    + " No prose, no markdown fences, no additional text.\nSchema:\n" + jsonSchema;
        } else {
            instruction = "You must respond with a valid JSON object only."
                    + " No prose, no markdown fences, no additional text.";
        }
        JSONArray messages = new JSONArray();
        JSONObject msg = new JSONObject();
        msg.put("role", "user");
        msg.put("content", instruction);
        messages.put(msg);
        config.put("messages", messages);
    }

    /**
     * Extract prompt_tokens and completion_tokens from the top-level {@code usage}
     * object of a raw JSON response body.
     * Returns {0, 0} if the field is absent or the response is not valid JSON.
     */
    protected int[] extractTokenUsage(String fullJsonResponse) {
        try {
            JSONObject json = new JSONObject(fullJsonResponse);
            // A null or non-JSON body, or one without "usage", yields {0, 0}. A missing count
            // inside usage is 0.
            if (json.has("usage")) {
                JSONObject usage = json.getJSONObject("usage");
                return new int[]{
                    usage.optInt("prompt_tokens", 0),
                    usage.optInt("completion_tokens", 0)
                };
            }
        } catch (Exception ignored) {}
        return new int[]{0, 0};
    }

    /**
     * Persist an LLMCalls record after a model has been called.
     * Reads token usage from the raw JSON response body.
     * Skipped with a warning when no DAO is registered.
     */
    protected void persistLLMCall(Response response, LLMConfig config) {
        LLMCallsDao dao = AgentLLMRegistry.getLLMCallsDao();
        if (dao == null) {
            LogUtil.warn(this.getClass().getName(), "AgentLLMRegistry: no DAO wired, skipping token tracking");
            return;
        }
        try {
            LLMCalls record = new LLMCalls();
            record.setModelClass(this.getLLMTypeName());
            record.setLlmModel(config.optString("model", ""));
            // A missing temperature is stored as 0.0, the same as an explicit 0.
            record.setTemperature((float) config.optDouble("temperature", 0.0));
            // max_tokens takes precedence over maxTokens. When both are absent, 0 is stored.
            record.setMaxAllowedLength(config.optInt("max_tokens", config.optInt("maxTokens", 0)));
            // logSafeMode: omit prompt/response from the record
            // (only metadata and token counts are stored)
            record.setPrompt(logSafeMode ? null : response.getRequestPayload());
            record.setResponse(logSafeMode ? null : response.getFullJsonResponse());
            record.setCreatedAt(new Date());

            // Plugin identification — prefer execution metadata when set
            record.setPluginName(metaPluginName != null ? metaPluginName : this.getName());
            record.setPluginClassName(metaPluginClassName != null ? metaPluginClassName : this.getClassName());
            record.setPluginVersion(metaPluginVersion != null ? metaPluginVersion : this.getVersion());
            // Falls back to the config's run id when no session id was supplied.
            record.setSessionId(metaSessionId != null ? metaSessionId : config.getRunId());

            // userId — prefer explicit metadata, fall back to the current user
            if (metaUserId != null) {
                record.setUserId(metaUserId);
            } else {
                // If the current user cannot be resolved, the record is saved without a user id.
                try {
                    WorkflowUserManager wum =
                            (WorkflowUserManager)
                            AppUtil.getApplicationContext()
                                    .getBean("workflowUserManager");
                    record.setUserId(wum.getCurrentUsername());
                } catch (Exception ignored) {}
            }

            int[] tokens = extractTokenUsage(response.getFullJsonResponse());
            record.setPromptTokens(tokens[0]);
            record.setCompletionTokens(tokens[1]);

            dao.save(record);
        } catch (Exception e) {
            LogUtil.warn(this.getClass().getName(), "Failed to persist LLM call record: " + e.getMessage());
        }
    }

    // ===== Safe-default generic getter =====

    /**
     * Retrieves the property value for the given key, returning {@code defaultValue}
     * when the key is absent or the value cannot be converted to the requested type.
     * <p>Conversion occurrences:</p>
     * <ul>
     *   <li>Value is already of the requested type → returned directly</li>
     *   <li>Value is a {@link String} → converted via {@link org.apache.commons.beanutils.ConvertUtils}</li>
     *   <li>Any other mismatch → {@code defaultValue} returned silently</li>
     * </ul>
     *
     * @param key          Prinevik plugin property key
     * @param clazz        expected return type
     * @param defaultValue value to return on absence or conversion failure
     */
    protected <T> T getOrDefault(String key, Class<T> clazz, T defaultValue) {
        Object value = getProperty(key);

        // A null property is never an instance, so it falls through to the default.
        if (clazz.isInstance(value)) {
            return (T) value;
        }

        if (value instanceof String) {
            try {
                Object converted = ConvertUtils.convert(value, clazz);
                // A conversion that yields another type, or fails, returns defaultValue instead of
                // throwing.
                if (!clazz.isInstance(converted)) return defaultValue;
                return (T) converted;
            } catch (Exception e) {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    // ===== Optional-param helper (absent when not set in admin config) =====

    /**
     * Reads a string-configured LLM parameter; writes it to {@code target} under
     * {@code jsonKey} only when the value is non-blank and parses successfully.
     * Absent or unparseable values are silently omitted (provider uses its default).
     * Values arrive as {@link String} from Prinevik form bindings and are converted
     * via {@link org.apache.commons.beanutils.ConvertUtils}.
     *
     * @param target       JSONObject to write the parameter into
     * @param propertyName Prinevik plugin property key
     * @param jsonKey      JSON key for the API payload
     * @param type         expected Java type (Integer.class, Double.class, etc.)
     */
    protected <T> void putOptional(JSONObject target, String propertyName, String jsonKey, Class<T> type) {
        String value = getPropertyString(propertyName);
        if (value != null && !value.isEmpty()) {
            try {
                Object converted = ConvertUtils.convert(value, type);
                // Only a value converted to the requested type is written. Otherwise the key is
                // left absent.
                if (type.isInstance(converted)) {
                    target.put(jsonKey, converted);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Applies all declared LLM parameters for {@code providerName} onto {@code config}.
     * <p>
     * For each parameter declared in {@link org.prinevik.ai.config.llm.LLMModelCapabilityRegistry}:
     * <ul>
     *   <li>Unsupported parameters are removed from {@code config}.</li>
     *   <li>Supported parameters with a non-blank configured value are written to
     *       {@code config} under their JSON key. Values are coerced via the param's
     *       declared {@link org.prinevik.ai.config.llm.LLMParameter.ValueType}; non-numeric
     *       strings are dropped with a warning rather than sent to the API.</li>
     *   <li>Supported parameters with no configured value are omitted — the API uses
     *       its own default.</li>
     * </ul>
     *
     * @param config         JSON object to populate
     * @param providerName   LLM provider name for capability/registry lookup
     * @param modelName      model identifier
     * @param alreadyHandled parameter names to skip (handled by a dedicated call instead)
     */
    protected void applyDeclaredParameters(JSONObject config, String providerName, String modelName,
                                            Set<String> alreadyHandled) {
        LLMModelCapability.Capabilities caps = LLMModelCapability.resolve(providerName, modelName);
        for (LLMParameter param : LLMModelCapabilityRegistry.getParameters(providerName)) {
            // Parameters handled elsewhere are left untouched here, even when the model does not
            // support them.
            if (alreadyHandled != null && alreadyHandled.contains(param.getId())) {
                continue;
            }
            String jsonKey = param.getJsonKey();
            if (!caps.supports(param.getId())) {
                // Removes a value the config may already hold, so an unsupported parameter is
                // never sent.
                config.remove(jsonKey); // strip any value that the model cannot accept
                continue;
            }
            String value = getPropertyString(param.getId());
            if (value == null || value.isEmpty()) {
                continue; // absent → API default
            }
            try {
                switch (param.getValueType()) {
                    // Numeric values are trimmed before parsing.
                    case INTEGER -> config.put(jsonKey, Integer.parseInt(value.trim()));
                    case DECIMAL -> config.put(jsonKey, Double.parseDouble(value.trim()));
                    // This never throws. Any value other than "true", case-insensitively, becomes
                    // false.
                    case BOOLEAN -> config.put(jsonKey, Boolean.parseBoolean(value.trim()));
                    // Other value types are written as the raw, untrimmed string.
                    default -> config.put(jsonKey, value);
                }
            } catch (NumberFormatException e) {
                LogUtil.warn(this.getClass().getName(),
                        "Ignoring non-numeric value for LLM parameter '" + param.getId() + "': " + value);
            }
        }
    }

    /**
     * Overload without exclude set — applies all declared parameters.
     */
    protected void applyDeclaredParameters(JSONObject config, String providerName, String modelName) {
        applyDeclaredParameters(config, providerName, modelName, null);
    }

    /**
     * Resolves the capability registry key for this provider. Defaults to
     * {@link #getLLMTypeName()}. Subclasses may override when the type alone
     * does not identify the provider family.
     */
    protected String getCapabilityProviderName() {
        return getLLMTypeName();
    }

    /**
     * Resolves the provider type name, falling back to the default type
     * when no type is set.
     */
    public String getLLMTypeName() {
        Type type = getLLMType();
        // Uses the default type name when no type is set.
        return type != null ? type.toString() : Type.DEFAULT.toString();
    }

    // ── Provider compat ────────────────────
    // These default implementations use the OpenAI chat-completions field names
    // (tool_calls / tool_call_id).

    @Override
    public Set<String> extractToolCallIds(JSONObject assistantMsg) {
        Set<String> ids = new HashSet<>();
        JSONArray toolCalls = assistantMsg.optJSONArray("tool_calls");
        if (toolCalls != null) {
            for (int i = 0; i < toolCalls.length(); i++) {
                JSONObject tc = toolCalls.optJSONObject(i);
                if (tc != null) {
                    String id = tc.optString("id", "");
                    // Entries without an id are skipped, and duplicate ids collapse into one.
                    if (!id.isEmpty()) ids.add(id);
                }
            }
        }
        return ids;
    }

    @Override
    public String getToolResultId(JSONObject toolMsg) {
        String id = toolMsg.optString("tool_call_id", "");
        // Returns null rather than an empty string when tool_call_id is missing or empty.
        return id.isEmpty() ? null : id;
    }
}
