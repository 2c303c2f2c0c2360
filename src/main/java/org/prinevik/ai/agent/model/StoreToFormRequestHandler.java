/*
 * Turns a StoreToForm enhancer's settings into a strict JSON schema and injects it into the LLM
 * config as structured output, so the model replies with form field values. handle picks a builder
 * path from the enhancer type, matched case-insensitively. Enhancers without properties, or with
 * any other type, leave the config unchanged. Both paths name the schema after the form definition
 * id and mark every property required.
 */
package org.prinevik.ai.agent.model;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request handler for generic StoreToForm agent enhancers.
 *
 * Handles two StoreToForm enhancer modes:
 * - "json" mode   — builds JSON schema from the enhancer's field mapping
 * - "jsonAutoMap" mode — builds JSON schema from form field definitions directly
 */
public class StoreToFormRequestHandler implements IRequestHandler<Enhancer> {

    private final StoreToFormSchemaEnricher schemaEnricher = new StoreToFormSchemaEnricher();

    @Override
    public boolean supports(String className) {
        // Matches the enhancer's fully qualified class name as an exact, case-sensitive string.
        return "org.prinevik.ai.agent.lib.StoreToFormAgentEnhancer".equals(className);
    }

    @Override
    public void handle(Enhancer enhancer, LLMConfig config, AgentLLM llm) {
        EnhancerProperties props = enhancer.getProperties();
        if (props == null) return;

        String type = props.getType();
        if ("json".equalsIgnoreCase(type)) {
            handleJsonMode(props, config, llm);
        } else if ("jsonAutoMap".equalsIgnoreCase(type)) {
            handleJsonAutoMapMode(props, config, llm);
        }
    }

    /**
     * Each mapped field becomes a required string in an item object. With a multirow base object
     * such as "rows" and fields name and email, the root holds rows as an array of {name, email}
     * objects. Without one, the item's properties are copied straight onto the root.
     */
    private void handleJsonMode(EnhancerProperties props, LLMConfig config, AgentLLM llm) {
        // Unlike the auto-map path, a missing form id here is an error rather than a silent skip.
        if (props.getFormDefId() == null || props.getFormDefId().isEmpty()) {
            throw new IllegalArgumentException("Enhancer properties must contain formDefId");
        }

        JsonSchemaBuilder itemBuilder = new JsonSchemaBuilder()
                .setRootType("object")
                .setAdditionalProperties(false);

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
                .setAdditionalProperties(false);

        String multirowBaseObject = props.getMultirowBaseObject();
        if (multirowBaseObject != null && !multirowBaseObject.isEmpty()) {
            rootBuilder.addArrayProperty(multirowBaseObject, itemBuilder, true);
        } else {
            itemBuilder.getProperties().keySet().forEach(key ->
                    rootBuilder.addProperty(key, itemBuilder.getProperties().getJSONObject(key), true)
            );
        }

        llm.injectStructuredOutput(config, "json_schema", rootBuilder.buildPropertySchema().toString());
    }

    private void handleJsonAutoMapMode(EnhancerProperties props, LLMConfig config, AgentLLM llm) {
        if (props.getFormDefId() == null || props.getFormDefId().isEmpty()) {
            return;
        }
        List<EnhancerProperties.FillFormField> fields = props.getFields();
        if (fields == null || fields.isEmpty()) {
            return;
        }

        // Loaded once per call and keyed by field id; a null map is tolerated and treats every
        // field as having no matching element.
        Map<String, JSONObject> elementsById = schemaEnricher.loadFormElementsById(props.getFormDefId());

        JsonSchemaBuilder rootBuilder = new JsonSchemaBuilder()
                .setName(props.getFormDefId())
                .setRootType("object")
                .setStrict(true)
                .setAdditionalProperties(false);

        for (EnhancerProperties.FillFormField ff : fields) {
            String fieldId = ff.getFieldId();
            String userDesc = ff.getDescription();

            JSONObject el = elementsById != null ? elementsById.get(fieldId) : null;

            // Excluded elements are dropped from the schema entirely. Fields with no matching
            // element are still kept as plain strings carrying only the user's description, if
            // there is one.
            if (el != null && schemaEnricher.isExcluded(el)) {
                continue;
            }

            JSONObject fieldSchema = JsonSchemaBuilder.stringProperty();

            if (el != null) {
                schemaEnricher.enrich(el, fieldSchema, userDesc);
            } else if (userDesc != null && !userDesc.isEmpty()) {
                fieldSchema.put("description", userDesc);
            }

            rootBuilder.addProperty(fieldId, fieldSchema, true);
        }

        llm.injectStructuredOutput(config, "json_schema", rootBuilder.buildPropertySchema().toString());
    }
}
