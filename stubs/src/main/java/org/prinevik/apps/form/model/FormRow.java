// Plain stand-in for the platform: one form data record (field id -> value, plus id and audit columns).
package org.prinevik.apps.form.model;

import java.util.Properties;

public class FormRow extends Properties {

    public String getId() {
        return getProperty("id");
    }

    public void setId(String id) {
        if (id == null) {
            remove("id");
        } else {
            put("id", id);
        }
    }
}
