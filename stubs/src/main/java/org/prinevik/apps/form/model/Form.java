// Plain stand-in for the platform: the root element of a form.
package org.prinevik.apps.form.model;

public class Form extends Element {
}
