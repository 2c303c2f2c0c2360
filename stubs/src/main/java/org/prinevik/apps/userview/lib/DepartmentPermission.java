/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.userview.lib;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public class DepartmentPermission extends ExtDefaultPlugin {

    public String getName() { return "Department"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Allows the listed departments"; }
}
