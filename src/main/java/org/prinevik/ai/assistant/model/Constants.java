/*
 * Groups the fixed values the assistant uses: plugin labels, HTTP timeouts, endpoint paths, mode
 * and action identifiers, and a result limit.
 */
package org.prinevik.ai.assistant.model;

public class Constants {

    public static class Plugin {
        public static final String NAME = "Prinevik AI Assistant";
        public static final String DESCRIPTION = "Prinevik AI Assistant";
        public static final String LABEL = "Prinevik AI Assistant";
        public static final String CATEGORY = "Marketplace";
        public static final String ICON = "<i class=\"fas fa-chart-bar\"></i>";
        public static final String HELP_LINK = "https://intelligence.example/jw/";
    }

    public static class Http {
        /**
         * Request timeout in seconds for the non-streaming chat call and the suggestions call.
         */
        public static final int TIMEOUT_SECONDS = 120;
        /**
         * Streaming replies arrive over a long time, so their timeout is counted in minutes.
         */
        public static final int STREAM_TIMEOUT_MINUTES = 5;
    }

    public static class Endpoint {
        /**
         * Relative path; HttpUtils.buildUri joins it to the configured domain.
         */
        public static final String CHAT = "api/v1/chat/completions";
        /**
         * The suggestions request appends its query string to this path.
         */
        public static final String SUGGESTIONS = "api/v1/chat/suggestions";
    }

    public static class Mode {
        public static final String CHAT = "chatMode";
        public static final String PROCESS = "processMode";
        public static final String AGENT = "agentMode";
    }

    public static class Action {
        public static final String CURRENT_SESSION_CHAT = "currentSessionChats";
        public static final String ALL_SESSIONS = "allSessions";
        public static final String SUGGESTIONS = "suggestions";
        /**
         * Has the same string value as Mode.AGENT.
         */
        public static final String AGENT = "agentMode";
        public static final String INPUT = "input";
        public static final String INPUTS = "inputs";
        public static final String ABORT = "abort";
        public static final String CONVERSATIONS = "conversations";
        public static final String MESSAGES = "messages";
        public static final String RENAME = "rename";
        public static final String DELETE = "delete";
    }

    public static class Query {
        /**
         * Caps how many suggestions are returned to the client; getSuggestions keeps only the
         * first three.
         */
        public static final Integer LIMIT_SUGGESTIONS = 3;
    }
}
