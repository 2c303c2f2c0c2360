/*
 * Sends three remote agent-generation requests as JSON POSTs and parses each reply into its own
 * response type. Each public call builds a body with the query, model class, model name and
 * resolved API key, plus a proposal list or a structure object that the caller supplies, then
 * hands it to sendJsonPost. That helper logs a masked copy, sends through the shared HTTP client
 * and turns non-2xx replies into AgentApiException. The service keeps no state between calls, and
 * every failure is returned inside a vavr Try rather than thrown.
 */
package org.prinevik.ai.designer.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.control.Try;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.prinevik.ai.designer.dto.AgentPrinevikResponse;
import org.prinevik.ai.designer.dto.AgentProposalResponse;
import org.prinevik.ai.designer.dto.AgentStructureResponse;
import org.prinevik.ai.designer.model.ApiServiceConfig;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Service class for handling API calls related to agent proposals, structures, and configurations.
 * Provides methods to interact with a remote API for generating and managing AI agents.
 * Handles JSON requests and responses, including error handling and logging.
 *
 */
@Service
public class AgentApiService {
    /**
     * One mapper, created once per service instance, is reused by every response parse.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final String baseUrl;
    private final String defaultApiKey;

    public AgentApiService(String baseUrl, String defaultApiKey) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // May be null or blank, in which case resolveApiKey needs each call to supply its own key.
        this.defaultApiKey = defaultApiKey;
    }

    // -------- Step 1: /api/v1/agent_proposal --------

    public Try<AgentProposalResponse> callAgentProposal(String query, ApiServiceConfig config) {
        // Try.of captures any exception, such as a missing key, a null config or a non-2xx reply,
        // as a Failure.
        return Try.of(() -> {
            JSONObject req = new JSONObject();
            req.put("query", query);
            req.put("llm_model_class", config.modelClass);
            req.put("llm_model_name", config.modelName);
            // The body key prefers the config's key over the default; see resolveApiKey.
            req.put("api_key", resolveApiKey(config.apiKey));

            String resp = sendJsonPost(baseUrl + "/api/v1/agent_proposal", req);
            return new AgentProposalResponse().parseResponse(resp, objectMapper);
        });
    }

    // -------- Step 2: /api/v1/agent_structure --------

    public Try<AgentStructureResponse> callAgentStructure(String query,
                                                          ApiServiceConfig config,
                                                          List<String> agentProposal) {
        return Try.of(() -> {
            JSONObject req = new JSONObject();
            req.put("query", query);
            req.put("llm_model_class", config.modelClass);
            req.put("llm_model_name", config.modelName);
            req.put("api_key", resolveApiKey(config.apiKey));
            req.put("agent_proposal", new JSONArray(agentProposal));

            String resp = sendJsonPost(baseUrl + "/api/v1/agent_structure", req);
            return new AgentStructureResponse().parseResponse(resp, objectMapper);
        });
    }

    // -------- Step 3: /api/v1/agent_structure_to_prinevik_agent --------

    public Try<AgentPrinevikResponse> callStructureToPrinevikAgent(String query,
                                                             ApiServiceConfig config,
                                                             JSONObject agentStructure) {
        return Try.of(() -> {
            JSONObject req = new JSONObject();
            req.put("query", query);
            req.put("llm_model_class", config.modelClass);
            req.put("llm_model_name", config.modelName);
            req.put("api_key", resolveApiKey(config.apiKey));
            // The structure is embedded as a nested JSON object, not as a string.
            req.put("agent_structure", agentStructure);

            String resp = sendJsonPost(baseUrl + "/api/v1/agent_structure_to_prinevik_agent", req);
            return new AgentPrinevikResponse().parseResponse(resp, objectMapper);
        });
    }

    // -------- Helpers --------

    private String sendJsonPost(String url, JSONObject body) throws Exception {
        // The Bearer header uses the default key, or the body's api_key when there is no default
        // key. With neither key available, this throws before sending.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(240))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + resolveApiKey(defaultApiKey != null && !defaultApiKey.isBlank() ? defaultApiKey : body.optString("api_key")))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // Mask the API key before logging the request body
        JSONObject logBody = new JSONObject(body.toString());
        // logBody is a separate copy parsed from the body text, so masking it leaves the sent body
        // unchanged; the header key can differ from the body key, e.g. default "D" and config key
        // "O" send "O" in the body and "D" in the header.
        if (logBody.has("api_key")) {
            logBody.put("api_key", "***");
        }
        LogUtil.info(AgentApiService.class.getName(), "POST "+url+" => "+logBody);
        // Blocks the calling thread until the reply arrives or the 240-second timeout fires; a
        // timeout surfaces as an exception inside the caller's Try.
        HttpResponse<String> resp = HttpClientProvider.getClient()
                .send(req, HttpResponse.BodyHandlers.ofString());

        LogUtil.info(AgentApiService.class.getName(), "Response status= "+ resp.statusCode()+"body="+resp.body());

        // Any status from 200 to 299 counts as success, and the raw body goes to the response
        // type's parser.
        if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
            return resp.body();
        } else {
            String resBody = resp.body();
            String errorMessage = "Unknown error";

            // The error text comes from the reply's "message" field; a JSON reply without that
            // field keeps "Unknown error", and a non-JSON reply uses the raw body unless it is
            // empty.
            try {
                JSONObject errorResponse = new JSONObject(resBody);
                errorMessage = errorResponse.optString("message",errorMessage);
            } catch (Exception e) {
                LogUtil.error(AgentApiService.class.getName(),e,"Failed to parse error response");
                errorMessage = (resBody != null && !resBody.isEmpty()) ? resBody : errorMessage;
            }
            // E.g. a 404 with body {"message":"x"} gives "Non-2xx from <url>: 404 x".
            throw new AgentApiException("Non-2xx from " + url + ": " + resp.statusCode() + " " + errorMessage);
        }
    }

    /**
     * Picks the first non-blank key, the override and then the default; e.g. an override of "  "
     * falls through to the default. With neither, it throws, which the public calls report as a
     * Try failure.
     */
    private String resolveApiKey(String override) {
        if (override != null && !override.isBlank()) return override;
        if (defaultApiKey != null && !defaultApiKey.isBlank()) return defaultApiKey;
        throw new AgentApiException("No API key provided (neither override nor default available).");
    }

    /**
     * Unchecked, so it can be thrown from inside the Try lambdas and helpers without throws
     * declarations.
     */
    public static class AgentApiException extends RuntimeException {
        public AgentApiException(String msg) { super(msg); }
    }
}
