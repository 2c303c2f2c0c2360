package org.prinevik.ai.agent.utils;

import java.util.Collection;
import java.util.Locale;

import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

/**
 * Resolves which existing userview of an app a userview spec refers to, so an incomplete spec
 * can be replaced by the saved definition of that userview.
 *
 * <p>The resolver is conservative: it only replaces a spec that lacks the userview
 * {@code properties} or {@code categories} with a saved definition. A complete definition
 * is returned unchanged.</p>
 */
public final class ExistingUserviewResolver {

    private ExistingUserviewResolver() {
    }

    /**
     * @param appDef      the app being composed for (may be null — then nothing is resolved)
     * @param json        the userview JSON
     * @param userMessage the request text, used to pick among several userviews
     * @return the saved definition of the picked userview, otherwise {@code json} unchanged
     */
    public static JSONObject resolve(AppDefinition appDef, JSONObject json, String userMessage) {
        // Both early returns hand back the same json instance, not a copy.
        if (isCompleteUserview(json) || appDef == null) {
            // Either a full definition was given, or there is no app scope — nothing to resolve against.
            return json;
        }
        try {
            UserviewDefinitionDao uvDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            Collection<UserviewDefinition> userviews = uvDao.getUserviewDefinitionList(null, appDef, null, null, null, null);
            UserviewDefinition chosen = pick(userviews, requestedId(json), userMessage);
            if (chosen == null || chosen.getJson() == null || chosen.getJson().isEmpty()) {
                return json; // nothing usable saved — keep the original spec
            }
            // The saved definition replaces the spec entirely; anything else given in the
            // incomplete spec is dropped.
            return new JSONObject(chosen.getJson());
        } catch (Exception e) {
            LogUtil.warn(ExistingUserviewResolver.class.getName(), "Could not load the app's userviews for the UI composer: " + e.getMessage());
            return json;
        }
    }

    /** A "full" userview definition carries {@code properties} AND {@code categories}. */
    static boolean isCompleteUserview(JSONObject json) {
        return json != null
                && json.optJSONObject("properties") != null
                && json.optJSONArray("categories") != null;
    }

    /** The id given in the spec: properties.id, falling back to a top-level id or userviewId. */
    static String requestedId(JSONObject json) {
        // Lookup order is properties.id, then id, then userviewId. The result is trimmed, and ""
        // means no id was given.
        if (json == null) {
            return "";
        }
        JSONObject props = json.optJSONObject("properties");
        String id = props != null ? props.optString("id", "") : "";
        if (id.isEmpty()) {
            id = json.optString("id", "");
        }
        if (id.isEmpty()) {
            id = json.optString("userviewId", "");
        }
        return id.trim();
    }

    /**
     * Picks the userview an edit should target:
     * <ol>
     *   <li>an exact case-sensitive id match, then</li>
     *   <li>the userview whose id or name appears as a whole phrase inside the request
     *       (case-insensitive); the longest match wins and equal lengths keep collection order, otherwise</li>
     *   <li>the first userview in the collection.</li>
     * </ol>
     */
    public static UserviewDefinition pick(Collection<UserviewDefinition> userviews, String requestedId, String userMessage) {
        if (userviews == null || userviews.isEmpty()) {
            return null;
        }
        if (requestedId != null && !requestedId.isEmpty()) {
            for (UserviewDefinition uv : userviews) {
                if (requestedId.equals(uv.getId())) {
                    return uv;
                }
            }
        }
        // Padding with spaces makes the match whole-phrase only. For example, "Edit the My
        // Dashboard page" becomes " edit the my dashboard page ", which contains " my dashboard "
        // but not " dash ".
        String message = " " + words(userMessage) + " ";
        UserviewDefinition best = null;
        int bestLength = 0;
        for (UserviewDefinition uv : userviews) {
            for (String candidate : new String[] {words(uv.getId()), words(uv.getName())}) {
                // The strict > means a later candidate of equal length never replaces an earlier
                // one, so ties keep collection order.
                if (!candidate.isEmpty() && candidate.length() > bestLength
                        && message.contains(" " + candidate + " ")) {
                    best = uv;
                    bestLength = candidate.length();
                }
            }
        }
        // With no id or phrase match, the first userview in iteration order is used, so any
        // non-empty app always yields a target.
        return best != null ? best : userviews.iterator().next();
    }

    /** Lowercased letters/digits only, single-spaced — a phrase-safe form of both the
     *  userview name ("My Dashboard" → "my dashboard") and the request. */
    static String words(String text) {
        if (text == null) {
            return "";
        }
        // \p{L} and \p{N} keep letters and digits from any script, so non-Latin names survive.
        // Runs of anything else collapse to one space.
        return text.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Finds an existing userview that already uses the given id or name.
     *
     * @param userviews existing userviews in the app
     * @param name      name being claimed for a new userview
     * @param baseId    id being claimed for a new userview
     * @return the existing userview that already uses the id or name, or null when it is free
     */
    public static UserviewDefinition findSameNamed(Collection<UserviewDefinition> userviews, String name, String baseId) {
        if (userviews == null) {
            return null;
        }
        String wanted = words(name);
        for (UserviewDefinition uv : userviews) {
            // The id must match exactly and case-sensitively, but the name matches in words()
            // form, so "My-Dashboard" clashes with "my dashboard". The first clash in collection
            // order is returned.
            if ((baseId != null && !baseId.isEmpty() && baseId.equals(uv.getId()))
                    || (!wanted.isEmpty() && wanted.equals(words(uv.getName())))) {
                return uv;
            }
        }
        return null;
    }

    /**
     * {@link #findSameNamed} against the app's current userview definitions.
     *
     * @param appDef the app being composed for (may be null — then returns null)
     * @param name   name being claimed for a new userview
     * @param baseId id being claimed for a new userview
     * @return the saved definition of the clashing userview,
     *         or null when the name is free (or nothing could be loaded)
     */
    public static JSONObject findSameNamedJson(AppDefinition appDef, String name, String baseId) {
        if (appDef == null) {
            return null;
        }
        try {
            UserviewDefinitionDao uvDao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            UserviewDefinition existing = findSameNamed(
                    uvDao.getUserviewDefinitionList(null, appDef, null, null, null, null), name, baseId);
            // A clash whose saved JSON is empty is reported as null, the same as a free name.
            if (existing == null || existing.getJson() == null || existing.getJson().isEmpty()) {
                return null;
            }
            return new JSONObject(existing.getJson());
        } catch (Exception e) {
            LogUtil.warn(ExistingUserviewResolver.class.getName(),
                    "Could not check the app's userviews before creating one: " + e.getMessage());
            return null;
        }
    }
}
