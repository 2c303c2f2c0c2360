package org.prinevik.ai.assistant.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;

import org.prinevik.ai.agent.utils.ReleasableHttpClient;

/**
 * JSON and HTTP helpers for the assistant's calls to the remote AI API.
 */
public final class HttpUtils {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    /** Shared client; released with the others when the bundle stops. */
    private static final ReleasableHttpClient CLIENT = new ReleasableHttpClient(HttpClient::newBuilder);

    private HttpUtils() {
    }

    public static HttpClient client() {
        return CLIENT.get();
    }

    /**
     * Joins the configured domain and a relative endpoint path with one slash, e.g.
     * "https://host/" and "api/v1/chat/completions" give "https://host/api/v1/chat/completions".
     */
    public static URI buildUri(String domain, String endpoint) {
        String base = domain.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return URI.create(base + "/" + endpoint);
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write JSON: " + e.getOriginalMessage(), e);
        }
    }
}
