/*
 * Turns one text into a float vector by posting a JSON request to an embeddings endpoint and
 * reading the first vector in the reply. embed takes the base URL, model, optional dimension and
 * API key from the config, builds the body with Gson, and sends it through one static OkHttp
 * client that all instances share. It reports HTTP errors, malformed replies and I/O failures as
 * AgentException. shutdown releases that shared client, so it affects every instance at once.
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
 * Embedding implementation using the OpenAI embeddings API (POST {baseUrl}/embeddings).
 */
public class OpenAIEmbedding implements AgentEmbedding {

    private static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
            .create();
    private static final MediaType JSON = MediaType.parse("application/json");

    /**
     * A single client shared by every instance, so OkHttp's connection pool and threads are reused
     * across calls.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final EmbeddingConfig config;

    public OpenAIEmbedding(EmbeddingConfig config) {
        this.config = config;
    }

    @Override
    public float[] embed(String text) throws AgentException {
        String baseUrl = config.getBaseUrl();
        // A null or empty base URL falls back to the public v1 endpoint.
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://api.openai.com/v1";
        }
        // Only one trailing slash is removed, so ".../v1/" gives ".../v1/embeddings" rather than a
        // doubled slash.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        String model = config.getModel();
        // This check runs before any network call, so a missing model fails fast without a
        // request.
        if (model == null || model.isEmpty()) {
            throw new AgentException("Missing model configuration");
        }

        // Format: {"model": "...", "input": "...", "dimensions": n}
        com.google.gson.JsonObject requestBodyJson = new com.google.gson.JsonObject();
        requestBodyJson.addProperty("model", model);
        requestBodyJson.addProperty("input", text);
        // Same rule as Gemini: a dimension that does not parse as an int is not sent.
        Object dim = config.getAdditionalParams().get("dimension");
        if (dim != null) {
            try {
                // The value is parsed from toString(), so "256" or an Integer 256 both send 256,
                // while a Double 256.0 becomes "256.0" and is dropped.
                requestBodyJson.addProperty("dimensions", Integer.parseInt(dim.toString()));
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        RequestBody body = RequestBody.create(gson.toJson(requestBodyJson), JSON);

        Request httpRequest = new Request.Builder()
                .url(baseUrl + "/embeddings")
                .addHeader("Authorization", "Bearer " + config.getApiKey())
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        // try-with-resources closes the response and its body on every path, including when an
        // AgentException is thrown inside.
        try (Response response = HTTP_CLIENT.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                // The server's error body is added to the message so the failure reason reaches
                // the caller.
                String errorBody = response.body() != null ? response.body().string() : "No error details";
                throw new AgentException("OpenAI embedding failed: " + response.code() + " - " + response.message() + " | " + errorBody);
            }

            String responseBody = response.body().string();

            // Format: {"data": [{"embedding": [...]}], ...}
            com.google.gson.JsonObject jsonResponse = gson.fromJson(responseBody, com.google.gson.JsonObject.class);
            com.google.gson.JsonArray data = jsonResponse.getAsJsonArray("data");
            // Only the first element of "data" is read, because a single string input yields one
            // embedding.
            if (data == null || data.size() == 0 || !data.get(0).getAsJsonObject().has("embedding")) {
                throw new AgentException("Invalid response from OpenAI: " + responseBody);
            }

            com.google.gson.JsonArray values = data.get(0).getAsJsonObject().getAsJsonArray("embedding");
            float[] embedding = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
                // getAsFloat narrows each JSON number to float.
                embedding[i] = values.get(i).getAsFloat();
            }
            return embedding;

        } catch (java.io.IOException e) {
            // Connection failures, timeouts and body-read errors all land here, and only their
            // message is kept.
            throw new AgentException("Error calling OpenAI Embedding API: " + e.getMessage());
        }
    }

    /**
     * Releases the shared client's threads and pooled connections when the bundle stops.
     */
    public static void shutdown() {
        HTTP_CLIENT.dispatcher().executorService().shutdown();
        HTTP_CLIENT.connectionPool().evictAll();
    }
}
