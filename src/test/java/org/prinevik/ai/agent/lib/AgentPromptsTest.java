/*
 * Builds an i8orders form with three rows and an i8orderlist datalist over it, then tests the
 * prompt element classes. One agent run combines ten elements and checks every message in order.
 * The other tests call one element's generate through the generate() helper, which sets the
 * element's properties and the current app and collects the messages it adds using OpenAIAgentLLM.
 * Further checks cover list filters, sorting and paging; form records as JSON or markdown; files
 * from app resources, form uploads, system paths and URLs; script and API failures; agent
 * variables held per run id; output format per provider; and a form schema cached until the app's
 * modification date changes.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPrompt;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.testing.TestPlatform;

/** The ten prompt elements: all of them in one agent run, then each one's rules through its entry method generate. */
class AgentPromptsTest {

    /**
     * Package prefix that el() puts before each simple class name.
     */
    static final String L = "org.prinevik.ai.agent.lib.";

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
        // Four fields. "status" has an empty label and "attachment" is a file upload; the markdown
        // output shows how both are handled.
        FormDefinition form = new FormDefinition();
        form.setId("i8orders");
        form.setName("Orders");
        form.setTableName("i8orders");
        form.setJson("""
          {"className": "org.prinevik.apps.form.model.Form", "properties": {"id": "i8orders", "name": "Orders", "tableName": "i8orders"},
           "elements": [{"className": "org.prinevik.apps.form.model.Section", "properties": {"id": "s1", "label": "Order"},
             "elements": [{"className": "org.prinevik.apps.form.lib.TextField", "properties": {"id": "title", "label": "Title"}},
                          {"className": "org.prinevik.apps.form.lib.TextField", "properties": {"id": "amount", "label": "Amount"}},
                          {"className": "org.prinevik.apps.form.lib.TextField", "properties": {"id": "status", "label": ""}},
                          {"className": "org.prinevik.apps.form.lib.FileUpload", "properties": {"id": "attachment", "label": "Attachment"}}]}]}
          """);
        form.setAppDefinition(app());
        ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).add(form);
        FormRowSet rows = new FormRowSet();
        rows.setMultiRow(true);
        // Each array is id, title, status, amount. Only o2 gets a file, spec.txt, which the file
        // prompt test reads back from the upload folder.
        for (String[] d : new String[][]{{"o1", "Chair", "N", "10"}, {"o2", "Desk", "D", "20"}, {"o3", "Lamp", "N", "5"}}) {
            FormRow r = new FormRow();
            r.setId(d[0]);
            r.put("title", d[1]);
            r.put("status", d[2]);
            r.put("amount", d[3]);
            r.put("attachment", d[0].equals("o2") ? "spec.txt" : "");
            rows.add(r);
        }
        ((AppService) AppUtil.getApplicationContext().getBean("appService")).storeFormData(APP, "1", "i8orders", rows, null);
        DatalistDefinition list = new DatalistDefinition();
        list.setId("i8orderlist");
        list.setName("Orders");
        // "status" is a hidden column, so the generated tables show only Title and Amount even
        // when a filter uses status.
        list.setJson("{\"columns\": [{\"name\": \"title\", \"label\": \"Title\"}, {\"name\": \"amount\", \"label\": \"Amount\"}, {\"name\": \"status\", "
                + "\"label\": \"Status\", \"hidden\": \"true\"}], \"binder\": {\"className\": \"org.prinevik.apps.datalist.lib.FormRowDataListBinder\", "
                + "\"properties\": {\"formDefId\": \"i8orders\"}}}");
        list.setAppDefinition(app());
        ((DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao")).add(list);
    }

    /**
     * Values are Object so arrays and nested JSON can be passed as properties.
     */
    static JSONObject el(String simpleName, Object... keyValues) {
        JSONObject props = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject().put("className", L + simpleName).put("properties", props);
    }

    /** Runs the prompt's generate as a task would, in the test app, and returns the messages it added. */
    static Messages generate(AgentPrompt prompt, LLMConfig config, Object... keyValues) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        ((org.prinevik.plugin.property.model.PropertyEditable) prompt).setProperties(props);
        Messages messages = new Messages();
        // The current app is cleared in finally so an element that throws does not leave it set
        // for later tests.
        AppUtil.setCurrentAppDefinition(app());
        try {
            prompt.generate(new OpenAIAgentLLM(), config, messages);
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
        return messages;
    }

    /**
     * A fresh run id per call, so no agent variables from another run are visible.
     */
    static Messages generate(AgentPrompt prompt, Object... keyValues) {
        LLMConfig config = new LLMConfig();
        config.setRunId("i8-prompt-" + System.nanoTime());
        return generate(prompt, config, keyValues);
    }

    static Map<String, String> filter(String field, String operator, String value) {
        return Map.of("field", field, "operator", operator, "value", value, "join", "AND");
    }

    @Test
    void anAgentRunCarriesEachPromptsMessage() throws Exception {
        // The API element calls this service's taskOptions action for AI-prompts. AI-prompts is
        // saved before the run, so the reply lists task t1 as an option.
        String api = TestPlatform.url() + SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=taskOptions&agentId=AI-prompts";
        // Messages 1 to 9 follow this order after the agent's own prompt at 0.
        // OutputFormatAgentPrompt adds no message for OpenAI and sets response_format instead,
        // which is why there are 10 messages for 10 elements.
        JSONArray prompts = new JSONArray()
                .put(el("BeanShellAgentPrompt", "purpose", "date", "script", "return \"Today is \" + \"a test day.\";"))
                .put(el("FormDataSchemaAgentPrompt", "additionalInfo", "Orders are placed by customers."))
                .put(el("ListDataAgentPrompt", "listDefId", "i8orderlist", "explanation", "Open orders:", "sortBy", "title", "sortDirection", "DESC",
                        "filters", new JSONArray().put(new JSONObject(filter("status", "=", "N")))))
                .put(el("FormDataAgentPrompt", "formDefId", "i8orders", "recordId", "o2", "format", "markdown", "explanation", "The order:"))
                .put(el("JsonApiAgentPrompt", "jsonUrl", api, "requestType", "get"))
                .put(el("FileAgentPrompt", "msgRole", "USER", "purpose", "The picker script", "source", "url", "fileType", "TEXT",
                        "url", TestPlatform.url() + SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=selector"))
                .put(el("AgentVariableAgentPrompt"))
                .put(el("OutputFormatAgentPrompt", "outputFormat", "json_object"))
                .put(el("PersonaAgentPrompt", "role", "clerk", "backstory", "You keep the orders."))
                .put(el("TextPromptAgentPrompt", "msgRole", "USER", "prompt", "Question: ${question} for ${customer}"));
        JSONObject def = new JSONObject(agent("AI-prompts", llm("OpenAIAgentLLM", "/v1"),
                "[{\"properties\": {\"id\": \"t1\", \"label\": \"Look\"}, \"prompt\": " + prompts + "}]"));
        // The default ACME fills ${customer} in the text prompt and appears in the variable
        // listing.
        def.getJSONObject("properties").put("variables", new JSONArray().put(new JSONObject().put("name", "customer").put("defaultValue", "ACME")));
        saveAgent("AI-prompts", def.toString());
        requests();
        replies(text("{\"open\": 2}"));
        String body = postJson(SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=runAgent", new JSONObject().put("json", def.toString())
                .put("inputs", "{\"question\": \"Which orders are open?\"}").put("runId", "i8-prompts-1")).body();
        assertEquals("{\"open\": 2}", events(body, "agent-final-result").getJSONObject(0).getString("content"));

        JSONObject request = requests().getJSONObject(0).getJSONObject("body");
        assertEquals("json_object", request.getJSONObject("response_format").getString("type"));
        JSONArray m = request.getJSONArray("messages");
        assertEquals("You are a helper. \nYou help.", m.getJSONObject(0).getString("content"), "the agent's own prompt comes first");
        assertEquals("Today is a test day.", m.getJSONObject(1).getString("content"));
        String schema = m.getJSONObject(2).getString("content");
        assertTrue(schema.contains("### Table : `app_fd_i8orders`\n**Used by**: Orders\n**Columns**:\n"), schema);
        assertTrue(schema.contains("| c_amount | Amount |") && schema.endsWith("\n\nOrders are placed by customers."), schema);
        // The status = N filter keeps Chair and Lamp, and sorting by title DESC puts Lamp first.
        assertEquals("Open orders:\n\n| Title | Amount | \n|  --- |  --- | \n| Lamp | 5 | \n| Chair | 10 | \n", m.getJSONObject(3).getString("content"));
        // The status field, which has an empty label, does not appear; the attachment shows its
        // file name.
        assertEquals("The order:\n\n\n# Form Name : Orders\nID : o2\n\n## Order\nTitle : Desk\nAmount : 20\nAttachment : spec.txt\n",
                m.getJSONObject(4).getString("content"));
        assertEquals("{\"response\":[{\"value\":\"\",\"label\":\"\"},{\"value\":\"t1\",\"label\":\"Look\"}]}", m.getJSONObject(5).getString("content"));
        // A URL source with fileType TEXT puts the purpose, a blank line and the file inside a
        // code fence.
        assertTrue(m.getJSONObject(6).getString("content").startsWith("The picker script\n\n```\n// Agent picker for property pages."));
        assertEquals("Current agent variables:\n- customer: ACME", m.getJSONObject(7).getString("content"));
        assertEquals("You are a clerk. \nYou keep the orders.", m.getJSONObject(8).getString("content"));
        assertEquals("Question: Which orders are open? for ACME", m.getJSONObject(9).getString("content"));
        assertEquals(10, m.length());
    }

    @Test
    void listDataPromptFiltersSortsAndPages() {
        String header = "Rows:\n\n| Title | Amount | \n|  --- |  --- | \n";
        // IN takes a bracketed list; the two matches sorted descending give Desk, then Chair.
        assertEquals(header + "| Desk | 20 | \n| Chair | 10 | \n", generate(new ListDataAgentPrompt(), "listDefId", "i8orderlist", "explanation", "Rows:",
                "filters", new Object[]{filter("title", "IN", "('Chair', 'Desk')")}, "sortBy", "title", "sortDirection", "desc").get(0).getString("content"));
        // With no direction the sort is ascending: Chair, Desk, Lamp. rangeStart 1 with rangeSize
        // 1 is zero-based, so it keeps only Desk.
        assertEquals(header + "| Desk | 20 | \n", generate(new ListDataAgentPrompt(), "listDefId", "i8orderlist", "explanation", "Rows:",
                "sortBy", "title", "rangeStart", "1", "rangeSize", "1").get(0).getString("content"), "the second row by title");
        // Only Chair contains "ai". The filter with an empty field is skipped, and an unknown sort
        // column does not fail the query.
        assertEquals(header + "| Chair | 10 | \n", generate(new ListDataAgentPrompt(), "listDefId", "i8orderlist", "explanation", "Rows:",
                "filters", new Object[]{filter("title", "LIKE", "%ai%"), filter("", "=", "ignored")}, "sortBy", "no_such_column").get(0).getString("content"));
        // A list that does not exist adds no message.
        assertEquals(0, generate(new ListDataAgentPrompt(), "listDefId", "i8-no-such-list").length());
    }

    @Test
    void formDataPromptReadsTheRecordAsJsonOrMarkdown() {
        // JSON output sits in a fenced block after the explanation, so the fence is stripped
        // before parsing.
        JSONObject json = new JSONObject(generate(new FormDataAgentPrompt(), "formDefId", "i8orders", "recordId", "o3", "format", "JSON",
                "explanation", "Record:").get(0).getString("content").replace("Record:\n\n```JSON\n", "").replace("\n```", ""));
        assertEquals("Lamp", json.getString("title"));
        assertEquals("5", json.getString("amount"));
        assertEquals(0, generate(new FormDataAgentPrompt(), "formDefId", "i8-no-such-form", "recordId", "o3", "format", "markdown").length());
        // A missing record still renders every labelled field, each with an empty value.
        String noRecord = generate(new FormDataAgentPrompt(), "formDefId", "i8orders", "recordId", "i8-none", "format", "markdown", "explanation", "")
                .get(0).getString("content");
        assertTrue(noRecord.contains("ID : i8-none\n\n## Order\nTitle : \nAmount : \n"), noRecord);
    }

    @Test
    void filePromptAttachesFilesOfEachSource() throws Exception {
        File resource = AppResourceUtilFile("notes.txt");
        File upload = new File(SetupManager.getBaseDirectory(), "app_formuploads/i8orders/o2/spec.txt");
        File pdf = File.createTempFile("i8-", ".pdf");
        try {
            Files.write(write(resource), "Delivery within 5 days.".getBytes(StandardCharsets.UTF_8));
            Files.write(write(upload), "Desk: oak, 160 cm.".getBytes(StandardCharsets.UTF_8));
            // A two-page blank PDF, used to check that PDFs become one image per page.
            try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                doc.addPage(new PDPage());
                doc.addPage(new PDPage());
                doc.save(out);
                Files.write(pdf.toPath(), out.toByteArray());
            }
            Messages app = generate(new FileAgentPrompt(), "msgRole", "SYSTEM", "purpose", "Terms", "source", "app", "fileType", "TEXT", "appResorce", "notes.txt");
            // The SYSTEM msgRole is sent as the lowercase role "system", and the file is carried
            // as a stream rather than as text content.
            assertEquals("system", app.get(0).getString("role"));
            assertEquals("Delivery within 5 days.", new String(app.get(0).getFileInputSteam().readAllBytes(), StandardCharsets.UTF_8));
            Messages form = generate(new FileAgentPrompt(), "msgRole", "USER", "purpose", "Spec", "source", "form", "fileType", "TEXT",
                    "formDefId", "i8orders", "fieldId", "attachment", "recordId", "o2");
            assertEquals("Desk: oak, 160 cm.", new String(form.get(0).getFileInputSteam().readAllBytes(), StandardCharsets.UTF_8));
            Messages pages = generate(new FileAgentPrompt(), "msgRole", "USER", "purpose", "Scan", "source", "system", "fileType", "PDF",
                    "filePath", pdf.getPath());
            assertEquals(2, pages.length(), "one image per page");
            assertEquals("IMAGE", pages.get(1).getString("type"));
            // A missing system file adds nothing, whereas an empty URL throws.
            assertEquals(0, generate(new FileAgentPrompt(), "msgRole", "USER", "source", "system", "fileType", "TEXT",
                    "filePath", pdf.getPath() + ".missing").length());
            assertThrows(AgentException.class, () -> generate(new FileAgentPrompt(), "msgRole", "USER", "source", "url", "fileType", "TEXT", "url", ""));
        } finally {
            // Deleting in finally keeps the files from leaking into other tests.
            resource.delete();
            upload.delete();
            pdf.delete();
        }
    }

    static File AppResourceUtilFile(String name) {
        return org.prinevik.apps.app.service.AppResourceUtil.getFile(APP, "1", name);
    }

    /**
     * Creates the parent folders and returns the path for Files.write.
     */
    static java.nio.file.Path write(File file) {
        file.getParentFile().mkdirs();
        return file.toPath();
    }

    @Test
    void scriptAndApiPromptsReportTheirFailures() {
        // A script that throws, here dividing by zero, raises AgentException with a message. A
        // null result or an empty script adds no message.
        AgentException script = assertThrows(AgentException.class, () -> generate(new BeanShellAgentPrompt(), "script", "return 1 / 0;"));
        assertTrue(script.getMessage() != null && !script.getMessage().isEmpty());
        assertEquals(0, generate(new BeanShellAgentPrompt(), "script", "return null;").length());
        assertEquals(0, generate(new BeanShellAgentPrompt(), "script", "").length());
        // A refused connection and a body that is not JSON give the same message.
        AgentException api = assertThrows(AgentException.class, () -> generate(new JsonApiAgentPrompt(), "jsonUrl", "http://127.0.0.1:9/none", "requestType", "get"));
        assertEquals("JSON API returned no data (the request failed or the response is not valid JSON)", api.getMessage());
    }

    @Test
    void variablePromptsUseTheRunsAgentVariables() {
        LLMConfig config = new LLMConfig();
        config.setRunId("i8-vars-" + System.nanoTime());
        // Agent variables are held per run id under the "agentVar." prefix.
        AgentExecutionContext.put(config.getRunId(), "agentVar.city", "Oslo");
        AgentExecutionContext.put(config.getRunId(), "agentVar.unit", "metric");
        try {
            // A listed variable is shown under its label; the entry whose variable name is blank
            // is skipped.
            assertEquals("Current agent variables:\n- Destination: Oslo", generate(new AgentVariableAgentPrompt(), config,
                    "variables", new Object[]{Map.of("variableName", "city", "label", "Destination"), Map.of("variableName", " ", "label", "x")})
                    .get(0).getString("content"));
            // With no list given, every variable of the run is shown.
            String all = generate(new AgentVariableAgentPrompt(), config).get(0).getString("content");
            assertTrue(all.contains("- city: Oslo") && all.contains("- unit: metric"), all);
            // Placeholders are filled from agent variables, and an unknown one such as ${missing}
            // stays as written.
            assertEquals("Weather in Oslo (metric), ${missing}", generate(new TextPromptAgentPrompt(), config, "msgRole", "USER",
                    "prompt", "Weather in ${city} (${unit}), ${missing}").get(0).getString("content"));
        } finally {
            // Clears the run's variables so they do not linger after the test.
            AgentExecutionContext.clearRun(config.getRunId());
        }
        LLMConfig fresh = new LLMConfig();
        fresh.setRunId("i8-novars-" + System.nanoTime());
        // A run with no variables adds no message.
        assertEquals(0, generate(new AgentVariableAgentPrompt(), fresh).length());
    }

    @Test
    void outputFormatIsAskedInEachProvidersWay() throws Exception {
        String schema = "{\"type\": \"object\", \"additionalProperties\": false, \"properties\": {\"open\": {\"type\": \"integer\"}}}";
        LLMConfig openAi = new LLMConfig();
        // For OpenAI the format goes into the config as response_format, with strict set true.
        generateWith(new OpenAIAgentLLM(), openAi, "json_schema", schema);
        assertEquals("json_schema", openAi.getJSONObject("response_format").getString("type"));
        assertTrue(openAi.getJSONObject("response_format").getJSONObject("json_schema").getBoolean("strict"));
        LLMConfig gemini = new LLMConfig();
        // For Gemini it becomes generationConfig, whose propertyOrdering lists the schema's
        // property keys, here just "open".
        generateWith(new GeminiAgentLLM(), gemini, "json_schema", schema);
        assertEquals("application/json", gemini.getJSONObject("generationConfig").getString("responseMimeType"));
        assertEquals("[\"open\"]", gemini.getJSONObject("generationConfig").getJSONObject("responseSchema").getJSONArray("propertyOrdering").toString());
        LLMConfig none = new LLMConfig();
        generateWith(new OpenAIAgentLLM(), none, "none", schema);
        // "none" leaves the config untouched.
        assertEquals("{}", none.toString());

        // providers without a native switch get an instruction ahead of the conversation
        requests();
        replies(text("{\"open\": 1}"));
        JSONObject def = new JSONObject(agent("AI-format", llm("OpenRouterAgentLLM", "/v1/chat/completions"), "[" + task("t1", "${question}", "") + "]"));
        // OpenRouter has no native switch, so the instruction is added as the very first message,
        // ahead of even the agent's own prompt.
        def.getJSONArray("tasks").getJSONObject(0).getJSONArray("prompt").put(el("OutputFormatAgentPrompt", "outputFormat", "json_object"));
        postJson(SERVICE + "org.prinevik.ai.agent.AgentBuilder/service?action=runAgent", new JSONObject().put("json", def.toString())
                .put("inputs", "{\"question\": \"How many?\"}").put("runId", "i8-format-1"));
        JSONArray m = requests().getJSONObject(0).getJSONObject("body").getJSONArray("messages");
        assertEquals("You must respond with a valid JSON object only. No prose, no markdown fences, no additional text.", m.getJSONObject(0).getString("content"));
        assertEquals("How many?", m.getJSONObject(m.length() - 1).getString("content"));
    }

    /**
     * The messages are thrown away; only what the element writes into config is checked.
     */
    static void generateWith(AgentLLM llm, LLMConfig config, String format, String schema) {
        OutputFormatAgentPrompt prompt = new OutputFormatAgentPrompt();
        prompt.setProperties(new HashMap<>(Map.of("outputFormat", format, "jsonSchema", schema)));
        prompt.generate(llm, config, new Messages());
    }

    @Test
    void formSchemaIsCachedUntilTheAppChanges() throws Exception {
        AppDefinitionDao apps = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        AppDefinition app = app();
        // Saving a new modification date and pausing 5 ms lets the first schema below be built and
        // cached against that date.
        app.setDateModified(new java.util.Date());
        apps.saveOrUpdate(app);
        Thread.sleep(5);
        String before = generate(new FormDataSchemaAgentPrompt(), "additionalInfo", "").get(0).getString("content");
        // Adding a form does not change the app's date, so the cached schema is still served.
        form("i8schemaextra");
        assertEquals(before, generate(new FormDataSchemaAgentPrompt(), "additionalInfo", "").get(0).getString("content"), "served from the cache");
        // One second ahead of the cached date, so the next call rebuilds the schema and includes
        // the new table.
        app.setDateModified(new java.util.Date(System.currentTimeMillis() + 1000));
        apps.saveOrUpdate(app);
        String after = generate(new FormDataSchemaAgentPrompt(), "additionalInfo", "").get(0).getString("content");
        assertTrue(after.contains("`app_fd_i8schemaextra`") && !before.contains("`app_fd_i8schemaextra`"), after);
    }
}
