// Plain stand-in for the platform: a form section.
package org.prinevik.apps.form.model;

public class Section extends Element implements FormContainer {
}
