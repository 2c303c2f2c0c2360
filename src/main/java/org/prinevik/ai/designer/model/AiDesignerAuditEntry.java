/*
 * Holds one audit record for an AI designer step: which session and app it belongs to, which stage
 * ran, the user's query and the model used. Each new instance gets a generated id and a creation
 * time when it is built, and plain setters can replace any field afterwards. The static
 * toLabelFromStage turns a stage key into a display label, but nothing in the class calls it, so
 * stageLabel stays null until a caller sets it.
 */
package org.prinevik.ai.designer.model;

import java.time.Instant;
import java.util.Date;

import org.prinevik.commons.util.UuidGenerator;

public class AiDesignerAuditEntry {
    /**
     * Generated once per instance by the shared UuidGenerator, so two entries differ unless setId
     * overwrites one.
     */
    private String id = UuidGenerator.getInstance().getUuid();
    private String sessionId;
    private String appId;
    private String appName;
    private String stage;
    private String stageLabel;
    private String userQuery;
    private String llmModelClass;
    private String llmModelName;
    /**
     * Captures the moment the object is constructed, not when it is stored; setCreatedAt can
     * replace it.
     */
    private Date createdAt = Date.from(Instant.now());

    /**
     * Maps a known stage key to its display text, e.g. "transitions_and_business_activities" gives
     * "Transitions"; matching is exact and case-sensitive.
     */
    public static String toLabelFromStage(String stage) {
        // A missing stage yields an empty label rather than null, so callers can show the result
        // directly.
        if (stage == null) {
            return "";
        }
        switch (stage) {
            case "process_proposal":
                return "Process Proposal";
            case "forms_and_participants":
                return "Forms & Participants";
            case "transitions_and_business_activities":
                return "Transitions";
            case "forms_design":
                return "Forms Design";
            case "add_forms_design":
                return "Add Form";
            case "replace_form_design":
                return "Replace Form";
            case "remove_form_design":
                return "Remove Form";
            case "process_correction":
                return "Process Correction";
            case "dashboard_generation":
                return "Dashboard";
            case "edit_dashboard":
                return "Edit Dashboard";
            case "query_enhancer":
                return "Query Enhanced";
            case "pii_analyser":
                return "PII Analysis";
            // Unknown keys pass through unchanged, e.g. "custom_step" is returned as
            // "custom_step".
            default:
                return stage;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public String getUserQuery() {
        return userQuery;
    }

    public void setUserQuery(String userQuery) {
        this.userQuery = userQuery;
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

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
