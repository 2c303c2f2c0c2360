// Plain stand-in for the platform: base type of sub-form elements.
package org.prinevik.apps.form.model;

public abstract class AbstractSubForm extends Element {
}
