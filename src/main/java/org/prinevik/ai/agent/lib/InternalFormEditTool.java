/*
 * Exposes hidden agent functions that edit a form's JSON layout and look up palette templates and
 * form definitions for the current app. execute dispatches a call by its function name and turns
 * every outcome, including exceptions, into a JSON object whose success flag says whether it
 * worked. The edit functions read the formJson property afresh on each call, change a copy, and
 * return the edited copy under formJson; nothing is written back to the properties, so the caller
 * must feed the returned JSON into the next call. Element paths take the form
 * elements[i].elements[j], resolved by getElementByPath from the form root.
 */
package org.prinevik.ai.agent.lib;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class InternalFormEditTool extends AgentToolAbstract {

    private static final String CLASS_NAME = InternalFormEditTool.class.getName();

    @Override
    public String getName() {
        return "InternalFormEditTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "Internal Form Edit Tool";
    }

    public String getDescription() {
        return "Internal tool for agentic form edits";
    }

    @Override
    public String getPropertyOptions() {
        return "[]";
    }

    @Override
    public String getInfoTemplate() {
        return "";
    }

    @Override
    public String getIcon() {
        return "";
    }

    @Override
    public Boolean isHidden() {
        return true;
    }

    /**
     * Builds the function schema offered to the model; the names here must match the string checks
     * in execute, or a call falls through to the unknown-function failure.
     */
    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        Function addElementFunction = new Function("add_element", "Add a new element from the palette to the form JSON.", false, true);
        addElementFunction.addParameter("element_type", Function.ParameterType.STRING, "Element className", true);
        addElementFunction.addParameter("parent_path", Function.ParameterType.STRING, "Parent element path", true);
        addElementFunction.addParameter("position", Function.ParameterType.INTEGER, "Insert position", false);
        addElementFunction.addParameter("properties", Function.ParameterType.OBJECT, "Element properties override", false);
        functions.add(addElementFunction);

        Function modifyElementFunction = new Function("modify_element", "Modify an element's properties in the form JSON.", false);
        modifyElementFunction.addParameter("element_path", Function.ParameterType.STRING, "Element path", true);
        modifyElementFunction.addParameter("properties", Function.ParameterType.OBJECT, "Updated properties", true);
        functions.add(modifyElementFunction);

        Function removeElementFunction = new Function("remove_element", "Remove an element from the form JSON by path.", false);
        removeElementFunction.addParameter("element_path", Function.ParameterType.STRING, "Element path", true);
        functions.add(removeElementFunction);

        Function getElementPropertiesFunction = new Function("get_element_properties", "Return palette template/propertyOptions/defaultProperties for an element type.", false);
        getElementPropertiesFunction.addParameter("element_type", Function.ParameterType.STRING, "Element className", true);
        functions.add(getElementPropertiesFunction);

        Function getFormDefinitionsFunction = new Function(
                "get_form_definitions",
                "Retrieve available form definitions (form IDs, names, and column structures) for the current app. "
                + "This tool MUST be used whenever the user refers to a form that is NOT the current formJson, "
                + "or when adding palette elements that depend on other forms for their data or structure. "
                + "Common cases include SubForm, AJAX SubForm, Form Grid, Grid, List Grid, Popup Select Box, "
                + "or any element that requires selecting another form or its columns. "
                + "Do NOT guess or reuse the current formJson for other forms — always call this tool first to resolve the correct form context.",
                false
        );
        functions.add(getFormDefinitionsFunction);

        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // Any exception thrown by a handler is logged and returned as a failure result instead of
        // being rethrown. For example, a NumberFormatException from a malformed path index becomes
        // success false with that exception's message, so the agent sees the error and can retry.
        try {
            String name = call.getName();
            JSONObject args = call.getArguments();

            if ("add_element".equals(name)) {
                return addElement(args).toString();
            } else if ("modify_element".equals(name)) {
                return modifyElement(args).toString();
            } else if ("remove_element".equals(name)) {
                return removeElement(args).toString();
            } else if ("get_element_properties".equals(name)) {
                return getElementProperties(args).toString();
            } else if ("get_form_definitions".equals(name)) {
                return getFormDefinitions(args).toString();
            } else {
                return fail("Unknown function: " + name).toString();
            }
        } catch (Exception e) {
            LogUtil.error(CLASS_NAME, e, "Tool execution error");
            return fail(e.getMessage()).toString();
        }
    }

    /**
     * Builds a new element from the palette template for element_type, places it under
     * parent_path, and returns the edited form together with the new element's id.
     */
    private JSONObject addElement(JSONObject input) {
        // Use formJson from properties
        JSONObject formJson = new JSONObject(getPropertyString("formJson"));
        if (formJson == null) return fail("formJson is required");

        JSONObject palette = new JSONObject(getPropertyString("paletteElements"));
        String elementType = input.optString("element_type", "");
        String parentPath = input.optString("parent_path", "");
        // A missing or unparsable position becomes -1, which addElementAtPath treats as "append at
        // the end".
        int position = input.has("position") ? input.optInt("position", -1) : -1;
        JSONObject props = input.optJSONObject("properties");

        if (elementType.isEmpty()) return fail("element_type is required");

        JSONObject working = new JSONObject(formJson.toString());
        JSONObject template = getElementFromPalette(palette, elementType);
        if (template == null) return fail("Element type not found in palette: " + elementType);

        // Guard: Fields should go into a Column
        if (isFieldElement(elementType) && countPathDepth(parentPath) < 2) {
            String colPath = findFirstColumnPath(working);
            if (colPath == null) return fail("Fields must be added to a Column. No column found.");
            parentPath = colPath;
        }

        // Guard: Columns should go into a Section
        if (isColumnElement(elementType) && countPathDepth(parentPath) < 1 && !parentPath.isEmpty()) {
            return fail("Columns must be added to a Section. Use e.g. elements[0]");
        }

        // Construct new element from template
        JSONObject newEl = new JSONObject();
        newEl.put("className", elementType);

        JSONObject newProps = new JSONObject();
        // The template's default properties are copied first so that caller-supplied properties,
        // applied below, override them key by key.
        JSONObject defaultProps = template.optJSONObject("properties");
        if (defaultProps != null) {
            for (String k : defaultProps.keySet()) {
                newProps.put(k, normalize(defaultProps.get(k)));
            }
        }

        // Ensure required IDs
        if (props == null || !props.has("id")) {
            newProps.put("id", "field_" + UUID.randomUUID().toString().substring(0, 8));
        }

        if (props != null) {
            for (String k : props.keySet()) {
                newProps.put(k, normalize(props.get(k)));
            }
        }
        newEl.put("properties", newProps);

        // Prepare children for container elements
        if (isContainer(elementType)) {
            newEl.put("elements", new JSONArray());
        }

        JSONObject added = addElementAtPath(working, parentPath, newEl, position);
        if (added == null) return fail("Failed to add element at path: " + parentPath);

        return ok()
                .put("message", "Element added")
                .put("elementId", newProps.optString("id"))
                .put("formJson", working);
    }

    /**
     * Merges the given properties into an existing element's properties map, key by key; keys that
     * are not mentioned keep their current values.
     */
    private JSONObject modifyElement(JSONObject input) {
        // Use formJson from properties
        JSONObject formJson = new JSONObject(getPropertyString("formJson"));
        if (formJson == null) return fail("formJson is required");

        String path = input.optString("element_path", "");
        JSONObject props = input.optJSONObject("properties");

        if (path.isEmpty()) return fail("element_path is required");
        if (props == null || props.isEmpty()) return fail("properties is required");

        JSONObject working = new JSONObject(formJson.toString());
        JSONObject el = getElementByPath(working, path);
        if (el == null) return fail("Element not found at path: " + path);

        JSONObject elProps = el.optJSONObject("properties");
        // An element that has no properties object gets one, so the merge below always has a
        // target.
        if (elProps == null) {
            elProps = new JSONObject();
            el.put("properties", elProps);
        }

        for (String k : props.keySet()) {
            elProps.put(k, normalize(props.get(k)));
        }

        return ok().put("message", "Element modified").put("formJson", working);
    }

    /**
     * Removes the element at element_path from its parent's elements array. The indexes of any
     * later siblings shift down by one, so paths captured before this call may no longer point to
     * the same elements.
     */
    private JSONObject removeElement(JSONObject input) {
        // Use formJson from properties
        JSONObject formJson = new JSONObject(getPropertyString("formJson"));
        if (formJson == null) return fail("formJson is required");

        String path = input.optString("element_path", "");
        if (path.isEmpty()) return fail("element_path is required");

        JSONObject working = new JSONObject(formJson.toString());
        boolean success = removeElementByPath(working, path);
        if (!success) return fail("Failed to remove element at path: " + path);

        return ok().put("message", "Element removed").put("formJson", working);
    }

    /**
     * Read-only lookup that returns the palette entry's label, propertyOptions and default
     * properties, so the agent can learn valid property keys before adding or modifying an
     * element.
     */
    private JSONObject getElementProperties(JSONObject input) {
        JSONObject palette = new JSONObject(getPropertyString("paletteElements"));
        if (palette == null) return fail("paletteElements is required");

        String elementType = input.optString("element_type", "");
        if (elementType.isEmpty()) return fail("element_type is required");

        JSONObject template = getElementFromPalette(palette, elementType);
        if (template == null) return fail("Element type not found: " + elementType);

        return ok()
                .put("className", elementType)
                .put("label", template.optString("label"))
                .put("propertyOptions", template.opt("propertyOptions"))
                .put("defaultProperties", template.opt("properties"));
    }

    /**
     * Reports the current app's forms, loaded using the appId and appVersion properties. If a
     * formId argument is given, the result holds that single form's table and column names;
     * otherwise it lists every form with its columns.
     */
    private JSONObject getFormDefinitions(JSONObject input) {
        String formId = input.optString("formId", "");

        try {
            // Load the app definition from the configured appId and appVersion
            AppDefinitionDao appDefinitionDao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // Long.parseLong throws on a missing or non-numeric appVersion; the outer catch turns
            // that into a failure result.
            AppDefinition appDef = appDefinitionDao.loadVersion(getPropertyString("appId"), Long.parseLong(getPropertyString("appVersion")));
            if (appDef == null) {
                return fail("No current app definition found. Make sure this is running in an app context.");
            }

            FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");

            JSONObject result = ok();
            result.put("appId", appDef.getAppId());
            result.put("appVersion", appDef.getVersion().toString());
            result.put("appName", appDef.getName());

            if (!formId.isEmpty()) {
                // Get specific form details
                FormDefinition formDef = formDefDao.loadById(formId, appDef);
                if (formDef == null) {
                    return fail("Form not found: " + formId + " in app " + appDef.getAppId());
                }

                String tableName = formDef.getTableName();
                // A form with no table name has no columns to look up, so the single-form request
                // fails here instead of querying with an empty name.
                if (tableName == null || tableName.trim().isEmpty()) {
                    return fail("Form has no table name: " + formId);
                }

                // Get the column names for this form
                Set<String> columnNames = (Set<String>) formDataDao.getFormDefinitionColumnNames(tableName);

                result.put("formId", formId);
                result.put("tableName", tableName);
                result.put("columnNames", new JSONArray(columnNames));

            } else {
                // List all form definitions in the app
                Collection<FormDefinition> formDefs = formDefDao.getFormDefinitionList(
                        null, appDef, null, null, null, null);

                if (formDefs == null || formDefs.isEmpty()) {
                    result.put("forms", new JSONArray());
                } else {
                    JSONArray formsArray = new JSONArray();
                    for (FormDefinition formDef : formDefs) {
                        JSONObject formInfo = new JSONObject();
                        formInfo.put("id", formDef.getId());
                        formInfo.put("tableName", formDef.getTableName());

                        // Get column names for each form
                        String tableName = formDef.getTableName();
                        if (tableName != null && !tableName.trim().isEmpty()) {
                            // Column lookups are caught per form in the list case, so one failing
                            // table records a columnError with an empty column list instead of
                            // failing the whole listing.
                            try {
                                Set<String> columnNames = (Set<String>) formDataDao.getFormDefinitionColumnNames(tableName);
                                formInfo.put("columnNames", new JSONArray(columnNames));
                            } catch (Exception e) {
                                formInfo.put("columnNames", new JSONArray());
                                formInfo.put("columnError", e.getMessage());
                            }
                        } else {
                            formInfo.put("columnNames", new JSONArray());
                        }

                        formsArray.put(formInfo);
                    }
                    result.put("forms", formsArray);
                }
            }

            return result;

        } catch (Exception e) {
            LogUtil.error(CLASS_NAME, e, "Error retrieving form definitions");
            return fail("Error retrieving form definitions: " + e.getMessage());
        }
    }

    // --------------------------- Helpers ---------------------------------

    private static JSONObject ok() {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String msg) {
        return new JSONObject().put("success", false).put("error", msg);
    }

    /**
     * Decides by substring match on the class name, so any class name containing Section, Column,
     * Subform or Grid gets an empty children array when it is added.
     */
    private static boolean isContainer(String className) {
        return className != null && (className.contains("Section") || className.contains("Column")
                || className.contains("Subform") || className.contains("Grid"));
    }

    private static boolean isColumnElement(String className) {
        return className != null && className.contains("Column");
    }

    /**
     * Anything whose class name does not contain Section, Column, Form, Subform or Grid counts as
     * a field and is subject to the column-placement guard in addElement.
     */
    private static boolean isFieldElement(String className) {
        if (className == null) return false;
        return !(className.contains("Section") || className.contains("Column")
                || className.contains("Form") || className.contains("Subform") || className.contains("Grid"));
    }

    /**
     * Counts the occurrences of "elements[" in the path. For example, "elements[0].elements[1]"
     * gives 2, and an empty path gives 0. Advancing idx by one after each match stops the same
     * occurrence from being counted twice.
     */
    private static int countPathDepth(String path) {
        if (path == null || path.isEmpty()) return 0;
        int count = 0;
        int idx = 0;
        while ((idx = path.indexOf("elements[", idx)) != -1) {
            count++;
            idx++;
        }
        return count;
    }

    /**
     * Converts a value to the form JSON's stored shape. Null becomes an empty string. Booleans and
     * any casing of "true" or "false" become the lowercase strings "true" or "false". Numbers and
     * other scalars become their string form, so 5 becomes "5". Arrays are returned unchanged.
     */
    private static Object normalize(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) return "";
        if (value instanceof JSONArray) return value;
        if (value instanceof Boolean) return ((Boolean) value) ? "true" : "false";
        if (value instanceof String) {
            String s = (String) value;
            if ("True".equals(s) || "true".equalsIgnoreCase(s)) return "true";
            if ("False".equals(s) || "false".equalsIgnoreCase(s)) return "false";
            return s;
        }
        // Nested objects are copied by re-parsing their text. A nested element that has a
        // className but no properties gets an empty properties object.
        if (value instanceof JSONObject) {
            JSONObject normalized = new JSONObject(value.toString());
            if (normalized.has("className") && !normalized.has("properties")) {
                normalized.put("properties", new JSONObject());
            }
            return normalized;
        }
        return String.valueOf(value);
    }

    /**
     * The palette maps each category key either to a single element object or to an array of them.
     * The first entry found whose className matches is returned, in key-iteration order.
     */
    private static JSONObject getElementFromPalette(JSONObject palette, String className) {
        if (palette == null || className == null) return null;
        for (String category : palette.keySet()) {
            Object v = palette.get(category);
            if (v instanceof JSONObject) {
                JSONObject obj = (JSONObject) v;
                if (className.equals(obj.optString("className"))) return obj;
            } else if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject el = arr.optJSONObject(i);
                    if (el != null && className.equals(el.optString("className"))) return el;
                }
            }
        }
        return null;
    }

    /**
     * Returns the path of the first child of the first top-level section that has any children.
     * For example, if section 0 is empty and section 1 has columns, the result is
     * "elements[1].elements[0]". Returns null if there is no such section.
     */
    private static String findFirstColumnPath(JSONObject formJson) {
        JSONArray sections = formJson.optJSONArray("elements");
        if (sections == null) return null;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section != null) {
                JSONArray cols = section.optJSONArray("elements");
                if (cols != null && !cols.isEmpty()) {
                    return "elements[" + i + "].elements[0]";
                }
            }
        }
        return null;
    }

    private static JSONObject addElementAtPath(JSONObject root, String parentPath, JSONObject element, int position) {
        // An empty path or the literal "elements" targets the form root itself.
        JSONObject parent = (parentPath == null || parentPath.isEmpty() || "elements".equals(parentPath))
                ? root
                : getElementByPath(root, parentPath);
        if (parent == null) return null;
        if (!root.has("elements")) root.put("elements", new JSONArray());

        JSONArray elements = parent.optJSONArray("elements");
        if (elements == null) {
            elements = new JSONArray();
            parent.put("elements", elements);
        }
        // An in-range position rebuilds the array with the element inserted before that index. For
        // example, inserting at position 1 into [a, b, c] gives [a, new, b, c]. A negative
        // position, or one equal to or beyond the length, appends instead.
        if (position >= 0 && position < elements.length()) {
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < position; i++) newArr.put(elements.get(i));
            newArr.put(element);
            for (int i = position; i < elements.length(); i++) newArr.put(elements.get(i));
            parent.put("elements", newArr);
        } else {
            elements.put(element);
        }
        return element;
    }

    /**
     * Walks the path from the root one dot-separated segment at a time, descending into
     * elements[n] at each step. It returns null on any segment of another form or on an
     * out-of-range index. A non-numeric index throws from parseInt instead.
     */
    private static JSONObject getElementByPath(JSONObject root, String path) {
        if (path == null || path.isEmpty()) return root;
        String[] parts = path.split("\\.");
        JSONObject current = root;
        for (String part : parts) {
            if (part.startsWith("elements[") && part.endsWith("]")) {
                int idx = Integer.parseInt(part.substring("elements[".length(), part.length() - 1));
                JSONArray arr = current.optJSONArray("elements");
                if (arr == null || idx < 0 || idx >= arr.length()) return null;
                current = arr.optJSONObject(idx);
                if (current == null) return null;
            } else {
                return null;
            }
        }
        return current;
    }

    private static boolean removeElementByPath(JSONObject root, String path) {
        // Splits off the last segment as the index to remove. For example,
        // "elements[0].elements[2]" gives parent "elements[0]" and index 2, while "elements[2]"
        // has no dot and removes from the root.
        int lastDot = path.lastIndexOf('.');
        String parentPath = lastDot > 0 ? path.substring(0, lastDot) : "";
        String indexPart = lastDot > 0 ? path.substring(lastDot + 1) : path;

        if (!indexPart.startsWith("elements[") || !indexPart.endsWith("]")) return false;
        int idx = Integer.parseInt(indexPart.substring("elements[".length(), indexPart.length() - 1));
        JSONObject parent = parentPath.isEmpty() ? root : getElementByPath(root, parentPath);
        if (parent == null) return false;
        JSONArray arr = parent.optJSONArray("elements");
        if (arr == null || idx < 0 || idx >= arr.length()) return false;
        arr.remove(idx);
        return true;
    }
}
