/*
 * Checks the session monitor console page against live composer WebSocket sessions: each test
 * opens sockets, reads the page's JSON data and posts the kill, kill-all, settings and
 * composer-type actions. The test then checks both the JSON replies and what the sockets received.
 * Each Socket gathers the text messages from its connection and keeps a closed flag, which the
 * test thread polls. The limits test saves the former limits and composer types first and writes
 * them back in its finally block, so later tests see the settings they started with.
 */
package org.prinevik.ai.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.agent.lib.composer.ComposerTestSupport;
import org.prinevik.testing.TestPlatform;

class SessionMonitorTest {

    private static final String PAGE = "/web/console/plugin/AI%20Session%20Monitor";
    private static final String FORM = "org.prinevik.ai.agent.lib.composer.FormComposerChat";
    private static final String UI = "org.prinevik.ai.agent.lib.composer.UiComposerChat";

    @Test
    void liveComposerSessionsAreListedAndKilled() throws Exception {
        ComposerTestSupport.setUp();
        // Sessions already live before this test are recorded so that the count below covers only
        // the three sockets opened here.
        Set<String> before = ids(data());
        Socket a = new Socket(FORM);
        Socket b = new Socket(FORM);
        Socket c = new Socket(UI);
        JSONObject data = data();
        // Set difference: mine ends up holding only the ids added by sockets a, b and c.
        Set<String> mine = ids(data);
        mine.removeAll(before);
        // The message supplier is a method reference, so the JSON text is only built when the
        // assertion fails.
        assertEquals(3, mine.size(), data::toString);
        // The summary total counts every live session, including any from elsewhere, so only a
        // lower bound can be checked.
        assertTrue(data.getJSONObject("summary").getInt("total") >= 3);
        String page = TestPlatform.get(PAGE).body();
        for (String id : mine) {
            assertTrue(page.contains(id), page);
        }

        // HashSet iteration order is unspecified, so any one of the three sessions may be the one
        // killed singly.
        String killed = mine.iterator().next();
        assertTrue(post("/kill", "sessionId", killed).getBoolean("success"));
        assertFalse(ids(data()).contains(killed));
        // An unknown id and a missing sessionId parameter both report success false rather than an
        // error page.
        assertFalse(post("/kill", "sessionId", "h7-no-such-session").getBoolean("success"));
        assertFalse(post("/kill").getBoolean("success"));

        // One of the three was already killed, so at least the other two must be counted by
        // killAll.
        assertTrue(post("/killAll").getInt("killed") >= 2);
        assertTrue(ids(data()).isEmpty());
        // Each of the three sockets, including the one killed singly, must be closed by the server
        // within five seconds and must first have received a SESSION_KILLED message.
        for (Socket s : new Socket[] {a, b, c}) {
            assertTrue(s.closedWithin(5), s.messages::toString);
            assertTrue(s.messages.toString().contains("SESSION_KILLED"), s.messages::toString);
        }
    }

    @Test
    void limitsAndComposerTypesAreSavedAndApplied() throws Exception {
        ComposerTestSupport.setUp();
        // Ending every live session first means the first socket below fills the limit of one by
        // itself.
        post("/killAll");
        // Snapshot of limits and composer types, written back in the finally block.
        JSONObject former = data();
        try {
            JSONObject saved = post("/saveSettings", "maxSessionsEnabled", "true", "maxSessions", "1",
                    "maxDurationEnabled", "true", "maxDurationMinutes", "30", "idleTimeoutMinutes", "0");
            assertTrue(saved.getBoolean("success"), saved::toString);
            // a limit below 1 is stored as 1
            assertEquals(1, data().getJSONObject("limits").getInt("idleTimeoutMinutes"));
            assertEquals(1, data().getJSONObject("limits").getInt("maxSessions"));
            Socket first = new Socket(FORM);
            assertTrue(first.await("session_duration_info"), first.messages::toString);
            Socket second = new Socket(UI);
            // The second socket uses a different composer type and is still refused, so the
            // session limit counts sessions of all types together.
            assertTrue(second.await("SESSION_LIMIT_REACHED"), second.messages::toString);

            // This save leaves out maxSessions and is rejected as a whole: the stored limit stays
            // at 1.
            JSONObject refused = post("/saveSettings", "maxSessionsEnabled", "false", "maxDurationEnabled", "true",
                    "maxDurationMinutes", "5", "idleTimeoutMinutes", "5");
            assertFalse(refused.getBoolean("success"));
            assertEquals(1, data().getJSONObject("limits").getInt("maxSessions"));
            // Loosens the limits so that the sockets opened next are not refused for the count;
            // its reply is not checked.
            post("/saveSettings", "maxSessionsEnabled", "false", "maxSessions", "5", "maxDurationMinutes", "60", "idleTimeoutMinutes", "10");

            // disabling a composer type ends its live sessions and refuses new ones
            JSONObject types = post("/saveComposerTypes", "states", new JSONObject().put(FORM, false).put(UI, true).toString());
            // Only the first FORM socket is live, because the second one was refused, so exactly
            // one session is ended.
            assertEquals(1, types.getInt("killed"), types::toString);
            assertFalse(enabled(types.getJSONArray("composerTypes"), FORM));
            assertTrue(enabled(types.getJSONArray("composerTypes"), UI));
            assertTrue(first.closedWithin(5));
            // A new socket for the disabled type gets COMPOSER_DISABLED instead of a session.
            assertTrue(new Socket(FORM).await("COMPOSER_DISABLED"));
            // A states value that does not parse as JSON is reported as a failure.
            assertFalse(post("/saveComposerTypes", "states", "not json").getBoolean("success"));
        } finally {
            // Each limit is sent back as text, because post takes only string parameters.
            JSONObject limits = former.getJSONObject("limits");
            post("/saveSettings", "maxSessionsEnabled", String.valueOf(limits.getBoolean("maxSessionsEnabled")),
                    "maxSessions", String.valueOf(limits.getInt("maxSessions")),
                    "maxDurationEnabled", String.valueOf(limits.getBoolean("maxDurationEnabled")),
                    "maxDurationMinutes", String.valueOf(limits.getInt("maxDurationMinutes")),
                    "idleTimeoutMinutes", String.valueOf(limits.getInt("idleTimeoutMinutes")));
            // Rebuilds the className to enabled map from the snapshot's composerTypes array, in
            // the same form the test posted above.
            JSONObject states = new JSONObject();
            JSONArray composerTypes = former.getJSONArray("composerTypes");
            for (int i = 0; i < composerTypes.length(); i++) {
                states.put(composerTypes.getJSONObject(i).getString("className"), composerTypes.getJSONObject(i).getBoolean("enabled"));
            }
            post("/saveComposerTypes", "states", states.toString());
            // Ends any sockets from this test that are still open, such as the second one or the
            // COMPOSER_DISABLED one.
            post("/killAll");
        }
    }

