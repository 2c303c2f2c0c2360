package org.prinevik.ai.agent.lib.composer;

import static org.junit.jupiter.api.Assertions.*;
import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;

class DatalistComposerChatTest {

    /**
     * The AI service setting from before the class ran. null means there was none, and restoring
     * it then removes the setting.
     */
    private static String former;

    @BeforeAll
    static void llm() {
        former = useLlm();
    }

    @AfterAll
    static void restore() {
        setting("MY_AI_SERVICES", former);
    }

    /**
     * A single test walks the whole conversation, because later steps reuse the chat and the list
     * returned by the first run.
     */
    @Test
    void chatBuildsTheOpenListFromAFormOfTheAppAndSavesItsDefinition() throws Exception {
        AppDefinition app = app("cmpdl");
        // Three text fields; colour is not among them, which the first scripted tool call depends
        // on.
        form(app, "request", "title", "amount", "status");
        Chat chat = new Chat("/web/console/app/cmpdl/1/datalist/builder/requests", DatalistComposerChat.class);
        chat.send(new JSONObject().put("type", "init"));
        // init answers with a greeting before any edit is sent.
        assertEquals("Tell me how to change this list.", chat.await("chat_response").getString("content"));
        // The first create call names a column the form lacks and must fail. The second, with
        // three columns, is the one that builds the list. The row action names a class the
        // platform lacks, and the filter config asks for a select on status with the options
        // open;closed and a text filter on title.
        replies(tool("create_enhanced_datalist", new JSONObject().put("formId", "request").put("datalistName", "Requests").put("keyColumns", "[\"colour\"]")),
                tool("create_enhanced_datalist", new JSONObject().put("formId", "request").put("datalistName", "Requests")
                        .put("description", "All requests").put("keyColumns", "[\"title\",\"amount\",\"dateCreated\"]")),
                tool("add_datalist_actions", new JSONObject().put("actionConfig",
                        "{\"rowActions\":[{\"className\":\"com.acme.StarAction\",\"label\":\"Rate\",\"href\":\"rate\"}]}")),
                // filterConfig in the shape its parameter text describes
                tool("configure_datalist_filters", new JSONObject().put("formId", "request").put("filterConfig",
                        "{\"customFilters\":[{\"fieldId\":\"status\",\"label\":\"Status\",\"type\":\"select\",\"options\":\"open;closed\"},"
                        + "{\"fieldId\":\"title\",\"label\":\"Title\",\"type\":\"text\"}]}")),
                text("Listed the requests."));
        // The edit carries the list as the builder holds it, plus two earlier turns that are
        // checked further down in the request sent to the AI service.
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "list the requests by title and amount")
                .put("json", new JSONObject().put("id", "requests").put("name", "Requests"))
                .put("history", new JSONArray().put(new JSONObject().put("role", "user").put("content", "Which form holds the requests?"))
                        .put(new JSONObject().put("role", "assistant").put("content", "The request form."))));
        // Waits for either outcome, so a run error fails on the type assertion with its content
        // rather than timing out.
        JSONObject done = chat.await("agentic_complete", "agentic_error");
        List<String> results = chat.toolResults();
        assertTrue(results.get(0).startsWith("{\"success\":false,\"error\":\"No column was added: colour is not a field of form 'request'."), results.get(0));
        // The second create call's result lists all three columns, dateCreated included, although
        // the form defines only title, amount and status.
        assertEquals(new JSONArray().put("title").put("amount").put("dateCreated").toString(), new JSONObject(results.get(1)).getJSONArray("appliedColumns").toString());

        // the list the builder loads: the three columns over the request form with the platform's binder, date formatter,
        // filters with the two asked for and edit action; the guard drops the row action of a class the platform does not have and says so
        assertEquals("agentic_complete", done.getString("type"), done::toString);
        JSONObject list = done.getJSONObject("json");
        assertEquals("requests", list.getString("id"));
        JSONArray columns = list.getJSONArray("columns");
        assertEquals("title", columns.getJSONObject(0).getString("name"));
        assertEquals("amount", columns.getJSONObject(1).getString("name"));
        assertEquals("org.prinevik.plugin.enterprise.DateFormatter", columns.getJSONObject(2).getJSONObject("format").getString("className"));
        assertEquals("org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder", list.getJSONObject("binder").getString("className"));
        assertEquals("request", list.getJSONObject("binder").getJSONObject("properties").getString("formDefId"));
        JSONArray filters = list.getJSONArray("filters");
        // Four filters: a text filter and a date filter come first, then the two that were asked
        // for, status and title, in that order.
        assertEquals(4, filters.length(), filters::toString);
        assertEquals("org.prinevik.apps.datalist.lib.TextFieldDataListFilterType", filters.getJSONObject(0).getJSONObject("type").getString("className"));
        assertEquals("org.prinevik.plugin.enterprise.DateDataListFilterType", filters.getJSONObject(1).getJSONObject("type").getString("className"));
        assertEquals("status", filters.getJSONObject(2).getString("name"));
        // The options text open;closed becomes an array of option objects, and the second one has
        // the value closed.
        assertEquals("closed", filters.getJSONObject(2).getJSONObject("type").getJSONObject("properties").getJSONArray("options").getJSONObject(1).getString("value"));
        assertEquals("title", filters.getJSONObject(3).getString("name"));
        assertEquals("org.prinevik.apps.datalist.lib.TextFieldDataListFilterType", filters.getJSONObject(3).getJSONObject("type").getString("className"));
        JSONArray rowActions = list.getJSONArray("rowActions");
        // Only the platform's hyperlink action is left once the unknown row action is dropped.
        assertEquals(1, rowActions.length(), rowActions::toString);
        assertEquals("org.prinevik.apps.datalist.lib.HyperlinkDataListAction", rowActions.getJSONObject(0).getString("className"));
        assertTrue(done.getString("message").startsWith("Listed the requests."), done.getString("message"));
        assertTrue(done.getString("message").endsWith("Some elements are not installed here:\n- StarAction in rowAction_custom was removed."), done.getString("message"));

        // the earlier turns went to the AI service with the request
        String sent = llmRequests().getJSONObject(0).getJSONObject("body").getJSONArray("messages").toString();
        assertTrue(sent.contains("Which form holds the requests?") && sent.contains("The request form."));

        // the tool saved the list's definition in the app so it shows in the app's lists
        DatalistDefinition saved = ((DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao")).loadById("requests", app);
        assertEquals("Requests", saved.getName());
        assertEquals("request", new JSONObject(saved.getJson()).getJSONObject("binder").getJSONObject("properties").getString("formDefId"));

        // Every trace message carries the run id, so the first one is enough.
        String runId = chat.all("agentic_trace").get(0).getString("runId");
        chat.send(new JSONObject().put("type", "abort_run"));
        // The abort is checked by polling the run's state for up to 10 s.
        waitFor(() -> DbHelper.isRunAborted(runId));

        // a greeting answered, as the prompt asks, with a message and no list is shown as a reply
        replies(text("{\"message\": \"Hello! Tell me what to change in this list.\"}"));
        // The list returned by the first run is sent back as the open list.
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "hello").put("json", list));
        JSONObject hello = chat.await("agentic_complete", "agentic_error");
        assertEquals("agentic_complete", hello.getString("type"), hello::toString);
        assertEquals("Hello! Tell me what to change in this list.", hello.getString("message"));
        assertFalse(hello.has("actions"), "nothing to apply");
        chat.close();
    }
}
