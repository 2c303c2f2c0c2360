/*
 * Tests GroupAgentTool, which shows the LLM a single function standing for a set of sub-tools.
 * Calling that function returns a signal object with __subfunctions__ and the group name. The
 * agent run reacts by offering the sub-tools instead of the group, which the first test checks in
 * the recorded LLM requests; the second test checks the signal and the function definition
 * directly.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GroupAgentToolTest {

    @Test
    void agentRunOpensTheGroupThenCallsASubTool() throws Exception {
        // The group's tool array holds two BeanShell sub-tools: the shared adder and a script that
        // doubles argument a.
        JSONObject group = ToolRun.element(GroupAgentTool.class, "functionName", "math_tools", "description", "Arithmetic")
                .put("tool", new JSONArray().put(BeanShellAgentToolTest.adder("add")).put(ToolRun.element(BeanShellAgentTool.class,
                        "name", "twice", "description", "Doubles a number", "arguments", BeanShellAgentToolTest.ARGS,
                        "script", "return \"Twice: \" + (2 * arguments.getInt(\"a\"));")));
        ToolRun.run(ToolRun.agent("Double 21", group),
                ToolRun.call("math_tools", new JSONObject()), ToolRun.call("twice", new JSONObject().put("a", 21)));
        JSONArray requests = ToolRun.llmRequests();
        // first the group alone is offered, then its sub-tools
        assertTrue(ToolRun.offered().contains("\"math_tools\"") && !ToolRun.offered().contains("\"twice\""));
        // The second LLM request follows the group call, so its tools list holds both sub-tools
        // and no longer the group.
        String second = requests.getJSONObject(1).getJSONObject("body").getJSONArray("tools").toString();
        assertTrue(second.contains("\"twice\"") && second.contains("\"add\"") && !second.contains("\"math_tools\""), second);
        // The first result is the text the run returns for the group call, and the second is the
        // doubling script's output for a = 21.
        assertEquals(new JSONArray().put("Sub-tools available. Choose and call the appropriate sub-tool.").put("Twice: 42").toString(),
                ToolRun.toolResults().toString());
    }

    @Test
    void groupSignalsItsSubFunctionsAndNeedsAFunctionName() {
        GroupAgentTool tool = ToolRun.with(new GroupAgentTool(), "functionName", "lookups", "description", "");
        assertTrue(tool.getPropertyOptions().contains("functionName"));
        // An empty description is replaced by the generic text shown here.
        assertEquals("Select this group to access its sub-tools.", tool.getFunctions().get(0).getDescription());
        JSONObject signal = new JSONObject(ToolRun.exec(tool, "lookups", new JSONObject()));
        assertTrue(signal.getBoolean("__subfunctions__"));
        assertEquals("lookups", signal.getString("groupName"));
        // Without a functionName the group defines no function at all.
        assertFalse(ToolRun.with(new GroupAgentTool(), "functionName", "").getFunctions().length() > 0);
    }
}
