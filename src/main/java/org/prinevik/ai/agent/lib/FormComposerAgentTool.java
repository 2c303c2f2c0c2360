package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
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
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool plugin exposing incremental Form Builder mutation operations so an AI
 * agent can construct a form one element at a time rather than generating the
 * entire form JSON in a single shot.
 *
 * Intended workflow:
 *   1. init_form           – create the form shell and get a formId
 *   2. add_section (×N)    – add each section and get its sectionId
 *   3. add_field   (×M/sec)– add fields inside each section
 *   4. remove_element      – fix mistakes
 *   5. get_current_form    – inspect current state
 *   6. apply_form_json     – bulk alternative: apply complete form JSON directly
 *
 * Thread safety
 * ─────────────
 * Form state is held in a ThreadLocal (CAPTURED_FORM), one form under
 * construction per thread at a time. FORM_MODIFIED is set to true by every
 * successful mutation.
 *
 * Element reference
 * ─────────────────
 *   Form        : className: "org.prinevik.apps.form.model.Form"
 *                 properties: { id, name, tableName, storeBinder, loadBinder }
 *   Section     : className: "org.prinevik.apps.form.model.Section"
 *                 properties: { id, label }
 *                 elements: [Column, Column, …]
 *   Column      : className: "org.prinevik.apps.form.model.Column"
 *                 properties: { width: "50%", id: "{sectionId}_colN" }
 *                 elements: [field, field, …]
 *   Fields      : className + properties (id, label + type-specific props)
 *
 * Named functions
 * ────────────────
 * 1. init_form       – create form shell
 * 2. add_section     – add section (1 column by default; 50% each for 2 columns)
 * 3. add_field       – add field to a section/column
 * 4. remove_element  – remove a section or field by id
 * 5. update_element  – fallback property merge into any element by id
 * 6. get_current_form – return current form JSON
 * 7. apply_form_json – bulk: apply complete form JSON (alternative to steps 2–4)
 */
public class FormComposerAgentTool extends AgentToolAbstract {

    /** Holds the in-progress form JSON tree. */
    public static final ThreadLocal<JSONObject> CAPTURED_FORM = new ThreadLocal<>();

    /** Set true by every successful mutation of the captured form. */
    public static final ThreadLocal<Boolean> FORM_MODIFIED = new ThreadLocal<>();

    /** [appId, appVersion] of the app being built. */
    public static final ThreadLocal<String[]> APP_CONTEXT = new ThreadLocal<>();

    /** Set by add_section with the section's position and, when reported, the planned total. */
    public static final ThreadLocal<JSONObject> SECTION_PROGRESS = new ThreadLocal<>();

    /**
     * Returns and clears the section-progress payload published by the most recent
     * add_section call on this thread, or null if none was reported.
     */
    public static JSONObject takeSectionProgress() {
        // Reading clears the value, so each progress payload is returned at most once, and a later
        // call on the same thread sees null until add_section runs again.
        JSONObject val = SECTION_PROGRESS.get();
        SECTION_PROGRESS.remove();
        return val;
    }

    /**
     * The user's original request for the current turn. Used to decide whether a
     * table-name change the model made (apply_form_json / update_element) was
     * actually asked for – it is applied only when the request mentions a table.
     */
    public static final ThreadLocal<String> USER_REQUEST = new ThreadLocal<>();

    @Override
    public String getName() {
        return "FormComposerAgentTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(),
                                        "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-file-alt\"></i>";
    }

    @Override
    public String getLabel() {
        return "Form Composer";
    }

    public String getDescription() {
        return "Incremental mutation tools for building Prinevik forms element by element.";
    }

    @Override
    public String getPropertyOptions() {
        return "[]";
    }

    /** Hidden: only for Form Composer use case. */
    @Override
    public Boolean isHidden() { return true; }

    /** Mutates the per-thread form under construction. Must run serially. */
    @Override
    public boolean isParallelSafe() { return false; }

    @Override
    public String getInfoTemplate() {
        return "<div><dl>"
                + "<dt>Name</dt><dd>FormComposerAgentTool</dd>"
                + "<dt>Description</dt><dd>Incremental form mutation tools</dd>"
                + "</dl></div>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        Function initForm = new Function("init_form",
                "Start a new, empty form. Call FIRST for new forms. Returns formId. "
                        + "It is saved with the finished form, not before.");
        initForm.addParameter("name", Function.ParameterType.STRING,
                "Human-readable form name.");
        initForm.addParameter("tableName", Function.ParameterType.STRING,
                "DB table name (lowercase, underscores). Derived from name if omitted.");
        initForm.addParameter("description", Function.ParameterType.STRING,
                "Optional description.");
        functions.add(initForm.orchestratorOnly());

        Function addSection = new Function("add_section",
                "Add a section to the current form. Builder updates live. "
                        + "Returns sectionId for add_field calls.");
        addSection.addParameter("label", Function.ParameterType.STRING,
                "Section heading.");
        addSection.addParameter("numberOfColumns", Function.ParameterType.STRING,
                "Equal-width columns: '1', '2', or '3'. Defaults to '1'.");
        addSection.addParameter("totalSections", Function.ParameterType.STRING,
                "Optional. How many sections you plan to add in this request in all, so the user "
                        + "sees 'Building section 2 of 3'.");
        functions.add(addSection);

