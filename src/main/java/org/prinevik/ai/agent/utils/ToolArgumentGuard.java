package org.prinevik.ai.agent.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * <p>Helpers that keep tool argument values from being picked up by Prinevik's {@code #variable#}
 * substitution and that encode values for the place they are substituted into.</p>
 *
 * <p>Values can be neutralised ({@link #neutraliseHashVariables}, {@link #neutraliseHashVariableStarts}),
 * URL-encoded ({@link #urlEncode}), JSON string-escaped ({@link #jsonEscape}) or CR/LF-folded
 * ({@link #headerSafe}); {@link #substitute} fills {@code {placeholder}} tokens in a template with
 * values encoded for the given {@link Target}, and {@link #plainEmailList} rejects recipient lists
 * that are not plain email addresses.</p>
 */
public final class ToolArgumentGuard {

    // Token start: '#' followed by a letter, letters/digits/underscores and a '.'.
    private static final Pattern HASH_VARIABLE_START = Pattern.compile("#(?=[A-Za-z][A-Za-z0-9_]*\\.)");

    /**
     * Replacement for {@code #} chars: U+FF03, the fullwidth number sign.
     */
    static final String HASH_REPLACEMENT = "\uFF03";

    /**
     * Where an argument VALUE lands, which decides how {@link #encode} treats it.
     */
    public enum Target { RAW, URL, JSON, HEADER }

    /** {@code {placeholder}} — any characters other than braces, inside single braces. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    // A "plain" email address: unquoted local part, '@', and a domain of at least two
    // alphanumeric/hyphen labels.
    private static final Pattern PLAIN_EMAIL =
            Pattern.compile("^[A-Za-z0-9.!$%&'*+/=?^_`~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$");

    private ToolArgumentGuard() {
    }

    /**
     * Replaces every {@code #} in a value with {@link #HASH_REPLACEMENT}.
     */
    public static String neutraliseHashVariables(String value) {
        return value == null ? null : value.replace("#", HASH_REPLACEMENT);
    }

    /**
     * Neutralises a {@code #} only where it could START a {@code #variable#} token
     * ({@code #} + letter + letters/digits/underscores + {@code .}). A bare {@code "#"} or
     * {@code "#1"} survives unchanged.
     */
    public static String neutraliseHashVariableStarts(String value) {
        // The lookahead matches only the '#' itself. For example, "#user.name#" becomes
        // "＃user.name#" with the closing '#' kept, while "#1" and "a # b" are unchanged.
        return value == null ? null : HASH_VARIABLE_START.matcher(value).replaceAll(HASH_REPLACEMENT);
    }

    /** URL-encodes a value for use inside a URL path or query; {@code null} becomes the empty string. */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder is form-encoding (space -> '+'); rewrite to %20 for path-segment correctness.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * JSON-string-escapes a value (interior only, no surrounding quotes) for substitution inside an
     * already-quoted JSON string, and additionally escapes {@code #} and the {@code {}} placeholder
     * braces as unicode escapes. The caller must embed the value inside the template's own quotes.
     */
    public static String jsonEscape(String value) {
        if (value == null) {
            return "";
        }
        // JSONObject.quote returns a full quoted literal; strip the surrounding quotes to get an interior escape.
        String quoted = JSONObject.quote(value);
        // quote always wraps its output in two quote characters, so this is safe for an empty
        // value. For example, a"b quotes to "a\"b" and the interior is a\"b.
        String interior = quoted.substring(1, quoted.length() - 1);
        // Beyond the standard JSON escapes: '#' plus the template-placeholder braces.
        return interior.replace("#", "\\u0023").replace("{", "\\u007b").replace("}", "\\u007d");
    }

    /**
     * Neutralises header-injection chars by folding each run of CR/LF to a single space.
     * A {@code null} value returns {@code null}.
     */
    public static String headerSafe(String value) {
        // For example, "a\r\n\r\nb" becomes "a b". Other control characters are left as they are.
        return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
    }

    /**
     * Encodes {@code value} for the declared {@code target}: {@link #urlEncode} for {@code URL},
     * {@link #jsonEscape} for {@code JSON}, {@link #headerSafe} for {@code HEADER}, and the value
     * as-is for {@code RAW}. A {@code null} value encodes to the empty string (matching {@link #urlEncode}).
     */
    public static String encode(String value, Target target) {
        // A null target makes the switch throw NullPointerException.
        switch (target) {
            case URL:
                return urlEncode(value);
            case JSON:
                return jsonEscape(value);
            case HEADER:
                // headerSafe alone would return null; mapping it to "" keeps encode's rule that
                // null always encodes to the empty string.
                return headerSafe(value == null ? "" : value);
            case RAW:
            default:
                return value == null ? "" : value;
        }
    }

    /**
     * Substitutes {@code {key}} placeholders in {@code template} with {@code params} values
     * encoded for {@code target}.
     *
     * <p>A {@code {token}} whose key is absent from {@code params} is left UNTOUCHED. A
     * {@code null}/empty template or a {@code null}/empty {@code params} returns the template unchanged.
     */
    public static String substitute(String template, Map<String, String> params, Target target) {
        // Returned without scanning, so with no params every {token} stays as written.
        if (template == null || template.isEmpty() || params == null || params.isEmpty()) {
            return template;
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            // containsKey, not a null check, so a key mapped to null is substituted with "" while
            // an absent key keeps its {token}.
            String replacement = params.containsKey(key)
                    ? encode(params.get(key), target)
                    : m.group(); // not ours to substitute — leave the {token} intact
            // quoteReplacement so a `$` or `\` in an encoded value is emitted literally.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Normalises and validates a recipient list: splits on {@code ,} / {@code ;}, trims each entry,
     * skips blank ones and requires every remaining address to match {@link #PLAIN_EMAIL}.
     *
     * @return the addresses joined with a single {@code ,} and no surrounding whitespace.
     * @throws IllegalArgumentException if an address is not a plain email address or none is given.
     */
    public static String plainEmailList(String recipients) {
        List<String> addresses = new ArrayList<String>();
        if (recipients != null) {
            for (String entry : recipients.split("[,;]")) {
                String address = entry.trim();
                if (address.isEmpty()) {
                    continue;
                }
                // The first bad entry rejects the whole list, so nothing partial is ever returned.
                if (!PLAIN_EMAIL.matcher(address).matches()) {
                    throw new IllegalArgumentException("\"" + address + "\" is not a plain email address");
                }
                addresses.add(address);
            }
        }
        // A null value, an empty value, or one with only separators and blanks all end up here.
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("no recipient email address was given");
        }
        return String.join(",", addresses);
    }
}
