/*
 * Asks a language model for a dashboard design made of metric tiles (widgets) and chart
 * definitions, then produces a rendered layout for the tiles. driver runs widget generation and
 * then chart generation, retrying each with a growing pause, and returns a result only when both
 * lists are non-empty. Chart generation chains two model calls, repairs each returned chart
 * configuration against the form-to-columns map parsed once in the constructor, and fills the
 * repaired values into a JSON resource template. The prompt and the column map are fixed at
 * construction and only read afterwards.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses helper, config and llmService, which are not declared here and so come from
 * WorkflowManagerAbstract.
 */
public class DashboardDesign extends WorkflowManagerAbstract {
    
    private final static String TAG = DashboardDesign.class.getName();
    /**
     * Order matters for startsWith matching: AFD_COUNT_DISTINCT_ must come before AFD_COUNT_, or
     * "AFD_COUNT_DISTINCT_id" would match AFD_COUNT_ and yield the field "DISTINCT_id". The
     * exact-equality check in normalizeAggregateFunction does not depend on this order.
     */
    private static final List<String> AGGREGATE_FUNCTION_PREFIXES = List.of(
            "AFD_COUNT_DISTINCT_",
            "AFD_COUNT_",
            "AFD_SUM_",
            "AFD_AVG_",
            "AFD_MIN_",
            "AFD_MAX_");
    
    /**
     * Never null, because the constructor substitutes "{}". It is used as the {forms} text in the
     * widget prompt and as the input of the first chart call.
     */
    private final String formsContextJson;
    /**
     * Maps a form id to its trimmed, non-blank, de-duplicated column names in context order. Forms
     * with no usable columns are left out, and the first key is the fallback form for charts.
     */
    private final Map<String, Set<String>> availableColumnsByForm;
    private final String prompt;
    /**
     * Holds the last widget list that generateDashboardDesign completed. driver works with its own
     * local lists.
     */
    private List<Map<String, Object>> widgets;

    /**
     * The {query} and {forms} placeholders are swapped by plain String.replace, so the other
     * braces in the JSON examples stay literal. The model is told to write [HASH] where a '#' hash
     * variable belongs.
     */
    private static final String DEFAULT_DASHBOARD_PROMPT = """
            You are a UX dashboard designer for a Prinevik workflow application.

            === AVAILABLE DATA SOURCES ===
            The application contains the following forms and their fields:
            {forms}

            === USER REQUEST ===
            User intent: "{query}"

            === YOUR TASK ===
            Generate a dashboard with information tiles (widgets) that display key business metrics.
            - Infer meaningful metrics using ONLY the available forms and fields listed above
            - Prefer count, status, and time-based metrics when date or status fields exist
            - Each widget should show a business metric relevant to the user's request

            === HASH VARIABLE SYNTAX ===
            To prevent backend parsing errors, you MUST use the exact string '[HASH]' instead of the '#' symbol for all Prinevik hash variables.

            SUPPORTED Operations:
              [HASH]datalist.total.LIST_ID[HASH]                             → Total record count (PREFERRED — always safe)
              [HASH]datalist.col.sum.LIST_ID.COLUMN_NAME?decimal(2)[HASH]   → Sum of a numeric column
              [HASH]datalist.col.avg.LIST_ID.COLUMN_NAME?decimal(2)[HASH]   → Average of a numeric column

            RESTRICTIONS:
            - Do NOT use datalist.size — it depends on pre-configured datalist filters that are absent at generation time and will return empty values.
            - Only use datalist.col.sum / datalist.col.avg on fields that are clearly numeric (amounts, durations, counts). Never apply them to text or status fields.
            - LIST_ID must match EXACTLY the form names provided above (these are also the datalist IDs).
            - Do NOT invent form or field names that don't exist in the data sources.

            === WIDGET STRUCTURE ===
            Each widget MUST have these fields:
            {
              "title": "Short, business-friendly title (e.g., 'Total Complaints')",
              "value": "Display value - example number (e.g., '127')",
              "hash": "Unicode escaped Prinevik hash variable (e.g., '[HASH]datalist.total.customer_complaint[HASH]')",
              "icon": "FontAwesome icon HTML (e.g., '<i class=\\'fas fa-exclamation-circle\\'></i>')",
              "color": "Hex color code (e.g., '#3b82f6')",
            }

            Optional fields (use when appropriate):
              "trend": "up" or "down" (for metrics that change over time)
              "status": "success", "warning", or "danger" (for status indicators)
              "recent_items": ["Item 1", "Item 2"] (for showing recent entries)
              "history": [10, 15, 12, 18, 22] (for sparkline charts)

            === DESIGN RULES ===
            1. Generate 3-6 widgets that provide a comprehensive overview
            2. Each widget MUST relate to at least one form from the available data sources
            3. Use ONLY forms and fields that are explicitly listed above
            4. Choose appropriate icons that match the metric (complaints → exclamation, users → user, etc.)
            5. Use different colors for visual variety (blues, greens, oranges, reds)
            6. Titles should be clear and concise (max 4-5 words)

            === OUTPUT FORMAT (CRITICAL) ===
            You MUST return ONLY valid JSON with this EXACT structure:

            {
              "widgets": [
                {
                  "title": "Total Complaints",
                  "value": "127",
                  "hash": "[HASH]datalist.total.customer_complaint[HASH]",
                  "icon": "<i class='fas fa-exclamation-circle'></i>",
                  "color": "#ef4444"
                },
                {
                  "title": "Avg. Resolution Days",
                  "value": "3",
                  "hash": "[HASH]datalist.col.avg.customer_complaint.resolution_days?decimal(2)[HASH]",
                  "icon": "<i class='fas fa-clock'></i>",
                  "color": "#f59e0b"
                }
              ]
            }

            === CRITICAL REQUIREMENTS ===
            ✓ Return ONLY the JSON object (no markdown, no code blocks, no explanation)
            ✓ The response MUST start with { and end with }
            ✓ The top-level key MUST be "widgets" (lowercase)
            ✓ The "widgets" value MUST be an array [ ] containing widget objects
            ✓ Each widget MUST have all required fields: title, value, hash, icon, color
            ✓ All strings must be properly escaped (use single quotes inside HTML attributes, e.g., <i class='fas fa-star'></i>)
            ✓ All hash variables must reference ONLY forms and fields from the available data sources

            DO NOT:
            ✗ Add markdown formatting like ```json
            ✗ Add explanatory text before or after the JSON
            ✗ Use field names that don't exist in the provided forms
            ✗ Return an empty array (always generate at least 3 widgets)
            ✗ Misspell the "widgets" key (common mistake: "widget", "Widgets")

            ✗ Use the # symbol for hash variables

            Generate the dashboard JSON now:""";

