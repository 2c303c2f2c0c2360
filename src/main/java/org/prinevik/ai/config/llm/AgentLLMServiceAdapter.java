/*
 * Bridges a text-generation service interface onto an agent model backend: generateText builds a
 * fresh message list and a model config from central settings, passes execution metadata and
 * log-safe mode to the agent, and returns its reply. History, execution metadata and the
 * max-length override are instance state set through setters before a call, so one adapter carries
 * per-conversation state. Images arrive as base64 strings or URLs, and each is decoded or
 * downloaded into an in-memory stream and attached as its own user message, with the prompt text
 * on the first one. Streaming and payload creation are not backed by the agent.
 */
package org.prinevik.ai.config.llm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.config.config.LLMConfig;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

/**
 * Adapts the LLMService contract to an agent-based {@link AgentLLMAbstract}
 * backend.
 * <p>
 * Each {@link #generateText} call creates a fresh {@link Messages} list
 * consisting of any prior history messages (when {@code useHistory} is enabled)
 * followed by the current user message(s), one per attached image. This allows
 * the agent LLMs to work within the {@code LLMService} framework transparently.
 * </p>
 */
public class AgentLLMServiceAdapter implements LLMService {

    /**
     * Every generateText call delegates to this backend, and its metadata and log-safe mode are
     * set again before each request.
     */
    private final AgentLLMAbstract agentLLM;
    private final LLMConfig centralConfig;
    private int maxLength;
    /**
     * Holds the content of the most recent reply and stays null until the first successful
     * generateText; a call that throws leaves the previous value in place.
     */
    private String lastResponse;
    /**
     * Prior turns are sent only while useHistory is true. generateText never appends to this list,
     * so callers must record both sides of the conversation through addMessageToHistory.
     */
    private final Messages chatHistory = new Messages();
    private boolean useHistory = false;
    private String userId;
    private String sessionId;
    private String pluginName;
    private String pluginClassName;
    private String pluginVersion;

    public AgentLLMServiceAdapter(AgentLLMAbstract agentLLM, LLMConfig config) {
        this.agentLLM = agentLLM;
        this.centralConfig = config;
        // Starts from the provider default; setMaxLength can later replace it, and any value of
        // zero or less falls back to the default again in buildAgentConfig.
        this.maxLength = config.getDefaultMaxLength();
    }

    @Override
    public Map<String, Object> generateText(
            String prompt,
            List<String> imageBase64List,
            List<String> imageUrlList) throws Exception {

        Messages messages = new Messages();

        // Prepend prior chat history when enabled
        if (useHistory) {
            // Copies the history entries into the per-call list, so the current turn is never
            // added to chatHistory itself.
            chatHistory.stream().forEach(messages::add);
        }

        // Build current user turn: the prompt plus one message per image
        buildUserMessages(messages, prompt, imageBase64List, imageUrlList);

        // Build LLMConfig and execute
        org.prinevik.ai.agent.model.LLMConfig agentConfig = buildAgentConfig();
        // Pushed on every call, so values from setExecutionMetadata take effect here; any field
        // that was never set is passed as null.
        agentLLM.setExecutionMetadata(userId, sessionId, pluginName, pluginClassName, pluginVersion);
        agentLLM.setLogSafeMode(centralConfig.isLogSafeMode());
        Response response = agentLLM.getResponse(agentConfig, messages, new Functions());
        lastResponse = response.getContent();

        Map<String, Object> result = new HashMap<>();
        result.put("text", lastResponse);
        // Fall back to the raw response when it is not valid JSON
        try {
            // Stores the parsed JSON object when the full response parses, and stores the raw
            // value when parsing throws, so callers must handle both types under "data".
            result.put("data", new JSONObject(response.getFullJsonResponse()));
        } catch (Exception ignored) {
            result.put("data", response.getFullJsonResponse());
        }
        return result;
    }

