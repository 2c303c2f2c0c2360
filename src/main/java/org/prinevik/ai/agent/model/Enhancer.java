/*
 * One enhancer entry parsed from task JSON: the class name used to choose a request handler, and
 * its properties, which stay null when absent.
 */
package org.prinevik.ai.agent.model;

public class Enhancer {
    private String className;
    private EnhancerProperties properties;
    
    public String getClassName() {
        return className;
    }
    
    public void setClassName(String className) {
        this.className = className;
    }
    
    public EnhancerProperties getProperties() {
        return properties;
    }

    public void setProperties(EnhancerProperties properties) {
        this.properties = properties;
    }
}
