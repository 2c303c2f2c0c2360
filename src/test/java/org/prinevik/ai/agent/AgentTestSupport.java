package org.prinevik.ai.agent;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.standin.services.LlmStandIn;
import org.prinevik.testing.TestPlatform;

/**
 * Shared set-up of the agent tests: the agent plug-ins registered as the platform registers them once past the edition
 * check, one app of their own, the LLM stand-in, and a signed-in HTTP session with its CSRF token.
 */
public final class AgentTestSupport {

    public static final String APP = "i8agents";
    public static final String SERVICE = "/web/json/app/" + APP + "/1/plugin/";
    private static final String LIB = "org.prinevik.ai.agent.lib.";
    private static final String[] PLUGINS = {"org.prinevik.ai.agent.AgentBuilder",
        LIB + "OpenAIAgentLLM", LIB + "AnthropicAgentLLM", LIB + "OpenRouterAgentLLM", LIB + "GeminiAgentLLM", LIB + "IBMAgentLLM",
        LIB + "TextPromptAgentPrompt", LIB + "PersonaAgentPrompt", LIB + "BeanShellAgentTool", LIB + "UserInputAgentTool",
        LIB + "RuleBasedAgentGuard", LIB + "CodeExtractorAgentEnhancer", LIB + "ResponseConditionAgentDecision",
        LIB + "AgentDatalistAction", LIB + "AgentProcessTool", LIB + "AgentExecutionAuditTrail",
        LIB + "AgentEvalBuilder", LIB + "AgentEvalDashboard"};
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static String llm;
    private static String csrf;

    private AgentTestSupport() {
    }

