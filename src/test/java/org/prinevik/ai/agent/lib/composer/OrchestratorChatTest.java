/*
 * Drives the orchestrator chat end to end over one chat session per test, with the model's answers
 * scripted in order by replies. Plan mode returns only the parsed plan. Auto mode runs each
 * composer headless through its edit_* tool and saves every artifact, which the test then reads
 * back through the platform DAOs. Interactive mode pauses on request_user_permission until the
 * matching orchestrator_confirm arrives, builds previews without saving, and ends the wait as
 * declined on abort_run. The suite switches to the model service with useLlm before all tests and
 * restores the former setting after them.
 */
package org.prinevik.ai.agent.lib.composer;

import static org.junit.jupiter.api.Assertions.*;
import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.utils.ComposerEnablementUtil;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;

class OrchestratorChatTest {

    /**
     * Holds the MY_AI_SERVICES value that was in force before useLlm switched it, so restore can
     * put it back after the last test.
     */
    private static String former;

    @BeforeAll
    static void llm() {
        // Runs once per class, so all three tests share the scripted model service.
        former = useLlm();
    }

    @AfterAll
    static void restore() {
        // Puts back the exact prior value, even when it was not the test model, so later suites
        // see the service they started with.
        setting("MY_AI_SERVICES", former);
    }

    /**
     * Looks the DAOs up by bean name from the running application context, so the assertions read
     * what the composers really saved and not what the chat reported.
     */
    private static Object bean(String name) {
        return AppUtil.getApplicationContext().getBean(name);
    }

    /**
     * Builds one orchestrator edit_* call, addressed to version "1" of the app and starting from
     * an empty artifact JSON "{}", so each composer builds from scratch.
     */
    private static JSONObject edit(String function, String appId, String message) {
        return tool(function, new JSONObject().put("userMessage", message).put("appId", appId).put("appVersion", "1").put("json", "{}"));
    }

