/*
 * Records one call to a language model: who made it, in which session, the prompt and model
 * settings sent, token counts and the response text. The full constructor assigns a fresh id and
 * takes the creation time from the caller, while the no-argument constructor leaves every field at
 * its default for setters to fill. toString builds a readable dump of the call.
 */
package org.prinevik.ai.designer.model;

import java.util.Date;

import org.prinevik.commons.util.UuidGenerator;

public class LLMCalls {
    private String id;
    private String userId;
    private String sessionId;
    private String modelClass;
    private String prompt;
    private String llmModel;
    /**
     * Primitive fields default to 0 when the no-argument constructor is used, so an unset value
     * cannot be told apart from a real zero.
     */
    private float temperature;
    private int maxAllowedLength;
    private int promptTokens;
    private int completionTokens;
    /**
     * Holds the response text as given; no token counting happens in this class, so promptTokens
     * and completionTokens are only what the caller reports.
     */
    private String response;
    private Date createdAt;

    /**
     * Leaves id null; a caller using this path must call setId if the record needs an identifier.
     */
    public LLMCalls() {
    }


    public LLMCalls(String userId, String sessionId, String modelClass, String prompt, String llmModel, float temperature, int maxAllowedLength, int promptTokens, int completionTokens, String response, Date createdAt) {
        // Each call to this constructor generates a new id from the shared UuidGenerator, unlike
        // the empty constructor.
        this.id = UuidGenerator.getInstance().getUuid();
        this.userId = userId;
        this.sessionId = sessionId;
        this.modelClass = modelClass;
        this.prompt = prompt;
        this.llmModel = llmModel;
        this.temperature = temperature;
        this.maxAllowedLength = maxAllowedLength;
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.response = response;
        // The timestamp is whatever the caller passes, possibly null; no current time is filled in
        // here.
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

    public String getModelClass() {
        return modelClass;
    }

    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getLlmModel() {
        return llmModel;
    }

    public void setLlmModel(String llmModel) {
        this.llmModel = llmModel;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getMaxAllowedLength() {
        return maxAllowedLength;
    }

    public void setMaxAllowedLength(int maxAllowedLength) {
        this.maxAllowedLength = maxAllowedLength;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(int promptTokens) {
        this.promptTokens = promptTokens;
    }

    public int getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(int completionTokens) {
        this.completionTokens = completionTokens;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Omits id but includes the full prompt and response text, so the result can be as long as
     * both combined.
     */
    @Override
    public String toString() {
        return "LLMCalls{" +
                "userId='" + userId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", modelClass='" + modelClass + '\'' +
                ", prompt='" + prompt + '\'' +
                ", llmModel='" + llmModel + '\'' +
                ", temperature=" + temperature +
                ", maxAllowedLength=" + maxAllowedLength +
                ", promptTokens=" + promptTokens +
                ", completionTokens=" + completionTokens +
                ", response='" + response + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }
}
