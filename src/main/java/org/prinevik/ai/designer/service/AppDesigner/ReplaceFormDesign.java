/*
 * Replaces one existing form design with newly generated designs and keeps the form maps, the raw
 * transitions text and its parsed steps consistent. driver asks a RemoveFormDesign helper whether
 * the form exists and whether the process design uses it. In either case an AddFormsDesign run
 * produces the new design, and the old form is then removed through a fresh RemoveFormDesign built
 * on the updated maps. When the form is tied to the process, exactly one new form may be added: it
 * inherits the old form's activity_names and takes its place in the transitions. Two or more new
 * forms are removed again and end in an exception.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.commons.util.LogUtil;

public class ReplaceFormDesign extends WorkflowManagerAbstract {
    private static final String TAG = ReplaceFormDesign.class.getName();

    // Instance attributes
    private String formToReplace;
    private String query;
    private List<String> imageBase64List;
    private List<String> imageUrlList;
    /**
     * Keyed by form name; its key set on entry is the baseline that getDictDifference compares
     * against to find which forms the add step created.
     */
    private Map<String, Object> designedForms;
    private Map<String, Object> prinevikDesignedForms;
    /**
     * Raw transitions text, rewritten by updateTransitionsAndTransitionsParsed; unlike the maps,
     * it stays null when given null.
     */
    private String transitions;
    /**
     * Parsed transitions; only a "steps" list of maps whose "form" values are lists gets
     * rewritten.
     */
    private Map<String, Object> transitionsParsed;
    /**
     * Starts as the key list of designedForms and is reassigned whenever the maps are, so it
     * follows their keys.
     */
    private List<String> forms;

    public ReplaceFormDesign(String formToReplace,
                            String query,
                            List<String> imageBase64List,
                            List<String> imageUrlList,
                            Map<String, Object> designedForms,
                            Map<String, Object> prinevikDesignedForms,
                            String transitions,
                            Map<String, Object> transitionsParsed) throws Exception {
        this.formToReplace = formToReplace;
        this.query = query;
        // Null collections become empty ones so driver and the helpers can call keySet and get
        // without null checks; the transitions string is stored as given.
        this.imageBase64List = imageBase64List != null ? imageBase64List : new ArrayList<>();
        this.imageUrlList = imageUrlList != null ? imageUrlList : new ArrayList<>();
        this.designedForms = designedForms != null ? designedForms : new HashMap<>();
        this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
        this.transitions = transitions;
        this.transitionsParsed = transitionsParsed != null ? transitionsParsed : new HashMap<>();
        // Copies the key set into a list in the map's iteration order; later changes to
        // designedForms do not reach this list until it is reassigned.
        this.forms = new ArrayList<>(this.designedForms.keySet());

        LogUtil.info(TAG, "Initialized ReplaceFormDesign for form: " + formToReplace);
    }

    @Override
    public ReplaceFormDesignResult driver() throws Exception {
        // Use this.designedForms and this.prinevikDesignedForms throughout
        RemoveFormDesign removeFormDesignObject = new RemoveFormDesign(designedForms, prinevikDesignedForms, Arrays.asList(formToReplace));
        // This helper is built on the maps as they were on entry and serves the existence and
        // process-design checks and the revert loop; the final removal uses a new helper built
        // after the maps change.
        AddFormsDesign addFormDesignObject = new AddFormsDesign(query, imageUrlList, imageBase64List, designedForms, prinevikDesignedForms);

        boolean cantReplaceFormWithMultipleFormInProcessDesign = false;

        // When the form is absent neither branch runs, so the maps and transitions come back
        // unchanged and the success message is still logged.
        if (removeFormDesignObject.checkFormExists(formToReplace)) {
            if (removeFormDesignObject.isFormTiedWithProcessDesign(new HashSet<>(Arrays.asList(formToReplace)))) {
                LogUtil.info(TAG, "Form '" + formToReplace + "' is tied to process design");

                AddFormsDesign.AddFormsDesignResult addResult = addFormDesignObject.driver();
                // Only keys new in the add result count, so forms stored under an existing name
                // are not part of the difference; e.g. original keys {A, B} and result keys {A, B,
                // C} give {C}.
                Map<String, Object> dictDifference = getDictDifference(designedForms, addResult.getDesignedForms());

                // More than one new form cannot take a single slot in the process design, so each
                // one is removed again and the flag set here makes driver throw after the branch
                // ends.
                if (dictDifference.size() > 1) {
                    LogUtil.warn(TAG, "Attempted to replace with " + dictDifference.size() + " forms. Reverting...");
                    for (String formName : dictDifference.keySet()) {
                        removeFormDesignObject.removeFormDesign(formName);
                    }
                    cantReplaceFormWithMultipleFormInProcessDesign = true;
                } else {
                    // Single form designed replacement case
                    String replacementForm = dictDifference.keySet().iterator().next();
                    // With exactly one new key this is the replacement form; with no new key,
                    // next() above throws NoSuchElementException.
                    LogUtil.info(TAG, "Replacing '" + formToReplace + "' with '" + replacementForm + "'");

                    // Update instance attributes immediately
                    this.forms = addResult.getForms();
                    this.designedForms = addResult.getDesignedForms();
                    this.prinevikDesignedForms = addResult.getPrinevikDesignedForms();
                    
                    // Update forms and designedForms
                    updateDesignedFormsAndPrinevikDesignedForms(replacementForm);


                    // Update transitions
                    updateTransitionsAndTransitionsParsed(replacementForm);

                    // Remove old form
                    removeFormDesignObject = new RemoveFormDesign(this.designedForms, this.prinevikDesignedForms, Arrays.asList(formToReplace));
                    // Runs on the maps left by updateDesignedFormsAndPrinevikDesignedForms, and
                    // its result becomes the final state.
                    RemoveFormDesign.RemoveFormDesignResult removeResult = removeFormDesignObject.driver();
                    this.forms = removeResult.getForms();
                    this.designedForms = removeResult.getDesignedForms();
                    this.prinevikDesignedForms = removeResult.getPrinevikDesignedForms();
                }
            } else {
                LogUtil.info(TAG, "Form '" + formToReplace + "' is not tied to process design");

                // Without process-design ties no transitions change, so the add result is taken
                // whole and the old form is removed from it; any number of new forms is accepted
                // here.
                AddFormsDesign.AddFormsDesignResult addResult = addFormDesignObject.driver();
                
                forms = addResult.getForms();
                designedForms = addResult.getDesignedForms();
                prinevikDesignedForms = addResult.getPrinevikDesignedForms();

                removeFormDesignObject = new RemoveFormDesign(designedForms, prinevikDesignedForms, Arrays.asList(formToReplace));
                RemoveFormDesign.RemoveFormDesignResult removeResult = removeFormDesignObject.driver();
                forms = removeResult.getForms();
                designedForms = removeResult.getDesignedForms();
                prinevikDesignedForms = removeResult.getPrinevikDesignedForms();
            }
        }

        // The exception is raised only after the revert loop has removed every added form.
        if (cantReplaceFormWithMultipleFormInProcessDesign) {
            throw new RuntimeException("Can't replace a Form Design that ties with the Process Design with two or more Form Design.");
        }

        LogUtil.info(TAG, "Successfully replaced form '" + formToReplace + "'");
        // The result hands out the same map and list objects that the fields hold.
        return new ReplaceFormDesignResult(this.forms, this.designedForms, this.prinevikDesignedForms, this.transitions, this.transitionsParsed);
    }

    /**
     * Returns the entries of dict2 whose keys are absent from dict1, carrying dict2's values;
     * neither input is changed.
     */
    public static Map<String, Object> getDictDifference(Map<String, Object> dict1, Map<String, Object> dict2) {
        Set<String> keysDict1 = dict1.keySet();
        Set<String> keysDict2 = dict2.keySet();

        // The copy matters because keySet is a live view, so calling removeAll on it directly
        // would delete entries from dict2.
        Set<String> uniqueToDict2 = new HashSet<>(keysDict2);
        uniqueToDict2.removeAll(keysDict1);

        Map<String, Object> difference = new HashMap<>();
        for (String key : uniqueToDict2) {
            difference.put(key, dict2.get(key));
        }

        return difference;
    }

    /**
     * Moves the old form's activity_names onto the replacement form and drops the old form from
     * both maps, then stores the new maps and a new key list in the fields.
     */
    private void updateDesignedFormsAndPrinevikDesignedForms(String replacementForm) {
        // Clone the latest prinevikDesignedForms and designedForms
        Map<String, Object> clonePrinevikDesignedForms = new HashMap<>(this.prinevikDesignedForms);
        // The HashMap copies are shallow, so the replacement form's inner map is the same object
        // as in the source map and the put below changes it there too.
        Map<String, Object> cloneDesignedForms = new HashMap<>(this.designedForms);

        // Transfer activity_names from old form to replacement form
        Object replacementFormDataObj = clonePrinevikDesignedForms.get(replacementForm);
        Object oldFormDataObj = clonePrinevikDesignedForms.get(formToReplace);

        // The transfer happens only when both entries are maps; otherwise the replacement keeps
        // its own data, and the old entry is removed either way.
        if (replacementFormDataObj instanceof Map && oldFormDataObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> replacementFormData = (Map<String, Object>) replacementFormDataObj;
            @SuppressWarnings("unchecked")
            Map<String, Object> oldFormData = (Map<String, Object>) oldFormDataObj;
            
            // If the old form has no activity_names, null is stored on the replacement form.
            replacementFormData.put("activity_names", oldFormData.get("activity_names"));
            LogUtil.info(TAG, "Transferred activity_names from '" + formToReplace + "' to '" + replacementForm + "'");
        }

        // Remove old form from both dicts
        clonePrinevikDesignedForms.remove(formToReplace);
        cloneDesignedForms.remove(formToReplace);

        // Update instance attributes
        this.forms = new ArrayList<>(cloneDesignedForms.keySet());
        this.designedForms = cloneDesignedForms;
        this.prinevikDesignedForms = clonePrinevikDesignedForms;
        
        LogUtil.debug(TAG, "Updated forms: replaced '" + formToReplace + "' with '" + replacementForm + "'");
    }

    /**
     * Renames the replaced form to the replacement form in both the raw transitions text and the
     * parsed steps, leaving other names alone.
     */
    private void updateTransitionsAndTransitionsParsed(String replacementForm) {
        // Update transitions string
        String cloneTransitions = this.transitions;
        // Replaces every occurrence of "- " followed by the whole old name, bare (ending the line,
        // or followed by a comment or colon) or quoted as the designer's YAML writer quotes it.
        cloneTransitions = cloneTransitions.replaceAll("(?m)- " + Pattern.quote(formToReplace) + "(?=[ \\t]*(?:$|#|:))",
                        Matcher.quoteReplacement("- " + replacementForm))
                .replace("- \"" + formToReplace + "\"", "- \"" + replacementForm + "\"");
        // Pattern.quote makes the old name match literally, and Matcher.quoteReplacement stops a $
        // or backslash in the new name being read as a group reference; with old "Leave" and new
        // "Leave V2", "- Leave:" becomes "- Leave V2:" while "- Leave Request" is kept.
        this.transitions = cloneTransitions;

        // Update transitionsParsed
        Object stepsObj = this.transitionsParsed.get("steps");
        if (stepsObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> steps = (List<Map<String, Object>>) stepsObj;
            for (Map<String, Object> step : steps) {
                Object formObj = step.get("form");
                if (formObj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<String> formList = (List<String>) formObj;
                    // Every entry equal to the old name is swapped; e.g. ["A", "Old"] becomes
                    // ["A", "New"] when Old is replaced with New.
                    List<String> updatedFormList = formList.stream()
                            .map(f -> f.equals(formToReplace) ? replacementForm : f)
                            .collect(Collectors.toList());
                    step.put("form", updatedFormList);
                }
            }
        }
        
        LogUtil.info(TAG, "Updated transitions with replacement form: " + replacementForm);
    }
    /**
     * Result container for ReplaceFormDesign operation
     */
    public static class ReplaceFormDesignResult {
        private List<String> forms;
        private Map<String, Object> designedForms;
        private Map<String, Object> prinevikDesignedForms;
        private String transitions;
        private Map<String, Object> transitionsParsed;

        public ReplaceFormDesignResult(List<String> forms,
                                       Map<String, Object> designedForms,
                                       Map<String, Object> prinevikDesignedForms,
                                       String transitions,
                                       Map<String, Object> transitionsParsed) {
            // Null lists and maps default to empty ones, while transitions stays null if given
            // null.
            this.forms = forms != null ? forms : new ArrayList<>();
            this.designedForms = designedForms != null ? designedForms : new HashMap<>();
            this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
            this.transitions = transitions;
            this.transitionsParsed = transitionsParsed != null ? transitionsParsed : new HashMap<>();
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

        public String getTransitions() {
            return transitions;
        }

        public Map<String, Object> getTransitionsParsed() {
            return transitionsParsed;
        }

        @Override
        public String toString() {
            // Only the key sets of the two form maps are printed, not their design contents; the
            // transitions text and parsed map are printed whole.
            return "ReplaceFormDesignResult{" +
                    "forms=" + forms +
                    ", designedForms=" + designedForms.keySet() +
                    ", prinevikDesignedForms=" + prinevikDesignedForms.keySet() +
                    ", transitions='" + transitions + '\'' +
                    ", transitionsParsed=" + transitionsParsed +
                    '}';
        }
    }

    /**
     * The getters return the live fields, so values read after driver reflect the add, update and
     * removal steps.
     */
    public String getFormToReplace() {
        return formToReplace;
    }

    public Map<String, Object> getDesignedForms() {
        return designedForms;
    }

    public Map<String, Object> getPrinevikDesignedForms() {
        return prinevikDesignedForms;
    }

    public String getTransitions() {
        return transitions;
    }

    public Map<String, Object> getTransitionsParsed() {
        return transitionsParsed;
    }

    public List<String> getForms() {
        return forms;
    }
}
