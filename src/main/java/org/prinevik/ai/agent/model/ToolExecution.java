/*
 * Holds one tool call: a tool name, its JSON arguments, an optional id and per-execution metadata,
 * all readable and replaceable through getters and setters.
 */
package org.prinevik.ai.agent.model;

import org.json.JSONObject;

public class ToolExecution {
    /**
     * Neither constructor sets it; it stays null until setId is called.
     */
    private String id;
    private String name;
    private JSONObject arguments;

    /** Per-execution metadata; transient, so it is not serialized. */
    private transient AgentTaskMetadata metadata;

    public ToolExecution(String name, JSONObject arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    /**
     * Same as the two-argument form but also attaches metadata; the other constructor leaves
     * metadata null.
     */
    public ToolExecution(String name, JSONObject arguments, AgentTaskMetadata metadata) {
        this.name = name;
        this.arguments = arguments;
        this.metadata = metadata;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getArguments() {
        return arguments;
    }

    public void setArguments(JSONObject arguments) {
        this.arguments = arguments;
    }

    public AgentTaskMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(AgentTaskMetadata metadata) {
        this.metadata = metadata;
    }
}
