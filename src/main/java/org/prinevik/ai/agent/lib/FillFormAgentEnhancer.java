/*
 * Copies the JSON object an LLM returned into a configured form and saves it as one record,
 * returning a short JSON status string. The form id comes from the "formDefId" property, and the
 * record id comes from "recordId" or, if that is blank, from the origin process of the current
 * workflow assignment. When a "fields" list is configured, only those keys are copied; otherwise
 * every key of the response is copied.
 */
package org.prinevik.ai.agent.lib;

import java.util.HashMap;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.json.JSONObject;

public class FillFormAgentEnhancer extends AgentEnhancerAbstract {

    @Override
    public String getName() {
        return "FillFormAgentEnhancer";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/agent/" + getName() + ".json", null, false, "messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-wpforms\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        // The label comes from the message bundle, but the ${properties.formDefId} placeholder
        // stays as literal text in the returned markup.
        String label = AppPluginUtil.getMessage("fillForm.formDefId", getClassName(), "messages/agentPlugins");
        return "<div>" + 
                "<dl>" + 
                    "<dt>" + label + "</dt>" + 
                    "<dd>${properties.formDefId}</dd>" + 
                "</dl>" + 
            "</div>";
    }

    @Override
    @Traceable
    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        String formDefId = getPropertyString("formDefId");
        
        // A missing form id returns a status message instead of throwing, so the agent still gets
        // a readable result.
        if (formDefId == null || formDefId.isEmpty()) {
            return "{\"result\": \"No form specified\"}";
        }
        
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        
        // Without a configured record id, fall back to the origin process id of the current assignment
        String recordId = getPropertyString("recordId");
        if (recordId.isEmpty()) {
            WorkflowAssignment wfAssignment = (WorkflowAssignment) this.getProperty("workflowAssignment");
            if (wfAssignment != null) {
                recordId = appService.getOriginProcessId(wfAssignment.getProcessId());
            }
        }

        try {
            String jsonResponse = response.getContent();
            if (jsonResponse == null || jsonResponse.isEmpty()) {
                return "{\"result\": \"Empty response\"}";
            }
            
            jsonResponse = jsonResponse.trim();
            // This cheap shape check turns arrays or prose around the JSON into a status message
            // instead of a parse exception; for example, "Sure: {...}" is rejected.
            if (!jsonResponse.startsWith("{") || !jsonResponse.endsWith("}")) {
                return "{\"result\": \"Response is not a JSON object\"}";
            }
            
            JSONObject jsonObject = new JSONObject(jsonResponse);
            
            // Each entry is expected to be a HashMap with a "fieldId" key; any other shape fails
            // the cast and ends in the catch below.
            Object[] fieldsConfig = (Object[]) this.getProperty("fields");
            
            FormRow row = new FormRow();
            
            // Listed fields act as a whitelist, and keys absent from the JSON are skipped. With
            // fields [name, email] and JSON {"name":"A","age":3}, the row holds only name=A.
            if (fieldsConfig != null && fieldsConfig.length > 0) {
                for (Object o : fieldsConfig) {
                    Map fieldEntry = (HashMap) o;
                    String fieldId = fieldEntry.get("fieldId").toString();
                    
                    if (jsonObject.has(fieldId)) {
                        Object value = jsonObject.get(fieldId);
                        // The "id" key sets the row's own id rather than a column named id.
                        if ("id".equals(fieldId)) {
                            row.setId(value.toString());
                        } else {
                            // Values are stored through toString, so 3 becomes "3" and a nested
                            // object becomes its JSON text.
                            row.put(fieldId, value.toString());
                        }
                    }
                }
            } else {
                for (String key : jsonObject.keySet()) {
                    Object value = jsonObject.get(key);
                    if ("id".equals(key)) {
                        row.setId(value.toString());
                    } else {
                        row.put(key, value.toString());
                    }
                }
            }
            
            FormRowSet frs = new FormRowSet();
            frs.add(row);
            
            // A blank record id becomes null, and that null is handed to storeFormData as the
            // record id.
            String effectiveRecordId = (recordId != null && !recordId.isEmpty()) ? recordId : null;
            
            // The row is stored under the current app's id and version, so a current app
            // definition must be available here.
            appService.storeFormData(appDef.getAppId(), appDef.getVersion().toString(), formDefId, frs, effectiveRecordId);
            
            return "{\"result\": \"Successfully filled form\"}";
            
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error storing form data");
            throw new AgentException("Failed to fill form: " + e.getMessage());
        }
    }
}
