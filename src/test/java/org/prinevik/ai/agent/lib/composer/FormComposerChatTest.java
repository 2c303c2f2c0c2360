package org.prinevik.ai.agent.lib.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.utils.ComposerEnablementUtil;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.SessionLimitsUtil;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;

class FormComposerChatTest {

    /**
     * No form named leave is stored; the form being edited is the JSON that each edit carries.
     */
    private static final String PAGE = "/web/console/app/cmpform/1/form/builder/leave";
    private static String former;

    @BeforeAll
    static void llm() {
        former = useLlm();
        // The app must exist before its builder page opens, and visitor is the form the context
        // tool later lists.
        form(app("cmpform"), "visitor", "name");
    }

    @AfterAll
    static void restore() {
        setting("MY_AI_SERVICES", former);
    }

    /** The open form as the form builder sends it: a new form holds one empty scaffold section. */
    static JSONObject scaffold() {
        return new JSONObject().put("className", "org.prinevik.apps.form.model.Form")
                .put("properties", new JSONObject().put("id", "leave").put("name", "Leave").put("tableName", "leave"))
                .put("elements", new JSONArray().put(new JSONObject().put("className", "org.prinevik.apps.form.model.Section")
                        .put("properties", new JSONObject().put("id", "section1").put("label", "Section")).put("elements", new JSONArray())));
    }

