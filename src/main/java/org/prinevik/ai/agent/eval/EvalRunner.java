/*
 * Evaluates an agent against a JSON test suite and stores the outcome as an EvalRun. The suite is
 * parsed and checked first, and the scorer is built from scorerType, before a RUNNING row is saved
 * through the evalRunDao bean. Each case then runs one at a time through AgentBuilder and is
 * scored against its expected output. Case results collect in a JSON array while a pass count and
 * a score total build up. When the loop ends, the totals and results are written to the same
 * EvalRun, which is saved again as COMPLETED.
 */
package org.prinevik.ai.agent.eval;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.eval.dao.EvalRunDao;
import org.prinevik.ai.agent.eval.model.EvalRun;
import org.prinevik.ai.agent.eval.model.EvalRunStatus;
import org.prinevik.ai.agent.eval.scorer.ContainsScorer;
import org.prinevik.ai.agent.eval.scorer.EvalScorer;
import org.prinevik.ai.agent.eval.scorer.ExactMatchScorer;
import org.prinevik.ai.agent.eval.scorer.LLMJudgeScorer;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.core.AppContext;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs every case of an evaluation suite through the suite's agent, scores the answers and stores
 * the run.
 *
 * <p>Suite JSON: {"properties":{"id","name","agentId","agentName","scorerType","scorerConfig",
 * "passThreshold"},"cases":[{"id","name","inputs":{...},"expectedOutput"}]}. A case passes when its
 * score reaches passThreshold (default 0.7).</p>
 */
public class EvalRunner {

    /**
     * Runs synchronously and returns the stored run. A suite without an agent throws; a failing
     * case scores 0 and keeps its error in the results.
     */
    public EvalRun run(String suiteId, String suiteJson, AppDefinition appDef) {
        // Malformed suite JSON throws a JSONException here, before anything is stored.
        JSONObject suite = new JSONObject(suiteJson);
        JSONObject props = suite.optJSONObject("properties");
        // A missing properties object is treated as empty, so the agentId check below is what
        // reports it.
        if (props == null) props = new JSONObject();
        String agentId = props.optString("agentId", "");
        if (agentId.isEmpty()) {
            throw new IllegalArgumentException("The suite has no agent to evaluate");
        }
        String scorerType = props.optString("scorerType", ExactMatchScorer.TYPE);
        JSONObject scorerConfig = props.optJSONObject("scorerConfig");
        // Compared with each case score using >=, so with the default 0.7 a score of exactly 0.7
        // passes.
        double passThreshold = props.optDouble("passThreshold", 0.7);
        // Built before the first save, so an unknown scorer type throws without leaving a RUNNING
        // row behind.
        EvalScorer scorer = createScorer(scorerType, appDef);
        JSONArray cases = suite.optJSONArray("cases");
        if (cases == null) cases = new JSONArray();

        EvalRunDao dao = (EvalRunDao) AppContext.getInstance().getAppContext().getBean("evalRunDao");
        EvalRun run = new EvalRun();
        run.setId(UuidGenerator.getInstance().getUuid());
        run.setSuiteId(suiteId);
        run.setAgentId(agentId);
        run.setAgentName(props.optString("agentName", ""));
        run.setAppId(appDef != null ? appDef.getAppId() : null);
        run.setScorerType(scorerType);
        run.setUsername(WorkflowUtil.getCurrentUsername());
        run.setStatus(EvalRunStatus.RUNNING.name());
        // Counts every entry in the array, including entries that are not objects; those are run
        // as empty cases below.
        run.setTotalCases(cases.length());
        run.setCreatedAt(new Date());
        // Saved before the cases run, so the run is listed while it is in progress.
        dao.save(run);

        JSONArray results = new JSONArray();
        int passed = 0;
        double totalScore = 0;
        for (int i = 0; i < cases.length(); i++) {
            JSONObject testCase = cases.optJSONObject(i);
            // A non-object entry becomes a case with no inputs and an empty expected output, so it
            // still runs and counts.
            if (testCase == null) testCase = new JSONObject();
            String expected = testCase.optString("expectedOutput", "");
            JSONObject result = new JSONObject();
            result.put("caseId", testCase.optString("id", ""));
            result.put("name", testCase.optString("name", ""));
            result.put("expectedOutput", expected);
            double score = 0;
            try {
                String actual = runCase(agentId, testCase.optJSONObject("inputs"), appDef);
                result.put("actualOutput", actual);
                score = scorer.score(expected, actual, scorerConfig);
            } catch (Exception e) {
                LogUtil.error(EvalRunner.class.getName(), e, "Eval case failed: suite=" + suiteId + " case=" + i);
                // actualOutput is already set when the agent answered but the scorer threw, and
                // that answer is kept; it is empty only when the agent run itself failed. The
                // score stays 0 in both cases.
                if (!result.has("actualOutput")) result.put("actualOutput", "");
                result.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            boolean casePassed = score >= passThreshold;
            if (casePassed) passed++;
            totalScore += score;
            result.put("score", score);
            result.put("passed", casePassed);
            results.put(result);
        }

        run.setPassedCases(passed);
        // The mean is taken over all cases, failed ones included: scores 1.0, 0.5 and 0 give 0.5.
        // An empty suite gets 0 rather than 0.0/0, which would be NaN.
        run.setOverallScore(cases.length() > 0 ? totalScore / cases.length() : 0);
        run.setResultsJson(results.toString());
        // Case errors do not change this status. An exception thrown outside the loop, such as
        // from the DAO, propagates and leaves the stored row RUNNING.
        run.setStatus(EvalRunStatus.COMPLETED.name());
        run.setCompletedAt(new Date());
        // Second save of the same run id, now carrying the counts, the score, the results and
        // completedAt.
        dao.save(run);
        return run;
    }

    /**
     * Runs the agent once with the case's inputs, marked as an evaluation run, and returns its
     * answer ("" when there is none).
     */
    private String runCase(String agentId, JSONObject inputs, AppDefinition appDef) {
        // Copies the inputs into a mutable map, using an empty map when inputs is null. The
        // trigger source is added after the copy, so it replaces any case input with the same key.
        Map<String, Object> properties = new HashMap<>(inputs != null ? inputs.toMap() : new HashMap<>());
        properties.put(AgentExecutionConstants.ConfigKey.TRIGGER_SOURCE.val(),
                AgentExecutionConstants.TriggerSource.EVALUATION.name());
        Response response = (appDef != null)
                ? AgentBuilder.runAgent(agentId, properties, null, appDef)
                : AgentBuilder.runAgent(agentId, properties, null);
        // A null response is read as an unknown agent; run catches this and records it as the
        // case's error.
        if (response == null) {
            throw new IllegalStateException("Agent not found: " + agentId);
        }
        // Never returns null, so scorers always receive a non-null actual output.
        return response.getContent() != null ? response.getContent() : "";
    }

    private EvalScorer createScorer(String scorerType, AppDefinition appDef) {
        switch (scorerType) {
            case ContainsScorer.TYPE:
                return new ContainsScorer();
            case LLMJudgeScorer.TYPE:
                // The app definition is passed on so the judge agent runs through the same
                // runAgent overload as the agent being evaluated.
                return appDef != null ? new LLMJudgeScorer(appDef) : new LLMJudgeScorer();
            case ExactMatchScorer.TYPE:
                return new ExactMatchScorer();
            default:
                // Called before anything is saved, so a bad scorerType fails the whole run with no
                // stored row.
                throw new IllegalArgumentException("Unknown scorer type: " + scorerType);
        }
    }
}
