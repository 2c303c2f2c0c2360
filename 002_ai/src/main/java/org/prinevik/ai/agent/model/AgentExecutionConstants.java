/*
 * Shared string keys and labels for agent execution: config keys, a variable prefix, output modes
 * and agent types. Each enum exposes its exact string through val().
 */
package org.prinevik.ai.agent.model;

public final class AgentExecutionConstants {

    private AgentExecutionConstants() {}

    /**
     * Key strings mix cases, for example RunId and Output next to parentRunId, so always use val()
     * rather than deriving a key from the constant name.
     */
    public enum ConfigKey {
        RUN_ID("RunId"),
        PARENT_RUN_ID("parentRunId"),
        OUTPUT("Output"),
        AGENT_TYPE("agentType"),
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

        ConfigKey(String val) { this.val = val; }

        public String val() { return val; }
    }

    public static final String AGENT_VAR_PREFIX = "agentVar.";

    public enum OutputMode {
        EXECUTION("Execute"),
        EXECUTION_STREAM("Execute Stream"),
        PROPERTY_OPTIONS("Property Options");

        private final String val;

        OutputMode(String val) { this.val = val; }

        public String val() { return val; }

        /**
         * Linear, case-sensitive match on the label: fromVal("Execute Stream") gives
         * EXECUTION_STREAM. "execute", or null, throws IllegalArgumentException instead of
         * returning a default.
         */
        public static OutputMode fromVal(String val) {
            for (OutputMode m : values()) {
                if (m.val.equals(val)) return m;
            }
            throw new IllegalArgumentException("Unknown OutputMode: " + val);
        }
    }

    public enum AgentType {
        SYSTEM("system"),
        BUILDER("builder");

        private final String val;

        AgentType(String val) { this.val = val; }

        public String val() { return val; }
    }
}
