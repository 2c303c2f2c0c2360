package org.prinevik.ai.config.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.prinevik.plugin.property.service.PropertyUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seals plaintext credentials in stored AI settings by wrapping them in an
 * envelope. Values already enveloped, empty or not strings are left alone.
 *
 * Seal only; this class never unwraps.
 */
public final class StoredSecretSealer {

    /**
     * These are the default secret fields of an object-valued apiKey. Provider-specific extras are
     * added per service.
     */
    public static final Set<String> SERVICE_SECRET_KEYS = Collections.unmodifiableSet(
            new LinkedHashSet<String>(Arrays.asList(
                    "apiKey", "aws_access_key_id", "aws_secret_access_key")));

    /**
     * Common secret fields of a configuration's config object.
     */
    public static final Set<String> CONFIG_SECRET_KEYS = Collections.unmodifiableSet(
            new LinkedHashSet<String>(Arrays.asList(
                    "apiKey", "awsSecretKey")));

    private static final String ENVELOPE = "%%%%";

    private StoredSecretSealer() {}

    public static boolean isEnveloped(String value) {
        // The length check stops "%%%%" alone from counting as both prefix and suffix. Example:
        // "sk" wraps to "%%%%sk%%%%".
        return value != null && value.length() >= 2 * ENVELOPE.length()
                && value.startsWith(ENVELOPE) && value.endsWith(ENVELOPE);
    }

    /** Wraps one value, leaving already-sealed values untouched; null or empty gives "". */
    public static String wrap(String value) {
        if (value == null || value.isEmpty() || isEnveloped(value)) {
            // Null becomes "", while "" and already-enveloped values come back unchanged.
            return value == null ? "" : value;
        }
        return ENVELOPE + value + ENVELOPE;
    }

    /**
     * Persists an edited properties document through Prinevik's store
     * processing against the stored value.
     */
    public static String store(String storedValue, JSONObject maskedEdited) {
        // The edited object is serialised, and PropertyUtil processes it against the stored value.
        return PropertyUtil.propertiesJsonStoreProcessing(storedValue, maskedEdited.toString());
    }

    /** The shared API key. Returns true when the document was modified. */
    public static boolean sealApiServerConfig(JSONObject setting) {
        JSONObject properties = setting != null ? setting.optJSONObject("properties") : null;
        if (properties == null) {
            return false;
        }
        return wrapField(properties, "apiServerKey");
    }

    /**
     * Each service's credentials. apiKey is either a string or an object of
     * secret fields; providerSecretKeys names the extra secrets for a
     * service's modelClass.
     */
    public static boolean sealMyAiServices(JSONObject setting,
            Function<String, Collection<String>> providerSecretKeys) {
        JSONArray services = array(setting, "myAiServices");
        boolean changed = false;
        // A missing properties object or array leaves the document untouched and returns false.
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service == null) {
                continue;
            }
            Object apiKey = service.opt("apiKey");
            if (apiKey instanceof String) {
                // A string apiKey is sealed directly. Null, numbers and other types are left
                // alone.
                changed |= wrapField(service, "apiKey");
            } else if (apiKey instanceof JSONObject) {
                Set<String> keys = new LinkedHashSet<String>(SERVICE_SECRET_KEYS);
                // Extra keys are looked up by modelClass, and a null result counts as none.
                // providerSecretKeys must be non-null once any service has an object apiKey.
                keys.addAll(orEmpty(providerSecretKeys.apply(service.optString("modelClass"))));
                changed |= wrapFields((JSONObject) apiKey, keys);
            }
        }
        return changed;
    }

    /**
     * Each configuration's provider credentials; providerSecretKeys names the
     * extra secrets for a configuration's provider.
     */
    public static boolean sealAiConfigs(JSONObject setting,
            Function<String, Collection<String>> providerSecretKeys) {
        JSONArray configs = array(setting, "aiConfigs");
        boolean changed = false;
        for (int i = 0; configs != null && i < configs.length(); i++) {
            JSONObject wrapper = configs.optJSONObject(i);
            JSONObject config = wrapper != null ? wrapper.optJSONObject("config") : null;
            if (config == null) {
                continue;
            }
            // A fresh set is built per configuration so that one provider's extras never apply to
            // another. The set also removes duplicates.
            Set<String> keys = new LinkedHashSet<String>(CONFIG_SECRET_KEYS);
            keys.addAll(orEmpty(providerSecretKeys.apply(wrapper.optString("provider"))));
            changed |= wrapFields(config, keys);
        }
        return changed;
    }

    private static JSONArray array(JSONObject setting, String name) {
        JSONObject properties = setting != null ? setting.optJSONObject("properties") : null;
        return properties != null ? properties.optJSONArray(name) : null;
    }

    private static Collection<String> orEmpty(Collection<String> keys) {
        return keys != null ? keys : Collections.<String>emptySet();
    }

    private static boolean wrapFields(JSONObject target, Collection<String> keys) {
        boolean changed = false;
        for (String key : keys) {
            changed |= wrapField(target, key);
        }
        return changed;
    }

    private static boolean wrapField(JSONObject target, String key) {
        Object value = target.opt(key);
        // Only a non-empty, not-yet-enveloped string is wrapped. A true result therefore means a
        // real change the caller must persist.
        if (value instanceof String && !((String) value).isEmpty() && !isEnveloped((String) value)) {
            target.put(key, wrap((String) value));
            return true;
        }
        return false;
    }
}
