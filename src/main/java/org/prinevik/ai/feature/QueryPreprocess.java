/*
 * Forwards two query-preprocessing actions to an external API server, and loads this feature's
 * template, stylesheet and script. piiAnalyser and queryEnhancer follow the same path. Each
 * decrypts two stored settings and picks the first AI service entry flagged as in use. It then
 * builds a JSON body with that model's class, name and key plus the caller's request parameters.
 * That body is POSTed to a fixed path under the configured server URL, and the server's reply is
 * copied unchanged to the HTTP response. On failure piiAnalyser sends an HTTP error status, while
 * queryEnhancer throws IOException and also returns the parsed reply.
 */
package org.prinevik.ai.feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.utils.ApiHelper;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class QueryPreprocess {
    /**
     * Bundles the feature's UI assets into one object under the keys ftl, css and js; the template
     * is rendered with an empty model map, and the other two are read as raw resource text.
     */
    public JSONObject getResources(PluginManager pluginManager, String className) {
        JSONObject resources = new JSONObject();

        resources.put("ftl", pluginManager.getPluginFreeMarkerTemplate(new HashMap<>(), className, "resources/feature/QueryPreprocess/QueryPreprocess.ftl", null));
        resources.put("css", AppUtil.readPluginResource(className, "resources/feature/QueryPreprocess/QueryPreprocess.css"));
        resources.put("js", AppUtil.readPluginResource(className, "resources/feature/QueryPreprocess/QueryPreprocess.js"));

        return resources;
    }

    /**
     * Sends the query and a deny list to the server's PII analyser and streams its raw JSON reply
     * to the client. The request parameters _awsModels (a JSON object) and deny_list (a JSON
     * array) must both parse, or the JSON constructors throw before any call is made.
     */
    public void piiAnalyser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object apiKey = null;
        String modelName = null;
        String customLlmUrl = null;
        String modelClass = null;
        String customModelName = null;

        // Get settings & API server URL
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        // Both settings are stored encrypted; each is decrypted into JSON and read through its
        // properties object, and a missing key makes getJSONObject or getString throw
        // JSONException.
        String settingValue = setupManager.getSettingValue("MY_AI_SERVICES");
        JSONObject settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        JSONObject properties = settingValueDecrypted.getJSONObject("properties");
        JSONArray myAiServicesArray = properties.getJSONArray("myAiServices");

        settingValue = setupManager.getSettingValue("API_SERVER_CONFIG");
        settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        properties = settingValueDecrypted.getJSONObject("properties");
        String apiServerUrl = properties.getString("apiServerUrl");
        String apiServerKey = properties.getString("apiServerKey");

        // Load AWS model mapping used to resolve the model class
        JSONObject awsModels = new JSONObject(request.getParameter("_awsModels"));

        // Only the first entry with using set to true is taken, because the loop breaks after
        // handling it; if no entry is flagged, apiKey stays null and the method ends with 503
        // below.
        for (int i = 0; i < myAiServicesArray.length(); i++) {
            JSONObject apiEntry = myAiServicesArray.getJSONObject(i);

            // Check if this API is in use
            if (!apiEntry.getBoolean("using")) {
                continue;
            }

            modelClass = apiEntry.getString("modelClass");
            // A Custom entry is reported to the server as class OpenAI, carrying its own model
            // name and URL; every other class sends an empty custom_llm_url.
            if (modelClass.equals("Custom")) {
                modelClass = "OpenAI";
                customModelName = apiEntry.getString("customModelName");
                modelName = customModelName;
                customLlmUrl = apiEntry.getString("customLlmUrl");
            } else {
                customLlmUrl = "";
                modelName = apiEntry.getString("modelName");
            }

            // For AWS Bedrock the class becomes the key of _awsModels that ApiHelper matches to
            // the model name. The key is read as a JSON object rather than a string, which is why
            // apiKey is typed Object. A Custom entry never reaches this branch, since it was
            // renamed above.
            if (modelClass.equals("AWS Bedrock")) {
                String key = ApiHelper.findKeyByModelName(awsModels, modelName);
                modelClass = key;
                apiKey = apiEntry.getJSONObject("apiKey");
            } else {
                apiKey = apiEntry.getString("apiKey");
            }
            break;
        }

        // Create HttpClient instance
        HttpClient client = HttpClient.newBuilder().build();

        // The check runs after the loop, so a missing in-use service yields 503 rather than
        // failing at apiKey.toString().
        if (apiKey == null) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No AI service is in use");
            return;
        }

        // Construct the PII analyser request body
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("llm_model_class", modelClass);
        requestBodyJson.put("llm_model_name", modelName);
        // toString turns a Bedrock key object into its JSON text and leaves a plain string key as
        // it is.
        requestBodyJson.put("api_key", apiKey.toString());
        requestBodyJson.put("custom_llm_url", customLlmUrl);
        requestBodyJson.put("user_id", request.getParameter("user_id"));
        requestBodyJson.put("session_id", request.getParameter("session_id"));
        requestBodyJson.put("query", request.getParameter("query"));

        // The parameter is parsed so it is embedded as a real JSON array, not as a quoted string.
        JSONArray denyList = new JSONArray(request.getParameter("deny_list"));
        requestBodyJson.put("deny_list", denyList);

        String requestBody = requestBodyJson.toString();

        // Build POST request
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .uri(URI.create(apiServerUrl + "/api/v1/pii_analyser"))
                .header("accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiServerKey)
                .build();

        // Send request and get response
        HttpResponse<String> httpResponse = null;
        // Any send failure becomes a 502, and an InterruptedException also restores the thread's
        // interrupt flag so callers further up can see it. A reply that does arrive is relayed
        // whatever its status code.
        try {
            httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "API server request failed");
            return;
        }

        // Return PII analysis result
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // Try-with-resources closes the writer, which commits the response; nothing more can be
        // written to it afterward.
        try (PrintWriter out = response.getWriter()) {
            out.print(httpResponse.body());
            out.flush();
        }
    }

    /**
     * Uses the same service selection and call as piiAnalyser, but sends the workflow document
     * instead of a deny list. Failures are thrown as IOException, leaving the HTTP status to the
     * caller. The reply is written to the client and also returned as a parsed object.
     */
    public JSONObject queryEnhancer(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument) throws IOException {
        Object apiKey = null;
        String modelName = null;
        String customLlmUrl = null;
        String modelClass = null;
        String customModelName = null;

        // Get settings & API server URL
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        String settingValue = setupManager.getSettingValue("MY_AI_SERVICES");
        JSONObject settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        JSONObject properties = settingValueDecrypted.getJSONObject("properties");
        JSONArray myAiServicesArray = properties.getJSONArray("myAiServices");

        settingValue = setupManager.getSettingValue("API_SERVER_CONFIG");
        settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        properties = settingValueDecrypted.getJSONObject("properties");
        String apiServerUrl = properties.getString("apiServerUrl");
        String apiServerKey = properties.getString("apiServerKey");

        // Load AWS model mapping used to resolve the model class
        JSONObject awsModels = new JSONObject(request.getParameter("_awsModels"));

        for (int i = 0; i < myAiServicesArray.length(); i++) {
            JSONObject apiEntry = myAiServicesArray.getJSONObject(i);

            // Check if this API is in use
            if (!apiEntry.getBoolean("using")) {
                continue;
            }

            modelClass = apiEntry.getString("modelClass");
            if (modelClass.equals("Custom")) {
                modelClass = "OpenAI";
                customModelName = apiEntry.getString("customModelName");
                modelName = customModelName;
                customLlmUrl = apiEntry.getString("customLlmUrl");
            } else {
                customLlmUrl = "";
                modelName = apiEntry.getString("modelName");
            }

            if (modelClass.equals("AWS Bedrock")) {
                String key = ApiHelper.findKeyByModelName(awsModels, modelName);
                modelClass = key;
                apiKey = apiEntry.getJSONObject("apiKey");
            } else {
                apiKey = apiEntry.getString("apiKey");
            }
            break;
        }

        // Create HttpClient instance
        HttpClient client = HttpClient.newBuilder().build();

        if (apiKey == null) {
            throw new IOException("No AI service is in use");
        }

        // Construct the query enhancer request body
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("llm_model_class", modelClass);
        requestBodyJson.put("llm_model_name", modelName);
        requestBodyJson.put("api_key", apiKey.toString());
        requestBodyJson.put("custom_llm_url", customLlmUrl);
        requestBodyJson.put("user_id", request.getParameter("user_id"));
        requestBodyJson.put("session_id", request.getParameter("session_id"));
        requestBodyJson.put("query", request.getParameter("query"));

        // These puts change the caller's workflowDocument in place, stamping it with the chosen
        // model and the query before it is nested in the body.
        workflowDocument.put("llm_model_class", modelClass);
        workflowDocument.put("llm_model_name", modelName);
        workflowDocument.put("query", request.getParameter("query"));

        requestBodyJson.put("workflow_document", workflowDocument);

        String requestBody = requestBodyJson.toString();

        // Build POST request
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .uri(URI.create(apiServerUrl + "/api/v1/query_enhancer"))
                .header("accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiServerKey)
                .build();

        // Send request and get response
        HttpResponse<String> httpResponse = null;
        try {
            httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Wrapping keeps the original exception as the cause; nothing is written to the
            // response on this path.
            throw new IOException("API server request failed", e);
        }

        // Return query enhanced
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            // The body is sent to the client first and parsed afterward, so a reply that is not a
            // JSON object makes the constructor below throw after the client already has it.
            out.print(httpResponse.body());
            out.flush();
        }

        return new JSONObject(httpResponse.body());
    }
}
