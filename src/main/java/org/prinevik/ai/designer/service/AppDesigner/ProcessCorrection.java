/*
 * Runs a model-driven correction loop over a process design: proposed process steps, form names or
 * designed form definitions, participants, transitions text and a multi-page mapping. The
 * constructor gathers requested changes from text and, when images are given, from a model call
 * that reads them. driver() retries attempts up to the configured maximum. Each attempt can merge
 * ProcessValidation issues into the changes, snapshot the current state as prompt text, ask the
 * model for a corrected process and then corrected transitions, and write the result back into the
 * fields. An attempt succeeds only when the following validation (or, without error detection,
 * nothing) leaves no outstanding changes. Fields are shared mutable state, so latestProcess and
 * latestTransitions must be rebuilt before correctProcesses reads them.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.GenerationUtils.FormGenerationUtils;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * Corrects process outputs based on requested changes.
 * Drives process, forms, participants, and transitions corrections.
 */
public class ProcessCorrection extends WorkflowManagerAbstract {
    private static final String TAG = ProcessCorrection.class.getName();

    /**
     * Process steps. This is null when built through the reduced constructor, and it is replaced
     * only by non-empty model output.
     */
    private List<String> processProposal;
    private List<String> forms;
    private List<String> participants;
    private String transitions;
    /**
     * Form definitions keyed by form name. Whether this is null decides whether correctProcesses
     * expects the model to return forms as a name-to-definition map or as a plain list of names.
     */
    private Map<String, Object> designedForms;
    /**
     * Prinevik-format forms derived from designedForms. This stays null until a correction builds
     * them or driver fills them in at the end.
     */
    private Map<String, Object> prinevikDesignedForms;
    /**
     * Captured from the latest ProcessValidation run, or given through the setter, and passed to
     * every FormJsonToPrinevikForm conversion.
     */
    private List<Map<String, Object>> transitionSteps;
    private boolean checkTransitions;
    /**
     * Outstanding change requests. A set is used so that the same text coming from user input,
     * image extraction and validation issues is held once.
     */
    private Set<String> requestedChanges;
    /**
     * When true, every attempt runs validation before the correction to add issues, and again
     * afterwards to decide success.
     */
    private boolean detectErrors;
    /**
     * Prompt snapshots rebuilt at the start of each attempt. correctProcesses substitutes them
     * into templates and needs them non-null.
     */
    private String latestProcess;
    private String latestTransitions;
    /**
     * Parent form name mapped to its child page names. It is replaced only by a non-empty mapping
     * from the model or by regeneration.
     */
    private Map<String, List<String>> multiPageMapping;

    /**
     * Reduced constructor without processProposal.
     */
    public ProcessCorrection(List<String> forms, List<String> participants, String transitions, 
                           Map<String, Object> designedForms, boolean checkTransitions) throws Exception {
        // No process proposal, requested changes or images are given, so the change set starts
        // empty. Error detection is still enabled when designedForms or transitions is non-null.
        this(null, forms, participants, transitions, designedForms, null, null, checkTransitions);
    }

    /**
     * Full constructor with requested changes.
     */
    public ProcessCorrection(List<String> processProposal, List<String> forms, List<String> participants, 
                           String transitions, Map<String, Object> designedForms, List<String> requestedChanges, 
                           List<String> requestedChangesImageList, boolean checkTransitions) throws Exception {
        // forms and participants are copied into new lists, with null becoming an empty list.
        // processProposal and designedForms are kept as the given references.
        this.processProposal = processProposal;
        this.forms = forms != null ? new ArrayList<>(forms) : new ArrayList<>();
        this.participants = participants != null ? new ArrayList<>(participants) : new ArrayList<>();
        this.transitions = transitions;
        this.designedForms = designedForms;
        this.prinevikDesignedForms = null;
        this.checkTransitions = checkTransitions;

        // A null list is treated as empty so the HashSet below can be built from it.
        if (requestedChanges == null) {
            LogUtil.info(TAG, "Since the requested changes is None, setting it to an empty set.");
            requestedChanges = new ArrayList<>();
        }

        this.requestedChanges = new HashSet<>(requestedChanges);

        // The image extraction model call is made only when at least one image is given. If it
        // fails, it contributes nothing instead of failing construction.
        if (requestedChangesImageList != null && !requestedChangesImageList.isEmpty()) {
            Set<String> extractedChanges = extractListOfProcessCorrection(requestedChangesImageList);
            this.requestedChanges.addAll(extractedChanges);
        }

        // Drops null and blank entries. For example, {"Add approver", "  "} becomes {"Add
        // approver"}.
        this.requestedChanges = this.requestedChanges.stream()
            .filter(s -> s != null && !s.trim().isEmpty())
            .collect(Collectors.toSet());

        // If both designedForms and transitions are null, validation is never run, and one
        // completed correction pass counts as success.
        this.detectErrors = false;
        if (this.designedForms != null || this.transitions != null) {
            this.detectErrors = true;
        }

        LogUtil.info(TAG, "Initialized ProcessCorrection");
    }

