/*
 * Drives the assistant's conversation history end to end through the fixture's HTTP client: a
 * prompt creates a conversation, and the `_a` actions list, read, rename and delete it. The two
 * helpers wrap the prompt post and the conversations list, returning the new conversation id and
 * the titles in the order served. The first test follows one signed-in user's history from
 * creation to deletion, then checks that turning history off keeps and serves nothing. The second
 * runs as an anonymous user to check the per-session quota and idle retention, restoring the user
 * property in a finally block so later code keeps its user.
 */
package org.prinevik.ai.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.assistant.AssistantFixture.Client;
import org.prinevik.ai.assistant.AssistantFixture.Page;
import org.prinevik.apps.app.service.AppUtil;

class ConversationHistoryTest {

    /**
     * Sends a prompt in agent mode and returns the id of the conversation the reply was recorded
     * in, which later calls use to address that conversation.
     */
    private static String chat(Client c, Page page, String prompt) throws Exception {
        return new JSONObject(c.post(page, "agentMode", "prompt", prompt).body()).getString("conversationId");
    }

    private static List<String> titles(Client c, Page page) throws Exception {
        // The tests treat this list as newest first, so index 0 is the most recent conversation.
        JSONArray list = new JSONArray(c.get(page, "agentMode", "_a", "conversations").body());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            titles.add(list.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    void listsRenamesAndDeletesConversations() throws Exception {
        Page page = AssistantFixture.page(AssistantFixture.menu("agentId", "planner"));
        Client c = new Client();
        AssistantFixture.replies();
        // Runs of spaces and the newline collapse to single spaces in the title, so this
        // conversation is listed as "Plan the offsite".
        String first = chat(c, page, "Plan   the\n offsite");
        String second = chat(c, page, "Draft the agenda");
        // Only the first two titles are compared because the same signed-in user may already hold
        // other conversations; the later chat comes first.
        assertEquals(List.of("Draft the agenda", "Plan the offsite"), titles(c, page).subList(0, 2));
        // A finished exchange stores the user's message first and the assistant's reply second.
        JSONArray messages = new JSONArray(c.get(page, "agentMode", "_a", "messages", "conversationId", first).body());
        assertEquals("user", messages.getJSONObject(0).getString("role"));
        assertEquals("assistant", messages.getJSONObject(1).getString("role"));
        // Read on a menu with default settings: only the file input fed by the paperclip carries
        // attachBound, and the text input has no such key at all.
        JSONArray inputs = new JSONArray(c.get(AssistantFixture.page(AssistantFixture.menu()), "agentMode", "_a", "inputs").body());
        assertEquals(2, inputs.length());
        assertEquals("tone", inputs.getJSONObject(0).getString("name"));
        assertFalse(inputs.getJSONObject(0).has("attachBound"));
        assertEquals("doc", inputs.getJSONObject(1).getString("name"));
        assertTrue(inputs.getJSONObject(1).getBoolean("attachBound"));

        // A 100-character title is accepted but stored as 79 characters plus an ellipsis, 80 in
        // all; the renamed conversation is still the newest, so it is read at index 0.
        assertEquals("{\"ok\":true}", c.post(page, "agentMode", "_a", "rename", "conversationId", second, "title", "x".repeat(100)).body());
        assertEquals("x".repeat(79) + "\u2026", titles(c, page).get(0));
        // A blank title and an unknown id both get 404.
        assertEquals(404, c.post(page, "agentMode", "_a", "rename", "conversationId", second, "title", "  ").statusCode());
        assertEquals(404, c.post(page, "agentMode", "_a", "rename", "conversationId", "no such id", "title", "t").statusCode());

        // After deletion the same id gives 404 for a second delete and for reading its messages,
        // and the older conversation heads the list again.
        assertEquals("{\"ok\":true}", c.post(page, "agentMode", "_a", "delete", "conversationId", second).body());
        assertEquals(404, c.post(page, "agentMode", "_a", "delete", "conversationId", second).statusCode());
        assertEquals(404, c.get(page, "agentMode", "_a", "messages", "conversationId", second).statusCode());
        assertEquals("Plan the offsite", titles(c, page).get(0));

        // with history off nothing is kept or served
        Page off = AssistantFixture.page(AssistantFixture.menu("agentId", "planner", "historyEnabled", "FALSE"));
        // With historyEnabled FALSE the prompt is still answered but carries no X-Conversation-Id
        // header, and listing is refused with 403 rather than served empty.
        assertFalse(c.post(off, "agentMode", "prompt", "No trace").headers().firstValue("X-Conversation-Id").isPresent());
        assertEquals(403, c.get(off, "agentMode", "_a", "conversations").statusCode());
    }

    @Test
    void prunesAnonymousConversations() throws Exception {
        // A quota of 2 and a retention of 1 hour are small enough to trigger both rules within one
        // test.
        Page page = AssistantFixture.page(AssistantFixture.menu("agentId", "planner", "anonymousMaxConversations", "2",
                "anonymousRetentionHours", "1"));
        Client guest = new Client();
        Client other = new Client();
        AssistantFixture.replies();
        // The current user comes from the prinevik.user system property; the old value is saved so
        // the finally block can put it back or clear it.
        String user = System.getProperty("prinevik.user");
        System.setProperty("prinevik.user", "roleAnonymous");
        try {
            chat(guest, page, "Guest one");
            String two = chat(guest, page, "Guest two");
            // The third chat exceeds the quota of 2, so "Guest one" is pruned.
            String three = chat(guest, page, "Guest three");
            // the quota keeps the newest conversations of the guest's session
            assertEquals(List.of("Guest three", "Guest two"), titles(guest, page));
            // another session is another guest
            assertEquals(List.of(), titles(other, page));
            // A valid id from another guest's session still gives 404 for reading and deleting.
            assertEquals(404, other.get(page, "agentMode", "_a", "messages", "conversationId", two).statusCode());
            assertEquals(404, other.post(page, "agentMode", "_a", "delete", "conversationId", two).statusCode());

            // a conversation idle past the retention is gone
            DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
            try (Connection con = ds.getConnection();
                 PreparedStatement st = con.prepareStatement("update ai_assistant_conversation set dateModified = ? where id = ?")) {
                // Two hours back is past the one-hour retention; exactly one updated row proves
                // the id matches a stored conversation.
                st.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 2 * 3600_000L));
                st.setString(2, three);
                assertEquals(1, st.executeUpdate());
            }
            // The aged conversation is gone on read and from the list, while "Guest two",
            // untouched, stays.
            assertEquals(404, guest.get(page, "agentMode", "_a", "messages", "conversationId", three).statusCode());
            assertEquals(List.of("Guest two"), titles(guest, page));
        } finally {
            // A property that was unset before is cleared rather than left as roleAnonymous.
            if (user == null) {
                System.clearProperty("prinevik.user");
            } else {
                System.setProperty("prinevik.user", user);
            }
        }
        // the signed-in user's conversations are not the guests'
        assertFalse(titles(guest, page).contains("Guest two"));
    }
}
