/*
 * Gives 1.0 when the trimmed expected and actual outputs are equal and 0.0 otherwise. Case is
 * ignored unless the scorer config sets strictMatch.
 */
package org.prinevik.ai.agent.eval.scorer;

import org.json.JSONObject;

public class ExactMatchScorer implements EvalScorer {

    public static final String TYPE = "exact_match";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public double score(String expectedOutput, String actualOutput, JSONObject scorerConfig) {
        if (expectedOutput == null || actualOutput == null) {
            return 0.0;
        }
        // A null config counts as non-strict, so "Yes " and "yes" score 1.0 by default.
        boolean strict = scorerConfig != null && scorerConfig.optBoolean("strictMatch", false);
        String expected = expectedOutput.trim();
        String actual = actualOutput.trim();
        if (strict) {
            return expected.equals(actual) ? 1.0 : 0.0;
        }
        return expected.equalsIgnoreCase(actual) ? 1.0 : 0.0;
    }
}
