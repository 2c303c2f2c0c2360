/*
 * Exercises the assistant's agent mode over HTTP on the running platform, with each test scripting
 * the LLM's answers through the fixture. The tests cover a streamed chat that keeps history across
 * turns and answering an agent's ask_user question by run and call id. They also cover aborting a
 * run both while streaming and while a plain request waits, file uploads with their limits, and
 * the errors returned for input that cannot run. Each test renders its own assistant menu page and
 * talks to its service URL with a fresh client session.
 */
package org.prinevik.ai.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.assistant.AssistantFixture.Client;
import org.prinevik.ai.assistant.AssistantFixture.Page;
import org.prinevik.ai.assistant.conversation.AssistantMessage;
import org.prinevik.ai.assistant.conversation.ConversationDao;
import org.prinevik.ai.core.AppContext;

class AgentModeTest {

    /**
     * A scripted LLM reply that answers with plain text.
     */
    private static JSONObject text(String text) {
        return new JSONObject().put("text", text);
    }

    /**
     * A scripted LLM reply that calls the ask_user tool, which makes the run wait for an answer
     * from the user.
     */
    private static JSONObject ask(String question) {
        return new JSONObject().put("tool", "ask_user").put("arguments", new JSONObject().put("question", question));
    }

    /** Reads the event stream up to the line holding the mark; returns what was read. */
    private static String until(Iterator<String> lines, String mark) {
        StringBuilder read = new StringBuilder();
        while (lines.hasNext()) {
            String line = lines.next();
            read.append(line).append('\n');
            // Lines read here stay consumed, so the next call on the same iterator resumes after
            // the line holding the mark.
            if (line.contains(mark)) {
                return read.toString();
            }
        }
        // Running out of lines means the stream ended without the mark; the error shows everything
        // read so far.
        throw new AssertionError("no " + mark + " in " + read);
    }

    private static JSONArray messages(Client c, Page page, String conversationId) throws Exception {
        return new JSONArray(c.get(page, "agentMode", "_a", "messages", "conversationId", conversationId).body());
    }

