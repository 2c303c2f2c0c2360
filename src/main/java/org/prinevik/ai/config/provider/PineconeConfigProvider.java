/*
 * Declares a provider in the "VECTOR DB" category whose form is a single API key field from the
 * inherited builder. The version comes from the shared message bundle.
 */
package org.prinevik.ai.config.provider;

import java.util.Collections;
import java.util.List;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.ai.config.config.AIConfigProviderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONArray;

public class PineconeConfigProvider extends AIConfigProviderAbstract {

    @Override
    public String getProviderName() {
        return "Pinecone";
    }

    @Override
    public List<String> getSupportedCategories() {
        // The only config provider here whose category is not LLM; the string includes a space and
        // is matched exactly as written.
        return Collections.singletonList("VECTOR DB");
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
