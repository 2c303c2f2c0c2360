/*
 * Loads a stored data list definition by the listDefId property, queries its rows with optional
 * filters, sort and paging taken from plugin properties, renders the visible columns as a Markdown
 * table, and adds it, after the explanation property, as a system message for the LLM. generate
 * drives the flow: it records a trace of the request, calls getFilteredRows, which turns each
 * filter map into a query object through createFilterQueryObject and the field normalizers, then
 * passes the rows to generateTable. Filter fields are rewritten to paths under "e." and must match
 * a strict dotted pattern before they enter query text, while filter values are bound as
 * positional parameters. Sort fields are reduced to bare attribute names and kept only if they are
 * an audit field or match a list column.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListBinder;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.apps.datalist.service.DataListDecorator;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListDataAgentPrompt extends AgentPromptAbstract {

    /**
     * Accepts "e" followed by one or more ".segment" parts made of letters, digits or underscores,
     * so "e.customProperties.age" matches while anything containing spaces, quotes, brackets or
     * operators fails and is turned into "" by checkFieldPath.
     */
    private static final Pattern FIELD_PATH_PATTERN = Pattern.compile("e(\\.[A-Za-z0-9_]+)+");

    @Override
    public String getName() {
        return "ListDataAgentPrompt";
    }

    @Override
    public String getVersion() {
        // The version comes from the message bundle keyed to AgentBuilder, not to this class.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-table\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String listLabel = AppPluginUtil.getMessage("userview.datalistmenu.listId", getClassName(), "agent/messages/agentPlugins");
        String label = AppPluginUtil.getMessage("listdata.explanation", getClassName(), "agent/messages/agentPlugins");
        // The ${properties...} placeholders are left as literal text here for template
        // substitution.
        return "<div><dl><dt>" + listLabel + "</dt><dd>${properties.listDefId}</dd><dt>" + label + "</dt><dd><pre>${properties.explanation}</pre></dd></dl></div>";
    }

    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        try {
            DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            DatalistDefinition datalistDefinition = datalistDefinitionDao.loadById(getPropertyString("listDefId"), AppUtil.getCurrentAppDefinition());
            
            if (datalistDefinition != null) {
                String json = datalistDefinition.getJson();
                DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
                DataList dataList = dataListService.fromJson(json);

                // Recorded before querying, so the trace holds the request even when the query
                // then fails.
                recordListQuery();
                
                // get filtered rows
                DataListCollection results = getFilteredRows(dataList);
                
                // get markdown
                String table = generateTable(dataList, results);
                
                messages.add(new Message(Message.Role.SYSTEM, getPropertyString("explanation") + "\n\n" + table));
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "");
            throw new AgentException(e.getLocalizedMessage());
        }
    }

    /**
     * Builds a JSON summary of the listDefId, the map-shaped filters and any non-empty sort or
     * range properties for AgentTrace; every exception is swallowed.
     */
    private void recordListQuery() {
        try {
            JSONObject req = new JSONObject();
            req.put("listDefId", getPropertyString("listDefId"));
            Object filtersObj = getProperty("filters");
            // Filters are recorded only when the property is an Object[]; elements that are not
            // maps are skipped and an empty result is omitted.
            if (filtersObj instanceof Object[]) {
                JSONArray filters = new JSONArray();
                for (Object f : (Object[]) filtersObj) {
                    if (f instanceof Map) filters.put(new JSONObject((Map) f));
                }
                if (!filters.isEmpty()) req.put("filters", filters);
            }
            // Only non-empty values are kept, so unset sort or range settings are absent from the
            // trace.
            for (String key : new String[]{"sortBy", "sortDirection", "rangeStart", "rangeSize"}) {
                String value = getPropertyString(key);
                if (value != null && !value.isEmpty()) req.put(key, value);
            }
            AgentTrace.recordRequest(req.toString());
        } catch (Exception e) {
            // trace recording must never affect execution
        }
    }
    
    /**
     * Builds the header and the "| --- |" separator in parallel over the non-hidden columns, then
     * one line per row. For visible columns Name and Age the first two lines are "| Name | Age | "
     * and "|  --- |  --- | ". Labels and cell values have HTML tags stripped.
     */
    protected String generateTable(DataList dataList, DataListCollection results) {
        StringBuilder markdown = new StringBuilder();
        StringBuilder separator = new StringBuilder();
        
        markdown.append("| ");
        separator.append("| ");
        
        for (DataListColumn c : dataList.getColumns()) {
            if (!c.isHidden()) {
                markdown.append(StringUtil.stripAllHtmlTag(c.getLabel())).append(" | ");
                separator.append(" --- | ");
            }
        }
        markdown.append("\n");
        separator.append("\n");

        markdown.append(separator.toString());
        
        DataListDecorator decorator = new DataListDecorator(dataList);
        // A null result set yields a table with only the header and separator rows.
        if (results != null) {
            Iterator i = results.iterator();
            while (i.hasNext()) {
                Object row = i.next();
                
                StringBuilder rowBuilder = new StringBuilder();
                rowBuilder.append("| ");
                
                for (DataListColumn column : dataList.getColumns()) {
                    if (!column.isHidden()) {
                        String columnName = column.getName();
                        // The raw value is looked up by column name, then passed through the
                        // list's decorator so column formatters apply before tags are stripped.
                        Object value = DataListService.evaluateColumnValueFromRow(row, columnName);
                        String formattedValue = decorator.formatColumn(column, row, value);
                        String strippedValue = StringUtil.stripAllHtmlTag(formattedValue);
                        rowBuilder.append(strippedValue).append(" | ");
                    }
                }
                markdown.append(rowBuilder.toString()).append("\n");
            }
        }
        
        return markdown.toString();
    }

   /**
    * Returns the list's own rows when there is no binder, or when no filter, sort or range
    * applies; otherwise asks the binder for filtered, sorted and paged data.
    */
   protected DataListCollection getFilteredRows(DataList dataList) {
        // A filters property that is not an Object[] causes a ClassCastException, which generate
        // turns into an AgentException.
        Object[] filters = (Object[]) getProperty("filters");
        String sortBy = normalizeSortField(getPropertyString("sortBy"));
        Boolean sortDesc = null;
        Integer start = parseNonNegativeInteger(getPropertyString("rangeStart"));
        Integer rows = parseNonNegativeInteger(getPropertyString("rangeSize"));

        // A direction is set only when a sort field exists; any direction other than "DESC",
        // case-insensitive, means ascending. A blank field becomes "" from normalizeSortField and
        // is reset to null here.
        if (sortBy != null && !sortBy.isEmpty()) {
            sortDesc = "DESC".equalsIgnoreCase(getPropertyString("sortDirection"));
        } else {
            sortBy = null;
        }

        // A sort field that is neither an audit field nor a list column is dropped, and the query
        // runs unsorted.
        if (sortBy != null && !isValidSortField(dataList, sortBy)) {
            sortBy = null;
            sortDesc = null;
        }

        // A rangeSize of 0 means no row limit.
        if (rows != null && rows == 0) {
            rows = null;
        }

        DataListBinder binder = dataList.getBinder();
        // Without a binder, filters, sort and range are all ignored.
        if (binder == null) {
            return dataList.getRows();
        }

        List<DataListFilterQueryObject> queryObjects = new ArrayList<>();
        if (filters != null && filters.length > 0) {
            for (Object filterObj : filters) {
                // Each filter element must be a Map; missing keys become "" through valueOf.
                Map filterMap = (Map) filterObj;
                String field = valueOf(filterMap.get("field"));
                String operator = valueOf(filterMap.get("operator"));
                String join = valueOf(filterMap.get("join"));
                String value = valueOf(filterMap.get("value"));

                // Filters rejected by createFilterQueryObject are skipped, not reported.
                DataListFilterQueryObject queryObject = createFilterQueryObject(field, operator, join, value);
                if (queryObject != null) {
                    queryObjects.add(queryObject);
                }
            }
        }

        if (queryObjects.isEmpty() && sortBy == null && start == null && rows == null) {
            return dataList.getRows();
        }

        // An empty filter list is passed as null rather than as an empty array.
        return binder.getData(
                dataList,
                binder.getProperties(),
                queryObjects.isEmpty() ? null : queryObjects.toArray(new DataListFilterQueryObject[queryObjects.size()]),
                sortBy,
                sortDesc,
                start,
                rows);
    }

    /**
     * Returns null, meaning the filter is skipped, for a blank or invalid field, an empty IN list,
     * an empty LIKE value, an unknown operator or a missing comparison value. A blank operator
     * defaults to "=", and the join is stored through setOperator as "OR" only for "or" in any
     * case, otherwise "AND".
     */
    protected DataListFilterQueryObject createFilterQueryObject(String field, String operator, String join, String value) {
        if (field == null || field.isEmpty()) {
            return null;
        }

        String hqlField = normalizeFieldPath(field);
        if (hqlField.isEmpty()) {
            return null;
        }

        String normalizedOperator = operator != null && !operator.trim().isEmpty() ? operator.trim().toUpperCase() : "=";
        String normalizedJoin = "OR".equalsIgnoreCase(join) ? "OR" : "AND";
        String normalizedValue = value != null ? value.trim() : "";

        DataListFilterQueryObject queryObject = new DataListFilterQueryObject();
        queryObject.setOperator(normalizedJoin);

        switch (normalizedOperator) {
            case "IS NULL":
                // String fields treat blank text as null: for e.customProperties.name the query is
                // "(e.customProperties.name IS NULL OR TRIM(e.customProperties.name) = '')". The
                // two date audit fields get a plain IS NULL.
                if (isStringField(hqlField)) {
                    queryObject.setQuery("(" + hqlField + " IS NULL OR TRIM(" + hqlField + ") = '')");
                } else {
                    queryObject.setQuery(hqlField + " IS NULL");
                }
                queryObject.setValues(null);
                return queryObject;
            case "IS NOT NULL":
                if (isStringField(hqlField)) {
                    queryObject.setQuery("(" + hqlField + " IS NOT NULL AND TRIM(" + hqlField + ") <> '')");
                } else {
                    queryObject.setQuery(hqlField + " IS NOT NULL");
                }
                queryObject.setValues(null);
                return queryObject;
            case "IS TRUE":
                // Boolean tests bind the literal strings "true" and "false" as the parameter.
                queryObject.setQuery(hqlField + " = ?");
                queryObject.setValues(new String[] { "true" });
                return queryObject;
            case "IS FALSE":
                queryObject.setQuery(hqlField + " = ?");
                queryObject.setValues(new String[] { "false" });
                return queryObject;
            case "IN":
            case "NOT IN":
                // For the value "('a', \"b\", c)" this yields a, b and c, giving
                // "e.customProperties.x IN (?, ?, ?)". The operator was uppercased, so "not in"
                // also works.
                String[] inValues = parseInValues(normalizedValue);
                if (inValues.length == 0) {
                    return null;
                }
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < inValues.length; i++) {
                    if (i > 0) {
                        placeholders.append(", ");
                    }
                    placeholders.append("?");
                }
                queryObject.setQuery(hqlField + " " + normalizedOperator + " (" + placeholders.toString() + ")");
                queryObject.setValues(inValues);
                return queryObject;
            case "LIKE":
            case "NOT LIKE":
                if (normalizedValue.isEmpty()) {
                    return null;
                }
                queryObject.setQuery(hqlField + " " + normalizedOperator + " ?");
                // A value without "%" is wrapped for a contains-match: "abc" becomes "%abc%",
                // while "ab%" is used unchanged.
                queryObject.setValues(new String[] { normalizedValue.contains("%") ? normalizedValue : "%" + normalizedValue + "%" });
                return queryObject;
            default:
                // Only the seven operators in isComparisonOperator reach the query text; others
                // such as "BETWEEN" return null.
                if (normalizedValue.isEmpty() || !isComparisonOperator(normalizedOperator)) {
                    return null;
                }
                queryObject.setQuery(hqlField + " " + normalizedOperator + " ?");
                queryObject.setValues(new String[] { normalizedValue });
                return queryObject;
        }
    }

    private boolean isComparisonOperator(String operator) {
        return "=".equals(operator) || "<>".equals(operator) || "!=".equals(operator)
                || "<".equals(operator) || ">".equals(operator)
                || "<=".equals(operator) || ">=".equals(operator);
    }

    private String checkFieldPath(String hqlField) {
        return FIELD_PATH_PATTERN.matcher(hqlField).matches() ? hqlField : "";
    }

    /**
     * Every non-empty path except e.dateCreated and e.dateModified counts as a string, including
     * e.id, so those fields get the TRIM forms.
     */
    protected boolean isStringField(String hqlField) {
        return hqlField != null && !hqlField.isEmpty()
                && !"e.dateCreated".equals(hqlField) && !"e.dateModified".equals(hqlField);
    }

    /**
     * Examples: "e.customProperties.age" is kept if it matches the pattern, "customProperties.age"
     * gains the "e." prefix, "t.dateCreated" becomes "e.dateCreated", and "age" or "a.b.age"
     * become "e.customProperties.age". Backticks are removed first.
     */
    protected String normalizeFieldPath(String field) {
        String normalized = field != null ? field.trim().replace("`", "") : "";
        if (normalized.isEmpty()) {
            return "";
        }
        if (normalized.startsWith("e.")) {
            return checkFieldPath(normalized);
        }
        if (normalized.startsWith("customProperties.")) {
            return checkFieldPath("e." + normalized);
        }

        // Any prefix up to the last dot is dropped, so a trailing dot leaves an empty name and the
        // method returns "".
        String attr = normalized;
        if (attr.contains(".")) {
            attr = attr.substring(attr.lastIndexOf('.') + 1);
        }
        if (attr.isEmpty()) {
            return "";
        }
        if ("id".equals(attr) || "dateCreated".equals(attr) || "dateModified".equals(attr)
                || "createdBy".equals(attr) || "modifiedBy".equals(attr)
                || "createdByName".equals(attr) || "modifiedByName".equals(attr)) {
            // Audit fields map to fixed "e." paths and skip the pattern check.
            return "e." + attr;
        }
        return checkFieldPath("e.customProperties." + attr);
    }

    /**
     * Reduces a field to a bare attribute name: "e.customProperties.age" and
     * "customProperties.age" give "age", "e.id" gives "id", and "x.y" gives "y". Validation is
     * left to isValidSortField.
     */
    protected String normalizeSortField(String field) {
        String normalized = field != null ? field.trim().replace("`", "") : "";
        if (normalized.isEmpty()) {
            return "";
        }
        if (normalized.startsWith("e.customProperties.")) {
            return normalized.substring("e.customProperties.".length());
        }
        if (normalized.startsWith("customProperties.")) {
            return normalized.substring("customProperties.".length());
        }
        if (normalized.startsWith("e.")) {
            return normalized.substring(2);
        }
        if (normalized.contains(".")) {
            return normalized.substring(normalized.lastIndexOf('.') + 1);
        }
        return normalized;
    }

    /**
     * Brackets are stripped once, semicolons are used as separators whenever any are present
     * (otherwise commas), one pair of quotes is stripped per item, and empty items are dropped.
     * "[1; 2;; 3]" gives 1, 2 and 3, while "a, b; c" gives "a, b" and "c".
     */
    protected String[] parseInValues(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new String[0];
        }
        String normalized = value.trim();
        if ((normalized.startsWith("(") && normalized.endsWith(")"))
                || (normalized.startsWith("[") && normalized.endsWith("]"))) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        if (normalized.isEmpty()) {
            return new String[0];
        }

        String[] parts;
        if (normalized.contains(";")) {
            parts = normalized.split("\\s*;\\s*");
        } else {
            parts = normalized.split("\\s*,\\s*");
        }

        List<String> values = new ArrayList<>();
        for (String part : parts) {
            String item = part.trim();
            if (item.length() >= 2 && ((item.startsWith("'") && item.endsWith("'")) || (item.startsWith("\"") && item.endsWith("\"")))) {
                item = item.substring(1, item.length() - 1).trim();
            }
            if (!item.isEmpty()) {
                values.add(item);
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * A column named "customProperties.age" normalizes to "age", so sortBy "age" is accepted.
     */
    protected boolean isValidSortField(DataList dataList, String sortBy) {
        if (sortBy == null || sortBy.isEmpty()) {
            return false;
        }
        if ("id".equals(sortBy) || "dateCreated".equals(sortBy) || "dateModified".equals(sortBy)
                || "createdBy".equals(sortBy) || "modifiedBy".equals(sortBy)
                || "createdByName".equals(sortBy) || "modifiedByName".equals(sortBy)) {
            return true;
        }

        if (dataList != null && dataList.getColumns() != null) {
            for (DataListColumn c : dataList.getColumns()) {
                String col = normalizeSortField(c.getName());
                if (sortBy.equals(col)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Null becomes "", and other values become their trimmed string form.
     */
    private String valueOf(Object value) {
        return value != null ? value.toString().trim() : "";
    }

    /**
     * Blank, non-numeric, out-of-int-range and negative input all return null, meaning "not set":
     * "-5" gives null and " 10 " gives 10.
     */
    protected Integer parseNonNegativeInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= 0 ? parsed : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

}
