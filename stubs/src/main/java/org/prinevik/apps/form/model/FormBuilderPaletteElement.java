// Plain stand-in for the platform: a form element offered in the form builder palette.
package org.prinevik.apps.form.model;

public interface FormBuilderPaletteElement {

    String getDefaultPropertyValues();

    String getFormBuilderCategory();

    int getFormBuilderPosition();
}
