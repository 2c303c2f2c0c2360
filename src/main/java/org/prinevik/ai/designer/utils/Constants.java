/*
 * String constants for the designer: two configuration keys, the stage names that depend on the
 * database, and the process data column names.
 */
package org.prinevik.ai.designer.utils;

import java.util.HashSet;
import java.util.Set;

public class Constants {
    public static final String MY_AI_SERVICES = "MY_AI_SERVICES";
    public static final String API_SERVER_CONFIG = "API_SERVER_CONFIG";
    /**
     * Set.of throws on a duplicate name when the class loads. The HashSet copy makes the resulting
     * set modifiable.
     */
    public static final Set<String> databaseDependentStages = new HashSet<>(Set.of(
            "getAppData", "createApp", "workflowDesign",

            "add_forms_design", "replace_form_design", "remove_form_design",

            "prinevikFormToForms", "xpdlToYaml", "query_enhancer", "pii_analyser",

            "edit_dashboard"
    ));

    /**
     * Unlike the stage set, these names keep their listed order.
     */
    public static final String[] PROCESS_DATA_COLUMN = {
            "statusKey", "status", "statusLabel", "statusInfo", "message", "messageType",
            "attachment", "attachmentType", "recordId", "processId", "processDefId",
            "activityId", "activityDefId", "activityName"
    };
}
