/*
 * Builds dashboard HTML in one of two modes, chosen by which constructor is used. The string
 * constructor writes a language-model prompt that asks for one information-tile template with
 * placeholders, and driver sends it through the inherited helper and returns the "template" entry
 * of the reply. The JSONArray constructor assigns a random dashboard id, and driver then lays the
 * charts out two per row. Each chart gets nested container markup, an ECharts init script with
 * sample data, and scoped styles. Every element id is derived from the dashboard id and the chart
 * index, so ids stay distinct on the page.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.Map;
import java.util.UUID;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both modes share driver(). The fields a mode does not use stay null, and driver tells the modes
 * apart by testing charts and dashboardId.
 */
public class DashboardLayoutDesigner extends WorkflowManagerAbstract {
    private static final String TAG = DashboardLayoutDesigner.class.getName();
    private final String prompt;
    private final String jsonWidgets;
    /**
     * Null in template mode. In chart mode each element is read with getJSONObject, so a
     * non-object element throws and buildChartsHtml then returns null.
     */
    private final JSONArray charts;
    /**
     * Set only by the charts constructor. It prefixes every generated id and the namespace of each
     * window resize handler.
     */
    private String dashboardId = null;
    
    /**
     * Embeds jsonWidgets verbatim as the prompt's context data. Charts stays null, so driver
     * always takes the model path for this instance.
     */
    public DashboardLayoutDesigner(String jsonWidgets) throws Exception {
        this.jsonWidgets = jsonWidgets;
        this.charts = null;

        StringBuilder promptBuilder = new StringBuilder();
        promptBuilder.append("You are a UI template generator for Prinevik DX InformationTileComponent\n");
        promptBuilder.append("Generate ONLY a raw HTML string for ONE widget (Information Tile)\n");
        promptBuilder.append("Context Data:\n").append(jsonWidgets).append("\n\n");
        promptBuilder.append("CRITICAL OUTPUT RULES (Strictly enforce these):\n");
        promptBuilder.append("1. **SINGLE LINE ONLY**: Output must be a single, continuous line. NO newlines (\\n).\n");
        // The reply format asked for at the end wraps the HTML inside a double-quoted JSON string,
        // so single-quoted attributes keep that reply parseable as JSON.
        promptBuilder.append("2. **QUOTE DISCIPLINE**: You MUST use single quotes (') for ALL HTML attributes. DO NOT use double quotes (\").\n");
        promptBuilder.append("3. **NO MARKDOWN**: Do not include ```html. Just the raw string.\n\n");
        promptBuilder.append("4. **ESCAPE SINGLE QUOTES IN JS STRINGS**: Whenever a JavaScript string is placed inside an HTML attribute that uses single quotes, you MUST escape any single quotes inside the JS string with a backslash (\\'). Example: onmouseover='this.style.transform=\\'translateY(-4px)\\''. This rule is mandatory and applies to all inline JS, including event handlers, template strings, and inline scripts.\n\n");
        promptBuilder.append("Design & Layout Rules:\n");
        promptBuilder.append("1. **NO GRID CLASSES**: DO NOT use 'col-md-3' or 'row'. The external system handles the grid.\n");
        promptBuilder.append("2. **FULL WIDTH**: The root element must have style='width:100%; height:100%'.\n");
        promptBuilder.append("3. **ROOT ELEMENT**: Use <div class='card h-100 shadow-sm' style='...'>.\n\n");
        promptBuilder.append("Styling Requirements:\n");
        promptBuilder.append("- Style: Min-height 220px, rounded corners (15px), white background unless glassmorphism or gradient background is requested explicitly.\n");
        promptBuilder.append("- Typography: Title (16px bold), Value (prominent 28px+), Icons (40px+ in circle).\n");
        promptBuilder.append("- Content: Display the title, value, and icon prominently.\n");
        promptBuilder.append("- Hover: subtle lift effect (translateY).\n\n");
        promptBuilder.append("MANDATORY VARIABLE BINDINGS (CRITICAL):\n");
        promptBuilder.append("You must NOT hardcode data from the context. You MUST use these exact placeholders so the system can inject values later:\n");
        // These placeholders are left as literal text in the returned template, so values can be
        // substituted later without regenerating it.
        promptBuilder.append("1. **Title**: Output `{{title}}` inside the header.\n");
        promptBuilder.append("2. **Value**: Output `{{value}}` for the main statistic.\n");
        promptBuilder.append("3. **Icon**: Output `{{icon}}` for the icon class/element.\n");
        promptBuilder.append("4. **Unique ID**: You MUST use `{{informationTileComponentId}}` for any HTML `id` attribute (e.g., `id='chart-{{informationTileComponentId}}'`).\n");
        promptBuilder.append("   - This is required to prevent conflicts when multiple tiles are on the same page.\n\n");
        promptBuilder.append("\nReturn response as JSON: { \"template\": \"<div class='card'>...</div>\" }");
        promptBuilder.append("Generated HTML string:");

        this.prompt = promptBuilder.toString();
    }
    
