/*
 * Turns a designed agent structure into pretty-printed JSON for the agent builder. The constructor
 * loads the type-to-class mapping tables once. driver() passes the stored structure through
 * AgentCorrection and reads the corrected map's inputs, top-level prompts, tasks, name,
 * description and llm keys, handing each prompt, tool and enhancer list to the matching process
 * method. Each process method resolves a type through its mapping table and pairs the class name
 * with default properties from AgentPropertiesFactory, throwing on any class it does not handle.
 * The pieces are assembled into AgentBuilder objects and serialized with Jackson.
 */
package org.prinevik.ai.designer.service.AgentDesigner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.model.agent.AgentBuilder;
import org.prinevik.ai.designer.model.agent.AgentInput;
import org.prinevik.ai.designer.model.agent.AgentPropertyType;
import org.prinevik.ai.designer.model.agent.properties.AgentProperties;
import org.prinevik.ai.designer.model.agent.properties.AgentPropertiesFactory;
import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.AgentBuilderConstants;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * Builds the Prinevik agent definition as pretty-printed JSON. It first runs the incoming structure
 * through AgentCorrection, then maps each prompt, tool, enhancer and LLM type name to a class name
 * and a default property set.
 */
public class PrinevikAgentStructure extends WorkflowManagerAbstract {
    private static final String TAG = PrinevikAgentStructure.class.getName();
    /**
     * The outer keys read here are "prompts", "tools", "enhancers" and "llms"; each inner map
     * takes a type name from the structure to a fully qualified class name.
     */
    private Map<String, Map<String, String>> mappings;
    /**
     * Never null after construction: a null argument becomes an empty map, which driver() hands to
     * AgentCorrection as is.
     */
    private Map<String, Object> agentStructure;
    
    public PrinevikAgentStructure(Map<String, Object> agentStructure) throws Exception {
        super();
        this.mappings = AgentBuilderConstants.getTypeToNameToClassMapping();
        this.agentStructure = agentStructure != null ? agentStructure : new HashMap<>();
        LogUtil.info(TAG, "Initialized PrinevikAgentStructure");
    }
    
    /**
     * Maps each entry's "type" through the "prompts" table and picks default properties by the
     * resolved class name. The list must be non-null; an empty list gives an empty result, and
     * output order matches input order. A type absent from the table resolves to null and falls
     * into the final branch, so the exception message then ends in "null".
     */
    public List<AgentPropertyType> processPrompts(List<Map<String, Object>> agentPrompts) {
        List<AgentPropertyType> prompts = new ArrayList<>();
        for (Map<String, Object> prompt : agentPrompts) {
            String type = (String) prompt.get("type");
            String className = mappings.get("prompts").get(type);
            AgentProperties promptProperty = null;
            if ("org.prinevik.ai.agent.lib.FormDataSchemaAgentPrompt".equals(className)) {
                promptProperty = AgentPropertiesFactory.createFormDataSchemaProperties();
            } else if ("org.prinevik.ai.agent.lib.JsonApiAgentPrompt".equals(className)) {
                promptProperty = AgentPropertiesFactory.createJsonApiProperties();
            } else if ("org.prinevik.ai.agent.lib.TextPromptAgentPrompt".equals(className)) {
                // Only text and BeanShell prompts take content from the entry, its "prompt" value,
                // which is null if that key is missing.
                promptProperty = AgentPropertiesFactory.createTextPromptProperties(
                    (String) prompt.get("prompt"));
            } else if ("org.prinevik.ai.agent.lib.PersonaAgentPrompt".equals(className)) {
                // backstory wins over prompt: {backstory: "B", prompt: "P"} gives "B"; {prompt:
                // "P"} gives "P"; neither key gives an empty string. A backstory key mapped to
                // null still yields null, since containsKey is true.
                String backstory = prompt.containsKey("backstory") ? 
                    (String) prompt.get("backstory") : (String) prompt.getOrDefault("prompt", "");
                // A missing role falls back to "Intelligent Agent".
                String role = (String) prompt.getOrDefault("role", "Intelligent Agent");
                promptProperty = AgentPropertiesFactory.createPersonaProperties(backstory, role);
            } else if ("org.prinevik.ai.agent.lib.ListDataAgentPrompt".equals(className)) {
                promptProperty = AgentPropertiesFactory.createListDataProperties();
            } else if ("org.prinevik.ai.agent.lib.FormDataAgentPrompt".equals(className)) {
                promptProperty = AgentPropertiesFactory.createFormDataProperties();
            } else if ("org.prinevik.ai.agent.lib.FileAgentPrompt".equals(className)) {
                promptProperty = AgentPropertiesFactory.createFileProperties();
            } else if ("org.prinevik.ai.agent.lib.BeanShellAgentPrompt".equals(className)) {
                promptProperty = AgentPropertiesFactory.createBeanShellProperties(
                    (String) prompt.get("prompt"));
            } else {
                throw new RuntimeException("Prompt class name not recognized: " + className);
            }
            prompts.add(new AgentPropertyType(className, promptProperty));
        }
        return prompts;
    }
    
