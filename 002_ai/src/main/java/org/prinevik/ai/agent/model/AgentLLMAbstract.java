package org.prinevik.ai.agent.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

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
import org.prinevik.ai.config.model.LLMCalls;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base class for AgentLLM instances.
 * Provides standard Prinevik integration via {@link ExtDefaultPlugin}.
 */
public abstract class AgentLLMAbstract extends ExtDefaultPlugin implements AgentLLM {

    /**
     * These fields stay null until setExecutionMetadata is called. persistLLMCall then falls back
     * to other sources.
     */
    private String metaUserId;
    private String metaSessionId;
    private String metaPluginName;
    private String metaPluginClassName;
    private String metaPluginVersion;
    private boolean logSafeMode = false;

    @Override
    public void setExecutionMetadata(String userId, String sessionId, String pluginName, String pluginClassName, String pluginVersion) {
        this.metaUserId = userId;
        this.metaSessionId = sessionId;
        this.metaPluginName = pluginName;
        this.metaPluginClassName = pluginClassName;
        this.metaPluginVersion = pluginVersion;
    }

    @Override
    public void setLogSafeMode(boolean logSafeMode) {
        this.logSafeMode = logSafeMode;
    }

    @Override
    public String getBuilderJavaScriptTemplate() {
        // Subclasses should override this with the actual AgentLLM frontend script.
        return "";
    }

    /**
     * Processes file messages by reading content from InputStream into the message's content
     * and clearing the stream and fileContentType to prevent serialization when sending messages.
     * Messages whose file cannot be processed are removed.
     *
     * @param messages The Messages array containing file messages
     */
    protected void processingFileMessages(Messages messages) {
        // An explicit iterator is used so failed messages can be removed while looping.
        Iterator iterator = messages.iterator();
        while (iterator.hasNext()) {
            Message message = (Message) iterator.next();

            if (message.getFileInputSteam() != null) {
                try (InputStream is = message.getFileInputSteam()) {
                    String type = message.getString("type");
                    if (Message.FileType.IMAGE.toString().equals(type)) {
                        processingImageFileMessage(message, is);
                    } else {
                        processingTextFileMessage(message, is);
                    }

                    // These keys are removed only after conversion succeeds, so they are not sent
                    // to the provider.
                    message.remove("type");
                    message.remove("fileContentType");
                    
                    // Clearing the stream keeps a later pass from reading this message again.
                    message.setFileInputStream(null);
                } catch (Exception e) {
                    LogUtil.error(AgentLLMAbstract.class.getName(), e, "");
                    // A file that fails to load removes its whole message from the conversation.
                    // The other messages are still processed.
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Processes messages that contain image files by converting them to base64 format.
     * Uses standardized OpenAI-compatible format as the baseline implementation.
     * 
     * This method formats the message content using the standard base64 format but
     * can be overridden by subclasses or used as reference for models with their own
     * specific image handling requirements and formats.
     *
     * @param message The message to process, containing text and image references
     * @param is The InputStream containing the image data
     * @throws IOException if there's an error reading the image file
     */
    @Override
    public void processingImageFileMessage(Message message, InputStream is) throws IOException {
        JSONArray content = new JSONArray();
        
        JSONObject text = new JSONObject();
        text.put("type", "text");
        // A message without "content" throws here. The caller then drops the message.
        text.put("text", message.getString("content"));
        content.put(text);
        
        JSONObject url = new JSONObject();
        url.put("type", "image_url");
        
        JSONObject image = new JSONObject();
        // This must run before processingFileMessages removes "fileContentType" from the message.
        image.put("url", convertImageToBase64(is, message.getString("fileContentType")));
        
        url.put("image_url", image);
        content.put(url);
        
        message.put("content", content);
        // The role is always forced to "user", whatever the message had before.
        message.put("role", "user");
    }
    
    /**
     * Converts an image file to base64 data URI format for OpenAI-compatible API calls.
     * Reads the image data from InputStream and creates a data URI with the specified MIME type.
     *  data:image/jpeg;base64,/9j/4AAQ....
     * 
     * @param is The InputStream containing the image data
     * @param fileContentType The MIME type of the image (e.g., "image/jpeg", "image/png")
     * @return A base64 data URI string ready for inclusion in API requests
     * @throws IOException If there's an error reading the file
     */
    protected String convertImageToBase64(InputStream is, String fileContentType) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Read image data from input stream
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            byte[] imageBytes = baos.toByteArray();
            
            // Convert to base64 and format as data URI
            return "data:" + fileContentType + ";base64," + Base64.getEncoder().encodeToString(imageBytes);
        }
    }
    
    /**
     * Processes messages that contain text files by reading their content and 
     * combining as message content with proper formatting.
     * 
     * @param message
     * @param is
     * @throws IOException 
     */
    protected void processingTextFileMessage(Message message, InputStream is) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Read file and append as content
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            // File bytes are decoded as UTF-8 regardless of fileContentType.
            String fileContent = baos.toString("UTF-8");
            StringBuilder content = new StringBuilder();
            // Example: content "Summarize" and file text "a,b" give "Summarize\n\n```\na,b\n```".
            content.append(message.getString("content")).append("\n\n")
                    .append("```\n").append(fileContent).append("\n```");
            message.put("content", content.toString());
        }
    }
    
