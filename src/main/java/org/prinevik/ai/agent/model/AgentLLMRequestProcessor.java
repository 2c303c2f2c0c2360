/*
 * Prepares an LLMConfig for one LLM turn from a task JSON object, changing the config in place.
 * process first removes three structured-output keys, then applies the task's
 * properties.structuredOutput block if it asks for native mode, setting flags and calling the
 * LLM's injectStructuredOutput. It then parses the task's enhancer array into Enhancer objects and
 * passes each one to the first registered handler whose supports accepts its class name. Because
 * the keys are removed first, settings from an earlier turn are not carried over when a later call
 * finds no structured output.
 */
package org.prinevik.ai.agent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Processor for handling LLM request enhancements.
 * 
 * This class orchestrates the request enhancement flow by:
 * 1. Parsing enhancer configurations from task metadata
 * 2. Routing to appropriate RequestHandler for each enhancement
 * 3. Applying modifications to the LLM configuration
 */
public class AgentLLMRequestProcessor {
    /**
     * Fixed at construction; llmConfig is the caller's object and is changed directly by process
     * and by the handlers.
     */
    private final AgentLLM agentLLM;
    private final LLMConfig llmConfig;
    private final JSONObject task;
    
    /** Registry of available request handlers */
    private final List<IRequestHandler> requestHandlers = List.of(
        new StoreToFormRequestHandler()
    );
    
    public AgentLLMRequestProcessor(AgentLLM agentLLM, LLMConfig llmConfig, JSONObject task) {
        this.agentLLM = agentLLM;
        this.llmConfig = llmConfig;
        this.task = task;
    }
    
    /**
     * Process all enhancements defined in the task metadata.
     * Modifies llmConfig with enhancement-specific settings.
     */
    public void process() {
        // Clear structured output settings before each turn
        llmConfig.remove("response_format");
        // The underscore keys are the flags set in processTaskStructuredOutput; removing them here
        // means a task without native mode does not inherit them from a previous call.
        llmConfig.remove("_enforceStrictSchema");
        llmConfig.remove("_nativeStructuredOutput");

        // This runs before the enhancer check, so structured output is applied even when the task
        // has no enhancer key.
        processTaskStructuredOutput();

        if (!task.has("enhancer")) {
            return;
        }

        // getJSONArray throws a JSONException if enhancer is present but is not an array, for
        // example a JSON null.
        List<Enhancer> enhancers = parseEnhancers(task.getJSONArray("enhancer"));
        
        for (Enhancer enhancer : enhancers) {
            // Only the first supporting handler runs for each enhancer; an enhancer that no
            // handler supports is skipped without error.
            requestHandlers.stream()
                .filter(handler -> handler.supports(enhancer.getClassName()))
                .findFirst()
                .ifPresent(handler -> handler.handle(enhancer, llmConfig, agentLLM));
        }
    }
    
    private void processTaskStructuredOutput() {
        JSONObject taskProps = task.optJSONObject("properties");
        if (taskProps == null) return;

        JSONObject soConfig = taskProps.optJSONObject("structuredOutput");
        if (soConfig == null) return;

        // Only the exact string Yes enables native mode, so values such as yes or true leave the
        // config untouched; a missing key reads as empty.
        boolean useNative = "Yes".equals(soConfig.optString("nativeMode"));
        if (!useNative) return;

        String jsonSchema = soConfig.optString("jsonSchema", "").trim();
        // A blank schema after trimming selects json_object and passes a null schema; any text
        // selects json_schema. For example, "  " becomes "" and gives json_object with null.
        String mode = jsonSchema.isEmpty() ? AgentLLM.MODE_JSON_OBJECT : AgentLLM.MODE_JSON_SCHEMA;

        // Pass enforceStrictSchema to LLMs for json schema
        if ("Yes".equals(soConfig.optString("enforceStrictSchema"))) {
            // This flag is only ever set to true here; its absence stands for false, because
            // process removes it at the start of each call.
            llmConfig.put("_enforceStrictSchema", true);
        }

        // The marker is put before injectStructuredOutput is called, so it is already present in
        // the config the LLM receives.
        llmConfig.put("_nativeStructuredOutput", "Yes");
        agentLLM.injectStructuredOutput(llmConfig, mode, jsonSchema.isEmpty() ? null : jsonSchema);
    }

    /**
     * Parse the JSON enhancer array into Enhancer objects.
     */
    private static List<Enhancer> parseEnhancers(JSONArray arr) {
        List<Enhancer> enhancers = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // getJSONObject throws if any element of the array is not an object, which stops the
            // whole parse.
            enhancers.add(parseEnhancer(arr.getJSONObject(i)));
        }
        return enhancers;
    }
    
    private static Enhancer parseEnhancer(JSONObject obj) {
        Enhancer enhancer = new Enhancer();
        // A missing className becomes null rather than an empty string.
        enhancer.setClassName(obj.optString("className", null));

        // The isNull check means "properties": null leaves the properties unset instead of making
        // getJSONObject throw.
        if (obj.has("properties") && !obj.isNull("properties")) {
            enhancer.setProperties(parseEnhancerProperties(obj.getJSONObject("properties")));
        }

        return enhancer;
    }

    /**
     * Missing scalar keys become null, and the fieldMapping and fields lists are only set when
     * their keys hold non-null arrays.
     */
    private static EnhancerProperties parseEnhancerProperties(JSONObject obj) {
        EnhancerProperties props = new EnhancerProperties();
        props.setFormDefId(obj.optString("formDefId", null));
        props.setMultirowBaseObject(obj.optString("multirowBaseObject", null));
        props.setType(obj.optString("type", null));

        if (obj.has("fieldMapping") && !obj.isNull("fieldMapping")) {
            List<EnhancerProperties.FieldMapping> mappings = new ArrayList<>();
            JSONArray arr = obj.getJSONArray("fieldMapping");
            for (int i = 0; i < arr.length(); i++) {
                // Each mapping element must be a JSON object, otherwise getJSONObject throws.
                JSONObject m = arr.getJSONObject(i);
                EnhancerProperties.FieldMapping fm = new EnhancerProperties.FieldMapping();
                fm.setJsonObjectName(m.optString("jsonObjectName", null));
                fm.setField(m.optString("field", null));
                mappings.add(fm);
            }
            props.setFieldMapping(mappings);
        }

        if (obj.has("fields") && !obj.isNull("fields")) {
            List<EnhancerProperties.FillFormField> fields = new ArrayList<>();
            JSONArray arr = obj.getJSONArray("fields");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject f = arr.getJSONObject(i);
                EnhancerProperties.FillFormField field = new EnhancerProperties.FillFormField();
                field.setFieldId(f.optString("fieldId", null));
                field.setDescription(f.optString("description", null));
                fields.add(field);
            }
            props.setFields(fields);
        }

        return props;
    }
}
