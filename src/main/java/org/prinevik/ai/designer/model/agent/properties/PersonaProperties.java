/*
 * Holds a persona's backstory and role; the backstory starts as an empty string.
 */
package org.prinevik.ai.designer.model.agent.properties;

class PersonaProperties extends BaseIDProperty {
    private String backstory = "";
    /**
     * There is no default, so getRole returns null until a value is set.
     */
    private String role;

    public String getBackstory() {
        return backstory;
    }

    public void setBackstory(String backstory) {
        this.backstory = backstory;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