    /**
     * Converts the given Messages object into a JSONArray for API communication.
     * 
     * This base implementation performs no conversion, returning the Messages object as-is.
     * Subclasses should override this method to transform the messages into their required format
     * if needed by the specific LLM provider.
     * 
     * @param messages The Messages object containing the conversation messages
     * @return A JSONArray representation of the messages (default implementation returns input as-is)
     */
    protected JSONArray convertMessages(Messages messages) {
        // This method will convert the messages array into JSONArray if needed in the format accepted by the model.
        return messages;
    }

    /**
     * Converts the available functions into a JSONArray.
     *
     * @param functions the functions available to the model
     * @return the JSONArray representation of the functions
     */
    protected JSONArray convertFunctions(Functions functions) {
        return functions;
    }

    /**
     * Prepares the request payload for the LLM service based on configuration and input.
     *
     * @param config The LLM config that defines model and request options
     * @param messages The message history for the conversation
     * @param functions Functions available for the model to call
     * @return A JSON string representing the request payload
     */
    protected String preparePayload(LLMConfig config, Messages messages, Functions functions) {
        // Messages are mutated in place: file streams are read and replaced before serialization.
        processingFileMessages(messages);
        
        // This is a reparsed copy, so removing keys below leaves config itself unchanged.
        JSONObject payload = new JSONObject(config.toString());
        // Remove internal transient config keys that start with "_task_"
        payload.keySet().removeIf(k -> k.startsWith("_task_"));

        JSONArray payloadMessages = convertMessages(messages);
        // Messages already in the config (such as the structured output instruction) follow the
        // conversation.
        JSONArray configMessages = payload.optJSONArray("messages");
        if (configMessages != null) {
            JSONArray combined = new JSONArray();
            combined.putAll(payloadMessages);
            combined.putAll(configMessages);
            payloadMessages = combined;
        }
        payload.put("messages", payloadMessages);

        // Tools are added only when functions exist. Tools already declared in the config are kept
        // either way.
        if (!functions.isEmpty()) {
            if (payload.has("tools")) {
                // Keep any tools defined in the model config and merge with functions JSONArray
                payload.getJSONArray("tools").putAll(convertFunctions(functions));
            } else {
                payload.put("tools", convertFunctions(functions));
            }
            // A tool_choice set in the config takes precedence over "auto".
            if (!payload.has("tool_choice")) {
                payload.put("tool_choice", "auto");
            }
        }
        return payload.toString();
    }

    /**
     * Prepares the request header for the LLM service.
     * Subclasses whose provider needs a different header set override this method.
     *
     * @param request
     */
    protected void prepareRequestHeader(HttpRequestBase request) {
        // Content-Type is always the expected JSON default; subclasses can override if needed.
        request.setHeader("Content-Type", "application/json");

        // Authorization is sent as "Bearer <apiKey>"; providers with a different auth scheme
        // must override this method.
        String apiKey = getPropertyString("apiKey");
        request.setHeader("Authorization", "Bearer " + apiKey);
    }
    
