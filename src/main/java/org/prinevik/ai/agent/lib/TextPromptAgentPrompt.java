/*
 * Turns a configured text template into a chat message and appends it to the outgoing message list
 * for the language model. `generate` first records the raw role and template in the trace. It then
 * replaces `${name}` placeholders with workflow variables stored for the current run. Finally it
 * wraps the result in a `Message` whose role comes from the `msgRole` property. The other methods
 * supply the display metadata: the name, label, description, icon, property form and info card.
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
import org.prinevik.ai.agent.utils.AgentExecutionContext;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.json.JSONObject;

public class TextPromptAgentPrompt extends AgentPromptAbstract {
    
    @Override
    public String getName() {
        return "TextPromptAgentPrompt";        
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
        return "<i class=\"fas fa-comment-alt\"></i>";
    }
    
    /**
     * Labels come from the message bundle, while `${properties.msgRole}` and
     * `${properties.prompt}` stay as literal text in the returned HTML for whatever renders the
     * card.
     */
    @Override
    public String getInfoTemplate() {
        String msgRolelabel = AppPluginUtil.getMessage("textPrompt.msgRole", getClassName(), "agent/messages/agentPlugins");
        String promptlabel = AppPluginUtil.getMessage("textPrompt.prompt", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl><dt>" + msgRolelabel + "</dt><dd>${properties.msgRole}</dd><dt>" + promptlabel + "</dt><dd><pre>${properties.prompt}</pre></dd></dl></div>";
    }

    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        // The trace stores the template before substitution, so variable values never show up in
        // this trace entry.
        AgentTrace.recordRequest(new JSONObject()
                .put("role", getPropertyString("msgRole"))
                .put("template", getPropertyString("prompt")));
        String prompt = getPropertyString("prompt");
        // Substitute agent workflow variables stored as agentVar.* in the execution context.
        // ${varName} is plain Java string substitution — safe for any value.
        String runId = config.getRunId();
        // With no run id no variables are looked up, and every `${...}` placeholder reaches the
        // model unchanged.
        if (runId != null) {
            Map<String, Object> ctx = AgentExecutionContext.getAll(runId);
            for (Map.Entry<String, Object> entry : ctx.entrySet()) {
                // Only keys with the `agentVar.` prefix count; for example, `agentVar.city` =
                // `"Oslo"` turns `"Weather in ${city}"` into `"Weather in Oslo"`.
                if (entry.getKey().startsWith("agentVar.")) {
                    String varName = entry.getKey().substring("agentVar.".length());
                    String value = entry.getValue() != null ? entry.getValue().toString() : "";
                    // `String.replace` swaps every occurrence; placeholders with no matching
                    // variable stay as written.
                    prompt = prompt.replace("${" + varName + "}", value);
                }
            }
        }
        // The `msgRole` value must match a `Message.Role` constant name exactly, because
        // `Enum.valueOf` is case-sensitive and throws on unknown names.
        messages.add(new Message(Message.Role.valueOf(getPropertyString("msgRole")), prompt));
    }
}
