package org.prinevik.ai.agent.mcp;

import java.util.List;
import java.util.Map;

/**
 * A tool listed by an MCP server: its name, description, input parameters (from the input
 * schema's properties) and the names of the required ones.
 */
public class ToolSpecification {
    private final String name;
    private final String description;
    private final Map<String, ParameterSpec> parameters;
    private final List<String> required;

    public ToolSpecification(String name, String description, Map<String, ParameterSpec> parameters, List<String> required) {
        this.name = name;
        this.description = description;
        this.parameters = parameters;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, ParameterSpec> getParameters() {
        return parameters;
    }

    public List<String> getRequired() {
        return required;
    }

    public static class ParameterSpec {
        private final String type;
        private final String description;
        private final List<String> enumValues;

        public ParameterSpec(String type, String description, List<String> enumValues) {
            this.type = type;
            this.description = description;
            this.enumValues = enumValues;
        }

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        /** Empty when the parameter declares no enum. */
        public List<String> getEnumValues() {
            return enumValues;
        }
    }
}
