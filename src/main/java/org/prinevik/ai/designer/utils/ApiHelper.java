/*
 * Dispatches one AI designer stage, chosen by the request's stage_name parameter, and returns a
 * JSONObject describing the outcome. Each stage reads its inputs from request parameters and from
 * JSON strings stored in workflowDocument, parses them with a Jackson ObjectMapper, calls the
 * matching AppDesigner service's driver(), and copies the result into the response. Every stage
 * runs independently, so later stages expect the caller to save earlier outputs back into
 * workflowDocument. The edit_dashboard stage is the only one that also writes back into
 * workflowDocument. Failures inside the dispatch are turned into status false with a message.
 */
package org.prinevik.ai.designer.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.designer.service.AppDesigner.AddFormsDesign;
import org.prinevik.ai.designer.service.AppDesigner.DashboardDesign;
import org.prinevik.ai.designer.service.AppDesigner.FormsAndParticipants;
import org.prinevik.ai.designer.service.AppDesigner.FormsDesign;
import org.prinevik.ai.designer.service.AppDesigner.PrinevikFormsToForms;
import org.prinevik.ai.designer.service.AppDesigner.ProcessCorrection;
import org.prinevik.ai.designer.service.AppDesigner.ProcessProposal;
import org.prinevik.ai.designer.service.AppDesigner.ProcessProposalFromImage;
import org.prinevik.ai.designer.service.AppDesigner.QueryEnhancer;
import org.prinevik.ai.designer.service.AppDesigner.RemoveFormDesign;
import org.prinevik.ai.designer.service.AppDesigner.ReplaceFormDesign;
import org.prinevik.ai.designer.service.AppDesigner.TransitionsAndBusinessActivities;
import org.prinevik.ai.designer.service.AppDesigner.UpdateDashboardDesign;
import org.prinevik.ai.designer.service.AppDesigner.XpdlToYaml;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no state between calls. Each call builds its own
 * ObjectMapper and response object.
 */
public class ApiHelper {
    /**
     * Returns the fixed tag passed as the source name to every LogUtil call in this class.
     */
    public static String getClassName() {
        return "ApIHelper";
    }
    
