package org.prinevik.ai.config.feature;

import java.util.HashMap;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONObject;

/**
 * Base class for UI features in charge of generating FTL, CSS, JS resources
 */
public abstract class UiFeatureAbstract {

    /**
     * Shared by all features. Its class name also fixes where resources are loaded from.
     */
    public static final CentralConfig centralConfig = new CentralConfig();
    private static final String BASE_RESOURCE_PATH = "config/feature/";

    // used for getting resources
    protected static final String className = centralConfig.getClass().getName(); 

    // array of resource types that can be supplied, override to return more resource types
    protected String[] getSupportedResourceTypes() {
        // The FTL is always fetched separately and must not be listed here.
        return new String[] { "css", "js" } ;
    }
    
    /**
     * Returns a JSON object with the relevant type as keys and resource contents as values
     * @param pluginManager pluginManager to query the plugins
     * @param resourceName name of the resource, to be used for the FTL and resource to be located
     * @return the FTL output and resource contents keyed by type
     */
    public JSONObject getResources(PluginManager pluginManager, String resourceName) {
        JSONObject resources = new JSONObject();
        
        // get FTL
        String ftlFilePath = BASE_RESOURCE_PATH + resourceName + "/" + resourceName + ".ftl";
        // The template is rendered with an empty data model.
        resources.put("ftl", pluginManager.getPluginFreeMarkerTemplate(new HashMap(), className, ftlFilePath, "config/messages/CentralConfig"));
        
        // get the other resources
        for (String resource : getSupportedResourceTypes()) {
            resources.put(resource, 
                AppUtil.readPluginResource(className, BASE_RESOURCE_PATH + resourceName + "/" + resourceName + "." + resource, null, false, "config/messages/CentralConfig"));
        }
        
        return resources;
    }
    
}
