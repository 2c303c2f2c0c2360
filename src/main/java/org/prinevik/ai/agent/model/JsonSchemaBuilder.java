/*
 * Accumulates a JSON Schema object, its properties and its required names through fluent setters.
 * build() then renders it either as a json_schema response format for OPENAI or, for every other
 * provider, as one user message that asks for JSON matching the schema. buildPropertySchema
 * produces the bare schema used at the root, as array items in asArray and in addArrayProperty.
 * The returned schema holds the builder's own properties object and required array, so later edits
 * to the builder show up in schemas already returned.
 */
package org.prinevik.ai.agent.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonSchemaBuilder {

    private String name;
    private String rootType = "object";
    private String description;
    private boolean strict = true;
    private boolean additionalProperties = false;
    /**
     * DEFAULT, and any type other than OPENAI, takes the message-prompt path in build.
     */
    private AgentLLM.Type targetProvider = AgentLLM.Type.DEFAULT;
    private JSONArray required = new JSONArray();
    private final JSONObject properties = new JSONObject();

    public JsonSchemaBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public JsonSchemaBuilder setRootType(String rootType) {
        this.rootType = rootType;
        return this;
    }

    public JsonSchemaBuilder setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public JsonSchemaBuilder setTargetProvider(AgentLLM.Type targetProvider) {
        this.targetProvider = targetProvider;
        return this;
    }

    public JsonSchemaBuilder setAdditionalProperties(boolean additionalProperties) {
        this.additionalProperties = additionalProperties;
        return this;
    }

    public JsonSchemaBuilder setRequired(JSONArray required) {
        // Keeps the caller's array itself, so later addProperty calls append to it.
        this.required = required;
        return this;
    }

    public JsonSchemaBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Replaces any earlier definition for the key and adds the name to required at most once.
     * Passing false does not remove a name that is already required.
     */
    public JsonSchemaBuilder addProperty(String key, JSONObject definition, boolean isRequired) {
        getProperties().put(key, definition);
        if (isRequired && !hasInArray(required, key)) {
            required.put(key);
        }
        return this;
    }

    private boolean hasInArray(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getString(i))) return true;
        }
        return false;
    }

    /**
     * Integer is tested before Number because every Integer is also a Number; Long, Double and
     * BigDecimal values map to "number". JSONObject.NULL and strings fall through to "string". For
     * example, {"n":1,"x":1.5,"ok":true} yields integer, number and boolean.
     */
    public JsonSchemaBuilder addPropertiesFromSample(JSONObject sample, boolean allRequired) {
        for (String key : sample.keySet()) {
            Object value = sample.get(key);
            JSONObject propDef = new JSONObject();

            if (value instanceof Integer) {
                propDef.put("type", "integer");
            } else if (value instanceof Number) {
                propDef.put("type", "number");
            } else if (value instanceof Boolean) {
                propDef.put("type", "boolean");
            } else if (value instanceof JSONArray) {
                propDef.put("type", "array");
            } else if (value instanceof JSONObject) {
                propDef.put("type", "object");
            } else {
                propDef.put("type", "string");
            }

            addProperty(key, propDef, allRequired);
        }
        return this;
    }

    /**
     * Turns the current schema into the item type of a single array property. For example, with
     * name and age required, asArray("items", true) gives an object whose only required property
     * "items" is {"type":"array","items":{...name, age...}}. If rootType is "array",
     * buildPropertySchema throws before anything is cleared.
     */
    public JsonSchemaBuilder asArray(String arrayPropertyName, boolean required) {
        // A copy, so clearing this builder's properties below leaves the item schema intact.
        JSONObject itemSchema = new JSONObject(buildPropertySchema().toString());
        getProperties().clear();
        // A new array rather than clearing, because the copied item schema must not lose its own
        // required list.
        this.required = new JSONArray();
        this.rootType = "object";
        this.additionalProperties = false;

        JSONObject arrayDef = new JSONObject()
                .put("type", "array")
                .put("items", itemSchema);
        addProperty(arrayPropertyName, arrayDef, required);

        return this;
    }

    /**
     * The item builder is rendered at call time without copying, so it shares that builder's live
     * properties object and required array.
     */
    public JsonSchemaBuilder addArrayProperty(String propName, JsonSchemaBuilder itemSchema, boolean isRequired) {
        JSONObject arrayDef = new JSONObject()
                .put("type", "array")
                .put("items", itemSchema.buildPropertySchema());
        addProperty(propName, arrayDef, isRequired);
        return this;
    }

    public JSONObject build() {
        // Building the schema first means an "array" root type throws here as well.
        JSONObject schema = buildPropertySchema();
        JSONObject responseFormat = new JSONObject();

        if (AgentLLM.Type.OPENAI.equals(targetProvider)) {
            JSONObject js = new JSONObject();
            // The schema name defaults to "response".
            js.put("name", name != null ? name : "response");
            js.put("schema", schema);
            js.put("strict", strict);

            responseFormat.put("type", "json_schema");
            responseFormat.put("json_schema", js);
        } else {
            // A set description replaces the entire prompt, so the schema text is then not
            // included at all.
            String contentText = description != null ? description :
                    "Generate a response based on the provided schema: " + schema.toString(2) + " Only respond with a valid JSON. No other text.";

            JSONArray messages = new JSONArray();
            JSONObject message = new JSONObject();
            message.put("role", "user");
            message.put("content", contentText);
            messages.put(message);

            responseFormat.put("messages", messages);
        }

        return responseFormat;
    }

    /**
     * Only an "object" root gets properties, required and additionalProperties. Another type such
     * as "string" yields just {"type": ...}, and "array" throws.
     */
    public JSONObject buildPropertySchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", rootType);

        if ("object".equals(rootType)) {
            schema.put("properties", getProperties());
            schema.put("required", required);
            schema.put("additionalProperties", additionalProperties);
        } else if ("array".equals(rootType)) {
            throw new UnsupportedOperationException("Root array schemas not allowed by OpenAI; wrap in object.");
        }

        return schema;
    }
    
    public JSONObject getProperties() {
        return properties;
    }

    public static JSONObject stringProperty() {
        return new JSONObject().put("type", "string");
    }

    public static JSONObject integerProperty() {
        return new JSONObject().put("type", "integer");
    }

    public static JSONObject numberProperty() {
        return new JSONObject().put("type", "number");
    }

    public static JSONObject booleanProperty() {
        return new JSONObject().put("type", "boolean");
    }

}