    /**
     * Builds a response object and then runs a single switch on stage_name. Exceptions thrown
     * inside the switch are caught and reported in the response. Only the central config lookup
     * before the try can make this method itself throw. The result always carries status, and on
     * failure it also carries message.
     */
    public static JSONObject callAiDesignerApi(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument) throws Exception {
        
        // Get stage_name from request
        String stage_name = request.getParameter("stage_name");
        
        // Prepare JSON response
        JSONObject responseData = new JSONObject();
        // Status starts true. Only the default case and the catch block set it to false, so a
        // stage that finishes normally keeps true.
        responseData.put("status", true);
        
        // Get LLM model info from central config
        Map<String, Object> llmModelInfo = CentralConfigUtils.getLlmModelInfo();
        // These model details are added before any stage runs, so they appear in every response,
        // including failures. The lookup sits outside the try, so an exception from it leaves this
        // method instead of producing a status false response.
        responseData.put("llmModelClass", llmModelInfo.get("llmModelClass"));
        responseData.put("llmModelName", llmModelInfo.get("llmModelName"));
        
        // A null stage_name makes the String switch throw a NullPointerException. The catch below
        // reports it like any other stage failure.
        try {
            // Initialize ObjectMapper for JSON parsing
            ObjectMapper objectMapper = new ObjectMapper();
            
            // Handle the request based on the stage_name
            switch (stage_name) {
                // Switch cases share one scope. query, proposedProcessStr, processProposal,
                // formsStr, forms, participantsStr, participants, transitions, designedFormStr,
                // designedForms, prinevikDesignedFormStr and prinevikDesignedForms are declared in
                // earlier cases and only reassigned in later ones. A case that declares one of
                // them must stay above every case that reuses it, or the code stops compiling.
                case "process_proposal":
                    // Get query from request
                    String query = request.getParameter("query");
                    // With org.json, putting a null value removes the key, so a missing query
                    // parameter simply leaves query out of the response.
                    responseData.put("query", query);
                    
                    // Get image_base_64_list from request (optional)
                    String imageBase64ListString = request.getParameter("image_base_64_list");
                    
                    // Left unassigned here because both branches below assign it, which satisfies
                    // Java's definite assignment rule.
                    Map<String, Object> processResult;
                    
                    // Check if image_base_64_list is provided
                    if (imageBase64ListString != null && !imageBase64ListString.trim().isEmpty() && 
                        !imageBase64ListString.equalsIgnoreCase("[]")) {
                        // Parse image_base_64_list as JSON array
                        List<String> imageBase64List = objectMapper.readValue(imageBase64ListString, 
                            new TypeReference<List<String>>() {});
                        
                        // Call API with image_base_64_list
                        ProcessProposalFromImage processProposal = new ProcessProposalFromImage(
                            imageBase64List, new ArrayList<>());
                        // The "[]" test compares the untrimmed text. For example, " [] " passes
                        // all three checks, parses to an empty list, and still takes this image
                        // branch. The query is echoed in the response but is not given to the
                        // image proposal.
                        processResult = processProposal.driver();
                    } else {
                        // Call API without image_base_64_list
                        ProcessProposal processProposal = new ProcessProposal(query);
                        // Used when no usable image list is sent. The text query is the only
                        // input.
                        processResult = processProposal.driver();
                    }
                    
                    // Extract the values and format the response correctly
                    List<String> workflow = (List<String>) processResult.getOrDefault("workflow", new ArrayList<>());
                    // A missing key falls back to an empty list, so the response always holds both
                    // proposed_process and multi_page_hints. The casts are unchecked: element
                    // types are not verified here.
                    List<Map<String, Object>> multiPageHints = (List<Map<String, Object>>) processResult.getOrDefault("multi_page_hints", new ArrayList<>());
                    
                    // Set the response data
                    responseData.put("proposed_process", workflow);
                    responseData.put("multi_page_hints", multiPageHints);
                    break;

                case "forms_and_participants":
                    // Parse proposed_process using ObjectMapper, handle null from workflowDocument.optString()
                    String proposedProcessStr = workflowDocument.optString("proposed_process");
                    // optString returns an empty string for a missing key, so a blank value
                    // becomes an empty list instead of a parse error. Non-blank text must be a
                    // JSON array of strings. For example, ["Submit request","Approve request"]
                    // becomes a two-element list. Anything else makes Jackson throw, which the
                    // outer catch reports.
                    List<String> processProposal = (proposedProcessStr != null && !proposedProcessStr.trim().isEmpty()) ?
                        objectMapper.readValue(proposedProcessStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    // Get multi_page_hints from workflowDocument
                    String multiPageHintsStr = workflowDocument.optString("multi_page_hints");
                    
                    // Unlike proposed_process, the multi-page hints are handed to the service as
                    // raw JSON text, without parsing here.
                    FormsAndParticipants formsAndParticipants = new FormsAndParticipants(processProposal, multiPageHintsStr);
                    FormsAndParticipants.FormsAndParticipantsResult fpResult = formsAndParticipants.driver();
                    
                    // Three values from the service result go into the response. The caller is
                    // expected to store them for the transitions and design stages, which read
                    // forms, participants and multi_page_mapping from workflowDocument.
                    responseData.put("forms", fpResult.getFormsWithoutAffix());
                    responseData.put("participants", fpResult.getParticipants());
                    responseData.put("multi_page_mapping", fpResult.getMultiPageMapping());
                    break;
                    
                case "transitions_and_business_activities":
                    // The same blank-or-parse rule as the previous stage is applied again, because
                    // no parsed value is carried between requests.
                    proposedProcessStr = workflowDocument.optString("proposed_process");
                    processProposal = (proposedProcessStr != null && !proposedProcessStr.trim().isEmpty()) ?
                        objectMapper.readValue(proposedProcessStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    String formsStr = workflowDocument.optString("forms");
                    // First declaration of forms. The forms_design, process_correction and
                    // remove_form_design cases reassign it, so this case must stay above them.
                    List<String> forms = (formsStr != null && !formsStr.trim().isEmpty()) ?
                        objectMapper.readValue(formsStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    String participantsStr = workflowDocument.optString("participants");
                    List<String> participants = (participantsStr != null && !participantsStr.trim().isEmpty()) ?
                        objectMapper.readValue(participantsStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    // Parse multi_page_mapping if available
                    String multiPageMappingStr = workflowDocument.optString("multi_page_mapping");
                    // The mapping must be a JSON object whose values are string arrays. For
                    // example, {"Request":["Request Page 1","Request Page 2"]}. A blank value
                    // gives an empty LinkedHashMap.
                    Map<String, List<String>> multiPageMapping = (multiPageMappingStr != null && !multiPageMappingStr.trim().isEmpty()) ?
                        objectMapper.readValue(multiPageMappingStr, new TypeReference<Map<String, List<String>>>() {}) : new LinkedHashMap<>();
                    
                    // The service receives the process steps, forms, participants and multi-page
                    // mapping parsed above. Its driver() result supplies the three response values
                    // below.
                    TransitionsAndBusinessActivities transitionsGenerator = new TransitionsAndBusinessActivities(processProposal, forms, participants, multiPageMapping);
                    TransitionsAndBusinessActivities.TransitionsAndBusinessActivitiesResult transitionsResult = transitionsGenerator.driver();
                    
                    responseData.put("transitions", transitionsResult.getTransitions());
                    // transitions_parsed is stored as JSON text, not as a nested object. Stages
                    // that read proposed_workflow_parsed parse it back with Jackson.
                    responseData.put("transitions_parsed", objectMapper.writeValueAsString(transitionsResult.getTransitionsParsed()));
                    responseData.put("process_xpdl", transitionsResult.getProcessXpdl());
                    break;

                case "forms_design":
                    proposedProcessStr = workflowDocument.optString("proposed_process");
                    processProposal = (proposedProcessStr != null && !proposedProcessStr.trim().isEmpty()) ?
                        objectMapper.readValue(proposedProcessStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    formsStr = workflowDocument.optString("forms");
                    forms = (formsStr != null && !formsStr.trim().isEmpty()) ?
                        objectMapper.readValue(formsStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    participantsStr = workflowDocument.optString("participants");
                    participants = (participantsStr != null && !participantsStr.trim().isEmpty()) ?
                        objectMapper.readValue(participantsStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    // Get transitions from workflowDocument's proposed_workflow
                    String transitions = workflowDocument.optString("proposed_workflow");
                    
                    // Parse multi_page_mapping if available
                    String formDesignsMultiPageMappingStr = workflowDocument.optString("multi_page_mapping");
                    // Needs its own variable name because multiPageMapping is already declared in
                    // the shared switch scope by the transitions case.
                    Map<String, List<String>> formDesignsMultiPageMapping = (formDesignsMultiPageMappingStr != null && !formDesignsMultiPageMappingStr.trim().isEmpty()) ?
                        objectMapper.readValue(formDesignsMultiPageMappingStr, new TypeReference<Map<String, List<String>>>() {}) : new LinkedHashMap<>();
                    
                    // Set approved_forms as JSON array from a copy of the forms list
                    List<String> approvedFormsList = new ArrayList<>(forms);
                    // Serialized to text right away, so approved_forms records the forms list as
                    // it was before FormsDesign runs. The forms key further down is serialized
                    // after driver(), so if the service changes that list, the two values can
                    // differ.
                    responseData.put("approved_forms", objectMapper.writeValueAsString(approvedFormsList));
                    
                    // transitions is the raw proposed_workflow text, passed through without
                    // parsing.
                    FormsDesign formsDesign = new FormsDesign(processProposal, forms, participants, transitions, formDesignsMultiPageMapping);
                    FormsDesign.FormsDesignResult formsDesignResult = formsDesign.driver();

                    // Prepare data for main response
                    responseData.put("forms", objectMapper.writeValueAsString(forms));
                    
                    // Convert designed_forms to proper JSON format
                    responseData.put("designed_forms", new JSONObject(objectMapper.writeValueAsString(formsDesignResult.getForms())));
                    // Writing the Jackson result to text and reading it back as a JSONObject nests
                    // the designed forms as a real JSON object instead of a string. If the getter
                    // returned null, the text would be "null", which JSONObject rejects, and the
                    // stage would fail in the catch below.
                    responseData.put("prinevik_designed_forms", new JSONObject(objectMapper.writeValueAsString(formsDesignResult.getPrinevikDesignedForms())));
                    responseData.put("multi_page_mapping", formsDesignResult.getMultiPageMapping());
                    // These three extra results are stored as JSON strings, unlike the designed
                    // form maps above, which are nested as objects.
                    responseData.put("original_generated_forms", objectMapper.writeValueAsString(formsDesignResult.getOriginalGeneratedForms()));
                    responseData.put("hidden_form_keys", objectMapper.writeValueAsString(formsDesignResult.getHiddenFormKeys()));
                    responseData.put("consolidated_forms", objectMapper.writeValueAsString(formsDesignResult.getConsolidatedForms()));
                    break;

                case "process_correction":
                    proposedProcessStr = workflowDocument.optString("proposed_process");
                    processProposal = (proposedProcessStr != null && !proposedProcessStr.trim().isEmpty()) ?
                        objectMapper.readValue(proposedProcessStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    formsStr = workflowDocument.optString("forms");
                    forms = (formsStr != null && !formsStr.trim().isEmpty()) ?
                        objectMapper.readValue(formsStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    participantsStr = workflowDocument.optString("participants");
                    participants = (participantsStr != null && !participantsStr.trim().isEmpty()) ?
                        objectMapper.readValue(participantsStr, 
                            objectMapper.getTypeFactory().constructCollectionType(List.class, String.class)) : new ArrayList<>();
                    
                    // Get transitions from workflowDocument's proposed_workflow
                    transitions = workflowDocument.optString("proposed_workflow");
                    
                    // Parse multi_page_mapping if available
                    String processCorrectionMultiPageMappingStr = workflowDocument.optString("multi_page_mapping");
                    Map<String, List<String>> processCorrectionMultiPageMapping = (processCorrectionMultiPageMappingStr != null && !processCorrectionMultiPageMappingStr.trim().isEmpty()) ?
                        objectMapper.readValue(processCorrectionMultiPageMappingStr, new TypeReference<Map<String, List<String>>>() {}) : new LinkedHashMap<>();
                    
                    // Get designed_form from workflowDocument
                    Map<String, Object> designedForms = new HashMap<>();
                    // designedForms is declared here, starting as an empty HashMap, and is
                    // replaced only when designed_form is non-blank. The add, replace and remove
                    // cases below reuse both variables, so they must stay after this case.
                    String designedFormStr = workflowDocument.optString("designed_form");
                    if (designedFormStr != null && !designedFormStr.trim().isEmpty()) {
                        designedForms = objectMapper.readValue(designedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
                    }
                    
                    // Handle requested_changes parameter
                    String requestedChangesStr = request.getParameter("requested_changes");
                    // The whole parameter becomes one list element, without any JSON parsing. For
                    // example, "Add a manager approval step" becomes a one-item list. A missing
                    // parameter gives an empty list. Arrays.asList returns a fixed-size list.
                    List<String> requestedChangesList = requestedChangesStr != null ? Arrays.asList(requestedChangesStr) : new ArrayList<>();
                    
                    // Handle optional image_base_64_list parameter
                    String correctionImageBase64ListString = request.getParameter("image_base_64_list");
                    List<String> correctionImageBase64List = new ArrayList<>();
                    // Uses the same rule as process_proposal: null, blank or exactly "[]" leaves
                    // the list empty. Other text must be a JSON array of strings.
                    if (correctionImageBase64ListString != null && !correctionImageBase64ListString.trim().isEmpty() && !correctionImageBase64ListString.equalsIgnoreCase("[]")) {
                        correctionImageBase64List = objectMapper.readValue(correctionImageBase64ListString, new TypeReference<List<String>>() {});
                    }
                    
                    // Receives every part of the current design along with the change text and the
                    // images. The final boolean is passed as the literal false.
                    ProcessCorrection processCorrection = new ProcessCorrection(processProposal, forms, participants, transitions, designedForms, requestedChangesList, correctionImageBase64List, false);
                    
                    // The multi-page mapping goes in through a setter instead of the constructor.
                    // It is set before driver() is invoked.
                    processCorrection.setMultiPageMapping(processCorrectionMultiPageMapping);
                    
                    ProcessCorrection.ProcessCorrectionResult correctionResult = processCorrection.driver();

                    // Set individual values directly in responseData
                    responseData.put("proposed_process", correctionResult.getProcessProposal());
                    responseData.put("forms", correctionResult.getForms());
                    responseData.put("participants", correctionResult.getParticipants());
                    responseData.put("transitions", correctionResult.getTransitions()); 
                    responseData.put("multi_page_mapping", correctionResult.getMultiPageMapping());
                    
                    // Add designed forms if the correction returned any
                    if (correctionResult.getDesignedForms() != null && !correctionResult.getDesignedForms().isEmpty()) {
                        // Convert designed_forms to proper JSON format
                        responseData.put("designed_forms", new JSONObject(objectMapper.writeValueAsString(correctionResult.getDesignedForms())));
                        // Both design maps are written only when getDesignedForms() is non-null
                        // and non-empty. The check does not look at the Prinevik-format map. When
                        // it fails, the response carries neither key.
                        responseData.put("prinevik_designed_forms", new JSONObject(objectMapper.writeValueAsString(correctionResult.getPrinevikDesignedForms())));
                    }
                    break;

                case "add_forms_design":
                    // Get query from request
                    String addFormsQuery = request.getParameter("query");
                    // The query is read into a new variable instead of reusing query, so this case
                    // does not depend on the declaration in process_proposal.
                    responseData.put("query", addFormsQuery);
                    
                    // Extract designed_form from workflowDocument and deserialize as Map
                    designedFormStr = workflowDocument.optString("designed_form");
                    // Reuses the map variable from process_correction. A blank value gives an
                    // empty HashMap, so the service always receives a map.
                    designedForms = (designedFormStr != null && !designedFormStr.trim().isEmpty()) ?
                        objectMapper.readValue(designedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class)) : new HashMap<>();
                    
                    // Extract designed_form_prinevik_format from workflowDocument and deserialize as Map
                    String prinevikDesignedFormStr = workflowDocument.optString("designed_form_prinevik_format");
                    // First declaration of prinevikDesignedForms. The replace and remove cases
                    // reuse it, so this case must stay above them.
                    Map<String, Object> prinevikDesignedForms = (prinevikDesignedFormStr != null && !prinevikDesignedFormStr.trim().isEmpty()) ?
                        objectMapper.readValue(prinevikDesignedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class)) : new HashMap<>();
                    
                    // Handle optional image_base_64_list parameter
                    String addFormsImageBase64ListString = request.getParameter("image_base_64_list");
                    List<String> addFormsImageBase64List = new ArrayList<>();
                    if (addFormsImageBase64ListString != null && !addFormsImageBase64ListString.trim().isEmpty() && !addFormsImageBase64ListString.equalsIgnoreCase("[]")) {
                        addFormsImageBase64List = objectMapper.readValue(addFormsImageBase64ListString, new TypeReference<List<String>>() {});
                    }
                    
                    AddFormsDesign addFormsDesign = new AddFormsDesign(addFormsQuery, new ArrayList<>(), addFormsImageBase64List, designedForms, prinevikDesignedForms);
                    // The response's forms list is rebuilt from the keys of the returned designed
                    // forms, not taken from the request. It therefore names exactly the forms
                    // present in that map.
                    AddFormsDesign.AddFormsDesignResult addFormsResult = addFormsDesign.driver();
                    
                    // Set the response data - only forms, designed_forms, and prinevik_designed_forms
                    responseData.put("forms", new ArrayList(addFormsResult.getDesignedForms().keySet()));
                    
                    // Convert designed_forms to proper JSON format
                    responseData.put("designed_forms", new JSONObject(objectMapper.writeValueAsString(addFormsResult.getDesignedForms())));
                    responseData.put("prinevik_designed_forms", new JSONObject(objectMapper.writeValueAsString(addFormsResult.getPrinevikDesignedForms())));
                    break;
                
                case "replace_form_design":
                    // Get query from request
                    String replaceFormQuery = request.getParameter("query");
                    // formToReplace is passed to the service as read, even when the parameter is
                    // missing and therefore null.
                    String formToReplace = request.getParameter("form_to_replace");
                    responseData.put("query", replaceFormQuery);
                    
                    // Extract designed_form from workflowDocument and deserialize as Map
                    designedFormStr = workflowDocument.optString("designed_form");
                    designedForms = (designedFormStr != null && !designedFormStr.trim().isEmpty()) ?
                        objectMapper.readValue(designedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class)) : new HashMap<>();
                    
                    // Extract designed_form_prinevik_format from workflowDocument and deserialize as Map
                    prinevikDesignedFormStr = workflowDocument.optString("designed_form_prinevik_format");
                    prinevikDesignedForms = (prinevikDesignedFormStr != null && !prinevikDesignedFormStr.trim().isEmpty()) ?
                        objectMapper.readValue(prinevikDesignedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class)) : new HashMap<>();

                    // Parse transitions params
                    transitions = null;
                    Map<String, Object> transitionsParsed = null;
                    String proposedWorkflowParsedStr = workflowDocument.optString("proposed_workflow_parsed");
                    // transitionsParsed stays null unless proposed_workflow_parsed holds JSON
                    // object text. The optString call just below uses a null default, so a missing
                    // proposed_workflow reaches the service as null, while a stored empty string
                    // stays empty.
                    if (proposedWorkflowParsedStr != null && !proposedWorkflowParsedStr.trim().isEmpty()) {
                        transitionsParsed = objectMapper.readValue(proposedWorkflowParsedStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
                    }
                    // Always get transitions from proposed_workflow if available
                    transitions = workflowDocument.optString("proposed_workflow", null);
                    
                    // Handle optional image_base_64_list parameter
                    String replaceFormImageBase64ListString = request.getParameter("image_base_64_list");
                    List<String> replaceFormImageBase64List = new ArrayList<>();
                    if (replaceFormImageBase64ListString != null && !replaceFormImageBase64ListString.trim().isEmpty() && !replaceFormImageBase64ListString.equalsIgnoreCase("[]")) {
                        replaceFormImageBase64List = objectMapper.readValue(replaceFormImageBase64ListString, new TypeReference<List<String>>() {});
                    }
                    
                    // The service gets both the raw and the parsed transitions, either of which
                    // may be null, together with both design maps and any images.
                    ReplaceFormDesign replaceFormDesign = new ReplaceFormDesign(formToReplace, replaceFormQuery, replaceFormImageBase64List, new ArrayList<>(), designedForms, prinevikDesignedForms, transitions, transitionsParsed);
                    ReplaceFormDesign.ReplaceFormDesignResult replaceFormsResult = replaceFormDesign.driver();
                    
                    // Set the response data - forms, designed_forms, prinevik_designed_forms, and transitions
                    responseData.put("forms", replaceFormsResult.getForms());
                    
                    // Convert designed_forms to proper JSON format
                    responseData.put("designed_forms", new JSONObject(objectMapper.writeValueAsString(replaceFormsResult.getDesignedForms())));
                    responseData.put("prinevik_designed_forms", new JSONObject(objectMapper.writeValueAsString(replaceFormsResult.getPrinevikDesignedForms())));
                    
                    // Include transitions if present in the result
                    if (replaceFormsResult.getTransitions() != null) {
                        responseData.put("transitions", replaceFormsResult.getTransitions());
                    }
                    // Transitions are added only when the service returns them. Their parsed form
                    // is serialized to text, matching the transitions_and_business_activities
                    // output.
                    if (replaceFormsResult.getTransitionsParsed() != null) {
                        responseData.put("transitions_parsed", objectMapper.writeValueAsString(replaceFormsResult.getTransitionsParsed()));
                    }
                    break;

                case "remove_form_design":
                    // forms_to_remove must be a JSON array text. A missing or malformed parameter
                    // makes the JSONArray constructor throw, which the outer catch reports as
                    // status false.
                    JSONArray removeFormDesignNamesArray = new JSONArray(request.getParameter("forms_to_remove"));
                    
                    // Convert JSONArray to List<String>
                    List<String> formsToRemove = new ArrayList<>();
                    // Copies each element into a plain Java list because the service takes
                    // List<String>.
                    for (int i = 0; i < removeFormDesignNamesArray.length(); i++) {
                        formsToRemove.add(removeFormDesignNamesArray.getString(i));
                    }
                    
                    // Extract designed_form from workflowDocument and deserialize as Map
                    designedFormStr = workflowDocument.optString("designed_form");
                    designedForms = (designedFormStr != null && !designedFormStr.trim().isEmpty()) ?
                        objectMapper.readValue(designedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class)) : new HashMap<>();
                    
                    // Extract designed_form_prinevik_format from workflowDocument and deserialize as Map
                    prinevikDesignedFormStr = workflowDocument.optString("designed_form_prinevik_format");
                    prinevikDesignedForms = (prinevikDesignedFormStr != null && !prinevikDesignedFormStr.trim().isEmpty()) ?
                        objectMapper.readValue(prinevikDesignedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class)) : new HashMap<>();
                    
                    RemoveFormDesign removeFormDesign = new RemoveFormDesign(designedForms, prinevikDesignedForms, formsToRemove);
                    // After removal, forms is rebuilt from the keys of the returned designed
                    // forms. For example, if the map keeps A and C after B is removed, forms
                    // becomes [A, C] in the map's key order.
                    RemoveFormDesign.RemoveFormDesignResult removeFormsResult = removeFormDesign.driver();
                    
                    // Extract forms without details from the result
                    forms = new ArrayList<>(removeFormsResult.getDesignedForms().keySet());
                    
                    // Set the response data - only forms, designed_forms, and prinevik_designed_forms
                    responseData.put("forms", new JSONArray(forms));
                    
                    // Convert designed_forms to proper JSON format
                    responseData.put("designed_forms", new JSONObject(objectMapper.writeValueAsString(removeFormsResult.getDesignedForms())));
                    responseData.put("prinevik_designed_forms", new JSONObject(objectMapper.writeValueAsString(removeFormsResult.getPrinevikDesignedForms())));
                    break;

                case "dashboard_generation":
                    // Get query from request
                    String dashboardQuery = request.getParameter("query");
                    // The dashboard stages use only the Prinevik-format designs from
                    // workflowDocument and the query, not the process or transitions.
                    responseData.put("query", dashboardQuery);
                    
                    // optString gives an empty string for a missing key, and blank text is
                    // replaced with "{}". This way the extraction below always receives parseable
                    // JSON object text.
                    String designedFormsJson = workflowDocument.optString("designed_form_prinevik_format");
                    if (designedFormsJson == null || designedFormsJson.trim().isEmpty()) {
                        designedFormsJson = "{}"; // Default to an empty JSON object
                    }
                    
                    // Extract tables and fields from designed forms
                    Map<String, Collection<String>> formsMap = WorkflowUtils.extractTablesAndFields(designedFormsJson);

                    // Convert dictionary to JSON format
                    String formsContextJson = objectMapper.writeValueAsString(formsMap);
                    
                    // Initialize and call DashboardDesign API
                    DashboardDesign dashboardGen = new DashboardDesign(dashboardQuery, formsContextJson);
                    // The extracted map, which goes from string keys to collections of strings, is
                    // passed to the dashboard service as JSON text and used as context alongside
                    // the query.
                    Map<String, Object> dashboardComponent = dashboardGen.driver();
                    
                    // Access the components directly from dictionary
                    Object widgetsObj = dashboardComponent.get("widgets");
                    Object chartsObj = dashboardComponent.get("charts");
                    
                    // Add individual response data
                    responseData.put("dashboard_widgets", widgetsObj);
                    // Each value is put as returned. If the service map lacks widgets or charts,
                    // org.json drops the null and the key is absent.
                    responseData.put("dashboard_charts", chartsObj);
                    // The full service map is also added. org.json wraps a Map value into a
                    // JSONObject, so result nests as an object.
                    responseData.put("renderedTemplate", dashboardComponent.get("renderedTemplate"));
                    
                    // Also include the full result
                    responseData.put("result", dashboardComponent);
                    break;

                case "edit_dashboard":
                    // Get inputs
                    query = request.getParameter("query");
                    // Reassigns the query variable declared in process_proposal. A missing
                    // parameter passes null to the updater.
                    responseData.put("query", query);

                    // Parse existing dashboard components from workflowDocument
                    List<Map<String, Object>> currentWidgets = new ArrayList<>();
                    List<Map<String, Object>> currentCharts = new ArrayList<>();
                    
                    // A missing key yields an empty string, so the widgets check below sees it as
                    // blank and both lists stay empty.
                    String dashboardWidgets = workflowDocument.optString("dashboard_widgets");
                    String dashboardCharts = workflowDocument.optString("dashboard_charts");
                    
                    // Charts are parsed only when widgets are non-empty, and only after widgets
                    // parse successfully. If widgets fail, charts keep their empty start value and
                    // widgets are reset. If charts fail or are blank, the parsed widgets are kept
                    // and charts stay empty.
                    if (dashboardWidgets != null && !dashboardWidgets.trim().isEmpty()) {
                        try {
                            currentWidgets = objectMapper.readValue(dashboardWidgets, 
                                objectMapper.getTypeFactory().constructCollectionType(List.class, Map.class));
                            try {
                                currentCharts = objectMapper.readValue(dashboardCharts, 
                                    objectMapper.getTypeFactory().constructCollectionType(List.class, Map.class));
                            } catch (Exception e) {
                                // Reset only charts when chart parsing fails
                                LogUtil.error(ApiHelper.getClassName(), e, "Error parsing charts. Resetting to empty.");
                                currentCharts = new ArrayList<>();
                            }
                        } catch (Exception e) {
                            // Reset widgets when parsing fails
                            LogUtil.error(ApiHelper.getClassName(), e, "Error parsing widgets. Resetting to empty.");
                            currentWidgets = new ArrayList<>();
                        }
                    }

                    // Execute the UpdateDashboardDesign logic
                    UpdateDashboardDesign updater = new UpdateDashboardDesign(query, currentWidgets, currentCharts);
                    // The updater always receives non-null lists, empty when parsing was skipped
                    // or failed.
                    Map<String, Object> result = updater.driver();

                    // Extract updated data
                    List<Map<String, Object>> updatedWidgets = (List<Map<String, Object>>) result.get("widgets");
                    // The casts are unchecked. If the result lacks a key, the value is null and
                    // serializes to the text "null".
                    List<Map<String, Object>> updatedCharts = (List<Map<String, Object>>) result.get("charts");
                    
                    // Serialize to JSON strings for individual response format
                    String widgetsJson = objectMapper.writeValueAsString(updatedWidgets);
                    // Serialized once, and the same text is used for the workflow document, the
                    // nested result and the flat response fields.
                    String chartsJson = objectMapper.writeValueAsString(updatedCharts);

                    // Update workflow document
                    workflowDocument.put("dashboard_widgets", widgetsJson);
                    // This mutates the caller's workflowDocument, which is the only write back
                    // into it. Because it happens before the JSONArray parsing below, a later
                    // failure still leaves the document updated. A null renderedTemplate removes
                    // rendered_template instead of storing null.
                    workflowDocument.put("dashboard_charts", chartsJson);
                    workflowDocument.put("rendered_template", result.get("renderedTemplate"));

                    // Format as flat structure
                    JSONObject updatedDashboard = new JSONObject();
                    // The JSON text is parsed back into JSONArrays so that result holds real
                    // arrays. The text "null" is not a JSON array, so a missing widgets or charts
                    // list fails here and is reported by the catch.
                    updatedDashboard.put("widgets", new JSONArray(widgetsJson));
                    updatedDashboard.put("charts", new JSONArray(chartsJson));
                    updatedDashboard.put("renderedTemplate", result.get("renderedTemplate"));
                    
                    // Set flat structure in result
                    responseData.put("result", updatedDashboard);
                    
                    // Set individual values directly in responseData for easy accessing
                    responseData.put("dashboard_widgets", widgetsJson);
                    responseData.put("dashboard_charts", chartsJson);
                    // The same dashboard is returned both nested under result and as flat fields,
                    // with widgets and charts as JSON strings in the flat fields.
                    responseData.put("renderedTemplate", result.get("renderedTemplate"));
                    break;

                case "query_enhancer":
                    query = request.getParameter("query");
                    // The raw query is sent for enhancement. The response returns both the
                    // original under query and the enhanced text under response.
                    QueryEnhancer queryEnhancer = new QueryEnhancer(query);
                    String enhancedQuery = queryEnhancer.driver();
                    
                    responseData.put("query", query);
                    responseData.put("response", enhancedQuery);
                    break;

                case "xpdlToYaml":
                    // The process XPDL stored by getAppData or the transitions stage. A missing value
                    // becomes an empty string, not null.
                    String xpdlString = workflowDocument.optString("process_xpdl", "");
                    
                    // Extract designed_form_prinevik_format from workflowDocument and deserialize as Map
                    Map<String, Object> xpdlPrinevikDesignedForms = new HashMap<>();
                    String xpdlPrinevikDesignedFormStr = workflowDocument.optString("designed_form_prinevik_format");
                    if (xpdlPrinevikDesignedFormStr != null && !xpdlPrinevikDesignedFormStr.trim().isEmpty()) {
                        xpdlPrinevikDesignedForms = objectMapper.readValue(xpdlPrinevikDesignedFormStr, 
                            objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
                    }
                    
                    // The service gets the parsed Prinevik-format designs, or an empty map when
                    // that value is blank, together with the XPDL text.
                    XpdlToYaml xpdlToYaml = new XpdlToYaml(xpdlPrinevikDesignedForms, xpdlString);
                    XpdlToYaml.XpdlToYamlResult yamlResult = xpdlToYaml.driver();

                    // Only the formatted YAML of the transitions is returned. Other parts of the
                    // service result are not copied into the response.
                    responseData.put("yaml", yamlResult.getFormattedTransitionsYaml());
                    break;

                case "prinevikFormToForms":
                case "getAppData":
                    // The default "{}" covers a missing key, and the blank check covers a stored
                    // empty or whitespace value. Both stage names share this handler and return
                    // the same forms map.
                    String formJsonString = workflowDocument.optString("designed_form_prinevik_format", "{}");
                    if (formJsonString.trim().isEmpty()) {
                        formJsonString = "{}";
                    }
                    
                    PrinevikFormsToForms prinevikFormsToForms = new PrinevikFormsToForms(formJsonString);
                    // The three-level map nests strings under two layers of string keys. org.json
                    // wraps it into nested JSONObjects when it is put into the response.
                    Map<String, Map<String, Map<String, String>>> formsResult = prinevikFormsToForms.driver();
                    
                    responseData.put("forms", formsResult);
                    break;

                default:
                    // An unrecognized stage is not an exception. It returns normally with status
                    // false, a message, and the model fields already set above.
                    responseData.put("status", false);
                    responseData.put("message", "Unknown stage: " + stage_name);
                    LogUtil.warn(getClassName(), "Unknown stage requested: " + stage_name);
                    break;
            }
        } catch (Exception e) {
            // Any exception inside the switch, including JSON parse errors and a null stage_name,
            // is logged and turned into status false. Keys already put before the failure, such as
            // query, stay in the response.
            LogUtil.error(getClassName(), e, "Error processing stage: " + stage_name);
            responseData.put("status", false);
            responseData.put("message", "Error: " + e.getMessage());
        }
        
        // Returned on both success and failure. Callers tell the two apart by the status field.
        return responseData;
    }
}
