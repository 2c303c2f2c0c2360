/*
 * Sets up the assistant on the running platform once and gives the assistant tests their tools.
 * The first call to llm() starts the assistant's Activator, registers four agent plug-ins, starts
 * the scripted LLM HTTP service, saves an app with two agents and deploys a workflow package;
 * later calls only return the service URL. replies and lastLlmMessages script and inspect that
 * service, and menu builds an assistant menu over fixed defaults. page renders that menu inside
 * the app through inApp and pulls out the service URL and config, and Client sends GET, form,
 * streamed and multipart requests to that URL with its own cookies.
 */
package org.prinevik.ai.assistant;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.lib.OpenAIAgentLLM;
import org.prinevik.ai.agent.lib.TextPromptAgentPrompt;
import org.prinevik.ai.agent.lib.UserInputAgentTool;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.standin.services.LlmStandIn;
import org.prinevik.testing.TestPlatform;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The assistant over the running program: registered as the enterprise start would (its Activator, and the agent
 * plug-ins its agents use), an app with two agents and a process, the LLM stand-in, and menus rendered as the
 * userview renders them.
 */
final class AssistantFixture {

    /**
     * The app id, also used as the XPDL package id so that the deployed process belongs to the
     * same app.
     */
    static final String APP = "ast11App";
    /**
     * Base URL of the LLM service; it stays null until the first setup and so also marks whether
     * setup has run.
     */
    private static String llm;
    /**
     * The saved app, set during setup and made current by inApp; null before llm() has run.
     */
    static AppDefinition app;

    private AssistantFixture() {
    }

