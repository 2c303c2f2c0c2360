/*
 * Outcome of a content check, created only through the four static factories. Each factory fills
 * just the field its action uses, so the other getters return null: getSanitizedContent is set
 * only for SANITIZE and getRedirectTaskId only for REDIRECT.
 */
package org.prinevik.ai.agent.model;

public class GuardResult {
    
    public enum Action { PASS, BLOCK, SANITIZE, REDIRECT }
    
    private final Action action;
    private final String sanitizedContent;
    private final String redirectTaskId;
    private final String reason;

    private GuardResult(Action action, String sanitizedContent, String redirectTaskId, String reason) {
        this.action = action;
        this.sanitizedContent = sanitizedContent;
        this.redirectTaskId = redirectTaskId;
        // A null reason is stored as empty, so getReason never returns null.
        this.reason = reason != null ? reason : "";
    }

    public static GuardResult pass() {
        return new GuardResult(Action.PASS, null, null, "");
    }

    public static GuardResult block(String reason) {
        return new GuardResult(Action.BLOCK, null, null, reason);
    }

    public static GuardResult sanitize(String sanitizedContent, String reason) {
        return new GuardResult(Action.SANITIZE, sanitizedContent, null, reason);
    }

    public static GuardResult redirect(String targetTaskId, String reason) {
        return new GuardResult(Action.REDIRECT, null, targetTaskId, reason);
    }

    public Action getAction() {
        return action;
    }

    public String getSanitizedContent() {
        return sanitizedContent;
    }

    public String getRedirectTaskId() {
        return redirectTaskId;
    }

    public String getReason() {
        return reason;
    }
}
