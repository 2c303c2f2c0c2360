/*
 * Runs each of the four provider classes (OpenAI, OpenRouter, Anthropic, Gemini) against queued
 * LLM replies, in two ways. The first is a full agent run posted to the AgentBuilder service. The
 * second calls getResponse and getStreamingResponse directly. replies() queues answers that the
 * next LLM calls use in order. requests() returns the calls made since it was last called, so each
 * test calls it once to drop earlier traffic and once to inspect its own. The checks cover the
 * final answer, streamed tokens, each provider's request path, headers and tool-call message
 * shape, token counts, and how provider errors and a refused connection surface.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.utils.DbHelper;

/** The agent LLMs against the LLM stand-in: a run with a tool round trip, plain and streaming, and their entry methods. */
class AgentLLMsTest {

    /**
     * A bare "tool" key and value, not a whole object, which task() splices into a task
     * definition. The script adds the integer arguments a and b and returns the sum as a string,
     * so a call with 2 and 3 gives "5". The tool-result checks below expect that value. The
     * doubled backslash in the text block leaves \" in the JSON, which becomes a plain quote
     * inside the script.
     */
    static final String TOOL = """
        "tool": [{"className": "org.prinevik.ai.agent.lib.BeanShellAgentTool", "properties": {"name": "add", "description": "Adds two numbers",
          "arguments": [{"name": "a", "type": "integer", "description": "first", "required": "true"}, {"name": "b", "type": "integer", "description": "second", "required": "true"}],
          "script": "return String.valueOf(arguments.getInt(\\"a\\") + arguments.getInt(\\"b\\"));"}}]""";

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
    }

    /**
     * Each row gives a provider class name, the base path handed to llm(), and whether token
     * streaming is on. The OpenAI row passes /v1 while the OpenRouter row passes the full
     * /v1/chat/completions, yet both end up requesting /v1/chat/completions. Gemini takes an empty
     * path because its request path is built from the model name.
     */
    @ParameterizedTest
    @CsvSource({"OpenAIAgentLLM, /v1, false", "OpenAIAgentLLM, /v1, true", "OpenRouterAgentLLM, /v1/chat/completions, false",
        "OpenRouterAgentLLM, /v1/chat/completions, true", "AnthropicAgentLLM, /v1, false", "AnthropicAgentLLM, /v1, true",
        "GeminiAgentLLM, '', false", "GeminiAgentLLM, '', true"})
    void aRunCallsAToolAndAnswersThroughEachLlm(String llm, String path, boolean stream) throws Exception {
        // One task, "Add ${question}", with the add tool; ${question} is filled from the run
        // inputs, giving "Add 2 and 3".
        JSONObject def = new JSONObject(agent("AI-" + llm, llm(llm, path), "[" + task("t1", "Add ${question}", TOOL) + "]"));
        // The agent property is a string, so the boolean is converted with String.valueOf.
        def.getJSONObject("properties").put("enableTokenStreaming", String.valueOf(stream));
        // Clears earlier recorded calls so the count checked below covers only this run.
        requests();
        // The first reply asks for add(2, 3), which forces a tool round trip. The second reply
        // ends the run with text, so the run makes exactly two LLM calls.
        replies(tool("add", new JSONObject().put("a", 2).put("b", 3)), text("The sum is 5"));
        // Unique per row, for example "i8-llm-GeminiAgentLLMtrue", so the execution record found
        // at the end belongs to this row.
        String runId = "i8-llm-" + llm + stream;
        String body = postJson(SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=runAgent", new JSONObject().put("json", def.toString())
                .put("inputs", "{\"question\": \"2 and 3\"}").put("runId", runId)).body();
        assertEquals("The sum is 5", events(body, "agent-final-result").getJSONObject(0).getString("content"));
        // TokenDelta events reach the service response only when streaming is enabled.
        assertEquals(stream, body.contains("\"type\":\"TokenDelta\""));

        JSONArray calls = requests();
        assertEquals(2, calls.length());
        JSONObject second = calls.getJSONObject(1);
        // optBoolean gives false when "stream" is absent, so a non-streaming request passes
        // whether it omits the key or sends false.
        assertEquals(stream, second.getJSONObject("body").optBoolean("stream"));
        JSONObject headers = second.getJSONObject("headers");
        switch (llm) {
            case "AnthropicAgentLLM": {
                assertEquals("/v1/messages", second.getString("path"));
                assertEquals("test-key", headers.getString("X-api-key"));
                assertEquals("2023-06-01", headers.getString("Anthropic-version"));
                JSONArray m = second.getJSONObject("body").getJSONArray("messages");
                // In Anthropic's format the last two messages are the assistant's tool_use block
                // followed by the tool_result block that answers it.
                JSONObject use = m.getJSONObject(m.length() - 2).getJSONArray("content").getJSONObject(0);
                JSONObject result = m.getJSONObject(m.length() - 1).getJSONArray("content").getJSONObject(0);
                assertEquals("tool_use", use.getString("type"));
                // The arguments from the queued call come back as a JSON object, not as a string.
                assertEquals("{\"a\":2,\"b\":3}", use.getJSONObject("input").toString());
                assertEquals("tool_result", result.getString("type"));
                assertEquals(use.getString("id"), result.getString("tool_use_id"));
                assertEquals("5", result.getString("content"));
                break;
            }
            case "GeminiAgentLLM": {
                // Gemini puts the model and the method in the path; streaming switches
                // generateContent to streamGenerateContent.
                assertEquals("/v1beta/models/test-model:" + (stream ? "streamGenerateContent" : "generateContent"), second.getString("path"));
                assertEquals("test-key", headers.getString("X-goog-api-key"));
                JSONArray c = second.getJSONObject("body").getJSONArray("contents");
                // Gemini matches a result to its call by function name rather than by an id, and
                // wraps the value under response.result.
                JSONObject response = c.getJSONObject(c.length() - 1).getJSONArray("parts").getJSONObject(0).getJSONObject("functionResponse");
                assertEquals("add", response.getString("name"));
                assertEquals("5", response.getJSONObject("response").getString("result"));
                break;
            }
            // OpenAI and OpenRouter share the chat completions format: a bearer token, an
            // assistant message with tool_calls, then a "tool" role message.
            default: {
                assertEquals("/v1/chat/completions", second.getString("path"));
                assertEquals("Bearer test-key", headers.getString("Authorization"));
                JSONArray m = second.getJSONObject("body").getJSONArray("messages");
                JSONObject call = m.getJSONObject(m.length() - 2).getJSONArray("tool_calls").getJSONObject(0);
                JSONObject result = m.getJSONObject(m.length() - 1);
                assertEquals("add", call.getJSONObject("function").getString("name"));
                assertEquals("tool", result.getString("role"));
                assertEquals(call.getString("id"), result.getString("tool_call_id"));
                assertEquals("5", result.getString("content"));
            }
        }
        // Every provider's usage figures must reach the stored execution, whether streamed or not.
        assertTrue(DbHelper.findExecutionByRunId(runId).getOutputTokenCount() > 0, "token use is counted for every provider");
    }

    /**
     * Starts from the properties that llm() defines for this class name and overlays the key/value
     * pairs, for example "maxTokens", "50". The pairs must come in twos: an odd count throws
     * ArrayIndexOutOfBoundsException. The properties are copied into a HashMap so the overlay can
     * change them.
     */
    static AgentLLMAbstract llmOf(AgentLLMAbstract llm, String path, String... keyValues) {
        HashMap<String, Object> props = new HashMap<>(llm(llm.getClass().getSimpleName(), path).getJSONObject("properties").toMap());
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        llm.setProperties(props);
        return llm;
    }

    /**
     * A single function, weather, with one required string parameter, city; the queued tool calls
     * name it.
     */
    static Functions weather() {
        Functions functions = new Functions();
        Function f = new Function("weather", "The weather of a city");
        f.addParameter("city", Function.ParameterType.STRING, "The city", true);
        functions.add(f);
        return functions;
    }

    static Messages ask(String text) {
        Messages m = new Messages();
        m.add(new Message(Message.Role.SYSTEM, "You answer briefly."));
        m.add(new Message(Message.Role.USER, text));
        return m;
    }

    /**
     * A fresh run id per call keeps runs apart. A single attempt lets a failing call fail at once
     * instead of retrying.
     */
    static LLMConfig config() {
        LLMConfig config = new LLMConfig();
        config.setRunId("i8-llm-" + System.nanoTime());
        config.setLlmRetryMaxAttempts(1);
        return config;
    }

    @Test
    void entryMethodsParseToolCallsAndStreamedText() throws Exception {
        // The same checks run for each provider, each with the base path its class expects.
        for (AgentLLMAbstract llm : new AgentLLMAbstract[]{llmOf(new OpenAIAgentLLM(), "/v1"), llmOf(new OpenRouterAgentLLM(), "/v1/chat/completions"),
            llmOf(new AnthropicAgentLLM(), "/v1"), llmOf(new GeminiAgentLLM(), "")}) {
            String name = llm.getClass().getSimpleName();
            // Three replies, used in order by the three calls below: a tool call for Oslo, a text
            // answer, then a tool call for Rome.
            replies(tool("weather", new JSONObject().put("city", "Oslo")), text("Sunny, 20 degrees"), tool("weather", new JSONObject().put("city", "Rome")));
            Response called = llm.getResponse(config(), ask("Weather in Oslo?"), weather());
            assertEquals("weather", called.getToolExecutions().iterator().next().getName(), name);
            assertEquals("Oslo", called.getToolExecutions().iterator().next().getArguments().getString("city"), name);

            List<String> tokens = new ArrayList<>();
            Response streamed = llm.getStreamingResponse(config(), ask("And now?"), weather(), tokens::add);
            assertEquals("Sunny, 20 degrees", streamed.getContent(), name);
            assertEquals("Sunny, 20 degrees", String.join("", tokens), name);
            // More than one token shows the text arrived in pieces rather than as one chunk.
            assertTrue(tokens.size() > 1, name);

            // The tokens list is reused here; only the tool call's arguments are checked, and they
            // must be rebuilt from streamed fragments.
            Response streamedCall = llm.getStreamingResponse(config(), ask("Rome?"), weather(), tokens::add);
            assertEquals("Rome", streamedCall.getToolExecutions().iterator().next().getArguments().getString("city"), name + " assembles a streamed tool call");
        }
        requests();
        replies(text("Paris"));
        // maxTokens 50 and temperature 0.2 are laid over the defaults; an empty Functions means no
        // tools are offered.
        llmOf(new OpenAIAgentLLM(), "/v1", "maxTokens", "50", "temperature", "0.2").getResponse(config(), ask("Capital of France?"), new Functions());
        JSONObject sent = requests().getJSONObject(0).getJSONObject("body");
        // maxTokens is sent under the key max_completion_tokens.
        assertEquals(50, sent.getInt("max_completion_tokens"));
        assertEquals("admin", sent.getString("user"));
        assertTrue(!sent.has("tools") && !sent.has("parallel_tool_calls"), "no tools, no tool settings");
    }

    @Test
    void providerErrorsAndUnreachableHostsFailTheCallAndTheRun() throws Exception {
        // OpenRouter sends to its configured URL unchanged, so with /v1 the request misses any
        // route. The provider's JSON error message becomes the exception text.
        AgentException error = assertThrows(AgentException.class,
                () -> llmOf(new OpenRouterAgentLLM(), "/v1").getResponse(config(), ask("hi"), new Functions()));
        assertEquals("API Error [error]: No route /v1", error.getMessage(), "the provider's error message is reported");
        // The streaming path reports the HTTP status and the start of the raw body instead of the
        // parsed message.
        AgentException streamError = assertThrows(AgentException.class,
                () -> llmOf(new OpenRouterAgentLLM(), "/v1").getStreamingResponse(config(), ask("hi"), new Functions(), t -> { }));
        assertTrue(streamError.getMessage().startsWith("HTTP 404 from LLM streaming API: {\"error\""), streamError.getMessage());

        JSONObject down = llm("OpenAIAgentLLM", "/v1");
        // The run tests expect this loopback address to refuse the connection.
        down.getJSONObject("properties").put("apiUrl", "http://127.0.0.1:9/v1");
        JSONObject def = new JSONObject(agent("AI-down", down, "[" + task("t1", "${question}", "") + "]"));
        // Two attempts with 1 ms delays exercise the retry path without slowing the test.
        def.getJSONObject("properties").put("llmRetryMaxAttempts", "2").put("llmRetryInitialDelayMs", "1").put("llmRetryMaxDelayMs", "1");
        String body = postJson(SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=runAgent", new JSONObject().put("json", def.toString())
                .put("inputs", "{\"question\": \"hi\"}").put("runId", "i8-llm-down")).body();
        // The failure does not escape the service call; it arrives as the content of the
        // final-result event.
        assertTrue(events(body, "agent-final-result").getJSONObject(0).getString("content").contains("Connection refused"), body);
        assertEquals(AgentTraceStatus.FAILED, DbHelper.findExecutionByRunId("i8-llm-down").getStatus());
    }
}
