/*
 * Stores and reads the AI designer's audit entries and proposed workflows as JSON, repairs
 * datalist definitions, and seeds form tables with rows. The three DAO fields are built by
 * LazyProxy.create from suppliers that fetch beans from an application context. Workflow listing
 * and counting share buildWorkflowCondition and buildWorkflowParams, so the same filter gives
 * matching pages and totals. saveWorkflowCollection turns a workflow JSON document into a
 * ProposedWorkflow and keeps the stored creation time. The multi-page helpers walk form JSON to
 * find the child forms of MultiPagedForm elements, and fixMultiPageDatalistBinder uses them to
 * rebuild a datalist's binder and columns.
 */
package org.prinevik.ai.designer.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.prinevik.ai.designer.dao.AiDesignerAuditEntryDao;
import org.prinevik.ai.designer.dao.ProposedWorkflowDao;
import org.prinevik.ai.designer.model.AiDesignerAuditEntry;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper for accessing the database.
 */
public class DbHelper {

    /**
     * The supplier fetches the "proposedWorkflowDao" bean from the designer's own AiAppContext,
     * not from the platform context that AppUtil returns.
     */
    public static final ProposedWorkflowDao proposedWorkflowDao = LazyProxy.create(ProposedWorkflowDao.class,
            () -> (ProposedWorkflowDao) org.prinevik.ai.designer.AiAppContext.getInstance().getAppContext().getBean("proposedWorkflowDao")
    );

