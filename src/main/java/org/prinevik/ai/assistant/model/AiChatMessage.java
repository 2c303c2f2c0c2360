/*
 * Models one stored chat exchange, the user's message and the assistant's reply, within a session.
 * Instances come from the Builder or the setters. Recommendations are always held as a JSON
 * string, and a shared static ObjectMapper converts between that string and a list of
 * Recommendation objects, reading in getRecommendationsList and writing in
 * Builder.recommendationsList.
 */
package org.prinevik.ai.assistant.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;

import org.prinevik.ai.assistant.dto.ChatResponse.Recommendation;

public class AiChatMessage {

    private String id;
    private String chatSessionId;
    private String userMessage;          
    private String assistantMessage;     
    private Date dateCreated;
    private Date dateDeleted;
    /**
     * Raw JSON array text; getRecommendationsList parses it on every call rather than caching the
     * list.
     */
    private String recommendations;      

    /**
     * Shared across instances and builders, since the builder's recommendationsList serializes
     * with this same mapper.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    protected AiChatMessage() {}

    private AiChatMessage(Builder builder) {
        this.id = builder.id;
        this.chatSessionId = builder.chatSessionId;
        this.userMessage = builder.userMessage;
        this.assistantMessage = builder.assistantMessage;
        this.dateCreated = builder.dateCreated;
        this.dateDeleted = builder.dateDeleted;
        this.recommendations = builder.recommendations;
    }
    
    /**
     * Null or empty text yields an immutable empty list; otherwise the JSON is parsed fresh, and
     * malformed text surfaces as a RuntimeException wrapping the Jackson error.
     */
    public List<Recommendation> getRecommendationsList() {
        try {
            if (recommendations == null || recommendations.isEmpty()) {
                return List.of();
            }
            return objectMapper.readValue(recommendations, new TypeReference<List<Recommendation>>() {});
        } catch (Exception e) {
            throw new RuntimeException("Error parsing recommendations JSON", e);
        }
    }

    public String getId() {
        return id;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public String getAssistantMessage() {
        return assistantMessage;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateDeleted() {
        return dateDeleted;
    }

    public String getRecommendations() {
        return recommendations;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public void setAssistantMessage(String assistantMessage) {
        this.assistantMessage = assistantMessage;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateDeleted(Date date) {
        this.dateDeleted = date;
    }
    
    public void setRecommendations(String recommendations) {
        this.recommendations = recommendations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String id;
        private String chatSessionId;
        private String userMessage;
        private String assistantMessage;
        private Date dateCreated;
        private Date dateDeleted;
        private String recommendations;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder chatSessionId(String chatSessionId) {
            this.chatSessionId = chatSessionId;
            return this;
        }

        public Builder userMessage(String userMessage) {
            this.userMessage = userMessage;
            return this;
        }
        
        public Builder assistantMessage(String assistantMessage) {
            this.assistantMessage = assistantMessage;
            return this;
        }

        public Builder dateCreated(Date dateCreated) {
            this.dateCreated = dateCreated;
            return this;
        }

        public Builder dateDeleted(Date dateDeleted) {
            this.dateDeleted = dateDeleted;
            return this;
        }
        
        /**
         * Stores the text unchanged and unchecked, so invalid JSON is only detected later by
         * getRecommendationsList.
         */
        public Builder recommendations(String recommendationsJson) {
            this.recommendations = recommendationsJson;
            return this;
        }
        
        /**
         * A null list stores null rather than "[]"; an empty list stores "[]", which parses back
         * to an empty list, so both read back as empty.
         */
        public Builder recommendationsList(List<Recommendation> list) {
            try {
                this.recommendations = list == null
                    ? null
                    : objectMapper.writeValueAsString(list);
                return this;
            } catch (Exception e) {
                throw new RuntimeException("Error serializing recommendations", e);
            }
        }


        /**
         * No field is required; any value never set stays null in the built message.
         */
        public AiChatMessage build() {
            return new AiChatMessage(this);
        }
    }
}
