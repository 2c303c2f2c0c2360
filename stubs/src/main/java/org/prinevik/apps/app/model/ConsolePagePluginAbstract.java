/* Plain stand-in for the platform: base of admin console page plug-ins. */
package org.prinevik.apps.app.model;

import org.prinevik.plugin.base.ConsolePagePlugin;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class ConsolePagePluginAbstract extends ExtDefaultPlugin implements ConsolePagePlugin {
}
