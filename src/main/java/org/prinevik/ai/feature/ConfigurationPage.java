/*
 * Serves the AI designer's configuration page: registering, editing, removing and selecting AI
 * services, storing the API server address and key, checking that server, and saving PII masking
 * rules. Each handler reads request parameters and loads a Setting by property name through the
 * SetupManager bean. It then changes the setting's JSON "properties" object, saves it back and
 * answers with a JSON string. Stored settings share the shape {"className", "properties"}. Before
 * writing, credential fields are wrapped in "%%%%" markers and passed, together with the decoded
 * old value, through PropertyUtil.propertiesJsonStoreProcessing. Replies carry values from
 * propertiesJsonLoadProcessing, which the edit and save handlers compare with incoming values to
 * tell an unchanged field from a new one.
 */
package org.prinevik.ai.feature;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.ai.designer.feature.UiFeatureAbstract;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationPage extends UiFeatureAbstract {
	
	/**
	 * Adds one service from the JSON in _createNewAiServiceData and returns {success,
	 * myAiServices}. When the name is already taken it returns success false with a message
	 * instead. Names are compared exactly and case-sensitively, so "gpt" and "GPT" can both exist.
	 */
	public String createNewAiService(HttpServletRequest request) throws IOException{
		
		JSONObject result = new JSONObject();
		// If the parameter is missing or is not JSON, parsing throws out of this method before
		// anything is saved.
		JSONObject createData = new JSONObject(request.getParameter("_createNewAiServiceData"));
		
		SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_AI_SERVICES");
        
        // On first use an empty service list is created and saved at once, so the getSettingValue
        // call below has a stored value to read.
        if (setting == null) {
        	setting = new Setting();
        	setting.setProperty("MY_AI_SERVICES");
        	setting.setValue("{\"className\": \"\", \"properties\": {\"myAiServices\": []}}");
        	setupManager.saveSetting(setting);
        }
        
        String settingValue = setupManager.getSettingValue("MY_AI_SERVICES");
        // decrypted keeps the decoded old state and is passed as the first argument to
        // propertiesJsonStoreProcessing at the end.
        JSONObject decrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        
        // Wraps every already stored key in "%%%%", so old entries are in the same form as the new
        // entry built below when they are all stored together.
        JSONObject decyptedRefined = redefineApiKeyValues(decrypted.toString());
        JSONObject decyptedRefinedProperties = decyptedRefined.getJSONObject("properties");
        JSONArray servicesArray = decyptedRefinedProperties.getJSONArray("myAiServices");
        
        String newServiceName = createData.getString("aiServiceName");
        
        // getString throws if any stored entry lacks aiServiceName, which aborts the whole
        // request.
        for (int i = 0; i < servicesArray.length(); i++) {
        	JSONObject existingService =servicesArray.getJSONObject(i);
        	if (existingService.getString("aiServiceName").equals(newServiceName)) {
        		result.put("success", false);
                result.put("message", "AI service name already exists");
                return result.toString();
        	}
        }
        
        JSONObject newService = new JSONObject();
        
        String modelClass = createData.getString("modelClass");
        
        // AWS Bedrock services store an object with three fields, while every other model class
        // stores one string. Empty keys stay empty instead of being wrapped: "" stays "", but
        // "abc" becomes "%%%%abc%%%%". The session token is stored unwrapped.
        if (modelClass.equals("AWS Bedrock")) {
        	JSONObject apiKey = new JSONObject();
        	String awsAccessKeyIdValue = createData.getString("aws_access_key_id");
        	String awsSecretAccessKeyValue = createData.getString("aws_secret_access_key");
        	apiKey.put("aws_access_key_id", awsAccessKeyIdValue.isEmpty() ? "" : "%%%%" + awsAccessKeyIdValue + "%%%%");
        	apiKey.put("aws_secret_access_key", awsSecretAccessKeyValue.isEmpty() ? "" : "%%%%" + awsSecretAccessKeyValue + "%%%%");
        	apiKey.put("aws_session_token", createData.getString("aws_session_token"));
        	newService.put("apiKey", apiKey);
        } else {
        	// optString yields "" when apiKey is absent, so a missing key is stored empty. The
        	// remaining fields below use getString and throw when absent.
        	String apiKeyValue = createData.optString("apiKey");
        	newService.put("apiKey", apiKeyValue.isEmpty() ? "" : "%%%%" + apiKeyValue + "%%%%");
        }
        newService.put("modelName", createData.getString("modelName"));
        newService.put("customLlmUrl", createData.getString("customLlmUrl"));
        newService.put("modelClass", modelClass);
        newService.put("aiServiceName", newServiceName);
        newService.put("customModelName", createData.getString("customModelName"));
        // New services start unselected; saveCurrentAiService is what sets using to true on the
        // chosen entry.
        newService.put("using", false);
        
        servicesArray.put(newService);
        decyptedRefinedProperties.put("myAiServices", servicesArray);
        decyptedRefined.put("properties", decyptedRefinedProperties);
        
        // The old decoded JSON and the new wrapped JSON go to propertiesJsonStoreProcessing, and
        // its result is what gets persisted.
        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(decrypted.toString(), decyptedRefined.toString());
        setting.setValue(updatedSetting);
        setupManager.saveSetting(setting);
		
        result.put("success", true);
        
    	// The reply holds the list as propertiesJsonLoadProcessing returns it for the saved value,
    	// not the wrapped values built above.
    	result.put("myAiServices", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
    	
        return result.toString();
    }
	
	/**
	 * Returns a fresh object parsed from the string, with every service key wrapped in "%%%%", and
	 * leaves the caller's JSON untouched. A non-Bedrock empty key stays "". Bedrock key fields are
	 * wrapped even when empty, so "" becomes "%%%%%%%%". Bedrock session tokens are left as
	 * stored.
	 */
	public JSONObject redefineApiKeyValues (String myAiServicesString) throws IOException {
    	JSONObject myAiServicesObject = new JSONObject(myAiServicesString);
    	
    	JSONObject properties = myAiServicesObject.getJSONObject("properties");
    	JSONArray myAiServicesArray = properties.getJSONArray("myAiServices");
    	
    	// An empty list has no keys to wrap, so the parsed object is returned as it is.
    	if (myAiServicesArray.isEmpty()) {
    		return myAiServicesObject;
    	} else {
    		for (int i = 0; i < myAiServicesArray.length(); i++) {
    			JSONObject myAiService = myAiServicesArray.getJSONObject(i);
    			if (myAiService.getString("modelClass").equals("AWS Bedrock")) {
    				JSONObject apiKey = myAiService.getJSONObject("apiKey");
    				apiKey.put("aws_access_key_id", "%%%%" + apiKey.getString("aws_access_key_id") + "%%%%");
    				apiKey.put("aws_secret_access_key", "%%%%" + apiKey.getString("aws_secret_access_key") + "%%%%");
    				myAiService.put("apiKey", apiKey);
    			} else {
	    			String apiKey = myAiService.getString("apiKey");
	    			String redefinedApiKey = apiKey.isEmpty() ? "" : "%%%%" + apiKey + "%%%%";
	    			myAiService.put("apiKey", redefinedApiKey);
    			}
    		}
    		
    		// These puts write back the same instances that were changed in place; the returned
    		// object already holds the wrapped keys.
    		properties.put("myAiServices", myAiServicesArray);
    		myAiServicesObject.put("properties", properties);
    		
    		return myAiServicesObject;
    	}
    }
	
	/**
	 * Removes the service named by _myAiServiceName. It clears CURRENT_AI_SERVICE when that
	 * service was the selected one or when the list is now empty. It returns success false with an
	 * error for a blank name, no stored list, or no entry with that name.
	 */
	public String revokeMyAiService(HttpServletRequest request) throws IOException {
        JSONObject result = new JSONObject();
        String serviceName = request.getParameter("_myAiServiceName");
        if (serviceName == null || serviceName.isEmpty()) {
            result.put("success", false);
            result.put("error", "Service name is missing");
            return result.toString();
        }

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");

        // Load MY_AI_SERVICES
        Setting myAiSetting = setupManager.getSettingByProperty("MY_AI_SERVICES");
        if (myAiSetting == null) {
            result.put("success", false);
            result.put("error", "No AI services found");
            return result.toString();
        }
        JSONObject myAiServicesObj = new JSONObject(myAiSetting.getValue());
        JSONObject myAiProps = myAiServicesObj.getJSONObject("properties");
        JSONArray myAiServicesArray = myAiProps.optJSONArray("myAiServices");
        boolean found = false;
        if (myAiServicesArray != null) {
            // Only the first entry with the matching name is removed. The break stops the loop
            // right after remove(i), so the index shift that remove causes never affects later
            // checks.
            for (int i = 0; i < myAiServicesArray.length(); i++) {
                JSONObject aiService = myAiServicesArray.getJSONObject(i);
                if (serviceName.equals(aiService.optString("aiServiceName"))) {
                    myAiServicesArray.remove(i);
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            result.put("success", false);
            result.put("error", "Service not found");
            return result.toString();
        }
        
        myAiProps.put("myAiServices", myAiServicesArray);
        myAiServicesObj.put("properties", myAiProps);
        myAiSetting.setValue(myAiServicesObj.toString());
        setupManager.saveSetting(myAiSetting);

        // Load CURRENT_AI_SERVICE
        Setting currentAiSetting = setupManager.getSettingByProperty("CURRENT_AI_SERVICE");
        if (currentAiSetting != null) {
            JSONObject currentObj = new JSONObject(currentAiSetting.getValue());
            JSONObject currentProps = currentObj.getJSONObject("properties");
            String currentServiceName = currentProps.optString("aiService");
            // Examples: removing the last service clears the selection even if another name was
            // stored. Removing the selected one of three services also clears it. Removing an
            // unselected one of three leaves it as is.
            if (myAiServicesArray.length() == 0 || serviceName.equals(currentServiceName)) {
                currentProps.put("aiService", "");
                currentProps.put("modelClass", "");
                currentProps.put("modelName", "");
                currentObj.put("properties", currentProps);
                currentAiSetting.setValue(currentObj.toString());
                setupManager.saveSetting(currentAiSetting);
            }
        }

        result.put("success", true);
        // The list returned is the saved value after load processing, as the page displays it.
        result.put("myAiServices", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(myAiSetting.getValue())));
        return result.toString();
    }
	
	/**
	 * Reports whether the entry at index in the masked list holds exactly maskedValue, that is,
	 * whether the user sent the masked text back unchanged. Only the element at position index is
	 * read; an index past the end gives false, and a null index throws on unboxing. For AWS
	 * Bedrock, fieldSlug picks the field inside the apiKey object. Every other class compares the
	 * apiKey string and does not use fieldSlug.
	 */
	public boolean matchingMaskedValues (Integer index, JSONArray jsonArray, String modelClass, String fieldSlug, String maskedValue) {
		boolean isMatching = false;
        
        for(int i = 0; i < jsonArray.length(); i++) {
            if(i == index) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(modelClass.equals("Custom")) {
                	String apiKey = jsonObject.getString("apiKey");
                	if(apiKey.equals(maskedValue)) {
                		isMatching = true;
                	}
                } else if (modelClass.equals("AWS Bedrock")) {
                	JSONObject apiKey = jsonObject.getJSONObject("apiKey");
                	if(apiKey.getString(fieldSlug).equals(maskedValue)) {
                		isMatching = true;
                	}
                } else {
                	String apiKey = jsonObject.getString("apiKey");
                	if(apiKey.equals(maskedValue)) {
                		isMatching = true;
                	}
                }
            }
        }
		return isMatching;
    }

	/**
	 * Updates the service named _myAiServiceName with values from _editMyAiServiceData, choosing
	 * fields by the _modelClass request parameter rather than by the stored modelClass. A
	 * credential that equals its masked stored value is kept as stored. Any other value replaces
	 * it, wrapped in "%%%%" unless empty. With no matching name nothing changes, but the list is
	 * still saved and success is returned.
	 */
	public String editMyAiService(HttpServletRequest request) throws IOException {
        JSONObject result = new JSONObject();

        // Get the edited values of the selected service
        JSONObject editData = new JSONObject(request.getParameter("_editMyAiServiceData"));
        String serviceName = request.getParameter("_myAiServiceName");
        String modelClass = request.getParameter("_modelClass");

        // Load the setting
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_AI_SERVICES");
        if (setting == null) {
            result.put("success", false);
            result.put("error", "No services found");
            return result.toString();
        }

        String settingValue = setupManager.getSettingValue("MY_AI_SERVICES");
        JSONObject decrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        
        JSONObject decyptedRefined = redefineApiKeyValues(decrypted.toString());
        JSONObject decyptedRefinedProperties = decyptedRefined.getJSONObject("properties");
        JSONArray servicesArray = decyptedRefinedProperties.getJSONArray("myAiServices");
        
        // Built from the same stored string as servicesArray, and redefineApiKeyValues keeps the
        // order, so index i points to the same service in both lists. That is what lets
        // matchingMaskedValues compare by position.
        JSONObject masked = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONObject maskedProperties = masked.getJSONObject("properties");
        JSONArray maskedMyAiServices = maskedProperties.getJSONArray("myAiServices");

        for (int i = 0; i < servicesArray.length(); i++) {
            JSONObject service = servicesArray.getJSONObject(i);
            if (serviceName.equals(service.getString("aiServiceName"))) {
            	// A missing _modelClass makes this switch throw a NullPointerException, and the
            	// request fails before saving.
            	switch (modelClass) {
            		case "Custom":
            			service.put("customLlmUrl", editData.getString("customLlmUrl"));
            			service.put("customModelName", editData.getString("customModelName"));
            			
            			if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "apiKey", editData.getString("apiKey"))) {
            				String apiKey = editData.getString("apiKey");
            				service.put("apiKey", apiKey.isEmpty() ? "" : "%%%%" + apiKey + "%%%%");
            			}
    					break;
            		case "AWS Bedrock":
            			// An existing apiKey object is edited in place, so fields the user left
            			// untouched keep their stored form. A missing or non-object key starts
            			// from an empty object.
            			JSONObject apiKey = service.optJSONObject("apiKey");
            			if (apiKey == null) {
            			    apiKey = new JSONObject(); // Initialize with an empty JSONObject if null
            			}
            			if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "aws_access_key_id", editData.getString("aws_access_key_id"))) {
            				String awsAccessKeyIdValue = editData.getString("aws_access_key_id");
            				apiKey.put("aws_access_key_id", awsAccessKeyIdValue.isEmpty() ? "" : "%%%%" + awsAccessKeyIdValue + "%%%%");
            			}
            			
            			if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "aws_secret_access_key", editData.getString("aws_secret_access_key"))) {
            				String awsSecretAccessKeyValue = editData.getString("aws_secret_access_key");
            				apiKey.put("aws_secret_access_key", awsSecretAccessKeyValue.isEmpty() ? "" : "%%%%" + awsSecretAccessKeyValue + "%%%%");
            			}
            			// The session token is overwritten on every Bedrock edit and is stored
            			// unwrapped.
            			apiKey.put("aws_session_token", editData.getString("aws_session_token"));
            			service.put("apiKey", apiKey);
    					break;
    				default:
    					if (!matchingMaskedValues(i, maskedMyAiServices, modelClass, "apiKey", editData.getString("apiKey"))) {
            				String apiKeyValue = editData.getString("apiKey");
            				service.put("apiKey", apiKeyValue.isEmpty() ? "" : "%%%%" + apiKeyValue + "%%%%");
            			}
    					break;
    				}
            	// Stops after the first service with a matching name.
            	break;
            }
        }
        
        // Update the properties array
        decyptedRefinedProperties.put("myAiServices", servicesArray);

        // Save back to the setting
        decyptedRefined.put("properties", decyptedRefinedProperties);
        
        // As in createNewAiService, the old decoded JSON and the edited wrapped JSON go to store
        // processing together.
        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(decrypted.toString(), decyptedRefined.toString());
        
        setting.setValue(updatedSetting);
        setupManager.saveSetting(setting);

        // Return updated array
        result.put("success", true);
        result.put("myAiServices", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }
	
	/**
	 * Stores _apiServerUrl as given and replaces the key only when _apiServerKey differs from the
	 * masked stored key. Resubmitting the form as it was loaded therefore keeps the stored key.
	 * Example: if the user leaves the shown masked key alone, the strings match and no replacement
	 * happens; typing "k2" stores "%%%%k2%%%%".
	 */
	public String saveApiServerConfig(HttpServletRequest request) throws IOException {
        JSONObject result = new JSONObject();
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("API_SERVER_CONFIG");

        // Ensure default structure if missing
        if (setting == null) {
            setting = new Setting();
            setting.setProperty("API_SERVER_CONFIG");
            setting.setValue("{\"className\": \"\", \"properties\": {\"apiServerUrl\": \"\", \"apiServerKey\": \"\"}}");
            setupManager.saveSetting(setting);
        }
        
        String settingValue = setupManager.getSettingValue("API_SERVER_CONFIG");
        JSONObject decrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        
        // Wraps the stored key, so an unchanged key reaches store processing in the same wrapped
        // form as a new one would.
        JSONObject decyptedRefined = redefineApiServerConfig(decrypted.toString());
        JSONObject decryptedRefinedProperties = decyptedRefined.getJSONObject("properties");
        
        String newUrl = request.getParameter("_apiServerUrl");
        String newKey = request.getParameter("_apiServerKey");
        
        JSONObject masked = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(settingValue));
        JSONObject maskedProperties = masked.getJSONObject("properties");
        String maskedApiServerKey = maskedProperties.optString("apiServerKey", "");
        
        // Update apiServerUrl
        decryptedRefinedProperties.put("apiServerUrl", newUrl);
        
        // Only replace the key when it differs from the masked stored value
        if(!maskedApiServerKey.equals(newKey)) {
        	// Unlike the service keys, an empty new key is wrapped here as well, giving
        	// "%%%%%%%%".
        	decryptedRefinedProperties.put("apiServerKey", "%%%%" + newKey + "%%%%");
        }
        decyptedRefined.put("properties", decryptedRefinedProperties);

        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(decrypted.toString(), decyptedRefined.toString());
        setting.setValue(updatedSetting);
        setupManager.saveSetting(setting);

        result.put("success", true);
        result.put("apiServerConfig", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }
	
	/**
	 * Returns a fresh parsed copy with apiServerKey wrapped in "%%%%". It throws if properties or
	 * apiServerKey is absent.
	 */
	public JSONObject redefineApiServerConfig (String apiServerConfigString) throws IOException {
		JSONObject apiServerConfigObject = new JSONObject(apiServerConfigString);
		JSONObject properties = apiServerConfigObject.getJSONObject("properties");
		properties.put("apiServerKey", "%%%%" + properties.getString("apiServerKey") + "%%%%");
		
		apiServerConfigObject.put("properties", properties);
		
		return apiServerConfigObject;
    }
	
	/**
	 * Reports success whenever the message-bundle lookup does not throw. With no stored setting it
	 * returns a default URL from the bundle key aiag.defaultApiServerUrl and an empty key, and it
	 * saves nothing.
	 */
	public String loadApiServerConfig() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("API_SERVER_CONFIG");
        JSONObject result = new JSONObject();
        result.put("success", true);

        if (setting == null) {
        	JSONObject apiCredentials = new JSONObject();
        	apiCredentials.put("apiServerUrl", AppPluginUtil.getMessage("aiag.defaultApiServerUrl", AiDesigner.getClassName(), "message/ai/AiDesigner"));
        	apiCredentials.put("apiServerKey", "");
        	
        	JSONObject apiServerConfig = new JSONObject();
        	apiServerConfig.put("properties", apiCredentials);
        	
        	result.put("apiServerConfig", apiServerConfig);
        } else {
            result.put("apiServerConfig", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        
        return result.toString();
    }
	
	/**
	 * Records the chosen service in CURRENT_AI_SERVICE, then sets using to true on each
	 * MY_AI_SERVICES entry whose name matches and false on the rest. Any exception replaces the
	 * whole reply with success false and the exception message. A missing _currentAiService
	 * returns only an error key, with no success field.
	 */
	public String saveCurrentAiService(HttpServletRequest request) throws IOException {
		JSONObject result = new JSONObject();
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        
        try {
        	
        	String currentServiceName = request.getParameter("_currentAiService");
        	String modelClass = request.getParameter("_modelClass");
        	String modelName = request.getParameter("_modelName");
        	
            if (currentServiceName == null || currentServiceName.isEmpty()) {
                return new JSONObject().put("error", "Missing required parameter: _currentAiService").toString();
            }
            
            Setting currentSetting = setupManager.getSettingByProperty("CURRENT_AI_SERVICE");
            
            // Ensure default structure if missing
            if (currentSetting == null) {
                // Unlike the other defaults, this new Setting is not saved at this point; it is
                // saved once below with the chosen values filled in.
                currentSetting = new Setting();
                currentSetting.setProperty("CURRENT_AI_SERVICE");
                currentSetting.setValue("{\"className\": \"\", \"properties\": {\"aiService\": \"\", \"modelClass\": \"\", \"modelName\": \"\"}}");
            }
            
            // Load current settings object
            JSONObject currentObj = new JSONObject(currentSetting.getValue());
            JSONObject currentProps = currentObj.optJSONObject("properties");

            // Ensure properties is not null
            if (currentProps == null) {
               currentProps = new JSONObject();
            }

            currentProps.put("aiService", currentServiceName);
            currentProps.put("modelClass", modelClass != null ? modelClass : "");
            currentProps.put("modelName", modelName != null ? modelName : "");
            currentObj.put("properties", currentProps);
            currentSetting.setValue(currentObj.toString());
            setupManager.saveSetting(currentSetting);
            
            // currentAiService goes into the reply first, so it is still present when the early
            // returns below report an empty myAiServices.
            result.put("success", true);
            result.put("currentAiService", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(currentSetting.getValue())));
            
         // Load current MY_AI_SERVICES settings
            Setting servicesSetting = setupManager.getSettingByProperty("MY_AI_SERVICES");
            
            // Return an empty services object if none are stored
            if (servicesSetting == null) {
                result.put("myAiServices", new JSONObject());
                return result.toString();
            }
            
            JSONObject servicesObj = new JSONObject(servicesSetting.getValue());
            JSONObject servicesProps = servicesObj.optJSONObject("properties");

            // Ensure properties is not null
            JSONArray servicesArray = servicesProps != null ? servicesProps.optJSONArray("myAiServices") : null;
            
            if (servicesArray == null) {
            	result.put("myAiServices", new JSONObject());
            	return result.toString();
            }
            
            // Example: choosing "B" among services A, B and C gives using false, true, false. If
            // no entry matches, every entry ends up false while CURRENT_AI_SERVICE still names the
            // requested value.
            for (int i = 0; i < servicesArray.length(); i++) {
            	JSONObject service = servicesArray.getJSONObject(i);
            	service.put("using", (currentServiceName.equals(service.optString("aiServiceName"))));
            }
            
            // The using flags changed above are written back by saving the same parsed object.
            servicesSetting.setValue(servicesObj.toString());
            setupManager.saveSetting(servicesSetting);
            result.put("myAiServices", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(servicesSetting.getValue())));
            
        } catch (Exception e) {
        	result = new JSONObject();
            result.put("success", false);
            result.put("error", "Failed to save current AI service: " + e.getMessage());
        }
        
        return result.toString();
    }
	
	/**
	 * Fetches the form definition for new services from the API server's /api/v1/available_models
	 * endpoint, using the decoded stored URL and key. Failures, such as a missing field or a
	 * network error, are logged and turned into a fixed error JSON. The HTTP status is not
	 * checked, so any reply body is passed on.
	 */
	public String retrieveNewAiServiceFormFields() throws IOException {
		
		SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
		String settingValue = setupManager.getSettingValue("API_SERVER_CONFIG");
        // A missing config stops the request here, before any HTTP call.
        if (settingValue == null || settingValue.isEmpty()) {
            return "{\"error\": \"API server not configured\"}";
        }
		    	
    	try {
    		JSONObject settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
    		JSONObject properties = settingValueDecrypted.getJSONObject("properties");
    		String apiServerUrl = properties.getString("apiServerUrl");
        	String apiServerKey = properties.getString("apiServerKey");
        	
        	HttpClient client = HttpClient.newHttpClient();
            HttpRequest httpRequest = HttpRequest.newBuilder()
                .GET()
                .uri(URI.create(apiServerUrl + "/api/v1/available_models"))
                .header("accept", "application/json")
                .header("Authorization", apiServerKey)
                .build();
            HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            
            // The reply body goes through AppPluginUtil.getMessage with the AiDesigner bundle. The
            // anchored regex then removes one "@@" at the very start and one at the very end of
            // the result.
            String translatedJson = AppPluginUtil.getMessage(httpResponse.body(), AiDesigner.getClassName(), "message/ai/AiDesigner");
            
            return translatedJson.replaceAll("^@@|@@$", "");
    	} catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Failed to retrieve AI service form fields");
            return "{\"error\": \"Failed to retrieve form fields\"}";
        }
    }
	
	/**
	 * Returns "true" only when an empty POST to the URL plus /health-check answers 200 within 30
	 * seconds. Any other status, or any exception such as a missing parameter, a malformed URL or
	 * a network error, gives "false".
	 */
	public String validateApiServerUrl(HttpServletRequest request) throws IOException {
	    String url = request.getParameter("_apiServerUrl");
	    try {
	        HttpClient client = HttpClient.newBuilder().build();
	        HttpRequest httpRequest = HttpRequest.newBuilder()
	            .POST(HttpRequest.BodyPublishers.ofString(""))
	            .uri(URI.create(url + "/health-check"))
	            .header("accept", "application/json")
	            .timeout(Duration.ofSeconds(30))
	            .build();
	        HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
	        return (httpResponse.statusCode() == 200) ? "true" : "false";
	    } catch (Exception e) {
	        LogUtil.error(AiDesigner.getClassName(), e, "Failed to validate API server URL: " + url);
	        return "false";
	    }
	}
	
	/**
	 * Answers "true" at once when the stored key after load processing equals the submitted key
	 * wrapped in "%%%%". Otherwise it calls /api/v1/available_models on the submitted URL with the
	 * submitted key and returns "true" only for status 200.
	 */
	public String validateApiServerKey(HttpServletRequest request) throws IOException {
	    SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
	    Setting setting = setupManager.getSettingByProperty("API_SERVER_CONFIG");
	    String newApiKey = request.getParameter("_apiServerKey");
	    String apiServerUrl = request.getParameter("_apiServerUrl");
	    boolean isValid = false;
	
	    // 1. Try to load stored config
	    if (setting != null) {
	        try {
	            String configValue = PropertyUtil.propertiesJsonLoadProcessing(setting.getValue());
	            JSONObject configObj = new JSONObject(configValue);
	            JSONObject properties = configObj.getJSONObject("properties");
	            String storedKey = properties.getString("apiServerKey");
	            // 2. Compare with wrapped newApiKey
	            if (storedKey.equals("%%%%" + newApiKey + "%%%%")) {
	                return "true"; // Valid (unchanged)
	            }
	        } catch (Exception e) {
	            // An error while reading the stored config is only logged, and the check falls
	            // through to the HTTP call.
	            LogUtil.error(AiDesigner.getClassName(), e, "Failed to load API key config.");
	        }
	    }
	
	    // 3. If not matched or exception, validate with external endpoint
	    try {
	        HttpClient client = HttpClient.newHttpClient();
	        HttpRequest httpRequest = HttpRequest.newBuilder()
	            .GET()
	            .uri(URI.create(apiServerUrl + "/api/v1/available_models"))
	            .header("accept", "application/json")
	            .header("Authorization", newApiKey)
	            .build();
	        HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
	        isValid = (httpResponse.statusCode() == 200);
	    } catch (Exception e) {
	        LogUtil.error(AiDesigner.getClassName(), e, "Failed to validate API key via HTTP.");
	    }
	    return isValid ? "true" : "false";
	}
	
	/**
	 * Replaces the stored myPiiMaskingRules array with the one from the newMyPiiMaskingRulesConfig
	 * parameter and keeps the other stored properties. It returns success together with the rules
	 * after load processing.
	 */
	public String updateMyPiiMaskingRules (HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		JSONObject result = new JSONObject();
		
		JSONObject newMyPiiMaskingRulesConfig = new JSONObject(request.getParameter("newMyPiiMaskingRulesConfig"));
		
    	SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");
        
        if (setting == null) {
        	setting = new Setting();
        	setting.setProperty("MY_PII_MASKING_RULES_CONFIG");
        	setting.setValue("{\"className\": \"\", \"properties\": {\"myPiiMaskingRules\": []}}");
        	setupManager.saveSetting(setting);
        }
        
        String settingValue = setupManager.getSettingValue("MY_PII_MASKING_RULES_CONFIG");
        
        // Parse the existing stored configuration
        String myPiiMaskingRulesString = settingValue.toString();
        JSONObject myPiiMaskingRulesObject = new JSONObject(myPiiMaskingRulesString);
        
        JSONObject properties = myPiiMaskingRulesObject.getJSONObject("properties");
        // The new config must contain properties.myPiiMaskingRules. Otherwise getJSONObject or
        // getJSONArray throws, before anything is saved.
        JSONObject properties2 = newMyPiiMaskingRulesConfig.getJSONObject("properties");
        
        JSONArray myPiiMaskingRulesArray2 = properties2.getJSONArray("myPiiMaskingRules");
        properties.put("myPiiMaskingRules", myPiiMaskingRulesArray2);
        
        myPiiMaskingRulesObject.put("properties", properties);
        
        // Process the updated configuration for storage
        myPiiMaskingRulesString = PropertyUtil.propertiesJsonStoreProcessing(myPiiMaskingRulesString, myPiiMaskingRulesObject.toString(4));
        
        // What is stored is the result of store processing, which gets the old string and the new
        // JSON indented by four spaces.
        setting.setValue(myPiiMaskingRulesString);
        setupManager.saveSetting(setting);
		
        result.put("success", true);
        result.put("myPiiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
		
		return result.toString();
	}
	
}
