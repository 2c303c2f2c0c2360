package org.prinevik.ai.agent.lib.composer;

import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;

class ExploreTest {
    private static String former;
    @BeforeAll static void llm() { setUp(); former = useLlm(); }
    @AfterAll static void restore() { setting("MY_AI_SERVICES", former); }

    static void form(AppDefinition app, String id, String... fields) {
        JSONArray els = new JSONArray();
        for (String f : fields) els.put(new JSONObject().put("className", "org.prinevik.apps.form.lib.TextField").put("properties", new JSONObject().put("id", f).put("label", f)));
        JSONObject json = new JSONObject().put("className", "org.prinevik.apps.form.model.Form")
            .put("properties", new JSONObject().put("id", id).put("name", id).put("tableName", id))
            .put("elements", new JSONArray().put(new JSONObject().put("className", "org.prinevik.apps.form.model.Section").put("properties", new JSONObject().put("id", "s1"))
                .put("elements", new JSONArray().put(new JSONObject().put("className", "org.prinevik.apps.form.model.Column").put("properties", new JSONObject()).put("elements", els)))));
        FormDefinition fd = new FormDefinition();
        fd.setId(id); fd.setName(id); fd.setTableName(id); fd.setJson(json.toString()); fd.setAppDefinition(app);
        ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).add(fd);
    }

    static void run(String page, Class<?> c, JSONObject json, JSONObject... replies) throws Exception {
        Chat chat = new Chat(page, c);
        chat.send(new JSONObject().put("type", "init"));
        System.out.println("INIT " + chat.await("chat_response", "error"));
        replies(replies);
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "do it").put("json", json));
        JSONObject done = chat.await("agentic_complete", "agentic_error", "error");
        System.out.println("DONE " + c.getSimpleName() + " " + done.toString(1));
        for (JSONObject m : chat.all()) if (m.optString("type").equals("agentic_trace") && "Tool".equals(m.getJSONObject("payload").optString("type"))) System.out.println("TRACE " + m.getJSONObject("payload").optString("status") + " " + String.valueOf(m.getJSONObject("payload").opt("response")).substring(0, Math.min(400, String.valueOf(m.getJSONObject("payload").opt("response")).length())));
        chat.close();
    }

    @Test void datalist() throws Exception {
        AppDefinition app = app("cmpx");
        form(app, "request", "title", "amount");
        run("/web/console/app/cmpx/1/datalist/builder/requests", DatalistComposerChat.class,
            new JSONObject().put("id", "requests").put("name", "Requests").put("columns", new JSONArray()),
            tool("create_enhanced_datalist", new JSONObject().put("formId", "request").put("datalistName", "Requests").put("description", "").put("keyColumns", "[\"title\",\"amount\"]")),
            text("Created the list."));
    }
    @Test void process() throws Exception {
        app("cmpx2");
        run("/web/console/app/cmpx2/1/process/builder", ProcessComposerChat.class, new JSONObject(),
            tool("create_process", new JSONObject().put("processName", "Approval").put("processId", "approval")
                .put("participants", "[{\"id\":\"requester\",\"label\":\"Requester\"},{\"id\":\"approver\",\"label\":\"Approver\"}]")
                .put("activities", "[{\"id\":\"approve\",\"name\":\"Approve\",\"participantId\":\"approver\"}]")
                .put("transitions", "[]")),
            text("Created the process."));
    }
    @Test void ui() throws Exception {
        app("cmpx3");
        run("/web/console/app/cmpx3/1/userview/builder/hr", UiComposerChat.class,
            new JSONObject().put("className", "org.prinevik.apps.userview.model.Userview").put("properties", new JSONObject().put("id", "hr").put("name", "HR")).put("categories", new JSONArray()),
            tool("add_category", new JSONObject().put("label", "Staff").put("id", "staff")),
            text("Added a category."));
    }
    @Test void theme() throws Exception {
        app("cmpx4");
        run("/web/console/app/cmpx4/1/cbuilder/theme/design/blue", ThemeBuilderComposerChat.class,
            new JSONObject().put("className", "org.prinevik.apps.userview.lib.ThemeBuilder").put("properties", new JSONObject().put("id", "blue")),
            tool("update_header_theme", new JSONObject().put("headerBackground", "#123456").put("headerFontColor", "#ffffff")),
            text("Header updated."));
    }
}
