/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.form.lib;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public class DefaultValidator extends ExtDefaultPlugin {

    public String getName() { return "Default Validator"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Checks a field's value"; }
}
