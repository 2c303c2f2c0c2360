package org.prinevik.ai.agent.lib;

import java.util.Map;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.StoreToFormSchemaEnricher;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.lib.DatePicker;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public-facing add* operation follows the same contract: with no active datalist, or a
 * missing column, it returns an error result string rather than throwing. Any other exception is
 * logged and rethrown as AgentException. The datalist is persisted only after its columns have
 * been changed in place.
 */
public class DatalistComposerAgentTool extends AgentToolAbstract {

    private String addColumnFormatters(JSONObject args) throws AgentException {
        String formId = args.optString("formId");
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        
        JSONObject formatterConfig = args.optJSONObject("formatterConfig");
        if (formatterConfig == null) {
            String raw = args.optString("formatterConfig", "").trim();
            // A formatterConfig string that is not valid JSON is ignored. The columns are then
            // left unchanged, yet the datalist is still persisted and success is returned.
            if (!raw.isEmpty()) { try { formatterConfig = new JSONObject(raw); } catch (Exception ignore) {} }
        }
        try {
            JSONArray columns = currentDatalist.optJSONArray("columns");
            if (columns != null && formatterConfig != null) {
                for (int i = 0; i < columns.length(); i++) {
                    JSONObject column = columns.getJSONObject(i);
                    String colName = column.optString("name", ""), colLabel = column.optString("label", "");
                    
                    // The checks run in sequence on the same column, so later ones overwrite
                    // "format". A column matching both "date" and "file" ends up with the document
                    // link, and a matching custom formatter overrides both.
                    if (formatterConfig.optBoolean("formatDates", false) 
                        && (colName.toLowerCase().contains("date") || colLabel.toLowerCase().contains("date"))) {
                        // An empty data format with "MMM dd, yyyy" (no time letters) resolves the
                        // source format to "yyyy-MM-dd".
                        applyDateFormatter(column, "", "MMM dd, yyyy");
                    }
                    if (formatterConfig.optBoolean("formatDocuments", false) 
                        && colName.toLowerCase().contains("file")) {
                        column.put("format", createDocumentLinkFormatter());
                        column.put("renderHtml", "true");
                    }
                    JSONArray customFormatters = formatterConfig.optJSONArray("customFormatters");
                    if (customFormatters != null) {
                        for (int j = 0; j < customFormatters.length(); j++) {
                            JSONObject cf = customFormatters.getJSONObject(j);
                            // Matching is exact and case-sensitive. If several entries name the
                            // same column, the last one wins.
                            if (colName.equals(cf.optString("columnName"))) {
                                column.put("format", createCustomFormatter(cf));
                                column.put("renderHtml", "true");
                            }
                        }
                    }
                }
                currentDatalist.put("columns", columns);
            }
            persistDatalist(currentDatalist);
            return createSuccessResult("Auto formatters applied successfully", currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error configuring auto formatters");
            throw new AgentException("Error configuring auto formatters: " + e.getMessage());
        }
    }

    /**
     * Applies a DateFormatter (org.prinevik.plugin.enterprise.DateFormatter) to a column
     * to display stored date values in a human-readable format.
     */
    private String addFormatterDate(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            String displayFormat = args.optString("displayFormat", "").trim();
            // A blank or missing displayFormat falls back to "dd/MM/yyyy".
            if (displayFormat.isEmpty()) displayFormat = "dd/MM/yyyy";
            applyDateFormatter(column, args.optString("dataFormat", ""), displayFormat);
            persistDatalist(currentDatalist);
            return createSuccessResult("DateFormatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying DateFormatter");
            throw new AgentException("Error applying DateFormatter: " + e.getMessage());
        }
    }

    /** Stored-value date format and whether the value is saved in UTC. */
    static final class StoredDateFormat {
        final String pattern;
        final boolean utc;
        StoredDateFormat(String pattern, boolean utc) {
            this.pattern = pattern;
            this.utc = utc;
        }
    }

