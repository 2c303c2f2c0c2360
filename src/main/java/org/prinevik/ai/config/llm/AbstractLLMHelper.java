/*
 * Base class for provider helpers: it turns a prompt plus images, or a typed message list, into a
 * request payload, keeps per-call state and records each call through an optional DAO.
 * createPayload stores the prompt in the call record unless log-safe mode is on. It then merges
 * downloaded URL images into the Base64 list when the subclass asks for that, and hands off to the
 * abstract buildModelSpecificPayload. Subclasses set response and call setTokenUsage before
 * commitToDatabase, which copies the instance fields into the same LLMCalls record and saves it.
 * The record, response and chat history are instance fields shared by every call made on one
 * instance.
 */
package org.prinevik.ai.config.llm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.ai.config.dao.LLMCallsDao;
import org.prinevik.ai.config.model.LLMCalls;
import org.prinevik.commons.util.LogUtil;

public abstract class AbstractLLMHelper implements LLMService {
    protected String modelName;
    protected float temperature;
    protected int maxLength;
    protected String userId;
    protected String sessionId;
    protected String response;
    protected String customLlmUrl;
    protected boolean returnJson;
    public String pluginName;
    protected String pluginClassName;
    protected String pluginVersion;
    protected LLMCallsDao llmCallsDao;
    protected LLMCalls llmDocument;
    protected LLMConfig config;
    /**
     * Grows through addMessageToHistory and is read by subclasses when building payloads.
     * getChatHistory hands out this same list, so callers can change it in place.
     */
    protected List<Map<String, Object>> chatHistory = new java.util.ArrayList<>();
    protected boolean useHistory = false;

    /**
     * Each null argument falls back to the matching config default. config must be non-null,
     * because it is read for the defaults and for the initial custom endpoint, which
     * setCustomLlmUrl can replace later.
     */
    public AbstractLLMHelper(String modelName, Float temperature, Integer maxLength,
                            LLMConfig config, LLMCallsDao llmCallsDao) {
        this.modelName = modelName != null ? modelName : config.getDefaultModelName();
        this.temperature = temperature != null ? temperature : config.getDefaultTemperature();
        this.maxLength = maxLength != null ? maxLength : config.getDefaultMaxLength();
        this.config = config;
        this.llmCallsDao = llmCallsDao;
        this.llmDocument = new LLMCalls();
        this.response = "";
        this.returnJson = false;
        this.customLlmUrl = config.getCustomEndpointUrl();
    }

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public Map<String, Object> createPayload(String prompt, List<String> imageBase64List, List<String> imageUrlList) throws Exception {

        // A null prompt fails here with a NullPointerException before anything is stored.
        LogUtil.info(getClass().getName(), String.format("Prompt char length: %d", prompt.length()));

        // In log-safe mode the prompt is kept out of the stored record, and the record's prompt is
        // left untouched.
        if (!config.isLogSafeMode()) {
            llmDocument.setPrompt(prompt);
        }

        // Check and handle the imageUrlList if the model requires base64
        imageBase64List = handleImageConversion(imageBase64List, imageUrlList);

        return buildModelSpecificPayload(prompt, imageBase64List);

    }

    /**
     * This overload does no image conversion, and it stores the list's toString form as the
     * prompt.
     */
    public Map<String, Object> createPayload(List<Map<String, String>> messageList) throws Exception {

        if (!config.isLogSafeMode()) {
            llmDocument.setPrompt(messageList.toString());
        }

        return buildModelSpecificPayload(messageList);

    }

    @Override
    public void addMessageToHistory(String role, String content) {
    // Each call appends a new entry, so repeating the same message adds a duplicate.
    Map<String, Object> msg = new HashMap<>();
    msg.put("role", role);
    msg.put("content", content);
    chatHistory.add(msg);
    }

    protected abstract Map<String, Object> buildModelSpecificPayload(String prompt, List<String> imageBase64List);

    protected abstract Map<String, Object> buildModelSpecificPayload(List<Map<String, String>> messageList);

    /**
     * Conversion runs only when URLs are present and the subclass opts in; otherwise any URLs are
     * ignored here and the Base64 list is returned as given, possibly null. Failed downloads
     * return null and are filtered out. For example, a Base64 list [a] with URLs [u1, u2] where u2
     * fails gives [a, enc(u1)] in a new list, and the caller's list is not modified.
     */
    protected List<String> handleImageConversion(List<String> imageBase64List, List<String> imageUrlList) {
        if (imageUrlList != null && !imageUrlList.isEmpty() && shouldConvertUrlsToBase64()) {
            // Convert the URLs to Base64
            List<String> convertedImages = imageUrlList.stream()
                    .map(this::downloadAndEncodeBase64)
                    .filter(java.util.Objects::nonNull)
                    .collect(Collectors.toList());
            if (imageBase64List == null) {
                return convertedImages;
            } else {
                // Merge the existing Base64 list with the converted list
                List<String> combined = new ArrayList<>(imageBase64List);
                combined.addAll(convertedImages);
                return combined;
            }
        }
        // Handle in subclass code
        return imageBase64List;
    }

