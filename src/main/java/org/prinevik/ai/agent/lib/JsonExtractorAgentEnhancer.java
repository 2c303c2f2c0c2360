package org.prinevik.ai.agent.lib;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.utils.JsonParser;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;

/**
 * This plugin extracts JSON content from LLM responses. If the response contains JSON embedded in other text, this extracts and returns only the JSON portion. Optionally retries with the LLM if no valid JSON is found.
 */
public class JsonExtractorAgentEnhancer extends AgentEnhancerAbstract {
    @Override
    public String getName() {
        return "JsonExtractorAgentEnhancer";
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
        return "<i class=\"fas fa-code\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("beanshellprompt.purpose", getClassName(), "agent/messages/agentPlugins");
        return "<div>" +
                "<dl>" +
                "<dt>" + label + "</dt>" +
                "<dd>${properties.purpose}</dd>" +
                "</dl>" +
                "</div>";
    }

    @Override
    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        String llmParse = getPropertyString("llmParse");
        String prompt = getPropertyString("prompt");
        String nativeStructuredOutput = config.optString("_nativeStructuredOutput", "No");
        Boolean retry = "Yes".equals(llmParse);
        String text = response.getContent();
        
        if ("Yes".equals(nativeStructuredOutput)) {
            try {
                // Attempt to parse directly if native structured output was on
                ObjectMapper mapper = new ObjectMapper();
                mapper.readTree(text);
                response.setContent(text);
                return text; // Return the validated JSON text directly
            } catch (Exception ex) {
                // If it fails to parse, fallback to standard extraction logic below
                LogUtil.warn(getClassName(), "Native structured output was enabled but the LLM returned non-JSON text. Falling back to regex extraction.");
            }
        }
        
        JsonParser jsonParserObject = new JsonParser();
        try {
            String result = jsonParserObject.parseJsonContent(llm, config, text, prompt, retry);

            // Surface a clear error when no JSON is returned, rather than silently
            // propagating a null/empty result as if the enhancement succeeded.
            if ((result == null || result.isEmpty()) && text != null && !text.trim().isEmpty()) {
                throw new AgentException("No JSON found in the response");
            }

            response.setContent(result);
            return result;
            
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Failed to extract JSON from text");
            throw new AgentException(e.getLocalizedMessage());
        }
    }
}
