/*
 * Builds form definitions for a workflow by sending a filled-in prompt to the generator, then
 * reshapes the answer into nested maps of form name to category (section) to field to type. It
 * removes approval and reject elements and folds forms the process does not use either into a
 * multi-page parent as extra pages or into one process form. It then passes the forms to a
 * ProcessCorrection object and repairs the multi-page structure afterwards. Finally it converts
 * the forms with FormJsonToPrinevikForm. driver runs these steps in a fixed order and retries the
 * whole sequence on any exception. Most steps read and replace the shared fields forms,
 * multiPageMapping, hiddenFormKeys and consolidatedForms, so their order matters. A multi-page
 * parent holds a section whose "multi_page_form" entry lists child form keys, and name matching
 * ignores a leading "__MULTI_PAGE__:" and surrounding spaces.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.commons.util.LogUtil;

/**
 * The helper and config used below are inherited from WorkflowManagerAbstract rather than declared
 * here.
 */
public class FormsDesign extends WorkflowManagerAbstract {
    private static final String TAG = FormsDesign.class.getName();
    
    /**
     * Built once in the constructor, so every retry in driver sends exactly the same prompt text.
     */
    private String prompt;
    /**
     * Its form list serves as the set of forms the process uses; removeApprovalElements and driver
     * overwrite it.
     */
    private ProcessCorrection processCorrectionObject;
    /**
     * Working form map from form key to category map; it is replaced or edited by nearly every
     * step of driver.
     */
    private Map<String, Object> forms;
    private Map<String, Object> prinevikDesignedForms;
    /**
     * Maps a parent form key to its ordered child page keys; insertion order decides the fallback
     * parent in selectPrimaryMultiPageParent.
     */
    private Map<String, List<String>> multiPageMapping;
    /**
     * Form keys as they stood after approval removal and before any merging or paging.
     */
    private List<String> originalGeneratedForms;
    /**
     * Distinct child page keys of all multi-page parents, recomputed whenever the mapping is
     * rebuilt.
     */
    private List<String> hiddenFormKeys;
    /**
     * Keys of forms that applyFormCompositionRules merged into another form and removed.
     */
    private List<String> consolidatedForms;

    public FormsDesign(Object processProposal, List<String> forms, List<String> participants, String transitions, 
                       Map<String, List<String>> multiPageMapping) throws Exception {
        
        Prompts prompts = new Prompts();
        
        String processProposalStr = (processProposal instanceof String)
            ? (String) processProposal
            : processProposal.toString();
        
        // Placeholders are replaced in sequence, and the workflow text goes in first, so any later
        // placeholder text inside the proposal is also substituted; null inputs become "{}", "[]"
        // or empty text.
        this.prompt = prompts.forms_design_prompt
            .replace("{workflow}", processProposalStr)
            .replace("{multiPageMapping}", multiPageMapping != null ? multiPageMapping.toString() : "{}")
            .replace("{forms}", forms != null ? forms.toString() : "[]")
            .replace("{participants}", participants != null ? participants.toString() : "[]")
            .replace("{transitions}", transitions != null ? transitions : "")
            .replace("{allowed_form_types}", config.getAllowedFormFieldTypes());
        
        // The raw form list given here becomes the initial process form list that driver restores
        // on every attempt.
        this.processCorrectionObject = new ProcessCorrection(forms, participants, transitions, null, true);
        
        this.forms = new HashMap<>();
        this.prinevikDesignedForms = new HashMap<>();
        this.originalGeneratedForms = new ArrayList<>();
        this.hiddenFormKeys = new ArrayList<>();
        this.consolidatedForms = new ArrayList<>();
        // Only the outer map is copied; the child lists inside it are still the caller's list
        // objects.
        this.multiPageMapping = multiPageMapping != null ? new LinkedHashMap<>(multiPageMapping) : new LinkedHashMap<>();
        
        LogUtil.info(TAG, "Initialized FormsDesign");
    }
    
