package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * The {@link ProcessProposalFromImage} class handles the generation of process proposals
 * from image inputs. It accepts both base64-encoded images and image URLs, sends them
 * to a multimodal LLM model, and parses the response appropriately.
 */
public class ProcessProposalFromImage extends WorkflowManagerAbstract {

    private static final String TAG = ProcessProposalFromImage.class.getName();
    private List<String> imageBase64List;
    private List<String> imageUrlList;
    private String prompt;

    /**
     * Constructor to initialize the ProcessProposalFromImage with image inputs.
     *
     * @param imageBase64List List of base64-encoded images.
     * @param imageUrlList   List of image URLs.
     * @throws Exception If an error occurs during initialization.
     */
    public ProcessProposalFromImage(List<String> imageBase64List, List<String> imageUrlList) throws Exception {
        super();
        // Null lists become empty mutable lists. Non-null lists are kept by reference, so later
        // changes by the caller alter what is sent.
        this.imageBase64List = imageBase64List != null ? imageBase64List : new ArrayList<>();
        this.imageUrlList = imageUrlList != null ? imageUrlList : new ArrayList<>();
        
        Prompts prompts = new Prompts();
        // This prompt has no placeholder to fill; the input reaches the model only through the
        // images.
        this.prompt = prompts.workflow_generation_from_image_prompt;

        LogUtil.info(TAG, "Initialized ProcessProposalFromImage with " 
            + this.imageBase64List.size() + " base64 images and " 
            + this.imageUrlList.size() + " image URLs");
    }

    /**
     * Generates the process proposal by sending images to the multimodal LLM model
     * and parsing the response.
     *
     * @return A {@link Map} containing both workflow steps and multi-page hints.
     * @throws RuntimeException If an error occurs during LLM generation or parsing.
     */
    public Map<String, Object> generateProcess() {
        LogUtil.info(TAG, "Attempting to generate process proposal from images.");
        
        try {
            // Call multimodal LLM with images
            Map<String, Object> result = llmService.generateText(prompt, imageBase64List, imageUrlList);
            
            // A null result or a non-String "text" throws here and is rewrapped below like any
            // other failure.
            String response = (String) result.get("text");
            
            // Parse the LLM response
            Map<String, Object> proposedProcessJson = StringUtils.parseTextWithLlmAssistance(llmService, response);
            
            // Extract workflow steps
            Object workflowObj = proposedProcessJson.get("workflow");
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
                LogUtil.warn(TAG, "LLM returned empty workflow from images");
                // This exception does not escape as is; the catch below wraps it, so callers see
                // the multimodal message with this one as the cause.
                throw new RuntimeException("LLM was unable to process the images. Workflow is empty.");
            }
            
            // Extract multi-page hints
            Object hintsObj = proposedProcessJson.get("multi_page_hints");
            List<Map<String, Object>> multiPageHints = new ArrayList<>();
            if (hintsObj instanceof List) {
                List<?> hintsList = (List<?>) hintsObj;
                for (Object hint : hintsList) {
                    if (hint instanceof Map) {
                        multiPageHints.add((Map<String, Object>) hint);
                    }
                }
            }
            
            // Combine both workflow and multi_page_hints in the result map
            Map<String, Object> combined = new HashMap<>();
            combined.put("workflow", workflowSteps);
            combined.put("multi_page_hints", multiPageHints);
            
            LogUtil.info(TAG, "Generated process proposal with " + workflowSteps.size() + " steps from images");
            LogUtil.debug(TAG, "Process steps: " + workflowSteps);
            LogUtil.debug(TAG, "Multi-page hints: " + multiPageHints);
            
            return combined;
            
        } catch (Exception e) {
            // Every failure is logged at error level and rewrapped, empty workflow included. Since
            // driver retries it, one failed attempt logs both an error and a warning.
            LogUtil.error(TAG, e, "Failed to generate process from images");
            throw new RuntimeException("Failed to generate process proposal from images. " +
                "Ensure LLMService supports multimodal inputs.", e);
        }
    }
    
    /**
     * Driver method to handle the overall process of generating the process proposal from images.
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
        
        // Backoff is 1000 ms times the attempt number, skipped after the last attempt; zero or
        // fewer attempts throw immediately with a null cause.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Process proposal from images attempt " + attempt + " of " + maxAttempts);
                
                // Generate process (includes parsing and validation)
                Map<String, Object> proposedProcess = generateProcess();
                
                // Success - log and return
                LogUtil.info(TAG, "Successfully generated process proposal from images");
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
                        // The interrupt flag is restored before aborting, so the remaining
                        // attempts are not made.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }
        
        // All attempts failed
        throw new RuntimeException("Failed to generate process proposal from images after " 
            + maxAttempts + " attempts", lastException);
    }
    
    /**
     * Gets the list of base64-encoded images.
     *
     * @return The list of base64 images.
     */
    public List<String> getImageBase64List() {
        return imageBase64List;
    }
    
    /**
     * Gets the list of image URLs.
     *
     * @return The list of image URLs.
     */
    public List<String> getImageUrlList() {
        return imageUrlList;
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
