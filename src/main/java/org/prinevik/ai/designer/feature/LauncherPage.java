package org.prinevik.ai.designer.feature;

import org.prinevik.ai.feature.Launcher;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONObject;

/**
 * The launcher button and page. Launcher renders them from resources/feature/Launcher/.
 */
public class LauncherPage extends UiFeatureAbstract {

    /**
     * resourceName is not used: Launcher takes the class name of the plugin whose resources it
     * reads, so className is passed in its place.
     */
    @Override
    public JSONObject getResources(PluginManager pluginManager, String resourceName) {
        return new Launcher().getResources(pluginManager, className);
    }
}
