/*
 * Saves an LLM response into the per-run agent context: either the whole content, or one field
 * reached by a dotted path into a JSON object. The value is stored with AgentExecutionContext
 * under the run id from LLMConfig, keyed by "agentVar." plus the variable name. Each store is
 * written to AgentTrace before the context is updated, and the method returns a short JSON result
 * message.
 */
package org.prinevik.ai.agent.lib;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class StoreToAgentVariableAgentEnhancer extends AgentEnhancerAbstract {

    @Override
    public String getName() {
        return "StoreToAgentVariableAgentEnhancer";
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
        return "<i class=\"fas fa-memory\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("agentVariable.variableName", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + label + "</dt><dd>${properties.variableName}</dd></dl></div>";
    }

    @Override
    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        String variableName = getPropertyString("variableName").trim();
        // A blank name stores nothing and returns a message instead of failing.
        if (variableName.isEmpty()) return "{\"result\": \"No variable name specified\"}";

        String runId = config.getRunId();
        String source = getPropertyString("source");
        String value;

        // Only the source value "json" triggers path extraction. Any other value, or none, stores
        // the raw content.
        if ("json".equals(source)) {
            String jsonPath = getPropertyString("jsonPath").trim();
            value = extractFromJson(response.getContent(), jsonPath);
        } else {
            value = response.getContent();
        }

        AgentTrace.recordRequest(new JSONObject()
            .put("variableName", variableName)
            .put("source", source)
            .put("value", value)
            .toString()
        );

        // Stored under the prefixed key, so a variable named total is read back as agentVar.total.
        AgentExecutionContext.put(runId, "agentVar." + variableName, value);
        return "{\"result\": \"Stored agent variable '" + variableName + "'\"}";
    }

    /**
     * Walks a dot-separated path through nested objects. Example: content {"a":{"b":5}} with path
     * a.b gives "5", and a missing key gives "". Empty content, or an empty path, returns the
     * content as is. Content that is not a JSON object comes back trimmed. A parse failure is
     * logged and the original content is returned.
     */
    private String extractFromJson(String content, String jsonPath) {
        if (content == null || content.isEmpty()) return content != null ? content : "";
        if (jsonPath == null || jsonPath.isEmpty()) return content;
        try {
            String trimmed = content.trim();
            if (!trimmed.startsWith("{")) return trimmed;

            org.json.JSONObject json = new org.json.JSONObject(trimmed);
            // The -1 limit keeps trailing empty segments, so a path like "a." looks up an empty
            // key under a.
            String[] parts = jsonPath.split("\\.", -1);
            Object current = json;
            for (String part : parts) {
                if (current == null) return "";
                if (!(current instanceof org.json.JSONObject)) return jsonPath;
                current = ((org.json.JSONObject) current).opt(part);
            }
            // A non-string leaf, such as a nested object or array, is returned as its JSON text.
            return current != null ? current.toString() : "";
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "Could not extract JSON path '" + jsonPath + "': " + e.getMessage());
            return content;
        }
    }
}