    /**
     * Reads the "forms" entry of the generator's answer; when it is neither a map nor a list,
     * this.forms keeps its previous value.
     */
    public Map<String, Object> generateFormsDesign() {
        LogUtil.info(TAG, "Generating forms design from process proposal and transitions");
        
        Map<String, Object> result = helper.generateFromPrompt(prompt, "forms");
        Object formsObj = result.get("forms");
        if (formsObj instanceof Map) {
            this.forms = (Map<String, Object>) formsObj;
        } else if (formsObj instanceof List) {
            // A list of maps is flattened with putAll in list order, so a key repeated later wins,
            // e.g. [{A:x},{A:y,B:z}] gives {A:y,B:z}.
            List<Map<String, Object>> formsList = (List<Map<String, Object>>) formsObj;
            this.forms = new HashMap<>();
            for (Map<String, Object> formDoc : formsList) {
                this.forms.putAll(formDoc);
            }
        }
        LogUtil.info(TAG, "Parsed form JSON: " + this.forms);
        LogUtil.info(TAG, "Generated " + this.forms.size() + " forms");
        
        return this.forms;
    }

    /**
     * Returns new maps three levels deep and leaves the input maps unchanged, except that emptied
     * forms are also taken out of the process form list; non-map values at form or category level
     * are passed through untouched.
     */
    public Map<String, Object> removeApprovalElements(Map<String, Object> forms) {
        LogUtil.info(TAG, "Removing approval elements from forms");

        Map<String, Object> cleanedForms = new HashMap<>();
        
        for (Map.Entry<String, Object> formEntry : forms.entrySet()) {
            String formName = formEntry.getKey();
            Object categoriesObj = formEntry.getValue();
            
            if (!(categoriesObj instanceof Map)) {
                cleanedForms.put(formName, categoriesObj);
                continue;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> categories = (Map<String, Object>) categoriesObj;
            Map<String, Object> cleanedCategories = new HashMap<>();
            
            for (Map.Entry<String, Object> categoryEntry : categories.entrySet()) {
                String categoryName = categoryEntry.getKey();
                Object fieldsObj = categoryEntry.getValue();
                
                // The test is a case-insensitive substring match, so "Approvals" and "Manager
                // approval" are both dropped.
                if (categoryName.toLowerCase().contains("approv")) {
                    LogUtil.debug(TAG, "Skipping approval category: " + categoryName);
                    continue;
                }
                
                if (!(fieldsObj instanceof Map)) {
                    cleanedCategories.put(categoryName, fieldsObj);
                    continue;
                }
                
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) fieldsObj;
                Map<String, Object> cleanedFields = new HashMap<>();
                
                for (Map.Entry<String, Object> fieldEntry : fields.entrySet()) {
                    String fieldName = fieldEntry.getKey();
                    Object fieldType = fieldEntry.getValue();
                    
                    if (fieldName.toLowerCase().contains("approv")) {
                        LogUtil.debug(TAG, "Skipping approval field: " + fieldName);
                        continue;
                    }
                    
                    // Choice fields are recognised from the text of their type value, e.g. a type
                    // "radio: Approve, Reject" contains "radio" and "approv" and is skipped.
                    String fieldTypeStr = fieldType.toString().toLowerCase();
                    if ((fieldTypeStr.contains("select_box") || fieldTypeStr.contains("radio"))) {
                        if (fieldTypeStr.contains("approv") || fieldTypeStr.contains("reject")) {
                            LogUtil.debug(TAG, "Skipping approval/reject select/radio field: " + fieldName);
                            continue;
                        }
                    }
                    
                    cleanedFields.put(fieldName, fieldType);
                }
                
                // A category whose fields were all removed is dropped rather than kept empty.
                if (!cleanedFields.isEmpty()) {
                    cleanedCategories.put(categoryName, cleanedFields);
                }
            }
            
            if (!cleanedCategories.isEmpty()) {
                cleanedForms.put(formName, cleanedCategories);
            } else {
                // A form left without any category is dropped from the process form list
                List<String> formsList = new ArrayList<>(this.processCorrectionObject.getForms());
                // Only an exact name match is removed from the process list; a prefixed or
                // differently spaced entry stays.
                formsList.remove(formName);
                this.processCorrectionObject.setForms(formsList);
            }
        }

        LogUtil.info(TAG, "Cleaned forms, removed approval elements");
        return cleanedForms;
    }

    /**
     * Returns the key used for all name comparisons, e.g. "__MULTI_PAGE__: Intake " becomes
     * "Intake"; null becomes an empty string.
     */
    private String normalizeFormName(String formName) {
        if (formName == null) {
            return "";
        }
        return formName.startsWith("__MULTI_PAGE__:")
                ? formName.substring("__MULTI_PAGE__:".length()).trim()
                : formName.trim();
    }

