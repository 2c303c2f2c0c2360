package org.prinevik.ai.agent.utils;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.json.JSONObject;

/**
 * Reads and writes the DX Composer session-limits configuration.
 *
 * Storage: a single Prinevik Setting row with property={@value #SETTING_KEY} and
 * value = JSON:
 *
 * <pre>
 * {
 *   "maxSessionsEnabled": false,
 *   "maxSessions": 10,
 *   "maxDurationEnabled": false,
 *   "maxDurationMinutes": 30,
 *   "idleTimeoutMinutes": 10
 * }
 * </pre>
 *
 * Absence of the row (or any missing field) defaults to the values above —
 * caps are off by default.
 *
 * Unlike {@link ComposerEnablementUtil}, this is a singleton (a config
 * object, not a per-class map) and therefore returns a {@link Config}
 * POJO rather than a Set.
 */
public class SessionLimitsUtil {

    private static final String SETTING_KEY = "aiComposerSessionLimits";
    private static final long CACHE_TTL_MS = 5_000;

    /**
     * Plain config object. Public fields for easy JSON serialization. All
     * values default to "off, default sensible numbers" so a missing row
     * behaves identically to an empty row.
     */
    public static final class Config {
        /**
         * Any new field must also be added in load, copyOf and toJson, or it will be dropped on
         * read, copy or save.
         */
        public boolean maxSessionsEnabled    = false;
        public int     maxSessions           = 10;
        public boolean maxDurationEnabled    = false;
        public int     maxDurationMinutes    = 30;
        public int     idleTimeoutMinutes    = 10;
    }

    private static volatile Config cached = null;
    private static volatile long cachedAt = 0L;

    /** Returns the active config. Never null. */
    public static Config load() {
        final long now = System.currentTimeMillis();
        Config snapshot = cached;
        // Config has public mutable fields, so only copies are handed out. Otherwise a caller
        // could change the cached instance for everyone.
        if (snapshot != null && (now - cachedAt) < CACHE_TTL_MS) {
            return copyOf(snapshot);
        }

        Config config = new Config();
        try {
            SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
            Setting setting = setupManager.getSettingByProperty(SETTING_KEY);
            if (setting != null && setting.getValue() != null && !setting.getValue().trim().isEmpty()) {
                // Each field falls back to its default on its own. A missing key, or a value
                // optInt/optBoolean cannot convert, keeps the default while the other keys still
                // apply. No range check is made, so zero or negative numbers are returned as
                // stored.
                JSONObject json = new JSONObject(setting.getValue());
                config.maxSessionsEnabled    = json.optBoolean("maxSessionsEnabled",    config.maxSessionsEnabled);
                config.maxSessions           = json.optInt   ("maxSessions",            config.maxSessions);
                config.maxDurationEnabled    = json.optBoolean("maxDurationEnabled",    config.maxDurationEnabled);
                config.maxDurationMinutes    = json.optInt   ("maxDurationMinutes",     config.maxDurationMinutes);
                config.idleTimeoutMinutes    = json.optInt   ("idleTimeoutMinutes",     config.idleTimeoutMinutes);
            }
        } catch (Exception e) {
            // Only the lookup or the JSONObject constructor can throw here, and both happen before
            // any field is assigned. A failure therefore always yields all defaults.
            LogUtil.error(SessionLimitsUtil.class.getName(), e, "Failed to load session limits, using defaults.");
        }

        // Defaults from a failed read are cached too, so the row is not retried for 5 s.
        cached = config;
        cachedAt = now;
        return copyOf(config);
    }

    /** Persists the given config, replacing any prior value. */
    public static void save(Config config) {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty(SETTING_KEY);
        if (setting == null) {
            setting = new Setting();
            setting.setProperty(SETTING_KEY);
        }
        // config must be non-null. toJson reads its fields directly.
        setting.setValue(toJson(config).toString());
        setupManager.saveSetting(setting);

        // This is reached only after saveSetting returns. A failed save leaves the old cache in
        // place.
        cached = null;
    }

    private static Config copyOf(Config source) {
        Config copy = new Config();
        copy.maxSessionsEnabled    = source.maxSessionsEnabled;
        copy.maxSessions           = source.maxSessions;
        copy.maxDurationEnabled    = source.maxDurationEnabled;
        copy.maxDurationMinutes    = source.maxDurationMinutes;
        copy.idleTimeoutMinutes    = source.idleTimeoutMinutes;
        return copy;
    }

    /** Serializes a config to JSON. */
    public static JSONObject toJson(Config config) {
        JSONObject json = new JSONObject();
        json.put("maxSessionsEnabled",    config.maxSessionsEnabled);
        json.put("maxSessions",           config.maxSessions);
        json.put("maxDurationEnabled",    config.maxDurationEnabled);
        json.put("maxDurationMinutes",    config.maxDurationMinutes);
        json.put("idleTimeoutMinutes",    config.idleTimeoutMinutes);
        return json;
    }
}
