package org.prinevik.ai.agent.lib;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.StoreToFormSchemaEnricher;
import org.prinevik.ai.agent.rollback.RollbackRecorder;
import org.prinevik.ai.agent.utils.JsonParser;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JsonApiUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreToFormAgentEnhancer extends AgentEnhancerAbstract {
    
    @Override
    public String getName() {
        return "StoreToFormAgentEnhancer";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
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
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/"+getName()+".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-hdd\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("storeToForm.formDefId", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + label + "</dt><dd>${properties.formDefId}</dd></dl></div>";
    }
    
    @Override
    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        String formDefId = getPropertyString("formDefId");
        // A blank form id stores nothing and creates no rollback recorder.
        if (formDefId != null && !formDefId.isEmpty()) {
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            String type = getPropertyString("type");
            // One rollback recorder per enhance() call, passed to the type-specific
            // handlers. config may be null, so guard the run id lookup.
            RollbackRecorder rollback = new RollbackRecorder(config != null ? config.getRunId() : null);
            // Types are compared case-insensitively. Any other value, including an empty one,
            // falls through to the text handler.
            if ("json".equalsIgnoreCase(type)) {
                handleJsonContent(appDef, formDefId, response, rollback);
            } else if ("jsonAutoMap".equalsIgnoreCase(type)) {
                handleJsonAutoMapContent(llm, config, appDef, appService, formDefId, response, rollback);
            } else {
                handleTextContent(appDef, appService, formDefId, response, rollback);
            }
            // This success text is returned whatever the handler stored. The text handler returns
            // early on an empty fieldId; json and jsonAutoMap failures reach the caller.
            return "{\"result\": \"Successfully store data\"}";
        } else {
            return "{\"result\": \"No form specified\"}";
        }
    }
    
    protected void handleTextContent(AppDefinition appDef, AppService appService, String formDefId, Response response, RollbackRecorder rollback) {
        String fieldId = getPropertyString("fieldId");
        // An empty fieldId stores nothing, yet enhance still reports success.
        if (fieldId.isEmpty()) {
            return;
        }
        
        // Resolve recordId here so we can record & pass consistently:
        String recordId = resolveRecordId(appService);

        // An empty resolved record id is passed on as null.
        String effectiveRecordId = (recordId != null && !recordId.isEmpty()) ? recordId : null;
        FormRowSet frs = new FormRowSet();
        FormRow row = new FormRow();
        row.put(fieldId, response.getContent());
        frs.add(row);
        
        recordAndStoreSingle(appService, appDef, formDefId, frs, effectiveRecordId, rollback);
    }

    /**
     * Single-record store for the text content type: traces the write, records it
     * as an update against {@code recordId} for rollback, then stores the rows.
     * Without a record id the write inserts a row, recorded with the id it was given.
     */
    void recordAndStoreSingle(AppService appService, AppDefinition appDef, String formDefId,
                              FormRowSet frs, String recordId, RollbackRecorder rollback) {
        recordFormWrite(formDefId, recordId, frs);
        rollback.recordUpdate(formDefId, recordId);
        appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formDefId, frs, recordId);
        if (recordId == null) {
            rollback.recordInsert(formDefId, frs.get(0).getId());
        }
    }

    /**
     * Records the form write (form id, record id and rows) as the request in the
     * agent trace. Failures are ignored so tracing never affects the run.
     */
    private void recordFormWrite(String formDefId, String recordId, FormRowSet rows) {
        try {
            JSONArray rowsJson = new JSONArray();
            if (rows != null) {
                for (FormRow row : rows) {
                    rowsJson.put(new JSONObject(row));
                }
            }
            // org.json drops a key whose value is null, so a null recordId leaves "recordId" out
            // of the trace.
            AgentTrace.recordRequest(new JSONObject()
                    .put("formDefId", formDefId)
                    .put("recordId", recordId)
                    .put("rows", rowsJson).toString());
        } catch (Exception e) {
            // best-effort; never affect the run
        }
    }

    /**
     * Multi-row store for JSON content. Rows that already carry an id are recorded
     * as updates; rows without an id are held back and, after the single combined
     * storeFormData call, recorded as inserts with the id they received.
     */
    void recordAndStoreMultiRow(AppService appService, AppDefinition appDef, String formDefId,
                                FormRowSet rows, RollbackRecorder rollback) {
        recordFormWrite(formDefId, null, rows);
        List<FormRow> uuidRows = new ArrayList<>();
        for (FormRow row : rows) {
            // A whitespace-only id counts as missing, so that row is treated as a new insert.
            if (row.getId() != null && !row.getId().trim().isEmpty()) {
                // Existing row: an update.
                rollback.recordUpdate(formDefId, row.getId());
            } else {
                // New row: recorded as an insert after the write below.
                uuidRows.add(row);
            }
        }

        // One combined write (updates + generated-id inserts together), then record
        // each generated-id insert with the id storeFormData gave back.
        appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formDefId, rows, null);
        for (FormRow row : uuidRows) {
            // getId() is read only after storeFormData, so the insert is recorded with the id the
            // write assigned. Recording before the write would record a blank id.
            rollback.recordInsert(formDefId, row.getId());
        }
    }

    /**
     * jsonAutoMap single-record store. It is an update when the row id or the
     * record id is non-blank; otherwise it is an insert, recorded with the id
     * the row has after storeFormData.
     */
    void recordAndStoreAutoMap(AppService appService, AppDefinition appDef, String formDefId,
                               FormRowSet frs, FormRow row, String effectiveRecordId,
                               RollbackRecorder rollback) {
        // The rollback key prefers the row's own id, but storeFormData still receives
        // effectiveRecordId. When both are set, the recorded key and the record id passed to the
        // write can differ.
        String writeKey = (row.getId() != null && !row.getId().trim().isEmpty())
                ? row.getId() : effectiveRecordId;
        recordFormWrite(formDefId, writeKey, frs);
        if (writeKey != null && !writeKey.trim().isEmpty()) {
            rollback.recordUpdate(formDefId, writeKey);
            appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formDefId, frs, effectiveRecordId);
        } else {
            // Insert path: do the write first (the id is only known after), then
            // record the generated id as an undoable insert.
            appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formDefId, frs, effectiveRecordId);
            // As in the multi-row path, the row id is read after the write because before it the
            // row has no id.
            rollback.recordInsert(formDefId, row.getId());
        }
    }
    
    public void handleJsonContent(AppDefinition appDef, String formDefId, Response response, RollbackRecorder rollback) throws AgentException {
        try {
            String jsonResponse = response.getContent();
            if (jsonResponse != null && !jsonResponse.isEmpty()) {
                jsonResponse = jsonResponse.trim();
                if (jsonResponse.startsWith("[") && jsonResponse.endsWith("]")) {
                    // Wrapping under "response" lets a top-level array be addressed with
                    // multirowBaseObject "response". For example [{"a":1}] becomes { "response" :
                    // [{"a":1}] }.
                    jsonResponse = "{ \"response\" : " + jsonResponse + " }";
                } else if (!jsonResponse.startsWith("{") && !jsonResponse.endsWith("}")) {
                    // Plain text becomes a quoted string under "response". Text that starts with
                    // "{" or ends with "}" is passed unchanged, and if it is not valid JSON the
                    // parse below throws and the failure is reported.
                    jsonResponse = "{ \"response\" : " + JSONObject.quote(jsonResponse) + " }";
                }

                Map<String, Object> results = JsonApiUtil.getJsonObjectMap(new JSONObject(jsonResponse));
                // A null map stores nothing and is not reported.
                if (results != null) {
                    String multirowBaseObjectName = getPropertyString("multirowBaseObject");
                    FormRowSet rows = new FormRowSet();
                    
                    if (!multirowBaseObjectName.isEmpty()) {
                        rows.setMultiRow(true);
                        Object temp = JsonApiUtil.getObjectFromMap(multirowBaseObjectName, results);
                        // A base object that is missing, not an array, or empty leaves rows empty,
                        // so nothing is stored.
                        if (temp != null && temp.getClass().isArray()) {
                            Object[] baseObjectArray = (Object[]) temp;
                            if (baseObjectArray.length > 0) {
                                for (Object rowObj : baseObjectArray) {
                                    // Each array element must be a Map. Any other element throws
                                    // before anything is stored, so the whole batch is dropped and
                                    // the failure is reported.
                                    rows.add(getRow((Map) rowObj, multirowBaseObjectName));
                                }
                            }
                        }
                    } else {
                        // Without a base object the whole response maps to one row, and the set is
                        // not flagged multi-row.
                        rows.add(getRow(results, ""));
                    }
                    
                    if (!rows.isEmpty()) {
                        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                        recordAndStoreMultiRow(appService, appDef, formDefId, rows, rollback);
                    }
                }
            }
        } catch (Exception e) {
            // A failed parse or store is reported to the caller, so enhance does not report success.
            LogUtil.error(getClassName(), e, "");
            throw new AgentException("Failed to store data: " + e.getMessage());
        }
    }

    /**
     * Handles the jsonAutoMap output type: the LLM returns a JSON object whose
     * keys are form field ids, so no field mapping (as the "json" type needs) is
     * required. The object is written as one row, to the record from "Record ID"
     * or a bound workflow assignment when one is resolved, otherwise as a new row.
     */
    protected void handleJsonAutoMapContent(AgentLLM llm, LLMConfig config, AppDefinition appDef,
                                             AppService appService, String formDefId,
                                             Response response,
                                             RollbackRecorder rollback)
            throws AgentException {
        try {
            String jsonResponse = response.getContent();
            if (jsonResponse == null || jsonResponse.isEmpty()) {
                throw new AgentException("Empty response");
            }

            // Extract the JSON content from the response.
            String extracted;
            try {
                extracted = new JsonParser().parseJsonContent(llm, config, jsonResponse, null, false);
            } catch (JsonProcessingException e) {
                // not a JSON object
                throw new AgentException("Response is not a JSON object");
            }
            // A null result is treated as empty and fails the check below with the same message as
            // unparsable JSON.
            extracted = extracted == null ? "" : extracted.trim();
            // A top-level array is rejected; only a single object can be written here.
            if (!extracted.startsWith("{")) {
                throw new AgentException("Response is not a JSON object");
            }

            JSONObject jsonObject = new JSONObject(extracted);

            // Optional "Fields to Fill" restriction. When set, only the listed
            // fields are taken from the response. When empty, every key the model
            // returns is written.
            Object[] fieldsConfig = (Object[]) getProperty("fields");
            boolean fieldsConfigured = fieldsConfig != null && fieldsConfig.length > 0;
            // All value conversion (id vs value) is centralized in putRowValue,
            // so the two filter paths below stay one-liners over it.
            FormRow row = new FormRow();
            if (fieldsConfigured) {
                for (Object o : fieldsConfig) {
                    Map<String, Object> fieldEntry = (HashMap<String, Object>) o;
                    String fieldId = fieldEntry.get("fieldId").toString();
                    if (jsonObject.has(fieldId)) {
                        putRowValue(row, fieldId, jsonObject.get(fieldId));
                    }
                }
            } else {
                for (String key : jsonObject.keySet()) {
                    putRowValue(row, key, jsonObject.get(key));
                }
            }
            // Fail when none of the response keys match a field of the form; on the
            // unrestricted path the keys are checked against the form's field ids.
            verifyRowHasFormValues(row, jsonObject.keySet(), formDefId, fieldsConfigured,
                    fieldsConfigured ? null : loadFormFieldIds(formDefId));
            FormRowSet frs = new FormRowSet();
            frs.add(row);

            String recordId = resolveRecordId(appService);
            String effectiveRecordId = (recordId != null && !recordId.isEmpty()) ? recordId : null;
            recordAndStoreAutoMap(appService, appDef, formDefId, frs, row, effectiveRecordId, rollback);
        } catch (AgentException ae) {
            // This is rethrown as is so that messages such as "Empty response" are not prefixed by
            // the wrapper below.
            throw ae; // already a user-facing message; do not double-wrap
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error storing form data");
            // Anything else is wrapped, for example a "Fields to Fill" entry without a fieldId,
            // which fails with a NullPointerException at toString().
            throw new AgentException("Failed to fill form: " + e.getMessage());
        }
    }
    
    protected String resolveRecordId(AppService appService) {
        String recordId = getPropertyString("recordId");
        // A configured recordId always wins. The assignment's origin process id is used only when
        // none is set, and it may be null, which callers turn into null or an empty string.
        if (recordId.isEmpty()) {
            WorkflowAssignment wfAssignment = (WorkflowAssignment) getProperty("workflowAssignment");
            if (wfAssignment != null) {
                return appService.getOriginProcessId(wfAssignment.getProcessId());
            }
        }
        return recordId;
    }

    /**
     * Guard for the jsonAutoMap write path. Throws when none of the row's keys
     * (other than "id") map to a field of the form, and logs a warning for the
     * keys that match no field when only some match.
     *
     * @param formFieldIds     the form's field ids, or null when unknown
     *                         (only consulted when no fields are configured)
     * @param fieldsConfigured true when a "Fields to Fill" list is configured
     * @throws AgentException when no key maps to any field of the form
     */
    static void verifyRowHasFormValues(FormRow row, Set<String> responseKeys,
                                       String formDefId, boolean fieldsConfigured,
                                       Set<String> formFieldIds) throws AgentException {
        // Keys are only treated as unmatched when the form's field ids are known.
        // "id" is skipped because it is the row id, not a field value.
        Set<String> unmatched = new TreeSet<>();
        Set<String> matched = new TreeSet<>();
        for (Object k : row.keySet()) {
            String fieldId = k.toString();
            if ("id".equals(fieldId)) {
                continue;
            }
            // If the field ids could not be loaded, every key counts as matched, so only an empty
            // row fails.
            if (!fieldsConfigured && formFieldIds != null && !formFieldIds.contains(fieldId)) {
                unmatched.add(fieldId);
            } else {
                matched.add(fieldId);
            }
        }
        // Sorted copies keep the keys in a stable order in the error messages.
        Set<String> keys = new TreeSet<>(responseKeys);
        // A response holding only "id" leaves matched empty and throws, so a row with no field
        // values is never stored.
        if (matched.isEmpty()) {
            if (fieldsConfigured) {
                throw new AgentException("The AI response has none of the Fields to Fill "
                        + "configured for form '" + formDefId + "' (response keys: " + keys + "). "
                        + "Nothing was stored.");
            }
            throw new AgentException("None of the keys in the AI response " + keys
                    + " match a field of form '" + formDefId + "'"
                    + (formFieldIds != null ? " " + new TreeSet<>(formFieldIds) : "")
                    + ". Nothing was stored. Configure Fields to Fill, or ask for these "
                    + "field ids in the prompt.");
        }
        // Partially matched: warn about the unrecognized keys.
        if (!unmatched.isEmpty()) {
            LogUtil.warn(StoreToFormAgentEnhancer.class.getName(),
                    "JSON Auto Mapping: keys " + unmatched + " in the AI response "
                    + "match no field of form '" + formDefId + "'");
        }
    }

    /**
     * Returns the field ids of the form, leaving out form, section and column
     * elements, or null when the form's elements cannot be loaded.
     */
    protected Set<String> loadFormFieldIds(String formDefId) {
        Map<String, JSONObject> elementsById = new StoreToFormSchemaEnricher().loadFormElementsById(formDefId);
        if (elementsById == null) {
            return null;
        }
        Set<String> fieldIds = new HashSet<>();
        for (Map.Entry<String, JSONObject> entry : elementsById.entrySet()) {
            // Skip the container elements (Form/Section/Column).
            String className = entry.getValue().optString("className", "");
            // Elements with no className give "" and are kept as fields.
            if (!className.endsWith(".Form") && !className.endsWith(".Section")
                    && !className.endsWith(".Column")) {
                fieldIds.add(entry.getKey());
            }
        }
        return fieldIds;
    }

    /**
     * Sets one JSON key/value onto a jsonAutoMap row. The key "id" becomes the
     * row's record id, as in getRow; every other key is stored as a field value.
     */
    protected static void putRowValue(FormRow row, String fieldId, Object value) {
        // JSON null is stored as empty text, so a null id leaves the row without an id. A nested
        // object or array is stored as its JSON text, e.g. {"a":1} is stored as "{\"a\":1}".
        String text = JSONObject.NULL.equals(value) ? "" : value.toString();
        if ("id".equals(fieldId)) {
            row.setId(text);
        } else {
            row.put(fieldId, text);
        }
    }
    
    protected FormRow getRow(Map object, String multirowBaseObjectName) {
        FormRow r = new FormRow();
        Object[] fieldMapping = (Object[]) getProperty("fieldMapping");
        // fieldMapping is required here. Without it the loop throws, and the json handler reports
        // the error.
        for (Object o : fieldMapping) {
            Map mapping = (HashMap) o;
            String fieldName = mapping.get("field").toString();
            String jsonObjectName = mapping.get("jsonObjectName").toString();
            
            if (!multirowBaseObjectName.isEmpty()) {
                // For example "items.name" on base "items" becomes "name". Every occurrence of the
                // prefix is removed, not only the leading one.
                jsonObjectName = jsonObjectName.replace(multirowBaseObjectName + ".", "");
            }
            
            Object value = JsonApiUtil.getObjectFromMap(jsonObjectName, object);
            if (value == null) {
                // When the path resolves to nothing, the mapping text itself is stored as the
                // value. A mapping that names no path in the response therefore writes that text
                // as a fixed value.
                value = jsonObjectName;
            }
            if ("id".equals(fieldName)) {
                r.setId(value.toString());
            } else {
                r.put(fieldName, value.toString());
            }
        }
        String primaryKey = getEffectivePrimaryKey(object, multirowBaseObjectName,
                getPropertyString("primaryKey"), (WorkflowAssignment) getProperty("workflowAssignment"));
        if (primaryKey != null && !primaryKey.isEmpty()) {
            // A non-empty primary key overrides any id set by an "id" mapping above.
            r.setId(primaryKey);
        }
        return r;
    }

    /**
     * Resolves the primary key for a row. A configured primaryKey field takes
     * precedence. Without one, multi-row stores return an empty key so each row
     * gets its own generated id, and single-row stores fall back to the workflow
     * assignment's origin process id, or an empty key.
     */
    protected static String getEffectivePrimaryKey(Map object, String multirowBaseObjectName,
                                                   String idFieldRaw, WorkflowAssignment wfAssignment) {
        boolean isMultiRow = multirowBaseObjectName != null && !multirowBaseObjectName.isEmpty();
        if (idFieldRaw != null && !idFieldRaw.isEmpty()) {
            // Normalize a field name written with the multirow base-object prefix (e.g.
            // "items.id") to the bare key inside this object, mirroring how jsonObjectName
            // is normalized.
            String idField = (multirowBaseObjectName == null || multirowBaseObjectName.isEmpty())
                    ? idFieldRaw
                    : idFieldRaw.replace(multirowBaseObjectName + ".", "");
            Object id = JsonApiUtil.getObjectFromMap(idField, object);
            if (id != null && !id.toString().isEmpty()) {
                return id.toString();
            }
            // Fall back to the resolved id or the normalized (prefix-stripped) field name.
            return id != null ? id.toString() : idField;
        }
        if (isMultiRow) {
            // Multi-row: let the record manager auto-generate a distinct id per array row.
            return "";
        }
        // Single-row stores reuse the assignment's origin process id as the key, the same id
        // resolveRecordId falls back to. Multi-row stores return above so that the rows do not all
        // share one id.
        if (wfAssignment != null) {
            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            String processId = appService.getOriginProcessId(wfAssignment.getProcessId());
            return processId != null ? processId : "";
        }
        return "";
    }
    
}
