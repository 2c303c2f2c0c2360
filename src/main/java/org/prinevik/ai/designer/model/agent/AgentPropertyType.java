/*
 * Pairs a class name string with a properties object, so that one list entry can name a type and
 * carry its settings. With the no-argument constructor both fields start null. The properties type
 * comes from the properties subpackage, not from the interface of the same name in this package.
 */
package org.prinevik.ai.designer.model.agent;

import org.prinevik.ai.designer.model.agent.properties.AgentProperties;

public class AgentPropertyType {
    private String className;
    private AgentProperties properties;

    public AgentPropertyType() {
    }

    public AgentPropertyType(String className, AgentProperties properties) {
        this.className = className;
        this.properties = properties;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public AgentProperties getProperties() {
        return properties;
    }

    public void setProperties(AgentProperties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "AgentPropertyType{" +
                "className='" + className + '\'' +
                ", properties=" + properties +
                '}';
    }
}
