package org.prinevik.ai.config.llm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Primary interface for AI and LLM implementations
 */
public interface LLMInterface {
    /**
     * Generates a response using the Large Language Model
     * 
     * @return The generated response data
     * @throws Exception If the request fails or the response is invalid
     */
    Map<String, Object> generateText(String model, List<String> image, List<String> prompt) throws Exception;
    
    /**
     * Generates a stream response using the Large Language Model
     * 
     * @return Iterator over the streamed response
     * @throws Exception If the request fails or the response is invalid
     */
    Iterator<String> generateStreamingText(String model, List<String> image, List<String> prompt) throws Exception;
    
    /**
     * Create payload
     * 
     * @return The request payload
     * @throws Exception If the payload cannot be created
     */
    Map<String, Object> createPayload(String model, List<String> image, List<String> prompt) throws Exception;
    
    /**
     * Commit the llm_calls DB
     * 
     */
    public void commitToDatabase();
    
    /**
     * Get the model name
     * 
     * @return String The model name
     */
    public String getModelName();
    
    /**
     * Gets the last response buffer 
     * 
     * @return String The last response
     */
    public String getLastResponse();
    
    /**
     * Check if conversation history is enabled
     * 
     * @return true if history is enabled
     */
    public boolean isUseHistory();
    
    /**
     * Enable or disable conversation history
     * 
     * @param useHistory true to enable history
     */
    public void setUseHistory(boolean useHistory);
    
    /**
     * Set execution metadata for tracking
     * 
     * @param agentId Agent identifier
     * @param sessionId Session identifier
     * @param requestId Request identifier
     * @param status Execution status
     * @param errorMessage Error message if failed
     */
    public void setExecutionMetadata(String agentId, String sessionId, String requestId, 
                                   String status, String errorMessage);
    
    /**
     * Add a message to conversation history
     * 
     * @param role Message role
     * @param content Message content
     */
    public void addMessageToHistory(String role, String content);

}
