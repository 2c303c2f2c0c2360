/*
 * Shared string keys and labels for agent execution: a prefix for inter-agent variables and four
 * enums whose constants each carry a fixed string returned by val().
 */
package org.prinevik.ai.agent.model;

public final class AgentExecutionConstants {

    /**
     * The private constructor stops instances from being created; the class is only a holder.
     */
    private AgentExecutionConstants() {
    }

    /** Prefix for inter-agent variables (e.g. agentVar.score). */
    public static final String AGENT_VAR_PREFIX = "agentVar.";

    /**
     * Keys into the agent's execution config. The strings differ in case, for example "RunId" and
     * "Output" next to "parentRunId", so always use val() rather than deriving a key from the
     * constant's name.
     */
    public enum ConfigKey {
        RUN_ID("RunId"),
        PARENT_RUN_ID("parentRunId"),
        OUTPUT("Output"),
        AGENT_TYPE("agentType"),
        TRIGGER_SOURCE("triggerSource"),
        AGENT_ID("id"),
        AGENT_NAME("name"),
        PROPERTIES("properties"),
        APP_ID("appId"),
        USERNAME("username"),
        FULL_NAME("fullName"),
        HTTP_RESPONSE("httpResponse"),
        VARIABLE_MAPPING_OPTIONS_CONFIG("variableMappingOptions"),
        PARENT_MESSAGES("parentMessages");

        private final String val;

        ConfigKey(String val) {
            this.val = val;
        }

        public String val() {
            return val;
        }
    }

    public enum OutputMode {
        EXECUTION("Execute"),
        EXECUTION_STREAM("Execute Stream"),
        PROPERTY_OPTIONS("Property Options");

        private final String val;

        OutputMode(String val) {
            this.val = val;
        }

        public String val() {
            return val;
        }

        /**
         * The lookup is exact and case-sensitive: "Execute Stream" gives EXECUTION_STREAM, while
         * "execute", an empty string or null throws IllegalArgumentException.
         */
        public static OutputMode fromVal(String val) {
            for (OutputMode m : values()) {
                if (m.val.equals(val)) {
                    return m;
                }
            }
            throw new IllegalArgumentException("Unknown OutputMode: " + val);
        }
    }

    public enum AgentType {
        SYSTEM("system"),
        BUILDER("builder");

        private final String val;

        AgentType(String val) {
            this.val = val;
        }

        public String val() {
            return val;
        }
    }

    /**
     * Labels naming what started a run, from process tools and datalist actions to sub-agents and
     * evaluations.
     */
    public enum TriggerSource {
        PROCESS_TOOL_SYNC("Sync Process Tool"),
        DATALIST_ACTION("Datalist Action"),
        AI_ASSISTANT("AI Assistant"),
        BUILDER_PREVIEW("Builder Preview"),
        PROCESS_TOOL_ASYNC("Async Process Tool"),
        SUB_AGENT("Sub Agent"),
        EVALUATION("Agent Evaluation"),
        SYSTEM_AGENT("System Agent");

        private final String val;

        TriggerSource(String val) {
            this.val = val;
        }

        public String val() {
            return val;
        }
    }
}