    /**
     * A fresh random UUID per instance means two dashboards built from the same charts never share
     * element ids or resize namespaces.
     */
    public DashboardLayoutDesigner(JSONArray charts) throws Exception {
        this.dashboardId = UUID.randomUUID().toString();
        this.charts = charts;
        this.jsonWidgets = null;
        this.prompt = null;
    }

    @Override
    public String driver() {
        try {
            // Both fields are set only by the charts constructor, so this test selects chart mode.
            // Otherwise the stored prompt is used.
            if (charts != null && dashboardId != null) {
                return buildChartsHtml();
            }
            // The second argument names the key expected in the reply. A missing reply or a
            // missing key yields null rather than an exception.
            Map<String, Object> result = helper.generateFromPrompt(this.prompt, "template");
            if (result == null || !result.containsKey("template") || result.isEmpty()) {
                return null;
            }
            String templateResult = result.get("template").toString();
            // The literal text of an empty JSON array counts as no template and returns null.
            if (templateResult.equals("[]")) {
                return null;
            }
            return templateResult;
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Error generating dashboard HTML via LLM");
            return null;
        }
    }
    /**
     * Public, so it can be called directly. If charts is null, charts.length() throws inside the
     * try and the method logs the error and returns null.
     */
    public String buildChartsHtml(){
        try {
            StringBuilder html = new StringBuilder();
            JSONArray templates = new JSONArray();
            // Outer wrapper carrying builder metadata. Its id is "pc-" plus the dashboard id.
            html.append("<div data-cbuilder-classname='menu-component' ")
            .append("data-cbuilder-id='").append(dashboardId).append("' ")
            .append("data-cbuilder-label='Dashboard' ")
            .append("id='pc-").append(dashboardId).append("' ")
            .append("class='Dashboard builder-style-3ab1edb2-8244-42e4-aaaf-9d8437d97c8f' ")
            .append("data-cbuilder-noncontainer=''>");            
            html.append("<div class='dashboard_menu ajax_mode'>");
            html.append("<div id=\"dashboard_").append(dashboardId).append("\" ")
            .append("class=\"container-fluid\" ")
            .append("style=\"padding: 10px;\">");
            // Two charts per row. With three charts, i=0 opens a row, i=1 closes it, and i=2 opens
            // a second row that closes at once because it is the last. With no charts, only the
            // wrappers are emitted.
            for (int i = 0; i < charts.length(); i++) {
                if (i % 2 == 0) {
                    html.append("<div class=\"row\" style=\"margin-bottom: 20px;\">");
                }
                // Half width from medium screens up, full width on small screens.
                html.append("<div class=\"col-md-6 col-sm-12\" style=\"padding: 10px;\">");
                JSONObject chart = charts.getJSONObject(i);
                // A chart missing userviewMenu or its properties yields "", which still leaves an
                // empty column in its slot.
                String chartHtml = buildChartItem(chart, i);
                html.append(chartHtml);
                html.append("</div>");
                if (i % 2 == 1 || i == charts.length() - 1) {
                    html.append("</div>");
                }

                JSONObject template = new JSONObject();
                template.put("index", i);
                template.put("html", chartHtml);
                template.put("chart", chart);
                templates.put(template);

            }
            // Closes, in order, the container-fluid div, the dashboard_menu div and the outer
            // wrapper.
            html.append("</div>");
            html.append("</div>");
            html.append("</div>");          
            return html.toString();              
            
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Error building dashboard HTML");
            return null;
        }
    }
    