    /**
     * Linear search by className; an absent class throws AssertionError, so it cannot pass for a
     * disabled one.
     */
    private static boolean enabled(JSONArray types, String className) {
        for (int i = 0; i < types.length(); i++) {
            if (className.equals(types.getJSONObject(i).getString("className"))) {
                return types.getJSONObject(i).getBoolean("enabled");
            }
        }
        throw new AssertionError(className + " not in " + types);
    }

    /**
     * GETs the page's data endpoint and parses the body as a JSON object.
     */
    private static JSONObject data() throws Exception {
        return new JSONObject(TestPlatform.get(PAGE + "/data").body());
    }

    /**
     * params alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException;
     * LinkedHashMap keeps the order in which they were given.
     */
    private static JSONObject post(String path, String... params) throws Exception {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return new JSONObject(TestPlatform.post(PAGE + path, map).body());
    }

    /**
     * Collects every sessionId in the data's sessions array; a repeated id is kept only once.
     */
    private static Set<String> ids(JSONObject data) {
        Set<String> ids = new HashSet<>();
        JSONArray sessions = data.getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            ids.add(sessions.getJSONObject(i).getString("sessionId"));
        }
        return ids;
    }

    /** A composer WebSocket as the builder page opens it (signed in as the stand-in's user). */
    static final class Socket implements WebSocket.Listener {
        /**
         * Thread-safe list, because the HttpClient listener thread appends while the test thread
         * polls it with toString.
         */
        final CopyOnWriteArrayList<String> messages = new CopyOnWriteArrayList<>();
        /**
         * Holds the fragments of one text message until the fragment marked last arrives; only the
         * listener callbacks touch it.
         */
        private final StringBuilder partial = new StringBuilder();
        /**
         * Volatile so that the test thread's polling loop sees the write made on the listener
         * thread.
         */
        private volatile boolean closed;

        /**
         * Replacing "http" turns the platform URL into a ws URL (or wss for https), and the
         * handshake is awaited for up to ten seconds. The 200 ms pause afterwards gives the server
         * time to list the session before the test reads the data.
         */
        Socket(String composerClass) throws Exception {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(TestPlatform.url().replace("http", "ws") + "/web/socket/plugin/" + composerClass), this)
                    .get(10, TimeUnit.SECONDS);
            Thread.sleep(200);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Fragments are joined, so each entry in messages is one complete message.
            partial.append(data);
            if (last) {
                messages.add(partial.toString());
                partial.setLength(0);
            }
            // The Java WebSocket delivers a further message only after request is called, so
            // without this the socket would stop after the first message.
            ws.request(1);
            // Returning null tells the WebSocket the message is fully handled and its data may be
            // reused.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            closed = true;
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // An error also counts as closed, so that closedWithin stops waiting.
            closed = true;
        }

        /**
         * Polls every 100 ms for seconds times ten rounds: for example, 5 gives at most 50 checks,
         * about five seconds, and it returns early once closed is set.
         */
        boolean closedWithin(int seconds) throws InterruptedException {
            for (int i = 0; i < seconds * 10 && !closed; i++) {
                Thread.sleep(100);
            }
            return closed;
        }

        /**
         * Waits for at most 50 polls of 100 ms, about five seconds. The text is matched against
         * the list's joined toString, so it may be found in any message.
         */
        boolean await(String text) throws InterruptedException {
            for (int i = 0; i < 50 && !messages.toString().contains(text); i++) {
                Thread.sleep(100);
            }
            return messages.toString().contains(text);
        }
    }
}
