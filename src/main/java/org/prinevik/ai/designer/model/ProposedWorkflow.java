/*
 * Carries the whole state of one AI-assisted app design session as it moves through stages. That
 * state covers the user's query, the proposed process with its forms and participants, and the
 * generated workflow, form, XPDL and dashboard text. It also holds the problems found in
 * transitions and the paths of files written out. Callers advance analysisStage and fill the
 * matching fields through setters; every field has a default, so a partly filled object is still
 * usable. toJson turns the state into a JSONObject with fixed key names, and toString gives a text
 * dump of the same content.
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
     * A new id is generated per instance, including through the full constructor, which has no id
     * parameter; setId replaces it.
     */
    private String id = UuidGenerator.getInstance().getUuid();
    private String userId;
    private String sessionId;
    /**
     * Stays null until set, since no constructor takes an app id or name.
     */
    private String appId = null;
    private String appName = null;
    private String llmModelClass = null;
    private String llmModelName = null;
    private String query = null;
    /**
     * Lists start empty and mutable; getters return the same list object, so adding to a returned
     * list changes this object's state.
     */
    private List<String> proposedProcess = new ArrayList<>();
    private List<String> forms = new ArrayList<>();
    private List<String> participants = new ArrayList<>();
    /**
     * Text results start as empty strings rather than null, so toJson writes a key for each of
     * them even before a stage fills it.
     */
    private String proposedWorkflow = "";
    private String proposedWorkflowParsed = "";
    private String designedForm = "";
    /**
     * Starts empty; entries arrive only through the list returned by getTransitionProblems or
     * through setTransitionProblems.
     */
    private List<String> transitionProblems = new ArrayList<>();
    /**
     * Every new object starts at the first stage key; the same keys appear in
     * AiDesignerAuditEntry.toLabelFromStage.
     */
    private String analysisStage = "process_proposal";
    private String processXpdl = "";
    private String designedFormPrinevikFormat = "";
    private String dashboardWidgets = "";
    private String dashboardCharts = "";
    private String renderedTemplate = "";
    private String multiPageMapping = "";
    private String multiPageHints = "";
    /**
     * File paths are null until set, and no constructor and neither toJson nor toString touch
     * them, so they exist only on this object.
     */
    private String xpdlFilePath = null;
    private String formFilePath = null;
    private String htmlFilePath = null;
    /**
     * Set at construction; the full constructor replaces it with its argument, which may be null.
     */
    private Date createdAt = Date.from(Instant.now());

    /**
     * Keeps all field defaults, leaving userId and sessionId null until their setters run.
     */
    public ProposedWorkflow() {
    }

    /**
     * Sets only the owner and session; every other field keeps its default, including the first
     * analysis stage.
     */
    public ProposedWorkflow(String userId, String sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }

    /**
     * Parameter order differs from field order: multiPageMapping and multiPageHints come before
     * dashboardCharts and renderedTemplate, so positional callers must follow this signature.
     * appId, appName and the file paths are not parameters and keep their defaults.
     */
    public ProposedWorkflow(String userId, String sessionId, String llmModelClass, String llmModelName, String query, List<String> proposedProcess, List<String> forms, List<String> participants, String proposedWorkflow, String proposedWorkflowParsed, String designedForm, List<String> transitionProblems, String analysisStage, String processXpdl, String designedFormPrinevikFormat, String dashboardWidgets, String multiPageMapping, String multiPageHints, String dashboardCharts, String renderedTemplate, Date createdAt) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.llmModelClass = llmModelClass;
        this.llmModelName = llmModelName;
        this.query = query;
        // The given lists are stored by reference, not copied; a null argument replaces the empty
        // default with null.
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

    /**
     * Takes any string; no check against known stage keys is made, so a misspelled key is stored
     * as given.
     */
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

    /**
     * Leaves out id and the three file paths; all other fields appear in this order.
     */
    @Override
    public String toString() {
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
     * Builds a JSONObject with mostly snake_case keys, except llmModelClass and llmModelName,
     * which keep their field names; readers must use these exact keys.
     */
    public JSONObject toJson() {
        JSONObject documentJson = new JSONObject();

        // The id has a value unless setId stored null, so this key is present for every newly
        // built object.
        documentJson.put("id", id);
        documentJson.put("user_id", userId);
        documentJson.put("session_id", sessionId);
        // put removes the key when the value is null, so any field still null here, such as app_id
        // before setAppId, is missing from the output rather than stored as null.
        documentJson.put("app_id", appId);
        documentJson.put("app_name", appName);
        documentJson.put("llmModelClass", llmModelClass);
        documentJson.put("llmModelName", llmModelName);
        documentJson.put("query", query);
        // Each list is wrapped in a new JSONArray of its elements, so later edits to the lists do
        // not change the returned object.
        documentJson.put("proposed_process", new JSONArray(proposedProcess));
        documentJson.put("forms", new JSONArray(forms));
        documentJson.put("participants", new JSONArray(participants));
        documentJson.put("proposed_workflow", proposedWorkflow);
        documentJson.put("proposed_workflow_parsed", proposedWorkflowParsed);
        documentJson.put("designed_form", designedForm);
        documentJson.put("transition_problems", new JSONArray(transitionProblems));
        // Written as the raw stage key, not a display label; AiDesignerAuditEntry.toLabelFromStage
        // converts it to user-facing text.
        documentJson.put("analysis_stage", analysisStage);
        documentJson.put("process_xpdl", processXpdl);
        documentJson.put("designed_form_prinevik_format", designedFormPrinevikFormat);
        documentJson.put("dashboard_widgets", dashboardWidgets);
        documentJson.put("dashboard_charts", dashboardCharts);
        documentJson.put("rendered_template", renderedTemplate);
        documentJson.put("multi_page_mapping", multiPageMapping);
        documentJson.put("multi_page_hints", multiPageHints);

        // The Date object itself is stored; the guard keeps the key out when createdAt was set to
        // null.
        if (createdAt != null) {
            documentJson.put("created_at", createdAt);
        }

        return documentJson;
    }
}
