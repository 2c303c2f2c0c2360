/*
 * Implements an MCP JSON-RPC client over one of two transports, chosen at construction. In legacy
 * SSE mode, initialize opens a long-lived OkHttp event stream and waits for the event carrying a
 * session id, whose data also becomes the message endpoint. It then posts initialize and
 * notifications/initialized there. Each later RPC is posted to that endpoint and answered either
 * in the HTTP body (200) or on the stream (202), where the reply is matched by id to a future in
 * pendingRequests. In streamable HTTP mode, every request is POSTed to the base URL and its body
 * is read as JSON or SSE data lines until the matching id appears. listTools caches tool
 * specifications that executeTool later uses to correct enum argument spelling.
 */
package org.prinevik.ai.agent.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.prinevik.commons.util.LogUtil;

public class CustomMcpClient implements McpClient {

    /**
     * Fixed 30-second value used as the connect timeout of the shared HttpClient and the read
     * timeout of the OkHttp client, independent of the constructor's timeout.
     */
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration SESSION_ID_WAIT_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration SSE_RESPONSE_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Captures the text after sessionId= or session_id= up to whitespace or an ampersand; for
     * example "/messages?sessionId=abc123&x=1" yields "abc123".
     */
    private static final Pattern SESSION_ID_PATTERN = Pattern.compile("(?:sessionId|session_id)=([^\\s&]+)");
   /**
    * Static, so every instance shares it; it carries all JSON-RPC POSTs in both modes, while each
    * request gets its own timeout from the constructor.
    */
   private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)  // <-- forces HTTP/1.1
            .connectTimeout(DEFAULT_READ_TIMEOUT)
            .build();
    /**
     * These three fields are volatile because the OkHttp listener thread writes them and the
     * calling threads read them.
     */
    private volatile boolean initialized = false;
    private volatile String sessionId = null;
    /**
     * Holds the raw data of the event that carried the session id; buildRpcUrl appends it to the
     * base URL's scheme, host and port, so it is treated as a path.
     */
    private volatile String sseMessageEndpoint = null;
    private final String baseUrl;
    private final Duration timeout;
    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;
    /**
     * Filled by listTools, consulted by executeTool for enum values, and cleared by close.
     */
    private final McpSchema schema = new McpSchema();
    private final TransportMode mode;
    /**
     * Assigned only in legacy SSE mode; close cancels it when present.
     */
    private EventSource eventSource;

    enum TransportMode {
        LEGACY_SSE,
        STREAM_HTTP
    }

    /**
     * Keyed by the JSON-RPC id as text. sendLegacyRpc adds entries and the SSE thread completes
     * them. On stream loss, closure or shutdown, all entries fail at once.
     */
    private final Map<String, CompletableFuture<JsonNode>> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Holds the state of one legacy handshake attempt; its future is what waitForSessionId blocks
     * on, and the listener completes it with either a session id or an error.
     */
    private static class ConnectionState {
        volatile String sessionId = null;
        volatile String result = "SSE connected but no sessionId or data received";
        volatile Exception error = null;
        final List<String> receivedEvents = Collections.synchronizedList(new ArrayList<>());
        final CompletableFuture<String> sessionIdFuture = new CompletableFuture<>();

        void addEvent(String event) {
            receivedEvents.add(event);
        }

        /**
         * handleSseEvent calls this only while sessionId is still null, so the future is completed
         * once with the first id found.
         */
        void setSessionId(String sessionId) {
            this.sessionId = sessionId;
            sessionIdFuture.complete(sessionId);
        }

        /**
         * If the future already holds a session id, completeExceptionally has no effect and only
         * the error field changes.
         */
        void setError(Exception error) {
            this.error = error;
            sessionIdFuture.completeExceptionally(error);
        }

        void updateResult(String result) {
            this.result = result;
        }
    }
    /**
     * Used as the log tag; getClass returns the runtime class, so a subclass logs under its own
     * name.
     */
    public String getClassName(){
        return this.getClass().getName();
    }
    public CustomMcpClient(String sseUrl, Duration timeout) {
        // The two-argument form always uses the legacy SSE transport.
        this(sseUrl, timeout, TransportMode.LEGACY_SSE);
    }

    public CustomMcpClient(String sseUrl, Duration timeout, TransportMode mode) {
        this.baseUrl = sseUrl;
        this.timeout = timeout;
        this.objectMapper = new ObjectMapper();
        this.okHttpClient = createOkHttpClient(timeout);
        // A null mode falls back to LEGACY_SSE, so the mode is never null afterwards.
        this.mode = (mode != null) ? mode : TransportMode.LEGACY_SSE;
    }

    /**
     * This OkHttp client serves only the SSE stream. Because its read timeout is 30 seconds, the
     * stream fails if no bytes arrive for that long, pings included.
     */
    private OkHttpClient createOkHttpClient(Duration timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout)
                .readTimeout(DEFAULT_READ_TIMEOUT);
        return builder.build();
    }

    @Override
    public void initialize() throws McpException {
        // Returns at once after a successful run; a failed run leaves initialized false, so the
        // next call retries the whole handshake.
        if (initialized) {
            return;
        }
        try {
            if (mode == TransportMode.STREAM_HTTP) {
                initializeHttpSession();
            } else {
                initializeSseSession();
            }
            // A missing session id is only logged here. Legacy mode already threw in
            // waitForSessionId in that case, while streamable HTTP mode may legitimately run
            // without one.
            if (sessionId == null || sessionId.trim().isEmpty()) {
                LogUtil.debug(getClassName(), "No session ID from MCP server");
            }
            initialized = true;
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Failed to initialize MCP client");
            // McpException passes through unchanged; anything else is wrapped.
            if (e instanceof McpException) {
                throw (McpException) e;
            }
            throw new McpException("Initialization failed", e);
        }
    }

  /**
   * Gives listTools and executeTool lazy initialization on first use.
   */
  private void ensureInitialized() throws McpException {
        if (!initialized) {
            initialize();
        }
    }

    private void initializeSseSession() throws McpException {
        ConnectionState connectionState = new ConnectionState();
        Request sseRequest = createSseRequest();

        EventSourceListener listener = createEventSourceListener(connectionState);

        EventSource.Factory factory = EventSources.createFactory(okHttpClient);
        // newEventSource starts connecting asynchronously and callbacks run on OkHttp threads.
        // eventSource is assigned before waiting so the failure path in waitForSessionId can
        // cancel it.
        this.eventSource = factory.newEventSource(sseRequest, listener);

        waitForSessionId(connectionState);
    }

    private Request createSseRequest() {
        return new Request.Builder()
                .url(baseUrl)
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache")
                .build();
    }

    private EventSourceListener createEventSourceListener(ConnectionState connectionState) {
        return new EventSourceListener() {
            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                handleSseEvent(connectionState, id, type, data);
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                // A non-null response means the server answered with an unsuccessful HTTP reply.
                // Its body is read once and closed by try-with-resources; for example a 401 with
                // {"message":"Unauthorized"} becomes "Server error (Code 401): Unauthorized".
                if (response != null) {
                    try (ResponseBody body = response.body()) {
                        String serverErrorMessage = (body != null) ? body.string() : "No error body";
                        int code = response.code();
                        String displayMessage;
                        try {
                            // getAsJsonObject throws for plain text or a JSON array, which sends
                            // control to the raw-string fallback.
                            JsonObject jsonObject = JsonParser.parseString(serverErrorMessage).getAsJsonObject();
                            if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull()) {
                                displayMessage = jsonObject.get("message").getAsString();
                            } else {
                                displayMessage = serverErrorMessage; // Fallback to raw error string
                            }
                        } catch (Exception e) {
                            // If parsing fails, just use the raw string
                            displayMessage = serverErrorMessage;
                        }
                        McpException error = new McpException(
                                String.format("Server error (Code %d): %s", code, displayMessage), t);
                        // This branch only records the error; pending requests are failed in the
                        // no-response branch, on close and on shutdown.
                        connectionState.setError(error);
                    } catch (IOException e) {
                        connectionState.setError(new McpException("SSE failed and error body was unreadable", t));
                    }
                } else {
                    // No response means a network-level failure rather than an HTTP error status.
                    handleSseFailure(connectionState, t);
                }
            }
            @Override
            public void onClosed(EventSource eventSource) {
                // Called when the server ends the stream normally; any request still awaiting a
                // stream reply fails.
                handleSseClosure();
            }
        };
    }

    private void handleSseEvent(ConnectionState connectionState, String id, String type, String data) {
        String eventInfo = "ID:" + id + " Type:" + type + " Data:" + data;
        // Every event, pings included, is recorded for the diagnostic text built below.
        connectionState.addEvent(eventInfo);

        // Ping keep-alives are dropped before any session or JSON-RPC parsing.
        if ("ping".equals(data)) {
            return;
        }

        // Until a session id is known, each event is tested for one, and the first match is taken
        // as the endpoint event.
        if (connectionState.sessionId == null) {
            String extractedSessionId = extractSessionId(data);
            if (extractedSessionId != null) {
                // The endpoint is set before the waiting handshake is woken, as it posts to it.
                this.sseMessageEndpoint = data;
                // Also stored on the client so initialize can check it and close can reset it.
                this.sessionId = extractedSessionId;
                connectionState.setSessionId(extractedSessionId);
                return;
            }
        }

        // Once the session exists, every non-ping event is treated as a possible JSON-RPC reply.
        if (connectionState.sessionId != null) {
            handlePotentialJsonRpcResponse(data);
        }
        // Builds a diagnostic string of all events seen so far whenever an event has non-blank
        // data.
        if (!data.trim().isEmpty()) {
            String result = "SSE connected and received data, but no sessionId found in: " +
                    String.join(", ", connectionState.receivedEvents);
            connectionState.updateResult(result);
        }
    }

    /**
     * Only an error before any session id fails the handshake; afterwards the future is already
     * complete. Every pending request is failed in both cases.
     */
    private void handleSseFailure(ConnectionState connectionState, Throwable t) {
        if (connectionState.sessionId == null) {
            McpException error = new McpException("SSE connection failed during initialization: " + t.getMessage(), t);
            connectionState.setError(error);
        }
        clearPendingRequestsWithError("SSE connection lost");
    }

    private void handleSseClosure() {
        clearPendingRequestsWithError("SSE connection closed");
    }

    private void clearPendingRequestsWithError(String errorMessage) {
        // Each waiting future completes exceptionally, so waitForSseResponse sees an
        // ExecutionException carrying this message.
        pendingRequests.values().forEach(future ->
                future.completeExceptionally(new McpException(errorMessage)));
        pendingRequests.clear();
    }

    /**
     * Blocks until the listener supplies a session id or an error, then performs the MCP
     * handshake. It posts initialize and then notifications/initialized to the message endpoint.
     * The initialize id is never placed in pendingRequests, so a reply to it on the stream matches
     * no future and is ignored.
     */
    private void waitForSessionId(ConnectionState connectionState) throws McpException {
        try {
            // Times out after 30 seconds with TimeoutException. An error from the listener arrives
            // as ExecutionException.
            String receivedSessionId = connectionState.sessionIdFuture.get(
                    SESSION_ID_WAIT_TIMEOUT.toSeconds(), TimeUnit.SECONDS);

            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode params = objectMapper.createObjectNode();
         
            // The protocol version is fixed, and an empty capabilities object is sent.
            params.put("protocolVersion", "2024-11-05");
            params.set("capabilities", objectMapper.createObjectNode());

            ObjectNode clientInfo = objectMapper.createObjectNode();
            clientInfo.put("name", "java-mcp-client");
            clientInfo.put("version", "1.0");
            params.set("clientInfo", clientInfo);

            String requestId = "init-" + UUID.randomUUID();
            JRPCRequestDto initRequest = new JRPCRequestDto(requestId, JsonRpcMethod.TOOLS_INIT, params);
            String requestJson = null;
            requestJson = initRequest.toJson(objectMapper).toString();
            // Depends on sseMessageEndpoint, which the listener set before completing the future
            // this method waited on.
            String rpcUrl = buildRpcUrl();
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(URI.create(rpcUrl))
                    .header("Content-Type", "application/json")
                    .timeout(timeout)
                    .POST(HttpRequest.BodyPublishers.ofString(requestJson, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // notification message
            requestJson = "{\"jsonrpc\": \"2.0\",\"method\": \"notifications/initialized\"}";
             HttpRequest notifHttpRequest = HttpRequest.newBuilder()
                    .uri(URI.create(rpcUrl))
                    .header("Content-Type", "application/json")
                    .timeout(timeout)
                    .POST(HttpRequest.BodyPublishers.ofString(requestJson, StandardCharsets.UTF_8))
                    .build();
            response = HTTP_CLIENT.send(notifHttpRequest, HttpResponse.BodyHandlers.ofString());
            if (receivedSessionId == null || receivedSessionId.trim().isEmpty()) {
                throw new McpException("No sessionId found in SSE stream");
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Errors built by the listener, such as the formatted server error, are rethrown as
            // they are.
            if (cause instanceof McpException) {
                throw (McpException) cause;
            }
            throw new McpException("Failed to obtain session ID", cause);
        } catch (TimeoutException e) {
            throw new McpException("Timeout: No sessionId found");
        } catch (Exception e) {
            // The stream is canceled only if no session id was ever received.
            if (connectionState.sessionId == null && eventSource != null) {
                eventSource.cancel();
            }
            throw new McpException("Unexpected error during SSE connection", e);
        }
    }

    /**
     * Completes the pending future whose key equals the message's id. Messages without jsonrpc and
     * id, or whose id has no pending entry, are ignored. Parse failures are logged.
     */
    private void handlePotentialJsonRpcResponse(String data) {
        try {
            JsonNode jsonResponse = objectMapper.readTree(data);
            if (jsonResponse.has("jsonrpc") && jsonResponse.has("id")) {
                // asText turns a numeric id 5 into "5", so numeric and string ids both match the
                // string keys used here.
                String responseId = jsonResponse.get("id").asText();
                CompletableFuture<JsonNode> future = pendingRequests.remove(responseId);
                if (future != null) {
                    future.complete(jsonResponse);
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error processing JSON-RPC response");
        }
    }

    /**
     * Tries the query-style pattern first, then a top-level JSON sessionId field. For example
     * {"sessionId":"xyz"} fails the pattern, which needs '=', and is found as JSON, giving "xyz".
     * Data that is neither yields null after the JSON parse error is logged.
     */
    private String extractSessionId(String data) {
        if (data == null || data.trim().isEmpty()) {
            return null;
        }
        Matcher matcher = SESSION_ID_PATTERN.matcher(data);
        if (matcher.find()) {
            try {
                // The capture needs at least one non-space, non-ampersand character, so a match is
                // never empty.
                return matcher.group(1).trim();
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "Error extracting sessionId");
            }
        }
        try {
            JsonNode jsonData = objectMapper.readTree(data);
            if (jsonData.has("sessionId")) {
                String sessionId = jsonData.get("sessionId").asText().trim();
                // A blank JSON value counts as no session id.
                return sessionId.isEmpty() ? null : sessionId;
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error extracting sessionId");
        }
        return null;
    }

    @Override
    public List<ToolSpecification> listTools() throws McpException {
        ensureInitialized();
        try {
            String requestId = "list-" + UUID.randomUUID();
            // tools/list is sent with null params.
            JRPCRequestDto requestDto = new JRPCRequestDto(
                requestId, 
                JsonRpcMethod.TOOLS_LIST, 
                null
            );
            
            JsonNode response = sendRpcRequest(requestDto.toJson(objectMapper));
            // A null reply or one with an error member fails the call, using the error's message
            // when it has one.
            if (response == null || response.has("error")) {
                JsonNode error = response != null ? response.get("error") : null;
                String errorMsg = error != null && error.has("message") ? error.get("message").asText() : "Unknown error";
                throw new McpException("Failed to list tools: " + errorMsg);
            }

            List<ToolSpecification> tools = new ArrayList<>();
            JsonNode result = response.get("result");
            if (result != null && result.has("tools")) {
                // Each tool node must have a name; one without it makes the whole call fail
                // through the catch below.
                for (JsonNode toolNode : result.get("tools")) {
                    String name = toolNode.get("name").asText();
                    String description = toolNode.has("description") ? toolNode.get("description").asText() : "";
                    Map<String, ToolSpecification.ParameterSpec> parameters = new HashMap<>();
                    List<String> required = new ArrayList<>();
                    
                    JsonNode inputSchema = toolNode.get("inputSchema");
                    if (inputSchema != null) {
                        // Parse properties
                        JsonNode properties = inputSchema.get("properties");
                        if (properties != null) {
                            properties.fieldNames().forEachRemaining(fieldName -> {
                                JsonNode prop = properties.get(fieldName);
                                // Missing fields default to type "string", an empty description
                                // and an empty enum list; enum entries are kept as text, such as
                                // ["celsius","fahrenheit"].
                                String type = prop.has("type") ? prop.get("type").asText() : "string";
                                String desc = prop.has("description") ? prop.get("description").asText() : "";
                                List<String> enumValues = new ArrayList<>();
                                if (prop.has("enum") && prop.get("enum").isArray()) {
                                    for (JsonNode v : prop.get("enum")) {
                                        enumValues.add(v.asText());
                                    }
                                }
                                parameters.put(fieldName, new ToolSpecification.ParameterSpec(type, desc, enumValues));
                            });
                        }
                        // Parse required fields
                        JsonNode requiredArray = inputSchema.get("required");
                        if (requiredArray != null && requiredArray.isArray()) {
                            // Keeps the names of required parameters as text.
                            requiredArray.forEach(req -> required.add(req.asText()));
                        }
                    }
                    tools.add(new ToolSpecification(name, description, parameters, required));
                }
            }
            // Replaces the cached schema, so executeTool only corrects enum values after listTools
            // has run.
            schema.setTools(tools);
            return tools;
        } catch (Exception e) {
            if (e instanceof McpException) {
                throw (McpException) e;
            }
            throw new McpException("Failed to list tools", e);
        }
    }

    @Override
    public String executeTool(String toolName, Map<String, Object> arguments) throws McpException {
        ensureInitialized();
        try {
            ObjectNode argsNode = objectMapper.createObjectNode();
            for (Map.Entry<String, Object> entry : arguments.entrySet()) {
                String paramName = entry.getKey();
                Object value = entry.getValue();
                List<String> enumValues = schema.getEnumValues(toolName, paramName);
                // When the cache has enum values for this parameter, the argument is compared as
                // text ignoring case and replaced by the schema's spelling. For example, enum
                // [CELSIUS, FAHRENHEIT] and argument "celsius" sends "CELSIUS".
                if (!enumValues.isEmpty()) {
                    String stringValue = String.valueOf(value);
                    String matchValue = enumValues.stream()
                            .filter(candidate -> candidate.equalsIgnoreCase(stringValue))
                            .findFirst()
                            .orElse(null);
                    // A value matching no enum entry is left out of the request with a warning,
                    // and the call still proceeds.
                    if (matchValue == null) {
                        LogUtil.warn(getClassName(), "Invalid value '" + stringValue + "' for parameter '" + paramName );
                        continue;
                    }
                    value = matchValue;
                }
                // valueToTree converts maps, lists, numbers and strings into JSON nodes.
                argsNode.set(paramName, objectMapper.valueToTree(value));
            }

            String requestId = "exec-" + UUID.randomUUID();
            ObjectNode params = objectMapper.createObjectNode();
            params.put("name", toolName);
            params.set("arguments", argsNode);
            JRPCRequestDto requestDto = new JRPCRequestDto(
                requestId, 
                JsonRpcMethod.TOOLS_CALL, 
                params
            );

            JsonNode response = sendRpcRequest(requestDto.toJson(objectMapper));
            // A JSON-RPC error member fails the call, and its JSON text goes into the message.
            if (response.has("error")) {
                throw new McpException("Tool execution failed: " + response.get("error"));
            }

            JsonNode result = response.get("result");
            if (result != null && result.has("content")) {
                JsonNode content = result.get("content");
                // Returns only the first content item's text; for content
                // [{"type":"text","text":"42"}, ...] the result is "42". Otherwise the raw result
                // JSON is returned, or "No result" when result is missing.
                if (content != null && !content.isEmpty() && content.isArray() && content.size() > 0 && content.get(0).has("text")) {
                    return content.get(0).get("text").asText();
                }
            }
            return result != null ? result.toString() : "No result";
        } catch (Exception e) {
            // Every failure, including the McpException just above, is wrapped with the tool name.
            throw new McpException("Failed to execute tool: " + toolName, e);
        }
    }

    /**
     * The mode is fixed at construction, so all requests of one client use the same transport.
     */
    private JsonNode sendRpcRequest(ObjectNode request) throws Exception {
        if (mode == TransportMode.STREAM_HTTP) {
            return sendStreamHttpRpc(request);
        } else {
            return sendLegacyRpc(request);
        }
    }


    private JsonNode sendLegacyRpc(ObjectNode request) throws Exception {
        String requestId = request.get("id").asText();
        try {
            String rpcUrl = buildRpcUrl();
            CompletableFuture<JsonNode> future = new CompletableFuture<>();
            // The future is registered before posting so that an SSE reply arriving before the
            // HTTP response returns still finds it.
            pendingRequests.put(requestId, future);

            String json = request.toString();
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(URI.create(rpcUrl))
                    .header("Content-Type", "application/json")
                    .timeout(timeout)
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> response = HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // handleHttpResponse decides whether the answer is in the body or must be awaited on
            // the stream.
            return handleHttpResponse(response, requestId, future);
        } catch (Exception e) {
            // Removes the entry on any failure so a late stream reply completes nothing; an
            // McpException is rethrown unchanged.
            pendingRequests.remove(requestId);
            if (e instanceof McpException) {
                throw e;
            }
            throw new McpException("Failed to send RPC request for ID: " + requestId, e);
        }
    }

    private String buildRpcUrl() {
        try {
            URL url = new URL(baseUrl);
            String root = url.getProtocol() + "://" + url.getHost();
            if (url.getPort() != -1) {
                root += ":" + url.getPort();
            }
            return root + sseMessageEndpoint;
        } catch (MalformedURLException e) {
            // Becomes unchecked here; sendLegacyRpc's catch wraps it in McpException.
            throw new IllegalArgumentException("Invalid base URL: " + baseUrl, e);
        }
    }

    private JsonNode handleHttpResponse(HttpResponse<String> response, String requestId, CompletableFuture<JsonNode> future) throws McpException {
        // A 200 carries the reply in the body, so the stream is not waited on.
        if (response.statusCode() == 200) {
            pendingRequests.remove(requestId);
            try {
                return objectMapper.readTree(response.body());
            } catch (Exception e) {
                throw new McpException("Failed to parse response for request ID: " + requestId, e);
            }
        }
        // A 202 means the server accepted the request and will deliver the reply on the SSE
        // stream.
        if (response.statusCode() == 202) {
            return waitForSseResponse(requestId, future);
        }
        pendingRequests.remove(requestId);
        // Any other status fails with the status code and body.
        throw new McpException("HTTP error: " + response.statusCode() + " - " + response.body(), response.statusCode());
    }

    private JsonNode waitForSseResponse(String requestId, CompletableFuture<JsonNode> future) throws McpException {
        try {
            // Waits a fixed 30 seconds, independent of the constructor's timeout. Every exit path
            // removes the pending entry.
            JsonNode sseResponse = future.get(SSE_RESPONSE_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
            pendingRequests.remove(requestId);
            return sseResponse;
        } catch (TimeoutException e) {
            pendingRequests.remove(requestId);
            throw new McpException("Timeout waiting for response to request ID: " + requestId);
        } catch (ExecutionException e) {
            pendingRequests.remove(requestId);
            Throwable cause = e.getCause();
            // The cause's message comes from clearPendingRequestsWithError, for example "SSE
            // connection lost".
            throw new McpException("Failed to get response for request ID: " + requestId + ". SSE failed with: " + cause.getMessage());
        } catch (InterruptedException e) {
            pendingRequests.remove(requestId);
            // Restores the interrupt flag before converting the interruption.
            Thread.currentThread().interrupt();
            throw new McpException("Interrupted waiting for response to request ID: " + requestId, e);
        }
    }

    /**
     * Streamable HTTP handshake: POSTs initialize to the base URL. It looks for a session id first
     * in the Mcp-Session-Id header, then in a result.sessionId field of the body. The body may be
     * plain JSON or SSE "data:" lines, and reading stops at the first JSON-RPC result. Connection
     * and interruption errors fail the handshake, so initialize leaves the client uninitialized.
     */
    public void initializeHttpSession() throws McpException {
   
        
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode params = objectMapper.createObjectNode();

        params.put("protocolVersion", "2024-11-05");
        params.set("capabilities", objectMapper.createObjectNode());

        ObjectNode clientInfo = objectMapper.createObjectNode();
        // Each handshake names the client with a random eight-character suffix taken from a UUID.
        clientInfo.put("name", "java-mcp-client-" + UUID.randomUUID().toString().substring(0, 8));
        clientInfo.put("version", "1.0");
        params.set("clientInfo", clientInfo);

        String requestId = "init-" + UUID.randomUUID();
        JRPCRequestDto initRequest = new JRPCRequestDto(requestId, JsonRpcMethod.TOOLS_INIT, params);
        String requestJson = initRequest.toJson(objectMapper).toString();

        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(requestJson))
                .build();

        try {
            // The body is taken as a stream so an SSE-style reply can be read line by line and
            // abandoned at the first result.
            HttpResponse<InputStream> response = HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());

            if (response.statusCode() != 200) {
                // On a non-200 status, the whole error body is read into the exception message.
                try (InputStream err = response.body()) {
                    String errBody = new String(err.readAllBytes(), StandardCharsets.UTF_8);
                    throw new McpException("Init failed: HTTP " + response.statusCode() + " - " + errBody);
                }
            }

            // valida header
            Optional<String> sessionIdOpt = response.headers().firstValue("mcp-session-id")
                    .or(() -> response.headers().firstValue("Mcp-Session-Id"));

            // A session id in the header wins, and the body is not read.
            if (sessionIdOpt.isPresent()) {
                this.sessionId = sessionIdOpt.get();
                LogUtil.debug(getClassName(), "MCP Session ID obtained from headers");
                return;
            }

            // parse SSE/body quando não houver header
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    String jsonPayload = null;

                    // "data: {...}" lines yield the text after the prefix and lines starting with
                    // { or [ are taken as JSON. Other lines, such as event: or id: lines, are
                    // skipped.
                    if (line.startsWith("data:")) {
                        jsonPayload = line.substring("data:".length()).trim();
                    } else if (line.startsWith("{") || line.startsWith("[")) {
                        jsonPayload = line.trim();
                    }

                    if (jsonPayload != null && !jsonPayload.isEmpty()) {
                        try {
                            JsonNode json = objectMapper.readTree(jsonPayload);

                            // A session id inside result is accepted as a fallback to the header.
                            if (json.has("result") && json.get("result").has("sessionId")) {
                                this.sessionId = json.get("result").get("sessionId").asText();
                                LogUtil.warn(getClassName(), "MCP Session ID obtained from body");
                                return;
                            }

                            // Any JSON-RPC result ends the handshake, even without a session id.
                            if (json.has("id") && json.has("result")) {
                                LogUtil.warn(getClassName(), "MCP init completed without session ID");
                                return;
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }

            // Reached when the body ends without a result; initialization still succeeds.
            LogUtil.debug(getClassName(), "MCP server did not provide a session ID; proceeding without one");

        } catch (IOException | InterruptedException ex) {
            LogUtil.warn(getClassName(), "Failed to connect to MCP server during initialization: " + ex.getMessage());
            // Restores the interrupt flag before converting the interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new McpException("Initialization failed", ex);
        }
    }


    /**
     * Posts every request to the base URL and sends the session id header only when one is known.
     */
    private JsonNode sendStreamHttpRpc(ObjectNode request) throws Exception {
        String requestJson = objectMapper.writeValueAsString(request);
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl))
                .header("Accept", "application/json, text/event-stream")
                .header("Content-Type", "application/json")
                .timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(requestJson));

        // allow servers to not expose/requires session_id
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            builder.header("Mcp-Session-Id", sessionId);
        }

        HttpRequest httpRequest = builder.build();
        HttpResponse<InputStream> response = HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());

        // Any status other than 200, including 202, fails the request.
        if (response.statusCode() != 200) {
            throw new McpException("HTTP " + response.statusCode());
        }

        // Decodes with the platform's default charset, unlike initializeHttpSession, which uses
        // UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Uses the same line rules as the handshake: blank lines and non-data SSE fields
                // are skipped.
                if (line.trim().isEmpty()) continue;
                String jsonPayload;
                if (line.startsWith("data:")) {
                    jsonPayload = line.substring("data:".length()).trim();
                } else if (line.startsWith("{") || line.startsWith("[")) {
                    jsonPayload = line.trim();
                } else {
                    continue;
                }
                try {
                    JsonNode json = objectMapper.readTree(jsonPayload);
                    // Only a message whose id text equals the request's id and that has result or
                    // error ends the read. Other messages, such as notifications, are passed over.
                    if (json.has("id") && json.get("id").asText().equals(request.get("id").asText())) {
                        if (json.has("result") || json.has("error")) {
                            return json;
                        }
                    }
                } catch (Exception ignore) {
                    // Lines that fail to parse are skipped, with a debug log.
                    LogUtil.debug(getClassName(), "Skipping non-JSON line: " + line);
                }
            }
        }
        // Reached when the stream ends without a matching reply.
        throw new McpException("No response received for request " + request.get("id").asText());
    }

    @Override
    public void close() throws McpException {
        // Waiting requests fail first, so callers blocked in waitForSseResponse are released.
        clearPendingRequestsWithError("Client shutting down");
        if (eventSource != null) {
            eventSource.cancel();
        }
        schema.clear();
        // Resetting these makes a later call run the handshake again through ensureInitialized.
        initialized = false;
        sessionId = null;
        if (okHttpClient != null) {
            // Cancels OkHttp calls, stops its executor and evicts pooled connections; the shared
            // static HTTP_CLIENT is left untouched.
            okHttpClient.dispatcher().cancelAll();
            okHttpClient.dispatcher().executorService().shutdown();
            okHttpClient.connectionPool().evictAll();
        }
    }
}
