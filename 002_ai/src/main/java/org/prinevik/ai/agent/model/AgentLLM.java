package org.prinevik.ai.agent.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

public interface AgentLLM extends AgentBuilderPaletteElement {

    Response getResponse(LLMConfig config, Messages messages, Functions functions) throws AgentException;

    default Response getStreamingResponse(LLMConfig config, Messages messages, Functions functions, Consumer<String> tokenCallback) throws AgentException {
        // Default: fall through to the blocking call (tokenCallback is ignored)
        return getResponse(config, messages, functions);
    }

    /**
     * These are the mode values passed to injectStructuredOutput. AgentLLMRequestProcessor picks
     * json_object when the schema is blank and json_schema otherwise.
     */
    public static final String MODE_JSON_OBJECT = "json_object";
    public static final String MODE_JSON_SCHEMA = "json_schema";

    /** Prepare the LLM config before sending a request.
     * Implementations use the mode (json_object vs json_schema) and schema string
     * to build the provider-specific format. */
    default void injectStructuredOutput(LLMConfig config, String mode, String jsonSchema) {
    }

    /**
     * Sets runtime metadata such as userId, sessionId and plugin details.
     */
    default void setExecutionMetadata(String userId, String sessionId, String pluginName, String pluginClassName, String pluginVersion) {}

    /** Sets whether LLM call logging must be sanitized. */
    default void setLogSafeMode(boolean logSafeMode) {}

    void processingImageFileMessage(Message message, InputStream imageInputStream) throws IOException;

    /**
     * Creates a function response message from the tool result.
     */
    default Message createFunctionResponseMessage(String functionName, String toolCallId, String result) {
        // The default ignores functionName and builds the message only from the tool call id and
        // the result.
        return new Message(toolCallId, result);
    }

    /**
     * Extracts the set of tool call IDs expected from a parsed assistant message.
     */
    default Set<String> extractToolCallIds(JSONObject assistantMsg) {
        // The default reports no expected tool call IDs.
        return Collections.emptySet();
    }

    /**
     * Extracts the tool-call ID a tool result message answers.
     */
    default String getToolResultId(JSONObject toolMsg) {
        // The default returns null, so the tool message is not tied to any call ID.
        return null;
    }

    public enum Type {
        OPENAI("OpenAI"),
        ANTHROPIC("Anthropic"),
        GEMINI("Gemini"),
        IBM("IBM"),
        EXTERNAL("External");

        /**
         * OPENAI is the default type.
         */
        public static final Type DEFAULT = Type.OPENAI;
        private final String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * This returns the display value, for example "OpenAI", not the constant name "OPENAI".
         * Use name() for the constant.
         */
        public String toString() {
            return String.valueOf(this.value);
        }
    }

    Type getLLMType();
}
