/*
 * Holds the record of one design session for a user: the request and the model named for it, the
 * process, form and dashboard outputs as strings or string lists, a stage marker and three output
 * file paths. Every field has a plain getter and setter with no checks, so callers can fill the
 * record piece by piece in any order. toJson copies most fields into a JSONObject with mostly
 * snake_case keys, and toString gives a readable dump. Neither of them includes the three file
 * paths.
 */
package org.prinevik.ai.designer.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProposedWorkflow {

    /**
     * Each new instance takes a fresh id from the shared UuidGenerator when it is built, whichever
     * constructor is used. setId can replace it afterwards.
     */
    private String id = UuidGenerator.getInstance().getUuid();
    private String userId;
    private String sessionId;
    /**
     * appId through query start as null, while the text outputs below start as empty strings and
     * the lists as empty ArrayLists. Readers must therefore handle null for these five fields, but
     * for the others only if a setter or the full constructor stored null.
     */
    private String appId = null;
    private String appName = null;
    private String llmModelClass = null;
    private String llmModelName = null;
    private String query = null;
    private List<String> proposedProcess = new ArrayList<>();
    private List<String> forms = new ArrayList<>();
    private List<String> participants = new ArrayList<>();
    private String proposedWorkflow = "";
    private String proposedWorkflowParsed = "";
    private String designedForm = "";
    private List<String> transitionProblems = new ArrayList<>();
    /**
     * A new record starts at stage process_proposal. Nothing in this class checks or advances the
     * stage, so the code that sets it decides the sequence.
     */
    private String analysisStage = "process_proposal";
    private String processXpdl = "";
    private String designedFormPrinevikFormat = "";
    private String dashboardWidgets = "";
    private String dashboardCharts  = "";
    private String renderedTemplate = "";
    private String multiPageMapping = "";
    private String multiPageHints = "";
    /**
     * The three file paths start null and are written by neither toJson nor toString, so they
     * exist only on the object.
     */
    private String xpdlFilePath = null;
    private String formFilePath = null;
    private String htmlFilePath = null;
    /**
     * Defaults to the moment of construction. The full constructor overwrites it, so passing null
     * there leaves it null, and toJson then leaves out created_at.
     */
    private Date createdAt = Date.from(Instant.now());

    public ProposedWorkflow() {
    }

    /**
     * Sets only the owner fields; every other field keeps the default given in its declaration.
     */
    public ProposedWorkflow(String userId, String sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }

    /**
     * Sets every field except id, appId, appName and the three file paths, which keep their
     * defaults. The parameter order differs from the field order: after dashboardWidgets come
     * multiPageMapping, multiPageHints, dashboardCharts and renderedTemplate, so positional
     * callers must follow this list. Lists are stored by reference, so the caller's later changes
     * to them show up in this record.
     */
    public ProposedWorkflow(String userId, String sessionId, String llmModelClass, String llmModelName, String query, List<String> proposedProcess, List<String> forms, List<String> participants, String proposedWorkflow, String proposedWorkflowParsed, String designedForm, List<String> transitionProblems, String analysisStage, String processXpdl, String designedFormPrinevikFormat, String dashboardWidgets, String multiPageMapping, String multiPageHints, String dashboardCharts, String renderedTemplate, Date createdAt) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.llmModelClass = llmModelClass;
        this.llmModelName = llmModelName;
        this.query = query;
        this.proposedProcess = proposedProcess;
        this.forms = forms;
        this.participants = participants;
        this.proposedWorkflow = proposedWorkflow;
        this.proposedWorkflowParsed = proposedWorkflowParsed;
        this.designedForm = designedForm;
        this.transitionProblems = transitionProblems;
        this.analysisStage = analysisStage;
        this.processXpdl = processXpdl;
        this.designedFormPrinevikFormat = designedFormPrinevikFormat;
        this.dashboardWidgets = dashboardWidgets;
        this.dashboardCharts = dashboardCharts;
        this.renderedTemplate = renderedTemplate;
        this.multiPageHints = multiPageHints;
        this.multiPageMapping = multiPageMapping;
        this.createdAt = createdAt;
}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLlmModelClass() {
        return llmModelClass;
    }

    public void setLlmModelClass(String llmModelClass) {
        this.llmModelClass = llmModelClass;
    }

    public String getLlmModelName() {
        return llmModelName;
    }

    public void setLlmModelName(String llmModelName) {
        this.llmModelName = llmModelName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this record and what
     * toJson emits afterwards.
     */
    public List<String> getProposedProcess() {
        return proposedProcess;
    }

    public void setProposedProcess(List<String> proposedProcess) {
        this.proposedProcess = proposedProcess;
    }

    public List<String> getForms() {
        return forms;
    }

    public void setForms(List<String> forms) {
        this.forms = forms;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }

    public String getProposedWorkflow() {
        return proposedWorkflow;
    }

    public void setProposedWorkflow(String proposedWorkflow) {
        this.proposedWorkflow = proposedWorkflow;
    }

    public String getProposedWorkflowParsed() {
        return proposedWorkflowParsed;
    }

    public void setProposedWorkflowParsed(String proposedWorkflowParsed) {
        this.proposedWorkflowParsed = proposedWorkflowParsed;
    }

    public String getDesignedForm() {
        return designedForm;
    }

    public void setDesignedForm(String designedForm) {
        this.designedForm = designedForm;
    }

    public List<String> getTransitionProblems() {
        return transitionProblems;
    }

    public void setTransitionProblems(List<String> transitionProblems) {
        this.transitionProblems = transitionProblems;
    }

    public String getAnalysisStage() {
        return analysisStage;
    }

    public void setAnalysisStage(String analysisStage) {
        this.analysisStage = analysisStage;
    }

    public String getProcessXpdl() {
        return processXpdl;
    }

    public void setProcessXpdl(String processXpdl) {
        this.processXpdl = processXpdl;
    }

    public String getDesignedFormPrinevikFormat() {
        return designedFormPrinevikFormat;
    }

    public void setDesignedFormPrinevikFormat(String designedFormPrinevikFormat) {
        this.designedFormPrinevikFormat = designedFormPrinevikFormat;
    }

    public String getDashboardWidgets() {
        return dashboardWidgets;
    }

    public void setDashboardWidgets(String dashboardWidgets) {
        this.dashboardWidgets = dashboardWidgets;
    }

    public String getDashboardCharts() {
        return dashboardCharts;
    }

    public void setDashboardCharts(String dashboardCharts) {
        this.dashboardCharts = dashboardCharts;
    }

    public String getRenderedTemplate() {
        return renderedTemplate;
    }

    public void setRenderedTemplate(String renderedTemplate) {
        this.renderedTemplate = renderedTemplate;
    }

    public String getXpdlFilePath() {
        return xpdlFilePath;
    }

    public void setXpdlFilePath(String xpdlFilePath) {
        this.xpdlFilePath = xpdlFilePath;
    }

    public String getFormFilePath() {
        return formFilePath;
    }

    public void setFormFilePath(String formFilePath) {
        this.formFilePath = formFilePath;
    }

    public String getHtmlFilePath() {
        return htmlFilePath;
    }

    public void setHtmlFilePath(String htmlFilePath) {
        this.htmlFilePath = htmlFilePath;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getMultiPageMapping() {
        return multiPageMapping;
    }

    public void setMultiPageMapping(String multiPageMapping) {
        this.multiPageMapping = multiPageMapping;
    }

    public String getMultiPageHints() {
        return multiPageHints;
    }

    public void setMultiPageHints(String multiPageHints) {
        this.multiPageHints = multiPageHints;
    }

    @Override
    public String toString() {
        // Prints each field from userId through createdAt; id and the three file paths are not
        // part of this text.
        return "ProposedWorkflow{" +
                ", userId='" + userId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", llmModelClass='" + llmModelClass + '\'' +
                ", llmModelName='" + llmModelName + '\'' +
                ", query='" + query + '\'' +
                ", proposedProcess=" + proposedProcess +
                ", forms=" + forms +
                ", participants=" + participants +
                ", proposedWorkflow='" + proposedWorkflow + '\'' +
                ", proposedWorkflowParsed='" + proposedWorkflowParsed + '\'' +
                ", designedForm='" + designedForm + '\'' +
                ", transitionProblems=" + transitionProblems +
                ", analysisStage='" + analysisStage + '\'' +
                ", processXpdl='" + processXpdl + '\'' +
                ", designedFormPrinevikFormat='" + designedFormPrinevikFormat + '\'' +
                ", multiPageMapping='" + multiPageMapping + '\'' +
                ", multiPageHints='" + multiPageHints + '\'' +
                ", dashboardWidgets='" + dashboardWidgets + '\'' +
                ", dashboardCharts='" + dashboardCharts + '\'' +
                ", renderedTemplate='" + renderedTemplate + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }


    /**
     * Builds a new JSONObject on each call. Most keys are snake_case, but the two model fields
     * keep the camelCase keys llmModelClass and llmModelName, so readers of this JSON must use
     * those exact names.
     */
    public JSONObject toJson() {
        JSONObject documentJson = new JSONObject();
        documentJson.put("id", id);
        documentJson.put("user_id", userId);
        documentJson.put("session_id", sessionId);
        documentJson.put("app_id", appId);
        documentJson.put("app_name", appName);
        documentJson.put("llmModelClass", llmModelClass);
        documentJson.put("llmModelName", llmModelName);
        documentJson.put("query", query);
        // Each list is wrapped in a new JSONArray, so the output reflects the list contents at the
        // moment toJson runs.
        documentJson.put("proposed_process", new JSONArray(proposedProcess));
        documentJson.put("forms", new JSONArray(forms));
        documentJson.put("participants", new JSONArray(participants));
        documentJson.put("proposed_workflow", proposedWorkflow);
        documentJson.put("proposed_workflow_parsed", proposedWorkflowParsed);
        documentJson.put("designed_form", designedForm);
        documentJson.put("transition_problems", new JSONArray(transitionProblems));
        documentJson.put("analysis_stage", analysisStage);
        documentJson.put("process_xpdl", processXpdl);
        documentJson.put("designed_form_prinevik_format", designedFormPrinevikFormat);
        documentJson.put("dashboard_widgets", dashboardWidgets);
        documentJson.put("dashboard_charts", dashboardCharts);
        documentJson.put("rendered_template", renderedTemplate);
        documentJson.put("multi_page_mapping", multiPageMapping);
        documentJson.put("multi_page_hints", multiPageHints);
        // The key is written only when a date is present, so a record whose createdAt was set to
        // null produces JSON with no created_at entry.
        if (createdAt != null) {
            documentJson.put("created_at", createdAt);
        }
        return documentJson;
    }
}
