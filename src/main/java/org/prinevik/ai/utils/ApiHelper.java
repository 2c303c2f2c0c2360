/*
 * Builds stage-specific POST requests to an external AI design server and reshapes the replies.
 * getConfigurations reads two encrypted settings through returnProperties and picks the first AI
 * service entry marked "using". For AWS Bedrock entries, it maps the model name to a provider key
 * with findKeyByModelName. callAiDesignerApi combines that configuration with servlet request
 * parameters and the workflow document into a JSON body whose fields depend on stage_name. It
 * posts the body to the server URL plus the endpoint mapped from the "_a" parameter, then adds
 * status and model fields to the returned object.
 */
package org.prinevik.ai.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for API related methods.
 */
public class ApiHelper {
    /**
     * Supplies the source name that callAiDesignerApi passes to LogUtil.debug.
     */
    public static String getClassName() {
        return "ApIHelper";
    }

    /**
     * Finds the key (provider) associated with the given model name.
     * 
     * @param awsModels
     * @param modelName Name of the model.
     * @return The key associated with the model, or null if none matches.
     */
    public static String findKeyByModelName(JSONObject awsModels, String modelName) {
        // Each value must be a JSON array of strings, or getJSONArray throws. The match is exact
        // and case-sensitive, and the first provider found in key iteration order wins. For
        // example, {"p":["m1","m2"]} with "m2" returns "p".
        for (String key : awsModels.keySet()) {
            JSONArray modelsArray = awsModels.getJSONArray(key);
            for (int i = 0; i < modelsArray.length(); i++) {
                if (modelsArray.getString(i).equals(modelName)) {
                    return key;
                }
            }
        }
        // Reached when no provider lists the name, which is always the case when awsModels is
        // empty.
        return null;
    }

    /**
     * Retrieves configuration settings from the specified setting type.
     * 
     * @param settingType 
     * @return Retrieved settings.
     */
    private static JSONObject returnProperties(String settingType) {
        // The setting is stored encrypted, so it is decrypted before being parsed as JSON. Its
        // "properties" object must exist, or getJSONObject throws.
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");
        String settingValue = setupManager.getSettingValue(settingType);
        JSONObject settingValueDecrypted = new JSONObject(StringUtil.decryptContent(settingValue));
        JSONObject properties = settingValueDecrypted.getJSONObject("properties");
        return properties;
    }

