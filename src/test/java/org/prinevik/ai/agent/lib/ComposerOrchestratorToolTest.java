/*
 * Tests the orchestrator tool, which offers one edit_* function per composer plus helper functions
 * that run without a composer. Thread-bound state, the ORCHESTRATOR_MODE and the artifact notes,
 * shapes what is offered and what the helpers return. That state is cleared after each test. The
 * second test checks the static builders that turn a composer outcome into the JSON reply the
 * model sees.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.lib.composer.ComposerTestSupport;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.ToolExecution;

class ComposerOrchestratorToolTest {

    private final ComposerOrchestratorTool tool = new ComposerOrchestratorTool();

    /**
     * The mode and notes live on the thread, so without this clear they would carry over into the
     * next test run on the same thread.
     */
    @AfterEach
    void clear() {
        ComposerOrchestratorTool.clearThreadContext();
    }

    /**
     * Collects the offered function names so they can be checked with contains and containsAll.
     */
    private static List<String> names(Functions functions) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < functions.length(); i++) {
            names.add(functions.get(i).getName());
        }
        return names;
    }

    /**
     * Passes null for the first two execute arguments; the helper functions and the skip path used
     * here work without them.
     */
    private String run(String function, JSONObject args) throws AgentException {
        return tool.execute(null, null, new ToolExecution(function, args));
    }

    @Test
    void offersOneFunctionPerComposerAndHandlesItsHelpersWithoutAComposer() throws Exception {
        ComposerTestSupport.setUp();
        // In "auto" mode request_user_permission is not offered; switching to "ask_create" adds
        // it.
        ComposerOrchestratorTool.ORCHESTRATOR_MODE.set("auto");
        List<String> auto = names(tool.getFunctions());
        assertTrue(auto.containsAll(List.of("get_app_context", "add_artifact_note",
                "edit_form", "edit_datalist", "edit_process", "edit_userview", "edit_theme")), auto::toString);
        assertFalse(auto.contains("request_user_permission"));
        ComposerOrchestratorTool.ORCHESTRATOR_MODE.set("ask_create");
        assertTrue(names(tool.getFunctions()).contains("request_user_permission"));

        // a request that only renames UI text is not run by the form, list or process composers
        JSONObject skipped = new JSONObject(run("edit_form", new JSONObject().put("userMessage", "Rename the app menus to French")));
        // A skipped call reports status "skipped" and persisted false, so the model knows nothing
        // was saved.
        assertEquals("skipped", skipped.getString("status"));
        assertFalse(skipped.getBoolean("persisted"));
        // The UI-text check depends on the target: "UI labels" on edit_process counts as a
        // violation, while form labels on edit_form and menus on edit_userview do not.
        assertTrue(ComposerOrchestratorTool.isUiTextScopeViolation("edit_process", "translate the UI labels"));
        assertFalse(ComposerOrchestratorTool.isUiTextScopeViolation("edit_form", "translate the form labels"));
        assertFalse(ComposerOrchestratorTool.isUiTextScopeViolation("edit_userview", "rename the menus"));

        // without a callback (headless) permission is granted; blank notes are dropped
        assertTrue(new JSONObject(run("request_user_permission", new JSONObject().put("description", "Create form x"))).getBoolean("approved"));
        // A whitespace-only note is dropped, so only the SMTP note remains.
        run("add_artifact_note", new JSONObject().put("note", "  "));
        run("add_artifact_note", new JSONObject().put("note", "Set up SMTP."));
        assertEquals(List.of("Set up SMTP."), ComposerOrchestratorTool.peekArtifactNotes());
        // Even with no app loaded, get_app_context answers with a "note" field.
        assertTrue(new JSONObject(run("get_app_context", new JSONObject())).has("note"));

        // A function name with no composer behind it fails with this exact message.
        AgentException unknown = assertThrows(AgentException.class, () -> run("edit_report", new JSONObject()));
        assertEquals("No composer registered for function: edit_report", unknown.getMessage());
    }

    @Test
    void tellsTheModelWhatWasSavedPreviewedFailedOrLeftUnchanged() {
        // Arguments are reply, id, name, two flags and an error; with both flags true and no error
        // the result is "success" and persisted, has no note, and echoes the id.
        JSONObject saved = ComposerOrchestratorTool.buildResultSummary("Done.", "leave", "Leave", true, true, null);
        assertEquals("success", saved.getString("status"));
        assertTrue(saved.getBoolean("persisted"));
        assertFalse(saved.has("note"));
        assertEquals("leave", saved.getString("id"));

        // With both flags false the reply is still "success" but carries a preview note, and the
        // empty name is left out.
        JSONObject preview = ComposerOrchestratorTool.buildResultSummary("Done.", "leave", "", false, false, null);
        assertEquals("success", preview.getString("status"));
        assertTrue(preview.getString("note").startsWith("Preview only: nothing was saved."));
        assertFalse(preview.has("name"));

        // First flag true, second false, plus a reason: the status becomes "error", persisted is
        // false, and the reason is wrapped into a sentence that ends with a period.
        JSONObject failed = ComposerOrchestratorTool.buildResultSummary("Done.", "", "", true, false, "saving it to the app failed");
        assertEquals("error", failed.getString("status"));
        assertFalse(failed.getBoolean("persisted"));
        assertTrue(failed.getString("error").startsWith("The artifact was built but NOT saved: saving it to the app failed."));

        // A result counts as no change when changed is false, or when its json has no id even
        // though changed is true; it does not count when changed is absent and the json has an id.
        assertTrue(ComposerOrchestratorTool.isNoChangeResult(new JSONObject().put("changed", false).put("json", new JSONObject().put("id", "x"))));
        assertTrue(ComposerOrchestratorTool.isNoChangeResult(new JSONObject().put("changed", true).put("json", new JSONObject())));
        assertFalse(ComposerOrchestratorTool.isNoChangeResult(new JSONObject().put("json", new JSONObject().put("id", "x"))));
        assertEquals("no_changes", ComposerOrchestratorTool.buildNoChangeReply("Which fields?").getString("status"));
    }
}
