/*
 * Checks the datalist row action that links each list row to an agent run. The action is built as
 * a list would build it: the datalist field is set by reflection and the agent, its mode and its
 * column mapping go in through setProperties. Its href, href parameters and href columns are read
 * while the test app is current. The service URL is then called over HTTP against a stubbed LLM,
 * whose answers are queued with replies and whose received calls are read back with requests. Two
 * agents are saved once for the class: a plain one for the result popup, and one with an ask-user
 * tool so a chat run can stop for input.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.testing.TestPlatform;

/** The datalist row action: the links the list draws for a row (run popup and chat popup), and the web service behind them. */
class AgentDatalistActionTest {

    /**
     * JSON fragment spliced into the chat agent's task; the ask_question mode is what makes the
     * run emit a UserInput event and wait for submitUserInput.
     */
    static final String ASK_TOOL = "\"tool\": [{\"className\": \"org.prinevik.ai.agent.lib.UserInputAgentTool\", \"properties\": {\"name\": \"ask_user\", "
            + "\"description\": \"Ask\", \"mode\": \"ask_question\", \"timeout\": \"30\"}}]";

    @BeforeAll
    static void setUpAll() throws Exception {
        // Runs once for the class because of @BeforeAll, and before the saveAgent calls that
        // depend on it.
        setUp();
        // The ${question} placeholder is what later shows the row value reaching the prompt as
        // "Summarise Order 42 & more".
        saveAgent("AI-row", agent("AI-row", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "Summarise ${question}", "") + "]"));
        saveAgent("AI-rowchat", agent("AI-rowchat", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "Chat about ${question}", ASK_TOOL) + "]"));
    }

    /** The action as a list configures it: the agent and its input-to-column mapping, in the list's app. */
    static AgentDatalistAction action(String agentId, String mode, Map<String, String> mapping) throws Exception {
        AgentDatalistAction action = new AgentDatalistAction();
        // the list hands itself to its actions
        java.lang.reflect.Field list = org.prinevik.apps.datalist.model.DataListActionDefault.class.getDeclaredField("datalist");
        list.setAccessible(true);
        // Two columns, title and amount; a blank mapping entry expands into a template over
        // exactly these, as link[2] shows.
        list.set(action, new DataList(new JSONObject("{\"columns\": [{\"name\": \"title\"}, {\"name\": \"amount\"}]}")));
        Map<String, Object> props = new HashMap<>();
        // className carries the agent id, and properties carries the input name to column name
        // mapping.
        props.put("agent", new HashMap<>(Map.of("className", agentId, "properties", mapping)));
        props.put("agentMode", mode);
        // Shows up in the chat link as streamLLMMessages=true and in the chat page as LLM,
        // LLMMessage and TokenDelta set to true.
        props.put("streamLLMMessages", "true");
        action.setProperties(props);
        return action;
    }

    static String[] link(AgentDatalistAction action) {
        // The href embeds the current app's id and version (/app/APP/1/), so an app must be set
        // while it is built; the finally block unsets it so later calls see no app.
        AppUtil.setCurrentAppDefinition(app());
        try {
            // Callers index this order: [0] the URL, [1] input names joined by ';', [2] the
            // matching column templates.
            return new String[]{action.getHref(), action.getHrefParam(), action.getHrefColumn()};
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
    }

    @Test
    void runLinkAnswersTheRowInAPopup() throws Exception {
        // Insertion order is kept, which the expected "question;row" relies on.
        Map<String, String> mapping = new java.util.LinkedHashMap<>();
        mapping.put("question", "title");
        mapping.put("row", "");
        String[] link = link(action("AI-row", "result", mapping));
        assertTrue(link[0].startsWith("/web/json/app/" + APP + "/1/plugin/org.prinevik.ai.agent.lib.AgentDatalistAction/service?action=run&agentId=AI-row&_nonce="), link[0]);
        assertEquals("question;row", link[1]);
        assertEquals("title;{\"amount\":\"{amount}\",\"title\":\"{title}\"}", link[2], "a blank column stands for the whole row");

        // Drains earlier recorded LLM calls, so index 0 below is this popup's call.
        requests();
        replies(text("Order 42 is on its way &amp; paid"));
        // The question value is sent HTML-escaped, and the prompt check below shows it unescaped;
        // appId and _ are extra parameters the run still accepts.
        HttpResponse<String> popup = get(link[0] + "&question=" + TestPlatform.enc("Order 42 &amp; more") + "&row=x&appId=ignored&_=1");
        assertEquals(200, popup.statusCode());
        // The stub answer's &amp; comes back as &amp;amp;, so the popup escapes the answer text.
        assertTrue(popup.body().contains("<pre style=\"white-space: pre-wrap\">Order 42 is on its way &amp;amp; paid</pre>"), popup.body());
        assertEquals("Summarise Order 42 & more",
                requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages").getJSONObject(1).getString("content"), "row values are unescaped");
        // Finds the run by app and agent name to check that it is recorded with the datalist
        // trigger source.
        org.json.JSONArray runs = DbHelper.findAllAgentRuns(null, null, null, null, APP, "Agent AI-row", null, null, null);
        assertEquals("Datalist Action", find(runs, "agentName", "Agent AI-row").getString("triggerSource"));
    }

    @Test
    void chatLinkOpensAChatThatRunsAndAsks() throws Exception {
        String[] link = link(action("AI-rowchat", "chat", Map.of("question", "title")));
        assertTrue(link[0].contains("action=chat&agentId=AI-rowchat") && link[0].endsWith("&streamLLMMessages=true&streamTaskDescription=&streamToolDescription="), link[0]);
        // A chat link answers with a page, not a run; the page carries the inputs, the stream
        // flags and the service URL.
        String page = get(link[0] + "&question=Desk").body();
        assertTrue(page.contains("inputs: {\"question\":\"Desk\"},"), page);
        assertTrue(page.contains("show: {LLM: true, LLMMessage: true, TokenDelta: true, Task: false, Tool: false}"), page);
        // Pulls the service URL out of the page script; the rest of the test drives the chat
        // through it.
        Matcher url = Pattern.compile("url: \"([^\"]+)\"").matcher(page);
        assertTrue(url.find(), page);
        String service = url.group(1);

        requests();
        replies(tool("ask_user", new JSONObject().put("question", "Which colour?")), text("A brown desk then"));
        // A fixed runId lets submitUserInput name the same run; inputs go as a JSON string.
        Stream chat = new Stream(service + "&action=runAgent", new JSONObject().put("inputs", "{\"question\": \"Desk\"}").put("runId", "i8-rowchat-1"));
        // Blocks until a UserInput event line arrives and returns its nodeId, which serves as the
        // callId for the answer.
        String callId = chat.await("\"nodeId\":\"([^\"]+)\"[^\\n]*\"type\":\"UserInput\"");
        // Answering the pending call lets the run go on to the second queued reply, which becomes
        // the final result.
        assertEquals("{\"resolved\":true}", post(service + "&action=submitUserInput",
                Map.of("runId", "i8-rowchat-1", "callId", callId, "inputResponse", "{\"text\": \"brown\"}")).body());
        assertEquals("A brown desk then", events(chat.body(), "agent-final-result").getJSONObject(0).getString("content"));
        // A submit with only a runId, lacking callId and inputResponse, is rejected with 400.
        assertEquals(400, post(service + "&action=submitUserInput", Map.of("runId", "i8-rowchat-1")).statusCode());
    }

    @Test
    void requestsWithoutAValidNonceAgentOrActionAreRefused() throws Exception {
        String run = link(action("AI-row", "result", Map.of("question", "title")))[0];
        String other = link(action("AI-rowchat", "result", Map.of("question", "title")))[0];
        String base = run.substring(0, run.indexOf('?'));
        // The nonce is everything after "_nonce=", which is 7 characters long.
        String nonce = run.substring(run.indexOf("_nonce=") + 7);
        assertEquals(400, get(base + "?action=run").statusCode(), "no agent");
        assertEquals(401, get(base + "?action=run&agentId=AI-row&_nonce=1_forged").statusCode());
        // The nonce comes from the AI-row link, so reusing it for AI-rowchat is refused.
        assertEquals(401, get(base + "?action=run&agentId=AI-rowchat&_nonce=" + nonce).statusCode(), "a nonce is bound to its agent");
        assertEquals(401, get("/web/json/plugin/org.prinevik.ai.agent.lib.AgentDatalistAction/service?action=run&agentId=AI-row&_nonce=" + nonce)
                .statusCode(), "no app, no run");
        assertEquals(400, get(base + "?action=delete&agentId=AI-row&_nonce=" + nonce).statusCode());
        // AI-gone was never saved, yet its link is still built; only calling it fails, with 404 on
        // both the page and runAgent.
        String missing = link(action("AI-gone", "chat", Map.of()))[0];
        assertEquals(404, get(missing).statusCode());
        assertEquals(404, postJson(missing.replace("action=chat", "action=runAgent"), new JSONObject()).statusCode());
        assertTrue(other.contains("agentId=AI-rowchat"));
    }
}
