package org.prinevik.ai.config.model;

import org.json.JSONObject;

/**
 * Model class to represent LLM credential data
 */
public class LLMCredentialData {
    
    private String aiServiceName;
    private String modelName;
    /**
     * Defaults to false until setUsing is called.
     */
    private boolean using;
    /**
     * Holds the whole key configuration object, not just the key string. getApiKey extracts the
     * key, and getAdditionalConfig returns the object.
     */
    private JSONObject apiKey;
    private String customLlmUrl;
    private String modelClass;
    private String customModelName;
    private String aiConfigName;
    
    public LLMCredentialData() {
    }
    
    /**
     * Get AI service name
     */
    public String getAiServiceName() {
        return aiServiceName;
    }
    
    /**
     * Set AI service name
     */
    public void setAiServiceName(String aiServiceName) {
        this.aiServiceName = aiServiceName;
    }
    
    /**
     * Get model name
     */
    public String getModelName() {
        return modelName;
    }
    
    /**
     * Set model name
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
    
    /**
     * Check if AI service is in use
     * @return true if in use
     */
    public boolean isUsing() {
        return using;
    }
    
    /**
     * Set using status
     */
    public void setUsing(boolean using) {
        this.using = using;
    }
    
    /**
     * Get API key from JSON object
     * @return API key string
     */
    public String getApiKey() {
        if (apiKey == null) {
            return null;
        }
        // Two shapes are accepted: {"apiKey": "k"} and the nested {"apiKey": {"apiKey": "k"}}. A
        // missing key or any other value type gives null.
        Object key = apiKey.opt("apiKey");
        if (key instanceof String) {
            return (String) key;
        } else if (key instanceof JSONObject) {
            // A nested object without an "apiKey" entry yields null, not an empty string.
            return ((JSONObject) key).optString("apiKey", null);
        }
        return null;
    }
    
    /**
     * Get API key JSON object
     * @return API key JSON object
     */
    public JSONObject getAdditionalConfig() {
        // Returns the stored object itself, so changes made through it also affect getApiKey.
        return apiKey;
    }
    
    /**
     * Set API key JSON object
     */
    public void setApiKey(JSONObject apiKey) {
        this.apiKey = apiKey;
    }
    
    /**
     * Get custom LLM URL
     */
    public String getCustomLlmUrl() {
        return customLlmUrl;
    }
    
    /**
     * Set custom LLM URL
     */
    public void setCustomLlmUrl(String customLlmUrl) {
        this.customLlmUrl = customLlmUrl;
    }
    
    /**
     * Get model class
     */
    public String getModelClass() {
        return modelClass;
    }
    
    /**
     * Set model class
     */
    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }
    
    /**
     * Get custom model name
     */
    public String getCustomModelName() {
        return customModelName;
    }
    
    /**
     * Set custom model name
     */
    public void setCustomModelName(String customModelName) {
        this.customModelName = customModelName;
    }
    
    /**
     * Get AI configuration name
     */
    public String getAiConfigName() {
        return aiConfigName;
    }
    
    /**
     * Set AI configuration name
     */
    public void setAiConfigName(String aiConfigName) {
        this.aiConfigName = aiConfigName;
    }
    
    /**
     * Convert to JSON representation
     * @return JSONObject object
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("aiServiceName", aiServiceName);
        json.put("modelName", modelName);
        json.put("using", using);
        json.put("modelClass", modelClass);
        json.put("customLlmUrl", customLlmUrl);
        json.put("customModelName", customModelName);
        // The raw key object is written out, so the API key value itself appears in this JSON. A
        // null key is omitted.
        json.put("apiKey", apiKey);
        json.put("aiConfigName", aiConfigName);
        return json;
    }
}