    @Test
    void streamsAChatWithTheAgentAcrossTurns() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu("streamAgentMode", "True"));
        Client c = new Client();
        AssistantFixture.replies(text("Hello, how can I help?"));
        // The inputs JSON holds tone, which the task template fills in, and an undeclared key; the
        // call still answers 200.
        HttpResponse<String> first = c.post(page, "agentMode", "prompt", "Hi there", "inputs", "{\"tone\":\"warm\",\"undeclared\":\"x\"}");
        assertEquals(200, first.statusCode());
        assertTrue(first.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));
        assertTrue(first.body().contains("\"type\":\"LLMMessage\",\"label\":\"Hello, how can I help?\""), first.body());
        assertTrue(first.body().contains("\"status\":\"END\""), first.body());
        // The template ${message} [tone ${tone}] turns Hi there with tone warm into Hi there [tone
        // warm].
        assertEquals("Hi there [tone warm]", AssistantFixture.lastLlmMessages().getJSONObject(0).getString("content"));
        String conversation = first.headers().firstValue("X-Conversation-Id").orElseThrow();

        AssistantFixture.replies(text("Tomorrow at nine."));
        // Passing the conversation id back continues the same conversation, and the response
        // header repeats that id.
        HttpResponse<String> second = c.post(page, "agentMode", "prompt", "And when?", "conversationId", conversation);
        assertEquals(conversation, second.headers().firstValue("X-Conversation-Id").orElse(""));
        JSONArray sent = AssistantFixture.lastLlmMessages();
        // History is sent with the raw user text of the earlier turn, while the new turn goes
        // through the template. With no inputs given this time, the tone is empty, giving And
        // when? [tone ].
        assertEquals("[{\"role\":\"user\",\"content\":\"Hi there\"},{\"role\":\"assistant\",\"content\":\"Hello, how can I help?\"},"
                + "{\"role\":\"user\",\"content\":\"And when? [tone ]\"}]", sent.toString());
        JSONArray stored = messages(c, page, conversation);
        // Two turns of user and assistant store four messages; index 3 is the second answer.
        assertEquals(4, stored.length());
        assertEquals("Tomorrow at nine.", stored.getJSONObject(3).getString("content"));
    }

    @Test
    void answersTheAgentsQuestion() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu("streamAgentMode", "True"));
        Client c = new Client();
        AssistantFixture.replies(ask("Which city?"), text("Booked for Paris."));
        // Streaming keeps the response open while the run waits, so the run id is read from the
        // headers before the body is consumed.
        HttpResponse<Stream<String>> run = c.stream(page, "agentMode", "prompt", "Book a trip");
        String runId = run.headers().firstValue("X-Run-Id").orElseThrow();
        Iterator<String> lines = run.body().iterator();
        String waiting = until(lines, "WAITING_INPUT");
        // The event is the last data line read so far; 6 is the length of the data: prefix
        // stripped before the JSON is parsed.
        String event = waiting.substring(waiting.lastIndexOf("data: ") + 6).trim();
        String callId = new JSONObject(event).getJSONObject("request").getString("callId");

        // An empty callId is rejected with 400, an unknown one is accepted but resolves nothing,
        // and only the id from the waiting event resolves the question.
        assertEquals(400, c.post(page, "agentMode", "_a", "input", "runId", runId, "callId", "").statusCode());
        assertEquals("{\"resolved\":false}", c.post(page, "agentMode", "_a", "input", "runId", runId, "callId", "nosuchcall",
                "inputResponse", "{\"text\":\"Rome\"}").body());
        assertEquals("{\"resolved\":true}", c.post(page, "agentMode", "_a", "input", "runId", runId, "callId", callId,
                "inputResponse", "{\"text\":\"Paris\"}").body());
        String rest = until(lines, "\"status\":\"END\"");
        assertTrue(rest.contains("\"label\":\"Booked for Paris.\""), rest);
        // Draining the rest of the stream lets the response finish before the next request.
        lines.forEachRemaining(l -> { });
        // the run is over: its id no longer takes answers
        assertEquals(403, c.post(page, "agentMode", "_a", "input", "runId", runId, "callId", callId, "inputResponse", "{}").statusCode());

        JSONArray stored = messages(c, page, run.headers().firstValue("X-Conversation-Id").orElseThrow());
        // The stored conversation records the prompt, the agent's question, the user's answer and
        // the final reply, in that order.
        assertEquals("Book a trip|Which city?|Paris|Booked for Paris.", join(stored));
    }

    private static String join(JSONArray messages) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            sb.append(i > 0 ? "|" : "").append(messages.getJSONObject(i).getString("content"));
        }
        return sb.toString();
    }

    @Test
    void abortsARun() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu("streamAgentMode", "True"));
        Client c = new Client();
        AssistantFixture.replies(ask("Which date?"));
        HttpResponse<Stream<String>> run = c.stream(page, "agentMode", "prompt", "Plan a meeting");
        String runId = run.headers().firstValue("X-Run-Id").orElseThrow();
        Iterator<String> lines = run.body().iterator();
        until(lines, "WAITING_INPUT");
        // Abort reports ok false for a run id it does not know and, further down, for a run that
        // has already ended.
        assertEquals("{\"ok\":false}", c.post(page, "agentMode", "_a", "abort", "runId", "nosuchrun").body());
        assertEquals("{\"ok\":true}", c.post(page, "agentMode", "_a", "abort", "runId", runId).body());
        String rest = until(lines, "\"status\":\"END\"");
        assertTrue(rest.contains("\"status\":\"ABORTED\""), rest);
        lines.forEachRemaining(l -> { });
        assertEquals("{\"ok\":false}", c.post(page, "agentMode", "_a", "abort", "runId", runId).body());

        // without streaming the stopped run still answers with its run id, flagged as aborted
        Page plain = AssistantFixture.page(AssistantFixture.menu());
        AssistantFixture.replies(ask("Which room?"));
        // Without streaming, the POST returns only once the run ends. It is therefore sent
        // asynchronously, and the run id is found by polling the stored conversations rather than
        // read from headers.
        CompletableFuture<HttpResponse<String>> pending = c.http.sendAsync(
                c.postRequest(plain, "agentMode", "prompt", "Book a room"), HttpResponse.BodyHandlers.ofString());
        String stoppedRun = waitingRun(c, plain, "Book a room");
        assertEquals("{\"ok\":true}", c.post(plain, "agentMode", "_a", "abort", "runId", stoppedRun).body());
        JSONObject reply = new JSONObject(pending.get(30, TimeUnit.SECONDS).body());
        assertEquals(stoppedRun, reply.optString("runId"), reply.toString());
        assertTrue(reply.optBoolean("aborted"), reply.toString());
    }

    /** The run of the newest conversation with that title, once it waits for the user (its question is recorded). */
    private static String waitingRun(Client c, Page page, String title) throws Exception {
        ConversationDao dao = (ConversationDao) AppContext.getInstance().getAppContext().getBean("assistantConversationDao");
        // Polls up to 100 times, 100 ms apart, so about ten seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            JSONArray list = new JSONArray(c.get(page, "agentMode", "_a", "conversations").body());
            JSONObject newest = list.getJSONObject(0);
            // The newest conversation comes first. Two messages mean the prompt and the agent's
            // question are stored, and the question at index 1 carries the run id.
            if (title.equals(newest.getString("title")) && newest.getInt("messageCount") == 2) {
                AssistantMessage question = dao.getMessages(newest.getString("id")).get(1);
                return question.getRunId();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the run did not ask");
    }

    @Test
    void attachesFiles() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu("agentVariableFile", "doc", "fileMaxSizeMb", "1"));
        Client c = new Client();
        // No replies are queued, but the call still clears the requests recorded earlier, so
        // lastLlmMessages sees only this upload.
        AssistantFixture.replies();
        HttpResponse<String> r = c.upload(page, "prompt", "Summarise", "inputs", "{\"tone\":\"dry\"}",
                "file_message", "file:Invoice 42.txt:Invoice 42, total 99 EUR");
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("Summarise [tone dry]", new JSONObject(r.body()).getString("content"));
        JSONArray sent = AssistantFixture.lastLlmMessages();
        // The space in the uploaded file name shows up as an underscore in the text sent to the
        // LLM, followed by the file's content.
        assertTrue(sent.getJSONObject(0).getString("content").contains("Uploaded file: Invoice_42.txt"), sent.toString());
        assertTrue(sent.getJSONObject(0).getString("content").contains("Invoice 42, total 99 EUR"), sent.toString());

        // a file alone, named for its input, is recorded as a note naming it
        JSONObject fileOnly = new JSONObject(c.upload(page, "file_doc", "file:notes.md:# Notes").body());
        assertEquals("Attached files: notes.md", messages(c, page, fileOnly.getString("conversationId")).getJSONObject(0).getString("content"));

        // The menu declares one file input, doc, so two files exceed the count.
        assertEquals("This agent accepts at most 1 file(s), one for each of its file inputs; 2 were attached.", error(c.upload(page,
                "prompt", "x", "file_message", "file:a.txt:a", "file_message", "file:b.txt:b")));
        assertEquals("tool.exe is not an allowed file type.", error(c.upload(page, "prompt", "x", "file_message", "file:tool.exe:MZ")));
        // The content is 1024 * 1024 + 1 ASCII characters, which is 1,048,577 bytes, one byte over
        // the 1 MB limit set by fileMaxSizeMb.
        assertEquals("big.txt is larger than the 1 MB limit.", error(c.upload(page, "prompt", "x",
                "file_message", "file:big.txt:" + "x".repeat(1024 * 1024 + 1))));
        Page planner = AssistantFixture.page(AssistantFixture.menu("agentId", "planner"));
        // The planner agent declares no file input, so any file is refused.
        assertEquals("This agent does not accept files.", error(c.upload(planner, "prompt", "x", "file_message", "file:a.txt:a")));
    }

    private static String error(HttpResponse<String> r) {
        assertEquals(400, r.statusCode(), r.body());
        return new JSONObject(r.body()).getString("message");
    }

    @Test
    void refusesWhatItCannotRun() throws Exception {
        Client c = new Client();
        Page page = AssistantFixture.page(AssistantFixture.menu("promptMaxChars", "10"));
        // Whitespace alone counts as an empty message; hello world is 11 characters against a
        // limit of 10.
        assertEquals("Type a message to send.", error(c.post(page, "agentMode", "prompt", "   ")));
        assertEquals("The message is too long: 11 characters, the limit is 10. Shorten it and send again.",
                error(c.post(page, "agentMode", "prompt", "hello world")));
        assertEquals("Invalid inputs", error(c.post(page, "agentMode", "prompt", "hi", "inputs", "{tone")));
        // Clearing agentVariableMessage makes the assistant report that no agent is configured.
        assertEquals("The assistant is not configured with an agent",
                error(c.post(AssistantFixture.page(AssistantFixture.menu("agentVariableMessage", "")), "agentMode", "prompt", "hi")));
        HttpResponse<String> unknown = c.post(AssistantFixture.page(AssistantFixture.menu("agentId", "nosuchagent")), "agentMode", "prompt", "hi");
        assertEquals(404, unknown.statusCode());
        assertEquals("The agent could not be found", new JSONObject(unknown.body()).getString("message"));
    }
}
