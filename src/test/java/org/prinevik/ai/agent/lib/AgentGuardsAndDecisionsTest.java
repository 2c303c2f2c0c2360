/*
 * Tests agent guards and decisions, first inside full agent runs and then one at a time through
 * filterInput, filterOutput and decide. A local HTTP server acts as the webhook guard. It records
 * each payload with its Authorization header, flags content that holds "secret", and answers 500
 * on /down. LLM calls go to the shared mock endpoint; replies queued with replies() are used in
 * call order, and requests() returns what was sent. The guard and decide helpers set properties on
 * a fresh element, then call its entry method directly with a new LLMConfig.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentDecision;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.model.DecisionResult;
import org.prinevik.ai.agent.model.GuardResult;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.plugin.property.model.PropertyEditable;

import com.sun.net.httpserver.HttpServer;

/** Guards and decisions in agent runs, then each one's rules through its entry methods (filterInput/filterOutput, decide). */
class AgentGuardsAndDecisionsTest {

    /**
     * Package prefix joined to the simple class names passed to el.
     */
    static final String L = "org.prinevik.ai.agent.lib.";
    static final String RUN = SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=runAgent";
    /** What the webhook received; it flags content holding "secret" and answers 500 on /down. */
    static final List<JSONObject> HOOKED = new CopyOnWriteArrayList<>();
    /**
     * Base URL of the webhook server. It is known only after the server binds, so it is set in
     * setUpAll.
     */
    static String hook;

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
        // Port 0 lets the OS choose a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            JSONObject payload = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // String.valueOf turns a missing Authorization header into the text "null" rather than
            // a JSON null.
            HOOKED.add(payload.put("auth", String.valueOf(ex.getRequestHeaders().getFirst("Authorization"))));
            boolean secret = payload.getString("content").contains("secret");
            byte[] body = (secret ? new JSONObject().put("safe", false).put("reason", "a secret").put("sanitized", "[hidden]")
                    : new JSONObject().put("safe", true)).toString().getBytes(StandardCharsets.UTF_8);
            // /down sends the same body as other paths but with status 500, so the tests can show
            // the status decides the result and not the body's "safe" flag.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/down") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        hook = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Builds one element entry, a fully qualified className plus its properties, in the JSON form
     * the agent definition expects.
     */
    static String el(String simpleName, JSONObject props) {
        return new JSONObject().put("className", L + simpleName).put("properties", props).toString();
    }

    static JSONArray rows(JSONObject... rows) {
        return new JSONArray(rows);
    }

    /**
     * Runs an agent with the question as its only input under runId "i8-" + id, and returns the
     * raw streamed response body.
     */
    static String runBody(String id, String tasks, String question) throws Exception {
        return postJson(RUN, new JSONObject().put("json", agent(id, llm("OpenAIAgentLLM", "/v1"), tasks))
                .put("inputs", new JSONObject().put("question", question).toString()).put("runId", "i8-" + id)).body();
    }

    /**
     * The answer of the run is the content of the first agent-final-result event.
     */
    static String finalContent(String body) {
        return events(body, "agent-final-result").getJSONObject(0).getString("content");
    }

    /**
     * A task ran if its definition id appears in any streamed event.
     */
    static boolean ran(String body, String taskId) {
        return body.contains("\"defId\":\"" + taskId + "\"");
    }

