/*
 * Reads LLM call records and token usage through the shared LLM calls DAO and turns the results
 * into org.json structures. The list and count methods pass the same empty first argument and null
 * second argument to the DAO. The two usage methods read DAO result rows by fixed column
 * positions, trim each date to its first ten characters and add up prompt and completion tokens,
 * one as a single series and one split per group value.
 */
package org.prinevik.ai.config.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.config.dao.LLMCallsDaoImpl;
import org.prinevik.ai.config.model.LLMCalls;
import org.prinevik.ai.core.AppContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class DbHelper {
    // -------------------- Services --------------------
    public static LLMCallsDaoImpl llmCallsDao = (LLMCallsDaoImpl) AppContext.getInstance().getAppContext().getBean("llmCallsDao");
    
    public static JSONArray findAllLLMCalls(String sort, Boolean desc, Integer start, Integer rows) {
        // sort, desc, start and rows go straight to the DAO; a null result becomes an empty array
        // rather than an error.
        Collection<LLMCalls> llmCalls = llmCallsDao.find("", null,  sort, desc,  start, rows);
        JSONArray llmCallsJSON = new JSONArray();

        if (llmCalls == null) {
            return llmCallsJSON;
        }

        for (LLMCalls workflowDocument : llmCalls) {
            llmCallsJSON.put(workflowDocument.toJson());
        }

        return llmCallsJSON;
    }

    public static long countAllLLMCalls() {
        Long count =  llmCallsDao.count("", null);
        // A null count from the DAO is reported as zero.
        return count != null ? count : 0;
    }

    /* ---------------------------------------------------
       LLM Prompt / Completion Split
       --------------------------------------------------- */
    public static JSONObject getDailyTokenTotals() {

        // Column 0 of each row holds the day and columns 2 and 3 the prompt and completion sums;
        // column 1 is not read here.
        List<Object[]> rows =
            llmCallsDao.getUsageAnalytic(
                null, null,
                "DATE(e.createdAt)",
                null, null
            );

        JSONArray dates = new JSONArray();
        JSONArray prompt = new JSONArray();
        JSONArray completion = new JSONArray();

        long totalPrompt = 0;
        long totalCompletion = 0;

        // The three arrays stay index-aligned: entry i of dates, prompt and completion all come
        // from the same row.
        for (Object[] row : rows) {
            String date = normalizeDate(row[0]);
            long promptSum = toLong(row[2]);
            long completionSum = toLong(row[3]);

            dates.put(date);
            prompt.put(promptSum);
            completion.put(completionSum);

            totalPrompt += promptSum;
            totalCompletion += completionSum;
        }

        JSONObject out = new JSONObject();
        out.put("dates", dates);
        out.put("prompt", prompt);
        out.put("completion", completion);
        out.put("totalPrompt", totalPrompt);
        out.put("totalCompletion", totalCompletion);
        return out;
    }

    /* ---------------------------------------------------
       Split usage by ANY grouping axis
       --------------------------------------------------- */
    public static JSONObject getDailyTokenTotalsGroupedBy(String groupByField) {

        // Each row carries the group value in column 0, the day in column 1 and the prompt and
        // completion sums in columns 3 and 4.
        List<Object[]> rows =
            llmCallsDao.getUsageAnalyticByGroupAndDate(
                null, null,
                groupByField,
                null, null
            );

        Map<String, JSONObject> groups = new LinkedHashMap<>();

        for (Object[] row : rows) {
            // A null group value is filed under the key Unknown, together with any group whose
            // value is that same text.
            String key = row[0] != null ? row[0].toString() : "Unknown";
            String date = normalizeDate(row[1]);
            long promptSum = toLong(row[3]);
            long completionSum = toLong(row[4]);

            // A group object is created the first time its key appears, and later rows append to
            // its arrays and add to its totals; rows (A, day1, …, 10, 5) and (A, day2, …, 20, 7)
            // give A a totalPrompt of 30 and a totalCompletion of 12.
            JSONObject group = groups.get(key);
            if (group == null) {
                group = new JSONObject();
                group.put("dates", new JSONArray());
                group.put("prompt", new JSONArray());
                group.put("completion", new JSONArray());
                group.put("totalPrompt", 0L);
                group.put("totalCompletion", 0L);
                groups.put(key, group);
            }

            group.getJSONArray("dates").put(date);
            group.getJSONArray("prompt").put(promptSum);
            group.getJSONArray("completion").put(completionSum);

            group.put("totalPrompt", group.getLong("totalPrompt") + promptSum);
            group.put("totalCompletion", group.getLong("totalCompletion") + completionSum);
        }

        JSONObject out = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : groups.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }

    /* -------------------- Helpers -------------------- */
    private static long toLong(Object value) {
        // Null or non-numeric values, such as a string, count as zero tokens, and fractional
        // numbers are truncated.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static String normalizeDate(Object value) {
        if (value == null) return "Unknown";
        String s = value.toString();
        // Keep only the leading yyyy-MM-dd part
        return s.length() >= 10 ? s.substring(0, 10) : s;
    }
}
