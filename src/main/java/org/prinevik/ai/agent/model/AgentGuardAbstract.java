package org.prinevik.ai.agent.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

/**
 * Abstract convenience base for AgentGuard implementations with needed stuff for agent builder 
 * 
 * Config properties provided by the builder:
 *   "onViolation"    — "block", "sanitize", or "redirect"
 *   "redirectTaskId" — target task ID when onViolation == "redirect"
 *
 * getBuilderJavaScriptTemplate() returns an empty template by default and may be overridden.
 */
public abstract class AgentGuardAbstract extends ExtDefaultPlugin implements AgentGuard {

    @Override
    public String getOnViolationAction() {
        return getPropertyString("onViolation");
    }

    @Override
    public String getRedirectTaskId() {
        return getPropertyString("redirectTaskId");
    }

    @Override
    public String getBuilderJavaScriptTemplate() {
        return "";
    }

    /**
     * Resolves a violation outcome based on the configured onViolation action.
     * Any action other than sanitize or redirect results in a block.
     *
     * @param sanitizedContent the sanitized version of the input/output if action is sanitize
     * @param reason the reason for the violation
     * @return the appropriate GuardResult
     */
    protected GuardResult resolveViolation(String sanitizedContent, String reason) {
        String action = getOnViolationAction();
        // The constant-first comparison handles a null action, so an unset onViolation falls
        // through to block. Case is ignored, so "Sanitize" and "REDIRECT" also match.
        if ("sanitize".equalsIgnoreCase(action)) {
            // Null sanitized content becomes an empty string, so a sanitize result never carries
            // null content.
            return GuardResult.sanitize(sanitizedContent != null ? sanitizedContent : "", reason);
        } else if ("redirect".equalsIgnoreCase(action)) {
            String targetId = getRedirectTaskId();
            // A missing redirectTaskId is passed on as an empty string rather than null.
            return GuardResult.redirect(targetId != null ? targetId : "", reason);
        } else {
            return GuardResult.block(reason);
        }
    }
}
