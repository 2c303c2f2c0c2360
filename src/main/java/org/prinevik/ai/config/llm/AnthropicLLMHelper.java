/*
 * Calls the Anthropic Messages API over HttpURLConnection. Every payload starts from
 * returnPayloadStructure (model, max_tokens, temperature, an optional system prompt and, when
 * enabled, prior chat history). The builders then add either one user message holding a text block
 * and image blocks, or one message per entry of a typed message list. generateText posts the
 * request, joins the text blocks, records token usage and commits the call record through the base
 * class. generateStreamingText sets stream and hands the request to GenericStreamingIterator with
 * header and delta-extraction callbacks, and it sets no response and makes no commit.
 */
package org.prinevik.ai.config.llm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.config.utils.GenericStreamingIterator;
import org.prinevik.ai.config.utils.ImageUtils;
import org.prinevik.commons.util.LogUtil;

public class AnthropicLLMHelper extends AbstractLLMHelper {

    /**
     * The custom URL, when set, replaces this base entirely; the endpoint path is appended to
     * whichever base is chosen.
     */
    private static final String ANTHROPIC_API_BASE_URL = "https://api.anthropic.com/v1";
    private static final String CHAT_COMPLETIONS_ENDPOINT = "/messages";

    private String apiKey;
    private Gson gson;

    /**
     * A null apiKey falls back to the key in config.
     */
    public AnthropicLLMHelper(String modelName, Float temperature, Integer maxLength,
                              LLMConfig config, LLMCallsDao llmCallsDao, String apiKey) {
        super(modelName, temperature, maxLength, config, llmCallsDao);
        this.apiKey = apiKey != null ? apiKey : config.getApiKey();
        this.gson = new Gson();
    }

    /**
     * Takes the model name, defaults and key all from the Anthropic-specific config.
     */
    public AnthropicLLMHelper(AnthropicLLMConfig config, LLMCallsDao llmCallsDao) {
        super(config.getModelName(), config.getDefaultTemperature(), config.getDefaultMaxLength(),
                config, llmCallsDao);
        this.apiKey = config.getApiKey();
        this.gson = new Gson();
    }

    /**
     * Builds a fresh map and message list on every call. History entries are added by reference
     * and come before any message the builders append. The system field is omitted when the base
     * prompt is null or empty.
     */
    private Map<String, Object> returnPayloadStructure() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("model", modelName);
        payload.put("max_tokens", maxLength);
        payload.put("temperature", temperature);
        String basePrompt = getBasePrompt();
        if (basePrompt != null && !basePrompt.isEmpty()) {
            payload.put("system", basePrompt);
        }

        List<Map<String, Object>> messages = new ArrayList<>();

    // Only include chat history if enabled for this instance
    if (isUseHistory() && chatHistory != null && !chatHistory.isEmpty()) {
        messages.addAll(chatHistory);
    }

