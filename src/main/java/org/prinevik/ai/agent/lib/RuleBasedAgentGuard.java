/*
 * Finds text that matches user-configured regular expressions and replaces every match with a
 * replacement string. filterInput scans only user and system messages whose content is a string,
 * and writes redacted text back into each message. filterOutput does the same for the response
 * content. Both call evaluate, which rebuilds the pattern list from the "rules" property on every
 * call, applies the patterns in order, and passes the rewritten text plus a reason naming the
 * matched patterns to the inherited resolveViolation, whose result decides the action.
 */
package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentGuardAbstract;
import org.prinevik.ai.agent.model.GuardResult;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;

/**
 * Config-driven guard that detects patterns using a user-defined list of regex rules and redacts matches.
 */
public class RuleBasedAgentGuard extends AgentGuardAbstract {

    @Override
    public String getName() {
        return "RuleBasedAgentGuard";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-shield-alt\"></i>";
    }

    @Override
    public GuardResult filterInput(Messages messages, LLMConfig config) throws AgentException {
        // Holds the most recent SANITIZE result, which is returned only if no message produced a
        // different non-PASS action.
        GuardResult sanitized = null;
        for (Iterator<?> it = messages.iterator(); it.hasNext();) {
            Message msg = (Message) it.next();
            Object content = msg.opt("content");
            String role = msg.optString("role");
            // Assistant and tool messages are skipped; roles are compared as the exact strings
            // produced by Message.Role.
            if (!Message.Role.USER.toString().equals(role) && !Message.Role.SYSTEM.toString().equals(role)) {
                continue;
            }
            // Content that is not a String, such as an array of content blocks, is not scanned.
            if (!(content instanceof String)) {
                continue;
            }
            GuardResult result = evaluate((String) content);
            // A sanitized message is rewritten in place and scanning continues. Any other non-PASS
            // action returns at once, so earlier messages stay rewritten and later ones are not
            // scanned.
            if (result.getAction() == GuardResult.Action.SANITIZE) {
                msg.put("content", result.getSanitizedContent());
                sanitized = result;
            } else if (result.getAction() != GuardResult.Action.PASS) {
                return result;
            }
        }
        return sanitized != null ? sanitized : GuardResult.pass();
    }

    @Override
    public GuardResult filterOutput(Response response, LLMConfig config) throws AgentException {
        // The response itself is assumed non-null; only its content is checked for null or empty.
        String text = response.getContent();
        if (text == null || text.isEmpty()) {
            return GuardResult.pass();
        }
        GuardResult result = evaluate(text);
        // Only a SANITIZE result rewrites the response; for other actions the content is left as
        // it was.
        if (result.getAction() == GuardResult.Action.SANITIZE) {
            response.setContent(result.getSanitizedContent());
        }
        return result;
    }

    private GuardResult evaluate(String text) {
        if (text == null || text.isEmpty()) {
            return GuardResult.pass();
        }
        String replacement = getPropertyString("replacement");
        if (replacement == null || replacement.isEmpty()) {
            replacement = "[REDACTED]";
        }
        List<Pattern> patterns = loadPatterns();
        String current = text;
        boolean anyMatch = false;
        List<String> matchedPatterns = new ArrayList<>();
        // Each rule runs on text already rewritten by earlier rules. With rules "\d{4}" then
        // "[A-Z]+", "PIN 1234" becomes "PIN [REDACTED]" and then "[REDACTED] [[REDACTED]]".
        for (Pattern p : patterns) {
            Matcher m = p.matcher(current);
            // replaceAll resets the matcher, so the match found by find() is replaced too.
            if (m.find()) {
                anyMatch = true;
                matchedPatterns.add(p.pattern());
                // The replacement is quoted so "$" and "\" in it are taken literally.
                current = m.replaceAll(Matcher.quoteReplacement(replacement));
            }
        }
        if (!anyMatch) {
            return GuardResult.pass();
        }
        // The reason lists the source text of each matching pattern and is also logged as a
        // warning.
        String reason = "Rule-based guard matched: " + String.join(", ", matchedPatterns);
        LogUtil.warn(getClassName(), reason);
        return resolveViolation(current, reason);
    }

    @SuppressWarnings("unchecked")
    private List<Pattern> loadPatterns() {
        List<Pattern> patterns = new ArrayList<>();
        Object rulesRaw = getProperty("rules");
        if (rulesRaw == null) {
            return patterns;
        }
        // Rules must arrive as an Object[] of maps; any other shape yields no patterns, and
        // evaluate then always passes.
        if (!(rulesRaw instanceof Object[])) {
            return patterns;
        }
        for (Object entry : (Object[]) rulesRaw) {
            if (!(entry instanceof Map)) {
                continue;
            }
            Map<String, Object> rule = (Map<String, Object>) entry;
            // String.valueOf turns a null "pattern" value into "null", which the next check skips
            // along with blank patterns; this also skips a literal pattern "null".
            String patternStr = String.valueOf(rule.getOrDefault("pattern", "")).trim();
            if (patternStr.isEmpty() || "null".equals(patternStr)) {
                continue;
            }
            try {
                // Patterns are compiled without flags, so they are case-sensitive. An invalid
                // pattern is logged and skipped while the other rules still apply.
                patterns.add(Pattern.compile(patternStr));
            } catch (PatternSyntaxException e) {
                LogUtil.warn(getClassName(), "Invalid regex pattern ignored: " + patternStr);
            }
        }
        return patterns;
    }
}
