/*
 * Tests SetAgentVariableTool. In an agent run, task 1 sets two variables, one declared and one
 * not. Task 2's AgentVariableAgentPrompt must then list both in its request. Directly, the
 * function description lists the declared names. A value is stored per run id under "agentVar."
 * plus the trimmed name, and a call without a name returns an error result.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.AgentExecutionContext;

class SetAgentVariableToolTest {

    @Test
    void agentRunSetsVariablesTheNextTaskSees() throws Exception {
        JSONObject agent = ToolRun.agent("Remember the customer", ToolRun.element(SetAgentVariableTool.class));
        // Only "customer" is declared; "tier" is set anyway and still shows up in task 2.
        agent.getJSONObject("properties").put("variables", new JSONArray().put(new JSONObject().put("name", "customer").put("defaultValue", "none")));
        agent.getJSONArray("tasks").put(new JSONObject().put("properties", new JSONObject().put("id", "t2").put("label", "Task 2"))
                .put("prompt", new JSONArray().put(ToolRun.element(AgentVariableAgentPrompt.class))
                        .put(ToolRun.element(TextPromptAgentPrompt.class, "msgRole", "USER", "prompt", "Greet the customer"))));
        ToolRun.run(agent, ToolRun.call("set_agent_variable", new JSONObject().put("name", "customer").put("value", "Ada")),
                ToolRun.call("set_agent_variable", new JSONObject().put("name", "tier").put("value", "gold")));
        assertEquals(new JSONArray().put("{\"result\": \"ok\", \"variable\": \"customer\"}").put("{\"result\": \"ok\", \"variable\": \"tier\"}").toString(),
                ToolRun.toolResults().toString());
        JSONArray requests = ToolRun.llmRequests();
        // The last request belongs to task 2, after both tool calls of task 1.
        String task2 = requests.getJSONObject(requests.length() - 1).getJSONObject("body").getJSONArray("messages").toString();
        assertTrue(task2.contains("- customer: Ada") && task2.contains("- tier: gold"), task2);
    }

    @Test
    void variablesAreKeptPerRunAndNeedAName() {
        // agentProperties is passed as a JSON string; the description's variable names are read
        // from it.
        SetAgentVariableTool tool = ToolRun.with(new SetAgentVariableTool(), "agentProperties",
                new JSONObject().put("variables", new JSONArray().put(new JSONObject().put("name", "city")).put(new JSONObject().put("name", "zip"))).toString());
        assertTrue(tool.getFunctions().get(0).getDescription().endsWith(" Available variable names: city, zip."));
        LLMConfig run = new LLMConfig();
        run.setRunId("setVarRun");
        try {
            // The name is trimmed but the value is stored exactly as given, spaces included.
            tool.executeWithTrace(null, run, new ToolExecution("set_agent_variable", new JSONObject().put("name", " city ").put("value", " Oslo ")));
            assertEquals(" Oslo ", AgentExecutionContext.get("setVarRun", "agentVar.city"));
            assertEquals("{\"result\": \"error\", \"message\": \"Variable name is required\"}",
                    tool.executeWithTrace(null, run, new ToolExecution("set_agent_variable", new JSONObject().put("value", "x"))));
        } finally {
            // Clears the run's entries so the static context does not keep them after the test.
            AgentExecutionContext.clearRun("setVarRun");
        }
    }
}
