// Plain stand-in for the platform: a process definition or a running process instance.
// The setters are stand-in plumbing for WorkflowManager.
package org.prinevik.workflow.model;

import java.util.ArrayList;
import java.util.Collection;

public class WorkflowProcess {

    private String id;
    private String name;
    private String version;
    private String instanceId;
    private String state;
    private Collection<WorkflowVariable> variableList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Collection<WorkflowVariable> getVariableList() {
        return variableList;
    }

    public void setVariableList(Collection<WorkflowVariable> variableList) {
        this.variableList = variableList;
    }
}
