// Plain stand-in for the platform: the grid form element (its rows are kept as JSON in the record's field).
package org.prinevik.apps.form.lib;

import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;

public class Grid extends Element implements FormBuilderPaletteElement {

    public String getName() {
        return "Grid";
    }

    public String getDefaultPropertyValues() {
        return "";
    }

    public String getFormBuilderCategory() {
        return "Basic";
    }

    public int getFormBuilderPosition() {
        return 1400;
    }
}