    /**
     * Extract requested changes from images.
     */
    @SuppressWarnings("unchecked")
    private Set<String> extractListOfProcessCorrection(List<String> requestedChangesImageList) {
        // The raw reply text is turned into a map by StringUtils.parseTextWithLlmAssistance, and
        // its "requested_changes" list is read; a missing key gives an empty set. Any exception in
        // this path, including a failed cast when the reply has another shape, is logged and
        // yields an empty set.
        Prompts prompts = new Prompts();
        
        try {
            Map<String, Object> result = llmService.generateText(
                prompts.extract_requested_changes_from_image_prompt,
                requestedChangesImageList,
                null
            );
            
            String response = (String) result.get("text");
            Map<String, Object> parsed = StringUtils.parseTextWithLlmAssistance(llmService, response);
            List<String> changes = (List<String>) parsed.getOrDefault("requested_changes", new ArrayList<>());
            
            return new HashSet<>(changes);
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Failed to extract requested changes from images");
            return new HashSet<>();
        }
    }

    /**
     * Extract participants from transitions map.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> extractParticipants(Map<String, Object> transitionsMap) {
        // Reads both the "participants" and "participant" keys of each step. Each may hold one
        // string or a list whose elements are added through toString. For example, steps
        // [{participant:"Clerk"}, {participants:["Clerk","Manager"]}] give {Clerk, Manager}.
        Set<String> participants = new HashSet<>();
        
        Object stepsObj = transitionsMap.get("steps");
        // A missing or non-list "steps" value gives an empty set instead of an error.
        if (!(stepsObj instanceof List)) return participants;
        
        // Each element is cast to a map, so a step of another type throws ClassCastException
        // inside the loop.
        List<Map<String, Object>> steps = (List<Map<String, Object>>) stepsObj;
        for (Map<String, Object> step : steps) {
            if (step.containsKey("participants")) {
                Object participantsObj = step.get("participants");
                if (participantsObj instanceof String) {
                    participants.add((String) participantsObj);
                } else if (participantsObj instanceof List) {
                    List<?> participantsList = (List<?>) participantsObj;
                    participantsList.forEach(p -> participants.add(p.toString()));
                }
            }
            if (step.containsKey("participant")) {
                Object participantObj = step.get("participant");
                if (participantObj instanceof String) {
                    participants.add((String) participantObj);
                } else if (participantObj instanceof List) {
                    List<?> participantList = (List<?>) participantObj;
                    participantList.forEach(p -> participants.add(p.toString()));
                }
            }
        }
        
        return participants;
    }

    /**
     * Extract forms from transitions map.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> extractForms(Map<String, Object> transitionsMap) {
        // Mirrors extractParticipants using the "forms" and "form" keys. Values that are neither
        // strings nor lists, such as numbers, are ignored.
        Set<String> forms = new HashSet<>();
        
        Object stepsObj = transitionsMap.get("steps");
        if (!(stepsObj instanceof List)) return forms;
        
        List<Map<String, Object>> steps = (List<Map<String, Object>>) stepsObj;
        for (Map<String, Object> step : steps) {
            if (step.containsKey("forms")) {
                Object formsObj = step.get("forms");
                if (formsObj instanceof String) {
                    forms.add((String) formsObj);
                } else if (formsObj instanceof List) {
                    List<?> formsList = (List<?>) formsObj;
                    formsList.forEach(f -> forms.add(f.toString()));
                }
            }
            if (step.containsKey("form")) {
                Object formObj = step.get("form");
                if (formObj instanceof String) {
                    forms.add((String) formObj);
                } else if (formObj instanceof List) {
                    List<?> formList = (List<?>) formObj;
                    formList.forEach(f -> forms.add(f.toString()));
                }
            }
        }
        
        return forms;
    }

    /**
     * Correct processes based on requested changes using LLM.
     */
    @SuppressWarnings("unchecked")
    private ProcessCorrectionResult correctProcesses() throws Exception {
        // With nothing to change, the current state is returned untouched, including the
        // prinevikDesignedForms field, which may still be null.
        if (this.requestedChanges.isEmpty()) {
            LogUtil.info(TAG, "No requested changes were found so returning the document as it is.");
            return new ProcessCorrectionResult(processProposal, forms, participants, transitions, designedForms, prinevikDesignedForms, multiPageMapping);
        } else {
            LogUtil.info(TAG, "Trying to correct outputs through LLM.");
            Prompts prompts = new Prompts();
            
            // Correction instructions are added only for the parts that exist, so the prompt does
            // not ask for changes to an absent process or absent designs.
            StringBuilder extraInstructions = new StringBuilder();
            if (processProposal != null && !processProposal.isEmpty()) {
                extraInstructions.append("\n").append(prompts.proposed_process_correction_instructions).append("\n");
            }
            if (designedForms != null && !designedForms.isEmpty()) {
                extraInstructions.append("\n").append(prompts.forms_correction_instructions).append("\n");
            }
            
            // String.replace throws NullPointerException on a null replacement, so latestProcess
            // must already be set, which retryProcessCorrection does. The changes are joined one
            // per line.
            String changesAddedPrompt = prompts.corrections_prompt
                .replace("{process}", this.latestProcess)
                .replace("{requested_changes}", String.join("\n", this.requestedChanges))
                .replace("{extra_instructions}", extraInstructions.toString());

            // The reply is read as a map. The key names passed here are the same ones read from it
            // below.
            Map<String, Object> correctedProcessJson = this.helper.generateFromPrompt(
                changesAddedPrompt,
                "proposed_process", "form", "forms", "participant", "participants", "multi_page_mapping"
            );

            List<String> correctedProcess = LLMWorkflowHelper.extractList(correctedProcessJson, "proposed_process");
            // getOrDefault falls back to "forms" only when the "form" key is absent altogether.
            Object correctedFormsObj = correctedProcessJson.getOrDefault("form", correctedProcessJson.get("forms"));
            List<String> correctedFormsList = null;
            Map<String, Object> correctedFormsMap = null;

            // The expected shape follows designedForms. Without designs a list of names is read,
            // and with designs a map is read. When the reply has the other shape, the corrected
            // value stays null and the current forms are kept later.
            if (this.designedForms == null) {
                if (correctedFormsObj instanceof List) {
                    correctedFormsList = LLMWorkflowHelper.extractList(correctedProcessJson, "form");
                    if (correctedFormsList.isEmpty()) {
                        correctedFormsList = LLMWorkflowHelper.extractList(correctedProcessJson, "forms");
                    }
                }
            } else {
                if (correctedFormsObj instanceof Map) {
                    correctedFormsMap = (Map<String, Object>) correctedFormsObj;
                }
                // An empty or missing map under "form" falls back to the "forms" key.
                if (correctedFormsMap == null || correctedFormsMap.isEmpty()) {
                    correctedFormsMap = LLMWorkflowHelper.extractMap(correctedProcessJson, "forms");
                }
            }

            // "participant" is tried first, and "participants" is used only when it yields an
            // empty list.
            List<String> correctedParticipants = LLMWorkflowHelper.extractList(correctedProcessJson, "participant");
            if (correctedParticipants.isEmpty()) {
                correctedParticipants = LLMWorkflowHelper.extractList(correctedProcessJson, "participants");
            }

            // An empty mapping keeps the existing one, so a reply that omits "multi_page_mapping"
            // does not clear it.
            Map<String, List<String>> correctedMultiPageMapping = extractMultiPageMapping(correctedProcessJson);
            if (!correctedMultiPageMapping.isEmpty()) {
                this.multiPageMapping = correctedMultiPageMapping;
            }

            // Now correct transitions if provided
            if (this.transitions != null && !this.transitions.trim().isEmpty()) {
                // The transitions prompt is given the newly corrected values, not the old fields.
                // When both exist, the form name list takes precedence over the form map.
                StringBuilder availableInfo = new StringBuilder();
                if (!correctedProcess.isEmpty()) {
                    availableInfo.append("proposed_process: ").append(correctedProcess).append("\n");
                }
                if (!correctedParticipants.isEmpty()) {
                    availableInfo.append("participants: ").append(correctedParticipants).append("\n");
                }
                if (correctedFormsList != null && !correctedFormsList.isEmpty()) {
                    availableInfo.append("forms: ").append(correctedFormsList).append("\n");
                } else if (correctedFormsMap != null && !correctedFormsMap.isEmpty()) {
                    availableInfo.append("forms: ").append(correctedFormsMap).append("\n");
                }
                if (this.multiPageMapping != null && !this.multiPageMapping.isEmpty()) {
                    availableInfo.append("multi_page_mapping: ").append(this.multiPageMapping).append("\n");
                }

                // latestTransitions must also be non-null here. It is an empty string when there
                // are no transitions, but this branch runs only when transitions exist.
                String changesAddedTransitionsPrompt = prompts.transition_corrections_prompt
                    .replace("{transitions}", this.latestTransitions)
                    .replace("{requested_changes}", String.join("\n", this.requestedChanges))
                    .replace("{available_information}", availableInfo.toString());

                Map<String, Object> correctedTransitionsJson = this.helper.generateFromPrompt(
                    changesAddedTransitionsPrompt,
                    "transitions"
                );
                
                // A reply without a "transitions" key is treated as the transitions object itself.
                Object correctedTransitionsObj = correctedTransitionsJson.get("transitions");
                if (correctedTransitionsObj == null) {
                    correctedTransitionsObj = correctedTransitionsJson;
                }
                
                String correctedTransitionsYaml = null;
                if (correctedTransitionsObj != null) {
                    try {
                        // Serialized to JSON with Jackson, then converted to YAML text. On failure
                        // the YAML stays null, and the merge keeps the previous transitions text.
                        ObjectMapper mapper = new ObjectMapper();
                        String jsonStr = mapper.writeValueAsString(correctedTransitionsObj);
                        correctedTransitionsYaml = StringUtils.parseTextToYaml(jsonStr);
                    } catch (Exception e) {
                        LogUtil.error(TAG, e, "Failed to convert transitions to YAML");
                    }
                }

                // With transitions, the results are merged into instance state. Without them, the
                // result is built from the fields with null transitions and nothing is merged.
                return mergeCorrectionResults(correctedProcess, correctedFormsList, correctedFormsMap, correctedParticipants, correctedTransitionsYaml, correctedTransitionsObj);
            } else {
                return buildCorrectionResult(correctedProcess, correctedFormsList, correctedFormsMap, correctedParticipants, null);
            }
        }
    }

