/*
 * Sends a design-stage request to the AI designer API and copies selected parts of the reply into
 * a shared JSON workflow document. It then writes an audit entry and saves the document. In
 * driver, the reply first passes through postProcessWorkflowDocument. The "_a" and "stage_name"
 * request parameters then choose which reply keys are copied and under which document keys,
 * mutating the same workflowDocument object that is returned. getResources builds a JSON bundle of
 * a feature's FreeMarker template plus one text resource per extension from
 * getSupportedResourceTypes, resolving paths under a shared base folder and the plugin class name.
 */
package org.prinevik.ai.designer.feature;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.ai.designer.model.AiDesignerAuditEntry;
import org.prinevik.ai.designer.utils.DbHelper;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONObject;

/**
 * Declares no abstract methods, so a subclass can rely on every default here and override
 * getSupportedResourceTypes to change which extra resource files getResources loads.
 */
public abstract class UiFeatureAbstract {
    /**
     * Created once at class initialization and shared by every subclass and instance; it must stay
     * declared above className, which reads from it during the same static initialization.
     */
    public static final AiDesigner AiDesigner = new AiDesigner();
    /**
     * Each feature's files sit in a folder named after the resource, with the same base name, e.g.
     * "resources/feature/x/x.ftl" and "resources/feature/x/x.css".
     */
    private static final String BASE_RESOURCE_PATH = "resources/feature/";
    /**
     * Passed to the plugin template and resource loaders so relative paths resolve against that
     * plugin.
     */
    protected static final String className = AiDesigner.getClassName();

    /**
     * Get resource types that this feature supports or uses
     * Override this method for features that use different resource types
     *
     * @return Array of file extensions supported (without dot)
     */

    protected String[] getSupportedResourceTypes() {
        // With this default, getResources("x") reads x.css and x.js besides the template, giving
        // keys "ftl", "css" and "js".
        return new String[]{"css", "js"};
    }

