package org.prinevik.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.dao.AgentAsyncJobDao;
import org.prinevik.ai.agent.lib.AgentProcessTool;
import org.prinevik.ai.agent.model.AgentAsyncJob;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.core.AppContext;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.workflow.model.WorkflowAssignment;

/** Async runs: queued by submitAsync (as the process tool does in async mode) and run by the job executor's poll. */
class AgentJobExecutorTest {

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
        form("i8async");
        // The task prompt's ${question} is filled from the agent's "question" input.
        saveAgent("AI-async", agent("AI-async", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "Check ${question}", "") + "]"));
    }

    static AgentAsyncJobDao dao() {
        return (AgentAsyncJobDao) AppContext.getInstance().getAppContext().getBean("agentAsyncJobDao");
    }

    /** Runs one poll of the executor the bundle context started, and waits until the job has left the queue. */
    static AgentAsyncJob pollUntilDone(String jobId) throws Exception {
        ((AgentJobExecutor) AppContext.getInstance().getAppContext().getBean("agentJobExecutor")).pollAndDispatch();
        // Waits at most 200 rounds of 100 ms, about 20 seconds, checking the DONE and then the
        // FAILED job lists each round.
        for (int i = 0; i < 200; i++) {
            for (String status : new String[]{"DONE", "FAILED"}) {
                for (AgentAsyncJob job : dao().findByStatus(status)) {
                    if (job.getId().equals(jobId)) {
                        return job;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + jobId + " did not finish");
    }

    @Test
    void processToolInBackgroundIsQueuedAndTheExecutorStoresTheAnswer() throws Exception {
        WorkflowAssignment a = startProcess();
        // The "question" input holds a hash variable, which the assertion below expects to be
        // resolved when the job is queued, not when it runs.
        Map<String, Object> agent = new HashMap<>(Map.of("className", "AI-async", "properties", Map.of("question", "the invoice of #assignment.processId#")));
        // With runMode async, execute only queues the job; the answer later goes to field verdict
        // of form i8async and to process variable summary.
        Map<String, Object> props = new HashMap<>(Map.of("agent", agent, "runMode", "async", "formDefId", "i8async",
                "type", "text", "fieldId", "verdict", "variable", "summary", "workflowAssignment", a));
        // The finally block clears the current app even if execute throws, so later code never
        // sees it.
        AppUtil.setCurrentAppDefinition(app());
        try {
            AgentProcessTool tool = new AgentProcessTool();
            tool.setProperties(props);
            tool.execute(props);
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
        // If several pending jobs belong to this process, the loop keeps the last one.
        AgentAsyncJob queued = null;
        for (AgentAsyncJob job : dao().findByStatus("PENDING")) {
            if (a.getProcessId().equals(job.getProcessId())) {
                queued = job;
            }
        }
        assertEquals("AI-async", queued.getAgentId());
        assertNull(record("i8async", a.getProcessId()), "nothing is stored before the executor runs the job");

        requests();
        replies(text("Invoice looks right"));
        AgentAsyncJob done = pollUntilDone(queued.getId());
        assertEquals("DONE", done.getStatus());
        assertEquals("Invoice looks right", record("i8async", a.getProcessId()).getProperty("verdict"));
        assertEquals("Invoice looks right", workflow().getProcessVariable(a.getProcessId(), "summary"));
        // The second message of the request is the task's user prompt.
        String prompt = requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages").getJSONObject(1).getString("content");
        assertEquals("Check the invoice of " + a.getProcessId(), prompt, "hash variables of the inputs are resolved when queued");
    }

    @Test
    void jobsOfAnUnknownAgentOrAGoneProcessFail() throws Exception {
        // A null assignment queues the job with no process attached.
        String unknown = AgentBuilder.submitAsync("AI-nosuch", Map.of("question", "x"), null, app());
        AgentAsyncJob failed = pollUntilDone(unknown);
        assertEquals("FAILED", failed.getStatus());
        assertEquals("Agent not found or returned no response", failed.getErrorMessage());

        WorkflowAssignment a = startProcess();
        workflow().processAbort(a.getProcessId());
        replies(text("Too late"));
        String late = AgentBuilder.submitAsync("AI-async", Map.of("question", "y", "variable", "summary"), a, app());
        AgentAsyncJob lateJob = pollUntilDone(late);
        assertEquals("FAILED", lateJob.getStatus());
        assertEquals("Process instance " + a.getProcessId() + " is no longer running (closed.aborted), so the agent's answer could not be"
                + " stored in workflow variable 'summary'.", lateJob.getErrorMessage());
    }

    @Test
    void aFailedRunIsMarkedFailedInTheHistory() throws Exception {
        // An empty text reply fails the run with "Agent returned empty content".
        replies(text(""));
        String jobId = AgentBuilder.submitAsync("AI-async", Map.of("question", "z"), null, app());
        assertEquals("Agent returned empty content", pollUntilDone(jobId).getErrorMessage());
        AgentExecution execution = null;
        org.json.JSONArray runs = DbHelper.findAllAgentRuns();
        // Scans every run in the history and keeps the last failed run triggered as
        // PROCESS_TOOL_ASYNC.
        for (int i = 0; i < runs.length(); i++) {
            AgentExecution e = DbHelper.findExecutionByRunId(runs.getJSONObject(i).getString("runId"));
            if ("PROCESS_TOOL_ASYNC".equals(e.getTriggerSource()) && e.getStatus() == AgentTraceStatus.FAILED) {
                execution = e;
            }
        }
        assertEquals("AI-async", execution.getAgentId());
        boolean traced = false;
        for (Object t : DbHelper.findTracesByRunId(execution.getRunId())) {
            // The |= makes traced true if any trace of the run has type AsyncJob.
            traced |= ((org.json.JSONObject) t).optString("type").equals("AsyncJob");
        }
        assertEquals(true, traced);
    }
}
