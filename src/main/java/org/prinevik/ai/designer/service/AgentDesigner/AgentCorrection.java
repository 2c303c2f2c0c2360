/*
 * Repairs a parsed agent structure by alternating validation and LLM correction.
 * retryProcessCorrection gets issues from a fresh AgentValidator, stores them in requestedChanges
 * and calls correctProcesses, which puts the structure and the issues into the correction prompt
 * and replaces the structure with the parsed reply. The result is validated again, and leftover
 * issues start another attempt, up to the configured maximum; attempts that throw wait 1s, 2s, 3s
 * and so on before the next one. driver runs this loop and returns the final structure, wrapping
 * any failure in a RuntimeException.
 */
package org.prinevik.ai.designer.service.AgentDesigner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.MalformedAgentStructureException;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * Agent structure correction class for error recovery.
 * Validates the agent structure and asks the LLM to correct the reported issues.
 */
public class AgentCorrection extends WorkflowManagerAbstract {
    private static final String TAG = AgentCorrection.class.getName();
    
    private Map<String, Object> agentStructureParsed;
    /**
     * Must be set before correctProcesses runs. It starts empty, so calling correctProcesses right
     * after construction makes no LLM call.
     */
    private Set<String> requestedChanges;
    
    /**
     * Initializes AgentCorrection with the given agent structure.
     * @param agentStructure The agent structure with issues to correct
     */
    public AgentCorrection(Map<String, Object> agentStructure) throws Exception {
        super();
        // A null structure becomes an empty map, which fails validation on every required
        // top-level key.
        this.agentStructureParsed = agentStructure != null ? agentStructure : new HashMap<>();
        this.requestedChanges = new HashSet<>();
        LogUtil.info(TAG, "Initialized AgentCorrection");
    }
    
    /**
     * Corrects agent workflow based on validation issues.
     */
    public void correctProcesses() throws Exception {
        if (requestedChanges == null || requestedChanges.isEmpty()) {
            LogUtil.info(TAG, "No corrections needed");
            return;
        }
        
        LogUtil.info(TAG, "Correcting agent structure with " + requestedChanges.size() + " issues");
        
        Prompts prompts = new Prompts();
        // Both values enter the prompt through toString(), not through a JSON serializer.
        String prompt = prompts.agent_corrections_prompt
            .replace("{agent_structure}", agentStructureParsed.toString())
            .replace("{requested_changes}", requestedChanges.toString());
        
        // Generate and parse corrected agent structure
        Map<String, Object> result = llmService.generateText(prompt, null, null);
        String response = (String) result.get("text");
        
        // An empty reply throws a plain Exception, which retryProcessCorrection treats as a
        // retryable failure with backoff.
        if (response == null || response.trim().isEmpty()) {
            throw new Exception("LLM unable to correct the issues.");
        }
        
        // The parsed map replaces the old structure outright, and the next returnProcessIssues
        // call validates this new map.
        agentStructureParsed = StringUtils.parseTextWithLlmAssistance(llmService, response);
        LogUtil.info(TAG, "Agent structure corrected");
    }
    
    /**
     * Retries process correction with linear backoff between failed attempts.
     */
    @SuppressWarnings("unchecked")
    public void retryProcessCorrection() throws Exception {
        // With a maximum of zero or less the loop never runs, and the method returns without
        // validating anything.
        int maxAttempts = config.getMaxAttempts();
        
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                LogUtil.info(TAG, "Process correction attempt " + i + " of " + maxAttempts);
                
                // Each call validates the current structure from scratch, so issues from earlier
                // attempts never carry over.
                requestedChanges = returnProcessIssues();
                LogUtil.info(TAG, "Requested changes are -> " + requestedChanges);
                
                // Remove empty strings
                requestedChanges = requestedChanges.stream()
                    .filter(s -> s != null && !s.trim().isEmpty())
                    .collect(Collectors.toSet());
                
                LogUtil.info(TAG, "The requested changes are " + requestedChanges);
                
                if (requestedChanges.isEmpty()) {
                    LogUtil.info(TAG, "Agent structure is valid");
                    return;
                }
                
                correctProcesses();
                
                // Re-validates with the same blank-string filter, so success is judged the same
                // way as before the correction.
                requestedChanges = returnProcessIssues().stream()
                    .filter(s -> s != null && !s.trim().isEmpty())
                    .collect(Collectors.toSet());
                
                // Unresolved issues go straight to the next attempt without sleeping; only thrown
                // exceptions trigger the backoff.
                if (!requestedChanges.isEmpty()) {
                    LogUtil.warn(TAG, "Requested changes were not solved using LLM -> " + requestedChanges);
                    
                    if (i >= maxAttempts) {
                        throw new MalformedAgentStructureException("LLM was unable to process because the requested changes are incomplete.");
                    }
                    continue;
                }
                
                LogUtil.info(TAG, "All issues resolved");
                return;
                
            } catch (MalformedAgentStructureException e) {
                // Rethrown as is, so the generic handler below neither retries this final failure
                // nor wraps it a second time.
                throw e;
            } catch (Exception e) {
                LogUtil.warn(TAG, "Attempt " + i + " failed: " + e.getMessage());
                
                // E.g. with three attempts, failures on attempts 1 and 2 sleep 1000 ms and 2000
                // ms, and a failure on attempt 3 throws without sleeping.
                if (i >= maxAttempts) {
                    throw new MalformedAgentStructureException("Failed to correct agent structure after " + maxAttempts + " attempts", e);
                }
                
                // Wait before retry (linear backoff: 1s, 2s, 3s, etc.)
                try {
                    long sleepTime = 1000L * i;
                    LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag. Because it is thrown from inside a catch block,
                    // this RuntimeException skips the remaining attempts and reaches driver.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted during retry backoff", ie);
                }
            }
        }
    }
    
    /**
     * Returns the list of process issues identified by validation.
     */
    public Set<String> returnProcessIssues() {
        AgentValidator processValidationObject = new AgentValidator(agentStructureParsed);
        Set<String> processIssues = processValidationObject.driver();
        LogUtil.info(TAG, "Identified process issues are -> " + processIssues);
        return processIssues;
    }
    
    /**
     * Main driver method that corrects process until no issues remain.
     * 
     * @return Corrected agent structure
     * @throws RuntimeException if unable to correct issues
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> driver() {
        try {
            retryProcessCorrection();
            LogUtil.info(TAG, "Agent structure correction completed successfully");
            return agentStructureParsed;
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Agent correction failed");
            throw new RuntimeException("Agent correction failed", e);
        }
    }
    
    public Map<String, Object> getAgentStructureParsed() {
        return agentStructureParsed;
    }
    public Set<String> getRequestedChanges() {
        return requestedChanges;
    }
}
