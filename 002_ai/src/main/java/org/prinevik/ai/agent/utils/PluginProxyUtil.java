package org.prinevik.ai.agent.utils;

import org.springframework.aop.support.AopUtils;

/**
 * Helpers for dealing with AOP-proxied plugin beans. A proxied plugin class
 * appears as a CGLIB subclass like {@code ListGridRecord$$SpringCGLIB$$0};
 * the helpers below canonicalize such names back to the real class.
 */
public final class PluginProxyUtil {

    private PluginProxyUtil() {
    }

    /**
     * Returns the real plugin class name for an object, walking back through
     * any AOP proxy. If the object is not proxied, returns
     * {@code plugin.getClass().getName()} unchanged.
     */
    public static String getRealClassName(Object plugin) {
        if (plugin == null) return null;
        // For a Spring AOP proxy this gives the target class. For any other object it gives the
        // object's own class.
        return AopUtils.getTargetClass(plugin).getName();
    }

    /**
     * If the given class name carries a CGLIB proxy suffix
     * {@code "$$"+...}, strips it back to the real class name. Non-proxied
     * names pass through unchanged.
     */
    public static String stripProxySuffix(String className) {
        if (className == null) return null;
        int idx = className.indexOf("$$");
        // Cuts at the first "$$", so "a.B$$SpringCGLIB$$0" becomes "a.B". A name starting with
        // "$$" (idx 0) is returned whole rather than as an empty string.
        return idx > 0 ? className.substring(0, idx) : className;
    }
}
