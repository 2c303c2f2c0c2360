/*
 * Holds the shared state of one provider's settings: the provider name, model, key, endpoint, log
 * flag, prompt and a map of extra settings. Subclasses supply the default endpoint, model,
 * temperature, length and prompt. loadConfiguration calls returnProperties, which decrypts the
 * stored MY_AI_SERVICES setting and returns its "properties" object. It then scans the
 * "myAiServices" array for an active entry that matchesProvider accepts, and ends with validate.
 * That validation needs apiKey, modelName and providerName to be non-empty already, so they must
 * be set before loadConfiguration is called.
 */
package org.prinevik.ai.config.config;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.config.model.LLMCredentialData;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base implementation of LLMConfig
 * Provides common functionality for all LLM providers
 */
public abstract class AbstractLLMConfig implements LLMConfig {
    
    protected String providerName;
    protected String modelName;
    protected String apiKey;
    protected String customEndpointUrl;
    protected boolean logSafeMode = false;
    /**
     * After any constructor this map is non-null: the no-argument constructor creates an empty
     * one, and the credential constructor only swaps in a fresh map from jsonToMap.
     */
    protected Map<String, Object> additionalConfig;
    protected String basePrompt = null;
    
    public AbstractLLMConfig() {
        this.additionalConfig = new HashMap<>();
        // Starting from an empty URL makes getApiEndpoint fall back to getDefaultApiEndpoint until
        // a non-empty custom URL is set.
        this.customEndpointUrl = "";
    }
    
    public AbstractLLMConfig(String providerName) {
        // providerName is assigned after this(). The other constructors leave it null, yet
        // matchesProvider dereferences it for any modelClass other than "Custom".
        this();
        this.providerName = providerName;
    }
    
    /**
     * Constructor that accepts LLMCredentialData
     * Used by plugin-based factory
     */
    public AbstractLLMConfig(LLMCredentialData credentialData) {
        this();
        // A null credential or a null extra-config object leaves the empty map from this().
        // Otherwise the map is replaced by the credential's top-level keys.
        if (credentialData != null) {
            JSONObject config = credentialData.getAdditionalConfig();
            if (config != null) {
                this.additionalConfig = jsonToMap(config);
            }
        }
    }
    
    @Override
    public void loadConfiguration() throws Exception {
        
        // Load from MY_AI_SERVICES configuration
        JSONObject myAiServicesProps = returnProperties(LLMConfigConstants.MY_AI_SERVICES);
        
        // The null check is needed even though returnProperties returns an empty object for a
        // blank setting. optJSONObject yields null when the decrypted JSON has no "properties"
        // key.
        if (myAiServicesProps != null && myAiServicesProps.has("myAiServices")) {
            JSONArray myAiServicesArray = myAiServicesProps.getJSONArray("myAiServices");
            
            JSONObject providerConfig = null;
            
            // Find provider configuration
            for (int i = 0; i < myAiServicesArray.length(); i++) {
                JSONObject apiEntry = myAiServicesArray.getJSONObject(i);
                
                // Check if this is the active entry
                if (!apiEntry.optBoolean("using", false)) {
                    continue;
                }
                
                String modelClass = apiEntry.optString("modelClass", "");
                
                // Match provider
                if (matchesProvider(modelClass)) {
                    providerConfig = apiEntry;
                    break;
                }
            }
            
            // Because of this throw, validate is reached only when an active matching entry
            // exists.
            if (providerConfig == null) {
                throw new Exception("No active configuration found for provider: " + providerName);
            }
            
            validate();
        } else {
            throw new Exception("MY_AI_SERVICES configuration not found");
        }
    }
    
    /**
     * Check if modelClass matches this provider
     */
    protected boolean matchesProvider(String modelClass) {
        // Handle custom provider
        if ("Custom".equalsIgnoreCase(modelClass)) {
            // For Custom, only enable if this is OpenAI config
            return "OpenAI".equals(providerName);
        }
        
        // "Custom" entries map only to the provider named "OpenAI", ignoring case in "Custom".
        // Other names must match exactly, so "openai" does not match "OpenAI".
        return providerName.equals(modelClass);
    }
    