    /**
     * Parses the response from the LLM service and populates the response object.
     * Response must follow format from OpenAI API, if not, override this method.
     *
     * @param result Response object to be populated
     * @param response HTTP response from the LLM service
     * @throws java.io.IOException
     */
    protected void parseResponse(Response result, CloseableHttpResponse response) throws IOException {
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        
        // put full original JSON response
        result.setFullJsonResponse(jsonResponse);

        // An empty body leaves result with only the raw response set. No exception is thrown.
        if (jsonResponse != null && !jsonResponse.isEmpty()) {
            JSONObject jsonResponseObj = new JSONObject(jsonResponse);
            
            if (jsonResponseObj.has("choices")) {
                // General way to handle response
                JSONObject message = jsonResponseObj.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
                result.setMessage(message);
                // Tool calls are taken only from a non-empty array. A null, empty or non-array
                // value falls back to plain content.
                if (message.has("tool_calls") && !message.isNull("tool_calls") && message.get("tool_calls") instanceof JSONArray && !message.getJSONArray("tool_calls").isEmpty()) {
                    JSONArray toolCalls = message.getJSONArray("tool_calls");
                    
                    for (int i = 0; i < toolCalls.length(); i++) {
                        JSONObject call = toolCalls.getJSONObject(i);
                        if (call.has("function")) {
                            JSONObject function = call.getJSONObject("function");
                            String name = function.getString("name");
                            String argJson = function.getString("arguments");
                            // The arguments arrive as a JSON-encoded string and are parsed here.
                            // Invalid JSON throws.
                            JSONObject arguments = new JSONObject(argJson);
                            ToolExecution te = new ToolExecution(name, arguments);
                            if (call.has("id")) {
                                te.setId(call.getString("id"));
                            }
                            result.addToolExecution(te);
                        }
                    }
                } else {
                    // getString throws a JSONException when "content" is missing or null. That is
                    // not an AgentException, so callService counts it as a failed attempt and
                    // retries.
                    result.setContent(message.getString("content"));
                }
            } else if (jsonResponseObj.has("error")) { // Error
                String errorMessage = jsonResponseObj.getJSONObject("error").getString("message");
                throw new AgentException(errorMessage);
            }
        }
    }
    
    /**
     * Calls the LLM service with the given payload and message history.
     * HTTP 429/5xx responses and request failures are retried with exponential backoff plus jitter.
     *
     * @param url
     * @param config The LLM config that defines model and request options
     * @param messages The message history for the conversation
     * @param functions Functions available for the model to call
     * @return The response from the LLM service
     * @throws org.prinevik.ai.agent.model.AgentException
     */
    protected Response callService(String url, LLMConfig config, Messages messages, Functions functions) throws AgentException {
        // Seconds are converted to milliseconds. For HttpClient, 0 means wait without limit.
        int socketTimeout = config.getLlmSocketTimeoutSeconds() * 1000;
        int connectTimeout = config.getLlmConnectTimeoutSeconds() * 1000;

        // At least one attempt; delays are never negative.
        final int retryMaxAttempts      = Math.max(1, config.getLlmRetryMaxAttempts());
        final int retryInitialDelayMs   = Math.max(0, config.getLlmRetryInitialDelayMs());
        final int retryMaxDelayMs       = Math.max(0, config.getLlmRetryMaxDelayMs());

        RequestConfig.Builder requestBuilder = RequestConfig.custom()
                .setSocketTimeout(socketTimeout)
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout);
        RequestConfig requestConfig = requestBuilder.build();

        // The payload is built once, outside the loop. preparePayload consumes the message file
        // streams, so every retry sends the same body without reading the files again.
        String payload = preparePayload(config, messages, functions);

        AgentException lastException = null;
        java.util.Random jitterRng = new java.util.Random();