    public JSONObject driver(HttpServletRequest request, HttpServletResponse response, JSONObject workflowDocument)
            throws Exception {
        // Any exception from the API call propagates out of driver, so in that case the document
        // is neither changed, audited nor saved.
        JSONObject responseBodyData = org.prinevik.ai.designer.utils.ApiHelper.callAiDesignerApi(request, response, workflowDocument);
        // Runs before the status check, so a failed call still leaves the model fields and status
        // false in the saved document.
        workflowDocument = postProcessWorkflowDocument(workflowDocument, responseBodyData);

        // Both parameters may be null; every comparison below calls equals on the literal, so a
        // null value just matches no stage.
        String stage = request.getParameter("_a");
        String stage_name = request.getParameter("stage_name");

        // getBoolean throws if status is absent or not boolean-like, which aborts driver before
        // the audit entry and the save.
        if (responseBodyData.getBoolean("status")) {

            /**
             * object mapper to handle JSON objects with custom types
             */
            ObjectMapper objectMapper = new ObjectMapper();

            // query enhancer and pii analyser return the rewritten query
            if ("query_enhancer".equals(stage) || "pii_analyser".equals(stage)) {
                // Overwrites any query that postProcessWorkflowDocument copied from the reply;
                // getString throws if "response" is missing.
                workflowDocument.put("query", responseBodyData.getString("response"));
            }

            if ("process_proposal".equals(stage_name)) {
                // Get primary process proposal
                List<String> proposedProcess = objectMapper.readValue(
                    responseBodyData.get("proposed_process").toString(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, String.class));

                // If API returned multi-page hints, merge those steps into the proposed_process
                if (responseBodyData.has("multi_page_hints")) {
                    // Hints are appended in order after the primary steps, each contributing its
                    // logical_name then its steps, with no deduplication. Example: ["A"] plus
                    // {logical_name:"L", steps:["s1","s2"]} gives ["A","L","s1","s2"].
                    List<java.util.Map<String, Object>> multiPageHints = objectMapper.readValue(
                        responseBodyData.get("multi_page_hints").toString(),
                        new TypeReference<List<java.util.Map<String, Object>>>() {});

                    for (java.util.Map<String, Object> hint : multiPageHints) {
                        Object logicalName = hint.get("logical_name");
                        if (logicalName != null) proposedProcess.add(logicalName.toString());
                        Object stepsObj = hint.get("steps");
                        // A steps value that is not a list is silently ignored.
                        if (stepsObj instanceof List) {
                            for (Object step : (List<?>) stepsObj) {
                                if (step != null) proposedProcess.add(step.toString());
                            }
                        }
                    }
                }

                // Stored as JSON text rather than an array, so readers of proposed_process must
                // parse it again.
                workflowDocument.put("proposed_process", objectMapper.writeValueAsString(proposedProcess));
                // Also store hints separately, defaulting to an empty list
                workflowDocument.put("multi_page_hints", responseBodyData.has("multi_page_hints") ? responseBodyData.get("multi_page_hints").toString() : "[]");

            }

            if ("forms_and_participants".equals(stage_name)) {
                // get throws if either key is missing; lists are stored as their JSON text.
                workflowDocument.put("forms", responseBodyData.get("forms").toString());
                workflowDocument.put("participants", responseBodyData.get("participants").toString());
                // When the reply has no mapping, any mapping left by an earlier stage stays in the
                // document.
                if (responseBodyData.has("multi_page_mapping")) {
                    // store multi-page mapping (logical name -> list of physical form ids)
                    workflowDocument.put("multi_page_mapping", responseBodyData.get("multi_page_mapping").toString());
                }
            }

            if ("transitions_and_business_activities".equals(stage_name)) {
                // The two get calls throw only when their key is missing; getString also throws
                // when transitions_parsed is not a string.
                workflowDocument.put("process_xpdl", responseBodyData.get("process_xpdl"));
                workflowDocument.put("proposed_workflow", responseBodyData.get("transitions"));
                workflowDocument.put("proposed_workflow_parsed", responseBodyData.getString("transitions_parsed"));
            }

            // All four form-design stages share this block; replace_form_design also runs the
            // transitions block after it.
            if ("forms_design".equals(stage_name) || "remove_form_design".equals(stage_name)
                    || "add_forms_design".equals(stage_name) || "replace_form_design".equals(stage_name)) {

                // Store multi-page mapping if available
                if (responseBodyData.has("multi_page_mapping")) {
                    workflowDocument.put("multi_page_mapping", responseBodyData.get("multi_page_mapping").toString());
                }

                // Parse approved_forms from response to keep only the approved forms
                java.util.List<String> approvedForms = new java.util.ArrayList<>();
                // If approved_forms is absent or fails to parse, the list stays empty and the
                // pruning below is skipped. The value is expected as JSON text that Jackson parses
                // into a list of names.
                if (responseBodyData.has("approved_forms")) {
                    try {
                        String approvedStr = responseBodyData.getString("approved_forms");
                        approvedForms = objectMapper.readValue(approvedStr,
                            objectMapper.getTypeFactory().constructCollectionType(java.util.List.class, String.class));
                    } catch (Exception e) {
                        LogUtil.warn(UiFeatureAbstract.class.getName(), "Could not parse approved_forms: " + e.getMessage());
                    }
                }

                // Also load multi_page_mapping so we can add multi-page members of approved forms
                java.util.Map<String, java.util.List<String>> multiPageMapping = new java.util.LinkedHashMap<>();
                // Read back from the document, so it uses the mapping just stored above when
                // present, else one from an earlier stage; optString yields "" for a missing key,
                // which the emptiness check covers.
                String multiPageMappingStr = workflowDocument.optString("multi_page_mapping");
                if (multiPageMappingStr != null && !multiPageMappingStr.trim().isEmpty()) {
                    try {
                        multiPageMapping = objectMapper.readValue(multiPageMappingStr,
                            new TypeReference<java.util.Map<String, java.util.List<String>>>() {});
                    } catch (Exception e) {
                        LogUtil.warn(UiFeatureAbstract.class.getName(), "Could not parse multi_page_mapping for pruning: " + e.getMessage());
                    }
                }

                // get throws when prinevik_designed_forms is absent, aborting driver before the
                // audit entry and the save.
                Object prinevikDesignedFormsRaw = responseBodyData.get("prinevik_designed_forms");

                if (!approvedForms.isEmpty() && prinevikDesignedFormsRaw instanceof JSONObject) {
                    // Prune prinevik_designed_forms to only include approved forms AND
                    // their associated multi-page members from multi_page_mapping
                    JSONObject allPrinevikForms = (JSONObject) prinevikDesignedFormsRaw;
                    JSONObject prunedPrinevikForms = new JSONObject();

                    // Build set of form names to keep - use LinkedHashSet for deduplication
                    Set<String> formsToKeep = new LinkedHashSet<>();
                    for (String formName : approvedForms) {
                        formsToKeep.add(formName);

                        // Keeps both spellings so a form matches whether its key carries the
                        // prefix or not: "__MULTI_PAGE__:Order" keeps "__MULTI_PAGE__:Order" and
                        // "Order".
                        String normalizedFormName = formName.replace("__MULTI_PAGE__:", "").trim();
                        formsToKeep.add(normalizedFormName);

                        // Also add all forms grouped under this logical multi-page form
                        for (java.util.Map.Entry<String, java.util.List<String>> entry : multiPageMapping.entrySet()) {
                            String parent = entry.getKey();
                            String normalizedParent = parent.replace("__MULTI_PAGE__:", "").trim();

                            // Matches on the raw or the normalized name. Example: mapping
                            // {"__MULTI_PAGE__:Order":["order_p1","order_p2"]} with approved
                            // "Order" keeps Order, __MULTI_PAGE__:Order, order_p1 and order_p2.
                            if (formName.equals(parent) || normalizedFormName.equals(normalizedParent)) {
                                formsToKeep.add(parent);
                                formsToKeep.add(normalizedParent);
                                formsToKeep.addAll(entry.getValue());
                            }
                        }
                    }

                    // Build pruned map containing only approved forms and related multi-page forms
                    for (String formName : formsToKeep) {
                        // Names in formsToKeep that have no designed form are skipped, so the
                        // pruned object can hold fewer entries than the set.
                        if (allPrinevikForms.has(formName)) {
                            prunedPrinevikForms.put(formName, allPrinevikForms.get(formName));
                        }
                    }

                    LogUtil.info(UiFeatureAbstract.class.getName(), 
                        "Pruned prinevik_designed_forms from " + allPrinevikForms.keySet().size() + 
                        " to " + prunedPrinevikForms.keySet().size() + " form(s): " + formsToKeep);
                    
                    // Only the pruned subset is stored, dropping unapproved forms from the
                    // document.
                    workflowDocument.put("designed_form_prinevik_format", prunedPrinevikForms);
                } else {
                    // No pruning without approved forms or when forms are not a JSON object
                    workflowDocument.put("designed_form_prinevik_format", prinevikDesignedFormsRaw);
                }

                // Here forms is stored as the raw reply value, unlike the JSON text stored in the
                // forms_and_participants stage; get throws if forms or designed_forms is missing.
                workflowDocument.put("forms", responseBodyData.get("forms"));
                workflowDocument.put("designed_form", responseBodyData.get("designed_forms"));
            }

            // For `replace_form_design` also store the proposed transitions
            if ("replace_form_design".equals(stage_name)) {
                // Unlike the transitions stage, transitions_parsed is stored with get, so any JSON
                // type is accepted, but a missing key still throws.
                workflowDocument.put("proposed_workflow", responseBodyData.get("transitions"));
                workflowDocument.put("proposed_workflow_parsed", responseBodyData.get("transitions_parsed"));
            }

            // Unlike the other stages, missing keys here overwrite the document with JSON null
            // instead of throwing or leaving older values.
            if ("process_correction".equals(stage_name)) {
                // store multi-page mapping (logical multipaged form -> child forms)
                if (responseBodyData.has("multi_page_mapping")) {
                    workflowDocument.put("multi_page_mapping", responseBodyData.get("multi_page_mapping").toString());
                }
                // Fields missing from the response are set to JSON null
                workflowDocument.put("forms", responseBodyData.has("forms") ? responseBodyData.get("forms") : JSONObject.NULL);
                workflowDocument.put("participants", responseBodyData.has("participants") ? responseBodyData.get("participants") : JSONObject.NULL);
                workflowDocument.put("proposed_process", responseBodyData.has("proposed_process") ? responseBodyData.get("proposed_process") : JSONObject.NULL);
                workflowDocument.put("designed_form_prinevik_format", responseBodyData.has("prinevik_designed_forms") ? responseBodyData.get("prinevik_designed_forms") : JSONObject.NULL);
                workflowDocument.put("designed_form", responseBodyData.has("designed_forms") ? responseBodyData.get("designed_forms") : JSONObject.NULL);
                // proposed_workflow_parsed is not touched here, so a value from an earlier stage
                // stays next to the new transitions.
                workflowDocument.put("proposed_workflow", responseBodyData.has("transitions") ? responseBodyData.get("transitions") : JSONObject.NULL);
            }

            if ("dashboard_generation".equals(stage_name) || "edit_dashboard".equals(stage_name)) {
                // Store both widgets and charts data
                if (responseBodyData.has("dashboard_widgets")) {
                    Object rawData = responseBodyData.get("dashboard_widgets");
                    String finalJsonString;

                    // Strings are kept as they are so already-encoded JSON is not quoted a second
                    // time; other values are serialized with Jackson.
                    if (rawData instanceof String) {
                        // Already a String (contains JSON) -> use as-is
                        finalJsonString = (String) rawData;
                    } else {
                        // Otherwise serialize it to a JSON string
                        finalJsonString = objectMapper.writeValueAsString(rawData);
                    }
                    workflowDocument.put("dashboard_widgets", finalJsonString);
                }
                
                if (responseBodyData.has("dashboard_charts")) {
                    Object rawData = responseBodyData.get("dashboard_charts");
                    String finalJsonString;
                    
                    if (rawData instanceof String) {
                        finalJsonString = (String) rawData;
                    } else {
                        finalJsonString = objectMapper.writeValueAsString(rawData);
                    }
                    workflowDocument.put("dashboard_charts", finalJsonString);
                }

                // Store the rendered template
                if (responseBodyData.has("renderedTemplate")) {
                    // Stored under rendered_template; getString throws if the value is not a
                    // string.
                    workflowDocument.put("rendered_template", responseBodyData.getString("renderedTemplate"));
                }
            }
            
        }

        // Save audit entry for this AI stage execution (including failures)
        try {
            // Fall back to the action parameter if stage_name wasn't set
            String auditStage = (stage_name != null && !stage_name.isEmpty()) ? stage_name : stage;
            // A null stage, or one named xpdlToYaml, skips the audit entry entirely.
            if (auditStage != null && !auditStage.equals("xpdlToYaml")) {
                // requested_changes wins over query; "File" is recorded only when both are blank
                // and an image list was posted, otherwise userQuery may stay null or blank.
                String userQuery = request.getParameter("query");
                String requestedChanges = request.getParameter("requested_changes");
                if (requestedChanges != null && !requestedChanges.trim().isEmpty()) {
                    userQuery = requestedChanges;
                }
                // If no query provided but file uploaded, record "File"
                if ((userQuery == null || userQuery.trim().isEmpty())) {
                    String imageData = request.getParameter("image_base_64_list");
                    if (imageData != null && !imageData.trim().isEmpty()) {
                        userQuery = "File";
                    }
                }
                AiDesignerAuditEntry auditEntry = new AiDesignerAuditEntry();
                // optString with a null default keeps absent values null instead of empty strings.
                auditEntry.setSessionId(workflowDocument.optString("session_id", null));
                auditEntry.setAppId(workflowDocument.optString("app_id", null));
                auditEntry.setAppName(workflowDocument.optString("app_name", null));
                auditEntry.setStage(auditStage);
                // Label is derived from the same stage value that is stored.
                auditEntry.setStageLabel(AiDesignerAuditEntry.toLabelFromStage(auditStage));
                auditEntry.setUserQuery(userQuery);
                auditEntry.setLlmModelClass(workflowDocument.optString("llmModelClass", null));
                auditEntry.setLlmModelName(workflowDocument.optString("llmModelName", null));
                // Timestamp is taken on the server when the entry is built.
                auditEntry.setCreatedAt(new Date());
                // Failures here are caught below and only logged, so an audit problem never
                // prevents the workflow document from being saved.
                org.prinevik.ai.designer.utils.DbHelper.saveAuditEntry(auditEntry);
            }
        } catch (Exception e) {
            LogUtil.warn(UiFeatureAbstract.class.getName(), "Failed to save audit entry: " + e.getMessage());
        }

        // The whole reply is nested under responseBodyData and saved with the copied keys, and the
        // same mutated object is returned.
        workflowDocument.put("responseBodyData", responseBodyData);

        // save workflow document collection
        DbHelper.saveWorkflowCollection(workflowDocument);

        return workflowDocument;
    }

