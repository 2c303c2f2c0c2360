package org.prinevik.ai.config.llm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;

/**
 * Process-wide registry of {@link LLMModelCapabilityProvider} contributors, consulted by
 * {@link LLMModelCapability#resolve(String, String)} ahead of the built-in family
 * logic.
 *
 * <p>Contributors come from two sources, merged on the fly by {@link #getAllProviders()}:</p>
 * <ul>
 *   <li><b>Registered</b> — added to the static map via
 *       {@link #register(LLMModelCapabilityProvider)}.</li>
 *   <li><b>Plugin-scanned</b> — any {@code LLMModelCapabilityProvider} installed as an
 *       ordinary Prinevik plugin is discovered from the {@link PluginManager} via
 *       {@link #discoverPlugins()}. Whichever source supplies a contributor, it participates
 *       in resolution and the capability endpoints.</li>
 * </ul>
 */
public final class LLMModelCapabilityRegistry {

    /**
     * Keyed by key(name), so names that differ only in case or surrounding spaces share one slot.
     * Insertion order sets priority among registered contributors, and a replacement keeps the
     * original position.
     */
    private static final Map<String, LLMModelCapabilityProvider> STATIC_PROVIDERS = Collections.synchronizedMap(new LinkedHashMap<String, LLMModelCapabilityProvider>());

    private LLMModelCapabilityRegistry() {
    }

    /**
     * Registers a contributor. Re-registering the same provider name replaces it.
     */
    public static void register(LLMModelCapabilityProvider provider) {
        if (provider == null) {
            return;
        }
        String name = provider.getProviderName();
        if (name == null || name.trim().isEmpty()) {
            // Thrown rather than ignored, because a nameless contributor could never be matched by
            // getProviders.
            throw new IllegalArgumentException("LLMModelCapabilityProvider "
                    + provider.getClass().getName() + " has no provider name");
        }
        STATIC_PROVIDERS.put(key(name), provider);
        // Also clears the plugin cache, so the next lookup rescans installed plugins.
        invalidate();
    }

    /** Removes the contributor registered for {@code providerName}, if any. */
    public static void unregister(String providerName) {
        if (providerName == null) {
            return;
        }
        // A name with no entry leaves the map unchanged but still clears the discovery cache.
        STATIC_PROVIDERS.remove(key(providerName));
        invalidate();
    }

    /** Short-lived cache of plugin-discovered contributors; see {@link #discoverPlugins()}. */
    private static volatile List<LLMModelCapabilityProvider> discoveredCache = null;
    private static volatile long discoveredAt = 0;
    /**
     * 30 seconds. A newly installed plugin can take this long to appear unless invalidate is
     * called.
     */
    private static final long DISCOVERY_TTL_MS = 30_000;

    /**
     * All contributors: the registered static set first, then plugin-scanned ones.
     * Plugin discovery is cached briefly (see {@link #discoveredCache}).
     */
    public static List<LLMModelCapabilityProvider> getAllProviders() {
        // Registered contributors come before scanned ones, so a registered answer wins in resolve
        // for the same provider name.
        List<LLMModelCapabilityProvider> all = new ArrayList<LLMModelCapabilityProvider>(STATIC_PROVIDERS.values());
        all.addAll(discoverPlugins());
        return all;
    }

    /**
     * Scans the Prinevik {@link PluginManager} for installed plugins implementing
     * {@link LLMModelCapabilityProvider}, so a contributor installed as an ordinary plugin
     * is picked up without registration. Any failure here (e.g. no pluginManager in the
     * context) is swallowed and simply contributes nothing. The result is cached briefly
     * to avoid re-listing every request.
     */
    private static List<LLMModelCapabilityProvider> discoverPlugins() {
        List<LLMModelCapabilityProvider> cached = discoveredCache;
        // The volatile field is read once into a local, so a concurrent invalidate between the
        // check and the return cannot yield null.
        if (cached != null && (System.currentTimeMillis() - discoveredAt) < DISCOVERY_TTL_MS) {
            return cached;
        }
        List<LLMModelCapabilityProvider> found = new ArrayList<LLMModelCapabilityProvider>();
        try {
            // Throwable is caught, so a missing context, a missing bean or a class-loading error
            // all degrade to an empty list.
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            Collection<Plugin> plugins = pluginManager.list();
            for (Plugin plugin : plugins) {
                if (plugin instanceof LLMModelCapabilityProvider) {
                    found.add((LLMModelCapabilityProvider) plugin);
                }
            }
        } catch (Throwable e) {
            // No pluginManager bean or plugins cannot be listed from this thread:
            // treat as "nothing self-registered".
            debug("No plugin-registered LLM capability providers: " + e.getMessage());
        }
        // A failed scan is cached as well: its empty list stands for the full TTL unless
        // invalidate is called.
        discoveredCache = found;
        discoveredAt = System.currentTimeMillis();
        return found;
    }

    /**
     * Clears the plugin-discovery cache so newly installed/removed contributors are seen
     * immediately. Called when the static set changes; recently-installed plugins otherwise
     * surface within {@link #DISCOVERY_TTL_MS}.
     */
    public static void invalidate() {
        // Resetting discoveredAt as well keeps a stale list from passing the age check.
        discoveredCache = null;
        discoveredAt = 0;
    }

    /**
     * Best-effort diagnostic log via the host {@link LogUtil} (class + message). Never
     * throws, so it can be called safely from the discovery catch path in a degraded
     * environment where {@code LogUtil} itself is unavailable.
     */
    private static void debug(String message) {
        try {
            LogUtil.debug(LLMModelCapabilityRegistry.class.getName(), message);
        } catch (Throwable ignore) {
            // Logging unavailable in this context; drop the message rather than throw.
        }
    }

