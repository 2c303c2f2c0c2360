package org.prinevik.ai.agent.lib;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentTaskMetadata;
import org.prinevik.ai.agent.model.AgentTool;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.standin.services.LlmStandIn;
import org.prinevik.testing.TestPlatform;

/**
 * Agent runs for the tool tests: the Agent Builder registered as the platform would once past the edition check, its
 * preview run (action runAgent, streamed) answering the tools' questions, and the LLM stand-in asking for the tools.
 */
final class ToolRun {

    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static String llm;
    private static String csrf;

    private ToolRun() {
    }

    /** Registers the Agent Builder and the LLM it runs once, and starts the LLM stand-in; returns the stand-in's URL. */
    static synchronized String llm() throws Exception {
        if (llm == null) {
            TestPlatform.context().registerService(AgentBuilder.class.getName(), new AgentBuilder(), null);
            TestPlatform.context().registerService(OpenAIAgentLLM.class.getName(), new OpenAIAgentLLM(), null);
            llm = TestPlatform.service(LlmStandIn::main);
            Matcher m = Pattern.compile("\"CSRFTOKEN\": \"([^\"]+)\"").matcher(send(HttpRequest.newBuilder(
                    URI.create(TestPlatform.url() + "/web/console/plugin/AI%20Central%20Config"))));
            m.find();
            csrf = m.group(1);
        }
        return llm;
    }

    /** The CSRF parameter of this client's session, for the Agent Builder's and Central Config's state-changing actions. */
    static String csrf() throws Exception {
        llm();
        return "CSRFTOKEN=" + TestPlatform.enc(csrf);
    }

    /** An element (tool, prompt) of an agent definition. */
    static JSONObject element(Class<?> clazz, Object... props) {
        JSONObject p = new JSONObject();
        for (int i = 0; i < props.length; i += 2) {
            p.put((String) props[i], props[i + 1]);
        }
        return new JSONObject().put("className", clazz.getName()).put("properties", p);
    }

    /** A one-task agent whose task prompt is the user message and whose task has the tools; its LLM is the stand-in. */
    static JSONObject agent(String prompt, JSONObject... tools) throws Exception {
        return new JSONObject().put("className", AgentBuilder.class.getName())
                .put("properties", new JSONObject().put("id", "toolTestAgent").put("name", "Tool test agent")
                        .put("description", "Answers with tools").put("inputs", new JSONArray()).put("variables", new JSONArray()))
                .put("agent", new JSONObject().put("prompt", new JSONArray()).put("llm", new JSONArray().put(element(OpenAIAgentLLM.class,
                        "apiUrl", llm() + "/v1", "apiKey", "k", "model", "gpt-4o-mini"))))
                .put("tasks", new JSONArray().put(new JSONObject()
                        .put("properties", new JSONObject().put("id", "t1").put("label", "Task 1"))
                        .put("prompt", new JSONArray().put(element(TextPromptAgentPrompt.class, "msgRole", "USER", "prompt", prompt)))
                        .put("tool", new JSONArray(tools))));
    }

    /** A tool call reply of the LLM stand-in. */
    static JSONObject call(String tool, JSONObject arguments) {
        return new JSONObject().put("tool", tool).put("arguments", arguments);
    }

    /** Runs the agent from the Agent Builder's preview with the LLM stand-in's replies queued; returns the event stream. */
    static String run(JSONObject agent, JSONObject... replies) throws Exception {
        return run(agent, null, "", replies);
    }

