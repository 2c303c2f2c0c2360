package org.prinevik.ai.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class containing various constants used in the application.
 */
public class Constants {
    /**
     * Key for the current AI service setting.
     */
    public static final String CURRENT_AI_SERVICE = "CURRENT_AI_SERVICE";

    /**
     * Key for the setting holding all saved AI services.
     */
    public static final String MY_AI_SERVICES = "MY_AI_SERVICES";

    /**
     * Key for API server configuration.
     */
    public static final String API_SERVER_CONFIG = "API_SERVER_CONFIG";

    /**
     * Key for PII masking rules configuration.
     */
    public static final String MY_PII_MASKING_RULES_CONFIG = "MY_PII_MASKING_RULES_CONFIG";

    /**
     * Set, which consists of stages that rely on a database to be operational.
     */
    public static final Set<String> databaseDependentStages = new HashSet<>(Set
            .of("getAppData", "createApp", "workflowDesign", "add_forms_design", "replace_form_design",
                    "remove_form_design", "prinevikFormToForms", "xpdlToYaml", "query_enhancer", "pii_analyser"));
    /**
     * Array of columns related to process data.
     */
    public static final String[] PROCESS_DATA_COLUMN = { "statusKey", "status", "statusLabel", "statusInfo", "message",
            "messageType", "attachment", "attachmentType", "recordId", "processId", "processDefId", "activityId",
            "activityDefId", "activityName" };

    /**
     * Mapping of processing stages to their corresponding API URLs.
     */
    static final Map<String, String> STAGE_TO_URL_MAPPING = Map.ofEntries(
            Map.entry("query_enhancer", "/api/v1/query_enhancer"),
            Map.entry("pii_analyser", "/api/v1/pii_analyser"),
            Map.entry("add_forms_design", "/api/v1/add_form_design"),
            Map.entry("xpdlToYaml", "/api/v1/xpdl_to_yaml"),
            Map.entry("prinevikFormToForms", "/api/v1/prinevik_form_to_forms"),
            Map.entry("getAppData", "/api/v1/prinevik_form_to_forms"),
            Map.entry("replace_form_design", "/api/v1/replace_form_design"),
            Map.entry("remove_form_design", "/api/v1/remove_form_design"),
            Map.entry("available_models", "/api/v1/available_models"),
            Map.entry("workflowDesign", "/api/v1/workflow_design"));

    /**
     * Set of stages that require user input.
     */
    static final Set<String> inputRequiredStages = new HashSet<>(Set.of("process_proposal", "process_correction",
            "add_forms_design", "replace_form_design", "query_enhancer", "query_pii_masking"));

    /**
     * Set of stages that require LLM (Language Model) processing.
     */
    static final Set<String> llmRequiredStages = new HashSet<>(Set.of("", "process_proposal", "forms_and_participants",
            "transitions_and_business_activities", "forms_design", "process_correction", "add_forms_design",
            "replace_form_design", "query_enhancer"));

}
