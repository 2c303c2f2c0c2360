/*
 * Data holder for one evaluation run, with no validation in its setters. EvalRunner sets the
 * identity fields and status RUNNING and saves the run. After the cases finish it sets the pass
 * count, overall score, per-case results, completion time and status COMPLETED, and saves the same
 * object again.
 */
package org.prinevik.ai.agent.eval.model;

import java.util.Date;

/**
 * One run of an evaluation suite against its agent. status holds an {@link EvalRunStatus} name,
 * overallScore is the mean case score (0 to 1) and resultsJson is a JSON array with one entry per
 * case.
 */
public class EvalRun {
    /**
     * A generated UUID, shared by both saves of the run.
     */
    private String id;
    private String suiteId;
    private String agentId;
    private String agentName;
    /**
     * Null when the suite ran without an app definition.
     */
    private String appId;
    private String scorerType;
    /**
     * The user who started the run.
     */
    private String username;
    private String status;
    /**
     * Set before any case runs and counts every entry of the suite's cases array. passedCases
     * never exceeds it.
     */
    private int totalCases;
    private int passedCases;
    private double overallScore;
    private String resultsJson;
    private Date createdAt;
    private Date completedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSuiteId() {
        return suiteId;
    }

    public void setSuiteId(String suiteId) {
        this.suiteId = suiteId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getScorerType() {
        return scorerType;
    }

    public void setScorerType(String scorerType) {
        this.scorerType = scorerType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTotalCases() {
        return totalCases;
    }

    public void setTotalCases(int totalCases) {
        this.totalCases = totalCases;
    }

    public int getPassedCases() {
        return passedCases;
    }

    public void setPassedCases(int passedCases) {
        this.passedCases = passedCases;
    }

    public double getOverallScore() {
        return overallScore;
    }

    public void setOverallScore(double overallScore) {
        this.overallScore = overallScore;
    }

    public String getResultsJson() {
        return resultsJson;
    }

    /**
     * Each entry holds caseId, name, expectedOutput, actualOutput, score and passed, plus error
     * when the case failed.
     */
    public void setResultsJson(String resultsJson) {
        this.resultsJson = resultsJson;
    }

    public Date getCreatedAt() {
        // Set before the cases run; completedAt stays null until the run finishes.
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }
}
