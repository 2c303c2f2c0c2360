/*
 * Builds a tool definition as JSON of the form {"type": "function", "function": {...}}, where the
 * inner object holds a name, a description, a strict flag and a JSON Schema object under
 * "parameters". The constructors create that skeleton, and the addParameter overloads fill in
 * defaults and funnel into the six-argument version. That version writes each parameter into
 * "properties" and, when needed, into "required". The strict flag stored by the constructor
 * decides how optional parameters are typed and listed.
 */
package org.prinevik.ai.agent.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The object itself is the JSON that gets sent, and the getters read back from its nested
 * "function" object.
 */
public class Function extends JSONObject {
    /**
     * toString yields the JSON Schema type name that addParameter writes into "type".
     */
    public enum ParameterType {
        STRING("string"),
        BOOLEAN("boolean"),
        NUMBER("number"),
        INTEGER("integer"),
        OBJECT("object");

        private String value;
        private ParameterType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(this.value);
        }
    }

    /**
     * Wraps the parsed object as "function" without adding a schema, so addParameter throws a
     * JSONException unless the JSON already has "parameters" with "properties".
     */
    public Function(String json) {
        super("{\"type\": \"function\"}");
        put("function", new JSONObject(json));
    }

    public Function(String name, String description, boolean strict) {
        super("{\"type\": \"function\"}");
        JSONObject function = new JSONObject();
        function.put("name", name);
        function.put("description", description);
        function.put("strict", strict);
        // Parameters start empty and reject undeclared keys, since additionalProperties is false.
        function.put("parameters", new JSONObject("{\"type\" : \"object\", \"properties\": {}, \"required\": [], \"additionalProperties\" : false}"));
        put("function", function);
    }
    
    public Function(String name, String description, boolean strict, boolean additionalProperties) {
        super("{\"type\": \"function\"}");
        JSONObject function = new JSONObject();
        function.put("name", name);
        function.put("description", description);
        function.put("strict", strict);
        JSONObject parameters = new JSONObject();
        parameters.put("type", "object");
        parameters.put("properties", new JSONObject());
        parameters.put("required", new JSONArray());
        parameters.put("additionalProperties", additionalProperties); // <-- Only apply here
        function.put("parameters", parameters);
        put("function", function);
    }

    /**
     * Defaults strict to true, so every parameter added later lands in "required".
     */
    public Function(String name, String description) {
        this(name, description, true);;
    }

    public String getName() {
        JSONObject function = getJSONObject("function");
        return function.getString("name");
    }

    public String getDescription() {
        JSONObject function = getJSONObject("function");
        return function.getString("description");
    }

    /**
     * Defaults to a required STRING parameter with no options and no array wrapping.
     */
    public void addParameter(String name, String description) {
        this.addParameter(name, ParameterType.STRING, description);
    }

    public void addParameter(String name, ParameterType type, String description) {
        this.addParameter(name, type, description, true);
    }

    public void addParameter(String name, ParameterType type, String description, boolean required) {
        this.addParameter(name, type, description, null, required);
    }

    public void addParameter(String name, ParameterType type, String description, String[] options, boolean required) {
        this.addParameter(name, type, description, options, false, required);
    }

    public void addParameter(String name, ParameterType type, String description, boolean isArray, boolean required) {
        this.addParameter(name, type, description, null, isArray, required);
    }

    /**
     * Reads strict back from the stored function and treats it as false when the key is absent.
     */
    public void addParameter(String name, ParameterType type, String description, String[] options, boolean isArray, boolean required) {
        JSONObject function = getJSONObject("function");
        boolean strict = function.optBoolean("strict", false);
        
        JSONObject parameters = function.getJSONObject("parameters");
        JSONObject properties = parameters.getJSONObject("properties");
        
        JSONObject parameter = new JSONObject();
        
        // Handle type with or without null for optional parameters in strict mode
        if (!required && strict) {
            JSONArray typeArray = new JSONArray();
            typeArray.put(type.toString());
            typeArray.put("null");
            parameter.put("type", typeArray);
        } else {
            parameter.put("type", type.toString());
        }
        
        // Object types always allow additional properties
        if (type == ParameterType.OBJECT) {
            parameter.put("additionalProperties", true);
        }

        if (description != null) {
            parameter.put("description", description);
        }
        
        // Options become an "enum" list in the given order, and an empty array gives an empty
        // enum.
        if (options != null) {
            JSONArray optionsArray = new JSONArray();
            for (String o: options) {
                optionsArray.put(o);
            }

            parameter.put("enum", optionsArray);
        }
        
        // The array wrapper holds only "type": "array", so description, enum and a nullable type
        // all sit inside "items". For example, tags as STRING with isArray gives
        // {"type":"array","items":{"type":"string","description":...}}.
        if (isArray) {
            JSONObject items = new JSONObject();
            items.put("type", "array");
            items.put("items", parameter);

            properties.put(name, items);
        } else {
            properties.put(name, parameter);
        }
    
        if (required || strict) {
            // The fallback covers a function parsed from JSON that has no "required" array yet.
            JSONArray requiredArray = parameters.optJSONArray("required");
            if (requiredArray == null) {
                requiredArray = new JSONArray();
            }
            requiredArray.put(name);
            parameters.put("required", requiredArray);
        }
    }
}
