/* Plain stand-in for the platform: finds the registered custom builders and renders their pages. */
package org.prinevik.apps.app.service;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.apps.app.model.CustomBuilder;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

public class CustomBuilderUtil {

    /** The registered builder whose object name is objectName, or null. */
    public static CustomBuilder getBuilder(String objectName) {
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        for (Plugin plugin : pm.list(CustomBuilder.class)) {
            if (((CustomBuilder) plugin).getObjectName().equals(objectName)) {
                return (CustomBuilder) plugin;
            }
        }
        return null;
    }

    /** Renders the builder's FreeMarker template with the model (plus "request"), translated by its bundle. */
    public static String generateHtml(CustomBuilder builder, String templatePath, Map<String, Object> model,
                                      HttpServletRequest request) {
        Map<String, Object> data = new HashMap<>(model);
        data.put("request", request);
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        return pm.getPluginFreeMarkerTemplate(data, builder.getClass().getName(), templatePath,
                builder.getResourceBundlePath());
    }
}