    /**
     * As {@link #run(JSONObject, JSONObject...)}, answering each question a tool puts to the user (its UserInput event's
     * request) with what {@code answer} returns (null: no answer), through the Agent Builder's submitUserInput; in the app when appPath is
     * given (e.g. "/app/myApp/1").
     */
    static String run(JSONObject agent, Function<JSONObject, String> answer, String appPath, JSONObject... replies) throws Exception {
        replies(replies);
        String runId = UUID.randomUUID().toString();
        String service = TestPlatform.url() + "/web/json" + appPath + "/plugin/" + AgentBuilder.class.getName() + "/service?" + csrf();
        JSONObject body = new JSONObject().put("json", agent.toString()).put("inputs", "{}").put("runId", runId);
        StringBuilder stream = new StringBuilder();
        Iterator<String> lines = HTTP.send(HttpRequest.newBuilder(URI.create(service + "&action=runAgent"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofLines()).body().iterator();
        while (lines.hasNext()) {
            String line = lines.next();
            stream.append(line).append('\n');
            JSONObject request = answer != null && line.startsWith("data: ") && line.contains("\"WAITING_INPUT\"")
                    ? new JSONObject(line.substring(6)).getJSONObject("request") : null;
            String reply = request != null ? answer.apply(request) : null;
            // the question is published just before the tool waits for its answer, so an early answer is sent again
            for (int i = 0; reply != null && i < 50 && !send(HttpRequest.newBuilder(URI.create(service + "&action=submitUserInput&runId=" + runId
                    + "&callId=" + request.getString("callId") + "&inputResponse=" + TestPlatform.enc(reply)))
                    .POST(HttpRequest.BodyPublishers.noBody())).contains("true"); i++) {
                Thread.sleep(100);
            }
        }
        return stream.toString();
    }

    /** Forgets the LLM stand-in's requests and queues its next replies. */
    static void replies(JSONObject... replies) throws Exception {
        send(HttpRequest.newBuilder(URI.create(llm() + "/_requests")).DELETE());
        send(HttpRequest.newBuilder(URI.create(llm() + "/_replies")).POST(HttpRequest.BodyPublishers.ofString(new JSONArray(replies).toString())));
    }

    /** The events of the given type in an event stream. */
    static JSONArray events(String stream, String type) {
        JSONArray out = new JSONArray();
        for (String line : stream.split("\n")) {
            if (line.startsWith("data: {") && line.contains("\"type\":\"" + type + "\"")) {
                out.put(new JSONObject(line.substring(6)));
            }
        }
        return out;
    }

    /** The requests the LLM stand-in got in the last run. */
    static JSONArray llmRequests() throws Exception {
        return new JSONArray(send(HttpRequest.newBuilder(URI.create(llm() + "/_requests"))));
    }

    /** The tool results the run sent back to the LLM, in order (those of the request that had the most). */
    static JSONArray toolResults() throws Exception {
        JSONArray reqs = llmRequests();
        JSONArray out = new JSONArray();
        for (int r = 0; r < reqs.length(); r++) {
            JSONArray msgs = reqs.getJSONObject(r).getJSONObject("body").optJSONArray("messages", new JSONArray());
            JSONArray results = new JSONArray();
            for (int i = 0; i < msgs.length(); i++) {
                if ("tool".equals(msgs.getJSONObject(i).optString("role"))) {
                    results.put(msgs.getJSONObject(i).opt("content"));
                }
            }
            out = results.length() >= out.length() ? results : out;
        }
        return out;
    }

    /** The names of the functions the run offered the LLM in its first request. */
    static String offered() throws Exception {
        return llmRequests().getJSONObject(0).getJSONObject("body").optJSONArray("tools", new JSONArray()).toString();
    }

    /** The tool tests' app, "t9tools" version 1 (created once). */
    static synchronized AppDefinition app() {
        AppDefinitionDao dao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
        if (dao.loadVersion("t9tools", 1L) == null) {
            AppDefinition app = new AppDefinition();
            app.setAppId("t9tools");
            app.setVersion(1L);
            app.setName("Tool jobs");
            app.setPublished(true);
            dao.saveOrUpdate(app);
        }
        return dao.loadVersion("t9tools", 1L);
    }

    /** Calls a Central Config action as its page does (posted with the session's CSRF token); returns its JSON answer. */
    static JSONObject centralConfig(String action, String... params) throws Exception {
        StringBuilder body = new StringBuilder("_a=" + action + "&" + csrf());
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(TestPlatform.enc(params[i + 1]));
        }
        return new JSONObject(send(HttpRequest.newBuilder(URI.create(TestPlatform.url() + "/web/json/plugin/org.prinevik.ai.config.CentralConfig/service"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()))));
    }

    static String send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Calls the tool's execute the way the run does, with the given function and arguments. */
    static String exec(AgentTool tool, String function, JSONObject args) {
        AgentTaskMetadata metadata = new AgentTaskMetadata();
        metadata.setAgentId("toolTestAgent");
        return tool.executeWithTrace(null, new LLMConfig(), new ToolExecution(function, args, metadata));
    }

    /** The tool with its properties set as the Agent Builder sets them from the tool's element. */
    static <T extends AgentTool> T with(T tool, Object... props) {
        return with(tool, element(tool.getClass(), props));
    }

    /** The tool with the properties of the given element. */
    static <T extends AgentTool> T with(T tool, JSONObject element) {
        ((PropertyEditable) tool).setProperties(AppPluginUtil.getDefaultProperties((Plugin) tool,
                element.getJSONObject("properties").toString(), null, null));
        return tool;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
