/*
 * Prompt plugin that calls a JSON API configured in its properties and passes the response to the
 * model as a system message. generate first records the request body in the agent trace, then
 * calls the API through callApi. It adds the whole result map, serialized as JSON text, to the
 * messages. An empty or missing response is treated as an error and raised as an AgentException.
 */
package org.prinevik.ai.agent.lib;

import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JsonApiUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class JsonApiAgentPrompt extends AgentPromptAbstract {

    /* Plugin information */
    @Override
    public String getName() {
        return "JsonApiAgentPrompt";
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
        // Property options are read from a JSON resource named after getName, so renaming the
        // plugin also requires renaming that resource file.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i><span style=\"font-size: 55%;top: -9px;font-weight: bold;\">JSON</span></i>";
    }

    /* Record the request body (custom payload or params) into the agent trace */
    
    private void recordApiBody() {
        // A non-empty customPayload takes precedence over params as the recorded body. If neither
        // is set, an empty request object is still recorded. Any exception is swallowed so that
        // tracing can never stop generate.
        try {
            org.json.JSONObject req = new org.json.JSONObject();
             String customPayload = getPropertyString("customPayload");  
            String params = getPropertyString("params");
            if (customPayload != null && !customPayload.isEmpty()) {
                req.put("body", customPayload);
            } else if (params != null && !params.isEmpty()) {
                req.put("body", params);
            } 
          
            AgentTrace.recordRequest(req);
        } catch (Exception ignore) {}
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("app.jsontool.jsonUrl", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + label + "</dt><dd>${properties.jsonUrl}</dd></dl></div>";
    }

    /**
     * Protected so that a subclass can change how the API is called; it passes all of this
     * plugin's properties to the API call.
     */
    protected Map<String, Object> callApi() {
        return JsonApiUtil.callApi(getProperties(), null);
    }

    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        try {
            // The body is recorded before the call, so the trace still shows the request when the
            // call fails.
            recordApiBody();
            Map<String, Object> results = callApi();
            if (results == null || results.isEmpty()) {
                throw new AgentException("JSON API returned no data (the request failed or the response is not valid JSON)");
            }
            messages.add(new Message(org.prinevik.ai.agent.model.Message.Role.SYSTEM, new JSONObject(results).toString()));
        } catch (AgentException ae) {
            LogUtil.warn(getClassName(), ae.getMessage());
            throw ae;
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "");
            throw new AgentException(e.getLocalizedMessage());
        }
    }
}
