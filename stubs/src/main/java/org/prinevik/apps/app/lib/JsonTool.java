/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.app.lib;

import java.util.Map;

import org.prinevik.plugin.base.DefaultApplicationPlugin;

public class JsonTool extends DefaultApplicationPlugin {

    public String getName() { return "JSON Tool"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Calls a JSON API"; }
    public Object execute(Map properties) { return null; }
}
