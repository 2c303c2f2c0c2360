package org.prinevik.ai.feature;

import java.util.HashMap;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.ai.designer.feature.UiFeatureAbstract;
import org.json.JSONObject;

public class AiServiceQuickSwitch extends UiFeatureAbstract {

    @Override
    public JSONObject getResources(PluginManager pluginManager, String resourceName) {
        // Returns the template, style and script as strings under "ftl", "css" and "js". The
        // template is rendered with an empty data map, and resourceName is not used.
        JSONObject resources = new JSONObject();

        // Add your dialog template to the list of FTL
        resources.put("ftl", pluginManager.getPluginFreeMarkerTemplate(new HashMap<>(), className, "resources/feature/AiServiceQuickSwitch/AiServiceQuickSwitch.ftl", null));
        // Add your dialog style settings to the list of CSS
        resources.put("css", AppUtil.readPluginResource(className, "resources/feature/AiServiceQuickSwitch/AiServiceQuickSwitch.css"));

        // Add your dialog behavior to the list of JS
        resources.put("js", AppUtil.readPluginResource(className, "resources/feature/AiServiceQuickSwitch/AiServiceQuickSwitch.js"));
    
        return resources;
    }

}
