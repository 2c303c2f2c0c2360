/*
 * Builds JSON request bodies from a query, a model config and optional base64 images, posts them
 * to two backend endpoints under one base URL, and parses each reply into a FormDesignResponse.
 * The public calls wrap all of their work in Try.of, so a missing key, a transport error, a
 * non-2xx status or a parse error comes back as a failed Try instead of being thrown. Every
 * request goes through sendJsonPost, which uses the shared client from HttpClientProvider. The
 * body's api_key prefers the config's key, but the Authorization header always uses the
 * constructor default.
 */
package org.prinevik.ai.designer.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.control.Try;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.prinevik.ai.designer.dto.FormDesignResponse;
import org.prinevik.ai.designer.model.ApiServiceConfig;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class FormApiService {

    /**
     * One mapper is reused for every parse and handed to FormDesignResponse.parseResponse.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String baseUrl;
    private final String defaultApiKey;

    /**
     * @param baseUrl       e.g. "https://backend.example"
     * @param defaultApiKey key sent in the Authorization header and used when a
     *                      request carries no key of its own
     */
    public FormApiService(String baseUrl, String defaultApiKey) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.defaultApiKey = defaultApiKey;
    }

    public Try<FormDesignResponse> callFormDesign(String query, ApiServiceConfig config, List<String> imageBase64List) {
        return Try.of(() -> {
            JSONObject req = new JSONObject();
            req.put("query", query);
            req.put("llm_model_class", config.modelClass);
            req.put("llm_model_name", config.modelName);
            // If no key resolves, FormApiException is thrown inside the lambda, so the Try fails
            // before any request is sent.
            req.put("api_key", resolveApiKey(config.apiKey));

            // A null list and an empty list both send an empty array, so the field is always
            // present.
            if (imageBase64List != null && !imageBase64List.isEmpty()) {
                req.put("image_base_64_list", new JSONArray(imageBase64List));
            } else {
                req.put("image_base_64_list", new JSONArray());

            }

            // custom_llm_url is added only when modelClass is exactly "Custom" and the URL is
            // non-empty; otherwise the field is omitted, unlike callProcessCorrection, which sends
            // "".
            if ("Custom".equals(config.modelClass) && config.customLlmUrl != null && !config.customLlmUrl.isEmpty()) {
                req.put("custom_llm_url", config.customLlmUrl);
            }
            String resp = sendJsonPost(baseUrl + "/api/v1/add_form_design", req);

            return new FormDesignResponse().parseResponse(resp, objectMapper);
        });
    }

    /**
     * Builds the same body as the three-argument overload, plus the return_single_form flag.
     */
    public Try<FormDesignResponse> callFormDesign(String query, ApiServiceConfig config, List<String> imageBase64List, Boolean returnOneForm) {
        return Try.of(() -> {
            JSONObject req = new JSONObject();
            req.put("query", query);
            req.put("llm_model_class", config.modelClass);
            req.put("llm_model_name", config.modelName);
            req.put("api_key", resolveApiKey(config.apiKey));

            if (imageBase64List != null && !imageBase64List.isEmpty()) {
                req.put("image_base_64_list", new JSONArray(imageBase64List));
            } else {
                req.put("image_base_64_list", new JSONArray());
            }

            if ("Custom".equals(config.modelClass) &&
                config.customLlmUrl != null && !config.customLlmUrl.isEmpty()) {
                req.put("custom_llm_url", config.customLlmUrl);
            }
            req.put("return_single_form", returnOneForm);
            String resp = sendJsonPost(baseUrl + "/api/v1/add_form_design", req);

            return new FormDesignResponse().parseResponse(resp, objectMapper);
        });
    }

    /**
     * Asks the backend to revise already designed forms; the process-level fields are sent as
     * empty placeholders, and the stage is fixed to form design only.
     */
    public Try<FormDesignResponse> callProcessCorrection(String requestedChanges, ApiServiceConfig config, JSONObject designedForms, List<String> imageBase64List) {
        return Try.of(() -> {
            JSONObject req = new JSONObject();
            req.put("llm_model_class", config.modelClass);
            req.put("llm_model_name", config.modelName);
            req.put("api_key", resolveApiKey(config.apiKey));

            // Here custom_llm_url is always sent, as an empty string when it does not apply.
            if ("Custom".equals(config.modelClass) && config.customLlmUrl != null && !config.customLlmUrl.isEmpty()) {
                req.put("custom_llm_url", config.customLlmUrl);
            } else {
                req.put("custom_llm_url", "");
            }

            req.put("process_proposal", new JSONArray());
            req.put("forms", new JSONArray());
            req.put("participants", new JSONArray());
            req.put("transitions", "");
            req.put("designed_forms", designedForms);
            req.put("analysis_stage", "add_only_forms_design");
            // The single change request is wrapped in a one-element array.
            req.put("requested_changes", new JSONArray().put(requestedChanges));
            req.put("check_transitions", false);

            if (imageBase64List != null && !imageBase64List.isEmpty()) {
                req.put("image_base_64_list", new JSONArray(imageBase64List));
            } else {
                req.put("image_base_64_list", new JSONArray());

            }

            String resp = sendJsonPost(baseUrl + "/api/v1/process_correction", req);

            return new FormDesignResponse().parseResponse(resp, objectMapper);

        });
    }

    // ----------------- helpers -----------------

    private String sendJsonPost(String url, JSONObject body) throws Exception {

        // Each call may block for up to 240 seconds. resolveApiKey("") ignores the blank override,
        // so the header carries the default key or fails when none is set, even if the config
        // supplied its own key.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(240))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + resolveApiKey(""))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HttpResponse<String> resp = HttpClientProvider.getClient().send(req, HttpResponse.BodyHandlers.ofString());

        // Any status outside 200–299 is treated as a failure.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            String resBody = resp.body();
            String errorMessage = "Unknown error";
            JSONObject errorResponse;
            // If the body is JSON, its "message" field is used, or "Unknown error" when that field
            // is absent. If the body is not JSON, the raw body is used, unless it is empty. For
            // example, a 500 with the body "oops" gives "Non-2xx from <url>: 500 oops".
            try {
                errorResponse = new JSONObject(resBody);
                errorMessage = errorResponse.optString("message", errorMessage);
            } catch (Exception e) {
                // If parsing fails, use the raw response body as the error message if available
                LogUtil.error(FormApiService.class.getName(), e, "Failed to parse error response");
                errorMessage = (resBody != null && !resBody.isEmpty()) ? resBody : errorMessage;
            }
            throw new FormApiException(
                    "Non-2xx from " + url + ": " + resp.statusCode() + " " + errorMessage);
        }
        // The body is returned as raw text; parsing is left to the caller.
        return resp.body();
    }

    /**
     * A blank override such as " " counts as absent and falls through to the default.
     */
    private String resolveApiKey(String override) {
        if (override != null && !override.isBlank())
            return override;
        if (defaultApiKey != null && !defaultApiKey.isBlank())
            return defaultApiKey;
        // FormApiException is unchecked, so it can be thrown from the helpers inside the Try.of
        // lambdas and ends up as a failed Try.
        throw new FormApiException("No API key provided (neither override nor default available).");
    }

    // ----------------- exception -----------------
    public static class FormApiException extends RuntimeException {
        public FormApiException(String msg) {
            super(msg);
        }
    }
}
