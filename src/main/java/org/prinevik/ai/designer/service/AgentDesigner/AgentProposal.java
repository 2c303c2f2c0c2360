package org.prinevik.ai.designer.service.AgentDesigner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.EmptyLLMOutputException;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * Agent proposal generation class for creating workflow proposals.
 * Manages the process of generating agent workflow proposals based on user queries.
 */
public class AgentProposal extends WorkflowManagerAbstract {
    private static final String TAG = AgentProposal.class.getName();
    
    private String query;
    private String prompt;
    
    /**
     * Initializes AgentProposal with the given query.
     * @param query The user query describing the desired agent workflow
     */
    public AgentProposal(String query) throws Exception {
        super();
        this.query = query;
        
        Prompts prompts = new Prompts();
        // The prompt is built once here, so every retry sends the same text. A null query makes
        // String.replace throw NullPointerException.
        this.prompt = prompts.proposed_agent_workflow_prompt.replace("{query}", this.query);
        LogUtil.info(TAG, "Initialized AgentProposal for query: " + query);
    }
    
    /**
     * Generates a workflow proposal based on the query.
     * @return List of workflow step strings
     * @throws EmptyLLMOutputException if LLM returns empty output
     * @throws Exception if LLM call fails
     */
    @SuppressWarnings("unchecked")
    public List<String> generateProcess() throws Exception {
        LogUtil.info(TAG, "Attempting to generate process proposal.");
            
        // Generate and parse process proposal
        Map<String, Object> result = llmService.generateText(prompt, null, null);
        String response = (String) result.get("text");
        
        Map<String, Object> proposedProcessJson = StringUtils.parseTextWithLlmAssistance(
            llmService, 
            response
        );
        
        // Extract workflow steps
        Object workflowObj = proposedProcessJson.get("workflow");
        List<String> proposedProcess = new ArrayList<>();
        // A "workflow" value that is missing or is not a list leaves the list empty and triggers
        // the exception below. List elements are not checked to be strings.
        if (workflowObj instanceof List) {
            proposedProcess = (List<String>) workflowObj;
        }
        
        // Validate output
        if (proposedProcess == null || proposedProcess.isEmpty()) {
            // Empty output counts as a failure so that driver() retries it.
            throw new EmptyLLMOutputException(
                "LLM was unable to process due to incomplete text or image query."
            );
        }
        
        LogUtil.info(TAG, "Generated workflow with " + proposedProcess.size() + " steps");
        return proposedProcess;
    }
    
    /**
     * Main driver method that generates agent proposal with automatic retry.
     * @return List of workflow step strings
     * @throws RuntimeException if generation fails after all retries
     */
    @Override
    public List<String> driver() {
        // With a value of 0 or less no attempt runs, and the RuntimeException below carries a null
        // cause.
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;
        
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                LogUtil.info(TAG, "Agent proposal generation attempt " + i + " of " + maxAttempts);
                List<String> proposedProcess = generateProcess();
                LogUtil.info(TAG, "Successfully generated agent workflow proposal");
                return proposedProcess;
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + i + " failed: " + e.getMessage());
                
                // If this is the last attempt, throw
                if (i >= maxAttempts) {
                    // Leaving the loop here skips the backoff after the final attempt.
                    break;
                }
                
                // Wait before retry (linear backoff: 1s, 2s, 3s, etc.)
                try {
                    // Attempt 1 waits 1000 ms and attempt 2 waits 2000 ms before the next try.
                    long sleepTime = 1000L * i;
                    LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted during retry backoff", ie);
                }
            }
        }
        
        // All retries failed
        throw new RuntimeException(
            "Failed to generate agent proposal after " + maxAttempts + " attempts", 
            lastException
        );
    }
    
    public String getQuery() {
        return query;
    }
    
    public String getPrompt() {
        return prompt;
    }
}