        Function addField = new Function("add_field",
                "Add a field to a section column. Builder updates live. "
                        + "IMPORTANT: If the user requests specific field behavior "
                        + "(numeric only, required, max length, specific options, validation, etc.), "
                        + "call get_element_definition(fieldType) BEFORE this call to confirm the exact "
                        + "property key names, then pass them in the 'properties' parameter. "
                        + "The response always includes a 'availableProperties' hint listing every "
                        + "configurable property for this field type — "
                        + "use update_element() if you need to set properties you missed.");
        addField.addParameter("sectionId", Function.ParameterType.STRING,
                "sectionId returned by add_section.");
        addField.addParameter("columnIndex", Function.ParameterType.STRING,
                "0-based column index. Defaults to '0'.");
        addField.addParameter("fieldType", Function.ParameterType.STRING,
                "Full or simple className (e.g. 'TextField', 'SelectBox', 'DatePicker', 'FileUpload').");
        addField.addParameter("id", Function.ParameterType.STRING,
                "Unique field id (snake_case, e.g. 'employee_name').");
        addField.addParameter("label", Function.ParameterType.STRING,
                "Field label (Title Case).");
        addField.addParameter("properties", Function.ParameterType.STRING,
                "Optional JSON of additional properties (validators, options, defaultValue, etc.).");
        functions.add(addField);

        Function removeElement = new Function("remove_element",
                "Remove a section or field by id.");
        removeElement.addParameter("elementId", Function.ParameterType.STRING,
                "id of the section or field to remove.");
        functions.add(removeElement);

        Function updateElement = new Function("update_element",
                "Fallback: merge properties into any form element by id. "
                        + "Use when a skill specifies property changes not covered by other tools, "
                        + "or when the user asks for something not handled elsewhere (e.g. required "
                        + "field, validator, default value). To CONVERT a field to a different type "
                        + "(e.g. text field -> password field), include a \"className\" or "
                        + "\"fieldType\" key with the target type (full or simple className, same as "
                        + "add_field's fieldType) — it is applied to the element's type, not merged "
                        + "as a property. Only pass properties to change — others are preserved. "
                        + "Call get_current_form() first if needed.");
        updateElement.addParameter("elementId", Function.ParameterType.STRING,
                "id of the section or field to update.");
        updateElement.addParameter("properties", Function.ParameterType.STRING,
                "JSON key-value pairs to merge. "
                        + "Example: {\"placeholder\":\"e.g. EMP-0001\"}. "
                        + "Required is a validator: "
                        + "{\"validator\":{\"className\":\"org.joget.apps.form.lib.DefaultValidator\","
                        + "\"properties\":{\"mandatory\":\"true\",\"type\":\"\",\"message\":\"This field is required\"}}}. "
                        + "To change field type: {\"className\":\"PasswordField\"}");
        functions.add(updateElement);

        Function getCurrentForm = new Function("get_current_form",
                "Return current form JSON. Call before targeted edits to inspect structure.");
        functions.add(getCurrentForm);

