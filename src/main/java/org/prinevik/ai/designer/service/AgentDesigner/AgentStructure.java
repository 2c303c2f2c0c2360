/*
 * Builds an agent definition from a proposed list of workflow steps. The constructor fills the
 * schema prompt with the steps and with a text catalogue of the available llms, prompts, tools and
 * enhancers drawn from AgentBuilderConstants. driver repeatedly asks the LLM for a structure until
 * a reply passes the JSON check and parses to a map. The prompt is built once and reused unchanged
 * on every attempt; failed attempts wait 1s, 2s, 3s and so on, and using up the configured
 * attempts throws a RuntimeException carrying the last failure.
 */
package org.prinevik.ai.designer.service.AgentDesigner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.AgentBuilderConstants;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

public class AgentStructure extends WorkflowManagerAbstract {
    private static final String TAG = AgentStructure.class.getName();

    private List<String> agentProposal;
    private String prompt;

    public AgentStructure(List<String> agentProposal) throws Exception {
        super();

        // A null proposal becomes an empty list, which appears in the prompt as [].
        this.agentProposal = agentProposal != null ? agentProposal : new ArrayList<>();
        String definitions = buildDefinitions();
        
        // Build the agent schema generation prompt
        Prompts prompts = new Prompts();
        // The steps are inserted through List.toString, e.g. [Collect input, Summarise].
        this.prompt = prompts.agent_schema_prompt
            .replace("{workflow}", this.agentProposal.toString())
            .replace("{definitions}", definitions);
        
        LogUtil.info(TAG, "Initialized AgentStructure with " + this.agentProposal.size() + " workflow steps");
    }
    
    @SuppressWarnings("unchecked")
    private String buildDefinitions() {
        StringBuilder definitions = new StringBuilder();
        String newlineChar = "\n";
        String doubleNewline = "\n\n";
        
        // Use AgentBuilderConstants
        Map<String, Object> mapping = AgentBuilderConstants.getMapping();
        
        // Categories are listed in this fixed order; a category absent from the mapping is skipped
        // and adds no text.
        String[] types = {"llms", "prompts", "tools", "enhancers"};
        
        for (String type : types) {
            Map<String, Object> typeData = (Map<String, Object>) mapping.get(type);
            if (typeData != null) {
                String description = (String) typeData.get("description");
                List<Map<String, Object>> options = (List<Map<String, Object>>) typeData.get("options");
                
                // Format: "Type - Description"
                definitions.append(capitalize(type)).append(" - ").append(description).append(newlineChar);
                definitions.append("Available Options:").append(newlineChar);
                
                // Add each option
                for (int idx = 0; idx < options.size(); idx++) {
                    Map<String, Object> option = options.get(idx);
                    String name = (String) option.get("name");
                    String optionDescription = (String) option.get("description");
                    
                    // Worked output for type 'llms' with options A and B: 'Llms -
                    // <description>\nAvailable Options:\n1. A\n<descA>\n\n2. B\n<descB>\n\n'.
                    // Numbering starts at 1, and each category ends with one blank line.
                    definitions.append(idx + 1).append(". ").append(name).append(newlineChar).append(optionDescription);
                    
                    // Add blank line between options (except after last)
                    if (idx < options.size() - 1) {
                        definitions.append(doubleNewline);
                    }
                }
                
                // Add blank line after each category
                definitions.append(doubleNewline);
            }
        }
        
        return definitions.toString();
    }
    
    /**
     * Upper-cases only the first character, e.g. 'enhancers' becomes 'Enhancers'; null or empty
     * input is returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Returns the raw reply only after checkOutputJsonValidity accepts it. A throw from that check
     * propagates to driver, which counts it as a failed attempt.
     */
    public String generateProcess() throws Exception {
        LogUtil.info(TAG, "Attempting to get Agent Structure");

        // Generate and parse agent structure
        Map<String, Object> result = llmService.generateText(prompt, null, null);
        String response = (String) result.get("text");

        // Check if output is valid JSON (will throw exception if not)
        StringUtils.checkOutputJsonValidity(response);
        
        // Return the raw response string for further processing
        return response;
    }

    @Override
    public Map<String, Object> driver() {
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;
        
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                LogUtil.info(TAG, "Agent structure generation attempt " + i + " of " + maxAttempts);
                // Parsing happens in driver, so a reply that is valid JSON but fails LLM-assisted
                // parsing also triggers a retry with backoff.
                String proposedWorkflow = generateProcess();

                // Parse the workflow JSON with LLM assistance
                Map<String, Object> proposedWorkflowParsed = StringUtils.parseTextWithLlmAssistance(llmService, proposedWorkflow);

                LogUtil.info(TAG, "Successfully generated agent structure");
                return proposedWorkflowParsed;
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + i + " failed: " + e.getMessage());
                
                // If this is the last attempt, throw
                if (i >= maxAttempts) {
                    break;
                }
                
                // Wait before retry (linear backoff: 1s, 2s, 3s, etc.)
                try {
                    // Attempt i sleeps i seconds, so three attempts spend 3 seconds sleeping in
                    // total (1 + 2) before the final throw.
                    long sleepTime = 1000L * i;
                    LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; the RuntimeException leaves driver at once and
                    // skips the remaining attempts.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted during retry backoff", ie);
                }
            }
        }
        
        // All retries failed
        throw new RuntimeException(
            "Failed to generate agent structure after " + maxAttempts + " attempts", 
            lastException
        );
    }

    
    // Getters
    public List<String> getAgentProposal() {
        return agentProposal;
    }

    public String getPrompt() {
        return prompt;
    }
}
