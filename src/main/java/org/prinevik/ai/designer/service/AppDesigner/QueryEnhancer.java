package org.prinevik.ai.designer.service.AppDesigner;

import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * The {@link QueryEnhancer} class enhances the initial user query using AI
 * to produce a standardized, detailed query.
 */
public class QueryEnhancer extends WorkflowManagerAbstract {

    private static final String TAG = QueryEnhancer.class.getName();
    private String query;
    private String prompt;

    /**
     * Constructor to initialize the QueryEnhancer with a user query.
     *
     * @param query The original user query.
     * @throws Exception If an error occurs during initialization.
     */
    public QueryEnhancer(String query) throws Exception {
        super();
        this.query = query;
        Prompts prompts = new Prompts();
        // Substitution is literal and covers every "{query}"; a null query throws
        // NullPointerException here, before any LLM call.
        this.prompt = prompts.query_enhancement_prompt.replace("{query}", query);

        LogUtil.info(TAG, "Initialized QueryEnhancer for query: " + query);
    }

    /**
     * Enhances the original user query using AI and parses the result.
     *
     * @return The enhanced query as a String.
     * @throws Exception If an error occurs during AI enhancement or parsing.
     */
    public String enhanceQuery() throws Exception {
        LogUtil.info(TAG, "Attempting to enhance query.");
        // Every attempt makes a new LLM call on the same prompt and parses the result again.
        Map<String, Object> result = llmService.generateText(prompt, null, null);
        String response = (String) result.get("text");
        Map<String, Object> enhancedQueryJson = StringUtils.parseTextWithLlmAssistance(llmService, response);
        // The original query is used only when the key is absent. A key mapped to null returns
        // null, and a non-String value throws ClassCastException, which driver retries.
        String enhancedQuery = (String) enhancedQueryJson.getOrDefault("enhanced_query", query); // Fallback to original if key missing
        LogUtil.info(TAG, "Original query: " + query);
        LogUtil.info(TAG, "Enhanced query: " + enhancedQuery);
        return enhancedQuery;
    }
    
    /**
     * Driver method to handle the overall process of enhancing the query.
     * Includes retry logic for LLM generation up to maxAttempts times.
     *
     * @return The enhanced query as a String.
     * @throws RuntimeException If all retry attempts fail.
     */
    @Override
    public String driver() {
        // Get max attempts from configuration
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;
        
        // Failures wait 1000 ms times the attempt number, so 1 s then 2 s, with no wait after the
        // last attempt.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Query enhancement attempt " + attempt + " of " + maxAttempts);
                
                // Enhance query (includes parsing)
                String enhancedQuery = enhanceQuery();
                
                // Success - log and return
                LogUtil.info(TAG, "Successfully enhanced query");
                return enhancedQuery;
                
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
                        // The interrupt flag is restored so callers still see it; the retry loop
                        // stops here.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }
        
        // All attempts failed
        throw new RuntimeException("Failed to enhance query after " + maxAttempts + " attempts", lastException);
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
