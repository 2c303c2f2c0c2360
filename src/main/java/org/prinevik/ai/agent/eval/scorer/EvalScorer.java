/*
 * Contract for scorers that rate an actual output against an expected one.
 */
package org.prinevik.ai.agent.eval.scorer;

import org.json.JSONObject;

public interface EvalScorer {

    double score(String expectedOutput, String actualOutput, JSONObject scorerConfig);

    String getType();
}
