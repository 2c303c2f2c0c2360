package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.AgentTrace;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.OutboundUrlGuard;
import org.prinevik.ai.agent.utils.ToolArgumentGuard;
import org.prinevik.ai.agent.utils.ToolArgumentGuard.Target;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JsonApiUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonApiAgentTool extends AgentToolAbstract {

    /** Bound for the error body quoted back to the LLM. */
    private static final int ERROR_BODY_SNIPPET_LENGTH = 500;

    @Override
    public String getName() {
        return "JsonApiAgentTool";
    }
    
    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }
    
    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }
    
    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i><span style=\"font-size: 55%;" +
                "top: -9px;" +
                "font-weight: bold;" +
                "\">JSON</span></i>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();
        Function func = new Function(getPropertyString("name"), getPropertyString("description"));
        
        Object arguments = getProperty("arguments");

        if (arguments != null && arguments instanceof Object[]) {
            for (Object argument : (Object[]) arguments) {
                Map argumentMap = (Map) argument;
                func.addParameter(
                        argumentMap.get("name").toString(), 
                        Function.ParameterType.valueOf(argumentMap.get("type").toString().toUpperCase()), 
                        argumentMap.get("description").toString(), 
                        "true".equals(argumentMap.get("required").toString())
                );
            }
        }

        functions.add(func);
        return functions;
    }

    @Override
    public String getInfoTemplate() {
        String namelabel = AppPluginUtil.getMessage("beanshelltool.name", getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("beanshelltool.description", getClassName(), "agent/messages/agentPlugins");
        
        return "<div>"
                + "<dl>"
                + "<dt>" + namelabel + "</dt>"
                + "<dd>${properties.name}</dd>"
                + "<dt>" + desclabel + "</dt>"
                + "<dd>${properties.description}</dd>"
                + "</dl></div>";
    }

    /**
     * Tool definitions may lack these properties; default any missing one to an empty string.
     */
    protected void ensureDefaultProperties() {
        for (String key : new String[]{"requestType", "postMethod", "customPayload", "copyCookies", "debugMode"}) {
            if (getProperty(key) == null) {
                setProperty(key, "");
            }
        }
    }

    /**
     * Builds the placeholder values from the LLM-supplied arguments, seeded with empty
     * strings for every declared argument so that an optional argument the LLM omitted
     * resolves to "" instead of leaking the raw {token} into the request.
     *
     * @param args the arguments the LLM supplied (may be null)
     * @return the placeholder values, declared-but-unsupplied keys defaulted to ""
     */
    protected Map<String, String> buildParams(JSONObject args) {
        Map<String, String> params = new HashMap<String, String>();

        if (args != null) {
            Iterator keys = args.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                params.put(key, args.isNull(key) ? "" : args.get(key).toString());
            }
        }

        Object arguments = getProperty("arguments");
        if (arguments != null && arguments instanceof Object[]) {
            for (Object argument : (Object[]) arguments) {
                Object argName = ((Map) argument).get("name");
                if (argName != null && !params.containsKey(argName.toString())) {
                    params.put(argName.toString(), "");
                }
            }
        }

        return params;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        try {
            ensureDefaultProperties();
            Map<String, String> params = buildParams(call.getArguments());
            recordApiRequest(params);
            return callApi(getProperties(), params);
        } catch (Exception e) {
            // Hand the model a compact failure message, not a raw stack trace.
            LogUtil.warn(getClassName(), "JSON API tool '" + getPropertyString("name") + "' failed: " + e.getMessage());
            return "Error: " + e.getLocalizedMessage() + ". The endpoint may be unreachable or the URL malformed.";
        }
    }

    /**
     * Calls the configured JSON API.
     *
     * @param properties this tool's configuration
     * @param params     LLM-supplied placeholder values for the {name} tokens
     * @return the successful response body, or a compact, LLM-actionable error
     * @throws Exception if the request cannot be issued at all (blocked, malformed, unreachable)
     */
    protected String callApi(Map properties, Map<String, String> params) throws Exception {
        WorkflowAssignment wfAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        
        String urlTemplate = properties.get("jsonUrl").toString();
        String expandedUrlTemplate = WorkflowUtil.processVariable(urlTemplate, "", wfAssignment);
        // Substitute the LLM-supplied {token} values into the URL after workflow variables are expanded.
        String jsonUrl = ToolArgumentGuard.substitute(expandedUrlTemplate, params, Target.URL);
        boolean debug = "true".equalsIgnoreCase(properties.get("debugMode").toString());
        String requestType = properties.get("requestType").toString();

        CloseableHttpClient client = null;
        HttpRequestBase request = null;
        try {
            HttpServletRequest httpRequest = WorkflowUtil.getHttpServletRequest();
            if (JsonApiUtil.isRecursiveCall(jsonUrl, httpRequest)) {
                return "Error: recursive API call blocked — the configured URL targets the current request.";
            }

            // Outbound client built by OutboundUrlGuard.
            client = OutboundUrlGuard.newClient();
            if (debug) {
                LogUtil.info(getClassName(), (requestType.isEmpty() ? "GET" : requestType.toUpperCase()) + " : " + urlTemplate);
            }
            if ("post".equalsIgnoreCase(requestType) || "put".equalsIgnoreCase(requestType)) {
                // Add POST-body
                request = "post".equalsIgnoreCase(requestType) ? new HttpPost(jsonUrl) : new HttpPut(jsonUrl);
                
                if ("jsonPayload".equals(properties.get("postMethod").toString())) {
                    JSONObject obj = new JSONObject();
                    Object[] paramsValues = (Object[]) properties.get("params");
                    if (paramsValues != null) {
                        for (Object o : paramsValues) {
                            Map mapping = (Map) o;
                            String name = mapping.get("name").toString();
                            String value = expandThenSubstitute(mapping.get("value").toString(), params, Target.RAW, wfAssignment);
                            obj.accumulate(name, value);
                        }
                    }

                    ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(obj.toString(4), "UTF-8"));
                    request.setHeader("Content-type", "application/json");

                } else if ("custom".equals(properties.get("postMethod"))) {
                    String payload = ToolArgumentGuard.substitute(properties.get("customPayload").toString(), params, Target.JSON);
                    ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(payload, "UTF-8"));
                    request.setHeader("Content-type", "application/json");

                } else {
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

                    Object[] paramsValues = (Object[]) properties.get("params");
                    if (paramsValues != null) {
                        for (Object o : paramsValues) {
                            Map mapping = (Map) o;
                            String name = mapping.get("name").toString();
                            String value = expandThenSubstitute(mapping.get("value").toString(), params, Target.RAW, wfAssignment);
                            urlParameters.add(new BasicNameValuePair(name, value));
                        }
                        ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
                    }
                }
            } else if ("delete".equalsIgnoreCase(requestType)) {
                request = new HttpDelete(jsonUrl);
            } else {
                request = new HttpGet(jsonUrl);
            }

            // Add REQUEST header
            Object[] headerValues = (Object[]) properties.get("headers");
            if (headerValues != null) {
                for (Object o : headerValues) {
                    Map mapping = (Map) o;
                    String name = mapping.get("name").toString();
                    // Substitute {token} values for use in a header value.
                    String value = ToolArgumentGuard.substitute(mapping.get("value").toString(), params, Target.HEADER);
                    if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
                        request.setHeader(name, value);
                    }
                }
            }

            if (httpRequest != null) {
                request.setHeader("referer", httpRequest.getRequestURL().toString());

                // Copy session cookies only when the host actually contacted matches the
                // configured host, so the session is not sent to a host chosen by a token value.
                if ("true".equalsIgnoreCase(properties.get("copyCookies").toString())
                        && OutboundUrlGuard.isSameHost(
                                OutboundUrlGuard.hostOf(jsonUrl),
                                OutboundUrlGuard.configuredHost(expandedUrlTemplate))) {
                    request.setHeader("Cookie", httpRequest.getHeader("Cookie"));
                }
            }

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            String reasonPhrase = response.getStatusLine().getReasonPhrase() != null
                    ? response.getStatusLine().getReasonPhrase() : "";
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            if (debug) {
                LogUtil.info(getClassName(), urlTemplate + " returned with status : " + statusCode);
            }
            return buildResult(statusCode, reasonPhrase, body);
        } finally {
            if (request != null) {
                request.releaseConnection();
            }
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Expands the Prinevik workflow variables of a template before the LLM {token}
     * values are substituted, so an LLM-supplied token value is never re-interpreted as a Prinevik
     * expression.
     *
     * @param template      the configured template
     * @param params        LLM-supplied placeholder values for the {name} tokens
     * @param target        the placeholder encoding style
     * @param wfAssignment  the bound workflow assignment for variable processing
     * @return template with Prinevik variables expanded then {token}s substituted per target
     */
    private String expandThenSubstitute(String template, Map<String, String> params, Target target, WorkflowAssignment wfAssignment) {
        return ToolArgumentGuard.substitute(WorkflowUtil.processVariable(template, "", wfAssignment), params, target);
    }

    /**
     * Distills the HTTP response into the string returned to the LLM. A 2xx body is returned
     * verbatim — it is the payload the agent asked for. Anything else becomes a single compact,
     * actionable line: the status, its meaning, a remediation hint, and a bounded body snippet.
     *
     * @param statusCode   HTTP status code
     * @param reasonPhrase HTTP reason phrase (may be empty)
     * @param body         response body (may be empty)
     * @return the LLM-facing result
     */
    protected String buildResult(int statusCode, String reasonPhrase, String body) {
        String trimmedBody = body != null ? body.trim() : "";

        if (statusCode >= 200 && statusCode < 300) {
            if (trimmedBody.isEmpty()) {
                return "HTTP " + statusCode + (reasonPhrase.isEmpty() ? "" : " " + reasonPhrase)
                        + " — the API returned an empty response body.";
            }
            return trimmedBody;
        }

        String snippet = trimmedBody.length() > ERROR_BODY_SNIPPET_LENGTH
                ? trimmedBody.substring(0, ERROR_BODY_SNIPPET_LENGTH) + "…" : trimmedBody;
        StringBuilder sb = new StringBuilder("Error: HTTP ").append(statusCode);
        if (!reasonPhrase.isEmpty()) {
            sb.append(" ").append(reasonPhrase);
        }
        sb.append(". ").append(statusHint(statusCode));
        if (!snippet.isEmpty()) {
            sb.append(" Response body: ").append(snippet);
        }
        return sb.toString();
    }

    private String statusHint(int statusCode) {
        switch (statusCode) {
            case 401:
                return "Authentication failed — the API credentials configured on this tool (e.g. api_id/api_key headers) are missing or invalid.";
            case 403:
                return "Access forbidden — the request was authenticated but is not permitted to access this resource.";
            case 404:
                return "Endpoint not found — the URL path or a path parameter is wrong.";
            case 429:
                return "Rate limited — too many requests; wait before retrying.";
            default:
                if (statusCode >= 500) {
                    return "Server error — the remote service failed to process the request.";
                }
                if (statusCode >= 300 && statusCode < 400) {
                    return "Redirect — redirects are not followed; the tool's URL must point at the final address (e.g. https instead of http).";
                }
                return "The request was rejected — check the arguments and tool configuration.";
        }
    }

    /**
     * Records what was sent for the trace — the placeholder values, or the
     * declared {@code customPayload} with its tokens substituted. Never affects the result.
     */
    private void recordApiRequest(Map<String, String> params) {
        try {
            String customPayload = getPropertyString("customPayload");
            Object body;
            if (customPayload != null && !customPayload.isEmpty()) {
                body = asJsonValue(ToolArgumentGuard.substitute(customPayload, params, Target.JSON));
            } else {
                body = new JSONObject(params);
            }
            AgentTrace.recordRequest(body);
        } catch (Exception ignored) {
            // trace capture must never affect the result
        }
    }

    private Object asJsonValue(String payload) {
        if (payload == null) {
            return null;
        }
        String trimmed = payload.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
        } catch (Exception ignored) {
            // fall through - display the raw payload
        }
        return payload;
    }
}
