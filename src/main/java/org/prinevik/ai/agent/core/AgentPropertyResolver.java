/*
 * Builds a component's final property map by starting from the defaults that PropertyUtil derives
 * from the property-options JSON, laying the caller's values over them, and then checking every
 * option marked required against the result. AgentPropertyInjector calls resolve and passes the
 * returned map to setProperties.
 */
package org.prinevik.ai.agent.core;

import java.util.Map;

import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merges user-supplied properties over the defaults from the property options
 * and checks that all required properties are present.
 */
final class AgentPropertyResolver {

    private AgentPropertyResolver() {
    }

    public static Map<String, Object> resolve(
            String propertyOptionsJson,
            Map<String, Object> userProps) {

        // The defaults must come back as JSON object text, because the next line parses them with
        // the JSONObject constructor.
        String defaultsJson
                = PropertyUtil.getDefaultPropertyValues(propertyOptionsJson);

        JSONObject merged = new JSONObject(defaultsJson);

        if (userProps != null) {
            // User values replace defaults key by key, and keys absent from the options are kept.
            // With org.json, putting a null value removes the key, so a null user value deletes
            // its default.
            userProps.forEach(merged::put);
        }

        // Validation runs after the merge, so a required property is satisfied by either a default
        // or a user value.
        validate(propertyOptionsJson, merged);

        return merged.toMap();
    }

    private static void validate(
            String optionsJson,
            JSONObject resolved) {

        // Null or blank options mean there is nothing to check.
        if (optionsJson == null || optionsJson.trim().isEmpty()) {
            return;
        }
        // Array form: each element is an object that may carry its own "properties" list, and
        // every list is checked in turn.
        if (optionsJson.trim().startsWith("[")) {
            JSONArray arr = new JSONArray(optionsJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj.has("properties")) {
                    for (Object o : obj.getJSONArray("properties")) {
                        JSONObject prop = (JSONObject) o;
                        if (prop.optBoolean("required", false)) {
                            String name = prop.getString("name");
                            // has() tests only that the key is present, so an empty string value
                            // still counts as supplied.
                            if (!resolved.has(name)) {
                                throw new IllegalArgumentException(
                                        "Missing required property: " + name);
                            }
                        }
                    }
                }
            }
        } else {
            // Object form: a single options object; without a "properties" array nothing is
            // required.
            JSONObject options = new JSONObject(optionsJson);
            if (!options.has("properties")) {
                return;
            }

            for (Object o : options.getJSONArray("properties")) {
                JSONObject prop = (JSONObject) o;
                if (prop.optBoolean("required", false)) {
                    String name = prop.getString("name");
                    if (!resolved.has(name)) {
                        throw new IllegalArgumentException(
                                "Missing required property: " + name);
                    }
                }
            }
        }
    }
}