    /**
     * Streaming is not supported by the agent-based adapter.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public Iterator<String> generateStreamingText(
            String prompt,
            List<String> imageBase64List,
            List<String> imageUrlList) throws Exception {
        throw new UnsupportedOperationException(
                "Streaming is not supported via AgentLLMServiceAdapter. "
                + "Use AgentLLMAbstract.getResponse() directly for agent-based invocations.");
    }

    @Override
    public Map<String, Object> createPayload(
            String prompt,
            List<String> imageBase64List,
            List<String> imageUrlList) throws Exception {
        // Returns an immutable empty map; no provider payload is built by this adapter.
        return Collections.emptyMap();
    }

    @Override
    public void commitToDatabase() {
        // No-op
    }

    @Override
    public void setExecutionMetadata(String userId, String sessionId, String pluginName,
            String pluginClassName, String pluginVersion) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.pluginName = pluginName;
        this.pluginClassName = pluginClassName;
        this.pluginVersion = pluginVersion;
    }

    @Override
    public void addMessageToHistory(String role, String content) {
        // The role is upper-cased and matched against the enum constant names, so "user" becomes
        // USER; a name with no matching constant throws IllegalArgumentException and nothing is
        // added.
        chatHistory.add(new Message(Message.Role.valueOf(role.toUpperCase()), content));
    }

    @Override
    public boolean isUseHistory() {
        return useHistory;
    }

    @Override
    public void setUseHistory(boolean useHistory) {
        this.useHistory = useHistory;
    }

    @Override
    public String getModelName() {
        return centralConfig.getModelName();
    }

    @Override
    public String getLastResponse() {
        return lastResponse;
    }

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private void buildUserMessages(
            Messages messages,
            String prompt,
            List<String> imageBase64List,
            List<String> imageUrlList) {

        // Null lists and empty lists are treated alike; when neither list has entries, the prompt
        // becomes a single plain user message.
        boolean hasImages = (imageBase64List != null && !imageBase64List.isEmpty())
                || (imageUrlList != null && !imageUrlList.isEmpty());

        if (!hasImages) {
            messages.add(new Message(Message.Role.USER, prompt));
            return;
        }

        // Tracks whether the prompt has been attached yet. Only the first image message actually
        // added carries the prompt and later ones carry empty text, while an image that fails does
        // not use it up.
        boolean first = true;

        // Add base64 encoded images
        if (imageBase64List != null) {
            for (String base64 : imageBase64List) {
                try {
                    // Strips a data URL prefix if one is present. For
                    // "data:image/png;base64,AAAA", raw is "AAAA", which is shorter than the
                    // input, so the MIME type is read from index 5 up to the first semicolon,
                    // giving "image/png". Bare base64 passes through unchanged and defaults to
                    // image/jpeg.
                    String raw = base64.replaceFirst("^data:[^;]+;base64,", "");
                    String mimeType = raw.length() < base64.length()
                            ? base64.substring(5, base64.indexOf(';')) : "image/jpeg";
                    // Invalid base64 throws IllegalArgumentException here; the catch below logs it
                    // and the loop moves on to the next entry.
                    byte[] bytes = Base64.getDecoder().decode(raw);
                    InputStream is = new ByteArrayInputStream(bytes);
                    messages.add(new Message(Message.Role.USER,
                            first ? prompt : "",
                            Message.FileType.IMAGE, is, mimeType));
                    first = false;
                } catch (Exception e) {
                    LogUtil.warn(getClass().getName(), "Could not decode base64 image, skipping: " + e.getMessage());
                }
            }
        }

        // Download and add image URLs
        if (imageUrlList != null) {
            for (String imageUrl : imageUrlList) {
                try {
                    byte[] bytes = downloadUrl(imageUrl);
                    InputStream is = new ByteArrayInputStream(bytes);
                    messages.add(new Message(Message.Role.USER,
                            first ? prompt : "",
                            Message.FileType.IMAGE, is, "image/jpeg"));
                    first = false;
                } catch (Exception e) {
                    LogUtil.warn(getClass().getName(), "Could not download image URL, skipping: " + imageUrl);
                }
            }
        }

        // If no text message was emitted yet, add it as a plain user turn
        if (first) {
            // Reached only when no image message was added, because every image failed to decode
            // or download, so the prompt is still sent once as plain text.
            messages.add(new Message(Message.Role.USER, prompt));
        }
    }

    private org.prinevik.ai.agent.model.LLMConfig buildAgentConfig() {
        org.prinevik.ai.agent.model.LLMConfig config = new org.prinevik.ai.agent.model.LLMConfig();
        // Merge provider-specific config
        Map<String, Object> additional = centralConfig.getAdditionalConfig();
        if (additional != null) {
            // Provider-specific keys are copied first so that the three puts below override any
            // entries with the same names.
            additional.forEach(config::put);
        }
        // Override with resolved values
        config.put("model", centralConfig.getModelName());
        config.put("temperature", centralConfig.getDefaultTemperature());
        // After setMaxLength(0), for example, the config's default max length is sent instead of
        // zero.
        config.put("max_tokens", maxLength > 0 ? maxLength : centralConfig.getDefaultMaxLength());
        return config;
    }

    private byte[] downloadUrl(String imageUrl) throws Exception {
        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Connect timeout is 10 seconds and read timeout is 30 seconds. A timeout surfaces as an
        // exception that buildUserMessages catches, and that image is skipped.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        connection.connect();
        try (InputStream is = connection.getInputStream();
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // Reads the whole body into memory in 4 KB chunks until the stream reports end of
            // data.
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            return baos.toByteArray();
        } finally {
            // Releases the connection whether the read succeeded or threw.
            connection.disconnect();
        }
    }
}
