/*
 * Supplies an LLM-only provider whose creation form holds one inherited API key field, returned as
 * a JSON string. The version is read from the shared bundle.
 */
package org.prinevik.ai.config.provider;

import java.util.Collections;
import java.util.List;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.ai.config.config.AIConfigProviderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONArray;

public class OpenRouterConfigProvider extends AIConfigProviderAbstract {

    @Override
    public String getProviderName() {
        return "OpenRouter";
    }

    @Override
    public List<String> getSupportedCategories() {
        return Collections.singletonList("LLM");
    }

    @Override
    public String getCreateFormFields() {
        JSONArray fields = new JSONArray();
        // A one-element array; a second put here would add a second form field after the key.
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
