/*
 * Scores an output by running a separate judge agent, named by judgeAgentId in the scorer config,
 * on the expected and actual texts, then reading a score from its reply. score builds the agent
 * inputs and runs the judge through AgentBuilder, passing the app definition when the constructor
 * received one. It hands the reply text to parseScore, which maps it into 0 to 1. A missing
 * config, a blank judge id, an empty reply or an exception all yield 0.0.
 */
package org.prinevik.ai.agent.eval.scorer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentExecutionConstants;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class LLMJudgeScorer implements EvalScorer {

    public static final String TYPE = "llm_judge";

    /**
     * Finds a standalone 10 or a single digit with optional decimals. Because of the word
     * boundaries, numbers such as 42 or 85 are not matched at all.
     */
    private static final Pattern SCORE_PATTERN =
            Pattern.compile("\\b(10|[0-9](?:\\.[0-9]+)?)\\b");

    /**
     * Null when built with the no-argument constructor, which selects the runAgent overload
     * without an app definition.
     */
    private final AppDefinition appDef;

    public LLMJudgeScorer() {
        this.appDef = null;
    }

    public LLMJudgeScorer(AppDefinition appDef) {
        this.appDef = appDef;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public double score(String expectedOutput, String actualOutput, JSONObject scorerConfig) {
        if (scorerConfig == null) {
            LogUtil.warn(getClass().getName(), "llm_judge scorer requires scorerConfig.judgeAgentId");
            return 0.0;
        }
        String judgeAgentId = scorerConfig.optString("judgeAgentId", "").trim();
        if (judgeAgentId.isEmpty()) {
            LogUtil.warn(getClass().getName(), "llm_judge scorer: judgeAgentId is empty");
            return 0.0;
        }

        Map<String, Object> inputs = new HashMap<>();
        // Null texts are sent as empty strings so the judge always receives both keys.
        inputs.put("expectedOutput", expectedOutput != null ? expectedOutput : "");
        inputs.put("actualOutput", actualOutput != null ? actualOutput : "");
        // Marks the run as triggered by evaluation.
        inputs.put(AgentExecutionConstants.ConfigKey.TRIGGER_SOURCE.val(),
                AgentExecutionConstants.TriggerSource.EVALUATION.name());

        try {
            Response judgeResponse = (appDef != null)
                    ? AgentBuilder.runAgent(judgeAgentId, inputs, null, appDef)
                    : AgentBuilder.runAgent(judgeAgentId, inputs, null);

            if (judgeResponse == null || judgeResponse.getMessage() == null) {
                return 0.0;
            }

            String raw = judgeResponse.getMessage().toString();
            return parseScore(raw);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "LLMJudgeScorer failed for judgeAgentId=" + judgeAgentId);
            return 0.0;
        }
    }

    private double parseScore(String judgeOutput) {
        Matcher m = SCORE_PATTERN.matcher(judgeOutput);
        if (m.find()) {
            try {
                double raw = Double.parseDouble(m.group(1));
                // Values above 1 are read on a 0 to 10 scale, so 7.5 becomes 0.75 and 10 becomes
                // 1.0. Values up to 1 pass through, so "0.8" stays 0.8.
                return raw > 1.0 ? Math.min(raw / 10.0, 1.0) : raw;
            } catch (NumberFormatException ignored) {
            }
        }
        // Keyword fallback for replies with no usable number.
        String lower = judgeOutput.toLowerCase();
        // "incorrect" is stripped before looking for "correct" so it cannot count as a pass.
        // "pass" or "good" anywhere still returns 1.0 before the failure words are checked.
        if (lower.contains("pass") || lower.replace("incorrect", "").contains("correct") || lower.contains("good")) {
            return 1.0;
        }
        if (lower.contains("fail") || lower.contains("incorrect") || lower.contains("poor")) {
            return 0.0;
        }
        return 0.0;
    }
}
