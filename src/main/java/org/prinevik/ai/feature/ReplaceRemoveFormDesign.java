/*
 * Sends form-design removal and replacement requests to the external API server and returns the
 * workflow document the server sends back; it also loads this feature's template, stylesheet and
 * script. Both calls read the encrypted API_SERVER_CONFIG setting for the server URL and
 * authorization key. Each POSTs a JSON body holding the caller's current workflow document and
 * relays the server's raw reply to the HTTP response. It then returns the data.workflow_document
 * object from that reply. Only replaceFormDesign picks an AI model. It takes the first in-use
 * entry of MY_AI_SERVICES, as the query preprocessing calls do, and adds the model details, the
 * query and a list of images.
 */
package org.prinevik.ai.feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.utils.ApiHelper;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplaceRemoveFormDesign {
    /**
     * Bundles the feature's rendered template and raw stylesheet and script text under the keys
     * ftl, css and js.
     */
    public JSONObject getResources(PluginManager pluginManager, String className) {
        JSONObject resources = new JSONObject();

        resources.put("ftl", pluginManager.getPluginFreeMarkerTemplate(new HashMap<>(), className, "resources/feature/ReplaceRemoveFormDesign/ReplaceRemoveFormDesign.ftl", null));
        resources.put("css", AppUtil.readPluginResource(className, "resources/feature/ReplaceRemoveFormDesign/ReplaceRemoveFormDesign.css"));
        resources.put("js", AppUtil.readPluginResource(className, "resources/feature/ReplaceRemoveFormDesign/ReplaceRemoveFormDesign.js"));

        return resources;
    }

    /**
     * Asks the server to drop the named forms from the workflow document. removal_form_names must
     * parse as a JSON array whose elements are strings, since getString throws on any other
     * element. No model or API key is sent for this call.
     */
    public JSONObject removeFormDesign(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument) throws IOException {
        // Get settings & API server URL
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        String settingValue = setupManager.getSettingValue("MY_AI_SERVICES");
        JSONObject settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        JSONObject properties = settingValueDecrypted.getJSONObject("properties");

        settingValue = setupManager.getSettingValue("API_SERVER_CONFIG");
        settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        properties = settingValueDecrypted.getJSONObject("properties");
        // A missing apiServerUrl or apiServerKey in the decrypted properties makes getString throw
        // JSONException before any request is built.
        String apiServerUrl = properties.getString("apiServerUrl");
        String apiServerKey = properties.getString("apiServerKey");

        // Create HttpClient instance
        HttpClient client = HttpClient.newBuilder().build();

        // Construct the remove form design request body
        JSONObject requestBodyJson = new JSONObject();
        // Convert String to JsonArray
        JSONArray removeFormDesignNamesArray = new JSONArray(request.getParameter("removal_form_names"));
        // Convert JsonArray to List<String>
        List<String> removeFormDesignNamesList = new ArrayList<>();
        // Copies the parsed array into a List, element by element; for example ["A","B"] becomes a
        // two-item list that put serializes back into a JSON array.
        for (int i = 0; i < removeFormDesignNamesArray.length(); i++) {
            String removeFormDesignName = removeFormDesignNamesArray.getString(i);
            removeFormDesignNamesList.add(removeFormDesignName);
        }
        requestBodyJson.put("removal_form_names", removeFormDesignNamesList);
        requestBodyJson.put("user_id", request.getParameter("user_id"));
        requestBodyJson.put("session_id", request.getParameter("session_id"));
        requestBodyJson.put("workflow_document", workflowDocument);

        String requestBody = requestBodyJson.toString();

        // Build POST request
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .uri(URI.create(apiServerUrl + "/api/v1/remove_form_design"))
                .header("accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiServerKey)
                .build();

        // Send request and get response
        HttpResponse<String> httpResponse = null;
        // Only InterruptedException is caught: the interrupt flag is restored and the exception is
        // wrapped. An IOException from send propagates unchanged.
        try {
            httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Remove form design request was interrupted", e);
        }

        // Extract updated workflow document
        JSONObject httpResponseBody = new JSONObject(httpResponse.body());
        JSONObject httpResponseBodyData = httpResponseBody.getJSONObject("data");
        JSONObject newWorkflowDocument = httpResponseBodyData.optJSONObject("workflow_document");
        if(newWorkflowDocument == null){
            newWorkflowDocument = new JSONObject();
        }

        // Return response
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // Closing the writer commits the response, so the returned document is the caller's only
        // handle on the result.
        try (PrintWriter out = response.getWriter()) {
            out.print(httpResponse.body());
            out.flush();
        }

        return newWorkflowDocument;
    }

    /**
     * Asks the server to replace the form named by replaced_form_name, using the query and the
     * images in image_base_64_list. The request carries the model class, name and key of the first
     * in-use AI service. Throws IOException when no service is in use or the send is interrupted.
     */
    public JSONObject replaceFormDesign(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument) throws IOException {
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

        // Selection works as in the query preprocessing calls. The first entry with using set to
        // true wins, and Custom is sent as OpenAI with its own URL. AWS Bedrock resolves its class
        // through _awsModels and keeps its key as a JSON object.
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

        // Throws before any request is built, so the response is left untouched and the caller
        // decides what status to send.
        if (apiKey == null) {
            throw new IOException("No AI service is in use");
        }

        // Construct the replace form design request body
        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("user_id", request.getParameter("user_id"));
        requestBodyJson.put("session_id", request.getParameter("session_id"));
        requestBodyJson.put("llm_model_class", modelClass);
        requestBodyJson.put("llm_model_name", modelName);
        requestBodyJson.put("api_key", apiKey.toString());
        requestBodyJson.put("custom_llm_url", customLlmUrl);
        requestBodyJson.put("query", request.getParameter("query"));
        requestBodyJson.put("replaced_form_name", request.getParameter("replaced_form_name"));
        // The parameter must parse as a JSON array; its elements are passed through as given.
        JSONArray imageBase64List = new JSONArray(request.getParameter("image_base_64_list"));
        requestBodyJson.put("image_base_64_list", imageBase64List);

        // These puts change the caller's workflowDocument in place before it is nested in the
        // request body.
        workflowDocument.put("llm_model_class", modelClass);
        workflowDocument.put("llm_model_name", modelName);
        workflowDocument.put("query", request.getParameter("query"));

        requestBodyJson.put("workflow_document", workflowDocument);

        String requestBody = requestBodyJson.toString();

        // Build POST request
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .uri(URI.create(apiServerUrl + "/api/v1/replace_form_design"))
                .header("accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", apiServerKey)
                .build();

        // Send request and get response
        HttpResponse<String> httpResponse = null;
        try {
            httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Replace form design request was interrupted", e);
        }

        // Extract updated workflow document
        JSONObject httpResponseBody = new JSONObject(httpResponse.body());
        JSONObject httpResponseBodyData = httpResponseBody.getJSONObject("data");
        JSONObject newWorkflowDocument = httpResponseBodyData.optJSONObject("workflow_document");
        if(newWorkflowDocument == null){
            newWorkflowDocument = new JSONObject();
        }

        // Return response
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(httpResponse.body());
            out.flush();
        }

        // The result is a new object parsed from the reply, not the input document that was
        // modified above.
        return newWorkflowDocument;
    }
}