    /** Best-effort error log via the host {@link LogUtil}; never throws (see {@link #debug}). */
    private static void error(Throwable t, String message) {
        try {
            // Any non-Exception throwable is wrapped, because LogUtil.error takes an Exception.
            LogUtil.error(LLMModelCapabilityRegistry.class.getName(),
                    t instanceof Exception ? (Exception) t : new Exception(t), message);
        } catch (Throwable ignore) {
            // Logging unavailable in this context; drop the message rather than throw.
        }
    }

    /** All contributors registered against {@code providerName} (case-insensitive), in priority order. */
    public static List<LLMModelCapabilityProvider> getProviders(String providerName) {
        List<LLMModelCapabilityProvider> matches = new ArrayList<LLMModelCapabilityProvider>();
        if (providerName == null || providerName.trim().isEmpty()) {
            // Null or blank names match nothing, so resolve returns null and the built-in fallback
            // applies.
            return matches;
        }
        String wanted = key(providerName);
        for (LLMModelCapabilityProvider p : getAllProviders()) {
            String name = p.getProviderName();
            // Compared through key(), so matching ignores case and surrounding spaces on both
            // sides.
            if (name != null && key(name).equals(wanted)) {
                matches.add(p);
            }
        }
        return matches;
    }

    /**
     * Resolves a model's capabilities from the contributors registered for
     * {@code providerName}.
     *
     * @return the first non-null declaration, or {@code null} if no contributor
     *         recognises the model (caller falls back to the built-in default).
     */
    public static LLMModelCapability.Capabilities resolve(String providerName, String modelName) {
        for (LLMModelCapabilityProvider p : getProviders(providerName)) {
            LLMModelCapability.Capabilities caps;
            try {
                // A contributor that throws is logged and skipped, and the next contributor for
                // the same name is still asked.
                caps = p.getCapabilities(modelName);
            } catch (Exception e) {
                error(e, "LLM capability provider " + p.getClass().getName()
                        + " failed for model '" + modelName + "'");
                continue;
            }
            if (caps != null) {
                // The first non-null answer wins; later contributors are not consulted.
                return caps;
            }
        }
        return null;
    }

    /**
     * The parameter definitions the editor should render for {@code providerName}: the
     * built-ins plus any extras mandated by the provider's registered contributors, keyed
     * by id so a contributor overrides a built-in of the same id and overlapping extras
     * from multiple contributors merge (the later one wins).
     */
    public static List<LLMParameter> getParameters(String providerName) {
        Map<String, LLMParameter> byId = new LinkedHashMap<String, LLMParameter>();
        for (LLMParameter p : LLMModelCapability.getBuiltInParameters()) {
            // Built-ins are seeded first so that a contributor's parameter with the same id
            // replaces them.
            byId.put(p.getId(), p);
        }
        for (LLMModelCapabilityProvider p : getProviders(providerName)) {
            try {
                List<LLMParameter> declared = p.getParameters();
                if (declared == null) {
                    continue;
                }
                for (LLMParameter param : declared) {
                    if (param != null) {
                        // A later contributor overwrites an earlier one with the same id, but the
                        // id keeps the position of its first insertion.
                        byId.put(param.getId(), param);
                    }
                }
            } catch (Exception e) {
                error(e, "LLM capability provider " + p.getClass().getName()
                        + " failed to declare parameters");
            }
        }
        // A fresh list on each call, so callers may modify it.
        return new ArrayList<LLMParameter>(byId.values());
    }

    /**
     * The union of every parameter the editor could need — the built-ins plus the extras
     * declared by <em>every</em> contributor, regardless of provider.
     *
     * <p>Built-ins take precedence, and among contributors the first declaration of an id
     * wins; only a new id contributes a new, extra field.</p>
     */
    public static List<LLMParameter> getAllParameters() {
        Map<String, LLMParameter> byId = new LinkedHashMap<String, LLMParameter>();
        for (LLMParameter p : LLMModelCapability.getBuiltInParameters()) {
            byId.put(p.getId(), p);
        }
        for (LLMModelCapabilityProvider p : getAllProviders()) {
            try {
                List<LLMParameter> declared = p.getParameters();
                if (declared == null) {
                    continue;
                }
                for (LLMParameter param : declared) {
                    if (param != null) {
                        // Here the built-ins and the first contributor win, the reverse of
                        // getParameters(String), where the last one wins.
                        byId.putIfAbsent(param.getId(), param);
                    }
                }
            } catch (Exception e) {
                error(e, "LLM capability provider " + p.getClass().getName()
                        + " failed to declare parameters");
            }
        }
        return new ArrayList<LLMParameter>(byId.values());
    }

    /**
     * The distinct, trimmed provider names of all contributors, registered ones first.
     * Used by the capability map so every contributed provider gets a branch.
     */
    public static Set<String> getProviderNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (LLMModelCapabilityProvider p : getAllProviders()) {
            String name = p.getProviderName();
            if (name != null && !name.trim().isEmpty()) {
                // Trimmed but with case kept. Names such as "X" and "x" give separate entries
                // here, though getProviders treats them as one.
                names.add(name.trim());
            }
        }
        return names;
    }

    private static String key(String providerName) {
        // Callers must pass a non-null name; every caller checks for null before calling.
        return providerName.trim().toLowerCase();
    }
}