        Function applyJson = new Function("apply_form_json",
                "DESTRUCTIVE: erases ALL existing form content and replaces it entirely. "
                        + "FORBIDDEN for editing an existing form — use add_field, update_element, "
                        + "or remove_element instead. "
                        + "ONLY call this when: (1) the user says 'rebuild from scratch' / "
                        + "'replace the whole form', or (2) the user provides an image/spec for "
                        + "a completely new form. "
                        + "Must be the complete top-level Form JSON.");
        applyJson.addParameter("form", Function.ParameterType.STRING,
                "Complete form as a JSON string (top-level Form node with all elements).");
        functions.add(applyJson);

        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call)
            throws AgentException {
        // Every function runs inside the composer policy guard, which is given both per-thread
        // form holders.
        return ComposerPluginPolicy.guardToolCall(() -> executeFunction(call), null,
                CAPTURED_FORM, FORM_MODIFIED);
    }

    /**
     * Routes the call to the matching internal method. Invoked through
     * {@link #execute}, which wraps it in the composer policy guard.
     */
    private String executeFunction(ToolExecution call) throws AgentException {
        String name = call.getName();
        // Unknown function names return an error JSON instead of throwing.
        switch (name) {
            case "init_form":        return fnInitForm(call.getArguments());
            case "add_section":      return fnAddSection(call.getArguments());
            case "add_field":        return fnAddField(call.getArguments());
            case "remove_element":   return fnRemoveElement(call.getArguments());
            case "update_element":   return fnUpdateElement(call.getArguments());
            case "get_current_form": return fnGetCurrentForm();
            case "apply_form_json":  return fnApplyFormJson(call.getArguments());
            default:
                JSONObject unknown = new JSONObject();
                unknown.put("status", "error");
                unknown.put("message", "Unknown function: " + name);
                return unknown.toString();
        }
    }

    // ─── 1. init_form ─────────────────────────────────────────────────────────

    String fnInitForm(JSONObject args) throws AgentException {
        // optString falls back to the default only when the key is missing or null. An explicit ""
        // name is kept, and its id falls back to "form".
        String name        = args.optString("name", "New Form");
        String tableName   = args.optString("tableName", "");
        String description = args.optString("description", "");

        // Without an app context, appId is "" and version is "1", so the lookup is made with an
        // empty app id.
        String[] ctx     = APP_CONTEXT.get();
        String   appId   = (ctx != null) ? ctx[0] : "";
        String   version = (ctx != null) ? ctx[1] : "1";

        try {
            AppDefinitionDao appDefDao = (AppDefinitionDao)
                    AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // An empty version string is read as 1. A non-numeric version throws
            // NumberFormatException, which the generic catch below wraps in an AgentException.
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(version.isEmpty() ? "1" : version));
            if (appDef == null) {
                throw new AgentException("App not found: appId=" + appId);
            }

            // Generate a safe, unique formId from the name
            FormDefinitionDao formDao = (FormDefinitionDao)
                    AppUtil.getApplicationContext().getBean("formDefinitionDao");
            // Example: "Employee Leave Request!" becomes "employee_leave_request". A name with no
            // letters or digits ends up empty and falls back to "form".
            String baseId = name.toLowerCase()
                    .replaceAll("[^a-z0-9]", "_")
                    .replaceAll("_+", "_")
                    .replaceAll("^_|_$", "");
            if (baseId.isEmpty()) baseId = "form";
            String formId = baseId;
            int suffix = 2;
            // Only saved forms in this app version are probed. Example: with "leave" and "leave_2"
            // already saved, the new id is "leave_3".
            while (formDao.loadById(formId, appDef) != null) {
                formId = baseId + "_" + (suffix++);
            }

            // The derived table name uses the final suffixed id, e.g. "tbl_leave_3".
            if (tableName.isEmpty()) tableName = "tbl_" + formId;

            // Build empty form skeleton
            JSONObject formJson = buildEmptyFormJson(formId, name, tableName, description);

            // This replaces any form already in progress on this thread. Nothing is persisted
            // here.
            CAPTURED_FORM.set(formJson);
            FORM_MODIFIED.set(true);

            LogUtil.info(getClassName(), "init_form: started form id=" + formId + " in app=" + appId);

            JSONObject resp = new JSONObject();
            resp.put("status", "ok");
            resp.put("formId", formId);
            resp.put("tableName", tableName);
            resp.put("message", "Form '" + name + "' started with id: " + formId
                    + ". Now add sections with add_section, then populate each with add_field.");
            return resp.toString();

        } catch (AgentException e) {
            // The AgentException is rethrown as is, so "App not found" is not wrapped a second
            // time by the generic catch.
            throw e;
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "init_form failed");
            throw new AgentException("init_form failed: " + e.getMessage());
        }
    }

    // ─── 2. add_section ───────────────────────────────────────────────────────

    private String fnAddSection(JSONObject args) {
        String label     = args.optString("label", "Section");
        int numCols;
        try {
            // Column count is clamped to 1..3: "abc" and "0" give 1, "5" gives 3.
            numCols = Integer.parseInt(args.optString("numberOfColumns", "1").trim());
        } catch (NumberFormatException e) {
            numCols = 1;
        }
        if (numCols < 1) numCols = 1;
        if (numCols > 3) numCols = 3;

        JSONObject form = CAPTURED_FORM.get();
        if (form == null) return errorJson("No form in progress. Call init_form first.");

        // Generate unique section id
        String baseId = label.toLowerCase()
                .replaceAll("[^a-z0-9]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
        if (baseId.isEmpty()) baseId = "section";
        // Uniqueness is checked against every id in the tree, including the form's and the
        // columns' ids. A second "Details" section becomes "details_2".
        String sectionId = uniqueElementId(form, baseId);

        // Build column widths
        String[] widths;
        if (numCols == 1) {
            widths = new String[]{"100%"};
        } else if (numCols == 2) {
            widths = new String[]{"50%", "50%"};
        } else {
            // 33 + 33 + 34 keeps the widths summing to 100%.
            widths = new String[]{"33%", "33%", "34%"};
        }

        // Build columns
        JSONArray columns = new JSONArray();
        for (int i = 0; i < numCols; i++) {
            JSONObject col = new JSONObject();
            col.put("className", "org.prinevik.apps.form.model.Column");
            JSONObject colProps = new JSONObject();
            // Column ids are 1-based ("_col1"), while add_field's columnIndex is 0-based.
            colProps.put("id", sectionId + "_col" + (i + 1));
            colProps.put("width", widths[i]);
            col.put("properties", colProps);
            col.put("elements", new JSONArray());
            columns.put(col);
        }

        // Build section element
        JSONObject section = new JSONObject();
        section.put("className", "org.prinevik.apps.form.model.Section");
        JSONObject secProps = new JSONObject();
        secProps.put("id", sectionId);
        secProps.put("label", label);
        section.put("properties", secProps);
        section.put("elements", columns);

        // Insert section into form
        JSONArray formElements = form.optJSONArray("elements");
        if (formElements == null) {
            formElements = new JSONArray();
            form.put("elements", formElements);
        }
        // Sections are appended, so their order follows the order of add_section calls.
        formElements.put(section);

        // Publish section progress; the total is only reported when it is not below the current index.
        int total = 0;
        try { total = Integer.parseInt(args.optString("totalSections", "0").trim()); } catch (NumberFormatException e) { total = 0; }
        JSONObject progress = new JSONObject().put("index", sectionCount(formElements)).put("label", label);
        // The index is the 1-based position of this section among all sections after insertion. A
        // missing, zero or unparsable totalSections becomes 0, which is never >= 1, so "total" is
        // omitted. Example: totalSections "3" on the second section gives {index:2, total:3},
        // while "1" on the second section gives no total.
        if (total >= sectionCount(formElements)) { progress.put("total", total); }
        SECTION_PROGRESS.set(progress);

        // The form object has been mutated in place. The set keeps the thread's reference pointing
        // at it.
        CAPTURED_FORM.set(form);
        FORM_MODIFIED.set(true);

        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        resp.put("sectionId", sectionId);
        resp.put("message", "Section '" + label + "' added with " + numCols + " column(s). "
                + "Use sectionId='" + sectionId + "' in add_field calls.");
        return resp.toString();
    }

    // ─── 3. add_field ─────────────────────────────────────────────────────────

    private String fnAddField(JSONObject args) {
        String sectionId    = args.optString("sectionId", "");
        int columnIndex;
        try {
            // An unparsable columnIndex falls back to 0. Out-of-range values are clamped later by
            // findColumn.
            columnIndex = Integer.parseInt(args.optString("columnIndex", "0").trim());
        } catch (NumberFormatException e) {
            columnIndex = 0;
        }
        String fieldType    = args.optString("fieldType", "TextField");
        String fieldId      = args.optString("id", "");
        String fieldLabel   = args.optString("label", "");
        String propsStr     = args.optString("properties", "");

        JSONObject form = CAPTURED_FORM.get();
        if (form == null) return errorJson("No form in progress. Call init_form first.");

        // Generate field id if not provided
        if (fieldId.isEmpty()) {
            String base = fieldLabel.toLowerCase()
                    .replaceAll("[^a-z0-9]", "_")
                    .replaceAll("_+", "_")
                    .replaceAll("^_|_$", "");
            // An empty label gives "field", then "field_2" and so on.
            if (base.isEmpty()) base = "field";
            fieldId = uniqueElementId(form, base);
        }

        // Resolve className – match by full className or simple name
        String className = resolveFieldClassName(fieldType);

        // Merge component definition defaults with explicit caller properties
        JSONObject fieldProps = getPaletteDefaults(className);   // { name: value, … }
        fieldProps.put("id", fieldId);
        fieldProps.put("label", fieldLabel);

        // Overlay caller-supplied extra properties (validators, options, etc.)
        if (!propsStr.isEmpty()) {
            try {
                JSONObject extra = new JSONObject(propsStr);
                // Sanitizing happens before the merge, so a non-object validator or binder from
                // the caller never reaches the field and cannot displace a palette default.
                sanitizeObjectProperties(extra);
                for (String key : extra.keySet()) {
                    fieldProps.put(key, extra.get(key));
                }
            } catch (Exception ignore) {
                LogUtil.warn(getClassName(),
                        "add_field: could not parse extra properties JSON: " + propsStr);
            }
        }

        JSONObject field = new JSONObject();
        field.put("className", className);
        field.put("properties", fieldProps);
        field.put("elements", new JSONArray());

        // Find target column
        JSONObject targetColumn = findColumn(form, sectionId, columnIndex);
        // findColumn clamps the index into range, so null here only means no top-level section has
        // this id or that section has no columns. No element has been added to the form yet at
        // this point.
        if (targetColumn == null) {
            return errorJson("Section '" + sectionId + "' not found or column index out of range.");
        }

        JSONArray colElements = targetColumn.optJSONArray("elements");
        if (colElements == null) {
            colElements = new JSONArray();
            targetColumn.put("elements", colElements);
        }
        colElements.put(field);

        CAPTURED_FORM.set(form);
        FORM_MODIFIED.set(true);

        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        resp.put("fieldId", fieldId);
        resp.put("message", "Field '" + fieldLabel + "' (" + className + ") added to section '"
                + sectionId + "', column " + columnIndex + ".");

        // Include a concise hint about additional properties available for this field type
        String propHint = buildPropertyHint(className);
        if (!propHint.isEmpty()) {
            resp.put("availableProperties", propHint);
            resp.put("tip", "If you need to configure this field (e.g. make it required, numeric, "
                    + "set options), call update_element('" + fieldId + "', {\"propertyName\": \"value\"}) "
                    + "using the names above.");
        }

        return resp.toString();
    }

    // ─── 4. remove_element ────────────────────────────────────────────────────

    private String fnRemoveElement(JSONObject args) {
        String elementId = args.optString("elementId", "");
        if (elementId.isEmpty()) return errorJson("elementId is required.");

        JSONObject form = CAPTURED_FORM.get();
        if (form == null) return errorJson("No form in progress.");

        // Only descendants are searched, so the root form itself can never be removed. Columns and
        // nested elements can be removed.
        boolean removed = removeById(form, elementId);
        if (!removed) return errorJson("Element with id '" + elementId + "' not found.");

        CAPTURED_FORM.set(form);
        FORM_MODIFIED.set(true);
        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        resp.put("message", "Element '" + elementId + "' removed.");
        return resp.toString();
    }

    // ─── 5. update_element ────────────────────────────────────────────────────

    private String fnUpdateElement(JSONObject args) {
        String elementId = args.optString("elementId", "");
        String propsStr  = args.optString("properties", "");
        if (elementId.isEmpty()) return errorJson("elementId is required.");

        JSONObject form = CAPTURED_FORM.get();
        if (form == null) return errorJson("No form in progress.");

        // The root form node carries the form id/table name — allow it to be
        // targeted. Drop a refused table-name change and report it in the response.
        JSONObject rootProps = form.optJSONObject("properties");
        // findById only searches descendants, so the root form has to be matched by its own id
        // here. Only this path runs the table-name check. On a section or field, a "tableName" key
        // is merged as an ordinary property.
        boolean isRoot = rootProps != null
                && elementId.equals(rootProps.optString("id"));
        JSONObject target = isRoot ? form : findById(form, elementId);
        if (target == null) return errorJson("Element with id '" + elementId + "' not found.");

        String note = "";
        if (!propsStr.isEmpty()) {
            try {
                JSONObject updates = new JSONObject(propsStr);
                sanitizeObjectProperties(updates);
                if (isRoot && updates.has("tableName")) {
                    String refusal = tableNameRefusal(
                            rootProps.optString("tableName", ""),
                            updates.optString("tableName", ""),
                            USER_REQUEST.get(),
                            otherFormTables(rootProps.optString("id", "")));
                    // A refused table name is dropped while the other updates still apply, and the
                    // refusal text is appended to the success message.
                    if (refusal != null) {
                        updates.remove("tableName");
                        note = refusal;
                    }
                }

                // "className" (or its "fieldType" alias) means "convert this element to
                // a different field type" — apply it to the element's className, NOT as a
                // property. resolveFieldClassName maps a simple type name to its full
                // className, same as add_field.
                for (String typeKey : new String[]{"className", "fieldType"}) {
                    if (updates.has(typeKey)) {
                        String requestedType = updates.optString(typeKey, "");
                        updates.remove(typeKey);
                        if (!requestedType.isEmpty()) {
                            target.put("className", resolveFieldClassName(requestedType));
                        }
                    }
                }

                JSONObject props = target.optJSONObject("properties");
                if (props == null) {
                    props = new JSONObject();
                    target.put("properties", props);
                }
                // The merge is shallow: a nested object such as "validator" replaces the existing
                // one whole.
                for (String key : updates.keySet()) {
                    props.put(key, updates.get(key));
                }
            } catch (Exception e) {
                return errorJson("Could not parse properties JSON: " + e.getMessage());
            }
        }

        // An empty properties string still reaches this point, so the element is reported as
        // updated and the form is marked modified.
        CAPTURED_FORM.set(form);
        FORM_MODIFIED.set(true);
        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        resp.put("message", "Element '" + elementId + "' updated." + (note.isEmpty() ? "" : (" " + note)));
        return resp.toString();
    }

    // ─── 6. get_current_form ──────────────────────────────────────────────────

    private String fnGetCurrentForm() {
        JSONObject form = CAPTURED_FORM.get();
        if (form == null) {
            JSONObject empty = new JSONObject();
            empty.put("status", "empty");
            empty.put("message", "No form is currently being built. Call init_form first.");
            return empty.toString();
        }
        JSONObject resp = new JSONObject();
        resp.put("status", "ok");
        // The live form object is embedded, and toString serializes its current state.
        resp.put("form", form);
        return resp.toString();
    }

    // ─── 7. apply_form_json ──────────────────────────────────────────────────

    private String fnApplyFormJson(JSONObject args) {
        // Parses the `form` string argument, captures it in CAPTURED_FORM and
        // marks FORM_MODIFIED; nothing is saved here.
        LogUtil.debug(getClassName(), "[FORM-TOOL] apply_form_json called");

        String note = "";
        String formStr = args.optString("form", "").trim();
        // An empty or unparsable form argument leaves the captured form unchanged and is answered
        // with an error.
        if (!formStr.isEmpty()) {
            try {
                JSONObject replacement = new JSONObject(formStr);
                // Before replacing, keep the table name if the request did not ask for it.
                note = keepTableName(replacement, CAPTURED_FORM.get(), USER_REQUEST.get());
                CAPTURED_FORM.set(replacement);
                FORM_MODIFIED.set(true);
            } catch (Exception e) {
                // Invalid JSON leaves the captured form unchanged.
                LogUtil.warn(getClassName(),
                        "apply_form_json: could not parse form parameter as JSON: " + e.getMessage());
                return errorJson("Could not parse form JSON: " + e.getMessage());
            }
        } else {
            return errorJson("form is required.");
        }

        JSONObject ack = new JSONObject();
        ack.put("status", "ok");
        ack.put("message", "Form received. Respond with a plain-text description only." + (note.isEmpty() ? "" : (" " + note)));
        return ack.toString();
    }

    /**
     * The reason to refuse a table-name change, or null if the change is acceptable.
     * <p>A new table name is refused when the request does not mention a table (the
     * user did not ask for it), or when another form in the app already uses it.</p>
     */
    static String tableNameRefusal(String current, String requested, String userRequest,
            Set<String> usedByOtherForms) {
        // A null, blank or unchanged requested name is never refused. Through keepTableName, this
        // means a replacement form with no tableName keeps none; the previous name is not carried
        // over.
        if (requested == null || requested.trim().isEmpty() || requested.equals(current)) {
            return null;
        }
        // The request check is a case-insensitive substring test, so any mention of "table"
        // counts: "rename the table to hr_leave" allows the change, and so do "tables" or
        // "timetable". Without such a mention, every change to a new non-blank name is refused.
        if (userRequest == null || !userRequest.toLowerCase().contains("table")) {
            return "The table name was NOT changed (kept '" + current + "'): "
                    + "the user did not ask to change it. Tell the user, in plain words, "
                    + "what was and was not changed.";
        }
        // Comparison trims the requested name and ignores case. The form being edited is already
        // excluded by otherFormTables, so keeping its own table is not a collision.
        for (String other : usedByOtherForms) {
            if (other.equalsIgnoreCase(requested.trim())) {
                return "The table name was NOT changed (kept '" + current + "'): '" + requested
                        + "' is already used by another form in this app. Tell the user it is taken and ask for a different name.";
            }
        }
        return null;
    }

    /**
     * Keep the current table name on a replacement doc when the change is refused
     * by {@link #tableNameRefusal}. Returns an advisory note, or "".
     */
    static String keepTableName(JSONObject replacement, JSONObject previous, String userRequest) {
        // With no previous form or no previous tableName there is nothing to protect, so the
        // replacement is left as is.
        if (replacement == null || previous == null) return "";
        JSONObject oldProps = previous.optJSONObject("properties");
        if (oldProps == null) return "";
        JSONObject newProps = replacement.optJSONObject("properties");
        // This makes sure properties exists so the restore below has somewhere to write.
        if (newProps == null) { newProps = new JSONObject(); replacement.put("properties", newProps); }
        String current = oldProps.optString("tableName", "");
        if (current.isEmpty()) return "";
        String requested = newProps.optString("tableName", "");
        String refusal = tableNameRefusal(current, requested, userRequest,
                otherFormTables(oldProps.optString("id", "")));
        if (refusal == null) return "";
        newProps.put("tableName", current); // keep the existing table name
        return refusal;
    }

    /** The table names used by the app's OTHER forms, to detect a collision. */
    private static Set<String> otherFormTables(String ownFormId) {
        Set<String> tables = new HashSet<>();
        try {
            String[] ctx = APP_CONTEXT.get();
            // A missing app context, an unknown app or any lookup failure yields an empty set, and
            // then no collision is ever reported.
            if (ctx == null || ctx[0].isEmpty()) return tables;
            AppDefinitionDao appDefDao = (AppDefinitionDao)
                    AppUtil.getApplicationContext().getBean("appDefinitionDao");
            AppDefinition appDef = appDefDao.loadVersion(ctx[0],
                    Long.parseLong(ctx[1].isEmpty() ? "1" : ctx[1]));
            if (appDef == null) return tables;
            FormDefinitionDao formDao = (FormDefinitionDao)
                    AppUtil.getApplicationContext().getBean("formDefinitionDao");
            for (FormDefinition def : formDao.getFormDefinitionList(
                    null, appDef, null, null, null, null)) {
                // Skipping the form's own id lets it keep or re-save its existing table without a
                // conflict.
                if (!def.getId().equals(ownFormId) && def.getTableName() != null) {
                    tables.add(def.getTableName());
                }
            }
        } catch (Exception e) {
            LogUtil.warn(FormComposerAgentTool.class.getName(),
                    "Could not read the app's form tables: " + e.getMessage());
        }
        return tables;
    }

    /** Number of top-level form elements that are sections. */
    private static int sectionCount(JSONArray formElements) {
        int count = 0;
        for (int i = 0; i < formElements.length(); i++) {
            JSONObject e = formElements.optJSONObject(i);
            // Only Section elements are counted. Other top-level elements do not shift the index.
            if (e != null && "org.prinevik.apps.form.model.Section".equals(e.optString("className"))) {
                count++;
            }
        }
        return count;
    }

    // ─── Element helpers ──────────────────────────────────────────────────────

    /** Build the minimal Form JSON skeleton used by init_form. */
    private JSONObject buildEmptyFormJson(String formId, String name, String tableName, String description) {
        JSONObject formJson = new JSONObject();
        formJson.put("className", "org.prinevik.apps.form.model.Form");

        JSONObject props = new JSONObject();
        props.put("id", formId);
        props.put("name", name);
        props.put("tableName", tableName);
        if (!description.isEmpty()) {
            props.put("description", description);
        }

        JSONObject binder = new JSONObject();
        binder.put("className", "org.prinevik.apps.form.lib.WorkflowFormBinder");
        binder.put("properties", new JSONObject());
        // Store and load binders share one JSONObject instance, so a later in-memory change to one
        // also shows in the other.
        props.put("storeBinder", binder);
        props.put("loadBinder", binder);

        formJson.put("properties", props);
        formJson.put("elements", new JSONArray());
        return formJson;
    }

    /**
     * Map a user-supplied field type (short name like "TextField" or full
     * className) to the full className. Defaults to TextField if empty.
     */
    private String resolveFieldClassName(String fieldType) {
        if (fieldType == null || fieldType.isEmpty()) {
            return "org.prinevik.apps.form.lib.TextField";
        }
        // Try exact match against PALETTE_ELEMENTS keys (full className)
        JSONObject palette = FormComposerContextTool.PALETTE_ELEMENTS.get();
        if (palette != null) {
            // An exact full-name key wins first. Otherwise the first palette key whose last
            // segment matches, ignoring case, is used. With two keys sharing a simple name, the
            // winner depends on keySet order.
            if (palette.has(fieldType)) {
                return fieldType;
            }
            // Match by simple name (last segment)
            String simpleInput = fieldType.contains(".")
                    ? fieldType.substring(fieldType.lastIndexOf('.') + 1)
                    : fieldType;
            for (String key : palette.keySet()) {
                String simpleKey = key.contains(".")
                        ? key.substring(key.lastIndexOf('.') + 1)
                        : key;
                if (simpleKey.equalsIgnoreCase(simpleInput)) {
                    return key;
                }
            }
        }
        // Fall back: treat as full className if it looks like one, otherwise assume org.prinevik.apps.form.lib
        if (!fieldType.contains(".")) {
            return "org.prinevik.apps.form.lib." + fieldType;
        }
        return fieldType;
    }

    /**
     * Return flat { name: value } pairs for the default properties of className
     * from its PALETTE_ELEMENTS entry.
     */
    private JSONObject getPaletteDefaults(String className) {
        JSONObject result = new JSONObject();
        JSONObject palette = FormComposerContextTool.PALETTE_ELEMENTS.get();
        if (palette == null) return result;
        JSONObject comp = palette.optJSONObject(className);
        if (comp == null) return result;

        // Preferred: extract from the definition's "properties" defaults block.
        JSONObject propDefaults = comp.optJSONObject("properties");
        // A non-empty "properties" block is used alone, and propertyOptions is consulted only when
        // it is absent or empty.
        if (propDefaults != null && propDefaults.length() > 0) {
            for (String k : propDefaults.keySet()) {
                result.put(k, propDefaults.get(k));
            }
            return result;
        }

        // Fallback: scan propertyOptions for field-level "value" defaults.
        JSONArray propOpts = comp.optJSONArray("propertyOptions");
        if (propOpts != null) scanPropertyOptionDefaults(propOpts, result);
        return result;
    }

    /**
     * Scan the propertyOptions of className and return a comma-separated list of
     * up to 20 distinct property names. Used by add_field to hint the agent about
     * what else can be configured on the element after creation.
     */
    private String buildPropertyHint(String className) {
        JSONObject palette = FormComposerContextTool.PALETTE_ELEMENTS.get();
        if (palette == null) return "";
        JSONObject comp = palette.optJSONObject(className);
        if (comp == null) return "";

        List<String> names = new ArrayList<>();
        JSONArray propOpts = comp.optJSONArray("propertyOptions");
        if (propOpts != null) scanPropertyNames(propOpts, names);
        return String.join(", ", names);
    }

    /** Recursively collect property names from a propertyOptions array. */
    private void scanPropertyNames(JSONArray propOpts, List<String> names) {
        // The 20-name cap is shared across recursion through the same list, so nested groups stop
        // adding once it is reached.
        for (int i = 0; i < propOpts.length() && names.size() < 20; i++) {
            Object item = propOpts.opt(i);
            if (!(item instanceof JSONObject)) continue;
            JSONObject obj = (JSONObject) item;
            String name = obj.optString("name", "");
            if (!name.isEmpty() && !names.contains(name)) names.add(name);
            // Nested property groups (e.g. grid.properties)
            JSONArray nested = obj.optJSONArray("properties");
            if (nested != null) scanPropertyNames(nested, names);
        }
    }

    /** Walk a propertyOptions array and copy field-level "value" defaults into result. */
    private void scanPropertyOptionDefaults(JSONArray propOpts, JSONObject result) {
        for (int i = 0; i < propOpts.length(); i++) {
            Object item = propOpts.opt(i);
            if (!(item instanceof JSONObject)) continue;
            JSONObject obj = (JSONObject) item;
            String name = obj.optString("name", "");
            if (!name.isEmpty()) {
                // Options without a "value" are skipped, and non-string values are stored as their
                // string form. A nested option with the same name overwrites an earlier default.
                String val = obj.optString("value", null);
                if (val != null) result.put(name, val);
            }
            // Nested property groups (e.g. grid.properties)
            JSONArray nested = obj.optJSONArray("properties");
            if (nested != null) scanPropertyOptionDefaults(nested, result);
        }
    }

    /**
     * Return a unique element id within the form, appending a numeric suffix
     * if baseId collides with an existing id.
     */
    private String uniqueElementId(JSONObject form, String baseId) {
        Set<String> existing = new HashSet<>();
        collectIds(form, existing);
        // Example: if "details" and "details_2" both exist, the result is "details_3".
        if (!existing.contains(baseId)) return baseId;
        int suffix = 2;
        while (existing.contains(baseId + "_" + suffix)) suffix++;
        return baseId + "_" + suffix;
    }

    /** Recursively collect all "id" property values from the JSON tree. */
    private void collectIds(JSONObject node, Set<String> ids) {
        // Null covers array entries that are not JSON objects, which are skipped.
        if (node == null) return;
        JSONObject props = node.optJSONObject("properties");
        if (props != null) {
            String id = props.optString("id", "");
            if (!id.isEmpty()) ids.add(id);
        }
        JSONArray elements = node.optJSONArray("elements");
        if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                collectIds(elements.optJSONObject(i), ids);
            }
        }
    }

    /**
     * Navigate the form JSON tree to find the column that belongs to
     * sectionId at the given 0-based columnIndex.
     */
    private JSONObject findColumn(JSONObject form, String sectionId, int columnIndex) {
        JSONArray formElements = form.optJSONArray("elements");
        if (formElements == null) return null;
        for (int i = 0; i < formElements.length(); i++) {
            JSONObject sec = formElements.optJSONObject(i);
            if (sec == null) continue;
            JSONObject secProps = sec.optJSONObject("properties");
            if (secProps == null) continue;
            // Only top-level form elements are checked, so a section nested deeper is not found.
            if (!sectionId.equals(secProps.optString("id"))) continue;
            // Found the section; navigate to the target column
            JSONArray cols = sec.optJSONArray("elements");
            if (cols == null || cols.length() == 0) return null;
            // Clamp index
            int idx = Math.max(0, Math.min(columnIndex, cols.length() - 1));
            return cols.optJSONObject(idx);
        }
        return null;
    }

    /**
     * Recursively remove the element whose properties.id equals targetId.
     * Returns true if found and removed.
     */
    private boolean removeById(JSONObject node, String targetId) {
        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return false;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject child = elements.optJSONObject(i);
            if (child == null) continue;
            JSONObject props = child.optJSONObject("properties");
            // The search is depth-first, and a child's own id is checked before descending into
            // it. Only the first match is removed.
            if (props != null && targetId.equals(props.optString("id"))) {
                // Build replacement array without this element
                JSONArray rebuilt = new JSONArray();
                for (int j = 0; j < elements.length(); j++) {
                    if (j != i) rebuilt.put(elements.optJSONObject(j));
                }
                // The rebuilt array replaces the parent's "elements".
                node.put("elements", rebuilt);
                return true;
            }
            if (removeById(child, targetId)) return true;
        }
        return false;
    }

    /**
     * Recursively find the element whose properties.id equals targetId.
     * Returns the element JSONObject or null if not found.
     */
    private JSONObject findById(JSONObject node, String targetId) {
        JSONArray elements = node.optJSONArray("elements");
        if (elements == null) return null;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject child = elements.optJSONObject(i);
            if (child == null) continue;
            JSONObject props = child.optJSONObject("properties");
            if (props != null && targetId.equals(props.optString("id"))) {
                return child;
            }
            JSONObject found = findById(child, targetId);
            if (found != null) return found;
        }
        return null;
    }

    private String errorJson(String message) {
        JSONObject err = new JSONObject();
        err.put("status", "error");
        err.put("message", message);
        return err.toString();
    }

    /**
     * Properties whose values must be JSON objects; non-object values for these
     * keys are stripped from caller-supplied properties.
     */
    private static final Set<String> OBJECT_TYPED_KEYS = new HashSet<>(
            Arrays.asList(
                    "validator", "optionsBinder", "loadBinder", "storeBinder",
                    "permission", "permissionPlugin", "postProcessor"));

    /**
     * Removes properties whose values are not JSON objects from any key in
     * OBJECT_TYPED_KEYS. Mutates propsObj in place.
     */
    private void sanitizeObjectProperties(JSONObject propsObj) {
        for (String key : OBJECT_TYPED_KEYS) {
            // Any non-object value is removed, including strings and arrays. The loop walks the
            // fixed key set, so removing from propsObj is safe during iteration.
            if (propsObj.has(key) && !(propsObj.get(key) instanceof JSONObject)) {
                propsObj.remove(key);
                LogUtil.warn(getClassName(),
                        "sanitizeObjectProperties: removed non-object value for key '" + key + "'");
            }
        }
    }
}