    /** Registers the plug-ins (once), creates the app and starts the LLM stand-in; returns the stand-in's URL. */
    public static synchronized String setUp() throws Exception {
        if (llm == null) {
            BundleContext context = TestPlatform.context();
            for (String name : PLUGINS) {
                if (context.getServiceReference(name) == null) {
                    context.registerService(name, Class.forName(name).getDeclaredConstructor().newInstance(), null);
                }
            }
            AppDefinition appDef = new AppDefinition();
            appDef.setAppId(APP);
            appDef.setVersion(1L);
            appDef.setName("Agent jobs");
            appDef.setPublished(true);
            ((AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).saveOrUpdate(appDef);
            llm = TestPlatform.service(LlmStandIn::main);
        }
        return llm;
    }

    public static AppDefinition app() {
        return ((AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).loadVersion(APP, 1L);
    }

    /** An LLM element of the given class (simple name) pointed at the LLM stand-in. */
    public static JSONObject llm(String simpleName, String path) {
        return new JSONObject().put("className", LIB + simpleName).put("properties",
                new JSONObject().put("apiUrl", llm + path).put("apiKey", "test-key").put("model", "test-model"));
    }

    /** Queues replies of the LLM stand-in: {"text": …} or {"tool": name, "arguments": {…}}. */
    public static void replies(JSONObject... items) throws Exception {
        CLIENT.send(HttpRequest.newBuilder(URI.create(llm + "/_replies"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONArray(items).toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JSONObject text(String text) {
        return new JSONObject().put("text", text);
    }

    public static JSONObject tool(String name, JSONObject arguments) {
        return new JSONObject().put("tool", name).put("arguments", arguments);
    }

    /** The requests the LLM stand-in received since the last call (and forgets them). */
    public static JSONArray requests() throws Exception {
        return new JSONArray(CLIENT.send(HttpRequest.newBuilder(URI.create(llm + "/_requests")).DELETE().build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Saves (or replaces) an agent of the test app, as the builder saves it. */
    public static void saveAgent(String id, String json) {
        saveBuilderItem(id, "agent", json);
    }

    public static void saveBuilderItem(String id, String type, String json) {
        BuilderDefinition def = new BuilderDefinition();
        def.setId(id);
        def.setName(new JSONObject(json).optJSONObject("properties", new JSONObject()).optString("name", id));
        def.setType(type);
        def.setJson(json);
        def.setAppDefinition(app());
        ((BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao")).add(def);
    }

    /** The CSRF token of this class's session, read from a page that carries it as the browser reads it. */
    public static synchronized String csrf() throws Exception {
        if (csrf == null) {
            String page = get("/web/console/plugin/AI%20Central%20Config").body();
            Matcher m = Pattern.compile("\"CSRFTOKEN\": \"([^\"]+)\"").matcher(page);
            csrf = m.find() ? m.group(1) : null;
        }
        return csrf;
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs form parameters with the session's CSRF token. */
    public static HttpResponse<String> post(String path, Map<String, String> params) throws Exception {
        String body = params.entrySet().stream().map(e -> TestPlatform.enc(e.getKey()) + "=" + TestPlatform.enc(e.getValue()))
                .collect(Collectors.joining("&"));
        return CLIENT.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + path)).header("CSRFTOKEN", csrf())
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs a JSON body with the session's CSRF token. */
    public static HttpResponse<String> postJson(String path, JSONObject body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + path)).header("CSRFTOKEN", csrf())
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs a body of the given content type with the session's CSRF token and returns the reply's body. */
    public static String postBody(String path, String contentType, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + path)).header("CSRFTOKEN", csrf())
                .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** POSTs a JSON body in the same session without the CSRF token. */
    public static HttpResponse<String> postJsonWithout(String path, JSONObject body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A streamed POST (JSON body) read in the background, for runs that wait for the user. */
    public static final class Stream {
        private final StringBuffer body = new StringBuffer();
        private final java.util.concurrent.CompletableFuture<Void> done;

        public Stream(String path, JSONObject json) throws Exception {
            done = CLIENT.sendAsync(HttpRequest.newBuilder(URI.create(TestPlatform.url() + path)).header("CSRFTOKEN", csrf())
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.toString())).build(),
                    HttpResponse.BodyHandlers.ofLines()).thenAccept(r -> r.body().forEach(l -> body.append(l).append('\n')));
        }

        /** Waits until the stream holds a match of the pattern and returns its first group. */
        public String await(String regex) throws InterruptedException {
            Pattern p = Pattern.compile(regex);
            for (int i = 0; i < 300; i++) {
                Matcher m = p.matcher(body);
                if (m.find()) {
                    return m.group(1);
                }
                Thread.sleep(100);
            }
            throw new AssertionError("no " + regex + " in " + body);
        }

        /** The whole body once the stream has ended. */
        public String body() throws Exception {
            done.get(30, java.util.concurrent.TimeUnit.SECONDS);
            return body.toString();
        }
    }

    /** The data of every SSE event of the given name in a stream body. */
    public static JSONArray events(String body, String name) {
        JSONArray found = new JSONArray();
        Matcher m = Pattern.compile("event: " + Pattern.quote(name) + "\ndata: (.*)\n").matcher(body);
        while (m.find()) {
            found.put(new JSONObject(m.group(1)));
        }
        return found;
    }

    /** A request carrying the parameters, for entry methods the platform calls with its own request. */
    public static javax.servlet.http.HttpServletRequest request(Map<String, String> params) {
        Map<String, Object> attributes = new HashMap<>();
        return (javax.servlet.http.HttpServletRequest) Proxy.newProxyInstance(AgentTestSupport.class.getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getParameter": return params.get((String) a[0]);
                        case "getContextPath": return "";
                        case "getSession": return session(attributes);
                        case "getAttribute": return attributes.get((String) a[0]);
                        case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                        default: return null;
                    }
                });
    }

    private static javax.servlet.http.HttpSession session(Map<String, Object> attributes) {
        return (javax.servlet.http.HttpSession) Proxy.newProxyInstance(AgentTestSupport.class.getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpSession.class}, (p, m, a) -> {
                    if (m.getName().equals("getAttribute")) {
                        return attributes.get((String) a[0]);
                    }
                    if (m.getName().equals("setAttribute")) {
                        attributes.put((String) a[0], a[1]);
                    }
                    return null;
                });
    }

    /** A response whose body is written to the given writer. */
    public static javax.servlet.http.HttpServletResponse response(java.io.StringWriter body) {
        java.io.PrintWriter writer = new java.io.PrintWriter(body, true);
        return (javax.servlet.http.HttpServletResponse) Proxy.newProxyInstance(AgentTestSupport.class.getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
    }

    /** A form of the test app whose data table has the same name. */
    public static void form(String id) {
        org.prinevik.apps.app.model.FormDefinition form = new org.prinevik.apps.app.model.FormDefinition();
        form.setId(id);
        form.setName(id);
        form.setTableName(id);
        form.setJson("{\"className\": \"org.prinevik.apps.form.model.Form\", \"properties\": {\"id\": \"" + id + "\"}, \"elements\": []}");
        form.setAppDefinition(app());
        ((org.prinevik.apps.app.dao.FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).add(form);
    }

    public static org.prinevik.apps.form.model.FormRow record(String formId, String id) {
        org.prinevik.apps.form.model.FormRowSet rows = ((org.prinevik.apps.app.service.AppService) AppUtil.getApplicationContext()
                .getBean("appService")).loadFormData(APP, "1", formId, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String packageVersion;

    /** Starts an instance of the test app's process "review" (variables summary = "none" and status) at its activity "check". */
    public static synchronized org.prinevik.workflow.model.WorkflowAssignment startProcess() {
        if (packageVersion == null) {
            String xpdl = "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + APP + "\" Name=\"Agent jobs\"><WorkflowProcesses>"
                    + "<WorkflowProcess Id=\"review\" Name=\"Review\"><DataFields>"
                    + "<DataField Id=\"summary\" Name=\"summary\"><DataType><BasicType Type=\"STRING\"/></DataType><InitialValue>none</InitialValue></DataField>"
                    + "<DataField Id=\"status\" Name=\"status\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>"
                    + "</DataFields></WorkflowProcess></WorkflowProcesses></Package>";
            packageVersion = ((org.prinevik.apps.app.service.AppService) AppUtil.getApplicationContext().getBean("appService"))
                    .deployWorkflowPackage(APP, "1", xpdl.getBytes(java.nio.charset.StandardCharsets.UTF_8), true).getVersion().toString();
        }
        String processDefId = APP + "#" + packageVersion + "#review";
        org.prinevik.workflow.model.WorkflowProcess process = workflow().processStart(processDefId, null).getProcess();
        org.prinevik.workflow.model.WorkflowAssignment assignment = new org.prinevik.workflow.model.WorkflowAssignment();
        assignment.setProcessId(process.getInstanceId());
        assignment.setProcessDefId(processDefId);
        assignment.setProcessName("Review");
        assignment.setActivityId(process.getInstanceId() + "_check");
        assignment.setActivityDefId("check");
        assignment.setActivityName("Check");
        return assignment;
    }

    public static org.prinevik.workflow.model.service.WorkflowManager workflow() {
        return (org.prinevik.workflow.model.service.WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
    }

    /** An agent with one input, a persona, and the given tasks. */
    public static String agent(String id, JSONObject llm, String tasks) {
        return """
            {"className": "org.prinevik.ai.agent.AgentBuilder",
             "properties": {"id": "%s", "name": "Agent %s", "description": "made for the test",
                "inputs": [{"name": "question", "label": "Question", "description": "What to answer", "type": "text"}], "variables": []},
             "agent": {"llm": [%s], "prompt": [{"className": "org.prinevik.ai.agent.lib.PersonaAgentPrompt", "properties": {"role": "helper", "backstory": "You help."}}]},
             "tasks": %s}
            """.formatted(id, id, llm, tasks);
    }

    /** A task whose user prompt is the given text, with more elements (e.g. "tool": [...]) appended. */
    public static String task(String id, String prompt, String more) {
        return """
            {"properties": {"id": "%s", "label": "Task %s"},
             "prompt": [{"className": "org.prinevik.ai.agent.lib.TextPromptAgentPrompt", "properties": {"msgRole": "USER", "prompt": "%s"}}]%s}
            """.formatted(id, id, prompt, more.isEmpty() ? "" : ", " + more);
    }

    public static JSONObject find(JSONArray items, String... keyValues) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            boolean all = true;
            for (int k = 0; k < keyValues.length; k += 2) {
                all &= keyValues[k + 1].equals(o.optString(keyValues[k]));
            }
            if (all) {
                return o;
            }
        }
        throw new AssertionError("no " + String.join("=", keyValues) + " in " + items);
    }

    public static String values(JSONArray items, String key) {
        JSONArray v = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            v.put(items.getJSONObject(i).getString(key));
        }
        return v.toString();
    }
}
