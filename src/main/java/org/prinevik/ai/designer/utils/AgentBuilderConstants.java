package org.prinevik.ai.designer.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Centralized constants for agent builder component class names and their mappings.
 * Resolves friendly component names to fully qualified class names.
 */
public class AgentBuilderConstants {

    // LLM Model class names
    public static final String OPENAI_LLM = "org.prinevik.ai.agent.lib.OpenAIAgentLLM";

    // Prompt class names
    public static final String FORM_DATA_SCHEMA_PROMPT = "org.prinevik.ai.agent.lib.FormDataSchemaAgentPrompt";
    /**
     * These constants and the option values in the static block are separate string literals. A
     * class rename must be made in both places, or the two resolve to different classes.
     */
    public static final String JSON_API_PROMPT = "org.prinevik.ai.agent.lib.JsonApiAgentPrompt";
    public static final String TEXT_PROMPT = "org.prinevik.ai.agent.lib.TextPromptAgentPrompt";
    public static final String PERSONA_PROMPT = "org.prinevik.ai.agent.lib.PersonaAgentPrompt";
    public static final String LIST_DATA_PROMPT = "org.prinevik.ai.agent.lib.ListDataAgentPrompt";
    public static final String FORM_DATA_PROMPT = "org.prinevik.ai.agent.lib.FormDataAgentPrompt";
    public static final String FILE_PROMPT = "org.prinevik.ai.agent.lib.FileAgentPrompt";
    public static final String BEANSHELL_PROMPT = "org.prinevik.ai.agent.lib.BeanShellAgentPrompt";

    // Tool class names
    public static final String DB_QUERY_TOOL = "org.prinevik.ai.agent.lib.DatabaseQueryAgentTool";
    public static final String JSON_API_TOOL = "org.prinevik.ai.agent.lib.JsonApiAgentTool";
    public static final String GOOGLE_SEARCH_TOOL = "org.prinevik.ai.agent.lib.GoogleWebSearchAgentTool";
    public static final String EMAIL_TOOL = "org.prinevik.ai.agent.lib.EmailAgentTool";
    public static final String BEANSHELL_TOOL = "org.prinevik.ai.agent.lib.BeanShellAgentTool";

    // Enhancer class names
    public static final String BEANSHELL_ENHANCER = "org.prinevik.ai.agent.lib.BeanShellAgentEnhancer";
    public static final String STORE_TO_FORM_ENHANCER = "org.prinevik.ai.agent.lib.StoreToFormAgentEnhancer";
    public static final String STORE_TO_VARIABLE_ENHANCER = "org.prinevik.ai.agent.lib.StoreToVariableAgentEnhancer";
    public static final String CODE_EXTRACTOR_ENHANCER = "org.prinevik.ai.agent.lib.CodeExtractorAgentEnhancer";

    /**
     * Static mapping structure containing all agent component information,
     * organized by type with a description and a list of options.
     */
    private static final Map<String, Object> mapping = new HashMap<>();

    /**
     * Reverse lookup map: type -> component name -> class value.
     * Built once during static initialization.
     */
    private static final Map<String, Map<String, String>> typeToNameToClassMapping;

