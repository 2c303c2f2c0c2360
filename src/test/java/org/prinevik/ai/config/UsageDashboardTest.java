/*
 * Records three LLM calls through two configured services, then checks the AI Usage Dashboard
 * against them. The expected token sums for the writer plug-in are read straight from the stored
 * call records. The dashboard's HTML is checked for the per-plug-in, per-day and per-model rows.
 * The JSON list endpoint behind its table is then checked for paging, newest-first order, sorting
 * by model in both directions, the page's own query being passed on, and an unknown sort column.
 */
package org.prinevik.ai.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prinevik.ai.config.ConfigTestSupport.service;
import static org.prinevik.ai.config.LLMProvidersTest.ask;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.prinevik.ai.config.model.LLMCalls;
import org.prinevik.ai.config.utils.DbHelper;
import org.prinevik.standin.services.LlmStandIn;
import org.prinevik.testing.TestPlatform;

class UsageDashboardTest {

    private static final String PAGE = "/web/console/plugin/AI%20Usage%20Dashboard";

    @Test
    void recordedCallsShowInTheTableAndInTheChartsByDayModelAndPlugin() throws Exception {
        // Starts the LLM service and returns its base URL, which both services below point at.
        String llm = TestPlatform.service(LlmStandIn::main);
        // keepSettings puts the service settings back once the three questions have been asked.
        try (AutoCloseable kept = TestPlatform.keepSettings("MY_AI_SERVICES", "CURRENT_AI_SERVICE")) {
            service("h7-dash-openai", "OpenAI", "gpt-4o-mini", "k1", llm + "/v1");
            service("h7-dash-claude", "Anthropic", "claude-haiku-4-5", "k2", llm + "/v1/messages");
            ask("h7-dash-openai", "first question", "h7-dash", "h7 dash writer");
            ask("h7-dash-openai", "second, longer question for the writer", "h7-dash", "h7 dash writer");
            ask("h7-dash-claude", "a question for the reviewer", "h7-dash", "h7 dash reviewer");
        }
        long writerPrompt = 0;
        long writerCompletion = 0;
        // The writer's stored calls give the expected sums, so the test does not depend on how the
        // service counts tokens.
        Collection<LLMCalls> calls = DbHelper.llmCallsDao.find("WHERE e.pluginName = ?", new Object[] {"h7 dash writer"}, null, null, null, null);
        for (LLMCalls c : calls) {
            writerPrompt += c.getPromptTokens();
            writerCompletion += c.getCompletionTokens();
        }
        assertEquals(2, calls.size());

        HttpResponse<String> page = TestPlatform.get(PAGE);
        assertEquals(200, page.statusCode());
        // by plug-in: the writer's two calls summed; the day table holds today
        assertEquals(writerPrompt + "/" + writerCompletion, row(page.body(), "h7 dash writer"), page.body());
        assertTrue(row(page.body(), "h7 dash reviewer") != null, page.body());
        // The calls were made just now, so the per-day table must have a row for today's ISO date.
        assertTrue(page.body().contains("<td>" + LocalDate.now() + "</td>"), page.body());
        // by model class: the provider type the LLM records
        String modelClass = DbHelper.llmCallsDao.find("WHERE e.pluginName = ?", new Object[] {"h7 dash reviewer"},
                null, null, null, null).iterator().next().getModelClass();
        assertTrue(row(page.body(), modelClass) != null, modelClass);

        // the table's data: newest first, paged
        JSONObject list = new JSONObject(TestPlatform.get(PAGE + "/list?start=0&rows=3&sort=createdAt&desc=true").body());
        JSONArray rows = list.getJSONArray("data");
        assertEquals(3, rows.length());
        assertEquals("h7 dash reviewer", rows.getJSONObject(0).getString("pluginName"));
        assertEquals("claude-haiku-4-5", rows.getJSONObject(0).getString("llmModelName"));
        assertEquals("h7 dash writer", rows.getJSONObject(1).getString("pluginName"));
        assertTrue(list.getLong("total") >= 3);
        // start=1 with rows=1 must return that same second-newest call.
        JSONObject second = new JSONObject(TestPlatform.get(PAGE + "/list?start=1&rows=1&sort=createdAt&desc=true").body());
        // one row is a single object, not an array
        assertEquals(rows.getJSONObject(1).getString("id"), second.getJSONObject("data").getString("id"));
        // the page's own query goes on to the table's data URL, ahead of the table's defaults
        String paged = TestPlatform.get(PAGE + "?rows=2&sort=createdAt&desc=true").body();
        // Takes the first "url" value from the page, which is the table's data URL.
        Matcher url = Pattern.compile("\"url\":\"([^\"]+)\"").matcher(paged);
        assertTrue(url.find(), paged);
        assertEquals("/web/console/plugin/AI%20Usage%20Dashboard/list?rows=2&sort=createdAt&desc=true", url.group(1));
        // Adding rows=15 after the page's rows=2 still returns two rows, so the value that comes
        // first in the query wins.
        assertEquals(2, new JSONObject(TestPlatform.get(url.group(1) + "&start=0&rows=15").body()).getJSONArray("data").length());
        // the Model Name column sorts every call by its stored model, both ways
        for (boolean desc : new boolean[] {false, true}) {
            // rows=1000 is meant to fetch every call, and the check that total equals the row
            // count confirms nothing was cut off.
            JSONObject byModel = new JSONObject(TestPlatform.get(PAGE + "/list?start=0&rows=1000&sort=llmModelName&desc=" + desc).body());
            JSONArray all = byModel.getJSONArray("data");
            assertEquals(byModel.getLong("total"), all.length());
            String models = "";
            for (int i = 0; i < all.length(); i++) {
                String model = all.getJSONObject(i).getString("llmModelName");
                // Keeps one letter for each call of the two models used here and ignores every
                // other model. An ascending sort must then look like "ccggg" and a descending one
                // like "ggccc".
                models += model.equals("claude-haiku-4-5") || model.equals("gpt-4o-mini") ? model.charAt(0) : "";
            }
            assertTrue(models.matches(desc ? "g+c+" : "c+g+"), models);
        }
        // a column the records do not have lists nothing and still gives the total
        JSONObject unknownSort = new JSONObject(TestPlatform.get(PAGE + "/list?start=0&rows=3&sort=noSuchColumn").body());
        assertTrue(!unknownSort.has("data") && unknownSort.getLong("total") >= 3, unknownSort::toString);
    }

    /** "prompt/completion" of the first table row named name, or null. */
    private static String row(String html, String name) {
        // Matches one exact four-cell row with the name quoted literally, and returns the two
        // numbers of the first match, for example "120/45".
        Matcher m = Pattern.compile("<tr><td>" + Pattern.quote(name) + "</td><td>(\\d+)</td><td>(\\d+)</td></tr>").matcher(html);
        return m.find() ? m.group(1) + "/" + m.group(2) : null;
    }
}
