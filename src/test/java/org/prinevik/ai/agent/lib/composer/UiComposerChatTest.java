/*
 * Runs the userview composer chat end to end. The chat is opened on a userview builder path, sent
 * a small userview with one Main category, and driven by ten scripted tool calls covering
 * navigation, pages, identity, theme, visibility, context and permissions. The test checks the
 * tool results where a call should fail or report state, then the userview JSON in the completion
 * event. The LLM setting is switched once for the class and restored after it.
 */
package org.prinevik.ai.agent.lib.composer;

import static org.junit.jupiter.api.Assertions.*;
import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.model.AppDefinition;

class UiComposerChatTest {

    /**
     * The MY_AI_SERVICES value that useLlm returned; restore writes it back after the class.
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
    void chatEditsTheOpenUserviewWithTheNavigationPageSettingsThemeAndContextTools() throws Exception {
        AppDefinition app = app("cmpui");
        form(app, "request", "title");
        Chat chat = new Chat("/web/console/app/cmpui/1/userview/builder/hr", UiComposerChat.class);
        chat.send(new JSONObject().put("type", "init"));
        assertEquals("Tell me how to change this userview.", chat.await("chat_response").getString("content"));
        // The positions of these calls are the indices checked in the tool results: 3 targets a
        // page that does not exist, 7 reads the structure after the earlier edits, and 9 asks for
        // a permission class the platform lacks.
        replies(tool("add_category", new JSONObject().put("label", "Staff").put("id", "staff")),
                tool("add_html_page_menu", new JSONObject().put("categoryId", "staff").put("label", "Welcome").put("id", "welcome").put("content", "<p>Hi</p>")),
                tool("add_heading", new JSONObject().put("pageId", "welcome").put("text", "Hello staff").put("headingLevel", "h2").put("id", "hello")),
                tool("add_heading", new JSONObject().put("pageId", "nosuchpage").put("text", "Lost")),
                tool("update_userview_identity", new JSONObject().put("name", "HR Portal").put("id", "hr_portal")),
                tool("update_header_theme", new JSONObject().put("headerBackground", "#123456").put("headerFontColor", "#ffffff")),
                tool("set_element_visibility", new JSONObject().put("elementId", "welcome").put("hidden", "true")),
                tool("get_userview_structure", new JSONObject()),
                tool("set_category_permission", new JSONObject().put("categoryId", "staff")
                        .put("permission", "{\"className\":\"org.prinevik.apps.userview.lib.GroupPermission\",\"properties\":{\"allowedGroupIds\":\"hr\"}}")),
                tool("set_category_permission", new JSONObject().put("categoryId", "main")
                        .put("permission", "{\"className\":\"com.acme.VipPermission\",\"properties\":{}}")),
                text("Added the staff pages."));
        // The incoming userview has only the Main category and no menus, so the staff category the
        // tools add ends up second, at index 1.
        JSONObject userview = new JSONObject().put("className", "org.prinevik.apps.userview.model.Userview")
                .put("properties", new JSONObject().put("id", "hr").put("name", "HR"))
                .put("setting", new JSONObject().put("className", "org.prinevik.apps.userview.model.UserviewSetting").put("properties", new JSONObject()))
                .put("categories", new JSONArray().put(new JSONObject().put("className", "org.prinevik.apps.userview.model.UserviewCategory")
                        .put("properties", new JSONObject().put("id", "main").put("label", "Main")).put("menus", new JSONArray())));
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "add staff pages").put("json", userview));
        JSONObject done = chat.await("agentic_complete", "agentic_error", "error");
        List<String> results = chat.toolResults();
        // Ten tool calls give ten results. A failing call still yields a result, so the count does
        // not drop when a call is refused.
        assertEquals(10, results.size(), results::toString);
        assertEquals("{\"success\":false,\"error\":\"Page 'nosuchpage' not found.\"}", results.get(3));
        // the context tool sees what the other tools built during the run
        assertTrue(results.get(7).contains("\"id\":\"hello\",\"label\":\"Hello staff\",\"type\":\"HeadingComponent\""), results.get(7));
        // a permission of a class the platform does not have is refused, the platform's own is set
        assertTrue(results.get(9).contains("Refused: plugin com.acme.VipPermission is not installed on this server"), results.get(9));

        assertEquals("agentic_complete", done.getString("type"), done::toString);
        JSONObject uv = done.getJSONObject("json");
        assertEquals("HR Portal", uv.getJSONObject("properties").getString("name"));
        // Identity is split: the name goes into the userview properties, while the id lands as
        // userviewId in the setting properties.
        assertEquals("hr_portal", uv.getJSONObject("setting").getJSONObject("properties").getString("userviewId"));
        assertEquals("#123456", uv.getJSONObject("setting").getJSONObject("properties").getJSONObject("theme").getJSONObject("properties").getString("dx8headerColor"));
        JSONObject staff = uv.getJSONArray("categories").getJSONObject(1);
        assertEquals("staff", staff.getJSONObject("properties").getString("id"));
        assertEquals("org.prinevik.apps.userview.lib.GroupPermission", staff.getJSONObject("properties").getJSONObject("permission").getString("className"));
        // Main keeps no permission because the only call aimed at it was refused.
        assertFalse(uv.getJSONArray("categories").getJSONObject(0).getJSONObject("properties").has("permission"));
        JSONObject welcome = staff.getJSONArray("menus").getJSONObject(0);
        assertEquals("<p>Hi</p>", welcome.getJSONObject("properties").getString("content"));
        // The visibility tool stores its flag as the string true, not as a boolean.
        assertEquals("true", welcome.getJSONObject("properties").getString("hidden"));
        // The heading added to the welcome page lives in the menu's referencePage, which is
        // matched here as text.
        assertTrue(welcome.getJSONObject("referencePage").toString().contains("\"textContent\":\"Hello staff\""));
        assertEquals("Added the staff pages.", done.getString("message"));
        // Aborting the run named in the first trace event, and waiting for the database to mark it
        // aborted, stops the run before the chat is closed.
        String runId = chat.all("agentic_trace").get(0).getString("runId");
        chat.send(new JSONObject().put("type", "abort_run"));
        waitFor(() -> DbHelper.isRunAborted(runId));
        chat.close();
    }
}
