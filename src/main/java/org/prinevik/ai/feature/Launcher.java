/*
 * Bundles launcher UI resources into one JSON object: two FreeMarker templates rendered from a
 * shared data model, plus raw CSS and two scripts.
 */
package org.prinevik.ai.feature;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONObject;

public class Launcher {

    /**
     * className names the plugin whose resources are read; each call builds a new object.
     */
    public JSONObject getResources(PluginManager pluginManager, String className) {
        // Collect the launcher's templates, styles and scripts
        JSONObject json = new JSONObject();
        Map<String, Object> dataModel = new HashMap<String, Object>();
        // The && short-circuits, so the plugin lookup runs only on enterprise; the flag needs
        // both.
        boolean hasProcessEnhancement = AppUtil.isEnterprise() && pluginManager.getPlugin("org.prinevik.process.AssignmentFormActions") != null;
        dataModel.put("hasProcessEnhancement", hasProcessEnhancement);

        JSONObject ftl = new JSONObject();
        // Both templates share one data model, so either can branch on hasProcessEnhancement.
        ftl.put("LauncherButton", pluginManager.getPluginFreeMarkerTemplate(dataModel, className, "resources/feature/Launcher/LauncherButton.ftl", null));
        ftl.put("LauncherPage", pluginManager.getPluginFreeMarkerTemplate(dataModel, className, "resources/feature/Launcher/LauncherPage.ftl", null));
        json.put("ftl", ftl);
        // The CSS and both scripts are read as-is, not rendered.
        json.put("css", AppUtil.readPluginResource(className, "resources/feature/Launcher/Launcher.css"));
        json.put("js", AppUtil.readPluginResource(className, "resources/feature/Launcher/Launcher.js"));
        json.put("Capturejs", AppUtil.readPluginResource(className, "resources/feature/Launcher/CaptureUserAppDetails.js"));
        return json;
    }

}