    /**
     * Build correction result from LLM response.
     */
    @SuppressWarnings("unchecked")
    private ProcessCorrectionResult buildCorrectionResult(
        List<String> correctedProcess, 
        List<String> correctedFormsList, 
        Map<String, Object> correctedFormsMap, 
        List<String> correctedParticipants, 
        String correctedTransitions) throws Exception {
        // Each part falls back to the current field when the model returned nothing for it. A form
        // map replaces both the names (taken from its keys) and the designs, while a form list
        // replaces only the names.
        List<String> finalProcess = correctedProcess.isEmpty() ? this.processProposal : correctedProcess;
        List<String> finalForms = this.forms;
        Map<String, Object> finalDesignedForms = this.designedForms;

        if (correctedFormsList != null && !correctedFormsList.isEmpty()) {
            finalForms = correctedFormsList;
        } else if (correctedFormsMap != null && !correctedFormsMap.isEmpty()) {
            finalForms = new ArrayList<>(correctedFormsMap.keySet());
            finalDesignedForms = correctedFormsMap;
        }

        List<String> finalParticipants = correctedParticipants.isEmpty() ? this.participants : correctedParticipants;

        // Prinevik forms are rebuilt from the chosen designs and from the transition steps of the
        // last validation, which are null if no validation has run and no setter was called.
        FormJsonToPrinevikForm prinevikFormsHandler = new FormJsonToPrinevikForm(finalDesignedForms, this.transitionSteps);
        Map<String, Object> finalPrinevikDesignedForms = prinevikFormsHandler.parseFormsToPrinevikFormat();

        return new ProcessCorrectionResult(finalProcess, finalForms, finalParticipants, correctedTransitions, finalDesignedForms, finalPrinevikDesignedForms, multiPageMapping);
    }