    static {
        // LLMs
        Map<String, Object> llms = new HashMap<>();
        // Order matters here. The mapping field initializer runs first because it is declared
        // above this block. The reverse lookup is built at the end of the block, so an option
        // added after that call would never be found by getClassByTypeName. The type keys are
        // exactly "llms", "prompts", "tools" and "enhancers".
        llms.put("description", "LLMs are the brain of the entire Agent. They are responsible for understanding prompts, reasoning, and generating responses.");
        List<Map<String, Object>> llmOptions = new ArrayList<>();
        // Option names must be unique within a type. The reverse lookup keys on name, so a
        // duplicate would silently replace the earlier class. The same name may appear under
        // different types.
        llmOptions.add(createOption("OpenAI", "Powerful general-purpose language model from OpenAI.", 
                               "org.prinevik.ai.agent.lib.OpenAIAgentLLM", 
                               Arrays.asList("language", "reasoning", "generation")));
        llms.put("options", llmOptions);
        mapping.put("llms", llms);

        // Prompts
        Map<String, Object> prompts = new HashMap<>();
        prompts.put("description", "Prompts define how tasks or data are framed and sent to the LLM for processing.");
        List<Map<String, Object>> promptOptions = new ArrayList<>();
        promptOptions.add(createOption("Form Data Schema Prompt", "Prompt designed to generate schemas from structured form input.", 
                               "org.prinevik.ai.agent.lib.FormDataSchemaAgentPrompt", 
                               Arrays.asList("form", "schema", "structure")));
        promptOptions.add(createOption("JSON API Prompt", "Prompt template for interacting with JSON-based APIs.", 
                               "org.prinevik.ai.agent.lib.JsonApiAgentPrompt", 
                               Arrays.asList("api", "json", "integration")));
        promptOptions.add(createOption("Text Prompt", "Simple freeform natural language prompt.", 
                               "org.prinevik.ai.agent.lib.TextPromptAgentPrompt", 
                               Arrays.asList("text", "general")));
        promptOptions.add(createOption("Persona Prompt", "Prompt that includes persona or role-playing context.", 
                               "org.prinevik.ai.agent.lib.PersonaAgentPrompt", 
                               Arrays.asList("persona", "context", "roleplay")));
        promptOptions.add(createOption("List Data Prompt", "Prompt for structured list-based data.", 
                               "org.prinevik.ai.agent.lib.ListDataAgentPrompt", 
                               Arrays.asList("list", "data", "structure")));
        promptOptions.add(createOption("Form Data Prompt", "Prompt for submitting or interpreting structured form values.", 
                               "org.prinevik.ai.agent.lib.FormDataAgentPrompt", 
                               Arrays.asList("form", "data", "input")));
        promptOptions.add(createOption("File Prompt", "Prompt generated from file contents.", 
                               "org.prinevik.ai.agent.lib.FileAgentPrompt", 
                               Arrays.asList("file", "input", "document")));
        // BeanShell appears under prompts, tools and enhancers with distinct names and classes.
        // The type argument of a lookup decides which map is searched.
        promptOptions.add(createOption("BeanShell Prompt", "Prompt constructed using a BeanShell script.", 
                               "org.prinevik.ai.agent.lib.BeanShellAgentPrompt", 
                               Arrays.asList("dynamic", "script", "beanshell")));
        prompts.put("options", promptOptions);
        mapping.put("prompts", prompts);

        // Tools
        Map<String, Object> tools = new HashMap<>();
        tools.put("description", "Tools are external/internal utilities that the agent can invoke to perform specific actions or access data.");
        List<Map<String, Object>> toolOptions = new ArrayList<>();
        toolOptions.add(createOption("Database Query Tool", "Tool for executing SQL or NoSQL queries.", 
                               "org.prinevik.ai.agent.lib.DatabaseQueryAgentTool", 
                               Arrays.asList("data", "database", "query")));
        toolOptions.add(createOption("JSON API Tool", "Call RESTful APIs using JSON input/output.", 
                               "org.prinevik.ai.agent.lib.JsonApiAgentTool", 
                               Arrays.asList("api", "json", "integration")));
        toolOptions.add(createOption("Google Search Tool", "Use Google Search to gather external knowledge.", 
                               "org.prinevik.ai.agent.lib.GoogleWebSearchAgentTool", 
                               Arrays.asList("search", "web", "knowledge")));
        toolOptions.add(createOption("Email Tool", "Send emails as part of agent workflows.", 
                               "org.prinevik.ai.agent.lib.EmailAgentTool", 
                               Arrays.asList("communication", "email", "notification")));
        toolOptions.add(createOption("BeanShell Tool", "Execute BeanShell scripts to perform advanced logic.", 
                               "org.prinevik.ai.agent.lib.BeanShellAgentTool", 
                               Arrays.asList("scripting", "custom", "logic")));
        tools.put("options", toolOptions);
        mapping.put("tools", tools);

        // Enhancers
        Map<String, Object> enhancers = new HashMap<>();
        enhancers.put("description", "Enhancers transform or enrich data before or after processing by the LLM.");
        List<Map<String, Object>> enhancerOptions = new ArrayList<>();
        enhancerOptions.add(createOption("BeanShell Enhancer", "Use BeanShell to dynamically transform or enrich inputs.", 
                               "org.prinevik.ai.agent.lib.BeanShellAgentEnhancer", 
                               Arrays.asList("scripting", "transformation", "dynamic")));
        enhancerOptions.add(createOption("Store to Form Enhancer", "Map LLM output to a structured form for UI presentation or reuse.", 
                               "org.prinevik.ai.agent.lib.StoreToFormAgentEnhancer", 
                               Arrays.asList("form", "output", "structure")));
        enhancerOptions.add(createOption("Store to Variable Enhancer", "Extract and store values from responses into named variables.", 
                               "org.prinevik.ai.agent.lib.StoreToVariableAgentEnhancer", 
                               Arrays.asList("variable", "memory", "storage")));
        enhancerOptions.add(createOption("Code Extractor Enhancer", "Extract code blocks (e.g., Python, SQL) from LLM responses.", 
                               "org.prinevik.ai.agent.lib.CodeExtractorAgentEnhancer", 
                               Arrays.asList("code", "parsing", "extraction")));
        enhancers.put("options", enhancerOptions);
        mapping.put("enhancers", enhancers);
        // Build the reverse lookup map
        typeToNameToClassMapping = buildTypeToNameToClassMapping();
    }

