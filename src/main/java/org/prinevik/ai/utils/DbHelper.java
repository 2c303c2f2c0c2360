package org.prinevik.ai.utils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.prinevik.ai.AiAppContext;
import org.prinevik.ai.dao.ProposedWorkflowDaoImpl;
import org.prinevik.ai.model.ProposedWorkflow;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class providing database-related helper methods.
 */
public class DbHelper {

    /**
     * DAO for ProposedWorkflow, handles data access operations related to proposed workflows.
     */
    public static ProposedWorkflowDaoImpl proposedWorkflowDao = (ProposedWorkflowDaoImpl) AiAppContext.getInstance().getAppContext().getBean("proposedWorkflowDao");
    
    /**
     * DAO for DatalistDefinition, handles data access operations related to datalist definitions.
     */
    public static DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");

    /**
     * Retrieves all workflow documents from the database.
     * @param sort, the field to sort by
     * @param desc, whether the sort order is descending
     * @param start, the starting index for pagination
     * @param rows, the number of rows to return
     * @return All workflow documents in JSON format.
     */
    public static JSONArray findAllWorkflows(String sort, Boolean desc, Integer start, Integer rows) {
        // An empty condition with no arguments returns all rows in the given sort and page. A null
        // result gives an empty array.
        Collection<ProposedWorkflow> workflowDocuments = proposedWorkflowDao.find("", null, sort, desc, start, rows);
        JSONArray workflowDocumentsJSON = new JSONArray();
        if (workflowDocuments == null) {
            return workflowDocumentsJSON;
        }
        for (ProposedWorkflow workflowDocument : workflowDocuments) {
            workflowDocumentsJSON.put(workflowDocument.toJson());
        }
        return workflowDocumentsJSON;
        
    }

    /**
     * Retrieves a workflow document based on the user and session IDs.
     *
     * @param userId User identifier.
     * @param sessionId Session identifier.
     * @return Workflow in JSON.
     */
    public static JSONObject findWorkflowCollection(String userId, String sessionId) {
        // With no stored document, a new one for these IDs is returned without being saved.
        ProposedWorkflow workflowDocument = proposedWorkflowDao.get(userId, sessionId);
        if (workflowDocument != null){
            return workflowDocument.toJson();
        }
        return new ProposedWorkflow(userId, sessionId).toJson();
    }

    /**
     * Saves a workflow document to the database.
     * 
     * @param workflowDocument
     */
    public static void saveWorkflowCollection(JSONObject workflowDocument) {
        // The three fields below must exist, because get throws on a missing key. The passed
        // document is modified in place.
        if (workflowDocument == null) {
            throw new IllegalStateException("Workflow document cannot be empty!");
        }

        // Ensure proposed_workflow_parsed is a String
        if (!(workflowDocument.get("proposed_workflow_parsed") instanceof String)){
            workflowDocument.put("proposed_workflow_parsed", workflowDocument.get("proposed_workflow_parsed").toString());
        }

        // Ensure designed_form is a String
        if (!(workflowDocument.get("designed_form") instanceof String)){
            workflowDocument.put("designed_form", workflowDocument.get("designed_form").toString());
        }

        // Ensure designed_form_prinevik_format is a String
        if (!(workflowDocument.get("designed_form_prinevik_format") instanceof String)) {
            workflowDocument.put("designed_form_prinevik_format", workflowDocument.get("designed_form_prinevik_format").toString());
        }

        ProposedWorkflow workflowDocumentToProposedWorkflow = new ProposedWorkflow();
        // These fields stay null when absent; id, user_id and session_id below are required.
        workflowDocumentToProposedWorkflow.setAppId(workflowDocument.optString("app_id", null));
        workflowDocumentToProposedWorkflow.setAppName(workflowDocument.optString("app_name", null));
        workflowDocumentToProposedWorkflow.setId(workflowDocument.get("id").toString());
        workflowDocumentToProposedWorkflow.setUserId(workflowDocument.get("user_id").toString());
        workflowDocumentToProposedWorkflow.setSessionId(workflowDocument.get("session_id").toString());
        workflowDocumentToProposedWorkflow.setLlmModelClass(workflowDocument.optString("llmModelClass", null));
        workflowDocumentToProposedWorkflow.setLlmModelName(workflowDocument.optString("llmModelName", null));
        workflowDocumentToProposedWorkflow.setQuery(workflowDocument.optString("query", null));
        
        // The array fields may be JSONArrays or JSON text, since both are converted to text and
        // reparsed. Nested objects are stored as their JSON text.
        JSONArray proposedProcessJSONArray = new JSONArray(workflowDocument.get("proposed_process").toString());
        List<String> proposedProcessList = proposedProcessJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setProposedProcess(proposedProcessList);

        JSONArray formsJSONArray = new JSONArray(workflowDocument.get("forms").toString());
        List<String> formsList = formsJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setForms(formsList);

        JSONArray participantsJSONArray = new JSONArray(workflowDocument.get("participants").toString());
        List<String> participantsList = participantsJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setParticipants(participantsList);

        workflowDocumentToProposedWorkflow.setProposedWorkflow(workflowDocument.get("proposed_workflow").toString());
        workflowDocumentToProposedWorkflow.setProposedWorkflowParsed(workflowDocument.get("proposed_workflow_parsed").toString());
        workflowDocumentToProposedWorkflow.setDesignedForm(workflowDocument.get("designed_form").toString());

        JSONArray transitionProblemsJSONArray = new JSONArray(workflowDocument.get("transition_problems").toString());
        List<String> transitionProblemsList = transitionProblemsJSONArray.toList().stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        workflowDocumentToProposedWorkflow.setTransitionProblems(transitionProblemsList);

        workflowDocumentToProposedWorkflow.setAnalysisStage(workflowDocument.get("analysis_stage").toString());
        workflowDocumentToProposedWorkflow.setProcessXpdl(workflowDocument.get("process_xpdl").toString());
        workflowDocumentToProposedWorkflow.setDesignedFormPrinevikFormat(workflowDocument.get("designed_form_prinevik_format").toString());

        // The creation time of a stored document is kept; a new document gets the current time.
        ProposedWorkflow storedWorkflow = proposedWorkflowDao.get(workflowDocumentToProposedWorkflow.getUserId(), workflowDocumentToProposedWorkflow.getSessionId());
        workflowDocumentToProposedWorkflow.setCreatedAt(storedWorkflow != null && storedWorkflow.getCreatedAt() != null ? storedWorkflow.getCreatedAt() : new Date());

        proposedWorkflowDao.save(workflowDocumentToProposedWorkflow);
    }

    /**
     * Datafix that removes the format property from every column in the JSON of the given DatalistDefinition.
     * @param listId
     * @param appDef
     * 
     */
    public static void datafixDatalists(String listId, AppDefinition appDef){
        // Failures are logged and never thrown to the caller.
        try {
            DatalistDefinition datalist = (DatalistDefinition) datalistDefinitionDao.loadById(listId, appDef);
            // A missing datalist is a no-op.
            if(datalist == null){
                return;
            }
            JSONObject jsonObject = new JSONObject(datalist.getJson());
            // A datalist without "columns" throws here, and that error is logged below.
            JSONArray columns = jsonObject.getJSONArray("columns");
            for (int i = 0; i < columns.length(); i++) {
                JSONObject col = columns.getJSONObject(i); 
                col.remove("format");
            }
            datalist.setJson(jsonObject.toString());
            datalistDefinitionDao.update(datalist);
        } catch (Exception e) {
            LogUtil.error(DbHelper.class.getName(), e,
                    "Error while fixing datalist: " + listId);
        }
    }
}