    /**
     * Merge correction results back into instance state.
     */
    @SuppressWarnings("unchecked")
    private ProcessCorrectionResult mergeCorrectionResults(
        List<String> correctedProcess, 
        List<String> correctedFormsList, 
        Map<String, Object> correctedFormsMap, 
        List<String> correctedParticipants, 
        String correctedTransitionsYaml,
        Object correctedTransitionsObj) throws Exception {
        // Updates fields in place. Form names become the union of names found in the transition
        // steps and the corrected forms. For example, steps naming {A, B} and a corrected list [B,
        // C] give forms A, B and C in HashSet order. When no corrected forms were returned, the
        // current forms are kept.
        if (!correctedProcess.isEmpty()) {
            this.processProposal = correctedProcess;
        }

        // Extract forms and participants from transitions object
        Map<String, Object> transitionsMap = null;
        if (correctedTransitionsObj instanceof Map) {
            transitionsMap = (Map<String, Object>) correctedTransitionsObj;
        }

        Set<String> allForms = new HashSet<>();
        Set<String> allParticipants = new HashSet<>();
        
        if (transitionsMap != null) {
            allForms = extractForms(transitionsMap);
            allParticipants = extractParticipants(transitionsMap);
        }

        // Merge with corrected forms and participants from initial correction
        if (correctedFormsMap != null && !correctedFormsMap.isEmpty()) {
            allForms.addAll(correctedFormsMap.keySet());
            this.forms = new ArrayList<>(allForms);
            
            if (this.designedForms == null) {
                this.designedForms = new HashMap<>();
            }
            this.designedForms.putAll(correctedFormsMap);
        } else if (correctedFormsList != null && !correctedFormsList.isEmpty()) {
            allForms.addAll(correctedFormsList);
            this.forms = new ArrayList<>(allForms);
        }

        // Participants named only in the transitions are merged in only when the first correction
        // also returned participants.
        if (!correctedParticipants.isEmpty()) {
            allParticipants.addAll(correctedParticipants);
            this.participants = new ArrayList<>(allParticipants);
        }

        if (correctedTransitionsYaml != null) {
            this.transitions = correctedTransitionsYaml;
        }

        // Prinevik forms are rebuilt from the merged designs and the transition steps from the last
        // validation.
        FormJsonToPrinevikForm prinevikFormsHandler = new FormJsonToPrinevikForm(this.designedForms, this.transitionSteps);
        this.prinevikDesignedForms = prinevikFormsHandler.parseFormsToPrinevikFormat();

        return new ProcessCorrectionResult(this.processProposal, this.forms, this.participants, this.transitions, this.designedForms, this.prinevikDesignedForms, multiPageMapping);
    }