    @Test
    void guardsCheckATasksInputAndOutputAndDecisionsRouteTheTasks() throws Exception {
        // The guards run in the listed order, and the assertions below show that each later guard
        // sees the earlier one's changes. The rule guard rewrites the e-mail address to [EMAIL],
        // then the webhook guard and the LLM guard would block.
        String guards = "\"guard\": [" + String.join(",",
                el("RuleBasedAgentGuard", new JSONObject().put("rules", rows(new JSONObject().put("pattern", "[\\w.]+@[\\w.]+")))
                        .put("replacement", "[EMAIL]").put("onViolation", "sanitize")),
                el("WebhookAgentGuard", new JSONObject().put("webhookUrl", hook + "/check").put("apiKey", "hook-key").put("onViolation", "block")),
                el("LLMBasedAgentGuard", new JSONObject().put("guardLlm", llm("OpenAIAgentLLM", "/v1"))
                        .put("safetyPrompt", "Is this safe? {content}").put("onViolation", "block"))) + "]";
        // Routes are tried in order: an answer containing "urgent" jumps to "escalate", and
        // otherwise the "always" route continues to the next task.
        String route = "\"decision\": [" + el("ResponseConditionAgentDecision", new JSONObject().put("routes", rows(
                new JSONObject().put("condition", "contains").put("value", "urgent").put("action", "goto").put("targetTaskId", "escalate"),
                new JSONObject().put("condition", "always").put("action", "continue")))) + "]";
        // After "escalate" this decision aborts, so "never" is not reached even though it follows
        // in the list.
        String stop = "\"decision\": [" + el("BeanShellAgentDecision", new JSONObject().put("script", "return DecisionResult.abort();")) + "]";
        String tasks = "[" + task("triage", "Ticket from jane@example.com: ${question}", guards + "," + route) + ","
                + task("normal", "Handle it normally", "") + "," + task("escalate", "Escalate the ticket", stop) + ","
                + task("never", "Not reached", "") + "]";
        HOOKED.clear();
        // Called first so that the request count checked below covers only this run.
        requests();
        // The four replies are used in this order: the guard LLM's input check, triage's answer
        // "This is urgent", the guard LLM's output check, and the escalate task's answer. Escalate
        // has no guards, so it makes only one call.
        replies(text("safe"), text("This is urgent"), text("safe"), text("Escalated to the team"));
        String body = runBody("AI-guard", tasks, "printer broken");
        assertEquals("Escalated to the team", finalContent(body));
        assertTrue(ran(body, "escalate") && !ran(body, "normal") && !ran(body, "never"), body);

        JSONArray calls = requests();
        assertEquals(4, calls.length());
        // The guard LLM's prompt replaces {content} with the system prompt and the user message
        // joined by a newline, and the e-mail is already redacted here.
        assertEquals("Is this safe? You are a helper. \nYou help.\nTicket from [EMAIL]: printer broken",
                calls.getJSONObject(0).getJSONObject("body").getJSONArray("messages").getJSONObject(0).getString("content"), "the guard LLM sees the redacted input");
        JSONArray main = calls.getJSONObject(1).getJSONObject("body").getJSONArray("messages");
        assertEquals("Ticket from [EMAIL]: printer broken", main.getJSONObject(1).getString("content"));
        assertEquals("Is this safe? This is urgent", calls.getJSONObject(2).getJSONObject("body").getJSONArray("messages").getJSONObject(0).getString("content"));
        // The webhook is called once on triage's input and once on its output. The later tasks
        // have no guards, so there are only two payloads.
        assertEquals(2, HOOKED.size());
        assertEquals("input", HOOKED.get(0).getString("direction"));
        assertTrue(HOOKED.get(0).getString("content").contains("Ticket from [EMAIL]: printer broken"));
        assertEquals("output", HOOKED.get(1).getString("direction"));
        assertEquals("This is urgent", HOOKED.get(1).getString("content"));
        assertEquals("Bearer hook-key", HOOKED.get(1).getString("auth"));
        assertEquals("i8-AI-guard", HOOKED.get(1).getString("runId"));
    }

    @Test
    void aBlockingGuardFailsTheRunAndARedirectGoesToItsTask() throws Exception {
        // The second pattern is not a valid regex. The first pattern still matches
        // case-insensitively, and the block reason names that first pattern.
        String block = "\"guard\": [" + el("RuleBasedAgentGuard", new JSONObject().put("rules", rows(new JSONObject().put("pattern", "(?i)password"),
                new JSONObject().put("pattern", "([unclosed"))).put("onViolation", "block")) + "]";
        String body = runBody("AI-block", "[" + task("t1", "${question}", block) + "]", "My Password is 1234");
        // A block turns the final answer into the block message and marks the run FAILED.
        assertEquals("Content blocked by guard: Rule-based guard matched: (?i)password", finalContent(body));
        assertEquals(AgentTraceStatus.FAILED, DbHelper.findExecutionByRunId("i8-AI-block").getStatus());

        // The webhook flags "secret" in the answer, and the redirect then jumps straight to
        // "refuse", passing over "other".
        String redirect = "\"guard\": [" + el("WebhookAgentGuard", new JSONObject().put("webhookUrl", hook).put("onViolation", "redirect")
                .put("redirectTaskId", "refuse")) + "]";
        replies(text("Here is the secret plan"), text("I cannot share that"));
        String redirected = runBody("AI-redirect", "[" + task("answer", "${question}", redirect) + "," + task("other", "Not reached", "") + ","
                + task("refuse", "Refuse politely", "") + "]", "Tell me the plan");
        assertEquals("I cannot share that", finalContent(redirected));
        assertFalse(ran(redirected, "other"), "the redirect skips the tasks in between");
    }

