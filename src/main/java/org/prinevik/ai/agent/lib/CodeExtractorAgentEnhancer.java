/*
 * Replaces the content of an LLM response with the body of its first triple-backtick code block,
 * so later steps receive bare code instead of surrounding prose. The other methods supply plugin
 * metadata: a name, plus a label, description and version read from the agentPlugins message
 * bundle, a property definition JSON and an HTML info template.
 */
package org.prinevik.ai.agent.lib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentEnhancerAbstract;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;

public class CodeExtractorAgentEnhancer extends AgentEnhancerAbstract {

    /**
     * Matches an opening fence, then an optional language tag such as java or c++ that ends in a
     * line break, then one optional blank line, then lazily captures up to the next fence; DOTALL
     * lets the capture span lines. For the text "See:" followed by a fence tagged java, a line
     * "int x;" and a closing fence, group 1 is "int x;" with its newline.
     */
    private static final Pattern CODE_FENCE = Pattern.compile("```(?:[\\w.+-]+[ \\t]*\\R)?\\R?(.*?)```", Pattern.DOTALL);

    @Override
    public String getName() {
        return "CodeExtractorAgentEnhancer";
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
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/"+getName()+".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-code\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        String label = AppPluginUtil.getMessage("beanshellprompt.purpose", getClassName(), "agent/messages/agentPlugins");
        return "<div><dl>"
                + "<dt>" + label + "</dt><dd>${properties.purpose}</dd>"
            + "</dl></div>";
    }

    @Override
    public String enhance(AgentLLM llm, LLMConfig config, Response response) throws AgentException {
        String newRespond = response.getContent();
        try{
            // Null, empty or fence-free content passes through unchanged, though it is still
            // written back to the response below.
            if (newRespond != null && !newRespond.isEmpty() && newRespond.contains("```")) {
                Matcher matcher = CODE_FENCE.matcher(newRespond);
                // find() keeps only the first fenced block; any later blocks are dropped.
                if (matcher.find()) {
                    newRespond = matcher.group(1);
                } else {
                    // Tolerate an unclosed fence: take everything after the opening fence.
                    newRespond = newRespond.substring(newRespond.indexOf("```") + 3)
                            .replaceFirst("^(?:[\\w.+-]+[ \\t]*\\R)?\\R?", "");
                }
                // An empty or whitespace-only block falls back to the original content rather than
                // blanking the response.
                if (newRespond.trim().isEmpty()) {
                    newRespond = response.getContent();
                }
            }
        }catch(Exception e){
            LogUtil.error(getClassName(), e, "");
            throw new AgentException(e.getLocalizedMessage());
        }
        
        response.setContent(newRespond);
        return newRespond;
    }
}
