/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.datalist.lib;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public class AppIconTemplate extends ExtDefaultPlugin {

    public String getName() { return "App Icon Template"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Shows the list as icons"; }
}
