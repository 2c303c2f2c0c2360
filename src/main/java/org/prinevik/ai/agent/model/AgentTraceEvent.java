/*
 * Records one trace step of an agent run: its run, node, definition and parent ids, type, label,
 * optional personalized name, status, and request and response JSON fragments. Each instance gets
 * a fresh UUID id and a creation time, and the copy constructor keeps every other field. toString
 * turns the event into a JSON object string, which is the form AgentInteractiveToolAbstract
 * publishes on AgentEventBus.
 */
package org.prinevik.ai.agent.model;

import java.util.Date;

import org.prinevik.commons.util.UuidGenerator;
import org.json.JSONObject;

public class AgentTraceEvent {

    private String id = UuidGenerator.getInstance().getUuid();
    private String runId;
    private String nodeId;
    private String defId;
    private String parentId;

    // Generic fields
    private String type;
    private String label;
    private String personalizedName;
    private AgentTraceStatus status;

    // Storing request and response as JSON fragments
    private String request;
    private String response;
    /**
     * toString writes this with Date.toString, so it appears in the JVM's default date text rather
     * than an ISO form.
     */
    private Date createdAt = new Date();

    public AgentTraceEvent() {
        this.id = UuidGenerator.getInstance().getUuid();
        this.createdAt = new Date();
    }

    /**
     * The arguments take defId before parentId. personalizedName is not a parameter, so it stays
     * null until it is set.
     */
    public AgentTraceEvent(String runId, String nodeId, String defId, String parentId, String type, String label, AgentTraceStatus status, String request, String response) {
        this.id = UuidGenerator.getInstance().getUuid();
        this.runId = runId;
        this.nodeId = nodeId;
        this.parentId = parentId;
        this.defId = defId;
        this.type = type;
        this.label = label;
        this.status = status;
        this.request = request;
        this.response = response;
        this.createdAt = new Date();
    }

    public AgentTraceEvent(AgentTraceEvent other) {
        // If other is null, the field initializers still supply a new id and createdAt, and every
        // other field stays null.
        if (other != null) {
            // A copy is a new event with its own id and timestamp, not an identical clone.
            this.id = UuidGenerator.getInstance().getUuid();
            this.runId = other.runId;
            this.nodeId = other.nodeId;
            this.defId = other.defId;
            this.parentId = other.parentId;
            this.type = other.type;
            this.label = other.label;
            this.personalizedName = other.personalizedName;
            this.status = other.status;
            this.request = other.request;
            this.response = other.response;
            this.createdAt = new Date();
        }
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getDefId() {
        return defId;
    }

    public void setDefId(String defId) {
        this.defId = defId;
    }

    @Override
    public String toString() {
        // The id fields and type are placed between quotes without escaping, while label and
        // personalizedName go through JSONObject.quote. Request and response are inserted raw, so
        // each must already be JSON text; for example, {"a":1} gives "request":{"a":1}. A null id
        // field or status comes out as the quoted string "null", whereas a null label, request or
        // response comes out as a bare null.
        return "{" +
                "\"id\":\"" + id + "\"" +
                ",\"runId\":\"" + runId + "\"" +
                ",\"nodeId\":\"" + nodeId + "\"" +
                ",\"defId\":\"" + defId + "\"" +
                ",\"parentId\":\"" + parentId + "\"" +
                ",\"type\":\"" + type + "\"" +
                ",\"label\":" + (label != null ? JSONObject.quote(label) : "null") +
                ",\"personalizedName\":" + (personalizedName != null ? JSONObject.quote(personalizedName) : "null") +
                ",\"status\":\"" + (status != null ? status.name() : null) + "\"" +
                ",\"request\":" + (request != null ? request : "null") +
                ",\"response\":" + (response != null ? response : "null") +
                ",\"createdAt\":\"" + createdAt + "\"" +
                '}';
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public AgentTraceStatus getStatus() {
        return status;
    }

    public void setStatus(AgentTraceStatus status) {
        this.status = status;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPersonalizedName() {
        return personalizedName;
    }

    public void setPersonalizedName(String personalizedName) {
        this.personalizedName = personalizedName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
