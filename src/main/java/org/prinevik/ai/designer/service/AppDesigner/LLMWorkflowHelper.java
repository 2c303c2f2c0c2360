package org.prinevik.ai.designer.service.AppDesigner;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.ai.designer.config.WorkflowConfig;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * Helper class for common LLM workflow operations.
 * This class provides standardized methods for:
 * - Executing LLM calls with retry logic
 * - Parsing LLM responses consistently
 * - Extracting JSON data from responses
 */
public class LLMWorkflowHelper {

    private static final String TAG = LLMWorkflowHelper.class.getName();
    
    private LLMService modelObject;
    private int maxAttempts;

    /**
     * Constructor to initialize with an LLM service.
     * 
     * @param modelObject The LLM service to use for generation
     */
    public LLMWorkflowHelper(LLMService modelObject) {
        this.modelObject = modelObject;
        // Get max attempts from configuration
        WorkflowConfig config = WorkflowConfig.getInstance();
        // The attempt limit is read once here, so later configuration changes do not reach an
        // existing helper.
        this.maxAttempts = config.getMaxAttempts();
    }

    /**
     * Constructor with explicit max attempts.
     * 
     * @param modelObject The LLM service to use for generation
     * @param maxAttempts Maximum number of retry attempts
     */
    public LLMWorkflowHelper(LLMService modelObject, int maxAttempts) {
        this.modelObject = modelObject;
        // No bounds check is applied; a value of zero or less skips every call in
        // executeWithRetry, which then throws at once with a null cause.
        this.maxAttempts = maxAttempts;
    }

    /**
     * Executes an LLM call with increasing backoff retry logic.
     * 
     * This method retries the LLM call to handle transient failures.
     * Each retry after a failure waits longer before attempting again.
     * 
     * @param prompt The prompt to send to the LLM
     * @return The response text from the LLM
     * @throws RuntimeException if all retry attempts fail
     */
    public String executeWithRetry(String prompt) {
        Exception lastException = null;
        
        // Only exceptions trigger a wait, of 1000 ms times the attempt number. With maxAttempts 3
        // that is 1 s, then 2 s, 3 s in total, and no wait follows the last attempt.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "LLM generation attempt " + attempt + " of " + maxAttempts);
                
                // Anything thrown here counts as a failed attempt and is retried. That includes a
                // ClassCastException when "text" is not a String, or a NullPointerException on a
                // null result.
                Map<String, Object> result = modelObject.generateText(prompt, null, null);
                String response = (String) result.get("text");
                
                // Verify response is not empty
                if (response == null || response.trim().isEmpty()) {
                    // A blank response retries immediately with no backoff and leaves
                    // lastException unchanged. If every attempt is blank, the final exception has
                    // a null cause.
                    LogUtil.warn(TAG, "Empty response on attempt " + attempt);
                    // Continue to retry on empty response
                } else {
                    LogUtil.info(TAG, "Successfully generated response on attempt " + attempt);
                    return response;
                }
                
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());
                
