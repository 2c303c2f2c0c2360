/*
 * Base contract for builder palette items: property-editable, with an icon and a JavaScript
 * template. Items are visible unless isHidden is overridden.
 */
package org.prinevik.ai.agent.model;

import org.prinevik.plugin.property.model.PropertyEditable;

public interface AgentBuilderPaletteElement extends PropertyEditable{
    public String getIcon();
    
    public String getBuilderJavaScriptTemplate();
    
    default public Boolean isHidden(){
        return false;
    }
    
}
