package org.prinevik.ai.config.utils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keep-existing semantics for stored credentials that are shown to the client
 * only as placeholders.
 *
 * A placeholder posted back on save keeps the stored credential only when it
 * sits on the field it was issued for and no endpoint of the object changed,
 * so moving an endpoint forfeits the kept credential instead of redirecting it.
 */
public final class StoredSecretGuard {

    /** Message key asking the user to re-enter a secret. */
    public static final String REENTER_SECRET_MESSAGE = "cc.centralConfig.error.reenterSecret";

    private StoredSecretGuard() {}

    /**
     * Field names that identify a network destination.
     */
    public static boolean isEndpointField(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        // The suffix test ignores case: "baseUrl", "proxyHost" and "API_ENDPOINT" count, but
        // "urlPath" does not.
        return n.endsWith("url") || n.endsWith("uri") || n.endsWith("endpoint") || n.endsWith("host");
    }

    public static boolean isMaskedSecret(String value) {
        // This tests containment, so a value with the placeholder embedded in other text also
        // counts as masked.
        return value != null && value.contains("****SECURE_VALUE****-");
    }

    /** Whether a configured endpoint changed relative to what is stored. */
    public static boolean endpointChanged(String oldValue, String newValue) {
        String o = oldValue == null ? "" : oldValue.trim();
        String n = newValue == null ? "" : newValue.trim();
        // Surrounding whitespace and null versus "" are not counted as changes.
        return !o.equals(n);
    }

    /**
     * Whether a save must drop a submitted placeholder.
     *
     * @param submitted          the value posted back for a secret field
     * @param ownMasked          the placeholder substituted FOR THIS FIELD
     * @param endpointChanged    whether any endpoint in the object changed
     */
    public static boolean rejectsKeptSecret(String submitted, String ownMasked, boolean endpointChanged) {
        // A null submitted value is never treated as its own placeholder. It is also never masked,
        // so it is not rejected.
        return rejectsKeptSecret(submitted, submitted != null && submitted.equals(ownMasked), endpointChanged);
    }

    /**
     * Whether a save must drop a submitted placeholder.
     *
     * @param submitted        the value posted back for a secret field
     * @param isOwnPlaceholder whether that value is the placeholder for THIS
     *                         field, as opposed to one borrowed from a neighbour
     * @param endpointChanged  whether any endpoint in the object changed
     */
    public static boolean rejectsKeptSecret(String submitted, boolean isOwnPlaceholder, boolean endpointChanged) {
        if (!isMaskedSecret(submitted)) {
            return false;
        }
        // A freshly typed secret is never rejected. Only a placeholder that is moved, or kept
        // across an endpoint change, is rejected.
        return endpointChanged || !isOwnPlaceholder;
    }

    /**
     * Whether a whole configuration object must be rejected on save: it carries
     * a placeholder and either an endpoint changed or a placeholder is not on
     * the field it came from.
     *
     * @param stored         the object as stored by the server
     * @param storedMasked   the stored object with server secrets replaced by
     *                       placeholders
     * @param submitted      the object posted back by the form
     */
    public static boolean rejectsKeptSecrets(JSONObject stored, JSONObject storedMasked, JSONObject submitted) {
        // This is a cheap check on the whole serialised object: with no placeholder anywhere,
        // nothing is being kept.
        if (submitted == null || !isMaskedSecret(submitted.toString())) {
            return false;
        }
        // An endpoint change rejects the save even when every placeholder is in place.
        if (anyEndpointChanged(stored, submitted)) {
            return true;
        }
        // Legitimate only if every placeholder lands on the field it came from.
        return !placeholdersInPlace(storedMasked, submitted);
    }

    /** Whether a submitted configuration object still carries a placeholder. */
    public static boolean containsMaskedSecret(Object submitted) {
        return submitted != null && isMaskedSecret(submitted.toString());
    }

    private static boolean anyEndpointChanged(JSONObject stored, JSONObject submitted) {
        JSONObject old = stored != null ? stored : new JSONObject();
        // Keys from both sides are scanned, so an endpoint that is added or removed counts as a
        // change. A null stored object is treated as empty.
        for (JSONObject side : new JSONObject[]{old, submitted}) {
            Iterator<String> keys = side.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (isEndpointField(key) && endpointChanged(scalar(old.opt(key)), scalar(submitted.opt(key)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String scalar(Object value) {
        // JSON null and a missing key both compare as "".
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    /** True when every placeholder in the submitted object sits on its own field. */
    private static boolean placeholdersInPlace(Object masked, Object submitted) {
        if (submitted instanceof JSONObject) {
            JSONObject sub = (JSONObject) submitted;
            JSONObject m = masked instanceof JSONObject ? (JSONObject) masked : null;
            Iterator<String> keys = sub.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A placeholder under a key absent from the masked object compares against null
                // and fails.
                Object mChild = m != null ? m.opt(key) : null;
                if (!placeholdersInPlace(mChild, sub.opt(key))) return false;
            }
            return true;
        }
        if (submitted instanceof JSONArray) {
            JSONArray sub = (JSONArray) submitted;
            JSONArray m = masked instanceof JSONArray ? (JSONArray) masked : null;
            for (int i = 0; i < sub.length(); i++) {
                Object mChild = m != null ? m.opt(i) : null;
                if (!placeholdersInPlace(mChild, sub.opt(i))) return false;
            }
            return true;
        }
        if (submitted instanceof String && isMaskedSecret((String) submitted)) {
            // The placeholder must equal the masked value at the same path. One copied to another
            // field or array slot compares against a different value, or against null.
            return submitted.equals(masked);
        }
        // Non-placeholder scalars and JSON null never fail the check.
        return true;
    }
}
