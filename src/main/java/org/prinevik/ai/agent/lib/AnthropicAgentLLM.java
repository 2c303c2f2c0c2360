package org.prinevik.ai.agent.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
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
import org.json.JSONObject;

public class AnthropicAgentLLM extends AgentLLMAbstract {

    /** Synthetic tool_result content used when a tool_use has no matching result in the sent window. */
    private static final String MISSING_TOOL_RESULT =
            "Tool result unavailable: the tool did not run or its result was dropped from the conversation history.";
    
    @Override
    public String getName() {
        return "AnthropicAgentLLM";
    }
    
    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }
    
    @Override
    public String getClassName() {
        return this.getClass().getName();
    }
    
    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName()+".label", getClassName(), "agent/messages/agentPlugins");
    }
    
    public String getDescription() {
        return AppPluginUtil.getMessage(getName()+".desc", getClassName(), "agent/messages/agentPlugins");
    }
    
    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }
    
    @Override
    public String getIcon() {
        return "<i class=\"fas fa-user-secret\"></i>";
    }

    @Override
    public AgentLLM.Type getLLMType() {
        return AgentLLM.Type.ANTHROPIC;
    }

    protected String getUrl() {
        String configuredUrl = getPropertyString("apiUrl");
        String anthropicDefaultUrl = AppPluginUtil.getMessage("anthropic.defaultapiUrl", getClassName(), "agent/messages/agentPlugins");
        
        // Normalise the configured URL, falling back to the default one
        String apiUrl = URLUtility.validateApiUrl(configuredUrl, anthropicDefaultUrl);
        
        // Add /messages endpoint if not present
        if (!apiUrl.endsWith("/messages")) {
            // Appended only once. For example, ".../v1" becomes ".../v1/messages", while
            // ".../v1/messages" is left unchanged.
            apiUrl = apiUrl + "/messages";
        }
        
        return apiUrl;
    }

    @Override
    protected void prepareRequestHeader(HttpRequestBase request) {
        request.setHeader("Content-Type", "application/json");
        
        request.setHeader("x-api-key", CentralConfigUtil.getApiKey(this));
        
        String anthropicVersion = getPropertyString("anthropicVersion");
        // Falls back to a fixed API version when the property is null or empty.
        request.setHeader("anthropic-version", (anthropicVersion != null && !anthropicVersion.isEmpty()) ? anthropicVersion : "2023-06-01");
    }

    @Override
    public void processingImageFileMessage(Message message, InputStream is) throws IOException {
        JSONArray content = new JSONArray();
        JSONObject text = new JSONObject();
        text.put("type", "text");
        text.put("text", message.getString("content"));
        content.put(text);

        JSONObject imageObj = new JSONObject();
        imageObj.put("type", "image");
        String base64Data = convertImageToBase64(is, message.getString("fileContentType"));
        String contentType = message.getString("fileContentType");
        // The text after the first comma is kept, so "data:image/png;base64,AAAA" becomes "AAAA".
        // With no comma indexOf gives -1 and the whole string is kept.
        String base64Only = base64Data.substring(base64Data.indexOf(",") + 1);
        JSONObject source = new JSONObject();
        source.put("type", "base64");
        source.put("media_type", contentType);
        source.put("data", base64Only);
        imageObj.put("source", source);

        content.put(imageObj);
        // The plain-text content is replaced by a text block plus an image block, and the role is
        // forced to user.
        message.put("content", content);
        message.put("role", "user");
    }

    @Override
    public Set<String> extractToolCallIds(JSONObject assistantMsg) {
        return toolUseIds(assistantMsg);
    }

    /** ids of the {@code tool_use} blocks in an assistant message's content. */
    private Set<String> toolUseIds(JSONObject assistantMsg) {
        // Insertion order follows the order in which the calls were issued, and duplicate ids
        // collapse into one entry.
        Set<String> ids = new LinkedHashSet<>();
        JSONArray contentArr = assistantMsg.optJSONArray("content");
        if (contentArr != null) {
            for (int i = 0; i < contentArr.length(); i++) {
                JSONObject block = contentArr.optJSONObject(i);
                if (block != null && "tool_use".equals(block.optString("type", ""))) {
                    String id = block.optString("id", "");
                    if (!id.isEmpty()) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Mutates the given config in place. The model is resolved first because every capability
     * check below depends on it.
     */
    protected void presetConfig(LLMConfig config) {
        // Resolve the effective model first — the per-task override wins over the agent default.
        // It is then used for the capability lookup below.
        String taskModel = config.optString("_task_model", "");
        String model = taskModel.isEmpty() ? getPropertyString("model") : taskModel;
        config.put("model", model);
        String provider = getCapabilityProviderName();
        LLMModelCapability.Capabilities caps = LLMModelCapability.resolve(provider, model);

        // Output token budget precedence: per-task override > agent setting > caller value > 8096.
        String maxTokensStr = getPropertyString("maxTokens");
        String taskMaxTokensStr = config.has("_task_maxTokens") ? config.optString("_task_maxTokens", "") : "";
        // Worked example: _task_maxTokens "2048" with an agent setting of "4096" gives 2048. A
        // non-numeric string here throws NumberFormatException out of presetConfig, unlike the
        // thinking budget, which is ignored when invalid.
        int maxTokens = !taskMaxTokensStr.isEmpty() ? Integer.parseInt(taskMaxTokensStr)
                : (maxTokensStr != null && !maxTokensStr.isEmpty()
                ? Integer.parseInt(maxTokensStr)
                : config.optInt("max_tokens", 8096));
        config.put("max_tokens", maxTokens);

        // Sampling params: send only when the model supports them, with the per-task override
        // taking precedence over the agent value.
        if (caps.supports("temperature")) {
            putOptional(config, "temperature", "temperature", Double.class);
            if (config.has("_task_temperature")) config.put("temperature", config.getDouble("_task_temperature"));
        } else {
            // Removed so that a value already present in the config is not sent to a model without
            // support.
            config.remove("temperature");
        }

        if (caps.supports("topP")) {
            putOptional(config, "topP", "top_p", Double.class);
            if (config.has("_task_topP")) config.put("top_p", config.getDouble("_task_topP"));
        } else {
            config.remove("top_p");
        }

        // Only one of temperature and top_p is sent. A per-task top_p without a per-task temperature
        // keeps top_p; otherwise temperature is kept and top_p dropped.
        if (config.has("temperature") && config.has("top_p")) {
            // Worked example: an agent temperature of 0.7 plus a per-task top_p of 0.9 sends only
            // top_p. If both come from the agent settings, only temperature is sent.
            boolean taskTopPOnly = config.has("_task_topP") && !config.has("_task_temperature");
            String dropped = taskTopPOnly ? "temperature" : "top_p";
            LogUtil.debug(getClassName(), "Both temperature and top_p are set for model '" + model + "'; "
                    + "Anthropic accepts only one of them, so " + dropped + " is not sent.");
            config.remove(dropped);
        }

        // Top-K: only for models that support it.
        if (caps.supports("topK")) putOptional(config, "topK", "top_k", Integer.class); else config.remove("top_k");

        // Thinking and effort come from the agent's thinkingBudgetTokens / reasoningEffort settings.
        String thinkingBudget = getPropertyString("thinkingBudgetTokens");
        boolean hasBudget = thinkingBudget != null && !thinkingBudget.isEmpty();
        String effort = getPropertyString("reasoningEffort");
        boolean hasEffort = effort != null && !effort.isEmpty();

        // Cleared before re-deriving, so these keys are sent only as decided below and any value
        // already present in the config is discarded.
        config.remove("thinkingBudgetTokens");
        config.remove("adaptiveThinking");
        config.remove("output_config");

        // Thinking control by the model's thinking capability mode.
        if (caps.getThinking() == LLMModelCapability.Thinking.ADAPTIVE) {
            // Adaptive-thinking models: turned on when either effort or a budget is configured.
            if (hasEffort || hasBudget) {
                config.put("adaptiveThinking", true);
            }
        } else if (hasBudget) {
            // Other models: budget only.
            try { config.put("thinkingBudgetTokens", Integer.parseInt(thinkingBudget)); } catch (NumberFormatException ignored) {
                // ignore invalid number
            }
        }
        // Effort is sent for any thinking mode when the model supports it.
        if (hasEffort && caps.supports("reasoningEffort")) {
            config.put("output_config", new JSONObject().put("effort", effort));
        }

        // Declared-parameter escape hatch for new/unknown models.
        applyDeclaredParameters(config, provider, model, LLMModelCapability.getBuiltInParameterIds());
    }

    @Override
    protected String getCapabilityProviderName() {
        return LLMProvider.ANTHROPIC.getValue();
    }

    // Combine every system message after the first one
    private String combineSystemMessages(Messages messages) {
        StringBuilder sb = new StringBuilder();
        int systemCount = 0;
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            Message message = (Message) it.next();
            if ("system".equals(message.getString("role"))) {
                systemCount++;
                if (systemCount > 1) {
                    if (sb.length() > 0) sb.append("\n\n");
                    sb.append(message.getString("content"));
                }
            }
        }
        return sb.toString();
    }
    
    // Extract first system message only
    private String extractSystemMessage(Messages messages) {
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            Message message = (Message) it.next();
            if ("system".equals(message.getString("role"))) {
                return message.getString("content");
            }
        }
        // Null when there is no system message. preparePayload checks for this.
        return null;
    }
    
    protected JSONArray convertMessagesForAnthropic(Messages messages) {
        List<JSONObject> converted = new ArrayList<>();
        JSONObject pendingToolResults = null; // Accumulator for consecutive tool results
        
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            JSONObject message = (JSONObject) it.next();
            String role = message.optString("role", "");
            
            // System messages are handled separately via extractSystemMessage
            if ("system".equals(role)) {
                continue;
            }
            
            if ("tool".equals(role)) {
                // Convert tool result to Anthropic format
                JSONObject toolResult = new JSONObject();
                toolResult.put("type", "tool_result");
                // A missing tool_call_id becomes "", which can never match a pending tool_use, so
                // enforceToolResultPairing drops that result.
                toolResult.put("tool_use_id", message.optString("tool_call_id", ""));
                toolResult.put("content", message.optString("content", ""));
                
                if (pendingToolResults == null) {
                    // Start a new user message for accumulating tool results
                    pendingToolResults = new JSONObject();
                    pendingToolResults.put("role", "user");
                    pendingToolResults.put("content", new JSONArray());
                    // The turn is added to the list as soon as it is created. Later tool results
                    // are appended to the same content array by reference, so the turn keeps its
                    // position.
                    converted.add(pendingToolResults);
                }
                JSONArray contentArray = pendingToolResults.getJSONArray("content");
                contentArray.put(toolResult);
                
            } else {
                // Regular message - reset tool results accumulator
                pendingToolResults = null;
                converted.add(message);
            }
        }

        // Make sure every tool_use has a matching tool_result — see enforceToolResultPairing.
        return enforceToolResultPairing(converted);
    }

    /**
     * Normalises the converted Anthropic message list so every assistant turn that issued tool_use
     * blocks is followed by a user turn holding a tool_result for every one of those ids:
     *   1. a tool_result whose id is not pending from the preceding assistant turn is dropped;
     *   2. pending tool_use ids not answered in the following tool-result turn get a synthetic error
     *      tool_result added to that turn;
     *   3. pending tool_use ids with no following tool-result turn get a synthetic user turn of error
     *      tool_results, inserted before the next message or at the end of the list.
     * A tool-result turn left empty after dropping is removed. Every dropped or synthesised result is
     * logged at DEBUG level.
     */
    private JSONArray enforceToolResultPairing(List<JSONObject> msgs) {
        JSONArray out = new JSONArray();
        Set<String> unanswered = new LinkedHashSet<>();
        for (JSONObject msg : msgs) {
            if (isToolResultMessage(msg)) {
                JSONArray blocks = msg.getJSONArray("content");
                JSONArray kept = new JSONArray();
                for (int i = 0; i < blocks.length(); i++) {
                    JSONObject block = blocks.optJSONObject(i);
                    String id = (block != null) ? block.optString("tool_use_id", "") : "";
                    // Set.remove returns false for an id that was already answered or never
                    // issued, so a second tool_result for the same tool_use is dropped rather than
                    // sent twice. A null block yields id "", which is never pending because
                    // toolUseIds skips empty ids.
                    if (unanswered.remove(id)) {
                        kept.put(block); // answers a pending tool_use — keep
                    } else {
                        // resolved nothing: already paired, or a true orphan — drop
                        LogUtil.debug(this.getClass().getName(),
                                "Dropping orphaned tool_result for tool_use_id " + id);
                    }
                }
                // answer any still-pending tool_use with a synthetic error result in this turn
                for (String id : unanswered) {
                    kept.put(errorToolResult(id));
                }
                unanswered.clear();
                // The turn is empty only when nothing was pending and every result was dropped.
                // Removing it leaves no empty user turn.
                if (kept.isEmpty()) continue;
                JSONObject repaired = new JSONObject();
                repaired.put("role", "user");
                repaired.put("content", kept);
                out.put(repaired);
                continue;
            }

            // a non-tool-result message ends any open tool window: answer whatever is still pending first
            flushUnanswered(out, unanswered);
            if ("assistant".equals(msg.optString("role", ""))) {
                // Assistant content that is a plain string gives no ids, so nothing becomes
                // pending.
                unanswered.addAll(toolUseIds(msg));
            }
            out.put(msg);
        }
        // Covers an assistant tool_use turn that is the last message in the history.
        flushUnanswered(out, unanswered);
        return out;
    }

    /**
     * Flushes the pending (unanswered) tool_use ids as a single synthetic user turn of error tool_results.
     * No-op when nothing is pending. Clears {@code unanswered} after writing the turn.
     */
    private void flushUnanswered(JSONArray out, Set<String> unanswered) {
        if (unanswered.isEmpty()) return;
        JSONArray blocks = new JSONArray();
        for (String id : unanswered) {
            blocks.put(errorToolResult(id));
        }
        JSONObject filler = new JSONObject();
        filler.put("role", "user");
        filler.put("content", blocks);
        out.put(filler);
        LogUtil.debug(this.getClass().getName(), "Synthesised "
                + blocks.length() + " tool_result block(s) for unanswered tool_use id(s): " + unanswered);
        // Cleared only after logging, so the log line lists the ids that were synthesised.
        unanswered.clear();
    }

    /** Builds a synthetic error tool_result block answering the given tool_use id. */
    private JSONObject errorToolResult(String toolUseId) {
        JSONObject block = new JSONObject();
        block.put("type", "tool_result");
        block.put("tool_use_id", toolUseId);
        block.put("content", MISSING_TOOL_RESULT);
        block.put("is_error", true);
        return block;
    }

    /** True if the message is a user-role message whose content is entirely tool_result blocks. */
    private boolean isToolResultMessage(JSONObject msg) {
        if (!"user".equals(msg.optString("role", ""))) return false;
        JSONArray content = msg.optJSONArray("content");
        // An empty content array does not count as a tool-result turn, so it passes through as an
        // ordinary message.
        if (content == null || content.isEmpty()) return false;
        for (int i = 0; i < content.length(); i++) {
            JSONObject block = content.optJSONObject(i);
            if (block == null || !"tool_result".equals(block.optString("type", ""))) return false;
        }
        return true;
    }

    private JSONArray convertFunctionsForAnthropic(Functions functions) {
        JSONArray originalFunctions = new JSONArray(functions);
        JSONArray anthropicTools = new JSONArray();
        
        for (int i = 0; i < originalFunctions.length(); i++) {
            JSONObject originalFunction = originalFunctions.getJSONObject(i);
            
            // Handle both direct function format and wrapped format
            JSONObject function = originalFunction;
            // A function is unwrapped only when both "function" and "type" are present. Any other
            // shape is read as a bare function.
            if (originalFunction.has("function") && originalFunction.has("type")) {
                function = originalFunction.getJSONObject("function");
            }
            
            JSONObject anthropicTool = new JSONObject();
            anthropicTool.put("name", function.getString("name"));
            // getString throws JSONException when a function has no name or description, and that
            // aborts payload building.
            anthropicTool.put("description", function.getString("description"));
            
            // Anthropic uses "input_schema" instead of "parameters"
            if (function.has("parameters")) {
                anthropicTool.put("input_schema", function.getJSONObject("parameters"));
            }
            
            // Add prompt caching: mark only the LAST tool with cache_control
            // This caches the entire tools array in one checkpoint
            if (i == originalFunctions.length() - 1) {
                JSONObject cacheControl = new JSONObject();
                cacheControl.put("type", "ephemeral");
                anthropicTool.put("cache_control", cacheControl);
            }
            
            anthropicTools.put(anthropicTool);
        }
        
        return anthropicTools;
    }

    @Override
    protected String preparePayload(LLMConfig config, Messages messages, Functions functions) {
        // iterate messages, convert file -> base64 image
        processingFileMessages(messages);

        // Start the payload from a copy of the config
        JSONObject payload = new JSONObject(config.toString());

        // Strip per-task override keys — already folded into the real settings by presetConfig —
        // so the API call never sees them.
        payload.keySet().removeIf(k -> k.startsWith("_task_"));

        // Handle system message as separate parameter with caching support
        String combinedSystem = extractSystemMessage(messages);
        
        // Combine injected system messages if any
        String additionalSystem = combineSystemMessages(messages);
        if (additionalSystem != null && !additionalSystem.isEmpty()) {
            if (combinedSystem != null && !combinedSystem.isEmpty()) {
                combinedSystem = combinedSystem + "\n\n" + additionalSystem;
            } else {
                combinedSystem = additionalSystem;
            }
        }
        
        // Anthropic system messages use array format for caching support
        // Note: combinedSystem can be null when there are no system messages
        
        // Always add system parameter if we have any system content
        if (combinedSystem != null && !combinedSystem.isEmpty()) {
            JSONObject systemObj = new JSONObject();
            systemObj.put("type", "text");
            systemObj.put("text", combinedSystem);
            
            // Add prompt caching: mark system prompt with cache_control
            JSONObject cacheControl = new JSONObject();
            cacheControl.put("type", "ephemeral");
            systemObj.put("cache_control", cacheControl);
            
            JSONArray systemArray = new JSONArray();
            systemArray.put(systemObj);
            payload.put("system", systemArray);
        }
        
        // Convert regular messages (Anthropic doesn't support system role in messages array)
        JSONArray convertedMessages = convertMessagesForAnthropic(messages);
        
        // Anthropic API requires at least one message. If convertedMessages is empty,
        // use the system content as the first user message, or a greeting if there is none.
        if (convertedMessages.isEmpty()) {
            JSONObject fallbackMessage = new JSONObject();
            fallbackMessage.put("role", "user");
            String fallbackContent = (combinedSystem != null && !combinedSystem.isEmpty())
                ? combinedSystem
                : "Hello";
            fallbackMessage.put("content", fallbackContent);
            convertedMessages.put(fallbackMessage);
        }
        
        // Messages already present in the config are kept ahead of the converted history.
        if (payload.has("messages")) {
            payload.getJSONArray("messages").putAll(convertedMessages);
        } else {
            payload.put("messages", convertedMessages);
        }
        
        // Thinking keys are internal controls, never sent raw. adaptiveThinking -> thinking:{type:adaptive};
        // thinkingBudgetTokens -> thinking:{type:enabled, budget_tokens}. (effort is already an /output_config key.)
        if (payload.optBoolean("adaptiveThinking", false)) {
            // Adaptive thinking takes precedence, so any budget is discarded and no budget_tokens
            // is sent.
            payload.remove("thinkingBudgetTokens");
            payload.put("thinking", new JSONObject().put("type", "adaptive"));
        } else if (payload.has("thinkingBudgetTokens")) {
            int budget = payload.getInt("thinkingBudgetTokens");
            payload.remove("thinkingBudgetTokens");
            JSONObject thinking = new JSONObject();
            thinking.put("type", "enabled");
            thinking.put("budget_tokens", budget);
            payload.put("thinking", thinking);
            // This overwrites any temperature that presetConfig kept or dropped whenever a budget
            // is sent and top_p was not kept.
            if (!payload.has("top_p")) payload.put("temperature", 1);
        }
        // Removed in every branch, so neither internal thinking key ever reaches the API.
        payload.remove("adaptiveThinking");
        
        // Add tools if present
        if (!functions.isEmpty()) {
            // Tools already present in the config come first, and the converted functions are
            // appended after them.
            if (payload.has("tools")) {
                payload.getJSONArray("tools").putAll(convertFunctionsForAnthropic(functions));
            } else {
                payload.put("tools", convertFunctionsForAnthropic(functions));
            }
        }

        return payload.toString();
    }

    @Override
    protected void parseResponse(Response result, CloseableHttpResponse response) throws IOException {
        // Get raw JSON response
        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        result.setFullJsonResponse(jsonResponse);
        
        // Parse and extract content, tool calls, and error details
        if (jsonResponse != null && !jsonResponse.isEmpty()) {
            try {
                JSONObject jsonResponseObj = new JSONObject(jsonResponse);
                
                // A body with neither content nor error leaves only the raw JSON set on the
                // result, with no content and no message.
                if (jsonResponseObj.has("content")) {
                    // Success case: extract content
                    JSONArray content = jsonResponseObj.getJSONArray("content");
                    
                    StringBuilder textContent = new StringBuilder();
                    
                    // Handle different message types
                    for (int i = 0; i < content.length(); i++) {
                        JSONObject contentItem = content.getJSONObject(i);
                        String type = contentItem.getString("type");
                        
                        // Skip thinking blocks - users should only see the final response
                        if ("thinking".equals(type)) {
                            continue;
                        }
                        
                        if ("text".equals(type)) {
                            if (textContent.length() > 0) textContent.append("\n");
                            textContent.append(contentItem.getString("text"));
                        } else if ("tool_use".equals(type)) {
                            String name = contentItem.getString("name");
                            JSONObject input = contentItem.getJSONObject("input");
                            String id = contentItem.getString("id");

                            // Create ToolExecution object
                            ToolExecution te = new ToolExecution(name, input);
                            te.setId(id); // Set the tool call ID
                            result.addToolExecution(te);
                        }
                    }
                    
                    // Set text content if any
                    if (textContent.length() > 0) {
                        result.setContent(textContent.toString());
                    }

                    // Construct message for history in Anthropic format
                    JSONObject message = new JSONObject();
                    message.put("role", "assistant");
                    // The full array is stored, including thinking and tool_use blocks, so the
                    // history keeps the tool_use ids that toolUseIds later pairs with tool
                    // results.
                    message.put("content", content); // Store full content array

                    result.setMessage(message);
                    
                } else if (jsonResponseObj.has("error")) {
                    // Error case: extract detailed error information
                    JSONObject error = jsonResponseObj.getJSONObject("error");
                    String errorType = error.optString("type", "unknown_error");
                    String errorMessage = error.optString("message", "Unknown error occurred");
                    String requestId = jsonResponseObj.optString("request_id", "N/A");
                    
                    // Log the full error for debugging
                    LogUtil.error(this.getClass().getName(), null, 
                        "Anthropic API Error - Type: " + errorType + 
                        ", Message: " + errorMessage + 
                        ", Request ID: " + requestId);
                    
                    // Throw an exception with clear error message for user feedback
                    throw new AgentException("API Error [" + errorType + "]: " + errorMessage);
                }
                
            } catch (AgentException e) {
                // Re-throw AgentException as-is
                throw e;
            } catch (Exception e) {
                LogUtil.error(this.getClass().getName(), e, "Error parsing Anthropic response: " + jsonResponse);
                throw new AgentException("Error parsing response: " + e.getMessage());
            }
        }
    }

    @Override
    protected int[] extractTokenUsage(String fullJsonResponse) {
        try {
            // Unparsable JSON or a missing usage object yields {0, 0}.
            JSONObject json = new JSONObject(fullJsonResponse);
            if (json.has("usage")) {
                JSONObject usage = json.getJSONObject("usage");
                return new int[]{
                    usage.optInt("input_tokens", 0),
                    usage.optInt("output_tokens", 0)
                };
            }
        } catch (Exception e) {
            // Ignore parsing errors
        }
        return new int[]{0, 0};
    }

    @Override
    public Response getResponse(LLMConfig config, Messages messages, Functions functions) throws AgentException {
        // Presets
        presetConfig(config);
        // presetConfig rewrites the caller's config before the request is built.
        return callService(getUrl(), config, messages, functions);
    }

    @Override
    public Response getStreamingResponse(LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        presetConfig(config);
        return callStreamingService(getUrl(), config, messages, functions, tokenCallback);
    }

    /**
     * Anthropic streaming event-stream structure:
     *   message_start         → usage (input_tokens)
     *   content_block_start   → new block (text or tool_use); for tool_use, init arg buffer
     *   content_block_delta   → text_delta (stream to client) | input_json_delta (buffer)
     *   message_delta         → output_tokens in usage
     *   error                 → fails the stream
     */
    @Override
    protected void parseStreamingResponse(Response result, CloseableHttpResponse response, Consumer<String> tokenCallback) throws IOException {
        // Keyed by block index because input_json_delta events name the index, not the tool id.
        // Insertion order keeps the calls in block order.
        Map<Integer, JSONObject> toolBlockAccumulator = new LinkedHashMap<>();
        StringBuilder textContent = new StringBuilder();
        int inputTokens = 0, outputTokens = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only "data: " lines are read. The event name is taken from the JSON type field,
                // so "event:" lines are skipped.
                if (!line.startsWith("data: ")) continue;
                // 6 is the length of the "data: " prefix.
                String data = line.substring(6).trim();
                if (data.isEmpty()) continue;
                try {
                    JSONObject obj = new JSONObject(data);
                    String type = obj.optString("type");

                    if ("message_start".equals(type)) {
                        JSONObject msg = obj.optJSONObject("message");
                        if (msg != null) {
                            JSONObject usage = msg.optJSONObject("usage");
                            if (usage != null) inputTokens = usage.optInt("input_tokens", 0);
                        }
                    } else if ("message_delta".equals(type)) {
                        JSONObject usage = obj.optJSONObject("usage");
                        if (usage != null) outputTokens = usage.optInt("output_tokens", 0);
                    } else if ("content_block_start".equals(type)) {
                        JSONObject block = obj.optJSONObject("content_block");
                        if (block != null && "tool_use".equals(block.optString("type"))) {
                            int idx = obj.optInt("index", 0);
                            JSONObject acc = new JSONObject();
                            acc.put("id",      block.optString("id"));
                            acc.put("name",    block.optString("name"));
                            // Argument JSON arrives as fragments that are not valid JSON on their
                            // own, so they are only concatenated here and parsed once the stream
                            // has ended.
                            acc.put("_argBuf", "");   // internal only
                            toolBlockAccumulator.put(idx, acc);
                        }
                    } else if ("content_block_delta".equals(type)) {
                        JSONObject delta = obj.optJSONObject("delta");
                        if (delta == null) continue;
                        String deltaType = delta.optString("type");
                        if ("text_delta".equals(deltaType)) {
                            String token = delta.optString("text", "");
                            if (!token.isEmpty()) {
                                textContent.append(token);
                                if (tokenCallback != null) tokenCallback.accept(token);
                            }
                        } else if ("input_json_delta".equals(deltaType)) {
                            int idx = obj.optInt("index", 0);
                            JSONObject acc = toolBlockAccumulator.get(idx);
                            // Argument fragments for an index that never started as a tool_use
                            // block are discarded.
                            if (acc != null) {
                                acc.put("_argBuf", acc.optString("_argBuf") + delta.optString("partial_json", ""));
                            }
                        }
                    } else if ("error".equals(type)) {
                        JSONObject error = obj.optJSONObject("error");
                        String msg = error != null ? error.optString("message", "Unknown error") : "Unknown error";
                        throw new IOException("Anthropic streaming error: " + msg);
                    }
                } catch (IOException ioe) {
                    throw ioe;
                } catch (Exception e) {
                    // skip malformed events
                }
            }
        }

        if (textContent.length() > 0) result.setContent(textContent.toString());

        for (JSONObject acc : toolBlockAccumulator.values()) {
            try {
                String argBuf = acc.optString("_argBuf", "").trim();
                // An empty buffer means a call with no arguments and is parsed as {}. A call whose
                // arguments do not parse is logged and left out, while the other calls are kept.
                ToolExecution te = new ToolExecution(acc.optString("name"), new JSONObject(argBuf.isEmpty() ? "{}" : argBuf));
                te.setId(acc.optString("id"));
                result.addToolExecution(te);
            } catch (Exception e) {
                LogUtil.warn(this.getClass().getName(), "Failed to assemble Anthropic streamed tool call: " + e.getMessage());
            }
        }

        // When tool calls exist, content is an array of text and tool_use blocks, so extractToolCallIds can
        // find their ids when this message is replayed from history.
        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        if (result.getContent() != null) message.put("content", result.getContent());
        if (!result.getToolExecutions().isEmpty()) {
            JSONArray contentArr = new JSONArray();
            if (result.getContent() != null) {
                contentArr.put(new JSONObject().put("type", "text").put("text", result.getContent()));
            }
            for (ToolExecution te : result.getToolExecutions()) {
                JSONObject toolUse = new JSONObject();
                toolUse.put("type",  "tool_use");
                toolUse.put("id",    te.getId() != null ? te.getId() : "");
                toolUse.put("name",  te.getName());
                toolUse.put("input", te.getArguments() != null ? te.getArguments() : new JSONObject());
                contentArr.put(toolUse);
            }
            message.put("content", contentArr);
        }
        result.setMessage(message);

        // The usage is stored as a small JSON body so extractTokenUsage reads streamed token
        // counts the same way as a non-streamed response.
        result.setFullJsonResponse(new JSONObject()
                .put("usage", new JSONObject()
                        .put("input_tokens",  inputTokens)
                        .put("output_tokens", outputTokens))
                .toString());
    }

}
