package org.prinevik.ai.agent.service;

import org.prinevik.apps.app.service.AppPluginUtil;

/**
 * Utility for converting raw exceptions from AI provider and JSON parsing
 * into user-friendly, localized error messages.
 */
public class ComposerErrorUtil {
	/**
     * Converts an exception into a localized, user-friendly error message.
     * Maps common failure patterns to specific i18n keys:
     * - Token/context limit -> agentComposer.error.contextTooLong
     * - JSON parse failure  -> agentComposer.error.responseParseFailed
     * - Timeout             -> agentComposer.error.timeout
     * - Rate limit          -> agentComposer.error.rateLimited
     * - Service unavailable -> agentComposer.error.serviceUnavailable
     * - Auth failure        -> agentComposer.error.authFailed
     * - Network unreachable -> agentComposer.error.networkUnreachable
     * - Fallback            -> agentComposer.error.generic
     *
     * @param ex The exception to map
     * @param className Plugin classname for i18n bundle resolution
     * @param messagePath Bundle path for i18n bundle resolution
     * @return Localized user-friendly error message string
     */
    public static String toUserFriendlyMessage(Exception ex, String className, String messagePath) {
        // Message and cause are lower-cased so every check below can be a plain contains; a null
        // message or cause becomes "", which matches nothing.
        String msg = ex.getMessage() != null ? ex.getMessage().toLowerCase() : "";
        String cls = ex.getClass().getSimpleName().toLowerCase();
        // Only the direct cause is read, and only the parse-failure check looks at it.
        String cause = ex.getCause() != null && ex.getCause().getMessage() != null
            ? ex.getCause().getMessage().toLowerCase() : "";

        // Token/context limit exceeded (check first - most specific)
        if (msg.contains("context_length_exceeded") || msg.contains("max_tokens")
                || msg.contains("maximum context length") || msg.contains("too long")
                || msg.contains("input is too long") || msg.contains("token limit")
                || (msg.contains("token") && (msg.contains("limit") || msg.contains("exceed"))
                    && !msg.contains("rate_limit") && !msg.contains("per minute"))) {
            // Checks run in order and the first match wins. "tokens per minute limit exceeded"
            // contains "token" and "limit", but per-minute and rate_limit messages are left to the
            // rate limit check.
            return AppPluginUtil.getMessage("agentComposer.error.contextTooLong", className, messagePath);
        }
        // JSON parse failure
        if (cls.contains("jsonexception") || msg.contains("parse error") || msg.contains("unexpected token")
                || msg.contains("unexpected end of input") || cause.contains("parse error")) {
            return AppPluginUtil.getMessage("agentComposer.error.responseParseFailed", className, messagePath);
        }
        // Timeout
        if (msg.contains("timeout") || msg.contains("timed out") || msg.contains("read timed")
                || msg.contains("deadline exceeded") || msg.contains("connect timed")
                || cls.contains("sockettimeoutexception") || cls.contains("timeoutexception")) {
            return AppPluginUtil.getMessage("agentComposer.error.timeout", className, messagePath);
        }
        // Rate limit / quota
        if (msg.contains("rate_limit") || msg.contains("429") || msg.contains("too many requests")
                || msg.contains("resource_exhausted") || msg.contains("quota exceeded")
                || msg.contains("requests per minute") || msg.contains("tokens per minute")) {
            // Status codes are matched as substrings anywhere in the message, not as a parsed
            // status.
            return AppPluginUtil.getMessage("agentComposer.error.rateLimited", className, messagePath);
        }
        // Service unavailable / provider errors
        if (msg.contains("503") || msg.contains("502") || msg.contains("service unavailable")
                || msg.contains("overloaded") || msg.contains("unavailable") || msg.contains("capacity")
                || msg.contains("server error") || msg.contains("internal server error")) {
            // Runs before the auth check, so a message holding both "server error" and "401" maps
            // to service unavailable.
            return AppPluginUtil.getMessage("agentComposer.error.serviceUnavailable", className, messagePath);
        }
        // Authentication / authorization failure
        if (msg.contains("401") || msg.contains("403") || msg.contains("unauthorized")
                || msg.contains("authentication") || msg.contains("api_key_invalid")
                || msg.contains("invalid api key") || msg.contains("api key")
                || cls.contains("credentialnotfound") || cls.contains("authenticationexception")) {
            return AppPluginUtil.getMessage("agentComposer.error.authFailed", className, messagePath);
        }
        // Network unreachable
        if (msg.contains("connection refused") || msg.contains("unreachable") || msg.contains("no route to host")
                || msg.contains("network") || cls.contains("connectexception") || cls.contains("unknownhostexception")) {
            // "network" is broad, but it is reached only after every earlier category has failed
            // to match.
            return AppPluginUtil.getMessage("agentComposer.error.networkUnreachable", className, messagePath);
        }
        // Fallback
        return AppPluginUtil.getMessage("agentComposer.error.generic", className, messagePath);
    }
}
