/*
 * Exercises the process composer chat, which turns create_process, add_end_node and
 * add_tool_activity calls into an XPDL package held as JSON, with activity-to-form and
 * activity-to-plugin maps beside it. The first test checks each tool's refusals and results, then
 * saves the finished JSON through persistArtifact directly and inspects the app's package
 * definition after each save. The second test starts from a package that already holds two
 * processes and checks that a new one is appended after them. Both tests use the scripted model
 * service, and the former MY_AI_SERVICES setting is restored after the class.
 */
package org.prinevik.ai.agent.lib.composer;

import static org.junit.jupiter.api.Assertions.*;
import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.service.AppUtil;

class ProcessComposerChatTest {

    /**
     * Holds the setting useLlm replaced, put back in restore.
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

    @Test
    void chatDrawsTheProcessWithItsParticipantsActivitiesAndForms() throws Exception {
        AppDefinition app = app("cmppr");
        // Gives the app one form, "request", so activities have a real form id to point at and a
        // wrong one can be listed against it.
        form(app, "request", "title");
        Chat chat = new Chat("/web/console/app/cmppr/1/process/builder", ProcessComposerChat.class);
        chat.send(new JSONObject().put("type", "init"));
        // Init answers with the composer's fixed prompt before any model call is made.
        assertEquals("Tell me how to change this process.", chat.await("chat_response").getString("content"));
        String participants = "[{\"id\":\"requester\",\"label\":\"Requester\"},{\"id\":\"approver\",\"label\":\"Approver\"}]";
        // The first create_process names a missing form and must be refused; the second builds two
        // activities, approve and record, linked by a transition.
        replies(tool("create_process", new JSONObject().put("processName", "Approval").put("participants", participants)
                        .put("activities", "[{\"id\":\"approve\",\"name\":\"Approve\",\"participantId\":\"approver\",\"formId\":\"nosuchform\"}]")),
                tool("create_process", new JSONObject().put("processName", "Approval").put("participants", participants)
                        .put("activities", "[{\"id\":\"approve\",\"name\":\"Approve\",\"participantId\":\"approver\",\"formId\":\"request\"},"
                                + "{\"id\":\"record\",\"name\":\"Record\",\"participantId\":\"requester\"}]")
                        .put("transitions", "[{\"from\":\"approve\",\"to\":\"record\"}]")),
                tool("add_end_node", new JSONObject().put("endId", "end").put("connectFrom", "record")),
                tool("add_tool_activity", new JSONObject().put("activityId", "fax").put("participantId", "requester")
                        .put("toolClassName", "com.acme.FaxTool").put("connectFrom", "record")),
                tool("add_tool_activity", new JSONObject().put("activityId", "notify").put("activityName", "Notify").put("participantId", "requester")
                        .put("toolClassName", "org.prinevik.apps.app.lib.JsonTool").put("connectFrom", "approve").put("connectTo", "record")),
                text("Drew the approval process."));
        // An empty json means the composer starts from no existing package.
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "an approval process").put("json", new JSONObject()));
        JSONObject done = chat.await("agentic_complete", "agentic_error");
        List<String> results = chat.toolResults();
        // The refusal lists the app's real form ids, here just [request], so the model can retry
        // with one of them.
        assertTrue(results.get(0).startsWith("ERROR: formId 'nosuchform' (on activity 'approve') does not exist in this app. Available form IDs: [request]."), results.get(0));
        // the process came out whole: its own End node is in place, so the structure check has nothing to report
        assertTrue(results.get(1).contains("created"), results.get(1));
        // The created process already has its own End node, so the structure check adds no "no End
        // node" warning.
        assertFalse(results.get(1).contains("no End node"), results.get(1));
        // The second create_process already placed a node with id "end", so add_end_node rejects
        // the duplicate id instead of overwriting it.
        assertEquals("Error: id 'end' is already used in this process. Choose another endId.", results.get(2));
        // a tool of a class the platform does not have is refused, the platform's own is added
        assertTrue(results.get(3).startsWith("Refused: plugin com.acme.FaxTool is not installed on this server"), results.get(3));
        // The JsonTool activity is inserted between approve and record through connectFrom and
        // connectTo.
        assertTrue(results.get(4).contains("Tool activity added."), results.get(4));

        assertEquals("agentic_complete", done.getString("type"), done::toString);
        JSONObject json = done.getJSONObject("json");
        JSONObject wp = json.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("WorkflowProcesses").getJSONObject("WorkflowProcess");
        // The process id comes from the name, with "Approval" becoming "approval", because no
        // processId was given.
        assertEquals("approval", wp.getString("-Id"));
        JSONArray activities = wp.getJSONObject("Activities").getJSONArray("Activity");
        assertEquals("approver", activities.getJSONObject(0).getString("Performer"));
        assertEquals("record", activities.getJSONObject(1).getString("-Id"));
        assertTrue(wp.getJSONObject("ExtendedAttributes").toString().contains("JaWE_GRAPH_END_OF_WORKFLOW"));
        // Form and plugin maps are keyed as processId::activityId, for example approval::approve.
        assertEquals("request", json.getJSONObject("activityForms").getJSONObject("approval::approve").getString("formId"));
        assertEquals("org.prinevik.apps.app.lib.JsonTool", json.getJSONObject("activityPlugins").getJSONObject("approval::notify").getString("className"));
        // The refused fax activity leaves no plugin mapping behind.
        assertFalse(json.getJSONObject("activityPlugins").has("approval::fax"));
        // Only the two participants given to create_process end up in the package.
        assertEquals(2, json.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("Participants").getJSONArray("Participant").length());

        // the orchestrator's save: the process is deployed into the app's package with its form mapping
        ProcessComposerChat composer = new ProcessComposerChat();
        // Saving needs no chat session: a fresh composer writes into app cmppr version 1.
        assertTrue(composer.persistArtifact("cmppr", "1", json));
        PackageDefinitionDao packages = (PackageDefinitionDao) AppUtil.getApplicationContext().getBean("packageDefinitionDao");
        assertEquals("request", packages.loadAppPackageDefinition("cmppr", 1L).getPackageActivityFormMap().values().iterator().next().getFormId());
        // a second process joins the package beside the first, whose mapping stays
        JSONObject second = new JSONObject(json.toString().replace("\"approval\"", "\"review\"").replace("approval::", "review::"));
        second.put("activityForms", new JSONObject());
        assertTrue(composer.persistArtifact("cmppr", "1", second));
        PackageDefinition pkg = packages.loadAppPackageDefinition("cmppr", 1L);
        String xpdl = new String(pkg.getXpdl(), StandardCharsets.UTF_8);
        assertTrue(xpdl.contains("Id=\"approval\"") && xpdl.contains("Id=\"review\""), xpdl);
        // Both processes share the package, and the first process's mapping survives the second
        // save.
        assertEquals(1, pkg.getPackageActivityFormMap().size());
        // saving the first again without its form drops just that mapping
        json.put("activityForms", new JSONObject());
        // Saving approval again with empty activityForms removes its one mapping, leaving the map
        // empty.
        assertTrue(composer.persistArtifact("cmppr", "1", json));
        assertTrue(packages.loadAppPackageDefinition("cmppr", 1L).getPackageActivityFormMap().isEmpty());
        // A JSON without any xpdl is not saved, and persistArtifact reports false.
        assertFalse(composer.persistArtifact("cmppr", "1", new JSONObject().put("activityForms", new JSONObject())));
        // an empty version means version 1, also in an app with no published version yet
        AppDefinition draft = app("cmppr2");
        draft.setPublished(Boolean.FALSE);
        ((AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).saveOrUpdate(draft);
        // An empty version string is saved as version 1 even though cmppr2 has no published
        // version.
        assertTrue(composer.persistArtifact("cmppr2", "", json));
        assertNotNull(packages.loadAppPackageDefinition("cmppr2", 1L));

        // The runId comes from the first agentic_trace event, and the abort must be recorded in
        // the database under that id before the session closes.
        String runId = chat.all("agentic_trace").get(0).getString("runId");
        chat.send(new JSONObject().put("type", "abort_run"));
        waitFor(() -> DbHelper.isRunAborted(runId));
        chat.close();
    }

    @Test
    void aNewProcessInAMultiProcessAppJoinsItsSiblings() throws Exception {
        app("cmppr2");
        Chat chat = new Chat("/web/console/app/cmppr2/1/process/builder", ProcessComposerChat.class);
        chat.send(new JSONObject().put("type", "init"));
        chat.await("chat_response");
        String participants = "[{\"id\":\"requester\",\"label\":\"Requester\"}]";
        // With an explicit processId the new process keeps the id "audit".
        replies(tool("create_process", new JSONObject().put("processName", "Audit").put("processId", "audit").put("participants", participants)
                        .put("activities", "[{\"id\":\"check\",\"name\":\"Check\",\"participantId\":\"requester\"}]")),
                text("Added the audit process."));
        // the app's package already holds two processes
        JSONObject approval = new JSONObject().put("-Id", "approval").put("-Name", "Approval");
        JSONObject review = new JSONObject().put("-Id", "review").put("-Name", "Review");
        // The two existing processes are given as a JSON array under WorkflowProcess, as the
        // package holds them when there is more than one.
        JSONObject json = new JSONObject().put("xpdl", new JSONObject().put("Package", new JSONObject()
                .put("WorkflowProcesses", new JSONObject().put("WorkflowProcess", new JSONArray().put(approval).put(review)))));
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "add an audit process").put("json", json));
        JSONObject done = chat.await("agentic_complete", "agentic_error");
        assertEquals("agentic_complete", done.getString("type"), done::toString);
        JSONArray processes = done.getJSONObject("json").getJSONObject("xpdl").getJSONObject("Package")
                .getJSONObject("WorkflowProcesses").getJSONArray("WorkflowProcess");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < processes.length(); i++) {
            ids.add(processes.getJSONObject(i).getString("-Id"));
        }
        // The new process is appended after the existing ones, whose order stays as given.
        assertEquals(List.of("approval", "review", "audit"), ids);
        chat.close();
    }
}