    /**
     * Retrieves configuration settings for LLM (Language Model) APIs.
     * 
     * @param awsModels
     * @return Configuration settings for LLM APIs.
     * @throws Exception
     */
    public static JSONObject getConfigurations(JSONObject awsModels) throws Exception {
        JSONObject properties = new JSONObject();
        properties = returnProperties("MY_AI_SERVICES");
        // Each entry needs a boolean "using" and a string "modelClass", since both are read with
        // throwing getters.
        JSONArray myAiServicesArray = properties.getJSONArray("myAiServices");

        properties = returnProperties("API_SERVER_CONFIG");
        String apiServerUrl = properties.getString("apiServerUrl");
        String apiServerKey = properties.getString("apiServerKey");

        Object apiKey = null;
        String modelName = null;
        String customLlmUrl = null;
        String modelClass = null;
        String customModelName = null;
        // Entries with using false are skipped, and the break takes only the first entry in use.
        // If no entry is in use, apiKey stays null and the exception below is thrown.
        for (int i = 0; i < myAiServicesArray.length(); i++) {
            JSONObject apiEntry = myAiServicesArray.getJSONObject(i);
            if (apiEntry.getBoolean("using") == false)  {
                continue;
            }
            modelClass = apiEntry.getString("modelClass");
            // A Custom entry is reported with modelClass "OpenAI", and its customModelName and
            // customLlmUrl take the place of modelName and the empty URL.
            if (modelClass.equals("Custom")) {
                modelClass = "OpenAI";
                customModelName = apiEntry.getString("customModelName");
                modelName = customModelName;
                customLlmUrl = apiEntry.getString("customLlmUrl");
            } else {
                // The empty URL keeps the customLlmUrl key present for the later getString in
                // callAiDesignerApi.
                customLlmUrl = "";
                modelName = apiEntry.getString("modelName");
            }
            // For Bedrock, modelClass becomes the provider key, so model "m2" listed under "p"
            // gives "p". The apiKey here is a JSON object, while every other class stores it as a
            // string.
            if (modelClass.equals("AWS Bedrock")) {
                String key = findKeyByModelName(awsModels,modelName);
                modelClass = key;
                apiKey = apiEntry.getJSONObject("apiKey");
            } else {
                apiKey = apiEntry.getString("apiKey");
            }
            break;
        }

        // Thrown when no service entry had using set to true.
        if(apiKey == null) {
            throw new Exception("apiKey for LLM needs to be provided");
        }

        JSONObject configuration = new JSONObject();
        configuration.put("modelClass", modelClass);
        configuration.put("modelName", modelName);
        // toString turns a Bedrock key object into its JSON text, so the configuration holds
        // apiKey as a string for every class.
        configuration.put("apiKey",  apiKey.toString());
        configuration.put("customLlmUrl", customLlmUrl);
        configuration.put("apiServerUrl", apiServerUrl);
        configuration.put("apiServerKey", apiServerKey);

        return configuration;
    }
    /**
     * Calls the AI Designer API with the given request and workflow document.
     * 
     * @param request          
     * @param response         
     * @param workflowDocument 
     * @return Response from the AI Designer API.
     * @throws Exception
     */
    public static JSONObject callAiDesignerApi(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument) throws Exception{
        // "_a" only selects the endpoint, while stage_name selects the body fields and is sent as
        // analysis_stage. stage_name must be present, because equals is called on it below.
        String stage = request.getParameter("_a");
        String stage_name = request.getParameter("stage_name");
        // "_awsModels" is optional JSON object text, and an empty object makes every Bedrock
        // lookup return null.
        JSONObject awsModels = request.getParameter("_awsModels") == null ? new JSONObject() : new JSONObject( request.getParameter("_awsModels"));

        // The configuration is read for every stage, so an absent in-use service fails even stages
        // that send no LLM fields.
        JSONObject configuration = getConfigurations(awsModels);

        HttpClient client = HttpClient.newBuilder().build();

        JSONObject requestBodyJson = new JSONObject();

        requestBodyJson.put("analysis_stage", stage_name);

        // The workflow document stores form designs as JSON text, which is parsed here into
        // objects. Parsed transitions are added only when proposed_workflow_parsed holds non-blank
        // text.
        if (stage_name.equals("replace_form_design")) {
            requestBodyJson.put("form_to_replace", request.getParameter("form_to_replace"));
            requestBodyJson.put("transitions", workflowDocument.get("proposed_workflow"));
            if (workflowDocument.has("proposed_workflow_parsed") && workflowDocument.getString("proposed_workflow_parsed") != null && !workflowDocument.getString("proposed_workflow_parsed").trim().isEmpty()) {    
                requestBodyJson.put("transitions_parsed", new JSONObject(workflowDocument.getString("proposed_workflow_parsed")));
            }
            requestBodyJson.put("designed_forms", new JSONObject(workflowDocument.getString("designed_form")));
            requestBodyJson.put("prinevik_designed_forms", new JSONObject(workflowDocument.getString("designed_form_prinevik_format")));
        }

        if (stage_name.equals("add_forms_design")) {
            requestBodyJson.put("designed_forms", new JSONObject(workflowDocument.getString("designed_form")));
            requestBodyJson.put("prinevik_designed_forms", new JSONObject(workflowDocument.getString("designed_form_prinevik_format")));
        }

        if (stage_name.equals("getAppData")) {
            // getAppData sends the Prinevik form JSON as raw text, not as a parsed object.
            requestBodyJson.put("json_string", workflowDocument.getString("designed_form_prinevik_format"));
        }

        if (stage_name.equals("remove_form_design")) {
            // forms_to_remove must be JSON array text of strings, and the names are copied into a
            // list that is sent as a JSON array.
            JSONArray removeFormDesignNamesArray = new JSONArray(request.getParameter("forms_to_remove"));
            List<String> removeFormDesignNamesList = new ArrayList<>();
            for (int i = 0; i < removeFormDesignNamesArray.length(); i++) {
                String removeFormDesignName = removeFormDesignNamesArray.getString(i);
                removeFormDesignNamesList.add(removeFormDesignName);
            }
            requestBodyJson.put("forms_to_remove", removeFormDesignNamesList);
            requestBodyJson.put("designed_forms", new JSONObject(workflowDocument.getString("designed_form")));
            requestBodyJson.put("prinevik_designed_forms", new JSONObject(workflowDocument.getString("designed_form_prinevik_format")));
        }

        // Images are added only when the parameter is present, and they are always paired with an
        // empty image_url_list.
        if (Constants.inputRequiredStages.contains(stage_name)) {
            requestBodyJson.put("query", request.getParameter("query"));
            String imageBase64ListString = request.getParameter("image_base_64_list");

            if (imageBase64ListString != null){
                JSONArray imageBase64List = new JSONArray(imageBase64ListString);
                requestBodyJson.put("image_base_64_list", imageBase64List);
                requestBodyJson.put("image_url_list", new JSONArray());
            }

        }

        // The set includes the empty string, so a blank stage_name also receives the model fields.
        if (Constants.llmRequiredStages.contains(stage_name)) {

            requestBodyJson.put("llm_model_class", configuration.getString("modelClass"));
            requestBodyJson.put("llm_model_name", configuration.getString("modelName"));
            requestBodyJson.put("api_key", configuration.getString("apiKey"));
            requestBodyJson.put("custom_llm_url", configuration.getString("customLlmUrl"));

        }
        // deny_list must be JSON array text, or the JSONArray constructor throws.
        if (stage_name.equals("query_pii_masking")){
            JSONArray denyList = new JSONArray(request.getParameter("deny_list"));
            requestBodyJson.put("deny_list", denyList );
        }

        // These three checks overlap. forms_design receives process_proposal, forms, participants
        // and transitions. transitions_and_business_activities receives the first three, and
        // forms_and_participants receives only process_proposal.
        if (stage_name.equals("forms_and_participants")||stage_name.equals("transitions_and_business_activities")||stage_name.equals("forms_design")){
            requestBodyJson.put("process_proposal", workflowDocument.get("proposed_process"));
        }

        if (stage_name.equals("transitions_and_business_activities")||stage_name.equals("forms_design")){
            requestBodyJson.put("forms", workflowDocument.get("forms"));
            requestBodyJson.put("participants", workflowDocument.get("participants"));
        }

        if (stage_name.equals("forms_design")){
            requestBodyJson.put("transitions", workflowDocument.get("proposed_workflow"));
        }

        if (stage_name.equals("process_correction")){
            requestBodyJson.put("process_proposal", workflowDocument.get("proposed_process"));
            requestBodyJson.put("forms", workflowDocument.get("forms"));
            requestBodyJson.put("participants", workflowDocument.get("participants"));
            requestBodyJson.put("transitions", workflowDocument.get("proposed_workflow"));
            // The raw parameter is wrapped as a one-element array.
            requestBodyJson.put("requested_changes", new String[]{request.getParameter("requested_changes")});
            // An empty designed_form becomes an empty object, because parsing "" as JSON would
            // throw.
            if (!workflowDocument.getString("designed_form").isEmpty()) {
                requestBodyJson.put("designed_forms", new JSONObject(workflowDocument.getString("designed_form")));
            } else {
                requestBodyJson.put("designed_forms", new JSONObject());
            }

        }

        String endpoint = Constants.STAGE_TO_URL_MAPPING.get(stage);

        // apiServerKey is sent unchanged as the Authorization value, with no scheme prefix added.
        HttpRequest httpRequest = HttpRequest
            .newBuilder()
            .POST(HttpRequest.BodyPublishers.ofString(requestBodyJson.toString()))
            .uri(URI.create(configuration.getString("apiServerUrl") + endpoint))
            .header("accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Authorization", configuration.getString("apiServerKey"))
            .build();
        // The call blocks until the reply arrives, and IO and interruption failures propagate to
        // the caller.
        HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        // The body must be JSON object text for every status, or parsing throws before the status
        // is checked.
        JSONObject httpResponseBody = new JSONObject(httpResponse.body());
        JSONObject httpResponseBodyData = new JSONObject();


        // On failure the result holds only "message", which is the empty string if the server sent
        // none. On 200 the server's "data" object becomes the result.
        if (httpResponse.statusCode() != 200) {
            httpResponseBodyData.put("message", httpResponseBody.optString("message"));
        } else {
            httpResponseBodyData = httpResponseBody.optJSONObject("data");
        }

        // The model class and name use the same keys that DbHelper.saveWorkflowCollection reads,
        // so the result can be merged into the workflow document.
        httpResponseBodyData.put("status", httpResponse.statusCode() == 200);
        httpResponseBodyData.put("llmModelClass", configuration.getString("modelClass"));
        httpResponseBodyData.put("llmModelName", configuration.getString("modelName"));

        // The query is echoed back only for stages that take user input.
        if (Constants.inputRequiredStages.contains(stage_name)) {
            httpResponseBodyData.put("query", request.getParameter("query"));
        }

            // Handle non-200 status codes
        if (httpResponse.statusCode() != 200) {
            // A failed call is logged at debug level and returned rather than thrown, so callers
            // must check "status".
            LogUtil.debug(getClassName(), "AI Designer API Returned a non 200 status code response --> " + httpResponseBodyData + "\nStatus Code: " + httpResponse.statusCode());
        } 

        return httpResponseBodyData;

    }
}
