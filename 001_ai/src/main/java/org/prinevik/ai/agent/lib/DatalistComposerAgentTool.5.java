package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each mutation below edits the datalist JSON in place and calls persistDatalist only after its
 * checks pass. On any error it returns before writing, so a rejected request leaves the datalist
 * as it was.
 */
public class DatalistComposerAgentTool extends AgentToolAbstract {

    // ── mutate operations ─────────────────────────────────────────────────────

    /** UPDATE COLUMN — merge payload properties into an existing column. */
    private String mutUpdateColumn(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty()) return createErrorResult("target (column name) is required for update_column");
        if (payload == null || payload.length() == 0)
            return createErrorResult("payload must contain at least one property to update");
        // The payload is checked before the merge, so a bad name or id never reaches the column.
        JSONObject col = findColumn(dl, colName);
        if (col == null) return createErrorResult("Column '" + colName + "' not found");
        String problem = checkColumnPayload(dl, col, payload);
        if (problem != null) return createErrorResult(problem);
        mergeInto(col, payload);
        persistDatalist(dl);
        return createSuccessResult("Column '" + colName + "' updated", dl);
    }

    /**
     * DUPLICATE COLUMN — copy an existing column so one field can be shown twice.
     * The copy is stored under a unique {@code id} so the two are addressed differently.
     *
     * target  = id or name of the source column to copy
     * payload = overrides merged into the copy (typically {"label":"Proof","id":"currency_2"})
     */
    private String mutDuplicateColumn(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty()) return createErrorResult(
                "target (column name or id) is required for duplicate_column");
        JSONObject source = findColumn(dl, colName);
        if (source == null) return createErrorResult("Column '" + colName + "' not found");

        // The string round-trip makes a deep copy, so merging changes into the copy cannot alter
        // the source column or its nested format and action objects.
        JSONObject copy = new JSONObject(source.toString());
        JSONObject changes = payload != null ? new JSONObject(payload.toString()) : new JSONObject();

        // Guarantee a distinct id so the duplicate is addressed separately.
        if (changes.optString("id", "").trim().isEmpty()) {
            // Without this, the copy would keep the source's id and the two columns could not be
            // told apart. With three columns whose ids are column_0 to column_2, this yields
            // column_3.
            changes.put("id", nextColumnId(dl.optJSONArray("columns")));
        }
        if (changes.optString("label", "").trim().isEmpty()) {
            changes.put("label", source.optString("label") + " (Copy)");
        }
        // The copy is not yet in the columns array, so the uniqueness check compares it against
        // every existing column, including the source. A payload id equal to the source's id is
        // therefore rejected.
        String problem = checkColumnPayload(dl, copy, changes);
        if (problem != null) return createErrorResult(problem);
        mergeInto(copy, changes);

        // Insert the copy immediately after the source column.
        JSONArray columns = dl.getJSONArray("columns");
        JSONArray updated = new JSONArray();
        for (int i = 0; i < columns.length(); i++) {
            updated.put(columns.get(i));
            // The match is by reference, so the copy is placed right after the exact object
            // findColumn returned. This also holds when two columns have equal content.
            if (columns.opt(i) == source) updated.put(copy);
        }
        dl.put("columns", updated);
        persistDatalist(dl);
        return createSuccessResult("Column '" + colName + "' duplicated as column id '"
                + copy.optString("id") + "' labelled '" + copy.optString("label")
                + "'; the copy reads the same field '" + copy.optString("name") + "'", dl);
    }

    /**
     * Check a column payload before it is merged into a column.
     *
     * <ul>
     *   <li>{@code name} must be a real field on this datalist's form or a joined
     *       column name. The name is the field the column reads, so a name that
     *       does not exist renders a blank column.</li>
     *   <li>{@code id} must be non-empty and unique among the columns.</li>
     * </ul>
     *
     * @return an error message naming the available fields, or {@code null} if the payload is sound
     */
    private String checkColumnPayload(JSONObject dl, JSONObject col, JSONObject payload) {
        if (payload.has("name")) {
            String name = payload.optString("name", "").trim();
            // An unchanged name is not revalidated, so other properties can still be edited on a
            // column whose name is not a known field.
            if (!name.equals(col.optString("name"))) {
                String formId = binderFormId(dl);
                Set<String> fields = new LinkedHashSet<>(getValidFormFieldIds(formId));
                // An unknown form gives no field list, so a non-empty name passes unchecked. An
                // empty name still falls through and is rejected unless a joined column has an
                // empty name.
                if (!name.isEmpty() && fields.isEmpty()) {
                    // No known fields for the form — cannot verify, so let the write through.
                } else {
                    // Joined names are added only after the emptiness test, so that test reflects
                    // form fields alone.
                    fields.addAll(joinedColumnNames(dl));
                    if (!fields.contains(name)) {
                        return "'" + name + "' is not a field of form '" + formId + "'. "
                                + "A column's name is the field it reads, so the column would be blank. "
                                + "To change the header use label; to show a field in a second column use "
                                + "duplicate_column. Fields: " + String.join(", ", fields);
                    }
                }
            }
        }
        if (payload.has("id")) {
            String id = payload.optString("id", "").trim();
            if (id.isEmpty()) return "A column id cannot be empty.";
            JSONArray columns = dl.optJSONArray("columns");
            for (int i = 0; columns != null && i < columns.length(); i++) {
                JSONObject other = columns.optJSONObject(i);
                // Skipping the column being edited lets an update resubmit the column's own
                // current id.
                if (other == null || other == col) continue;
                if (id.equals(other.optString("id"))) {
                    return "Column id '" + id + "' is already used by another column.";
                }
            }
        }
        return null;
    }

    /** First free id of the form column_N, starting at the column count. */
    private static String nextColumnId(JSONArray columns) {
        java.util.Set<String> used = new java.util.HashSet<>();
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null) used.add(col.optString("id"));
        }
        // The search starts at the column count, not at zero, and steps up past taken ids. For
        // columns with ids column_0 and column_1 it returns column_2. If column_2 is already
        // taken, it returns column_3.
        int n = columns != null ? columns.length() : 0;
        while (used.contains("column_" + n)) n++;
        return "column_" + n;
    }

    /** REORDER COLUMNS — rearrange columns per payload.order array (names, ids or labels). */
    private String mutReorderColumns(JSONObject dl, JSONObject payload) {
        if (payload == null || !payload.has("order"))
            return createErrorResult("payload must contain {\"order\":[\"col1\",\"col2\",…]}");
        JSONArray orderArr = payload.optJSONArray("order");
        if (orderArr == null) return createErrorResult("payload.order must be a JSON array");

        JSONArray columns = dl.optJSONArray("columns");
        if (columns == null) return createErrorResult("Datalist has no columns");

        // Build a list of existing column objects.
        List<JSONObject> remaining = new ArrayList<>();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject col = columns.optJSONObject(i);
            if (col != null) remaining.add(col);
        }

        JSONArray reordered = new JSONArray();
        // Add columns in the order specified, matching by name, then id, then label.
        for (int i = 0; i < orderArr.length(); i++) {
            // Blank tokens are skipped, and tokens that match no remaining column are ignored
            // without an error.
            String token = orderArr.optString(i, "").trim();
            if (token.isEmpty()) continue;
            JSONObject col = null;
            // Name is tried first, then id, then label. The first key with any match wins, so a
            // token equal to one column's name and another column's label picks the name match.
            for (String key : new String[]{"name", "id", "label"}) {
                for (JSONObject c : remaining) {
                    String v = c.optString(key, "").trim();
                    // Only labels are compared ignoring case. Names and ids must match exactly.
                    if ("label".equals(key) ? v.equalsIgnoreCase(token) : v.equals(token)) {
                        col = c; break;
                    }
                }
                if (col != null) break;
            }
            if (col != null) {
                reordered.put(col);
                // A matched column leaves the pool, so a repeated token cannot place the same
                // column twice.
                remaining.remove(col);
            }
        }
        // Append any columns not mentioned in the order array.
        for (JSONObject c : remaining) reordered.put(c);

        // Renumber IDs so they reflect the new position.
        for (int i = 0; i < reordered.length(); i++) {
            // Every id is rewritten by position, which replaces custom ids such as one chosen in
            // duplicate_column. Ids stay unique because each index is used once. Entries that are
            // not objects were dropped above, so this lookup never returns null.
            reordered.optJSONObject(i).put("id", "column_" + i);
        }

        dl.put("columns", reordered);
        persistDatalist(dl);
        return createSuccessResult("Columns reordered", dl);
    }

    /**
     * CLEAR COLUMN FORMATTER — remove the formatter (format) from a grid column
     * and clear its renderHtml so the datalist shows the raw value instead of
     * the formatter's HTML. Column is found by {@code name} or, as a fallback,
     * by {@code label}.
     *
     * payload = {} (no properties needed)
     */
    private String mutClearColumnFormatter(JSONObject dl, String colName) {
        if (colName.isEmpty()) return createErrorResult("target (column name) is required for clear_column_formatter");
        JSONObject col = findColumn(dl, colName);
        // The label fallback applies only to this operation. The other column operations match
        // through findColumn alone.
        if (col == null) col = findColumnByLabel(dl, colName);
        if (col == null) return createErrorResult("Column '" + colName + "' not found (checked both field name and label)");
        // Set format to an empty formatter (empty className + empty properties) and clear renderHtml.
        JSONObject emptyFormat = new JSONObject();
        emptyFormat.put("className", "");
        emptyFormat.put("properties", new JSONObject());
        col.put("format", emptyFormat);
        col.put("renderHtml", "");
        persistDatalist(dl);
        return createSuccessResult("Formatter cleared on column '" + col.optString("name") + "'", dl);
    }

    /** SET COLUMN ACTION — replace (or add) the action on a named column. */
    private String mutSetColumnAction(JSONObject dl, String colName, JSONObject payload) {
        if (colName.isEmpty()) return createErrorResult("target (column name) is required for set_column_action");
        JSONObject col = findColumn(dl, colName);
        if (col == null) return createErrorResult("Column '" + colName + "' not found");
        // The payload replaces the whole action rather than merging into it. A null payload stores
        // an empty action object.
        col.put("action", payload != null ? payload : new JSONObject());
        persistDatalist(dl);
        return createSuccessResult("Action set on column '" + colName + "'", dl);
    }

    /** REMOVE FILTER — delete a filter by id or name. */
    private String mutRemoveFilter(JSONObject dl, String filterIdOrName) {
        if (filterIdOrName.isEmpty()) return createErrorResult("target (filter id or name) is required for remove_filter");
        JSONArray filters = dl.optJSONArray("filters");
        if (filters == null) return createErrorResult("Datalist has no filters");
        JSONArray updated = new JSONArray();
        boolean found = false;
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f == null) continue;
            // Every filter whose id or name matches is removed, not just the first one. Entries
            // that are not objects are also dropped from the rebuilt array.
            if (filterIdOrName.equals(f.optString("id")) || filterIdOrName.equals(f.optString("name"))) {
                found = true;
            } else {
                updated.put(f);
            }
        }
        if (!found) return createErrorResult("Filter '" + filterIdOrName + "' not found");
        dl.put("filters", updated);
        persistDatalist(dl);
        return createSuccessResult("Filter '" + filterIdOrName + "' removed", dl);
    }

    /**
     * UPDATE FILTER — merge payload properties into an existing filter.
     *
     * The payload can be:
     *   - Top-level filter-object properties ({@code label}, {@code field},
     *     {@code type}, etc.) — merged directly into the filter object.
     *   - A {@code typeProperties} object — merged into {@code type.properties}
     *     after its date format keys are normalised.
     */
    private String mutUpdateFilter(JSONObject dl, String filterIdOrName, JSONObject payload) {
        if (filterIdOrName.isEmpty()) return createErrorResult("target (filter id or name) is required for update_filter");
        if (payload == null) return createErrorResult("payload is required for update_filter");
        JSONArray filters = dl.optJSONArray("filters");
        if (filters == null) return createErrorResult("Datalist has no filters");
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f == null) continue;
            // Only the first filter matching by id or name is updated.
            if (!filterIdOrName.equals(f.optString("id")) && !filterIdOrName.equals(f.optString("name"))) continue;

            // Extract typeProperties so they are not put at the top level by the general merge below.
            JSONObject typeProps = payload.optJSONObject("typeProperties");

            // Merge all other top-level keys directly on the filter object.
            JSONObject topLevel = new JSONObject();
            for (String k : payload.keySet()) {
                if (!"typeProperties".equals(k)) topLevel.put(k, payload.get(k));
            }
            // Top-level keys are merged before typeProperties. If the payload replaces "type", the
            // typeProperties then go into the new type object.
            mergeInto(f, topLevel);

            // Merge typeProperties into type.properties (auto-created if needed).
            if (typeProps != null) {
                JSONObject typeObj = f.optJSONObject("type");
                if (typeObj == null) { typeObj = new JSONObject(); f.put("type", typeObj); }
                JSONObject innerProps = typeObj.optJSONObject("properties");
                if (innerProps == null) { innerProps = new JSONObject(); typeObj.put("properties", innerProps); }
                typeProps = normaliseDateFormats(typeProps);
                mergeInto(innerProps, typeProps);
            }

            // The filter was edited in place inside this same array. Putting the array back keeps
            // the datalist's reference to it unchanged.
            dl.put("filters", filters);
            persistDatalist(dl);
            return createSuccessResult("Filter '" + filterIdOrName + "' updated", dl);
        }
        return createErrorResult("Filter '" + filterIdOrName + "' not found");
    }

    /**
     * Normalise date format keys in a filter's typeProperties. Two format keys
     * use different notations:
     *
     *   format     → jQuery UI datepicker notation (mm=month, dd=day, yy=year)
     *   formatJava → Java SimpleDateFormat notation (MM=month, dd=day, yyyy=year)
     *
     * Notable difference: jQuery "mm" = month; Java "MM" = month; Java "mm" = MINUTE.
     *
     * Swaps the two values when each is in the other's notation, and converts a
     * value that is written in the wrong notation for its key.
     */
    private JSONObject normaliseDateFormats(JSONObject props) {
        String formatJava = props.optString("formatJava", null);
        String formatJQuery = props.optString("format", null);
        // Notation is judged only by the year token: "yyyy" means Java, and "yy" without "yyyy"
        // means jQuery. A format with neither is left untouched.
        if (formatJava != null && formatJQuery != null) {
            // Both provided — check if they are swapped.
            // A jQuery format uses yy (2-digit year); a Java format uses yyyy.
            boolean javaLooksLikeJQuery = formatJava.contains("yy") && !formatJava.contains("yyyy");
            boolean jQueryLooksLikeJava = formatJQuery.contains("yyyy");
            // When both values are in each other's notation they are exchanged as they are, with
            // no '/'-to-'-' rewrite. For example, formatJava "dd/mm/yy" and format "dd/MM/yyyy"
            // become formatJava "dd/MM/yyyy" and format "dd/mm/yy".
            if (javaLooksLikeJQuery && jQueryLooksLikeJava) {
                // They are swapped — correct it silently.
                props.put("formatJava", formatJQuery);
                props.put("format", formatJava);
            } else if (javaLooksLikeJQuery) {
                // formatJava is in jQuery notation: convert it to Java.
                props.put("formatJava", jqueryToJavaDateFormat(formatJava));
            } else if (jQueryLooksLikeJava) {
                // format is in Java notation: convert it to jQuery.
                props.put("format", javaToJqueryDateFormat(formatJQuery));
            }
        } else if (formatJava != null) {
            // Only formatJava given.
            if (formatJava.contains("yy") && !formatJava.contains("yyyy")) {
                // Given in jQuery notation: convert to Java.
                props.put("formatJava", jqueryToJavaDateFormat(formatJava));
            }
        } else if (formatJQuery != null) {
            // Only format given.
            if (formatJQuery.contains("yyyy")) {
                // Given in Java notation: convert to jQuery.
                props.put("format", javaToJqueryDateFormat(formatJQuery));
            }
        }
        return props;
    }

    /** Convert jQuery datepicker format (yy) to Java SimpleDateFormat (yyyy). */
    private String jqueryToJavaDateFormat(String jq) {
        // This also turns '/' into '-', so "dd/mm/yy" becomes "dd-MM-yyyy". The input never
        // contains "yyyy" here, so the "yy" replacement cannot produce "yyyyyyyy".
        return jq.replace('/', '-')
                 .replace("yy", "yyyy")
                 .replace("mm", "MM")   // jQuery mm=month → Java MM=month
                 .replace("dd", "dd");  // day is the same in both
    }

    /** Convert Java SimpleDateFormat (yyyy) to jQuery datepicker format (yy). */
    private String javaToJqueryDateFormat(String javaFormat) {
        // This also turns '/' into '-', so "dd/MM/yyyy" becomes "dd-mm-yy".
        return javaFormat.replace('/', '-')
                 .replace("yyyy", "yy")
                 .replace("MM", "mm")   // Java MM=month → jQuery mm=month
                 .replace("dd", "dd");  // day is the same in both
    }

    /** REMOVE ROW ACTION or REMOVE DATALIST ACTION — delete an action by id. */
    private String mutRemoveAction(JSONObject dl, String actionId, String arrayKey) {
        if (actionId.isEmpty()) return createErrorResult("target (action id) is required for " + arrayKey + " removal");
        JSONArray actions = dl.optJSONArray(arrayKey);
        if (actions == null) return createErrorResult("Datalist has no " + arrayKey);
        JSONArray updated = new JSONArray();
        boolean found = false;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a == null) continue;
            // Every action with this id is removed, and entries that are not objects are dropped
            // from the rebuilt array.
            if (actionId.equals(a.optString("id"))) { found = true; }
            else updated.put(a);
        }
        if (!found) return createErrorResult("Action '" + actionId + "' not found in " + arrayKey);
        dl.put(arrayKey, updated);
        persistDatalist(dl);
        return createSuccessResult("Action '" + actionId + "' removed from " + arrayKey, dl);
    }

    /** UPDATE ACTION — merge payload into an existing action in {@code arrayKey} found by id. */
    private String mutUpdateAction(JSONObject dl, String actionId, String arrayKey, JSONObject payload) {
        if (actionId.isEmpty()) return createErrorResult("target (action id) is required for update_action");
        if (payload == null) return createErrorResult("payload is required for update_action");
        JSONArray actions = dl.optJSONArray(arrayKey);
        if (actions == null) return createErrorResult("Datalist has no " + arrayKey);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a == null || !actionId.equals(a.optString("id"))) continue;
            // Merge "properties" deeply; merge other keys shallowly.
            if (payload.has("properties")) {
                JSONObject existingProps = a.optJSONObject("properties");
                if (existingProps == null) existingProps = new JSONObject();
                // Properties are merged into the existing ones, so keys the payload omits are
                // kept. Other top-level keys are overwritten outright.
                mergeInto(existingProps, payload.optJSONObject("properties"));
                a.put("properties", existingProps);
                for (String k : payload.keySet()) {
                    if (!"properties".equals(k)) a.put(k, payload.get(k));
                }
            } else {
                mergeInto(a, payload);
            }
            dl.put(arrayKey, actions);
            persistDatalist(dl);
            return createSuccessResult("Action '" + actionId + "' updated", dl);
        }
        return createErrorResult("Action '" + actionId + "' not found in " + arrayKey);
    }

    /** UPDATE BINDER PROPERTY — set a single property inside the binder.properties JSONObject. */
    private String mutUpdateBinderProperty(JSONObject dl, String propKey, JSONObject payload) {
        if (propKey.isEmpty()) return createErrorResult("target (binder property key) is required");
        JSONObject binder = dl.optJSONObject("binder");
        if (binder == null) return createErrorResult("Datalist has no binder configured");
        JSONObject binderProps = binder.optJSONObject("properties");
        if (binderProps == null) { binderProps = new JSONObject(); binder.put("properties", binderProps); }
        // If the payload has "value", only that value is stored. Otherwise the whole payload
        // object becomes the property value, so {"value":"x"} stores "x" and {"a":1} stores
        // {"a":1}.
        Object value = payload != null && payload.has("value") ? payload.get("value") : payload;
        if (value == null) return createErrorResult("payload must contain {\"value\":\"...\"}");
        binderProps.put(propKey, value);
        // binder is the same object already held by dl, so this put leaves it unchanged.
        dl.put("binder", binder);
        persistDatalist(dl);
        return createSuccessResult("Binder property '" + propKey + "' updated", dl);
    }

    /** UPDATE DATALIST — merge payload properties into the datalist root. */
    private String mutUpdateDatalist(JSONObject dl, JSONObject payload) {
        if (payload == null || payload.length() == 0)
            return createErrorResult("payload must contain at least one datalist property to update");
        // Prevent overwriting nested structures — those have their own operations.
        List<String> guarded = Arrays.asList("columns", "filters", "binder",
                "actions", "rowActions", "template");
        // Merging these keys would replace whole nested arrays or objects, so the request is
        // refused before anything is normalised.
        for (String k : guarded) {
            if (payload.has(k)) {
                return createErrorResult("Cannot overwrite '" + k
                        + "' via update_datalist. Use the dedicated operation for that key instead.");
            }
        }
        // Normalise datalist properties before writing:
        // "orderBy" must be a column or form field.
        // "order" accepts "asc"/"desc" and is stored as "2"/"1".
        JSONObject normalised = new JSONObject();
        for (String k : payload.keySet()) normalised.put(k, payload.get(k));
        // An empty orderBy is not validated and is written as it is.
        if (normalised.has("orderBy")) {
            String orderByVal = normalised.optString("orderBy", "").trim();
            if (!orderByVal.isEmpty() && !isValidSortField(dl, orderByVal)) {
                return createErrorResult("orderBy '" + orderByVal + "' does not match any column or form field "
                        + "on this datalist. Valid columns: " + columnNames(dl));
            }
        }
        if (normalised.has("order")) {
            String orderVal = normalised.optString("order", "").trim().toLowerCase();
            // Only "asc" and "desc", ignoring case, are translated. Any other value, including an
            // already numeric "1" or "2", is stored unchanged.
            if ("desc".equals(orderVal)) normalised.put("order", "1");
            else if ("asc".equals(orderVal)) normalised.put("order", "2");
        }

        if (normalised.has("showPageSizeSelector")) {
            // "showPageSizeSelector" is stored as its inverse, hidePageSize:
            // "false" hides the selector, any other value shows it.
            String show = normalised.optString("showPageSizeSelector", "").trim().toLowerCase();
            normalised.remove("showPageSizeSelector");
            // The key is inverted, so only "false" hides the selector. "true", an empty string or
            // any other value stores hidePageSize "false".
            normalised.put("hidePageSize", "false".equals(show) ? "true" : "false");
        }

        // The check runs on the normalised keys. showPageSizeSelector has already been replaced by
        // hidePageSize, so it never reaches the check.
        String problem = checkDatalistKeys(dl, normalised);
        if (problem != null) return createErrorResult(problem);

        mergeInto(dl, normalised);
        persistDatalist(dl);
        return createSuccessResult("Datalist properties updated", dl);
    }

    /**
     * Datalist-level properties accepted by update_datalist. mergeInto accepts
     * anything, so without this list a mis-typed key would be stored and ignored.
     */
    private static final Set<String> DATALIST_PROPERTY_KEYS = new HashSet<>(Arrays.asList(
            "id", "name", "description",
            "pageSize", "pageSizeSelectorOptions",
            "hidePageSize", "showPageSizeSelector",
            "order", "orderBy",
            "useSession", "showDataWhenFilterSet", "considerFilterWhenGetTotal",
            "responsive", "responsiveMode", "rowActionsMode", "rowActionsDropdownLabel", "disableResponsive",
            "draggabletable", "showhidecolumns",
            "mobileCardLayout", "cardCollapsible", "cardCollapseByDefault",
            "buttonPosition", "checkboxPosition"));

    /**
     * Reject top-level datalist properties that are neither known nor already
     * present on the datalist, rather than writing them to be ignored.
     *
     * @return the error to return to the model, or {@code null} if every key is known
     */
    private static String checkDatalistKeys(JSONObject dl, JSONObject payload) {
        List<String> unknown = new ArrayList<>();
        for (String k : payload.keySet()) {
            // A key already present on the datalist is accepted even if it is not in the known
            // list, so existing custom properties can still be updated.
            if (!DATALIST_PROPERTY_KEYS.contains(k) && !dl.has(k)) unknown.add(k);
        }
        if (unknown.isEmpty()) return null;
        return "Unknown datalist propert" + (unknown.size() == 1 ? "y" : "ies") + ": "
                + String.join(", ", unknown) + ". Nothing was changed. "
                + "To add a column use add_smart_columns; "
                + "to show a field in a second column use mutate_datalist duplicate_column.";
    }

    // ── Misc helpers ──────────────────────────────────────────────────────────

    /**
     * Return true if {@code fieldName} matches any column name or known form-field
     * ID in the datalist. Used to validate the {@code orderBy} property.
     */
    private boolean isValidSortField(JSONObject dl, String fieldName) {
        // Check columns.
        JSONArray columns = dl.optJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.length(); i++) {
                // Only column names count here. Column ids and labels are not accepted as a sort
                // field.
                if (fieldName.equals(columns.optJSONObject(i) != null
                        ? columns.getJSONObject(i).optString("name") : "")) return true;
            }
        }
        // Check form fields of the binder's form.
        JSONObject binder = dl.optJSONObject("binder");
        // The form id is read straight from binder.properties.formDefId. Without a binder or
        // formDefId, only column names can validate orderBy.
        String formId = binder != null && binder.optJSONObject("properties") != null
                ? binder.getJSONObject("properties").optString("formDefId", "") : "";
        if (!formId.isEmpty()) {
            Set<String> validIds = getValidFormFieldIds(formId);
            if (validIds.contains(fieldName)) return true;
        }
        return false;
    }

    /** Return a comma-separated list of column names for use in error messages. */
    private String columnNames(JSONObject dl) {
        JSONArray columns = dl.optJSONArray("columns");
        // An empty or missing column list reads "(none)" so the error message never ends in a
        // blank.
        if (columns == null || columns.length() == 0) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(columns.getJSONObject(i).optString("name"));
        }
        return sb.toString();
    }

}
