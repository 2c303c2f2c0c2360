/*
 * Writes the LLM response content into the workflow activity variable named by the variable
 * property. The WorkflowAssignment supplied as a property chooses the activity. The write is first
 * recorded in AgentTrace, then logged with RollbackRecorder under the run id, and finally applied
 * through activityVariable on the workflowManager bean.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.rollback.RollbackRecorder;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.json.JSONObject;

public class StoreToVariableAgentEnhancer extends AgentEnhancerAbstract {

    @Override
    public String getName() {
        return "StoreToVariableAgentEnhancer";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-hdd\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("storeToVariable.variable", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + label + "</dt><dd>${properties.variable}</dd></dl></div>";
    }

    @Override
    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        String variable = getPropertyString("variable");

        // With no variable configured, nothing is traced or written.
        if (variable != null && !variable.isEmpty()) {
            // The trace is recorded before the assignment is checked, so it appears even when no
            // activity variable is written.
            AgentTrace.recordRequest(new JSONObject()
                .put("variable", variable)
                .put("value", response.getContent())
                .toString()
            );

            WorkflowManager workflowManager = (WorkflowManager)AppUtil.getApplicationContext().getBean("workflowManager");
            WorkflowAssignment wfAssignment = (WorkflowAssignment) getProperty("workflowAssignment");

            if (wfAssignment != null) {
                    // The rollback entry is recorded before activityVariable runs. It is keyed by
                    // the run id, or by null when no config is passed, together with the activity,
                    // variable and process.
                    RollbackRecorder rollback = new RollbackRecorder(config != null ? config.getRunId() : null);
                    rollback.recordVariableWrite(wfAssignment.getActivityId(), variable, wfAssignment.getProcessId());
                    workflowManager.activityVariable(wfAssignment.getActivityId(), variable, response.getContent());
            }
        }

        return "{\"result\": \"Successfully store data\"}";
    }
}