    /**
     * Rebuilds forms and participants from processProposal with FormsAndParticipants. The new
     * values are applied only when both are non-empty, and the mapping is replaced as well, with
     * null becoming empty. It returns true only when state was changed. Any exception or empty
     * output leaves all fields untouched and returns false.
     */
    private boolean regenerateFormsAndParticipants() {
        if (processProposal == null || processProposal.isEmpty()) {
            LogUtil.warn(TAG, "Cannot regenerate forms and participants because processProposal is empty.");
            return false;
        }
        try {
            FormsAndParticipants formsAndParticipants = new FormsAndParticipants(processProposal, "[]");
            FormsAndParticipants.FormsAndParticipantsResult regenerated = formsAndParticipants.driver();
            if (regenerated.getForms() == null || regenerated.getForms().isEmpty()) {
                LogUtil.warn(TAG, "Regenerated forms are empty; keeping current forms and participants.");
                return false;
            }
            if (regenerated.getParticipants() == null || regenerated.getParticipants().isEmpty()) {
                LogUtil.warn(TAG, "Regenerated participants are empty; keeping current forms and participants.");
                return false;
            }
            this.forms = new ArrayList<>(regenerated.getForms());
            this.participants = new ArrayList<>(regenerated.getParticipants());
            this.multiPageMapping = regenerated.getMultiPageMapping() != null ? new LinkedHashMap<>(regenerated.getMultiPageMapping()) : new LinkedHashMap<>();
            LogUtil.info(TAG, "Regenerated forms and participants during correction. Forms=" + this.forms + ", participants=" + this.participants + ", multiPageMapping=" + this.multiPageMapping);
            return true;
        } catch (Exception e) {
            LogUtil.warn(TAG, "Failed to regenerate forms and participants during correction: " + e.getMessage());
            return false;
        }
    }

    /**
     * Validate process issues using ProcessValidation.
     */
    @SuppressWarnings("unchecked")
    private Set<String> returnProcessIssues() {
        // The default allows one regeneration round when validation asks for it.
        return returnProcessIssues(true);
    }