    /**
     * Same lookup-and-dispatch as processPrompts, against the "tools" table; every tool gets
     * factory defaults only, and nothing from the entry besides "type" is read.
     */
    public List<AgentPropertyType> processTools(List<Map<String, Object>> agentTools) {
        List<AgentPropertyType> tools = new ArrayList<>();
        for (Map<String, Object> tool : agentTools) {
            String type = (String) tool.get("type");
            String className = mappings.get("tools").get(type);
            AgentProperties toolProperty = null;
            if ("org.prinevik.ai.agent.lib.DatabaseQueryAgentTool".equals(className)) {
                toolProperty = AgentPropertiesFactory.createDatabaseQueryProperties();
            } else if ("org.prinevik.ai.agent.lib.JsonApiAgentTool".equals(className)) {
                toolProperty = AgentPropertiesFactory.createJsonApiToolProperties();
            } else if ("org.prinevik.ai.agent.lib.GoogleWebSearchAgentTool".equals(className)) {
                toolProperty = AgentPropertiesFactory.createGoogleWebSearchProperties();
            } else if ("org.prinevik.ai.agent.lib.EmailAgentTool".equals(className)) {
                toolProperty = AgentPropertiesFactory.createEmailProperties();
            } else if ("org.prinevik.ai.agent.lib.BeanShellAgentTool".equals(className)) {
                toolProperty = AgentPropertiesFactory.createBeanShellToolProperties();
            } else {
                throw new RuntimeException("Tool class name not recognized: " + className);
            }
            tools.add(new AgentPropertyType(className, toolProperty));
        }
        return tools;
    }
    
    /**
     * Same pattern against the "enhancers" table; as with tools, only "type" is read, and any
     * unhandled class, including null from an unknown type, throws.
     */
    public List<AgentPropertyType> processEnhancers(List<Map<String, Object>> agentEnhancers) {
        List<AgentPropertyType> enhancers = new ArrayList<>();
        for (Map<String, Object> enhancer : agentEnhancers) {
            String type = (String) enhancer.get("type");
            String className = mappings.get("enhancers").get(type);
            AgentProperties enhancerProperty = null;
            if ("org.prinevik.ai.agent.lib.BeanShellAgentEnhancer".equals(className)) {
                enhancerProperty = AgentPropertiesFactory.createBeanShellEnhancerProperties();
            } else if ("org.prinevik.ai.agent.lib.StoreToFormAgentEnhancer".equals(className)) {
                enhancerProperty = AgentPropertiesFactory.createStoreToFormProperties();
            } else if ("org.prinevik.ai.agent.lib.StoreToVariableAgentEnhancer".equals(className)) {
                enhancerProperty = AgentPropertiesFactory.createStoreToVariableProperties();
            } else if ("org.prinevik.ai.agent.lib.CodeExtractorAgentEnhancer".equals(className)) {
                enhancerProperty = AgentPropertiesFactory.createCodeExtractorProperties();
            } else {
                throw new RuntimeException("Enhancer class name not recognized: " + className);
            }
            enhancers.add(new AgentPropertyType(className, enhancerProperty));
        }
        return enhancers;
    }
    
