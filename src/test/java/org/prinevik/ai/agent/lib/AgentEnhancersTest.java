/*
 * Checks the six answer enhancers, first chained inside one agent run started from a process
 * activity, then one at a time through a helper that calls enhance directly. In the chained run
 * each enhancer gets the previous one's changed answer, and the stored values reach a process
 * variable, a form record keyed by the process id, and the next task's prompt. The direct calls
 * set properties from key/value pairs and give each enhancer a real OpenAIAgentLLM pointed at the
 * stub. Each then checks one enhancer's rules on extraction, storage, missing data, journaling and
 * script errors. Run-scoped state in AgentExecutionContext and RollbackJournal is cleared in
 * finally blocks.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancer;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.rollback.RollbackJournal;
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.workflow.model.WorkflowAssignment;

/** The six enhancers: chained in one agent run from a process activity, then each one's rules through enhance. */
class AgentEnhancersTest {

    /**
     * Package prefix that turns a simple enhancer name into the className the agent JSON expects.
     */
    static final String L = "org.prinevik.ai.agent.lib.";

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
        form("i8totals");
    }

    /**
     * One enhancer element as the agent JSON holds it: the class name plus its properties object.
     */
    static String el(String simpleName, JSONObject props) {
        return new JSONObject().put("className", L + simpleName).put("properties", props).toString();
    }

    @Test
    void enhancersReworkAndStoreTheAnswerOfARun() throws Exception {
        // Order matters: the code block is cut out, parsed as JSON without the LLM, and
        // order.total is stored as agent variable "total" and mapped into the form. The script
        // then appends " (checked)", and the result is stored in process variable "summary".
        String enhancers = "\"enhancer\": [" + String.join(",",
                el("CodeExtractorAgentEnhancer", new JSONObject()),
                el("JsonExtractorAgentEnhancer", new JSONObject().put("llmParse", "No")),
                el("StoreToAgentVariableAgentEnhancer", new JSONObject().put("variableName", "total").put("source", "json").put("jsonPath", "order.total")),
                el("StoreToFormAgentEnhancer", new JSONObject().put("formDefId", "i8totals").put("type", "json")
                        .put("fieldMapping", new JSONArray().put(new JSONObject().put("field", "total").put("jsonObjectName", "order.total"))
                                .put(new JSONObject().put("field", "currency").put("jsonObjectName", "order.currency")))),
                el("BeanShellAgentEnhancer", new JSONObject().put("script", "response.setContent(response.getContent() + \" (checked)\");")),
                el("StoreToVariableAgentEnhancer", new JSONObject().put("variable", "summary"))) + "]";
        // Task t2's ${total} is filled from the agent variable set by t1's enhancer.
        saveAgent("AI-enh", agent("AI-enh", llm("OpenAIAgentLLM", "/v1"),
                "[" + task("t1", "Total of ${question}", enhancers) + "," + task("t2", "Say the total ${total}", "") + "]"));
        // Running with a workflow assignment gives the enhancers a process to store the variable
        // on and a process id to use as the form record id.
        WorkflowAssignment a = startProcess();
        requests();
        // Replies are used in order: the first answers t1 (prose around a fenced JSON block), the
        // second answers t2.
        replies(text("Here it is:\n```json\n{\"order\": {\"total\": 42, \"currency\": \"EUR\"}}\n```\nAnything else?"), text("The total is 42"));
        AppUtil.setCurrentAppDefinition(app());
        Response r;
        try {
            r = AgentBuilder.runAgent("AI-enh", new HashMap<>(Map.of("question", "order 7")), a);
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
        assertEquals("The total is 42", r.getContent());
        // The JSON extractor re-serialises compactly, so the spaces of the model's reply are gone.
        String stored = "{\"order\":{\"total\":42,\"currency\":\"EUR\"}}";
        assertEquals(stored + " (checked)", workflow().getProcessVariable(a.getProcessId(), "summary"), "each enhancer works on the previous one's result");
        assertEquals("42", record("i8totals", a.getProcessId()).getProperty("total"), "a single row takes the process record");
        assertEquals("EUR", record("i8totals", a.getProcessId()).getProperty("currency"));
        // The second recorded call is t2's; its last message is the filled task prompt.
        JSONArray second = requests().getJSONObject(1).getJSONObject("body").getJSONArray("messages");
        assertEquals("Say the total 42", second.getJSONObject(second.length() - 1).getString("content"), "the agent variable fills the next prompt");
    }

    /** Runs the enhancer's enhance on an answer, as a task does, and returns the (changed) answer. */
    static Response enhance(AgentEnhancer enhancer, String answer, LLMConfig config, Object... keyValues) {
        Map<String, Object> props = new HashMap<>();
        // Arguments alternate key and value; an odd count ends in ArrayIndexOutOfBoundsException
        // on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        ((PropertyEditable) enhancer).setProperties(props);
        Response response = new Response(answer);
        AppUtil.setCurrentAppDefinition(app());
        try {
            // An anonymous subclass whose initializer copies the stub LLM's properties, so an
            // enhancer that asks the LLM (llmParse Yes) reaches the stub.
            enhancer.enhance(new OpenAIAgentLLM() {{
                setProperties(new HashMap<>(llm("OpenAIAgentLLM", "/v1").getJSONObject("properties").toMap()));
            }}, config, response);
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
        return response;
    }

    static Response enhance(AgentEnhancer enhancer, String answer, Object... keyValues) {
        LLMConfig config = new LLMConfig();
        // nanoTime gives each call its own run id, so agent variables of one call never meet
        // another's.
        config.setRunId("i8-enh-" + System.nanoTime());
        return enhance(enhancer, answer, config, keyValues);
    }

    @Test
    void codeAndJsonExtractionRules() throws Exception {
        assertEquals("no code here", enhance(new CodeExtractorAgentEnhancer(), "no code here").getContent());
        // Only the first fenced block is taken, without its language tag, and its trailing newline
        // is kept.
        assertEquals("print(1)\n", enhance(new CodeExtractorAgentEnhancer(), "Run:\n```python\nprint(1)\n```\nand\n```sh\nls\n```").getContent(), "the first block wins");
        assertEquals("SELECT 1", enhance(new CodeExtractorAgentEnhancer(), "```sql\nSELECT 1").getContent(), "an open block runs to the end");
        // A block holding only spaces counts as empty, so the answer is left as it was.
        assertEquals("```\n   ```", enhance(new CodeExtractorAgentEnhancer(), "```\n   ```").getContent(), "an empty block keeps the answer");

        // The array is found inside prose and re-serialised, so "[1, 2]" becomes "[1,2]".
        assertEquals("[1,2]", enhance(new JsonExtractorAgentEnhancer(), "The list is [1, 2] as asked.", "llmParse", "No").getContent());
        AgentException none = assertThrows(AgentException.class, () -> enhance(new JsonExtractorAgentEnhancer(), "Sorry, no data.", "llmParse", "No"));
        assertEquals("No JSON found in the response", none.getMessage());

        requests();
        replies(text("{\"fixed\": true}"));
        // With llmParse Yes, the broken JSON goes to the LLM prefixed by the prompt property, and
        // the stub's fix is parsed and compacted.
        assertEquals("{\"fixed\":true}", enhance(new JsonExtractorAgentEnhancer(), "Result: {\"fixed\": tru, \"x\": }",
                "llmParse", "Yes", "prompt", "Fix this JSON: ").getContent());
        JSONArray asked = requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages");
        assertEquals("Fix this JSON: Result: {\"fixed\": tru, \"x\": }", asked.getJSONObject(0).getString("content"));
    }

    @Test
    void storeEnhancersRules() throws Exception {
        LLMConfig config = new LLMConfig();
        config.setRunId("i8-store-" + System.nanoTime());
        try {
            // Values are stored in AgentExecutionContext under the run id and "agentVar." plus the
            // name; with source json, the dotted path a.b picks the array.
            enhance(new StoreToAgentVariableAgentEnhancer(), "{\"a\": {\"b\": [1, 2]}}", config, "variableName", "list", "source", "json", "jsonPath", "a.b");
            assertEquals("[1,2]", AgentExecutionContext.get(config.getRunId(), "agentVar.list"));
            enhance(new StoreToAgentVariableAgentEnhancer(), "plain words", config, "variableName", "text", "source", "content");
            assertEquals("plain words", AgentExecutionContext.get(config.getRunId(), "agentVar.text"));
            // A path that is not found stores an empty string rather than nothing.
            enhance(new StoreToAgentVariableAgentEnhancer(), "{\"a\": {\"b\": 1}}", config, "variableName", "missing", "source", "json", "jsonPath", "a.x");
            assertEquals("", AgentExecutionContext.get(config.getRunId(), "agentVar.missing"));
            // A blank variable name stores nothing at all.
            enhance(new StoreToAgentVariableAgentEnhancer(), "ignored", config, "variableName", " ");
            assertNull(AgentExecutionContext.get(config.getRunId(), "agentVar. "));
        } finally {
            // Clears this run's variables even when an assertion fails.
            AgentExecutionContext.clearRun(config.getRunId());
        }

        // The text type writes the whole answer into a single field of the given record.
        enhance(new StoreToFormAgentEnhancer(), "Looks fine", "formDefId", "i8totals", "type", "text", "fieldId", "note", "recordId", "i8-rec-1");
        assertEquals("Looks fine", record("i8totals", "i8-rec-1").getProperty("note"));
        Object[] fields = {new HashMap<>(Map.of("fieldId", "total", "description", "sum"))};
        // jsonAutoMap reads the fenced JSON and keeps only keys named in the fields list, so
        // "unknown" is dropped.
        enhance(new StoreToFormAgentEnhancer(), "```json\n{\"total\": 7, \"unknown\": \"x\"}\n```",
                "formDefId", "i8totals", "type", "jsonAutoMap", "fields", fields, "recordId", "i8-rec-2");
        assertEquals("7", record("i8totals", "i8-rec-2").getProperty("total"));
        assertNull(record("i8totals", "i8-rec-2").getProperty("unknown"), "only the fields to fill are stored");
        // No record id is given here, and no listed field appears in the answer, which throws.
        AgentException noField = assertThrows(AgentException.class, () -> enhance(new StoreToFormAgentEnhancer(), "{\"x\": 1}",
                "formDefId", "i8totals", "type", "jsonAutoMap", "fields", fields));
        assertTrue(noField.getMessage().startsWith("The AI response has none of the Fields to Fill configured for form 'i8totals'"), noField.getMessage());
        // Without a fields list, keys are matched against the form's own fields; the error lists
        // the unmatched keys, here [x].
        AgentException noFormField = assertThrows(AgentException.class, () -> enhance(new StoreToFormAgentEnhancer(), "{\"x\": 1}",
                "formDefId", "i8totals", "type", "jsonAutoMap"));
        assertTrue(noFormField.getMessage().startsWith("None of the keys in the AI response [x] match a field of form 'i8totals'"), noFormField.getMessage());
        assertThrows(AgentException.class, () -> enhance(new StoreToFormAgentEnhancer(), "not json", "formDefId", "i8totals", "type", "jsonAutoMap"));
        assertNull(record("i8totals", "i8-none"));
        // a JSON null is stored as no value, and a null id leaves the record id to the configured one
        Object[] withId = {new HashMap<>(Map.of("fieldId", "id")), new HashMap<>(Map.of("fieldId", "total")), new HashMap<>(Map.of("fieldId", "currency"))};
        enhance(new StoreToFormAgentEnhancer(), "{\"id\": null, \"total\": 5, \"currency\": null}",
                "formDefId", "i8totals", "type", "jsonAutoMap", "fields", withId, "recordId", "i8-rec-3");
        assertEquals("5", record("i8totals", "i8-rec-3").getProperty("total"));
        assertEquals("", record("i8totals", "i8-rec-3").getProperty("currency"));
        // A JSON null id does not become a record named "null"; the configured recordId is used
        // instead.
        assertNull(record("i8totals", "null"));
        // an answer the json type cannot read is a failure, not a success
        Object[] mapping = {new HashMap<>(Map.of("field", "total", "jsonObjectName", "total"))};
        assertThrows(AgentException.class, () -> enhance(new StoreToFormAgentEnhancer(), "{\"total\": ",
                "formDefId", "i8totals", "type", "json", "fieldMapping", mapping));
        // a text stored as a new row is journaled as an insert, so the run can undo it
        LLMConfig journaled = new LLMConfig();
        journaled.setRunId("i8-journal-" + System.nanoTime());
        // A journal is opened for the run id before the insert, so the store is recorded as one
        // undoable entry.
        RollbackJournal.begin(journaled.getRunId());
        try {
            enhance(new StoreToFormAgentEnhancer(), "New note", journaled, "formDefId", "i8totals", "type", "text", "fieldId", "note");
            assertEquals(1, RollbackJournal.size(journaled.getRunId()));
        } finally {
            // Closes the journal even when an assertion fails.
            RollbackJournal.end(journaled.getRunId());
        }

        // Calling an undefined method in the script surfaces as an AgentException with a message.
        AgentException script = assertThrows(AgentException.class, () -> enhance(new BeanShellAgentEnhancer(), "x", "script", "undefinedCall();"));
        assertTrue(script.getMessage() != null);
    }
}
