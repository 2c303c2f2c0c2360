/* Plain stand-in for the platform class of the same name. */
package org.prinevik.plugin.property.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.commons.util.SecurityUtil;

/**
 * Property JSON helpers. Secrets in a properties JSON are written as %%%%value%%%%:
 * storing encrypts the value inside the markers; loading shows a stored secret as
 * %%%%****SECURE_VALUE****-id%%%%, and storing that placeholder again keeps the stored secret.
 */
public class PropertyUtil {

    private static final Pattern SECRET = Pattern.compile("%%%%([^\"]*?)%%%%");
    private static final String MASK = "****SECURE_VALUE****-";

    /** The properties JSON (a JSON object or its text) as a map: objects become maps, arrays Object[], values text. */
    public static Map<String, Object> getPropertiesValueFromJson(Object properties) {
        if (properties == null || properties.toString().trim().isEmpty()) {
            return new HashMap<>();
        }
        return getProperties(properties instanceof JSONObject ? (JSONObject) properties : new JSONObject(properties.toString()));
    }

    public static Map<String, Object> getProperties(JSONObject savedProperties) {
        Map<String, Object> map = new HashMap<>();
        for (String key : savedProperties.keySet()) {
            map.put(key, toValue(savedProperties.get(key)));
        }
        return map;
    }

    /** The "value" of every property in the property options, as a JSON object text. */
    public static String getDefaultPropertyValues(String propertyOptions) {
        JSONObject defaults = new JSONObject();
        if (propertyOptions == null || propertyOptions.trim().isEmpty()) {
            return defaults.toString();
        }
        JSONArray pages = new JSONArray(propertyOptions);
        for (int i = 0; i < pages.length(); i++) {
            JSONArray props = pages.getJSONObject(i).optJSONArray("properties");
            for (int j = 0; props != null && j < props.length(); j++) {
                JSONObject prop = props.optJSONObject(j);
                if (prop != null && prop.has("name") && prop.has("value")) {
                    defaults.put(prop.getString("name"), prop.get("value"));
                }
            }
        }
        return defaults.toString();
    }

    /** Replaces every stored (encrypted) secret with its placeholder. */
    public static String propertiesJsonLoadProcessing(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = SECRET.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String inner = m.group(1);
            String shown = SecurityUtil.decrypt(inner) != null ? MASK + maskId(inner) : inner;
            m.appendReplacement(sb, Matcher.quoteReplacement("%%%%" + shown + "%%%%"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Encrypts every %%%%secret%%%% of json; a placeholder is replaced by the secret it
     * stands for in settingValue (the stored JSON, may be null), or by "" if there is none.
     */
    public static String propertiesJsonStoreProcessing(String settingValue, String json) {
        if (json == null) {
            return null;
        }
        Map<String, String> stored = new HashMap<>();
        if (settingValue != null) {
            Matcher old = SECRET.matcher(settingValue);
            while (old.find()) {
                if (SecurityUtil.decrypt(old.group(1)) != null) {
                    stored.put(MASK + maskId(old.group(1)), old.group(1));
                }
            }
        }
        Matcher m = SECRET.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String inner = m.group(1);
            String kept;
            if (inner.startsWith(MASK)) {
                kept = stored.getOrDefault(inner, "");
            } else if (SecurityUtil.decrypt(inner) != null) {
                kept = inner;
            } else {
                kept = SecurityUtil.encrypt(inner);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(kept.isEmpty() ? "" : "%%%%" + kept + "%%%%"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return getProperties((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] result = new Object[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = toValue(array.get(i));
            }
            return result;
        }
        return JSONObject.NULL.equals(value) ? "" : value.toString();
    }

    private static String maskId(String encrypted) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(encrypted.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
