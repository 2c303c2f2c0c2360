/*
 * Unit tests for the conversation rules that need no server: how stored history becomes parent
 * messages, how titles and ids are formed and checked, how answers and questions are read from
 * recorded JSON, and how the database repository clamps its anonymous quota and retention. The
 * helper m builds one {role, content} message. DbConversationRepository is built with null as its
 * first argument, and only its computed limits and expiry check are used.
 */
package org.prinevik.ai.assistant.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConversationRulesTest {

    private static JSONObject m(String role, String content) {
        return new JSONObject().put("role", role).put("content", content);
    }

    @Test
    void historyBecomesAlternatingParentMessages() {
        // With a limit of 10 the leading assistant "Welcome" is dropped so the list opens with the
        // user, "tool" content joins the user turn, consecutive assistant messages merge with a
        // blank line, the blank one is skipped, and the unanswered "Unanswered" is dropped.
        JSONArray stored = new JSONArray().put(m("assistant", "Welcome")).put(m("user", "Hi")).put(m("tool", "also me"))
                .put(m("assistant", "Hello")).put(m("assistant", "   ")).put(m("assistant", "How can I help?")).put(m("user", "Unanswered"));
        assertEquals("[{\"role\":\"user\",\"content\":\"Hi\\n\\nalso me\"},{\"role\":\"assistant\",\"content\":\"Hello\\n\\nHow can I help?\"}]",
                ConversationHistory.toParentMessages(stored, 10));
        // only the newest messages count
        assertEquals("[{\"role\":\"user\",\"content\":\"also me\"},{\"role\":\"assistant\",\"content\":\"Hello\\n\\nHow can I help?\"}]",
                ConversationHistory.toParentMessages(stored, 5));
        // Two user messages with no reply yield null, as does a limit of 0.
        assertNull(ConversationHistory.toParentMessages(new JSONArray().put(m("user", "a")).put(m("user", "b")), 10));
        assertNull(ConversationHistory.toParentMessages(stored, 0));
        // A 3000-character answer is cut to 2000 characters plus " [...]", 2006 in all.
        String longAnswer = ConversationHistory.toParentMessages(new JSONArray().put(m("user", "q")).put(m("assistant", "x".repeat(3000))), 10);
        assertTrue(new JSONArray(longAnswer).getJSONObject(1).getString("content").endsWith("x [...]"));
        assertEquals(2006, new JSONArray(longAnswer).getJSONObject(1).getString("content").length());
    }

    @Test
    void titlesIdsAndAnswers() {
        // Whitespace is collapsed and trimmed, a blank prompt gives "New conversation", and 100
        // characters are cut to 80.
        assertEquals("Plan the offsite", ConversationRepository.titleFrom("  Plan\n the   offsite "));
        assertEquals("New conversation", ConversationRepository.titleFrom(" "));
        assertEquals(80, ConversationRepository.titleFrom("y".repeat(100)).length());
        // Letters, digits, "-" and "_" pass; path characters and 65 characters fail.
        assertTrue(ConversationRepository.isValidId("0b1c-Ab_9"));
        assertFalse(ConversationRepository.isValidId("../x"));
        assertFalse(ConversationRepository.isValidId("a".repeat(65)));
        // A JSON answer gives its non-blank values trimmed, one per line; their order is not
        // fixed, so they are compared as a set. Plain text is trimmed and null gives "".
        assertEquals(Set.of("Paris", "in May"), Set.of(ConversationRecorder.answerText(
                "{\"text\":\" Paris \",\"blank\":\"\",\"when\":\"in May\"}").split("\n")));
        assertEquals("plain", ConversationRecorder.answerText(" plain "));
        assertEquals("", ConversationRecorder.answerText(null));
        // The question is the request's "message" when the request is JSON, and the label
        // otherwise.
        assertEquals("Which city?", ConversationRecorder.question(new JSONObject().put("label", "l")
                .put("request", "{\"message\":\"Which city?\"}")));
        assertEquals("l", ConversationRecorder.question(new JSONObject().put("label", "l").put("request", "not json")));
    }

    @Test
    void anonymousQuotaRetentionAndRetries() {
        // A quota of 0 is raised to 1 and a retention of 60 000 ms to one hour, while 500 is
        // capped at 100.
        DbConversationRepository clamped = new DbConversationRepository(null, "app", "agent", "anon:1", 0, 60_000L);
        assertEquals(1, clamped.maxAnonymousConversations());
        assertEquals(ConversationRepository.HOUR_MILLIS, clamped.anonymousRetentionMillis());
        assertEquals(100, new DbConversationRepository(null, "app", "agent", "anon:1", 500, Long.MAX_VALUE).maxAnonymousConversations());
        AssistantConversation c = new AssistantConversation();
        long now = System.currentTimeMillis();
        // Expiry is strict: exactly one hour idle is kept, one millisecond more is expired.
        c.setDateModified(new Date(now - ConversationRepository.HOUR_MILLIS));
        assertFalse(clamped.isExpired(c, now));
        assertTrue(clamped.isExpired(c, now + 1));

        // The SQLState of the SQLException cause decides: "23505" counts as a constraint violation
        // and "42000" does not.
        assertTrue(ConversationDao.isConstraintViolation(new RuntimeException(new SQLException("dup", "23505"))));
        assertFalse(ConversationDao.isConstraintViolation(new RuntimeException(new SQLException("bad", "42000"))));
    }
}
