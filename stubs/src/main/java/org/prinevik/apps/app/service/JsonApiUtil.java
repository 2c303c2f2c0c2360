/* Plain stand-in for the platform: calls JSON APIs over HTTP and reads their JSON as maps. */
package org.prinevik.apps.app.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.model.WorkflowAssignment;

public class JsonApiUtil {

    /**
     * Calls the API that the properties describe: jsonUrl, requestType (get|post|put|delete), postMethod
     * (jsonPayload|custom|else form parameters), params and headers ([{name, value}]), customPayload, debugMode.
     * Hash variables are resolved against properties.workflowAssignment, then {name} tokens are filled from params.
     * Returns the JSON response as a map (an array or plain text under "response"); empty when the call fails.
     */
    public static Map<String, Object> callApi(Map<String, Object> properties, Map<String, String> params) {
        Object wa = properties.get("workflowAssignment");
        WorkflowAssignment assignment = wa instanceof WorkflowAssignment ? (WorkflowAssignment) wa : null;
        String url = fill(text(properties, "jsonUrl"), params, assignment, "url");
        String requestType = text(properties, "requestType");
        boolean debug = "true".equalsIgnoreCase(text(properties, "debugMode"));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpRequestBase request;
            if ("post".equalsIgnoreCase(requestType) || "put".equalsIgnoreCase(requestType)) {
                HttpEntityEnclosingRequestBase withBody = "post".equalsIgnoreCase(requestType) ? new HttpPost(url) : new HttpPut(url);
                withBody.setEntity(body(properties, params, assignment));
                request = withBody;
            } else if ("delete".equalsIgnoreCase(requestType)) {
                request = new HttpDelete(url);
            } else {
                request = new HttpGet(url);
            }
            for (Map<?, ?> header : rows(properties.get("headers"))) {
                request.setHeader(String.valueOf(header.get("name")), fill(String.valueOf(header.get("value")), params, assignment, null));
            }
            String response = EntityUtils.toString(client.execute(request).getEntity(), "UTF-8").trim();
            if (debug) {
                LogUtil.info(JsonApiUtil.class.getName(), request.getMethod() + " " + url + " : " + response);
            }
            if (response.startsWith("[")) {
                response = "{\"response\":" + response + "}";
            } else if (!response.startsWith("{")) {
                response = new JSONObject().put("response", response).toString();
            }
            return getJsonObjectMap(new JSONObject(response));
        } catch (Exception e) {
            LogUtil.error(JsonApiUtil.class.getName(), e, "Call to " + url + " failed");
            return new HashMap<>();
        }
    }

    private static HttpEntity body(Map<String, Object> properties, Map<String, String> params, WorkflowAssignment assignment) {
        String postMethod = text(properties, "postMethod");
        if ("custom".equals(postMethod)) {
            return new StringEntity(fill(text(properties, "customPayload"), params, assignment, "json"), ContentType.APPLICATION_JSON);
        }
        if ("jsonPayload".equals(postMethod)) {
            JSONObject payload = new JSONObject();
            for (Map<?, ?> p : rows(properties.get("params"))) {
                payload.accumulate(String.valueOf(p.get("name")), fill(String.valueOf(p.get("value")), params, assignment, null));
            }
            return new StringEntity(payload.toString(), ContentType.APPLICATION_JSON);
        }
        List<NameValuePair> form = new ArrayList<>();
        for (Map<?, ?> p : rows(properties.get("params"))) {
            form.add(new BasicNameValuePair(String.valueOf(p.get("name")), fill(String.valueOf(p.get("value")), params, assignment, null)));
        }
        return new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
    }

    /** Hash variables, then {name} tokens from params (URL-encoded for "url", JSON-escaped for "json"). */
    private static String fill(String text, Map<String, String> params, WorkflowAssignment assignment, String target) {
        String result = AppUtil.processHashVariable(text, assignment, null, null);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String value = e.getValue() != null ? e.getValue() : "";
                value = "url".equals(target) ? URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
                        : "json".equals(target) ? StringUtil.escapeString(value, "json") : value;
                result = result.replace("{" + e.getKey() + "}", value);
            }
        }
        return result;
    }

    private static String text(Map<String, Object> properties, String key) {
        Object value = properties.get(key);
        return value != null ? value.toString() : "";
    }

    private static List<Map<?, ?>> rows(Object grid) {
        List<Map<?, ?>> rows = new ArrayList<>();
        if (grid instanceof Object[]) {
            for (Object row : (Object[]) grid) {
                if (row instanceof Map) {
                    rows.add((Map<?, ?>) row);
                }
            }
        }
        return rows;
    }

    /** The JSON object as a map: nested objects as maps, arrays as Object[]. */
    public static Map<String, Object> getJsonObjectMap(JSONObject responseObject) {
        Map<String, Object> map = new HashMap<>();
        for (String key : responseObject.keySet()) {
            map.put(key, toJava(responseObject.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return getJsonObjectMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] result = new Object[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = toJava(array.get(i));
            }
            return result;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The value at a dotted path ("a.b", "items[0].name"); null when any step is missing. */
    public static Object getObjectFromMap(String key, Map object) {
        Object current = object;
        for (String part : key.split("\\.")) {
            Integer index = null;
            if (part.endsWith("]") && part.contains("[")) {
                index = Integer.valueOf(part.substring(part.indexOf('[') + 1, part.length() - 1));
                part = part.substring(0, part.indexOf('['));
            }
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
            if (index != null) {
                if (!(current instanceof Object[]) || index >= ((Object[]) current).length) {
                    return null;
                }
                current = ((Object[]) current)[index];
            }
        }
        return current;
    }

    /** True when the URL (without its query) is the URL of the request being served. */
    public static boolean isRecursiveCall(String jsonUrl, HttpServletRequest httpRequest) {
        if (httpRequest == null || jsonUrl == null) {
            return false;
        }
        String url = jsonUrl.contains("?") ? jsonUrl.substring(0, jsonUrl.indexOf('?')) : jsonUrl;
        return url.equalsIgnoreCase(httpRequest.getRequestURL().toString());
    }
}
