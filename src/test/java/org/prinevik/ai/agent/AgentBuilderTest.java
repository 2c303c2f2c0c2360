/*
 * Tests the agent builder plug-in in two ways: by calling AgentBuilder directly (getBuilderResult,
 * createNewJSON, builderPreview) and through its service URL, where the action parameter picks the
 * operation. LLM answers are queued with replies and consumed in order. The requests the LLM
 * classes send are read back with requests(), and stored runs are checked with
 * DbHelper.findExecutionByRunId. Stored executions and saved agents persist across tests, so each
 * test uses its own run IDs and agent IDs. Several tests call requests() once and discard the
 * result before a run, so a later call sees only that run's requests.
 */
package org.prinevik.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentExecution;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.AgentTemplate;
import org.prinevik.ai.agent.model.AgentTraceStatus;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.config.utils.SkillStore;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class AgentBuilderTest {

    /**
     * Service URL of the AgentBuilder plug-in; each test appends ?action= to choose what the
     * service does.
     */
    static final String AB = SERVICE + "org.prinevik.ai.agent.AgentBuilder/service";
    static final String LIB = "org.prinevik.ai.agent.lib.";

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
    }

    /**
     * A JSON fragment, not an object, which task() splices into a task. The doubled backslashes in
     * the text block become \" in the JSON, so the script reads arguments "a" and "b" and returns
     * their sum as text: a=2, b=3 gives "5".
     */
    static final String ADD_TOOL = """
        "tool": [{"className": "org.prinevik.ai.agent.lib.BeanShellAgentTool", "properties": {"name": "add", "description": "Adds two numbers",
          "arguments": [{"name": "a", "type": "integer", "description": "first", "required": "true"}, {"name": "b", "type": "integer", "description": "second", "required": "true"}],
          "script": "return String.valueOf(arguments.getInt(\\"a\\") + arguments.getInt(\\"b\\"));"}}]""";

    /**
     * Request body for the runAgent action. inputs is sent as a JSON string, not a nested object,
     * and runId names the stored execution.
     */
    static JSONObject run(String json, String question, String runId) {
        return new JSONObject().put("json", json).put("inputs", new JSONObject().put("question", question).toString()).put("runId", runId);
    }

    /**
     * Builds the config map for getBuilderResult with an output mode, a run ID and the fixed input
     * question "What now?". more must alternate a String key and its value: the loop steps by two,
     * so an odd length reads past the end.
     */
    static Object result(String json, String mode, String runId, Object... more) {
        Map<String, Object> config = new HashMap<>();
        config.put(AgentExecutionConstants.ConfigKey.OUTPUT.val(), mode);
        config.put(AgentExecutionConstants.ConfigKey.RUN_ID.val(), runId);
        config.put("properties", new HashMap<>(Map.of("question", "What now?")));
        for (int i = 0; i < more.length; i += 2) {
            config.put((String) more[i], more[i + 1]);
        }
        return new AgentBuilder().getBuilderResult(json, config);
    }

    /**
     * Runs in EXECUTION mode and returns only the response text.
     */
    static String content(String json, String runId) {
        return ((Response) result(json, AgentExecutionConstants.OutputMode.EXECUTION.val(), runId)).getContent();
    }

    /**
     * One definition is used in four modes. Plain execution consumes the first queued reply and
     * streamed execution the second. Streaming without an HTTP response returns null, and
     * PROPERTY_OPTIONS returns the agent's pages as JSON text. Describing the agent stores no
     * execution for its run ID.
     */
    @Test
    void theBuilderResultRunsStreamsOrDescribesTheAgent() throws Exception {
        String json = agent("AI-modes", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "${question}", "") + "]");
        replies(text("Plain run"), text("Streamed run"));
        assertEquals("Plain run", content(json, "i8-mode-1"));
        StringWriter sse = new StringWriter();
        Response streamed = (Response) result(json, AgentExecutionConstants.OutputMode.EXECUTION_STREAM.val(), "i8-mode-2",
                AgentExecutionConstants.ConfigKey.HTTP_RESPONSE.val(), response(sse));
        assertEquals("Streamed run", streamed.getContent());
        // The stream opens with an ":ok" comment line and then trace events, one of which carries
        // status END.
        assertTrue(sse.toString().startsWith(":ok\n\nevent: agent-trace-event\n"), sse.toString());
        assertTrue(sse.toString().contains("\"status\":\"END\""));
        assertEquals(null, result(json, AgentExecutionConstants.OutputMode.EXECUTION_STREAM.val(), "i8-mode-3"), "streaming needs a response");
        JSONArray options = new JSONArray((String) result(json, AgentExecutionConstants.OutputMode.PROPERTY_OPTIONS.val(), "i8-mode-4"));
        assertEquals("Agent AI-modes", options.getJSONObject(0).getString("title"));
        assertEquals(null, DbHelper.findExecutionByRunId("i8-mode-4"), "describing an agent does not run it");
    }

    /**
     * A definition with no LLM entry, an unknown LLM class, an empty task list and an unknown
     * prompt class each return a message instead of an answer. The two class-loading failures are
     * also stored as FAILED runs.
     */
    @Test
    void runsReportWhatTheyLackAndSkipDisabledElements() throws Exception {
        JSONObject llm = llm("OpenAIAgentLLM", "/v1");
        assertEquals(AgentBuilder.ERR_AGENT_NOT_FOUND, content("{\"properties\": {\"id\": \"x\", \"name\": \"x\", \"inputs\": []}, \"tasks\": []}", "i8-lack-1"));
        assertEquals(AgentBuilder.ERR_LLM_NOT_AVAILABLE, content(agent("AI-nollm", new JSONObject().put("className", LIB + "NoSuchLLM")
                .put("properties", new JSONObject()), "[]"), "i8-lack-2"));
        assertEquals(AgentTraceStatus.FAILED, DbHelper.findExecutionByRunId("i8-lack-2").getStatus());
        assertEquals("No task was configured.", content(agent("AI-notask", llm, "[]"), "i8-lack-3"));
        assertEquals("AgentPrompt class could not be loaded: " + LIB + "NoSuchPrompt", content(agent("AI-noprompt", llm,
                "[" + task("t1", "x", "") .replace("TextPromptAgentPrompt", "NoSuchPrompt") + "]"), "i8-lack-4"));
        assertEquals(AgentTraceStatus.FAILED, DbHelper.findExecutionByRunId("i8-lack-4").getStatus());

        requests();
        replies(text("Only the enabled prompt"));
        // Three prompts: one enabled by default, one with isEnabled "false", and an unknown class
        // with isEnabled "". The run succeeds, so the empty flag also skips that prompt; loaded,
        // its class would fail as in i8-lack-4.
        String disabled = ", \"prompt\": [{\"className\": \"" + LIB + "TextPromptAgentPrompt\", \"properties\": {\"msgRole\": \"USER\", \"prompt\": \"first\"}},"
                + "{\"className\": \"" + LIB + "TextPromptAgentPrompt\", \"properties\": {\"msgRole\": \"USER\", \"prompt\": \"off\", \"isEnabled\": \"false\"}},"
                + "{\"className\": \"" + LIB + "NoSuchPrompt\", \"properties\": {\"isEnabled\": \"\"}}]";
        JSONObject def = new JSONObject(agent("AI-disabled", llm, "[]"));
        def.put("tasks", new JSONArray().put(new JSONObject("{\"properties\": {\"id\": \"t1\", \"label\": \"T\"}" + disabled + "}")));
        assertEquals("Only the enabled prompt", content(def.toString(), "i8-lack-5"));
        JSONArray sent = requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages");
        assertEquals("first", sent.getJSONObject(sent.length() - 1).getString("content"));
        // Two messages are sent: the first message and the enabled prompt "first", which comes
        // last; the disabled "off" prompt is never sent.
        assertEquals(2, sent.length());
    }

    @Test
    void aTaskThatOverrunsItsTimeoutFailsTheRun() throws Exception {
        // The tool sleeps for five seconds while the task allows one. The run returns the timeout
        // message in under four seconds, so it does not wait for the tool to finish.
        String slow = "\"tool\": [{\"className\": \"" + LIB + "BeanShellAgentTool\", \"properties\": {\"name\": \"wait\", \"description\": \"Waits\","
                + " \"script\": \"Thread.sleep(5000); return \\\"done\\\";\"}}]";
        JSONObject def = new JSONObject(agent("AI-slow", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "${question}", slow) + "]"));
        def.getJSONArray("tasks").getJSONObject(0).getJSONObject("properties").put("taskTimeoutSeconds", 1);
        replies(tool("wait", new JSONObject()));
        long start = System.currentTimeMillis();
        assertEquals("Task 'Task t1' exceeded timeout of 1s", content(def.toString(), "i8-slow-1"));
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals(AgentTraceStatus.FAILED, DbHelper.findExecutionByRunId("i8-slow-1").getStatus());
    }

    /**
     * With a depth of one, four replies are played in turn. A call to subtract, which the task
     * does not offer, is answered with an error, and the run goes on without counting it. The
     * first add (1+1) runs and returns "2". The second add is skipped with a depth message. The
     * fourth request offers no tools and gets the final text.
     */
    @Test
    void toolCallsTheTaskDoesNotOfferOrBeyondTheDepthAreAnsweredWithoutRunning() throws Exception {
        JSONObject def = new JSONObject(agent("AI-depth", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "${question}", ADD_TOOL) + "]"));
        def.getJSONObject("properties").put("maxToolCallDepth", "1");
        requests();
        replies(tool("subtract", new JSONObject().put("a", 1)), tool("add", new JSONObject().put("a", 1).put("b", 1)),
                tool("add", new JSONObject().put("a", 2).put("b", 2)), text("Gave up adding"));
        assertEquals("Gave up adding", content(def.toString(), "i8-depth-1"));
        JSONArray calls = requests();
        assertEquals(4, calls.length());
        JSONArray second = calls.getJSONObject(1).getJSONObject("body").getJSONArray("messages");
        assertEquals("Error: tool 'subtract' is not available to this task. Use one of the provided tools, or answer without a tool.",
                second.getJSONObject(second.length() - 1).getString("content"));
        JSONArray third = calls.getJSONObject(2).getJSONObject("body").getJSONArray("messages");
        assertEquals("2", third.getJSONObject(third.length() - 1).getString("content"), "the call within the depth runs");
        JSONObject last = calls.getJSONObject(3).getJSONObject("body");
        JSONArray fourth = last.getJSONArray("messages");
        assertEquals("Tool call skipped: maximum tool call depth (1) reached.", fourth.getJSONObject(fourth.length() - 1).getString("content"));
        assertFalse(last.has("tools"), "the last call offers no tools");
    }

    /**
     * Each template is chosen through a "template" request parameter set on the current request.
     * Every template except defaultDefinition must give at least one task. The quotes in the name
     * survive JSON escaping. Request attributes are reset in finally so later tests see no
     * leftover request.
     */
    @Test
    void newAgentFromEachTemplateAndFromACopy() throws Exception {
        AgentBuilder builder = new AgentBuilder();
        try {
            for (AgentTemplate template : AgentTemplate.AGENT_TEMPLATE_OPTIONS) {
                RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request(Map.of("template", template.getValue()))));
                JSONObject json = new JSONObject(builder.createNewJSON("AI-new", "New \"agent\"", "Made from " + template.getLabel(), null));
                assertEquals("AI-new", json.getJSONObject("properties").getString("id"), template.getValue());
                assertEquals("New \"agent\"", json.getJSONObject("properties").getString("name"));
                assertEquals(!template.getValue().equals("defaultDefinition"), json.getJSONArray("tasks").length() > 0, template.getValue());
                assertTrue(builder.getCreateNewPageHtml().contains("value='" + template.getValue() + "'"));
            }
            // an unknown template falls back to the blank agent
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request(Map.of("template", "noSuchTemplate"))));
            JSONObject blank = new JSONObject(builder.createNewJSON("AI-blank", "Blank", "", null));
            assertEquals("AI-blank", blank.getJSONObject("properties").getString("id"));
            assertTrue(blank.getJSONArray("tasks").isEmpty());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        BuilderDefinition source = new BuilderDefinition();
        source.setJson(agent("AI-src", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "Hi", "") + "]"));
        // Copying from a stored definition replaces the ID and the name but keeps the source's
        // tasks, so task t1 is still there.
        JSONObject copy = new JSONObject(builder.createNewJSON("AI-copy", "Copy", "copied", source));
        assertEquals("AI-copy", copy.getJSONObject("properties").getString("id"));
        assertEquals("Copy", copy.getJSONObject("properties").getString("name"));
        assertEquals("t1", copy.getJSONArray("tasks").getJSONObject(0).getJSONObject("properties").getString("id"));
    }

    @Test
    void builderConfigAndPreviewShowTheAgentsInputs() throws Exception {
        AgentBuilder builder = new AgentBuilder();
        // Only checks that the builder config parses as a JSON object.
        new JSONObject(builder.getBuilderConfig());
        assertEquals("Agent", new JSONArray(builder.getPropertyOptions()).getJSONObject(0).getString("title"));
        assertTrue(builder.getBuilderJS("", "1").contains("agentbuilder.js"));

        StringWriter html = new StringWriter();
        Map<String, String> params = new HashMap<>();
        // The preview is rendered inside a current app, which is cleared in finally. Its URLs use
        // APP and app version 1.
        AppUtil.setCurrentAppDefinition(app());
        try {
            builder.builderPreview(agent("AI-prev", llm("OpenAIAgentLLM", "/v1"), "[]"), request(params), response(html));
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
        String page = html.toString();
        // The agent's input "question" becomes a form field whose title is the input's
        // description.
        assertTrue(page.contains("<input name=\"question\" title=\"What to answer\">"), page);
        assertTrue(page.contains("/web/json/app/" + APP + "/1/plugin/org.prinevik.ai.agent.AgentBuilder/service"), page);
        assertTrue(page.matches("(?s).*var csrf = \\{\"CSRFTOKEN\": \"[^\"]+\"\\}.*"), page);
        // The preview's abort action points at the audit trail console plug-in; the
        // space-separated name is encoded with %20.
        assertTrue(page.contains("\"abortConfirm\":\"Abort this run?\"") && page.contains("Agent%20Execution%20Audit%20Trail/abort"), "a run is aborted from the preview");
    }

    @Test
    void paletteAndElementConfiguration() throws Exception {
        // The elements action groups the palette by kind. LLM classes lack the common properties
        // such as personalizedName. Other elements have them, with isEnabled defaulting to "true".
        JSONObject elements = new JSONObject(get(AB + "?action=elements").body());
        JSONObject openAi = find(elements.getJSONArray("llms"), "className", LIB + "OpenAIAgentLLM");
        assertTrue(openAi.getString("propertyOptions").contains("apiUrl"));
        assertFalse(openAi.getString("propertyOptions").contains("personalizedName"), "LLMs get no common properties");
        JSONObject textPrompt = find(elements.getJSONArray("prompts"), "className", LIB + "TextPromptAgentPrompt");
        assertTrue(textPrompt.getString("propertyOptions").contains("\"isEnabled\""), "other elements get the common properties");
        assertEquals("true", new JSONObject(textPrompt.getString("defaultProperties")).getString("isEnabled"));
        find(elements.getJSONArray("tools"), "className", LIB + "BeanShellAgentTool");
        find(elements.getJSONArray("guards"), "className", LIB + "RuleBasedAgentGuard");
        find(elements.getJSONArray("decisions"), "className", LIB + "ResponseConditionAgentDecision");
        find(elements.getJSONArray("enhancers"), "className", LIB + "CodeExtractorAgentEnhancer");

        // The LLM choices start with a blank entry. llmConfig returns property options for an LLM
        // class and "[]" for a class of another kind or an empty value.
        JSONArray llmOptions = new JSONArray(get(AB + "?action=llmOptions").body());
        assertEquals("", llmOptions.getJSONObject(0).getString("value"));
        for (String llm : new String[]{"OpenAIAgentLLM", "AnthropicAgentLLM", "OpenRouterAgentLLM", "GeminiAgentLLM", "IBMAgentLLM"}) {
            find(llmOptions, "value", LIB + llm);
        }
        assertTrue(get(AB + "?action=llmConfig&value=" + LIB + "GeminiAgentLLM").body().contains("\"apiUrl\""));
        assertEquals("[]", get(AB + "?action=llmConfig&value=" + LIB + "TextPromptAgentPrompt").body());
        assertEquals("[]", get(AB + "?action=llmConfig&value=").body());

        saveAgent("AI-tasks", agent("AI-tasks", llm("OpenAIAgentLLM", "/v1"), "[" + task("collect", "a", "") + "," + task("reply", "b", "") + "]"));
        // Task choices are a blank entry followed by the task IDs in definition order, labelled
        // "Task " plus the ID. An unknown agent gives only the blank entry.
        JSONArray tasks = new JSONArray(get(AB + "?action=taskOptions&agentId=AI-tasks").body());
        assertEquals("[\"\",\"collect\",\"reply\"]", values(tasks, "value"));
        assertEquals("Task reply", tasks.getJSONObject(2).getString("label"));
        assertEquals("[\"\"]", values(new JSONArray(get(AB + "?action=taskOptions&agentId=AI-none").body()), "value"));

        DatalistDefinition list = new DatalistDefinition();
        list.setId("i8list");
        list.setName("Orders");
        list.setJson("{\"columns\": [{\"name\": \"title\"}, {\"name\": \"amount\"}, {\"name\": \"secret\", \"hidden\": \"true\"}]}");
        list.setAppDefinition(app());
        ((DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao")).add(list);
        // The hidden column is left out and "id" is added although the list does not define it.
        // With prefix=true, table app_fd_orders prefixes each value with "orders.", as in
        // orders.amount.
        String columns = values(new JSONArray(get(AB + "?action=listColumnsOptions&listDefId=i8list").body()), "value");
        assertTrue(columns.contains("\"amount\"") && columns.contains("\"title\"") && columns.contains("\"id\""), columns);
        assertFalse(columns.contains("secret"), columns);
        String prefixed = values(new JSONArray(get(AB + "?action=listColumnsOptions&listDefId=i8list&prefix=true&tableName=app_fd_orders").body()), "value");
        assertTrue(prefixed.contains("\"orders.amount\"") && prefixed.contains("\"orders.id\""), prefixed);

        String subAgent = "{\"className\": \"" + LIB + "RunAgentAgentTool\", \"properties\": {\"agentId\": \"AI-tasks\", \"functionName\": \"ask_helper\"}}";
        // A RunAgentAgentTool renders markup containing its function name. A text prompt renders
        // only an empty div.
        assertTrue(post(AB + "?action=ajaxRendering", Map.of("json", subAgent)).body().contains("ask_helper"));
        assertEquals("<div></div>", post(AB + "?action=ajaxRendering",
                Map.of("json", "{\"className\": \"" + LIB + "TextPromptAgentPrompt\", \"properties\": {}}")).body());
    }

    @Test
    void skillOptionsListTheActiveSkillsOfTheAgentBuilder() throws Exception {
        // Creates a skill for the AGENT_BUILDER composer through the central config service. It is
        // deleted in finally, looked up by name, so it does not appear in other tests' skill
        // lists.
        String cc = "/web/json/plugin/org.prinevik.ai.config.CentralConfig/service";
        JSONObject created = new JSONObject(post(cc, Map.of("_a", "createSkill", "_skillData", new JSONObject()
                .put("name", "i8-tone").put("description", "Keeps a friendly tone").put("instructions", "Be friendly.")
                .put("composers", new JSONArray().put("AGENT_BUILDER")).toString())).body());
        try {
            assertTrue(created.getBoolean("success"), created::toString);
            JSONArray options = new JSONArray(get(AB + "?action=skillOptions").body());
            // The label joins the skill's name and description with an em dash.
            assertEquals("i8-tone — Keeps a friendly tone", find(options, "value", "i8-tone").getString("label"));
        } finally {
            post(cc, Map.of("_a", "deleteSkill", "_skillId", SkillStore.findByName("i8-tone").getString("id")));
        }
    }

    @Test
    void agentPickerListsTheAppsAgentsAndTheirInputs() throws Exception {
        saveAgent("AI-pick1", agent("AI-pick1", llm("OpenAIAgentLLM", "/v1"), "[]"));
        saveAgent("AI-pick2", agent("AI-pick2", llm("OpenAIAgentLLM", "/v1"), "[]"));
        // The agent picker starts with a blank entry, and each saved agent's label holds its name
        // in a span.
        JSONArray options = new JSONArray(get(AB + "?action=options").body());
        assertEquals("", options.getJSONObject(0).getString("value"));
        assertTrue(find(options, "value", "AI-pick1").getString("label").contains("<span class=\"name\">Agent AI-pick1</span>"));
        find(options, "value", "AI-pick2");
        assertTrue(get(AB + "?action=selector").body().contains("AgentSelector"));

        // config returns property pages whose first property is built from the agent's first
        // input: question, a required text field.
        JSONObject input = new JSONArray(get(AB + "?action=config&value=AI-pick1").body()).getJSONObject(0)
                .getJSONArray("properties").getJSONObject(0);
        assertEquals("question", input.getString("name"));
        assertEquals("textfield", input.getString("type"));
        assertEquals("true", input.getString("required"));
        // With optionsConfig, the same input becomes a selectbox carrying the given
        // options_callback. An unknown agent returns an empty body.
        JSONObject mapped = new JSONArray(get(AB + "?action=config&value=AI-pick1&optionsConfig="
                + org.prinevik.testing.TestPlatform.enc("{\"options_callback\": \"DatalistBuilder.getColumnOptions\"}")).body())
                .getJSONObject(0).getJSONArray("properties").getJSONObject(0);
        assertEquals("selectbox", mapped.getString("type"));
        assertEquals("DatalistBuilder.getColumnOptions", mapped.getString("options_callback"));
        assertEquals("", get(AB + "?action=config&value=AI-none").body());
    }

    /**
     * Two replies drive the run: a call to add with 2 and 3, whose result "5" goes back to the
     * LLM, then the final text. Both appear as trace events and in the recorded requests.
     */
    @Test
    void runAgentStreamsTheRunWithItsToolCallAndAnswer() throws Exception {
        requests();
        replies(tool("add", new JSONObject().put("a", 2).put("b", 3)), text("The sum is 5"));
        String json = agent("AI-run", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "Answer: ${question}", ADD_TOOL) + "]");
        HttpResponse<String> r = postJson(AB + "?action=runAgent", run(json, "What is \"2\" + 3?", "i8-run-1"));
        assertEquals(200, r.statusCode());
        assertTrue(r.body().startsWith(":ok"));
        JSONArray traces = events(r.body(), "agent-trace-event");
        JSONObject toolDone = find(traces, "type", "Tool", "status", "SUCCESS");
        assertEquals("5", toolDone.get("response").toString());
        find(traces, "type", "Task", "status", "SUCCESS");
        find(traces, "type", "End", "status", "END");
        assertEquals("The sum is 5", events(r.body(), "agent-final-result").getJSONObject(0).getString("content"));

        JSONArray calls = requests();
        assertEquals(2, calls.length());
        JSONArray first = calls.getJSONObject(0).getJSONObject("body").getJSONArray("messages");
        assertEquals("system", first.getJSONObject(0).getString("role"));
        // ${question} is replaced with the input as is, quotes included.
        assertEquals("Answer: What is \"2\" + 3?", first.getJSONObject(1).getString("content"), "the input lands in the prompt unchanged");
        JSONArray second = calls.getJSONObject(1).getJSONObject("body").getJSONArray("messages");
        JSONObject toolResult = second.getJSONObject(second.length() - 1);
        assertEquals("tool", toolResult.getString("role"));
        assertEquals("5", toolResult.getString("content"));

        // The run is stored with BUILDER_PREVIEW as its trigger, the app, the requesting user
        // admin, and token counts above zero.
        AgentExecution execution = DbHelper.findExecutionByRunId("i8-run-1");
        assertEquals(AgentTraceStatus.SUCCESS, execution.getStatus());
        assertEquals("BUILDER_PREVIEW", execution.getTriggerSource());
        assertEquals(APP, execution.getAppId());
        assertEquals("admin", execution.getUsername());
        assertTrue(execution.getInputTokenCount() > 0 && execution.getOutputTokenCount() > 0);
    }

    @Test
    void tokenStreamingSendsTheAnswerInPieces() throws Exception {
        requests();
        replies(text("Streaming works, piece by piece"));
        // Enables token streaming on the agent. The answer then arrives as several TokenDelta
        // traces whose labels, joined in order, give the full text, and the LLM request asks for a
        // stream.
        JSONObject def = new JSONObject(agent("AI-stream", llm("AnthropicAgentLLM", "/v1"), "[" + task("t1", "${question}", "") + "]"));
        def.getJSONObject("properties").put("enableTokenStreaming", "true");
        HttpResponse<String> r = postJson(AB + "?action=runAgent", run(def.toString(), "Stream please", "i8-stream-1"));
        StringBuilder pieces = new StringBuilder();
        JSONArray traces = events(r.body(), "agent-trace-event");
        int deltas = 0;
        for (int i = 0; i < traces.length(); i++) {
            if ("TokenDelta".equals(traces.getJSONObject(i).optString("type"))) {
                pieces.append(traces.getJSONObject(i).getString("label"));
                deltas++;
            }
        }
        assertTrue(deltas > 1, r.body());
        assertEquals("Streaming works, piece by piece", pieces.toString());
        assertEquals("Streaming works, piece by piece", events(r.body(), "agent-final-result").getJSONObject(0).getString("content"));
        assertTrue(requests().getJSONObject(0).getJSONObject("body").getBoolean("stream"));
    }

    @Test
    void aRunAsksTheUserAndGoesOnWithTheAnswer() throws Exception {
        requests();
        replies(tool("ask_user", new JSONObject().put("question", "Which colour?")), text("You chose blue"));
        String json = agent("AI-ask", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "${question}",
                "\"tool\": [{\"className\": \"" + LIB + "UserInputAgentTool\", \"properties\": {\"name\": \"ask_user\", \"description\": \"Ask the user\", \"mode\": \"ask_question\", \"timeout\": \"30\"}}]") + "]");
        // Stream runs the request in the background, and await blocks until a UserInput trace
        // appears, capturing its nodeId as the call ID. The answer can only be submitted after
        // that, since the call ID comes from the stream.
        Stream stream = new Stream(AB + "?action=runAgent", run(json, "Pick a colour for me", "i8-ask-1"));
        String callId = stream.await("\"nodeId\":\"([^\"]+)\"[^\\n]*\"type\":\"UserInput\"");
        // A wrong call ID is reported as not resolved, and a request without callId and
        // inputResponse gets 400. The right ID resolves the call and lets the run continue with
        // "blue" as the tool result.
        assertEquals("{\"resolved\":false}", post(AB + "?action=submitUserInput",
                Map.of("runId", "i8-ask-1", "callId", "no-such-call", "inputResponse", "{}")).body());
        assertEquals(400, post(AB + "?action=submitUserInput", Map.of("runId", "i8-ask-1")).statusCode());
        assertEquals("{\"resolved\":true}", post(AB + "?action=submitUserInput",
                Map.of("runId", "i8-ask-1", "callId", callId, "inputResponse", "{\"text\": \"blue\"}")).body());
        String body = stream.body();
        assertEquals("You chose blue", events(body, "agent-final-result").getJSONObject(0).getString("content"));
        JSONArray second = requests().getJSONObject(1).getJSONObject("body").getJSONArray("messages");
        assertEquals("blue", second.getJSONObject(second.length() - 1).getString("content"));
    }

    @Test
    void runAndPromptWriterRefuseRequestsTheyCannotServe() throws Exception {
        String json = agent("AI-refuse", llm("OpenAIAgentLLM", "/v1"), "[]");
        // A run request sent through postJsonWithout is refused with 403 and stores no execution.
        // A body without json gets 400.
        HttpResponse<String> noToken = AgentTestSupport.postJsonWithout(AB + "?action=runAgent", run(json, "x", "i8-refused"));
        assertEquals(403, noToken.statusCode());
        assertEquals(null, DbHelper.findExecutionByRunId("i8-refused"));
        assertEquals(400, postJson(AB + "?action=runAgent", new JSONObject().put("inputs", "{}")).statusCode());
        // An intent of only spaces counts as missing, and an unknown LLM class reports that the
        // service could not be initialised.
        assertEquals("Missing required parameters.", post(AB + "?action=generatePrompt",
                Map.of("llm", llm("OpenAIAgentLLM", "/v1").toString(), "intent", "  ")).body());
        assertEquals("LLM service could not be initialised. Check your LLM configuration.", post(AB + "?action=generatePrompt",
                Map.of("llm", "{\"className\": \"" + LIB + "NoSuchLLM\", \"properties\": {}}", "intent", "x")).body());
    }

    @Test
    void promptWriterAsksTheChosenLlm() throws Exception {
        // The prompt writer sends one request to the chosen LLM class's generate endpoint,
        // embedding the intent after "Generate a prompt for: ", and returns the reply text
        // unchanged.
        requests();
        replies(text("You are a precise summariser."));
        String prompt = post(AB + "?action=generatePrompt", Map.of("llm", llm("GeminiAgentLLM", "").toString(), "intent", "summarise tickets")).body();
        assertEquals("You are a precise summariser.", prompt);
        JSONObject call = requests().getJSONObject(0);
        assertEquals("/v1beta/models/test-model:generateContent", call.getString("path"));
        assertTrue(call.getJSONObject("body").toString().contains("Generate a prompt for: summarise tickets"));
    }
}
