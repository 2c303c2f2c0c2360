/*
 * Builds HTML preview fragments from the design page's request parameters. previewXpdl turns the
 * posted XPDL into transitions YAML through XpdlToYaml, reads it back as JSON and writes one table
 * row per step. previewForm walks each form's element tree with the recursive renderElement.
 * previewDashboard fills one copy of a tile template per widget and appends the chart layout from
 * DashboardLayoutDesigner. The methods share no state: each builds its fragment in a local
 * StringBuilder and passes most text through escape.
 */
package org.prinevik.ai.designer.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.designer.service.AppDesigner.DashboardDesign;
import org.prinevik.ai.designer.service.AppDesigner.DashboardLayoutDesigner;
import org.prinevik.ai.designer.service.AppDesigner.XpdlToYaml;
import org.prinevik.ai.designer.utils.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The design page. Its AI stages run through UiFeatureAbstract.driver. The previews show what
 * createAppDefinition will build from the values the create-app dialog posts: the process XPDL
 * ("xml"), the forms ("formJson", keyed by form with "form" and "activity_names") and the
 * dashboard ("dashboardJson" with "widgets", "charts" and "renderedTemplate"). Each preview
 * returns an HTML fragment, empty when its value is blank.
 */
public class GenerationPage extends UiFeatureAbstract {