    /**
     * Synchronized so that two first calls cannot both run the setup.
     */
    static synchronized String llm() throws Exception {
        if (llm == null) {
            BundleContext context = TestPlatform.context();
            new Activator().start(context);
            for (Object p : new Object[]{new AgentBuilder(), new OpenAIAgentLLM(), new TextPromptAgentPrompt(), new UserInputAgentTool()}) {
                context.registerService(p.getClass().getName(), p, null);
            }
            // llm is assigned before the agents are saved, since each agent definition embeds this
            // URL as its apiUrl.
            llm = TestPlatform.service(LlmStandIn::main);
            app = new AppDefinition();
            app.setAppId(APP);
            app.setVersion(1L);
            app.setName("Assistant tests");
            app.setPublished(true);
            ((AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).saveOrUpdate(app);
            // helper declares message, tone and a file input named doc; planner declares only
            // message, which the tests use as an agent without file inputs.
            agent("helper", "Helper", new JSONArray()
                    .put(input("message", "Message", "textfield")).put(input("tone", "Tone", "textfield")).put(input("doc", "Document", "file")));
            agent("planner", "Planner", new JSONArray().put(input("message", "Message", "textfield")));
            // The process assist declares the prompt, history and answer data fields that the menu
            // defaults name as its workflow variables; answer starts as none.
            String xpdl = "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + APP + "\" Name=\"Assist\"><WorkflowProcesses>"
                    + "<WorkflowProcess Id=\"assist\" Name=\"Assist\"><DataFields><DataField Id=\"prompt\"/><DataField Id=\"history\"/>"
                    + "<DataField Id=\"answer\"><InitialValue>none</InitialValue></DataField></DataFields></WorkflowProcess>"
                    + "</WorkflowProcesses></Package>";
            ((AppService) AppUtil.getApplicationContext().getBean("appService"))
                    .deployWorkflowPackage(APP, "1", xpdl.getBytes(StandardCharsets.UTF_8), false);
        }
        return llm;
    }

    private static JSONObject input(String name, String label, String type) {
        // Builds an agent input whose description is the label followed by of the user.
        return new JSONObject().put("name", name).put("label", label).put("description", label + " of the user").put("type", type);
    }

    /** An agent whose task sends "${message} [tone ${tone}]" to the LLM stand-in and may ask the user (ask_user). */
    private static void agent(String id, String name, JSONArray inputs) {
        // The agent-level prompt is empty and the LLM points at the service's /v1 path with a
        // fixed key. The single task t1 sends the templated user prompt and offers ask_user with a
        // timeout of 60.
        JSONObject def = new JSONObject().put("className", AgentBuilder.class.getName())
                .put("properties", new JSONObject().put("id", id).put("name", name).put("inputs", inputs).put("variables", new JSONArray()))
                .put("agent", new JSONObject().put("prompt", new JSONArray()).put("llm", new JSONArray().put(new JSONObject()
                        .put("className", OpenAIAgentLLM.class.getName())
                        .put("properties", new JSONObject().put("apiUrl", llm + "/v1").put("apiKey", "k").put("model", "gpt-4o-mini")))))
                .put("tasks", new JSONArray().put(new JSONObject()
                        .put("properties", new JSONObject().put("id", "t1").put("label", "Answer"))
                        .put("prompt", new JSONArray().put(new JSONObject().put("className", TextPromptAgentPrompt.class.getName())
                                .put("properties", new JSONObject().put("msgRole", "USER").put("prompt", "${message} [tone ${tone}]"))))
                        .put("tool", new JSONArray().put(new JSONObject().put("className", UserInputAgentTool.class.getName())
                                .put("properties", new JSONObject().put("mode", "ask_question").put("name", "ask_user")
                                        .put("description", "Ask the user").put("timeout", "60"))))));
        BuilderDefinition b = new BuilderDefinition();
        b.setId(id);
        b.setName(name);
        b.setType("agent");
        b.setJson(def.toString());
        b.setAppDefinition(app);
        ((BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao")).add(b);
    }

    /** Queues the LLM stand-in's next replies ({"text": …} or {"tool": …, "arguments": {…}}) and forgets its requests. */
    static void replies(JSONObject... replies) throws Exception {
        Client c = new Client();
        // Clearing the recorded requests first makes lastLlmMessages return only requests sent
        // after these replies were queued. llm() also ensures setup has run, so the second URI can
        // use the field directly.
        c.http.send(HttpRequest.newBuilder(URI.create(llm() + "/_requests")).DELETE().build(), HttpResponse.BodyHandlers.ofString());
        c.http.send(HttpRequest.newBuilder(URI.create(llm + "/_replies")).POST(HttpRequest.BodyPublishers.ofString(
                new JSONArray(replies).toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The messages of the last request the LLM stand-in got. */
    static JSONArray lastLlmMessages() throws Exception {
        JSONArray reqs = new JSONArray(new Client().http.send(HttpRequest.newBuilder(URI.create(llm() + "/_requests")).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        // Takes the last recorded request; if none was recorded since the last replies call,
        // getJSONObject(-1) throws.
        return reqs.getJSONObject(reqs.length() - 1).getJSONObject("body").getJSONArray("messages");
    }

    /** A menu of the assistant with the given properties (name, value, …) over the agent-mode and process-mode defaults. */
    static PrinevikAIAssistant menu(String... props) {
        PrinevikAIAssistant menu = new PrinevikAIAssistant();
        // Map.of is immutable, so the defaults are copied into a LinkedHashMap that the name,
        // value pairs can override; an odd number of props fails with an index out of bounds.
        Map<String, String> p = new LinkedHashMap<>(Map.of("id", "m1", "mode", "agentMode", "stream", "false",
                "agentId", "helper", "agentVariableMessage", "message", "streamAgentMode", "False",
                "processDefId", "assist", "workflowVariablePrompt", "prompt", "workflowVariableHistory", "history",
                "workflowVariableResult", "answer"));
        for (int i = 0; i < props.length; i += 2) {
            p.put(props[i], props[i + 1]);
        }
        p.forEach(menu::setProperty);
        return menu;
    }

    /** Runs the call as the platform does for a userview page of the app: the app current, a request bound. */
    static <T> T inApp(Map<String, String> params, java.util.function.Supplier<T> call) throws Exception {
        llm();
        // The request is a proxy that answers only two methods: getParameterMap, with each value
        // wrapped in a one-element array, and getContextPath as empty. Every other method returns
        // null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(AssistantFixture.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (o, m, a) -> "getParameterMap".equals(m.getName())
                        ? params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new String[]{e.getValue()}))
                        : "getContextPath".equals(m.getName()) ? "" : null);
        // The app and request set here are cleared in finally, even if the call throws, so neither
        // carries into later calls.
        AppUtil.setCurrentAppDefinition(app);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            return call.get();
        } finally {
            RequestContextHolder.resetRequestAttributes();
            AppUtil.setCurrentAppDefinition(null);
        }
    }

    /** The service URL (with its nonce) and the encrypted config that the rendered page hands to its script. */
    static Page page(PrinevikAIAssistant menu) throws Exception {
        String html = inApp(Map.of("menuId", "assistMenu"), menu::getRenderPage);
        // The service URL is the first quoted string starting with /web/json/app/, possibly with a
        // JSON-escaped leading slash; escaped slashes are undone before use.
        Matcher url = Pattern.compile("\"(\\\\?/web/json/app/[^\"]+)\"").matcher(html);
        // The config is the first quoted value after config followed by : or = and a space, with
        // an optional space before the sign.
        Matcher config = Pattern.compile("config ?[:=] \"([^\"]+)\"").matcher(html);
        // Both patterns must match, or the page is refused.
        if (!url.find() || !config.find()) {
            throw new IllegalStateException("no service URL in " + html);
        }
        return new Page(url.group(1).replace("\\/", "/"), config.group(1), html);
    }

    static final class Page {
        /**
         * Path and query of the service, appended to the platform's base URL. get joins further
         * parameters to it with &, so it is expected to hold a query already.
         */
        final String url;
        /**
         * The encrypted config from the page, sent as config on every request.
         */
        final String config;
        final String html;

        Page(String url, String config, String html) {
            this.url = url;
            this.config = config;
            this.html = html;
        }
    }

    /** A browser session (its own cookies) on the running program. */
    static final class Client {
        /**
         * Each client has its own CookieManager, so cookies set in one session are not seen by
         * another.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        /** GET of the page's service with mode, config and the parameters (name, value, …). */
        HttpResponse<String> get(Page page, String mode, String... params) throws Exception {
            return http.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + page.url + "&" + form(page, mode, params))).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        HttpResponse<String> post(Page page, String mode, String... params) throws Exception {
            return http.send(postRequest(page, mode, params), HttpResponse.BodyHandlers.ofString());
        }

        /** A POST whose body is read line by line while the run goes on. */
        HttpResponse<java.util.stream.Stream<String>> stream(Page page, String mode, String... params) throws Exception {
            return http.send(postRequest(page, mode, params), HttpResponse.BodyHandlers.ofLines());
        }

        /**
         * Kept separate from post so a caller can send the same request asynchronously.
         */
        HttpRequest postRequest(Page page, String mode, String... params) {
            return HttpRequest.newBuilder(URI.create(TestPlatform.url() + page.url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(page, mode, params))).build();
        }

        /** A multipart POST: parameters (name, value, …) where a value "file:NAME:CONTENT" is a file part. */
        HttpResponse<String> upload(Page page, String... params) throws Exception {
            String boundary = UUID.randomUUID().toString();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // mode=agentMode and the page's config are put in front of the caller's pairs, so
            // uploads always go to agent mode.
            String[] all = new String[params.length + 4];
            System.arraycopy(new String[]{"mode", "agentMode", "config", page.config}, 0, all, 0, 4);
            System.arraycopy(params, 0, all, 4, params.length);
            for (int i = 0; i < all.length; i += 2) {
                // Splitting into at most three parts keeps any colons in the content: file:Invoice
                // 42.txt:Invoice 42, total 99 EUR gives the file name Invoice 42.txt and
                // everything after the second colon as content.
                String[] file = all[i + 1].startsWith("file:") ? all[i + 1].split(":", 3) : null;
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + all[i] + "\""
                        + (file != null ? "; filename=\"" + file[1] + "\"\r\nContent-Type: application/octet-stream" : "")
                        + "\r\n\r\n" + (file != null ? file[2] : all[i + 1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary ends with two dashes, marking the last part.
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return http.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + page.url))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        }

        private static String form(Page page, String mode, String... params) {
            // mode and config always come first, then the pairs in the order given, each name and
            // value passed through TestPlatform.enc.
            StringBuilder sb = new StringBuilder("mode=" + TestPlatform.enc(mode) + "&config=" + TestPlatform.enc(page.config));
            for (int i = 0; i < params.length; i += 2) {
                sb.append('&').append(TestPlatform.enc(params[i])).append('=').append(TestPlatform.enc(params[i + 1]));
            }
            return sb.toString();
        }
    }
}
