/* Plain stand-in for the platform: plug-in messages, default properties and BeanShell scripts. */
package org.prinevik.apps.app.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.prinevik.workflow.model.WorkflowAssignment;

import bsh.Interpreter;

public class AppPluginUtil {

    /** The message of key in the bundle (base name) of the plug-in's class loader; the key itself when missing. */
    public static String getMessage(String key, String pluginClassName, String messageBundle) {
        ClassLoader loader = AppUtil.pluginClassLoader(pluginClassName);
        if (messageBundle == null || loader == null) {
            return key;
        }
        try {
            return ResourceBundle.getBundle(messageBundle, Locale.getDefault(), loader).getString(key);
        } catch (MissingResourceException e) {
            // a text holding @@key@@ tokens (e.g. a form definition) gets them translated
            return key.contains("@@") ? ((org.prinevik.plugin.base.PluginManager) AppUtil.getApplicationContext()
                    .getBean("pluginManager")).processPluginTranslation(key, pluginClassName, messageBundle) : key;
        }
    }

    /** Runs the BeanShell script with the properties as variables and returns its result. */
    public static Object executeScript(String script, Map properties, boolean log) {
        try {
            Interpreter interpreter = new Interpreter();
            interpreter.setClassLoader(AppPluginUtil.class.getClassLoader());
            if (properties != null) {
                for (Object key : properties.keySet()) {
                    interpreter.set(key.toString(), properties.get(key));
                }
            }
            return interpreter.eval(script);
        } catch (Exception e) {
            if (log) {
                LogUtil.error(AppPluginUtil.class.getName(), e, "Error executing script");
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The plug-in's properties from their JSON, with hash variables in text values resolved against the assignment. */
    public static Map<String, Object> getDefaultProperties(Plugin plugin, String json, AppDefinition appDef,
                                                           WorkflowAssignment assignment) {
        Map<String, Object> properties = new HashMap<>(PropertyUtil.getPropertiesValueFromJson(json));
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (e.getValue() instanceof String) {
                e.setValue(AppUtil.processHashVariable((String) e.getValue(), assignment, null, null));
            }
        }
        return properties;
    }
}
