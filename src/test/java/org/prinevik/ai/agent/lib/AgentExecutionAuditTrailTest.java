/*
 * Integration test of the Agent Execution Audit Trail console page. Setup records two finished
 * runs, i8-aud-1 and i8-aud-2, through the builder's runAgent service, and both are shared by the
 * tests. The tests then check the page's JSON list (filters, sorting, paging and total), the
 * per-run detail page, and the abort endpoint. The abort test starts its own streaming run and
 * pauses it on a user-input tool so that the run is still running when it is aborted.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.utils.DbHelper;

class AgentExecutionAuditTrailTest {

    static final String PAGE = "/web/console/plugin/Agent%20Execution%20Audit%20Trail";
    static final String RUN = SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=runAgent";

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
        // The replies are used in the order the LLM is called, so the first run answers "First
        // audited answer" and the second answers "Second audited answer".
        replies(text("First audited answer"), text("Second audited answer"));
        postJson(RUN, new JSONObject().put("json", agent("AI-aud1", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "${question}", "") + "]"))
                .put("inputs", "{\"question\": \"one\"}").put("runId", "i8-aud-1"));
        postJson(RUN, new JSONObject().put("json", agent("AI-aud2", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "${question}", "") + "]"))
                .put("inputs", "{\"question\": \"two\"}").put("runId", "i8-aud-2"));
    }

    /**
     * The list's "data" may be absent, an array or a single object, and this always returns an
     * array: absent gives an empty array and a lone object is wrapped as one element.
     */
    static JSONArray rows(String query) throws Exception {
        Object data = new JSONObject(get(PAGE + "/list?" + query).body()).opt("data");
        return data == null ? new JSONArray() : data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
    }

    @Test
    void runsAreListedAndFiltered() throws Exception {
        String page = get(PAGE).body();
        assertTrue(page.contains("<option value=\"" + APP + "\""), page);
        assertTrue(page.contains("/web/console/plugin/Agent%20Execution%20Audit%20Trail/list"), page);

        // The agentName filter "Agent AI-aud" covers both setup runs. Sorting by startTime with
        // desc=true puts the later run, i8-aud-2, ahead of i8-aud-1.
        JSONArray mine = rows("appId=" + APP + "&agentName=Agent%20AI-aud&sort=startTime&desc=true");
        assertEquals("i8-aud-2", mine.getJSONObject(0).getString("runId"));
        assertEquals("i8-aud-1", mine.getJSONObject(1).getString("runId"));
        assertEquals("SUCCESS", mine.getJSONObject(1).getString("status"));
        assertEquals("Builder Preview", mine.getJSONObject(1).getString("triggerSource"));
        assertTrue(mine.getJSONObject(1).getLong("inputTokenCount") > 0);

        assertEquals(1, rows("searchParam=runId&searchValue=i8-aud-1").length());
        assertEquals("Agent AI-aud1", rows("searchParam=runId&searchValue=i8-aud-1").getJSONObject(0).getString("agentName"));
        assertEquals(0, rows("appId=" + APP + "&agentName=Agent%20AI-aud&status=FAILED").length());
        // The lowercase "failed" is not a known status, so the filter is dropped and the count
        // equals the unfiltered count.
        assertEquals(mine.length(), rows("appId=" + APP + "&agentName=Agent%20AI-aud&status=failed").length(), "an unknown status is ignored");
        assertEquals(1, rows("appId=" + APP + "&agentName=Agent%20AI-aud&rows=1").length());
        // rows=1 limits the page to one row, but total still counts every matching run.
        assertEquals(mine.length(), new JSONObject(get(PAGE + "/list?appId=" + APP + "&agentName=Agent%20AI-aud&rows=1").body()).getInt("total"));
        assertEquals(0, rows("appId=i8-no-such-app").length());
    }

    @Test
    void aRunsDetailShowsItsTraces() throws Exception {
        String detail = get(PAGE + "?runId=i8-aud-1").body();
        assertTrue(detail.contains("Agent Agent AI-aud1, app " + APP + ", status SUCCESS"), detail);
        assertTrue(detail.contains("<td>Task</td><td>Task t1</td><td>SUCCESS</td>"), detail);
        assertTrue(detail.contains("First audited answer"), detail);
        // The abort button's markup "abortRun()\">" appears only on the detail page of a running
        // run.
        assertFalse(detail.contains("abortRun()\">"), "a finished run offers no abort");
        assertTrue(get(PAGE + "?runId=i8-no-such-run").body().contains("No traces recorded for this run."));
    }

    @Test
    void aRunningRunIsAborted() throws Exception {
        // The scripted reply is a call to the ask_user tool, so task t1 waits for user input and
        // the run stays running.
        replies(tool("ask_user", new JSONObject().put("question", "Go on?")));
        String tasks = "[" + task("t1", "${question}", "\"tool\": [{\"className\": \"org.prinevik.ai.agent.lib.UserInputAgentTool\", "
                + "\"properties\": {\"name\": \"ask_user\", \"description\": \"Ask\", \"mode\": \"ask_question\", \"timeout\": \"30\"}}]")
                + "," + task("t2", "second step", "") + "]";
        Stream run = new Stream(RUN, new JSONObject().put("json", agent("AI-aud3", llm("OpenAIAgentLLM", "/v1"), tasks))
                .put("inputs", "{\"question\": \"three\"}").put("runId", "i8-aud-3"));
        // Waits on the stream for the UserInput event and captures its nodeId. That nodeId is
        // later sent as the callId that answers the question.
        String callId = run.await("\"nodeId\":\"([^\"]+)\"[^\\n]*\"type\":\"UserInput\"");
        assertTrue(get(PAGE + "?runId=i8-aud-3").body().contains("abortRun()\">"), "a running run offers the abort");

        // The abort endpoint takes POST only, and it needs a runId. An unknown id or a run that is
        // no longer running gives a message instead of success.
        assertEquals(405, get(PAGE + "/abort?runId=i8-aud-3").statusCode());
        assertEquals(400, post(PAGE + "/abort", Map.of()).statusCode());
        JSONObject unknown = new JSONObject(post(PAGE + "/abort", Map.of("runId", "i8-no-such-run")).body());
        assertEquals("Run i8-no-such-run was not found.", unknown.getString("message"));
        assertEquals("{\"success\":true}", post(PAGE + "/abort", Map.of("runId", "i8-aud-3")).body());
        assertEquals(AgentTraceStatus.ABORTED, DbHelper.findExecutionByRunId("i8-aud-3").getStatus());
        assertEquals("The run is not running.", new JSONObject(post(PAGE + "/abort", Map.of("runId", "i8-aud-3")).body()).getString("message"));

        // Answering the pending question after the abort resumes the tool call. The run must still
        // not reach t2, and its status must stay ABORTED.
        post(SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=submitUserInput",
                Map.of("runId", "i8-aud-3", "callId", callId, "inputResponse", "{\"text\": \"yes\"}"));
        String body = run.body();
        assertFalse(body.contains("\"defId\":\"t2\""), "the task after the abort does not run: " + body);
        assertEquals(AgentTraceStatus.ABORTED, DbHelper.findExecutionByRunId("i8-aud-3").getStatus());
    }
}
