package org.prinevik.ai.config.config;

import java.util.List;

import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.property.model.PropertyEditable;

/**
 * Providers are plugins whose settings form is described by JSON field definitions instead of
 * property options.
 */
public interface AIConfigProvider extends Plugin, PropertyEditable {
    
    /**
     * Returns the unique provider name (e.g., "OpenAI")
     * 
     * @return The provider name
     */
    String getProviderName();
    
    /**
     * Returns the supported categories for this provider
     * 
     * @return List of supported category names
     */
    List<String> getSupportedCategories();
    
    /**
     * Returns the field definitions for the create/edit form
     * This allows plugins to dynamically define what fields they need
     * 
     * @return JSON string containing field definitions
     */
    public String getCreateFormFields();

    /**
     * Returns the edit form fields as JSON.
     * By default the create form fields are used for editing.
     * Override this method to define edit-specific fields.
     * 
     * @return JSON string containing edit form field definitions
     */
    default String getEditFormFields() {
        // A provider that defines only create fields gets the same form for create and edit.
        return getCreateFormFields();
    }

}
