/*
 * Settings-console page that renders an admin UI and serves a JSON action endpoint for AI
 * configuration. render inlines CSS, script and a FreeMarker template along with a CSRF token name
 * and value; the UI then calls webService with an "_a" action parameter. webService checks the
 * caller's role, then the CSRF token for actions in STATE_CHANGING_ACTIONS, then handleAction
 * rejects non-POST calls outside a read-only list and dispatches either to the shared
 * ConfigurationPage or to the local load and PII-rule methods, which read and write SetupManager
 * settings. Every result and error is written back as a JSON string.
 */
package org.prinevik.ai.config;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.config.feature.ConfigurationPage;
import org.prinevik.apps.app.model.ConsolePagePluginAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class CentralConfig extends ConsolePagePluginAbstract implements PluginWebSupport {

    /**
     * One instance per plugin object, shared by all requests; it handles most actions that
     * handleAction dispatches.
     */
    ConfigurationPage configurationPage = new ConfigurationPage();

    @Override
    public String getName() {
        return "AI Central Config";
    }

    @Override
    public String getVersion() {
        // The version text comes from the CentralConfig message bundle under
        // "centralConfig.version".
        return AppPluginUtil.getMessage("centralConfig.version", CentralConfig.class.getName(),
                "config/messages/CentralConfig");
    }

    @Override
    public String getDescription() {
        return "Central configuration for Prinevik AI";
    }

    @Override
    public String getLabel() {
        return "AI Central Config";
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
        return ConsolePagePlugin.Location.SETTINGS;
    }

    /**
     * Actions that mutate server-side state and therefore require a valid
     * CSRF token.
     */
    private static final java.util.Set<String> STATE_CHANGING_ACTIONS =
            new java.util.HashSet<String>(java.util.Arrays.asList(
                "saveApiServerConfig",
                "validateApiServerKey",
                "validateApiServerUrl",
                "saveCentralInstructions",
                "saveCurrentAiService",
                "createNewAiConfig",
                "editAiConfig",
                "deleteAiConfig",
                "createNewAiService",
                "editMyAiService",
                "revokeMyAiService",
                "addPiiMaskingRule",
                "removePiiMaskingRule",
                "createSkill",
                "editSkill",
                "deleteSkill",
                "syncSkillFromBundle",
                "createToolTemplate",
                "editToolTemplate",
                "deleteToolTemplate"));

    /**
     * Looks up the workflowUserManager bean on each call and grants access to ROLE_ADMIN or
     * ROLE_APP_CREATOR; webService checks this before reading any parameter.
     */
    @Override
    public boolean isAuthorized() {
        WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        return wum.isCurrentUserInRole("ROLE_ADMIN") || wum.isCurrentUserInRole("ROLE_APP_CREATOR");
    }

    /**
     * Builds the page as CSS, then script, then template HTML, in that order. The data map gives
     * the template the plugin version and the CSRF token name and value, which the page needs to
     * send with state-changing actions that webService checks.
     */
    @Override
    public String render(HttpServletRequest request, HttpServletResponse response) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> data = new HashMap();
        data.put("pluginVersion", getVersion());
        data.put("csrfTokenName", org.prinevik.commons.util.SecurityUtil.getCsrfTokenName());
        data.put("csrfTokenValue", org.prinevik.commons.util.SecurityUtil.getCsrfTokenValue(request));

        String css = "<style>" + AppUtil.readPluginResource(getClassName(),
                "config/feature/CentralConfig/CentralConfig.css") + "</style>";
        // The script resource is read with the CentralConfig message bundle passed in, unlike the
        // CSS, which is read without one.
        String js = "<script>" + AppUtil.readPluginResource(getClassName(),
                "config/feature/CentralConfig/CentralConfig.js", new Object[0], false, "config/messages/CentralConfig") + "</script>";
        String ftl = pluginManager.getPluginFreeMarkerTemplate(data, getClassName(),
                "config/feature/CentralConfig/CentralConfig.ftl", "config/messages/CentralConfig");
        return css + js + ftl;
    }

    /**
     * Entry point for the page's AJAX calls: authorization, then the CSRF check, then dispatch,
     * then a JSON write. Any exception from dispatch becomes a 500 with a localized message.
     */
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Unauthorized callers get a bare 401 and no JSON body.
        if (!isAuthorized()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // State-changing actions require a valid CSRF token bound to the session
        String earlyAction = org.prinevik.commons.util.SecurityUtil.validateStringInput(request.getParameter("_a"));
        String earlyMethod = request.getMethod();
        // Only listed actions are token-checked. A null action skips the check; handleAction then
        // throws, either for the method or because a switch on null raises NullPointerException,
        // and the catch below turns that into a 500.
        if (earlyAction != null && STATE_CHANGING_ACTIONS.contains(earlyAction)) {
            // When the token check fails, nothing more is written here and handleAction never
            // runs.
            if (!org.prinevik.ai.agent.utils.AuthenticationUtils.isCsrfTokenValid(request, response)) {
                return;
            }
        }
        try {
            // handleAction returns the complete JSON body, and writeJsonResponse closes the writer
            // after printing it.
            String responseData = handleAction(earlyAction, earlyMethod, request, response);
            writeJsonResponse(response, responseData);
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Exception occurred while processing action: " + earlyAction);

            // Once the response is committed, the status and body can no longer be replaced, so
            // after logging nothing else is done.
            if (response.isCommitted()) return;

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            JSONObject error = new JSONObject();
            error.put("success", false);

            // Both branches send a localized message instead of the exception text, which appears
            // only in the log entry above.
            if (org.prinevik.ai.config.utils.SettingStoreUtil.isValueTooLong(e)) {
                // Flag oversized settings so the UI can show a specific message
                error.put("errorCode", "SETTING_TOO_LARGE");
                error.put("error",
                    AppPluginUtil.getMessage("cc.centralConfig.setting.error.tooLarge.unknown", getClassName(), "config/messages/CentralConfig"));
            } else {
                error.put("error", AppPluginUtil.getMessage("cc.centralConfig.action.error.internal", getClassName(), "config/messages/CentralConfig"));
            }
            writeJsonResponse(response, error.toString());
        }
    }

    /**
     * Enforces the method rule, then maps the action name to its handler; each handler returns a
     * JSON string, and any exception propagates to webService.
     */
    private String handleAction(String action, String method, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only read-only actions may be called with a method other than POST
        boolean isPost = "POST".equalsIgnoreCase(method);
        // Ten read-only actions are allowed with any method; every other action, including loaders
        // such as loadApiServerConfig, needs POST. A new action that should work over GET must be
        // added to this condition.
        if (!isPost && !("getModelOptions".equals(action) || "getAIConfigOptions".equals(action) || "getComposerOptions".equals(action) || "loadSkills".equals(action) || "loadCentralInstructions".equals(action) || "getSkillUsageStats".equals(action) || "getBundledSkills".equals(action) || "loadToolTemplates".equals(action) || "getToolTemplateOptions".equals(action) || "getAvailableToolClasses".equals(action))) {
            throw new Exception("For this API endpoint only POST method is accepted.");
        }

        // A case that changes state must also appear in STATE_CHANGING_ACTIONS; otherwise
        // webService runs it without the CSRF check.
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
            case "getModelOptions":
                return getModelOptions();
            case "getAvailableAiPlugin":
                return configurationPage.getPrinevikAIPlugins();
            case "retrieveEditAiConfigFormFields":
                return configurationPage.retrieveEditAiConfigFormFields(request);
            case "retrieveNewAiConfigFormFields":
                return configurationPage.retrieveNewAiConfigFormFields();
            case "createNewAiConfig":
                return configurationPage.createNewAiConfig(request);
            case "loadAiConfigs":
                return loadAiConfigs();
            case "deleteAiConfig":
                return configurationPage.deleteAiConfig(request);
            case "editAiConfig":
                return configurationPage.editAiConfig(request);
            case "getAIConfigOptions":
                return getAIConfigOptions(request);
            case "getComposerOptions":
                return configurationPage.getComposerOptions();
            case "loadSkills":
                return configurationPage.loadSkills();
            case "createSkill":
                return configurationPage.createSkill(request);
            case "editSkill":
                return configurationPage.editSkill(request);
            case "deleteSkill":
                return configurationPage.deleteSkill(request);
            case "loadCentralInstructions":
                return configurationPage.loadCentralInstructions();
            case "saveCentralInstructions":
                return configurationPage.saveCentralInstructions(request);
            case "getSkillUsageStats":
                return configurationPage.getSkillUsageStats();
            case "getBundledSkills":
                return configurationPage.getBundledSkills();
            case "syncSkillFromBundle":
                return configurationPage.syncSkillFromBundle(request);
            case "loadToolTemplates":
                return configurationPage.loadToolTemplates();
            case "createToolTemplate":
                return configurationPage.createToolTemplate(request);
            case "editToolTemplate":
                return configurationPage.editToolTemplate(request);
            case "deleteToolTemplate":
                return configurationPage.deleteToolTemplate(request);
            case "getToolTemplateOptions":
                return configurationPage.getToolTemplateOptions();
            case "getAvailableToolClasses":
                return configurationPage.getAvailableToolClasses(request);
            default:
                // An unrecognised action reaches the catch in webService and is answered with the
                // generic internal-error JSON.
                throw new Exception("Action for this endpoint is not recognized.");
        }
    }

    /**
     * Content type and encoding are set before getWriter so the writer uses UTF-8. Closing the
     * writer commits the response, so nothing can be written after this call.
     */
    private void writeJsonResponse(HttpServletResponse response, String responseData) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(responseData);
            out.flush();
        }
    }

    /**
     * Returns {"success":true,"apiServerConfig":{...}}. The setting is fetched through
     * ConfigurationPage.sealStoredSecrets rather than directly from SetupManager.
     */
    public String loadApiServerConfig() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = org.prinevik.ai.config.feature.ConfigurationPage.sealStoredSecrets(setupManager, "API_SERVER_CONFIG", true);
        JSONObject result = new JSONObject();
        result.put("success", true);
        // With no stored setting, a default of the same {"properties":{...}} shape is returned:
        // the URL comes from the message bundle and the key is empty.
        if (setting == null) {
            JSONObject apiCredentials = new JSONObject();
            apiCredentials.put("apiServerUrl", AppPluginUtil.getMessage("aiag.defaultApiServerUrl", getClassName(), "config/messages/CentralConfig"));
            apiCredentials.put("apiServerKey", "");
            JSONObject apiServerConfig = new JSONObject();
            apiServerConfig.put("properties", apiCredentials);
            result.put("apiServerConfig", apiServerConfig);
        } else {
            // The stored value passes through PropertyUtil.propertiesJsonLoadProcessing before it
            // is parsed and returned.
            result.put("apiServerConfig", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        return result.toString();
    }

    /**
     * Returns {"success":true,"myAiServices":{"properties":{"myAiServices":[...]}}}, falling back
     * to an empty list when no setting exists. getModelOptions and getServiceConfig parse this
     * output, so they see only the services that filterHiddenServices keeps.
     */
    public String loadMyAiServices() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = org.prinevik.ai.config.feature.ConfigurationPage.sealStoredSecrets(setupManager, "MY_AI_SERVICES", true);
        JSONObject result = new JSONObject();
        result.put("success", true);
        if (setting == null) {
            result.put("myAiServices", new JSONObject("{\"properties\": {\"myAiServices\": []}}"));
        } else {
            JSONObject myAiServices = new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue()));
            result.put("myAiServices", org.prinevik.ai.config.feature.ConfigurationPage.filterHiddenServices(myAiServices));
        }
        return result.toString();
    }

    /**
     * Same pattern as loadApiServerConfig for the AI_CONFIGS setting, with no filtering;
     * getAIConfigOptions builds its dropdown from this output.
     */
    public String loadAiConfigs() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = org.prinevik.ai.config.feature.ConfigurationPage.sealStoredSecrets(setupManager, "AI_CONFIGS", true);
        JSONObject result = new JSONObject();
        result.put("success", true);
        if (setting == null) {
            result.put("aiConfigs", new JSONObject("{\"properties\": {\"aiConfigs\": []}}"));
        } else {
            result.put("aiConfigs", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        return result.toString();
    }

    /**
     * Unlike the loaders above, this one reads CURRENT_AI_SERVICE straight from SetupManager, and
     * its default has empty aiService, modelClass and modelName.
     */
    public String loadCurrentAiService() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("CURRENT_AI_SERVICE");
        JSONObject result = new JSONObject();
        result.put("success", true);
        if (setting == null) {
            result.put("currentAiService", new JSONObject("{\"properties\": {\"aiService\": \"\", \"modelClass\": \"\", \"modelName\": \"\"}}"));
        } else {
            result.put("currentAiService", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        return result.toString();
    }

    /**
     * The stored value is processed and wrapped under "piiMaskingRules"; the default is an empty
     * myPiiMaskingRules list.
     */
    public String loadPiiMaskingRules() throws IOException {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");

        JSONObject result = new JSONObject();
        result.put("success", true);
        if (setting == null) {
            // Return default JSON structure for PII masking rules
            result.put("piiMaskingRules", new JSONObject("{\"properties\": {\"myPiiMaskingRules\": []}}"));
        } else {
            result.put("piiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));
        }
        return result.toString();
    }

    /**
     * Adds one trimmed rule to the MY_PII_MASKING_RULES_CONFIG list and returns the updated list.
     * A blank or null rule and an exact, case-sensitive duplicate are rejected with success false.
     * For example, " abc " is stored as "abc", and adding "abc" later is refused.
     */
    public String addPiiMaskingRule(HttpServletRequest request) throws IOException {
        JSONObject result = new JSONObject();
        String newRule = request.getParameter("_piiRule");

        if (newRule == null || newRule.trim().isEmpty()) {
            result.put("success", false);
            result.put("error", AppPluginUtil.getMessage("cc.centralConfig.piiMasking.error.empty", getClassName(), "config/messages/CentralConfig"));
            return result.toString();
        }

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");

        // Create setting if it doesn't exist
        if (setting == null) {
            // The empty setting is saved before any rule is added, so it stays stored even if a
            // later step throws.
            setting = new Setting();
            setting.setProperty("MY_PII_MASKING_RULES_CONFIG");
            setting.setValue("{\"className\": \"\", \"properties\": {\"myPiiMaskingRules\": []}}");
            setupManager.saveSetting(setting);
        }

        // Get and modify the existing JSON
        String settingValue = setting.getValue();
        // The raw stored value is parsed without load processing. If properties or
        // myPiiMaskingRules is missing, getJSONObject or getJSONArray throws, and webService
        // answers with a 500.
        JSONObject rulesObj = new JSONObject(settingValue);

        JSONObject properties = rulesObj.getJSONObject("properties");

        JSONArray rulesArray = properties.getJSONArray("myPiiMaskingRules");

        // Check if rule already exists
        for (int i = 0; i < rulesArray.length(); i++) {
            // The comparison uses the trimmed input, so the duplicate check matches exactly what
            // would be stored.
            if (rulesArray.getString(i).equals(newRule.trim())) {
                result.put("success", false);
                result.put("error", AppPluginUtil.getMessage("cc.centralConfig.piiMasking.error.exists", getClassName(), "config/messages/CentralConfig"));
                return result.toString();
            }
        }

        rulesArray.put(newRule.trim());
        properties.put("myPiiMaskingRules", rulesArray);
        rulesObj.put("properties", properties);

        // The store processing receives both the previous raw value and the new JSON, indented
        // four spaces, and its result is what gets saved.
        String updatedSetting = PropertyUtil.propertiesJsonStoreProcessing(settingValue, rulesObj.toString(4));
        setting.setValue(updatedSetting);
        setupManager.saveSetting(setting);

        result.put("success", true);
        // The response echoes the saved value after load processing, in the same shape that
        // loadPiiMaskingRules returns.
        result.put("piiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));

        return result.toString();
    }

    /**
     * Removes the first element equal to _piiRule, using the exact input without trimming. If
     * nothing matches, including a null parameter, the list is saved unchanged and success is
     * still true; only a missing setting gives success false.
     */
    public String removePiiMaskingRule(HttpServletRequest request) throws IOException {
        JSONObject result = new JSONObject();
        String ruleToRemove = request.getParameter("_piiRule");

        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty("MY_PII_MASKING_RULES_CONFIG");

        if (setting == null) {
            result.put("success", false);
            result.put("error", AppPluginUtil.getMessage("cc.centralConfig.piiMasking.error.noneFound", getClassName(), "config/messages/CentralConfig"));
            return result.toString();
        }

        // Get and modify the existing JSON
        String settingValue = setting.getValue();
        JSONObject rulesObj = new JSONObject(settingValue);

        JSONObject properties = rulesObj.getJSONObject("properties");

        JSONArray rulesArray = properties.getJSONArray("myPiiMaskingRules");

        // Find and remove the rule
        for (int i = 0; i < rulesArray.length(); i++) {
            if (rulesArray.getString(i).equals(ruleToRemove)) {
                // Stopping right after remove(i) means that at most one entry is removed, so the
                // shifted indexes are never revisited.
                rulesArray.remove(i);
                break;
            }
        }

        properties.put("myPiiMaskingRules", rulesArray);
        rulesObj.put("properties", properties);
        // The value saved here is the compact JSON string, written without PropertyUtil store
        // processing.
        setting.setValue(rulesObj.toString());
        setupManager.saveSetting(setting);

        result.put("success", true);
        result.put("piiMaskingRules", new JSONObject(PropertyUtil.propertiesJsonLoadProcessing(setting.getValue())));

        return result.toString();
    }

    /**
     * Gets model options from the configured AI services
     * @return JSON array of model options {value, label}
     */
    public String getModelOptions() throws IOException {
        // Reads through loadMyAiServices, so an absent setting gives "[]" and hidden services
        // never appear.
        String jsonString = loadMyAiServices();
        JSONObject root = new JSONObject(jsonString);
        JSONObject myAiServices = root.getJSONObject("myAiServices");
        JSONObject properties = myAiServices.getJSONObject("properties");
        JSONArray list = properties.getJSONArray("myAiServices");
        JSONArray options = new JSONArray();
        
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject opt = new JSONObject();
            // getString throws if aiServiceName or modelName is missing, which fails the whole
            // request. For example, service "main" with model "m1" becomes
            // {"value":"main","label":"main - m1"}.
            opt.put("value", item.getString("aiServiceName"));
            opt.put("label", item.getString("aiServiceName") + " - " + 
                    item.getString("modelName"));
            options.put(opt);
        }
        
        return options.toString();
    }
    
    /**
     * Gets a specific service configuration by name
     * @param serviceName Name of the service to look up
     * @return JSONObject with service details or null if not found
     */
    public org.json.JSONObject getServiceConfig(String serviceName) throws IOException {
        // Uses the same filtered list as getModelOptions, so a hidden service is reported as not
        // found.
        org.json.JSONObject root = new org.json.JSONObject(loadMyAiServices());
        org.json.JSONArray services = root.getJSONObject("myAiServices")
                .getJSONObject("properties")
                .getJSONArray("myAiServices");
        
        // A linear scan returns the first entry whose name matches exactly, case-sensitively; it
        // returns null when none matches, including for a null serviceName.
        for (int i = 0; i < services.length(); i++) {
            org.json.JSONObject item = services.getJSONObject(i);
            if (item.getString("aiServiceName").equals(serviceName)) {
                return item;
            }
        }
        
        return null;
    }
    
    /**
     * Gets AI config dropdown options optionally filtered by provider and/or category
     * @param request HTTP request with optional "provider" and "category" parameters
     * @return JSON array of {value, label} options
     */
    public String getAIConfigOptions(HttpServletRequest request) throws IOException {
        // Both filters are optional; a null or empty parameter disables that filter.
        String providerFilter = request.getParameter("provider");
        String categoryFilter = request.getParameter("category");
        
        String jsonString = loadAiConfigs();
        org.json.JSONObject root = new org.json.JSONObject(jsonString);
        // The opt lookups let a missing aiConfigs, properties or list return "[]" instead of
        // throwing.
        org.json.JSONObject aiConfigsVal = root.optJSONObject("aiConfigs");
        
        // Return empty array if no configs found
        if (aiConfigsVal == null) {
            return "[]";
        }
        
        org.json.JSONObject properties = aiConfigsVal.optJSONObject("properties");
        if (properties == null) {
            return "[]";
        }
        
        org.json.JSONArray list = properties.optJSONArray("aiConfigs");
        if (list == null) {
            return "[]";
        }
        
        org.json.JSONArray options = new org.json.JSONArray();
        
        // Add empty option
        org.json.JSONObject empty = new org.json.JSONObject();
        empty.put("value", "");
        empty.put("label", "");
        // When the list exists, the blank option always comes first, even if no config matches the
        // filters.
        options.put(empty);
        
        // Example: with category=EMBEDDING, a config with no category defaults to ["LLM"] and is
        // skipped, while one with ["LLM","EMBEDDING"] is kept. Both must also match provider if
        // that filter is set.
        for (int i = 0; i < list.length(); i++) {
            org.json.JSONObject item = list.getJSONObject(i);
            String configName = item.optString("configName");
            String provider = item.optString("provider");
            org.json.JSONArray categoryArray = item.optJSONArray("category");
            
            // Default to LLM when no category is set
            if (categoryArray == null) {
                categoryArray = new org.json.JSONArray();
                categoryArray.put("LLM");
            }
            
            // Filter by provider if specified
            boolean matchProvider = providerFilter == null || providerFilter.isEmpty() 
                    || providerFilter.equals(provider);
            
            // Filter by category if specified
            boolean matchCategory = false;
            // The category filter matches when any element of the config's category array equals
            // it exactly.
            if (categoryFilter != null && !categoryFilter.isEmpty()) {
                for (int j = 0; j < categoryArray.length(); j++) {
                    if (categoryFilter.equals(categoryArray.getString(j))) {
                        matchCategory = true;
                        break;
                    }
                }
            } else {
                matchCategory = true; // No category filter
            }
            
            if (matchProvider && matchCategory) {
                org.json.JSONObject opt = new org.json.JSONObject();
                // configName comes from optString, so a config without a name produces an option
                // whose value and label are both "".
                opt.put("value", configName);
                opt.put("label", configName);
                options.put(opt);
            }
        }
        
        // Example output: [{"value":"","label":""},{"value":"cfgA","label":"cfgA"}].
        return options.toString();
    }
}