    /**
     * Ids come from dashboardId plus "_" plus the index. For id "abc" and index 2, itemId is
     * "abc_2", the container is "pc-container-abc_2" and the style class is "builder-style-abc_2".
     * The method returns "" when userviewMenu or properties is absent.
     */
    private String buildChartItem(JSONObject chart, int index) {
        StringBuilder item = new StringBuilder();
        
        JSONObject userviewMenu = chart.optJSONObject("userviewMenu");
        
        if (userviewMenu == null) {
            return "";
        }
        JSONObject properties = userviewMenu.optJSONObject("properties");
        if (properties == null) {
            return "";
        }
        
        // The fallback title uses the index, so chart 2 without a title shows "Chart 2".
        String title = properties.optString("title", "Chart " + index);

        String chartType = properties.optString("chartType", "bar");
        String width = chart.optString("width", "1");
        String height = chart.optString("height", "auto");
        String x = chart.optString("x", "");
        String y = chart.optString("y", "");
        String seriesType = determineSeriesType(properties, chartType);
        
        String itemId = dashboardId + "_" + index;
        String containerId = "pc-container-" + itemId;
        String colsId = "pc-cols-" + itemId;
        String colId = "pc-col-" + itemId;
        String contentId = "pc-" + itemId;
        String styleClass = "builder-style-" + itemId;
        
        item.append("<div data-pc-id=\"").append(containerId).append("\" ")
            .append("id=\"").append(containerId).append("\" ")
            .append("class=\"ContainerComponent\">");

        item.append("<div data-pc-id=\"").append(colsId).append("\" ")
            .append("id=\"").append(colsId).append("\" ")
            .append("class=\"container-fluid mobile-stack-columns ColumnsComponent\">");
        
        item.append("<div class=\"row\">");
        item.append("<div id=\"").append(colId).append("\" class=\"col ColumnComponent\">");
        // This style block applies only to elements with the item's own builder-style class, which
        // the content div below carries, so cards do not style each other.
        item.append("<style id=\"").append(styleClass).append("\">")
            .append(".").append(styleClass).append("{")
            .append("box-sizing: border-box !important; position: relative !important; display: flex !important; flex-direction: column !important; ")
            .append("min-width: 0 !important; word-wrap: break-word !important; border: 1px solid rgba(0,0,0,.125) !important; ")
            .append("border-radius: 15px !important; width:100% !important; min-border-radius:15px !important; ")
            .append("background:white !important; ")
            .append("backdrop-filter:blur(8px) !important; transition:transform 0.18s cubic-bezier(0.4,0,0.2,1) !important; ")
            .append("box-shadow:0 2px 16px rgba(59,130,246,0.10) !important;")
            .append("} </style>");
        item.append("<div data-pc-id=\"").append(contentId).append("\" ")
            .append("id=\"").append(contentId).append("\" ")
            .append("class=\"main-body-content Sql_Chart_Menu ").append(styleClass).append("\">");
        
        // The ECharts library is emitted only with index 0, so it loads once per dashboard and
        // later charts rely on it.
        if (index == 0) {
            item.append("<script src=\"/jw/js/echarts/echarts.min.js\"></script>");
        }
        item.append("<script src=\"/jw/js/echarts/theme/dark.js\"></script>");        
        item.append("<div id=\"chart_body_content_").append(itemId).append("\" class=\"chart-body-content\">");
        // The init script runs on document ready, so the echarts div written after it already
        // exists by then.
        item.append(buildChartScript(itemId, title, seriesType, properties));
        item.append(buildChartStyles(itemId));
        // The container takes its height from the padding rule in buildChartStyles, and the
        // absolutely positioned chart div fills it.
        item.append("<div id=\"chart_container_").append(itemId).append("\" style=\"position: relative;\">")
            .append("<div id=\"echarts_").append(itemId).append("\" class=\"echarts\" ")
            .append("style=\"position: absolute; top: 0px; left: 0px; width: 100%; height: 100%; ")
            .append("-webkit-tap-highlight-color: transparent; user-select: none;\">")
            .append("</div>")
            .append("</div>");
        item.append("</div>"); // end chart-body-content
        item.append("</div>"); // end main-body-content
        item.append("</div>"); // end ColumnComponent
        item.append("</div>"); // end row
        item.append("</div>"); // end ColumnsComponent
        item.append("</div>"); // end ContainerComponent
        
        return item.toString();
    }
    
