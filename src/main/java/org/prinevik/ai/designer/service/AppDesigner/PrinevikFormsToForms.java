/*
 * Reduces a JSON text of form definitions to a compact description of the fields in each form and
 * section. The constructor parses the text once into jsonDictionary; if parsing fails this becomes
 * an empty map, and driver then returns an empty result. driver walks each entry's form.elements
 * as sections, their elements as columns, and those elements as fields. For each field it uses
 * determineFieldType to name the kind of input; for select-like fields it also lists option labels
 * or resolves a bound form's name through getFormNameByFormId, which searches the same parsed map.
 * The result maps each top-level key to section labels, then to field labels and their type text.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

public class PrinevikFormsToForms {
    private static final String TAG = PrinevikFormsToForms.class.getName();

    /**
     * Raw text kept only for getJsonString; all processing uses jsonDictionary.
     */
    private String formJsonString;
    private Map<String, Object> jsonDictionary;

    public PrinevikFormsToForms(String formJsonString) {
        this.formJsonString = formJsonString;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Parsed into a raw Map, so nested objects and arrays come back as Maps and Lists.
            // Every lookup below checks them with instanceof before casting.
            this.jsonDictionary = mapper.readValue(formJsonString, Map.class);
            LogUtil.info(TAG, "Initialized PrinevikFormsToForms with " + jsonDictionary.size() + " forms");
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Failed to parse JSON string");
            // A parse failure is logged and replaced by an empty map, so callers get empty results
            // instead of an exception.
            this.jsonDictionary = new HashMap<>();
        }
    }

    /**
     * Returns that form's form.properties.name when some form's form.properties.id equals the
     * given id; otherwise null. A non-string id or name throws ClassCastException.
     */
    public String getFormNameByFormId(String fieldId) {
        // Null or blank ids return null without scanning.
        if (fieldId == null || fieldId.trim().isEmpty()) {
            return null;
        }

        for (Map.Entry<String, Object> entry : jsonDictionary.entrySet()) {
            Object value = entry.getValue();

            // Entries without the form.properties nesting are skipped rather than treated as
            // errors. The first match in the map's iteration order wins.
            if (!(value instanceof Map)) continue;

            @SuppressWarnings("unchecked")
            Map<String, Object> formData = (Map<String, Object>) value;
            Object formObj = formData.get("form");

            if (!(formObj instanceof Map)) continue;

            @SuppressWarnings("unchecked")
            Map<String, Object> form = (Map<String, Object>) formObj;
            Object propertiesObj = form.get("properties");

            if (!(propertiesObj instanceof Map)) continue;

            @SuppressWarnings("unchecked")
            Map<String, Object> properties = (Map<String, Object>) propertiesObj;
            String id = (String) properties.get("id");

            if (fieldId.equals(id)) {
                return (String) properties.get("name");
            }
        }
        return null;
    }

    /**
     * Maps a field's class name, and for some classes its properties, to a short type word. A null
     * or unrecognised class name gives "text".
     */
    public String determineFieldType(String className, Map<String, Object> properties) {
        if (className == null) {
            return "text";
        }

        if ("org.prinevik.apps.form.lib.SelectBox".equals(className)) {
            // For select boxes the binder's class decides the type. A form binder gives
            // "select_box_binder" and a user binder gives "select_box_users". Anything else,
            // including no binder map at all, gives "select_box_options", which driver later
            // expands with option labels.
            Object optionsBinderObj = properties.get("optionsBinder");
            if (optionsBinderObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> optionsBinder = (Map<String, Object>) optionsBinderObj;
                String binderClassName = (String) optionsBinder.get("className");

                if ("org.prinevik.apps.form.lib.FormOptionsBinder".equals(binderClassName)) {
                    return "select_box_binder";
                } else if ("org.prinevik.plugin.enterprise.UserOptionsBinder".equals(binderClassName)) {
                    return "select_box_users";
                } else {
                    return "select_box_options";
                }
            } else {
                return "select_box_options";
            }
        }

        if ("org.prinevik.apps.form.lib.TextField".equals(className)) {
            // Only the exact string "true" gives "number". A missing value gives "text", and a
            // non-string value throws ClassCastException on the cast.
            String storeNumeric = (String) properties.get("storeNumeric");
            return "true".equals(storeNumeric) ? "number" : "text";
        }

        if ("org.prinevik.apps.form.lib.DatePicker".equals(className)) {
            // Any datePickerType other than "dateTime", including none, gives plain "date".
            String datePickerType = (String) properties.get("datePickerType");
            return "dateTime".equals(datePickerType) ? "date_time" : "date";
        }

        if ("org.prinevik.plugin.enterprise.CalculationField".equals(className)) {
            // The "N/A" default applies only when the key is absent. A key that is present with a
            // null value yields "calculation (null)".
            String equation = (String) properties.getOrDefault("equation", "N/A");
            return "calculation (" + equation + ")";
        }

        // Rebuilt on every call; any class not listed falls back to "text".
        Map<String, String> typeMap = new HashMap<>();
        typeMap.put("org.prinevik.apps.form.lib.IdGeneratorField", "id");
        typeMap.put("org.prinevik.apps.form.lib.PasswordField", "password");
        typeMap.put("org.prinevik.plugin.enterprise.CaptchaField", "captcha");
        typeMap.put("org.prinevik.apps.form.lib.HiddenField", "hidden");
        typeMap.put("org.prinevik.apps.form.lib.TextArea", "text_area");
        typeMap.put("org.prinevik.apps.form.lib.FileUpload", "file_upload");
        typeMap.put("org.prinevik.apps.form.lib.CheckBox", "boolean");
        typeMap.put("org.prinevik.apps.form.lib.Grid", "grid");
        typeMap.put("org.prinevik.apps.form.lib.Radio", "radio");
        typeMap.put("org.prinevik.plugin.enterprise.ImageUpload", "image_upload");
        typeMap.put("org.prinevik.plugin.enterprise.RichTextEditorField", "rich_text");
        typeMap.put("org.prinevik.plugin.enterprise.Signature", "signature");
        typeMap.put("org.prinevik.apps.form.lib.CustomHTML", "calculation_date");

        return typeMap.getOrDefault(className, "text");
    }

    /**
     * Returns a nested map of form key, then section label, then field label, then type text.
     * Levels that are not the expected Map or List are skipped, so malformed parts drop out
     * instead of failing.
     */
    public Map<String, Map<String, Map<String, String>>> driver() {
        Map<String, Map<String, Map<String, String>>> formMapping = new HashMap<>();
        LogUtil.info(TAG, "Processing " + jsonDictionary.size() + " forms");

        for (Map.Entry<String, Object> formEntry : jsonDictionary.entrySet()) {
            String formKey = formEntry.getKey();
            Object formValueObj = formEntry.getValue();

            if (!(formValueObj instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> formValue = (Map<String, Object>) formValueObj;

            Object formObj = formValue.get("form");
            if (!(formObj instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> form = (Map<String, Object>) formObj;

            Object elementsObj = form.get("elements");
            if (!(elementsObj instanceof List)) continue;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> sections = (List<Map<String, Object>>) elementsObj;

            Map<String, Map<String, String>> formSection = new HashMap<>();

            for (Map<String, Object> section : sections) {
                // Fields are gathered for the whole section, across all its columns. They are kept
                // only if the section has a non-blank id (checked below); otherwise they are
                // discarded.
                Map<String, String> fields = new HashMap<>();

                Object sectionElementsObj = section.get("elements");
                if (!(sectionElementsObj instanceof List)) continue;
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> columns = (List<Map<String, Object>>) sectionElementsObj;

                for (Map<String, Object> column : columns) {
                    Object columnElementsObj = column.get("elements");
                    if (!(columnElementsObj instanceof List)) continue;
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> columnFields = (List<Map<String, Object>>) columnElementsObj;

                    for (Map<String, Object> field : columnFields) {
                        // className may be null, in which case determineFieldType returns "text".
                        String className = (String) field.get("className");
                        Object propertiesObj = field.get("properties");

                        if (!(propertiesObj instanceof Map)) continue;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> properties = (Map<String, Object>) propertiesObj;

                        String fieldId = (String) properties.get("id");
                        // Fields without an id are skipped, since the id is the source of the
                        // label.
                        if (fieldId == null || fieldId.trim().isEmpty()) continue;

                        // Labels come from the id. If two fields in one section produce the same
                        // label, the later one overwrites the earlier one in the HashMap.
                        String label = StringUtils.returnStringDeslugify(fieldId);
                        String fieldType = determineFieldType(className, properties);

                        // Select boxes without a recognised binder, radios and grids are all
                        // reported as "select_box". The detail is chosen in this order: inline
                        // option labels, then a form or user binder, then placeholder values.
                        // Binder-backed select boxes skip this branch and keep their own type
                        // word.
                        if (fieldType.equals("select_box_options") || fieldType.equals("radio") || fieldType.equals("grid")) {
                            fieldType = "select_box";

                            Object optionsObj = properties.get("options");
                            if (optionsObj instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Map<String, Object>> options = (List<Map<String, Object>>) optionsObj;

                                // An empty options list falls through to the binder check. Null
                                // labels are left out, so a list whose labels are all null gives
                                // "select_box ()".
                                if (!options.isEmpty()) {
                                    List<String> optionLabels = new ArrayList<>();
                                    for (Map<String, Object> option : options) {
                                        String optionLabel = (String) option.get("label");
                                        if (optionLabel != null) {
                                            optionLabels.add(optionLabel);
                                        }
                                    }
                                    // For example, options labelled Yes and No give "select_box
                                    // (Yes, No)".
                                    String optionsString = String.join(", ", optionLabels);
                                    fields.put(label, fieldType + " (" + optionsString + ")");
                                    continue;
                                }
                            }

                            Object optionsBinderObj = properties.get("optionsBinder");
                            if (optionsBinderObj instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> optionsBinder = (Map<String, Object>) optionsBinderObj;

                                String binderType = (String) optionsBinder.get("className");

                                if ("org.prinevik.apps.form.lib.FormOptionsBinder".equals(binderType) ||
                                        "org.prinevik.plugin.enterprise.UserOptionsBinder".equals(binderType)) {

                                    Object binderPropertiesObj = optionsBinder.get("properties");
                                    if (binderPropertiesObj instanceof Map) {
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> binderProperties = (Map<String, Object>) binderPropertiesObj;

                                        // A missing formDefId defaults to "", for which
                                        // getFormNameByFormId returns null. With idColumn "id" the
                                        // stored text is then "select_box (null - id)".
                                        String formDefId = (String) binderProperties.getOrDefault("formDefId", "");
                                        String formName = getFormNameByFormId(formDefId);
                                        String idColumn = (String) binderProperties.getOrDefault("idColumn", "");

                                        fields.put(label, fieldType + " (" + formName + " - " + idColumn + ")");
                                        continue;
                                    }
                                }
                            }

                            // Reached when neither inline options nor a usable binder were found.
                            fields.put(label, fieldType + " (Dummy Value 1, Dummy Value 2, Dummy Value 3)");
                        } else {
                            fields.put(label, fieldType);
                        }
                    }
                }

                Object sectionPropertiesObj = section.get("properties");
                if (sectionPropertiesObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> sectionProperties = (Map<String, Object>) sectionPropertiesObj;

                    // Sections without a non-blank id are dropped along with all their fields.
                    // Sections whose ids produce the same label replace one another.
                    String sectionId = (String) sectionProperties.get("id");
                    if (sectionId != null && !sectionId.trim().isEmpty()) {
                        String sectionLabel = StringUtils.returnStringDeslugify(sectionId);
                        formSection.put(sectionLabel, fields);
                    }
                }
            }

            // Added even when no section survived, so each form with an elements list appears,
            // possibly with an empty map.
            formMapping.put(formKey, formSection);
        }

        LogUtil.info(TAG, "Processed forms into simplified structure");
        return formMapping;
    }

    public String getJsonString() {
        return formJsonString;
    }

    public Map<String, Object> getJsonDictionary() {
        // Returns the stored map itself, so changes made by a caller affect later driver and
        // getFormNameByFormId calls.
        return jsonDictionary;
    }
}
