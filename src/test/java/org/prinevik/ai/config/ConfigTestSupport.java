package org.prinevik.ai.config;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.testing.TestPlatform;

/** Calls of the Central Config web service as its page makes them, and settings put back as they were. */
final class ConfigTestSupport {

    static final String SERVICE = "/web/json/plugin/org.prinevik.ai.config.CentralConfig/service?_a=";
    static final String REENTER = "Enter the secret again.";
    private static String csrf;

    private ConfigTestSupport() {
    }

    /** The CSRF token the Central Config page hands to its script. */
    static synchronized String csrf() throws Exception {
        if (csrf == null) {
            Matcher m = Pattern.compile("\"CSRFTOKEN\": \"([^\"]+)\"")
                    .matcher(TestPlatform.get("/web/console/plugin/AI%20Central%20Config").body());
            csrf = m.find() ? m.group(1) : "";
        }
        return csrf;
    }

    /** POSTs an action with the page's CSRF token; params are name, value pairs. */
    static HttpResponse<String> call(String action, String... params) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestPlatform.post(SERVICE + action, map, "CSRFTOKEN", csrf());
    }

    static JSONObject json(String action, String... params) throws Exception {
        return new JSONObject(call(action, params).body());
    }

    /** Creates an AI service through the page's web service and checks it was accepted. */
    static void service(String name, String modelClass, String model, String key, String url) throws Exception {
        JSONObject r = json("createNewAiService", "_createNewAiServiceData", new JSONObject().put("aiServiceName", name)
                .put("modelClass", modelClass).put("modelName", model).put("apiKey", key).put("customLlmUrl", url).toString());
        if (!r.optBoolean("success")) {
            throw new AssertionError(r.toString());
        }
    }

    static SetupManager setupManager() {
        return (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
    }

    /** The stored value of a setting, or null. */
    static String stored(String property) {
        return setupManager().getSettingValue(property);
    }

    /** Runs the calls as the signed-in user name (the stand-in's setting prinevik.user). */
    static void asUser(String name, Callable<?> calls) throws Exception {
        String former = System.getProperty("prinevik.user");
        System.setProperty("prinevik.user", name);
        try {
            calls.call();
        } finally {
            if (former == null) {
                System.clearProperty("prinevik.user");
            } else {
                System.setProperty("prinevik.user", former);
            }
        }
    }

    /** Removes settings (their former values are kept by TestPlatform.keepSettings). */
    static void clear(String... properties) {
        for (String p : properties) {
            TestPlatform.setting(p, null);
        }
    }

    /** The sealed values in a stored setting, in order. */
    static List<String> secrets(String stored) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("%%%%([^%\"]+)%%%%").matcher(stored);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }
}
