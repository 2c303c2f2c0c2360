/*
 * Registers a provider that serves two categories, LLM and EMBEDDING, behind a single API key
 * field. The form is a one-element JSON array, and the version is read from the shared message
 * bundle. getName is overridden to return an identifier distinct from the display name.
 */
package org.prinevik.ai.config.provider;

import java.util.Arrays;
import java.util.List;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.ai.config.config.AIConfigProviderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONArray;

/**
 * Config provider for Google Gemini LLM and Embedding services.
 * Requires API Key for authentication.
 * Supports both LLM and EMBEDDING categories.
 */
public class GeminiConfigProvider extends AIConfigProviderAbstract {

    @Override
    public String getProviderName() {
        return "Google Gemini";
    }

    @Override
    public String getName() {
        return "Gemini";
    }

    @Override
    public List<String> getSupportedCategories() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove categories; the
        // two entries keep this order.
        return Arrays.asList(
                "LLM",
                "EMBEDDING"
        );
    }

    @Override
    public String getCreateFormFields() {
        JSONArray fields = new JSONArray();
        fields.put(buildApiKeyField(true));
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
