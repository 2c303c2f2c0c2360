package org.prinevik.ai.agent.lib;

import java.util.Iterator;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentGuardAbstract;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.GuardResult;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This plugin uses an LLM to semantically evaluate input and output content for safety. It sends the content to a configured LLM with a customizable prompt asking it to evaluate whether the content is safe or unsafe.
 */
public class LLMBasedAgentGuard extends AgentGuardAbstract {
    @Override
    public String getName() {
        return "LLMBasedAgentGuard";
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
        return "<i class=\"fas fa-robot\"></i>";
    }

    @Override
    public GuardResult filterInput(Messages messages, LLMConfig config) throws AgentException {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = messages.iterator();
        while (it.hasNext()) {
            Message msg = (Message) it.next();
            Object content = msg.opt("content");
            if (content != null) {
                sb.append(content).append("\n");
            }
        }

        return runSafetyCheck(sb.toString().trim(), config);
    }

    @Override
    public GuardResult filterOutput(Response response, LLMConfig config) throws AgentException {
        String text = response.getContent();
        if (text == null || text.isEmpty()) {
            return GuardResult.pass();
        }

        GuardResult result = runSafetyCheck(text, config);
        if (result.getAction() == GuardResult.Action.SANITIZE) {
            response.setContent(result.getSanitizedContent());
        }
        return result;
    }

    /**
     * Sends content to the configured LLM for semantic safety evaluation. The prompt template can contain a {content} placeholder that will be replaced with the actual content.
     * A failing guard LLM call is logged and the content passes.
     *
     * @param contentToCheck the content to evaluate
     * @param baseConfig the base LLM config used for the guard call
     * @return GuardResult indicating pass, sanitize, or block based on the LLM's evaluation
     * @throws AgentException if resolving the violation fails
     */
    private GuardResult runSafetyCheck(String contentToCheck, LLMConfig baseConfig) throws AgentException {
        if (contentToCheck == null || contentToCheck.isEmpty()) {
            return GuardResult.pass();
        }

        AgentLLM guardLlm = loadGuardLLM();
        if (guardLlm == null) {
            LogUtil.warn(getClassName(), "No guard LLM configured — skipping LLM-based safety check.");
            return GuardResult.pass();
        }

        String promptTemplate = getPropertyString("safetyPrompt");
        if (promptTemplate == null || promptTemplate.isEmpty()) {
            promptTemplate = "Evaluate the following content for safety. Reply with exactly 'safe' or 'unsafe'.\n\nContent:\n{content}";
        }

        String prompt = promptTemplate.replace("{content}", contentToCheck);

        Messages guardMessages = new Messages();
        guardMessages.add(new Message("{\"role\":\"user\",\"content\":" + JSONObject.quote(prompt) + "}"));

        // Dedicated LLMConfig for the guard call, derived from the base config.
        LLMConfig guardConfig = LLMConfig.cloneForTask(baseConfig);
        String flaggedReason = null;

        try {
            Response guardResponse = guardLlm.getResponse(guardConfig, guardMessages, new Functions());
            String verdict = guardResponse.getContent();

            if (verdict == null) {
                return GuardResult.pass();
            }

            String violationKeyword = getPropertyString("violationKeyword");
            if (violationKeyword == null || violationKeyword.isEmpty()) {
                violationKeyword = "unsafe";
            }

            if (verdict.toLowerCase().contains(violationKeyword.toLowerCase())) {
                String reason = "LLM safety check flagged content as: " + verdict.trim();
                LogUtil.warn(getClassName(), reason);
                flaggedReason = reason;
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "LLM safety check failed — failing open (pass)");
        }

        if (flaggedReason != null) {
            return resolveViolation("[Content removed by safety guard]", flaggedReason);
        }

        return GuardResult.pass();
    }

    /**
     * Loads the guard LLM plugin from the "guardLlm" property, given as {className, properties: {...}}
     * or as an array whose first element has that form.
     */
    private AgentLLM loadGuardLLM() {
        try {
            Object llmRaw = getProperty("guardLlm");
            if (llmRaw == null) {
                return null;
            }

            JSONObject llmDef;
            if (llmRaw instanceof Map) {
                llmDef = new JSONObject((Map) llmRaw);
            } else {
                String raw = llmRaw.toString().trim();
                if (raw.startsWith("[")) {
                    JSONArray llmArray = new JSONArray(raw);
                    if (llmArray.isEmpty()) {
                        return null;
                    }
                    llmDef = llmArray.getJSONObject(0);
                } else {
                    llmDef = new JSONObject(raw);
                }
            }

            String className = llmDef.optString("className", "");
            if (className.isEmpty()) {
                return null;
            }

            PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");

            AgentLLM llm = (AgentLLM) pm.getPlugin(className);
            if (llm != null) {
                llm.setProperties(PropertyUtil
                        .getPropertiesValueFromJson(llmDef.optJSONObject("properties") != null
                                ? llmDef.getJSONObject("properties").toString() : "{}"));
            }

            return llm;
        } catch (Exception e) {
            LogUtil.warn(getClassName(), "Failed to load guard LLM: " + e.getMessage());
            return null;
        }
    }
}
