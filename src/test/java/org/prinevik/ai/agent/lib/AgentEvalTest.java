/*
 * Checks the eval builder's web service and the eval dashboard through HTTP and direct builder
 * calls. A suite is saved as a builder item pointing at a one-task agent that echoes ${question},
 * and cases are added, replaced or deleted through saveCase and deleteCase. Running the suite
 * sends each case to the stubbed LLM and scores the answer with the suite's scorer: exact_match,
 * contains, or llm_judge. The llm_judge scorer runs a second judge agent per case, so stub replies
 * alternate between answer and score. Results are read back through getResult, listRuns and the
 * dashboard pages.
 */
package org.prinevik.ai.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.agent.AgentTestSupport.*;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.service.AppUtil;

/** The eval builder's web service (cases, upload, runs with each scorer, results) and the eval dashboard. */
class AgentEvalTest {

    /**
     * SERVICE comes from the support class and holds the app-scoped plugin service prefix.
     */
    static final String EVAL = SERVICE + "org.prinevik.ai.agent.lib.AgentEvalBuilder/service";
    static final String DASHBOARD = "/web/console/plugin/Agent%20Eval%20Dashboard";

    @BeforeAll
    static void setUpAll() throws Exception {
        setUp();
        // The prompt is just ${question}, so each case's question is the whole message the LLM
        // gets.
        saveAgent("AI-evq", agent("AI-evq", llm("OpenAIAgentLLM", "/v1"), "[" + task("t1", "${question}", "") + "]"));
        // The judge is written as raw JSON because it needs two inputs, expectedOutput and
        // actualOutput, which the scorer fills; %s takes the stub LLM element.
        saveAgent("AI-judge", """
            {"className": "org.prinevik.ai.agent.AgentBuilder",
             "properties": {"id": "AI-judge", "name": "Judge", "description": "",
               "inputs": [{"name": "expectedOutput", "label": "E", "description": "", "type": "text"}, {"name": "actualOutput", "label": "A", "description": "", "type": "text"}]},
             "agent": {"llm": [%s], "prompt": []},
             "tasks": [{"properties": {"id": "judge", "label": "Judge"}, "prompt": [{"className": "org.prinevik.ai.agent.lib.TextPromptAgentPrompt",
               "properties": {"msgRole": "USER", "prompt": "Expected: ${expectedOutput} Actual: ${actualOutput}. Score 0 to 10."}}]}]}
            """.formatted(llm("OpenAIAgentLLM", "/v1")));
    }

    /** A suite as the builder creates it, pointed at the agent. */
    static void saveSuite(String id, String scorer, JSONObject scorerConfig) {
        // createNewJSON gives the builder's skeleton, and the test then sets the agent, the scorer
        // type and the scorer config on it.
        JSONObject suite = new JSONObject(new AgentEvalBuilder().createNewJSON(id, "Suite " + id, "made for the test", null));
        suite.getJSONObject("properties").put("agentId", "AI-evq").put("agentName", "Eval agent").put("scorerType", scorer)
                .put("scorerConfig", scorerConfig);
        saveBuilderItem(id, "evalSuite", suite.toString());
    }

    static JSONObject evalCase(String id, String question, String expected) {
        return new JSONObject().put("id", id).put("name", "case " + id).put("inputs", new JSONObject().put("question", question))
                .put("expectedOutput", expected);
    }

    static JSONObject call(String action, String... keyValues) throws Exception {
        Map<String, String> params = new java.util.HashMap<>(Map.of("action", action));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // Every call is a form POST with the action and the given pairs as parameters.
        String body = post(EVAL, params).body();
        // listRuns answers with an array, which is wrapped under "list" so every caller gets a
        // JSONObject.
        return body.startsWith("[") ? new JSONObject().put("list", new JSONArray(body)) : new JSONObject(body);
    }

