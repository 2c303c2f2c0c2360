/*
 * Builds a tool definition as a JSON object shaped {type: function, function: {...}}. The inner
 * object comes either from raw function JSON or from a name, a description and a strict flag,
 * which start an empty object-typed parameter schema. Every addParameter overload funnels into the
 * six-argument version. Its defaults are a string type, required, no enum and not an array. It
 * writes each parameter into function.parameters.properties and keeps the required list up to
 * date. The strict flag read there decides how optional parameters are encoded, so it must be set
 * before parameters are added.
 */
package org.prinevik.ai.agent.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to represent a Function
 */
public class Function extends JSONObject {

	public enum ParameterType {
		STRING("string"), BOOLEAN("boolean"), NUMBER("number"), INTEGER("integer"), OBJECT("object");

		private String value;

		private ParameterType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/**
	 * The given JSON becomes the inner function object. If it lacks a parameters object holding a
	 * properties object, later addParameter calls throw a JSONException from getJSONObject.
	 */
	public Function(final String json) {
		super("{\"type\": \"function\"}");
		put("function", new JSONObject(json));
	}

	public Function(String name, String description, boolean strict) {
		super("{\"type\": \"function\"}");
		JSONObject function = new JSONObject();
		function.put("name", name);
		function.put("description", description);
		function.put("strict", strict);
		// This strict variant always forbids extra keys; the four-argument constructor lets the
		// caller choose additionalProperties instead.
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
        parameters.put("additionalProperties", additionalProperties);
		function.put("parameters", parameters);
		put("function", function);
	}

	/**
	 * Defaults to strict, so optional parameters added later become nullable but are still listed
	 * as required.
	 */
	public Function(String name, String description) {
		this(name, description, true);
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
	 * Marks this tool definition as orchestrator-only. Returns {@code this} for
	 * fluent chaining.
	 */
	public Function orchestratorOnly() {
		// The flag sits on the outer object beside type and function, not inside the function
		// definition itself.
		put("orchestratorOnly", true);
		return this;
	}

	/**
	 * True if this tool definition is marked orchestrator-only.
	 */
	public boolean isOrchestratorOnly() {
		return optBoolean("orchestratorOnly", false);
	}

	public void addParameter(String name, String description) {
		addParameter(name, ParameterType.STRING, description);
	}

	public void addParameter(String name, ParameterType type, String description) {
		addParameter(name, type, description, true);
	}

	public void addParameter(String name, ParameterType type, String description, boolean required) {
		addParameter(name, type, description, null, required);
	}

	public void addParameter(String name, ParameterType type, String description, String[] options, boolean required) {
		addParameter(name, type, description, options, false, required);
	}

	public void addParameter(String name, ParameterType type, String description, boolean isArray, boolean required) {
		addParameter(name, type, description, null, isArray, required);
	}

	public void addParameter(String name, ParameterType type, String description, String[] options, boolean isArray, boolean required) {
		JSONObject function = getJSONObject("function");
		boolean strict = function.optBoolean("strict", false);
		JSONObject parameters = function.getJSONObject("parameters");
		JSONObject properties = parameters.getJSONObject("properties");

		JSONObject parameter = new JSONObject();
		//handle optional parameters
		if (!required && strict) {
			JSONArray typeArray = new JSONArray();
			typeArray.put(type.toString());
			typeArray.put("null");
			parameter.put("type", typeArray);
		} else {
			parameter.put("type", type.toString());
		}
		//handle object cases
		if (type == ParameterType.OBJECT) {
			// Object parameters declare no nested properties, so they are opened to arbitrary
			// keys.
			parameter.put("additionalProperties", true);
		}

		if (description != null) {
			parameter.put("description", description);
		}
		if (options != null) {
			JSONArray optionsArray = new JSONArray();
			for (String o : options) {
				optionsArray.put(o);
			}
			parameter.put("enum", optionsArray);
		}

		// For arrays the type, enum and description apply to each element, e.g. a STRING array
		// becomes {type: array, items: {type: string}}.
		if (isArray) {
			JSONObject items = new JSONObject();
			items.put("type", "array");
			items.put("items", parameter);
			// replace with the array
			properties.put(name, items);
		} else {
			properties.put(name, parameter);
		}
		//add to required array
		if (required || strict) {
			// Definitions passed in as raw JSON may have no "required" array yet; one is created.
			JSONArray requiredArray = parameters.optJSONArray("required");
			if (requiredArray == null) {
				requiredArray = new JSONArray();
				parameters.put("required", requiredArray);
			}
			// Names are appended without a duplicate check. Adding the same parameter twice lists
			// it twice in required, while properties keeps only the last definition.
			requiredArray.put(name);
		}
	}
}