    @Test
    void orchestratorPlansThenBuildsAndSavesEveryArtifactThroughTheComposers() throws Exception {
        // Each test creates its own app id (cmporch, cmporch2, cmporch3), so artifacts saved by
        // one test cannot show up in another's lookups.
        AppDefinition app = app("cmporch");
        Chat chat = new Chat("/web/console/app/cmporch/1/builders", OrchestratorChat.class);
        chat.send(new JSONObject().put("type", "init"));
        JSONObject welcome = chat.await("chat_response");
        // With no composer disabled, the welcome offers all five capability labels, and the test
        // compares them as a set because their order is not asserted.
        assertEquals(Set.of("forms", "datalists", "processes", "userviews", "themes"),
                new HashSet<>(welcome.getJSONArray("capabilityLabels").toList()));

        // plan: the model's plan only, nothing built
        replies(text("Here it is: <plan>1. Leave form\n2. Leave list</plan>"));
        // In plan mode only the text inside the plan tags is returned, with the leading "Here it
        // is:" dropped, and the user's message is echoed back as originalMessage.
        chat.send(new JSONObject().put("type", "orchestrate").put("mode", "plan").put("message", "a leave app"));
        JSONObject plan = chat.await("orchestrator_plan");
        assertEquals("1. Leave form\n2. Leave list", plan.getString("plan"));
        assertEquals("a leave app", plan.getString("originalMessage"));

        // build: each edit_* runs its composer headless and saves what it built
        replies(edit("edit_form", "cmporch", "create a leave request form"),
                tool("init_form", new JSONObject().put("name", "Leave Request").put("tableName", "leave_request").put("description", "")),
                tool("add_section", new JSONObject().put("label", "Details").put("numberOfColumns", "1")),
                text("Created the leave form."),
                tool("get_form_json", new JSONObject().put("formId", "leave_request")),
                tool("get_form_json", new JSONObject().put("formId", "nosuchform")),
                tool("search_knowledge", new JSONObject().put("query", "AFTER edit_form")),
                tool("add_artifact_note", new JSONObject().put("note", "The list shows the request ids only.")),
                edit("edit_datalist", "cmporch", "list the leave requests"),
                tool("create_enhanced_datalist", new JSONObject().put("formId", "leave_request").put("datalistName", "Leave Requests")
                        .put("keyColumns", "[\"id\",\"dateCreated\"]")),
                text("Created the list."),
                edit("edit_process", "cmporch", "an approval process for leave"),
                tool("create_process", new JSONObject().put("processName", "Leave Approval").put("processId", "leave_approval")
                        .put("participants", "[{\"id\":\"requester\",\"label\":\"Requester\"},{\"id\":\"approver\",\"label\":\"Approver\"}]")
                        .put("activities", "[{\"id\":\"approve\",\"name\":\"Approve\",\"participantId\":\"approver\",\"formId\":\"leave_request\"}]")),
                text("Created the process."),
                edit("edit_userview", "cmporch", "a leave portal"),
                tool("init_userview", new JSONObject().put("name", "Leave Portal")),
                tool("add_category", new JSONObject().put("label", "Leave").put("id", "leave")),
                tool("add_crud_menu", new JSONObject().put("categoryId", "leave").put("label", "Requests").put("formId", "leave_request").put("datalistId", "leave_requests")),
                text("Created the portal."),
                edit("edit_theme", "cmporch", "a green header"),
                tool("update_header_theme", new JSONObject().put("headerBackground", "#0a7d2c").put("headerFontColor", "#ffffff")),
                text("Made the header green."),
                tool("get_palette", new JSONObject().put("composerFunction", "edit_form")),
                text("Built the leave app."),
                tool("report_completion", new JSONObject().put("summary", "Built the leave form, list, process, portal and theme.")
                        .put("pendingItems", "[{\"composer\":\"UiComposerChat\",\"name\":\"Leave Portal\",\"reason\":\"Assign roles.\"}]")),
                text("Reported."));
        // In auto mode each edit_* reply is followed by that composer's own tool calls and a
        // closing text, which ends the headless composer and hands control back to the
        // orchestrator for its next scripted reply.
        chat.send(new JSONObject().put("type", "orchestrate").put("mode", "auto").put("message", "build a leave app"));
        // The final chat_response carries the report_completion summary rather than the model's
        // closing "Reported." text; waiting on agentic_error as well makes a failed run fail this
        // assertion instead of hanging.
        assertEquals("Built the leave form, list, process, portal and theme.", chat.await("chat_response", "agentic_error").getString("content"));
        JSONObject suggest = chat.await("orchestrator_suggest");
        // The pendingItems string given to report_completion arrives parsed as an array of
        // objects, so the reason "Assign roles." can be read from its first item.
        assertEquals("Assign roles.", suggest.getJSONArray("pendingItems").getJSONObject(0).getString("reason"));
        JSONArray suggestions = suggest.getJSONArray("suggestions");
        // One suggestion per edit_* call: form, list, process, portal and theme make five, and
        // each one must have been saved.
        assertEquals(5, suggestions.length());
        for (int i = 0; i < suggestions.length(); i++) {
            assertTrue(suggestions.getJSONObject(i).getBoolean("persistedToDb"), suggestions.getJSONObject(i).getString("artifactId"));
        }
        List<JSONObject> available = chat.all("orchestrator_artifact_available");
        // The announced ids follow build order and match the expected ids for the artifact names,
        // for example "Leave Portal" becoming leave_portal and "Leave Requests" becoming
        // leave_requests.
        assertEquals(List.of("leave_request", "leave_requests", "leave_approval", "leave_portal", "theme_default"),
                available.stream().map(a -> a.getString("artifactId")).collect(Collectors.toList()));
        // A composer's own tool results come before the edit_* result that ran it. So index 0 is
        // init_form, 1 is add_section, 2 is edit_form, 3 and 4 are the two get_form_json calls, 5
        // is search_knowledge, 9 is create_process and 17 is get_palette.
        List<String> results = chat.toolResults();
        // Only the five edit_* results carry "persisted":true; the composers' inner tool results
        // do not.
        assertEquals(5, results.stream().filter(r -> r.contains("\"persisted\":true")).count(), results::toString);
        // the palette tool reads the saved form back, the knowledge search finds the composers' rules, the note reaches the gap analysis
        assertEquals("leave_request", new JSONObject(results.get(3)).getJSONObject("properties").getString("id"));
        // An unknown form id yields an error object naming that id instead of throwing, and the
        // run continues.
        assertEquals("Form not found: nosuchform", new JSONObject(results.get(4)).getString("error"));
        // The knowledge search ranks the datalist composer's rules first for this query.
        assertEquals("composer-rules:edit_datalist", new JSONObject(results.get(5)).getJSONArray("matches").getJSONObject(0).getString("source"));
        // a process of one task passes the process composer's structure check
        assertEquals("{\"message\":\"Process created.\",\"status\":\"ok\"}", results.get(9));
        // the form composer's palette lists the platform's built-in fields
        JSONObject palette = new JSONObject(results.get(17));
        // The palette maps each built-in field class name to its display label.
        assertEquals("Text Field", palette.getString("org.prinevik.apps.form.lib.TextField"));
        assertEquals("Date Picker", palette.getString("org.prinevik.apps.form.lib.DatePicker"));
        // Everything sent to the model is flattened into one string, so the note added by
        // add_artifact_note can be found inside the gap-analysis prompt under its heading.
        String gapPrompt = llmRequests().toString();
        assertTrue(gapPrompt.contains("ARTIFACT CONFIGURATION NOTES") && gapPrompt.contains("The list shows the request ids only."));

        // what was saved in the app
        FormDefinition form = ((FormDefinitionDao) bean("formDefinitionDao")).loadById("leave_request", app);
        assertEquals("Leave Request", form.getName());
        // The section's id is derived from its label, so "Details" becomes "details" as the first
        // element of the saved form.
        assertEquals("details", new JSONObject(form.getJson()).getJSONArray("elements").getJSONObject(0).getJSONObject("properties").getString("id"));
        DatalistDefinition list = ((DatalistDefinitionDao) bean("datalistDefinitionDao")).loadById("leave_requests", app);
        // The saved list's binder points back at the leave_request form that edit_datalist was
        // asked to list.
        assertEquals("leave_request", new JSONObject(list.getJson()).getJSONObject("binder").getJSONObject("properties").getString("formDefId"));
        PackageDefinition pkg = ((PackageDefinitionDao) bean("packageDefinitionDao")).loadAppPackageDefinition("cmporch", 1L);
        // The process is deployed into the app's package for version 1L, whose XPDL bytes are read
        // as UTF-8 and searched for the process id.
        assertTrue(new String(pkg.getXpdl(), StandardCharsets.UTF_8).contains("Id=\"leave_approval\""));
        // The package holds a single activity-form mapping here, so the first value is the approve
        // activity's leave_request form.
        assertEquals("leave_request", pkg.getPackageActivityFormMap().values().iterator().next().getFormId());
        UserviewDefinition portal = ((UserviewDefinitionDao) bean("userviewDefinitionDao")).loadById("leave_portal", app);
        // The CRUD menu keeps the datalist id given to add_crud_menu, linking the portal to the
        // saved list.
        assertTrue(portal.getJson().contains("\"datalistId\":\"leave_requests\""), portal.getJson());
        BuilderDefinition theme = ((BuilderDefinitionDao) bean("builderDefinitionDao")).loadById("theme_default", app);
        // The theme is saved as a builder definition under theme_default, and the header colour
        // set by update_header_theme appears in its JSON.
        assertTrue(theme.getJson().contains("#0a7d2c"));
        chat.close();
    }

