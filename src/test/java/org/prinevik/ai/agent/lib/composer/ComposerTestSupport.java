package org.prinevik.ai.agent.lib.composer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.ai.agent.DefaultSkillSeeder;
import org.prinevik.ai.agent.lib.*;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.standin.services.LlmStandIn;
import org.prinevik.testing.TestPlatform;

/** The composer plug-ins registered as the platform would once past the edition check, the LLM stand-in, and a chat client. */
public final class ComposerTestSupport {

    private static String llmUrl;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private ComposerTestSupport() {
    }

    /** Registers the chats and composer tools once and starts the LLM stand-in; returns its URL. */
    public static synchronized String setUp() {
        if (llmUrl == null) {
            TestPlatform.enterprisePlatformPlugins();
            // The array mixes the chat classes and the tools; each one is registered on its own,
            // so their order does not matter to this loop.
            for (Object p : new Object[] {new FormComposerChat(), new DatalistComposerChat(), new UiComposerChat(),
                    new ProcessComposerChat(), new ThemeBuilderComposerChat(), new OrchestratorChat(),
                    new ComposerOrchestratorTool(), new ComposerPaletteTool(), new SkillComposerTool(),
                    new FormComposerAgentTool(), new FormComposerContextTool(), new DatalistComposerAgentTool(),
                    new ProcessComposerAgentTool(), new UiComposerAgentTool(), new NavigationComposerTool(),
                    new PageContentComposerTool(), new ThemeComposerTool(), new SettingsComposerTool(),
                    new AppContextTool(), new ThemeComposerAgentTool(), new CompletionReportAgentTool(), new OpenAIAgentLLM()}) {
                // The service name is the object's class name, and no properties are passed.
                TestPlatform.context().registerService(p.getClass().getName(), p, null);
            }
            // Seeds the default skills with the platform bundle, after the skill tool above is
            // registered.
            DefaultSkillSeeder.seedDefaultSkills(TestPlatform.context().getBundle());
            llmUrl = TestPlatform.service(LlmStandIn::main);
        }
        return llmUrl;
    }

    /** Points the active AI service at the LLM stand-in; returns the former value to restore. */
    public static String useLlm() {
        String former = setting("MY_AI_SERVICES", new JSONObject().put("properties", new JSONObject().put("myAiServices",
                new JSONArray().put(new JSONObject().put("aiServiceName", "composerTests").put("modelClass", "OpenAI")
                        .put("modelName", "stand-in").put("apiKey", "k").put("customLlmUrl", setUp() + "/v1")
                        .put("using", true)))).toString());
        post("/_requests", null);
        return former;
    }

    /** Saves a setting, or removes it when the value is null; returns its former value (null when there was none). */
    public static String setting(String property, String value) {
        return TestPlatform.setting(property, value);
    }

    /** Queues the LLM stand-in's next replies: {"text": …} or {"tool": name, "arguments": {…}}. */
    public static void replies(JSONObject... replies) {
        // All replies go out in a single POST as one JSON array, in argument order.
        post("/_replies", new JSONArray(replies).toString());
    }