    /**
     * The assertions index the tool results by the position of each call in the script below, so
     * reordering the script means renumbering them.
     */
    @Test
    void chatBuildsTheOpenFormWithItsToolsOnTheActiveAiService() throws Exception {
        Chat chat = new Chat(PAGE, FormComposerChat.class);
        assertNotNull(chat.token, "the builder page issues a composer token");
        chat.send(new JSONObject().put("type", "init"));
        // status is awaited first; a chat_response arriving before it would be dropped from the
        // queue and the next await would time out.
        assertEquals("Form composer ready.", chat.await("status").getString("message"));
        assertEquals("Tell me how to change this form.", chat.await("chat_response").getString("content"));

        // Eleven tool calls and then a text. The run removes the scaffold, adds a two-column
        // section and a field in each column, and renames days with a numeric validator. It then
        // reads the context and loads the skill, tries a script validator, adds to a missing
        // section, adds a field of an unknown class, and applies form JSON that cannot be read.
        replies(tool("remove_element", new JSONObject().put("elementId", "section1")),
                tool("add_section", new JSONObject().put("label", "Leave Details").put("numberOfColumns", "2").put("totalSections", "1")),
                tool("add_field", new JSONObject().put("sectionId", "leave_details").put("columnIndex", "0")
                        .put("fieldType", "TextField").put("id", "reason").put("label", "Reason").put("properties", "")),
                tool("add_field", new JSONObject().put("sectionId", "leave_details").put("columnIndex", "1")
                        .put("fieldType", "TextField").put("id", "days").put("label", "Days").put("properties", "")),
                tool("update_element", new JSONObject().put("elementId", "days").put("properties", "{\"label\":\"Number of Days\","
                        + "\"validator\":{\"className\":\"org.prinevik.apps.form.lib.DefaultValidator\",\"properties\":{\"type\":\"numeric\"}}}")),
                tool("get_form_context", new JSONObject()),
                tool("invoke_skill", new JSONObject().put("name", "prinevik-form-builder").put("section", JSONObject.NULL)),
                tool("update_element", new JSONObject().put("elementId", "reason").put("properties",
                        "{\"validator\":{\"className\":\"org.prinevik.apps.form.lib.BeanShellValidator\",\"properties\":{\"script\":\"return true;\"}}}")),
                tool("add_field", new JSONObject().put("sectionId", "no_such_section").put("fieldType", "TextField").put("id", "x").put("label", "X")),
                tool("add_field", new JSONObject().put("sectionId", "leave_details").put("columnIndex", "1")
                        .put("fieldType", "com.acme.StarRating").put("id", "rating").put("label", "Rating")),
                tool("apply_form_json", new JSONObject().put("form", "the leave form")),
                text("Added the leave details."));
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "add the leave details").put("json", scaffold()));
        JSONObject done = chat.await("agentic_complete", "agentic_error");

        List<String> results = chat.toolResults();
        // One result per tool call, so a different count means a call was skipped or added.
        assertEquals(11, results.size(), results::toString);
        // the context tool reads the app's forms, the skill tool the composer's skill, and a script validator is refused and undone
        assertTrue(results.get(5).startsWith("appId: cmpform") && results.get(5).contains("  - id: visitor"), results.get(5));
        assertTrue(results.get(6).contains("Call invoke_skill(name, section) with a section name"), results.get(6));
        assertTrue(results.get(7).startsWith("{\"success\":false,\"error\":\"Refused: BeanShellValidator"), results.get(7));
        assertTrue(results.get(8).contains("Section 'no_such_section' not found"), results.get(8));
        // a form that cannot be read is refused, so the agent does not take it as applied
        assertEquals("error", new JSONObject(results.get(10)).getString("status"), results.get(10));
        // the builder sees each step; the last one holds both fields, the second renamed
        List<JSONObject> partials = chat.all("agentic_partial_update");
        // The last partial update is taken as the builder's current form.
        JSONObject section = partials.get(partials.size() - 1).getJSONObject("json").getJSONArray("elements").getJSONObject(0);
        assertEquals("leave_details", section.getJSONObject("properties").getString("id"));
        JSONArray columns = section.getJSONArray("elements");
        assertEquals(2, columns.length());
        JSONObject reason = columns.getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("properties");
        assertEquals("reason", reason.getString("id"));
        assertFalse(reason.has("validator"));
        assertEquals("Number of Days", columns.getJSONObject(1).getJSONArray("elements").getJSONObject(0).getJSONObject("properties").getString("label"));

        // the finished form: the scaffold is gone; the platform's text fields, validator and default binders stay,
        // and the guard drops the field of a class the platform does not have and says so
        assertEquals("agentic_complete", done.getString("type"), done::toString);
        JSONObject form = done.getJSONObject("json");
        JSONArray elements = form.getJSONArray("elements");
        // Only leave_details is left, because the first call removed section1.
        assertEquals(1, elements.length());
        assertEquals("leave_details", elements.getJSONObject(0).getJSONObject("properties").getString("id"));
        JSONArray built = elements.getJSONObject(0).getJSONArray("elements");
        assertEquals("org.prinevik.apps.form.lib.TextField", built.getJSONObject(0).getJSONArray("elements").getJSONObject(0).getString("className"));
        JSONArray second = built.getJSONObject(1).getJSONArray("elements");
        // The second column holds only days; rating, whose class is unknown, is gone.
        assertEquals(1, second.length(), second::toString);
        assertEquals("org.prinevik.apps.form.lib.TextField", second.getJSONObject(0).getString("className"));
        assertEquals("org.prinevik.apps.form.lib.DefaultValidator",
                second.getJSONObject(0).getJSONObject("properties").getJSONObject("validator").getString("className"));
        // Load and store binders are present even though the scaffold had none.
        assertEquals("org.prinevik.apps.form.lib.WorkflowFormBinder", form.getJSONObject("properties").getJSONObject("loadBinder").getString("className"));
        assertEquals("org.prinevik.apps.form.lib.WorkflowFormBinder", form.getJSONObject("properties").getJSONObject("storeBinder").getString("className"));
        assertTrue(done.getString("message").startsWith("Added the leave details."), done.getString("message"));
        // The message names the field's class by its short name and the field by its label.
        assertTrue(done.getString("message").endsWith("Some elements are not installed here:\n- StarRating in Rating was removed."), done.getString("message"));

        // the agent spoke to the active AI service
        JSONObject request = llmRequests().getJSONObject(0);
        // The request path is the customLlmUrl set by useLlm plus the chat completions path, which
        // shows that service was the one used.
        assertEquals("/v1/chat/completions", request.getString("path"));
        assertEquals("stand-in", request.getJSONObject("body").getString("model"));

        // Stop marks the session's last run as aborted
        String runId = chat.all("agentic_trace").get(0).getString("runId");
        // Checked before the abort, so the later wait shows that the abort is what set it.
        assertFalse(DbHelper.isRunAborted(runId));
        chat.send(new JSONObject().put("type", "abort_run"));
        waitFor(() -> DbHelper.isRunAborted(runId));

        // a harmless mistake: an edit without the builder's form
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "add a field"));
        // This refusal comes as a plain error message, not as agentic_error.
        assertEquals("There is no form data.", chat.await("error").getString("message"));
        chat.close();
    }

    /**
     * Calls persistArtifact directly on a new chat object, with no socket involved.
     */
    @Test
    void persistSavesANewFormCleanedForTheBuilderAndReplacesOnlyTheJsonOfAnExistingOne() {
        AppDefinition app = app("cmpformsave");
        FormComposerChat chat = new FormComposerChat();
        // options is given as JSON text, validator as a plain string and optionsBinder without
        // properties, to check how each one is stored.
        JSONObject survey = new JSONObject().put("className", "org.prinevik.apps.form.model.Form")
                .put("properties", new JSONObject().put("id", "survey").put("name", "Survey"))
                .put("elements", new JSONArray().put(new JSONObject().put("className", "org.prinevik.apps.form.lib.SelectBox")
                        .put("properties", new JSONObject().put("id", "rating").put("options", "[{\"value\":\"good\"}]")
                                .put("validator", "mandatory").put("optionsBinder", new JSONObject().put("className", "x.Binder")))));
        // The arguments are the app id, the version as text and the form JSON; true means the form
        // was saved.
        assertTrue(chat.persistArtifact("cmpformsave", "1", survey));
        FormDefinitionDao dao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
        FormDefinition saved = dao.loadById("survey", app);
        assertEquals("Survey", saved.getName());
        // No table name was given, so the saved one is tbl_ followed by the form id.
        assertEquals("tbl_survey", saved.getTableName());
        JSONObject rating = new JSONObject(saved.getJson()).getJSONArray("elements").getJSONObject(0).getJSONObject("properties");
        // The options text was stored as a parsed array.
        assertEquals("good", rating.getJSONArray("options").getJSONObject(0).getString("value"));
        // The string validator became an empty object, and the binder got an empty properties
        // object.
        assertTrue(rating.getJSONObject("validator").isEmpty());
        assertTrue(rating.getJSONObject("optionsBinder").getJSONObject("properties").isEmpty());

        survey.getJSONObject("properties").put("name", "Renamed").put("description", "v2");
        // Saved again, this time with an empty version text, after changing the name and adding a
        // description.
        assertTrue(chat.persistArtifact("cmpformsave", "", survey));
        saved = dao.loadById("survey", app);
        // The row's name stays Survey even though the JSON was renamed; for an existing form only
        // the JSON changes.
        assertEquals("Survey", saved.getName());
        assertTrue(saved.getJson().contains("\"description\":\"v2\""));

        // a form without an id, or for an unknown app, is not saved
        assertFalse(chat.persistArtifact("cmpformsave", "1", new JSONObject().put("properties", new JSONObject().put("name", "No id"))));
        assertFalse(chat.persistArtifact("nosuchapp", "1", survey));
    }

    @Test
    void chatOpensOnlyForASignedInAppEditorWithATokenWhileEnabledAndWithinTheLimits() throws Exception {
        // a plain user, and an unknown app, get no chat on the page and no token
        String user = System.getProperty("prinevik.user");
        System.setProperty("prinevik.user", "cat");
        try {
            Chat cat = new Chat(PAGE, FormComposerChat.class);
            assertNull(cat.token);
            assertFalse(cat.page.contains("composer-chat"));
            // The socket refuses this user even though a token is sent with the message.
            cat.send(new JSONObject().put("type", "init").put("composerToken", "0"));
            assertEquals("UNAUTHORIZED", cat.await("error").getString("errorCode"));
        } finally {
            restoreUser(user);
        }
        // An unknown app gives a page with no token.
        assertNull(new Chat("/web/console/app/nosuchapp/1/form/builder/leave", FormComposerChat.class).token);

        // the token of the page must come with every message
        Chat noToken = new Chat(PAGE, FormComposerChat.class);
        // sendRaw leaves the token out.
        noToken.sendRaw(new JSONObject().put("type", "init").toString());
        assertEquals("You are not allowed to use the composer.", noToken.await("error").getString("message"));
        // The socket closes after the error is sent, so the closed flag is polled.
        waitFor(() -> noToken.closed);

        // nobody signed in: refused as the socket opens
        System.setProperty("prinevik.user", "roleAnonymous");
        try {
            // No message is sent before await; the refusal arrives as the socket opens.
            assertEquals("UNAUTHORIZED", new Chat(PAGE, FormComposerChat.class).await("error").getString("errorCode"));
        } finally {
            restoreUser(user);
        }

        // switched off by the admin: no chat on the page, and the socket is refused
        Set<String> disabled = ComposerEnablementUtil.loadDisabled();
        // Only this chat's class name is disabled.
        ComposerEnablementUtil.save(Set.of(FormComposerChat.class.getName()));
        try {
            Chat off = new Chat(PAGE, FormComposerChat.class);
            assertFalse(off.page.contains("composer-chat"));
            // The error arrives without any message being sent.
            assertEquals("COMPOSER_DISABLED", off.await("error").getString("errorCode"));
        } finally {
            ComposerEnablementUtil.save(disabled);
        }

        // session limits: the cap counts open sessions; a duration limit tells the client its deadline
        SessionLimitsUtil.Config limits = SessionLimitsUtil.load();
        SessionLimitsUtil.Config cap = SessionLimitsUtil.load();
        try {
            cap.maxSessionsEnabled = true;
            // A cap equal to the sessions already open makes the next chat one too many. For
            // example, with 3 open, maxSessions is 3 and the fourth chat is refused.
            cap.maxSessions = AbstractComposerChat.sessionById.size();
            SessionLimitsUtil.save(cap);
            assertEquals("SESSION_LIMIT_REACHED", new Chat(PAGE, FormComposerChat.class).await("error").getString("errorCode"));
            // Raised far above the open sessions, so only the duration limit applies.
            cap.maxSessions = 1000;
            cap.maxDurationEnabled = true;
            cap.maxDurationMinutes = 5;
            SessionLimitsUtil.save(cap);
            long before = System.currentTimeMillis();
            Chat timed = new Chat(PAGE, FormComposerChat.class);
            long deadline = timed.await("session_duration_info").getLong("deadlineAt");
            // 5 minutes is 300000 ms, so the deadline must fall between the start time plus that
            // and the current time plus that.
            assertTrue(deadline >= before + 300000 && deadline <= System.currentTimeMillis() + 300000, String.valueOf(deadline - before));
            timed.close();
        } finally {
            SessionLimitsUtil.save(limits);
        }

        // no active AI service: init and edits are refused with their code
        String services = setting("MY_AI_SERVICES", null);
        try {
            Chat chat = new Chat(PAGE, FormComposerChat.class);
            chat.send(new JSONObject().put("type", "init"));
            assertEquals("AI_SERVICES_NOT_CONFIGURED", chat.await("error").getString("errorCode"));
            chat.send(new JSONObject().put("type", "agentic_edit").put("message", "x").put("json", scaffold()));
            assertEquals("AI_SERVICES_NOT_CONFIGURED", chat.await("error").getString("errorCode"));
            chat.close();
        } finally {
            setting("MY_AI_SERVICES", services);
        }
    }

    private static void restoreUser(String user) {
        // A saved null clears the property, because System.setProperty does not accept a null
        // value.
        if (user == null) {
            System.clearProperty("prinevik.user");
        } else {
            System.setProperty("prinevik.user", user);
        }
    }
}
