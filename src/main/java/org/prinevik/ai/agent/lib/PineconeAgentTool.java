/*
 * Gives an agent one "query" function that embeds the caller's text and runs a similarity search
 * against a Pinecone index, returning Pinecone's JSON reply unchanged. execute routes the call to
 * query. query first calls getAgentEmbedding, which builds an embedding client from a stored
 * credential config plus tool properties. It then loads a second credential config for the
 * Pinecone API key and builds the request body, adding a metadata filter from buildPineconeFilter,
 * which uses parseValue. It posts the body through one static HttpClient. Errors that are not
 * already AgentException are logged and rewrapped as AgentException, so callers only see that
 * type.
 */
package org.prinevik.ai.agent.lib;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.embedding.AgentEmbedding;
import org.prinevik.ai.agent.embedding.EmbeddingConfig;
import org.prinevik.ai.agent.embedding.EmbeddingProvider;
import org.prinevik.ai.agent.lib.embedding.AgentEmbeddingFactory;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.ai.config.utils.CredentialUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class PineconeAgentTool extends AgentToolAbstract {

    /**
     * One client is shared by every instance and every call. Its 20-second limit covers only
     * connecting; the 30-second timeout set on each request covers the whole exchange.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .build();
    /**
     * Used when the "limit" property is empty or is not an integer.
     */
    private static final int DEFAULT_TOP_K = 3;
    /**
     * Appended to the indexUrl property with no separator handling, so an indexUrl ending in "/"
     * produces ".../" + "/query", that is "//query".
     */
    private static final String QUERY_ENDPOINT = "/query";

    @Override
    public String getName() {
        // This name is also the key prefix for message lookups and the base name of the property
        // options resource.
        return "PineconeAgentTool";
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"256px\" height=\"288px\" viewBox=\"0 0 256 288\" version=\"1.1\" preserveAspectRatio=\"xMidYMid\">\n" +
            "    <title>Pinecone</title>\n" +
            "    <g>\n" +
            "        <path d=\"M108.633615,254.43629 C117.713862,254.43629 125.074857,261.797284 125.074857,270.877532 C125.074857,279.957779 117.713862,287.318774 108.633615,287.318774 C99.5533677,287.318774 92.1923728,279.957779 92.1923728,270.877532 C92.1923728,261.797284 99.5533677,254.43629 108.633615,254.43629 Z M199.849665,224.438339 L216.09705,229.252379 L203.199913,272.780219 C202.072982,276.58361 198.458049,279.095992 194.500389,278.826397 L190.516677,278.552973 L190.419263,278.633409 L149.02918,275.728903 L150.180842,258.822508 L177.989056,260.709686 L159.783784,234.447622 L173.709616,224.792379 L191.938895,251.08702 L199.849665,224.438339 Z M23.0126771,194.347476 L39.9158866,195.544979 L37.935897,223.348728 L64.1501315,205.120082 L73.8271476,219.030793 L47.578736,237.278394 L74.3707554,245.173037 L69.5818063,261.427835 L25.8485266,248.543243 C22.0304448,247.418369 19.5101155,243.787479 19.7913963,239.817092 L23.0126771,194.347476 Z M132.151306,170.671396 L162.658679,207.503468 L148.909247,218.891886 L130.753266,196.972134 L124.866941,230.673893 L107.280249,227.599613 L113.172232,193.845272 L88.7296311,208.256891 L79.6674587,192.874434 L120.745504,168.674377 C124.522104,166.449492 129.355297,167.295726 132.151306,170.671396 Z M217.504528,145.960198 L232.744017,137.668804 L254.94482,178.473633 C256.889641,182.048192 256.088221,186.494171 253.017682,189.164674 L249.876622,191.878375 L217.826246,219.77131 L206.441034,206.680621 L227.988588,187.934494 L195.893546,182.152609 L198.972402,165.078949 L231.044844,170.857793 L217.504528,145.960198 Z M37.7821805,103.299272 L49.2622123,116.306888 L28.0106317,135.050179 L60.1668233,140.664193 L57.1863573,157.755303 L24.9947229,152.136967 L38.822104,177.134576 L23.6411026,185.532577 L1.08439616,144.756992 C-0.885025494,141.196884 -0.115545265,136.746375 2.93488097,134.054184 L37.7821805,103.299272 Z M146.476311,89.8796828 L176.88045,126.612847 L163.1271,137.996532 L144.975445,116.067101 L139.08912,149.778947 L121.502428,146.704666 L127.374238,113.081452 L103.025237,127.354817 L93.9976317,111.952048 L131.398812,90.0233663 L131.435631,89.880899 L131.600545,89.9023265 L135.085833,87.870141 C138.861877,85.6569913 143.68556,86.5079996 146.476311,89.8796828 Z M185.655786,71.8143168 L192.305535,55.7902703 L235.318239,73.6399229 C239.072486,75.1978811 241.2415,79.1537636 240.536356,83.1568091 L239.820231,87.1385839 L232.47517,128.919545 L215.389188,125.909819 L220.312646,97.9413879 L191.776157,113.7129 L183.390302,98.5251862 L211.981072,82.7408038 L185.655786,71.8143168 Z M103.71696,40.2373824 L104.456513,57.5706533 L76.0432671,58.785006 L97.4730368,83.2749086 L84.4165529,94.6993319 L62.9507932,70.1728358 L57.949673,98.1737132 L40.8716575,95.1191088 L49.0561498,49.3603563 C49.771444,45.3612115 53.1664633,42.3942036 57.2253811,42.2210231 L61.246149,42.0411642 L61.3363168,41.9758 L103.71696,40.2373824 Z M161.838155,3.27194826 L192.104824,40.2369789 L178.291207,51.5474574 L160.327329,29.6043227 L154.268381,63.2715157 L136.697231,60.1096121 L142.766468,26.3665075 L118.24002,40.7062765 L109.232678,25.2916494 L150.427675,1.21987397 C154.218286,-0.995121237 159.056796,-0.124957814 161.838155,3.27194826 Z\" fill=\"#201D1E\"/>\n" +
            "    </g>\n" +
            "</svg>";
    }

    @Override
    public String getPropertyOptions() {
        // Loads the form definition from "/agent/properties/PineconeAgentTool.json" on the
        // plugin's classpath.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getInfoTemplate() {
        return "<div>" +
                "<dl>" +
                "<dt>" + AppPluginUtil.getMessage("vector.database.label", getClassName(), "agent/messages/agentPlugins") + "</dt>" +
                "<dd>" + AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins") + "</dd>" +
                "</dl>" +
                "</div>";
    }
    
    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        //query
        String queryDesc = AppPluginUtil.getMessage("vector.database.query", getClassName(), "agent/messages/agentPlugins");
        String queryParamDesc = AppPluginUtil.getMessage("vector.database.query.param.query", getClassName(), "agent/messages/agentPlugins");
        // The only function offered. Its single string parameter is also named "query", which
        // execute reads back by that key.
        Function query = new Function("query", queryDesc);
        query.addParameter("query", queryParamDesc);
        functions.add(query);

        return functions;
    }

    @Override
    @Traceable
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        // args.getString throws a JSONException when "query" is absent. It is not caught here and
        // propagates to the caller.
        JSONObject args = call.getArguments();
        String function = call.getName();

        switch (function) {
            case "query":
                return query(args.getString("query"));
        }

        // An unknown function name does not throw. It comes back as a JSON-shaped error string,
        // which is the tool's result.
        return "{\"error\": \"Unknown function: " + function + "\"}";
    }
    
    /**
     * Combines two sources: the provider and apiKey come from the named credential config, while
     * model, dimension and base URL come from this tool's own properties.
     */
    public AgentEmbedding getAgentEmbedding() {
        try {
            String configName = getPropertyString("embeddingConfigName");
            
            if (configName == null || configName.isEmpty()) {
                throw new AgentException("Embedding config name is required");
            }

            // Get config using CredentialUtil
            JSONObject configWrapper = CredentialUtil.getAIConfigWithMetadata(configName);
            
            if (configWrapper == null) {
                throw new AgentException("Embedding config not found: " + configName);
            }

            // Extract provider from wrapper and config from nested object
            String providerStr = configWrapper.optString("provider");
            // The credential wrapper is expected to look like {"provider": ..., "config":
            // {"apiKey": ...}}. A missing "config" object is rejected, but a missing provider is
            // caught later by the provider mapping.
            JSONObject config = configWrapper.optJSONObject("config");
            
            if (config == null) {
                throw new AgentException("Invalid config structure for: " + configName);
            }

            // Extract API key and embedding properties
            String apiKey = config.optString("apiKey");
            String model = getPropertyString("embeddingModel");
            String dimensionStr = getPropertyString("embeddingDimension");
            String embeddingBaseUrl = getPropertyString("embeddingBaseUrl");
            
            Integer dimension = null;
            // The dimension is optional. A non-numeric value such as "abc" is only logged, and the
            // config is then built with no dimension rather than failing.
            if (dimensionStr != null && !dimensionStr.trim().isEmpty()) {
                try {
                    dimension = Integer.parseInt(dimensionStr.trim());
                } catch (NumberFormatException e) {
                    LogUtil.warn(getClassName(), "Invalid embedding dimension: " + dimensionStr);
                }
            }

            // Normalize provider type
            EmbeddingProvider provider;
            // The mapping matches substrings, case-insensitively. "google-gemini" becomes
            // "GOOGLE-GEMINI", which contains GEMINI, so the provider is GEMINI. "azure_openai"
            // maps to OPENAI. Any other value must equal an enum constant name exactly after
            // upper-casing. GEMINI is tested first, so a string containing both words maps to
            // GEMINI.
            try {
                String normalizedStr = providerStr.toUpperCase();
                if (normalizedStr.contains("GEMINI")) {
                    provider = EmbeddingProvider.GEMINI;
                } else if (normalizedStr.contains("OPENAI")) {
                    provider = EmbeddingProvider.OPENAI;
                } else {
                    provider = EmbeddingProvider.valueOf(normalizedStr);
                }
            } catch (Exception e) {
                // This also covers a missing provider: optString gives "", and valueOf("") throws,
                // so the message ends with an empty name.
                throw new AgentException("Unsupported embedding provider: " + providerStr);
            }

            // Create embedding config with base URL
            EmbeddingConfig embeddingConfig = new EmbeddingConfig();
            embeddingConfig.setProvider(provider);
            embeddingConfig.setModel(model);
            embeddingConfig.setApiKey(apiKey);
            
            if (dimension != null) {
                // The dimension is passed to the provider through the generic additional-params
                // map under the key "dimension", not through a dedicated setter.
                embeddingConfig.getAdditionalParams().put("dimension", dimension);
            }
            
            // Set base URL if provided
            if (embeddingBaseUrl != null && !embeddingBaseUrl.trim().isEmpty()) {
                embeddingConfig.setBaseUrl(embeddingBaseUrl.trim());
            }
            
            return AgentEmbeddingFactory.create(embeddingConfig);

        } catch (AgentException e) {
            // AgentException is rethrown unchanged so its message is not wrapped twice. Only
            // unexpected exceptions are logged and wrapped.
            throw e; // rethrow AgentException directly
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Failed to create embedding instance");
            throw new AgentException("Embedding initialization failed: " + e.getMessage());
        }
    }
    
    /**
     * The order matters for cost and errors: the embedding service is called before the Pinecone
     * config, API key and API version are checked. A bad Pinecone setup therefore still spends one
     * embedding request.
     */
    public String query(String query) throws AgentException {
        try {
            // 1. Embed query into vector
            AgentEmbedding embedding = getAgentEmbedding();
            // Pinecone rejects a vector whose length differs from the index dimension. That
            // failure shows up below as a non-200 status, with Pinecone's message in the body.
            float[] vector = embedding.embed(query);

            // 2. Get Pinecone configuration
            String configName = getPropertyString("vectorDbConfigName");
            if (configName == null || configName.isEmpty()) {
                throw new AgentException("Pinecone configuration name is required");
            }
            
            JSONObject configWrapper = CredentialUtil.getAIConfigWithMetadata(configName);
            if (configWrapper == null) {
                throw new AgentException("Pinecone configuration not found: " + configName);
            }
            
            JSONObject config = configWrapper.optJSONObject("config");
            if (config == null) {
                throw new AgentException("Invalid config structure for: " + configName);
            }
            
            String apiKey = config.optString("apiKey");
            // optString yields "" for a missing key, so the isEmpty test is what catches an absent
            // apiKey.
            if (apiKey == null || apiKey.isEmpty()) {
                throw new AgentException("API Key not found in configuration: " + configName);
            }

            // 3. Prepare Pinecone query payload
            String indexUrl = getPropertyString("indexUrl");
            String namespace = getPropertyString("namespace");
            String topKStr = getPropertyString("limit");

            JSONObject body = new JSONObject();
            body.put("vector", vector);
            // Without a namespace, Pinecone searches the index's default namespace.
            if (namespace != null && !namespace.isEmpty()) {
                body.put("namespace", namespace);
            }

            // For "limit" = "5" the value is 5. For "abc" or "" it stays 3. No range check is
            // applied, so 0 or a negative number is sent as given.
            int topK = DEFAULT_TOP_K;
            if (topKStr != null && !topKStr.trim().isEmpty()) {
                try {
                    topK = Integer.parseInt(topKStr.trim());
                } catch (NumberFormatException e) {
                    LogUtil.warn(getClassName(), "Invalid topK value provided: " + topKStr + ". Using default = " + topK);
                }
            }
            body.put("topK", topK); // Set validated or default topK
            // Matches come back with ids, scores and metadata but no stored vectors, which keeps
            // the reply small.
            body.put("includeMetadata", true);
            body.put("includeValues", false);

            // An empty map means no "filter" key is sent, so every vector in the namespace is a
            // candidate.
            Map filterMap = buildPineconeFilter();
            if (!filterMap.isEmpty()) {
                body.put("filter", new JSONObject(filterMap));
            }

            String pineconeApiVersion = getPropertyString("pineconeApiVersion");
            // A required property. Its value is sent unchanged as the X-Pinecone-API-Version
            // header.
            if (pineconeApiVersion == null || pineconeApiVersion.trim().isEmpty()) {
                throw new AgentException("Missing pinecone api version");
            }

            // 4. Build and send HTTP POST request
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(indexUrl + QUERY_ENDPOINT))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Api-Key", apiKey)
                .header("X-Pinecone-API-Version", pineconeApiVersion)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();

            // A blocking call. The calling thread waits for the response or the 30-second request
            // timeout, and a timeout exception is wrapped by the final catch.
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();

            // Only exactly 200 counts as success. The error body is copied into the exception
            // message for diagnosis.
            if (status != 200) {
                throw new AgentException("Pinecone query failed: HTTP " + status + " - " + response.body());
            }

            // The raw JSON is returned unparsed, so the agent sees Pinecone's full match list.
            return response.body();

        } catch (AgentException e) {
            throw e; // rethrow AgentException directly
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error querying Pinecone");
            throw new AgentException("Failed to query Pinecone: " + e.getMessage());
        }
    }
    
    /**
     * Builds a Pinecone-compatible filter structure from the configured property.
     */
    private Map<String, Object> buildPineconeFilter() {
        // Expects the grid rows (an array or collection) as maps whose "field", "operator" and
        // "value" entries are strings. An element of another shape throws ClassCastException,
        // which query wraps as "Failed to query Pinecone". Anything else means no filter.
        Object filtersObj = getProperty("pineconeFilters");
        // An array is turned into a list so that both shapes go through the same Collection loop.
        if (filtersObj instanceof Object[]) {
            filtersObj = java.util.Arrays.asList((Object[]) filtersObj);
        }

        if (!(filtersObj instanceof Collection)) {
            return Collections.emptyMap();
        }

        List<Map<String, Object>> andConditions = new ArrayList<>();

        for (Object filterObj : (Collection) filtersObj) {
            Map filter = (Map) filterObj;
            String field = (String) filter.get("field");
            String operator = (String) filter.get("operator");
            String value = (String) filter.get("value");

            // A row missing any of the three entries is skipped silently. A value of only spaces
            // is not empty here; parseValue then trims it to "" and sends an empty string.
            if (isNullOrEmpty(field) || isNullOrEmpty(operator) || isNullOrEmpty(value)) {
                continue;
            }

            Map<String, Object> operatorMap = new HashMap<>();

            // Example: field "genre", operator "$in", value "drama, 3, true" gives
            // {"genre":{"$in":["drama",3,true]}}. For "$exists", only "true" in any case gives
            // true, so "yes" gives false. Any other operator string is passed through unchecked:
            // "$gte" with "2020" gives {"$gte":2020}.
            switch (operator) {
                case "$in":
                case "$nin":
                    List<Object> listValues = new ArrayList<>();
                    for (String v : value.split(",")) {
                        listValues.add(parseValue(v.trim()));
                    }
                    operatorMap.put(operator, listValues);
                    break;
                case "$exists":
                    operatorMap.put(operator, Boolean.parseBoolean(value));
                    break;
                default:
                    operatorMap.put(operator, parseValue(value));
            }

            Map<String, Object> fieldCondition = new HashMap<>();
            fieldCondition.put(field, operatorMap);
            andConditions.add(fieldCondition);
        }

        if (andConditions.isEmpty()) {
            return Collections.emptyMap();
        }

        // One row returns its condition bare, as in {"year":{"$gte":2020}}. Two or more are
        // combined as {"$and":[{...},{...}]}. Either form is converted into a JSONObject by query.
        if (andConditions.size() == 1) {
            return andConditions.get(0); // single condition, no $and wrapping needed
        }

        return Map.of("$and", andConditions); // use $and for multiple filters
    }

    /**
     * Conversion follows a fixed order: boolean, then number, then string. "TRUE" gives Boolean
     * true, "3.5" gives Double 3.5 and "42" gives Integer 42. "1e5" has no dot, so
     * Integer.parseInt fails and it stays the string "1e5". "99999999999" overflows int and also
     * stays a string, as does "1.2.3".
     */
    private Object parseValue(String value) {
        if (value == null) return null;
        value = value.trim();

        // Try boolean
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }

        // Try number (double or int)
        try {
            // A dot alone decides between Double and Integer, so "7.0" is sent as 7.0, not 7.
            if (value.contains(".")) {
                return Double.parseDouble(value);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {}

        // Default: string
        return value;
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
