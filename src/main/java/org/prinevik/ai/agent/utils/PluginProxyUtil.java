package org.prinevik.ai.agent.utils;

import org.springframework.aop.support.AopUtils;

/**
 * Utility class to handle plugin proxy classes.
 * Plugin instances may be wrapped in Spring AOP proxies whose class names
 * carry a "$$..." suffix.
 */
public final class PluginProxyUtil {
    private PluginProxyUtil() {
        // Utility class - prevent instantiation
    }

    /**
     * Gets the real (target) class name for a plugin, resolving any proxy.
     * @param plugin The plugin instance (may be a proxy)
     * @return The real class name without Spring AOP proxy suffix, or null if plugin is null
     */
    public static String getRealClassName(Object plugin) {
        if (plugin == null) {
            return null;
        }
        // For an AOP proxy this is the target class. For any other object it is the object's own
        // class.
        return AopUtils.getTargetClass(plugin).getName();
    }
    
    /**
     * Gets the real (target) simple name for a plugin, resolving any proxy.
     * @param plugin The plugin instance (may be a proxy)
     * @return The simple class name without Spring AOP proxy suffix, or null if plugin is null
     */
    public static String getRealSimpleName(Object plugin) {
        if (plugin == null) {
            return null;
        }
        return AopUtils.getTargetClass(plugin).getSimpleName();
    }
    
    /**
     * Strips the Spring AOP proxy suffix from a class name string.
     * @param className The class name (possibly with proxy suffix)
     * @return The cleaned class name without proxy suffix
     */
    public static String stripProxySuffix(String className) {
        if (className == null) {
            return null;
        }
        // idx > 0 leaves a name that starts with "$$" unchanged. "com.example.MyPlugin$$Proxy$$1"
        // becomes "com.example.MyPlugin".
        int idx = className.indexOf("$$");
        return idx > 0 ? className.substring(0, idx) : className;
    }
}
