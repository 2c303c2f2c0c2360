package org.prinevik.ai.agent.model;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StoreToFormRequestHandler is responsible for processing language model (LLM) requests
 * and transforming them into appropriate configurations for the selected LLM providers
 * such as OpenAI, Anthropic, and Gemini.
 * 
 * It handles various configuration tasks based on the type of language model being used.
 */
public class StoreToFormRequestHandler implements IRequestHandler<Enhancer> {

    /**
     * A map containing configuration handlers for different types of language models (LLM).
     * Each model type has a default behavior for modifying the configuration based on the enhancer and JSON schema builder.
     */
    private final Map<AgentLLM.Type, QuadConsumer<Enhancer, LLMConfig, EnhancerProperties, JsonSchemaBuilder>> configEnhancers = Map.of(
            AgentLLM.Type.OPENAI, (enhancer, config, props, rootBuilder) -> {
                // The whole built schema becomes response_format.
                JSONObject responseFormat = rootBuilder.build();
                config.put("response_format", responseFormat);
            },
            AgentLLM.Type.ANTHROPIC, (enhancer, config, props, rootBuilder) -> {
                // The schema is inlined into a text instruction. The built "messages" array
                // replaces any messages already in config.
                JSONObject responseFormat = rootBuilder.setDescription("Generate an output for the form with ID: " + props.getFormDefId() +
                        ". Use the provided schema to fill in all fields, even if the user does not provide complete information. Assume reasonable defaults for any missing fields. " + rootBuilder.buildPropertySchema() +
                        "Only respond with a valid JSON. No other text.").build();
                config.put("messages", responseFormat.getJSONArray("messages"));
            },
            AgentLLM.Type.GEMINI, (enhancer, config, props, rootBuilder) -> {
                // Only the property schema is used here. propertyOrdering lists the same keys the
                // properties object holds, and additionalProperties is removed before it goes
                // under generationConfig.responseSchema.
                JSONObject geminiSchema = rootBuilder.buildPropertySchema();
                JSONArray propertyOrdering = new JSONArray();
                for (String key : geminiSchema.getJSONObject("properties").keySet()) {
                    propertyOrdering.put(key);
                }
                geminiSchema.put("propertyOrdering", propertyOrdering);
                geminiSchema.remove("additionalProperties");
                JSONObject genConfig = new JSONObject()
                        .put("responseMimeType", "application/json")
                        .put("responseSchema", geminiSchema);
                config.put("generationConfig", genConfig);
            }
    );

    /**
     * Checks if the class name corresponds to a supported AgentEnhancer.
     * 
     * @param className The name of the class to check support for.
     * @return true if the class is supported, false otherwise.
     */
    @Override
    public boolean supports(String className) {
        // Matched by exact class name string only; subclasses or renamed classes are not
        // supported.
        return "org.prinevik.ai.agent.lib.StoreToFormAgentEnhancer".equals(className);
    }

    /**
     * Handles an Enhancer by configuring the LLM based on the provided properties.
     * The configuration is customized according to the LLM type (OpenAI, Anthropic, or Gemini).
     *
     * @param enhancer The enhancer containing the form definition and mapping details.
     * @param config The configuration for the LLM that will be modified.
     * @param llmType The type of LLM (OpenAI, Anthropic, or Gemini) to determine how the configuration is handled.
     * @throws IllegalArgumentException If form definition ID is not provided in the properties.
     */
    @Override
    public void handle(Enhancer enhancer, LLMConfig config, AgentLLM.Type llmType) {
        EnhancerProperties props = enhancer.getProperties();
        // Without properties, or with a type other than "json", the config is left unchanged.
        if (props == null || !"json".equalsIgnoreCase(props.getType())) {
            return;
        }

        if (props.getFormDefId() == null || props.getFormDefId().isEmpty()) {
            // Thrown out of AgentLLMRequestProcessor.process, stopping the remaining enhancers.
            throw new IllegalArgumentException("Enhancer properties must contain formDefId");
        }

        // Each mapped field becomes a required string property with no extra keys allowed.
        JsonSchemaBuilder itemBuilder = new JsonSchemaBuilder()
                .setRootType("object")
                .setAdditionalProperties(false);

        // Map each field in the enhancer to a property in the schema
        List<EnhancerProperties.FieldMapping> mappings = props.getFieldMapping();
        if (mappings != null) {
            for (EnhancerProperties.FieldMapping fm : mappings) {
                itemBuilder.addProperty(fm.getField(), JsonSchemaBuilder.stringProperty(), true);
            }
        }

        JsonSchemaBuilder rootBuilder = new JsonSchemaBuilder()
                .setName(props.getFormDefId())
                .setRootType("object")
                .setStrict(true)
                .setTargetProvider(llmType)
                .setAdditionalProperties(false);

        // If it's a grid form, add the mapped fields inside an array named by the multirow base object
        String multirowBaseObject = props.getMultirowBaseObject();
        // Example: fields name and qty with base object "items" give a required "items" array of
        // {name, qty} objects. Otherwise name and qty sit at the root.
        if (multirowBaseObject != null && !multirowBaseObject.isEmpty()) {
            rootBuilder.addArrayProperty(multirowBaseObject, itemBuilder, true);
        } else {
            // Otherwise, add properties directly at the root level
            itemBuilder.getProperties().keySet()
                    .forEach(key -> rootBuilder.addProperty(key,
                            itemBuilder.getProperties().getJSONObject(key),
                            true));
        }

        // Every current Type has an entry, so the ANTHROPIC fallback applies only to a Type added
        // later without one.
        QuadConsumer<Enhancer, LLMConfig, EnhancerProperties, JsonSchemaBuilder> enhancerCallback =
                configEnhancers.getOrDefault(llmType, configEnhancers.get(AgentLLM.Type.ANTHROPIC));

        enhancerCallback.accept(enhancer, config, props, rootBuilder);
    }

    /**
     * A functional interface representing an operation that accepts four input arguments
     * and returns no result. This is a specialized interface that can be used when an
     * action is required, but no value is returned.
     *
     * @param <A> The type of the first argument.
     * @param <B> The type of the second argument.
     * @param <C> The type of the third argument.
     * @param <D> The type of the fourth argument.
     */
    @FunctionalInterface
    public interface QuadConsumer<A, B, C, D> {

        /**
         * Performs the operation on the given arguments.
         *
         * @param first The first argument.
         * @param second The second argument.
         * @param third The third argument.
         * @param fourth The fourth argument.
         */
        void accept(A first, B second, C third, D fourth);
    }
}
