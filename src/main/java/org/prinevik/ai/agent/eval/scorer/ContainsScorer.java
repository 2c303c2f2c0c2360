/*
 * Scores an actual output by the share of expected items it contains, ignoring case. The expected
 * text is either a JSON array of items or a single literal string. score lowercases the output,
 * gets the items from parseItems, counts how many appear as substrings and divides by the item
 * count.
 */
package org.prinevik.ai.agent.eval.scorer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContainsScorer implements EvalScorer {

    public static final String TYPE = "contains";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public double score(String expectedOutput, String actualOutput, JSONObject scorerConfig) {
        if (expectedOutput == null || actualOutput == null) {
            return 0.0;
        }
        String actual = actualOutput.toLowerCase();
        String[] items = parseItems(expectedOutput);
        // An empty JSON array such as "[]" yields no items, and returning here avoids a division
        // by zero.
        if (items.length == 0) {
            return 0.0;
        }
        int matched = 0;
        for (String item : items) {
            if (actual.contains(item.toLowerCase())) {
                matched++;
            }
        }
        // Example: expected ["Paris","France"] against "Paris is lovely" matches one of two items,
        // giving 0.5.
        return (double) matched / items.length;
    }

    private String[] parseItems(String expected) {
        String trimmed = expected.trim();
        if (trimmed.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(trimmed);
                String[] items = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // Non-string elements become their string form. A blank element becomes "",
                    // which every output contains, so it always counts as matched.
                    items[i] = arr.optString(i, "").trim();
                }
                return items;
            } catch (Exception e) {
            }
        }
        // Text that does not start with "[", or that fails to parse as an array, is searched for
        // whole as one item.
        return new String[]{trimmed};
    }
}
