package org.prinevik.ai.agent.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Extension Point: LLM
 *
 * Defines the contract for LLM plugins. Provider-specific logic such as model names, multimodal capabilities and API formatting lives in
 * concrete plugin implementations.
 *
 * @see LLMConfig
 */
public interface AgentLLM extends AgentBuilderPaletteElement {

    /**
     * Accepted as the mode argument of injectStructuredOutput.
     */
    String MODE_JSON_OBJECT = "json_object";
    String MODE_JSON_SCHEMA = "json_schema";

    /**
     * Sends a non-streaming chat completion request to the LLM provider.
     *
     * @param messages
     *            The conversation history
     * @param functions
     *            Available function/tool definitions
     * @return Response containing the LLM result
     * @throws AgentException
     */
    public Response getResponse(LLMConfig llmConfig, Messages messages, Functions functions) throws AgentException;

    /**
     * Traced execution. By default simply delegates to getResponse(); callers should use this method.
     *
     * @throws AgentException if the LLM call fails
     */
    public default Response getResponseWithTrace(LLMConfig llmConfig, Messages messages,
            Functions functions) throws AgentException {
        // The default is untraced. Implementations that want a trace node override this.
        return getResponse(llmConfig, messages, functions);
    }

    /**
     * Sends a streaming chat completion request. Each token is pushed to the callback as it arrives from the LLM.
     *
     * Default implementation falls back to non-streaming getResponse(). Streaming-capable plugins override this method.
     *
     * @param messages
     *            The conversation history
     * @param functions
     *            Available function/tool definitions (may be empty for plain text)
     * @param tokenCallback
     *            Called with each text token as it arrives
     * @return Response containing the full accumulated result
     */
    public default Response getStreamingResponse(LLMConfig llmConfig, Messages messages,
            Functions functions, Consumer<String> tokenCallback) throws AgentException {
        // The fallback never calls tokenCallback, so callers get no tokens until the whole
        // response has arrived.
        return getResponse(llmConfig, messages, functions);
    }

    /**
     * Traced streaming execution. By default simply delegates to getStreamingResponse().
     *
     * @throws AgentException if the LLM call fails
     */
    public default Response getStreamingResponseWithTrace(LLMConfig llmConfig,
            Messages messages, Functions functions, Consumer<String> tokenCallback)
            throws AgentException {
        // Untraced by default, like getResponseWithTrace.
        return getStreamingResponse(llmConfig, messages, functions, tokenCallback);
    }

    // Pushes structured output config (response mode and JSON schema) into the plugin.
    // Default no-op: existing plugins are unaffected.
    default void injectStructuredOutput(LLMConfig llmConfig, String mode, String jsonSchema) {
    }

    /**
     * Supplies execution context to the plugin. Default no-op.
     *
     * @param userId
     *            Resolved user
     * @param sessionId
     *            Run/chat UUID
     * @param pluginName
     *            Plugin instance name
     * @param pluginClassName
     *            Plugin class name
     * @param pluginVersion
     *            Plugin version
     */
    default void setExecutionMetadata(String userId, String sessionId, String pluginName, String pluginClassName, String pluginVersion) {
    }

    /**
     * Tells the plugin whether log safe mode is active. Plugins should skip verbose/debug logging when it is. Default no-op.
     */
    default void setLogSafeMode(boolean logSafeMode) {
    }

    // Processes an image InputStream attached to a Message and writes any necessary content blocks into the Message.
    // Subclasses handle provider-specific image encoding.
    void processingImageFileMessage(Message message, InputStream inputStream) throws IOException;

    /**
     * LLM provider types.
     */
    public enum Type {
        OPENAI("OpenAI"),
        ANTHROPIC("Anthropic"),
        GEMINI("Gemini"),
        IBM("IBM"),
        EXTERNAL("External");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns the display label, not the constant name. Type.valueOf("OpenAI") therefore
            // throws, while "OPENAI" works.
            return this.value;
        }

        /**
         * OpenAI is the provider type used as the default.
         */
        public static final Type DEFAULT = Type.OPENAI;
    }

    // Returns the LLM provider type.
    Type getLLMType();

    /**
     * Creates the tool-result message appended to the conversation history. The default implementation builds a plain
     * message from the tool-call id and the result.
     *
     * @param functionName
     *            function name echoed on the result
     * @param toolCallId
     *            provider-assigned tool-call id
     * @param result
     *            tool output text
     * @return a message ready to append to the message list
     */
    public default Message createFunctionResponseMessage(String functionName, String toolCallId, String result) {
        // The default message holds only the tool-call id and result; functionName is ignored
        // here.
        return new Message(toolCallId, result);
    }

    /**
     * Extracts all tool-use call IDs from an assistant message. The default implementation returns an empty set.
     *
     * @param assistantMsg
     *            the assistant message JSON object
     * @return set of tool-use call IDs, or empty set if none found
     */
    public default Set<String> extractToolCallIds(JSONObject assistantMsg) {
        // An empty set means this provider does not pair tool calls with results by id. It goes
        // together with getToolResultId returning null.
        return Collections.emptySet();
    }

    /**
     * Returns the tool-use call ID that a tool-result message is responding to, or {@code null} if this provider does not use a matching-ID scheme.
     *
     * @param toolMsg
     *            a tool-result message
     * @return the tool-use call ID, or null if not applicable
     */
    public default String getToolResultId(JSONObject toolMsg) {
        // Null pairs with the empty set from extractToolCallIds for providers without id matching.
        return null;
    }

}