    @Override
    public String driver() {
        // Any failure is logged and rethrown as a RuntimeException wrapping the cause. This covers
        // a ClassCastException from a key holding the wrong shape, a null "inputs", "prompt" or
        // "tasks" list, or an unrecognized class from a process method.
        try {
            LogUtil.info(TAG, "Processing agent structure");
            
            // Everything below reads the corrected map rather than this.agentStructure.
            AgentCorrection agentCorrection = new AgentCorrection(this.agentStructure);
            Map<String, Object> proposedWorkflowParsed = agentCorrection.driver();
            
            List<AgentInput> inputs = new ArrayList<>();
            // Each input contributes only name, label and description; any other keys are ignored.
            List<Map<String, Object>> agentInputs = (List<Map<String, Object>>) proposedWorkflowParsed.get("inputs");
            for (Map<String, Object> input : agentInputs) {
                inputs.add(new AgentInput(
                    (String) input.get("name"),
                    (String) input.get("label"),
                    (String) input.get("description")
                ));
            }
            
            List<Map<String, Object>> promptList = (List<Map<String, Object>>) proposedWorkflowParsed.get("prompt");
            List<AgentPropertyType> agentPrompts = processPrompts(promptList);
            
            List<AgentBuilder.AgentBuilderTask> tasks = new ArrayList<>();
            List<Map<String, Object>> agentTasks = (List<Map<String, Object>>) proposedWorkflowParsed.get("tasks");
            for (Map<String, Object> task : agentTasks) {
                AgentBuilder.AgentTaskProperty taskProperty = new AgentBuilder.AgentTaskProperty();
                taskProperty.setLabel((String) task.get("label"));
                
                // Unlike the top-level lists, a task missing any of these keys gets an empty list,
                // so the process methods return empty lists for it.
                List<Map<String, Object>> taskPrompts = (List<Map<String, Object>>) task.getOrDefault("prompt", new ArrayList<>());
                List<Map<String, Object>> taskTools = (List<Map<String, Object>>) task.getOrDefault("tool", new ArrayList<>());
                List<Map<String, Object>> taskEnhancers = (List<Map<String, Object>>) task.getOrDefault("enhancer", new ArrayList<>());
                
                AgentBuilder.AgentBuilderTask builderTask = new AgentBuilder.AgentBuilderTask();
                builderTask.setProperties(taskProperty);
                builderTask.setPrompt(processPrompts(taskPrompts));
                builderTask.setTool(processTools(taskTools));
                builderTask.setEnhancer(processEnhancers(taskEnhancers));
                
                tasks.add(builderTask);
            }
            
            AgentBuilder.AgentBuilderProperties properties = new AgentBuilder.AgentBuilderProperties();
            // Id and name both come from the "name" key, with the id being its slugified form.
            properties.setId(StringUtils.returnStringSlugify((String) proposedWorkflowParsed.get("name")));
            properties.setName((String) proposedWorkflowParsed.get("name"));
            properties.setDescription((String) proposedWorkflowParsed.get("description"));
            properties.setInputs(inputs);
            
            // The LLM always gets default factory properties; only its class name comes from the
            // "llm" type via the "llms" table, and exactly one LLM entry is produced.
            AgentProperties llmProperties = AgentPropertiesFactory.createAgentLLMProperties();
            String llmType = (String) proposedWorkflowParsed.get("llm");
            String llmClassName = mappings.get("llms").get(llmType);
            
            List<AgentPropertyType> llmList = new ArrayList<>();
            llmList.add(new AgentPropertyType(llmClassName, llmProperties));
            
            AgentBuilder.AgentBuilderAgentProperties agent = new AgentBuilder.AgentBuilderAgentProperties();
            agent.setLlm(llmList);
            agent.setPrompt(agentPrompts);
            
            AgentBuilder prinevikAgentStructure = new AgentBuilder();
            prinevikAgentStructure.setProperties(properties);
            prinevikAgentStructure.setAgent(agent);
            prinevikAgentStructure.setTasks(tasks);
            
            ObjectMapper objectMapper = new ObjectMapper();
            // Indented output makes the returned JSON pretty-printed; field names are whatever
            // Jackson derives from the AgentBuilder classes.
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
            String json = objectMapper.writeValueAsString(prinevikAgentStructure);
            
            LogUtil.info(TAG, "Successfully generated Prinevik agent structure");
            return json;
            
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Failed to generate Prinevik agent structure");
            throw new RuntimeException("Failed to generate Prinevik agent structure", e);
        }
    }
    
    /**
     * Returns the stored map itself, so changes made by the caller are seen by later driver()
     * runs.
     */
    public Map<String, Object> getAgentStructure() {
        return agentStructure;
    }
    
    public Map<String, Map<String, String>> getMappings() {
        return mappings;
    }
}