    /**
     * Validate process issues using ProcessValidation.
     */
    @SuppressWarnings("unchecked")
    private Set<String> returnProcessIssues(boolean allowFormsAndParticipantsRecovery) {
        // Validation runs on the current fields. Its outputs are written back: forms and
        // participants are copied, and transitions and designs are stored when they have the
        // expected type. The transition steps are always replaced, even with null.
        ProcessValidation processValidation = new ProcessValidation(
            this.forms, this.participants, this.transitions, 
            this.designedForms, this.checkTransitions, this.multiPageMapping
        );
        processValidation.setModelObject(llmService);

        Map<String, Object> validationResult = processValidation.driver();
        
        // Sync updated values back if provided
        setTransitionSteps(processValidation.getTransitionSteps());
        
        Object formsObj = validationResult.get("forms");
        if (formsObj instanceof List) {
            this.forms = new ArrayList<>((List<String>) formsObj);
        }
        Object participantsObj = validationResult.get("participants");
        if (participantsObj instanceof List) {
            this.participants = new ArrayList<>((List<String>) participantsObj);
        }
        Object transitionsObj = validationResult.get("transitions");
        if (transitionsObj instanceof String) {
            this.transitions = (String) transitionsObj;
        }
        Object designedFormsObj = validationResult.get("designedForms");
        if (designedFormsObj instanceof Map) {
            this.designedForms = (Map<String, Object>) designedFormsObj;
        }

        // When validation flags invalid forms or participants and recovery is allowed, one
        // regeneration is tried, followed by a re-validation with recovery off. This gives at most
        // two validation runs per call. If regeneration fails, the issues from the first run are
        // returned.
        Object shouldRecoverObj = validationResult.get("shouldRegenerateFormsAndParticipants");
        boolean shouldRecoverFormsAndParticipants = shouldRecoverObj instanceof Boolean && (Boolean) shouldRecoverObj;
        if (shouldRecoverFormsAndParticipants && allowFormsAndParticipantsRecovery) {
            LogUtil.info(TAG, "Detected invalid forms/participants output. Attempting targeted regeneration.");
            if (regenerateFormsAndParticipants()) {
                // Re-validate once after regeneration, with no further recovery loops.
                return returnProcessIssues(false);
            }
        }

        // Entries in "transitionIssues" may be strings, or lists and sets flattened one level
        // through toString. Other types and nulls are skipped. For example, ["Missing end", ["A
        // unreachable", null]] gives {"Missing end", "A unreachable"}.
        Set<String> rawIssues = new HashSet<>();
        Object issuesObj = validationResult.get("transitionIssues");
        if (issuesObj instanceof List) {
            List<?> issuesList = (List<?>) issuesObj;
            for (Object issue : issuesList) {
                if (issue == null) {
                    continue;
                }
                if (issue instanceof String) {
                    rawIssues.add((String) issue);
                } else if (issue instanceof List) {
                    List<?> subList = (List<?>) issue;
                    for (Object i : subList) {
                        if (i != null) {
                            rawIssues.add(i.toString());
                        }
                    }
                } else if (issue instanceof Set) {
                    Set<?> subSet = (Set<?>) issue;
                    for (Object i : subSet) {
                        if (i != null) {
                            rawIssues.add(i.toString());
                        }
                    }
                }
            }
        }
        // Form and participant issues are added through toString, skipping nulls.
        Object formsParticipantsIssuesObj = validationResult.get("formsAndParticipantsIssues");
        if (formsParticipantsIssuesObj instanceof List) {
            List<?> issuesList = (List<?>) formsParticipantsIssuesObj;
            for (Object issue : issuesList) {
                if (issue != null) {
                    rawIssues.add(issue.toString());
                }
            }
        }
        // Blank issue texts are removed so they never count as unresolved changes.
        Set<String> processIssues = rawIssues.stream().filter(s -> s != null && !s.trim().isEmpty()).collect(Collectors.toSet());
        LogUtil.info(TAG, "Identified process issues: " + processIssues);
        return processIssues;
    }

