/*
 * Records one call to an LLM. It covers who made the call (user and session), what was sent (model
 * class, prompt, model, temperature, length limit), what came back (the response and its token
 * counts), when it happened, and which provider plugin handled it. The two constructors that take
 * arguments assign a fresh id from UuidGenerator. The no-argument constructor leaves every field
 * unset so callers can fill it through setters. toString and toJson both emit every field; toJson
 * uses keys identical to the field names.
 */
package org.prinevik.ai.config.model;

import java.util.Date;

import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONObject;

/**
 * Model class to represent a call made to an LLM.
 */
public class LLMCalls {

    private String id;
    private String userId;
    private String sessionId;
    private String modelClass;
    private String prompt;
    private String llmModel;
    /**
     * Temperature, the length limit and the token counts are primitives, so unset values read as 0
     * rather than null and always appear in the JSON output.
     */
    private float temperature;
    private int maxAllowedLength;
    private int promptTokens;
    private int completionTokens;
    private String response;
    /**
     * createdAt is not filled in by any constructor here; it is whatever the caller passes or
     * sets.
     */
    private Date createdAt;
    
    // LLM provider plugin information
    private String pluginName;
    /**
     * The plugin name, class and version are taken by no constructor, so they stay null unless
     * their setters are called.
     */
    private String pluginClassName;
    private String pluginVersion;

    /**
     * No id is generated here, so getId returns null until setId is called.
     */
    public LLMCalls() {}

    /**
     * Only the id, user and session are set here. The prompt, model, response, counts and
     * createdAt are left for the setters.
     */
    public LLMCalls(String userId, String sessionId) {
        this.id = UuidGenerator.getInstance().getUuid();
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public LLMCalls(String userId, String sessionId, String modelClass, String prompt, String llmModel,
                              float temperature, int maxAllowedLength, int promptTokens,
                              int completionTokens, String response, Date createdAt) {
        // Each object built by this constructor gets a new id, so two calls with identical
        // arguments still produce two distinct records.
        this.id = UuidGenerator.getInstance().getUuid();
        this.userId = userId;
        this.sessionId = sessionId;
        this.modelClass = modelClass;
        this.prompt = prompt;
        this.llmModel = llmModel;
        this.temperature = temperature;
        this.maxAllowedLength = maxAllowedLength;
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.response = response;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getModelClass() {
        return modelClass;
    }

    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getLlmModel() {
        return llmModel;
    }

    public void setLlmModel(String llmModel) {
        this.llmModel = llmModel;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getMaxAllowedLength() {
        return maxAllowedLength;
    }

    public void setMaxAllowedLength(int maxAllowedLength) {
        this.maxAllowedLength = maxAllowedLength;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(int promptTokens) {
        this.promptTokens = promptTokens;
    }

    public int getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(int completionTokens) {
        this.completionTokens = completionTokens;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    @Override
    public String toString() {
        // The prompt and the response are included in full, so the length of this string grows
        // with them.
        return "LLMCalls{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", modelClass='" + modelClass + '\'' +
                ", prompt='" + prompt + '\'' +
                ", llmModel='" + llmModel + '\'' +
                ", temperature=" + temperature +
                ", maxAllowedLength=" + maxAllowedLength +
                ", promptTokens=" + promptTokens +
                ", completionTokens=" + completionTokens +
                ", response='" + response + '\'' +
                ", createdAt=" + createdAt +
                ", pluginName='" + pluginName + '\'' +
                ", pluginClassName='" + pluginClassName + '\'' +
                ", pluginVersion='" + pluginVersion + '\'' +
                '}';
    }

    /**
     * Convert LLM Service Call to JSON representation.
     * @return JSONObject object
     */
    public JSONObject toJson() {
        // With org.json, putting a null value removes the key instead of storing a null. Fields
        // that are null here are therefore missing from the result rather than present as null.
        JSONObject result = new JSONObject();

        result.put("id", id);
        result.put("userId", userId);
        result.put("sessionId", sessionId);
        result.put("modelClass", modelClass);
        result.put("prompt", prompt);
        result.put("llmModel", llmModel);
        // The float temperature is stored as a number, next to the integer length limit and token
        // counts.
        result.put("temperature", temperature);
        result.put("maxAllowedLength", maxAllowedLength);
        result.put("promptTokens", promptTokens);
        result.put("completionTokens", completionTokens);
        result.put("response", response);
        result.put("createdAt", createdAt);
        result.put("pluginName", pluginName);
        result.put("pluginClassName", pluginClassName);
        result.put("pluginVersion", pluginVersion);

        return result;
    }
    
}