    /**
     * Load feature resources (FTL, CSS, JS) dynamically
     */
    public JSONObject getResources(PluginManager pluginManager, String resourceName) {
        // Any failure while loading returns an empty object and discards parts already loaded, so
        // callers cannot tell a missing template from a feature with no resources.
        try {
            JSONObject resources = new JSONObject();

            // Load FTL template (always required)
            String ftlFilePath = BASE_RESOURCE_PATH + resourceName + "/" + resourceName + ".ftl";
            // An empty data model is passed, so the template renders without model values.
            resources.put("ftl",
                    pluginManager.getPluginFreeMarkerTemplate(new HashMap<String, Object>(), className, ftlFilePath,
                            null));

            // Load only the resource types specified by the feature
            String[] resourceTypes = getSupportedResourceTypes();
            for (String resource : resourceTypes) {
                // Each extension becomes a key, e.g. "css" maps to the text of
                // resources/feature/x/x.css.
                resources.put(resource, AppUtil.readPluginResource(className,
                        BASE_RESOURCE_PATH + resourceName + "/" + resourceName + "." + resource));
            }

            return resources;
        } catch (Exception e) {
            LogUtil.warn(UiFeatureAbstract.class.getName(), "Could not load resources for " + resourceName + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Post process the workflow document by copying model, status and query from the response
     * 
     * @param workflowDocument
     * @param responseBodyData
     */
    public JSONObject postProcessWorkflowDocument(JSONObject workflowDocument, JSONObject responseBodyData) {
        // todo: find a better method to set model used
        workflowDocument.put("llmModelClass", responseBodyData.get("llmModelClass"));
        // This and the neighbouring get calls throw when the key is absent, so the reply must
        // carry llmModelClass, llmModelName and status.
        workflowDocument.put("llmModelName", responseBodyData.get("llmModelName"));
        workflowDocument.put("status", responseBodyData.get("status"));

        // Query is copied only when the reply has one; getString throws if its value is not a
        // string.
        if (responseBodyData.keySet().contains("query"))
            workflowDocument.put("query", responseBodyData.getString("query"));
        // Returns the same instance it was given, mutated in place.
        return workflowDocument;
    }
}
