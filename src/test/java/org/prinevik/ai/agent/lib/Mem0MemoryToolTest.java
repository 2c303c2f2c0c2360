/*
 * Tests Mem0MemoryTool against a local Mem0-like memory service. With auto-sync on, each run's
 * conversation is stored after the run and the LLM is not offered store; with it off, store is
 * offered and nothing is stored by itself. The last test calls the functions directly through
 * executeWithTrace, giving each ToolExecution task metadata whose agent id and messages store,
 * recall and the deletes work with.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentTaskMetadata;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.standin.services.Mem0StandIn;
import org.prinevik.testing.TestPlatform;

class Mem0MemoryToolTest {

    private static String mem0;

    @BeforeAll
    static void memoryService() {
        // The service is started once and shared, so memories stored by one test are still there
        // in later ones.
        mem0 = TestPlatform.service(Mem0StandIn::main);
    }

    @Test
    void agentRunStoresTheConversationThenRecallsAndQueriesIt() throws Exception {
        // Each function gets its description through its own property.
        JSONObject memory = ToolRun.element(Mem0MemoryTool.class, "baseUrl", mem0 + "/", "apiKey", "m0-key",
                "recallDescription", "Recall", "queryDescription", "Search", "clearDescription", "Clear",
                "deleteByIdDescription", "Delete one", "batchDeleteDescription", "Delete some", "storeDescription", "Store");
        // Auto-sync is on when isAutoSyncMem is not set, so after this run the conversation is
        // stored.
        ToolRun.run(ToolRun.agent("I like green tea and jazz", memory), new JSONObject().put("text", "Noted: tea and jazz."));
        // stored automatically after the run, so the LLM is not offered "store"
        assertFalse(ToolRun.offered().contains("\"store\""));
        assertTrue(ToolRun.offered().contains("\"recall\"") && ToolRun.offered().contains("\"batchDelete\""));
        // The second run recalls both the user message and the assistant reply stored after the
        // first run.
        ToolRun.run(ToolRun.agent("What do I like?", memory), ToolRun.call("recall", new JSONObject()),
                ToolRun.call("query", new JSONObject().put("query", "green tea")));
        JSONArray results = ToolRun.toolResults();
        JSONArray recalled = new JSONArray(results.getString(0));
        assertEquals("I like green tea and jazz", recalled.getJSONObject(0).getString("memory"));
        assertEquals("Noted: tea and jazz.", recalled.getJSONObject(1).getString("memory"));
        // Memories are stored under the user id admin.
        assertEquals("admin", recalled.getJSONObject(0).getString("user_id"));
        assertEquals("I like green tea and jazz", new JSONArray(results.getString(1)).getJSONObject(0).getString("memory"));
    }

    @Test
    void autoSyncSwitchedOffStoresNothingEvenBesideAnotherTool() throws Exception {
        JSONObject memory = ToolRun.element(Mem0MemoryTool.class, "baseUrl", mem0 + "/", "apiKey", "m0-key", "isAutoSyncMem", "false",
                "recallDescription", "Recall", "queryDescription", "Search", "clearDescription", "Clear",
                "deleteByIdDescription", "Delete one", "batchDeleteDescription", "Delete some", "storeDescription", "Store");
        // The extra adder tool shows that having another tool beside memory does not turn storage
        // on.
        ToolRun.run(ToolRun.agent("My locker code is 4711", memory, BeanShellAgentToolTest.adder("add")), new JSONObject().put("text", "Noted."));
        // with auto-sync off the LLM is offered "store" and nothing is stored on its own
        assertTrue(ToolRun.offered().contains("\"store\""));
        ToolRun.run(ToolRun.agent("What do you know?", memory), ToolRun.call("recall", new JSONObject()), new JSONObject().put("text", "Nothing."));
        // The text from the earlier run was never stored, so recall does not contain it.
        assertFalse(ToolRun.toolResults().getString(0).contains("4711"), ToolRun.toolResults().getString(0));
    }

    @Test
    void storeRecallAndTheThreeDeletes() {
        // An empty isAutoSyncMem still lists store among the six functions.
        Mem0MemoryTool tool = ToolRun.with(new Mem0MemoryTool(), "baseUrl", mem0, "apiKey", "m0-key", "isAutoSyncMem", "");
        assertTrue(tool.getPropertyOptions().contains("isAutoSyncMem"));
        assertEquals(6, tool.getFunctions().length());
        AgentTaskMetadata metadata = new AgentTaskMetadata();
        metadata.setAgentId("t9-mem-agent");
        Messages chat = new Messages();
        chat.add(new Message(Message.Role.SYSTEM, "You are kind."));
        chat.add(new Message(Message.Role.USER, "My dog is Rex"));
        // The assistant message has two text parts, which the stored memory joins with a newline.
        chat.add(new Message("{\"role\": \"assistant\", \"content\": [{\"type\": \"text\", \"text\": \"Rex\"}, {\"type\": \"text\", \"text\": \"is a good name\"}]}"));
        chat.add(new Message("call_1", "tool output"));
        chat.add(new Message(Message.Role.USER, "My cat is Tom"));
        metadata.setMessages(chat);
        // Of these five messages only the two user messages and the assistant reply become
        // memories, so the system prompt and the tool output are skipped and three are added.
        JSONArray added = new JSONArray(tool.executeWithTrace(null, new LLMConfig(), new ToolExecution("store", new JSONObject(), metadata)));
        assertEquals(3, added.length());
        assertEquals("Rex\nis a good name", added.getJSONObject(1).getString("memory"));
        String rex = added.getJSONObject(0).getString("id");
        assertEquals("{\"result\": \"deleted\"}", exec(tool, metadata, "deleteById", new JSONObject().put("memory_id", rex)));
        // After one delete, two of this agent's memories remain.
        assertEquals(2, own(tool, metadata));
        assertTrue(exec(tool, metadata, "batchDelete", new JSONObject().put("memory_ids", new JSONArray().put(added.getJSONObject(1).getString("id"))))
                .contains("Successfully deleted 1 memories"));
        assertEquals("{\"result\": \"cleared\"}", exec(tool, metadata, "clear", new JSONObject()));
        // After clear, a query finds nothing and returns an empty array.
        assertEquals("[]", exec(tool, metadata, "query", new JSONObject().put("query", "cat")));
        // harmless mistakes come back as error results
        assertEquals("{\"error\": \"Memory ID is required for deletion.\"}", exec(tool, metadata, "deleteById", new JSONObject().put("memory_id", "")));
        assertEquals("{\"error\": \"No memory IDs provided for batch deletion.\"}", exec(tool, metadata, "batchDelete", new JSONObject().put("memory_ids", new JSONArray())));
        // Deleting the same id a second time gets 404 from the service, returned as an error
        // object rather than thrown.
        assertTrue(exec(tool, metadata, "deleteById", new JSONObject().put("memory_id", rex)).startsWith("{\"error\": \"Mem0 DELETE failed, HTTP 404"));
        assertEquals("{\"error\": \"Unknown function: forget\"}", exec(tool, metadata, "forget", new JSONObject()));
    }

    /** The recalled memories this agent keeps (recall lists the user's memories of every agent). */
    private static int own(Mem0MemoryTool tool, AgentTaskMetadata metadata) {
        // Counts the recalled entries whose agent_id matches; optString gives an empty string for
        // entries without one, so those are not counted.
        JSONArray all = new JSONArray(exec(tool, metadata, "recall", new JSONObject()));
        int own = 0;
        for (int i = 0; i < all.length(); i++) {
            own += "t9-mem-agent".equals(all.getJSONObject(i).optString("agent_id")) ? 1 : 0;
        }
        return own;
    }

    /**
     * Runs one function with a fresh LLMConfig and null as the first argument, returning the
     * result text unchanged.
     */
    private static String exec(Mem0MemoryTool tool, AgentTaskMetadata metadata, String function, JSONObject args) {
        return tool.executeWithTrace(null, new LLMConfig(), new ToolExecution(function, args, metadata));
    }
}
