/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public static final String TYPE_HTML = "html";

    private static final Pattern SECRET = Pattern.compile("%%%%([^\"]*?)%%%%");

    /** Escapes for "html", or "json"/"javascript" (string content without the quotes). */
    public static String escapeString(String value, String format) {
        return escapeString(value, format, null);
    }

    /** As escapeString(value, format), after replacing each key of replaceMap with its value. */
    public static String escapeString(String value, String escapeFormat, Map<String, String> replaceMap) {
        if (value == null) {
            return null;
        }
        if (replaceMap != null) {
            for (Map.Entry<String, String> e : replaceMap.entrySet()) {
                value = value.replace(e.getKey(), e.getValue());
            }
        }
        if (TYPE_HTML.equals(escapeFormat)) {
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }
        if ("json".equals(escapeFormat) || "javascript".equals(escapeFormat)) {
            StringBuilder sb = new StringBuilder();
            for (char c : value.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            return sb.toString();
        }
        return value;
    }

    public static String unescapeString(String value, String format) {
        if (value == null || !TYPE_HTML.equals(format)) {
            return value;
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&#x27;", "'").replace("&amp;", "&");
    }

    /** Escapes regex metacharacters; the result also works as a literal replacement string. */
    public static String escapeRegex(String value) {
        return value == null ? null : value.replaceAll("([\\\\^$.|?*+()\\[\\]{}])", "\\\\$1");
    }

    public static String stripAllHtmlTag(String content) {
        return content == null ? null : content.replaceAll("<[^>]*>", "");
    }

    /** Decrypts each %%%%secret%%%% of content (dropping the markers); plain text passes through. */
    public static String decryptContent(String content) {
        if (content == null) {
            return null;
        }
        Matcher m = SECRET.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String plain = SecurityUtil.decrypt(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(plain != null ? plain : m.group(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
