/*
 * Exposes a remote Mem0 memory store to an agent, both as six callable tool functions and as a
 * memory backend. execute routes a tool call by its name to one backend method. That method builds
 * a JSON request, sends it through one shared HTTP client with the configured API key and base
 * address, and returns the response body or a small fixed JSON result. Key and address are read
 * from the plugin properties on every call, so changes apply to the next request. Backend methods
 * signal failure by throwing, and execute logs that and turns it into an {"error": ...} string.
 */
package org.prinevik.ai.agent.lib;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentTaskMetadata;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.IMemoryBackend;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.ReleasableHttpClient;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class Mem0MemoryTool extends AgentToolAbstract implements IMemoryBackend<String> {

    /**
     * Static, so every instance shares one client. The supplier sets a 10-second connect timeout,
     * and each request adds its own 20-second overall timeout.
     */
    private static final ReleasableHttpClient HTTP_CLIENT = new ReleasableHttpClient(() -> HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)));
    
    private static final String MSG_ROLE_KEY = "role";
    private static final String MSG_CONTENT_KEY = "content";
    /**
     * Roles are compared after trimming and lowercasing, so any other role, such as system or
     * tool, is dropped before storing.
     */
    private static final Set<String> MSG_ALLOWED_ROLES = Set.of("user", "assistant");

    @Override
    public String getName() {
        return "Mem0MemoryTool";
    }

    @Override
    public String getVersion() {
        // The version is looked up under AgentBuilder's class in the shared bundle, not under this
        // tool's class.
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
    public String getInfoTemplate() {
        String nameLabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
        String descLabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + nameLabel + "</dt><dd>Mem0 Agent Memory Tool</dd><dt>" + descLabel + "</dt><dd>Store and recall conversation messages using Mem0.</dd></dl></div>";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/Mem0MemoryTool.json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-brain\"></i>";
    }

    @Override
    public Functions getFunctions() {

        Functions functions = new Functions();

        Function store = new Function("store",
                getPropertyString("storeDescription"));
        Function recall = new Function("recall",
                getPropertyString("recallDescription"));
        Function query = new Function("query",
                getPropertyString("queryDescription"));
        // Only query, deleteById and batchDelete take arguments; store, recall and clear act on
        // the current agent and user without any model input.
        query.addParameter("query", Function.ParameterType.STRING, "The search query to match against stored messages.");
        Function clear = new Function("clear",
                getPropertyString("clearDescription"));

        Function deleteById = new Function("deleteById",
                getPropertyString("deleteByIdDescription"));
        deleteById.addParameter("memory_id", Function.ParameterType.STRING, "The ID of the memory to delete.", false, true);

        Function batchDelete = new Function("batchDelete",
                getPropertyString("batchDeleteDescription"));
        batchDelete.addParameter("memory_ids", Function.ParameterType.STRING, "Array of memory IDs to delete. Max 1000 IDs per call.", true, true);

        functions.add(store);
        functions.add(recall);
        functions.add(query);
        functions.add(clear);
        functions.add(deleteById);
        functions.add(batchDelete);

        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        AgentTaskMetadata metadata = call.getMetadata();
        JSONObject args = call.getArguments();
        String function = call.getName();
        // Calls without an agent id all share the single scope "default" in the remote store.
        String agentId = metadata.getAgentId() != null ? metadata.getAgentId() : "default";
        // The user id comes from the current workflow user, never from the model's arguments, so a
        // call cannot target another user's memories.
        String userId = WorkflowUtil.getCurrentUsername();

        try {
            return switch (function) {
                // store takes the conversation from the task metadata, not from arguments, so the
                // model triggers it without supplying text.
                case "store" -> store(agentId, userId, metadata.getMessages());

                case "recall" -> recall(agentId, userId);

                case "query" -> {
                    // org.json's getString throws when the key is missing or not a string; the
                    // catch below turns that into an error result.
                    String query = args.getString("query");
                    yield query(agentId, userId, query);
                }

                case "clear" -> clear(agentId, userId);

                case "deleteById" -> {
                    String memoryId = args.getString("memory_id");
                    yield deleteById(memoryId);
                }

                case "batchDelete" -> {
                    // Each element is stringified, so a numeric id 42 becomes "42".
                    List<String> memoryIds = args.getJSONArray("memory_ids").toList().stream()
                            .map(Object::toString)
                            .collect(Collectors.toList());
                    yield batchDelete(memoryIds);
                }

                // An unknown name is answered with error JSON rather than an exception.
                default -> "{\"error\": \"Unknown function: " + function + "\"}";
            };
        } catch (Exception e) {
            // Any exception, including non-success HTTP statuses and failures from send, is logged
            // with agent and user and returned as error JSON carrying the exception message, so
            // the agent sees failure as ordinary tool output.
            LogUtil.error(getClassName(), e, String.format("Exception in [%s], agent=%s, user=%s: %s", function, agentId, userId, e.getMessage()));
            return "{\"error\": \"" + e.getMessage() + "\"}";
        }
    }

    @Override
    public String store(String agentId, String userId, Messages messages) throws Exception {
        String apiKey = getPropertyString("apiKey");

        JSONObject body = new JSONObject();
        // Messages are filtered to user and assistant text first; if none survive, an empty array
        // is still posted.
        body.put("messages", transformMessages(messages));
        body.put("user_id", userId);
        body.put("agent_id", agentId);
        // The traced body holds ids and messages; the API key travels only in the Authorization
        // header and is not part of it.
        AgentTrace.recordRequest(body);

        HttpRequest request = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .uri(URI.create(getBaseUrl() + "/v1/memories/"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Token " + apiKey)
                .build();

        HttpResponse<String> response = HTTP_CLIENT.get().send(request, HttpResponse.BodyHandlers.ofString());
        logHttp("store", "POST", "/v1/memories/", agentId, userId, response.statusCode());
        // Only 200 counts as success here; any other status, even another 2xx, raises an
        // IOException carrying status and body.
        if (response.statusCode() != 200) {
            logHttpError("store", "POST", "/v1/memories/", agentId, userId, response.statusCode());
            throw new IOException("Mem0 POST failed, HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    @Override
    public String recall(String agentId, String userId) throws Exception {
        // get memories of the user, sorted ascending
        String apiKey = getPropertyString("apiKey");

        // Only the user filters this listing, so memories stored by every agent for this user come
        // back, oldest first. For user "john doe" the query string is user_id=john+doe&sort=asc.
        String uri = getBaseUrl() + "/v1/memories/?user_id=" + encode(userId) + "&sort=asc";

        HttpRequest request = HttpRequest.newBuilder()
                .GET()
                .uri(URI.create(uri))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Token " + apiKey)
                .build();

        HttpResponse<String> response = HTTP_CLIENT.get().send(request, HttpResponse.BodyHandlers.ofString());
        logHttp("recall", "GET", "/v1/memories/", agentId, userId, response.statusCode());
        if (response.statusCode() != 200) {
            logHttpError("recall", "GET", "/v1/memories/", agentId, userId, response.statusCode());
            throw new IOException("Mem0 GET failed, HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    @Override
    public String query(String agentId, String userId, String query) throws Exception {
        String apiKey = getPropertyString("apiKey");
        JsonObject body = new JsonObject();
        JsonObject filters = new JsonObject();
        JsonArray orConditions = new JsonArray();
        JsonObject userFilter = new JsonObject();
        JsonObject agentFilter = new JsonObject();
        JsonObject inClause = new JsonObject();
        userFilter.addProperty("user_id", userId);
        orConditions.add(userFilter);
        // For user "alice" and agent "a1" the body becomes
        // {"query":...,"filters":{"OR":[{"user_id":"alice"},{"agent_id":{"in":["a1"]}}]}},
        // matching memories of either the user or the agent.
        inClause.add("in", new Gson().toJsonTree(new String[]{agentId}));
        agentFilter.add("agent_id", inClause);
        orConditions.add(agentFilter);
        filters.add("OR", orConditions);
        body.addProperty("query", query);
        body.add("filters", filters);
        // The Gson body is re-parsed through its string form because the trace accepts org.json
        // objects.
        AgentTrace.recordRequest(new JSONObject(body.toString()));
        // Search uses the v2 endpoint, while every other call here uses v1 paths.
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString(), java.nio.charset.StandardCharsets.UTF_8))
                .uri(java.net.URI.create(getBaseUrl() + "/v2/memories/search/"))
                .timeout(java.time.Duration.ofSeconds(20))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Token " + apiKey)
                .build();
        java.net.http.HttpResponse<String> response = HTTP_CLIENT.get().send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        logHttp("query", "POST", "/v2/memories/search/", agentId, userId, response.statusCode());
        if (response.statusCode() != 200) {
            logHttpError("query", "POST", "/v2/memories/search/", agentId, userId, response.statusCode());
            throw new IOException("Mem0 POST failed, HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    @Override
    public String clear(String agentId, String userId) throws Exception {
        String apiKey = getPropertyString("apiKey");

        String endpoint = getBaseUrl() + "/v1/memories/";

        // Delete by both user_id and agent_id
        Map<String, String> idTypeMap = Map.of(
            "user_id", userId,
            "agent_id", agentId
        );

        // Map.of gives no fixed iteration order, so either DELETE may go first. If the first
        // fails, the thrown exception stops the loop and the second is never sent, leaving a
        // partial clear.
        for (Map.Entry<String, String> entry : idTypeMap.entrySet()) {
            String idType = entry.getKey();
            String idValue = entry.getValue();
            String queryParam = idType + "=" + encode(idValue);

            HttpRequest request = HttpRequest.newBuilder()
                    .DELETE()
                    .uri(URI.create(endpoint + "?" + queryParam))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Authorization", "Token " + apiKey)
                    .build();

            HttpResponse<String> response = HTTP_CLIENT.get().send(request, HttpResponse.BodyHandlers.ofString());
            // Each request is logged with only its own id filled in; the other slot shows "-".
            logHttp("clear", "DELETE", "/v1/memories/", idType.equals("agent_id") ? idValue : "-", idType.equals("user_id") ? idValue : "-", response.statusCode());
            int status = response.statusCode();
            if (status != 204 && status != 200) {
                logHttpError("clear", "DELETE", "/v1/memories/", idType.equals("agent_id") ? agentId : "-", idType.equals("user_id") ? userId : "-", status);
                throw new IOException("Mem0 DELETE failed, HTTP " + status + ": " + response.body());
            }
        }
        // The fixed result is returned only after both deletes answered 200 or 204.
        return "{\"result\": \"cleared\"}";
    }

    @Override
    public String batchDelete(List<String> memoryIds) throws Exception {
        String apiKey = getPropertyString("apiKey");
        // A null or empty list returns error JSON without any request.
        if (memoryIds == null || memoryIds.isEmpty()) {
            return "{\"error\": \"No memory IDs provided for batch deletion.\"}";
        }
        
        // format: {"memories": [{"memory_id": "id1"}, {"memory_id": "id2"}, ...]}
        JsonArray memoriesArray = new JsonArray();
        // Ids ["a","b"] become {"memories":[{"memory_id":"a"},{"memory_id":"b"}]}; duplicates and
        // the list length are passed through unchanged.
        for (String memoryId : memoryIds) {
            JsonObject memObj = new JsonObject();
            memObj.addProperty("memory_id", memoryId);
            memoriesArray.add(memObj);
        }

        JsonObject body = new JsonObject();
        body.add("memories", memoriesArray);
        AgentTrace.recordRequest(new JSONObject(body.toString()));

        // The later method("DELETE", ...) call replaces the bodiless DELETE() set earlier, which
        // is what lets the JSON list travel in the DELETE request's body.
        HttpRequest request = HttpRequest.newBuilder()
                .DELETE()
                .uri(URI.create(getBaseUrl() + "/v1/batch/"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Token " + apiKey)
                .method("DELETE", HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> response = HTTP_CLIENT.get().send(request, HttpResponse.BodyHandlers.ofString());
        logHttp("batchDelete", "DELETE", "/v1/batch/", "-", "-", response.statusCode());
        
        if (response.statusCode() != 200 && response.statusCode() != 204) {
            logHttpError("batchDelete", "DELETE", "/v1/batch/", "-", "-", response.statusCode());
            throw new IOException("Mem0 batch delete failed, HTTP " + response.statusCode() + ": " + response.body());
        }

        // On success the server's own response text is returned to the caller.
        return response.body() != null ? response.body() : "{\"result\": \"batch deleted\"}";
    }

    @Override
    public String deleteById(String id) throws Exception {
        String apiKey = getPropertyString("apiKey");

        // A null or empty id returns error JSON without any request.
        if (id == null || id.isEmpty()) {
            return "{\"error\": \"Memory ID is required for deletion.\"}";
        }

        // The id is URL-encoded into its own path segment with a trailing slash, so "ab/c" becomes
        // /v1/memories/ab%2Fc/ rather than an extra path level.
        HttpRequest request = HttpRequest.newBuilder()
                .DELETE()
                .uri(URI.create(getBaseUrl() + "/v1/memories/" + encode(id) + "/"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Token " + apiKey)
                .build();

        HttpResponse<String> response = HTTP_CLIENT.get().send(request, HttpResponse.BodyHandlers.ofString());
        logHttp("deleteById", "DELETE", "/v1/memories/" + encode(id), "-", "-", response.statusCode());
        if (response.statusCode() != 204 && response.statusCode() != 200) {
            logHttpError("deleteById", "DELETE", "/v1/memories/" + encode(id), "-", "-", response.statusCode());
            throw new IOException("Mem0 DELETE failed, HTTP " + response.statusCode() + ": " + response.body());
        }

        // On success the server's body is discarded in favour of this fixed result.
        return "{\"result\": \"deleted\"}";
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------
    private String getBaseUrl() {
        String url = getPropertyString("baseUrl");
        if (url == null || url.isEmpty()) {
            url = "https://api.mem0.ai";
        }
        // Remove trailing slashes if present
        url = url.replaceAll("/+$", "");
        return url;
    }

    private String encode(String value) {
        // This is form encoding: a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private void logHttp(String method, String httpMethod, String path, String agentId, String userId, int status) {
        LogUtil.debug(getClassName(), String.format("[%s] %s %s | agent=%s user=%s status=%d", method, httpMethod, path, agentId, userId, status));
    }

    private void logHttpError(String method, String httpMethod, String path, String agentId, String userId, int status) {
        // No throwable is passed, so only the status is logged; the response body appears only in
        // the exception the caller throws.
        LogUtil.error(getClassName(), null, String.format("[%s] HTTP %s %s failed | agent=%s user=%s status=%d", method, httpMethod, path, agentId, userId, status));
    }

    private JSONArray transformMessages(JSONArray messages) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            if (msg == null) {
                continue;
            }
            // The role is normalised, so " Assistant" becomes "assistant"; a missing role becomes
            // "", which is not allowed and is skipped.
            String role = msg.optString(MSG_ROLE_KEY, "").trim().toLowerCase();
            if (!MSG_ALLOWED_ROLES.contains(role)) {
                continue;
            }
            // Whitespace-only string content is not empty here, so such a message is kept; only
            // content that extracts to "" is skipped.
            String content = extractTextContent(msg.opt(MSG_CONTENT_KEY));
            if (content.isEmpty()) {
                continue;
            }
            // The rebuilt object carries just role and content; any other keys on the original
            // message are dropped.
            filtered.put(new JSONObject().put(MSG_ROLE_KEY, role).put(MSG_CONTENT_KEY, content));
        }
        return filtered;
    }

    private String extractTextContent(Object contentObj) {
        if (contentObj instanceof String) {
            // Plain string content is returned as is, without trimming.
            return (String) contentObj;
        }
        if (contentObj instanceof JSONArray) {
            // Array content is treated as parts: each part's "text" is trimmed and non-empty ones
            // are joined with newlines. So [{"text":" hi "},{"type":"image"},{"text":"there"}]
            // yields "hi\nthere".
            JSONArray arr = (JSONArray) contentObj;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject part = arr.optJSONObject(i);
                if (part != null) {
                    String text = part.optString("text", "").trim();
                    if (!text.isEmpty()) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(text);
                    }
                }
            }
            return sb.toString().trim();
        }
        // Null or any other type yields "", which makes transformMessages drop the message.
        return "";
    }
}
