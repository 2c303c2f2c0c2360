/*
 * Carries one chat question with its user, session and two option flags, and Jackson maps the
 * snake_case JSON names user_id, session_id and detect_hallucinations onto the camelCase fields.
 */
package org.prinevik.ai.assistant.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChatRequest {
    private String question;
    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("session_id")
    private String sessionId;
    @JsonProperty("detect_hallucinations")
    private boolean detectHallucinations = false;
    private boolean stream;

    public ChatRequest(String question, String userId, String sessionId, boolean detectHallucinations, boolean stream) {
        this.question = question;
        this.userId = userId;
        this.sessionId = sessionId;
        this.detectHallucinations = detectHallucinations;
        this.stream = stream;
    }

    public String getQuestion() {
        return question;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isDetectHallucinations() {
        return detectHallucinations;
    }

    public boolean isStream() {
        return stream;
    }
}