    /**
     * Fetches the URL with a 10 s connect timeout and a 30 s read timeout, and reads the whole
     * body in 4 KB chunks. It returns plain Base64 with no data: prefix. An error status makes
     * getInputStream throw, so that case, like any other failure, is logged and returns null.
     */
    protected String downloadAndEncodeBase64(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            connection.connect();
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                byte[] imageBytes = outputStream.toByteArray();
                return Base64.getEncoder().encodeToString(imageBytes);
            } finally {
                // The connection is released even when reading the body fails.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(getClass().getName(), e, "Failed to download and encode image from URL: " + imageUrl);
            return null;
        }
    }


    protected abstract boolean shouldConvertUrlsToBase64();

    @Override
    public void commitToDatabase() {
        // Without a DAO, nothing is persisted and the response is only written to the log.
        if (llmCallsDao == null) {
            LogUtil.warn(getClass().getName(), "LLMCallsDao is not configured, skipping database save");
            LogUtil.info(getClass().getName(), "LLM Response is -> " + response);
            return;
        }
        llmDocument.setTemperature(temperature);
        llmDocument.setMaxAllowedLength(maxLength);
        llmDocument.setLlmModel(modelName);
        llmDocument.setModelClass(config.getProviderName());
        // The timestamp is taken at commit time, not when the request was sent.
        llmDocument.setCreatedAt(new java.util.Date());
        llmDocument.setResponse(response);
        llmDocument.setUserId(userId);
        llmDocument.setSessionId(sessionId);
        llmDocument.setPluginName(pluginName);
        llmDocument.setPluginClassName(pluginClassName);
        llmDocument.setPluginVersion(pluginVersion);

        // Warn when token counts were not set
        if(llmDocument.getPromptTokens() == 0 && llmDocument.getCompletionTokens() == 0) {
            LogUtil.warn(getClass().getName(),
                "Token counts not set from API response. Ensure extractTokenUsage() is called before commitToDatabase()");
        }

        LogUtil.info(getClass().getName(),
                String.format("Saving LLM call to database: model=%s, promptTokens=%d, completionTokens=%d",
                        modelName, llmDocument.getPromptTokens(), llmDocument.getCompletionTokens()));

        // The same LLMCalls object is saved on every commit from this instance.
        llmCallsDao.save(llmDocument);
    }

    /**
     * Sets the token usage for this LLM call
     * Must be called before commitToDatabase()
     * @param promptTokens Input tokens
     * @param completionTokens Output tokens (generated text)
     */
    protected void setTokenUsage(int promptTokens, int completionTokens) {
        llmDocument.setPromptTokens(promptTokens);
        llmDocument.setCompletionTokens(completionTokens);
        LogUtil.info(getClass().getName(),
                String.format("Token usage - Prompt: %d, Completion: %d, Total: %d",
                        promptTokens, completionTokens, promptTokens + completionTokens));
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public String getLastResponse() {
        return response;
    }

    public List<Map<String, Object>> getChatHistory() {
        return chatHistory;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setReturnJson(boolean returnJson) {
        this.returnJson = returnJson;
    }

    public void setCustomLlmUrl(String customLlmUrl) {
        this.customLlmUrl = customLlmUrl;
    }

    protected String getBasePrompt() {
        return config.getBasePrompt();
    }

    @FunctionalInterface
    protected interface RetryableOperation<T> {
        T execute() throws Exception;
    }

    /**
     * Runs the operation up to maxAttempts times and returns the first success. Between attempts
     * it sleeps 1 s, then doubles the wait up to 60 s, with no sleep after the final attempt. For
     * maxAttempts = 3 the sleeps are 1 s and 2 s, and then the third failure is rethrown. With
     * maxAttempts of 0 or less the loop never runs, so throw lastException throws null, which
     * raises a NullPointerException.
     */
    protected <T> T executeWithRetry(RetryableOperation<T> operation, int maxAttempts) throws Exception {
        Exception lastException = null;
        long backoffMs = 1000;

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                return operation.execute();
            } catch (Exception e) {
                lastException = e;
                if (attempt < maxAttempts - 1) {
                    LogUtil.warn(getClass().getName(),
                            String.format("Operation failed (attempt %d/%d), retrying...", attempt + 1, maxAttempts, e));
                    try {
                        Thread.sleep(backoffMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying at once.
                        Thread.currentThread().interrupt();
                        throw new Exception("Operation interrupted", ie);
                    }
                    backoffMs = Math.min(backoffMs * 2, 60000); // Max 60s
                }
            }
        }

        throw lastException;
    }

    @Override
    public void setExecutionMetadata(String userId, String sessionId, String pluginName, String pluginClassName, String pluginVersion) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.pluginName = pluginName;
        this.pluginClassName = pluginClassName;
        this.pluginVersion = pluginVersion;
    }

    /**
     * @return whether chat history should be included in requests
     */
    @Override
    public boolean isUseHistory() {
        return useHistory;
    }

    /**
     * Configures whether to include chat history in LLM requests.
     * @param useHistory true to enable history context, false to send only current message
     */
    @Override
    public void setUseHistory(boolean useHistory) {
        this.useHistory = useHistory;
    }
}
