/*
 * Holds one piece of a streamed chat answer, which is text, recommendations or conversation data,
 * reusing the nested types of ChatResponse. Jackson fills it through the setters, and any field
 * absent from a chunk stays null.
 */
package org.prinevik.ai.assistant.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.prinevik.ai.assistant.dto.ChatResponse.Conversation;
import org.prinevik.ai.assistant.dto.ChatResponse.Recommendation;

/**
 * Unknown JSON properties are skipped, so extra fields in a chunk do not make deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatStreamChunkResponse {
    private String response;
    private List<Recommendation> recommendations;
    private Conversation conversation;

    public String getResponse() {
        return response;
    }

    public List<Recommendation> getRecommendations() {
        return recommendations;
    }

    public Conversation getConversation() {
        return conversation;
    }
    
    public void setResponse(String response) {
        this.response = response;
    }

    public void setRecommendations(List<Recommendation> recommendations) {
        this.recommendations = recommendations;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }
}