    /**
     * Pie stays pie. Otherwise mapping_x picks the type by case-sensitive substring: "order_date"
     * gives line, while "OrderDate" gives bar because it lacks lowercase "date". Any other
     * chartType, such as "line", goes through the same mapping test.
     */
    private String determineSeriesType(JSONObject properties, String chartType) {
        if ("pie".equals(chartType)) {
            return "pie";
        }
        
        String mappingX = properties.optString("mapping_x", "");
        
        if (mappingX.contains("date") || mappingX.contains("time")) {
            return "line";
        }
        
        return "bar";
    }
    
    /**
     * Emits a script that defines initChart and then runs it. The series always use fixed sample
     * values rather than data from properties.
     */
    private String buildChartScript(String itemId, String title, String seriesType, JSONObject properties) {
        StringBuilder script = new StringBuilder();

        String categoryLabel = properties.optString("categoryAxisLabel", "Category");
        String valueLabel = properties.optString("valueAxisLabel", "Value");
        String mappingX = properties.optString("mapping_x", "category");
        // The trimmed value is injected raw as a JavaScript object literal, so it must be valid
        // JavaScript.
        String optionCustomization = properties.optString("optionCustomization", "").trim();
        
        // Clears the chart div first, so a repeated initChart, for example on another pageshow,
        // starts from an empty element.
        script.append("<script>")
            .append("$(document).ready(function(){")
            .append("var initChart = function() {")
            .append("$(\"#echarts_").append(itemId).append("\").html(\"\");");
        
        // Five sample slices totalling 100. The "{d}%" formatter labels each slice with its
        // percentage.
        if ("pie".equals(seriesType)) {
            script.append("var data = [{\"data\":[")
                    .append("{\"name\":\"Category A\",\"value\":30},")
                    .append("{\"name\":\"Category B\",\"value\":25},")
                    .append("{\"name\":\"Category C\",\"value\":20},")
                    .append("{\"name\":\"Category D\",\"value\":15},")
                    .append("{\"name\":\"Category E\",\"value\":10}")
                    .append("],")
                    .append("\"label\":{\"formatter\":\"{d}%\",\"show\":true},\"type\":\"pie\"}];");
        } else {
            // Five sample values line up with the five x-axis items written below.
            script.append("var data = [{\"data\":[25, 40, 35, 50, 45],")
                    .append("\"name\":\"Sample Data\",\"type\":\"").append(seriesType).append("\"}];");
        }
        
        // The theme is chosen from the body's dark-mode class at init time, not later.
        script.append("var dom = document.getElementById(\"echarts_").append(itemId).append("\");")
                .append("var eChart;")
                .append("if ($(\"body\").hasClass(\"dark-mode\")){")
                .append("eChart = echarts.init(dom, 'dark');")
                .append("} else{")
                .append("eChart = echarts.init(dom);")
                .append("}");

        // The title goes inside a single-quoted JavaScript string, hence escapeJs.
        script.append("var option = {")
                .append("title: { text: '").append(escapeJs(title)).append("' },")
                .append("tooltip: { show: true, backgroundColor: \"#fff\" },");
        
        // Pie charts get no axes.
        if (!"pie".equals(seriesType)) {
            script.append("xAxis: { name: \"").append(escapeJs(categoryLabel)).append("\", ")
                    .append("data: [\"Item 1\", \"Item 2\", \"Item 3\", \"Item 4\", \"Item 5\"], type: \"category\" },")
                    .append("yAxis: { name: \"").append(escapeJs(valueLabel)).append("\", type: \"value\" },");
        }
        
        script.append("legend: { top:\"6%\", type: 'scroll', orient: 'vertical', left: 'right', ")
                .append("width: \"20%\", textStyle: { width: 150, overflow: 'break', lineHeight:14 }, itemGap:10 },")
                .append("grid: { containLabel: true, right: \"20%\", top: \"15%\" },")
                .append("textStyle: { lineHeight: 14 },")
                .append("series: data")
                .append("};");
        
        // Empty text and "{}" are skipped. Replacing "</" with "<\/" stops a "</script>" inside
        // the customization from ending the script element early.
        if (!optionCustomization.isEmpty() && !optionCustomization.equals("{}")) {
            script.append("try {");
            script.append("var customOpt = ").append(optionCustomization.replace("</", "<\\/")).append(";");
            
            // The option is deep-merged first, which also copies _seriesDefault onto option as a
            // key. Then _seriesDefault is deep-merged into each series. The try catches only
            // runtime errors, and setOption still runs after it.
            script.append("$.extend(true, option, customOpt);");
            script.append("if (customOpt._seriesDefault) {");
            script.append("  if(option.series && option.series.length > 0){");
            script.append("    option.series.forEach(function(s) {");
            script.append("      $.extend(true, s, customOpt._seriesDefault);");
            script.append("    });");
            script.append("  }");
            script.append("}");
            script.append("} catch(e) { console.error('Error applying optionCustomization:', e); }");
        }
        
        // The chart instance is stored in jQuery data so the resize handler can find it later.
        script.append("eChart.setOption(option);")
                .append("$(\"#echarts_").append(itemId).append("\").data(\"eChart\", eChart);")
                .append("};");

        // Under jQuery Mobile, init waits for the page's pageshow event. Otherwise it runs
        // immediately.
        script.append("if ($(\"html\").hasClass(\"ui-mobile\")) {")
                .append("$('div:jqmData(role=\"page\")').on('pageshow',initChart);")
                .append("} else { initChart(); }");
        
        // Removing the namespaced handler before binding keeps a rerun from stacking duplicates.
        // The handler unbinds itself once the element no longer holds a chart.
        script.append("$(window).off(\"resize.echarts_").append(itemId).append("\");")
                .append("$(window).on(\"resize.echarts_").append(itemId).append("\", function(){")
                .append("if ($(\"#echarts_").append(itemId).append("\").data(\"eChart\")) {")
                .append("$(\"#echarts_").append(itemId).append("\").css({ width: \"100%\", height: \"100%\" });")
                .append("$(\"#echarts_").append(itemId).append("\").data(\"eChart\").resize();")
                .append("} else {")
                .append("$(window).off(\"resize.echarts_").append(itemId).append("\");")
                .append("}});")
                .append("});</script>");
        
        return script.toString();
    }
    
