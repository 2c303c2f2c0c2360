/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.plugin.enterprise;

import java.util.Map;

import org.prinevik.plugin.base.DefaultApplicationPlugin;

public class FormDataUpdateTool extends DefaultApplicationPlugin {

    public String getName() { return "Form Data Update Tool"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Updates form data"; }
    public Object execute(Map properties) { return null; }
}
