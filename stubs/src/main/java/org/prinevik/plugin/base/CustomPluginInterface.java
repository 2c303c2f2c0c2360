/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.base;

/** A plug-in category: its interface, label message key and message bundle. */
public class CustomPluginInterface {
    final Class clazz;

    public CustomPluginInterface(Class clazz, String labelKey, String messageBundle) {
        this.clazz = clazz;
    }
}