    /**
     * A null context becomes "{}" and a null query becomes "General Dashboard". A context that is
     * not a JSON object leaves the column map empty, so every chart later fails sanitizing, and
     * driver then returns an empty map.
     */
    public DashboardDesign(String query, String formsContextJson) throws Exception {
        
        this.formsContextJson = formsContextJson != null ? formsContextJson : "{}";
        this.availableColumnsByForm = parseAvailableColumnsByForm(this.formsContextJson);
        String queryStr = query != null ? query : "General Dashboard";
        // Example: query "Sales overview" gives the line User intent: "Sales overview", and the
        // forms JSON is pasted verbatim under AVAILABLE DATA SOURCES.
        this.prompt = DEFAULT_DASHBOARD_PROMPT
                .replace("{query}", queryStr)
                .replace("{forms}", this.formsContextJson);

        this.widgets = new ArrayList<>();

        LogUtil.info(TAG, "Initialized DashboardDesign with forms: " + this.formsContextJson);
    }

    /**
     * Sends the fixed prompt to helper.generateFromPrompt, asking for a list of maps under the
     * "widgets" key, then fills defaults into each widget. Any exception is logged and turned into
     * an empty list, and driver treats an empty list as a failed attempt and retries.
     */
    public List<Map<String, Object>> generateDashboardDesign() {

        LogUtil.info(TAG, "Generating dashboard widgets via LLM...");

        try {
            List<Map<String, Object>> widgets = helper.generateFromPrompt(
                    prompt,
                    StringUtils.YAML_MAPPER,
                    "widgets",
                    new TypeReference<List<Map<String, Object>>>() {
                    });
            // applyDefaults changes each map in place. A null list or an unmodifiable map throws
            // here, and the catch below turns that into an empty list.
            for (Map<String, Object> widget : widgets) {
                applyDefaults(widget);
            }
            this.widgets = widgets;
            LogUtil.info(TAG, "Generated " + widgets.size() + " widgets from LLM.");
            return widgets;
        } catch (Exception e) {
            LogUtil.error(TAG, e, "LLM dashboard generation failed");
            return Collections.emptyList();
        }
    }

