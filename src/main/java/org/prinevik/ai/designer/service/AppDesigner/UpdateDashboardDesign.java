/*
 * The constructor builds the whole prompt once from the current widgets, a short index, title and
 * type summary of each chart, and the user's query. driver resends that same prompt on each
 * attempt. An attempt asks llmService for text, parses it, fills widget defaults, maps the
 * returned chart indexes back to the stored chart definitions and requests a new tile template.
 * llmService and config come from WorkflowManagerAbstract. Any exception within an attempt leads
 * to a retry until config.getMaxAttempts() attempts are used.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the user's change request to a generated dashboard. The LLM rewrites the widgets and
 * picks which of the existing charts to keep and in what order; the tile template is then
 * rendered again for the new widgets, as DashboardDesign does.
 */
public class UpdateDashboardDesign extends WorkflowManagerAbstract {
    private static final String TAG = UpdateDashboardDesign.class.getName();

    private final List<Map<String, Object>> currentWidgets;
    /**
     * Chart indexes in the LLM reply refer to positions in this list, so its order must stay as it
     * was when the summary was built.
     */
    private final List<Map<String, Object>> currentCharts;
    private final String query;
    private final String prompt;

    /**
     * The constructor fills in the {widgets}, {charts} and {query} tokens. String.replace matches
     * only those exact tokens, so the braces of the JSON example stay as they are.
     */
    private static final String UPDATE_DASHBOARD_PROMPT = """
            You are a UX dashboard designer editing the dashboard of a Prinevik workflow application.

            === CURRENT WIDGETS ===
            {widgets}

            === CURRENT CHARTS ===
            {charts}

            === USER REQUEST ===
            "{query}"

            === YOUR TASK ===
            Apply the user's request and return the whole updated dashboard.
            - Keep every widget and chart that the request does not ask to change.
            - Each widget has the fields title, value, hash, icon and color (optional: trend, status, recent_items, history).
            - Keep a widget's hash unless the request changes what it measures. A new hash may only use forms and fields already referenced by the current hashes:
              [HASH]datalist.total.LIST_ID[HASH], [HASH]datalist.col.sum.LIST_ID.COLUMN_NAME?decimal(2)[HASH] or [HASH]datalist.col.avg.LIST_ID.COLUMN_NAME?decimal(2)[HASH].
            - You MUST write '[HASH]' instead of the '#' symbol.
            - Charts can only be kept, removed or reordered: list the index of every chart to keep, in the order to show them.

            === OUTPUT FORMAT (CRITICAL) ===
            Return ONLY valid JSON (no markdown, no explanation) with this exact structure:
            {
              "widgets": [
                {
                  "title": "Total Complaints",
                  "value": "127",
                  "hash": "[HASH]datalist.total.customer_complaint[HASH]",
                  "icon": "<i class='fas fa-exclamation-circle'></i>",
                  "color": "#ef4444"
                }
              ],
              "charts": [0, 1]
            }

            Generate the updated dashboard JSON now:""";

    /**
     * Null arguments become an empty query or empty lists, so an empty dashboard still yields a
     * complete prompt.
     */
    public UpdateDashboardDesign(String query, List<Map<String, Object>> currentWidgets, List<Map<String, Object>> currentCharts) throws Exception {
        this.query = query != null ? query : "";
        this.currentWidgets = currentWidgets != null ? currentWidgets : new ArrayList<>();
        this.currentCharts = currentCharts != null ? currentCharts : new ArrayList<>();

        // The LLM sees each chart by index, title and type only; the chart definitions themselves
        // are copied from the current list.
        JSONArray chartSummary = new JSONArray();
        for (int i = 0; i < this.currentCharts.size(); i++) {
            JSONObject chart = new JSONObject(this.currentCharts.get(i));
            // A chart may keep its settings in userviewMenu.properties or hold properties
            // directly, and a missing object becomes empty, leaving title and chartType as "". For
            // example, {"userviewMenu":{"properties":{"label":"Sales","chartType":"bar"}}} at
            // index 0 gives {"index":0,"title":"Sales","chartType":"bar"}, with the title falling
            // back to label.
            JSONObject properties = chart.has("userviewMenu")
                    ? chart.getJSONObject("userviewMenu").optJSONObject("properties") : chart.optJSONObject("properties");
            properties = properties != null ? properties : new JSONObject();
            chartSummary.put(new JSONObject()
                    .put("index", i)
                    .put("title", properties.optString("title", properties.optString("label")))
                    .put("chartType", properties.optString("chartType")));
        }

        this.prompt = UPDATE_DASHBOARD_PROMPT
                .replace("{widgets}", new JSONArray(this.currentWidgets).toString(2))
                .replace("{charts}", chartSummary.toString(2))
                .replace("{query}", this.query);
    }