    private boolean isProcessUsedForm(String formName, Collection<String> processForms) {
        String normalized = normalizeFormName(formName);
        for (String processForm : processForms) {
            if (normalizeFormName(processForm).equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first available key whose normalized name matches; if several match, the
     * iteration order of the collection decides.
     */
    private String resolveProcessFormKey(String processForm, Collection<String> availableForms) {
        String normalized = normalizeFormName(processForm);
        for (String formKey : availableForms) {
            if (normalizeFormName(formKey).equals(normalized)) {
                return formKey;
            }
        }
        return null;
    }

    /**
     * Adds the child key to the first section whose "multi_page_form" value is a List, at most
     * once, and stops there; a missing parent or a parent without such a section is left as it is.
     */
    private void appendChildPageToParent(Map<String, Object> forms, String parentKey, String childKey) {
        Object parentObj = forms.get(parentKey);
        if (!(parentObj instanceof Map)) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> parentSections = (Map<String, Object>) parentObj;
        for (Object sectionObj : parentSections.values()) {
            if (!(sectionObj instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> section = (Map<String, Object>) sectionObj;
            Object childrenObj = section.get("multi_page_form");
            if (childrenObj instanceof List) {
                List<Object> children = (List<Object>) childrenObj;
                if (!children.contains(childKey)) {
                    children.add(childKey);
                    LogUtil.info(TAG, "Attached unused form '" + childKey
                            + "' as child page under '" + parentKey + "'");
                }
                return;
            }
        }
    }

    /**
     * Category maps are combined with putAll, so a category name present in both forms ends up
     * with the source's fields; the source form is then removed.
     */
    private void mergeFormIntoTarget(Map<String, Object> forms, String targetKey, String sourceKey) {
        if (targetKey == null || sourceKey == null || targetKey.equals(sourceKey)) {
            return;
        }

        Object targetObj = forms.get(targetKey);
        Object sourceObj = forms.get(sourceKey);
        if (!(targetObj instanceof Map) || !(sourceObj instanceof Map)) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> targetMap = (Map<String, Object>) targetObj;
        @SuppressWarnings("unchecked")
        Map<String, Object> sourceMap = (Map<String, Object>) sourceObj;
        targetMap.putAll(sourceMap);
        forms.remove(sourceKey);
    }

    private List<String> getVisibleFormKeys(Map<String, Object> forms,
                                            List<String> processForms,
                                            Map<String, List<String>> multiPageMapping) {
        LinkedHashSet<String> visible = new LinkedHashSet<>();

        if (multiPageMapping == null || multiPageMapping.isEmpty()) {
            for (String processForm : processForms) {
                String resolvedKey = resolveProcessFormKey(processForm, forms.keySet());
                if (resolvedKey != null) {
                    visible.add(resolvedKey);
                }
            }
            if (visible.isEmpty()) {
                visible.addAll(forms.keySet());
            }
            return new ArrayList<>(visible);
        }

        Set<String> childForms = new LinkedHashSet<>();
        multiPageMapping.values().forEach(childForms::addAll);

        for (String processForm : processForms) {
            String resolvedKey = resolveProcessFormKey(processForm, forms.keySet());
            if (resolvedKey != null && !childForms.contains(resolvedKey)) {
                visible.add(resolvedKey);
            }
        }

        for (String formKey : forms.keySet()) {
            if (!childForms.contains(formKey)) {
                visible.add(formKey);
            }
        }

        return new ArrayList<>(visible);
    }

    /**
     * Process form order takes priority: the first process form that matches any parent by
     * normalized name picks that parent. Otherwise the first parent in mapping order is used, and
     * null is returned only for an empty mapping.
     */
    private String selectPrimaryMultiPageParent(Map<String, List<String>> multiPageMapping,
                                                List<String> processForms) {
        for (String processForm : processForms) {
            for (String parentKey : multiPageMapping.keySet()) {
                if (normalizeFormName(parentKey).equals(normalizeFormName(processForm))) {
                    return parentKey;
                }
            }
        }
        return multiPageMapping.keySet().stream().findFirst().orElse(null);
    }

    /**
     * An exact key match is tried before the normalized comparison, so "Intake" is preferred over
     * "Intake " when both exist.
     */
    private String resolveAvailableFormKey(String desiredKey, Collection<String> availableForms) {
        if (desiredKey == null || availableForms == null || availableForms.isEmpty()) {
            return null;
        }
        if (availableForms.contains(desiredKey)) {
            return desiredKey;
        }

        String normalizedDesired = normalizeFormName(desiredKey);
        for (String formKey : availableForms) {
            if (normalizeFormName(formKey).equals(normalizedDesired)) {
                return formKey;
            }
        }
        return null;
    }

    /**
     * Copies the outer map and each form's category map, but the sections inside (field maps, page
     * lists) stay shared. Removing or replacing whole forms later does not affect the copy, but
     * editing fields inside a section does.
     */
    private Map<String, Object> deepCopyFormsMap(Map<String, Object> sourceForms) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (sourceForms == null) {
            return copy;
        }

        for (Map.Entry<String, Object> entry : sourceForms.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> valueMap = (Map<String, Object>) value;
                copy.put(entry.getKey(), new LinkedHashMap<>(valueMap));
            } else {
                copy.put(entry.getKey(), value);
            }
        }
        return copy;
    }

    /**
     * When this replaces a parent in reconcileMultiPageFormsAfterCorrection, any other sections
     * the parent had are dropped, and only a "Navigation" section with a copy of the page list
     * remains.
     */
    private Map<String, Object> buildCanonicalMultiPageParent(List<String> childPages) {
        Map<String, Object> navigationSection = new LinkedHashMap<>();
        navigationSection.put("multi_page_form", new ArrayList<>(childPages));

        Map<String, Object> parentSections = new LinkedHashMap<>();
        parentSections.put("Navigation", navigationSection);
        return parentSections;
    }

    /**
     * When the trimmed desired name differs from the key found, the definition is copied under the
     * desired name and the found key is removed unless it is the parent. For example, desired
     * "Details" and found "Details " leaves only "Details". If no definition exists in either map,
     * the desired name is still returned without an entry.
     */
    private String canonicalizeChildFormKey(String desiredChild,
                                            String resolvedChild,
                                            String parentKey,
                                            Map<String, Object> fallbackForms) {
        if (resolvedChild == null) {
            return null;
        }

        String canonicalKey = (desiredChild != null && !desiredChild.trim().isEmpty())
                ? desiredChild.trim()
                : resolvedChild;
        if (canonicalKey.equals(resolvedChild)) {
            return canonicalKey;
        }

        Object childDefinition = this.forms.get(resolvedChild);
        if (childDefinition == null) {
            childDefinition = fallbackForms.get(resolvedChild);
        }
        if (childDefinition != null) {
            this.forms.put(canonicalKey, childDefinition);
        }
        if (!resolvedChild.equals(parentKey)) {
            this.forms.remove(resolvedChild);
        }
        LogUtil.info(TAG, "Canonicalized multi-page child form '" + resolvedChild
                + "' to '" + canonicalKey + "' under parent '" + parentKey + "'");
        return canonicalKey;
    }

    /**
     * Tries four sources in order: a matching key in the current forms, then a matching key in the
     * pre-correction forms (copied back in), then any current form that is not the parent, not
     * already used and not a parent in the mapping, then the same in the pre-correction forms. It
     * returns null only when all four fail.
     */
    private String resolveChildCandidateKey(String desiredChild,
                                            String parentKey,
                                            Map<String, Object> fallbackForms,
                                            Set<String> usedChildKeys) {
        String resolvedChild = resolveAvailableFormKey(desiredChild, this.forms.keySet());
        if (resolvedChild != null
                && !usedChildKeys.contains(resolvedChild)
                && !resolvedChild.equals(parentKey)) {
            return canonicalizeChildFormKey(desiredChild, resolvedChild, parentKey, fallbackForms);
        }

        resolvedChild = resolveAvailableFormKey(desiredChild, fallbackForms.keySet());
        if (resolvedChild != null
                && !usedChildKeys.contains(resolvedChild)
                && !resolvedChild.equals(parentKey)) {
            if (fallbackForms.containsKey(resolvedChild) && !this.forms.containsKey(resolvedChild)) {
                this.forms.put(resolvedChild, fallbackForms.get(resolvedChild));
                LogUtil.info(TAG, "Restored missing multi-page child form '" + resolvedChild
                        + "' from pre-correction forms for parent '" + parentKey + "'");
            }
            return canonicalizeChildFormKey(desiredChild, resolvedChild, parentKey, fallbackForms);
        }

        // Iterates over a copy because canonicalizeChildFormKey may add and remove keys in
        // this.forms.
        for (String formKey : new ArrayList<>(this.forms.keySet())) {
            if (!usedChildKeys.contains(formKey)
                    && !formKey.equals(parentKey)
                    && !multiPageMapping.containsKey(formKey)) {
                return canonicalizeChildFormKey(desiredChild, formKey, parentKey, fallbackForms);
            }
        }

        for (Map.Entry<String, Object> entry : fallbackForms.entrySet()) {
            String formKey = entry.getKey();
            if (!usedChildKeys.contains(formKey)
                    && !formKey.equals(parentKey)
                    && !multiPageMapping.containsKey(formKey)) {
                this.forms.put(formKey, entry.getValue());
                LogUtil.info(TAG, "Recovered fallback child candidate '" + formKey
                        + "' for multi-page parent '" + parentKey + "'");
                return canonicalizeChildFormKey(desiredChild, formKey, parentKey, fallbackForms);
            }
        }

        return null;
    }

    /**
     * For each parent in mapping order, each desired child is resolved, and duplicate results are
     * dropped. The parent is then rebuilt as a navigation-only form, and other keys that normalize
     * to the parent's name are removed. A child that cannot be found throws IllegalStateException,
     * which driver catches and turns into another attempt.
     */
    private void reconcileMultiPageFormsAfterCorrection(Map<String, Object> originalForms) {
        if (multiPageMapping == null || multiPageMapping.isEmpty()) {
            return;
        }

        // The pre-correction snapshot lets children that the correction step removed or renamed be
        // restored.
        Map<String, Object> fallbackForms = originalForms != null ? originalForms : Collections.emptyMap();
        Map<String, List<String>> reconciledMapping = new LinkedHashMap<>();

        for (Map.Entry<String, List<String>> entry : multiPageMapping.entrySet()) {
            String parentKey = entry.getKey();
            List<String> desiredChildren = entry.getValue() != null ? entry.getValue() : Collections.emptyList();
            List<String> resolvedChildren = new ArrayList<>();
            Set<String> seenChildren = new LinkedHashSet<>();

            for (String desiredChild : desiredChildren) {
                String resolvedChild = resolveChildCandidateKey(desiredChild, parentKey, fallbackForms, seenChildren);
                if (resolvedChild == null) {
                    throw new IllegalStateException(
                            "Missing multi-page child form '" + desiredChild + "' for parent '" + parentKey + "'"
                    );
                }
                if (seenChildren.add(resolvedChild)) {
                    resolvedChildren.add(resolvedChild);
                }
            }

            this.forms.put(parentKey, buildCanonicalMultiPageParent(resolvedChildren));
            reconciledMapping.put(parentKey, resolvedChildren);

            String normalizedParent = normalizeFormName(parentKey);
            for (String existingKey : new ArrayList<>(this.forms.keySet())) {
                if (!existingKey.equals(parentKey)
                        && !resolvedChildren.contains(existingKey)
                        && normalizeFormName(existingKey).equals(normalizedParent)) {
                    this.forms.remove(existingKey);
                    LogUtil.info(TAG, "Removed duplicate parent-like form '" + existingKey
                            + "' while reconciling multi-page parent '" + parentKey + "'");
                }
            }
        }

        // The mapping is replaced only after all parents are resolved, so resolveChildCandidateKey
        // keeps seeing the original parent keys throughout the loop.
        this.multiPageMapping = reconciledMapping;
        this.hiddenFormKeys = multiPageMapping.values().stream()
                .flatMap(List::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Runs after composition and again after reconciliation, so the page list stored in every
     * parent equals the mapping. Parents with no children are skipped, and a missing or non-map
     * parent is created with just a navigation section.
     */
    private void ensureMultiPageParentsContainChildPages() {
        if (this.multiPageMapping == null || this.multiPageMapping.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<String>> entry : this.multiPageMapping.entrySet()) {
            String parentKey = entry.getKey();
            List<String> childPages = entry.getValue();
            if (childPages == null || childPages.isEmpty()) {
                continue;
            }

            Object parentObj = this.forms.get(parentKey);
            if (!(parentObj instanceof Map)) {
                Map<String, Object> navigationSection = new LinkedHashMap<>();
                navigationSection.put("multi_page_form", new ArrayList<>(childPages));
                Map<String, Object> parentSections = new LinkedHashMap<>();
                parentSections.put("Navigation", navigationSection);
                this.forms.put(parentKey, parentSections);
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> parentSections = (Map<String, Object>) parentObj;
            Map<String, Object> navigationSection = null;
            for (Map.Entry<String, Object> sectionEntry : parentSections.entrySet()) {
                if (!(sectionEntry.getValue() instanceof Map)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> sectionMap = (Map<String, Object>) sectionEntry.getValue();
                if (sectionMap.containsKey("multi_page_form")) {
                    navigationSection = sectionMap;
                    break;
                }
            }

            // Without a navigation section the parent is rebuilt to hold only the page list
            if (navigationSection == null) {
                navigationSection = new LinkedHashMap<>();
                parentSections.clear();
                parentSections.put("Navigation", navigationSection);
            }

            // A fresh copy is stored, so later edits to the mapping's lists do not alter the form
            // map.
            navigationSection.put("multi_page_form", new ArrayList<>(childPages));
        }
    }

    /**
     * Resets hiddenFormKeys and consolidatedForms on every call, so each driver attempt starts
     * these lists over.
     */
    private void applyFormCompositionRules() {
        List<String> processForms = new ArrayList<>(this.processCorrectionObject.getForms());
        this.hiddenFormKeys = new ArrayList<>();
        this.consolidatedForms = new ArrayList<>();

        // Parents found in prefixed form keys are merged over the given mapping, and a detected
        // list replaces a given one for the same key. For example, a form
        // "__MULTI_PAGE__:Onboarding" whose section lists [Personal, Bank] adds that entry.
        Map<String, List<String>> detectedMultiPageMapping = buildMultiPageMappingFromForms(this.forms);
        if (detectedMultiPageMapping != null && !detectedMultiPageMapping.isEmpty()) {
            Map<String, List<String>> mergedMultiPageMapping = new LinkedHashMap<>();
            if (this.multiPageMapping != null) {
                for (Map.Entry<String, List<String>> entry : this.multiPageMapping.entrySet()) {
                    mergedMultiPageMapping.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
            }
            for (Map.Entry<String, List<String>> entry : detectedMultiPageMapping.entrySet()) {
                mergedMultiPageMapping.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            this.multiPageMapping = mergedMultiPageMapping;
        }

        if (this.multiPageMapping != null && !this.multiPageMapping.isEmpty()) {
            String primaryParent = selectPrimaryMultiPageParent(this.multiPageMapping, processForms);
            // In multi-page mode, a form that is neither a parent nor a child and is not named in
            // the process list becomes an extra page of the primary parent. It is added both to
            // the parent's page list and to the mapping.
            for (String formKey : new ArrayList<>(this.forms.keySet())) {
                boolean isParent = this.multiPageMapping.containsKey(formKey);
                boolean isChild = this.multiPageMapping.values().stream()
                    .anyMatch(children -> children.contains(formKey));

                if (isParent || isChild) {
                    continue;
                }

                if (!isProcessUsedForm(formKey, processForms) && primaryParent != null) {
                    appendChildPageToParent(this.forms, primaryParent, formKey);
                    this.multiPageMapping.computeIfAbsent(primaryParent, key -> new ArrayList<>()).add(formKey);
                }
            }

            this.hiddenFormKeys = this.multiPageMapping.values().stream()
                .flatMap(List::stream)
                .distinct()
                .collect(Collectors.toList());
            ensureMultiPageParentsContainChildPages();
            return;
        }

        // Without multi-page forms, forms not used by the process are merged into one process form
        String mergeTarget = null;
        // The merge target is the first process form that exists among the forms. Without one, it
        // is the first key in iteration order, and with no forms at all, it is null and the loop
        // below has nothing to do.
        for (String processForm : processForms) {
            mergeTarget = resolveProcessFormKey(processForm, this.forms.keySet());
            if (mergeTarget != null) {
                break;
            }
        }
        if (mergeTarget == null && !this.forms.isEmpty()) {
            mergeTarget = this.forms.keySet().iterator().next();
        }

        // Iterates over a copy because mergeFormIntoTarget removes the merged key from this.forms.
        // For example, process [Request] with forms {Request, Notes} merges Notes into Request and
        // records Notes as consolidated.
        for (String formKey : new ArrayList<>(this.forms.keySet())) {
            if (formKey.equals(mergeTarget)) {
                continue;
            }
            if (isProcessUsedForm(formKey, processForms)) {
                continue;
            }
            mergeFormIntoTarget(this.forms, mergeTarget, formKey);
            this.consolidatedForms.add(formKey);
            LogUtil.info(TAG, "Merged unused form '" + formKey + "' into process form '" + mergeTarget + "'");
        }
    }

    /**
     * If the configured attempt count is zero or less, no attempt runs and the final exception
     * carries no cause.
     */
    @Override
    public FormsDesignResult driver() {
        int maxAttempts = this.config.getMaxAttempts();
        
        Exception lastException = null;
        // Captured before the first attempt because removeApprovalElements and the form-list
        // update below both overwrite the process form list.
        List<String> initialProcessForms = new ArrayList<>(this.processCorrectionObject.getForms());
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // The form list of processCorrectionObject is restored at the start of each attempt,
            // since a failed attempt may have replaced it.
            try {
                LogUtil.info(TAG, "Driver attempt " + attempt + " of " + maxAttempts);
                this.processCorrectionObject.setForms(new ArrayList<>(initialProcessForms));
                
                this.generateFormsDesign();
                
                this.forms = removeApprovalElements(this.forms);
                // Recorded after approval removal but before merging or paging, so it lists every
                // form that survived cleaning.
                this.originalGeneratedForms = new ArrayList<>(this.forms.keySet());
                applyFormCompositionRules();

                // Snapshot taken before correction, used by reconcileMultiPageFormsAfterCorrection
                // to recover child forms.
                Map<String, Object> preCorrectionForms = deepCopyFormsMap(this.forms);
                
                // The correction step receives the designed forms, the current form keys (parents
                // and children included) and the multi-page mapping before it runs.
                this.processCorrectionObject.setDesignedForms(this.forms);
                this.processCorrectionObject.setForms(new ArrayList<>(this.forms.keySet()));
                this.processCorrectionObject.setMultiPageMapping(this.multiPageMapping);

                ProcessCorrection.ProcessCorrectionResult correctionResult = this.processCorrectionObject.driver();
                // The corrected forms replace the working map, and the multi-page structure is
                // then repaired against the snapshot.
                this.forms = correctionResult.getDesignedForms();
                reconcileMultiPageFormsAfterCorrection(preCorrectionForms);
                ensureMultiPageParentsContainChildPages();

                // The converter uses the transition steps held by the correction object after its
                // run.
                FormJsonToPrinevikForm formConverter = new FormJsonToPrinevikForm(
                    this.forms,
                    this.processCorrectionObject.getTransitionSteps()
                );
                this.prinevikDesignedForms = formConverter.parseFormsToPrinevikFormat();

                LogUtil.info(TAG, "Successfully completed FormsDesign driver");
                // The result holds the same map and list objects as this instance's fields.
                return new FormsDesignResult(
                    this.forms,
                    this.prinevikDesignedForms,
                    this.multiPageMapping,
                    this.originalGeneratedForms,
                    this.hiddenFormKeys,
                    this.consolidatedForms
                );
                
            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());
                
                if (attempt < maxAttempts) {
                    try {
                        // The pause grows linearly, 1000 ms after the first failure and 2000 ms
                        // after the second, with no pause after the last attempt.
                        long sleepTime = 1000L * attempt;
                        LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before aborting, so callers can still see
                        // the interruption.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }
        
        throw new RuntimeException("Failed to generate forms design after " + maxAttempts + " attempts", lastException);
    }

    /**
     * Only keys starting with "__MULTI_PAGE__:" are considered, and for each such key the first
     * section with a List under "multi_page_form" supplies the children. The list is stored as is;
     * applyFormCompositionRules copies it when merging.
     */
    private Map<String, List<String>> buildMultiPageMappingFromForms(Map<String, Object> forms) {
        Map<String, List<String>> mapping = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : forms.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("__MULTI_PAGE__:")) {
                continue;
            }

            Object value = entry.getValue();
            if (!(value instanceof Map)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> categories = (Map<String, Object>) value;
            for (Object section : categories.values()) {
                if (!(section instanceof Map)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> sectionMap = (Map<String, Object>) section;
                Object children = sectionMap.get("multi_page_form");
                if (children instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<String> childList = (List<String>) children;
                    mapping.put(key, childList);
                    break;
                }
            }
        }
        return mapping;
    }
    
    public Map<String, List<String>> getMultiPageMapping() {
        return multiPageMapping;
    }
    
    /**
     * Replaces the mapping without copying; applyFormCompositionRules later merges detected
     * parents into it.
     */
    public void setMultiPageMapping(Map<String, List<String>> multiPageMapping) {
        this.multiPageMapping = multiPageMapping;
    }
    
    private Map<String, Object> enforceStrictFormNames(Map<String, Object> generatedForms) {
        Set<String> allowedForms = new HashSet<>(this.processCorrectionObject.getForms());
        Map<String, Object> filtered = new LinkedHashMap<>();
        
        for (Map.Entry<String, Object> entry : generatedForms.entrySet()) {
            String generatedName = entry.getKey();

            String normalizedGenerated = generatedName.startsWith("__MULTI_PAGE__:")
                ? generatedName.substring("__MULTI_PAGE__:".length())
                : generatedName;

            boolean matchFound = false;
            for (String allowed : allowedForms) {
                String normalizedAllowed = allowed.startsWith("__MULTI_PAGE__:")
                    ? allowed.substring("__MULTI_PAGE__:".length())
                    : allowed;
                if (normalizedAllowed.equals(normalizedGenerated)) {
                    matchFound = true;
                    break;
                }
            }
            
            if (matchFound) {
                filtered.put(generatedName, entry.getValue());
            } else {
                LogUtil.warn(TAG, "Removing hallucinated form: " + generatedName);
            }
        }
        
        return filtered;
    }
    
    /**
     * Bundles the outputs of driver; null arguments become empty collections, and non-null ones
     * are stored directly without copying.
     */
    public static class FormsDesignResult {
        private Map<String, Object> forms;
        private Map<String, Object> prinevikDesignedForms;
        private Map<String, List<String>> multiPageMapping;
        private List<String> originalGeneratedForms;
        private List<String> hiddenFormKeys;
        private List<String> consolidatedForms;
        
        public FormsDesignResult(Map<String, Object> forms, 
                               Map<String, Object> prinevikDesignedForms,
                               Map<String, List<String>> multiPageMapping,
                               List<String> originalGeneratedForms,
                               List<String> hiddenFormKeys,
                               List<String> consolidatedForms) {
            this.forms = forms != null ? forms : new HashMap<>();
            this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
            this.multiPageMapping = multiPageMapping != null ? multiPageMapping : new LinkedHashMap<>();
            this.originalGeneratedForms = originalGeneratedForms != null ? originalGeneratedForms : new ArrayList<>();
            this.hiddenFormKeys = hiddenFormKeys != null ? hiddenFormKeys : new ArrayList<>();
            this.consolidatedForms = consolidatedForms != null ? consolidatedForms : new ArrayList<>();
        }
        
        public Map<String, Object> getForms() {
            return forms;
        }
        
        public Map<String, Object> getPrinevikDesignedForms() {
            return prinevikDesignedForms;
        }
        
        public Map<String, List<String>> getMultiPageMapping() {
            return multiPageMapping;
        }

        public List<String> getOriginalGeneratedForms() {
            return originalGeneratedForms;
        }

        public List<String> getHiddenFormKeys() {
            return hiddenFormKeys;
        }

        public List<String> getConsolidatedForms() {
            return consolidatedForms;
        }
        
        @Override
        public String toString() {
            return "FormsDesignResult{" +
                "forms=" + forms +
                ", prinevikDesignedForms=" + prinevikDesignedForms +
                ", multiPageMapping=" + multiPageMapping +
                ", originalGeneratedForms=" + originalGeneratedForms +
                ", hiddenFormKeys=" + hiddenFormKeys +
                ", consolidatedForms=" + consolidatedForms +
                '}';
        }
    }
}
