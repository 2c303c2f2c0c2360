/*
 * Holds one workflow proposal tied to a user and session: the query, model identifiers, process
 * steps, forms, participants, generated workflow and form text, XPDL text and paths to written
 * files. The no-argument constructor fills defaults, and both other constructors call it first. So
 * every instance gets an id, a creation time and a starting stage before any caller values are
 * applied. toJson turns the record into an org.json object with snake_case keys, and toString
 * gives a readable dump; neither includes the id or the three file paths.
 */
package org.prinevik.ai.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProposedWorkflow {
    /**
     * Set from UuidGenerator in the no-argument constructor and replaceable through setId; toJson
     * does not write it, so a JSON copy of the record carries no id.
     */
    private String id;
    private String userId;
    private String sessionId;
    private String appId;
    private String appName;
    private String llmModelClass;
    private String llmModelName;
    private String query;
    private List<String> proposedProcess;
    private List<String> forms;
    private List<String> participants;
    private String proposedWorkflow;
    private String proposedWorkflowParsed;
    private String designedForm;
    private List<String> transitionProblems;
    /**
     * Starts as "process_proposal" in the no-argument constructor; nothing in this class advances
     * it, so any later value comes from setAnalysisStage or the full constructor.
     */
    private String analysisStage;
    private String processXpdl;
    private String designedFormPrinevikFormat;
    /**
     * The three file paths start as null rather than empty strings, and no constructor takes them,
     * so only their setters fill them; they appear in neither toString nor toJson.
     */
    private String xpdlFilePath;
    private String formFilePath;
    private String htmlFilePath;
    /**
     * Set to the construction time by default; the full constructor overwrites it with its
     * argument, even when that argument is null.
     */
    private Date createdAt;

    // Constructors
    public ProposedWorkflow() {
        this.id = UuidGenerator.getInstance().getUuid();
        // Lists start empty and mutable, so callers can add to the list returned by a getter
        // without first calling the setter.
        this.proposedProcess = new ArrayList<>();
        this.forms = new ArrayList<>();
        this.participants = new ArrayList<>();
        this.proposedWorkflow = "";
        this.proposedWorkflowParsed = "";
        this.designedForm = "";
        this.analysisStage = "process_proposal";
        this.transitionProblems = new ArrayList<>();
        this.processXpdl = "";
        this.designedFormPrinevikFormat = "";
        this.xpdlFilePath = null;
        this.formFilePath = null;
        this.htmlFilePath = null;
        this.createdAt = Date.from(Instant.now());
    }

    /**
     * Chains to the no-argument constructor so the id, timestamp, stage and empty defaults are set
     * before the user and session are recorded.
     */
    public ProposedWorkflow(String userId, String sessionId) {
        this();
        this.userId = userId;
        this.sessionId = sessionId;
    }

    /**
     * Defaults are set first by this(), then every parameter overwrites its field. A null argument
     * therefore replaces an empty string or empty list with null. appId, appName and the file
     * paths have no parameter and stay null. The lists are stored as passed, so later changes made
     * by the caller show up in this record.
     */
    public ProposedWorkflow(String userId, String sessionId,
                          String llmModelClass, String llmModelName, String query,
                          List<String> proposedProcess, List<String> forms, List<String> participants,
                          String proposedWorkflow, String proposedWorkflowParsed, String designedForm,
                          List<String> transitionProblems, String analysisStage, String processXpdl,
                          String designedFormPrinevikFormat, Date createdAt) {
        this();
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
        // A null here removes the timestamp from toJson output, because created_at is only written
        // when the field is non-null.
        this.createdAt = createdAt;
    }

    // Getters and Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public String getLlmModelClass() { return llmModelClass; }
    public void setLlmModelClass(String llmModelClass) { this.llmModelClass = llmModelClass; }

    public String getLlmModelName() { return llmModelName; }
    public void setLlmModelName(String llmModelName) { this.llmModelName = llmModelName; }

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    /**
     * Returns the stored list itself, so changes made through it alter this record directly.
     */
    public List<String> getProposedProcess() { return proposedProcess; }
    public void setProposedProcess(List<String> proposedProcess) { this.proposedProcess = proposedProcess; }

    public List<String> getForms() { return forms; }
    public void setForms(List<String> forms) { this.forms = forms; }

    public List<String> getParticipants() { return participants; }
    public void setParticipants(List<String> participants) { this.participants = participants; }

    public String getProposedWorkflow() { return proposedWorkflow; }
    public void setProposedWorkflow(String proposedWorkflow) { this.proposedWorkflow = proposedWorkflow; }

    public String getProposedWorkflowParsed() { return proposedWorkflowParsed; }
    public void setProposedWorkflowParsed(String proposedWorkflowParsed) { this.proposedWorkflowParsed = proposedWorkflowParsed; }

    public String getDesignedForm() { return designedForm; }
    public void setDesignedForm(String designedForm) { this.designedForm = designedForm; }

    public List<String> getTransitionProblems() { return transitionProblems; }
    public void setTransitionProblems(List<String> transitionProblems) { this.transitionProblems = transitionProblems; }

    public String getAnalysisStage() { return analysisStage; }
    public void setAnalysisStage(String analysisStage) { this.analysisStage = analysisStage; }

    public String getProcessXpdl() { return processXpdl; }
    public void setProcessXpdl(String processXpdl) { this.processXpdl = processXpdl; }

    public String getDesignedFormPrinevikFormat() { return designedFormPrinevikFormat; }
    public void setDesignedFormPrinevikFormat(String designedFormPrinevikFormat) { this.designedFormPrinevikFormat = designedFormPrinevikFormat; }

    public String getXpdlFilePath() { return xpdlFilePath; }
    public void setXpdlFilePath(String xpdlFilePath) { this.xpdlFilePath = xpdlFilePath; }

    public String getFormFilePath() { return formFilePath; }
    public void setFormFilePath(String formFilePath) { this.formFilePath = formFilePath; }

    public String getHtmlFilePath() { return htmlFilePath; }
    public void setHtmlFilePath(String htmlFilePath) { this.htmlFilePath = htmlFilePath; }

    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    @Override
    public String toString() {
        // Leaves out id, appId, appName and the file paths; list fields print through their own
        // toString, for example [Review, Approve].
        return "ProposedWorkflow{" +
                ", userId='" + userId + '\'' +
                ", sessionId='" + sessionId + '\'' +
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
                ", createdAt=" + createdAt +
                '}';
    }

    /**
     * org.json's put removes the key when the value is null instead of storing a JSON null, so
     * unset fields such as appId or appName are simply absent from the result.
     */
    public JSONObject toJson() {
        JSONObject documentJson = new JSONObject();
        documentJson.put("user_id", userId);
        documentJson.put("session_id", sessionId);
        documentJson.put("app_id", appId);
        documentJson.put("app_name", appName);
        documentJson.put("llm_model_class", llmModelClass);
        documentJson.put("llm_model_name", llmModelName);
        documentJson.put("query", query);
        // Each list is wrapped in a JSONArray so it serializes as a JSON array of strings; for
        // example, a process of Review then Approve becomes
        // "proposed_process":["Review","Approve"].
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

        // Guards created_at so it is added only when the timestamp was not cleared through
        // setCreatedAt or the full constructor.
        if (createdAt != null) {
            documentJson.put("created_at", createdAt);
        }

        // A new object is built on every call and nothing is cached, so it reflects the field
        // values at the moment of the call.
        return documentJson;
    }
}