    /**
     * This DAO comes from the platform context returned by AppUtil, unlike the other two DAOs,
     * which come from AiAppContext.
     */
    public static final DatalistDefinitionDao datalistDefinitionDao = LazyProxy.create(DatalistDefinitionDao.class,
            () -> (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao")
    );

    /**
     * Audit entries are read and written only through this proxy, by saveAuditEntry,
     * findAuditEntriesBySessionId and countAuditEntriesBySessionId.
     */
    public static final AiDesignerAuditEntryDao auditEntryDao = LazyProxy.create(AiDesignerAuditEntryDao.class,
            () -> (AiDesignerAuditEntryDao) org.prinevik.ai.designer.AiAppContext.getInstance().getAppContext().getBean("aiDesignerAuditEntryDao")
    );

    /**
     * Hands the entry straight to the DAO, with no null check or validation here.
     */
    public static void saveAuditEntry(AiDesignerAuditEntry entry) {
        auditEntryDao.save(entry);
    }

    /**
     * Returns one page of a session's audit entries, with sort, desc, start and rows passed to the
     * DAO unchanged. Null text fields become "" and createdAt is written with Date.toString, so
     * every key always holds a string. A null collection from the DAO gives an empty array.
     */
    public static JSONArray findAuditEntriesBySessionId(String sessionId, String sort, Boolean desc, Integer start, Integer rows) {
        // The session id is bound to the '?' placeholder instead of being joined into the
        // condition text.
        Collection<AiDesignerAuditEntry> entries = auditEntryDao.find("where e.sessionId = ?", new Object[]{sessionId}, sort, desc, start, rows);
        JSONArray result = new JSONArray();
        if (entries == null) return result;
        for (AiDesignerAuditEntry e : entries) {
            JSONObject obj = new JSONObject();
            obj.put("id", e.getId());
            obj.put("sessionId", e.getSessionId());
            obj.put("appId", e.getAppId() != null ? e.getAppId() : "");
            obj.put("appName", e.getAppName() != null ? e.getAppName() : "");
            obj.put("stage", e.getStage() != null ? e.getStage() : "");
            obj.put("stageLabel", e.getStageLabel() != null ? e.getStageLabel() : "");
            obj.put("userQuery", e.getUserQuery() != null ? e.getUserQuery() : "");
            obj.put("llmModelClass", e.getLlmModelClass() != null ? e.getLlmModelClass() : "");
            obj.put("llmModelName", e.getLlmModelName() != null ? e.getLlmModelName() : "");
            obj.put("createdAt", e.getCreatedAt() != null ? e.getCreatedAt().toString() : "");
            result.put(obj);
        }
        return result;
    }

    /**
     * A null count from the DAO becomes 0, so callers never unbox a null Long.
     */
    public static Long countAuditEntriesBySessionId(String sessionId) {
        Long c = auditEntryDao.count("where e.sessionId = ?", new Object[]{sessionId});
        return c != null ? c : 0L;
    }

    /**
     * Loads every workflow, newest createdAt first, with Integer.MAX_VALUE as the row limit. The
     * LinkedHashSet keeps first-seen order, so each app id appears once, at the place of its
     * newest workflow. Example: workflows with app ids A, B, A, "" (newest first) give ["A","B"].
     */
    public static JSONArray findAllAppIds() {
        Collection<org.prinevik.ai.designer.model.ProposedWorkflow> all = proposedWorkflowDao.find("", null, "createdAt", true, 0, Integer.MAX_VALUE);
        JSONArray result = new JSONArray();
        if (all == null) return result;
        Set<String> seen = new java.util.LinkedHashSet<>();
        for (org.prinevik.ai.designer.model.ProposedWorkflow w : all) {
            String appId = w.getAppId();
            // Null and empty ids are dropped. seen.add returns false for an id already present, so
            // the duplicate check and the insert are one step.
            if (appId != null && !appId.isEmpty() && seen.add(appId)) {
                result.put(appId);
            }
        }
        return result;
    }

    /**
     * Returns an empty JSON object instead of null when no workflow has this session id.
     */
    public static JSONObject findWorkflowBySessionId(String sessionId) {
        org.prinevik.ai.designer.model.ProposedWorkflow w = proposedWorkflowDao.getBySessionId(sessionId);
        return w != null ? w.toJson() : new JSONObject();
    }

    /**
     * Builds the condition and its parameters from the same three inputs, so every placeholder
     * gets one value. A null collection gives an empty array.
     */
    public static JSONArray findAllWorkflows(String sort, Boolean desc, Integer start, Integer rows,
                                              String filterAppId, String searchParam, String searchValue) {
        String condition = buildWorkflowCondition(filterAppId, searchParam, searchValue);
        Object[] params = buildWorkflowParams(filterAppId, searchParam, searchValue);
        Collection<org.prinevik.ai.designer.model.ProposedWorkflow> docs =
                proposedWorkflowDao.find(condition, params, sort, desc, start, rows);
        JSONArray result = new JSONArray();
        if (docs == null) return result;
        for (org.prinevik.ai.designer.model.ProposedWorkflow w : docs) {
            result.put(w.toJson());
        }
        return result;
    }

    /**
     * Uses the same filter as findAllWorkflows, so the total matches the pages it returns.
     */
    public static Long countAllWorkflows(String filterAppId, String searchParam, String searchValue) {
        String condition = buildWorkflowCondition(filterAppId, searchParam, searchValue);
        Object[] params = buildWorkflowParams(filterAppId, searchParam, searchValue);
        Long c = proposedWorkflowDao.count(condition, params);
        return c != null ? c : 0L;
    }

    /**
     * An exact app id filter wins over any search. A search applies only when both searchParam and
     * searchValue are non-empty and searchParam is "app_id" or "app_name". Any other case returns
     * "", which means no where clause. Example: filterAppId "x" with searchParam "app_name" gives
     * "where e.appId = ?".
     */
    private static String buildWorkflowCondition(String filterAppId, String searchParam, String searchValue) {
        if (filterAppId != null && !filterAppId.isEmpty()) {
            return "where e.appId = ?";
        }
        if (searchParam != null && !searchParam.isEmpty() && searchValue != null && !searchValue.isEmpty()) {
            if ("app_id".equals(searchParam)) {
                // Lowering the column, together with the lowered "%value%" from
                // buildWorkflowParams, turns this into a case-insensitive substring match.
                return "where lower(e.appId) like ?";
            } else if ("app_name".equals(searchParam)) {
                return "where lower(e.appName) like ?";
            }
        }
        return "";
    }

    /**
     * Follows buildWorkflowCondition branch by branch. It returns exactly one value when that
     * condition has a placeholder and null when the condition is "", so a change to one method
     * must be made in the other. Example: searchValue "HR" gives "%hr%", which matches any name
     * containing "hr" in any case.
     */
    private static Object[] buildWorkflowParams(String filterAppId, String searchParam, String searchValue) {
        if (filterAppId != null && !filterAppId.isEmpty()) {
            return new Object[]{filterAppId};
        }
        if (searchParam != null && !searchParam.isEmpty() && searchValue != null && !searchValue.isEmpty()) {
            if ("app_id".equals(searchParam) || "app_name".equals(searchParam)) {
                return new Object[]{"%" + searchValue.toLowerCase() + "%"};
            }
        }
        return null;
    }

    /**
     * Unlike the filtered overload, this passes a null count from the DAO through unchanged.
     */
    public static Long countAllWorkflows() {
        return proposedWorkflowDao.count("", null);
    }

    /**
     * Find a document.
     * @param userId the user id
     * @param sessionId the session id
     * @return the JSONObject of the document.
     */
    public static JSONObject findWorkflowCollection(String userId, String sessionId) {
        // Looks the workflow up by the user and session pair. When none is stored, it returns the
        // JSON of a new ProposedWorkflow for that pair, which is not saved here.
        org.prinevik.ai.designer.model.ProposedWorkflow workflowDocument = proposedWorkflowDao.get(userId, sessionId);
        if (workflowDocument != null) {
            return workflowDocument.toJson();
        } else {
            return new org.prinevik.ai.designer.model.ProposedWorkflow(userId, sessionId).toJson();
        }
    }

    /**
     * Save the document.
     * @param workflowDocument the document to save to DB.
     */
    public static void saveWorkflowCollection(JSONObject workflowDocument) {
        // A null document is rejected before any field is read.
        if (workflowDocument == null) throw new IllegalStateException("Workflow document cannot be empty!");

        // Serialize objects properly
        if (workflowDocument.has("proposed_workflow_parsed") && !(workflowDocument.get("proposed_workflow_parsed") instanceof String)) {
            workflowDocument.put("proposed_workflow_parsed", workflowDocument.optString("proposed_workflow_parsed"));
        }
        if (workflowDocument.has("designed_form") && !(workflowDocument.get("designed_form") instanceof String)) {
            workflowDocument.put("designed_form", workflowDocument.optString("designed_form"));
        }
        if (workflowDocument.has("designed_form_prinevik_format") && !(workflowDocument.get("designed_form_prinevik_format") instanceof String)) {
            workflowDocument.put("designed_form_prinevik_format", workflowDocument.optString("designed_form_prinevik_format"));
        }
        // The document must hold both multi_page_mapping and multi_page_hints, because get throws
        // JSONException for a missing key and the method then stops before saving.
        if (!(workflowDocument.get("multi_page_mapping") instanceof String)) {
            workflowDocument.put("multi_page_mapping", workflowDocument.get("multi_page_mapping").toString());
        }
        if (!(workflowDocument.get("multi_page_hints") instanceof String)) {
            workflowDocument.put("multi_page_hints", workflowDocument.get("multi_page_hints").toString());
        }
        if (workflowDocument.has("dashboard_widgets") && !(workflowDocument.get("dashboard_widgets") instanceof String)) {
            workflowDocument.put("dashboard_widgets", workflowDocument.get("dashboard_widgets").toString());
        }
        if (workflowDocument.has("dashboard_charts") && !(workflowDocument.get("dashboard_charts") instanceof String)) {
            workflowDocument.put("dashboard_charts", workflowDocument.get("dashboard_charts").toString());
        }

        // Convert JSONObject to ProposedWorkflow POJO
        org.prinevik.ai.designer.model.ProposedWorkflow workflowDocumentToProposedWorkflow = new org.prinevik.ai.designer.model.ProposedWorkflow();
        // app_id, app_name, llmModelClass, llmModelName and query stay null when absent. Keys read
        // with one-argument optString, such as id, user_id and session_id, become "" instead.
        workflowDocumentToProposedWorkflow.setAppId(workflowDocument.optString("app_id", null));
        workflowDocumentToProposedWorkflow.setAppName(workflowDocument.optString("app_name", null));
        workflowDocumentToProposedWorkflow.setId(workflowDocument.optString("id"));
        workflowDocumentToProposedWorkflow.setUserId(workflowDocument.optString("user_id"));
        workflowDocumentToProposedWorkflow.setSessionId(workflowDocument.optString("session_id"));
        workflowDocumentToProposedWorkflow.setLlmModelClass(workflowDocument.optString("llmModelClass", null));
        workflowDocumentToProposedWorkflow.setLlmModelName(workflowDocument.optString("llmModelName", null));
        workflowDocumentToProposedWorkflow.setQuery(workflowDocument.optString("query", null));

        // An absent key gives "", and new JSONArray("") throws. So proposed_process, forms,
        // participants and transition_problems must each hold array text or an array. Each element
        // is stored through toString; for example ["Submit","Approve"] becomes the strings
        // "Submit" and "Approve".
        JSONArray proposedProcessJSONArray = new JSONArray(workflowDocument.optString("proposed_process"));
        List<String> proposedProcessList = proposedProcessJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setProposedProcess(proposedProcessList);

        JSONArray formsJSONArray = new JSONArray(workflowDocument.optString("forms"));
        List<String> formsList = formsJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setForms(formsList);

        JSONArray participantsJSONArray = new JSONArray(workflowDocument.optString("participants"));
        List<String> participantsList = participantsJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setParticipants(participantsList);

        workflowDocumentToProposedWorkflow.setProposedWorkflow(workflowDocument.optString("proposed_workflow"));
        workflowDocumentToProposedWorkflow.setProposedWorkflowParsed(workflowDocument.optString("proposed_workflow_parsed"));
        workflowDocumentToProposedWorkflow.setDesignedForm(workflowDocument.optString("designed_form"));

        JSONArray transitionProblemsJSONArray = new JSONArray(workflowDocument.optString("transition_problems"));
        List<String> transitionProblemsList = transitionProblemsJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setTransitionProblems(transitionProblemsList);

        workflowDocumentToProposedWorkflow.setAnalysisStage(workflowDocument.optString("analysis_stage"));
        workflowDocumentToProposedWorkflow.setProcessXpdl(workflowDocument.optString("process_xpdl"));
        workflowDocumentToProposedWorkflow.setDesignedFormPrinevikFormat(workflowDocument.optString("designed_form_prinevik_format").toString());
        workflowDocumentToProposedWorkflow.setDashboardWidgets(workflowDocument.optString("dashboard_widgets"));
        workflowDocumentToProposedWorkflow.setDashboardCharts(workflowDocument.optString("dashboard_charts"));
        workflowDocumentToProposedWorkflow.setRenderedTemplate(workflowDocument.optString("rendered_template"));
        workflowDocumentToProposedWorkflow.setMultiPageHints(workflowDocument.optString("multi_page_hints"));
        workflowDocumentToProposedWorkflow.setMultiPageMapping(workflowDocument.optString("multi_page_mapping"));
        // The creation time of a stored document is kept; a new document gets the current time.
        org.prinevik.ai.designer.model.ProposedWorkflow storedWorkflow = proposedWorkflowDao.get(workflowDocumentToProposedWorkflow.getUserId(), workflowDocumentToProposedWorkflow.getSessionId());
        workflowDocumentToProposedWorkflow.setCreatedAt(storedWorkflow != null && storedWorkflow.getCreatedAt() != null ? storedWorkflow.getCreatedAt() : new Date());

        proposedWorkflowDao.save(workflowDocumentToProposedWorkflow);
    }

    /**
     * Removes the "format" entry from each column of the datalist's JSON and writes the JSON back.
     * A missing datalist is skipped. A failure, such as invalid JSON, is logged and not thrown, so
     * callers get no sign of it.
     */
    public static void datafixDatalists(String listId, AppDefinition appDef) {
        try {
            DatalistDefinition datalist = datalistDefinitionDao.loadById(listId, appDef);
            if (datalist == null) return;
            JSONObject jsonObject = new JSONObject(datalist.getJson());
            // getJSONArray throws when "columns" is absent, which sends control to the catch block
            // with nothing updated.
            JSONArray columns = jsonObject.getJSONArray("columns");
            for (int i = 0; i < columns.length(); i++) {
                JSONObject col = columns.getJSONObject(i);
                col.remove("format");
            }
            datalist.setJson(jsonObject.toString());
            datalistDefinitionDao.update(datalist);
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e, "Error while fixing datalist: " + listId);
        }
    }

