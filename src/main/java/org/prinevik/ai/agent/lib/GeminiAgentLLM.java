/*
 * Adapts the agent framework's provider-neutral config, messages and function lists to Gemini's
 * generateContent REST format, and turns Gemini replies back into Response objects. A call to
 * getResponse or getStreamingResponse first fills the config in presetConfig, then builds the
 * endpoint in getUrl and hands off to the inherited call methods. The overridden hooks
 * preparePayload, prepareRequestHeader and the two parse methods do the translation in each
 * direction. Two fields hold per-instance state across calls: a busy flag that allows one request
 * at a time, and the model name chosen by presetConfig, which getUrl reads.
 */
package org.prinevik.ai.agent.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.URLUtility;
import org.prinevik.ai.config.llm.LLMModelCapability;
import org.prinevik.ai.config.llm.LLMProvider;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeminiAgentLLM extends AgentLLMAbstract {
    
    private static final String CLASS_NAME = GeminiAgentLLM.class.getName();
    /**
     * Busy flag shared by getResponse and getStreamingResponse, so one instance runs at most one
     * request at a time, whichever method is used.
     */
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Written by presetConfig and read by getUrl, which puts it in the endpoint path. It is
     * volatile, so a thread that calls getUrl sees the model most recently written by presetConfig
     * on any thread.
     */
    private volatile String resolvedModel;
    
    private static final String ICON = "<svg width=\"52\" height=\"52\" viewBox=\"0 0 52 52\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\">\n" +
"<mask id=\"mask0_958_15881\" style=\"mask-type:alpha\" maskUnits=\"userSpaceOnUse\" x=\"0\" y=\"0\" width=\"52\" height=\"52\">\n" +
"<path fill-rule=\"evenodd\" clip-rule=\"evenodd\" d=\"M23.554 41.2204C24.92 44.3354 25.603 47.6638 25.603 51.2055C25.603 47.6638 26.264 44.3354 27.587 41.2204C28.952 38.1054 30.787 35.3958 33.091 33.0916C35.396 30.7873 38.105 28.9738 41.22 27.651C44.335 26.2855 47.664 25.6028 51.205 25.6028C47.664 25.6028 44.335 24.9414 41.22 23.6185C38.105 22.2531 35.396 20.4182 33.091 18.114C30.787 15.8097 28.952 13.1001 27.587 9.98507C26.264 6.87007 25.603 3.54171 25.603 0C25.603 3.54171 24.92 6.87007 23.554 9.98507C22.232 13.1001 20.418 15.8097 18.114 18.114C15.81 20.4182 13.1 22.2531 9.98501 23.6185C6.87001 24.9414 3.54171 25.6028 0 25.6028C3.54171 25.6028 6.87001 26.2855 9.98501 27.651C13.1 28.9738 15.81 30.7873 18.114 33.0916C20.418 35.3958 22.232 38.1054 23.554 41.2204Z\" fill=\"white\"/>\n" +
"</mask>\n" +
"<g mask=\"url(#mask0_958_15881)\">\n" +
"<rect x=\"-158.25\" y=\"-455.443\" width=\"832.09\" height=\"685.324\" fill=\"url(#paint0_linear_958_15881)\"/>\n" +
"</g>\n" +
"<defs>\n" +
"<linearGradient id=\"paint0_linear_958_15881\" x1=\"-57.4049\" y1=\"130.441\" x2=\"354.97\" y2=\"30.369\" gradientUnits=\"userSpaceOnUse\">\n" +
"<stop stop-color=\"#439DDF\"/>\n" +
"<stop offset=\"0.524208\" stop-color=\"#4F87ED\"/>\n" +
"<stop offset=\"0.781452\" stop-color=\"#9476C5\"/>\n" +
"<stop offset=\"0.888252\" stop-color=\"#BC688E\"/>\n" +
"<stop offset=\"1\" stop-color=\"#D6645D\"/>\n" +
"</linearGradient>\n" +
"</defs>\n" +
"</svg>";

    @Override
    public String getName() {
        // Also used as the key prefix for the label, the description and the property-options
        // resource path, so changing it changes every lookup below.
        return "GeminiAgentLLM";
    }

    @Override
    public String getVersion() {
        // The version comes from the agent builder's message bundle rather than from this class.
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
    public String getPropertyOptions() {
        // Loads the property form definition from /agent/properties/GeminiAgentLLM.json, with
        // labels resolved against the same message bundle.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }
    
    @Override
    public String getIcon() {
        return ICON;
    }

    @Override
    public Response getResponse(LLMConfig config, Messages messages, Functions functions) throws AgentException {
        // compareAndSet both tests and sets the flag in one atomic step, so two threads that
        // arrive together cannot both get in. The loser fails at once with AgentException rather
        // than waiting.
        if (!isProcessing.compareAndSet(false, true)) {
            LogUtil.warn(CLASS_NAME, "Request already being processed, skipping duplicate execution");
            throw new AgentException("Request already in progress");
        }
        try {
            // presetConfig must run before getUrl, because getUrl builds the path from the model
            // that presetConfig resolves.
            presetConfig(config);
            Response response = callService(getUrl(), config, messages, functions);
            return response;
        } finally {
            // Cleared in finally, so a failed call does not leave the instance locked for later
            // requests.
            isProcessing.set(false);
        }
    }

    @Override
    public Response getStreamingResponse(LLMConfig config, Messages messages, Functions functions, java.util.function.Consumer<String> tokenCallback) throws AgentException {
        if (!isProcessing.compareAndSet(false, true)) {
            LogUtil.warn(CLASS_NAME, "Request already being processed, skipping duplicate execution");
            throw new AgentException("Request already in progress");
        }
        try {
            presetConfig(config);
            // Only the method suffix of the same endpoint changes. For example,
            // .../models/m:generateContent becomes .../models/m:streamGenerateContent, which keeps
            // any configured host and model.
            String streamUrl = getUrl().replace(":generateContent", ":streamGenerateContent");
            Response response = callStreamingService(streamUrl, config, messages, functions, tokenCallback);
            return response;
        } finally {
            isProcessing.set(false);
        }
    }
    
    @Override
    protected void parseStreamingResponse(Response result, org.apache.http.client.methods.CloseableHttpResponse response, java.util.function.Consumer<String> tokenCallback) throws java.io.IOException {
        // Collects the full text across all chunks. Each chunk's text is also forwarded to the
        // callback as it arrives.
        StringBuilder textContent = new StringBuilder();
        // Usage totals are kept from the last chunk that reports them, because later chunks carry
        // the running counts.
        org.json.JSONObject lastUsageMetadata = null;
        
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            String line;
            
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // The body is read line by line as a JSON array of chunk objects. Blank lines and
                // the lone brackets that open and close the array are skipped, and the comma that
                // separates two elements is stripped from the start of the next line.
                if (trimmed.isEmpty() || "[".equals(trimmed) || "]".equals(trimmed)) continue;
                if (trimmed.startsWith(",")) trimmed = trimmed.substring(1).trim();
                if (trimmed.isEmpty()) continue;
                
                try {
                    org.json.JSONObject chunk = new org.json.JSONObject(trimmed);
                    
                    // An error object inside the stream stops the read with an IOException that
                    // carries the service message. If the error has no message, "Unknown error" is
                    // used.
                    if (chunk.has("error")) {
                        String errMsg = chunk.getJSONObject("error").optString("message", "Unknown error");
                        throw new java.io.IOException("Gemini streaming error: " + errMsg);
                    }
                    if (chunk.has("usageMetadata") && !chunk.isNull("usageMetadata")) {
                        lastUsageMetadata = chunk.getJSONObject("usageMetadata");
                    }
                    // Only the first candidate is read, which matches the non-streaming parser.
                    if (chunk.has("candidates") && !chunk.getJSONArray("candidates").isEmpty()) {
                        org.json.JSONObject candidate = chunk.getJSONArray("candidates").getJSONObject(0);
                        if (candidate.has("content")) {
                            org.json.JSONArray parts = candidate.getJSONObject("content").optJSONArray("parts");
                            // A candidate whose content has no parts array adds nothing. The loop
                            // moves on to the next line.
                            if (parts == null) continue;
                            for (int i = 0; i < parts.length(); i++) {
                                org.json.JSONObject part = parts.getJSONObject(i);
                                if (part.has("text")) {
                                    String token = part.getString("text");
                                    textContent.append(token);
                                    // Empty text pieces are kept in the total but are not sent to
                                    // the callback. A null callback is allowed and simply receives
                                    // nothing.
                                    if (!token.isEmpty() && tokenCallback != null) {
                                        tokenCallback.accept(token);
                                    }
                                } else if (part.has("functionCall")) {
                                    // Ids come from the running count of tool executions, so the
                                    // calls in one stream get call_0, call_1 and so on in arrival
                                    // order.
                                    processFunctionCall(result, part.getJSONObject("functionCall"), result.getToolExecutions().size());
                                }
                            }
                        }
                    }
                } catch (java.io.IOException ioe) {
                    // Rethrown here so the service error still ends the stream. Lines that are not
                    // a complete JSON object fail to parse and are skipped by the catch below.
                    throw ioe;
                } catch (org.json.JSONException ignored) {
                }
            }
        }
        
        // Result content is set only when some text arrived. With function calls it stays the raw
        // text, while the assistant message below carries the acknowledgment instead.
        if (textContent.length() > 0) result.setContent(textContent.toString());
        
        // --- Build message format that Gemini convertMessages() expects ---
        org.json.JSONObject message = new org.json.JSONObject();
        message.put("role", "assistant");
        
        // The assistant message has the same shape that processResponseCandidate builds, so
        // history from both paths converts and pairs with tool results in the same way.
        boolean hasFunctionCalls = !result.getToolExecutions().isEmpty();
        String finalContent = hasFunctionCalls
                ? buildFunctionAcknowledgment(result)
                : textContent.toString();
        message.put("content", finalContent);
        
        if (hasFunctionCalls) {
            org.json.JSONArray toolCallIds = new org.json.JSONArray();
            for (org.prinevik.ai.agent.model.ToolExecution te : result.getToolExecutions()) {
                if (te.getId() != null && !te.getId().isEmpty()) {
                    toolCallIds.put(te.getId());
                }
            }
            // tool_call_ids is added only when at least one execution has a non-empty id.
            // extractToolCallIds reads this key to pair the message with later tool results.
            if (toolCallIds.length() > 0) {
                message.put("tool_call_ids", toolCallIds);
            }
        }
        
        result.setMessage(message);
        
        if (lastUsageMetadata != null) {
            // Only the usage block is kept as the full response, wrapped under usageMetadata so
            // extractTokenUsage can read it the same way as a non-streaming body.
            result.setFullJsonResponse(new org.json.JSONObject().put("usageMetadata", lastUsageMetadata).toString());
        }
    }
    
    @Override
    protected int[] extractTokenUsage(String fullJsonResponse) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(fullJsonResponse);
            if (json.has("usageMetadata")) {
                org.json.JSONObject meta = json.getJSONObject("usageMetadata");
                return new int[]{
                    meta.optInt("promptTokenCount", 0),
                    meta.optInt("candidatesTokenCount", 0)
                };
            }
        } catch (Exception ignored) { }
        return new int[]{0, 0};
    }
    
    @Override
    public org.prinevik.ai.agent.model.AgentLLM.Type getLLMType() {
        return org.prinevik.ai.agent.model.AgentLLM.Type.GEMINI;
    }
    
    @Override
    public void injectStructuredOutput(LLMConfig config, String mode, String jsonSchema) {
        // Reuses the existing generationConfig object when present, so settings placed there
        // earlier are kept.
        org.json.JSONObject generationConfig = config.has("generationConfig") 
                ? config.getJSONObject("generationConfig") : new org.json.JSONObject();
        
        // A mime type that is already set is left alone, so a caller's own responseMimeType takes
        // priority.
        if (!generationConfig.has("responseMimeType")) {
            generationConfig.put("responseMimeType", "application/json");
        }
        
        // A schema is attached only in json_schema mode, only for non-blank text, and only when no
        // responseSchema exists yet. Other modes get just the JSON mime type.
        if ("json_schema".equals(mode) && jsonSchema != null && !jsonSchema.trim().isEmpty() 
                && !generationConfig.has("responseSchema")) {
            try {
                org.json.JSONObject schema = new org.json.JSONObject(jsonSchema.trim());
                // Drop "additionalProperties" and record the property order for responseSchema
                schema.remove("additionalProperties");
                if (schema.has("properties")) {
                    org.json.JSONArray ordering = new org.json.JSONArray();
                    // Lists each top-level property name in propertyOrdering, in the order that
                    // keySet returns them.
                    schema.getJSONObject("properties").keySet().forEach(ordering::put);
                    schema.put("propertyOrdering", ordering);
                }
                generationConfig.put("responseSchema", schema);
            } catch (org.json.JSONException e) {
                // If the schema text is not valid JSON, structured output continues with the mime
                // type alone.
                LogUtil.warn(CLASS_NAME, "Invalid JSON schema for structured output, schema ignored: " + e.getMessage());
            }
        }
        
        // Put back even when the object was already in the config, which also covers a newly
        // created one.
        config.put("generationConfig", generationConfig);
    }
    
    protected void presetConfig(LLMConfig config) {
        // S1 — resolve model name (per-task model wins)
        String taskModel = config.optString("_task_model", "");
        // A non-empty _task_model overrides the plugin's model property. For example, _task_model
        // "x" with the property "y" sends "x".
        String model = taskModel.isEmpty() ? getPropertyString("model") : taskModel;
        config.put("model", model);
        // The resolved name is also saved for getUrl, because the model travels in the URL path.
        resolvedModel = model;
        
        // S1b — look up capabilities for this provider+model
        String provider = getCapabilityProviderName();
        // The capability lookup decides below whether thinking is set by level or by token budget.
        LLMModelCapability.Capabilities caps = LLMModelCapability.resolve(provider, model);
        
        // S2 — temperature / topP / topK / maxOutputTokens live in generationConfig;
        // per-task _task_ values override the plugin properties.
        org.json.JSONObject generationConfig = config.optJSONObject("generationConfig");
        // A missing generationConfig gets a fresh object, which is added to the config only if
        // something is put into it.
        if (generationConfig == null) {
            generationConfig = new org.json.JSONObject();
        }
        
        // The plugin-property values are written first, so the _task_ overrides below replace them
        // for this call.
        putOptional(generationConfig, "temperature", "temperature", Double.class);
        putOptional(generationConfig, "topP", "topP", Double.class);
        putOptional(generationConfig, "topK", "topK", Integer.class);
        // The plugin property maxTokens is written under Gemini's key maxOutputTokens.
        putOptional(generationConfig, "maxTokens", "maxOutputTokens", Integer.class);
        
        // Per-task values take precedence over the plugin properties. Only temperature,
        // maxOutputTokens and topP have task overrides here. topK does not.
        if (config.has("_task_temperature")) {
            generationConfig.put("temperature", config.getDouble("_task_temperature"));
        }
        if (config.has("_task_maxTokens")) {
            generationConfig.put("maxOutputTokens", config.getInt("_task_maxTokens"));
        }
        if (config.has("_task_topP")) {
            generationConfig.put("topP", config.getDouble("_task_topP"));
        }
        // The generationConfig key is left out entirely when nothing was set, so no empty object
        // is sent.
        if (generationConfig.length() > 0) {
            config.put("generationConfig", generationConfig);
        }
        
        
        // S3 — thinking settings are stored as top-level thinkingLevel (adaptive models) or
        // thinkingBudgetTokens; preparePayload moves them into generationConfig.thinkingConfig.
        config.remove("thinkingBudgetTokens");
        // Values left over from an earlier call on the same config are cleared first, so only the
        // branch chosen for the current model applies.
        config.remove("thinkingLevel");
        if (caps.getThinking() == LLMModelCapability.Thinking.ADAPTIVE) {
            String level = getPropertyString("reasoningEffort");
            if (level != null && !level.isEmpty()) {
                // Adaptive models take a named level from the reasoningEffort property, and no
                // budget is set.
                config.put("thinkingLevel", level);
            }
        } else {
            String thinkingBudget = getPropertyString("thinkingBudgetTokens");
            if (thinkingBudget != null && !thinkingBudget.isEmpty()) {
                try {
                    // A budget that is not an integer is dropped silently and no thinking setting
                    // is sent.
                    config.put("thinkingBudgetTokens", Integer.parseInt(thinkingBudget));
                } catch (NumberFormatException ignored) { }
            }
        }
        
        // S4 — provider-declared extra parameters merge directly into generationConfig
        org.json.JSONObject declared = new org.json.JSONObject();
        // Parameters declared for this provider and model, other than built-in ids, are gathered
        // in a separate object so they can be merged in one pass.
        applyDeclaredParameters(declared, provider, model, LLMModelCapability.getBuiltInParameterIds());
        if (declared.length() > 0) {
            org.json.JSONObject target = config.optJSONObject("generationConfig");
            if (target == null) target = new org.json.JSONObject();
            for (String key : declared.keySet()) {
                // Declared keys overwrite any same-named values set above, because this merge runs
                // after the temperature, topP, topK and token settings.
                target.put(key, declared.get(key));
            }
            config.put("generationConfig", target);
        }
    }
    
    @Override
    protected String getCapabilityProviderName() {
        return LLMProvider.GEMINI.getValue();
    }
    
    protected String getUrl() {
        String configuredUrl = getPropertyString("apiUrl");
        String geminiDefaultUrl = AppPluginUtil.getMessage("gemini.defaultapiUrl", getClassName(), "agent/messages/agentPlugins");
        // validateApiUrl chooses between the configured URL and the default from the message
        // bundle.
        String apiUrl = URLUtility.validateApiUrl(configuredUrl, geminiDefaultUrl);
        
        // A URL that already names :generateContent is used as given, apart from the model
        // placeholder.
        if (!apiUrl.contains(":generateContent")) {
            if (apiUrl.endsWith("/v1beta")) {
                apiUrl += "/models/{model}:generateContent";
            } else if (apiUrl.endsWith("/models")) {
                apiUrl += "/{model}:generateContent";
            } else {
                if (!apiUrl.endsWith("/")) apiUrl += "/";
                apiUrl += "v1beta/models/{model}:generateContent";
            }
        }
        
        // The path uses the model resolved by presetConfig (per-task model wins), or the plugin's
        // model property if presetConfig has not run. A blank model falls back to "gemini-1.5-flash".
        String model = resolvedModel != null ? resolvedModel : getPropertyString("model");
        if (model == null || model.trim().isEmpty()) {
            model = "gemini-1.5-flash";
        }
        
        // Replaces every {model} token. A URL without one keeps its path unchanged.
        return apiUrl.replace("{model}", model);
    }
    
    @Override
    protected void prepareRequestHeader(HttpRequestBase request) {
        request.setHeader("Content-Type", "application/json");
        // The key is sent in a request header and not in the query string, so it does not appear
        // in the URL.
        request.setHeader("x-goog-api-key", CentralConfigUtil.getApiKey(this));
    }
    
    protected String convertInputStreamToBase64(InputStream is) throws IOException {
        // Buffers the whole stream in memory before encoding, so memory use grows with file size.
        // Closing the input stream is left to the caller.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            // read returns -1 at end of stream. Only the bytes actually read each time are copied,
            // so a short final read does not carry stale buffer data.
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        }
    }
    
    @Override
    protected void processingFileMessages(Messages messages) {
        Iterator<Object> it = messages.iterator();
        while (it.hasNext()) {
            Message message = (Message) it.next();
            
            // Only messages that still hold a file stream are converted. Plain messages pass
            // through untouched.
            if (message.getFileInputSteam() != null) {
                // try-with-resources closes the file stream whether or not the conversion
                // succeeds.
                try (InputStream is = message.getFileInputSteam()) {
                    String fileContentType = message.getString("fileContentType");
                    LogUtil.debug(CLASS_NAME, "Processing file message. Content Type: " + fileContentType);
                    
                    // Images and PDFs become inline base64 items. Every other type, including a
                    // null content type, is read as text by the base class.
                    if (fileContentType != null && fileContentType.startsWith("image/")) {
                        processImageFile(message, is, fileContentType);
                    } else if (fileContentType != null && fileContentType.equals("application/pdf")) {
                        processPdfFile(message, is, fileContentType);
                    } else {
                        LogUtil.debug(CLASS_NAME, "Processing file as text");
                        super.processingTextFileMessage(message, is);	
                    }
                    
                    // The file markers and the stream are cleared, so a second call over the same
                    // messages does not convert the file again.
                    message.remove("type");
                    message.remove("fileContentType");
                    message.setFileInputStream(null);
                    
                } catch (Exception e) {
                    LogUtil.error(CLASS_NAME, e, "Error processing file message");
                    // A message whose file cannot be read is removed from the list, so the request
                    // goes on without it instead of failing.
                    it.remove();
                }
            }
        }
    }
    
    @Override
    public void processingImageFileMessage(Message message, InputStream is) throws IOException {
        // The content type is read from the message itself rather than passed in.
        processImageFile(message, is, message.getString("fileContentType"));
    }
    
    @Override
    public Set<String> extractToolCallIds(org.json.JSONObject assistantMsg) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        // Reads the internal tool_call_ids key written by both parse methods. Empty or missing ids
        // are skipped, so a message without calls gives an empty set.
        org.json.JSONArray arr = assistantMsg.optJSONArray("tool_call_ids");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i, "");
                if (!id.isEmpty()) ids.add(id);
            }
        }
        return ids;
    }
    
    @Override
    public String getToolResultId(org.json.JSONObject toolMsg) {
        String id = toolMsg.optString("tool_call_id", "");
        // An empty or absent id comes back as null rather than an empty string.
        return id.isEmpty() ? null : id;
    }
    
    @Override
    public Message createFunctionResponseMessage(String functionName, String toolCallId, String result) {
        org.json.JSONObject functionResponse = new org.json.JSONObject();
        functionResponse.put("name", functionName);
        // The tool output is wrapped as {"result": ...}, because the function response field takes
        // an object rather than a bare string.
        functionResponse.put("response", new org.json.JSONObject().put("result", result));
        
        org.json.JSONArray parts = new org.json.JSONArray();
        parts.put(new org.json.JSONObject().put("functionResponse", functionResponse));
        
        org.json.JSONObject messageJson = new org.json.JSONObject();
        // The reply is sent with role user and a functionResponse part. convertMessages passes the
        // parts through unchanged.
        messageJson.put("role", "user");
        messageJson.put("parts", parts);
        // tool_call_id is kept only for pairing inside the framework. convertMessages copies only
        // role and parts, so the id is not sent to Gemini.
        if (toolCallId != null && !toolCallId.isEmpty()) {
            messageJson.put("tool_call_id", toolCallId);
        }
        
        return new Message(messageJson.toString());
    }
    
    private void processImageFile(Message message, InputStream is, String fileContentType) throws IOException {
        JSONObject imageData = new JSONObject();
        imageData.put("type", "image_data");
        imageData.put("mime_type", fileContentType);
        imageData.put("data", convertInputStreamToBase64(is));
        
        // The message text, if any, is kept in front of the image in one content array, and
        // convertContentItem later turns it into inline_data.
        JSONArray newContent = createContentArray(message.getString("content"), imageData);
        message.put("content", newContent);
        // The role is forced to user, because an attachment only goes on the user side.
        message.put("role", "user");
        LogUtil.debug(CLASS_NAME, "File processed as image_data");
    }

    private void processPdfFile(Message message, InputStream is, String fileContentType) throws IOException {
        JSONObject pdfData = new JSONObject();
        pdfData.put("type", "pdf_data");
        pdfData.put("mime_type", fileContentType);
        pdfData.put("data", convertInputStreamToBase64(is));
        
        JSONArray newContent = createContentArray(message.getString("content"), pdfData);
        message.put("content", newContent);
        // The same shape as images, with a different type tag. convertContentItem handles both in
        // one case.
        message.put("role", "user");
        LogUtil.debug(CLASS_NAME, "File processed as pdf_data");
    }
    
    private JSONArray createContentArray(String existingText, JSONObject fileData) {
        JSONArray newContent = new JSONArray();
        // A blank or missing text is left out, so a file sent alone becomes a one-element array.
        if (existingText != null && !existingText.trim().isEmpty()) {
            newContent.put(new JSONObject().put("type", "text").put("text", existingText));
        }
        newContent.put(fileData);
        return newContent;
    }
    
    @Override
    protected JSONArray convertMessages(Messages messages) {
        JSONArray geminiMessages = new JSONArray();
        
        Iterator<Object> it = messages.iterator();
        while (it.hasNext()) {
            // Each entry is copied through its JSON text, so setting fields on the copy does not
            // change the caller's messages.
            Message message = new Message(it.next().toString());
            
            // Entries with neither field are dropped, so the output can be shorter than the input.
            if (!message.has("content") && !message.has("parts")) {
                LogUtil.warn(CLASS_NAME, "Skipping message without content or parts");
                continue;
            }
            
            JSONObject geminiMessage = new JSONObject();
            String role = message.optString("role", "user");
            // Only "assistant" maps to "model". Every other role, including system or tool, is
            // sent as user.
            geminiMessage.put("role", "assistant".equals(role) ? "model" : "user");
            
            // Ready-made parts, such as the ones from createFunctionResponseMessage, take priority
            // over content when a message has both.
            if (message.has("parts")) {
                try {
                    Object rawParts = message.get("parts");
                    
                    if (rawParts instanceof JSONArray) {
                        geminiMessage.put("parts", (JSONArray) rawParts);
                    } else {
                        LogUtil.warn(CLASS_NAME, "Invalid parts format, expected JSONArray");
                        JSONArray fallbackParts = new JSONArray();
                        fallbackParts.put(new JSONObject().put("text", "[Invalid parts]"));
                        geminiMessage.put("parts", fallbackParts);
                    }
                } catch (Exception e) {
                    LogUtil.error(CLASS_NAME, e, "Error parsing 'parts'");
                    JSONArray fallbackParts = new JSONArray();
                    fallbackParts.put(new JSONObject().put("text", "[Error in parts]"));
                    geminiMessage.put("parts", fallbackParts);
                }
            }
            else if (message.has("content")) {
                JSONArray parts = convertMessageContent(message.get("content"));
                geminiMessage.put("parts", parts);
            }
            
            geminiMessages.put(geminiMessage);
        }
        
        return geminiMessages;
    }
    
    private JSONArray convertMessageContent(Object content) {
        JSONArray parts = new JSONArray();
        
        // Array content is converted item by item. Items that convertContentItem rejects are
        // dropped and the rest are kept.
        if (content instanceof JSONArray) {
            JSONArray contentArray = (JSONArray) content;
            LogUtil.debug(CLASS_NAME, "Converting message with " + contentArray.length() + " parts");
            
            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject contentItem = contentArray.getJSONObject(i);
                JSONObject part = convertContentItem(contentItem);
                if (part != null) {
                    parts.put(part);
                }
            }
        } 
        else {
            JSONObject textPart = new JSONObject();
            // Any content that is not an array is sent as its string form. For example, a plain
            // string goes through as-is.
            textPart.put("text", content.toString());
            parts.put(textPart);
        }
        
        return parts;
    }
    
    private JSONObject convertContentItem(JSONObject contentItem) {
        JSONObject part = new JSONObject();
        // getString throws JSONException if the item has no type. That exception is not caught on
        // this path and leaves convertMessages.
        String itemType = contentItem.getString("type");
        
        switch (itemType) {
            case "text":
                part.put("text", contentItem.getString("text"));
                return part;
            
            case "image_data":
            case "pdf_data":
                JSONObject inlineData = new JSONObject();
                inlineData.put("mime_type", contentItem.getString("mime_type"));
                inlineData.put("data", contentItem.getString("data"));
                // Image and PDF items use the same inline_data shape, differing only in mime_type.
                part.put("inline_data", inlineData);
                return part;
                
            case "image_url":
                return convertImageUrl(contentItem);
                
            default:
                LogUtil.warn(CLASS_NAME, "Unknown content type: " + itemType);
                // Returning null tells convertMessageContent to drop the item.
                return null;
        }
    }
    
    private JSONObject convertImageUrl(JSONObject contentItem) {
        JSONObject part = new JSONObject();
        String imageUrl = contentItem.getJSONObject("image_url").getString("url");
        
        if (imageUrl.startsWith("data:")) {
            // The limit of 2 splits only at the first comma, so a comma inside the data part stays
            // with the data.
            String[] partsOfDataUrl = imageUrl.split(",", 2);
            if (partsOfDataUrl.length == 2) {
                String meta = partsOfDataUrl[0];
                String base64Data = partsOfDataUrl[1];
                // Takes the text between ':' and ';'. For example, data:image/png;base64,AAAA
                // gives mime type image/png and data AAAA. The header must contain ';', otherwise
                // substring throws.
                String mimeType = meta.substring(meta.indexOf(":") + 1, meta.indexOf(";"));
                
                JSONObject inlineData = new JSONObject();
                inlineData.put("mime_type", mimeType);
                inlineData.put("data", base64Data);
                part.put("inline_data", inlineData);
            } else {
                LogUtil.warn(CLASS_NAME, "Invalid data URL format");
                part.put("text", "Error processing image data URL");
            }
        } else {
            LogUtil.warn(CLASS_NAME, "Non-data URL image encountered");
            // Remote URLs are not fetched. The model receives only the URL as text.
            part.put("text", "Image URL: " + imageUrl);
        }
        
        return part;
    }
    
    @Override
    protected JSONArray convertFunctions(Functions functions) {
        JSONArray geminiTools = new JSONArray();
        
        // Returning an empty array tells preparePayload to leave out the tools key.
        if (functions.isEmpty()) {
            return geminiTools;
        }
        
        JSONObject tool = new JSONObject();
        JSONArray declarations = new JSONArray();
        
        Iterator<Object> it = functions.iterator();
        while (it.hasNext()) {
            // Each entry is cast to JSONObject and read in the {"function": {...}} wrapper form.
            // Entries without that key are skipped.
            JSONObject functionObj = (JSONObject) it.next();
            
            if (functionObj.has("function")) {
                JSONObject function = functionObj.getJSONObject("function");
                JSONObject geminiFunction = convertFunction(function);
                if (geminiFunction != null) {
                    declarations.put(geminiFunction);
                }
            }
        }
        
        // Every declaration goes into one tool object. The tool is added only if at least one
        // function survived conversion.
        if (declarations.length() > 0) {
            tool.put("function_declarations", declarations);
            geminiTools.put(tool);
        }
        
        return geminiTools;
    }
    
    private JSONObject convertFunction(JSONObject function) {
        if (!function.has("name")) {
            // A function without a name is skipped and reported as null to convertFunctions.
            return null;
        }
        
        JSONObject geminiFunction = new JSONObject();
        geminiFunction.put("name", function.getString("name"));
        // A missing description becomes an empty string.
        geminiFunction.put("description", function.optString("description", ""));
        
        if (function.has("parameters")) {
            JSONObject parameters = function.getJSONObject("parameters");
            JSONObject cleanedParams = new JSONObject();
            
            // The parameter schema is rebuilt with type object. Only properties and required are
            // copied from the source, and every other top-level key is dropped.
            cleanedParams.put("type", "object");
            
            if (parameters.has("properties")) {
                cleanedParams.put("properties", sanitizeSchemaForGemini(parameters.getJSONObject("properties")));
            }
            
            if (parameters.has("required")) {
                // The required list is passed through unchanged, without checking that each name
                // appears in properties.
                cleanedParams.put("required", parameters.getJSONArray("required"));
            }
            
            geminiFunction.put("parameters", cleanedParams);
        }
        
        return geminiFunction;
    }
    
    /**
     * Recursively sanitizes a JSON Schema node for Gemini:
     *  - a type array like ["string","null"] is collapsed to its first non-null
     *    type, and the field is marked nullable if "null" was present.
     *  - Other JSONObject/JSONArray nodes are processed recursively; scalar leaves
     *    and already-valid single-type strings are kept as-is.
     */
    private Object sanitizeSchemaForGemini(Object node) {
        // Each object is rebuilt key by key, so the input schema is not changed.
        if (node instanceof JSONObject) {
            JSONObject src = (JSONObject) node;
            JSONObject out = new JSONObject();
            for (String key : src.keySet()) {
                Object val = src.get(key);
                if ("type".equals(key) && val instanceof JSONArray) {
                    JSONArray typeArray = (JSONArray) val;
                    String realType = null;
                    boolean nullable = false;
                    for (int i = 0; i < typeArray.length(); i++) {
                        String t = typeArray.optString(i, "");
                        if ("null".equalsIgnoreCase(t)) nullable = true;
                        else if (realType == null && !t.isEmpty()) realType = t;
                    }
                    // Example: ["null","integer"] becomes type "integer" with nullable true.
                    // ["null"] alone sets no type and only nullable. Any later non-null types
                    // after the first are dropped.
                    if (realType != null) out.put("type", realType);
                    if (nullable) out.put("nullable", true);
                } else {
                    // Every other value is sanitized recursively, which reaches nested properties
                    // and items schemas.
                    out.put(key, sanitizeSchemaForGemini(val));
                }
            }
            return out;
        }
        if (node instanceof JSONArray) {
            JSONArray src = (JSONArray) node;
            JSONArray out = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                out.put(sanitizeSchemaForGemini(src.get(i)));
            }
            return out;
        }
        // Strings, numbers and booleans are returned as they are.
        return node;
    }
    @Override
    protected String preparePayload(LLMConfig config, Messages messages, Functions functions) {
        // File attachments are converted first, so convertMessages sees inline data items instead
        // of streams.
        processingFileMessages(messages);
        
        // The payload is a copy made from the config text, so removing keys here leaves the
        // caller's config unchanged.
        JSONObject payload = new JSONObject(config.toString());
        // Strip internal transport keys
        payload.keySet().removeIf(k -> k.startsWith("_task_"));
        
        if (payload.has("contents")) {
            // Contents already present in the config are converted and placed first, and the
            // current messages are added after them.
            payload.put("contents", convertMessages(new Messages(payload.getJSONArray("contents").toString())));
            payload.getJSONArray("contents").putAll(convertMessages(messages));
        } else {
            payload.put("contents", convertMessages(messages));
        }
        
        JSONObject generationConfig = payload.has("generationConfig") 
                ? payload.getJSONObject("generationConfig") : new JSONObject();
                
        if (payload.has("maxOutputTokens")) {
            // A top-level maxOutputTokens is moved into generationConfig, where Gemini reads it.
            generationConfig.put("maxOutputTokens", payload.getInt("maxOutputTokens"));
            payload.remove("maxOutputTokens");
        }
        
        // presetConfig sets only one of the two thinking keys. If a config has both, the budget
        // takes priority and the level stays at top level.
        if (payload.has("thinkingBudgetTokens")) {
            JSONObject thinkingConfig = new JSONObject();
            thinkingConfig.put("thinkingBudget", payload.getInt("thinkingBudgetTokens"));
            generationConfig.put("thinkingConfig", thinkingConfig);
            payload.remove("thinkingBudgetTokens");
        } else if (payload.has("thinkingLevel")) {
            JSONObject thinkingConfig = new JSONObject();
            thinkingConfig.put("thinkingLevel", payload.getString("thinkingLevel"));
            generationConfig.put("thinkingConfig", thinkingConfig);
            payload.remove("thinkingLevel");
        }
        
        if (generationConfig.length() > 0) {
            // generationConfig is sent only when it has at least one entry.
            payload.put("generationConfig", generationConfig);
        }
        
        JSONArray toolsArray = convertFunctions(functions);
        if (!toolsArray.isEmpty()) {
            payload.put("tools", toolsArray);
            LogUtil.debug(CLASS_NAME, "Added " + toolsArray.length() + " tools to payload");
        }
        
        return payload.toString();
    }
    
    @Override
    protected void parseResponse(Response result, CloseableHttpResponse response) throws IOException {
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        // The raw body is stored before parsing, so the token counts and the error text can still
        // be read when parsing fails.
        result.setFullJsonResponse(jsonResponse);
        
        try {
            JSONObject jsonResponseObj = new JSONObject(jsonResponse);
            
            if (jsonResponseObj.has("error")) {
                // handleErrorResponse always throws, so the return only ends the method on paper.
                handleErrorResponse(result, jsonResponseObj);
                return;
            }
            
            if (!jsonResponseObj.has("candidates") || 
                jsonResponseObj.getJSONArray("candidates").length() == 0) {
                // No candidates gives placeholder content and no message, and no exception is
                // thrown.
                result.setContent("No response candidates available");
                LogUtil.warn(CLASS_NAME, "No candidates in Gemini response");
                return;
            }
            
            processResponseCandidate(result, jsonResponseObj.getJSONArray("candidates").getJSONObject(0));
            
        } catch (AgentException e) {
            // AgentException from the error branch is rethrown unchanged rather than wrapped.
            // Parse failures are wrapped with their message.
            throw e;
        } catch (JSONException e) {
            LogUtil.error(CLASS_NAME, e, "Error parsing Gemini response");
            throw new AgentException("Error parsing response: " + e.getMessage());
        }
    }
    
    private void handleErrorResponse(Response result, JSONObject jsonResponseObj) {
        // If the error object has no message, getString throws JSONException, which parseResponse
        // wraps in an AgentException.
        String errorMessage = jsonResponseObj.getJSONObject("error").getString("message");
        LogUtil.error(CLASS_NAME, null, "Gemini API error: " + errorMessage);
        throw new AgentException("API Error: " + errorMessage);
    }
    
    private void processResponseCandidate(Response result, JSONObject candidate) {
        if (!candidate.has("content")) {
            // A candidate without content, for example one that was blocked, gives only
            // placeholder text and no assistant message.
            result.setContent("No content in response");
            return;
        }
        
        JSONObject content = candidate.getJSONObject("content");
        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        
        // Without parts, the message has a role but no content, and the result content is left
        // unchanged.
        if (content.has("parts")) {
            JSONArray parts = content.getJSONArray("parts");
            StringBuilder textContent = new StringBuilder();
            boolean hasFunctionCalls = false;
            
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                
                if (part.has("functionCall")) {
                    hasFunctionCalls = true;
                    // The id comes from the part's position in the array. For example, parts
                    // [text, functionCall] give the id call_1, not call_0.
                    processFunctionCall(result, part.getJSONObject("functionCall"), i);
                } 
                else if (part.has("text")) {
                    textContent.append(part.getString("text"));
                }
            }
            
            // When any function call is present, the acknowledgment text replaces all text parts,
            // both in the message and in the result content.
            String finalContent = hasFunctionCalls 
                    ? buildFunctionAcknowledgment(result)
                    : textContent.toString();
            
            message.put("content", finalContent);
            result.setContent(finalContent);
            
            if (hasFunctionCalls) {
                org.json.JSONArray toolCallIds = new org.json.JSONArray();
                for (org.prinevik.ai.agent.model.ToolExecution te : result.getToolExecutions()) {
                    if (te.getId() != null && !te.getId().isEmpty()) {
                        toolCallIds.put(te.getId());
                    }
                }
                if (toolCallIds.length() > 0) {
                    message.put("tool_call_ids", toolCallIds);
                }
            }
        }
        
        result.setMessage(message);
    }
    
    private void processFunctionCall(Response result, JSONObject functionCall, int index) {
        String functionName = functionCall.getString("name");
        // Missing args become an empty object, so tools always receive a JSONObject.
        JSONObject args = functionCall.optJSONObject("args", new JSONObject());
        
        LogUtil.debug(CLASS_NAME, "Processing function call: " + functionName);
        ToolExecution te = new ToolExecution(functionName, args);
        te.setId("call_" + index);
        result.addToolExecution(te);
    }
    
    private String buildFunctionAcknowledgment(Response result) {
        StringBuilder ackBuilder = new StringBuilder();
        for (ToolExecution exec : result.getToolExecutions()) {
            ackBuilder.append("Function ").append(exec.getName()).append(" executed successfully.\n");
        }
        // Produces one line per execution. For example, two calls give "Function a executed
        // successfully.\nFunction b executed successfully.", with the last newline trimmed. It is
        // built from the Response's list of tool executions, so it covers every call that has been
        // added so far.
        return ackBuilder.toString().trim();
    }
}
