/*
 * Models the chat API's JSON reply as an envelope whose data object holds the answer text, a list
 * of recommended links and the conversation it belongs to. Jackson fills these classes when a
 * reply is parsed and reads their getters when a reply is written out again. Every level ignores
 * unknown JSON fields. A recommendation can work out its space from its URL when the reply leaves
 * that field out.
 */
package org.prinevik.ai.assistant.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatResponse {

    /**
     * Stays null when the JSON has no "data" key, so callers must check before reading the answer.
     */
    @JsonProperty("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        @JsonProperty("answer")
        private String answer;

        @JsonProperty("recommendations")
        private List<Recommendation> recommendations;

        @JsonProperty("conversation")
        private Conversation conversation;

        public String getAnswer() { return answer; }
        public List<Recommendation> getRecommendations() { return recommendations; }
        public Conversation getConversation() { return conversation; }
        public void setAnswer(String answer) { this.answer = answer; }
        public void setRecommendations(List<Recommendation> rec) { this.recommendations = rec; }
        public void setConversation(Conversation conv) { this.conversation = conv; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Recommendation {
        @JsonProperty("title")
        private String title;

        @JsonProperty("url")
        private String url;

        /**
         * Primitive, so a reply without "score" leaves it at 0.0 instead of null.
         */
        @JsonProperty("score")
        private double score;
        
        /**
         * There is no setter, so Jackson fills this from the annotated field; when it stays null,
         * getSpace derives it.
         */
        @JsonProperty("space")
        private String space;

        public String getTitle() { return title; }
        public String getUrl() { return url; }
        public double getScore() { return score; }

        // Falls back to the capitalised path segment after "/docs/" in the URL
        @JsonProperty("space")
        public String getSpace() {
            if (space == null && url != null) {
                int startIndex = url.indexOf("/docs/");
                if (startIndex != -1) {
                    // Six is the length of "/docs/", so the index now points at the first
                    // character of the segment.
                    startIndex += 6;
                    int endIndex = url.indexOf("/", startIndex);
                    if (endIndex != -1) {
                        space = url.substring(startIndex, endIndex);
                        // An empty segment, as in "/docs//", is kept as "" and is never
                        // capitalised.
                        if (!space.isEmpty()) {
                            space = space.substring(0, 1).toUpperCase() + space.substring(1);
                        }
                    }
                }
            }
            return space;
        }
        
        @JsonProperty("title")
        public void setTitle(String title) { this.title = title; }
        @JsonProperty("url")
        public void setUrl(String url) { this.url = url; }
        @JsonProperty("score")
        public void setScore(double score) { this.score = score; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Conversation {
        /**
         * Maps the snake-case JSON key to this camel-case field in both directions.
         */
        @JsonProperty("conversation_title")
        private String conversationTitle;

        @JsonProperty("id")
        private String id;

        public String getConversationTitle() { return conversationTitle; }
        public String getId() { return id; }
        public void setConversationTitle(String title) { this.conversationTitle = title; }
        public void setId(String id) { this.id = id; }
    }
}
