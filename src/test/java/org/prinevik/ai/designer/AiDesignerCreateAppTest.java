package org.prinevik.ai.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.model.service.WorkflowManager;

/** createAppDefinition as the create-app dialog calls it, on what a design session produced; then the app as an existing app. */
class AiDesignerCreateAppTest {

    private static Object bean(String name) {
        return AppUtil.getApplicationContext().getBean(name);
    }

    /** The registered designer with the values the create-app dialog posts. */
    private static AiDesigner designer(Map<String, Object> properties) {
        AiDesigner plugin = (AiDesigner) ((PluginManager) bean("pluginManager")).getPlugin(AiDesigner.class.getName());
        plugin.setProperties(properties);
        return plugin;
    }

    private static List<String> column(String sql, Object... params) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = ((DataSource) bean("setupDataSource")).getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    @Test
    void createAppDefinitionBuildsTheDesignedAppAndOpensItAgain() throws Exception {
        String appId = "aidleaveapp";
        String sessionId = "create-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            JSONObject document = DesignerFixture.designedSession(sessionId);
            JSONObject forms = new JSONObject(document.getString("designed_form_prinevik_format"));
            assertEquals(Set.of("Leave", "Leave Balance"), forms.keySet());
            JSONObject dashboard = new JSONObject()
                    .put("widgets", new JSONArray().put(new JSONObject().put("title", "Open Requests").put("value", "3")
                            .put("hash", "[HASH]datalist.total.leave[HASH]").put("icon", "<i class='fas fa-plane'></i>").put("color", "#3b82f6")))
                    .put("charts", new JSONArray())
                    .put("renderedTemplate", "<div class='card'>{{title}}: {{value}}</div>");

            Map<String, Object> properties = new HashMap<>();
            properties.put("xml", document.getString("process_xpdl"));
            properties.put("formJson", forms.toString());
            properties.put("dashboardJson", dashboard.toString());
            // the balance rows come with the design; the rows of the process form are asked of the LLM
            properties.put("AI_SEED_DATA", new HashMap<>(Map.of("leave_balance", List.of(
                    Map.of("employee_name", "Ann", "remaining_days", "12"), Map.of("employee_name", "Bo", "remaining_days", "3")))));
            DesignerFixture.replies(new JSONObject().put("rows", new JSONArray()
                    .put(new JSONObject().put("employee_name", "Cy").put("leave_type", "sick").put("days", "2"))
                    .put(new JSONObject().put("employee_name", "Di").put("leave_type", "annual").put("days", "5"))
                    .put(new JSONObject().put("employee_name", "Ed").put("leave_type", "unpaid").put("days", "1"))));
            Collection<String> errors = designer(properties).createAppDefinition(appId, "Leave Requests",
                    DesignerFixture.request(Map.of("genDashboard", "true")));
            assertTrue(errors.isEmpty(), errors::toString);

            AppDefinition app = ((AppDefinitionDao) bean("appDefinitionDao")).loadVersion(appId, 1L);
            assertEquals("Leave Requests", app.getName());
            // forms and their lists
            Set<String> formIds = new TreeSet<>();
            for (FormDefinition form : app.getFormDefinitionList()) {
                formIds.add(form.getId() + ":" + form.getTableName());
            }
            assertEquals(Set.of("leave:leave", "leave_balance:leave_balance"), formIds);
            DatalistDefinition list = ((DatalistDefinitionDao) bean("datalistDefinitionDao")).loadById("leave", app);
            JSONObject listJson = new JSONObject(list.getJson());
            assertEquals("leave", listJson.getJSONObject("binder").getJSONObject("properties").getString("formDefId"));
            assertTrue(listJson.getJSONArray("columns").length() >= 5);
            assertFalse(listJson.getJSONArray("columns").getJSONObject(0).has("format"));
            assertEquals(2, ((DatalistDefinitionDao) bean("datalistDefinitionDao")).getDatalistDefinitionList(null, app, null, null, null, null).size());

            // the process, deployed with the start form, the activity forms and the route's rules
            String xpdl = new String(((WorkflowManager) bean("workflowManager")).getPackageContent(app.getPackageDefinition().getId(),
                    app.getPackageDefinition().getVersion().toString()), StandardCharsets.UTF_8);
            assertTrue(xpdl.contains("<WorkflowProcess Id=\"leave_approval\""), xpdl);
            Map<String, String> activityForms = new HashMap<>();
            for (PackageActivityForm f : app.getPackageDefinition().getPackageActivityFormMap().values()) {
                activityForms.put(f.getActivityDefId(), f.getFormId());
            }
            assertEquals("leave", activityForms.get("runProcess"));
            assertEquals("leave", activityForms.get("manager_review"));
            assertEquals("leave", activityForms.get("hr_record"));
            List<String> rules = column("SELECT pluginProperties FROM app_package_activity_plugin WHERE appId = ? AND activityDefId = ?",
                    appId, "manager_decision");
            assertEquals(1, rules.size(), rules::toString);
            assertTrue(rules.get(0).contains("Approved") && rules.get(0).contains("Rejected"), rules.get(0));

            // the userview: dashboard, process and the forms' CRUD menus
            String userview = ((UserviewDefinitionDao) bean("userviewDefinitionDao")).loadById("v", app).getJson();
            assertTrue(userview.contains("org.prinevik.plugin.enterprise.DashboardMenu"), userview);
            assertTrue(userview.contains("#datalist.total.leave#") && userview.contains("Open Requests"), userview);
            assertTrue(userview.contains("\"processDefId\":\"leave_approval\""), userview);
            assertTrue(userview.contains("\"datalistId\":\"leave_balance\""), userview);

            // seed data: from the design for one form, from the LLM for the other
            assertEquals(List.of("Ann", "Bo"), new ArrayList<>(new TreeSet<>(column("SELECT c_employee_name FROM app_fd_leave_balance"))));
            assertEquals(List.of("Cy", "Di", "Ed"), new ArrayList<>(new TreeSet<>(column("SELECT c_employee_name FROM app_fd_leave"))));

            // the new app is an existing app to start a design from
            assertTrue(new JSONArray(DesignerFixture.post("getAppIds").body()).toList().contains(appId));
            assertEquals(List.of(1), new JSONArray(DesignerFixture.post("getAppVersions", "_appId", appId).body()).toList());
            String again = "again-" + UUID.randomUUID();
            JSONObject data = DesignerFixture.stage("getAppData", "getAppData", again, "_appId", appId, "_appVersion", "1");
            assertEquals(Set.of("leave", "leave_balance"), data.getJSONObject("formJson").keySet());
            assertTrue(data.getString("xpdl").contains("leave_approval"));
            JSONObject reopened = DbHelper.findWorkflowBySessionId(again);
            assertTrue(reopened.getString("process_xpdl").contains("leave_approval"));
            assertTrue(new JSONObject(reopened.getString("designed_form")).getJSONObject("leave").has("Leave Details"));
            // an unknown app cannot be opened
            assertEquals(500, DesignerFixture.post("getAppData", "stage_name", "getAppData", "user_id", DesignerFixture.USER,
                    "session_id", again, "_appId", "aidnosuchapp", "_appVersion", "1").statusCode());
        }
    }

    @Test
    void multiPageFormGetsAListOverItsPages() throws Exception {
        String sessionId = "multipage-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            DesignerFixture.session(sessionId, "proposed_process", "[\"New hire fills the onboarding form\",\"HR reviews it\"]",
                    "forms", "[\"Onboarding\",\"Personal Info\",\"Bank\"]", "participants", "[\"New Hire\",\"HR\"]",
                    "multi_page_mapping", "{\"__MULTI_PAGE__:Onboarding\":[\"Personal Info\",\"Bank\"]}");
            DesignerFixture.replies(String.join("\n", "name: Onboarding", "steps:",
                    "  - {name: Start, type: start, participant: New Hire, form: [Onboarding], next_step: HR_Review}",
                    "  - {name: HR_Review, type: task, participant: HR, form: [Onboarding], next_step: End}",
                    "  - {name: End, type: end}"),
                    new JSONObject().put("forms", new JSONObject()
                            .put("__MULTI_PAGE__:Onboarding", new JSONObject().put("Navigation", new JSONObject()
                                    .put("multi_page_form", new JSONArray(List.of("Personal Info", "Bank")))))
                            .put("Personal Info", new JSONObject().put("Personal", new JSONObject().put("Full Name", "text").put("Birth Date", "date")))
                            .put("Bank", new JSONObject().put("Account", new JSONObject().put("Bank Name", "text").put("Account Number", "text")))));
            assertTrue(DesignerFixture.stage("workflowDesign", "transitions_and_business_activities", sessionId).getBoolean("status"));
            assertTrue(DesignerFixture.stage("workflowDesign", "forms_design", sessionId).getBoolean("status"));
            JSONObject document = DbHelper.findWorkflowBySessionId(sessionId);
            JSONObject forms = new JSONObject(document.getString("designed_form_prinevik_format"));
            assertEquals(Set.of("Onboarding", "Personal Info", "Bank"), forms.keySet());

            Map<String, Object> properties = new HashMap<>();
            properties.put("xml", document.getString("process_xpdl"));
            properties.put("formJson", forms.toString());
            properties.put("AI_SEED_DATA", new HashMap<>(Map.of("onboarding", List.of(Map.of("multi_page_form", "")),
                    "personal_info", List.of(Map.of("full_name", "Hal")), "bank", List.of(Map.of("bank_name", "First Bank")))));
            assertTrue(designer(properties).createAppDefinition("aidonboard", "Onboarding", DesignerFixture.request(Map.of())).isEmpty());

            AppDefinition app = ((AppDefinitionDao) bean("appDefinitionDao")).loadVersion("aidonboard", 1L);
            JSONObject list = new JSONObject(((DatalistDefinitionDao) bean("datalistDefinitionDao")).loadById("onboarding", app).getJson());
            JSONObject binder = list.getJSONObject("binder");
            assertEquals("org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder", binder.getString("className"));
            JSONArray joins = binder.getJSONObject("properties").getJSONArray("joins");
            assertEquals("personal_info.id", joins.getJSONObject(0).getString("fieldId"));
            assertEquals("bank", joins.getJSONObject(1).getString("joinFieldId"));
            List<String> columns = new ArrayList<>();
            for (int i = 0; i < list.getJSONArray("columns").length(); i++) {
                columns.add(list.getJSONArray("columns").getJSONObject(i).getString("name"));
            }
            assertEquals(Set.of("personal_info.full_name", "personal_info.birth_date", "bank.bank_name", "bank.account_number"),
                    new TreeSet<>(columns));
        }
    }

    @Test
    void createAppDefinitionWithoutProcessOrWithUnreadableProcess() throws Exception {
        String sessionId = "noprocess-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            JSONObject forms = new JSONObject(DesignerFixture.designedSession(sessionId).getString("designed_form_prinevik_format"));
            Map<String, Object> properties = new HashMap<>();
            properties.put("formJson", forms.toString());
            properties.put("AI_SEED_DATA", new HashMap<>(Map.of("leave", List.of(Map.of("employee_name", "Fay")),
                    "leave_balance", List.of(Map.of("employee_name", "Gil")))));
            // forms and lists only: no XPDL is given
            assertTrue(designer(properties).createAppDefinition("aidformsonly", "Forms Only", DesignerFixture.request(Map.of())).isEmpty());
            AppDefinition app = ((AppDefinitionDao) bean("appDefinitionDao")).loadVersion("aidformsonly", 1L);
            assertEquals(2, app.getFormDefinitionList().size());
            assertNull(app.getPackageDefinition());
            String userview = ((UserviewDefinitionDao) bean("userviewDefinitionDao")).loadById("v", app).getJson();
            assertFalse(userview.contains("RunProcess"), userview);
            assertTrue(userview.contains("\"datalistId\":\"leave\""), userview);

            // an XPDL that cannot be read: the app is removed and the dialog is told
            properties = new HashMap<>();
            properties.put("xml", "<Package><WorkflowProcess Id=\"broken\"");
            properties.put("formJson", forms.toString());
            Collection<String> errors = designer(properties).createAppDefinition("aidbroken", "Broken", DesignerFixture.request(Map.of()));
            assertEquals(List.of("The app design could not be read."), new ArrayList<>(errors));
            assertNull(((AppDefinitionDao) bean("appDefinitionDao")).loadVersion("aidbroken", 1L));
        }
    }
}
