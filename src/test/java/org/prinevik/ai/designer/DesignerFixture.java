package org.prinevik.ai.designer;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.ai.designer.model.ProposedWorkflow;
import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.standin.services.LlmStandIn;
import org.prinevik.testing.TestPlatform;

/** The AI Designer as its page drives it: its web service, an AI service on the LLM stand-in, and design sessions. */
final class DesignerFixture {

    static final String SERVICE = "/web/json/plugin/org.prinevik.ai.designer.AiDesigner/service";
    static final String USER = "admin";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String llm;

    private DesignerFixture() {
    }

    /** The process the transitions stage is answered with: a start form, a manager's decision and an HR task. */
    static final String TRANSITIONS = String.join("\n",
            "name: Leave Approval",
            "steps:",
            "  - name: Start",
            "    type: start",
            "    participant: Employee",
            "    form:",
            "      - Leave",
            "    next_step: Manager_Review",
            "  - name: Manager_Review",
            "    type: task",
            "    participant: Manager",
            "    form:",
            "      - Leave",
            "    next_step: Manager_Decision",
            "  - name: Manager_Decision",
            "    type: route",
            "    participant: Manager",
            "    decisions:",
            "      - decision: Approved",
            "        next_step: HR_Record",
            "      - decision: Rejected",
            "        next_step: End",
            "  - name: HR_Record",
            "    type: task",
            "    participant: HR",
            "    form:",
            "      - Leave",
            "    next_step: End",
            "  - name: End",
            "    type: end");
    static final JSONObject LEAVE_FORM = forms("Leave", "Leave Details", "Employee Name", "text", "Leave Type", "select_box (annual, sick, unpaid)",
            "Start Date", "date", "Days", "number", "Reason", "text_area");
    static final JSONObject BALANCE_FORM = forms("Leave Balance", "Balance", "Employee Name", "text", "Remaining Days", "number");

    /** The forms reply {"forms": {form: {section: {field: type, ...}}}}. */
    static JSONObject forms(String form, String section, String... fieldTypes) {
        JSONObject fields = new JSONObject();
        for (int i = 0; i < fieldTypes.length; i += 2) {
            fields.put(fieldTypes[i], fieldTypes[i + 1]);
        }
        return new JSONObject().put("forms", new JSONObject().put(form, new JSONObject().put(section, fields)));
    }

    /** A session designed up to its forms: its process (transitions stage), the Leave form (forms design) and an added form. */
    static JSONObject designedSession(String sessionId) throws Exception {
        session(sessionId, "proposed_process", "[\"Employee requests leave\",\"Manager approves or rejects\",\"HR records the leave\"]",
                "forms", "[\"Leave\"]", "participants", "[\"Employee\",\"Manager\",\"HR\"]");
        replies(TRANSITIONS, LEAVE_FORM, BALANCE_FORM);
        stage("workflowDesign", "transitions_and_business_activities", sessionId);
        stage("workflowDesign", "forms_design", sessionId);
        stage("add_forms_design", "add_forms_design", sessionId, "query", "Add a leave balance form");
        return DbHelper.findWorkflowBySessionId(sessionId);
    }

    /** The LLM stand-in of these tests (started once). */
    static synchronized String llm() {
        if (llm == null) {
            TestPlatform.url();
            llm = TestPlatform.service(LlmStandIn::main);
        }
        return llm;
    }

    /** Queues the texts the LLM stand-in answers with, in this order. */
    static void replies(Object... texts) throws Exception {
        JSONArray list = new JSONArray();
        for (Object text : texts) {
            list.put(new JSONObject().put("text", text.toString()));
        }
        CLIENT.send(HttpRequest.newBuilder(URI.create(llm() + "/_replies")).POST(HttpRequest.BodyPublishers.ofString(list.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The chat requests the LLM stand-in received since the last call (and forgets them). */
    static JSONArray llmRequests() throws Exception {
        return new JSONArray(CLIENT.send(HttpRequest.newBuilder(URI.create(llm() + "/_requests")).DELETE().build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    /** POSTs an action; params are name, value pairs. */
    static HttpResponse<String> post(String action, String... params) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("_a", action);
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestPlatform.post(SERVICE, map);
    }

    static JSONObject call(String action, String... params) throws Exception {
        HttpResponse<String> response = post(action, params);
        if (response.statusCode() != 200) {
            throw new AssertionError(action + " answered " + response.statusCode());
        }
        return new JSONObject(response.body());
    }

    /** Runs a design stage of a session. */
    static JSONObject stage(String action, String stageName, String sessionId, String... params) throws Exception {
        String[] all = new String[params.length + 6];
        System.arraycopy(new String[]{"stage_name", stageName, "user_id", USER, "session_id", sessionId}, 0, all, 0, 6);
        System.arraycopy(params, 0, all, 6, params.length);
        return call(action, all);
    }

    /**
     * Adds an AI service on the LLM stand-in through the designer's Central Config actions and makes it the active one;
     * closing puts the AI service settings back as they were.
     */
    static AutoCloseable aiService() throws Exception {
        AutoCloseable restore = TestPlatform.keepSettings("MY_AI_SERVICES", "CURRENT_AI_SERVICE");
        JSONObject created = call("createNewAiService", "_createNewAiServiceData", new JSONObject().put("aiServiceName", "designer-tests")
                .put("modelClass", "OpenAI").put("apiKey", "sk-designer").put("modelName", "gpt-4o")
                .put("customLlmUrl", llm() + "/v1").toString());
        JSONObject current = call("saveCurrentAiService", "_currentAiService", "designer-tests", "_modelClass", "OpenAI", "_modelName", "gpt-4o");
        if (!created.optBoolean("success") || !current.optBoolean("success")) {
            restore.close();
            throw new AssertionError(created + " " + current);
        }
        return restore;
    }

    static SetupManager setupManager() {
        return (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
    }

    /** Stores a design session whose document holds the given fields (name, value pairs) over a new session's. */
    static JSONObject session(String sessionId, Object... fields) {
        JSONObject document = new ProposedWorkflow(USER, sessionId).toJson();
        for (int i = 0; i < fields.length; i += 2) {
            document.put((String) fields[i], fields[i + 1]);
        }
        DbHelper.saveWorkflowCollection(document);
        return DbHelper.findWorkflowBySessionId(sessionId);
    }

    /** A request carrying the parameters, for the entry methods the platform calls with its own request. */
    static HttpServletRequest request(Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(DesignerFixture.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (p, m, a) -> "getParameter".equals(m.getName()) ? params.get((String) a[0]) : null);
    }
}
