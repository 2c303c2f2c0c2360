/*
 * Holds form-design settings in one lazily created, process-wide instance. The settings are the
 * allowed form field types, a list-column name length, a table name length and an attempt count.
 * The field types are kept both as a comma-separated string and as a parsed list. The constructor
 * and the setter both reparse the string, so the two forms stay in step.
 */
package org.prinevik.ai.designer.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkflowConfig {
    
    /**
     * Default type names. The parser splits on a comma followed by any whitespace, so this text
     * yields twenty entries, from id through spreadsheet.
     */
    private String allowedFormFieldTypes = "" +
    "id, " +
    "number, " +
    "boolean, " +
    "text, " +
    "password, " +
    "captcha, " +
    "text_area, " +
    "date, " +
    "time, " +
    "date_time, " +
    "image_upload, " +
    "rich_text, " +
    "signature, " +
    "file_upload, " +
    "select_box, " +
    "radio, " +
    "hidden, " +
    "calculation, " +
    "custom_html, " +
    "spreadsheet";

    private List<String> allowedFormFieldTypesList;
    private int listColumnNameLength = 50;
    private int tableNameLength = 50;
    private int maxAttempts = 3;
    /**
     * Built on the first getInstance call. The setters change this one shared object, so every
     * caller sees a change made by any other caller.
     */
    private static WorkflowConfig instance;

    private WorkflowConfig() {
        allowedFormFieldTypesList = convertAllowedFieldTypes(allowedFormFieldTypes);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build their own
     * instance.
     */
    public static synchronized WorkflowConfig getInstance() {
        if (instance == null)
            instance = new WorkflowConfig();
        return instance;
    }

    public String getAllowedFormFieldTypes () {
        return allowedFormFieldTypes;
    }

    public void setAllowedFormFieldTypes (String allowedFormFieldTypes) {
        this.allowedFormFieldTypes = allowedFormFieldTypes;
        // A null or blank value leaves an empty list here, while the string getter still returns
        // the value as it was given.
        this.allowedFormFieldTypesList = convertAllowedFieldTypes(allowedFormFieldTypes);
    }

    public List<String> getAllowedFormFieldTypesList () {
        // Returns a fresh copy, so callers may add or remove entries freely. The stored list is a
        // fixed-size Arrays.asList view that would reject such changes.
        return new ArrayList<>(allowedFormFieldTypesList);
    }

    public int getListColumnNameLength () {
        return listColumnNameLength;
    }

    public void setListColumnNameLength (int listColumnNameLength) {
        this.listColumnNameLength = listColumnNameLength;
    }

    public int getTableNameLength () {
        return tableNameLength;
    }

    public void setTableNameLength (int tableNameLength) {
        this.tableNameLength = tableNameLength;
    }

    public int getMaxAttempts () {
        return maxAttempts;
    }

    public void setMaxAttempts (int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Null or blank input gives an empty list. Otherwise only whitespace after each comma is
     * dropped, so "a,  b" gives [a, b], but a space before the first name or at the end stays part
     * of the name.
     */
    private List<String> convertAllowedFieldTypes (String allowedFormFieldTypes) {
        if (allowedFormFieldTypes == null || allowedFormFieldTypes.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(allowedFormFieldTypes.split(",\\s*"));
    }
}
