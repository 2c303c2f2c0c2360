/*
 * Reads a bundled JSON resource of form-element templates, parses it into a map and hands out its
 * top-level sections through one getter per element kind. Field initializers run first, so the
 * resource text is loaded before the constructor parses it, and getInstance caches the first
 * instance it builds. Every getter reads the same map, so a failed parse leaves them all facing a
 * null map.
 */
package org.prinevik.ai.designer.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.prinevik.ai.designer.AiDesigner;
import org.prinevik.apps.app.service.AppUtil;

public class AiDesignerMappings {
    /**
     * Set lazily by getInstance. The constructor is still public, so other code can build separate
     * instances, and each one reads and parses the resource again.
     */
    private static AiDesignerMappings instance;
    
    /**
     * Because this field has the same name as its type, the name AiDesigner in the initializer
     * below resolves to this field. It is created at class initialization, so it already exists
     * when any instance initializer runs.
     */
    public static final AiDesigner AiDesigner = new AiDesigner();
        
    /**
     * Runs on every construction before the constructor body, so mappingsJson is already set when
     * it is parsed; the other arguments are passed through as they stand.
     */
    String mappingsJson = AppUtil.readPluginResource(AiDesigner.getClassName(), "resources/AiDesignerMappings.json", null, true, "message/ai/AiDesigner"); 
    
    /**
     * Holds the parsed top-level object. It stays null if the resource could not be parsed, and
     * then every getter below throws a NullPointerException.
     */
    Map<String, Object> mappings;
    
    public AiDesignerMappings() {
        try {
            ObjectMapper mapper = new ObjectMapper();  
            // Jackson turns JSON objects into maps and arrays into lists, so nested sections come
            // back as Map values that the getters cast. A parse error is printed and swallowed
            // here rather than propagated.
            mappings = mapper.readValue(mappingsJson, Map.class);
        } catch (Exception e) {
            e.printStackTrace();
        }     
    }
    
    /**
     * synchronized makes the null check and the assignment one step, so concurrent first calls
     * share one instance. An instance whose parse failed is cached just the same and is never
     * rebuilt.
     */
    public static synchronized AiDesignerMappings getInstance() {
        if (instance == null) {
            instance = new AiDesignerMappings();
        }
        return instance;
    }

    /**
     * Each getter looks up one fixed top-level key and casts its value to a map. An absent key
     * gives null, and a value that is not a JSON object raises ClassCastException at this cast.
     */
    public Map<String, Object> getBooleanFormat() {
        return (Map<String, Object>) mappings.get("boolean_format");
    }
    
    public Map<String, Object> getCalculationFormat() {
        return (Map<String, Object>) mappings.get("calculation_format");
    }
    
    public Map<String, Object> getCalculationDateFormat() {
        return (Map<String, Object>) mappings.get("calculation_date_format");
    }
    
    public Map<String, Object> getDateFormat() {
        return (Map<String, Object>) mappings.get("date_format");
    }
    
    public Map<String, Object> getTimeFormat() {
        return (Map<String, Object>) mappings.get("time_format");
    }

    public Map<String, Object> getDateTimeFormat() {
        return (Map<String, Object>) mappings.get("date_time_format");
    }
    
    /**
     * This key is exactly "file_upload", without the _format suffix the other keys carry, so the
     * resource must use that name.
     */
    public Map<String, Object> getFileUploadFormat() {
        return (Map<String, Object>) mappings.get("file_upload");
    }
    
    public Map<String, Object> getHiddenFormat() {
        return (Map<String, Object>) mappings.get("hidden_format");
    }
    
    public Map<String, Object> getIdGeneratorFormat() {
        return (Map<String, Object>) mappings.get("id_generator_format");
    }
    
    public Map<String, Object> getImageUploadFormat() {
        return (Map<String, Object>) mappings.get("image_upload_format");
    }
    
    public Map<String, Object> getRichTextFormat() {
        return (Map<String, Object>) mappings.get("rich_text_format");
    }
    
    public Map<String, Object> getSignatureFormat() {
        return (Map<String, Object>) mappings.get("signature_format");
    }
    
    public Map<String, Object> getNumberFormat() {
        return (Map<String, Object>) mappings.get("number_format");
    }
    
    public Map<String, Object> getSelectBoxBinderFormat() {
        return (Map<String, Object>) mappings.get("select_box_binder_format");
    }
    
    public Map<String, Object> getSelectBoxOptionsFormat() {
        return (Map<String, Object>) mappings.get("select_box_options_format");
    }
    
    public Map<String, Object> getSelectBoxUsersFormat() {
        return (Map<String, Object>) mappings.get("select_box_users_format");
    }
    
    public Map<String, Object> getGridFormat() {
        return (Map<String, Object>) mappings.get("grid_format");
    }
    
    public Map<String, Object> getSpreadsheetFormat() {
        return (Map<String, Object>) mappings.get("spreadsheet_format");
    }
    
    public Map<String, Object> getRadioBinderFormat() {
        return (Map<String, Object>) mappings.get("radio_binder_format");
    }
    
    public Map<String, Object> getRadioOptionsFormat() {
        return (Map<String, Object>) mappings.get("radio_options_format");
    }
    
    public Map<String, Object> getRadioUsersFormat() {
        return (Map<String, Object>) mappings.get("radio_users_format");
    }
    
    public Map<String, Object> getTextAreaFormat() {
        return (Map<String, Object>) mappings.get("text_area_format");
    }
    
    public Map<String, Object> getTextFormat() {
        return (Map<String, Object>) mappings.get("text_format");
    }
    
    public Map<String, Object> getPasswordFormat() {
        return (Map<String, Object>) mappings.get("password_format");
    }
    
    public Map<String, Object> getCaptchaFormat() {
        return (Map<String, Object>) mappings.get("captcha_format");
    }
    
    public Map<String, Object> getCustomHtmlFormat() {
        return (Map<String, Object>) mappings.get("custom_html_format");
    }
    
    public Map<String, Object> getMultiPageFormFormat() {
        return (Map<String, Object>) mappings.get("multi_page_form_format");
    }

    public Map<String, Object> getFormSectionFormat() {
        return (Map<String, Object>) mappings.get("form_section_format");
    }
    
    public Map<String, Object> getFormColumnFormat() {
        return (Map<String, Object>) mappings.get("form_column_format");
    }
    
    public Map<String, Object> getFormFormat() {
        return (Map<String, Object>) mappings.get("form_format");
    }

    public Map<String, Object> getFormLinearFormat() {
        return (Map<String, Object>) mappings.get("form_linear_format");
    }
    
    /**
     * Returns the live map rather than a copy, so any change made through it is seen by every
     * caller of the shared instance.
     */
    public Map<String, Object> getMappings() {
        return mappings;
    }

}
