/*
 * Builder element that supplies its own rendered HTML as a string.
 */
package org.prinevik.ai.agent.model;

public interface AgentBuilderElementAjaxRendering {
    public String getRenderHtml();
}
