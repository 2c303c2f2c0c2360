package org.prinevik.ai.agent.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.config.utils.SkillUtil;

/**
 * Shared authority for Prinevik hash variables.
 *
 * <p>Composer studios are built from free-text LLM output that can contain
 * {@code #xxx.yyy.zzz#} references. Prinevik renders any reference whose prefix it
 * does not recognise as <b>literal text</b>, so an agent that writes
 * {@code #employee.name#} leaves the end user looking at the text instead of a
 * field value.
 *
 * <p>This class holds the prefix list, the prompt rules block and the per-turn
 * sanity notice so they stay in agreement.
 */
public final class HashVariableUtil {

    /**
     * Holds only static members and is never instantiated.
     */
    private HashVariableUtil() {
    }

    /**
     * The canonical hash variable prefix list. Anything not on this list is
     * treated as unknown. Order is preserved only for deterministic rendering
     * into prompts.
     */
    private static final Set<String> CANONICAL_PREFIXES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            "form", "binder", "currentUser", "user", "users", "date", "dateLocale",
            "envVariable", "appVariable", "appDef", "sysVariable", "process",
            "assignment", "variable", "performer", "request", "requestParam",
            "userviewKey", "datalist", "beanshell", "exp", "i18n", "platform",
            "uiListCount", "reportLink", "code", "stats"
    )));

    /**
     * Matches a hash variable: a {@code #}, a word prefix, a dot and a body
     * without quotes or newlines, up to the next {@code #}.
     */
    private static final Pattern HASH_VARIABLE = Pattern.compile("#([A-Za-z][A-Za-z0-9_]*)\\.[^#\"'\\n]*#");

    /**
     * A nested variable uses {@code {prefix.attribute}} braces; its leading
     * {@code prefix.} is checked just like a bare one.
     */
    private static final Pattern NESTED_VARIABLE = Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)\\.[^{}]*\\}");

    /** @return the full canonical prefix list. */
    public static Set<String> canonicalPrefixes() {
        // Returns the shared unmodifiable set itself. A caller that tries to add or remove a
        // prefix gets an UnsupportedOperationException.
        return CANONICAL_PREFIXES;
    }

    /** @return true when {@code prefix} is on the canonical prefix list. */
    public static boolean isKnownPrefix(String prefix) {
        // A null prefix counts as unknown.
        return prefix != null && CANONICAL_PREFIXES.contains(prefix);
    }

    /**
     * Inspect generated content for hash variables (plain or nested) whose
     * prefix is not on the canonical list. Only the prefix is checked, not
     * whether the referenced table or field exists.
     *
     * @return the offending references, de-duplicated, in order of appearance;
     *         empty when every prefix is canonical
     */
    public static List<String> findUnknownPrefixes(String content) {
        List<String> unknown = new ArrayList<String>();
        // Null or empty content gives an empty list that the caller may modify.
        if (content == null || content.isEmpty()) {
            return unknown;
        }
        // The set removes duplicates and keeps the order of first insertion. Every plain match is
        // added before any nested match, so nested references always come after plain ones.
        Set<String> seen = new LinkedHashSet<String>();
        Matcher m = HASH_VARIABLE.matcher(content);
        while (m.find()) {
            if (!isKnownPrefix(m.group(1))) {
                // The whole reference is stored, for example "#employee.name#", not just the
                // prefix. Two references with the same unknown prefix are both listed.
                seen.add(m.group());
            }
        }
        // The whole content is scanned a second time. For "#user.{currentUser.username}.email#"
        // the outer match checks "user" and this pass checks the inner "currentUser".
        Matcher n = NESTED_VARIABLE.matcher(content);
        while (n.find()) {
            if (!isKnownPrefix(n.group(1))) {
                seen.add(n.group());
            }
        }
        unknown.addAll(seen);
        return unknown;
    }

    /**
     * A short heads-up for the reply stream when the content contains hash
     * variables Prinevik will render as literal text. Lists at most five of them.
     *
     * @return the notice, or an empty string when every prefix is canonical
     */
    public static String buildUnknownPrefixNotice(String content) {
        List<String> unknown = findUnknownPrefixes(content);
        if (unknown.isEmpty()) {
            return "";
        }
        // At most five references are listed. With 7 unknown references, five are joined, ", …" is
        // appended, and the count still reads "7 hash variables use".
        int shown = Math.min(unknown.size(), 5);
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n");
        sb.append("Heads-up: ");
        sb.append(unknown.size() == 1 ? "one hash variable uses" : (unknown.size() + " hash variables use"));
        sb.append(" a prefix Prinevik does not resolve — ");
        sb.append(String.join(", ", unknown.subList(0, shown)));
        if (unknown.size() > shown) {
            sb.append(", …");
        }
        sb.append(". They will render as literal text. Tell me the field you meant and I'll correct them.");
        return sb.toString();
    }

    /**
     * Build the shared rules block.
     *
     * @param composerSpecific extra rules appended at the end (trimmed), or
     *                         {@code null}/blank to append nothing
     */
    public static String buildRules(String composerSpecific) {
        StringBuilder sb = new StringBuilder();
        sb.append("HASH VARIABLE RULES (Prinevik's only mechanism for live data — apply without being asked):\n");
        sb.append("Syntax: #category.context.value#  e.g. #form.tableName.fieldId#, #currentUser.username#, #date.yyyy-MM-dd#\n");
        sb.append("  - Inner (nested) variables use curly brackets: #user.{currentUser.username}.email#\n");
        sb.append("  - A record id goes in square brackets: #form.tableName.fieldId[recordId]#\n");
        sb.append("  - An escape format follows '?': #envVariable.script?java#\n");
        sb.append("VALID PREFIXES — this list is COMPLETE. A prefix that is not on it does not exist:\n  ");
        // The set keeps insertion order, so the prefix list reads the same in every prompt.
        sb.append(String.join(", ", CANONICAL_PREFIXES));
        sb.append("\n");
        sb.append("  NEVER invent a prefix from the domain (there is no #employee.*#, #leave.*#, #order.*#).\n");
        sb.append("  A form field is ALWAYS #form.<tableName>.<fieldId># — tableName is the form's table,\n");
        sb.append("  not its id, not its label. Read it from the app context; never guess it.\n");
        sb.append("APPLY HASH VARIABLES BY DEFAULT — the user does not have to ask:\n");
        sb.append("  - Email subject, body and recipient fields — never 'Dear User', always\n");
        sb.append("    'Dear #form.<tableName>.<firstNameField>#'. Recipients too, when the address\n");
        sb.append("    comes from a form field or a user attribute.\n");
        sb.append("  - Workflow variable mappings — reference the field, do not hardcode a string.\n");
        sb.append("  - Info tile values — point at the datalist aggregate or form field the tile reports.\n");
        sb.append("  - Default values on form fields — createdBy → #currentUser.username#,\n");
        sb.append("    a submission date → #date.yyyy-MM-dd#.\n");
        sb.append("  - Hidden fields used to carry context between forms, lists and processes.\n");
        sb.append("IF YOU CANNOT CONFIRM A TABLE OR FIELD NAME: say so in your reply and leave a clearly\n");
        sb.append("  labelled placeholder. A wrong hash variable renders as its own literal text in the\n");
        sb.append("  running app, which is worse than an acknowledged gap.\n");
        // The skill hint is added only when the active composer can invoke that skill, so the
        // prompt never points at a skill the composer does not have.
        if (SkillUtil.isSkillAvailable(
                AbstractComposerChat.getActiveComposerClass(),
                "prinevik-hash-variables")) {
            sb.append("Use invoke_skill('prinevik-hash-variables') when you need the full attribute list for a\n");
            sb.append("  prefix, an escape format, or the scope rules for where a prefix is valid.\n");
        }
        // The extra text is trimmed and always ends with a newline. Null or whitespace-only input
        // adds nothing.
        if (composerSpecific != null && !composerSpecific.trim().isEmpty()) {
            sb.append(composerSpecific.trim()).append("\n");
        }
        return sb.toString();
    }

    /** Rules block without composer-specific additions. */
    public static String buildRules() {
        return buildRules(null);
    }

    /**
     * Protects a <b>literal</b> value (a payload, a JSON body, a code block or
     * any other blob) from being altered by the model.
     *
     * <p>When a run id is given, the value is stored in the
     * {@link AgentExecutionContext} under {@code agentVar.<name>} and an opaque
     * {@code ${name}} placeholder is returned in its place. Without a run id
     * the value is returned unchanged.
     *
     * @param runId the agent's run id, or {@code null} when there is none
     * @param name a short label; also the placeholder key
     * @param text the literal value to protect
     * @return the {@code ${name}} placeholder, or {@code text} when unprotected
     */
    public static String verbatim(String runId, String name, String text) {
        // Without a run id nothing is stored and the text comes back unchanged, so the value stays
        // exposed to the model.
        if (runId == null || runId.isEmpty()) {
            return text;
        }
        // For name "payload" the value is stored under "agentVar.payload" and "${payload}" is
        // returned in its place.
        AgentExecutionContext.put(runId, "agentVar." + name, text);
        return "${" + name + "}";
    }
}