        for (int attempt = 1; attempt <= retryMaxAttempts; attempt++) {
            CloseableHttpClient client = null;
            HttpRequestBase request = null;
            // A fresh Response per attempt keeps a failed attempt's state from leaking into the
            // next one.
            Response result = new Response();
            result.setRequestPayload(payload);

            try {
                client = HttpClients.custom()
                        .setDefaultRequestConfig(requestConfig)
                        .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                        .build();

                // An invalid URL throws here and is handled like any other failed attempt,
                // including retries.
                URL urlObj = new URL(url);
                request = new HttpPost(urlObj.toURI());

                prepareRequestHeader(request);

                StringEntity requestEntity = new StringEntity(payload, "UTF-8");
                ((HttpEntityEnclosingRequestBase) request).setEntity(requestEntity);

                try (CloseableHttpResponse httpResponse = client.execute(request)) {
                    int statusCode = httpResponse.getStatusLine().getStatusCode();

                    // Only HTTP 429 and 5xx are retried. Any other status, including other 4xx,
                    // goes straight to parseResponse.
                    boolean retryable = (statusCode == 429) || (statusCode >= 500);
                    // On the last attempt a retryable status is not retried. It falls through to
                    // parseResponse like any other response.
                    if (retryable && attempt < retryMaxAttempts) {
                        // Delay is the initial delay times 2^(attempt-1), capped at
                        // retryMaxDelayMs. The 1L shift keeps the product in long arithmetic, so
                        // large attempt counts cannot overflow int. Example: initial 500 and max
                        // 4000 give 500, 1000, 2000, 4000, 4000 ms.
                        long delay = Math.min(retryInitialDelayMs * (1L << (attempt - 1)), retryMaxDelayMs);
                        // Jitter of 0 to 999 ms is added after the cap, so the actual sleep can
                        // exceed retryMaxDelayMs by up to 999 ms.
                        delay += jitterRng.nextInt(1000);
                        LogUtil.warn(AgentLLMAbstract.class.getName(),
                            "LLM API returned HTTP " + statusCode + " on attempt " + attempt + "/" + retryMaxAttempts
                                + ". Retrying in " + delay + " ms.");
                        lastException = new AgentException("HTTP " + statusCode + " from LLM API");
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored before aborting. The resulting
                            // AgentException reaches the handler above, and the finally still
                            // closes the client.
                            Thread.currentThread().interrupt();
                            throw new AgentException("Retry interrupted");
                        }
                        // The try-with-resources closes the response, and the finally releases the
                        // request and closes this attempt's client. Each attempt builds its own
                        // client.
                        continue;
                    }

                    parseResponse(result, httpResponse);
                }

                // Only successful calls are persisted. Failed and retried attempts leave no
                // record.
                persistLLMCall(result, config);
                return result;

            } catch (AgentException ae) {
                if (ae.getResponse() == null) {
                    ae.setResponse(result);
                }
                throw ae;
            } catch (Exception e) {
                lastException = new AgentException(e.getLocalizedMessage());
                if (attempt < retryMaxAttempts) {
                    long delay = Math.min(retryInitialDelayMs * (1L << (attempt - 1)), retryMaxDelayMs);
                    delay += jitterRng.nextInt(1000);
                    LogUtil.warn(AgentLLMAbstract.class.getName(),
                        "LLM call failed on attempt " + attempt + "/" + retryMaxAttempts
                            + " (" + e.getLocalizedMessage() + "). Retrying in " + delay + " ms.");
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // This is thrown from the catch block, so it does not pass through the
                        // AgentException handler above. It carries no Response.
                        throw new AgentException("Retry interrupted");
                    }
                } else {
                    LogUtil.error(AgentLLMAbstract.class.getName(), e,
                        "LLM call failed after " + retryMaxAttempts + " attempt(s).");
                }
            } finally {
                try {
                    if (request != null) {
                        request.releaseConnection();
                    }
                    if (client != null) {
                        client.close();
                    }
                } catch (IOException e) {
                    LogUtil.error(AgentLLMAbstract.class.getName(), e, "");
                }
            }
        }

        // Each exhausted loop ends in the generic catch, so lastException holds the final
        // attempt's failure.
        throw lastException != null ? lastException
            : new AgentException("LLM call failed after " + retryMaxAttempts + " attempt(s).");
    }

    /**
     * Streaming CHAT_API call. Sets "stream": true in the payload. Accumulates
     * tool_calls fragments keyed by their "index" before assembling ToolExecutions.
     *
     * @param url           the streaming chat endpoint
     * @param config        LLM config for this call
     * @param messages      message history
     * @param functions     available tool functions
     * @param tokenCallback invoked on the calling thread for each text delta; may be null
     * @return Response with full content/toolExecutions and fullJsonResponse = last "usage" object
     */
    protected Response callStreamingService(String url, LLMConfig config, Messages messages,
            Functions functions, java.util.function.Consumer<String> tokenCallback) throws AgentException {
        int connectTimeout = config.getLlmConnectTimeoutSeconds() * 1000;
        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(0)
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .build();

        String basePayload = preparePayload(config, messages, functions);
        JSONObject streamPayload = new JSONObject(basePayload);
        // The recorded request payload includes "stream": true, unlike the body sent by
        // callService.
        streamPayload.put("stream", true);
        String payloadString = streamPayload.toString();

        CloseableHttpClient client = null;
        HttpRequestBase request    = null;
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
                // Streaming errors are not retried. The error body is kept as the full response so
                // it is available on the exception.
                if (statusCode >= 400) {
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    result.setFullJsonResponse(body);
                    throw new AgentException("HTTP " + statusCode + " from LLM streaming API: " + body, result);
                }
                parseStreamingResponse(result, response, tokenCallback);
            }

            persistLLMCall(result, config);
            return result;

        } catch (AgentException ae) {
            if (ae.getResponse() == null) {
                ae.setResponse(result);
            }
            throw ae;
        } catch (Exception e) {
            // Non-agent failures are wrapped with the partial result attached.
            throw new AgentException("LLM streaming call failed: " + e.getLocalizedMessage(), result);
        } finally {
            // Cleanup failures are swallowed so they cannot mask the result or the original
            // exception.
            try { if (request != null) request.releaseConnection(); } catch (Exception ignored) { }
            try { if (client  != null) client.close();              } catch (Exception ignored) { }
        }
    }

    /**
     * Reads an SSE stream, fires token callbacks, accumulates tool_call fragments,
     * and assembles the result into the supplied {@code Response}.
     *
     * SSE frames follow OpenAI streaming format:
     *   {@code data: {"choices":[{"delta":{"content":"token","tool_calls":[...]}}]}}
     *   {@code data: {"usage":{"prompt_tokens":N,"completion_tokens":M,...}}}
     *   {@code data: [DONE]}
     *
     * The last seen "usage" object is stored via {@code setFullJsonResponse} so
     * token counts can be extracted via {@code extractTokenUsage}.
     */
    protected void parseStreamingResponse(Response result, CloseableHttpResponse response,
            java.util.function.Consumer<String> tokenCallback) throws IOException {
        // accumulator: index -> {id, name, argBuf}
        java.util.Map<Integer, JSONObject> toolCallAccumulator = new java.util.LinkedHashMap<>();
        StringBuilder contentBuilder = new StringBuilder();
        JSONObject   capturedUsage   = null;

        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only "data: " lines carry payload. Event names, comments and blank keep-alive
                // lines are skipped. substring(6) drops the six-character prefix.
                if (!line.startsWith("data: ")) continue;
                String data = line.substring(6).trim();
                // Reading stops at [DONE]. Any frames after it are ignored.
                if ("[DONE]".equals(data)) break;
                if (data.isEmpty()) continue;

                try {
                    JSONObject chunk = new JSONObject(data);

                    // Capture usage whenever it appears (may be in last few frames)
                    if (chunk.has("usage") && !chunk.isNull("usage")) {
                        capturedUsage = chunk.getJSONObject("usage");
                    }

                    if (!chunk.has("choices") || chunk.getJSONArray("choices").isEmpty()) continue;
                    JSONObject delta = chunk.getJSONArray("choices")
                            .getJSONObject(0)
                            .optJSONObject("delta");
                    if (delta == null) continue;

                    // Text token
                    if (delta.has("content") && !delta.isNull("content")) {
                        String token = delta.getString("content");
                        if (!token.isEmpty()) {
                            contentBuilder.append(token);
                            // Any exception from the callback is caught by the per-line handler
                            // below, which skips the rest of that frame.
                            if (tokenCallback != null) tokenCallback.accept(token);
                        }
                    }

                    // Tool call fragments — accumulate per index
                    if (delta.has("tool_calls")) {
                        JSONArray toolCallDeltas = delta.getJSONArray("tool_calls");
                        for (int i = 0; i < toolCallDeltas.length(); i++) {
                            JSONObject tc    = toolCallDeltas.getJSONObject(i);
                            // Fragments without an "index" fall back to their position in this
                            // frame's array.
                            int        tcIndex = tc.optInt("index", i);
                            // LinkedHashMap keeps tool calls in the order their index first
                            // appeared. Later fragments with the same index merge into one entry.
                            JSONObject acc  = toolCallAccumulator.computeIfAbsent(tcIndex, k -> new JSONObject());
                            if (tc.has("id"))   acc.put("id", tc.getString("id"));
                            if (tc.has("type")) acc.put("type", tc.getString("type"));
                            if (tc.has("function")) {
                                JSONObject fn = tc.getJSONObject("function");
                                if (fn.has("name")) acc.put("name", fn.getString("name"));
                                String fragment = fn.optString("arguments", "");
                                // Argument fragments are concatenated across frames and parsed
                                // only after the stream ends, because each fragment alone is not
                                // valid JSON.
                                acc.put("_argBuf", acc.optString("_argBuf", "") + fragment);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Malformed SSE line — skip
                }
            }
        }

        // Assemble final content
        if (contentBuilder.length() > 0) {
            result.setContent(contentBuilder.toString());
        }

        // Assemble tool executions
        for (JSONObject acc : toolCallAccumulator.values()) {
            try {
                String name     = acc.optString("name");
                // A call that never received argument fragments gets "{}". A missing name becomes
                // "".
                String argJson  = acc.optString("_argBuf", "{}");
                ToolExecution te = new ToolExecution(name, new JSONObject(argJson));
                if (acc.has("id")) te.setId(acc.getString("id"));
                result.addToolExecution(te);
            } catch (Exception e) {
                LogUtil.warn(AgentLLMAbstract.class.getName(), "Failed to assemble streamed tool call: " + e.getMessage());
            }
        }

        // Build a minimal message object for compatibility
        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        if (result.getContent() != null) {
            message.put("content", result.getContent());
        }
        if (!result.getToolExecutions().isEmpty()) {
            JSONArray toolCallsArr = new JSONArray();
            for (ToolExecution te : result.getToolExecutions()) {
                JSONObject tc = new JSONObject();
                // The id falls back to "" when the stream never supplied one.
                tc.put("id",   te.getId() != null ? te.getId() : "");
                tc.put("type", "function");
                JSONObject fn = new JSONObject();
                fn.put("name",      te.getName());
                fn.put("arguments", te.getArguments() != null ? te.getArguments().toString() : "{}");
                tc.put("function", fn);
                toolCallsArr.put(tc);
            }
            message.put("tool_calls", toolCallsArr);
        }
        result.setMessage(message);

        // Store usage JSON so extractTokenUsage can parse prompt/completion tokens
        if (capturedUsage != null) {
            // Only the usage object is stored, wrapped as {"usage": ...}, which is the shape
            // extractTokenUsage reads. Without a usage frame the full response is not set here,
            // and token counts are recorded as zero.
            result.setFullJsonResponse(new JSONObject().put("usage", capturedUsage).toString());
        }
    }

    @Override
    public void injectStructuredOutput(LLMConfig config, String mode, String jsonSchema) {
        if (config.has("messages")) return; // Existing messages are left untouched

        String msg;
        if (jsonSchema != null && !jsonSchema.trim().isEmpty()) {
            msg = "You must respond with a valid JSON object that matches the following schema exactly. "
                + "No prose, no markdown fences, no additional text.\nSchema:\n" + jsonSchema;
        } else {
            msg = "You must respond with a valid JSON object only. "
                + "No prose, no markdown fences, no additional text.";
        }

        JSONArray arr = new JSONArray();
        // Without existing messages, the config gets a single user message carrying the JSON
        // instruction.
        arr.put(new JSONObject().put("role", "user").put("content", msg));
        config.put("messages", arr);
    }

    // Parses OpenAI-compatible usage.prompt_tokens / completion_tokens from the
    // raw JSON response body. Subclasses may override for providers that use a
    // different shape.
    protected int[] extractTokenUsage(String fullJsonResponse) {
        try {
            // A null or non-JSON body throws here and yields {0, 0}.
            JSONObject json = new JSONObject(fullJsonResponse);
            if (json.has("usage")) {
                JSONObject usage = json.getJSONObject("usage");
                return new int[]{
                    usage.optInt("prompt_tokens", 0),
                    usage.optInt("completion_tokens", 0)
                };
            }
        } catch (Exception e) {
            // Not valid JSON or no usage block — return zeros
        }
        return new int[]{0, 0};
    }

    protected void persistLLMCall(Response response, LLMConfig config) {
        LLMCallsDao dao = AgentLLMRegistry.getLLMCallsDao();
        // Token tracking is skipped, not failed, when no DAO is registered.
        if (dao == null) {
            LogUtil.warn(this.getClass().getName(), "AgentLLMRegistry: no DAO wired, skipping token tracking");
            return;
        }
        try {
            LLMCalls record = new LLMCalls();
            record.setModelClass(getLLMTypeName());
            record.setLlmModel(config.optString("model", ""));
            record.setTemperature((float) config.optDouble("temperature", 0.0));
            // max_tokens is preferred, then maxTokens, then 0.
            record.setMaxAllowedLength(config.optInt("max_tokens", config.optInt("maxTokens", 0)));
            // Safe mode blanks only the stored prompt and response. Token counts below are still
            // read from the response itself.
            record.setPrompt(logSafeMode ? null : response.getRequestPayload());
            record.setResponse(logSafeMode ? null : response.getFullJsonResponse());
            record.setCreatedAt(new Date());

            // Execution metadata
            record.setPluginName(metaPluginName != null ? metaPluginName : getName());
            record.setPluginClassName(metaPluginClassName != null ? metaPluginClassName : getClassName());
            record.setPluginVersion(metaPluginVersion != null ? metaPluginVersion : getVersion());

            if (metaSessionId != null) {
                record.setSessionId(metaSessionId);
            } else {
                // Without a session id, the config's run id is used instead.
                record.setSessionId(config.getRunId());
            }

            if (metaUserId != null) {
                record.setUserId(metaUserId);
            } else {
                // If the user lookup fails, the user id is left unset and the record is still
                // saved.
                try {
                    WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
                    record.setUserId(wum.getCurrentUsername());
                } catch (Exception ignored) {}
            }

            int[] tokens = extractTokenUsage(response.getFullJsonResponse());
            record.setPromptTokens(tokens[0]);
            record.setCompletionTokens(tokens[1]);
            dao.save(record);
        } catch (Exception e) {
            // A persistence failure is only logged. The call result is still returned.
            LogUtil.warn(this.getClass().getName(), "Failed to persist LLM call record: " + e.getMessage());
        }
    }

    /** Returns the provider name used for capability lookups. */
    protected String getCapabilityProviderName() {
        return getLLMTypeName();
    }

    public String getLLMTypeName() {
        AgentLLM.Type type = getLLMType();
        // A null type is reported as DEFAULT.
        return type != null ? type.toString() : AgentLLM.Type.DEFAULT.toString();
    }

    /** Typed property access: value if already of {@code clazz}, converted if a String, otherwise {@code defaultValue}. Never throws. */
    protected <T> T getOrDefault(String key, Class<T> clazz, T defaultValue) {
        Object val = getProperty(key);
        // isInstance guards the unchecked cast.
        if (clazz.isInstance(val)) return (T) val;
        if (val instanceof String) {
            try {
                Object converted = org.apache.commons.beanutils.ConvertUtils.convert(val, clazz);
                // The converter may return a different type. In that case the default is returned.
                return clazz.isInstance(converted) ? (T) converted : defaultValue;
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** Converts and puts a declared property's value into {@code target} under {@code jsonKey}. Absent, blank, or wrong-typed values are silently skipped. */
    protected <T> void putOptional(JSONObject target, String propertyName, String jsonKey, Class<T> type) {
        String val = getPropertyString(propertyName);
        if (val == null || val.isEmpty()) return;
        try {
            Object converted = org.apache.commons.beanutils.ConvertUtils.convert(val, type);
            if (type.isInstance(converted)) target.put(jsonKey, converted);
        } catch (Exception ignored) {}
    }

    /** Applies declared LLMParameters for the provider/model to {@code config}, skipping parameters in {@code alreadyHandled} (managed manually by subclasses). */
    protected void applyDeclaredParameters(JSONObject config, String providerName, String modelName, java.util.Set<String> alreadyHandled) {
        org.prinevik.ai.config.llm.LLMModelCapability.Capabilities caps =
            org.prinevik.ai.config.llm.LLMModelCapability.resolve(providerName, modelName);
        for (org.prinevik.ai.config.llm.LLMParameter param : org.prinevik.ai.config.llm.LLMModelCapabilityRegistry.getParameters(providerName)) {
            // Handled parameters are skipped before the capability check, so they are never
            // removed here even when unsupported.
            if (alreadyHandled != null && alreadyHandled.contains(param.getId())) continue;
            String jsonKey = param.getJsonKey();
            // An unsupported parameter is removed even if the config already contained it.
            if (!caps.supports(param.getId())) {
                config.remove(jsonKey);
                continue;
            }
            String val = getPropertyString(param.getId());
            // A blank property leaves any existing config value in place.
            if (val == null || val.isEmpty()) continue;
            try {
                switch (param.getValueType()) {
                    case INTEGER:  config.put(jsonKey, Integer.parseInt(val.trim()));  break;
                    case DECIMAL:  config.put(jsonKey, Double.parseDouble(val.trim())); break;
                    // parseBoolean never throws. Any value other than "true", ignoring case,
                    // becomes false.
                    case BOOLEAN:  config.put(jsonKey, Boolean.parseBoolean(val.trim())); break;
                    // Unlike the typed cases, string values are stored untrimmed.
                    default:       config.put(jsonKey, val); break;
                }
            } catch (NumberFormatException e) {
                LogUtil.warn(this.getClass().getName(),
                        "Ignoring non-numeric value for LLM parameter '" + param.getId() + "': " + val);
            }
        }
    }

    /** Applies all declared LLMParameters for the provider/model to {@code config}. */
    protected void applyDeclaredParameters(JSONObject config, String providerName, String modelName) {
        applyDeclaredParameters(config, providerName, modelName, null);
    }

    @Override
    public java.util.Set<String> extractToolCallIds(JSONObject assistantMsg) {
        // Missing tool_calls yields an empty set. Blank ids are skipped and duplicates collapse.
        java.util.Set<String> ids = new java.util.HashSet<>();
        org.json.JSONArray toolCalls = assistantMsg.optJSONArray("tool_calls");
        if (toolCalls != null) {
            for (int i = 0; i < toolCalls.length(); i++) {
                JSONObject tc = toolCalls.optJSONObject(i);
                if (tc != null) {
                    String id = tc.optString("id", "");
                    if (!id.isEmpty()) ids.add(id);
                }
            }
        }
        return ids;
    }

    @Override
    public String getToolResultId(JSONObject toolMsg) {
        String id = toolMsg.optString("tool_call_id", "");
        // A missing or empty tool_call_id is reported as null.
        return id.isEmpty() ? null : id;
    }
}
