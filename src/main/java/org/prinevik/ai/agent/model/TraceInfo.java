package org.prinevik.ai.agent.model;

/**
 * Carries trace lifecycle information: type, definition id, label, personalized name,
 * run id and the request being executed.
 */
public class TraceInfo {

    private final String type;
    private final String defId;
    private final String label;
    private final String personalizedName;
    private final String runId;
    /** Reference to the request being executed. */
    private final Object request;

    /**
     * No argument is null-checked. request is typed Object, so any request type can be carried.
     */
    public TraceInfo(String type, String defId, String label, String personalizedName, String runId, Object request) {
        this.type = type;
        this.defId = defId;
        this.label = label;
        this.personalizedName = personalizedName;
        this.runId = runId;
        this.request = request;
    }

    public String getType()              { return type; }
    public String getDefId()             { return defId; }
    public String getLabel()             { return label; }
    public String getPersonalizedName()  { return personalizedName; }
    public String getRunId()             { return runId; }
    public Object getRequest()           { return request; }
}
