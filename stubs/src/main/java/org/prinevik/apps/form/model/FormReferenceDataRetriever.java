// Plain stand-in for the platform: elements that load the referenced records of their values.
package org.prinevik.apps.form.model;

public interface FormReferenceDataRetriever {

    FormRowSet loadFormRows(String[] values, FormData formData);
}