    @Test
    void orchestratorAsksBeforeEachArtifactPreviewsWithoutSavingAndStopsOnAbort() throws Exception {
        AppDefinition app = app("cmporch2");
        // Keeps the admin's current disabled set so the finally block can restore it however the
        // test ends.
        Set<String> disabled = ComposerEnablementUtil.loadDisabled();
        // Disables only the datalist composer for the duration of this test.
        ComposerEnablementUtil.save(Set.of(DatalistComposerChat.class.getName()));
        try {
            Chat chat = new Chat("/web/console/app/cmporch2/1/builders", OrchestratorChat.class);
            chat.send(new JSONObject().put("type", "init"));
            // a composer the admin switched off is not offered
            assertFalse(chat.await("chat_response").getJSONArray("capabilityLabels").toList().contains("datalists"));

            // The first run asks for permission before building and then previews the form. Its
            // pendingItems is deliberately not a list, and the summary must still come through.
            replies(tool("get_app_context", new JSONObject()),
                    tool("request_user_permission", new JSONObject().put("description", "Create form 'Visitor' with fields: name")
                            .put("artifactType", "form").put("artifactName", "Visitor")),
                    edit("edit_form", "cmporch2", "create a visitor form"),
                    tool("init_form", new JSONObject().put("name", "Visitor").put("tableName", "visitor").put("description", "")),
                    tool("add_section", new JSONObject().put("label", "Visitor").put("numberOfColumns", "1")),
                    text("Created the visitor form."),
                    text("Previewed the visitor form."),
                    tool("report_completion", new JSONObject().put("summary", "Visitor form previewed.").put("pendingItems", "not a list")),
                    text("Reported."));
            chat.send(new JSONObject().put("type", "orchestrate").put("mode", "interactive").put("message", "a visitor form"));
            JSONObject ask = chat.await("orchestrator_confirm_request");
            assertEquals("form", ask.getString("artifactType"));
            assertEquals("Visitor", ask.getString("artifactName"));
            // Interactive mode reports up front that the artifact will not be saved.
            assertFalse(ask.getBoolean("willSave"));
            // an answer to an unknown request is ignored; the real one lets the run go on
            chat.send(new JSONObject().put("type", "orchestrator_confirm").put("confirmId", "nope").put("approved", false));
            chat.send(new JSONObject().put("type", "orchestrator_confirm").put("confirmId", ask.getString("confirmId"))
                    .put("approved", true).put("instruction", "add a phone field"));
            // The run only resumes once the real confirm is answered, so this response proves the
            // first confirm was ignored.
            assertEquals("Visitor form previewed.", chat.await("chat_response").getString("content"));
            List<String> results = chat.toolResults();
            // The new app has no forms yet, so get_app_context returns an empty forms array.
            assertTrue(new JSONObject(results.get(0)).getJSONArray("forms").isEmpty(), results.get(0));
            // The user's extra instruction from the confirm is returned inside the
            // request_user_permission result, where the model can read it.
            assertEquals("add a phone field", new JSONObject(results.get(1)).getString("instruction"));
            // Index 4 is the edit_form result: index 0 is get_app_context, 1 is the permission, 2
            // is init_form and 3 is add_section.
            JSONObject preview = new JSONObject(results.get(4));
            assertFalse(preview.getBoolean("persisted"));
            assertTrue(preview.getString("note").startsWith("Preview only"));
            assertFalse(chat.await("orchestrator_suggest").getJSONArray("suggestions").getJSONObject(0).getBoolean("persistedToDb"));
            // A preview leaves nothing in the database, so the visitor form cannot be loaded.
            assertNull(((FormDefinitionDao) bean("formDefinitionDao")).loadById("visitor", app));

            // Stop while the run waits for the user: the wait ends as declined and the client is told at once
            replies(tool("request_user_permission", new JSONObject().put("description", "Create form 'Guest'")
                            .put("artifactType", "form").put("artifactName", "Guest")),
                    text("Stopped before the guest form."));
            chat.send(new JSONObject().put("type", "orchestrate").put("mode", "interactive").put("message", "a guest form"));
            chat.await("orchestrator_confirm_request");
            // Aborting while the confirm is pending must release the wait rather than leave the
            // run blocked.
            chat.send(new JSONObject().put("type", "abort_run"));
            chat.await("agentic_aborted");
            assertEquals("Stopped before the guest form.", chat.await("chat_response").getString("content"));
            List<String> after = chat.toolResults();
            // The newest tool result is the permission that ended through the abort, reported as
            // not approved.
            assertFalse(new JSONObject(after.get(after.size() - 1)).getBoolean("approved"));
            chat.close();
        } finally {
            // Restores the admin's original disabled set even if an assertion failed.
            ComposerEnablementUtil.save(disabled);
        }
    }

