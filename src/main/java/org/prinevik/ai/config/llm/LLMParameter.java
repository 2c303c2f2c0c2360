/*
 * Describes one extra request parameter for an LLM provider, together with the metadata needed to
 * show it as a form field in the host UI. Callers get a Builder from builder(id), set the optional
 * properties they need, and call build(). The constructor then fills in the defaults: jsonKey and
 * label fall back to the id, and missing options become an empty list. toFieldJson turns the
 * stored values into the field JSON, picking the field type from the options and the valueType.
 */
package org.prinevik.ai.config.llm;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An extra LLM parameter with its UI metadata.
 *
 *   - {@code id} — the parameter identifier; also the config field id.
 *   - {@code jsonKey} — the key the value is sent under in the request body.
 *     Defaults to {@code id}.
 *   - {@code valueType} — drives the host UI field type.
 */
public final class LLMParameter {

    /** Value kind, drives the host UI field type. */
    public enum ValueType {
        STRING, INTEGER, DECIMAL, BOOLEAN
    }

    private final String id;
    private final String jsonKey;
    private final ValueType valueType;
    private final String label;
    private final String description;
    private final String placeholder;
    private final List<String> options;
    private final String validationRegex;
    private final String validationMessage;

    private LLMParameter(Builder b) {
        this.id = b.id;
        // When no jsonKey is set, the trimmed id is used. For example, builder(" top_p ") with no
        // jsonKey sends its value under "top_p".
        this.jsonKey = b.jsonKey != null ? b.jsonKey : b.id;
        this.valueType = b.valueType;
        // The label follows the same fallback, so an unlabelled parameter shows its id in the
        // form.
        this.label = b.label != null ? b.label : b.id;
        this.description = b.description;
        this.placeholder = b.placeholder;
        // Null options become an empty list, so toFieldJson can test isEmpty without a null check.
        // A non-null list is handed out read-only through getOptions.
        this.options = b.options == null ? Collections.emptyList()
                : Collections.unmodifiableList(b.options);
        this.validationRegex = b.validationRegex;
        this.validationMessage = b.validationMessage;
    }

    /** Parameter identifier; also the config field id. */
    public String getId() { return id; }

    /** Key the value is sent under in the request body (defaults to id). */
    public String getJsonKey() { return jsonKey; }

    public ValueType getValueType() { return valueType; }

    public String getLabel() { return label; }

    public String getDescription() { return description; }

    public String getPlaceholder() { return placeholder; }

    public List<String> getOptions() { return options; }

    public String getValidationRegex() { return validationRegex; }

    public String getValidationMessage() { return validationMessage; }

    /**
     * Renders this parameter as a host-UI form field JSON (id/name/label/type/...).
     */
    public JSONObject toFieldJson() {
        // A non-empty options list forces the type "combobox" whatever the valueType is; otherwise
        // uiType decides. Null validation values are written as empty strings, so both validation
        // keys are always present.
        JSONObject field = new JSONObject()
                .put("hidden", false)
                .put("id", id)
                .put("name", id)
                .put("label", label)
                .put("type", options.isEmpty() ? uiType() : "combobox")
                .put("validation", validationRegex == null ? "" : validationRegex)
                .put("validationMessage", validationMessage == null ? "" : validationMessage);

        // The description and placeholder keys are added only when set, unlike the validation
        // keys, which are always written.
        if (description != null) {
            field.put("description", description);
        }
        if (placeholder != null) {
            field.put("placeholder", placeholder);
        }
        if (!options.isEmpty()) {
            field.put("options", new JSONArray(options));
        }
        // Without a regex this is an empty array. With a regex it holds one entry whose "shown"
        // and "hidden" lists are both empty.
        field.put("activateValidationScenarios", validationRegex == null
                ? new JSONArray()
                : new JSONArray().put(new JSONObject()
                        .put("shown", new JSONArray())
                        .put("hidden", new JSONArray())));
        return field;
    }

    /**
     * INTEGER and DECIMAL map to "number". BOOLEAN and STRING both end up as "text".
     */
    private String uiType() {
        switch (valueType) {
            case INTEGER:
            case DECIMAL:
                return "number";
            case BOOLEAN:
                return "text";
            default:
                return "text";
        }
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        private String jsonKey;
        /**
         * The default is STRING, so a parameter whose valueType is never set renders as a "text"
         * field.
         */
        private ValueType valueType = ValueType.STRING;
        private String label;
        private String description;
        private String placeholder;
        private List<String> options;
        private String validationRegex;
        private String validationMessage;

        private Builder(String id) {
            // A null, empty or whitespace-only id is rejected here, before any other property can
            // be set.
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalArgumentException("LLMParameter id is required");
            }
            // The id is stored trimmed, so the id, the default jsonKey and the default label all
            // share the trimmed form.
            this.id = id.trim();
        }

        public Builder jsonKey(String jsonKey) { this.jsonKey = jsonKey; return this; }
        public Builder valueType(ValueType valueType) { this.valueType = valueType; return this; }
        public Builder label(String label) { this.label = label; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder placeholder(String placeholder) { this.placeholder = placeholder; return this; }
        public Builder options(List<String> options) { this.options = options; return this; }
        public Builder validation(String regex, String message) {
            this.validationRegex = regex;
            this.validationMessage = message;
            return this;
        }

        public LLMParameter build() {
            return new LLMParameter(this);
        }
    }
}