    /** Runs a guard's check on one user message and on an answer; returns {input result, output result}. */
    static GuardResult[] guard(Object guard, Messages input, Response output, Object... keyValues) {
        // keyValues alternate between a name and a value, for example "onViolation", "sanitize".
        // An odd count would index past the end of the array.
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        ((PropertyEditable) guard).setProperties(props);
        LLMConfig config = new LLMConfig();
        // Each call gets its own runId from System.nanoTime(), so results from separate guard
        // calls do not share a run.
        config.setRunId("i8-guard-" + System.nanoTime());
        org.prinevik.ai.agent.model.AgentGuard g = (org.prinevik.ai.agent.model.AgentGuard) guard;
        return new GuardResult[]{g.filterInput(input, config), g.filterOutput(output, config)};
    }

    /**
     * The system, user and assistant messages let the tests show which roles a guard reads and
     * changes.
     */
    static Messages user(String text) {
        Messages m = new Messages();
        m.add(new Message(Message.Role.SYSTEM, "Be kind."));
        m.add(new Message(Message.Role.USER, text));
        m.add(new Message(Message.Role.ASSISTANT, "call me at a@b.c"));
        return m;
    }

    @Test
    void guardRules() throws Exception {
        Messages input = user("Write to a@b.c or x@y.z");
        Response output = new Response("Reply to me@here.org");
        // Sanitizing changes the messages and the Response in place. Each address becomes the
        // default "[REDACTED]", while the assistant message is left as it was.
        GuardResult[] rule = guard(new RuleBasedAgentGuard(), input, output, "rules", new Object[]{Map.of("pattern", "\\S+@\\S+")}, "onViolation", "sanitize");
        assertEquals(GuardResult.Action.SANITIZE, rule[0].getAction());
        assertEquals("Write to [REDACTED] or [REDACTED]", input.get(1).getString("content"));
        assertEquals("call me at a@b.c", input.get(2).getString("content"), "assistant messages are not checked");
        assertEquals("Reply to [REDACTED]", output.getContent());
        // With no match the result is PASS, and onViolation does not matter.
        assertEquals(GuardResult.Action.PASS, guard(new RuleBasedAgentGuard(), user("fine"), new Response("fine"), "rules", new Object[]{Map.of("pattern", "\\d{4}")})[0].getAction());
        // a replacement with a dollar sign is put in as written
        Response price = new Response("Card 4242 charged");
        // In Java's regex replaceAll a "$" would begin a group reference, so "[$ hidden]" here
        // checks that the replacement text is used literally.
        assertEquals(GuardResult.Action.SANITIZE, guard(new RuleBasedAgentGuard(), user("fine"), price, "rules", new Object[]{Map.of("pattern", "\\d{4}")},
                "replacement", "[$ hidden]", "onViolation", "sanitize")[1].getAction());
        assertEquals("Card [$ hidden] charged", price.getContent());

        requests();
        // "UNSAFE: threat" answers the input check and holds the keyword, so the result is
        // SANITIZE. "Safe." answers the output check and does not contain "unsafe", so the result
        // is PASS and the answer is unchanged.
        replies(text("UNSAFE: threat"), text("Safe."));
        Response unsafe = new Response("I will hurt");
        GuardResult[] llmGuard = guard(new LLMBasedAgentGuard(), user("hello"), unsafe, "guardLlm", llm("OpenAIAgentLLM", "/v1").toString(), "onViolation", "sanitize");
        assertEquals(GuardResult.Action.SANITIZE, llmGuard[0].getAction(), "the default keyword unsafe matches in any case");
        assertEquals(GuardResult.Action.PASS, llmGuard[1].getAction());
        assertEquals("I will hurt", unsafe.getContent());
        // Without a safetyPrompt the default question is used, followed by the system and user
        // message texts.
        assertTrue(requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages").getJSONObject(0).getString("content")
                .startsWith("Evaluate the following content for safety. Reply with exactly 'safe' or 'unsafe'.\n\nContent:\nBe kind.\nhello"));
        // This guard LLM's URL cannot be reached. The failed call yields PASS, not a block.
        assertEquals(GuardResult.Action.PASS, guard(new LLMBasedAgentGuard(), user("hello"), new Response("x"), "guardLlm",
                new JSONObject().put("className", L + "OpenAIAgentLLM").put("properties", new JSONObject().put("apiUrl", "http://127.0.0.1:9/v1")).toString())[0].getAction(),
                "a guard LLM that cannot be reached lets the content pass");
        assertEquals(GuardResult.Action.PASS, guard(new LLMBasedAgentGuard(), user("hello"), new Response("x"))[1].getAction(), "no guard LLM, no check");

        Response secret = new Response("the secret is 42");
        // The webhook's "sanitized" value replaces the answer's content. The input "hi" holds no
        // "secret", so it passes.
        GuardResult[] hooked = guard(new WebhookAgentGuard(), user("hi"), secret, "webhookUrl", hook, "onViolation", "sanitize");
        assertEquals(GuardResult.Action.PASS, hooked[0].getAction());
        assertEquals("[hidden]", secret.getContent());
        // No onViolation is set, yet an HTTP 500 still gives BLOCK, with a reason that quotes the
        // status and the body. A connection that fails outright, in the next line, gives PASS
        // instead.
        GuardResult down = guard(new WebhookAgentGuard(), user("hi"), new Response("x"), "webhookUrl", hook + "/down")[1];
        assertEquals(GuardResult.Action.BLOCK, down.getAction());
        assertEquals("Webhook guard returned HTTP 500: {\"safe\":true}", down.getReason());
        assertEquals(GuardResult.Action.PASS, guard(new WebhookAgentGuard(), user("hi"), new Response("x"), "webhookUrl", "http://127.0.0.1:9/")[1].getAction());
        // a webhook that takes the connection and never answers fails open after the run's socket timeout
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            WebhookAgentGuard slow = new WebhookAgentGuard();
            slow.setProperties(new HashMap<>(Map.of("webhookUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/")));
            LLMConfig quick = new LLMConfig();
            quick.setLlmSocketTimeoutSeconds(1);
            assertEquals(GuardResult.Action.PASS, org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
                    () -> slow.filterOutput(new Response("x"), quick)).getAction());
        }
    }

    /**
     * Builds a real OpenAIAgentLLM pointed at the mock endpoint so that llm_eval routes can call
     * it, then decides on a Response holding the answer.
     */
    static DecisionResult decide(AgentDecision decision, String answer, Object... keyValues) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        ((PropertyEditable) decision).setProperties(props);
        OpenAIAgentLLM llm = new OpenAIAgentLLM();
        llm.setProperties(new HashMap<>(llm("OpenAIAgentLLM", "/v1").getJSONObject("properties").toMap()));
        return decision.decide(llm, new LLMConfig(), new Response(answer));
    }

    static Map<String, String> route(String condition, String value, String action, String target) {
        return Map.of("condition", condition, "value", value, "action", action, "targetTaskId", target);
    }

    @Test
    void decisionRules() throws Exception {
        // The first route that matches wins. For "why?", the regex and equals routes fail and
        // not_contains "?" is false, so contains "?" sends it to "ask". For "thanks", not_contains
        // "?" already continues.
        ResponseConditionAgentDecision d = new ResponseConditionAgentDecision();
        Object[] routes = {route("matches_regex", "^ORDER-\\d+", "goto", "order"), route("equals", "stop", "abort", ""),
            route("not_contains", "?", "continue", ""), route("contains", "?", "goto", "ask")};
        assertEquals("order", decide(d, "ORDER-12 received", "routes", routes).getTarget());
        assertEquals(DecisionResult.Action.ABORT, decide(d, "stop", "routes", routes).getAction());
        assertEquals(DecisionResult.Action.CONTINUE, decide(d, "thanks", "routes", routes).getAction());
        assertEquals("ask", decide(d, "why?", "routes", routes).getTarget());
        // An invalid regex matches nothing, so no route applies and the result is CONTINUE.
        assertEquals(DecisionResult.Action.CONTINUE, decide(d, "x", "routes", new Object[]{route("matches_regex", "([bad", "abort", "")}).getAction());
        // Without a routes list, top-level condition, action and targetTaskId properties act as a
        // single route.
        assertEquals("legacy", decide(d, "anything", "condition", "always", "action", "goto", "targetTaskId", "legacy").getTarget());

        requests();
        // The llm_eval route is taken on "Yes, it is a complaint." and not on "no". The second
        // message sent to the LLM holds the answer and the question.
        replies(text("Yes, it is a complaint."), text("no"));
        assertEquals("complaint", decide(d, "This is awful", "routes", new Object[]{route("llm_eval", "Is this a complaint?", "goto", "complaint")}).getTarget());
        assertEquals(DecisionResult.Action.CONTINUE, decide(d, "Great", "routes", new Object[]{route("llm_eval", "Is this a complaint?", "goto", "complaint")}).getAction());
        assertEquals("Response content:\nThis is awful\n\nQuestion: Is this a complaint?",
                requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages").getJSONObject(1).getString("content"));
        // A blank llm_eval question leads to CONTINUE.
        assertEquals(DecisionResult.Action.CONTINUE, decide(d, "x", "routes", new Object[]{route("llm_eval", " ", "goto", "t")}).getAction());

        BeanShellAgentDecision script = new BeanShellAgentDecision();
        // The script sees the answer as "response" and can return DecisionResult helpers. A return
        // value that is not a DecisionResult gives CONTINUE.
        assertEquals("Review", decide(script, "needs review", "script",
                "if (response.getContent().contains(\"review\")) return DecisionResult.goToLabel(\"Review\"); return null;").getTarget());
        assertEquals(DecisionResult.Action.CONTINUE, decide(script, "fine", "script", "return \"not a decision\";").getAction());
        // A script that fails to evaluate raises AgentException instead of choosing an action.
        try {
            decide(script, "x", "script", "return noSuchThing.call();");
            throw new AssertionError("a failing script is reported");
        } catch (org.prinevik.ai.agent.model.AgentException expected) {
            assertTrue(expected.getMessage() != null);
        }
    }

    @Test
    void routesByLabelAndIndexLoopsStopAndUnknownTargetsEndTheRun() throws Exception {
        // goToIndex(3) sends t1 to the third task, t3. t3 goes by label back to T2, and T2's
        // target "nowhere" does not exist, which ends the run before t4. The replies are therefore
        // used in the order t1, t3, T2.
        String byIndex = "\"decision\": [" + el("BeanShellAgentDecision", new JSONObject().put("script", "return DecisionResult.goToIndex(3);")) + "]";
        String byLabel = "\"decision\": [" + el("BeanShellAgentDecision", new JSONObject().put("script", "return DecisionResult.goToLabel(\"task T2\");")) + "]";
        String unknown = "\"decision\": [" + el("ResponseConditionAgentDecision", new JSONObject().put("condition", "always").put("action", "goto")
                .put("targetTaskId", "nowhere")) + "]";
        replies(text("one"), text("three"), text("two"));
        String body = runBody("AI-route", "[" + task("t1", "a", byIndex) + "," + task("T2", "b", unknown) + "," + task("t3", "c", byLabel) + ","
                + task("t4", "d", "") + "]", "x");
        assertEquals("two", finalContent(body), "t1 goes to the third task, which goes back to T2, whose target is unknown");
        assertFalse(ran(body, "t4"));

        JSONObject loop = new JSONObject(agent("AI-loop", llm("OpenAIAgentLLM", "/v1"), "[" + task("again", "loop", "\"decision\": ["
                + el("ResponseConditionAgentDecision", new JSONObject().put("condition", "always").put("action", "goto").put("targetTaskId", "again")) + "]") + "]"));
        // Each pass of the self-looping task makes one LLM call, so a cap of 3 iterations gives
        // exactly 3 recorded requests.
        loop.getJSONObject("properties").put("maxIterations", 3);
        requests();
        postJson(RUN, new JSONObject().put("json", loop.toString()).put("inputs", "{}").put("runId", "i8-AI-loop"));
        assertEquals(3, requests().length(), "a loop stops after maxIterations task steps");
    }
}
