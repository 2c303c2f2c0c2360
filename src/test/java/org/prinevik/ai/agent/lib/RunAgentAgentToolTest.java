/*
 * Tests RunAgentAgentTool, which offers a stored sub-agent to a parent agent as one function.
 * Setup saves builder definition "AI-t9poet" of type agent in the shared app. Its prompt has
 * ${topic} and ${style} placeholders that match its two declared text inputs. The tests cover a
 * parent run that passes its history on, a direct call with full trace, an unknown agent id, and
 * how history is filtered and capped.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppUtil;

class RunAgentAgentToolTest {

    /**
     * Shared by setup, which attaches the definition to it, and by the second test, which makes it
     * the current app.
     */
    private static AppDefinition app;

    /** An app holding the sub-agent "AI-t9poet", as the Agent Builder saves it. */
    @BeforeAll
    static void appWithASubAgent() throws Exception {
        app = ToolRun.app();
        // ToolRun.agent gives a one-task agent. Its properties then get the id, name, description
        // and inputs as the Agent Builder saves them.
        JSONObject poet = ToolRun.agent("Write a short poem about ${topic} in ${style} style");
        poet.getJSONObject("properties").put("id", "AI-t9poet").put("name", "Poet").put("description", "Writes poems")
                .put("inputs", new JSONArray().put(input("topic")).put(input("style")));
        BuilderDefinition def = new BuilderDefinition();
        def.setId("AI-t9poet");
        def.setName("Poet");
        def.setType("agent");
        def.setJson(poet.toString());
        // Binds the definition to the app, so it is found when that app is current or the run is
        // under its path.
        def.setAppDefinition(app);
        ((BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao")).add(def);
    }

    private static JSONObject input(String name) {
        return new JSONObject().put("name", name).put("label", name).put("description", "The " + name).put("type", "text");
    }

    private static JSONObject tool(String agentId, String traceLevel) {
        // With "history" propagation and a cap of 5, the parent's conversation is passed to the
        // sub-agent. The trace level varies per test.
        return ToolRun.element(RunAgentAgentTool.class, "agentId", agentId, "functionName", "ask_poet",
                "contextPropagation", "history", "maxContextMessages", "5", "traceLevel", traceLevel);
    }

    @Test
    void agentRunAsksTheSubAgent() throws Exception {
        // The first reply makes the parent call ask_poet, and the second answers the sub-agent's
        // own LLM request.
        ToolRun.run(ToolRun.agent("I need a poem about rain", tool("AI-t9poet", "summary")), null, "/app/t9tools/1",
                ToolRun.call("ask_poet", new JSONObject().put("topic", "rain").put("style", "haiku")),
                new JSONObject().put("text", "Soft rain on the roof"));
        // The function is named by functionName and described with the sub-agent's description.
        assertTrue(ToolRun.offered().contains("\"ask_poet\"") && ToolRun.offered().contains("Writes poems"));
        JSONArray requests = ToolRun.llmRequests();
        // Request 1 is the sub-agent's request, sent while the parent waits for the tool result.
        String sub = requests.getJSONObject(1).getJSONObject("body").getJSONArray("messages").toString();
        // the sub-agent got its inputs and the parent's conversation
        assertTrue(sub.contains("Write a short poem about rain in haiku style") && sub.contains("I need a poem about rain"), sub);
        // At "summary" trace level the result is this labelled plain text, not JSON.
        assertEquals("[Sub-Agent Result]\nAnswer: Soft rain on the roof\n", ToolRun.toolResults().getString(0));
    }

    @Test
    void functionComesFromTheSubAgentAndAnUnknownAgentGivesNothing() throws Exception {
        AppUtil.setCurrentAppDefinition(app);
        try {
            RunAgentAgentTool tool = ToolRun.with(new RunAgentAgentTool(), tool("AI-t9poet", "full"));
            assertTrue(tool.getPropertyOptions().contains("contextPropagation"));
            JSONObject params = tool.getFunctions().get(0).getJSONObject("function").getJSONObject("parameters").getJSONObject("properties");
            // A TreeSet sorts the parameter names, so the comparison does not depend on JSON key
            // order.
            assertEquals("[style, topic]", new java.util.TreeSet<>(params.keySet()).toString());
            assertTrue(tool.getRenderHtml().contains("<dd>ask_poet</dd>") && tool.getRenderHtml().contains("<dd>Writes poems</dd>"));
            // Queued directly, because no parent run queues replies here.
            ToolRun.replies(new JSONObject().put("text", "Snow falls"));
            // At "full" trace level the result is JSON with the answer and a trace that includes
            // the filled prompt.
            JSONObject full = new JSONObject(tool.executeWithTrace(null, new LLMConfig(), new ToolExecution("ask_poet",
                    new JSONObject().put("topic", "snow").put("style", "free"))));
            assertEquals("Snow falls", full.getString("answer"));
            assertTrue(full.getJSONArray("trace").toString().contains("Write a short poem about snow in free style"));
            RunAgentAgentTool unknown = ToolRun.with(new RunAgentAgentTool(), tool("AI-t9none", "none"));
            assertTrue(unknown.getRenderHtml().startsWith("<div><div class=\"text-error\">"));
            // an agent that offers this tool still starts, the tool just offers no function
            assertEquals(0, unknown.getFunctions().length());
            // Executing the missing function gives an empty string, not an exception.
            assertEquals("", ToolRun.exec(unknown, "ask_poet", new JSONObject().put("topic", "x")));
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
    }

    @Test
    void onlyTheLastUserAndAssistantTextsArePassedOn() {
        // The history holds a system rule and three user/assistant pairs, where each assistant
        // message has a padded text block plus a tool_use block. It then ends with an assistant
        // message that only has tool_calls, and a tool result.
        Messages history = new Messages();
        history.add(new Message(Message.Role.SYSTEM, "rules"));
        for (int i = 1; i <= 3; i++) {
            history.add(new Message(Message.Role.USER, "question " + i));
            history.add(new Message("{\"role\": \"assistant\", \"content\": [{\"type\": \"text\", \"text\": \" answer " + i + " \"}, {\"type\": \"tool_use\"}]}"));
        }
        history.add(new Message("{\"role\": \"assistant\", \"content\": null, \"tool_calls\": [{}]}"));
        history.add(new Message("call_9", "tool result"));
        // With a limit of 3, the system, tool-call-only and tool messages are dropped and the text
        // blocks are trimmed. The last three remaining are answer 2, question 3 and answer 3.
        Messages kept = new RunAgentAgentTool().filterAndLimitMessages(history, 3);
        assertEquals("[{\"role\":\"assistant\",\"content\":\"answer 2\"},{\"role\":\"user\",\"content\":\"question 3\"},"
                + "{\"role\":\"assistant\",\"content\":\"answer 3\"}]", kept.toString());
    }
}