    /**
     * Aligns date formatters with how the bound form stores each column: the formatter's
     * data format and UTC flag are set to the stored format of the matching form field.
     * Only touches columns that already carry a DateFormatter; anything that cannot be
     * resolved is left exactly as the caller configured it.
     */
    private void alignDateFormattersWithStorage(JSONObject datalist) {
        JSONArray columns = datalist.optJSONArray("columns");
        if (columns == null) return;
        // The separate flag caches a null result too, so a datalist with no formDefId is looked up
        // once, not once per column. If the lookup throws, the flag stays false and the next date
        // column retries it.
        Map<String, JSONObject> elementsById = null;
        boolean elementsLoaded = false;
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.optJSONObject(i);
            JSONObject format = column != null ? column.optJSONObject("format") : null;
            JSONObject props = format != null ? format.optJSONObject("properties") : null;
            // A null props also covers a null format, so format.optString is reached only when
            // format is non-null.
            if (props == null || !"org.prinevik.plugin.enterprise.DateFormatter".equals(format.optString("className", ""))) {
                continue;
            }
            String columnName = column.optString("name", "");
            try {
                StoredDateFormat stored;
                // Audit columns never come from a form field, so they cannot be matched against
                // the form elements and are never flagged as UTC.
                if ("dateCreated".equals(columnName) || "dateModified".equals(columnName)) {
                    // Audit columns are stored in the app date format
                    stored = new StoredDateFormat(AppUtil.getAppDateFormat(), false);
                } else {
                    if (!elementsLoaded) {
                        elementsById = loadBinderFormElements(datalist);
                        elementsLoaded = true;
                    }
                    // A column whose name matches no element id, or matches an element that is not
                    // a DatePicker, yields null and keeps its existing settings.
                    stored = elementsById != null ? storedDateFormat(elementsById.get(columnName)) : null;
                }
                if (stored != null) {
                    // Pin the source format and the UTC flag the DateFormatter reads
                    props.put("dataFormat", stored.pattern);
                    // An empty string, not "false", marks a non-UTC value, matching the default
                    // written by applyDateFormatter.
                    props.put("dateStoreInUTC", stored.utc ? "true" : "");
                }
            } catch (Exception e) {
                // A failure only affects this column; the loop carries on, and the column's
                // properties stay as they were.
                LogUtil.warn(getClass().getName(), "Could not detect the stored date format of column '" + columnName + "': " + e.getMessage());
            }
        }
    }

    /** Reads the bound form definition and indexes its elements by element id. */
    private Map<String, JSONObject> loadBinderFormElements(JSONObject datalist) {
        JSONObject binder = datalist.optJSONObject("binder");
        JSONObject binderProps = binder != null ? binder.optJSONObject("properties") : null;
        String formId = binderProps != null ? binderProps.optString("formDefId", "") : "";
        // With no formDefId, null is returned, and every non-audit column is then left untouched.
        if (formId.isEmpty()) return null;
        return new StoreToFormSchemaEnricher().loadFormElementsById(formId);
    }

    /** Resolves a DatePicker's stored date format from its form-designer properties. */
    static StoredDateFormat storedDateFormat(JSONObject element) {
        // Only DatePicker elements have a stored date format here; anything else returns null so
        // the caller leaves the column alone.
        if (element == null || !DatePicker.class.getName().equals(element.optString("className", ""))) {
            return null;
        }
        JSONObject fieldProps = element.optJSONObject("properties");
        // Missing properties are treated as all defaults, which leads to a date-only result
        // derived from an empty designer format.
        if (fieldProps == null) fieldProps = new JSONObject();
        String type = fieldProps.optString("datePickerType", "");
        // The time portion uses the 12-hour pattern unless the datepicker
        // is explicitly configured for 24-hour time.
        String time = "true".equalsIgnoreCase(fieldProps.optString("format24hr", "")) ? "HH:mm" : "hh:mm a";
        // UTC date-time is checked first, and it ignores both dataFormat and format24hr.
        if ("utcdateTime".equalsIgnoreCase(type)) {
            // UTC date-time values are stored in this fixed format
            return new StoredDateFormat("yyyy-MM-dd HH:mm", true);
        }
        if ("timeOnly".equalsIgnoreCase(type)) {
            return new StoredDateFormat(time, false);
        }
        // An explicit dataFormat takes precedence over the designer "format" property.
        String date = fieldProps.optString("dataFormat", "").trim();
        if (date.isEmpty()) {
            // No explicit dataFormat: derive it from the designer "format" property
            DatePicker picker = new DatePicker();
            picker.setProperty("format", fieldProps.optString("format", ""));
            date = picker.getJavaDateFormat(picker.getFormat());
        }
        if ("dateTime".equalsIgnoreCase(type)) {
            // Example: date "dd/MM/yyyy" on a 12-hour picker gives "dd/MM/yyyy hh:mm a".
            return new StoredDateFormat(date + " " + time, false);
        }
        return new StoredDateFormat(date, false);
    }

    /**
     * This replaces any formatter already on the column and always clears the UTC flag. The data
     * format goes through resolveDataFormat, so an empty one becomes "yyyy-MM-dd", plus "
     * HH:mm:ss" when the display format has a time.
     */
    private static void applyDateFormatter(JSONObject column, String dataFormat, String displayFormat) {
        JSONObject props = new JSONObject();
        props.put("dataFormat", resolveDataFormat(dataFormat, displayFormat));
        props.put("displayFormat", displayFormat);
        props.put("dateStoreInUTC", "");
        JSONObject formatter = new JSONObject();
        formatter.put("className", "org.prinevik.plugin.enterprise.DateFormatter");
        formatter.put("properties", props);
        column.put("format", formatter);
        column.put("renderHtml", "true");
    }

    /**
     * Normalises the source (data) format for DateFormatter. The given pattern is kept only
     * when it carries a recognisable date token, otherwise it falls back to "yyyy-MM-dd".
     *
     * When the display format carries a time and the source does not, a time part is
     * appended to the source pattern.
     */
    static String resolveDataFormat(String dataFormat, String displayFormat) {
        String resolved = dataFormat != null ? dataFormat.trim() : "";
        // A time-only source such as "HH:mm" has no date letter, so it is replaced wholesale by
        // "yyyy-MM-dd". The time check below then looks at that replacement, not at the caller's
        // pattern.
        if (resolved.isEmpty() || !hasDateTokens(resolved)) {
            resolved = "yyyy-MM-dd";
        }
        // Worked example: ("", "dd/MM/yyyy HH:mm") gives "yyyy-MM-dd HH:mm:ss", while
        // ("dd/MM/yyyy", "MMM dd, yyyy") stays "dd/MM/yyyy" because the display format carries no
        // time letter.
        if (hasTimeTokens(displayFormat) && !hasTimeTokens(resolved)) {
            resolved = resolved + " HH:mm:ss";
        }
        return resolved;
    }

    /** True when the pattern carries a recognised date/week token letter. */
    private static boolean hasDateTokens(String pattern) {
        // Lowercase 'm' (minutes) is deliberately absent, so "HH:mm" counts as having no date
        // token. 'M' and 'L' are month letters and 'D' is day-of-year.
        return containsAnyPatternLetter(pattern, "yYMLdD");
    }

    /** True when the pattern carries a recognised time token letter. */
    private static boolean hasTimeTokens(String pattern) {
        // Includes 'a' (am/pm marker), so an unquoted "a" alone makes a pattern count as timed.
        return containsAnyPatternLetter(pattern, "hHkKmsSa");
    }

    /** Detects pattern letters outside single-quoted literal text (a quoted "at" is not a token). */
    private static boolean containsAnyPatternLetter(String pattern, String letters) {
        if (pattern == null) return false;
        boolean inQuote = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Each quote toggles literal mode, so a doubled '' toggles twice and leaves the state
            // unchanged. An unterminated quote hides every letter after it. For "dd 'at' HH", the
            // 'a' and 't' are ignored.
            if (c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && letters.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders a form file-upload column as a link to the form's file download URL
     * /web/client/app/&lt;appId&gt;/&lt;version&gt;/form/download/&lt;formDefId&gt;/&lt;recordId&gt;/&lt;fileName&gt;.
     * The link downloads the file unless attachment is "false", in which case it opens
     * in a new tab.
     */
    private String addFormatterFileLink(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            column.put("format", createBeanShellFormatter(ComposerPluginPolicy.trustGeneratedScript(fileLinkScript(
                    args.optString("formDefId", ""), args.optString("attachment", "true")))));
            column.put("renderHtml", "true");
            persistDatalist(currentDatalist);
            return createSuccessResult("File link formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying file link formatter");
            throw new AgentException("Error applying file link formatter: " + e.getMessage());
        }
    }

    /**
     * Renders a column as a clickable mailto: link whose link text is the address.
     * The address is escaped with StringUtil.escapeString for both the href and the text
     * (the formatter sets renderHtml=true).
     */
    private String addFormatterEmailLink(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            // Escape the address for the attribute and the text
            String script = "if (value == null || value.toString().trim().isEmpty()) { return \"\"; }\n"
                    + "String address = value.toString().trim();\n"
                    + "String safe = org.prinevik.commons.util.StringUtil.escapeString(address, org.prinevik.commons.util.StringUtil.TYPE_HTML, null);\n"
                    + "return \"<a href=\\\"mailto:\" + safe + \"\\\">\" + safe + \"</a>\";";
            column.put("format", createBeanShellFormatter(ComposerPluginPolicy.trustGeneratedScript(script)));
            column.put("renderHtml", "true");
            persistDatalist(currentDatalist);
            return createSuccessResult("Email link formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying email link formatter");
            throw new AgentException("Error applying email link formatter: " + e.getMessage());
        }
    }

    /** Wraps a bean-shell expression in the standard custom-formatter JSON shape. */
    static JSONObject createBeanShellFormatter(String script) {
        JSONObject props = new JSONObject();
        props.put("script", script);
        JSONObject formatter = new JSONObject();
        formatter.put("className", "org.prinevik.plugin.enterprise.BeanShellFormatter");
        formatter.put("properties", props);
        return formatter;
    }

    /**
     * Builds the bean-shell expression that renders the stored file name as a link to
     * the form's file download URL (see addFormatterFileLink).
     */
    static String fileLinkScript(String formDefId, String attachment) {
        // Any value other than "false" (case-insensitive), including an empty string, produces a
        // download link.
        boolean download = !"false".equalsIgnoreCase(attachment);
        return "if (value == null || value.toString().trim().isEmpty()) { return \"\"; }\n"
                + "String fileName = value.toString().trim();\n"
                + "String rowId = (row != null && row.get(\"id\") != null) ? row.get(\"id\").toString() : \"\";\n"
                + "if (rowId.isEmpty()) { return fileName; }\n"
                + "String encoded = java.net.URLEncoder.encode(fileName, \"UTF8\").replaceAll(\"\\\\+\", \"%20\");\n"
                + "appDef = org.prinevik.apps.app.service.AppUtil.getCurrentAppDefinition();\n"
                + "if (appDef == null) { return fileName; }\n"
                + "String url = org.prinevik.apps.app.service.AppUtil.getRequestContextPath()\n"
                + "        + \"/web/client/app/\" + appDef.getAppId() + \"/\" + appDef.getVersion()\n"
                + "        + \"/form/download/\" + \"" + escapeForScript(formDefId.replaceAll("[^A-Za-z0-9_\\-]", ""))
                + "\" + \"/\" + rowId + \"/\" + encoded + \".\";\n"
                + "String safe = org.prinevik.commons.util.StringUtil.escapeString(fileName, org.prinevik.commons.util.StringUtil.TYPE_HTML, null);\n"
                + "return \"<a href=\\\"\" + url + \"\\\"" + (download ? " download" : " target=\\\"_blank\\\"") + ">\" + safe + \"</a>\";";
    }

    /** Escapes a value for safe embedding inside a double-quoted bean-shell string literal. */
    private static String escapeForScript(String value) {
        if (value == null) return "";
        // Backslashes must be doubled first; otherwise the backslashes added for quotes would be
        // doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String addFormatterFont(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            JSONObject props = new JSONObject();
            props.put("formatting", "");
            props.put("size", args.optString("size", ""));
            props.put("color", args.optString("color", ""));
            props.put("formDefId", "");
            props.put("field", "");
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.apps.datalist.lib.DefaultFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // Writing an empty string replaces any "true" left on this column by an earlier
            // formatter.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);
            return createSuccessResult("Font formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying font formatter");
            throw new AgentException("Error applying font formatter: " + e.getMessage());
        }
    }

    private String addFormatterImage(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            JSONObject props = new JSONObject();
            props.put("imageSrc", "");
            props.put("imagefullsize", "");
            // Height and width default to "60px" when not supplied.
            props.put("height", args.optString("height", "60px"));
            props.put("width", args.optString("width", "60px"));
            props.put("defaultImage", "");
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.apps.datalist.lib.ImageFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // An empty string replaces any renderHtml "true" set earlier on this column.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);
            return createSuccessResult("ImageFormatter (column value) applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying ImageFormatter");
            throw new AgentException("Error applying ImageFormatter: " + e.getMessage());
        }
    }

    /**
     * Applies a ConditionFormatter (org.prinevik.plugin.enterprise.ConditionFormatter) to a
     * column, rendering a badge whose text and colours depend on the value.
     *
     * Conditions may be given in full (rule/format) or as a compact value/label/colour
     * shorthand; normaliseConditions derives an equality rule and a styled span from the latter.
     */
    private String addFormatterCondition(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);

            JSONArray rawConditions = parseArrayArg(args, "conditions");
            JSONArray conditions = normaliseConditions(rawConditions, columnName);

            JSONObject props = new JSONObject();
            props.put("conditions", conditions);
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.plugin.enterprise.ConditionFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // Column top-level renderHtml so the returned badge is drawn as HTML, not escaped.
            column.put("renderHtml", "true");
            persistDatalist(currentDatalist);
            return createSuccessResult("ConditionFormatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying ConditionFormatter");
            throw new AgentException("Error applying ConditionFormatter: " + e.getMessage());
        }
    }

    /**
     * Turns a compact list of conditions into the ConditionFormatter's normalised
     * <pre>[{rule: "{column} == 'value'", format: "&lt;span...&gt;label&lt;/span&gt;"}]</pre>
     * shape. Entries may come in two flavours:
     * <ul>
     *   <li>a full rule: <code>{"rule": "{status} == 'paid'", "format": "&lt;span ...&gt;...&lt;/span&gt;"}</code>
     *       — the rule is used as-is; a <em>bare string</em> format is wrapped in a JS string
     *       literal, while a format that already looks like a JS expression passes through
     *       unquoted;</li>
     *   <li>or a simple value/label/colour shorthand:
     *       <code>{"value":"Available","label":"Available","backgroundColor":"green"}</code>.
     *       The rule defaults to an equality on the column's value and the format to
     *       a coloured span built from the given colours.</li>
     * </ul>
     * Entries without a usable rule or display text are skipped. A few colour key spellings
     * ("backgroundColor", "bgColor", "background", "fontColor", "color", "textColor") are accepted.
     */
    static JSONArray normaliseConditions(JSONArray rawConditions, String columnName) {
        JSONArray conditions = new JSONArray();
        // Null input yields an empty array, so the formatter is saved with no conditions.
        if (rawConditions == null) return conditions;
        for (int ci = 0; ci < rawConditions.length(); ci++) {
            JSONObject c = rawConditions.optJSONObject(ci);
            if (c == null) continue;

            String rule = c.optString("rule", "").trim();
            if (rule.isEmpty()) {
                // Shorthand: derive a JS equality on the column's stored value.
                String value = c.optString("value", "").trim();
                if (value.isEmpty()) continue; // nothing to match — skip
                // Example: column "status" with value "Paid" gives "{status} == 'Paid'". The value
                // is JS-quoted but not HTML-escaped, since it is compared, not displayed.
                rule = "{" + columnName + "} == " + jsString(value);
            }

            String format = c.optString("format", "").trim();
            if (format.isEmpty()) {
                // The thing to display: a display "label" (shorthand) or, failing that, the value itself.
                String label = c.optString("label", "").trim();
                // An entry with a full rule but no format, label or value has no display text and
                // is skipped.
                if (label.isEmpty()) label = c.optString("value", "").trim();
                if (label.isEmpty()) continue; // no display text — skip
                // The label and the colours are HTML-escaped before going into the span, so a
                // quote in a colour cannot end the style attribute early.
                label = escapeHtml(label);
                // Optional colours in any of the spellings the model may use.
                String bg = escapeHtml(firstNonEmpty(c, "backgroundColor", "bgColor", "background"));
                String fg = escapeHtml(firstNonEmpty(c, "fontColor", "color", "textColor"));
                if (bg.isEmpty() && fg.isEmpty()) {
                    // No colours given — render the label as a plain JS string for the badge.
                    format = jsString(label);
                } else {
                    StringBuilder style = new StringBuilder();
                    if (!bg.isEmpty()) style.append("background-color:").append(bg).append(';');
                    if (!fg.isEmpty()) style.append("color:").append(fg).append(';');
                    style.append("padding:2px 8px;border-radius:3px;display:inline-block;");
                    // Example: label "Paid" with bg "green" gives '<span
                    // style="background-color:green;padding:2px
                    // 8px;border-radius:3px;display:inline-block;">Paid</span>'.
                    format = jsString("<span style=\"" + style + "\">" + label + "</span>");
                }
            } else if (!isJsExpression(format)) {
                // A literal (CSS class, plain text, HTML) must be a JS string for the formatter.
                format = jsString(format);
            }

            JSONObject norm = new JSONObject();
            norm.put("rule", rule);
            norm.put("format", format);
            conditions.put(norm);
        }
        return conditions;
    }

    /** HTML-encodes plain text for use as element content or a quoted attribute value. */
    private static String escapeHtml(String text) {
        if (text == null || text.isEmpty()) return "";
        return StringUtil.escapeString(text, StringUtil.TYPE_HTML, null);
    }

    /** Wraps text as a single-quoted JavaScript string literal, escaping backslashes and quotes. */
    private static String jsString(String text) {
        // Backslashes are escaped before quotes for the same reason. For example, "it's" becomes
        // 'it\'s'. Double quotes are left alone, so the double-quoted HTML attributes built below
        // survive inside the single-quoted literal.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Heuristic: a format already starting with a quote or containing a JS marker
     * ({, + or =) is treated as an expression and passed through unquoted; anything else is a
     * plain literal (CSS class, plain text, HTML) that must be wrapped as a JS string.
     */
    private static boolean isJsExpression(String text) {
        // Examples: "paid" is wrapped as 'paid', while "'Paid'" and "{a} + 'b'" pass through. Any
        // HTML carrying an attribute contains '=', so it also passes through as is.
        if (text.startsWith("'") || text.startsWith("\"")) return true;
        return text.contains("{") || text.contains("+") || text.contains("=");
    }

    /** Returns the first non-blank string among the candidate keys, or "" when all are blank. */
    private static String firstNonEmpty(JSONObject obj, String... keys) {
        for (String key : keys) {
            String v = obj.optString(key, "").trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    private String addFormatterOptionsStatic(JSONObject args) throws AgentException {
        JSONObject currentDatalist = retrieveDatalist();
        if (currentDatalist == null) return createErrorResult("No active datalist found.");
        String columnName = args.optString("columnName", "");
        if (columnName.isEmpty()) return createErrorResult("columnName is required.");
        try {
            JSONObject column = findColumn(currentDatalist, columnName);
            if (column == null) return createErrorResult("Column not found: " + columnName);
            JSONArray options = parseArrayArg(args, "options");
            // An empty options binder stub is set alongside the static options.
            JSONObject emptyBinder = new JSONObject();
            emptyBinder.put("className", "");
            emptyBinder.put("properties", new JSONObject());
            JSONObject props = new JSONObject();
            props.put("optionsBinder", emptyBinder);
            props.put("options",
                    options != null ? options : new JSONArray());
            JSONObject formatter = new JSONObject();
            formatter.put("className", "org.prinevik.plugin.enterprise.OptionsValueFormatter");
            formatter.put("properties", props);
            column.put("format", formatter);
            // An empty string replaces any renderHtml "true" set earlier on this column.
            column.put("renderHtml", "");
            persistDatalist(currentDatalist);
            return createSuccessResult("Static options formatter applied to " + columnName, currentDatalist);
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Error applying static options formatter");
            throw new AgentException("Error applying static options formatter: " + e.getMessage());
        }
    }
    private JSONObject parseBinderProperties(JSONObject args) {
        JSONObject binderProps = args.optJSONObject("binderProperties");
        if (binderProps == null) {
            String raw = args.optString("binderProperties", "").trim();
            if (!raw.isEmpty()) { try { binderProps = new JSONObject(raw); } catch (Exception ignore) {} }
        }
        // Missing or unparseable input yields an empty object, never null.
        return binderProps != null ? binderProps : new JSONObject();
    }

}