    static JSONArray cases(String suiteId) {
        // Reads the saved suite straight from the DAO, bypassing the service, to see what saveCase
        // actually stored.
        return new JSONObject(((BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao"))
                .loadById(suiteId, app()).getJson()).getJSONArray("cases");
    }

    @Test
    void casesAreSavedReplacedAndDeleted() throws Exception {
        saveSuite("EVAL-i8cases", "exact_match", new JSONObject());
        assertEquals("ok", call("saveCase", "suiteId", "EVAL-i8cases", "caseJson", evalCase("c1", "Capital of France?", "Paris").toString()).getString("status"));
        // An empty id makes the service create one and return it as caseId.
        String generated = call("saveCase", "suiteId", "EVAL-i8cases", "caseJson", evalCase("", "2+2?", "4").toString()).getString("caseId");
        // Saving c1 again replaces it in place, so the count stays 2 and index 0 now expects Rome.
        call("saveCase", "suiteId", "EVAL-i8cases", "caseJson", evalCase("c1", "Capital of Italy?", "Rome").toString());
        JSONArray cases = cases("EVAL-i8cases");
        assertEquals(2, cases.length());
        assertEquals("Rome", cases.getJSONObject(0).getString("expectedOutput"));
        assertEquals(generated, cases.getJSONObject(1).getString("id"));

        assertEquals("ok", call("deleteCase", "suiteId", "EVAL-i8cases", "caseId", "c1").getString("status"));
        assertEquals(1, cases("EVAL-i8cases").length());
        assertEquals("Suite not found", call("saveCase", "suiteId", "EVAL-none", "caseJson", "{}").getString("error"));
        assertEquals("suiteId and caseJson are required", call("saveCase", "suiteId", "EVAL-i8cases").getString("error"));
        // An unknown action yields this whole object and nothing more.
        assertEquals("{\"error\":\"Unknown action\"}", call("nothing").toString());
    }

    @Test
    void aFileIsUploadedForACase() throws Exception {
        String boundary = "i8boundary";
        // A hand-built multipart body with one file part; the filename has spaces and parentheses
        // to test its cleanup.
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"my cases (1).csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\nquestion,expected\r\nCapital of France?,Paris\r\n--" + boundary + "--\r\n";
        // The same upload URL answers 403 when called through postJsonWithout.
        assertEquals(403, postJsonWithout(EVAL + "?action=uploadFile", new JSONObject()).statusCode());
        JSONObject stored = new JSONObject(postBody(EVAL + "?action=uploadFile", "multipart/form-data; boundary=" + boundary, multipart));
        // Spaces and parentheses become underscores: "my cases (1).csv" turns into
        // "my_cases__1_.csv".
        assertEquals("my_cases__1_.csv", stored.getString("name"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(org.prinevik.commons.util.FileManager.getFileByPath(stored.getString("path")).toPath()))
                .contains("Capital of France?,Paris"));
        assertEquals("Not a multipart request", call("uploadFile").getString("error"));
    }

    @Test
    void builderPagesAndResultRunTheSuiteOfTheirApp() throws Exception {
        saveSuite("EVAL-i8pages", "exact_match", new JSONObject());
        call("saveCase", "suiteId", "EVAL-i8pages", "caseJson", evalCase("c1", "Say yes", "yes").toString());
        org.prinevik.apps.app.model.BuilderDefinition suite = ((BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao"))
                .loadById("EVAL-i8pages", app());
        AgentEvalBuilder builder = new AgentEvalBuilder();
        java.io.StringWriter preview = new java.io.StringWriter();
        String page;
        Object runId;
        String options;
        // The builder methods are called directly, so the app is set around them and unset
        // afterwards.
        AppUtil.setCurrentAppDefinition(app());
        try {
            page = builder.getBuilderHTML(suite, suite.getJson(), request(Map.of()), response(new java.io.StringWriter()));
            builder.builderPreview(suite.getJson(), request(Map.of()), response(preview));
            // Queued before getBuilderResult, which runs the one-case suite; "Yes" passing against
            // "yes" shows exact_match ignores case.
            replies(text("Yes"));
            runId = builder.getBuilderResult(suite.getJson(), new java.util.HashMap<>());
            options = builder.getPropertyOptions();
        } finally {
            AppUtil.setCurrentAppDefinition(null);
        }
        assertTrue(page.contains("Judge (AI-judge)") && page.contains("Agent AI-evq (AI-evq)"), page);
        assertTrue(preview.toString().contains("<li><code>c1</code> case c1</li>"), preview.toString());
        assertEquals(1, call("getResult", "runId", (String) runId).getInt("passedCases"));
        // The agent choice is the third property of the first options page, labelled "name (id)".
        JSONArray agentChoice = new JSONArray(options).getJSONObject(0).getJSONArray("properties").getJSONObject(2).getJSONArray("options");
        assertEquals("Agent AI-evq (AI-evq)", find(agentChoice, "value", "AI-evq").getString("label"));

        // the builder page calls the service without an app path, naming the app
        String noApp = "/web/json/plugin/org.prinevik.ai.agent.lib.AgentEvalBuilder/service";
        replies(text("yes"));
        // The path has no app, so the appId parameter names it; the run succeeds for the published
        // test app.
        assertEquals("COMPLETED", new JSONObject(post(noApp, Map.of("action", "run", "suiteId", "EVAL-i8pages", "appId", APP)).body()).getString("status"));
        org.prinevik.apps.app.model.AppDefinition draft = new org.prinevik.apps.app.model.AppDefinition();
        draft.setAppId("i8draft");
        draft.setVersion(1L);
        draft.setName("Draft");
        draft.setPublished(false);
        ((org.prinevik.apps.app.dao.AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao")).saveOrUpdate(draft);
        assertEquals("App 'i8draft' is not published. Publish the app before running an evaluation.",
                new JSONObject(post(noApp, Map.of("action", "run", "suiteId", "EVAL-i8pages", "appId", "i8draft")).body()).getString("error"));
        // With neither an app path nor an appId, the run is refused.
        assertEquals("Could not determine app context", new JSONObject(post(noApp, Map.of("action", "run", "suiteId", "EVAL-i8pages")).body()).getString("error"));
    }

    @Test
    void suitesRunWithEachScorerAndTheirResultsAreRead() throws Exception {
        saveSuite("EVAL-i8run", "exact_match", new JSONObject());
        call("saveCase", "suiteId", "EVAL-i8run", "caseJson", evalCase("c1", "Capital of France?", "paris").toString());
        call("saveCase", "suiteId", "EVAL-i8run", "caseJson", evalCase("c2", "Capital of Italy?", "Rome").toString());
        // Case c1 " Paris " matches "paris", so exact_match trims and ignores case; c2 "Milan"
        // against "Rome" fails. That gives 1 of 2 passed and a score of 0.5.
        replies(text(" Paris "), text("Milan"));
        JSONObject exact = call("run", "suiteId", "EVAL-i8run");
        assertEquals("COMPLETED", exact.getString("status"));
        assertEquals(2, exact.getInt("totalCases"));
        assertEquals(1, exact.getInt("passedCases"));
        assertEquals(0.5, exact.getDouble("overallScore"));

        JSONObject result = call("getResult", "runId", exact.getString("runId"));
        assertEquals("EVAL-i8run", result.getString("suiteId"));
        // The stored actual output keeps the reply untouched, spaces included.
        assertEquals(" Paris ", result.getJSONArray("results").getJSONObject(0).getString("actualOutput"));
        assertEquals(false, result.getJSONArray("results").getJSONObject(1).getBoolean("passed"));

        JSONObject unsaved = new JSONObject(((BuilderDefinitionDao) AppUtil.getApplicationContext().getBean("builderDefinitionDao"))
                .loadById("EVAL-i8run", app()).getJson());
        unsaved.getJSONObject("properties").put("scorerType", "contains");
        unsaved.getJSONArray("cases").getJSONObject(1).put("expectedOutput", "[\"Rome\", \"Colosseum\", \"Pizza\"]");
        replies(text("It is Paris."), text("Rome, home of the Colosseum"));
        // suiteJson runs an unsaved copy: the contains scorer with a three-item expected list for
        // c2.
        JSONObject contains = call("run", "suiteId", "EVAL-i8run", "suiteJson", unsaved.toString());
        assertEquals(1, contains.getInt("passedCases"), "2 of 3 items is below the pass threshold");
        // c1 finds "paris" in "It is Paris." for a score of 1.0. c2 finds Rome and Colosseum but
        // not Pizza, scoring 2/3 and failing. The mean is about 0.833.
        assertEquals((1.0 + 2.0 / 3) / 2, contains.getDouble("overallScore"), 0.0001);

        saveSuite("EVAL-i8judge", "llm_judge", new JSONObject().put("judgeAgentId", "AI-judge"));
        call("saveCase", "suiteId", "EVAL-i8judge", "caseJson", evalCase("c1", "Describe Paris", "The capital of France").toString());
        call("saveCase", "suiteId", "EVAL-i8judge", "caseJson", evalCase("c2", "Describe Rome", "The capital of Italy").toString());
        requests();
        // Replies alternate agent answer then judge answer per case: "Score: 9/10" reads as 0.9
        // and passes, "Score: 2" reads as 0.2 and fails, averaging 0.55.
        replies(text("Paris is the capital of France"), text("Score: 9/10"), text("Rome is in Spain"), text("Score: 2"));
        JSONObject judged = call("run", "suiteId", "EVAL-i8judge");
        assertEquals(1, judged.getInt("passedCases"));
        assertEquals((0.9 + 0.2) / 2, judged.getDouble("overallScore"), 0.0001);
        JSONArray calls = requests();
        // Call 1 is the judge's, with both outputs filled into its prompt.
        assertEquals("Expected: The capital of France Actual: Paris is the capital of France. Score 0 to 10.",
                calls.getJSONObject(1).getJSONObject("body").getJSONArray("messages").getJSONObject(0).getString("content"));

        saveSuite("EVAL-i8wrong", "llm_judge", new JSONObject().put("judgeAgentId", "AI-judge"));
        call("saveCase", "suiteId", "EVAL-i8wrong", "caseJson", evalCase("c1", "Describe Rome", "The capital of Italy").toString());
        // A judge reply with no number but the word "incorrect" scores 0.
        replies(text("Rome is in Spain"), text("The answer is incorrect."));
        JSONObject wrong = call("run", "suiteId", "EVAL-i8wrong");
        assertEquals(0, wrong.getInt("passedCases"), "a judge calling the answer incorrect fails the case");
        assertEquals(0.0, wrong.getDouble("overallScore"));

        JSONArray runs = call("listRuns", "suiteId", "EVAL-i8run").getJSONArray("list");
        // The exact_match run and the contains run both belong to EVAL-i8run.
        assertEquals(2, runs.length());
        // Without a suiteId, the list is empty.
        assertEquals("[]", call("listRuns").getJSONArray("list").toString());
        assertEquals("Run not found: EVAL-none", call("getResult", "runId", "EVAL-none").getString("error"));
        assertEquals("suiteId is required", call("run").getString("error"));
        assertEquals("Suite not found: EVAL-none", call("run", "suiteId", "EVAL-none").getString("error"));

        String dashboard = get(DASHBOARD).body();
        assertTrue(dashboard.contains("?runId=" + exact.getString("runId")), dashboard);
        assertTrue(dashboard.contains("<td>EVAL-i8judge</td><td>Eval agent</td><td>" + APP + "</td><td>llm_judge</td>"), dashboard);
        String detail = get(DASHBOARD + "?runId=" + judged.getString("runId")).body();
        assertTrue(detail.contains("Suite EVAL-i8judge, agent Eval agent, app " + APP + ", scorer llm_judge"), detail);
        // 55.0% is the judged run's 0.55 overall score shown as a percentage.
        assertTrue(detail.contains("55.0%") && detail.contains("Rome is in Spain"), detail);
        assertTrue(get(DASHBOARD + "?runId=EVAL-none").body().contains("Eval run not found: EVAL-none"));
    }
}
