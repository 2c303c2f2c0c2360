package org.prinevik.ai.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.testing.TestPlatform;

/** createAppDefinition, called as the create-app dialog calls it, on what a design session produced. */
class AiDesignerCreateAppTest {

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
    static final JSONObject LEAVE_FORM = new JSONObject().put("forms", new JSONObject().put("Leave", new JSONObject()
            .put("Leave Details", new JSONObject().put("Employee Name", "text").put("Leave Type", "select_box (annual, sick, unpaid)")
                    .put("Start Date", "date").put("Days", "number").put("Reason", "text_area"))));
    static final JSONObject BALANCE_FORM = new JSONObject().put("forms", new JSONObject().put("Leave Balance", new JSONObject()
            .put("Balance", new JSONObject().put("Employee Name", "text").put("Remaining Days", "number"))));

    /** A session designed up to its forms: the process (text stages) and two forms. */
    static JSONObject designedSession(String sessionId) throws Exception {
        DesignerFixture.session(sessionId, "proposed_process", new JSONArray(List.of("Employee requests leave",
                "Manager approves or rejects", "HR records the leave")).toString(),
                "forms", "[\"Leave\"]", "participants", "[\"Employee\",\"Manager\",\"HR\"]");
        DesignerFixture.replies(TRANSITIONS);
        assertTrue(DesignerFixture.stage("workflowDesign", "transitions_and_business_activities", sessionId).getBoolean("status"));
        DesignerFixture.replies(LEAVE_FORM);
        assertTrue(DesignerFixture.stage("workflowDesign", "forms_design", sessionId).getBoolean("status"));
        DesignerFixture.replies(BALANCE_FORM);
        JSONObject added = DesignerFixture.stage("add_forms_design", "add_forms_design", sessionId, "query", "Add a leave balance form");
        assertTrue(added.getBoolean("status"), added::toString);
        return added;
    }

    @Test
    void createAppDefinitionBuildsTheDesignedApp() throws Exception {
        String appId = "aidcreate";
        String sessionId = "create-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            JSONObject designed = designedSession(sessionId);
            JSONObject document = org.prinevik.ai.designer.utils.DbHelper.findWorkflowBySessionId(sessionId);
            JSONObject forms = designed.getJSONObject("prinevik_designed_forms");
            assertEquals(Set2.of("Leave", "Leave Balance"), forms.keySet());

            JSONObject dashboard = new JSONObject()
                    .put("widgets", new JSONArray().put(new JSONObject().put("title", "Open Requests").put("value", "3")
                            .put("hash", "[HASH]datalist.total.leave[HASH]").put("icon", "<i class='fas fa-plane'></i>").put("color", "#3b82f6")))
                    .put("charts", new JSONArray())
                    .put("renderedTemplate", "<div class='card'>{{title}}: {{value}}</div>");

            AiDesigner plugin = (AiDesigner) ((PluginManager) AppUtil.getApplicationContext().getBean("pluginManager"))
                    .getPlugin(AiDesigner.class.getName());
            Map<String, Object> properties = new HashMap<>();
            properties.put("xml", document.getString("process_xpdl"));
            properties.put("formJson", forms.toString());
            properties.put("dashboardJson", dashboard.toString());
            // seed rows for one form come with the design; the other form's rows are asked of the LLM
            properties.put("AI_SEED_DATA", new HashMap<>(Map.of("leave_balance", List.of(
                    Map.of("employee_name", "Ann", "remaining_days", "12"), Map.of("employee_name", "Bo", "remaining_days", "3")))));
            plugin.setProperties(properties);
            DesignerFixture.replies(new JSONObject().put("rows", new JSONArray()
                    .put(new JSONObject().put("employee_name", "Cy").put("leave_type", "sick").put("days", "2"))
                    .put(new JSONObject().put("employee_name", "Di").put("leave_type", "annual").put("days", "5"))));

            Collection<String> errors = plugin.createAppDefinition(appId, "Leave Requests",
                    DesignerFixture.request(Map.of("genDashboard", "true")));
            System.out.println("ERRORS " + errors);
            AppDefinition app = ((AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).loadVersion(appId, 1L);
            System.out.println("APP " + app);
            for (FormDefinition f : app.getFormDefinitionList()) {
                System.out.println("FORM " + f.getId() + " " + f.getTableName());
            }
            DatalistDefinitionDao lists = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            System.out.println("LISTS " + lists.getDatalistDefinitionList(null, app, null, null, null, null).size());
            UserviewDefinitionDao uv = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            System.out.println("UV " + uv.loadById("v", app).getJson());
            PackageDefinition pkg = app.getPackageDefinition();
            System.out.println("PKG " + pkg + " " + (pkg != null ? pkg.getPackageActivityFormMap().keySet() + " " + pkg.getPackageActivityPluginMap().keySet() : ""));
            System.out.println("IDS " + DesignerFixture.post("getAppIds").body());
            System.out.println("VERS " + DesignerFixture.post("getAppVersions", "_appId", appId).body());
            org.json.JSONObject d = DesignerFixture.stage("getAppData", "getAppData", "getdata-1", "_appId", appId, "_appVersion", "1");
            System.out.println("DATA " + d.toString().substring(0, 300));
            System.out.println("DOC " + org.prinevik.ai.designer.utils.DbHelper.findWorkflowBySessionId("getdata-1").toString().substring(0, 800));
            try (Connection c = ((DataSource) AppUtil.getApplicationContext().getBean("setupDataSource")).getConnection();
                 Statement s = c.createStatement()) {
                for (String t : new String[]{"app_fd_leave", "app_fd_leave_balance"}) {
                    try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + t)) {
                        rs.next();
                        System.out.println("ROWS " + t + " " + rs.getInt(1));
                    }
                }
            }
        }
    }

    static final class Set2 {
        static java.util.Set<String> of(String... s) {
            return new java.util.HashSet<>(List.of(s));
        }
    }
}