    /**
     * Two runs on one session each hold their own confirmId, so an answer reaches only the run
     * that asked for it.
     */
    @Test
    void twoInteractiveRunsOnOneSessionEachTakeTheirOwnAnswer() throws Exception {
        app("cmporch3");
        Chat chat = new Chat("/web/console/app/cmporch3/1/builders", OrchestratorChat.class);
        chat.send(new JSONObject().put("type", "init"));
        chat.await("chat_response");
        // Scripted replies are consumed in order: the room run takes the first permission, the
        // desk run the second, and the two closing texts go to whichever run resumes first.
        replies(tool("request_user_permission", new JSONObject().put("description", "Create form 'Room'").put("artifactType", "form").put("artifactName", "Room")),
                tool("request_user_permission", new JSONObject().put("description", "Create form 'Desk'").put("artifactType", "form").put("artifactName", "Desk")),
                text("Room run done."),
                text("Desk run done."));
        chat.send(new JSONObject().put("type", "orchestrate").put("mode", "interactive").put("message", "a room form"));
        JSONObject room = chat.await("orchestrator_confirm_request");
        // a second run starts while the first still waits for its answer
        chat.send(new JSONObject().put("type", "orchestrate").put("mode", "interactive").put("message", "a desk form"));
        // The second request is raised while the first is still waiting, so two waits are open at
        // once.
        JSONObject desk = chat.await("orchestrator_confirm_request");
        assertEquals("Desk", desk.getString("artifactName"));
        // Answering the room request first resumes only the room run, which takes the next
        // scripted text, "Room run done.".
        chat.send(new JSONObject().put("type", "orchestrator_confirm").put("confirmId", room.getString("confirmId")).put("approved", true));
        assertEquals("Room run done.", chat.await("chat_response").getString("content"));
        chat.send(new JSONObject().put("type", "orchestrator_confirm").put("confirmId", desk.getString("confirmId")).put("approved", true));
        assertEquals("Desk run done.", chat.await("chat_response").getString("content"));
        chat.close();
    }
}