    /** The requests the LLM stand-in received since the last useLlm(). */
    public static JSONArray llmRequests() {
        try {
            // Sends a GET to the same path that useLlm deletes. The tests read each element's path
            // and its JSON body.
            return new JSONArray(HTTP.send(HttpRequest.newBuilder(URI.create(llmUrl + "/_requests")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
        } catch (Exception e) {
            // Checked exceptions from send, interruption included, become unchecked so that tests
            // can call this inline.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a scripted tool call for replies. The arguments are sent as given, so a tool
     * parameter that holds JSON text stays a string value.
     */
    public static JSONObject tool(String name, JSONObject arguments) {
        return new JSONObject().put("tool", name).put("arguments", arguments);
    }

    /**
     * Builds a scripted plain answer for replies.
     */
    public static JSONObject text(String text) {
        return new JSONObject().put("text", text);
    }

    private static void post(String path, String body) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(setUp() + path));
            // A null body means DELETE and anything else means a POST of that text; the response
            // body is ignored either way.
            HTTP.send(body == null ? b.DELETE().build() : b.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to 10 s for the condition. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms, at most 100 times, and stops as soon as the condition holds. For
        // example, a condition that becomes true on the third check returns after about 200 ms.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // The condition is checked once more so that one met during the final sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met");
        }
    }

    /** Creates version 1 of an app (again, empty, if it exists). */
    public static AppDefinition app(String appId) {
        // Deleting every version first means each caller starts from an app with no forms or
        // lists.
        AppDefinitionDao dao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        dao.deleteAllVersions(appId);
        AppDefinition app = new AppDefinition();
        app.setAppId(appId);
        app.setVersion(1L);
        app.setName(appId);
        app.setPublished(Boolean.TRUE);
        dao.saveOrUpdate(app);
        // Reloaded through the DAO so that callers hold the stored entity, which form and the DAO
        // lookups in the tests then use.
        return dao.loadVersion(appId, 1L);
    }

    /** Stores a form of the app with one section of text fields. */
    public static void form(AppDefinition app, String id, String... fields) {
        // Creates one TextField per name, using the name as both id and label. For example,
        // form(app, "visitor", "name") gives the single field name.
        JSONArray elements = new JSONArray();
        for (String f : fields) {
            elements.put(new JSONObject().put("className", "org.prinevik.apps.form.lib.TextField")
                    .put("properties", new JSONObject().put("id", f).put("label", f)));
        }
        // The JSON nests the Form, then one Section with id section1, then one Column, then the
        // fields. The table name is the same as the form id.
        JSONObject json = new JSONObject().put("className", "org.prinevik.apps.form.model.Form")
                .put("properties", new JSONObject().put("id", id).put("name", id).put("tableName", id))
                .put("elements", new JSONArray().put(new JSONObject().put("className", "org.prinevik.apps.form.model.Section")
                        .put("properties", new JSONObject().put("id", "section1")).put("elements", new JSONArray().put(
                                new JSONObject().put("className", "org.prinevik.apps.form.model.Column")
                                        .put("properties", new JSONObject()).put("elements", elements)))));
        // The definition row repeats the id, name and table name from the JSON and links the app;
        // the DAO's add stores it.
        FormDefinition fd = new FormDefinition();
        fd.setId(id);
        fd.setName(id);
        fd.setTableName(id);
        fd.setJson(json.toString());
        fd.setAppDefinition(app);
        ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).add(fd);
    }

    /** A chat as the builder page opens it: the page issues the token, the socket carries the session cookie. */
    public static final class Chat implements WebSocket.Listener {
        /**
         * The raw HTML of the builder page, kept so tests can check whether the chat was injected
         * into it.
         */
        public final String page;
        /**
         * The hex token that the page set for this chat class, or null when the page has none.
         */
        public final String token;
        /**
         * Messages that await has not consumed yet, in arrival order.
         */
        final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        /**
         * Every message received, kept even after await consumes it. It is guarded by its own
         * monitor because the socket thread appends while tests read.
         */
        final List<JSONObject> all = new ArrayList<>();
        /**
         * Collects text frames until the last one, because a single JSON message may arrive in
         * several pieces.
         */
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;
        /**
         * Set by the socket thread on close or error, and read by await and by tests that poll
         * with waitFor.
         */
        volatile boolean closed;

        /** Opens the builder page (path under /web/console/app/…) and the socket of the chat class it injected. */
        public Chat(String pagePath, Class<?> chatClass) throws Exception {
            // The page is fetched first because it issues the token and also starts the session
            // whose cookie the socket must carry.
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + pagePath)).build(),
                    HttpResponse.BodyHandlers.ofString());
            page = r.body();
            // Finds the socket path for this chat class, then the first composerToken assignment
            // after it, matching lazily. A page that holds several chats therefore yields the
            // token that follows this class's path.
            Matcher m = Pattern.compile("/web/socket/plugin/" + Pattern.quote(chatClass.getName())
                    + "\"[\\s\\S]*?o\\.composerToken = \"([0-9a-f]*)\"").matcher(page);
            // No match leaves the token null, which the tests read as no chat on the page.
            token = m.find() ? m.group(1) : null;
            // Only the name=value part of the first Set-Cookie header is kept. With no such
            // header, an empty Cookie header is sent.
            String cookie = r.headers().firstValue("Set-Cookie").map(c -> c.split(";")[0]).orElse("");
            // The string replace turns http into ws, and https into wss. Opening waits at most 10
            // s.
            socket = HTTP.newWebSocketBuilder().header("Cookie", cookie)
                    .buildAsync(URI.create(TestPlatform.url().replace("http", "ws") + "/web/socket/plugin/" + chatClass.getName()), this)
                    .get(10, TimeUnit.SECONDS);
        }

