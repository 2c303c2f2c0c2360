package org.prinevik.ai.agent.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the DX Composer plugin enablement map.
 *
 * Storage: a single Prinevik Setting row with property={@value #SETTING_KEY} and
 * value = JSON {@code { "disabled": ["com.prinevik...ListGridRecord", ...] } }.
 * Absence of the row (or an absent className in the disabled set) means the
 * plugin is enabled.
 *
 * Reads are cached for a few seconds. Writes invalidate the cache.
 */
public class ComposerEnablementUtil {

    private static final String SETTING_KEY = "aiComposerEnablement";
    private static final long CACHE_TTL_MS = 5_000;

    private static volatile Set<String> cached = null;
    private static volatile long cachedAt = 0L;

    /** Returns the set of disabled plugin classNames. Never null. */
    public static Set<String> loadDisabled() {
        // The time is taken before the read, so the 5 s window runs from the start of the lookup.
        final long now = System.currentTimeMillis();
        Set<String> snapshot = cached;
        // Callers get a copy, so changes they make never reach the shared cached set. A save made
        // through another path shows up only after this window expires.
        if (snapshot != null && (now - cachedAt) < CACHE_TTL_MS) {
            return new HashSet<>(snapshot);
        }

        Set<String> disabled = new HashSet<>();
        try {
            SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
            Setting setting = setupManager.getSettingByProperty(SETTING_KEY);
            if (setting != null && setting.getValue() != null && !setting.getValue().trim().isEmpty()) {
                JSONObject json = new JSONObject(setting.getValue());
                JSONArray arr = json.optJSONArray("disabled");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // getString throws on a non-string element. The catch then discards any
                        // entries already collected.
                        disabled.add(arr.getString(i));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(ComposerEnablementUtil.class.getName(), e, "Failed to load composer enablement, defaulting to all enabled.");
            // A failed read is cached like a good one, so for the next 5 s every plugin reports as
            // enabled and the setting is not re-read.
            disabled = new HashSet<>();
        }

        cached = disabled;
        cachedAt = now;
        return new HashSet<>(disabled);
    }

    /** True unless the given className is on the disabled list. */
    public static boolean isEnabled(String className) {
        // A null className is never disabled.
        if (className == null) {
            return true;
        }
        return !loadDisabled().contains(className);
    }

    /** Persists the set of disabled classNames, replacing any prior value. */
    public static void save(Set<String> disabledClassNames) {
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        Setting setting = setupManager.getSettingByProperty(SETTING_KEY);
        if (setting == null) {
            setting = new Setting();
            setting.setProperty(SETTING_KEY);
        }

        JSONObject json = new JSONObject();
        // Passing null stores an empty list, which enables every plugin.
        json.put("disabled", new JSONArray(disabledClassNames == null ? Collections.emptySet() : disabledClassNames));
        setting.setValue(json.toString());
        // If saveSetting throws, the cache is not cleared and keeps serving the previous set until
        // it expires.
        setupManager.saveSetting(setting);

        // Drop cache so the next read reflects the save.
        cached = null;
    }
}
