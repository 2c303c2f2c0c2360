/*
 * Covers process mode, where a prompt starts a workflow process and the HTTP reply waits on it.
 * Each test sends its prompt asynchronously, finds the started instance through started, then
 * plays the engine's part by setting a variable or a state so the waiting request can finish
 * within 30 seconds. The first test checks that the prompt and history become process variables,
 * that the answer becomes the reply content, and that an unknown process definition gives 500 with
 * a generic message. The second checks that an abort also ends the wait.
 */
package org.prinevik.ai.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.assistant.AssistantFixture.Client;
import org.prinevik.ai.assistant.AssistantFixture.Page;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.service.WorkflowManager;

class ProcessModeTest {

    @Test
    void startsTheProcessAndReturnsItsResult() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu("mode", "processMode"));
        Client c = new Client();
        // Two prompt/response pairs, expected to reach the process unchanged as its "history"
        // variable.
        String history = "[{\"prompt\":\"Hi\",\"response\":\"Hello\"},{\"prompt\":\"Any news?\",\"response\":\"None\"}]";
        // Sent asynchronously so this thread can act as the engine while the request waits.
        CompletableFuture<HttpResponse<String>> pending = c.http.sendAsync(c.postRequest(page, "processMode",
                "prompt", "What is due today?", "chatHistoryString", history), HttpResponse.BodyHandlers.ofString());

        WorkflowManager workflow = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        WorkflowProcess process = started(workflow, "What is due today?");
        assertEquals(history, workflow.getProcessVariable(process.getInstanceId(), "history"));
        // the engine runs the process: its activity sets the result variable and the process completes
        workflow.activityVariable(process.getInstanceId() + "_reply", "answer", "The expense report is due.");
        process.setState("closed.completed");

        HttpResponse<String> r = pending.get(30, TimeUnit.SECONDS);
        assertEquals(200, r.statusCode());
        assertEquals("The expense report is due.", new JSONObject(r.body()).getString("content"));

        // a process the app does not have cannot be started
        HttpResponse<String> unknown = c.post(AssistantFixture.page(AssistantFixture.menu("mode", "processMode", "processDefId", "nosuch")),
                "processMode", "prompt", "hi", "chatHistoryString", "[]");
        assertEquals(500, unknown.statusCode());
        assertEquals("Error processing the request", new JSONObject(unknown.body()).getString("message"));
    }

    @Test
    void anAbortedProcessEndsTheWait() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu("mode", "processMode"));
        Client c = new Client();
        CompletableFuture<HttpResponse<String>> pending = c.http.sendAsync(c.postRequest(page, "processMode",
                "prompt", "Cancel my trip", "chatHistoryString", "[]"), HttpResponse.BodyHandlers.ofString());

        WorkflowManager workflow = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        WorkflowProcess process = started(workflow, "Cancel my trip");
        // the process is aborted instead of completing: the reply comes at once, with the variable as it stands
        workflow.processAbort(process.getInstanceId());

        HttpResponse<String> r = pending.get(30, TimeUnit.SECONDS);
        assertEquals(200, r.statusCode());
        assertEquals("none", new JSONObject(r.body()).getString("content"));
    }

    /** The running instance of the app's process started with that prompt. */
    private static WorkflowProcess started(WorkflowManager workflow, String prompt) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            for (int n = 1; n < 2000; n++) {
                WorkflowProcess p = workflow.getRunningProcessById(n + "_" + AssistantFixture.APP + "_assist");
                if (p != null && "open.running".equals(p.getState()) && prompt.equals(workflow.getProcessVariable(p.getInstanceId(), "prompt"))) {
                    return p;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the process was not started");
    }
}
