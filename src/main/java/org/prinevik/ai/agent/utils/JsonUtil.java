package org.prinevik.ai.agent.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient parser for JSON in LLM replies. It strips fences and surrounding prose and rewrites a
 * few known malformed patterns before parsing.
 */
public class JsonUtil {
    private static final String TAG = JsonUtil.class.getName();
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Parse text extracted from LLM responses and return a JSON object
     * 
     * @param text The JSON text to parse
     * @param raiseError Whether to raise exceptions on parsing errors
     * @return Although typed as Object, it will always return a Map<String, Object>, List<Object>, or String as per context
     */
    public static Object returnJsonFromText(String text, boolean raiseError) {
        // Blank input gives an empty HashMap, not a String.
        if (text == null || text.trim().isEmpty()) {
            return new HashMap<String, Object>();
        }

        // Clean text
        text = text.trim();
        // Every backtick fence is removed wherever it appears. Only after that is a leading "json"
        // language tag dropped.
        if (text.contains("```")) {
            text = text.replace("```", "");
        }
        text = text.trim();
        if (text.startsWith("json")) {
            text = text.substring(4);
        }

        text = text.trim();

        // Fix JSON strings in condition values
        Pattern conditionPattern = Pattern.compile("(:?\\s*[<>!=]=?\\s*)\"(?!\\s*[,:}\\]])([^\"]+)\"");
        Matcher matcher = conditionPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                matcher.group(1) + "\\\"" + matcher.group(2) + "\\\""));
        }
        matcher.appendTail(sb);
        text = sb.toString();

        // Handle transitions with newlines
        Pattern transitionsPattern = Pattern.compile("(\"transitions\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")", Pattern.DOTALL);
        Matcher transMatcher = transitionsPattern.matcher(text);
        if (transMatcher.find()) {
            String key = transMatcher.group(1);
            String value = transMatcher.group(2);
            String remainder = transMatcher.group(3);
            String escapedValue = value.replace("\n", "<<NEWLINE>>");
            String escapedRemainder = remainder.replace("\n", "<<NEWLINE>>");
            
            text = text.substring(0, transMatcher.start()) + 
                key + escapedValue + escapedRemainder + text.substring(transMatcher.end());
        }

        // JSON does not allow \' as an escape, so it becomes a plain apostrophe.
        text = text.replace("\\'", "'");

        // Find start and end of JSON
        String[] lines = text.split("\n");
        int textStartIndex = 0;
        int textEndIndex = lines.length;

        // Find start of JSON
        for (int idx = 0; idx < lines.length; idx++) {
            String trimmed = lines[idx].trim();
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                textStartIndex = idx;
                break;
            }
        }

        // Find end of JSON
        for (int idx = lines.length - 1; idx >= 0; idx--) {
            String trimmed = lines[idx].trim();
            if (trimmed.endsWith("}") || trimmed.endsWith("]")) {
                textEndIndex = idx + 1;
                break;
            }
        }

        // Reconstruct cleaned JSON
        StringBuilder reconstructed = new StringBuilder();
        for (int i = textStartIndex; i < textEndIndex; i++) {
            reconstructed.append(lines[i]);
            if (i < textEndIndex - 1) {
                reconstructed.append("\n");
            }
        }

        text = reconstructed.toString();

        try {
            // Parse JSON
            JsonNode jsonNode = JSON_MAPPER.readTree(text);
            
            // Convert to Map or List
            Object result;
            
            if (jsonNode.isObject()) {
                result = JSON_MAPPER.convertValue(jsonNode, new TypeReference<Map<String, Object>>() {});
                // Revert newline substitutions for transitions
                if (result != null) {
                    Map<String, Object> map = (Map<String, Object>) result;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if (entry.getValue() instanceof String 
                            && ((String) entry.getValue()).contains("<<NEWLINE>>")) {
                            String transVal = ((String) entry.getValue()).replace("<<NEWLINE>>", "\n");
                            map.put(entry.getKey(), transVal);
                        }
                    }
                }
            } else if (jsonNode.isArray()) {
                result = JSON_MAPPER.convertValue(jsonNode, new TypeReference<Object>() {});
            } else {
                // A scalar root comes back as text, so "42" yields the String "42".
                result = jsonNode.asText();
            }
            
            return result;
            
        } catch (JsonProcessingException e) {
            // Without raiseError this returns the cleaned text, not the original input.
            if (raiseError) {
                throw new RuntimeException("Failed to parse JSON: " + e.getMessage(), e);
            }
            LogUtil.debug(TAG, "Failed to parse JSON: " + e.getMessage());
            return text;
        }
    }

    /**
     * Parse text extracted from LLM responses and return a JSON object
     * 
     * @param text The JSON text to parse
     * @return Although typed as Object, it will always return a Map<String, Object>, List<Object>, or String as per context
     */
    public static Object returnJsonFromText(String text) {
        return returnJsonFromText(text, false);
    }

    /**
     * Sanitize a JSON string by replacing long Base64-like runs (500 or more
     * characters) in string values with "[BASE64 DATA]".
     *
     * @param json The JSON string to sanitize
     * @return A sanitized JSON string, the input unchanged if it is not a JSON object or array, or null if input is null
     */
    public static String sanitizeJson(String json) {
        // Anything that fails to parse, or that starts with neither { nor [, returns the original
        // untrimmed string.
        if (json == null) return null;

        try {
            String trimmed = json.trim();
            if (trimmed.startsWith("{")) {
                JSONObject jsonObj = new JSONObject(trimmed);
                sanitizeJsonObject(jsonObj);
                return jsonObj.toString();
            } else if (trimmed.startsWith("[")) {
                JSONArray jsonArr = new JSONArray(trimmed);
                sanitizeJsonArray(jsonArr);
                return jsonArr.toString();
            }
        } catch (Exception e) {
            // If it's not valid JSON, return as is
        }

        return json;
    }

    private static void sanitizeJsonObject(JSONObject obj) {
        for (String key : obj.keySet()) {
            Object val = obj.get(key);
            if (val instanceof JSONObject) {
                sanitizeJsonObject((JSONObject) val);
            } else if (val instanceof JSONArray) {
                sanitizeJsonArray((JSONArray) val);
            } else if (val instanceof String) {
                obj.put(key, maskBase64((String) val));
            }
        }
    }

    private static void sanitizeJsonArray(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            Object val = arr.get(i);
            if (val instanceof JSONObject) {
                sanitizeJsonObject((JSONObject) val);
            } else if (val instanceof JSONArray) {
                sanitizeJsonArray((JSONArray) val);
            } else if (val instanceof String) {
                arr.put(i, maskBase64((String) val));
            }
        }
    }

    // A run of at least 500 Base64 alphabet characters, with optional '=' padding
    private static final Pattern BASE64_RUN = Pattern.compile("[A-Za-z0-9+/]{500,}={0,2}");

    private static String maskBase64(String value) {
        // A value shorter than 500 characters cannot contain a matching run, so the regex is
        // skipped.
        if (value == null || value.length() < 500) {
            return value;
        }
        Matcher m = BASE64_RUN.matcher(value);
        if (!m.find()) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int last = 0;
        do {
            sb.append(value, last, m.start()).append("[BASE64 DATA]");
            last = m.end();
        } while (m.find());
        sb.append(value, last, value.length());
        return sb.toString();
    }
}
