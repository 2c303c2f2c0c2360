/*
 * Checks a parsed agent map against a fixed schema and collects every problem as a readable
 * message. driver runs the top-level, inputs, llm, system-prompt and tasks checks in that order,
 * and each check appends to one shared requestedChanges set instead of stopping at the first
 * error. Allowed llm, prompt, tool and enhancer names are the keys of the maps returned by
 * AgentBuilderConstants.getTypeToNameToClassMapping(). Checks that meet a value of the wrong type
 * skip deeper inspection, because validateTopLevel has already reported it. An empty result means
 * no issues were found.
 */
package org.prinevik.ai.designer.service.AgentDesigner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.prinevik.ai.designer.utils.AgentBuilderConstants;
import org.prinevik.commons.util.LogUtil;

/**
 * Agent schema validation class for validating agent workflow structures.
 * Validates agent configurations against the expected schema.
 */
public class AgentValidator {
    private static final String TAG = AgentValidator.class.getName();
    
    /**
     * All six keys must be present; extra keys are not reported.
     */
    private static final Set<String> REQUIRED_TOP_LEVEL = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("name", "description", "inputs", "llm", "prompt", "tasks"))
    );
    
    private Map<String, Object> agent;
    /**
     * Accumulates across calls: running driver twice re-adds the same messages, which the set
     * collapses, and nothing in this class removes entries.
     */
    private Set<String> requestedChanges;
    
    /**
     * Initializes AgentValidator with the given agent structure.
     * @param agentStructure The agent structure to validate
     */
    public AgentValidator(Map<String, Object> agentStructure) {
        // A null structure is treated as empty, so every required key is reported missing and the
        // system prompt is reported absent.
        this.agent = agentStructure != null ? agentStructure : new HashMap<>();
        this.requestedChanges = new HashSet<>();
        LogUtil.info(TAG, "Initialized AgentValidator");
    }
    
    /**
     * Runs all validations on the agent structure.
     * @return Set of validation issues (empty if valid)
     */
    @SuppressWarnings("unchecked")
    public Set<String> driver() {
        // Every check runs even when an earlier check has already found problems.
        validateTopLevel();
        validateInputs();
        validateLlm();
        Object promptObj = agent.get("prompt");
        List<Map<String, Object>> promptList = new ArrayList<>();
        // A non-list prompt is validated as an empty list, so it yields 'System prompt is missing'
        // in addition to the type error from validateTopLevel.
        if (promptObj instanceof List) {
            promptList = (List<Map<String, Object>>) promptObj;
        }
        validateSystemPrompt(promptList, "prompt");
        validateTasks();
        
        LogUtil.info(TAG, "Validation complete. Found " + requestedChanges.size() + " issues");
        // Returns the live internal set, unlike getRequestedChanges, which wraps it read-only.
        return requestedChanges;
    }
    
    /**
     * Validates top-level required keys and their types.
     */
    private void validateTopLevel() {
        // Check missing keys
        Set<String> actualKeys = agent.keySet();
        // Computes required keys minus present keys. E.g. a map holding only name and description
        // yields one message listing inputs, llm, prompt and tasks, in HashSet order.
        Set<String> missing = new HashSet<>(REQUIRED_TOP_LEVEL);
        missing.removeAll(actualKeys);
        
        if (!missing.isEmpty()) {
            requestedChanges.add("Missing top-level keys: " + missing);
        }
        
        // Check types
        if (agent.containsKey("name") && !(agent.get("name") instanceof String)) {
            requestedChanges.add("`name` must be a single string");
        }
        if (agent.containsKey("description") && !(agent.get("description") instanceof String)) {
            requestedChanges.add("`description` must be a single string");
        }
        // A key that is present but holds null fails these instanceof checks. llm gets no type
        // check here, only validateLlm's membership test.
        if (agent.containsKey("inputs") && !(agent.get("inputs") instanceof List)) {
            requestedChanges.add("`inputs` must be a list");
        }
        if (agent.containsKey("prompt") && !(agent.get("prompt") instanceof List)) {
            requestedChanges.add("`prompt` must be a list");
        }
        if (agent.containsKey("tasks") && !(agent.get("tasks") instanceof List)) {
            requestedChanges.add("`tasks` must be a list");
        }
    }
    
    /**
     * Validates the 'inputs' key for types, uniqueness, and required sub-keys.
     */
    @SuppressWarnings("unchecked")
    private void validateInputs() {
        Object inputsObj = agent.get("inputs");
        if (!(inputsObj instanceof List)) {
            return; // Already caught in validateTopLevel
        }
        
        List<Object> inputs = (List<Object>) inputsObj;
        Set<String> seenNames = new HashSet<>();
        // Each input must have exactly these three keys; one extra or one missing key fails the
        // equality test.
        Set<String> expected = new HashSet<>(Arrays.asList("name", "label", "description"));
        
        for (int idx = 0; idx < inputs.size(); idx++) {
            String path = "inputs[" + idx + "]";
            Object inp = inputs.get(idx);
            
            if (!(inp instanceof Map)) {
                requestedChanges.add(path + " must be a dict and contain " + expected + " keys.");
                continue;
            }
            
            Map<String, Object> inputMap = (Map<String, Object>) inp;
            Set<String> keys = inputMap.keySet();
            
            if (!keys.equals(expected)) {
                requestedChanges.add(path + " keys should be " + expected + ", got " + keys);
            }
            
            // Check uniqueness
            String name = inputMap.get("name") instanceof String ? (String) inputMap.get("name") : null;
            // Only string names take part in the duplicate check. E.g. two inputs both named
            // 'topic' give one 'Duplicate input name' message, and a third 'topic' adds nothing
            // new because the set already holds that message.
            if (name != null) {
                if (seenNames.contains(name)) {
                    requestedChanges.add("Duplicate input name: `" + name + "`");
                }
                seenNames.add(name);
            }
            
            // Check types
            for (String field : expected) {
                // Runs even when the key set was wrong, so a missing 'label' produces both the
                // key-set message and a 'must be a single string' message.
                Object value = inputMap.get(field);
                if (!(value instanceof String)) {
                    requestedChanges.add(path + "." + field + " must be a single string");
                }
            }
        }
    }
    
    /**
     * Validates the 'llm' key against allowed values.
     */
    @SuppressWarnings("unchecked")
    private void validateLlm() {
        Object llm = agent.get("llm");
        // A missing llm key is looked up as null; the check is skipped entirely when the mapping
        // has no 'llms' entry.
        Map<String, String> validLlms = AgentBuilderConstants.getTypeToNameToClassMapping().get("llms");
        if (validLlms != null && !validLlms.containsKey(llm)) {
            requestedChanges.add("Invalid llm `" + llm + "`; must be one of " + validLlms.keySet());
        }
    }
    
    /**
     * Validates the system prompt and other prompts.
     */
    @SuppressWarnings("unchecked")
    private void validateSystemPrompt(List<Map<String, Object>> prompts, String path) {
        if (prompts == null || prompts.isEmpty()) {
            requestedChanges.add("System prompt is missing");
            return;
        }
        
        // Only index 0 must carry type, backstory and role. Extra keys are allowed, and its type
        // is not checked against the allowed prompt names.
        Object firstPrompt = ((List<?>) prompts).get(0);
        Set<String> requiredKeys = new HashSet<>(Arrays.asList("type", "backstory", "role"));
        if (!(firstPrompt instanceof Map) || !((Map<?, ?>) firstPrompt).keySet().containsAll(requiredKeys)) {
            requestedChanges.add("The first prompt should contain all three keys which are: 'type', 'backstory' and 'role'");
        }
        Map<String, String> validPrompts = AgentBuilderConstants.getTypeToNameToClassMapping().get("prompts");
        if (validPrompts == null) {
            return;
        }
        // Later entries start at index 1 and only need a 'type' that is a key of the allowed
        // prompts map; their messages use paths such as 'prompt[2].type'.
        for (int idx = 1; idx < prompts.size(); idx++) {
            String ppath = path + "[" + idx + "]";
            Object prm = prompts.get(idx);
            
            if (!(prm instanceof Map)) {
                requestedChanges.add(ppath + " must be a dict.");
                continue;
            }
            
            Map<String, Object> prmMap = (Map<String, Object>) prm;
            Object ptype = prmMap.get("type");
            if (!validPrompts.containsKey(ptype)) {
                requestedChanges.add(ppath + ".type `" + ptype + "` invalid; must be one of " + validPrompts.keySet());
            }
        }
    }

    /**
     * Validates the 'prompt' list, its structure, and keys for PersonaAgentPrompt.
     */
    @SuppressWarnings("unchecked")
    private void validatePrompts(List<Map<String, Object>> prompts, String path) {
        // Used for task prompts, where an absent or non-list prompt arrives as an empty list and
        // produces no message, unlike the top-level system prompt.
        if (prompts == null) {
            return;
        }
        
        Map<String, String> validPrompts = AgentBuilderConstants.getTypeToNameToClassMapping().get("prompts");
        if (validPrompts == null) {
            return;
        }
        
        // Unlike validateSystemPrompt, checking starts at index 0, and no entry is treated as a
        // system prompt.
        for (int idx = 0; idx < prompts.size(); idx++) {
            String ppath = path + "[" + idx + "]";
            Object prm = prompts.get(idx);
            
            if (!(prm instanceof Map)) {
                requestedChanges.add(ppath + " must be a dict.");
                continue;
            }
            
            Map<String, Object> prmMap = (Map<String, Object>) prm;
            Object ptype = prmMap.get("type");
            
            if (!validPrompts.containsKey(ptype)) {
                requestedChanges.add(ppath + ".type `" + ptype + "` invalid; must be one of " + validPrompts.keySet());
            }
            
            // Check PersonaAgentPrompt required fields
            if ("org.prinevik.ai.agent.lib.PersonaAgentPrompt".equals(ptype)) {
                // Only PersonaAgentPrompt entries require backstory and role. The message names
                // the missing key but not the task path.
                Set<String> requiredKeys = new HashSet<>(Arrays.asList("backstory", "role"));
                for (String requiredKey : requiredKeys) {
                    if (!prmMap.containsKey(requiredKey)) {
                        requestedChanges.add("org.prinevik.ai.agent.lib.PersonaAgentPrompt in prompts should have the required information " + requiredKey);
                    }
                }
            }
        }
    }
    
    /**
     * Validates the 'tasks' list, its structure, and the contents of each task.
     */
    @SuppressWarnings("unchecked")
    private void validateTasks() {
        Object tasksObj = agent.get("tasks");
        if (!(tasksObj instanceof List)) {
            // This is already caught in validateTopLevel, so we can safely return
            return;
        }
        
        List<Object> tasks = (List<Object>) tasksObj;
        // Labels are compared across all tasks of this agent. A non-string label is reported but
        // is not added to the seen set.
        Set<String> seenLabels = new HashSet<>();
        
        for (int idx = 0; idx < tasks.size(); idx++) {
            String tpath = "tasks[" + idx + "]";
            Object task = tasks.get(idx);
            
            if (!(task instanceof Map)) {
                requestedChanges.add(tpath + " must be a dict containing the keys: 'label', 'prompt', 'tool' and 'enhancer'");
                continue;
            }
            
            Map<String, Object> taskMap = (Map<String, Object>) task;
            // Check label uniqueness
            Object label = taskMap.get("label");
            if (!(label instanceof String)) {
                requestedChanges.add(tpath + ".label must be a string");
            } else {
                String labelStr = (String) label;
                if (seenLabels.contains(labelStr)) {
                    requestedChanges.add("Duplicate task label: `" + labelStr + "`");
                }
                seenLabels.add(labelStr);
            }
            
            // Validate task prompt
            Object promptObj = taskMap.get("prompt");
            List<Map<String, Object>> promptList = new ArrayList<>();
            if (promptObj instanceof List) {
                promptList = (List<Map<String, Object>>) promptObj;
            }
            validatePrompts(promptList, tpath + ".prompt");
            
            // Validate tools
            Object toolObj = taskMap.get("tool");
            // A missing or non-list tool or enhancer entry is validated as an empty list, so a
            // task without them raises no message.
            List<Map<String, Object>> toolList = new ArrayList<>();
            if (toolObj instanceof List) {
                toolList = (List<Map<String, Object>>) toolObj;
            }
            // The allowed-name map is looked up again for each task; a null map makes
            // validateListOfNames skip the check.
            validateListOfNames(toolList, 
                AgentBuilderConstants.getTypeToNameToClassMapping().get("tools"), 
                tpath + ".tool");
                
            // Validate enhancers
            Object enhancerObj = taskMap.get("enhancer");
            List<Map<String, Object>> enhancerList = new ArrayList<>();
            if (enhancerObj instanceof List) {
                enhancerList = (List<Map<String, Object>>) enhancerObj;
            }
            validateListOfNames(enhancerList,
                AgentBuilderConstants.getTypeToNameToClassMapping().get("enhancers"),
                tpath + ".enhancer");
        }
    }
    
    /**
     * Helper method to validate a list of tools or enhancers against a valid mapping.
     */
    private void validateListOfNames(List<Map<String, Object>> items, Map<String, String> validMap, String path) {
        if (items == null) {
            return;
        }
        if (validMap == null) {
            return;
        }
        
        for (Object item : (List<?>) items) {
            // A non-map item contributes a null type to the membership check.
            Object type = item instanceof Map ? ((Map<?, ?>) item).get("type") : null;
            // Each bad item adds its own message, but identical messages collapse in the set.
            if (!validMap.containsKey(type)) {
                requestedChanges.add(path + " contains invalid name `" + type + "`; must be one of " + validMap.keySet());
            }
        }
    }
    
    /** Returns the validated agent structure. */
    public Map<String, Object> getAgent() {
        return agent;
    }
    
    /** Returns the set of requested changes/issues. */
    public Set<String> getRequestedChanges() {
        // A read-only view of the live set, so the results of later driver runs show through it.
        return Collections.unmodifiableSet(requestedChanges);
    }
    
    /** Checks if the agent structure is valid */
    public boolean isValid() {
        // Returns true before driver has run, because the set starts empty.
        return requestedChanges.isEmpty();
    }
}