    /**
     * Returns a map with "widgets", "charts" and "renderedTemplate" when both phases succeed.
     * Otherwise it returns an empty map, so callers detect failure by the missing keys.
     */
    @Override
    public Map<String, Object> driver() {

        // With zero or fewer attempts neither loop runs, both lists stay empty, and the method
        // logs a null exception and returns the empty map.
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;
        List<Map<String, Object>> widgets = Collections.emptyList();
        List<Map<String, Object>> charts = Collections.emptyList();
        String renderedTemplate = "";

        // An empty widget list is turned into an exception so that it takes the same backoff path
        // as a real failure. With 3 attempts, the pauses are 1 s after the first failure and 2 s
        // after the second, with no pause after the last.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Driver attempt " + attempt + " of " + maxAttempts);
                List<Map<String, Object>> tmpWidgets = generateDashboardDesign();
                if (!tmpWidgets.isEmpty()) {
                    widgets = tmpWidgets;
                } else {
                    throw new RuntimeException("Generated empty widget list.");
                }
                break;
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());

                // No pause after the final attempt, because nothing follows it.
                if (attempt < maxAttempts) {
                    try {
                        long sleepTime = 1000L * attempt;
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before rethrowing, so the caller can still
                        // see the interruption. The RuntimeException leaves driver without a
                        // result.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }

        // Runs even when widget generation failed. A chart failure overwrites lastException, so
        // the final log shows the most recent failure.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Driver attempt " + attempt + " of " + maxAttempts);
                List<Map<String, Object>> tmpCharts = generateCharts();
                if (!tmpCharts.isEmpty()) {
                    charts = tmpCharts;
                } else {
                    throw new RuntimeException("Generated empty charts list.");
                }
                break;
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());

                if (attempt < maxAttempts) {
                    try {
                        long sleepTime = 1000L * attempt;
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }

        // Both lists must be non-empty. One successful half is discarded.
        if (!widgets.isEmpty() && !charts.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("widgets", widgets);
            result.put("charts", charts);

            try {
                // The layout designer receives only the widgets, serialized as a JSON array, and
                // no charts. Any exception it throws falls back to the static template.
                DashboardLayoutDesigner layoutDesigner = new DashboardLayoutDesigner(
                        new JSONArray(widgets).toString());
                renderedTemplate = layoutDesigner.driver();
            } catch (Exception e) {
                renderedTemplate = getFallbackTemplate();
                // This message is logged under the tag "GenerationPage" rather than TAG.
                LogUtil.warn("GenerationPage", "LLM Dashboard generation failed, reverting to fallback template.");
            }
            result.put("renderedTemplate", renderedTemplate);
            return result;
        }

        LogUtil.error(TAG, lastException, "Failed to generate dashboard after max attempts.");

        return new HashMap<>();
    }

    /**
     * Map.putIfAbsent also replaces keys that are mapped to null, so a widget with "title": null
     * becomes "Untitled Metric". "hash" gets no default. Optional list fields of the wrong type
     * are dropped rather than converted.
     */
    private void applyDefaults(Map<String, Object> widget) {
        widget.putIfAbsent("title", "Untitled Metric");
        widget.putIfAbsent("value", "0");
        widget.putIfAbsent("icon", "<i class=\"fas fa-chart-bar\"></i>");
        widget.putIfAbsent("color", "#6c757d");

        // Example: "history": "10,15,12" is a String, not a List, so the key is removed.
        if (widget.containsKey("history") && !(widget.get("history") instanceof List)) {
            widget.remove("history");
        }

        if (widget.containsKey("recent_items") && !(widget.get("recent_items") instanceof List)) {
            widget.remove("recent_items");
        }
    }

    /**
     * First call: the forms context is sent with the first-level prompt and must return a JSON
     * object (chartInfo). Second call: chartInfo is sent with the second-level prompt and a
     * conversation history of the first exchange, and must return an object with
     * "charts_configuration". A non-object response or a missing key throws JSONException, which
     * driver counts as a failed attempt.
     */
    private List<Map<String, Object>> generateCharts() throws Exception {
        LogUtil.info(TAG, "Generating charts for dashboard");

        String firstLevelPrompt = PrinevikFormatDashboardGeneration.PromptBuilder.getFirstLevelPrompt(
                AiDesigner.getInstance(),
                AiDesigner.DB_ENGINE);
        String secondLevelPrompt = PrinevikFormatDashboardGeneration.PromptBuilder.getSecondLevelPrompt(
                AiDesigner.getInstance(),
                AiDesigner.DB_ENGINE);

        LogUtil.info(TAG, "Calling LLM for chart information generation");
        // No history is passed, so this prompt has no "Previous conversation" block. Code fences
        // are stripped inside callLlmWithHistory before parsing.
        JSONObject chartInfo = new JSONObject(
                callLlmWithHistory(formsContextJson, firstLevelPrompt, null));

        JSONArray conversationHistory = PrinevikFormatDashboardGeneration.PromptBuilder
                .buildConversationHistory(firstLevelPrompt, formsContextJson, chartInfo.toString());

        LogUtil.info(TAG, "Calling LLM for chart configuration generation");

        // The configuration response is larger than the first one, so the length limit is raised
        // only for this call.
        llmService.setMaxLength(8192);

        JSONObject chartsConfigurationObject;
        try {
            chartsConfigurationObject = new JSONObject(callLlmWithHistory(
                    chartInfo.toString(),
                    secondLevelPrompt,
                    conversationHistory));
        } finally {
            // The finally resets the limit to 4096 even when the call or the parse throws.
            llmService.setMaxLength(4096);
        }

        JSONArray chartsConfigurationArray = chartsConfigurationObject.getJSONArray("charts_configuration");

        return buildChartsFromConfig(chartsConfigurationArray);
    }

    /**
     * Builds one chart map per configuration that passes sanitizing and has a known chart type.
     * Invalid or unknown entries are skipped with a warning. An entry that is not a JSON object
     * makes getJSONObject throw, which aborts the whole list and leads driver to retry.
     */
    private List<Map<String, Object>> buildChartsFromConfig(JSONArray chartConfigurationsArray) {
        List<Map<String, Object>> charts = new ArrayList<>();

        for (int i = 0; i < chartConfigurationsArray.length(); i++) {

            JSONObject chartConfiguration = chartConfigurationsArray.getJSONObject(i);
            String chartType = chartConfiguration.optString("chartType");

            // Sanitizing must run first, because the getString calls below throw on missing keys.
            // A passing configuration always has id, label, formDefId, groupBy and
            // sortingOrderByColumn, plus the mapping keys for its chart family.
            if (!sanitizeChartConfiguration(chartConfiguration, chartType)) {
                LogUtil.warn(TAG, "Skipping invalid chart configuration at index " + i + ": "
                        + chartConfiguration);
                continue;
            }

            Map<String, String> variables = new HashMap<>();
            variables.put("id", chartConfiguration.getString("id"));
            variables.put("label", chartConfiguration.getString("label"));
            variables.put("formDefId", chartConfiguration.getString("formDefId"));
            // Every chart gets the fixed width "3".
            variables.put("width", "3");
            variables.put("groupBy", chartConfiguration.getString("groupBy"));
            variables.put("sortingOrderByColumn",
                    chartConfiguration.getString("sortingOrderByColumn"));
            variables.put("chartType", chartType);

            // When the model gave no optionCustomization, the template variable is "{}".
            if(chartConfiguration.has("optionCustomization")) {
                variables.put("optionCustomization", chartConfiguration.getString("optionCustomization"));
            }
            else {
                variables.put("optionCustomization", "{}");
            }

            String jsonFileName = "";

            // The chart type decides both the template name and the extra variables it needs. A
            // type found in neither set passes sanitizing but is skipped in the else branch.
            if (PrinevikFormatDashboardGeneration.CIRCULAR_CHART_TYPES.contains(chartType)) {
                variables.put("mapping_legend",
                        chartConfiguration.getString("mapping_legend"));
                variables.put("mapping_value",
                        chartConfiguration.getString("mapping_value"));

                jsonFileName = "circular_chart";
            } else if (PrinevikFormatDashboardGeneration.CARTESIAN_CHART_TYPES.contains(chartType)) {
                variables.put("mapping_x",
                        chartConfiguration.getString("mapping_x"));
                variables.put("categoryAxisLabel",
                        chartConfiguration.getString("categoryAxisLabel"));
                variables.put("valueAxisLabel",
                        chartConfiguration.getString("valueAxisLabel"));

                jsonFileName = "cartesian_chart";
            } else {
                LogUtil.warn(TAG, "Unknown chart type: " + chartType + ", skipping chart");
                continue;
            }

            // The template path is looked up by jsonFileName in RESOURCE_PATH_MAP, and the string
            // variables collected above are passed in.
            String chartJsonString = GeneratorUtil.processResourceFile(
                    AiDesigner.getInstance(),
                    PrinevikFormatDashboardGeneration.RESOURCE_PATH_MAP.get(jsonFileName),
                    null,
                    "message/ai/AiDesigner",
                    variables,
                    "json");
            JSONObject chartJson = new JSONObject(chartJsonString);

            // Reassigned, because applyChartTypeConfig returns the object to use from here on.
            chartJson = PrinevikFormatDashboardGeneration.applyChartTypeConfig(chartJson, chartType);

            // aggregateField is a JSONArray, which the string-only variables map cannot carry, so
            // it is injected after the template is parsed. The template must contain
            // userviewMenu.properties.binder.properties, or getJSONObject throws.
            chartJson.getJSONObject("userviewMenu").getJSONObject("properties")
                    .getJSONObject("binder").getJSONObject("properties")
                    .put("aggregateField", chartConfiguration.getJSONArray("aggregateField"));

            JSONObject properties = chartJson.getJSONObject("userviewMenu")
                    .getJSONObject("properties");


            // Overwrites the template's value only when the model supplied one.
            if (chartConfiguration.has("optionCustomization")) {

                properties.put("optionCustomization", chartConfiguration.getString("optionCustomization"));
            }


            // Only cartesian charts get mapping_ys, which holds the single sanitized series from
            // sanitizeChartConfiguration.
            if (PrinevikFormatDashboardGeneration.CARTESIAN_CHART_TYPES.contains(chartType)) {
                chartJson.getJSONObject("userviewMenu").getJSONObject("properties")
                        .put("mapping_ys", chartConfiguration.getJSONArray("mapping_ys"));
            }

            // toMap turns nested JSONObjects and JSONArrays into Maps and Lists for the result.
            charts.add(chartJson.toMap());
        }

        return charts;
    }

    /**
     * Repairs the configuration in place against the known columns and returns false when it
     * cannot. Example: with columns {orders: [status, amount]} and model output formDefId "Order",
     * groupBy "STATUS", aggregateField [{function: AFD_SUM_, field: Amount}] and a circular type,
     * the form becomes "orders", groupBy becomes "status", aggValue becomes "AFD_SUM_amount",
     * mapping_legend becomes "status", and mapping_value and sortingOrderByColumn fall back to
     * "AFD_SUM_amount".
     */
    private boolean sanitizeChartConfiguration(JSONObject chartConfiguration, String chartType) {
        // An unknown form id is replaced by the first form in the context rather than rejected.
        // Only an empty column map gives a blank id here.
        String formDefId = resolveFormDefId(chartConfiguration.optString("formDefId"));
        if (isBlank(formDefId)) {
            return false;
        }
        chartConfiguration.put("formDefId", formDefId);

        Set<String> validColumns = availableColumnsByForm.get(formDefId);
        if (validColumns == null || validColumns.isEmpty()) {
            return false;
        }

        if (isBlank(chartConfiguration.optString("id"))) {
            // Example id: "chart_" followed by the 32 hex digits of a random UUID with its hyphens
            // removed.
            chartConfiguration.put("id", "chart_" + UUID.randomUUID().toString().replace("-", ""));
        }
        if (isBlank(chartConfiguration.optString("label"))) {
            chartConfiguration.put("label", "Chart");
        }

        // groupBy may fall back to mapping_legend and then to mapping_x, so a chart whose groupBy
        // was invented can still keep a valid axis column.
        String groupBy = resolveValidColumn(validColumns,
                chartConfiguration.optString("groupBy"),
                chartConfiguration.optString("mapping_legend"),
                chartConfiguration.optString("mapping_x"));
        if (isBlank(groupBy)) {
            return false;
        }
        chartConfiguration.put("groupBy", groupBy);

        // Keeps at most one aggregate entry, or a default count on groupBy.
        JSONArray aggregateField = sanitizeAggregateField(
                chartConfiguration.optJSONArray("aggregateField"),
                validColumns,
                groupBy);
        if (aggregateField.length() == 0) {
            return false;
        }
        chartConfiguration.put("aggregateField", aggregateField);

        // Example: function AFD_COUNT_ and field status give the token "AFD_COUNT_status".
        String aggValue = resolveAggregateValue(aggregateField);
        if (isBlank(aggValue)) {
            return false;
        }

        if (PrinevikFormatDashboardGeneration.CIRCULAR_CHART_TYPES.contains(chartType)) {
            String mappingLegend = resolveValidColumn(validColumns,
                    chartConfiguration.optString("mapping_legend"),
                    groupBy);
            if (isBlank(mappingLegend)) {
                return false;
            }
            chartConfiguration.put("mapping_legend", mappingLegend);

            // mapping_value must be a prefix token over a known column. Anything else is replaced
            // by aggValue.
            String mappingValue = firstNonBlank(
                    normalizeAggregateToken(chartConfiguration.optString("mapping_value"), validColumns),
                    aggValue);
            if (isBlank(mappingValue)) {
                return false;
            }
            chartConfiguration.put("mapping_value", mappingValue);
        }

        if (PrinevikFormatDashboardGeneration.CARTESIAN_CHART_TYPES.contains(chartType)) {
            String mappingX = resolveValidColumn(validColumns,
                    chartConfiguration.optString("mapping_x"),
                    groupBy);
            if (isBlank(mappingX)) {
                return false;
            }
            chartConfiguration.put("mapping_x", mappingX);

            if (isBlank(chartConfiguration.optString("categoryAxisLabel"))) {
                chartConfiguration.put("categoryAxisLabel", chartConfiguration.optString("mapping_x"));
            }
            if (isBlank(chartConfiguration.optString("valueAxisLabel"))) {
                // Example: aggValue "AFD_AVG_duration" gives the value axis label "duration".
                chartConfiguration.put("valueAxisLabel", extractFieldFromAggregateToken(aggValue));
            }

            JSONArray mappingYs = sanitizeMappingYs(chartConfiguration.optJSONArray("mapping_ys"),
                    validColumns,
                    aggValue);
            if (mappingYs.length() == 0) {
                return false;
            }
            chartConfiguration.put("mapping_ys", mappingYs);
        }

        // Only a prefix token over a known column is kept. A plain column like "status" normalizes
        // to "" and falls through to mapping_value, then the first mapping_ys y, then aggValue.
        // aggValue is non-blank here, so the stored value is never blank.
        String sortingOrderByColumn = normalizeAggregateToken(
                chartConfiguration.optString("sortingOrderByColumn"),
                validColumns);
        if (isBlank(sortingOrderByColumn)) {
            sortingOrderByColumn = firstNonBlank(
                    normalizeAggregateToken(chartConfiguration.optString("mapping_value"), validColumns),
                    normalizeAggregateToken(getFirstMappingY(chartConfiguration.optJSONArray("mapping_ys")), validColumns),
                    aggValue);
        }
        chartConfiguration.put("sortingOrderByColumn", sortingOrderByColumn);

        return true;
    }

    /**
     * Expects a JSON object whose values are arrays of column names. Example: {"orders":
     * ["status", " amount ", ""]} gives orders → [status, amount]. Non-list values and forms left
     * with no columns are dropped. A parse failure is logged and yields an empty map instead of
     * throwing.
     */
    private Map<String, Set<String>> parseAvailableColumnsByForm(String contextJson) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(contextJson);
            for (String formDefId : root.keySet()) {
                Object rawColumns = root.opt(formDefId);
                LinkedHashSet<String> columns = new LinkedHashSet<>();
                if (rawColumns instanceof JSONArray) {
                    JSONArray arr = (JSONArray) rawColumns;
                    for (int i = 0; i < arr.length(); i++) {
                        String col = arr.optString(i);
                        if (!isBlank(col)) {
                            columns.add(col.trim());
                        }
                    }
                } else if (rawColumns instanceof Collection<?>) {
                    for (Object obj : (Collection<?>) rawColumns) {
                        if (obj != null && !isBlank(obj.toString())) {
                            columns.add(obj.toString().trim());
                        }
                    }
                }
                if (!columns.isEmpty()) {
                    result.put(formDefId, columns);
                }
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, "Failed to parse forms context for chart sanitation: " + e.getMessage());
        }
        return result;
    }

    /**
     * The match is exact and case-sensitive after trimming. Otherwise the method returns the first
     * form in context order, or "" when no form is known.
     */
    private String resolveFormDefId(String requestedFormDefId) {
        if (!isBlank(requestedFormDefId) && availableColumnsByForm.containsKey(requestedFormDefId.trim())) {
            return requestedFormDefId.trim();
        }
        if (availableColumnsByForm.isEmpty()) {
            return "";
        }
        return availableColumnsByForm.keySet().iterator().next();
    }

    /**
     * Tries each candidate in turn: first an exact match, then a case-insensitive match that
     * returns the column's own spelling. Example: candidates ("", "Status") with columns {status}
     * give "status". Names starting with "AFD_" are never returned, so aggregate tokens cannot
     * become group or axis columns.
     */
    private String resolveValidColumn(Set<String> validColumns, String... candidates) {
        for (String candidate : candidates) {
            if (!isBlank(candidate)) {
                String normalized = candidate.trim();
                if (!normalized.startsWith("AFD_") && validColumns.contains(normalized)) {
                    return normalized;
                }
                for (String validCol : validColumns) {
                    if (!validCol.startsWith("AFD_") && validCol.equalsIgnoreCase(normalized)) {
                        return validCol;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Takes the first item whose function is exactly one of the listed prefixes and whose field
     * resolves, and stops there. An invalid field falls back to fallbackField, so {function:
     * AFD_SUM_, field: foo} becomes AFD_SUM_ on the group column. If no item qualifies, a count on
     * fallbackField is used, so the result is empty only when fallbackField is not a valid column.
     */
    private JSONArray sanitizeAggregateField(JSONArray aggregateField, Set<String> validColumns, String fallbackField) {
        JSONArray sanitized = new JSONArray();

        if (aggregateField != null) {
            for (int i = 0; i < aggregateField.length(); i++) {
                JSONObject item = aggregateField.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                // Example: function "SUM" or "afd_sum_" matches no prefix exactly, so that item is
                // skipped.
                String function = normalizeAggregateFunction(item.optString("function"));
                String field = resolveValidColumn(validColumns, item.optString("field"), fallbackField);

                if (!isBlank(function) && !isBlank(field)) {
                    sanitized.put(new JSONObject()
                            .put("field", field)
                            .put("function", function));
                    break;
                }
            }
        }

        if (sanitized.length() == 0) {
            String field = resolveValidColumn(validColumns, fallbackField);
            if (!isBlank(field)) {
                sanitized.put(new JSONObject()
                        .put("field", field)
                        .put("function", "AFD_COUNT_"));
            }
        }

        return sanitized;
    }

    /**
     * Only the first mapping_ys entry is read. The output always has at most one series, with
     * blank customization and legend and a y token that is either the normalized input or the
     * fallback.
     */
    private JSONArray sanitizeMappingYs(JSONArray mappingYs, Set<String> validColumns, String fallbackAggregateToken) {
        JSONArray sanitized = new JSONArray();
        String yToken = "";

        if (mappingYs != null && mappingYs.length() > 0) {
            JSONObject first = mappingYs.optJSONObject(0);
            if (first != null) {
                yToken = normalizeAggregateToken(first.optString("y"), validColumns);
            }
        }

        if (isBlank(yToken)) {
            yToken = fallbackAggregateToken;
        }

        if (!isBlank(yToken)) {
            sanitized.put(new JSONObject()
                    .put("customization", "")
                    .put("legend", "")
                    .put("y", yToken));
        }

        return sanitized;
    }

    /**
     * Returns the prefix followed by the column's canonical spelling. Example: "AFD_SUM_AMOUNT"
     * with columns {amount} gives "AFD_SUM_amount". A plain column, an unknown prefix or an
     * unknown field gives "". When the distinct-count field is not found, the shorter AFD_COUNT_
     * prefix is tried next on the same text.
     */
    private String normalizeAggregateToken(String aggregateToken, Set<String> validColumns) {
        if (isBlank(aggregateToken)) {
            return "";
        }

        String normalized = aggregateToken.trim();
        for (String prefix : AGGREGATE_FUNCTION_PREFIXES) {
            if (normalized.startsWith(prefix) && normalized.length() > prefix.length()) {
                String field = normalized.substring(prefix.length());
                for (String validCol : validColumns) {
                    if (validCol.equalsIgnoreCase(field)) {
                        return prefix + validCol;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Accepts only an exact, case-sensitive copy of one of the listed prefixes after trimming.
     */
    private String normalizeAggregateFunction(String function) {
        if (isBlank(function)) {
            return "";
        }
        String normalized = function.trim();
        for (String prefix : AGGREGATE_FUNCTION_PREFIXES) {
            if (prefix.equals(normalized)) {
                return normalized;
            }
        }
        return "";
    }

    /**
     * Uses the first prefix that matches, relying on the list order. Example:
     * "AFD_COUNT_DISTINCT_id" gives "id".
     */
    private String extractFieldFromAggregateToken(String aggregateToken) {
        if (isBlank(aggregateToken)) {
            return "";
        }
        String normalized = aggregateToken.trim();
        for (String prefix : AGGREGATE_FUNCTION_PREFIXES) {
            if (normalized.startsWith(prefix) && normalized.length() > prefix.length()) {
                return normalized.substring(prefix.length());
            }
        }
        return "";
    }

    /**
     * Joins function and field of the first entry without a separator. This matches the prefix
     * format, because every listed prefix ends in "_".
     */
    private String resolveAggregateValue(JSONArray aggregateField) {
        if (aggregateField == null || aggregateField.length() == 0) {
            return "";
        }
        JSONObject agg = aggregateField.optJSONObject(0);
        if (agg == null) {
            return "";
        }
        String function = agg.optString("function");
        String field = agg.optString("field");
        if (isBlank(function) || isBlank(field)) {
            return "";
        }
        return function + field;
    }

    /**
     * Returns the raw y value without normalizing it. The caller normalizes it.
     */
    private String getFirstMappingY(JSONArray mappingYs) {
        if (mappingYs == null || mappingYs.length() == 0) {
            return "";
        }
        JSONObject first = mappingYs.optJSONObject(0);
        if (first == null) {
            return "";
        }
        return first.optString("y");
    }

    /**
     * Returns the first non-blank value, trimmed, or "" if all are blank.
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * A whitespace-only string counts as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Flattens the history into a text transcript: "Previous conversation:", one "Role: content"
     * block per message, then "---" and "Current request:", followed by the prompt, a blank line,
     * "Input:" and the json. Messages with other roles are skipped. A message missing role or
     * content makes getString throw. A null or blank "text" result raises IOException.
     */
    private String callLlmWithHistory(String json, String prompt, JSONArray conversationHistory) throws Exception {
        StringBuilder fullPrompt = new StringBuilder();

        if (conversationHistory != null) {
            fullPrompt.append("Previous conversation:\n");
            for (int i = 0; i < conversationHistory.length(); i++) {
                JSONObject historyMessage = conversationHistory.getJSONObject(i);
                String role = historyMessage.getString("role");
                String content = historyMessage.getString("content");

                if ("system".equals(role)) {
                    fullPrompt.append("System: ").append(content).append("\n\n");
                } else if ("user".equals(role)) {
                    fullPrompt.append("User: ").append(content).append("\n\n");
                } else if ("assistant".equals(role)) {
                    fullPrompt.append("Assistant: ").append(content).append("\n\n");
                }
            }
            fullPrompt.append("---\n\n");
            fullPrompt.append("Current request:\n");
        }

        fullPrompt.append(prompt).append("\n\n");
        fullPrompt.append("Input:\n").append(json);

        // Both extra arguments are passed as null, so the call carries only the flattened prompt
        // text.
        Map<String, Object> result = this.llmService.generateText(fullPrompt.toString(), null, null);
        String contentString = (String) result.get("text");

        if (contentString == null || contentString.trim().isEmpty()) {
            throw new IOException("Failed to generate response from LLM service");
        }

        LogUtil.info(TAG, "Successfully generated response from LLM");

        // strip surrounding markdown code fences from the response
        contentString = contentString.replaceAll("^```[a-zA-Z]*\\s*", "").replaceAll("\\s*```$", "");
        // Without a MULTILINE flag, ^ and $ anchor the whole text, so "```json\n{...}\n```"
        // becomes "{...}". A fence that comes after leading prose is left in place.
        return contentString;
    }

    /**
     * Static markup with {{title}}, {{value}}, {{color}} and {{icon}} placeholders and no hash
     * placeholder. "{{color}}15" appends an alpha byte to the colour, so "#3b82f6" becomes the
     * eight-digit CSS colour "#3b82f615", a faint tint of the icon colour.
     */
    public static String getFallbackTemplate() {
        return "<div class=\"card border-0 h-100 shadow-sm widget-card\" "
            + "style=\"border-radius: 12px; transition: transform 0.2s; box-shadow: 0 4px 20px rgba(0,0,0,0.05);\">\n"
            + "    <div class=\"card-body p-4 d-flex flex-column justify-content-between\">\n"
            + "        <div class=\"d-flex justify-content-between align-items-start\">\n"
            + "            <div>\n"
            + "                <p class=\"text-muted mb-1 text-uppercase fw-bold\" style=\"font-size: 0.75rem; letter-spacing: 0.5px;\">\n"
            + "                    {{title}}\n"
            + "                </p>\n"
            + "                <h2 class=\"mb-0 fw-bolder text-dark\" style=\"font-size: 2.5rem;\">\n"
            + "                    {{value}}\n"
            + "                </h2>\n"
            + "            </div>\n"
            + "            <div class=\"icon-box rounded-circle d-flex align-items-center justify-content-center\" \n"
            + "                 style=\"width: 50px; height: 50px; background-color: {{color}}15; color: {{color}}; font-size: 22px;\">\n"
            + "                {{icon}}\n"
            + "            </div>\n"
            + "        </div>\n"
            + "    </div>\n"
            + "</div>";
    }

}
