/*
 * Works out which configured AI service to use and its credentials, from two encrypted settings
 * read through returnProperties: the service list under MY_AI_SERVICES and named provider configs
 * under AI_CONFIGS. getLLMCredentialData builds an LLMCredentialData for each service entry and
 * lays a linked named config over the entry's own fields. It stops at the first entry matching the
 * requested name or, with no name, the first one marked as in use. hasActiveAiService, getAIConfig
 * and getAIConfigWithMetadata are lighter lookups over the same settings, and each call reads the
 * setting again through the setup manager.
 */
package org.prinevik.ai.config.utils;

import java.io.IOException;

import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.ai.config.model.LLMCredentialData;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class CredentialUtil {

    /**
     * A non-blank serviceName selects by service name; a null or blank one selects the first entry
     * flagged "using". Entries after the chosen one are never built. Example: entries A
     * (using=false), B (using=true) and C (using=true) with serviceName null give B.
     */
    public static LLMCredentialData getLLMCredentialData(String serviceName) throws IOException {

        JSONObject root = returnProperties(Constants.MY_AI_SERVICES);
        // returnProperties gives an empty object, not null, when the setting is unset, so this
        // branch is taken only when the decrypted JSON has no "properties" object; an unset
        // setting ends at the next check instead.
        if (root == null) {
            throw new LLMCredentialNotFoundException("No AI services found in settings.");
        }

        JSONArray servicesArray = root.optJSONArray("myAiServices");
        if (servicesArray == null || servicesArray.isEmpty()) {
            throw new LLMCredentialNotFoundException("No AI services configured.");
        }

        LLMCredentialData selected = null;

        for (int i = 0; i < servicesArray.length(); i++) {
            JSONObject obj = servicesArray.getJSONObject(i);

            LLMCredentialData data = new LLMCredentialData();
            
            String aiConfigName = obj.optString("aiConfigName", null);
            data.setAiConfigName(aiConfigName);
            data.setAiServiceName(obj.optString("aiServiceName", null));
            data.setModelName(obj.optString("modelName", null));
            data.setUsing(obj.optBoolean("using", false));
            
            data.setCustomLlmUrl(obj.optString("customLlmUrl", null));
            data.setCustomModelName(obj.optString("customModelName", null));
            data.setModelClass(obj.optString("modelClass", null));

            // AI_CONFIGS is read again for every entry that names a config. A name with no match
            // leaves the entry's own modelClass and customLlmUrl in place.
            if (aiConfigName != null && !aiConfigName.isEmpty()) {
                JSONObject configRoot = returnProperties(Constants.AI_CONFIGS);
                if (configRoot != null) {
                    JSONArray configsArray = configRoot.optJSONArray("aiConfigs");
                    if (configsArray != null) {
                        for (int j = 0; j < configsArray.length(); j++) {
                            JSONObject configWrapper = configsArray.getJSONObject(j);
                            // The match is exact and untrimmed here, unlike getAIConfig, which
                            // trims the stored name; getJSONObject throws if the matched wrapper
                            // has no "config" object.
                            if (aiConfigName.equals(configWrapper.optString("configName"))) {
                                JSONObject config = configWrapper.getJSONObject("config");
                                String provider = configWrapper.optString("provider");
                                
                                // The provider replaces modelClass even when it is empty, and the
                                // whole config object is handed over as the API-key data.
                                data.setModelClass(provider);
                                data.setApiKey(config);
                                
                                // A non-empty baseUrl in the named config takes precedence over
                                // the entry's customLlmUrl.
                                String baseUrl = config.optString("baseUrl", null);
                                if (baseUrl != null && !baseUrl.isEmpty()) {
                                    data.setCustomLlmUrl(baseUrl);
                                }                                
                                break;
                            }
                        }
                    }
                }
            }

            // When LLMCredentialData reports no additional config, the entry's own "apiKey" value
            // is normalized and set.
            if (data.getAdditionalConfig() == null) {
                data.setApiKey(normalizeApiKey(obj.opt("apiKey")));
            }

            // The name comparison uses serviceName as given, so surrounding spaces in an otherwise
            // non-blank name prevent a match.
            if (serviceName != null && !serviceName.trim().isEmpty()) {
                if (serviceName.equals(data.getAiServiceName())) {
                    selected = data;
                    break;
                }
            } else if (data.isUsing()) {
                selected = data;
                break;
            }
        }

        if (selected == null) {
            if (serviceName != null && !serviceName.trim().isEmpty()) {
                throw new LLMCredentialNotFoundException("AI service not found: " + serviceName);
            } else {
                throw new LLMCredentialNotFoundException("No active AI service found.");
            }
        }

        return selected;
    }

    /**
     * This only checks for a "using" flag and builds no credential data. Any failure, including
     * decryption or JSON parsing, reports false.
     */
    public static boolean hasActiveAiService() {
        try {
            JSONObject root = returnProperties(Constants.MY_AI_SERVICES);
            if (root == null) {
                return false;
            }

            JSONArray servicesArray = root.optJSONArray("myAiServices");
            if (servicesArray == null) {
                return false;
            }

            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject obj = servicesArray.getJSONObject(i);
                if (obj.optBoolean("using", false)) {
                    return true; 
                }
            }

            return false; 
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the "setupManager" bean, decrypts the stored value, parses it as JSON and returns
     * its "properties" object, or null if that key is missing or not an object. Parse errors
     * propagate to the caller.
     */
    public static JSONObject returnProperties(String settingType) {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        String settingValue = setupManager.getSettingValue(settingType);

        if (settingValue == null || settingValue.isEmpty()) {
            return new JSONObject();
        }

        String decryptedValue = StringUtil.decryptContent(settingValue);
        JSONObject settingValueDecrypted = new JSONObject(decryptedValue);
        return settingValueDecrypted.optJSONObject("properties");
    }

    /**
     * A JSONObject passes through unchanged and a String such as "abc" becomes {"apiKey":"abc"}.
     * Anything else, including a missing key, gives an empty object.
     */
    private static JSONObject normalizeApiKey(Object apiKeyObj) {
        if (apiKeyObj instanceof JSONObject) {
            return (JSONObject) apiKeyObj;
        }

        if (apiKeyObj instanceof String) {
            return new JSONObject().put("apiKey", apiKeyObj);
        }

        return new JSONObject();
    }
    
    /**
     * Returns only the inner "config" of the first wrapper whose trimmed configName equals
     * configName. Null means no match, no "config" object, or a logged read failure.
     */
    public static JSONObject getAIConfig(String configName) {
        if (configName == null || configName.isEmpty()) {
            return null;
        }
        
        try {
            JSONObject configRoot = returnProperties(Constants.AI_CONFIGS);
            if (configRoot != null) {
                JSONArray configsArray = configRoot.optJSONArray("aiConfigs");
                if (configsArray != null) {
                    for (int i = 0; i < configsArray.length(); i++) {
                        JSONObject configWrapper = configsArray.getJSONObject(i);
                        if (configName.equals(configWrapper.optString("configName").trim())) {
                            JSONObject config = configWrapper.optJSONObject("config");
                            return config;
                        }
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            LogUtil.error(CredentialUtil.class.getName(), e, "Error getting AI config for: " + configName);
            return null;
        }
    }
    
    /**
     * Returns the whole matching wrapper, so provider and configName come with the config; names
     * are compared exactly, without trimming.
     */
    public static JSONObject getAIConfigWithMetadata(String configName) {
        if (configName == null || configName.isEmpty()) {
            return null;
        }
        
        try {
            JSONObject configRoot = returnProperties(Constants.AI_CONFIGS);
            
            if (configRoot != null) {
                JSONArray configsArray = configRoot.optJSONArray("aiConfigs");
                if (configsArray != null) {
                    for (int i = 0; i < configsArray.length(); i++) {
                        JSONObject configWrapper = configsArray.getJSONObject(i);
                        if (configName.equals(configWrapper.optString("configName"))) {
                            return configWrapper;
                        }
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            LogUtil.error(CredentialUtil.class.getName(), e, "Error getting AI config metadata for: " + configName);
            return null;
        }
    }
}
