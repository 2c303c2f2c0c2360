package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.commons.util.LogUtil;

/**
 * The {@link ProcessProposal} class handles the entire workflow of taking a user query,
 * generating a process proposal using an LLM model, and parsing it appropriately.
 */
public class ProcessProposal extends WorkflowManagerAbstract {

    private static final String TAG = ProcessProposal.class.getName();
    private String query;
    private String prompt;

    /**
     * Constructor to initialize the ProcessProposal with a user query.
     *
     * @param query The user query for which the process proposal is generated.
     * @throws Exception If an error occurs during initialization.
     */
    public ProcessProposal(String query) throws Exception {
        super();
        this.query = query;
        Prompts prompts = new Prompts();
        // String.replace is literal and replaces every "{query}"; a null query throws
        // NullPointerException here. The prompt is built once, so every retry sends the same text.
        this.prompt = prompts.workflow_generation_prompt.replace("{query}", query);

        LogUtil.info(TAG, "Initialized ProcessProposal for query: " + query);
    }

    /**
     * Generates the process proposal by sending the query to the LLM model and parsing the response.
     *
     * @return A {@link Map} containing both workflow steps and multi-page hints.
     * @throws RuntimeException If an error occurs during LLM generation or the workflow is empty.
     */
    public Map<String, Object> generateProcess() {
        LogUtil.info(TAG, "Attempting to generate process proposal.");
        
        // Use helper to execute workflow with retry logic
        Map<String, Object> result = helper.generateFromPrompt(
            prompt,
            "workflow",
            "multi_page_hints"
        );
        
        // Extract workflow steps
        Object workflowObj = result.get("workflow");
        // Null steps are dropped and other elements are stringified. A missing or non-list
        // "workflow" leaves this list empty.
        List<String> workflowSteps = new ArrayList<>();
        if (workflowObj instanceof List) {
            List<?> workflowList = (List<?>) workflowObj;
            for (Object step : workflowList) {
                if (step != null) {
                    workflowSteps.add(step.toString());
                }
            }
        }
        
        // Verify workflow is not empty
        if (workflowSteps.isEmpty()) {
            // Throwing here is what makes driver ask for a fresh generation when the workflow
            // comes back empty.
            throw new RuntimeException("LLM was unable to process due to incomplete text or image query.");
        }

        // Extract multi-page hints
        Object hintsObj = result.get("multi_page_hints");
        List<Map<String, Object>> multiPageHints = new ArrayList<>();
        if (hintsObj instanceof List) {
            List<?> hintsList = (List<?>) hintsObj;
            for (Object hint : hintsList) {
                // Entries that are not maps are dropped silently. Missing hints give an empty list
                // and are not treated as an error.
                if (hint instanceof Map) {
                    multiPageHints.add((Map<String, Object>) hint);
                }
            }
        }

        // Combine both workflow and multi_page_hints in the result map
        Map<String, Object> combined = new HashMap<>();
        combined.put("workflow", workflowSteps);
        combined.put("multi_page_hints", multiPageHints);
        
        LogUtil.info(TAG, "Generated process proposal with " + workflowSteps.size() + " steps");
        LogUtil.debug(TAG, "Process steps: " + workflowSteps);
        LogUtil.debug(TAG, "Multi-page hints: " + multiPageHints);
        
        return combined;
    }
    
    /**
     * Driver method to handle the overall process of generating the process proposal.
     * Includes retry logic for LLM generation up to maxAttempts times.
     *
     * @return A {@link Map} containing both workflow steps and multi-page hints.
     * @throws RuntimeException If all retry attempts fail.
     */
    @Override
    public Map<String, Object> driver() {
        // Get max attempts from configuration
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;
        
        // Each attempt reruns generation and validation. Failures wait 1000 ms times the attempt
        // number (1 s, 2 s, ...), with no wait after the last; a maxAttempts of zero or less
        // throws at once with a null cause.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Process proposal generation attempt " + attempt + " of " + maxAttempts);
                
                // Generate process (includes parsing and validation)
                Map<String, Object> proposedProcess = generateProcess();
                
                // Success - log and return
                LogUtil.info(TAG, "Successfully generated process proposal");
                return proposedProcess;
                
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());
                
                // If this is not the last attempt, wait before retrying
                if (attempt < maxAttempts) {
                    try {
                        long sleepTime = 1000L * attempt; // Linear backoff: 1s, 2s, 3s...
                        LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored so the caller can see it, and the
                        // remaining attempts are abandoned.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }
        
        // All attempts failed
        throw new RuntimeException("Failed to generate process proposal after " + maxAttempts + " attempts",
                lastException);
    }
    
    /**
     * Gets the original query.
     *
     * @return The original query string.
     */
    public String getQuery() {
        return query;
    }
    
    /**
     * Gets the prompt used for generation.
     *
     * @return The generated prompt string.
     */
    public String getPrompt() {
        return prompt;
    }
}
