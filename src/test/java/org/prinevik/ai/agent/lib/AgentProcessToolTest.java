/*
 * Drives AgentProcessTool as a workflow activity would. properties() builds the tool's property
 * map: a nested agent entry with its question input, sync run mode, a failure policy, any extra
 * pairs, and the activity's assignment. execute() passes that same map to setProperties and then
 * execute. Class setup creates two forms and two saved agents. Each test sets the current app,
 * starts a process, queues the LLM answer and runs the tool. It then checks form rows, process
 * variables, process state or the stored run.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.workflow.model.WorkflowAssignment;

/** The process tool as the workflow engine calls it: setProperties, then execute with the activity's assignment. */
class AgentProcessToolTest {

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
        form("i8summary");
        form("i8items");
        // A plain agent whose single task sends "Summarise ${question}".
        saveAgent("AI-pt", agent("AI-pt", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "Summarise ${question}", "") + "]"));
        // The same task plus an enhancer that writes the answer to the process variable "summary"
        // during the run. This gives the rollback test a write made by the agent itself.
        saveAgent("AI-ptvar", agent("AI-ptvar", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "Summarise ${question}",
                "\"enhancer\": [{\"className\": \"" + "org.prinevik.ai.agent.lib.StoreToVariableAgentEnhancer\", \"properties\": {\"variable\": \"summary\"}}]") + "]"));
    }

    @BeforeEach
    void inApp() {
        // The tool resolves agents and forms in the current app, so each test sets it and the
        // method below clears it.
        AppUtil.setCurrentAppDefinition(app());
    }

    @AfterEach
    void outOfApp() {
        AppUtil.setCurrentAppDefinition(null);
    }

    /**
     * The agent entry's className holds the agent id, and its properties supply the run input:
     * "order 42" turns the prompt into "Summarise order 42". Extra pairs can replace runMode or
     * onFailure. The assignment is put last so no pair can replace it.
     */
    static Map<String, Object> properties(String agentId, WorkflowAssignment assignment, String... keyValues) {
        Map<String, Object> agent = new HashMap<>();
        agent.put("className", agentId);
        agent.put("properties", new HashMap<>(Map.of("question", "order 42")));
        Map<String, Object> props = new HashMap<>();
        props.put("agent", agent);
        props.put("runMode", "sync");
        props.put("onFailure", "continue");
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        props.put("workflowAssignment", assignment);
        return props;
    }

    static void execute(Map<String, Object> props) {
        AgentProcessTool tool = new AgentProcessTool();
        tool.setProperties(props);
        tool.execute(props);
    }

    @Test
    void syncRunStoresTheAnswerInTheProcessRecordAndVariable() throws Exception {
        WorkflowAssignment a = startProcess();
        requests();
        replies(text("Order 42 is complete"));
        // A text answer goes to the "summary" field of the i8summary row keyed by the process id,
        // and also to the process variable "summary".
        execute(properties("AI-pt", a, "formDefId", "i8summary", "type", "text", "fieldId", "summary", "variable", "summary"));
        assertEquals("Order 42 is complete", record("i8summary", a.getProcessId()).getProperty("summary"));
        assertEquals("Order 42 is complete", workflow().getProcessVariable(a.getProcessId(), "summary"));
        // Message 0 is the agent's own system prompt, so the task prompt is message 1.
        assertEquals("Summarise order 42", requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages").getJSONObject(1).getString("content"));
    }

    @Test
    void jsonAnswerIsMappedToSeveralRows() throws Exception {
        WorkflowAssignment a = startProcess();
        replies(text("{\"items\": [{\"ref\": \"i8-r1\", \"title\": \"Chair\", \"qty\": 2}, {\"ref\": \"i8-r2\", \"title\": \"Desk\", \"qty\": 1}]}"));
        // multirowBaseObject "items" makes each element of the answer's items array a row of
        // i8items.
        Map<String, Object> props = properties("AI-pt", a, "formDefId", "i8items", "type", "json", "multirowBaseObject", "items", "primaryKey", "");
        // Each path under items reads from the current element; items.ref supplies the row id, so
        // the rows are i8-r1 and i8-r2.
        props.put("fieldMapping", new Object[]{Map.of("field", "id", "jsonObjectName", "items.ref"),
            Map.of("field", "title", "jsonObjectName", "items.title"), Map.of("field", "qty", "jsonObjectName", "items.qty"),
            Map.of("field", "source", "jsonObjectName", "agent")});
        execute(props);
        assertEquals("Chair", record("i8items", "i8-r1").getProperty("title"));
        // The numeric qty 2 is stored as the string "2".
        assertEquals("2", record("i8items", "i8-r1").getProperty("qty"));
        assertEquals("Desk", record("i8items", "i8-r2").getProperty("title"));
        // "agent" is not a key in the answer, so the row stores the literal text.
        assertEquals("agent", record("i8items", "i8-r2").getProperty("source"), "a name that is no key of the answer is stored as it is");
    }

    @Test
    void failurePoliciesContinueWriteAStatusOrStopTheProcess() throws Exception {
        WorkflowAssignment cont = startProcess();
        // AI-none was never saved, so the run fails. Under "continue", "summary" still holds
        // "none", no status is written, and the process keeps running.
        execute(properties("AI-none", cont, "onFailure", "continue", "variable", "summary"));
        assertEquals("none", workflow().getProcessVariable(cont.getProcessId(), "summary"));
        assertNull(workflow().getProcessVariable(cont.getProcessId(), "status"));
        assertEquals("open.running", workflow().getRunningProcessById(cont.getProcessId()).getState());

        WorkflowAssignment status = startProcess();
        // The "status" policy writes the failureMarker into the named variable.
        execute(properties("AI-none", status, "onFailure", "status", "failureStatusVariable", "status", "failureMarker", "agent-failed"));
        assertEquals("agent-failed", workflow().getProcessVariable(status.getProcessId(), "status"));
        WorkflowAssignment undeclared = startProcess();
        // A variable the process does not declare stays unset, and the tool does not throw.
        execute(properties("AI-none", undeclared, "onFailure", "status", "failureStatusVariable", "noSuchVariable"));
        assertNull(workflow().getProcessVariable(undeclared.getProcessId(), "noSuchVariable"));

        WorkflowAssignment stop = startProcess();
        // An empty answer is treated as a failure, and "terminate" aborts the process.
        replies(text(""));
        execute(properties("AI-pt", stop, "onFailure", "terminate", "variable", "summary"));
        assertEquals("closed.aborted", workflow().getRunningProcessById(stop.getProcessId()).getState(), "an empty answer is a failure");
        assertEquals("none", workflow().getProcessVariable(stop.getProcessId(), "summary"));
    }

    @Test
    void aFailedStoreRollsBackTheAgentsOwnWrites() throws Exception {
        WorkflowAssignment a = startProcess();
        replies(text("Written by the agent"));
        // The run succeeds and the enhancer writes "summary", but storing to a form that does not
        // exist fails. Under "status" the enhancer's write is undone, and with no failureMarker
        // given "status" becomes "failed".
        execute(properties("AI-ptvar", a, "onFailure", "status", "failureStatusVariable", "status",
                "formDefId", "i8nosuchform", "type", "text", "fieldId", "summary"));
        assertEquals("none", workflow().getProcessVariable(a.getProcessId(), "summary"), "the enhancer's write is undone");
        assertEquals("failed", workflow().getProcessVariable(a.getProcessId(), "status"));

        WorkflowAssignment kept = startProcess();
        replies(text("Written by the agent"));
        execute(properties("AI-ptvar", kept, "onFailure", "continue", "formDefId", "i8nosuchform", "type", "text", "fieldId", "summary"));
        assertEquals("Written by the agent", workflow().getProcessVariable(kept.getProcessId(), "summary"), "continue keeps what was written");
    }

    @Test
    void theRunIsRecordedAgainstTheActivity() throws Exception {
        WorkflowAssignment a = startProcess();
        replies(text("Recorded"));
        execute(properties("AI-pt", a));
        // Several tests run AI-pt, so the loop keeps the run whose process id matches this test's
        // process.
        org.json.JSONArray runs = DbHelper.findAllAgentRuns(null, null, null, null, APP, "Agent AI-pt", null, null, null);
        AgentExecution run = null;
        for (int i = 0; i < runs.length(); i++) {
            AgentExecution e = DbHelper.findExecutionByRunId(runs.getJSONObject(i).getString("runId"));
            if (a.getProcessId().equals(e.getProcessId())) {
                run = e;
            }
        }
        // A sync run from the process tool is tagged PROCESS_TOOL_SYNC, and "Check" is the
        // activity of the assignment startProcess returns.
        assertEquals("PROCESS_TOOL_SYNC", run.getTriggerSource());
        assertEquals(a.getProcessId(), run.getProcessId());
        assertEquals("Check", run.getActivityName());
    }
}
