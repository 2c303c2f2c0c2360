/*
 * Holds fixed in-memory catalogs of model identifier strings, filled once in the static
 * initializer when the class loads. There is one list per provider enum value and a separate map
 * of named groups of model names. Callers read these through unmodifiable views or a freshly built
 * JSON object, so they cannot change the catalogs through these methods.
 */
package org.prinevik.ai.config.llm;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LLMModel {

    /**
     * The EnumMap is keyed by provider. A provider with no entry here gets an empty list from
     * getModels, not null.
     */
    private static final Map<LLMProvider, List<String>> MODELS = new EnumMap<>(LLMProvider.class);
    /**
     * The LinkedHashMap keeps insertion order, so getAwsGroups iterates the groups as Meta,
     * Mistral, then Cohere.
     */
    private static final Map<String, List<String>> AWS_GROUPS = new LinkedHashMap<>();

    static {
        // Bedrock
        AWS_GROUPS.put("Meta", List.of(
            "llama3-8b_bedrock",
            "llama3-70b_bedrock"
        ));
        AWS_GROUPS.put("Mistral", List.of(
            "mistral_7b_bedrock",
            "mistral_8x7b_bedrock"
        ));
        AWS_GROUPS.put("Cohere", List.of(
            "command_r_bedrock",
            "command_r_plus_bedrock"
        ));

        //LLMs
        MODELS.put(LLMProvider.OPENAI, List.of(
            "gpt-4.1",
            "gpt-4.1-mini",
            "gpt-4.1-nano",
            "gpt-4o",
            "gpt-4o-mini",
            "gpt-3.5-turbo-0125",
            "gpt-3.5-turbo",
            "gpt-4-turbo-preview"
        ));

        // getModels returns names in this listed order, so list position can drive display order.
        MODELS.put(LLMProvider.ANTHROPIC, List.of(
            "claude-opus-4-6",
            "claude-sonnet-4-6",
            "claude-opus-4-5",
            "claude-sonnet-4-5",
            "claude-haiku-4-5-20251001",
            "claude-opus-4-1",
            "claude-opus-4",
            "claude-sonnet-4",
            "claude-haiku-4-5",
            "claude-3-5-haiku"
        ));

        MODELS.put(LLMProvider.GEMINI, List.of(
            "gemini-3-pro-preview",
            "gemini-3-flash-preview",
            "gemini-2.5-pro",
            "gemini-2.5-flash",
            "gemini-2.0-flash",
            "gemini-2.0-flash-lite"
        ));

        List<String> all = AWS_GROUPS.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());        
    }

    public static List<String> getModels(LLMProvider provider) {
        // The view wraps an immutable List.of list, or the shared empty list for an unmapped
        // provider.
        return Collections.unmodifiableList(
            MODELS.getOrDefault(provider, Collections.emptyList())
        );
    }

    public static Map<String, List<String>> getAwsGroups() {
        return Collections.unmodifiableMap(AWS_GROUPS);
    }

    /**
     * A new JSONObject is built on each call, with each group name as a key and that group's model
     * names as a JSON array.
     */
    public static JSONObject getAwsGroupsAsJson() {
        JSONObject obj = new JSONObject();
        AWS_GROUPS.forEach((group, models) ->
            obj.put(group, new JSONArray(models))
        );
        return obj;
    }
}
