/*
 * Turns free-form LLM reply text into a minified JSON string, and separately converts org.json
 * values into plain Java collections. parseJsonContent first tries to parse the trimmed text as it
 * stands; otherwise it takes the first fenced code block (or the whole text), cuts out the first
 * bracket-balanced object or array, strips // line comments and parses that. On an end-of-input
 * failure it appends missing closing quotes and brackets; if parsing still fails it either asks
 * the LLM once more and re-enters itself with retry off, or returns the raw text. Each successful
 * parse turns <<NEWLINE>> markers in string values back into real newlines before serializing.
 */
package org.prinevik.ai.agent.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Returns the runtime class name, used as the log tag, so a subclass logs under its own name.
     */
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Extracts the content of a fenced code block (if any).
     * Returns the inner code (with surrounding whitespace trimmed) or null.
     */
    private String extractCodeFenceContent(String input) {
        if (input == null) return null;
        // Matches ```lang\n...\n``` optionally with language tag
        Pattern fence = Pattern.compile("(?s)```(?:\\s*([a-zA-Z0-9+-_]+)\\s*)?\\n?(.*?)\\n?```");
        Matcher m = fence.matcher(input);
        // With no fence, or an opening fence that is never closed, this returns null and the
        // caller falls back to the whole trimmed text.
        if (m.find()) {
            return m.group(2).trim();
        }
        return null;
    }

    /**
     * Extracts the first brace-balanced JSON object or array segment.
     */
    private String extractFirstBalancedJsonSegment(String input) {
        if (input == null || input.isEmpty()) return null;
        // Collect every '{' or '[' outside a string as a candidate start position
        List<Integer> candidateStarts = new ArrayList<>();
        boolean inStr = false;
        boolean esc = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (esc) { esc = false; continue; }
            if (c == '\\') { esc = true; continue; }
            if (c == '"') { inStr = !inStr; continue; }
            if (inStr) continue;
            if (c == '{' || c == '[') {
                candidateStarts.add(i);
            }
        }
        // Try each candidate start position
        for (Integer startIdx : candidateStarts) {
            Deque<Character> stack = new ArrayDeque<>();
            boolean inString = false;
            boolean escaped = false;
            boolean mismatch = false;
            for (int i = startIdx; i < input.length(); i++) {
                char ch = input.charAt(i);
                if (escaped) { escaped = false; continue; }
                if (ch == '\\') { escaped = true; continue; }
                if (ch == '"') { inString = !inString; continue; }
                if (inString) continue;
                if (ch == '{' || ch == '[') {
                    stack.push(ch);
                } else if (ch == '}' || ch == ']') {
                    // A closer with nothing open, or of the wrong kind, abandons this candidate
                    // and moves on to the next start position.
                    if (stack.isEmpty()) { mismatch = true; break; }
                    char top = stack.peek();
                    char expected = top == '{' ? '}' : ']';
                    if (ch == expected) {
                        stack.pop();
                        if (stack.isEmpty()) {
                            return input.substring(startIdx, i + 1).trim();
                        }
                    } else {
                        mismatch = true; break;
                    }
                }
            }
            // This candidate didn't produce valid JSON, try next
        }
        return null;
    }

    /**
     * Attempts to repair a truncated JSON string by closing an open string and
     * emitting any missing closing braces/brackets for unbalanced containers.
     */
    private String repairTruncatedJson(String jsonCandidate) {
        if (jsonCandidate == null || jsonCandidate.isEmpty()) {
            return null;
        }
        // Uses the same quote and escape tracking as the extractor, so brackets inside strings are
        // not counted.
        boolean inString = false;
        boolean escaped = false;
        boolean mismatch = false;
        Deque<Character> stack = new ArrayDeque<>();

        for (int i = 0; i < jsonCandidate.length(); i++) {
            char ch = jsonCandidate.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (ch == '\\') {
                escaped = true;
                continue;
            }
            if (ch == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == '{' || ch == '[') {
                stack.push(ch);
            } else if (ch == '}' || ch == ']') {
                if (stack.isEmpty()) {
                    mismatch = true;
                    break;
                }
                char top = stack.peek();
                char expected = top == '{' ? '}' : ']';
                if (ch == expected) {
                    stack.pop();
                } else {
                    mismatch = true;
                    break;
                }
            }
        }

        // A stray or mismatched closer means the text is malformed rather than merely cut short,
        // so no repair is offered.
        if (mismatch) {
            return null;
        }

        StringBuilder repaired = new StringBuilder(jsonCandidate);
        // If the text ends inside a string, the string is closed; when it ends right after a
        // backslash, another backslash is added so the new quote is not escaped, e.g. {"a":"x\
        // becomes {"a":"x\\"}.
        if (inString) {
            if (escaped) {
                repaired.append("\\");
            }
            repaired.append("\"");
        }
        // Popping closes the innermost container first: {"a":[1 gains "]}" and becomes {"a":[1]}.
        while (!stack.isEmpty()) {
            char open = stack.pop();
            repaired.append(open == '{' ? '}' : ']');
        }
        String repairedStr = repaired.toString();
        // Null when nothing had to be appended, so the caller does not reparse identical text.
        return repairedStr.equals(jsonCandidate) ? null : repairedStr;
    }

    /**
     * Best-effort recovery for truncated JSON (common EOF failures).
     */
    private JsonNode tryRepairAndParse(ObjectMapper mapper, String jsonCandidate, JsonProcessingException cause) {
        if (jsonCandidate == null || jsonCandidate.isEmpty()) {
            return null;
        }
        // Repair is attempted only for end-of-input failures, detected by exception type or by
        // message text; any other syntax error returns null straight away.
        String msg = cause.getOriginalMessage();
        boolean isEof = (cause instanceof JsonEOFException)
                || (msg != null && msg.contains("Unexpected end-of-input"));
        if (!isEof) {
            return null;
        }
        String repaired = repairTruncatedJson(jsonCandidate);
        if (repaired == null) {
            return null;
        }
        try {
            return mapper.readTree(repaired);
        } catch (JsonProcessingException ignored) {
            return null;
        }
    }

    /**
     * Restore placeholders back to newlines in all string values of the JSON tree.
     */
    private void restorePlaceholders(JsonNode node) {
        // Recurses through objects and arrays and rewrites textual values held in a container; a
        // root that is itself a text node is left unchanged, and keys are never altered.
        if (node == null) return;
        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            // Collect field names first to avoid concurrent modification
            List<String> keys = new ArrayList<>();
            // Field names are copied first because obj.put below replaces values while the object
            // is being walked.
            obj.fieldNames().forEachRemaining(keys::add);
            for (String key : keys) {
                JsonNode child = obj.get(key);
                if (child == null) continue;
                if (child.isTextual()) {
                    String replaced = child.asText().replace("<<NEWLINE>>", "\n");
                    // Replace the value node with a new TextNode containing the restored text
                    obj.put(key, replaced);
                } else {
                    restorePlaceholders(child);
                }
            }
        } else if (node.isArray()) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode child = arr.get(i);
                if (child == null) continue;
                if (child.isTextual()) {
                    String replaced = child.asText().replace("<<NEWLINE>>", "\n");
                    arr.set(i, new TextNode(replaced));
                } else {
                    restorePlaceholders(child);
                }
            }
        }
    }

    /**
     * Returns "" for null or empty input, input over the size limit, or no balanced segment;
     * minified JSON on success; the raw text when parsing fails and retry is false. retry must be
     * non-null because it is unboxed in the failure branch.
     */
    public String parseJsonContent(AgentLLM llm, LLMConfig config, String text, String prompt, Boolean retry) throws JsonProcessingException {
        if (text == null || text.isEmpty()) return "";

        // Safety: skip processing if input is too large to avoid memory blow-up
        int MAX_INPUT_SIZE = 50 * 1024 * 1024; // 50MB limit
        // The limit is measured in UTF-8 bytes, so multi-byte characters count more than once
        // toward the 50 MiB.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_INPUT_SIZE) {
            LogUtil.info(this.getClassName(), String.format("Input too large (%d bytes). Skipping JSON extraction.", text.getBytes(StandardCharsets.UTF_8).length));
            return "";
        }

        // Fast path: already valid JSON
        String trimmed = text.trim();
        // The fast path runs only when the text starts with a bracket; any parse failure falls
        // through silently to extraction, which may still succeed after stripping comments or
        // repairing truncation.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                ObjectMapper fastMapper = new ObjectMapper();
                JsonNode fastRoot = fastMapper.readTree(trimmed);
                // Turn newline placeholders back into newlines
                restorePlaceholders(fastRoot);
                // Return the mutated JSON
                return fastMapper.writeValueAsString(fastRoot);
            } catch (JsonProcessingException ignoreAndContinue) {
                // Not valid JSON, continue with extraction path
            }
        }

        // Prefer code-fenced content if present
        String cleaned = extractCodeFenceContent(text);
        if (cleaned == null) {
            // No fence: use the whole trimmed text
            cleaned = text.trim();
        }

        // Extract first brace-balanced JSON segment
        String jsonCandidate = extractFirstBalancedJsonSegment(cleaned);
        if (jsonCandidate == null) {
            LogUtil.debug(this.getClassName(), "No balanced JSON segment found.");
            return "";
        }

        // Remove Java/JS style line comments; simple heuristic that does not skip string contents
        jsonCandidate = jsonCandidate.replaceAll("(?m)//[^\n]*", "");

        // Attempt parsing with validation, on failure optionally retry LLM correction
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root;
        try {
            root = mapper.readTree(jsonCandidate);
        } catch (JsonProcessingException e) {
            // Truncation repair is tried before any LLM call, so the retry flag only matters when
            // repair is impossible or fails.
            JsonNode repairedRoot = tryRepairAndParse(mapper, jsonCandidate, e);
            if (repairedRoot != null) {
                LogUtil.warn(this.getClassName(), "JSON parsing failed due to EOF; applied best-effort repair.");
                root = repairedRoot;
            } else if (retry) {
                LogUtil.error(this.getClassName(), e, "JSON parsing failed: " + e.getMessage());
                LogUtil.error(this.getClassName(), e, "Retrying with LLM: " + jsonCandidate);
                // The original full reply, not the extracted candidate, is appended to the
                // correction prompt.
                prompt += text;
                Messages messages = new Messages();
                messages.addMessage(Message.Role.USER.toString().toUpperCase(), prompt);
                Functions functions = new Functions();
                Response llmResponse = llm.getResponse(config, messages, functions);
                // Recursing with retry set to false limits correction to a single LLM call; if
                // that reply also fails to parse, its raw content is returned.
                String content = parseJsonContent(llm, config, llmResponse.getContent(), prompt, false);
                return content;
            } else {
                LogUtil.error(this.getClassName(), e, "JSON parsing failed: " + e.getMessage());
                return text; // Return raw content if JSON parse fails
            }
        }

        // Turn newline placeholders back into newlines
        restorePlaceholders(root);
        // Keep minified to save tokens
        return mapper.writeValueAsString(root);
    }

    /**
     * JSONObject becomes a Map through toMap, JSONArray becomes a List whose elements are
     * normalized in turn, and any other value, including null, passes through unchanged.
     */
    public static Object normalizeJson(Object obj) {
        if (obj == null) return null;

        if (obj instanceof JSONObject) {
            return ((JSONObject) obj).toMap();
        } else if (obj instanceof JSONArray) {
            JSONArray arr = (JSONArray) obj;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(normalizeJson(arr.get(i)));
            }
            return list;
        } else {
            return obj;
        }
    }
}
