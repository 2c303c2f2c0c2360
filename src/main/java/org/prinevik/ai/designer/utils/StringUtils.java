package org.prinevik.ai.designer.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.github.slugify.Slugify;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.commons.util.LogUtil;

/**
 * Text helpers for building IDs and random codes and for pulling JSON or YAML maps out of
 * free-form model output.
 */
public class StringUtils {

    private static final String TAG = StringUtils.class.getName();
    /**
     * 36 symbols, so the default 3-character code has 36^3 = 46,656 possible values.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One shared SecureRandom serves all threads. SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Output carries no leading "---" document marker.
     */
    public static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
    /**
     * Words are joined with underscores and non-ASCII letters are transliterated, so "Leave
     * Request" becomes "leave_request".
     */
    public static final Slugify slug = Slugify.builder().underscoreSeparator(true).transliterator(true).build();

    public static String nameToId(String name) {
        String id = slug.slugify(name);
        return id;
    }

    /**
     * Generate a random string of the given length using uppercase letters and numbers.
     * 
     * @param length The length of the random string to generate
     * @return A random string of specified length
     */
    public static String returnRandomString(int length) {
        // Length 0 gives "". A negative length throws from the StringBuilder constructor.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int index = RANDOM.nextInt(CHARACTERS.length());
            sb.append(CHARACTERS.charAt(index));
        }
        return sb.toString();
    }
    
    /**
     * Generate a random 3-character string using uppercase letters and numbers.
     * 
     * @return A 3-character random string
     */
    public static String returnRandomString() {
        return returnRandomString(3);
    }
    
    /**
     * Check if a string is blank (null or empty after trimming).
     * 
     * @param s The string to check
     * @return true if the string is null or empty after trimming, false otherwise
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
    
    /**
     * Extract a JSON value from a text response by finding the lines between the first
     * opening and the last closing bracket.
     * Handles expression blocks (transitions/conditions) with special syntax.
     * 
     * @param text The text containing JSON
     * @param raiseError Whether to raise an error on parse failure
     * @return The parsed JSON value, or the cleaned text if parsing fails and raiseError is false
     */
    @SuppressWarnings("unchecked")
    public static Object returnJsonFromText(String text, boolean raiseError) {
        if (text == null || text.trim().isEmpty()) {
            // Blank input yields an empty map, not a string, so callers can cast to Map directly.
            return new HashMap<String, Object>();
        }
        
        // Clean up text
        text = text.trim();
        // Every fence marker is removed wherever it occurs, and then a leading "json" language tag
        // is dropped.
        if (text.contains("```")) {
            text = text.replace("```", "");
        }
        text = text.trim();
        if (text.startsWith("json")) {
            text = text.substring(4);
        }
        text = text.trim();
        
        // Handle specific issue with transition conditions in expression blocks
        // Fix quoted content inside expression blocks: >= "value" becomes >= \"value\"
        Pattern conditionPattern = Pattern.compile("(:?\\s*[<>!=]=?\\s*)\"(?!\\s*[,:}\\]])([^\"]+)\"");
        Matcher matcher = conditionPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) + "\\\""  + matcher.group(2) + "\\\""));
        }
        matcher.appendTail(sb);
        text = sb.toString();
        
        // Handle newlines inside transitions strings
        Pattern transitionsPattern = Pattern.compile("(\"transitions\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")", Pattern.DOTALL);
        Matcher transMatcher = transitionsPattern.matcher(text);
        if (transMatcher.find()) {
            String key = transMatcher.group(1);
            String value = transMatcher.group(2);
            String remainder = transMatcher.group(3);
            // Raw newlines inside a JSON string make the parser fail, so they become a placeholder
            // that is turned back into newlines after parsing.
            value = value.replace("\n", "<<NEWLINE>>");
            remainder = remainder.replace("\n", "<<NEWLINE>>");
            text = text.substring(0, transMatcher.start()) + key + value + remainder + text.substring(transMatcher.end());
        }
        
        // Fix escaped single quotes
        text = text.replace("\\'", "'");
        
        // Find start and end of JSON by looking for { or [ at line start and } or ] at line end
        String[] lines = text.split("\n");
        // If no line opens with { or [, the start stays 0. If no line closes with } or ], the end
        // stays at the last line. Unbracketed text passes through whole.
        int textStartIndex = 0;
        int textEndIndex = lines.length;
        
        // Find the first line that starts with { or [
        for (int idx = 0; idx < lines.length; idx++) {
            String trimmed = lines[idx].trim();
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                textStartIndex = idx;
                break;
            }
        }
        
        // Find the last line that ends with } or ]
        for (int idx = lines.length - 1; idx >= 0; idx--) {
            String trimmed = lines[idx].trim();
            if (trimmed.endsWith("}") || trimmed.endsWith("]")) {
                // Lines are trimmed before the test, so trailing spaces after the closing bracket
                // don't matter. For "Here:\n{...}\nDone" only the middle line is kept.
                textEndIndex = idx + 1;
                break;
            }
        }
        
        // Reconstruct the JSON text
        StringBuilder reconstructed = new StringBuilder();
        for (int i = textStartIndex; i < textEndIndex; i++) {
            reconstructed.append(lines[i]);
            if (i < textEndIndex - 1) {
                reconstructed.append("\n");
            }
        }
        text = reconstructed.toString();
        
        try {
            JsonNode jsonNode = JSON_MAPPER.readTree(text);
            Object result;
            if (jsonNode.isObject()) {
                result = JSON_MAPPER.convertValue(jsonNode, new TypeReference<Map<String, Object>>() {});
                // Restore newlines in strings
                if (result instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) result;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if (entry.getValue() instanceof String) {
                            String value = (String) entry.getValue();
                            if (value.contains("<<NEWLINE>>")) {
                                // Replacing the value of an existing key is not a structural
                                // change to the LinkedHashMap Jackson builds, so iteration is not
                                // disturbed.
                                map.put(entry.getKey(), value.replace("<<NEWLINE>>", "\n"));
                            }
                        }
                    }
                }
            } else if (jsonNode.isArray()) {
                result = JSON_MAPPER.convertValue(jsonNode, new TypeReference<Object>() {});
            } else {
                // A scalar root comes back as its text, so 42 gives "42".
                result = jsonNode.asText();
            }
            return result;
        } catch (JsonProcessingException e) {
            if (raiseError) {
                throw new RuntimeException("Failed to parse JSON: " + e.getMessage(), e);
            } else {
                LogUtil.warn(TAG, "Failed to parse JSON: " + e.getMessage());
                // The cleaned and trimmed text is returned, not the original, so callers must
                // check the result type.
                return text;
            }
        }
    }
    
    /**
     * Extract JSON object from text without raising errors on parse failure.
     * 
     * @param text The text containing JSON
     * @return Parsed JSON value or the cleaned text if parsing fails
     */
    public static Object returnJsonFromText(String text) {
        return returnJsonFromText(text, false);
    }
    
    /**
     * Extract JSON object from YAML text.
     * 
     * @param text The text containing YAML
     * @param raiseError Whether to raise an error on parse failure
     * @return Parsed Map containing the YAML content, or the cleaned text if parsing fails and raiseError is false
     */
    @SuppressWarnings("unchecked")
    public static Object returnJsonFromYaml(String text, boolean raiseError) {
        if (text == null || text.trim().isEmpty()) {
            return new HashMap<String, Object>();
        }
        
        if (text.contains("```")) {
            text = text.replace("```", "");
        }
        if (text.startsWith("yaml:")) {
            text = text.replace("yaml:", "");
        }
        if (text.startsWith("yaml")) {
            text = text.replace("yaml", "");
        }
        text = text.replace("\\", "");
        text = text.trim();
        
        try {
            // The root must be a YAML mapping. A list or scalar root fails the same way as bad
            // syntax.
            return YAML_MAPPER.readValue(text, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            if (raiseError) {
                throw new RuntimeException("Failed to parse YAML: " + e.getMessage(), e);
            } else {
                LogUtil.warn(TAG, "Failed to parse YAML: " + e.getMessage());
                return text;
            }
        }
    }
    
    /**
     * Extract Map from YAML text without raising errors.
     * 
     * @param text The text containing YAML
     * @return Parsed Map or the cleaned text if parsing fails
     */
    public static Object returnJsonFromYaml(String text) {
        return returnJsonFromYaml(text, false);
    }
    
    /**
     * Slugify text to create a valid ID.
     * Converts to lowercase, removes spaces, and optionally translates special operators.
     * 
     * @param text The text to slugify
     * @param translateOperators Whether to translate operators to names
     * @return Slugified string
     */
    public static String returnStringSlugify(String text, boolean translateOperators) {
        if (text == null) {
            text = "";
        }
        if (!(text instanceof String)) {
            text = String.valueOf(text);
        }
        
        // Operators are spelled out before slugifying, which would otherwise drop them, so "a<b"
        // and "a>b" don't collapse to the same ID. "x>=5" becomes "xgteq5" before slugifying.
        if (translateOperators) {
            text = text.replace("<", "lt");
            text = text.replace(">", "gt");
            text = text.replace("=", "eq");
            text = text.replace("+", "pls");
            text = text.replace("-", "min");
            text = text.replace("*", "mul");
            text = text.replace("/", "div");
            text = text.replace("%", "mod");
            text = text.replace("&", "amp");
            text = text.replace("|", "pipe");
            text = text.replace("^", "hat");
            text = text.replace(":", "col");
            text = text.replace("~", "not");
        }
        
        return nameToId(text);
    }
    
    /**
     * Slugify text to create a valid ID without translating operators.
     * 
     * @param text The text to slugify
     * @return Slugified string
     */
    public static String returnStringSlugify(String text) {
        return returnStringSlugify(text, false);
    }
    
    /**
     * De-slugify a string by converting IDs to readable format.
     * Converts "example_name" to "Example Name".
     * 
     * @param text The slugified text
     * @return Human-readable text
     */
    public static String returnStringDeslugify(String text) {
        // Null becomes the text "null", so the result is "Null".
        if (!(text instanceof String)) {
            text = String.valueOf(text);
        }
        
        // Underscores and spaces both split words, and empty pieces are skipped. Every word after
        // its first letter is lowercased, so "API_key" gives "Api Key".
        String[] words = text.replace("_", " ").split(" ");
        StringBuilder result = new StringBuilder();
        
        for (String word : words) {
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
                result.append(" ");
            }
        }
        
        return result.toString().trim();
    }
    
    /**
     * Parse text to return JSON object, handling various formats.
     * Tries multiple parsing strategies including YAML.
     * 
     * @param text The text to parse
     * @return Parsed Map object
     */
    public static Map<String, Object> parseTextToReturnJson(Object text) {
        if (text instanceof Map) {
            return (Map<String, Object>) text;
        }
        
        if (!(text instanceof String)) {
            text = String.valueOf(text);
        }
        
        String textStr = ((String) text).trim();
        
        // Remove quotes
        if (textStr.startsWith("'") && textStr.endsWith("'")) {
            textStr = textStr.substring(1, textStr.length() - 1);
        }
        if (textStr.startsWith("\"") && textStr.endsWith("\"")) {
            textStr = textStr.substring(1, textStr.length() - 1);
        }
        
        // Clean up code blocks
        if (textStr.contains("```")) {
            textStr = textStr.replace("```", "");
        }
        textStr = textStr.trim();
        if (textStr.startsWith("json")) {
            textStr = textStr.substring(4);
        }
        if (textStr.startsWith("yaml")) {
            textStr = textStr.substring(4);
        }
        textStr = textStr.trim();
        
        // Try JSON first
        try {
            // With raiseError true a parse failure throws and falls through to YAML. A JSON array
            // or scalar also falls through.
            Object result = returnJsonFromText(textStr, true);
            if (result instanceof Map) {
                return (Map<String, Object>) result;
            }
        } catch (Exception e) {
            // Continue to YAML
        }
        
        // Try YAML
        Object yamlResult = returnJsonFromYaml(textStr);
        if (yamlResult instanceof Map) {
            return (Map<String, Object>) yamlResult;
        }
        
        // Neither parser produced a map, so an empty map is returned instead of null.
        return new HashMap<>();
    }
    
    /**
     * Parse text to YAML format.
     * 
     * @param text The text or object to convert to YAML
     * @return YAML string representation
     */
    public static String parseTextToYaml(Object text) {
        Map<String, Object> data;
        
        // Any other input type, including null or a list, is written as an empty mapping.
        if (text instanceof String) {
            data = parseTextToReturnJson(text);
        } else if (text instanceof Map) {
            data = (Map<String, Object>) text;
        } else {
            data = new HashMap<>();
        }
        
        try {
            return YAML_MAPPER.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            LogUtil.error(TAG, e, "Failed to convert to YAML");
            // Serialization failure yields an empty string, not an exception.
            return "";
        }
    }
    
    /**
     * Check validity of output JSON format.
     * 
     * @param text The text to validate
     * @return true if valid JSON, false otherwise
     */
    public static boolean checkOutputJsonValidity(Object text) {
        // A map is accepted as-is without re-parsing.
        if (text instanceof Map) {
            return true;
        }
        
        try {
            parseTextToReturnJson(text);
            return true;
        } catch (Exception e) {
            LogUtil.warn(TAG, "Invalid JSON: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Secondary check to fix invalid JSON using LLM assistance.
     * 
     * @param llmHelper The LLM helper instance for text generation
     * @param text The invalid JSON text
     * @return Fixed JSON or an empty Map if fixing fails
     */
    public static Map<String, Object> parseTextWithLlmAssistance(LLMService llmHelper, String text) {
        try {
            return parseTextToReturnJson(text);
        } catch (Exception e) {
            LogUtil.warn(TAG, "Unable to parse text: " + e.getMessage() + ". Trying to parse using LLM.");
            
            Prompts prompts = new Prompts();
            // The failing text is inserted at the {text} placeholder of the fixing prompt.
            String prompt = prompts.structured_output_fixing_prompt.replace("{text}", text);
            
            try {
                Map<String, Object> result = llmHelper.generateText(prompt, null, null);
                // The reply is read from the "text" entry. Any failure in the call or in
                // re-parsing yields an empty map.
                String formattedText = (String) result.get("text");
                return parseTextToReturnJson(formattedText);
            } catch (Exception e1) {
                LogUtil.error(TAG, e1, "Failed to parse text even with LLM assistance");
                return new HashMap<>();
            }
        }
    }
    
}
