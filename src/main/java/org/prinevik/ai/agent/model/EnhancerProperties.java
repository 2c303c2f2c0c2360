package org.prinevik.ai.agent.model;

import java.util.List;

/**
 * Read by StoreToFormRequestHandler. Nothing happens unless type is "json" or "jsonAutoMap", in any
 * case. formDefId names the schema and must be non-empty. A non-empty multirowBaseObject wraps the
 * mapped fields in an array. In "json" mode each fieldMapping field becomes a required string
 * property; in "jsonAutoMap" mode the properties come from fields (form field id and description).
 */
public class EnhancerProperties {
    private String formDefId;
    private String multirowBaseObject;
    private String type;
    private List<FieldMapping> fieldMapping;
    private List<FillFormField> fields;

    public String getFormDefId() {
        return formDefId;
    }

    public void setFormDefId(String formDefId) {
        this.formDefId = formDefId;
    }

    public String getMultirowBaseObject() {
        return multirowBaseObject;
    }

    public void setMultirowBaseObject(String multirowBaseObject) {
        this.multirowBaseObject = multirowBaseObject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FieldMapping> getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(List<FieldMapping> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    public List<FillFormField> getFields() {
        return fields;
    }

    public void setFields(List<FillFormField> fields) {
        this.fields = fields;
    }

    public static class FieldMapping {
        private String jsonObjectName;
        private String field;

        public String getJsonObjectName() {
            return jsonObjectName;
        }

        public void setJsonObjectName(String jsonObjectName) {
            this.jsonObjectName = jsonObjectName;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }
    }

    public static class FillFormField {
        private String fieldId;
        private String description;

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
