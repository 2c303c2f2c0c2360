package org.prinevik.ai.core;

import java.util.Collections;
import java.util.Set;

/**
 * Compile-time switches for the bundle's components.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * Services and module activators whose class is listed here are neither registered nor
     * started. Empty: every component is on.
     */
    public static final Set<Class<?>> DISABLED_COMPONENTS = Collections.emptySet();
}
