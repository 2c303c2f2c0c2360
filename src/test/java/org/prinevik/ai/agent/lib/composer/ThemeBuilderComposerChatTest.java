/*
 * Drives the theme composer chat end to end against a theme stored in an app. It saves a theme
 * builder definition, opens the chat on that theme's design path, scripts the LLM's tool calls and
 * final text, and then checks both the raw tool results and the restyled theme JSON that the chat
 * returns. The LLM setting is switched once for the class and restored after it.
 */
package org.prinevik.ai.agent.lib.composer;

import static org.junit.jupiter.api.Assertions.*;
import static org.prinevik.ai.agent.lib.composer.ComposerTestSupport.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppUtil;

class ThemeBuilderComposerChatTest {

    /**
     * The MY_AI_SERVICES value that useLlm returned, written back by restore once every test of
     * the class has run.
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
    void chatRestylesTheAppThemeItLoadsFromTheApp() throws Exception {
        AppDefinition app = app("cmpth");
        BuilderDefinition theme = new BuilderDefinition();
        theme.setId("blue");
        theme.setName("Blue");
        theme.setType("theme");
        // The stored theme names dark-sidebar as its horizontal_menu, and the property keys
        // expected later carry that same word in their prefix.
        theme.setJson(new JSONObject().put("properties", new JSONObject().put("id", "blue").put("name", "Blue"))
                .put("theme", new JSONObject().put("className", "org.prinevik.plugin.enterprise.ThemeBuilder")
                        .put("properties", new JSONObject().put("horizontal_menu", "dark-sidebar"))).toString());
        theme.setAppDefinition(app);
        ((BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao")).add(theme);
        Chat chat = new Chat("/web/console/app/cmpth/1/cbuilder/theme/design/blue", ThemeBuilderComposerChat.class);
        chat.send(new JSONObject().put("type", "init"));
        assertEquals("Tell me how to change this theme.", chat.await("chat_response").getString("content"));
        // Replies are consumed in order, one per model turn, and tool results come back in the
        // same order. The last contrast check sends an empty background, so the result at index 3
        // is the missing-argument error.
        replies(tool("check_color_contrast", new JSONObject().put("foreground", "#ffffff").put("background", "#123456")),
                tool("update_header_theme", new JSONObject().put("headerBackground", "#123456").put("headerFontColor", "#ffffff")),
                tool("update_nav_theme", new JSONObject().put("navBackground", "#0a0a0a")),
                tool("check_color_contrast", new JSONObject().put("foreground", "#ffffff").put("background", "")),
                text("Made the header dark blue."));
        chat.send(new JSONObject().put("type", "agentic_edit").put("message", "dark blue header").put("json", new JSONObject()));
        // Waits for whichever of the three end events arrives first. The type check below tells
        // success from failure and prints the event when it fails.
        JSONObject done = chat.await("agentic_complete", "agentic_error", "error");
        List<String> results = chat.toolResults();
        assertEquals(12.72, new JSONObject(results.get(0)).getDouble("contrastRatio"));
        assertTrue(new JSONObject(results.get(0)).getBoolean("passesAANormalText"));
        assertTrue(results.get(3).contains("Both foreground and background are required."), results.get(3));

        // the builder was sent nothing, so the chat worked on the app's own theme
        assertEquals("agentic_complete", done.getString("type"), done::toString);
        assertEquals("Made the header dark blue.", done.getString("message"));
        assertEquals("blue", done.getJSONObject("json").getJSONObject("properties").getString("id"));
        JSONObject props = done.getJSONObject("json").getJSONObject("theme").getJSONObject("properties");
        assertEquals("#123456", props.getString("dx8-dark-sidebar-headerColor"));
        assertEquals("#ffffff", props.getString("dx8-dark-sidebar-headerFontColor"));
        assertEquals("#0a0a0a", props.getString("dx8-dark-sidebar-navBackground"));
        // The first trace event carries the run id. Aborting that run and polling the database
        // until it is marked aborted ends the run before the chat is closed.
        String runId = chat.all("agentic_trace").get(0).getString("runId");
        chat.send(new JSONObject().put("type", "abort_run"));
        waitFor(() -> DbHelper.isRunAborted(runId));
        chat.close();
    }
}
