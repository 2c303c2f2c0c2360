// Plain stand-in for the platform: marker of elements that only hold other elements.
package org.prinevik.apps.form.model;

public interface FormContainer {
}
