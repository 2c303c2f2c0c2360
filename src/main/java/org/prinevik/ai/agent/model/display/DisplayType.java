package org.prinevik.ai.agent.model.display;

/**
 * Represents the ways to retrieve the content for Tool Interaction
 * HTML: Content is returned from Tool to be displayed directly.
 * AJAX: Content is requested from the Tool Interaction plugin.
 * URL: Content is retrieved from an external URL.
 * SCRIPT: Content is provided as a JavaScript URL.
 * FILE: Content is provided as a file.
 */
public enum DisplayType {
    /**
     * valueOf() and name() use these exact upper-case names, so renaming a constant breaks any
     * string matched against them.
     */
    HTML,
    AJAX,
    URL,
    SCRIPT,
    FILE
}
