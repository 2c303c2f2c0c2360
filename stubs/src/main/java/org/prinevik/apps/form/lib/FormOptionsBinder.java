/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.form.lib;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public class FormOptionsBinder extends ExtDefaultPlugin {

    public String getName() { return "Form Options Binder"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Options from a form's data"; }
}
