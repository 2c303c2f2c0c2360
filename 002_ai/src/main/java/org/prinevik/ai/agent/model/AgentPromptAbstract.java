/*
 * Base for prompt plugins: a subclass supplies an info template, which
 * getBuilderJavaScriptTemplate escapes in javascript mode and wraps as the html value of a one-key
 * JSON string.
 */
package org.prinevik.ai.agent.model;

import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class AgentPromptAbstract extends ExtDefaultPlugin implements AgentPrompt{

    public abstract String getInfoTemplate();
    
    @Override
    public String getBuilderJavaScriptTemplate() {
        return "{\"html\" : \"" + StringUtil.escapeString(getInfoTemplate(), "javascript") + "\"}";
    }
}
