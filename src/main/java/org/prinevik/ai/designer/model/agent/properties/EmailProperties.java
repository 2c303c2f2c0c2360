/*
 * Holds the security setting for an email element, starting as an empty string until set.
 */
package org.prinevik.ai.designer.model.agent.properties;

class EmailProperties extends BaseIDProperty {
    private String security = "";


    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }
}
