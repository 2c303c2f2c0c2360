/*
 * Serves an admin-only settings console page for the AI designer and a JSON web service behind it.
 * render fills a FreeMarker template with the plugin's CSS and JS read as strings. webService
 * checks the admin role, accepts only POST, and dispatches on the action name in "_a": it sends
 * writes and validation to ConfigurationPage and handles the load actions and PII actions in this
 * class. Each loader reads one named setting and returns {"success":true, key: {...}}, giving a
 * default object with a "properties" member when the setting does not exist. PII masking rules are
 * a list of strings inside one setting, which this class reads, extends and shrinks.
 */
package org.prinevik.ai;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.feature.ConfigurationPage;
import org.prinevik.apps.app.model.ConsolePagePluginAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class AiDesignerCentralConfig extends ConsolePagePluginAbstract implements PluginWebSupport {
	
	/**
	 * One ConfigurationPage is held per plugin instance and reused for every write, validate,
	 * create, revoke and edit action that handleAction forwards to it.
	 */
	ConfigurationPage configurationPage = new ConfigurationPage();

    @Override
    public String getName() {
        return "AI Designer Central Config";
    }

    @Override
    public String getVersion() {
		return "8.2.0";
	}

    @Override
    public String getDescription() {
        return "Central configuration for AI Designer";
    }

    @Override
    public String getLabel() {
        return "AI Designer Central Config";
    }

    @Override
    public String getPluginIcon() {
        return "<i class=\"fas fa-cog\"></i>";
    }

    @Override
    public int getOrder() {
        return 350;
    }

    @Override
    public ConsolePagePlugin.Location getLocation() {
        return Location.SETTINGS;
    }

    @Override
    public boolean isAuthorized() {
        // The user manager is looked up from the Spring context on each call, and only the admin
        // role passes; webService calls this before doing anything else.
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
    	return wum.isCurrentUserInRole(WorkflowUserManager.ROLE_ADMIN);
    }

    @Override
    public String render(HttpServletRequest request, HttpServletResponse response) {
    	PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

        Map<String, Object> data = new HashMap<>();

        data.put("contextPath", request.getContextPath());
        // The debug flag comes from the process environment variable "debug" and is true only for
        // a case-insensitive "true", so an unset variable gives false.
        data.put("debug", "true".equalsIgnoreCase(System.getenv("debug")));

        data.put("css", AppUtil.readPluginResource(getClassName(), "resources/feature/CentralConfig/CentralConfig.css"));
        data.put("js", AppUtil.readPluginResource(getClassName(), "resources/feature/CentralConfig/CentralConfig.js", new Object[0], false, "message/ai/AiDesigner"));

        // The same "message/ai/AiDesigner" bundle used for the JS is passed to the template, so
        // both draw their messages from it.
        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), "/templates/CentralConfig.ftl", "message/ai/AiDesigner");
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Callers outside the admin role get 401 before any parameter is read or any action runs.
        if (! isAuthorized()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        String action = SecurityUtil.validateStringInput(request.getParameter("_a"));
        String method = request.getMethod();

        try {
            String responseData = handleAction(action, method, request, response);
            writeJsonResponse(response, responseData);
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Exception occurred while processing action: " + action);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
        }
    }

    private String handleAction(String action, String method, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The method is checked before the action is looked up, so a GET is refused even for the
        // read-only load actions.
        if (!"POST".equalsIgnoreCase(method)) {
            throw new Exception("For this API endpoint only POST method is accepted.");
        }

        // Actions that change or check the API server or AI services go to configurationPage. The
        // load actions and the PII rule actions are answered by methods of this class.
        switch (action) {
                
            case "saveApiServerConfig":
                return configurationPage.saveApiServerConfig(request);
                
            case "validateApiServerUrl":
                return configurationPage.validateApiServerUrl(request);
                
            case "validateApiServerKey":
                return configurationPage.validateApiServerKey(request);
                
            case "retrieveNewAiServiceFormFields":
                return configurationPage.retrieveNewAiServiceFormFields();

            case "createNewAiService":
                return configurationPage.createNewAiService(request);

            case "revokeMyAiService":
                return configurationPage.revokeMyAiService(request);

            case "editMyAiService":
                return configurationPage.editMyAiService(request);

            case "loadApiServerConfig":
                return loadApiServerConfig();
                
            case "saveCurrentAiService":
                return configurationPage.saveCurrentAiService(request);
                
            case "loadMyAiServices":
                return loadMyAiServices();

            case "loadCurrentAiService":
                return loadCurrentAiService();

            case "loadPiiMaskingRules":
                return loadPiiMaskingRules();

            case "addPiiMaskingRule":
                return addPiiMaskingRule(request);

            case "removePiiMaskingRule":
                return removePiiMaskingRule(request);

            // An unrecognised action name becomes an exception, which webService turns into a 500.
            default:
                throw new Exception("Action for this endpoint is not recognized.");
        }
    }

    private void writeJsonResponse(HttpServletResponse response, String responseData) throws IOException {
        // Content type and encoding are set before getWriter is called, because the servlet API
        // fixes the writer's charset when the writer is obtained.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(responseData);
            out.flush();
        }
    }
    
    /**
     * Returns the API server settings wrapped as {"success":true,"apiServerConfig":{...}}. A
     * stored value is first passed through PropertyUtil's load processing and then parsed.
     */
    public String loadApiServerConfig() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
       	Setting setting = setupManager.getSettingByProperty("API_SERVER_CONFIG");
            
        JSONObject result = new JSONObject();
        result.put("success", true);

		// Ensure returned JSON string follows a consistent JSON string format.
        if(setting == null) {
        	JSONObject apiCredentials = new JSONObject();
            // With no stored setting, the default URL comes from the "aiag.defaultApiServerUrl"
            // message and the key is empty. The result has the same "properties" shape as a stored
            // setting, so the caller reads apiServerConfig.properties.apiServerUrl either way.
            apiCredentials.put("apiServerUrl", AppPluginUtil.getMessage("aiag.defaultApiServerUrl", this.getClassName(), "message/ai/AiDesigner"));
            apiCredentials.put("apiServerKey", "");

        	JSONObject apiServerConfig = new JSONObject();
            apiServerConfig.put("properties", apiCredentials);
            
            result.put("apiServerConfig", apiServerConfig);
        } else {
            result.put("apiServerConfig", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        
        return result.toString();
    }

    public String loadMyAiServices() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
       	Setting setting = setupManager.getSettingByProperty("MY_AI_SERVICES");
            
        JSONObject result = new JSONObject();
        result.put("success", true);

		// Ensure returned JSON string follows a consistent JSON string format.
        if(setting == null) {
	        // The default mirrors a stored setting: a "properties" object holding an empty
	        // myAiServices array.
	        result.put("myAiServices", new JSONObject("{\"properties\": {\"myAiServices\": []}}"));
        } else {
            result.put("myAiServices", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        
        return result.toString();
    }
    
    public String loadCurrentAiService() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
       	Setting setting = setupManager.getSettingByProperty("CURRENT_AI_SERVICE");
            
        JSONObject result = new JSONObject();
        result.put("success", true);
        
		// Ensure returned JSON string follows a consistent JSON string format.
        if(setting == null) {
	        // The default has empty strings for aiService, modelClass and modelName, so the caller
	        // always finds all three keys.
	        result.put("currentAiService", new JSONObject("{\"properties\": {\"aiService\": \"\", \"modelClass\": \"\", \"modelName\": \"\"}}"));
        } else {
            result.put("currentAiService", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        
        return result.toString();
    }
    
    public String loadPiiMaskingRules() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
       	Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");
            
        JSONObject result = new JSONObject();
        result.put("success", true);

		// Ensure returned JSON string follows a consistent JSON string format.
        if(setting == null) {
	        // The default is an empty myPiiMaskingRules array under "properties", the same shape
	        // that addPiiMaskingRule creates.
	        result.put("piiMaskingRules", new JSONObject("{\"properties\": {\"myPiiMaskingRules\": []}}"));
        } else {
            result.put("piiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        
        return result.toString();
    }
    
    public String addPiiMaskingRule(HttpServletRequest request) throws IOException {
        JSONObject result = new JSONObject();
        String newRule = request.getParameter("_piiRule");
        
        // A null, empty or whitespace-only rule is refused with success false before any setting
        // is read or written.
        if(newRule == null || newRule.trim().isEmpty()) {
            result.put("success", false);
            result.put("error", "PII rule cannot be empty");
            return result.toString();
        }
        
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");
        
        // Initialize if the setting doesn't exist
        if(setting == null) {
            // On the first add, the setting is created and saved with an empty rule list, so the
            // parse below always finds properties.myPiiMaskingRules. It is then saved again with
            // the new rule.
            setting = new Setting();
            setting.setProperty("MY_PII_MASKING_RULES_CONFIG");
            setting.setValue("{\"className\": \"\", \"properties\": {\"myPiiMaskingRules\": []}}");
            setupManager.saveSetting(setting);
        }
        
        // Parse the current setting
        String settingValue = setting.getValue();
        // The raw stored value is parsed here, not the load-processed form. If "properties" or
        // "myPiiMaskingRules" is missing, getJSONObject or getJSONArray throws, and webService
        // reports a 500.
        JSONObject rulesObj = new JSONObject(settingValue);
        JSONObject properties = rulesObj.getJSONObject("properties");
        JSONArray rulesArray = properties.getJSONArray("myPiiMaskingRules");
        
        // Check if rule already exists
        for(int i = 0; i < rulesArray.length(); i++) {
            // The duplicate check compares the trimmed input exactly and case-sensitively. For
            // example, input "  email " matches a stored "email", but "Email" does not.
            if(rulesArray.getString(i).equals(newRule.trim())) {
                result.put("success", false);
                result.put("error", "PII Masking Rule already exists");
                return result.toString();
            }
        }
        
        // Add the new rule
        rulesArray.put(newRule.trim());
        properties.put("myPiiMaskingRules", rulesArray);
        rulesObj.put("properties", properties);
        // The store processing receives the previous stored value and the new JSON indented by 4
        // spaces, and its result is what gets saved.
        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(settingValue, rulesObj.toString(4));
        setting.setValue(updatedSetting);
        setupManager.saveSetting(setting);
        
        result.put("success", true);
        // The reply carries the whole updated list in the same shape as loadPiiMaskingRules, so
        // the caller can redraw the list without another request.
        result.put("piiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }
    
    public String removePiiMaskingRule(HttpServletRequest request) throws IOException {
        JSONObject result = new JSONObject();
        // The rule is compared as sent, without trimming. A missing or unmatched _piiRule removes
        // nothing, but the setting is still saved and success true is returned.
        String ruleToRemove = request.getParameter("_piiRule");
        
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");
        
        if(setting == null) {
            result.put("success", false);
            result.put("error", "No PII rules found");
            return result.toString();
        }
        
        // Parse the current setting
        String settingValue = setting.getValue();
        JSONObject rulesObj = new JSONObject(settingValue);
        JSONObject properties = rulesObj.getJSONObject("properties");
        JSONArray rulesArray = properties.getJSONArray("myPiiMaskingRules");
        
        // Find and remove the rule
        for(int i = 0; i < rulesArray.length(); i++) {
            if(rulesArray.getString(i).equals(ruleToRemove)) {
                // Only the first match is removed. The break is needed because remove shifts the
                // later elements down by one index.
                rulesArray.remove(i);
                break;
            }
        }
        
        // Update the settings
        properties.put("myPiiMaskingRules", rulesArray);
        rulesObj.put("properties", properties);
        setting.setValue(rulesObj.toString());
        setupManager.saveSetting(setting);
        
        result.put("success", true);
        result.put("piiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        return result.toString();
    }
}
