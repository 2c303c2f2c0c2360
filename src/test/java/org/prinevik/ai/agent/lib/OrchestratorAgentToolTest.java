/*
 * Runs OrchestratorAgentTool inside a real agent run and also calls it directly. Setup creates an
 * AI service whose URL is the LLM service that ToolRun.llm() starts, and makes it the current one.
 * It keeps the previous service's properties so teardown can switch back and then revoke the new
 * service. The first test queues tool calls and orchestrator answers and checks what the run sent
 * back to the LLM. The second test checks the message, app and editor rules. Both tests rely on
 * the global current-AI-service setting and the shared app that setup puts in place.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.workflow.model.service.WorkflowUserManager;

class OrchestratorAgentToolTest {

    /**
     * Properties of the service that was current before setup. When no setting existed this is
     * empty, so teardown skips the switch back.
     */
    private static JSONObject before;

    /** An AI service on the LLM stand-in made the active one in Central Config (the one before is restored after). */
    @BeforeAll
    static void activeAiService() throws Exception {
        String current = ((SetupManager) AppUtil.getApplicationContext().getBean("setupManager")).getSettingValue("CURRENT_AI_SERVICE");
        // optJSONObject falls back to an empty object when the stored setting has no "properties"
        // member.
        before = current == null ? new JSONObject() : new JSONObject(current).optJSONObject("properties", new JSONObject());
        // The whole service definition goes as one form field. customLlmUrl points the OpenAI
        // model class at the test LLM's "/v1", so the orchestrator's own LLM calls are answered
        // from the queued replies.
        JSONObject created = ToolRun.centralConfig("createNewAiService", "_createNewAiServiceData", new JSONObject().put("aiServiceName", "t9-orch")
                .put("modelClass", "OpenAI").put("apiKey", "sk-t9").put("modelName", "gpt-4o-mini").put("customLlmUrl", ToolRun.llm() + "/v1").toString());
        // The message supplier is only evaluated when the assertion fails.
        assertTrue(created.getBoolean("success"), created::toString);
        // Must follow the creation above, because it selects the service by the name just created.
        ToolRun.centralConfig("saveCurrentAiService", "_currentAiService", "t9-orch", "_modelClass", "OpenAI", "_modelName", "gpt-4o-mini");
        // Creates app "t9tools" version 1 if absent; the runs below post under "/app/t9tools/1".
        ToolRun.app();
    }

    @AfterAll
    static void restoreAiService() throws Exception {
        // optString returns "" for a missing key, so an empty "before" leaves the current service
        // as this test set it.
        if (!before.optString("aiService").isEmpty()) {
            ToolRun.centralConfig("saveCurrentAiService", "_currentAiService", before.getString("aiService"),
                    "_modelClass", before.optString("modelClass"), "_modelName", before.optString("modelName"));
        }
        // Runs whether or not a previous service was restored, so the test service never outlives
        // the class.
        ToolRun.centralConfig("revokeMyAiService", "_myAiServiceName", "t9-orch");
    }

    @Test
    void agentRunGetsAPlanThenRunsTheOrchestrator() throws Exception {
        // Replies are taken in order: a tool call for the agent, the plan text for the
        // orchestrator, a second tool call, then the orchestrator's second answer. A null answer
        // function means no user questions are answered. The app path runs the agent inside
        // "t9tools".
        ToolRun.run(ToolRun.agent("Plan a donor app", ToolRun.element(OrchestratorAgentTool.class, "timeoutSeconds", "60")), null, "/app/t9tools/1",
                ToolRun.call("run_orchestrator", new JSONObject().put("message", "Create a donor form with name and amount").put("mode", "plan")),
                new JSONObject().put("text", "Here is the plan.\n<plan>1. Form donor: name, amount</plan>"),
                ToolRun.call("run_orchestrator", new JSONObject().put("message", "Only tell me what exists").put("mode", "Auto")),
                new JSONObject().put("text", "The app has no forms yet."));
        // offered() reads the function list of the agent's first LLM request.
        assertTrue(ToolRun.offered().contains("\"run_orchestrator\""));
        // toolResults() takes the tool messages of the request that carried the most of them.
        // Index 0 is the plan call's result.
        JSONObject plan = new JSONObject(ToolRun.toolResults().getString(0));
        assertEquals("success", plan.getString("status"));
        // The plan's content from inside the <plan> tags must appear in the tool's message.
        assertTrue(plan.getString("message").contains("1. Form donor: name, amount"), plan::toString);
        // "Auto" is not a mode, so it runs as auto: the orchestrator answered without building anything
        assertEquals("{\"message\":\"The app has no forms yet.\",\"status\":\"success\"}",
                new JSONObject(ToolRun.toolResults().getString(1)).toString());
        // Request 1 is the orchestrator's first LLM request, since it directly follows the agent's
        // first tool call.
        String asked = ToolRun.llmRequests().getJSONObject(1).getJSONObject("body").getJSONArray("messages").toString();
        assertTrue(asked.contains("Create a donor form with name and amount"), asked);
    }

    @Test
    void theToolNeedsAMessageAnAppAndAnEditor() {
        // Empty appId and appVersion leave the tool no app of its own, and no run context supplies
        // one here.
        OrchestratorAgentTool noApp = ToolRun.with(new OrchestratorAgentTool(), "appId", "", "appVersion", "");
        assertTrue(noApp.getPropertyOptions().contains("timeoutSeconds"));
        // the registered composers' artifact types, or the fixed list when none is registered
        assertTrue(noApp.getFunctions().get(0).getDescription().contains("form"));
        // A whitespace-only message counts as missing and is rejected before the app is looked up.
        assertEquals("run_orchestrator: 'message' parameter is required",
                assertThrows(AgentException.class, () -> ToolRun.exec(noApp, "run_orchestrator", new JSONObject().put("message", " "))).getMessage());
        // A real message passes the first check and then fails on the app.
        assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(noApp, "run_orchestrator", new JSONObject().put("message", "Build")))
                .getMessage().startsWith("run_orchestrator: cannot determine appId"));
        // only admins and app creators may build, and only in the current app
        WorkflowUserManager users = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // Sets the current app on this thread. The finally block resets it so later tests do not
        // inherit it.
        AppUtil.setCurrentAppDefinition(ToolRun.app());
        try {
            // Checked as the default test user, who may edit the current app but not another app
            // id.
            assertTrue(OrchestratorAgentTool.canCurrentUserEditApp("t9tools"));
            assertFalse(OrchestratorAgentTool.canCurrentUserEditApp("otherApp"));
            // Switching to user "cat" makes the same call fail the editor check instead of the app
            // check.
            users.setCurrentThreadUser("cat");
            assertTrue(assertThrows(AgentException.class, () -> ToolRun.exec(noApp, "run_orchestrator", new JSONObject().put("message", "Build")))
                    .getMessage().endsWith("is not allowed to edit app 't9tools'"));
        } finally {
            // Cleared in finally so the user and app do not leak into other tests running on this
            // thread.
            users.clearCurrentThreadUser();
            AppUtil.setCurrentAppDefinition(null);
        }
    }
}
