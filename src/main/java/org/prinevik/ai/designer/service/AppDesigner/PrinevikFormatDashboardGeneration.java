/*
 * Builds a dashboard userview category from a JSON template and an optional preview JSON, then
 * appends it to the caller's categories array. driver retries generateDashboard with a growing
 * pause between attempts. generateDashboard fills the dashboard template with fresh ids and
 * translated labels, adds one information tile per preview widget and spreads the preview charts
 * across the template's columns. Widget value expressions have datalist column names rewritten to
 * stored column ids, using mappings read from datalists that match the form design's top-level
 * keys. Static helpers edit chart JSON per chart type with JsonPath, and PromptBuilder assembles
 * LLM prompt text from a prompts resource in the shape callLlmWithHistory consumes.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.generator.service.GeneratorUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrinevikFormatDashboardGeneration extends WorkflowManagerAbstract {
    
    private static final String TAG = PrinevikFormatDashboardGeneration.class.getName();
    
    private static final String RESOURCE_PATH = "/resources/generator/ai/UiDashboard/";
    
    /**
     * Keys used by this class to find resource files under RESOURCE_PATH; only "dashboard" and
     * "prompts" are read by the code below.
     */
    static final HashMap<String, String> RESOURCE_PATH_MAP = new HashMap<String, String>() {
        {
            put("dashboard", RESOURCE_PATH + "userview_dashboard.json");
            put("info_tile", RESOURCE_PATH + "userview_info_tile.json");
            put("circular_chart", RESOURCE_PATH + "userview_circular_chart.json");
            put("cartesian_chart", RESOURCE_PATH + "userview_cartesian_chart.json");
            put("prompts", RESOURCE_PATH + "prompts.json");
        }
    };
    
    /**
     * ALLOWED_CHART_TYPES in PromptBuilder joins the cartesian list first and then the circular
     * list, giving "bar, line, xy, pie".
     */
    static final List<String> CIRCULAR_CHART_TYPES = List.of("pie");
    static final List<String> CARTESIAN_CHART_TYPES = List.of("bar", "line", "xy");
    
    /**
     * Per-chart-type JsonPath edits applied by applyChartTypeConfig; a type with no entry, such as
     * "pie", passes through unchanged. The included smoothLine value is the string "true", not a
     * boolean.
     */
    private static final Map<String, ChartTypeConfig> CHART_TYPE_CONFIGS = new HashMap<>() {{
        put("xy", new ChartTypeConfig()
            .addInclude("$.userviewMenu.properties.smoothLine", "true")
            .addExclude("$.userviewMenu.properties.horizontal")
            .addExclude("$.userviewMenu.properties.xAxisBoundaryGap"));

        put("bar", new ChartTypeConfig().addExclude("$.userviewMenu.properties.smoothLine"));

        put("line", new ChartTypeConfig().addExclude("$.userviewMenu.properties.smoothLine"));
    }};
    
    /**
     * Field classes whose column type needs no property check; TextField and DatePicker are
     * handled separately in extractColumns because their type depends on properties.
     */
    private static final Map<String, String> FIELD_TYPE_MAPPING = new HashMap<String, String>() {{
        put("org.prinevik.apps.form.lib.CheckBox", "boolean");
        put("org.prinevik.apps.form.lib.SelectBox", "select_box");
        put("org.prinevik.apps.form.lib.Radio", "radio");
    }};
    
    /**
     * Missing leaves read as null and JsonPath errors are suppressed, so deleting a path that does
     * not exist in a given chart is not fatal.
     */
    private static final Configuration JSON_PATH_CONFIG = Configuration.builder()
        .options(Option.DEFAULT_PATH_LEAF_TO_NULL, Option.SUPPRESS_EXCEPTIONS)
        .build();
    
    /**
     * Both beans are fetched from the application context when the class is loaded, so the context
     * must be ready before this class is first used.
     */
    private static final PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
    private static final DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
    
    private AiDesigner plugin;
    /**
     * Parsed once in the constructor; its top-level keys name the forms and lists, and
     * buildColumnMappings and generateTableAndColumns read it.
     */
    private JSONObject formDesign;
    private String runProcessFormName;
    /**
     * Owned by the caller and changed in place: generateDashboard appends the finished dashboard
     * as its last step.
     */
    private JSONArray categories;
    private String previewId;
    /**
     * Optional preview JSON; the keys read from it are "widgets", "charts" and "renderedTemplate".
     */
    private String dashboardPreviewJson;

    
    public PrinevikFormatDashboardGeneration(AiDesigner plugin, String jsonFormsAndLists, String runProcessFormName, 
        JSONArray categories, String previewId, String dashboardPreviewJson) throws Exception {
        
        this.plugin = plugin;
        // Malformed form/list JSON makes the constructor throw, before any generation is
        // attempted.
        this.formDesign = new JSONObject(jsonFormsAndLists);
        this.runProcessFormName = runProcessFormName;
        this.categories = categories;
        this.previewId = previewId;
        this.dashboardPreviewJson = dashboardPreviewJson;
    }

    
    /**
     * Runs generateDashboard up to config.getMaxAttempts() times and returns null on the first
     * success. The pause grows linearly: a failed attempt 1 waits 1000 ms and a failed attempt 2
     * waits 2000 ms. No pause follows the last attempt. If the maximum is zero or less the loop
     * does not run, and the final exception has a null cause.
     */
    @Override
    public Object driver() throws Exception {
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;
        
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Dashboard generation attempt " + attempt + " of " + maxAttempts);
                
                generateDashboard();
                
                LogUtil.info(TAG, "Successfully generated dashboard");
                return null;
                
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());
                
                // The pause is skipped after the final attempt, so the method throws straight away
                // once attempts run out.
                if (attempt < maxAttempts) {
                    try {
                        long sleepTime = 1000L * attempt;
                        LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before leaving, so callers up the stack can
                        // still see that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }
        
        // Only the last failure is kept as the cause; earlier attempt errors appear only in the
        // warning logs.
        throw new RuntimeException("Failed to generate dashboard after " + maxAttempts + " attempts", lastException);
    }

    /**
     * Each call makes new random ids, so a retried attempt never reuses ids from a failed one. The
     * dashboard is appended to categories only at the end, so an attempt that throws part-way adds
     * nothing.
     */
    private void generateDashboard() throws Exception {
        Map<String, String> variables = new HashMap<>();
        variables.put("userviewCategoryId", UUID.randomUUID().toString());
        variables.put("dashboardMenuId", UUID.randomUUID().toString());
        variables.put("columnsComponentId", UUID.randomUUID().toString());

        // Labels are resolved through the plugin's "message/ai/AiDesigner" bundle before being
        // substituted into the template.
        String userviewCategoryLabel = pluginManager.processPluginTranslation("@@aiag.userviewCategory.dashboard.label@@", plugin.getClassName(), "message/ai/AiDesigner");
        String dashboardMenuLabel = pluginManager.processPluginTranslation("@@aiag.userviewCategory.dashboard.label@@", plugin.getClassName(), "message/ai/AiDesigner");
        variables.put("userviewCategoryLabel", userviewCategoryLabel);
        variables.put("dashboardMenuLabel", dashboardMenuLabel);

        // Fills the dashboard template's placeholders from the variables map, with JSON escaping.
        String dashboardJson = GeneratorUtil.processResourceFile(plugin, RESOURCE_PATH_MAP.get("dashboard"), null, "message/ai/AiDesigner", variables, "json");
        
        // An empty template result ends the call normally, so driver treats it as success even
        // though nothing is appended.
        if (dashboardJson.isEmpty()) {
            LogUtil.warn(TAG, "Dashboard JSON is empty, skipping dashboard generation");
            return;
        }
        
        JSONObject userviewDashboard = new JSONObject(dashboardJson);

        JSONArray widgets = null;
        JSONArray charts = null;
        String renderedTemplate = null;
        // Without a preview, widgets and charts stay null and the dashboard is appended as the
        // bare template.
        if (dashboardPreviewJson != null && !dashboardPreviewJson.trim().isEmpty()) {
            JSONObject previewJson = new JSONObject(dashboardPreviewJson);
            widgets = previewJson.optJSONArray("widgets");
            charts = previewJson.optJSONArray("charts");
            // optString returns "" rather than null for a missing key, so renderedTemplate is
            // non-null whenever a preview was given; the null checks below in effect depend only
            // on widgets and charts.
            renderedTemplate = previewJson.optString("renderedTemplate");
        }

        // Mappings are built even when no widgets exist; a failed lookup only logs and yields an
        // empty map.
        Map<String, Map<String, String>> columnMappings = buildColumnMappings();

        if (widgets != null && renderedTemplate != null) {
            addInfoTiles(userviewDashboard, renderedTemplate, widgets, columnMappings);
        }

        if (charts != null && renderedTemplate != null) {
            addChartsToUserviewDashboard(charts, userviewDashboard);
        }

        categories.put(userviewDashboard);
    }

    /**
     * Appends one ColumnComponent holding an InformationTileComponent for each widget. Tiles go
     * into the first column-level container, menus[0].referencePage.elements[0].elements, so the
     * template must have that shape or a JSONException is thrown.
     */
    private void addInfoTiles(JSONObject userviewDashboard, String renderedTemplate, JSONArray widgets,
            Map<String, Map<String, String>> columnMappings) {
        LogUtil.info(TAG, "Adding info tiles to dashboard");
        
        JSONArray elements = userviewDashboard.getJSONArray("menus").getJSONObject(0)
                .getJSONObject("referencePage").getJSONArray("elements")
                .getJSONObject(0).getJSONArray("elements");

        // Replaces empty or "NaN" headings in the last rendered card with "0"
        String nanFixScript =
            "<script>(function(){" +
            "var cards=document.querySelectorAll('.widget-card,.card');" +
            "var c=cards[cards.length-1];" +
            "if(!c)return;" +
            "var els=c.querySelectorAll('h1,h2,h3,h4');" +
            "for(var i=0;i<els.length;i++){" +
            "var v=(els[i].textContent||'').trim();" +
            "if(!v||v==='NaN')els[i].textContent='0';" +
            "}})()</script>";

        // Every tile gets the same rendered template with the fix-up script added at the end.
        String templateWithNanFix = renderedTemplate + nanFixScript;

        // Missing widget fields fall back to defaults, such as title "Untitled", value "0", colour
        // "#6c757d" and colClass "col-md-3".
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            String title = widget.optString("title", "Untitled");
            String value = widget.optString("hash", "0");

            String icon = widget.optString("icon", "<i class='fas fa-chart-bar'></i>");
            String color = widget.optString("color", "#6c757d");
            String colClass = widget.optString("colClass", "col-md-3");
            String height = widget.optString("height", "auto");

            if (value != null) {
                // Column names inside the hash expression are first mapped to stored column ids.
                // The [HASH] markers are then turned into '#', so
                // "[HASH]datalist.col.sum.orders.amount[HASH]" becomes
                // "#datalist.col.sum.orders.col_5#" when amount maps to col_5.
                value = resolveColumnIdsInHash(value, columnMappings);
                
                value = value.replace("[HASH]", "#");
            }
            
            Map<String, String> variables = new HashMap<>();
            variables.put("title", title);
            variables.put("value", value);
            variables.put("icon", icon);
            variables.put("color", color);
            variables.put("colClass", colClass);
            variables.put("height", height);
            variables.put("informationTileComponentId", UUID.randomUUID().toString());
            variables.put("template", templateWithNanFix);

            // Each ${{key}} placeholder sits inside a JSON string literal. This is why
            // processInlineTemplate is called with javascript escaping, so quotes in titles or in
            // the HTML template keep the JSON parseable.
            String jsonTile = """
                {
                    "className": "org.prinevik.apps.userview.lib.component.ColumnComponent",
                    "properties": {},
                    "elements": [
                        {
                            "className": "org.prinevik.plugin.enterprise.InformationTileComponent",
                            "properties": {
                                "template": "${{template}}",
                                "colClass": "${{colClass}}",
                                "icon": "${{icon}}",
                                "height": "${{height}}",
                                "color": "${{color}}",
                                "title": "${{title}}",
                                "value": "${{value}}",
                                "id": "${{informationTileComponentId}}"
                            }
                        }
                    ]
                }""";

            // Parsing the filled text checks that the substitution produced valid JSON before the
            // tile is added.
            String infoTileJson = processInlineTemplate(plugin, jsonTile, variables, "javascript");
            JSONObject userviewInfoTile = new JSONObject(infoTileJson);

            elements.put(userviewInfoTile);
        }

        LogUtil.info(TAG, "Added " + widgets.length() + " info tiles");
    }

    /**
     * Injects the preview charts into the columns wrapper found at
     * menus[0].referencePage.elements[1].elements[0].elements. Any failure, including a template
     * of a different shape, is logged and not rethrown, so generation goes on and charts added
     * before the failure stay in place.
     */
    private void addChartsToUserviewDashboard(JSONArray chartConfigurationsArray, JSONObject userviewDashboard) {
        try {
            JSONObject menu = userviewDashboard.getJSONArray("menus").getJSONObject(0);
            
            JSONObject referencePage = menu.getJSONObject("referencePage");
            JSONObject containerComponent = referencePage.getJSONArray("elements").getJSONObject(1);
            
            JSONObject columnsWrapper = containerComponent.getJSONArray("elements").getJSONObject(0);
            JSONArray targetColumns = columnsWrapper.getJSONArray("elements");

            for (int i = 0; i < chartConfigurationsArray.length(); i++) {
                JSONObject chartWrapper = chartConfigurationsArray.getJSONObject(i);
                JSONObject chartObject;

                // A chart may arrive wrapped as {"userviewMenu": {...}} or as the chart object
                // itself; both forms are accepted.
                if (chartWrapper.has("userviewMenu")) {
                    chartObject = chartWrapper.getJSONObject("userviewMenu");
                } else {
                    chartObject = chartWrapper;
                }

                JSONObject properties = chartObject.getJSONObject("properties");
                // Charts without an id, or with an empty one, get a random UUID so each injected
                // component is identifiable.
                if (!properties.has("id") || properties.getString("id").isEmpty()) {
                    properties.put("id", UUID.randomUUID().toString());
                }

                // Distribute charts across the columns in round-robin order
                int columnIndex = i % targetColumns.length();
                // With 3 columns, charts 0 to 4 land in columns 0, 1, 2, 0, 1.
                JSONObject column = targetColumns.getJSONObject(columnIndex);
                
                column.getJSONArray("elements").put(chartObject);
            }

            LogUtil.info(TAG, "Successfully injected " + chartConfigurationsArray.length() + " charts into dashboard columns.");

        } catch (Exception e) {
            LogUtil.error(TAG, e, "Error injecting charts into dashboard structure. JSON Path may be mismatched.");
        }
    }

    /**
     * Substitutes ${{key}} placeholders in two passes. The first pass uses the variables map. The
     * second fills any placeholders still left from the plugin's own properties. Because the
     * variables map goes first, a variable with the same name as a property wins. Values are
     * escaped in the given format before insertion when escapeFormat is not null.
     */
    private String processInlineTemplate(PropertyEditable plugin, String content, Map<String, String> variables, String escapeFormat) {
        for (Map.Entry<String, String> e : variables.entrySet()) {
            String value = e.getValue();
            if(escapeFormat != null){
                value = StringUtil.escapeString(value, escapeFormat, null);
            }
            // Both the placeholder and the value are regex-escaped, so replaceAll treats them
            // literally and characters such as '$' in a value are not read as group references.
            content = content.replaceAll(StringUtil.escapeRegex("${{" + e.getKey() + "}}"), StringUtil.escapeRegex(value));
        }

        for (String key : plugin.getProperties().keySet()) {
            // Only properties whose placeholder still appears are read, which skips every property
            // the template does not use.
            if (!content.contains("${{" + key + "}}")) {
                continue;
            }
            String value = plugin.getPropertyString(key);
            // Inside a property value, [name] tokens take the raw, unescaped variable value; the
            // whole result is escaped once afterwards.
            for (String vKey : variables.keySet()) {
                value = value.replace("[" + vKey + "]", variables.get(vKey));
            }
            if(escapeFormat != null){
                value = StringUtil.escapeString(value, escapeFormat, null);
            }
            content = content.replaceAll(StringUtil.escapeRegex("${{" + key + "}}"), StringUtil.escapeRegex(value));
        }
        return content;
    }
    
    // Matches [HASH]datalist.col.<function>.<listId>.<column>[?format][HASH]
    private static final Pattern HASH_COL_PATTERN = Pattern.compile(
        "\\[HASH\\]datalist\\.col\\.([^.]+)\\.([^.]+)\\.([^?\\[]+)((?:\\?[^\\[]*)?)\\[HASH\\]"
    );

    /**
     * Maps each list id to a map from column name to column id, built from the stored datalist
     * definitions. A list is kept only if at least one column has a non-empty name that differs
     * from its id. For example, name "orders.amount" with id "col_5" yields {"orders.amount":
     * "col_5"}. A missing app definition gives an empty map, and a failing list is logged and
     * skipped.
     */
    private Map<String, Map<String, String>> buildColumnMappings() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        try {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            if (appDef == null) return result;

            DatalistDefinitionDao dao = (DatalistDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("datalistDefinitionDao");

            // Each top-level key of the form design is turned into a list id with
            // StringUtils.nameToId and loaded under the current app.
            for (String key : formDesign.keySet()) {
                String listId = StringUtils.nameToId(key);
                try {
                    DatalistDefinition datalist = (DatalistDefinition) dao.loadById(listId, appDef);
                    if (datalist == null) continue;

                    JSONObject json = new JSONObject(datalist.getJson());
                    JSONArray cols = json.optJSONArray("columns");
                    if (cols == null) continue;

                    // Linked maps keep the datalist's column order, which decides the first-match
                    // order of the suffix search in resolveColumnIdsInHash.
                    Map<String, String> colMap = new LinkedHashMap<>();
                    for (int i = 0; i < cols.length(); i++) {
                        JSONObject col = cols.getJSONObject(i);
                        String name = col.optString("name", "");
                        String id   = col.optString("id", "");
                        if (!name.isEmpty() && !id.isEmpty() && !name.equals(id)) {
                            colMap.put(name, id);
                        }
                    }
                    if (!colMap.isEmpty()) result.put(listId, colMap);
                } catch (Exception e) {
                    LogUtil.warn(TAG, "buildColumnMappings: skipping list '" + listId + "': " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, "buildColumnMappings failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Rewrites the column part of each matched datalist hash expression to the stored column id.
     * The function, list id and any "?..." tail are kept. A match is left as it is when its list
     * or column has no mapping.
     */
    private String resolveColumnIdsInHash(String value, Map<String, Map<String, String>> colMappings) {
        if (value == null || colMappings == null || colMappings.isEmpty()) return value;

        Matcher m = HASH_COL_PATTERN.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String function     = m.group(1);
            String listId       = m.group(2);
            // The column part may contain dots and is trimmed before lookup, while an unresolved
            // match keeps its original, untrimmed text.
            String colName      = m.group(3).trim();
            String rest         = m.group(4);

            Map<String, String> listColMap = colMappings.get(listId);
            String replacement = m.group(0);

            if (listColMap != null) {
                String actualColId = listColMap.get(colName);
                // Fallback when there is no exact name: the first mapped name ending in ".column"
                // wins. With column "amount" and a mapped name "orders.amount" pointing to
                // "col_5", "col_5" is used.
                if (actualColId == null) {
                    String suffix = "." + colName;
                    for (Map.Entry<String, String> e : listColMap.entrySet()) {
                        if (e.getKey().endsWith(suffix)) {
                            actualColId = e.getValue();
                            break;
                        }
                    }
                }
                if (actualColId != null) {
                    replacement = "[HASH]datalist.col." + function + "." + listId + "." + actualColId + rest + "[HASH]";
                }
            }
            // quoteReplacement stops '$' or '\' in the rebuilt text from being read as group
            // references by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Describes the run-process form as {"table_name": ..., "columns": [{"id", "column_type"}]}.
     * It throws a JSONException if that form, its "form" object or its elements array is missing;
     * a missing tableName becomes "".
     */
    private JSONObject generateTableAndColumns() {
        String tableName = formDesign.getJSONObject(runProcessFormName)
                                     .getJSONObject("form")
                                     .getJSONObject("properties")
                                     .optString("tableName");

        JSONArray elements = formDesign.getJSONObject(runProcessFormName)
                                       .getJSONObject("form")
                                       .getJSONArray("elements");

        List<JSONObject> columns = new ArrayList<>();
        extractColumns(elements, columns);

        JSONObject tableAndColumnsJson = new JSONObject();
        tableAndColumnsJson.put("table_name", tableName);
        tableAndColumnsJson.put("columns", new JSONArray(columns));

        return tableAndColumnsJson;
    }

    /**
     * Walks the element tree depth-first and adds typed fields in document order, parents before
     * their children. The walk goes into every element's "elements" array, whether or not that
     * element produced a column.
     */
    private void extractColumns(JSONArray elements, List<JSONObject> columns) {
        for (int i = 0; i < elements.length(); i++) {
            JSONObject obj = elements.getJSONObject(i);

            if (obj.has("className")) {
                String className = obj.getString("className");
                JSONObject props = obj.optJSONObject("properties");

                String type = null;

                switch (className) {

                    case "org.prinevik.apps.form.lib.TextField":
                        type = "text";
                        // A TextField becomes "number" only when storeNumeric is "true", ignoring
                        // case; otherwise it is "text".
                        if (props != null && "true".equalsIgnoreCase(props.optString("storeNumeric"))) {
                            type = "number";
                        }
                        break;

                    case "org.prinevik.apps.form.lib.DatePicker":
                        type = "date";
                        if (props != null && "dateTime".equalsIgnoreCase(props.optString("datePickerType"))) {
                            type = "date_time";
                        }
                        break;

                    default:
                        if (FIELD_TYPE_MAPPING.containsKey(className)) {
                            type = FIELD_TYPE_MAPPING.get(className);
                        }
                        break;
                }

                // A field needs a properties object to be recorded; without one its type is found
                // but no column is added.
                if (type != null && props != null) {
                    JSONObject col = new JSONObject();
                    col.put("id", props.optString("id"));
                    col.put("column_type", type);
                    columns.add(col);
                }
            }

            if (obj.has("elements")) {
                extractColumns(obj.getJSONArray("elements"), columns);
            }
        }
    }

    /**
     * Flattens the history into labelled turns ("System:", "User:", "Assistant:"), then adds the
     * current prompt and the input JSON, and sends one text request. Roles other than those three
     * are skipped silently. A null or blank reply raises an IOException.
     */
    private String callLlmWithHistory(String json, String prompt, JSONArray conversationHistory) throws Exception {
        StringBuilder fullPrompt = new StringBuilder();
        
        // Even an empty history array produces the "Previous conversation" header and the
        // separator; only null leaves them out.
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

        // llmService comes from the superclass; the reply text is read from the "text" entry of
        // the result map.
        Map<String, Object> result = llmService.generateText(fullPrompt.toString(), null, null);
        String contentString = (String) result.get("text");

        if (contentString != null && !contentString.trim().isEmpty()) {
            LogUtil.info(TAG, "Successfully generated response from LLM");
            
            // Strip markdown code fences around the response
            contentString = contentString.replaceAll("^```[a-zA-Z]*\\s*", "").replaceAll("\\s*```$", "");
            
            return contentString;
        } else {
            throw new IOException("Failed to generate response from LLM service");
        }
    }


    
    /**
     * Returns a new JSONObject with the type's deletions and insertions applied, or the same input
     * object when the type has no config or any step fails as a whole. For "xy", horizontal and
     * xAxisBoundaryGap are deleted and smoothLine is set to "true". A single insertion that fails
     * is logged and the others still go ahead.
     */
    static JSONObject applyChartTypeConfig(JSONObject chartJson, String chartType) {
        ChartTypeConfig config = CHART_TYPE_CONFIGS.get(chartType);
        if (config != null) {
            try {
                DocumentContext ctx = JsonPath.using(JSON_PATH_CONFIG).parse(chartJson.toString());

                // Deletions run before insertions, so a path that appears in both lists ends up
                // present.
                for (String excludePath : config.getExcludePaths()) {
                    try {
                        ctx.delete(excludePath);
                    } catch (PathNotFoundException e) {
                    }
                }

                for (Map.Entry<String, Object> entry : config.getIncludePaths().entrySet()) {
                    try {
                        Object value = entry.getValue();
                        // org.json values are turned into plain Lists and Maps so the JsonPath
                        // document holds standard collections when it is serialised again.
                        if (value instanceof JSONArray) {
                            value = ((JSONArray) value).toList();
                        } else if (value instanceof JSONObject) {
                            value = ((JSONObject) value).toMap();
                        }
                        String path = entry.getKey();
                        String parentPath = getParentPath(path);
                        String key = getLastKey(path);
                        // JsonPath put needs the parent path and the key apart; for
                        // "$.userviewMenu.properties.smoothLine" that is
                        // "$.userviewMenu.properties" and "smoothLine".
                        ctx.put(parentPath, key, value);
                    } catch (Exception e) {
                        LogUtil.warn(TAG, "Failed to set path " + entry.getKey() + ": " + e.getMessage());
                    }
                }

                return new JSONObject(ctx.jsonString());

            } catch (Exception e) {
                LogUtil.error(TAG, e, "Failed to apply chart type config for: " + chartType);
                return chartJson;
            }
        }
        return chartJson;
    }

    /**
     * Cuts at the last dot; a path with no dot, or with its only dot at index 0, has "$" as its
     * parent.
     */
    private static String getParentPath(String jsonPath) {
        int lastDot = jsonPath.lastIndexOf('.');
        return lastDot > 0 ? jsonPath.substring(0, lastDot) : "$";
    }

    /**
     * Returns the text after the last dot, or, when there is no dot, the path with "$" removed.
     */
    private static String getLastKey(String jsonPath) {
        int lastDot = jsonPath.lastIndexOf('.');
        return lastDot >= 0 ? jsonPath.substring(lastDot + 1) : jsonPath.replace("$", "");
    }

    /**
     * Holds the JsonPath expressions to delete and the path-to-value pairs to set for one chart
     * type. The adders return this so configs can be chained in the static initialiser. The
     * getters return copies, so callers cannot change the shared static configs.
     */
    private static class ChartTypeConfig {
        private final List<String> excludePaths;
        private final Map<String, Object> includePaths;

        public ChartTypeConfig() {
            this.excludePaths = new ArrayList<>();
            this.includePaths = new HashMap<>();
        }

        public ChartTypeConfig addExclude(String jsonPointerPath) {
            excludePaths.add(jsonPointerPath);
            return this;
        }

        public ChartTypeConfig addInclude(String jsonPointerPath, Object value) {
            includePaths.put(jsonPointerPath, value);
            return this;
        }

        public List<String> getExcludePaths() {
            return new ArrayList<>(excludePaths);
        }

        public Map<String, Object> getIncludePaths() {
            return new HashMap<>(includePaths);
        }
    }    
    
    /**
     * Builds prompt text for two levels from the prompts resource, and the three-message history
     * that callLlmWithHistory reads.
     */
    static class PromptBuilder {
        
        public static final String ALLOWED_CHART_TYPES = String.join(", ", CARTESIAN_CHART_TYPES) + ", " + String.join(", ", CIRCULAR_CHART_TYPES);
        
        /**
         * The first level gets every allowed chart type as one list; the second level gets
         * circular and cartesian types apart, along with the DB engine name.
         */
        public static String getFirstLevelPrompt(AiDesigner plugin, String dbEngine) throws IOException {

            Map<String, String> variables = new HashMap<>();
            variables.put("ALLOWED_CHART_TYPES", ALLOWED_CHART_TYPES);
            variables.put("DB_ENGINE", dbEngine);

            return buildPromptFromJson(plugin, "first_level", variables);
        }
        
        public static String getSecondLevelPrompt(AiDesigner plugin, String dbEngine) throws IOException {

            Map<String, String> variables = new HashMap<>();
            variables.put("CIRCULAR_CHART_TYPES", String.join(", ", CIRCULAR_CHART_TYPES));
            variables.put("CARTESIAN_CHART_TYPES", String.join(", ", CARTESIAN_CHART_TYPES));
            variables.put("DB_ENGINE", dbEngine);

            return buildPromptFromJson(plugin, "second_level", variables);
        }        
        
        /**
         * Substitutes the variables into the prompts resource without escaping, then renders the
         * chosen level's sections in a fixed order: instructions, configuration schema, numbered
         * rules and an example. Absent sections are skipped. An unknown level, or an example
         * without input_json or expected_output_json, throws a JSONException.
         */
        private static String buildPromptFromJson(AiDesigner plugin, String level, Map<String, String> variables) throws IOException {         
            String promptJson = GeneratorUtil.processResourceFile(plugin, RESOURCE_PATH_MAP.get("prompts"), null, "message/ai/AiDesigner", variables, null);
            JSONObject promptConfig = new JSONObject(promptJson);
            JSONObject levelConfig = promptConfig.getJSONObject(level);
            
            StringBuilder prompt = new StringBuilder();
            
            if (levelConfig.has("instructions")) {
                JSONArray instructions = levelConfig.getJSONArray("instructions");
                prompt.append("Instructions:\n");
                for (int i = 0; i < instructions.length(); i++) {
                    prompt.append(instructions.getString(i)).append("\n");
                }
                prompt.append("\n");
            }
            
            if (levelConfig.has("configuration_schema")) {
                prompt.append("Configuration Schema:\n");
                prompt.append(levelConfig.getJSONObject("configuration_schema").toString(2));
                prompt.append("\n\n");
            }
            
            if (levelConfig.has("rules")) {
                prompt.append("Rules:\n");
                JSONArray rules = levelConfig.getJSONArray("rules");
                for (int i = 0; i < rules.length(); i++) {
                    // Rules are numbered from 1, so the first rule is written as "1. ...".
                    prompt.append(i + 1).append(". ").append(rules.getString(i)).append("\n");
                }
                prompt.append("\n");
            }
            
            if (levelConfig.has("example")) {
                JSONObject example = levelConfig.getJSONObject("example");
                prompt.append("Example:\n");
                prompt.append("Input JSON:\n");
                prompt.append(example.getJSONObject("input_json").toString(2));
                prompt.append("\n\nExpected Output JSON:\n");
                prompt.append(example.getJSONObject("expected_output_json").toString(2));
                prompt.append("\n\n");
            }
            
            return prompt.toString();
        }
        
        /**
         * Records one system, user and assistant exchange in the role/content shape that
         * callLlmWithHistory turns into labelled turns.
         */
        public static JSONArray buildConversationHistory(String systemPrompt, String userInput, String assistantResponse) {
            JSONArray history = new JSONArray();
            history.put(new JSONObject().put("role", "system").put("content", systemPrompt));
            history.put(new JSONObject().put("role", "user").put("content", userInput));
            history.put(new JSONObject().put("role", "assistant").put("content", assistantResponse));
            return history;
        }
    }
    
}