    /**
     * Returns "widgets", "charts" and "renderedTemplate". Throws when no attempt yields widgets.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> driver() {
        // With zero or fewer attempts, the loop never runs and the final throw has a null cause.
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Dashboard update attempt " + attempt + " of " + maxAttempts);
                // The two other arguments are passed as null. The "text" entry of the returned map
                // is cast to String, so a missing entry makes response null.
                String response = (String) llmService.generateText(prompt, null, null).get("text");
                Map<String, Object> parsed = StringUtils.parseTextWithLlmAssistance(llmService, response);
                if (!(parsed.get("widgets") instanceof List)) {
                    throw new RuntimeException("No widget list in the response.");
                }

                List<Map<String, Object>> widgets = new ArrayList<>();
                // Entries that are not maps are dropped without error. Each kept widget is copied
                // into a new HashMap so that the defaults never modify the parsed reply.
                for (Object widget : (List<?>) parsed.get("widgets")) {
                    if (widget instanceof Map) {
                        Map<String, Object> w = new HashMap<>((Map<String, Object>) widget);
                        // Map.putIfAbsent also fills a key that is present with a null value, not
                        // only an absent one.
                        w.putIfAbsent("title", "Untitled Metric");
                        w.putIfAbsent("value", "0");
                        w.putIfAbsent("icon", "<i class=\"fas fa-chart-bar\"></i>");
                        w.putIfAbsent("color", "#6c757d");
                        widgets.add(w);
                    }
                }
                if (widgets.isEmpty()) {
                    throw new RuntimeException("Generated empty widget list.");
                }

                // Without a chart list every chart is kept. Indexes that are not numbers or fall
                // outside the current list are dropped.
                List<Map<String, Object>> charts = new ArrayList<>(currentCharts);
                // A charts value that is not a list keeps all charts. With current charts A, B, C
                // and a reply [2, "x", 0, 7], "x" and 7 are dropped and the result is [C, A]. A
                // repeated index such as [1, 1] keeps B twice.
                if (parsed.get("charts") instanceof List) {
                    charts.clear();
                    for (Object index : (List<?>) parsed.get("charts")) {
                        // intValue truncates a fractional index, so 1.9 selects index 1.
                        int i = index instanceof Number ? ((Number) index).intValue() : -1;
                        if (i >= 0 && i < currentCharts.size()) {
                            charts.add(currentCharts.get(i));
                        }
                    }
                }

                String renderedTemplate;
                // A template failure never fails the attempt: an exception and a null result both
                // fall back to DashboardDesign's fallback tile below.
                try {
                    // The request goes along with the widgets so that style changes reach the tile.
                    renderedTemplate = new DashboardLayoutDesigner(new JSONObject()
                            .put("user_request", query)
                            .put("widgets", new JSONArray(widgets)).toString()).driver();
                } catch (Exception e) {
                    renderedTemplate = null;
                }
                if (renderedTemplate == null) {
                    LogUtil.warn(TAG, "LLM tile template generation failed, reverting to fallback template.");
                    renderedTemplate = DashboardDesign.getFallbackTemplate();
                }

                Map<String, Object> result = new HashMap<>();
                result.put("widgets", widgets);
                result.put("charts", charts);
                result.put("renderedTemplate", renderedTemplate);
                return result;
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());
                if (attempt < maxAttempts) {
                    try {
                        // The wait grows by one second per attempt and is skipped after the last
                        // one; with three attempts, the waits are 1 s and 2 s before the final
                        // throw.
                        Thread.sleep(1000L * attempt);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and retrying stops at once, without
                        // trying the remaining attempts.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }
        throw new RuntimeException("Failed to update dashboard after " + maxAttempts + " attempts", lastException);
    }
}
