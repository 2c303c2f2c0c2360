/*
 * Builds an immutable set of connection settings for an API server and one selected AI model from
 * two encrypted setup entries. fromSetupManager decrypts and parses each entry through
 * extractProperties, reads the server URL and key from the first, and picks the model from the
 * list in the second. The constructor only copies values into public final fields.
 */
package org.prinevik.ai.designer.model;

import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServiceConfig {
    public final String apiServerUrl;
    public final String apiServerKey;

    public final String modelClass;
    public final String modelName;
    public final String customLlmUrl;
    public final String apiKey;

    public ApiServiceConfig(String apiServerUrl, String apiServerKey, String modelClass, String modelName, String customLlmUrl, String apiKey) {
        this.apiServerUrl = apiServerUrl;
        this.apiServerKey = apiServerKey;
        this.modelClass = modelClass;
        this.modelName = modelName;
        this.customLlmUrl = customLlmUrl;
        this.apiKey = apiKey;
    }

    /**
     * Absent values come back as empty strings from optString, so every field of the result is a
     * string, empty when the setting lacks it.
     */
    public static ApiServiceConfig fromSetupManager(SetupManager setupManager) {
        JSONObject apiServerProps = extractProperties(setupManager, "API_SERVER_CONFIG");

        String apiServerUrl = apiServerProps.optString("apiServerUrl");
        String apiServerKey = apiServerProps.optString("apiServerKey");

        JSONObject aiServicesProps = extractProperties(setupManager, "MY_AI_SERVICES");
        JSONArray servicesArray = aiServicesProps.optJSONArray("myAiServices");

        String modelClass = "";
        String modelName = "";
        String customLlmUrl = "";
        String apiKey = "";

        // Only the first entry marked "using" is taken; if none is marked, or the array is absent,
        // all four model values stay empty.
        if (servicesArray != null) {
            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject apiEntry = servicesArray.optJSONObject(i);
                if (apiEntry != null && apiEntry.optBoolean("using")) {
                    modelClass = apiEntry.optString("modelClass");
                    // A "Custom" entry is reported as class "OpenAI" with its customModelName and
                    // customLlmUrl, e.g. {using:true, modelClass:"Custom", customModelName:"m1"}
                    // gives class "OpenAI" and name "m1".
                    if ("Custom".equals(modelClass)) {
                        modelClass = "OpenAI";
                        modelName = apiEntry.optString("customModelName");
                        customLlmUrl = apiEntry.optString("customLlmUrl");
                    } else {
                        customLlmUrl = "";
                        modelName = apiEntry.optString("modelName");
                    }
                    apiKey = apiEntry.optString("apiKey");
                    break;
                }
            }
        }

        return new ApiServiceConfig(apiServerUrl, apiServerKey, modelClass, modelName, customLlmUrl, apiKey);
    }

    /**
     * Returns an empty object when the decrypted setting has no properties object.
     */
    private static JSONObject extractProperties(SetupManager setupManager, String settingKey) {
        String encrypted = setupManager.getSettingValue(settingKey);
        String decrypted = StringUtil.decryptContent(encrypted);
        // Throws a JSONException if the decrypted text is not a JSON object.
        JSONObject setting = new JSONObject(decrypted);
        JSONObject properties = setting.optJSONObject("properties");
        return properties != null ? properties : new JSONObject();
    }
}
