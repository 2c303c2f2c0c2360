/*
 * Sends the model's query to the Google Custom Search JSON API, using the apiKey and
 * searchEngineId properties, and returns the hits as pretty-printed JSON. execute builds and sends
 * the GET request, then passes the response to parseResponse, which maps each item to a title,
 * description and url entry. An error object in the reply becomes an AgentException. An empty
 * result is carried back by a private runtime exception and turned into a plain message rather
 * than a failure. A new HTTP client is built for every call and closed afterwards.
 */
package org.prinevik.ai.agent.lib;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentLLMAbstract;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Response;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleWebSearchAgentTool extends AgentToolAbstract {

    @Override
    public String getName() {
        return "GoogleWebSearchAgentTool";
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
        return AppPluginUtil.getMessage(getName() + ".label", this.getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", this.getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fab fa-google\"></i>";
    }

    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        // Both labels come from the message bundle; the function has one parameter, query, which
        // execute reads back from the tool arguments.
        String desclabel = AppPluginUtil.getMessage("googlewebsearch.desc", this.getClassName(), "agent/messages/agentPlugins");
        String arglabel = AppPluginUtil.getMessage("googlewebsearch.arg.desc", this.getClassName(), "agent/messages/agentPlugins");

        Function func = new Function("google_web_search", desclabel);
        func.addParameter("query", arglabel);
        functions.add(func);
        return functions;
    }

    @Override
    public String getInfoTemplate() {
        String namelabel = AppPluginUtil.getMessage("beanshelltool.name", this.getClassName(), "agent/messages/agentPlugins");
        String desclabel = AppPluginUtil.getMessage("beanshelltool.description", this.getClassName(), "agent/messages/agentPlugins");
        String descValue = AppPluginUtil.getMessage("googlewebsearch.desc", this.getClassName(), "agent/messages/agentPlugins");

        String result = "<div><dl><dt>" + namelabel + "</dt><dd>" + "google_web_search" + "</dd><dt>" + desclabel + "</dt><dd>" + descValue + "</dd></dl></div>";
        return result;
    }

    /**
     * Executes the Google Web Search.
     */
    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution toolExecution) throws AgentException {
        // Read the query from the arguments
        String query = toolExecution.getArguments().getString("query");

        // Build the URL request
        CloseableHttpClient client = null;
        HttpGet get = null;
        new Response();
        String responseContent;
        try {
            // Giving SystemDefaultRoutePlanner the JVM default ProxySelector makes the request
            // follow the JVM's proxy settings instead of always connecting directly.
            client = HttpClients.custom().setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault())).build();

            // Each value is URL-encoded on its own, so a query of a&b is sent as q=a%26b and
            // cannot split the parameter list. Any exception while building the URL reaches the
            // generic catch below and is rewrapped as an AgentException.
            String url = "https://www.googleapis.com/customsearch/v1?q=" + URLEncoder.encode(query, "UTF-8") 
                + "&key=" + URLEncoder.encode(getPropertyString("apiKey"), "UTF-8") 
                + "&cx=" + URLEncoder.encode(getPropertyString("searchEngineId"), "UTF-8");

            URL urlObj = new URL(url);
            get = new HttpGet(urlObj.toURI());

            // try-with-resources closes only the response; the connection release and the client
            // close happen in the finally block.
            try (CloseableHttpResponse response = client.execute(get)) {
                responseContent = parseResponse(response);
            } catch (NoResultsFoundException e) {
                LogUtil.warn(this.getClass().getName(), "No search results found for query: " + query);
                return createResultItem("No results found for the query: " + query).toString(2);
            } catch (IOException e) {
                // This wrapped AgentException is then caught by the outer handler, logged as a
                // warning and rethrown.
                throw new AgentException("Error executing search request: " + e.getMessage());
            }

        } catch (AgentException e) {
            // AgentExceptions, including the one parseResponse raises for an API error object, are
            // rethrown as they are, so their message is not wrapped twice.
            LogUtil.warn(this.getClass().getName(), "Google web search failed: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            LogUtil.error(AgentLLMAbstract.class.getName(), e, "");
            throw new AgentException("Google web search failed: " + e.getMessage());
        } finally {
            // Cleanup also runs after the early no-results return. A failure while closing is only
            // logged, so it cannot replace the result or the exception already in flight.
            try {
                if (get != null) {
                    ((HttpRequestBase) get).releaseConnection();
                }
                if (client != null) {
                    client.close();
                }
            } catch (IOException ex) {
                LogUtil.error(AgentLLMAbstract.class.getName(), ex, "");
            }
        }

        return responseContent;
    }

    /**
     * Always answers with an object holding a search_results array. An empty body gives
     * {"search_results": []} and not the no-results message, because only a parsed reply with a
     * missing or empty items array throws NoResultsFoundException.
     */
    protected String parseResponse(CloseableHttpResponse response) throws IOException {
        JSONObject finalResponse = new JSONObject();
        JSONArray llmResults = new JSONArray();
        finalResponse.put("search_results", llmResults);

        String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        
        if (jsonResponse != null && !jsonResponse.isEmpty()) {
            JSONObject jsonResponseObj = new JSONObject(jsonResponse);
            
            // Check if an error object exists in the response
            JSONObject error = jsonResponseObj.optJSONObject("error");
            // The error's own code is preferred; if it is absent, the HTTP status is used, or 0
            // from statusOf when there is no status line. So {"error":{"message":"bad key"}} on a
            // 400 response reports HTTP 400 with "bad key".
            if (error != null) {
                // An error occurred, throwing an exception to handle it upstream
                throw new AgentException("Google web search failed (HTTP " + error.optInt("code", statusOf(response)) + "): " + error.optString("message", "Unknown error"));
            }
            
            // Extract search results from the 'items' array
            JSONArray items = jsonResponseObj.optJSONArray("items");

            if (items == null || items.isEmpty()) {
                throw new NoResultsFoundException();
            } else {
                // Missing fields get defaults, so every entry has all three keys: no title becomes
                // Untitled, and a missing snippet or link becomes an empty string.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // Extract the title, snippet, and link from each item
                    llmResults.put(createResultItem(item.optString("title", "Untitled"), item.optString("snippet", ""), item.optString("link", "")));
                }
            }
        }

        return finalResponse.toString(2);
    }

    private static int statusOf(CloseableHttpResponse response) {
        return response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : 0;
    }

    /**
     * Renames the API's snippet and link fields to description and url for the agent.
     */
    private static JSONObject createResultItem(String title, String description, String url) {
        JSONObject result = new JSONObject();
        result.put("title", title);
        result.put("description", description);
        result.put("url", url);
        return result;
    }

    private static JSONObject createResultItem(String message) {
        JSONObject result = new JSONObject();
        result.put("search_results", message);
        return result;
    }

    /**
     * Being unchecked, it carries the empty-result case from parseResponse to the catch in execute
     * without adding to parseResponse's declared exceptions.
     */
    private static class NoResultsFoundException extends RuntimeException {
        private NoResultsFoundException() {
            super("No results found for the query.");
        }
    }
}