                // If this is not the last attempt, wait before retrying
                if (attempt < maxAttempts) {
                    try {
                        long backoffMs = 1000L * attempt; // Linear backoff: 1s, 2s, 3s
                        LogUtil.info(TAG, "Waiting " + backoffMs + "ms before retry...");
                        Thread.sleep(backoffMs);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before aborting, so callers still see the
                        // interrupt; no further attempts are made.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }
        
        // All attempts failed
        String errorMsg = "Failed to generate response after " + maxAttempts + " attempts";
        LogUtil.error(TAG, lastException, errorMsg);
        throw new RuntimeException(errorMsg, lastException);
    }

    /**
     * Parses an LLM response and extracts specified keys.
     * 
     * This method uses StringUtils to parse the response with LLM assistance,
     * then extracts only the requested keys from the parsed result.
     * 
     * @param response The raw response text from the LLM
     * @param keys The keys to extract from the parsed response
     * @return A map containing only the requested keys
     */
    public Map<String, Object> parseAndExtract(String response, String... keys) {
        LogUtil.info(TAG, "Parsing response and extracting keys: " + Arrays.toString(keys));
        
        // Parse the response using StringUtils
        Map<String, Object> parsed = StringUtils.parseTextWithLlmAssistance(modelObject, response);
        
        // Extract only the requested keys
        Map<String, Object> extracted = new HashMap<>();
        // Only the requested keys are returned and other parsed keys are dropped; passing no keys
        // gives an empty map.
        for (String key : keys) {
            if (parsed.containsKey(key)) {
                extracted.put(key, parsed.get(key));
                LogUtil.info(TAG, "Extracted key '" + key + "'");
            } else {
                // A missing key maps to an empty list, so callers cannot tell an absent key from
                // an empty one; extractList treats both the same.
                LogUtil.warn(TAG, "Key '" + key + "' not found in parsed response");
                // Add empty list as default for missing keys
                extracted.put(key, new ArrayList<>());
            }
        }
        
        return extracted;
    }

    /**
     * Generates a response from the LLM prompt and extracts multiple keys.
     * 
     * This is a convenience method that combines executeWithRetry and parseAndExtract.
     * 
     * @param prompt The prompt to send to the LLM
     * @param keys The keys to extract from the parsed response
     * @return A map containing only the requested keys
     * @throws RuntimeException if generation fails
     */
    public Map<String, Object> generateFromPrompt(String prompt, String... keys) {
        LogUtil.info(TAG, "Starting LLM generation workflow");
        
        // Execute with retry logic
        String response = executeWithRetry(prompt);
        
        // Parse and extract keys
        return parseAndExtract(response, keys);
    }

    /**
     * Generates a response and returns it as a typed object.
     * 
     * This method is useful when you want to directly map the response to a specific type.
     * 
     * @param prompt The prompt to send to the LLM
     * @param mapper The ObjectMapper to use for deserialization
     * @param key The key to extract from the response
     * @param typeRef The TypeReference describing the target type
     * @return The deserialized object
     * @throws RuntimeException if generation fails
     */
    public <T> T generateFromPrompt(String prompt, ObjectMapper mapper, String key, TypeReference<T> typeRef) {
        LogUtil.info(TAG, "Generating typed LLM output for key: " + key);
        
        // Execute with retry logic
        String response = executeWithRetry(prompt);
        
        // Try direct mapping first
        try {
            // Any failure in this block falls through to the parser instead of propagating. That
            // covers non-JSON text and a convertValue type mismatch.
            JsonNode root = mapper.readTree(response);
            if (root.has(key)) {
                return mapper.convertValue(root.get(key), typeRef);
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, "Direct typed mapping failed, falling back");
        }
        
        // Fallback: use parseAndExtract
        Map<String, Object> extracted = parseAndExtract(response, key);
        Object value = extracted.get(key);
        
        return mapper.convertValue(value, typeRef);
    }

    /**
     * Extracts a list from an LLM result, converting its elements to strings.
     * 
     * @param result The result map containing the list
     * @param key The key to extract the list from
     * @return The extracted list, or an empty list if invalid
     */
    public static List<String> extractList(Map<String, Object> result, String key) {
        Object value = result.get(key);
        
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            // Elements must be non-null, since Object::toString is called on each; numbers and
            // maps become their string form.
            return list.stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());
        }
        
        LogUtil.warn(TAG, "Key '" + key + "' is not a list or is missing");
        return new ArrayList<>();
    }

    /**
     * Extracts a string value from an LLM result.
     * 
     * @param result The result map containing the string
     * @param key The key to extract the string from
     * @param defaultValue The default value to return if missing
     * @return The extracted string, or the default value if missing
     */
    public static String extractString(Map<String, Object> result, String key, String defaultValue) {
        Object value = result.get(key);
        
        // Any non-null value is stringified, so a list comes back as its toString text. The
        // default applies only to a missing key or a null value.
        if (value != null) {
            return value.toString();
        }
        
        return defaultValue;
    }

    /**
     * Extracts a nested map from an LLM result.
     * 
     * @param result The result map containing the nested map
     * @param key The key to extract the map from
     * @return The extracted map, or an empty map if invalid
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> extractMap(Map<String, Object> result, String key) {
        Object value = result.get(key);
        
        if (value instanceof Map) {
            // This returns the stored map itself, not a copy, so changes to it show up in result;
            // entry types are not checked.
            return (Map<String, Object>) value;
        }
        
        LogUtil.warn(TAG, "Key '" + key + "' is not a map or is missing");
        return new HashMap<>();
    }

    /**
     * Gets the LLM service instance.
     * 
     * @return The LLM service
     */
    public LLMService getModelObject() {
        return modelObject;
    }

    /**
     * Gets the maximum number of retry attempts.
     * 
     * @return The max attempts value
     */
    public int getMaxAttempts() {
        return maxAttempts;
    }
}
