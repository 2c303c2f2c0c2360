package org.prinevik.ai.config.config;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.json.JSONObject;

/**
 * Name, label and description all derive from getProviderName(), so that value must be set and
 * stable.
 */
public abstract class AIConfigProviderAbstract extends ExtDefaultPlugin implements AIConfigProvider {
    
    /**
     * Default implementation returns the same fields as create form.
     * Override this method if you want different fields for edit.
     */
    @Override
    public String getEditFormFields() {
        return getCreateFormFields();
    }
    
    /**
     * Returns the property options configuration for property editor.
     * By default, returns empty. AI config plugins use getCreateFormFields/getEditFormFields instead.
     */
    @Override
    public String getPropertyOptions() {
        return "";
    }
    
    /**
     * Returns the plugin name (delegates to provider name by default)
     */
    @Override
    public String getName() {
        return getProviderName();
    }
    
    public String getDescription() {
        // The message key is the provider name plus ".desc", looked up in
        // config/messages/CentralConfig. For example, provider "OpenAI" reads key "OpenAI.desc".
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "config/messages/CentralConfig");
    }
    
    public String getLabel() {
        // Same lookup as the description, with the ".label" suffix. For example, "OpenAI.label".
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "config/messages/CentralConfig");
    }
    
    /**
     * Helper method to build API Key field configuration
     */
    protected JSONObject buildApiKeyField(boolean required) {
        JSONObject field = new JSONObject();
        // The field name "apiKey" is the same key extractApiKey reads from a stored service entry.
        field.put("name", "apiKey");
        field.put("type", "password");
        field.put("label", "API Key");
        field.put("placeholder", "Enter your API key");
        field.put("required", required);
        return field;
    }
    
    /**
     * Helper method to build Base URL field configuration
     */
    protected JSONObject buildBaseUrlField(boolean required) {
        JSONObject field = new JSONObject();
        // The placeholder is only a hint. Nothing here checks the entered URL.
        field.put("name", "baseUrl");
        field.put("type", "text");
        field.put("label", "Base URL");
        field.put("placeholder", "e.g., https://api.example.com/v1");
        field.put("required", required);
        return field;
    }
}