    /**
     * Every option carries exactly these four keys, and the reverse lookup reads only name and
     * value. Arrays.asList gives fixed-size tag lists, so adding or removing tags later throws
     * UnsupportedOperationException.
     */
    private static Map<String, Object> createOption(String name, String description, String value, List<String> tags) {
        Map<String, Object> option = new HashMap<>();
        option.put("name", name);
        option.put("description", description);
        option.put("value", value);
        option.put("tags", tags);
        return option;
    }

    /**
     * Builds a reverse lookup map from type -> component name -> class value.
     * This allows for immediate resolution of friendly names to fully qualified class names.
     * Called once during static initialization.
     *
     * @return Map structured as type -> (component name -> class value)
     */
    private static Map<String, Map<String, String>> buildTypeToNameToClassMapping() {
        // The unchecked casts assume each type entry is a Map holding an "options" list of maps
        // with String name and value. Any other shape throws during class initialization, which
        // leaves the whole class unusable.
        Map<String, Map<String, String>> result = new HashMap<>();

        for (Map.Entry<String, Object> entry : mapping.entrySet()) {
            String type = entry.getKey();
            Map<String, Object> typeData = (Map<String, Object>) entry.getValue();
            List<Map<String, Object>> options = (List<Map<String, Object>>) typeData.get("options");

            Map<String, String> nameToClass = new HashMap<>();
            for (Map<String, Object> option : options) {
                String name = (String) option.get("name");
                String value = (String) option.get("value");
                nameToClass.put(name, value);
            }

            result.put(type, nameToClass);
        }

        return result;
    }

    /**
     * Get the complete mapping structure.
     *
     * @return Unmodifiable map containing all components organized by type
     */
    public static Map<String, Object> getMapping() {
        // Only the top level is read-only. The per-type maps and option lists inside come back
        // live and can still be changed through it.
        return Collections.unmodifiableMap(mapping);
    }

    /**
     * Get mapping for a specific type (llms, prompts, tools, enhancers).
     *
     * @param type The component type
     * @return Map containing description and options for that type, or null if not found
     */
    public static Map<String, Object> getMappingForType(String type) {
        // Returns the live inner map, or null for an unknown or null type. Changes made through it
        // never reach the reverse lookup, which is built only once.
        return (Map<String, Object>) mapping.get(type);
    }

    /**
     * Get the lookup map for access to class values by type and component name.
     * The returned map is structured as: type -> (component name -> class value)
     *
     * @return Unmodifiable map for reverse lookups
     */
    public static Map<String, Map<String, String>> getTypeToNameToClassMapping() {
        // Only the outer level is read-only. The per-type maps inside are the same ones
        // getClassByTypeName reads.
        return Collections.unmodifiableMap(typeToNameToClassMapping);
    }

    /**
     * Get class value by type and component name.
     *
     * @param type The component type (llms, prompts, tools, enhancers)
     * @param name The friendly name (e.g., "OpenAI", "BeanShell Tool")
     * @return The fully qualified class name, or null if not found
     */
    public static String getClassByTypeName(String type, String name) {
        // Both arguments must match exactly and are case-sensitive. HashMap accepts null keys, so
        // a null or unknown type or name returns null rather than throwing.
        Map<String, String> nameToClass = typeToNameToClassMapping.get(type);
        return nameToClass != null ? nameToClass.get(name) : null;
    }

    /**
     * Get all available types.
     *
     * @return Set of type keys
     */
    public static Set<String> getAvailableTypes() {
        // A read-only view backed by a HashMap, so iteration order is unspecified.
        return Collections.unmodifiableSet(mapping.keySet());
    }

    /**
     * Get all options for a specific type.
     *
     * @param type The component type
     * @return List of option maps, each containing name, description, value, and tags
     */
    public static List<Map<String, Object>> getOptionsForType(String type) {
        // Never returns null: an unknown type gives an empty immutable list. The list is
        // read-only, but the option maps inside it are still mutable.
        Map<String, Object> typeData = getMappingForType(type);
        if (typeData != null) {
            Object options = typeData.get("options");
            if (options instanceof List) {
                return Collections.unmodifiableList((List<Map<String, Object>>) options);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Get description for a specific type.
     *
     * @param type The component type
     * @return Description string, or null if not found
     */
    public static String getDescriptionForType(String type) {
        Map<String, Object> typeData = getMappingForType(type);
        if (typeData != null) {
            return (String) typeData.get("description");
        }
        return null;
    }
}
