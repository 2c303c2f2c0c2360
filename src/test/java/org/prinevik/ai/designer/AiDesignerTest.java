package org.prinevik.ai.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.services.ApiServerStandIn;
import org.prinevik.testing.TestPlatform;

/** The AI Designer's create-app option and the web service actions of its page that do not ask the LLM. */
class AiDesignerTest {

    /**
     * Cuts the JSON literal out of text: it starts right after the first occurrence of from and
     * ends at the first occurrence of to at or after that point. For example, "var A =
     * {\"x\":1};\nvar B" with from "var A = " and to ";\nvar B" gives {"x":1}. If to is absent,
     * indexOf gives -1 and substring throws.
     */
    private static JSONObject between(String text, String from, String to) {
        int start = text.indexOf(from) + from.length();
        return new JSONObject(text.substring(start, text.indexOf(to, start)));
    }

    /**
     * Keeps the array's order, so indexOf on the returned list is also the position of that
     * service in the JSON array.
     */
    private static List<String> names(JSONArray services) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            names.add(services.getJSONObject(i).getString("aiServiceName"));
        }
        return names;
    }

    @Test
    void createAppOptionItsPropertyPageAndItsPageScript() throws Exception {
        // Starts the program if no earlier test did, before the plug-in is looked up in the
        // pluginManager bean.
        TestPlatform.url();
        AiDesigner designer = (AiDesigner) ((PluginManager) AppUtil.getApplicationContext().getBean("pluginManager"))
                .getPlugin(AiDesigner.class.getName());
        assertTrue(designer.isAvailable());
        assertEquals("Create with AI", designer.getLabel());
        // The options are an array of pages, and only the names on the first page are compared, in
        // order.
        JSONArray properties = new JSONArray(designer.getPropertyOptions()).getJSONObject(0).getJSONArray("properties");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < properties.length(); i++) {
            names.add(properties.getJSONObject(i).getString("name"));
        }
        assertEquals(List.of("xml", "formJson", "dashboardJson"), names);

        try (AutoCloseable service = DesignerFixture.aiService()) {
            HttpResponse<String> script = TestPlatform.get(DesignerFixture.SERVICE + "?_a=script");
            assertEquals(200, script.statusCode());
            // The script declares its data as consecutive "var" assignments, so each object runs
            // up to the ";\n" before the next declaration. A change in that layout makes between
            // fail.
            JSONObject resources = between(script.body(), "var AiDesignerResources = ", ";\nvar AiDesignerCurrentAiService");
            assertEquals(Set.of("Global", "LauncherPage", "AddFormDesign", "EditDashboard", "ReplaceRemoveFormDesign", "AiServiceQuickSwitch",
                    "RestartProgress", "QueryPreprocess", "ConfigurationPage", "EditQuery", "GenerationPage"), resources.keySet());
            assertTrue(resources.getJSONObject("GenerationPage").getString("ftl").contains("workflowDesign"));
            JSONObject current = between(script.body(), "var AiDesignerCurrentAiService = ", ";\nvar AiDesignerMyAiServices");
            // designer-tests is the name aiService() gives the service it creates and makes
            // current.
            assertEquals("designer-tests", current.getJSONObject("currentAiService").getJSONObject("properties").getString("aiService"));
        }
        // every other action takes POST only, and an unknown action is refused
        assertEquals(500, TestPlatform.get(DesignerFixture.SERVICE + "?_a=getAppIds").statusCode());
        assertEquals(500, DesignerFixture.post("noSuchAction").statusCode());
    }

    @Test
    void appIdentityIsCheckedAndKeptWithTheSession() throws Exception {
        // Stores an app whose id is already taken, so that validateUniqueAppId has an existing id
        // to report as not unique.
        AppDefinition existing = new AppDefinition();
        existing.setAppId("aidtaken");
        existing.setId("aidtaken");
        existing.setVersion(1L);
        existing.setName("Taken");
        ((AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).saveOrUpdate(existing);
        assertFalse(DesignerFixture.call("validateUniqueAppId", "appId", "aidtaken").getBoolean("isUnique"));
        assertTrue(DesignerFixture.call("validateUniqueAppId", "appId", "aidfree").getBoolean("isUnique"));

        // A random session id keeps this test from reading a document that an earlier run stored
        // under the same id.
        String sessionId = "identity-" + UUID.randomUUID();
        // createApp replies with an empty object. The id and name are sent with surrounding
        // spaces, and the stored document must hold them trimmed: " Visitor Log " becomes "Visitor
        // Log".
        assertEquals("{}", DesignerFixture.call("createApp", "appId", " aidfree ", "appName", " Visitor Log ",
                "user_id", DesignerFixture.USER, "session_id", sessionId).toString());
        // The document is read back straight from the workflow collection, not through the web
        // service.
        JSONObject document = DbHelper.findWorkflowBySessionId(sessionId);
        assertEquals("aidfree", document.getString("app_id"));
        assertEquals("Visitor Log", document.getString("app_name"));
        assertEquals(DesignerFixture.USER, document.getString("user_id"));

        // without a name nothing is kept, and the call fails
        String unnamed = "identity-" + UUID.randomUUID();
        assertEquals(500, DesignerFixture.post("createApp", "appId", "aidnoname", "appName", " ",
                "user_id", DesignerFixture.USER, "session_id", unnamed).statusCode());
        // findWorkflowBySessionId gives an empty object when nothing was stored for the session.
        assertTrue(DbHelper.findWorkflowBySessionId(unnamed).isEmpty());
    }

    @Test
    void previewsShowTheProcessTheFormsAndTheDashboard() throws Exception {
        String sessionId = "preview-" + UUID.randomUUID();
        JSONObject document;
        try (AutoCloseable service = DesignerFixture.aiService()) {
            document = DesignerFixture.designedSession(sessionId);
        }
        String forms = document.getString("designed_form_prinevik_format");

        // The preview receives the generated XPDL together with the forms in platform format and
        // answers with an HTML page, not JSON.
        HttpResponse<String> process = DesignerFixture.post("previewXpdl", "xml", document.getString("process_xpdl"), "formJson", forms);
        assertTrue(process.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        String html = process.body();
        assertTrue(html.contains("<h3>Leave Approval</h3>"), html);
        // Each row holds the step's name, type, participant, form and next step. The Start step of
        // TRANSITIONS gives Start, start, Employee, Leave, Manager_Review.
        assertTrue(html.contains("<tr><td>Start</td><td>start</td><td>Employee</td><td>Leave</td><td>Manager_Review</td></tr>"), html);
        // The route step Manager_Decision shows each decision as "decision → next step". Approved
        // leads to HR_Record.
        assertTrue(html.contains("Approved &rarr; HR_Record"), html);
        assertTrue(html.contains("<td>HR_Record</td><td>task</td><td>HR</td>"), html);

        // Both the designed Leave form and the Leave Balance form added by the last stage must
        // appear, each under its own heading.
        html = DesignerFixture.post("previewForm", "formJson", forms).body();
        assertTrue(html.contains("<h3>Leave</h3>") && html.contains("<h3>Leave Balance</h3>"), html);
        assertTrue(html.contains("<fieldset class=\"form-section\"><legend>Leave Details</legend>"), html);
        // The field type "select_box (annual, sick, unpaid)" becomes options whose value and label
        // are both the listed word.
        assertTrue(html.contains("<option value=\"sick\">sick</option>"), html);
        // Fields become inputs named by their label in lower case with underscores: "Start Date"
        // of type date gives start_date, and "Reason" of type text_area gives a textarea.
        assertTrue(html.contains("<input type=\"date\" name=\"start_date\">") && html.contains("<textarea name=\"reason\">"), html);

        // The template's {{title}} and {{value}} are filled in for each widget. The title "Days
        // <taken>" checks that values are HTML-escaped before they are put into the template.
        JSONObject dashboard = new JSONObject().put("renderedTemplate", "<div class='tile'>{{title}}={{value}}</div>")
                .put("widgets", new JSONArray().put(new JSONObject().put("title", "Requests").put("value", "12"))
                        .put(new JSONObject().put("title", "Days <taken>").put("value", "40")));
        html = DesignerFixture.post("previewDashboard", "dashboardJson", dashboard.toString()).body();
        assertTrue(html.contains("<div class='tile'>Requests=12</div>") && html.contains("Days &lt;taken&gt;=40"), html);
        // without a rendered template the tiles use the fallback
        dashboard.remove("renderedTemplate");
        assertTrue(DesignerFixture.post("previewDashboard", "dashboardJson", dashboard.toString()).body().contains("widget-card"));
        // nothing to preview
        assertEquals("", DesignerFixture.post("previewForm", "formJson", "").body());
        assertEquals("", DesignerFixture.post("previewXpdl", "xml", "").body());
    }

    @Test
    void centralConfigActionsArePassedOn() throws Exception {
        // Closing restores all four settings and removes any that did not exist before the test.
        try (AutoCloseable kept = TestPlatform.keepSettings("MY_AI_SERVICES", "CURRENT_AI_SERVICE", "API_SERVER_CONFIG", "MY_PII_MASKING_RULES_CONFIG")) {
            assertTrue(DesignerFixture.post("retrieveNewAiServiceFormFields").body().contains("modelClass"));
            for (String name : new String[]{"aid-one", "aid-two"}) {
                // Each service is created through the designer's action. The reply must report
                // success, and on failure the message shows the whole reply.
                JSONObject created = DesignerFixture.call("createNewAiService", "_createNewAiServiceData", new JSONObject()
                        .put("aiServiceName", name).put("modelClass", "OpenAI").put("apiKey", "sk-" + name).put("modelName", "gpt-4o").toString());
                assertTrue(created.getBoolean("success"), created::toString);
            }
            // The reply carries the whole list of services. The edited one is found by its
            // position in names(), and its model must now be gpt-4o-mini.
            JSONObject edited = DesignerFixture.call("editMyAiService", "_myAiServiceName", "aid-two", "_modelClass", "OpenAI",
                    "_editMyAiServiceData", new JSONObject().put("modelName", "gpt-4o-mini").put("apiKey", "sk-new").toString());
            JSONArray services = edited.getJSONObject("myAiServices").getJSONObject("properties").getJSONArray("myAiServices");
            assertTrue(names(services).containsAll(List.of("aid-one", "aid-two")));
            assertEquals("gpt-4o-mini", services.getJSONObject(names(services).indexOf("aid-two")).getString("modelName"));
            // Choosing the current service marks it "using" in the list that comes back.
            JSONObject current = DesignerFixture.call("saveCurrentAiService", "_currentAiService", "aid-two", "_modelClass", "OpenAI",
                    "_modelName", "gpt-4o-mini");
            services = current.getJSONObject("myAiServices").getJSONObject("properties").getJSONArray("myAiServices");
            assertTrue(services.getJSONObject(names(services).indexOf("aid-two")).getBoolean("using"));
            JSONObject revoked = DesignerFixture.call("revokeMyAiService", "_myAiServiceName", "aid-one");
            assertFalse(names(revoked.getJSONObject("myAiServices").getJSONObject("properties").getJSONArray("myAiServices")).contains("aid-one"));

            String apiServer = TestPlatform.service(ApiServerStandIn::main, "key-1", "gpt-4o");
            assertTrue(DesignerFixture.call("saveApiServerConfig", "_apiServerUrl", apiServer, "_apiServerKey", "key-1").getBoolean("success"));
            assertEquals("true", DesignerFixture.post("validateApiServerUrl", "_apiServerUrl", apiServer).body());
            assertEquals("false", DesignerFixture.post("validateApiServerUrl", "_apiServerUrl", apiServer + "/nowhere").body());
            assertEquals("true", DesignerFixture.post("validateApiServerKey", "_apiServerUrl", apiServer, "_apiServerKey", "key-1").body());
            assertEquals("false", DesignerFixture.post("validateApiServerKey", "_apiServerUrl", apiServer, "_apiServerKey", "key-2").body());

            JSONArray rules = new JSONArray().put(new JSONObject().put("name", "email").put("regex", "\\S+@\\S+"))
                    .put(new JSONObject().put("name", "phone").put("regex", "\\d{8}"));
            // The rules are sent wrapped as properties.myPiiMaskingRules, and the reply must carry
            // both rules back.
            JSONObject pii = DesignerFixture.call("updateMyPiiMaskingRules", "newMyPiiMaskingRulesConfig",
                    new JSONObject().put("properties", new JSONObject().put("myPiiMaskingRules", rules)).toString());
            assertEquals(2, pii.getJSONObject("myPiiMaskingRules").getJSONObject("properties").getJSONArray("myPiiMaskingRules").length());

            // the designer has no role check of its own, the Central Config still refuses a user without a role
            String user = System.getProperty("prinevik.user");
            // The former value is put back in finally, or the property is cleared if it was unset,
            // so that later tests run as the user they had before.
            System.setProperty("prinevik.user", "cat");
            try {
                JSONObject refused = DesignerFixture.call("createNewAiService", "_createNewAiServiceData", new JSONObject()
                        .put("aiServiceName", "aid-cat").put("modelClass", "OpenAI").put("apiKey", "sk").toString());
                assertFalse(refused.getBoolean("success"));
            } finally {
                if (user == null) {
                    System.clearProperty("prinevik.user");
                } else {
                    System.setProperty("prinevik.user", user);
                }
            }
        }
    }
}
