/*
 * Supplies an LLM-only provider whose form is one API key field from the inherited builder,
 * serialized as a JSON array string. The version comes from the shared bundle.
 */
package org.prinevik.ai.config.provider;

import java.util.Collections;
import java.util.List;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.ai.config.config.AIConfigProviderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONArray;

/**
 * Config provider for IBM LLM service.
 * Requires API Key for authentication.
 */
public class IBMConfigProvider extends AIConfigProviderAbstract {

    @Override
    public String getProviderName() {
        return "IBM";
    }

    @Override
    public List<String> getSupportedCategories() {
        return Collections.singletonList("LLM");
    }

    @Override
    public String getCreateFormFields() {
        JSONArray fields = new JSONArray();
        fields.put(buildApiKeyField(true));
        return fields.toString();
    }

    @Override
    public String getVersion() {
        // The same bundle key is read by every config provider here, so they all report one
        // version.
        return AppPluginUtil.getMessage("centralConfig.version", CentralConfig.class.getName(), "config/messages/CentralConfig");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }
}
