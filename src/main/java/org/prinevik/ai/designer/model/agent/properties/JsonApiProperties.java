/*
 * Package-private bean holding a JSON API property object's requestType string plus the id
 * inherited from BaseIDProperty.
 */
package org.prinevik.ai.designer.model.agent.properties;

/**
 * JSON API prompt and tool settings.
 */
class JsonApiProperties extends BaseIDProperty {
    private String requestType;

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
