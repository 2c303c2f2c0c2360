/*
 * Tests a tool that runs a configured script as a model-callable function, whose arguments come
 * from an argument grid. The adder helper builds the shared element configuration, and ToolRun
 * drives both a scripted agent run and direct calls. The first test checks the results the model
 * receives after two calls. The second test checks the generated function schema and that script
 * failures surface as AgentException.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.Function;

class BeanShellAgentToolTest {

    /**
     * Argument grid rows: "a" is required and "b" is not, which is why the schema gives b the type
     * ["integer","null"] while a stays "integer".
     */
    static final JSONArray ARGS = new JSONArray()
            .put(new JSONObject().put("name", "a").put("type", "integer").put("description", "First").put("required", "true"))
            .put(new JSONObject().put("name", "b").put("type", "integer").put("description", "Second").put("required", "false"));

    static JSONObject adder(String name) {
        // The script reads a with getInt, which throws when a is absent, and reads b with optInt
        // defaulting to 0, so {a:7} yields "Sum: 7".
        return ToolRun.element(BeanShellAgentTool.class, "name", name, "description", "Adds two numbers", "arguments", ARGS,
                "script", "return \"Sum: \" + (arguments.getInt(\"a\") + arguments.optInt(\"b\", 0));");
    }

    @Test
    void agentRunCallsTheScriptTwice() throws Exception {
        ToolRun.run(ToolRun.agent("Add 2 and 3, then 10 and 20", adder("add")),
                ToolRun.call("add", new JSONObject().put("a", 2).put("b", 3)),
                ToolRun.call("add", new JSONObject().put("a", 10).put("b", 20)));
        // Results come back in call order: 2+3 gives "Sum: 5" and 10+20 gives "Sum: 30".
        assertEquals(new JSONArray().put("Sum: 5").put("Sum: 30").toString(), ToolRun.toolResults().toString());
    }

    @Test
    void functionComesFromTheArgumentGridAndScriptErrorsFailTheCall() {
        BeanShellAgentTool tool = ToolRun.with(new BeanShellAgentTool(), adder("add"));
        assertTrue(tool.getPropertyOptions().contains("\"script\""));
        Function f = tool.getFunctions().get(0);
        JSONObject params = f.getJSONObject("function").getJSONObject("parameters");
        assertEquals("integer", params.getJSONObject("properties").getJSONObject("a").getString("type"));
        assertEquals("[\"integer\",\"null\"]", params.getJSONObject("properties").getJSONObject("b").getJSONArray("type").toString());
        assertEquals("Sum: 7", ToolRun.exec(tool, "add", new JSONObject().put("a", 7)));
        // a missing required argument makes the script fail, which fails the call
        assertThrows(AgentException.class, () -> ToolRun.exec(tool, "add", new JSONObject()));
        // With this configuration, whose script returns the number 42, the call also ends in
        // AgentException.
        BeanShellAgentTool number = ToolRun.with(new BeanShellAgentTool(), "name", "n", "description", "", "script", "return 42;");
        assertThrows(AgentException.class, () -> ToolRun.exec(number, "n", new JSONObject()));
    }
}
