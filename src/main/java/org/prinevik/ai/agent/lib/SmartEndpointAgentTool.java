/*
 * Exposes one configured HTTP JSON endpoint to the model as a search function, plus an optional
 * companion that fetches a URL found in the search results. getFunctions builds both function
 * names from the name property, and execute routes calls on those same names. A search puts the
 * query into the configured URL and payload templates and calls JsonApiUtil. A fetch checks the
 * URL through OutboundUrlGuard and issues a GET. Both paths turn the body into a JSON string with
 * toResponseString, then pass it through applyLengthFilter, which cuts long responses down to the
 * sections that mention query words.
 */
package org.prinevik.ai.agent.lib;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.OutboundUrlGuard;
import org.prinevik.ai.agent.utils.ToolArgumentGuard;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.app.service.JsonApiUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmartEndpointAgentTool extends AgentToolAbstract {

    private static final String DEFAULT_QUERY_PARAM = "q";
    /**
     * Appended to the trimmed function name to form the fetch function's name. execute uses this
     * same suffix to route calls, so the two must stay in step.
     */
    private static final String FETCH_URL_SUFFIX = "_fetch_url";

    @Override
    public String getName() {
        return "SmartEndpointAgentTool";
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
        return "<i class=\"fas fa-search\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Function</dt><dd>${properties.name}</dd><dt>Description</dt><dd>${properties.description}</dd><dt>Endpoint</dt><dd>${properties.jsonUrl}</dd></dl></div>";
    }

    @Override
    public boolean isSupersedable() {
        return true;
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        String funcName = getPropertyString("name");
        // With no name, no function is offered at all, including the fetch companion.
        if (funcName == null || funcName.trim().isEmpty()) return functions;
        funcName = funcName.trim();

        String funcDesc = getPropertyString("description");
        if (funcDesc == null || funcDesc.isEmpty()) funcDesc = "Search endpoint";

        Function search = new Function(funcName, funcDesc);
        search.addParameter("query", Function.ParameterType.STRING, "Query or keyword to send to the endpoint", true);
        functions.add(search);

        // Only the exact string "true" turns on the fetch function.
        if ("true".equals(getPropertyString("exposeUrlFetch"))) {
            Function fetchUrl = new Function(funcName + FETCH_URL_SUFFIX,
                    "Fetch the content of a URL returned by the search function. Use this when the search result contains URLs that may hold the actual content.");
            fetchUrl.addParameter("url", Function.ParameterType.STRING, "The URL to fetch content from", true);
            fetchUrl.addParameter("query", Function.ParameterType.STRING, "The original search query, used to grep-filter long responses", true);
            functions.add(fetchUrl);
        }

        return functions;
    }

    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        try {
            String calledName = call.getName();
            String funcName = getPropertyString("name");
            // Only the exact suffixed name goes to fetch. Every other name, including an
            // unexpected one, is treated as a search.
            if (funcName != null && calledName != null && calledName.equals(funcName.trim() + FETCH_URL_SUFFIX)) {
                return executeFetchUrl(call);
            }
            return executeSearch(call);
        } catch (AgentException ae) {
            throw ae;
        } catch (Exception e) {
            LogUtil.debug(getClassName(), e.getMessage());
            throw new AgentException(e.getLocalizedMessage());
        }
    }

    private String executeSearch(ToolExecution call) throws Exception {
        String query = call.getArguments() != null ? call.getArguments().optString("query", "").trim() : "";
        // A missing arguments object, a missing query and a whitespace-only query all end here.
        if (query.isEmpty()) throw new AgentException("query parameter is required");

        String queryParam = getPropertyString("queryParam");
        // Falls back to "q" when unset or blank. The name is trimmed before it is used as both the
        // template key and the runtime parameter.
        if (queryParam == null || queryParam.trim().isEmpty()) queryParam = DEFAULT_QUERY_PARAM;

        // jsonUrl/customPayload are configured templates with the query substituted in;
        // the runtime param value has hash variables neutralised
        Map<String, Object> results = JsonApiUtil.callApi(
                searchProperties(queryParam.trim(), query), searchParams(queryParam.trim(), query));
        String response = toResponseString(results);
        return applyLengthFilter(response, query);
    }

    Map<String, Object> searchProperties(String queryParam, String query) {
        Map<String, String> param = Collections.singletonMap(queryParam, query);
        // Copies the properties, so the substituted jsonUrl and customPayload apply to this call
        // only and the stored templates stay intact for the next query.
        Map<String, Object> props = new HashMap<String, Object>(getProperties());
        // The same query goes into jsonUrl with Target.URL and into customPayload with
        // Target.JSON, so the guard knows which context each copy lands in.
        props.put("jsonUrl", ToolArgumentGuard.substitute(getPropertyString("jsonUrl"), param, ToolArgumentGuard.Target.URL));
        String customPayload = getPropertyString("customPayload");
        if (customPayload != null && !customPayload.isEmpty()) {
            props.put("customPayload", ToolArgumentGuard.substitute(customPayload, param, ToolArgumentGuard.Target.JSON));
        }
        return props;
    }

    Map<String, String> searchParams(String queryParam, String query) {
        Map<String, String> runtimeParams = new HashMap<String, String>();
        runtimeParams.put(queryParam, ToolArgumentGuard.headerSafe(ToolArgumentGuard.neutraliseHashVariables(query)));
        return runtimeParams;
    }

    private String executeFetchUrl(ToolExecution call) throws Exception {
        // The query may be empty here; it is only used to score sections when the response is
        // long.
        String url = call.getArguments() != null ? call.getArguments().optString("url", "").trim() : "";
        String query = call.getArguments() != null ? call.getArguments().optString("query", "").trim() : "";
        if (url.isEmpty()) throw new AgentException("url parameter is required");

        URI uri;
        try {
            // A rejected URL is reported as text rather than thrown, so the model gets the reason
            // back as the tool result.
            uri = OutboundUrlGuard.requirePublicHttpUrl(url);
        } catch (IllegalArgumentException e) {
            return "Error: cannot fetch " + url + " — " + e.getMessage() + ".";
        }

        CloseableHttpClient client = null;
        HttpGet request = null;
        try {
            // no automatic redirect handling: a public URL could redirect to an internal address
            client = OutboundUrlGuard.newPublicOnlyClient();
            request = new HttpGet(uri);
            // the endpoint's configured Fetch Headers are only sent to the configured endpoint's host
            if (sendsFetchHeadersTo(uri.getHost())) {
                // fetchHeaders is read as an array of maps with name and value keys. Entries whose
                // name or value is missing or empty are skipped.
                Object[] fetchHeaders = (Object[]) getProperty("fetchHeaders");
                if (fetchHeaders != null) {
                    for (Object o : fetchHeaders) {
                        Map mapping = (Map) o;
                        Object name = mapping.get("name");
                        Object value = mapping.get("value");
                        if (name != null && !name.toString().isEmpty() && value != null && !value.toString().isEmpty()) {
                            request.setHeader(name.toString(), value.toString());
                        }
                    }
                }
            }

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // A 3xx response becomes a message naming the Location. A follow-up call with that URL
            // passes through requirePublicHttpUrl again.
            if (statusCode >= 300 && statusCode < 400) {
                Header location = response.getFirstHeader("Location");
                return "Error: HTTP " + statusCode + " — the URL redirects"
                        + (location != null ? " to " + location.getValue() : "")
                        + ". Redirects are not followed; call this function again with that URL if it is the content you need.";
            }

            // The body is read before the status check. For a non-2xx status it is discarded and
            // only the status is reported.
            String body = response.getEntity() != null
                    ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            if (statusCode < 200 || statusCode >= 300) {
                return "Error: HTTP " + statusCode + " fetching " + url + ".";
            }
            // Fetched text goes through the same JSON wrapping and length filter as search
            // results.
            return applyLengthFilter(toResponseString(body), query);
        } finally {
            // Runs on every exit, including the early redirect and error returns: it releases the
            // connection, then closes the client.
            if (request != null) request.releaseConnection();
            if (client != null) client.close();
        }
    }

    /**
     * jsonUrl is resolved with processVariable, with no assignment, before its host is taken for
     * the comparison.
     */
    boolean sendsFetchHeadersTo(String host) {
        String configured = OutboundUrlGuard.configuredHost(
                WorkflowUtil.processVariable(getPropertyString("jsonUrl"), "", null));
        return OutboundUrlGuard.isSameHost(host, configured);
    }

    /**
     * Turns a raw body into a JSON string. An object is parsed and reserialised; an array becomes
     * {"response":[...]}; any other text, or text that fails to parse, becomes {"response":"..."}.
     * A null or blank body gives "", which applyLengthFilter turns into its no-result message.
     * Example: " [1,2] " yields {"response":[1,2]}.
     */
    static String toResponseString(String body) {
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.isEmpty()) return "";
        try {
            if (trimmed.startsWith("{")) return new JSONObject(trimmed).toString();
            if (trimmed.startsWith("[")) return new JSONObject().put("response", new JSONArray(trimmed)).toString();
        } catch (Exception ignore) { }
        return new JSONObject().put("response", trimmed).toString();
    }

    private String toResponseString(Map<String, Object> results) {
        // A null or empty result map yields "", so the no-result message applies.
        if (results == null || results.isEmpty()) return "";
        return new JSONObject(results).toString();
    }

    /**
     * Responses at or under this many characters are returned whole. The lengthThreshold property
     * overrides this value.
     */
    private static final int DEFAULT_LENGTH_THRESHOLD = 3000;
    private static final String DEFAULT_SECTION_DELIMITER = "\n\n";
    private static final int MIN_TOKEN_LENGTH = 3;
    /**
     * Common words dropped from the query before scoring.
     */
    private static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList("the", "and", "for", "how", "get", "use", "with", "from", "that", "this", "are", "can", "what", "does", "into", "via", "its", "all", "any", "show"));

    /**
     * Long responses are split into sections at each occurrence of the delimiter. Each section is
     * scored by how many query tokens it contains, ignoring case, and only sections scoring above
     * zero are returned, highest first, joined by --- separators. If no tokens survive extraction,
     * or no section matches, the first threshold characters are returned with a note. Example: the
     * query "get currentUser form" gives the tokens currentuser and form. A section holding both
     * scores 2 and comes before one holding only form; a section with neither is dropped.
     */
    private String applyLengthFilter(String response, String query) {
        if (response == null || response.isEmpty()) return "No result from endpoint.";

        int threshold = DEFAULT_LENGTH_THRESHOLD;
        String thresholdStr = getPropertyString("lengthThreshold");
        if (thresholdStr != null && !thresholdStr.trim().isEmpty()) {
            // An unparsable value silently keeps the 3000 default.
            try { threshold = Integer.parseInt(thresholdStr.trim()); } catch (NumberFormatException ignored) {}
        }

        if (response.length() <= threshold) return response;

        String rawDelimiter = getPropertyString("sectionDelimiter");
        // The configured delimiter is trimmed, so a whitespace-only value falls back to the
        // blank-line default.
        String delimiter = (rawDelimiter != null && !rawDelimiter.trim().isEmpty()) ? rawDelimiter.trim() : DEFAULT_SECTION_DELIMITER;
        // The zero-width lookahead splits just before each delimiter, so every section after the
        // first starts with its delimiter and no text is lost.
        String[] sections = response.split("(?=" + Pattern.quote(delimiter) + ")");

        List<String> tokens = extractTokens(query);
        if (tokens.isEmpty()) {
            String truncated = response.substring(0, Math.min(threshold, response.length()));
            return truncated + "\n\n[Response truncated. Query yielded no searchable tokens.]";
        }

        List<int[]> scored = new ArrayList<int[]>();
        for (int i = 0; i < sections.length; i++) {
            String lower = sections[i].toLowerCase();
            int score = 0;
            for (String token : tokens) {
                // Each token counts once per section, however often it appears.
                if (lower.contains(token)) score++;
            }
            if (score > 0) scored.add(new int[]{i, score});
        }

        if (!scored.isEmpty()) {
            // List.sort is stable, so sections with equal scores keep their original order.
            scored.sort(Comparator.comparingInt((int[] a) -> a[1]).reversed());
            List<String> matches = new ArrayList<String>();
            for (int[] entry : scored) {
                matches.add(sections[entry[0]].trim());
            }
            return String.join("\n\n---\n\n", matches);
        }

        String truncated = response.substring(0, Math.min(threshold, response.length()));
        return truncated + "\n\n[Response truncated. No sections matched query \"" + query + "\". Try a prefix name (e.g. currentUser, form, process) or a section heading keyword.]";
    }

    private List<String> extractTokens(String query) {
        // Splits on whitespace and common punctuation, including hyphen, underscore, dot and
        // slash, so "form.data" yields form and data.
        String[] raw = query.toLowerCase().split("[\\s\\-_./,;:!?()'\"]+");
        List<String> tokens = new ArrayList<String>();
        for (String t : raw) {
            // Tokens shorter than three characters and stop words are dropped. A query like "how
            // to" leaves no tokens at all.
            if (t.length() >= MIN_TOKEN_LENGTH && !STOP_WORDS.contains(t)) {
                tokens.add(t);
            }
        }
        return tokens;
    }
}