        /** Sends a message with the page's composer token. */
        public Chat send(JSONObject message) {
            // Puts composerToken into the caller's own object before sending, and sends a null
            // token as an empty string. join blocks until the send completes.
            socket.sendText(message.put("composerToken", token == null ? "" : token).toString(), true).join();
            return this;
        }

        /**
         * Sends the text exactly as given, with no token added, which the tests use to provoke
         * refusals.
         */
        public Chat sendRaw(String message) {
            socket.sendText(message, true).join();
            return this;
        }

        /** Waits for the next message of one of the given types (others are kept in all). */
        public JSONObject await(String... types) throws InterruptedException {
            // Gives up after 60 s.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                // Short polls let the loop notice a closed socket instead of blocking for the full
                // minute.
                JSONObject m = received.poll(200, TimeUnit.MILLISECONDS);
                if (m == null) {
                    // Stops early only when the socket is closed and nothing is left to read, so a
                    // message queued before the close is still returned.
                    if (closed && received.isEmpty()) {
                        break;
                    }
                    continue;
                }
                // Messages of other types are taken off the queue here, but they remain in all.
                for (String t : types) {
                    if (t.equals(m.optString("type"))) {
                        return m;
                    }
                }
            }
            // The failure text lists everything received, which shows what the chat sent instead.
            throw new AssertionError("no " + String.join("/", types) + " in " + all);
        }

        /**
         * Returns a copy made under the lock, so callers can iterate while frames still arrive.
         */
        public List<JSONObject> all() {
            synchronized (all) {
                return new ArrayList<>(all);
            }
        }

        /** The results of the tool calls the chat's agent made, in order. */
        public List<String> toolResults() {
            // Only agentic_trace messages count here, and only when their payload type is Tool and
            // the response is present and not null. The response is turned into text whether it is
            // a string or JSON.
            List<String> results = new ArrayList<>();
            for (JSONObject m : all()) {
                JSONObject p = m.optJSONObject("payload");
                if ("agentic_trace".equals(m.optString("type")) && p != null && "Tool".equals(p.optString("type"))
                        && p.has("response") && !p.isNull("response")) {
                    results.add(String.valueOf(p.get("response")));
                }
            }
            return results;
        }

        /** The messages of one type received so far. */
        public List<JSONObject> all(String type) {
            // Filters a snapshot by type and keeps arrival order.
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject m : all()) {
                if (type.equals(m.optString("type"))) {
                    found.add(m);
                }
            }
            return found;
        }

        public void close() {
            // Sends a normal close only while the socket is not yet closed; the closed flag itself
            // is set by onClose or onError.
            if (!closed) {
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            }
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                JSONObject m = new JSONObject(partial.toString());
                partial.setLength(0);
                // The message goes into all before the queue, so any message that await returns is
                // already in all().
                synchronized (all) {
                    all.add(m);
                }
                received.add(m);
            }
            // Asks for the next frame; a WebSocket listener receives no further messages until it
            // requests more.
            ws.request(1);
            // Returning null tells the socket that the data may be released at once.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            closed = true;
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // An error also counts as closed, so that await stops waiting on a dead socket.
            closed = true;
        }
    }
}
