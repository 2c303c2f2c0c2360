/*
 * Turns one text string into a float vector by posting it to the Gemini embedContent endpoint and
 * reading back the returned values. The embed method builds the URL from the config's base URL,
 * model and API key, assembles a JSON body with a task type and optional output size, sends it
 * synchronously through one OkHttp client shared by all instances, and parses the reply. HTTP
 * errors, transport errors and malformed replies are all raised as AgentException. The static
 * shutdown acts on that shared client, independent of any instance.
 */
package org.prinevik.ai.agent.lib.embedding;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.prinevik.ai.agent.embedding.AgentEmbedding;
import org.prinevik.ai.agent.embedding.EmbeddingConfig;
import org.prinevik.ai.agent.model.AgentException;

/**
 * Embedding implementation using Google Gemini Embedding API.
 */
public class GeminiEmbedding implements AgentEmbedding {

    private static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
            .create();
    private static final MediaType JSON = MediaType.parse("application/json");

    /**
     * Static, so every instance reuses one dispatcher and connection pool, and shutdown affects
     * all of them at once.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final EmbeddingConfig config;

    public GeminiEmbedding(EmbeddingConfig config) {
        this.config = config;
    }

    @Override
    public float[] embed(String text) throws AgentException {
        String baseUrl = config.getBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://generativelanguage.googleapis.com/v1beta";
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        
        String model = config.getModel();
        if (model == null || model.isEmpty()) {
            throw new AgentException("Missing model configuration");
        }
        
        // Ensure model name starts with models/
        String modelPath = model;
        if (!modelPath.startsWith("models/")) {
            modelPath = "models/" + modelPath;
        }

        // With the default base and model "abc", this gives
        // ".../v1beta/models/abc:embedContent?key=" followed by the configured key.
        String endpoint = baseUrl + "/" + modelPath + ":embedContent?key=" + config.getApiKey();

        // Create Gemini-specific request body
        // Gemini API uses 'content' object for embedding, not 'input' string directly
        // Format: {"content": {"parts": [{"text": "..."}]}}
        
        com.google.gson.JsonObject partObj = new com.google.gson.JsonObject();
        partObj.addProperty("text", text);
        
        com.google.gson.JsonObject contentObj = new com.google.gson.JsonObject();
        com.google.gson.JsonArray partsArray = new com.google.gson.JsonArray();
        partsArray.add(partObj);
        contentObj.add("parts", partsArray);
        
        com.google.gson.JsonObject requestBodyJson = new com.google.gson.JsonObject();
        // model is already in the URL, so we don't need to add it to body for Gemini embedding
        requestBodyJson.add("content", contentObj);
        
        // Gemini specific optimizations
        if (config.getAdditionalParams() != null) {
            // The camelCase key wins; the snake_case key is read only when "taskType" is absent.
            Object taskType = config.getAdditionalParams().get("taskType");
            if (taskType == null) taskType = config.getAdditionalParams().get("task_type");
            
            if (taskType != null) {
                requestBodyJson.addProperty("taskType", taskType.toString());
            } else {
                // Both this branch and the no-params branch fall back to RETRIEVAL_DOCUMENT, so a
                // task type is always sent.
                requestBodyJson.addProperty("taskType", "RETRIEVAL_DOCUMENT");
            }
            
            Object dim = config.getAdditionalParams().get("dimension");
            if (dim != null) {
                 try {
                     // A dimension of "256" or Integer 256 becomes outputDimensionality 256; a
                     // value that does not parse, such as "large", leaves the field out instead of
                     // failing the call.
                     requestBodyJson.addProperty("outputDimensionality", Integer.parseInt(dim.toString()));
                 } catch (NumberFormatException e) {
                     // ignore
                 }
            }
        } else {
            requestBodyJson.addProperty("taskType", "RETRIEVAL_DOCUMENT");
        }

        RequestBody body = RequestBody.create(gson.toJson(requestBodyJson), JSON);

        Request httpRequest = new Request.Builder()
                .url(endpoint)
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        try (Response response = HTTP_CLIENT.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                // The error body is folded into the exception message; try-with-resources still
                // closes the response on this path.
                String errorBody = response.body() != null ? response.body().string() : "No error details";
                throw new AgentException("Gemini embedding failed: " + response.code() + " - " + response.message() + " | " + errorBody);
            }

            String responseBody = response.body().string();
            
            // Parse Gemini response
            // Format: {"embedding": {"values": [...]}}
            com.google.gson.JsonObject jsonResponse = gson.fromJson(responseBody, com.google.gson.JsonObject.class);
            
            // A reply without an "embedding" object yields null here, which the next check reports
            // together with the raw body.
            com.google.gson.JsonObject embeddingObj = jsonResponse.getAsJsonObject("embedding");
            if (embeddingObj == null || !embeddingObj.has("values")) {
                 throw new AgentException("Invalid response from Gemini: " + responseBody);
            }
            
            com.google.gson.JsonArray values = embeddingObj.getAsJsonArray("values");
            // The vector length is whatever the server returns, not a configured size; each JSON
            // number is narrowed to float by getAsFloat.
            float[] embedding = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
                embedding[i] = values.get(i).getAsFloat();
            }
            return embedding;
            
        } catch (java.io.IOException e) {
            // Only the IOException's message is kept; the original exception is not attached as a
            // cause.
            throw new AgentException("Error calling Gemini Embedding API: " + e.getMessage());
        }
    }

    /**
     * Releases the shared client's threads and pooled connections when the bundle stops.
     */
    public static void shutdown() {
        // Stops the dispatcher's executor and drops pooled connections of the shared client.
        HTTP_CLIENT.dispatcher().executorService().shutdown();
        HTTP_CLIENT.connectionPool().evictAll();
    }
}
