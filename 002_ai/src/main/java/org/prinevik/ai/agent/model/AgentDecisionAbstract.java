/*
 * Builds its builder template by escaping the subclass's info template for JavaScript and wrapping
 * it as the value of an "html" key.
 */
package org.prinevik.ai.agent.model;

import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class AgentDecisionAbstract extends ExtDefaultPlugin implements AgentDecision {
    @Override
    public String getBuilderJavaScriptTemplate() {                  
        return "{\"html\" : \"" + StringUtil.escapeString(getInfoTemplate(), "javascript") + "\"}";
    } 
    
    public abstract String getInfoTemplate();
}
