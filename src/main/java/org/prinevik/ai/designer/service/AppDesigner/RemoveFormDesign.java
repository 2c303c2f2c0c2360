package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.prinevik.commons.util.LogUtil;

/**
 * The {@link RemoveFormDesign} class handles the removal of form designs,
 * refusing the removal when a form is tied to process activities.
 */
public class RemoveFormDesign {

    private static final String TAG = RemoveFormDesign.class.getName();
    
    private Map<String, Object> designedForms;
    private Map<String, Object> prinevikDesignedForms;
    private List<String> formsToRemove;
    
    /**
     * Constructor to initialize the RemoveFormDesign with required data.
     *
     * @param designedForms The map of designed forms.
     * @param prinevikDesignedForms The map of Prinevik designed forms.
     * @param formsToRemove The list of form names to remove.
     */
    public RemoveFormDesign(Map<String, Object> designedForms, 
                           Map<String, Object> prinevikDesignedForms, 
                           List<String> formsToRemove) {
        // Non-null arguments are kept by reference, so removals here also change the caller's maps
        // and list.
        this.designedForms = designedForms != null ? designedForms : new HashMap<>();
        this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
        this.formsToRemove = formsToRemove != null ? formsToRemove : new ArrayList<>();
        LogUtil.info(TAG, "Initialized RemoveFormDesign with " + this.formsToRemove.size() + " forms to remove");
    }

    /**
     * Checks if a form exists in the prinevikDesignedForms map.
     *
     * @param formName The name of the form to check.
     * @return True if the form exists, false otherwise.
     */
    public boolean checkFormExists(String formName) {
        boolean exists = prinevikDesignedForms.containsKey(formName);
        LogUtil.debug(TAG, "Form '" + formName + "' exists: " + exists);
        return exists;
    }

    /**
     * Checks if forms are tied with process designs.
     *
     * @param removalFormNames The set of form names to check.
     * @return True if any form is tied with a process design.
     */
    @SuppressWarnings("unchecked")
    public boolean isFormTiedWithProcessDesign(Set<String> removalFormNames) {
        // This is a shallow copy, so nested form maps are shared; the scan stops at the first tied
        // form.
        Map<String, Object> clonePrinevikDesignedForms = new HashMap<>(prinevikDesignedForms);
        
        for (String formName : removalFormNames) {
            // Names absent from the map, or whose data is not a map, count as not tied.
            Object formDataObj = clonePrinevikDesignedForms.get(formName);
            
            if (formDataObj instanceof Map) {
                Map<String, Object> formData = (Map<String, Object>) formDataObj;
                
                Object activityNamesObj = formData.get("activity_names");
                
                // A form is tied only when "activity_names" is a non-empty List; any other type or
                // an empty list is ignored.
                if (activityNamesObj instanceof List) {
                    List<?> activityNames = (List<?>) activityNamesObj;
                    if (!activityNames.isEmpty()) {
                        LogUtil.warn(TAG, "Form '" + formName + "' is tied to process activities: " + activityNames);
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Removes a form design from all relevant maps.
     *
     * @param formName The name of the form to remove.
     */
    public void removeFormDesign(String formName) {
        prinevikDesignedForms.remove(formName);
        designedForms.remove(formName);
        LogUtil.debug(TAG, "Removed form design: " + formName);
    }

    /**
     * Main driver method to handle removal of form designs.
     * Validates form existence and process tie-ins, then removes forms.
     *
     * @return RemoveFormDesignResult containing updated forms and design maps.
     * @throws RuntimeException if a form is tied with a process design.
     */
    public RemoveFormDesignResult driver() {
        Set<String> removalFormNamesSet = new HashSet<>(formsToRemove);
        
        // The whole removal set is checked on the first form that exists, so removal is all or
        // nothing. Either it throws before anything is removed, or every listed form goes at once
        // and later iterations skip.
        for (String formName : formsToRemove) {
            if (!checkFormExists(formName)) {
                LogUtil.warn(TAG, "Form does not exist, skipping: " + formName);
                continue;
            }
            
            // Once any listed form exists in prinevikDesignedForms, names found only in designedForms
            // are removed too. If none exist there, nothing is removed.
            if (isFormTiedWithProcessDesign(removalFormNamesSet)) {
                throw new RuntimeException("One of the Form Design is tied with the Process Design, hence can't be removed.");
            }
            else {
                // Remove all forms from formsToRemove list
                for (String formToRemove : formsToRemove) {
                    removeFormDesign(formToRemove);
                }
            }
        }
        
        // Remaining names follow the iteration order of designedForms.
        List<String> forms = new ArrayList<>(designedForms.keySet());
        LogUtil.info(TAG, "Successfully removed forms. Remaining forms: " + forms.size());
        
        // The result shares these same map instances rather than copies.
        return new RemoveFormDesignResult(forms, designedForms, prinevikDesignedForms);
    }

    /**
     * Result class containing the output of form removal operations.
     */
    public static class RemoveFormDesignResult {
        private List<String> forms;
        private Map<String, Object> designedForms;
        private Map<String, Object> prinevikDesignedForms;

        /**
         * Constructor to create RemoveFormDesignResult.
         *
         * @param forms The remaining forms after removal.
         * @param designedForms The updated designed forms map.
         * @param prinevikDesignedForms The updated Prinevik designed forms map.
         */
        public RemoveFormDesignResult(List<String> forms, 
                                     Map<String, Object> designedForms, 
                                     Map<String, Object> prinevikDesignedForms) {
            this.forms = forms != null ? forms : new ArrayList<>();
            this.designedForms = designedForms != null ? designedForms : new HashMap<>();
            this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
        }

        /**
         * Gets the remaining forms.
         *
         * @return The list of remaining form names.
         */
        public List<String> getForms() {
            return forms;
        }

        /**
         * Gets the updated designed forms map.
         *
         * @return The designed forms map.
         */
        public Map<String, Object> getDesignedForms() {
            return designedForms;
        }

        /**
         * Gets the updated Prinevik designed forms map.
         *
         * @return The Prinevik designed forms map.
         */
        public Map<String, Object> getPrinevikDesignedForms() {
            return prinevikDesignedForms;
        }

        @Override
        public String toString() {
            // Only key sets are printed, keeping form contents out of the string.
            return "RemoveFormDesignResult{" +
                    "forms=" + forms +
                    ", designedForms=" + designedForms.keySet() +
                    ", prinevikDesignedForms=" + prinevikDesignedForms.keySet() +
                    '}';
        }
    }

    /**
     * Gets the designed forms map.
     *
     * @return The designed forms map.
     */
    public Map<String, Object> getDesignedForms() {
        return designedForms;
    }

    /**
     * Gets the Prinevik designed forms map.
     *
     * @return The Prinevik designed forms map.
     */
    public Map<String, Object> getPrinevikDesignedForms() {
        return prinevikDesignedForms;
    }

    /**
     * Gets the forms to remove list.
     *
     * @return The list of form names to remove.
     */
    public List<String> getFormsToRemove() {
        return formsToRemove;
    }
}
