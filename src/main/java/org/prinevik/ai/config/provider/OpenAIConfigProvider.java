/*
 * Declares a provider covering both LLM and EMBEDDING categories with a form made of just an API
 * key field. The version is taken from the shared CentralConfig message bundle.
 */
package org.prinevik.ai.config.provider;

import java.util.Arrays;
import java.util.List;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.ai.config.config.AIConfigProviderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONArray;

public class OpenAIConfigProvider extends AIConfigProviderAbstract {

    @Override
    public String getProviderName() {
        return "OpenAI";
    }

    @Override
    public List<String> getSupportedCategories() {
        // Fixed-size list in the order LLM, EMBEDDING; callers cannot change its size.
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
