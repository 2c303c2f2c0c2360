/*
 * Drives each AI Designer stage through DesignerFixture while the AI service is open, feeding
 * canned LLM replies and checking both the stage's JSON answer and the session document that
 * DbHelper reads back. Replies must be set before the stage call that uses them. When one stage
 * takes several replies, as the dashboard stages do, they are given in the order the stage asks
 * for them. Later stages build on what earlier ones stored, or on a session seeded by session or
 * designedSession. stages renders the audit trail as "stage: query" lines, and lastPrompt returns
 * the messages of the most recent recorded LLM request.
 */
package org.prinevik.ai.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.designer.utils.DbHelper;

/** The design stages of the AI Designer's page, each answered by the LLM stand-in, and what the session keeps of them. */
class AiDesignerStagesTest {

    private static List<String> stages(String sessionId) {
        // The entries are read in ascending createdAt order from offset 0, up to 100 of them; a
        // stage run without a query shows an empty text after the colon.
        JSONArray entries = DbHelper.findAuditEntriesBySessionId(sessionId, "createdAt", false, 0, 100);
        List<String> stages = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            stages.add(entries.getJSONObject(i).getString("stage") + ": " + entries.getJSONObject(i).getString("userQuery"));
        }
        return stages;
    }

    private static String lastPrompt() throws Exception {
        JSONArray requests = DesignerFixture.llmRequests();
        // The messages array is returned as a string so that tests can look for text with
        // contains. With no recorded request, index -1 makes getJSONObject throw, so call this
        // only after a stage has reached the LLM.
        return requests.getJSONObject(requests.length() - 1).getJSONObject("body").getJSONArray("messages").toString();
    }

    @Test
    void processStagesFromTextToCorrection() throws Exception {
        String sessionId = "stages-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            DesignerFixture.llmRequests();
            // The reply gives three workflow steps plus one multi-page hint with two steps, so the
            // stored proposal holds 3 + 1 + 2 = 6 entries.
            DesignerFixture.replies(new JSONObject().put("workflow", new JSONArray(List.of("Employee requests leave",
                    "Manager approves or rejects", "HR records the leave")))
                    .put("multi_page_hints", new JSONArray().put(new JSONObject().put("logical_name", "Leave Form")
                            .put("steps", new JSONArray(List.of("Personal details", "Leave dates"))))));
            // The answer's proposed_process holds only the 3 workflow steps, while the stored
            // document appends the hint's name and steps.
            JSONObject proposal = DesignerFixture.stage("workflowDesign", "process_proposal", sessionId, "query", "Leave requests with approval");
            assertEquals(3, proposal.getJSONArray("proposed_process").length());
            assertTrue(lastPrompt().contains("Leave requests with approval"));
            JSONObject document = DbHelper.findWorkflowBySessionId(sessionId);
            // the hint's name and steps follow the proposal's steps
            assertEquals(List.of("Employee requests leave", "Manager approves or rejects", "HR records the leave", "Leave Form",
                    "Personal details", "Leave dates"), document.getJSONArray("proposed_process").toList());
            assertEquals("OpenAI", document.getString("llmModelClass"));

            // The reply names the form "Leave Request Form", yet both the stage answer and the
            // stored document hold "Leave", as the assertions below show.
            DesignerFixture.replies(new JSONObject().put("forms", new JSONArray(List.of("Leave Request Form")))
                    .put("participants", new JSONArray(List.of("Employee", "Manager", "HR"))).put("multi_page_mapping", new JSONObject()));
            JSONObject formsAndParticipants = DesignerFixture.stage("workflowDesign", "forms_and_participants", sessionId);
            assertEquals(List.of("Leave"), formsAndParticipants.getJSONArray("forms").toList());
            // The prompt of this stage carries the hint steps stored by the proposal stage, so the
            // stages depend on running in this order.
            assertTrue(lastPrompt().contains("Personal details"));
            document = DbHelper.findWorkflowBySessionId(sessionId);
            assertEquals(List.of("Leave"), document.getJSONArray("forms").toList());
            assertEquals(List.of("Employee", "Manager", "HR"), document.getJSONArray("participants").toList());

            // TRANSITIONS is YAML text (it is loaded with SnakeYAML further down), and the stage
            // turns it into XPDL with participant and activity elements.
            DesignerFixture.replies(DesignerFixture.TRANSITIONS);
            JSONObject transitions = DesignerFixture.stage("workflowDesign", "transitions_and_business_activities", sessionId);
            assertTrue(transitions.getString("process_xpdl").contains("<Participant Id=\"manager\" Name=\"Manager\">"));
            document = DbHelper.findWorkflowBySessionId(sessionId);
            assertTrue(document.getString("process_xpdl").contains("<Activity Id=\"manager_decision\""));
            assertTrue(document.getString("proposed_workflow").contains("HR_Record"));
            // The stored parse of this workflow has 5 steps; the correction test below counts
            // against this number.
            assertEquals(5, new JSONObject(document.getString("proposed_workflow_parsed")).getJSONArray("steps").length());

            DesignerFixture.replies(DesignerFixture.LEAVE_FORM);
            JSONObject forms = DesignerFixture.stage("workflowDesign", "forms_design", sessionId);
            assertTrue(forms.getBoolean("status"), forms::toString);
            document = DbHelper.findWorkflowBySessionId(sessionId);
            // The designed form is stored keyed by form name, with the activities that use it, its
            // table name and its field ids in lower snake case.
            JSONObject leave = new JSONObject(document.getString("designed_form_prinevik_format")).getJSONObject("Leave");
            assertEquals(List.of("start", "manager_review", "hr_record"), leave.getJSONArray("activity_names").toList());
            assertEquals("leave", leave.getJSONObject("form").getJSONObject("properties").getString("tableName"));
            assertTrue(leave.getJSONArray("list").toList().containsAll(List.of("employee_name", "leave_type", "start_date", "days", "reason")));

            // Round-tripping through a string gives a deep copy, so adding the Remarks field does
            // not change the shared LEAVE_FORM used by other tests.
            JSONObject corrected = new JSONObject(DesignerFixture.LEAVE_FORM.toString());
            corrected.getJSONObject("forms").getJSONObject("Leave").getJSONObject("Leave Details").put("Remarks", "text_area");
            corrected.put("proposed_process", new JSONArray(List.of("Employee requests leave", "Manager approves or rejects",
                    "HR records the leave"))).put("participants", new JSONArray(List.of("Employee", "Manager", "HR")));
            // The correction takes two replies: the corrected design first, then the transitions
            // as a JSON object parsed from the same YAML.
            DesignerFixture.replies(corrected, new JSONObject().put("transitions",
                    new org.yaml.snakeyaml.Yaml().<Object>load(DesignerFixture.TRANSITIONS)));
            JSONObject correction = DesignerFixture.stage("workflowDesign", "process_correction", sessionId,
                    "requested_changes", "Add a remarks field to the leave form");
            assertTrue(correction.getBoolean("status"), correction::toString);
            assertTrue(lastPrompt().contains("Add a remarks field to the leave form"));
            document = DbHelper.findWorkflowBySessionId(sessionId);
            // the corrected design replaces the stored one, in both formats
            assertTrue(new JSONObject(document.getString("designed_form")).getJSONObject("Leave").getJSONObject("Leave Details").has("Remarks"));
            assertTrue(document.getString("designed_form_prinevik_format").contains("\"id\":\"remarks\""));
            assertEquals(3, document.getJSONArray("proposed_process").length());

            // The audit keeps one line per stage in run order; stages called without a query or
            // requested changes have an empty text.
            assertEquals(List.of("process_proposal: Leave requests with approval", "forms_and_participants: ",
                    "transitions_and_business_activities: ", "forms_design: ",
                    "process_correction: Add a remarks field to the leave form"), stages(sessionId));
        }
    }

    @Test
    void aJoinAfterADecisionAndADateCalculationWithAConstant() throws Exception {
        String sessionId = "join-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            // The session is seeded with its proposal, forms and participants as JSON strings, so
            // the transitions stage can run without the earlier stages.
            DesignerFixture.session(sessionId, "proposed_process", "[\"Employee requests leave\",\"Manager approves or sends back\",\"Employee revises\",\"HR records the leave\"]",
                    "forms", "[\"Leave\"]", "participants", "[\"Employee\",\"Manager\",\"HR\"]");
            // HR_Record is reached from the Approved decision and from Employee_Revise
            DesignerFixture.replies(DesignerFixture.TRANSITIONS.replace("        next_step: End\n  - name: HR_Record", String.join("\n",
                    "        next_step: Employee_Revise", "  - name: Employee_Revise", "    type: task", "    participant: Employee",
                    "    form:", "      - Leave", "    next_step: HR_Record", "  - name: HR_Record")),
                    DesignerFixture.forms("Leave", "Leave Details", "Employee Name", "text", "Start Date", "date",
                            "Return Date", "calculation (Start Date + 14)"));
            String xpdl = DesignerFixture.stage("workflowDesign", "transitions_and_business_activities", sessionId).getString("process_xpdl");
            Set<String> transitionIds = new HashSet<>();
            // The whitespace required after the tag name keeps TransitionRef and Transitions
            // elements out of this set, and the word boundary before Id skips attributes that
            // merely end in Id.
            Matcher transition = Pattern.compile("<Transition\\s[^>]*\\bId=\"([^\"]+)\"").matcher(xpdl);
            while (transition.find()) {
                transitionIds.add(transition.group(1));
            }
            Matcher ref = Pattern.compile("<TransitionRef\\s[^>]*\\bId=\"([^\"]+)\"").matcher(xpdl);
            int refs = 0;
            // Each TransitionRef must name a Transition found above; the loop counts the
            // references while checking them.
            for (; ref.find(); refs++) {
                assertTrue(transitionIds.contains(ref.group(1)), ref.group(1) + " names no Transition in " + xpdl);
            }
            // The XPDL is the failure message, so a wrong count shows the generated process.
            assertEquals(4, refs, xpdl);

            // a date plus a number of days does not stop the forms design
            JSONObject forms = DesignerFixture.stage("workflowDesign", "forms_design", sessionId);
            assertTrue(forms.getBoolean("status"), forms::toString);
            JSONObject leave = new JSONObject(DbHelper.findWorkflowBySessionId(sessionId).getString("designed_form_prinevik_format")).getJSONObject("Leave");
            assertTrue(leave.getJSONArray("list").toList().containsAll(List.of("employee_name", "start_date")), leave::toString);
        }
    }

    @Test
    void transitionsChangedByTheCorrectionAreStoredAsCorrected() throws Exception {
        String sessionId = "corrected-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            // The seeded session has three steps and the one form, Leave, so only the transitions
            // reply differs from the base case.
            DesignerFixture.session(sessionId, "proposed_process", "[\"Employee requests leave\",\"Manager decides\",\"HR records the leave\"]",
                    "forms", "[\"Leave\"]", "participants", "[\"Employee\",\"Manager\",\"HR\"]");
            // both answers of the decision lead to HR_Record, so the correction gives the second its own copy of the step
            DesignerFixture.replies(DesignerFixture.TRANSITIONS.replace("        next_step: End\n  - name: HR_Record", "        next_step: HR_Record\n  - name: HR_Record"));
            DesignerFixture.stage("workflowDesign", "transitions_and_business_activities", sessionId);
            JSONArray steps = new JSONObject(DbHelper.findWorkflowBySessionId(sessionId).getString("proposed_workflow_parsed")).getJSONArray("steps");
            // The base transitions parse into 5 steps; the copy of HR_Record made for the second
            // branch brings the stored count to 6.
            assertEquals(6, steps.length(), steps::toString);
        }
    }

    @Test
    void processProposalFromImagesAndWithNothingToGoOn() throws Exception {
        String sessionId = "images-" + UUID.randomUUID();
        // Arbitrary bytes are Base64 encoded to give an image payload; the stage does not need to
        // decode them for this test.
        String image = Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        try (AutoCloseable service = DesignerFixture.aiService()) {
            DesignerFixture.llmRequests();
            DesignerFixture.replies(new JSONObject().put("workflow", new JSONArray(List.of("Clerk scans the invoice", "Finance approves"))));
            // The list holds the same image twice, once as bare Base64 and once as a data URL, so
            // both input forms are covered.
            JSONObject proposal = DesignerFixture.stage("workflowDesign", "process_proposal", sessionId,
                    "image_base_64_list", new JSONArray(List.of(image, "data:image/png;base64," + image)).toString());
            assertEquals(List.of("Clerk scans the invoice", "Finance approves"), proposal.getJSONArray("proposed_process").toList());
            String sent = lastPrompt();
            // Splitting on "data:image" yields one more piece than there are matches, so 3 pieces
            // mean both images reached the prompt as data URLs, the bare one included.
            assertEquals(2, sent.split("data:image").length - 1, sent);
            assertEquals(List.of("Clerk scans the invoice", "Finance approves"),
                    DbHelper.findWorkflowBySessionId(sessionId).getJSONArray("proposed_process").toList());

            // no query and no image: the stage fails, the session keeps its proposal and the attempt is audited
            JSONObject failed = DesignerFixture.stage("workflowDesign", "process_proposal", sessionId);
            assertFalse(failed.getBoolean("status"));
            assertTrue(failed.getString("message").startsWith("Error: "));
            assertEquals(2, DbHelper.findWorkflowBySessionId(sessionId).getJSONArray("proposed_process").length());
            // An images-only proposal is audited with the text File, and the failed call without
            // input is audited with an empty text.
            assertEquals(List.of("process_proposal: File", "process_proposal: "), stages(sessionId));
        }
    }

    @Test
    void formDesignsAreAddedReplacedAndRemoved() throws Exception {
        String sessionId = "formedit-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            // designedSession leaves a session with the Leave and Leave Balance forms and a
            // process that uses Leave in three activities.
            DesignerFixture.designedSession(sessionId);
            JSONObject twoForms = DesignerFixture.forms("Public Holiday", "Holiday", "Holiday Name", "text", "Holiday Date", "date");
            // A second form is added to the reply next to Public Holiday, so one stage call adds
            // two forms.
            twoForms.getJSONObject("forms").put("Team Calendar", new JSONObject().put("Calendar", new JSONObject().put("Team", "text")));
            DesignerFixture.replies(twoForms);
            JSONObject added = DesignerFixture.stage("add_forms_design", "add_forms_design", sessionId, "query", "Add holiday and team calendar forms");
            assertEquals(Set.of("Leave", "Leave Balance", "Public Holiday", "Team Calendar"), added.getJSONObject("designed_forms").keySet());
            // the forms already in the process keep their activities
            JSONObject stored = new JSONObject(DbHelper.findWorkflowBySessionId(sessionId).getString("designed_form_prinevik_format"));
            // Leave keeps its three activities after the add, and a form added outside the process
            // gets an empty activity list.
            assertEquals(3, stored.getJSONObject("Leave").getJSONArray("activity_names").length());
            assertTrue(stored.getJSONObject("Team Calendar").getJSONArray("activity_names").isEmpty());

            // a form outside the process is replaced
            DesignerFixture.replies(DesignerFixture.forms("Holiday Calendar", "Calendar", "Holiday Name", "text", "Region", "text"));
            JSONObject replaced = DesignerFixture.stage("replace_form_design", "replace_form_design", sessionId,
                    "form_to_replace", "Public Holiday", "query", "A holiday calendar per region instead");
            assertEquals(Set.of("Leave", "Leave Balance", "Holiday Calendar", "Team Calendar"), replaced.getJSONObject("designed_forms").keySet());

            // a process form is replaced by one form only, which takes over its activities
            JSONObject two = DesignerFixture.forms("Absence", "Absence", "Employee Name", "text");
            two.getJSONObject("forms").put("Absence Notes", new JSONObject().put("Notes", new JSONObject().put("Note", "text_area")));
            DesignerFixture.replies(two);
            JSONObject refused = DesignerFixture.stage("replace_form_design", "replace_form_design", sessionId,
                    "form_to_replace", "Leave", "query", "An absence form and notes");
            assertFalse(refused.getBoolean("status"));
            assertTrue(refused.getString("message").contains("two or more Form Design"), refused::toString);
            DesignerFixture.replies(DesignerFixture.forms("Absence", "Absence", "Employee Name", "text", "Days", "number"));
            // With a single form in the reply, Absence takes over the activities of Leave, and the
            // stored workflow YAML then names Absence instead of Leave.
            replaced = DesignerFixture.stage("replace_form_design", "replace_form_design", sessionId,
                    "form_to_replace", "Leave", "query", "An absence form");
            assertTrue(replaced.getBoolean("status"), replaced::toString);
            JSONObject document = DbHelper.findWorkflowBySessionId(sessionId);
            stored = new JSONObject(document.getString("designed_form_prinevik_format"));
            assertEquals(Set.of("Absence", "Leave Balance", "Holiday Calendar", "Team Calendar"), stored.keySet());
            assertEquals(List.of("start", "manager_review", "hr_record"), stored.getJSONObject("Absence").getJSONArray("activity_names").toList());
            assertTrue(document.getString("proposed_workflow").contains("- \"Absence\"") && !document.getString("proposed_workflow").contains("\"Leave\""),
                    document.getString("proposed_workflow"));

            // forms outside the process are removed, a process form is not
            JSONObject removed = DesignerFixture.stage("remove_form_design", "remove_form_design", sessionId,
                    "forms_to_remove", "[\"Team Calendar\",\"Holiday Calendar\"]");
            assertEquals(Set.of("Absence", "Leave Balance"), new JSONObject(DbHelper.findWorkflowBySessionId(sessionId)
                    .getString("designed_form_prinevik_format")).keySet());
            // The returned names are sorted before comparison, so the order in which the stage
            // lists the remaining forms does not matter.
            assertEquals(List.of("Absence", "Leave Balance"), sorted(removed.getJSONArray("forms")));
            JSONObject tied = DesignerFixture.stage("remove_form_design", "remove_form_design", sessionId, "forms_to_remove", "[\"Absence\"]");
            assertFalse(tied.getBoolean("status"));
            assertTrue(tied.getString("message").contains("tied with the Process Design"));
            // the names must be a JSON list
            assertFalse(DesignerFixture.stage("remove_form_design", "remove_form_design", sessionId, "forms_to_remove", "Leave Balance")
                    .getBoolean("status"));
            assertEquals(2, new JSONObject(DbHelper.findWorkflowBySessionId(sessionId).getString("designed_form_prinevik_format")).length());
        }
    }

    /**
     * The array is copied into a mutable list and sorted by natural ordering; the elements must be
     * mutually comparable, as strings are here.
     */
    private static List<Object> sorted(JSONArray array) {
        List<Object> list = new ArrayList<>(array.toList());
        list.sort(null);
        return list;
    }

    @Test
    void dashboardIsGeneratedAndEdited() throws Exception {
        String sessionId = "dashboard-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            DesignerFixture.designedSession(sessionId);
            // Generation takes four replies in order: the widget tiles, the chart ideas, the chart
            // configuration and the card template.
            JSONObject widgets = new JSONObject().put("widgets", new JSONArray()
                    .put(new JSONObject().put("title", "Total Requests").put("value", "12").put("hash", "[HASH]datalist.total.leave[HASH]")
                            .put("icon", "<i class='fas fa-plane'></i>").put("color", "#3b82f6"))
                    .put(new JSONObject().put("title", "Days Taken").put("value", "40")
                            .put("hash", "[HASH]datalist.col.sum.leave.days?decimal(2)[HASH]")));
            JSONObject chartIdeas = new JSONObject().put("charts", new JSONArray().put(new JSONObject().put("title", "Leave by type")));
            JSONObject chartConfiguration = new JSONObject().put("charts_configuration", new JSONArray()
                    .put(new JSONObject().put("id", "by_type").put("label", "Leave by type").put("formDefId", "leave").put("chartType", "pie")
                            .put("groupBy", "leave_type").put("mapping_legend", "leave_type").put("mapping_value", "AFD_COUNT_leave_type")
                            .put("aggregateField", new JSONArray().put(new JSONObject().put("field", "leave_type").put("function", "AFD_COUNT_"))))
                    .put(new JSONObject().put("id", "days_by_type").put("label", "Days by type").put("formDefId", "leave").put("chartType", "bar")
                            .put("groupBy", "leave_type").put("mapping_x", "leave_type")
                            .put("aggregateField", new JSONArray().put(new JSONObject().put("field", "days").put("function", "AFD_SUM_")))
                            .put("mapping_ys", new JSONArray().put(new JSONObject().put("y", "AFD_SUM_days"))))
                    // a chart on a field the forms do not have is dropped
                    .put(new JSONObject().put("id", "ghost").put("label", "Ghost").put("formDefId", "leave").put("chartType", "pie")
                            .put("groupBy", "no_such_field").put("aggregateField", new JSONArray())));
            // The template is stored and returned as given, placeholders included, as the
            // renderedTemplate check shows.
            JSONObject template = new JSONObject().put("template", "<div class='card'>{{title}} {{value}} {{icon}}</div>");
            DesignerFixture.replies(widgets, chartIdeas, chartConfiguration, template);
            JSONObject generated = DesignerFixture.stage("workflowDesign", "dashboard_generation", sessionId, "query", "Leave overview");
            assertTrue(generated.getBoolean("status"), generated::toString);
            assertEquals(2, generated.getJSONArray("dashboard_widgets").length());
            assertEquals("<div class='card'>{{title}} {{value}} {{icon}}</div>", generated.getString("renderedTemplate"));
            JSONObject document = DbHelper.findWorkflowBySessionId(sessionId);
            JSONArray charts = new JSONArray(document.getString("dashboard_charts"));
            // Of the three configured charts, only the two on fields the Leave form has are
            // stored, each wrapped as a userview menu whose binder names the form.
            assertEquals(2, charts.length());
            JSONObject pie = charts.getJSONObject(0).getJSONObject("userviewMenu").getJSONObject("properties");
            assertEquals("pie", pie.getString("chartType"));
            assertEquals("leave", pie.getJSONObject("binder").getJSONObject("properties").getString("formDefId"));
            assertEquals("AFD_SUM_days", charts.getJSONObject(1).getJSONObject("userviewMenu").getJSONObject("properties")
                    .getJSONArray("mapping_ys").getJSONObject(0).getString("y"));
            assertEquals(2, new JSONArray(document.getString("dashboard_widgets")).length());

            // keep one tile and the bar chart only
            DesignerFixture.replies(new JSONObject().put("widgets", new JSONArray().put(widgets.getJSONArray("widgets").getJSONObject(0)
                    .put("color", "#ef4444"))).put("charts", new JSONArray().put(1)), new JSONObject().put("template", "<div class='red'>{{title}}</div>"));
            JSONObject edited = DesignerFixture.stage("edit_dashboard", "edit_dashboard", sessionId, "query", "Only the total, in red, and the bar chart");
            assertTrue(edited.getBoolean("status"), edited::toString);
            document = DbHelper.findWorkflowBySessionId(sessionId);
            assertEquals(1, new JSONArray(document.getString("dashboard_widgets")).length());
            charts = new JSONArray(document.getString("dashboard_charts"));
            assertEquals(1, charts.length());
            assertEquals("bar", charts.getJSONObject(0).getJSONObject("userviewMenu").getJSONObject("properties").getString("chartType"));
            assertEquals("<div class='red'>{{title}}</div>", document.getString("rendered_template"));
            // designedSession left three audit entries, so indexes 3 and 4 hold the generation and
            // the edit.
            assertEquals(List.of("dashboard_generation: Leave overview", "edit_dashboard: Only the total, in red, and the bar chart"),
                    stages(sessionId).subList(3, 5));
        }
    }

    @Test
    void queryEnhancerPiiAnalyserAndUnknownStages() throws Exception {
        String sessionId = "query-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            DesignerFixture.replies(new JSONObject().put("enhanced_query", "Employees request leave; managers approve; HR records it."));
            JSONObject enhanced = DesignerFixture.stage("query_enhancer", "query_enhancer", sessionId, "query", "leave app");
            assertEquals("Employees request leave; managers approve; HR records it.", enhanced.getString("response"));
            assertEquals("leave app", enhanced.getString("query"));
            // The stored session query takes the enhanced text, while the answer also echoes the
            // original query.
            assertEquals("Employees request leave; managers approve; HR records it.", DbHelper.findWorkflowBySessionId(sessionId).getString("query"));
            // a reply without an enhanced query gives the query back
            DesignerFixture.replies(new JSONObject().put("something", "else"));
            assertEquals("visitor log", DesignerFixture.stage("query_enhancer", "query_enhancer", sessionId, "query", "visitor log").getString("response"));
            assertEquals("visitor log", DbHelper.findWorkflowBySessionId(sessionId).getString("query"));
            // without a query there is nothing to enhance
            assertFalse(DesignerFixture.stage("query_enhancer", "query_enhancer", sessionId).getBoolean("status"));

            // the in-process designer has no PII analyser stage, and no stage of another name
            JSONObject pii = DesignerFixture.stage("pii_analyser", "pii_analyser", sessionId, "query", "mail john@example.com");
            assertFalse(pii.getBoolean("status"));
            assertEquals("Unknown stage: pii_analyser", pii.getString("message"));
            assertEquals("Unknown stage: no_such_stage",
                    DesignerFixture.stage("workflowDesign", "no_such_stage", sessionId).getString("message"));
            assertEquals("visitor log", DbHelper.findWorkflowBySessionId(sessionId).getString("query"));
            // Five entries are audited: three enhancer calls, including the one without a query,
            // the PII call and the unknown stage; the failed calls leave the stored query
            // unchanged.
            assertEquals(5, stages(sessionId).size());
        }
    }

    @Test
    void processAndFormsAreTurnedBackIntoTheirDesignFormats() throws Exception {
        String sessionId = "convert-" + UUID.randomUUID();
        try (AutoCloseable service = DesignerFixture.aiService()) {
            DesignerFixture.designedSession(sessionId);
            int audited = stages(sessionId).size();
            JSONObject yaml = DesignerFixture.stage("xpdlToYaml", "xpdlToYaml", sessionId);
            // The YAML text is loaded as a map and wrapped in a JSONObject, so the steps can be
            // read with the JSON API.
            JSONObject process = new JSONObject(new org.yaml.snakeyaml.Yaml().<java.util.Map<String, Object>>load(yaml.getString("yaml")));
            JSONArray steps = process.getJSONArray("steps");
            assertEquals("Leave Approval", process.getString("name"));
            JSONObject start = steps.getJSONObject(0);
            assertEquals("Employee", start.getString("participant"));
            assertEquals(List.of("Leave"), start.getJSONArray("form").toList());
            JSONObject route = null;
            // The loop keeps the last route step it finds; the process of designedSession has one,
            // Manager_Decision.
            for (int i = 0; i < steps.length(); i++) {
                route = "route".equals(steps.getJSONObject(i).getString("type")) ? steps.getJSONObject(i) : route;
            }
            assertEquals("Manager_Decision", route.getString("name"));
            assertEquals("HR_Record", route.getJSONArray("decisions").getJSONObject(0).getString("next_step"));
            assertEquals("end", steps.getJSONObject(steps.length() - 1).getString("type"));

            // The stored Prinevik forms are turned back into the form design layout, keyed by form
            // and then by section.
            JSONObject forms = DesignerFixture.stage("prinevikFormToForms", "prinevikFormToForms", sessionId).getJSONObject("forms");
            assertEquals(Set.of("Leave", "Leave Balance"), forms.keySet());
            JSONObject details = forms.getJSONObject("Leave").getJSONObject("Leave Details");
            assertEquals("date", details.getString("Start Date"));
            // A select box keeps its options after the type name, so only the prefix is checked.
            assertTrue(details.getString("Leave Type").startsWith("select_box"), details::toString);
            // the conversions are not audited as design steps
            assertEquals(audited + 1, stages(sessionId).size());

            // a session without a process has no transitions to show
            String empty = "convert-" + UUID.randomUUID();
            // A session seeded with no fields has no XPDL, and the conversion answers with an
            // empty string instead of failing.
            DesignerFixture.session(empty);
            assertEquals("", DesignerFixture.stage("xpdlToYaml", "xpdlToYaml", empty).getString("yaml"));
        }
    }
}
