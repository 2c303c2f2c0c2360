/*
 * Defines the form for a user-defined endpoint. Unlike the single-key providers, it asks for both
 * an API key and a base URL, each built by an inherited helper with true passed in. It declares
 * only the LLM category.
 */
package org.prinevik.ai.config.provider;

import java.util.Collections;
import java.util.List;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.ai.config.config.AIConfigProviderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONArray;

/**
 * Config provider for custom/self-hosted LLM endpoints.
 * Supports user-defined base URL for custom deployments.
 */
public class CustomConfigProvider extends AIConfigProviderAbstract {

    @Override
    public String getProviderName() {
        return "Custom";
    }

    @Override
    public List<String> getSupportedCategories() {
        return Collections.singletonList("LLM");
    }

    @Override
    public String getCreateFormFields() {
        JSONArray fields = new JSONArray();
        fields.put(buildApiKeyField(true));
        // The base URL field comes after the key field in the serialized array, since JSONArray
        // keeps the order of put calls.
        fields.put(buildBaseUrlField(true));
        return fields.toString();
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("centralConfig.version", CentralConfig.class.getName(), "config/messages/CentralConfig");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }
}