    /**
     * Retry logic with backoff.
     */
    private void retryProcessCorrection() {
        // If maxAttempts is zero or less, the loop never runs and the final exception is thrown
        // with a null cause.
        int maxAttempts = this.config.getMaxAttempts();
        Exception lastException = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Process correction attempt " + attempt + " of " + maxAttempts);

                // Validation issues are unioned with the requested changes before the correction
                // prompt is built.
                if (this.detectErrors) {
                    Set<String> processIssues = returnProcessIssues();
                    LogUtil.info(TAG, "Process issues: " + processIssues);
                    LogUtil.info(TAG, "Requested changes: " + this.requestedChanges);
                    this.requestedChanges.addAll(processIssues);
                    LogUtil.info(TAG, "Combined changes to be made: " + this.requestedChanges);
                }

                this.requestedChanges = this.requestedChanges.stream()
                    .filter(s -> s != null && !s.trim().isEmpty())
                    .collect(Collectors.toSet());

                LogUtil.info(TAG, "The requested changes are: " + this.requestedChanges);

                // Rebuilt on every attempt, so a retry prompts with the state written back by the
                // previous attempt.
                this.latestProcess = buildLatestProcessString();
                this.latestTransitions = buildLatestTransitionsString();

                ProcessCorrectionResult result = correctProcesses();

                // The state is overwritten even when the success check below then fails, so the
                // next attempt starts from the corrected state.
                this.processProposal = result.getProcessProposal();
                this.forms = result.getForms();
                this.participants = result.getParticipants();
                this.transitions = result.getTransitions();
                this.designedForms = result.getDesignedForms();
                this.prinevikDesignedForms = result.getPrinevikDesignedForms();

                // The change set is replaced, not extended, by fresh issues. After the first
                // correction pass, only validation issues that are still open carry into later
                // attempts.
                if (this.detectErrors) {
                    this.requestedChanges = returnProcessIssues();
                } else {
                    // Without error detection, the first correction pass that finishes counts as
                    // success.
                    this.requestedChanges = new HashSet<>();
                }

                if (!this.requestedChanges.isEmpty()) {
                    LogUtil.warn(TAG, "Requested changes were not solved: " + this.requestedChanges);
                    // This is thrown inside the try and caught below, so it counts as a failed
                    // attempt and triggers a retry.
                    throw new RuntimeException("LLM was unable to process because the requested changes are incomplete.");
                }

                LogUtil.info(TAG, "Process correction completed successfully");
                return;

            } catch (Exception e) {
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());
                if (attempt < maxAttempts) {
                    try {
                        // The backoff grows linearly. With maxAttempts 3, the waits are 1000 ms
                        // after attempt 1 and 2000 ms after attempt 2, with no wait after the
                        // last.
                        long sleepTime = 1000L * attempt;
                        LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and abandons the remaining attempts.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }

        // The last attempt's exception is kept as the cause.
        throw new RuntimeException("Failed to correct process after " + maxAttempts + " attempts", lastException);
    }

    /**
     * Build latest process string from current state.
     */
    private String buildLatestProcessString() {
        // The labels match the keys the correction reply is read from. Lists print through
        // List.toString, for example "proposed_process: [Submit, Approve]".
        StringBuilder sb = new StringBuilder();

        if (this.processProposal != null && !this.processProposal.isEmpty()) {
            sb.append("proposed_process: ").append(this.processProposal).append("\n");
        }

        if (this.participants != null && !this.participants.isEmpty()) {
            sb.append("\nparticipant: ").append(this.participants).append("\n");
        }

        if (this.designedForms != null && !this.designedForms.isEmpty()) {
            LogUtil.info(TAG, "Detecting errors is enabled for Designed Forms");
            // A copy is used, so the page names returned by getSuppressedMultiPageChildren are
            // removed only from the prompt text and not from designedForms.
            Map<String, Object> formsForTransitions = new LinkedHashMap<>(this.designedForms);
            if (this.multiPageMapping != null && !this.multiPageMapping.isEmpty()) {
                Set<String> children = FormGenerationUtils.getSuppressedMultiPageChildren(
                    new HashSet<>(this.designedForms.keySet()), 
                    this.multiPageMapping
                );
                children.forEach(formsForTransitions::remove);
            }
            sb.append("\nform: ").append(formsForTransitions).append("\n");
        } else if (this.forms != null && !this.forms.isEmpty()) {
            sb.append("form: ").append(this.forms).append("\n");
        }

        if (this.multiPageMapping != null && !this.multiPageMapping.isEmpty()) {
            sb.append("\nmulti_page_mapping: ").append(this.multiPageMapping).append("\n");
        }

        return sb.toString();
    }

    /**
     * Build latest transitions string.
     */
    private String buildLatestTransitionsString() {
        // Returns an empty string when there are no transitions, which still substitutes into a
        // prompt template without error.
        StringBuilder sb = new StringBuilder();
        if (this.transitions != null && !this.transitions.trim().isEmpty()) {
            LogUtil.info(TAG, "Detecting errors is enabled for Transitions");
            sb.append("\ntransitions: ").append(this.transitions).append("\n");
        }
        return sb.toString();
    }

    /**
     * Setters for external control.
     */
    public void setForms(List<String> forms) {
        // Stored without copying, unlike the constructor. A null value makes getForms throw
        // NullPointerException.
        this.forms = forms;
    }

    public void setDesignedForms(Map<String, Object> designedForms) {
        this.designedForms = designedForms;
    }

    public void setTransitions(String transitions) {
        this.transitions = transitions;
    }

    /**
     * Also overwritten by every validation run, so a value set here lasts only until the next one.
     */
    public void setTransitionSteps(List<Map<String, Object>> transitionSteps) {
        this.transitionSteps = transitionSteps;
    }

    public void setDetectErrors(boolean detectErrors) {
        // Overrides the constructor's choice and has effect only if it is called before driver.
        this.detectErrors = detectErrors;
    }