    /**
     * Lists the process steps with their type, participant, form and next steps.
     */
    public String previewXpdl(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String formJson = request.getParameter("formJson");
        // When formJson is blank, XpdlToYaml receives null and turns it into an empty map, so no
        // step gets a form and the start step has no form fallback.
        Map<String, Object> forms = StringUtils.isBlank(formJson) ? null : new JSONObject(formJson).toMap();
        // For a blank or missing xml parameter, driver yields an empty YAML, which the check below
        // turns into an empty fragment; malformed XML throws out of this method.
        String yaml = new XpdlToYaml(forms, request.getParameter("xml")).driver().getFormattedTransitionsYaml();
        if (StringUtils.isBlank(yaml)) {
            return "";
        }
        // The YAML goes through StringUtils.parseTextToReturnJson, and the resulting text is
        // parsed as a JSONObject whose name and steps keys are read below.
        JSONObject process = new JSONObject(StringUtils.parseTextToReturnJson(yaml));
        StringBuilder html = new StringBuilder("<div class=\"ai-preview ai-preview-process\"><h3>")
                .append(escape(process.optString("name"))).append("</h3><table class=\"table\"><thead><tr>")
                .append("<th>Step</th><th>Type</th><th>Participant</th><th>Form</th><th>Next</th></tr></thead><tbody>");
        // optJSONArray gives null when steps is missing or is not an array, so such a process
        // renders a heading and an empty table body.
        JSONArray steps = process.optJSONArray("steps") != null ? process.getJSONArray("steps") : new JSONArray();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            List<String> next = new ArrayList<>();
            // Decisions win over conditions, and XpdlToYaml writes only one of the two for a
            // route. Each branch becomes one line of the form label, arrow, next step: decision
            // "approved" with next_step "Review" gives "approved &rarr; Review". A condition
            // branch has no "decision", so its label falls back to "expression".
            JSONArray branches = step.has("decisions") ? step.getJSONArray("decisions") : step.optJSONArray("conditions");
            if (branches != null) {
                for (int j = 0; j < branches.length(); j++) {
                    JSONObject branch = branches.getJSONObject(j);
                    next.add(escape(branch.optString("decision", branch.optString("expression")))
                            + " &rarr; " + escape(branch.optString("next_step")));
                }
            } else if (step.has("next_step")) {
                next.add(escape(step.optString("next_step")));
            }
            // Only the first form in the step's list is shown, and the cell stays empty when the
            // step has no form list.
            JSONArray form = step.optJSONArray("form");
            html.append("<tr><td>").append(escape(step.optString("name")))
                    .append("</td><td>").append(escape(step.optString("type")))
                    .append("</td><td>").append(escape(step.optString("participant")))
                    .append("</td><td>").append(form != null ? escape(form.optString(0)) : "")
                    .append("</td><td>").append(String.join("<br>", next)).append("</td></tr>");
        }
        return html.append("</tbody></table></div>").toString();
    }

    /**
     * Renders every form of formJson (or formJson itself when it is a single form definition)
     * with its sections, columns and fields.
     */
    public String previewForm(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String formJson = request.getParameter("formJson");
        if (StringUtils.isBlank(formJson)) {
            return "";
        }
        JSONObject forms = new JSONObject(formJson);
        // A single form definition carries className at its top level. Wrapping it as {"":
        // {"form": ...}} gives it the same shape as the multi-form map, so one loop handles both.
        if (forms.has("className")) {
            forms = new JSONObject().put("", new JSONObject().put("form", forms));
        }
        StringBuilder html = new StringBuilder("<div class=\"ai-preview ai-preview-form\">");
        for (String key : forms.keySet()) {
            // getJSONObject throws when a key's value is not an object; an object without a "form"
            // object is skipped.
            JSONObject form = forms.getJSONObject(key).optJSONObject("form");
            if (form == null) {
                continue;
            }
            JSONObject properties = form.optJSONObject("properties");
            // The heading is properties.name when present, else the map key: key "leave_request"
            // with no name shows "leave_request", and the wrapped single form without a name gets
            // an empty heading.
            String name = properties != null ? properties.optString("name", key) : key;
            html.append("<div class=\"form-preview\"><h3>").append(escape(name)).append("</h3>");
            renderElement(form.optJSONArray("elements"), html);
            html.append("</div>");
        }
        return html.append("</div>").toString();
    }

    /**
     * Shows each widget in the rendered tile template (or the fallback tile) and the charts as
     * DashboardLayoutDesigner lays them out.
     */
    public String previewDashboard(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String dashboardJson = request.getParameter("dashboardJson");
        if (StringUtils.isBlank(dashboardJson)) {
            return "";
        }
        JSONObject dashboard = new JSONObject(dashboardJson);
        String template = dashboard.optString("renderedTemplate");
        if (StringUtils.isBlank(template)) {
            template = DashboardDesign.getFallbackTemplate();
        }
        StringBuilder html = new StringBuilder("<div class=\"ai-preview ai-preview-dashboard\"><div class=\"row\">");
        JSONArray widgets = dashboard.optJSONArray("widgets") != null ? dashboard.getJSONArray("widgets") : new JSONArray();
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            // String.replace swaps every occurrence of each placeholder in this widget's copy of
            // the template. A new random UUID per widget means no two tiles share a component id,
            // even when widgets repeat.
            html.append("<div class=\"col-md-3\">").append(template
                    .replace("{{title}}", escape(widget.optString("title")))
                    .replace("{{value}}", escape(widget.optString("value")))
                    .replace("{{icon}}", widget.optString("icon"))
                    .replace("{{color}}", escape(widget.optString("color")))
                    .replace("{{informationTileComponentId}}", UUID.randomUUID().toString()))
                    .append("</div>");
        }
        html.append("</div>");
        JSONArray charts = dashboard.optJSONArray("charts");
        if (charts != null && charts.length() > 0) {
            String chartsHtml = new DashboardLayoutDesigner(charts).driver();
            html.append(chartsHtml != null ? chartsHtml : "");
        }
        return html.append("</div>").toString();
    }

    /**
     * Containers (Section, Column, …) wrap their children; a labelled section becomes a fieldset.
     * Hidden fields are left out and custom HTML is shown as it is.
     */
    private void renderElement(JSONArray elements, StringBuilder html) {
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            String className = element.optString("className");
            // The type is the simple class name after the last dot, so "x.y.form.TextArea" gives
            // "TextArea". Without a dot, lastIndexOf is -1 and the whole name is kept; a missing
            // className gives "", which renders as a text input.
            String type = className.substring(className.lastIndexOf('.') + 1);
            JSONObject properties = element.optJSONObject("properties") != null ? element.getJSONObject("properties") : new JSONObject();
            String label = escape(properties.optString("label"));
            JSONArray children = element.optJSONArray("elements");

            // Any element with a non-empty child list is treated as a container whatever its type,
            // and nothing of its own is rendered. An empty child list falls through to field
            // rendering.
            if (children != null && children.length() > 0) {
                boolean fieldset = "Section".equals(type) && !label.isEmpty();
                // Other containers get a div whose class is "form-" plus the lowercase type, so
                // "Column" gives "form-column".
                html.append(fieldset ? "<fieldset class=\"form-section\"><legend>" + label + "</legend>" : "<div class=\"form-" + type.toLowerCase() + "\">");
                renderElement(children, html);
                html.append(fieldset ? "</fieldset>" : "</div>");
                continue;
            }
            if ("HiddenField".equals(type)) {
                continue;
            }
            if ("CustomHTML".equals(type)) {
                html.append(properties.optString("value"));
                continue;
            }

            String id = escape(properties.optString("id"));
            html.append("<div class=\"form-cell\"><label>").append(label).append("</label>");
            // Missing options give an empty array. A SelectBox then renders an empty select, and
            // Radio or CheckBox render only the label.
            JSONArray options = properties.optJSONArray("options") != null ? properties.getJSONArray("options") : new JSONArray();
            switch (type) {
                case "TextArea":
                case "RichTextEditorField":
                    html.append("<textarea name=\"").append(id).append("\"></textarea>");
                    break;
                case "SelectBox":
                    html.append("<select name=\"").append(id).append("\">");
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject option = options.getJSONObject(j);
                        html.append("<option value=\"").append(escape(option.optString("value"))).append("\">")
                                .append(escape(option.optString("label"))).append("</option>");
                    }
                    html.append("</select>");
                    break;
                case "Radio":
                case "CheckBox":
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject option = options.getJSONObject(j);
                        // All options of one field share its id as their name, so the browser
                        // groups the radios into a single choice.
                        html.append("<label><input type=\"").append("Radio".equals(type) ? "radio" : "checkbox")
                                .append("\" name=\"").append(id).append("\" value=\"").append(escape(option.optString("value")))
                                .append("\"> ").append(escape(option.optString("label"))).append("</label>");
                    }
                    break;
                case "DatePicker":
                    html.append("<input type=\"date\" name=\"").append(id).append("\">");
                    break;
                case "FileUpload":
                case "ImageUpload":
                    html.append("<input type=\"file\" name=\"").append(id).append("\">");
                    break;
                default:
                    html.append("<input type=\"text\" name=\"").append(id).append("\">");
            }
            html.append("</div>");
        }
    }

    /**
     * Null becomes "". "&" is replaced first so that the entities added by the later replacements
     * are not escaped again: "a<b" gives "a&lt;b", not "a&amp;lt;b".
     */
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
