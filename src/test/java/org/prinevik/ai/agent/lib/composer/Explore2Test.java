package org.prinevik.ai.agent.lib.composer;

import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;

class Explore2Test {
    private static String former;
    @BeforeAll static void llm() { setUp(); former = useLlm(); }
    @AfterAll static void restore() { setting("MY_AI_SERVICES", former); }

    @Test void orchestrator() throws Exception {
        AppDefinition app = app("cmpo");
        Chat chat = new Chat("/web/console/app/cmpo/1/builders", OrchestratorChat.class);
        chat.send(new JSONObject().put("type", "init"));
        System.out.println("INIT " + chat.await("chat_response", "error"));
        replies(text("<plan>1. Leave form 2. Leave list</plan>"));
        chat.send(new JSONObject().put("type", "orchestrate").put("mode", "plan").put("message", "leave app"));
        System.out.println("PLAN " + chat.await("orchestrator_plan", "agentic_error", "error"));
        replies(tool("edit_form", new JSONObject().put("userMessage", "create a leave form").put("appId", "cmpo").put("appVersion", "1").put("json", "{}")),
                tool("init_form", new JSONObject().put("name", "Leave Request").put("tableName", "leave_request").put("description", "")),
                tool("add_section", new JSONObject().put("label", "Details").put("numberOfColumns", "1")),
                tool("add_field", new JSONObject().put("sectionId", "details").put("fieldType", "TextField").put("id", "reason").put("label", "Reason")),
                text("Created the leave form."),
                tool("edit_datalist", new JSONObject().put("userMessage", "list the leave requests").put("appId", "cmpo").put("appVersion", "1").put("json", "{}")),
                tool("create_enhanced_datalist", new JSONObject().put("formId", "leave_request").put("datalistName", "Leave Requests").put("keyColumns", "[\"reason\"]")),
                text("Created the list."),
                text("Built the leave form and list."),
                tool("report_completion", new JSONObject().put("summary", "Leave form and list built.").put("pendingItems", "[]")),
                text("reported"));
        chat.send(new JSONObject().put("type", "orchestrate").put("mode", "auto").put("message", "build a leave app"));
        JSONObject done = chat.await("chat_response", "agentic_error", "error");
        System.out.println("DONE " + done);
        for (JSONObject m : chat.all()) if (!"agentic_trace".equals(m.optString("type"))) System.out.println("MSG " + m.toString().substring(0, Math.min(600, m.toString().length())));
        for (JSONObject m : chat.all()) if ("agentic_trace".equals(m.optString("type")) && "Tool".equals(m.getJSONObject("payload").optString("type"))) System.out.println("TRACE " + String.valueOf(m.getJSONObject("payload").opt("response")).substring(0, Math.min(400, String.valueOf(m.getJSONObject("payload").opt("response")).length())));
        System.out.println("FORMS " + ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).getFormDefinitionList(null, app, null, null, null, null).size());
        System.out.println("LISTS " + ((DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao")).getDatalistDefinitionList(null, app, null, null, null, null).size());
        chat.close();
    }
}
