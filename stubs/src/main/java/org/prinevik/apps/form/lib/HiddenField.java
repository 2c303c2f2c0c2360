/* Plain stand-in for the platform's built-in plug-in of the same name: no rendering or logic. */
package org.prinevik.apps.form.lib;

import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;

public class HiddenField extends Element implements FormBuilderPaletteElement {

    public String getName() { return "Hidden Field"; }
    public String getDefaultPropertyValues() { return ""; }
    public String getFormBuilderCategory() { return "Basic"; }
    public int getFormBuilderPosition() { return 800; }
}
