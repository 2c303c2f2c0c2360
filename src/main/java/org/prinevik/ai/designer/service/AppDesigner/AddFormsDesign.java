/*
 * Asks the LLM for new form designs from a text query or images, merges them into forms designed
 * earlier, and runs the merged set through ProcessCorrection. The constructor checks that at least
 * one input exists and fills the prompt template once. generateFormsDesign() sends that prompt
 * with the images and parses the reply into a form-name-to-definition map, optionally folded into
 * one form. driver() retries the whole sequence with linear backoff. It returns an
 * AddFormsDesignResult whose Prinevik forms keep activity_names from the previous ones.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

public class AddFormsDesign extends WorkflowManagerAbstract {
    private static final String TAG = AddFormsDesign.class.getName();

    private String query;
    private List<String> imageBase64List;
    private List<String> imageUrlList;
    /**
     * Built once in the constructor; every attempt in driver() sends the same text.
     */
    private String prompt;
    /**
     * Starts empty and is set to the merged form names only by driver().
     */
    private List<String> forms;
    /**
     * Forms designed so far; driver() replaces this with a merged copy on each attempt, so forms
     * merged in a failed attempt remain merged for the next one.
     */
    private Map<String, Object> designedForms;
    /**
     * Prior Prinevik forms, read only as the source of activity_names; driver() never replaces
     * this field.
     */
    private Map<String, Object> prinevikDesignedForms;
    private boolean returnSingleForm;

    public AddFormsDesign(String query, List<String> imageUrlList, List<String> imageBase64List, 
                          Map<String, Object> designedForms, Map<String, Object> prinevikDesignedForms) throws Exception {
        this(query, imageUrlList, imageBase64List, designedForms, prinevikDesignedForms, false);
    }

    public AddFormsDesign(String query, List<String> imageUrlList, List<String> imageBase64List, 
                          Map<String, Object> designedForms, Map<String, Object> prinevikDesignedForms, 
                          boolean returnSingleForm) throws Exception {
        super();

        // A query of only whitespace counts as absent, so a blank query with no images fails here.
        boolean hasQuery = (query != null && !query.trim().isEmpty());
        boolean hasImageBase64 = (imageBase64List != null && !imageBase64List.isEmpty());
        boolean hasImageUrl = (imageUrlList != null && !imageUrlList.isEmpty());
        if (!hasQuery && !hasImageBase64 && !hasImageUrl) {
            throw new IllegalArgumentException(
                "Either one of Query, Image file or Image URL is required to complete this request."
            );
        }

        this.query = query;
        // Null image lists become empty lists, so generateText always receives non-null lists.
        this.imageBase64List = imageBase64List != null ? imageBase64List : new ArrayList<>();
        this.imageUrlList = imageUrlList != null ? imageUrlList : new ArrayList<>();

        Prompts prompts = new Prompts();
        // A query takes precedence: with both a query and images, the text prompt is used and the
        // images still go along in the request. The image prompt is chosen only when there is no
        // query. Both templates fill {allowed_form_types} from config.
        if (!hasQuery)
            this.prompt = prompts.forms_design_from_image_prompt.replace("{allowed_form_types}", config.getAllowedFormFieldTypes());
        else
            this.prompt = prompts.add_forms_design_from_text_prompt.replace("{query}", query).replace("{allowed_form_types}", config.getAllowedFormFieldTypes());
            
        this.forms = new ArrayList<>();
        this.designedForms = designedForms != null ? designedForms : new HashMap<>();
        this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
        this.returnSingleForm = returnSingleForm;

        LogUtil.info(TAG, "Initialized AddFormsDesignFromImageOrQuery with " + 
            (hasQuery ? "query" : "images") + ", returnSingleForm: " + returnSingleForm);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> generateFormsDesign() throws Exception {
        LogUtil.info(TAG, "Generating forms design from " + 
            (query != null && !query.trim().isEmpty() ? "query" : "images"));

        Map<String, Object> result = llmService.generateText(
            prompt, 
            imageBase64List, 
            imageUrlList
        );

        String response = (String) result.get("text");
        Map<String, Object> formsJson = StringUtils.parseTextWithLlmAssistance(llmService, response);

        LogUtil.info(TAG, "Parsed form JSON: " + formsJson);

        Object formsObj = formsJson.get("forms");
        Map<String, Object> forms = new HashMap<>();

        if (formsObj instanceof Map) {
            forms = (Map<String, Object>) formsObj;
        } else if (formsObj instanceof List) {
            // Convert list of form objects to map
            List<Map<String, Object>> formsList = (List<Map<String, Object>>) formsObj;
            for (Map<String, Object> formDoc : formsList) {
                forms.putAll(formDoc);
            }
        }

        if (!returnSingleForm) {
            return forms;
        }

        // If return_single_form is true, combine all forms into a single form
        if (forms.size() == 1) {
            // Already single form, return as is
            return forms;
        }

        // Combine multiple forms into one
        Map<String, Object> combinedForms = new HashMap<>();
        
        // The field maps of all forms are merged into one, and entries that are not maps are
        // dropped. A field name found in two forms keeps the value from whichever comes later in
        // HashMap iteration. For {"A": {f1}, "B": {f2}}, the result is one form holding f1 and f2.
        for (Object formDetails : forms.values()) {
            if (formDetails instanceof Map) {
                Map<String, Object> formDetailsMap = (Map<String, Object>) formDetails;
                combinedForms.putAll(formDetailsMap);
            }
        }

        // Join form names with " & " separator
        String joinedFormName = String.join(" & ", forms.keySet());
        // The key order follows HashMap iteration, so the joined name may read "B & A" rather than
        // "A & B".
        Map<String, Object> singleFormResult = new HashMap<>();
        singleFormResult.put(joinedFormName, combinedForms);

        LogUtil.info(TAG, "Combined " + forms.size() + " forms into single form: " + joinedFormName);
        return singleFormResult;
    }

    @Override
    public AddFormsDesignResult driver() {
        // A maxAttempts of zero or less skips the loop and throws with a null cause.
        int maxAttempts = config.getMaxAttempts();
        Exception lastException = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Add forms design attempt " + attempt + " of " + maxAttempts);
                Map<String, Object> newForms = generateFormsDesign();
                // Copying first leaves the map given to the constructor unmodified; putAll then
                // lets a new form replace an earlier one of the same name.
                this.designedForms = new HashMap<>(this.designedForms);
                this.designedForms.putAll(newForms);
                this.forms = new ArrayList<>(this.designedForms.keySet());
                // Create ProcessCorrection instance with previous forms
                ProcessCorrection processCorrection = new ProcessCorrection(
                    this.forms, null, null, this.designedForms, false
                );
                // Execute the correction workflow
                ProcessCorrection.ProcessCorrectionResult correctionResult = processCorrection.driver();
                // The returned result uses ProcessCorrection's output rather than this.forms or
                // this.designedForms.
                List<String> forms = correctionResult.getForms();
                Map<String, Object> designedForms = correctionResult.getDesignedForms();
                Map<String, Object> newPrinevikDesignedForms = correctionResult.getPrinevikDesignedForms();

                // Merge activity_names from old prinevikForms to new prinevikForms
                Map<String, Object> oldPrinevikDesignedForms = this.prinevikDesignedForms;
                // Carries "activity_names" from the previous Prinevik form to the new one of the same
                // name, but only when both are maps and the old value is non-null. The new map
                // from the correction result is modified in place.
                for (Map.Entry<String, Object> entry : newPrinevikDesignedForms.entrySet()) {
                    String formName = entry.getKey();
                    Object formData = entry.getValue();
                    
                    if (oldPrinevikDesignedForms.containsKey(formName) && 
                        formData instanceof Map && 
                        oldPrinevikDesignedForms.get(formName) instanceof Map) {

                        Map<String, Object> newFormData = (Map<String, Object>) formData;
                        Map<String, Object> oldFormData = (Map<String, Object>) oldPrinevikDesignedForms.get(formName);

                        // Copy activity_names from the old form data, if present
                        Object activityNames = oldFormData.get("activity_names");
                        if (activityNames != null) {
                            newFormData.put("activity_names", activityNames);
                            LogUtil.debug(TAG, "Preserved activity_names for form: " + formName);
                        }
                    }
                }

                LogUtil.info(TAG, "Successfully added forms design with " + forms.size() + " forms");
                return new AddFormsDesignResult(forms, designedForms, newPrinevikDesignedForms);

            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());

                // No sleep follows the last failed attempt: with three attempts, the waits are
                // 1000 ms and then 2000 ms before the final exception.
                if (attempt < maxAttempts) {
                    try {
                        long sleepTime = 1000L * attempt; // Simple linear backoff
                        LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                        Thread.sleep(sleepTime );
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before aborting so callers can still see it;
                        // no further attempts run.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }

        throw new RuntimeException("Failed to add forms design after " + maxAttempts + " attempts", lastException);
    }

    // Result of the add forms design workflow
    public static class AddFormsDesignResult {
        private List<String> forms;
        private Map<String, Object> designedForms;
        private Map<String, Object> prinevikDesignedForms;

        /**
         * Nulls become empty collections, so the getters never return null; non-null arguments are
         * stored as given.
         */
        public AddFormsDesignResult(List<String> forms, Map<String, Object> designedForms, Map<String, Object> prinevikDesignedForms) {
            this.forms = forms != null ? forms : new ArrayList<>();
            this.designedForms = designedForms != null ? designedForms : new HashMap<>();
            this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
        }

        public List<String> getForms() {
            return forms;
        }

        public Map<String, Object> getDesignedForms() {
            return designedForms;
        }

        public Map<String, Object> getPrinevikDesignedForms() {
            return prinevikDesignedForms;
        }

        @Override
        public String toString() {
            // Prints only the map keys, so form definitions stay out of log lines.
            return "AddFormsDesignResult{" +
                    "forms=" + forms +
                    ", designedForms=" + designedForms.keySet() +
                    ", prinevikDesignedForms=" + prinevikDesignedForms.keySet() +
                    '}';
        }
    }

    // Getters for accessing instance variables
    public List<String> getForms() {
        // Empty until driver() reaches the merge step; it then holds the merged names, which may
        // differ from the corrected names in the result.
        return forms;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getImageBase64List() {
        return imageBase64List;
    }

    public List<String> getImageUrlList() {
        return imageUrlList;
    }

    public Map<String, Object> getDesignedForms() {
        // Holds the merged map from the latest attempt, taken before correction.
        return designedForms;
    }

    public Map<String, Object> getPrinevikDesignedForms() {
        return prinevikDesignedForms;
    }

    public boolean isReturnSingleForm() {
        return returnSingleForm;
    }
}
