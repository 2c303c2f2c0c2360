/*
 * Supplies the restart-progress feature's UI assets: its FreeMarker template, rendered with an
 * empty model, plus its stylesheet and script text under the keys ftl, css and js.
 */
package org.prinevik.ai.feature;

import java.util.HashMap;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONObject;

public class RestartProgress {
    public JSONObject getResources(PluginManager pluginManager, String className) {
        JSONObject resources = new JSONObject();

        resources.put("ftl", pluginManager.getPluginFreeMarkerTemplate(new HashMap<>(), className, "resources/feature/RestartProgress/RestartProgress.ftl", null));
        resources.put("css", AppUtil.readPluginResource(className, "resources/feature/RestartProgress/RestartProgress.css"));
        resources.put("js", AppUtil.readPluginResource(className, "resources/feature/RestartProgress/RestartProgress.js"));

        return resources;
    }
}