    /**
     * Getters for extracting results.
     */
    public List<String> getForms() {
        // A read-only view of the list held at the time of the call. A later reassignment of the
        // field is not reflected in it.
        return Collections.unmodifiableList(this.forms);
    }

    public Map<String, Object> getDesignedForms() {
        // Returned directly, so changes made by the caller affect this object's state.
        return this.designedForms;
    }

    public Map<String, Object> getPrinevikDesignedForms() {
        return this.prinevikDesignedForms;
    }

    public List<Map<String, Object>> getTransitionSteps() {
        return this.transitionSteps;
    }

    public Map<String, List<String>> getMultiPageMapping() {
        return this.multiPageMapping;
    }

    public void setMultiPageMapping(Map<String, List<String>> multiPageMapping) {
        this.multiPageMapping = multiPageMapping;
    }

    /**
     * Keys and children are converted with String.valueOf, and null keys and children are skipped.
     * A non-list value gives an empty child list. For example, {"Order": ["Order p1", null], "X":
     * "bad"} gives {Order: [Order p1], X: []}. A missing or non-map value gives an empty result,
     * which callers treat as no change.
     */
    private Map<String, List<String>> extractMultiPageMapping(Map<String, Object> correctedProcessJson) {
        Object rawMapping = correctedProcessJson.get("multi_page_mapping");
        Map<String, List<String>> extracted = new LinkedHashMap<>();
        if (!(rawMapping instanceof Map)) {
            return extracted;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) rawMapping).entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            List<String> children = new ArrayList<>();
            Object value = entry.getValue();
            if (value instanceof List) {
                for (Object child : (List<?>) value) {
                    if (child != null) {
                        children.add(String.valueOf(child));
                    }
                }
            }
            extracted.put(String.valueOf(entry.getKey()), children);
        }
        return extracted;
    }

    /**
     * Main driver method.
     */
    @Override
    public ProcessCorrectionResult driver() throws Exception {
        // Throws when every attempt fails, so nothing below runs in that case.
        retryProcessCorrection();

        // Generate Prinevik form structure if not already done
        if (this.prinevikDesignedForms == null && this.designedForms != null && !this.designedForms.isEmpty()) {
            FormJsonToPrinevikForm prinevikFormsHandler = new FormJsonToPrinevikForm(this.designedForms, this.transitionSteps);
            this.prinevikDesignedForms = prinevikFormsHandler.parseFormsToPrinevikFormat();
        }

        return new ProcessCorrectionResult(
            this.processProposal,
            this.forms,
            this.participants,
            this.transitions,
            this.designedForms,
            this.prinevikDesignedForms,
            multiPageMapping
        );
    }

    /**
     * Result object for ProcessCorrection output.
     */
    public static class ProcessCorrectionResult {
        /**
         * Holds references as given. Only multiPageMapping is copied into a new LinkedHashMap,
         * with null becoming empty, so the getter never returns null for it.
         */
        private List<String> processProposal;
        private List<String> forms;
        private List<String> participants;
        private String transitions;
        private Map<String, Object> designedForms;
        private Map<String, Object> prinevikDesignedForms;
        private Map<String, List<String>> multiPageMapping;

        public ProcessCorrectionResult(
            List<String> processProposal,
            List<String> forms,
            List<String> participants,
            String transitions,
            Map<String, Object> designedForms,
            Map<String, Object> prinevikDesignedForms,
            Map<String, List<String>> multiPageMapping) {
            this.processProposal = processProposal;
            this.forms = forms;
            this.participants = participants;
            this.transitions = transitions;
            this.designedForms = designedForms;
            this.prinevikDesignedForms = prinevikDesignedForms;
            this.multiPageMapping = multiPageMapping != null ? new LinkedHashMap<>(multiPageMapping) : new LinkedHashMap<>();
        }

        public List<String> getProcessProposal() {
            return processProposal;
        }

        public List<String> getForms() {
            return forms;
        }

        public List<String> getParticipants() {
            return participants;
        }

        public String getTransitions() {
            return transitions;
        }

        public Map<String, Object> getDesignedForms() {
            return designedForms;
        }

        public Map<String, Object> getPrinevikDesignedForms() {
            return prinevikDesignedForms;
        }

        public Map<String, List<String>> getMultiPageMapping() {
            return multiPageMapping;
        }

        @Override
        public String toString() {
            return "ProcessCorrectionResult{" +
                "processProposal=" + processProposal +
                ", forms=" + forms +
                ", participants=" + participants +
                ", transitions=" + transitions +
                ", designedForms=" + designedForms +
                ", prinevikDesignedForms=" + prinevikDesignedForms +
                ", multiPageMapping=" + multiPageMapping +
                '}';
        }
    }
}