    /**
     * Needs form JSON whose top-level properties carry the parent form id and which holds at least
     * one MultiPagedForm page. The method returns quietly at each missing piece. Otherwise it sets
     * the datalist's binder to join the parent form with each child form's table. It replaces the
     * columns only when child fields were found, and logs any error instead of throwing.
     */
    public static void fixMultiPageDatalistBinder(String listId, String formJson, AppDefinition appDef) {
        try {
            JSONObject formRoot = new JSONObject(formJson);
            JSONObject formProps = formRoot.optJSONObject("properties");
            String parentFormId = formProps != null ? formProps.optString("id", "") : "";
            if (parentFormId.isEmpty()) return;

            List<String> childFormIds = extractMultiPageChildFormIds(formJson);
            if (childFormIds.isEmpty()) return;

            FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");

            // Each entry is {form id, table name, form JSON}, read below as child[0], child[1] and
            // child[2]. Child forms whose definitions are not found in appDef are left out.
            List<String[]> childForms = new ArrayList<>();
            for (String childFormId : childFormIds) {
                FormDefinition childFormDef = formDefinitionDao.loadById(childFormId, appDef);
                if (childFormDef != null) {
                    childForms.add(new String[]{childFormId, childFormDef.getTableName(), childFormDef.getJson()});
                }
            }
            if (childForms.isEmpty()) return;

            // Build binder JSON referencing all child form tables
            JSONArray joins = new JSONArray();
            // Adds one join per child. Example: a child form "page2Form" with table "p2" gives
            // tableName "p2", fieldId "p2.id" and joinFieldId "page2Form".
            for (String[] child : childForms) {
                JSONObject join = new JSONObject();
                join.put("tableName", child[1]);
                join.put("fieldId", child[1] + ".id");
                join.put("joinFieldId", child[0]);
                joins.put(join);
            }

            // Every binder property other than formDefId and joins is set to an empty string or an
            // empty array.
            JSONObject binderProps = new JSONObject();
            binderProps.put("formDefId", parentFormId);
            binderProps.put("joins", joins);
            binderProps.put("filters", new JSONArray());
            binderProps.put("extraCondition", "");
            binderProps.put("aggregateField", new JSONArray());
            binderProps.put("groupBy", "");
            binderProps.put("functionColumns", new JSONArray());
            binderProps.put("customSelectionValue", "");
            binderProps.put("cacheRowCount", "");

            JSONObject binder = new JSONObject();
            binder.put("className", "org.prinevik.plugin.enterprise.AdvancedFormRowDataListBinder");
            binder.put("properties", binderProps);

            // Build up to two columns per child form table using field IDs and labels from the form JSON
            JSONArray columns = new JSONArray();
            // colIndex runs across all children, so column ids stay unique: two children with two
            // fields each give column_0 to column_3.
            int colIndex = 0;
            for (String[] child : childForms) {
                String tableName = child[1];
                // Takes at most two fields per child table, and prefixes each column name with the
                // table name, as in "p2.amount".
                List<String[]> fields = extractDataFieldsFromFormJson(child[2], 2);
                for (String[] field : fields) {
                    JSONObject col = new JSONObject();
                    col.put("id", "column_" + colIndex++);
                    col.put("name", tableName + "." + field[0]);
                    col.put("label", field[1]);
                    col.put("filterable", true);
                    col.put("hidden", "false");
                    col.put("sortable", "false");
                    col.put("datalist_type", "column");
                    col.put("renderHtml", "");
                    col.put("exclude_export", "");
                    col.put("width", "");
                    col.put("style", "");
                    col.put("alignment", "");
                    col.put("headerAlignment", "");
                    col.put("action", new JSONObject().put("className", "").put("properties", new JSONObject()));
                    col.put("format", new JSONObject().put("className", "").put("properties", new JSONObject()));
                    columns.put(col);
                }
            }

            // The datalist is loaded only after the binder and columns are built. If it is
            // missing, nothing is written.
            DatalistDefinition datalist = datalistDefinitionDao.loadById(listId, appDef);
            if (datalist == null) return;

            JSONObject jsonObject = new JSONObject(datalist.getJson());
            jsonObject.put("binder", binder);
            // When no fields were found, the datalist keeps its existing columns and only its
            // binder is replaced.
            if (columns.length() > 0) {
                jsonObject.put("columns", columns);
            }
            datalist.setJson(jsonObject.toString());
            datalistDefinitionDao.update(datalist);
            LogUtil.info(DbHelper.class.getName(), "Fixed multi-page datalist for list: " + listId + ", parent form: " + parentFormId + ", child forms/joins: " + childForms.size() + ", columns: " + columns.length());
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e, "Error while fixing multi-page datalist binder for list: " + listId);
        }
    }

    // Extract up to 'limit' data fields (id + label) from a form JSON, skipping layout and custom elements
    private static List<String[]> extractDataFieldsFromFormJson(String formJson, int limit) {
        // Empty or null JSON returns an empty list without parsing.
        List<String[]> result = new ArrayList<>();
        if (formJson == null || formJson.isEmpty()) return result;
        try {
            JSONObject root = new JSONObject(formJson);
            // Walks the elements with an explicit stack. Nested arrays are pushed while their
            // parent array is scanned and popped last-in first-out. So fields at the current level
            // come before nested ones, and a later section's fields can come before an earlier
            // one's.
            java.util.Stack<JSONArray> stack = new java.util.Stack<>();
            JSONArray rootElements = root.optJSONArray("elements");
            if (rootElements != null) stack.push(rootElements);

            Set<String> skipTypes = new java.util.HashSet<>(java.util.Arrays.asList(
                "org.prinevik.plugin.enterprise.MultiPagedForm", "org.prinevik.apps.form.model.Section", "org.prinevik.apps.form.model.Column"));

            // Both loops stop as soon as limit fields are collected.
            while (!stack.isEmpty() && result.size() < limit) {
                JSONArray elements = stack.pop();
                for (int i = 0; i < elements.length() && result.size() < limit; i++) {
                    JSONObject el = elements.optJSONObject(i);
                    if (el == null) continue;
                    JSONArray nested = el.optJSONArray("elements");
                    if (nested != null) stack.push(nested);
                    String className = el.optString("className", "");
                    // Layout, custom HTML, hidden and subform elements are skipped as fields.
                    // Their nested arrays were already pushed, so fields inside sections and
                    // columns are still found.
                    if (skipTypes.contains(className) || className.contains("CustomHTML")
                            || className.contains("HiddenField") || className.contains("SubForm")) continue;
                    JSONObject props = el.optJSONObject("properties");
                    if (props == null) continue;
                    String fieldId = props.optString("id", "");
                    String label = props.optString("label", "");
                    if (fieldId.isEmpty() || fieldId.startsWith("custom_html")) continue;
                    // An empty label falls back to the id: {"id":"name","label":""} gives
                    // ["name","name"].
                    result.add(new String[]{fieldId, label.isEmpty() ? fieldId : label});
                }
            }
        } catch (Exception e) {
            // On a parse error, it logs the error and returns the fields collected up to that
            // point.
            LogUtil.error(DbHelper.class.getName(), e, "Error extracting fields from form JSON");
        }
        return result;
    }

    /**
     * True when at least one page form id is found. JSON that fails to parse is logged and gives
     * false.
     */
    public static boolean isMultiPageForm(String formJson) {
        return !extractMultiPageChildFormIds(formJson).isEmpty();
    }

    /**
     * Parse a form JSON and extract formDefIds from MultiPagedForm elements, in order.
     * Returns an empty list if the form contains no multi-page elements.
     */
    public static List<String> extractMultiPageChildFormIds(String formJson) {
        // Any exception from parsing the input is logged, and the list collected so far is
        // returned.
        List<String> result = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(formJson);
            searchForMultiPageElement(root, result);
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e, "Error parsing form JSON for multi-page elements");
        }
        return result;
    }

    /**
     * A MultiPagedForm node adds its page form ids and is not searched further. Any other node
     * recurses into its "elements", and null entries stop at the null check. Several
     * MultiPagedForm elements add their ids in document order.
     */
    private static void searchForMultiPageElement(JSONObject node, List<String> result) {
        if (node == null) return;
        String className = node.optString("className", "");
        if ("org.prinevik.plugin.enterprise.MultiPagedForm".equals(className)) {
            JSONObject props = node.optJSONObject("properties");
            if (props != null) {
                JSONObject numberOfPage = props.optJSONObject("numberOfPage");
                if (numberOfPage != null) {
                    JSONObject pageProps = numberOfPage.optJSONObject("properties");
                    if (pageProps != null) {
                        int i = 1;
                        while (true) {
                            // Reads page1_formDefId, page2_formDefId and so on until the first
                            // missing or empty one. So if page1 and page3 are set but page2 is
                            // empty, only page1 is returned.
                            String formDefId = pageProps.optString("page" + i + "_formDefId", null);
                            if (formDefId == null || formDefId.isEmpty()) break;
                            result.add(formDefId);
                            i++;
                        }
                    }
                }
            }
            return;
        }
        JSONArray elements = node.optJSONArray("elements");
        if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                searchForMultiPageElement(elements.optJSONObject(i), result);
            }
        }
    }

    /**
     * Turns the seed maps into rows and loads the form of formId from the current app. It then
     * saves and deletes a dummy copy of the first row, updates the table schema, and stores the
     * real rows through AppService. The dummy step and the schema update come before
     * storeFormData.
     */
    public static void insertSeedData(String formId, String tableName, List<Map<String, Object>> seedRows) {
        FormRowSet rowSet = internalGetFormRows(seedRows);
        // The row set is marked multi-row only when it holds more than one row.
        rowSet.setMultiRow(rowSet.size() > 1);

        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
        FormService formService = (FormService) AppUtil.getApplicationContext().getBean("formService");
        FormDefinitionDao formDefDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");

        // The result of loadById is used without a null check, so formId must name a form in the
        // current app definition.
        FormDefinition formDef = formDefDao.loadById(formId, AppUtil.getCurrentAppDefinition());
        Form form = (Form) formService.createElementFromJson(formDef.getJson());

        formDataDao.clearFormCache(form);

        // Save a dummy row through the DAO so the table gets created,
        // then delete it straight away so no extra row is left behind.
        if (!rowSet.isEmpty()) {
            FormRow firstRow = (FormRow) rowSet.get(0);
            FormRow dummyRow = new FormRow();
            dummyRow.putAll(firstRow);
            // A fresh random id makes sure that deleting the dummy cannot remove a seed row.
            dummyRow.setId(java.util.UUID.randomUUID().toString());
            
            FormRowSet dummySet = new FormRowSet();
            dummySet.add(dummyRow);
            
            formDataDao.saveOrUpdate(formId, tableName, dummySet);
            formDataDao.delete(formId, tableName, dummySet);
        }
        
        // Ensure schema is updated for any new columns from the new seed data
        formDataDao.updateSchema(formId, tableName, rowSet);
        
        // And now actually store the real data
        appService.storeFormData(formId, tableName, rowSet, null);
    }
    
    /**
     * Turns each map into a row whose values are all strings, with null becoming "". Example:
     * {"name":"Ann","age":30} gives name "Ann" and age "30".
     */
    private static @NonNull FormRowSet internalGetFormRows(List<Map<String, Object>> seedRows) {
        FormRowSet rowSet = new FormRowSet();
        for (Map<String, Object> seed : seedRows) {
            FormRow row = new FormRow();
            for (java.util.Map.Entry<String, Object> entry : seed.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                String stringValue = value != null ? value.toString() : "";
                row.put(key, stringValue);
                // setId runs for each entry, so a row keeps the last generated id, and a row from
                // an empty map gets no id.
                row.setId(UuidGenerator.getInstance().getUuid());
            }
            rowSet.add(row);
        }
        return rowSet;
    }

}