    /**
     * Extract API key from provider configuration
     */
    protected String extractApiKey(JSONObject providerConfig) {
        // opt returns null for an absent key, which gives "". Strings are returned as they are.
        // Anything else becomes its text form, so the number 123 becomes "123" and a JSONObject
        // becomes its JSON.
        Object apiKeyObj = providerConfig.opt("apiKey");
        
        if (apiKeyObj == null) {
            return "";
        }
        
        if (apiKeyObj instanceof String) {
            return (String) apiKeyObj;
        } 
        
        if (apiKeyObj instanceof JSONObject) {
            return apiKeyObj.toString();
        }
        
        return apiKeyObj.toString();
    }
    
    
    
    protected static JSONObject returnProperties(final String settingType){
       
       // The setup manager is looked up from the application context on every call, so that
       // context must already be available.
       SetupManager setupManager = (SetupManager)AppUtil.getApplicationContext().getBean("setupManager");
       String settingValue = setupManager.getSettingValue(settingType);
       if(settingValue != null && !settingValue.isEmpty()){
            // The stored value is encrypted. Malformed JSON after decryption makes the JSONObject
            // constructor throw, and that exception leaves loadConfiguration.
            String decryptedValue = StringUtil.decryptContent(settingValue);
            JSONObject settingValueDecrypted = new JSONObject(decryptedValue);
            return settingValueDecrypted.optJSONObject("properties");
       }else{
           return new JSONObject();
       }
    }
    
    @Override
    public String getProviderName() {
        return providerName;
    }
    
    @Override
    public String getApiKey() {
        return apiKey;
    }
    
    @Override
    public String getModelName() {
        // Only null falls back to the subclass default. An empty model name is returned unchanged.
        return modelName != null ? modelName : getDefaultModelName();
    }
    
    @Override
    public String getCustomEndpointUrl() {
        return customEndpointUrl != null ? customEndpointUrl : "";
    }
    
    @Override
    public String getApiEndpoint() {
        String customUrl = getCustomEndpointUrl();
        if (customUrl != null && !customUrl.isEmpty()) {
            return customUrl;
        }
        return getDefaultApiEndpoint();
    }
    
    @Override
    public Map<String, Object> getAdditionalConfig() {
        return additionalConfig;
    }
    
    /**
     * Load additional configuration from JSON
     */
    public void initConfig(LLMCredentialData credentialData) {
        if (credentialData != null) {
            JSONObject config = credentialData.getAdditionalConfig();
            if (config != null) {
                // Parsed keys overwrite existing ones, and other keys are kept. For example,
                // {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
                Map<String, Object> parsed = jsonToMap(config);
                if (this.additionalConfig == null) {
                    this.additionalConfig = parsed;
                } else {
                    this.additionalConfig.putAll(parsed);
                }
            }
        }
    }
    
    @Override
    public void validate() throws Exception {
        // The checks run in this order: key, then model, then provider name. The first two
        // messages print "null" when providerName is unset.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new Exception("API key is required for " + providerName);
        }
        
        if (modelName == null || modelName.isEmpty()) {
            throw new Exception("Model name is required for " + providerName);
        }
        
        if (providerName == null || providerName.isEmpty()) {
            throw new Exception("Provider name is required");
        }
    }
    
    /**
     * To be implemented by subclasses - returns the default API endpoint for the provider
     */
    protected abstract String getDefaultApiEndpoint();
    
    /**
     * To be implemented by subclasses - returns the default model name
     */
    public abstract String getDefaultModelName();
    
    /**
     * To be implemented by subclasses - returns the default temperature
     */
    public abstract float getDefaultTemperature();
    
    /**
     * To be implemented by subclasses - returns the maximum token limit
     */
    public abstract int getDefaultMaxLength();
    
    /**
     * To be implemented by subclasses - returns the base prompt for system messages
     */
    public abstract String getBasePrompt();
    
    /**
     * To be implemented by subclasses - sets the base prompt for system messages
     */
    public abstract void setBasePrompt(String basePrompt);
    
    @Override
    public boolean isLogSafeMode() {
        return logSafeMode;
    }
    
    @Override
    public void setLogSafeMode(boolean logSafeMode) {
        this.logSafeMode = logSafeMode;
    }
    
    /**
     * Convert JSONObject to Map
     */
    protected Map<String, Object> jsonToMap(JSONObject json) {
        // Only top-level keys are copied. Nested objects and arrays stay as JSONObject or
        // JSONArray, and JSON nulls stay as JSONObject.NULL.
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            for (String key : json.keySet()) {
                Object value = json.get(key);
                map.put(key, value);
            }
        }
        return map;
    }
}