    /**
     * A padding-bottom of 60% gives a height of 60% of the width, so a 500px-wide card is 300px
     * tall. Below 768px the height equals the width. The chart's filter form and export links are
     * hidden.
     */
    private String buildChartStyles(String itemId) {
        StringBuilder styles = new StringBuilder();
        
        styles.append("<style>")
            .append("#chart_container_").append(itemId).append("{width:100%;padding-bottom:60%;height:0;}")
            .append("@media (max-width: 767px) {")
            .append("#chart_container_").append(itemId).append("{width:100%;padding-bottom:100%;}}")
            .append("#chart_body_content_").append(itemId).append(" .filter_form{display: none !important;}")
            .append("#chart_body_content_").append(itemId).append(" .exportlinks{display: none !important;}")
            .append("</style>");
        
        return styles.toString();
    }
    
    /**
     * Configures the dashboardMenu plugin: 25px cells, 10px margins, at most 3 columns, and 1
     * column below a 768px window. The selector matches only an element whose id is dashboard_<id>
     * and which also has the grid-stack class.
     */
    private String buildInitScript() {
        StringBuilder script = new StringBuilder();
        script.append("<script type=\"text/javascript\">")
            .append("$(function () {")
            .append("const options = {")
            .append("storage_key : 'null:genAppF::admin',")
            .append("handle : '.grid-stack-item-header',")
            .append("cellHeight: 25,")
            .append("margin: 10,")
            .append("columnOpts: {")
            .append("columnMax: 3,")
            .append("layout: 'none',")
            .append("breakpointForWindow: true,")
            .append("breakpoints: [{ w: 768, c: 1 }]")
            .append("},")
            .append("reset_position: '.reset_position',")
            .append("ajax: true")
            .append("};")
            .append("$('#dashboard_").append(dashboardId).append(".grid-stack').dashboardMenu(options);")
            .append("});")
            .append("</script>");
        return script.toString();
    }
    
    /**
     * Ampersands are replaced first so the entities added by later replacements are not escaped
     * again. Null gives "".
     */
    private String escapeHtml(String input) {
        if (input == null) return "";
        return input.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
    }
    
    private String escapeJs(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("<", "\\u003C")
                    .replace(">", "\\u003E");
    }
}