        payload.put("messages", messages);
        return payload;
    }

    @Override
    protected Map<String, Object> buildModelSpecificPayload(String prompt, List<String> imageBase64List) {
        Map<String, Object> payload = returnPayloadStructure();

        // Add current user message
        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put("role", "user");

        List<Object> contentArray = new ArrayList<>();
        // The text block is always first, and image blocks follow in list order.
        contentArray.add(Map.of("type", "text", "text", prompt));

        // Add images if available
        if (imageBase64List != null && !imageBase64List.isEmpty()) {
            for (String base64Input : imageBase64List) {
                // ImageUtils.normalizeB64 supplies the media type and the raw data sent for each
                // image.
                ImageUtils.Normalized64 normalized = ImageUtils.normalizeB64(base64Input);
                contentArray.add(Map.of(
                        "type", "image",
                        "source", Map.of(
                                "type", "base64",
                                "media_type", normalized.mimeType,
                                "data", normalized.base64)
                ));
            }
        }

        userMessage.put("content", contentArray);
        ((List<Map<String, Object>>) payload.get("messages")).add(userMessage);

        return payload;
    }

    @Override
    protected Map<String, Object> buildModelSpecificPayload(List<Map<String, String>> messageList) {
        Map<String, Object> payload = returnPayloadStructure();
        List<Map<String, Object>> messages = (List<Map<String, Object>>) payload.get("messages");

        // Each entry yields at most one message with a single content block. Entries use the keys
        // role, type, and either message or image_url.
        for (Map<String, String> item : messageList) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("role", item.get("role"));

            List<Object> contentArray = new ArrayList<>();
            Map<String, Object> contentItem = new HashMap<>();

            // A missing type makes this String switch throw a NullPointerException.
            switch (item.get("type")) {
                case "text":
                    contentItem.put("type", "text");
                    contentItem.put("text", item.get("message"));
                    break;
                case "image_url":
                    // shouldConvertUrlsToBase64 returns true here, so the value is downloaded as a
                    // URL. A failed download yields null, and Map.of below then throws a
                    // NullPointerException for the null data.
                    String base64 = shouldConvertUrlsToBase64() ?
                            downloadAndEncodeBase64(item.get("image_url")) : item.get("image_url");

                    contentItem.put("type", "image");
                    // Default to jpeg, but try to detect if it's a data URL with specific type
                    String mediaType = "image/jpeg";
                    String rawBase64 = base64;
                    
                    // For "data:image/png;base64,AAAA" the header is "image/png;base64", so
                    // mediaType becomes "image/png" and rawBase64 becomes "AAAA". Downloaded
                    // images carry no prefix, so they keep image/jpeg.
                    if (base64 != null && base64.startsWith("data:")) {
                        int commaIndex = base64.indexOf(",");
                        String header = base64.substring(5, commaIndex); // skip "data:"
                        mediaType = header.substring(0, header.indexOf(";"));
                        rawBase64 = base64.substring(commaIndex + 1);
                    }

                    contentItem.put("source", Map.of(
                            "type", "base64",
                            "media_type", mediaType,
                            "data", rawBase64
                    ));
                    break;
                default:
                    LogUtil.warn(getClass().getName(), "Unsupported message type: " + item.get("type"));
                    // continue skips the rest of the loop body, so an unsupported entry adds no
                    // message at all.
                    continue;
            }

            contentArray.add(contentItem);
            msg.put("content", contentArray);
            messages.add(msg);
        }

        return payload;
    }

    @Override
    protected boolean shouldConvertUrlsToBase64() {
        // Returning true makes handleImageConversion and the image_url case download every URL.
        return true; // AnthropicLLMHelper needs base64 encoded images
    }
    @Override
    public Map<String, Object> generateText(String prompt, List<String> imageBase64List,
                                             List<String> imageUrlList) throws Exception {
        // The order matters: response and token usage must be set before commitToDatabase, or the
        // record gets stale values and the zero-token warning fires.
        Map<String, Object> payload = createPayload(prompt, imageBase64List, imageUrlList);
        JsonObject responseJson = makeApiRequest(getApiBaseUrl() + CHAT_COMPLETIONS_ENDPOINT, payload);

        String text = extractText(responseJson);
        this.response = text;
        
        // Extract and set token usage
        extractAndSetTokenUsage(responseJson);
        
        commitToDatabase();

        Map<String, Object> result = new HashMap<>();
        result.put("data", responseJson);
        result.put("text", text);
        return result;
    }

    public Map<String, Object> generateText(List<Map<String, String>> messageList) throws Exception {
        // Calling the builder directly skips createPayload, so this path never stores the prompt
        // in the call record.
        Map<String, Object> payload = buildModelSpecificPayload(messageList);
        JsonObject responseJson = makeApiRequest(getApiBaseUrl() + CHAT_COMPLETIONS_ENDPOINT, payload);

        String text = extractText(responseJson);
        this.response = text;
        
        // Extract and set token usage
        extractAndSetTokenUsage(responseJson);
        
        commitToDatabase();

        Map<String, Object> result = new HashMap<>();
        result.put("data", responseJson);
        result.put("text", text);
        return result;
    }

    @Override
    public Iterator<String> generateStreamingText(String prompt, List<String> imageBase64List,
                                                   List<String> imageUrlList) throws Exception {
        Map<String, Object> payload = createPayload(prompt, imageBase64List, imageUrlList);
        // Streaming responses are not committed, and the response field is not set from them.
        payload.put("stream", true);

        String endpoint = getApiBaseUrl() + CHAT_COMPLETIONS_ENDPOINT;

        return new GenericStreamingIterator(endpoint, gson.toJson(payload), conn -> {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-api-key", apiKey);
            // Anthropic requires a version header
            conn.setRequestProperty("anthropic-version", "2023-06-01");
            conn.setRequestProperty("Accept", "text/event-stream");
        }, json -> {
            if (json.has("delta") && json.getAsJsonObject("delta").has("text")) {
                return json.getAsJsonObject("delta").get("text").getAsString();
            }
            return null;
        });
    }

    private String getApiBaseUrl() {
        // A blank or whitespace-only custom URL falls back to the default base.
        return customLlmUrl != null && !customLlmUrl.trim().isEmpty() ? customLlmUrl : ANTHROPIC_API_BASE_URL;
    }

    /**
     * Any status other than 200 throws, with the error body in the message. The connection is
     * always disconnected in finally.
     */
    private JsonObject makeApiRequest(String endpoint, Map<String, Object> payload) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("x-api-key", apiKey);
            conn.setRequestProperty("anthropic-version", "2023-06-01");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            String jsonPayload = gson.toJson(payload);
            LogUtil.debug(getClass().getName(), "Anthropic Request: " + jsonPayload);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            if (code != 200) {
                throw new Exception("Anthropic API error " + code + ": " + readStream(conn.getErrorStream()));
            }

            // This local string shadows the response field; the field is set only by the callers.
            String response = readStream(conn.getInputStream());
            LogUtil.debug(getClass().getName(), "Anthropic Response: " + response);

            return JsonParser.parseString(response).getAsJsonObject();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * readLine drops line breaks, which does not change parsed JSON; a null stream gives an empty
     * string.
     */
    private String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Concatenates only the blocks whose type is text and skips the others. An empty content array
     * gives "", and a missing content field throws with the whole JSON.
     */
    private String extractText(JsonObject json) throws Exception {
        if (json.has("content")) {
            JsonArray content = json.getAsJsonArray("content");
            StringBuilder sb = new StringBuilder();
            for (JsonElement el : content) {
                JsonObject obj = el.getAsJsonObject();
                if ("text".equals(obj.get("type").getAsString())) {
                    sb.append(obj.get("text").getAsString());
                }
            }
            return sb.toString();
        }
        throw new Exception("Invalid Anthropic response: " + json);
    }

    /**
     * Extracts token usage from Anthropic API response
     * Anthropic format: { usage: { input_tokens, output_tokens } }
     */
    private void extractAndSetTokenUsage(JsonObject json) {
        // Missing counts are treated as 0. If there is no usage object, the record keeps its
        // earlier counts. A parse failure resets both counts to 0.
        try {
            if(json.has("usage")) {
                JsonObject usage = json.getAsJsonObject("usage");
                int input = usage.has("input_tokens") ? usage.get("input_tokens").getAsInt() : 0;
                int output = usage.has("output_tokens") ? usage.get("output_tokens").getAsInt() : 0;
                setTokenUsage(input, output);
            }
        } catch(Exception e) {
            LogUtil.warn(getClass().getName(), "Token usage parse failed");
            setTokenUsage(0, 0);
        }
    }
}
