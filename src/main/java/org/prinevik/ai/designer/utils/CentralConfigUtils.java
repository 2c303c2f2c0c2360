/*
 * Reaches optional configuration classes only by name through reflection, so callers still get an
 * answer when those classes are absent. The central config and configuration page objects are
 * created on first use and cached in static fields. Their calls return a caller-supplied default
 * when the class cannot be loaded, the method is missing, the call throws, or it returns null. The
 * credential class is created afresh on every getLlmModelInfo call.
 */
package org.prinevik.ai.designer.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CentralConfigUtils {

    private static final String CENTRAL_CONFIG_CLASS = "org.prinevik.ai.config.CentralConfig";
    private static final String CONFIGURATION_PAGE_CLASS = "org.prinevik.ai.config.feature.ConfigurationPage";
    private static final String CREDENTIAL_UTIL_CLASS = "org.prinevik.ai.config.utils.CredentialUtil";

    private static Object centralConfig;
    private static Object configurationPage;

    public static Object getCentralConfig() {
        // The field is also null after a failed load, so each later call tries to create the
        // instance again.
        if (centralConfig == null) {
            centralConfig = createInstance(CENTRAL_CONFIG_CLASS);
        }
        return centralConfig;
    }

    public static String loadMyAiServices() {
        // The default "{}" gives the caller an empty JSON object string when the call cannot be
        // made.
        return invoke(getCentralConfig(), "loadMyAiServices", "{}");
    }

    public static String loadCurrentAiService() {
        return invoke(getCentralConfig(), "loadCurrentAiService", "{}");
    }

    public static String loadApiServerConfig() {
        return invoke(getCentralConfig(), "loadApiServerConfig", "{}");
    }

    public static String loadPiiMaskingRules() {
        return invoke(getCentralConfig(), "loadPiiMaskingRules", "{}");
    }

    public static JSONObject exportResources() {
        // Without a configuration page, the caller gets the skeleton built below instead of an
        // empty result.
        return invoke(getConfigurationPage(), "exportResources", defaultExportResources());
    }

    /**
     * The fallback has the same keys as a real result. It holds css and js objects, each with
     * empty CentralConfig and ConfigurationPage entries, plus an empty ftl string.
     */
    private static JSONObject defaultExportResources() {
        JSONObject root = new JSONObject();
        JSONObject css = new JSONObject();
        css.put("CentralConfig", "");
        css.put("ConfigurationPage", "");
        JSONObject js = new JSONObject();
        js.put("CentralConfig", "");
        js.put("ConfigurationPage", "");
        root.put("css", css);
        root.put("js", js);
        root.put("ftl", "");
        return root;
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(Object target, String methodName, T defaultValue) {
        if (target == null) {
            return defaultValue;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            return result != null ? (T) result : defaultValue;
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    private static Object createInstance(String className) {
        try {
            // Needs a no-argument constructor the caller can access. A non-public one makes
            // newInstance throw, which yields null.
            Class<?> clazz = Class.forName(className);
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    private static Object getConfigurationPage() {
        if (configurationPage == null) {
            configurationPage = createInstance(CONFIGURATION_PAGE_CLASS);
        }
        return configurationPage;
    }

    /**
     * paramTypes must match a public method's declared parameters exactly, and args must follow
     * that order. A non-null result is returned via toString, so a non-string result becomes its
     * text form.
     */
    public static String invokeConfigurationPage(String methodName, Class<?>[] paramTypes, Object[] args, String defaultValue) {
        Object page = getConfigurationPage();
        if (page == null) {
            return defaultValue;
        }
        try {
            Method method = page.getClass().getMethod(methodName, paramTypes);
            Object result = method.invoke(page, args);
            return result != null ? result.toString() : defaultValue;
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static Map<String, Object> getLlmModelInfo() {
        Map<String, Object> result = new HashMap<>();
        // Both keys are preset to empty strings, so the map always has them even when the lookup
        // fails.
        result.put("llmModelClass", "");
        result.put("llmModelName", "");
        try {
            Object credentialUtil = createInstance(CREDENTIAL_UTIL_CLASS);
            if (credentialUtil == null) {
                return result;
            }
            Method getCredentialMethod = credentialUtil.getClass().getMethod("getLLMCredentialData", String.class);
            // The cast passes a single null String argument rather than a null varargs array.
            Object llmCredentialData = getCredentialMethod.invoke(credentialUtil, (Object) null);
            if (llmCredentialData != null) {
                Class<?> llmDataClass = llmCredentialData.getClass();
                Method getModelClassMethod = llmDataClass.getMethod("getModelClass");
                Method getModelNameMethod = llmDataClass.getMethod("getModelName");
                // The values are stored as returned, so they may be non-strings or null. If either
                // getter is missing, neither key is updated.
                result.put("llmModelClass", getModelClassMethod.invoke(llmCredentialData));
                result.put("llmModelName", getModelNameMethod.invoke(llmCredentialData));
            }
        } catch (Exception e) {
        }
        return result;
    }
}
