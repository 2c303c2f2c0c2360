/*
 * Turns one or more images, given as base64 strings and/or URLs, into a proposed list of workflow
 * steps. The constructor rejects calls that supply no image at all. generateProcess sends the
 * fixed workflow-proposal prompt together with both image lists to the LLM, then extracts the
 * 'workflow' array from the parsed reply. driver always throws, so callers must call
 * generateProcess directly and handle any retries themselves.
 */
package org.prinevik.ai.designer.service.AgentDesigner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

public class AgentProposalFromImage extends WorkflowManagerAbstract {
    private static final String TAG = AgentProposalFromImage.class.getName();
    
    private List<String> imageBase64List;
    private List<String> imageUrlList;
    private String prompt;
    
    public AgentProposalFromImage(List<String> imageBase64List, List<String> imageUrlList) throws Exception {
        super();
        
        // Null lists become empty lists, so the emptiness checks and the size logging below never
        // dereference null.
        this.imageBase64List = imageBase64List != null ? imageBase64List : new ArrayList<>();
        this.imageUrlList = imageUrlList != null ? imageUrlList : new ArrayList<>();
        
        boolean hasImageBase64 = !this.imageBase64List.isEmpty();
        boolean hasImageUrl = !this.imageUrlList.isEmpty();
        
        if (!hasImageBase64 && !hasImageUrl) {
            throw new IllegalArgumentException(
                "At least one image (base64 or URL) is required to generate agent proposal from image."
            );
        }
        
        Prompts prompts = new Prompts();
        // The template is used without substitution; the images passed in generateProcess are the
        // only per-request input.
        this.prompt = prompts.proposed_agent_workflow_prompt;
        LogUtil.info(TAG, "Initialized AgentProposalFromImage with " + 
            this.imageBase64List.size() + " base64 images and " + 
            this.imageUrlList.size() + " URL images");
    }

    @SuppressWarnings("unchecked")
    public List<String> generateProcess() throws Exception {
        LogUtil.info(TAG, "Attempting to generate agent proposal from images.");
        
        // Generate process proposal from LLM with images
        Map<String, Object> result = llmService.generateText(prompt, imageBase64List, imageUrlList);
        String response = (String) result.get("text");
        
        Map<String, Object> proposedProcessJson = StringUtils.parseTextWithLlmAssistance(
            llmService, 
            response
        );
        
        // Extract workflow steps
        Object workflowObj = proposedProcessJson.get("workflow");
        // An absent or non-list 'workflow' yields an empty list, which is returned without any
        // error, so callers must check for emptiness. List elements are not checked to be strings.
        List<String> proposedProcess = new ArrayList<>();
        if (workflowObj instanceof List) {
            proposedProcess = (List<String>) workflowObj;
        }
        
        LogUtil.info(TAG, "Generated workflow with " + 
            (proposedProcess != null ? proposedProcess.size() : 0) + " steps");
        return proposedProcess;
    }
    
    /**
     * Not implemented; use generateProcess() directly.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public List<String> driver() {
        throw new UnsupportedOperationException(
            "AgentProposalFromImage driver is not yet implemented. " +
            "Use generateProcess() method directly for now."
        );
    }
    
    public List<String> getImageBase64List() {
        return imageBase64List;
    }
    
    public List<String> getImageUrlList() {
        return imageUrlList;
    }
    
    public String getPrompt() {
        return prompt;
    }
}
