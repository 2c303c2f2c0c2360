/*
 * Checks and repairs a workflow proposal, given as free text, against the expected forms,
 * participants and designed form definitions, and collects messages describing what still has to
 * change. driver is the entry point. parseTransitionsYaml turns the text into a map whose "steps"
 * list becomes transitionSteps, and three cleanup passes then edit designedForms and the steps.
 * When checkTransitions is set, a chain of validators rewrites steps in place and adds messages to
 * transitionIssues and formsAndParticipantsIssues. Steps are plain maps with name, type,
 * next_step, form or forms, participant or participants, conditions and decisions keys; the parser
 * receives modelObject, so setModelObject belongs before driver.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.prinevik.ai.config.llm.LLMService;
import org.prinevik.ai.designer.config.WorkflowConfig;
import org.prinevik.ai.designer.utils.GenerationUtils.FormGenerationUtils;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

/**
 * designedForms and multiPageMapping keep the caller's map objects rather than copies, so
 * stripping fields changes the caller's data. The issue sets are never cleared, so running driver
 * twice on one instance adds to the first run's results.
 */
public class ProcessValidation {
    private final static String TAG = ProcessValidation.class.getName();

    /**
     * Decides in driver whether the validators and the YAML rewrite run; when false, only parsing
     * and the three cleanup passes run and transitions is returned as given.
     */
    private boolean checkTransitions;
    /**
     * A copy of the form names, so duplicates collapse and the caller's list is untouched. Names
     * may carry the "__MULTI_PAGE__:" prefix, which comparisons strip, and enforceOneFormRule
     * removes names it remaps away.
     */
    private Set<String> forms;
    /**
     * validateTransitionsToEntsAndParts adds any participant the steps reference but this set
     * lacks, so the returned list can grow beyond the input.
     */
    private Set<String> participants;
    /**
     * Raw proposal text on input; after a checked driver run it holds the YAML rendering of
     * proposedWorkflowParsed instead.
     */
    private String transitions;
    /**
     * Maps form name to category to field name to field type; stripAutoGeneratedFields skips
     * values at either upper level that are not maps.
     */
    private Map<String, Object> designedForms;

    /**
     * A set, so identical messages collapse into one; driver returns a list copy in no fixed
     * order.
     */
    private Set<String> transitionIssues;
    /**
     * Holds only the two kinds of "output is empty" messages from
     * validateTransitionsToEntsAndParts, which also set shouldRegenerateFormsAndParticipants.
     */
    private Set<String> formsAndParticipantsIssues;
    /**
     * Stays an empty list when parsing is skipped or yields no "steps" list, and the passes below
     * handle an empty list; once parsed, it is the same list object stored under "steps" in
     * proposedWorkflowParsed.
     */
    private List<Map<String, Object>> transitionSteps;
    /**
     * The whole parsed proposal; several passes put transitionSteps back under "steps", and driver
     * serialises this map into transitions.
     */
    private Map<String, Object> proposedWorkflowParsed;
    /**
     * Filled by validateTransitionStepNames with the count of each step name used more than once,
     * e.g. three steps named Review give Review mapped to 3.
     */
    private Map<String, Integer> transitionNameCounter;

    /**
     * Maps a parent form name to its child page names; either side may carry the "__MULTI_PAGE__:"
     * prefix.
     */
    private Map<String, List<String>> multiPageMapping;

    /**
     * Built by validatingProcessGraphRoutes; null until that runs, and left with no vertices when
     * dangling references stop it early.
     */
    private Graph<String, DefaultEdge> directedGraph;

    /**
     * Passed to the parser in parseTransitionsYaml; stays null unless setModelObject is called.
     */
    private LLMService modelObject;

    // Flag indicating that forms/participants were missing and a re-run is needed.
    private boolean shouldRegenerateFormsAndParticipants;

    /**
     * Null lists and maps become empty collections, so later passes need no null checks on them;
     * the forms list is turned into a set before suppressed multi-page children are removed from
     * it.
     */
    public ProcessValidation(List<String> forms, List<String> participants, String transitions, Map<String, Object> designedForms, boolean checkTransitions, Map<String, List<String>> multiPageMapping) {
        this.checkTransitions = checkTransitions;
        this.forms = forms != null ? new HashSet<>(forms) : new HashSet<>();
        this.participants = participants != null ? new HashSet<>(participants) : new HashSet<>();
        this.transitions = transitions;
        this.designedForms = designedForms != null ? designedForms : new HashMap<>();
        this.multiPageMapping = multiPageMapping != null ? multiPageMapping : new HashMap<>();

        // Remove suppressed multi-page children from the top-level forms
        this.forms.removeAll(FormGenerationUtils.getSuppressedMultiPageChildren(new HashSet<>(this.forms), multiPageMapping));

        // Output state starts empty, so a run with blank transitions still returns well-formed
        // results.
        this.transitionIssues = new HashSet<>();
        this.formsAndParticipantsIssues = new HashSet<>();
        this.transitionSteps = new ArrayList<>();
        this.transitionNameCounter = new HashMap<>();
        this.proposedWorkflowParsed = new HashMap<>();
        this.shouldRegenerateFormsAndParticipants = false;
    }

    public void setModelObject(LLMService modelObject) {
        this.modelObject = modelObject;
    }

    /**
     * Parses transitions into proposedWorkflowParsed and picks out its step list. Null or blank
     * text returns at once, leaving proposedWorkflowParsed as the empty map and transitionSteps
     * empty.
     */
    public void parseTransitionsYaml() {

        if (transitions == null || transitions.trim().isEmpty()) {
            return;
        }

        // Parse the transitions text with LLM assistance
        Map<String, Object> transitionsJson = StringUtils.parseTextWithLlmAssistance(modelObject, transitions);

        this.proposedWorkflowParsed = transitionsJson;
        // If "steps" is absent or not a list, transitionSteps stays the constructor's empty list
        // and is not linked to the parsed map until a pass puts it back.
        Object stepsObj = this.proposedWorkflowParsed.get("steps");
        if (stepsObj instanceof List) {
            // The list is taken as is, not copied, so every in-place edit to a step is already
            // visible inside proposedWorkflowParsed; its elements are assumed to be maps.
            this.transitionSteps = (List<Map<String, Object>>) stepsObj;
        }
    }

    /**
     * Renames a step and redirects each next_step that pointed to it, at the step level and inside
     * conditions and decisions. Names are compared by their slugs, so any step whose slug equals
     * the slug of currentStepName is renamed, not only an exact match. The new name is written as
     * given, not slugified.
     */
    public void changeStepName(String currentStepName, String newStepName) {
        String currentStepNameSlug = StringUtils.returnStringSlugify(currentStepName);

        for (int stepIdx = 0; stepIdx < this.transitionSteps.size(); stepIdx++) {
            Map<String, Object> step = this.transitionSteps.get(stepIdx);
            String stepName = (String) step.get("name");
            String nextStep = (String) step.get("next_step");
            // Missing conditions or decisions fall back to a fresh empty list, so their loops do
            // nothing.
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());

            String stepNameSlug = StringUtils.returnStringSlugify(stepName);
            // A missing next_step becomes the empty string, so the slug comparison below cannot
            // fail on null.
            String nextStepSlug = (nextStep != null) ? StringUtils.returnStringSlugify(nextStep) : "";

            if (stepNameSlug.equals(currentStepNameSlug)) {
                step.put("name", newStepName);
            }
            if (nextStepSlug.equals(currentStepNameSlug)) {
                step.put("next_step", newStepName);
            }

            // Update conditions
            for (int cIdx = 0; cIdx < conditions.size(); cIdx++) {
                Map<String, Object> condition = conditions.get(cIdx);
                String conditionNextStep = (String) condition.get("next_step");
                if (conditionNextStep != null) {
                    String conditionNextStepSlug = StringUtils.returnStringSlugify(conditionNextStep);
                    if (conditionNextStepSlug.equals(currentStepNameSlug)) {
                        condition.put("next_step", newStepName);
                    }
                }
            }

            // Update decisions
            for (int dIdx = 0; dIdx < decisions.size(); dIdx++) {
                Map<String, Object> decision = decisions.get(dIdx);
                String decisionNextStep = (String) decision.get("next_step");
                if (decisionNextStep != null) {
                    String decisionNextStepSlug = StringUtils.returnStringSlugify(decisionNextStep);
                    if (decisionNextStepSlug.equals(currentStepNameSlug)) {
                        decision.put("next_step", newStepName);
                    }
                }
            }
        }

        // Needed when transitionSteps is the constructor's list rather than the one inside the
        // parsed map.
        this.proposedWorkflowParsed.put("steps", this.transitionSteps);
    }

    /**
     * Hoists nested maps inside each form up to the form's top level, naming them by their path
     * joined with separator. Only the outer map is copied, so the form maps themselves are edited
     * in place. Example with separator ".": {"Personal": {"Address": {"city": "text"}}} becomes
     * {"Personal": {}, "Personal.Address": {"city": "text"}}, because recurseFields removes
     * Address from Personal and the putAll re-adds Personal, which is now empty. Every value in
     * designedForms must be a map.
     */
    public static Map<String, Object> flattenCategoriesRecursive(Map<String, Object> designedForms, String separator) {
        Map<String, Object> flattenedForms = new HashMap<>(designedForms);

        for (Map.Entry<String, Object> formEntry : flattenedForms.entrySet()) {
            Map<String, Object> form = (Map<String, Object>) formEntry.getValue();
            Map<String, Object> additionalFields = new HashMap<>();

            recurseFields(form, "", additionalFields, separator);

            // Adding after the recursion keeps the form's entry set unchanged while recurseFields
            // iterates it.
            form.putAll(additionalFields);
        }

        return flattenedForms;
    }

    /**
     * Walks currentFields depth first, recording each nested map under its path key in
     * additionalFields and then detaching it from its parent; non-map values stay where they are.
     */
    private static void recurseFields(Map<String, Object> currentFields, String currentKey, Map<String, Object> additionalFields, String separator) {
        List<String> keysToRemove = new ArrayList<>();

        for (Map.Entry<String, Object> entry : currentFields.entrySet()) {
            String fieldName = entry.getKey();
            Object fieldValue = entry.getValue();

            if (fieldValue instanceof Map) {
                String newKey = currentKey.isEmpty() ? fieldName : currentKey + separator + fieldName;
                additionalFields.put(newKey, fieldValue);

                recurseFields((Map<String, Object>) fieldValue, newKey, additionalFields, separator);

                // Removal is deferred until after the loop because removing during entry iteration
                // would throw ConcurrentModificationException.
                keysToRemove.add(fieldName);
            }
        }

        for (String key : keysToRemove) {
            currentFields.remove(key);
        }
    }

    /**
     * The singular "form" key wins whenever it is present, even with a null value, in which case
     * null is returned rather than returnDefault; "forms" and the default are used only when
     * "form" is absent.
     */
    public static Object extractStepForm(Map<String, Object> step, Object returnDefault) {
        return step.containsKey("form") ? step.get("form") : step.getOrDefault("forms", returnDefault);
    }

    /**
     * Same precedence as extractStepForm: "participant" wins when present, even if its value is
     * null.
     */
    public static Object extractStepParticipant(Map<String, Object> step, Object returnDefault) {
        return step.containsKey("participant") ? step.get("participant") : step.getOrDefault("participants", returnDefault);
    }

    /**
     * Makes branch targets within one step unique, then reports steps that share a name. When two
     * conditions, or two decisions, of a step point to the same next_step, the later one is sent
     * to next_step plus "_" plus a random suffix. A shallow copy of the first step with the old
     * name is then inserted right after the current step under the new name. Example: conditions
     * leading to Review and Review leave the first alone, send the second to Review plus a suffix,
     * and add a copy of Review under that name. Conditions and decisions are checked separately,
     * so one of each leading to the same step is not a duplicate.
     */
    public void validateTransitionStepNames() {
        // The bound is read on every pass, so copies inserted at index + 1 are themselves visited
        // next and checked for duplicates.
        for (int index = 0; index < this.transitionSteps.size(); index++) {
            Map<String, Object> step = this.transitionSteps.get(index);
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());

            // Check conditions for duplicate next_steps
            Set<String> conditionCoveredNextSteps = new HashSet<>();
            for (int cIdx = 0; cIdx < conditions.size(); cIdx++) {
                Map<String, Object> condition = conditions.get(cIdx);
                String conditionNextStep = (String) condition.get("next_step");

                if (conditionNextStep != null) {
                    if (conditionCoveredNextSteps.contains(conditionNextStep)) {
                        LogUtil.info(TAG, "Found duplicate next_step, repeating this activity with a unique identifier");

                        String newConditionNextStepName = conditionNextStep + "_" + StringUtils.returnRandomString();
                        condition.put("next_step", newConditionNextStepName);

                        // If no step carries the duplicated name, the branch is still renamed but
                        // no copy is made, and validatingProcessGraphRoutes later reports it as
                        // pointing nowhere.
                        for (Map<String, Object> transStep : this.transitionSteps) {
                            if (conditionNextStep.equals(transStep.get("name"))) {
                                // The copy is shallow: its conditions and decisions lists are
                                // shared with the original step.
                                Map<String, Object> stepCopy = new HashMap<>(transStep);
                                stepCopy.put("name", newConditionNextStepName);
                                this.transitionSteps.add(index + 1, stepCopy);
                                break;
                            }
                        }
                    } else {
                        conditionCoveredNextSteps.add(conditionNextStep);
                    }
                }
            }

            // Check decisions for duplicate next_steps
            Set<String> decisionCoveredNextSteps = new HashSet<>();
            for (int dIdx = 0; dIdx < decisions.size(); dIdx++) {
                Map<String, Object> decision = decisions.get(dIdx);
                String decisionNextStep = (String) decision.get("next_step");

                if (decisionNextStep != null) {
                    if (decisionCoveredNextSteps.contains(decisionNextStep)) {
                        LogUtil.info(TAG, "Found duplicate next_step, repeating this activity with a unique identifier");

                        String newDecisionNextStepName = decisionNextStep + "_" + StringUtils.returnRandomString();
                        decision.put("next_step", newDecisionNextStepName);

                        for (Map<String, Object> transStep : this.transitionSteps) {
                            if (decisionNextStep.equals(transStep.get("name"))) {
                                Map<String, Object> stepCopy = new HashMap<>(transStep);
                                stepCopy.put("name", newDecisionNextStepName);
                                this.transitionSteps.add(index + 1, stepCopy);
                                break;
                            }
                        }
                    } else {
                        decisionCoveredNextSteps.add(decisionNextStep);
                    }
                }
            }
        }

        this.proposedWorkflowParsed.put("steps", this.transitionSteps);

        // Check for duplicate step names
        Map<String, Long> nameCount = this.transitionSteps.stream()
            .map(step -> (String) step.get("name"))
            .collect(Collectors.groupingBy(name -> name, Collectors.counting()));

        // Each name counted more than once gets an issue asking for unique names; no renaming
        // happens here.
        for (Map.Entry<String, Long> entry : nameCount.entrySet()) {
            if (entry.getValue() > 1) {
                this.transitionNameCounter.put(entry.getKey(), entry.getValue().intValue());
                this.transitionIssues.add("In transitions, it has duplicate step names for `" + entry.getKey() + "`. For each set of duplicates, please rename each instance by appending a unique random string and update any references to these renamed steps in the `next_step` fields accordingly.");
            }
        }
    }

    /**
     * Compares the forms and participants the steps reference with the expected sets, flags empty
     * expected sets, adopts unknown participants, and reports forms on either side that lack a
     * match.
     */
    public void validateTransitionsToEntsAndParts() {
        Set<String> transitionParts = new HashSet<>();
        Set<String> transitionForms = new HashSet<>();

        for (int index = 0; index < this.transitionSteps.size(); index++) {
            Map<String, Object> step = this.transitionSteps.get(index);

            // Each step may give one participant as a string or several as a list; list entries
            // are assumed to be strings.
            Object extractedParticipant = extractStepParticipant(step, null);
            if (extractedParticipant != null) {
                if (extractedParticipant instanceof String) {
                    transitionParts.add((String) extractedParticipant);
                } else if (extractedParticipant instanceof List) {
                    List<String> partList = (List<String>) extractedParticipant;
                    transitionParts.addAll(partList);
                }
            }

            Object extractedForm = extractStepForm(step, null);
            if (extractedForm != null) {
                if (extractedForm instanceof String) {
                    transitionForms.add((String) extractedForm);
                } else if (extractedForm instanceof List) {
                    List<String> formList = (List<String>) extractedForm;
                    transitionForms.addAll(formList);
                }
            }
        }

        // Normalize forms for comparison (strip multi-page markers)
        Set<String> formsTemp = new HashSet<>(this.forms);
        // Expected names lose the "__MULTI_PAGE__:" prefix, so for example
        // "__MULTI_PAGE__:Application" matches a step form Application.
        formsTemp = formsTemp.stream()
            .map(f -> f.replace("__MULTI_PAGE__:", "").trim())
            .distinct()
            .collect(Collectors.toSet());

        // Check if forms or participants are missing entirely
        if (formsTemp.isEmpty() && !transitionForms.isEmpty()) {
            // Both emptiness checks run before participantsLess is merged into participants; after
            // the merge, participants could not be empty whenever the steps reference any.
            this.shouldRegenerateFormsAndParticipants = true;
            this.formsAndParticipantsIssues.add("Forms output is empty while transitions reference forms " + transitionForms + ". Regenerate forms and participants.");
        }
        if (this.participants.isEmpty() && !transitionParts.isEmpty()) {
            this.shouldRegenerateFormsAndParticipants = true;
            this.formsAndParticipantsIssues.add("Participants output is empty while transitions reference participants " + transitionParts + ". Regenerate forms and participants.");
        }

        // Find mismatches
        Set<String> participantsLess = new HashSet<>(transitionParts);
        participantsLess.removeAll(this.participants);

        Set<String> formsLess = new HashSet<>(transitionForms);
        formsLess.removeAll(formsTemp);

        // Update participants with missing ones found in transitions
        this.participants.addAll(participantsLess);

        // Report mismatches
        for (String form : formsLess) {
            // Example: expected forms {Application} and steps referencing Application and Invoice
            // give one issue here for Invoice, and none in the extra-forms loop below.
            this.transitionIssues.add("In Transitions, `" + form + "` is extra in the transitions provided by you and is not from the `form` provided `" + formsTemp + "`. Add it to the Transitions.");
        }

        // After the merge above, participants already contains every referenced participant, so no
        // step participant is reported missing and this loop only finds expected participants that
        // no step uses.
        Set<String> participantsExtra = new HashSet<>(this.participants);
        participantsExtra.removeAll(transitionParts);
        for (String participant : participantsExtra) {
            this.transitionIssues.add("In Transitions, `" + participant + "` from the `participant` provided is extra and is not covered by you in the transitions. Add it to the transitions.");
        }

        Set<String> formsExtra = new HashSet<>(formsTemp);
        formsExtra.removeAll(transitionForms);
        for (String form : formsExtra) {
            this.transitionIssues.add("In Transitions, `" + form + "` from the `form` provided is extra and is not covered by you in the transitions. Add it to the transitions.");
        }
    }

    /**
     * Strips auto-generated approval/review fields from designed forms.
     *
     * Fields stripped:
     * - select_box or radio fields whose type mentions approve/reject
     * - approval_status, approval_decision, approval_action, approved_by, rejected_by,
     *   rejection_reason, reject_reason, review_notes, review_comments, reviewer_notes, reviewer_comments
     * - Any field whose name combines a comment/note keyword with an approval/review/reject keyword
     */
    public void stripAutoGeneratedFields() {
        // Returns at once when there are no designed forms.
        if (this.designedForms == null || this.designedForms.isEmpty()) return;

        // Names that are always stripped
        Set<String> alwaysStripNames = Set.of(
            "approval_status", "approval_decision", "approval_action",
            "approved_by", "rejected_by", "rejection_reason", "reject_reason",
            "review_notes", "review_comments", "reviewer_notes", "reviewer_comments"
        );

        // Only maps two levels down are treated as field maps; form entries and category entries
        // that are not maps are skipped.
        for (Map.Entry<String, Object> formEntry : this.designedForms.entrySet()) {
            String formName = formEntry.getKey();
            if (!(formEntry.getValue() instanceof Map)) continue;
            Map<String, Object> form = (Map<String, Object>) formEntry.getValue();

            for (Map.Entry<String, Object> catEntry : form.entrySet()) {
                if (!(catEntry.getValue() instanceof Map)) continue;
                Map<String, Object> fields = (Map<String, Object>) catEntry.getValue();
                List<String> toRemove = new ArrayList<>();

                for (Map.Entry<String, Object> fieldEntry : fields.entrySet()) {
                    // Lowercasing and trimming let "Approval_Status " match the fixed names, while
                    // the original key is the one removed.
                    String fieldName = fieldEntry.getKey().toLowerCase().trim();
                    // The field's value is read through toString as its type text, so a null value
                    // gives the empty string and matches none of the type checks.
                    String fieldType = fieldEntry.getValue() != null ? fieldEntry.getValue().toString().toLowerCase().trim() : "";

                    // Strip select/radio approval/rejection fields
                    if ((fieldType.contains("select_box") || fieldType.contains("radio")) &&
                        (fieldType.contains("approv") || fieldType.contains("reject"))) {
                        toRemove.add(fieldEntry.getKey());
                        LogUtil.info(TAG, "Stripped approval select field '" + fieldEntry.getKey() + "' from form '" + formName + "'");
                        // continue stops a field from being queued twice by the later checks.
                        continue;
                    }

                    // Strip fields by known auto-generated names
                    if (alwaysStripNames.contains(fieldName)) {
                        toRemove.add(fieldEntry.getKey());
                        LogUtil.info(TAG, "Stripped auto-generated field '" + fieldEntry.getKey() + "' from form '" + formName + "'");
                        continue;
                    }

                    // Also strip any field that contains both a review/approval/reject keyword
                    // AND a feedback keyword like comment/note
                    boolean isAutoGenerated =
                        (fieldName.contains("comment") && (fieldName.contains("approv") || fieldName.contains("review") || fieldName.contains("reject"))) ||
                        (fieldName.contains("note") && (fieldName.contains("approv") || fieldName.contains("review")));

                    // Example: "approver_comments" is stripped (comment plus approv) and
                    // "footnote_review" is stripped (note plus review), but "notes_on_rejection"
                    // stays, because reject only counts together with comment.
                    if (isAutoGenerated) {
                        toRemove.add(fieldEntry.getKey());
                        LogUtil.info(TAG, "Stripped auto-generated field '" + fieldEntry.getKey() + "' from form '" + formName + "'");
                    }
                }

                // Keys are removed after the field loop, so its entry iteration is not disturbed.
                for (String key : toRemove) {
                    fields.remove(key);
                }
            }
        }
    }

    /**
     * Builds a reverse lookup map from child form name -> parent form name
     * from the multiPageMapping. E.g. {"Contact_Info": "Applicant_Details", "Location": "Applicant_Details"}
     */
    private Map<String, String> buildMultiPageChildToParentMap() {
        Map<String, String> childToParent = new HashMap<>();
        // Each parent key and child name has the "__MULTI_PAGE__:" prefix removed and is trimmed.
        // Null or blank children are skipped, and a child listed under two parents maps to
        // whichever parent is iterated last.
        if (this.multiPageMapping == null || this.multiPageMapping.isEmpty()) return childToParent;

        for (Map.Entry<String, List<String>> entry : this.multiPageMapping.entrySet()) {
            String normalizedParent = entry.getKey().replace("__MULTI_PAGE__:", "").trim();
            for (String child : entry.getValue()) {
                if (child != null && !child.trim().isEmpty()) {
                    String normalizedChild = child.replace("__MULTI_PAGE__:", "").trim();
                    childToParent.put(normalizedChild, normalizedParent);
                }
            }
        }
        return childToParent;
    }

    /**
     * Fixes transition steps that reference multi-page child forms instead of their parent.
     * For example, if "Medical_Details" is a child of "Application_Details" (multi-page),
     * any step with form: "Medical_Details" should be fixed to form: "Application_Details".
     *
     * This ensures workflows are built using parent forms only.
     */
    public void enforceMultiPageParentReferences() {
        // Does nothing without steps or without a mapping.
        if (this.transitionSteps.isEmpty() || this.multiPageMapping == null || this.multiPageMapping.isEmpty()) return;

        Map<String, String> childToParent = buildMultiPageChildToParentMap();
        if (childToParent.isEmpty()) return;

        for (Map<String, Object> step : this.transitionSteps) {
            Object stepForm = extractStepForm(step, null);
            if (stepForm == null) continue;

            if (stepForm instanceof String) {
                String normalized = ((String) stepForm).replace("__MULTI_PAGE__:", "").trim();
                if (childToParent.containsKey(normalized)) {
                    String parent = childToParent.get(normalized);
                    LogUtil.info(TAG, "Multi-page enforcement: remapping step '" + step.get("name") + "' form from child '" + stepForm + "' to parent '" + parent + "'");
                    // The parent is written under "form" even when the step used "forms"; since
                    // extractStepForm prefers "form", later reads see the parent while the old
                    // "forms" entry stays in the map.
                    step.put("form", parent);
                }
            } else if (stepForm instanceof List) {
                // A list is rebuilt entry by entry: children become their normalised parent and
                // other names are kept exactly as written, so two children of one parent yield
                // that parent twice.
                List<String> formsList = new ArrayList<>();
                boolean changed = false;
                for (Object formObj : (List<Object>) stepForm) {
                    String formName = String.valueOf(formObj);
                    String normalized = formName.replace("__MULTI_PAGE__:", "").trim();
                    if (childToParent.containsKey(normalized)) {
                        String parent = childToParent.get(normalized);
                        formsList.add(parent);
                        changed = true;
                    } else {
                        formsList.add(formName);
                    }
                }
                // The list is replaced only when at least one entry was a child.
                if (changed) {
                    step.put("form", formsList);
                }
            }
        }

        this.proposedWorkflowParsed.put("steps", this.transitionSteps);
    }

    /**
     * Enforces the one-form rule: extracts the primary form from the start step
     * and applies it to all task steps, overriding any forms that differ.
     */
    public void enforceOneFormRule() {
        if (this.transitionSteps.isEmpty()) return;

        // Find the primary form from the start step
        String primaryForm = null;
        // The primary form is the form, or the first of the forms, of the first step typed
        // "start", with the prefix removed.
        for (Map<String, Object> step : this.transitionSteps) {
            if (!"start".equals(step.get("type"))) continue;
            Object form = extractStepForm(step, null);
            if (form instanceof String) {
                primaryForm = ((String) form).replace("__MULTI_PAGE__:", "").trim();
            } else if (form instanceof List) {
                List<String> forms = (List<String>) form;
                if (!forms.isEmpty()) {
                    primaryForm = forms.get(0).replace("__MULTI_PAGE__:", "").trim();
                }
            }
            // Only the first start step is examined: if it has no usable form, the search ends and
            // the method returns without changes.
            break;
        }

        if (primaryForm == null) return;

        // Override all task steps to use the primary form
        Set<String> remappedForms = new HashSet<>();
        for (Map<String, Object> step : this.transitionSteps) {
            // Only "task" steps are rewritten; start, route, notification and end steps keep their
            // forms.
            if (!"task".equals(step.get("type"))) continue;

            Object stepForm = extractStepForm(step, null);
            if (stepForm == null) continue;

            String currentForm = null;
            if (stepForm instanceof String) {
                currentForm = (String) stepForm;
            } else if (stepForm instanceof List) {
                List<String> forms = (List<String>) stepForm;
                // For a list, only its first entry is compared; if that entry already matches, the
                // other entries are left alone.
                if (!forms.isEmpty()) currentForm = forms.get(0);
            }

            if (currentForm == null) continue;
            String normalized = currentForm.replace("__MULTI_PAGE__:", "").trim();

            // Example: a start form "__MULTI_PAGE__:Application" and a task with form ["Review",
            // "Notes"] give primary form Application. The task's form becomes the string
            // "Application", Review and "__MULTI_PAGE__:Review" are queued for removal from forms,
            // and Notes stays in forms.
            if (!normalized.equals(primaryForm)) {
                LogUtil.info(TAG, "One-form enforcement: remapping task '" + step.get("name") + "' form from '" + currentForm + "' to '" + primaryForm + "'");
                remappedForms.add(normalized);
                remappedForms.add("__MULTI_PAGE__:" + normalized);
                step.put("form", primaryForm);
            }
        }

        // Both spellings of each remapped form are then removed from forms, because forms may hold
        // either; forms removed there are no longer expected by validateTransitionsToEntsAndParts.
        this.proposedWorkflowParsed.put("steps", this.transitionSteps);

        // Remove remapped forms from the forms set
        this.forms.removeAll(remappedForms);
    }

    /**
     * Looks up each form a step uses in designedForms and reports select_box fields whose type
     * mentions approve or reject, or a form name that matches no designed form. A form is looked
     * up by its exact name first and then with the "__MULTI_PAGE__:" prefix, so the plain parent
     * names written by enforceOneFormRule are still found. In driver this runs after
     * stripAutoGeneratedFields, so it sees the forms after stripping.
     */
    public void checkApprovalFieldInForm(Object stepForm) {
        if (this.designedForms == null || this.designedForms.isEmpty()) return;

        List<String> stepForms = new ArrayList<>();
        // Values other than a string or a list, null included, leave stepForms empty, so nothing
        // is checked.
        if (stepForm instanceof String) {
            stepForms.add((String) stepForm);
        } else if (stepForm instanceof List) {
            stepForms.addAll((List<String>) stepForm);
        }

        for (String form : stepForms) {
            // Forms named Navigation, in any letter case, are skipped.
            if (form.equalsIgnoreCase("Navigation")) continue;

            if (!this.designedForms.containsKey(form)) {
                if (!this.designedForms.containsKey("__MULTI_PAGE__:" + form)) {
                    this.transitionIssues.add("Form " + form + " is not named the same in the designed forms");
                    continue;
                } else {
                    form = "__MULTI_PAGE__:" + form;
                }
            }

            Map<String, Object> formData = (Map<String, Object>) this.designedForms.get(form);
            for (Object fieldsObj : formData.values()) {
                if (fieldsObj instanceof Map) {
                    Map<String, Object> fields = (Map<String, Object>) fieldsObj;
                    for (Map.Entry<String, Object> entry : fields.entrySet()) {
                        String fieldName = entry.getKey();
                        String fieldType = entry.getValue() != null ? entry.getValue().toString().toLowerCase().trim() : "";

                        if (fieldType.contains("select_box") && (fieldType.contains("approve") || fieldType.contains("reject"))) {
                            this.transitionIssues.add("The field '" + fieldName + "' in the '" + form + "' form should be removed from the form and won't be included as a part of the workflow.");
                        }
                    }
                }
            }
        }
    }

    public void validateFormsEntsToTransitions() {
        if (this.transitionSteps.isEmpty()) return;

        // The first two steps by list position are used, whatever their types.
        Map<String, Object> firstStep = this.transitionSteps.get(0);
        Map<String, Object> secondStep = this.transitionSteps.size() > 1 ? this.transitionSteps.get(1) : null;

        Object firstStepForm = extractStepForm(firstStep, null);
        Object secondStepForm = (secondStep != null) ? extractStepForm(secondStep, null) : null;

        if (firstStepForm == null) {
            if (secondStepForm != null) {
                // A first step without a form borrows the second step's form value under the
                // "form" key; the issue is raised only when neither step has one.
                firstStep.put("form", secondStepForm);
            } else {
                this.transitionIssues.add("In Transitions, there is no form present in the first step. Please add a form from the available forms.");
            }
        }

        WorkflowConfig config = WorkflowConfig.getInstance();
        config.getAllowedFormFieldTypesList();

        for (Map<String, Object> step : this.transitionSteps) {
            String stepType = (String) step.get("type");

            // Every step except those typed "end" needs a participant, and a participant key
            // holding null counts as none.
            if (extractStepParticipant(step, null) == null && !"end".equals(stepType)) {
                this.transitionIssues.add("In transitions, There is no participant in the step `" + step.get("name") + "`. Please add a participant from the available participants.");
            }

            // The empty-list default makes checkApprovalFieldInForm a no-op for steps without
            // forms.
            Object stepForm = extractStepForm(step, new ArrayList<String>());
            checkApprovalFieldInForm(stepForm);

            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());

            if (conditions.isEmpty() && !decisions.isEmpty()) {
            }
        }
    }

    /**
     * Forces the first step to be named Start and typed start, and gives every end step the name
     * End. It then keeps only the first end step and, when none exists, turns the last step into a
     * task that leads to a new End step.
     */
    public void validatingStartingEndingSteps() {
        if (this.transitionSteps.isEmpty()) return;

        // Ensure first step is named "Start"
        Map<String, Object> firstStep = this.transitionSteps.get(0);
        // changeStepName also repoints next_step values elsewhere that used the old first-step
        // name. A first step already named Start keeps whatever type it has.
        if (!"Start".equals(firstStep.get("name"))) {
            String oldFirstStepName = (String) firstStep.get("name");
            if (oldFirstStepName != null) {
                changeStepName(oldFirstStepName, "Start");
            }
            // After changeStepName the name is already Start; this put covers a first step whose
            // name was null, and the type is forced to start either way.
            firstStep.put("name", "Start");
            firstStep.put("type", "start");
        }

        // Ensure ending step is named "End"
        for (Map<String, Object> step : this.transitionSteps) {
            String stepType = (String) step.get("type");
            String stepName = (String) step.get("name");

            // Because changeStepName matches by slug, renaming an end step also renames any other
            // step with the same slug and repoints the branches that led to it.
            if ("end".equals(stepType) && !"End".equals(stepName)) {
                changeStepName(stepName, "End");
            }
        }

        // Remove additional end steps
        boolean foundEnd = false;
        // All end steps now share the name End, so after the extra ones are removed every
        // reference to End still resolves. The surviving end step is the first in list order, not
        // necessarily the last.
        Iterator<Map<String, Object>> it = this.transitionSteps.iterator();
        while (it.hasNext()) {
            Map<String, Object> step = it.next();
            if ("end".equals(step.get("type"))) {
                if (foundEnd) {
                    it.remove();
                } else {
                    foundEnd = true;
                }
            }
        }

        // Example: for steps Start then Approve with no end step, Approve is replaced by a task
        // that keeps only its name and participant with next_step End, and a step End typed end is
        // appended. Approve's form, conditions and decisions are not carried over.
        if (!foundEnd) {
            this.transitionIssues.add("The last Transition type is not end");

            Map<String, Object> lastStep = this.transitionSteps.get(this.transitionSteps.size() - 1);
            Map<String, Object> newLastStep = new HashMap<>();
            newLastStep.put("name", lastStep.get("name"));
            newLastStep.put("type", "task");
            newLastStep.put("participant", extractStepParticipant(lastStep, null));
            newLastStep.put("next_step", "End");

            this.transitionSteps.set(this.transitionSteps.size() - 1, newLastStep);

            Map<String, Object> endStep = new HashMap<>();
            endStep.put("name", "End");
            endStep.put("type", "end");
            this.transitionSteps.add(endStep);
        }

        this.proposedWorkflowParsed.put("steps", this.transitionSteps);
    }

    /**
     * Redirects each link back to the first step to a new notification step that goes to End, so
     * no path loops back to the start. Each redirect inserts a step and restarts the scan by
     * recursion, which stops once no next_step, condition or decision names the first step.
     * Recursion depth grows with the number of such links.
     */
    public void validateIncomingStepAfterFirstStep() {
        if (this.transitionSteps.isEmpty()) return;

        Map<String, Object> firstStep = this.transitionSteps.get(0);
        String firstStepName = (String) firstStep.get("name");

        for (int idx = 0; idx < this.transitionSteps.size(); idx++) {
            Map<String, Object> step = this.transitionSteps.get(idx);
            String stepName = (String) step.get("name");
            String nextStep = (String) step.get("next_step");
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());
            Object stepParticipant = extractStepParticipant(step, null);

            if (firstStepName.equals(nextStep)) {
                // Example: a step Rework with next_step Start is sent to Rework_notification_ plus
                // a random suffix, and a notification step of that name, with Rework's participant
                // and next_step End, is inserted before Rework.
                String newNotificationStepName = stepName + "_notification_" + StringUtils.returnRandomString();
                step.put("next_step", newNotificationStepName);

                Map<String, Object> notificationStep = new HashMap<>();
                notificationStep.put("name", newNotificationStepName);
                notificationStep.put("next_step", "End");
                notificationStep.put("participant", stepParticipant);
                notificationStep.put("type", "notification");

                // Inserting at idx shifts the current step to idx + 1; the recursive call rescans
                // from the top, so the shifted indexes do not matter.
                this.transitionSteps.add(idx, notificationStep);
                validateIncomingStepAfterFirstStep();
                return;
            }

            for (int cIdx = 0; cIdx < conditions.size(); cIdx++) {
                Map<String, Object> condition = conditions.get(cIdx);
                String conditionNextStep = (String) condition.get("next_step");

                if (firstStepName.equals(conditionNextStep)) {
                    // Names made for branches start from the target name and the branch index,
                    // e.g. Start_notification_0_ plus a random suffix for the first condition, and
                    // the new step goes after the current one.
                    String newNotificationStepName = conditionNextStep + "_notification_" + cIdx + "_" + StringUtils.returnRandomString();
                    condition.put("next_step", newNotificationStepName);

                    Map<String, Object> notificationStep = new HashMap<>();
                    notificationStep.put("name", newNotificationStepName);
                    notificationStep.put("next_step", "End");
                    notificationStep.put("participant", stepParticipant);
                    notificationStep.put("type", "notification");

                    this.transitionSteps.add(idx + 1, notificationStep);
                    validateIncomingStepAfterFirstStep();
                    return;
                }
            }

            for (int dIdx = 0; dIdx < decisions.size(); dIdx++) {
                Map<String, Object> decision = decisions.get(dIdx);
                String decisionNextStep = (String) decision.get("next_step");

                if (firstStepName.equals(decisionNextStep)) {
                    String newNotificationStepName = decisionNextStep + "_notification_" + dIdx + "_" + StringUtils.returnRandomString();
                    decision.put("next_step", newNotificationStepName);

                    Map<String, Object> notificationStep = new HashMap<>();
                    notificationStep.put("name", newNotificationStepName);
                    notificationStep.put("next_step", "End");
                    notificationStep.put("participant", stepParticipant);
                    notificationStep.put("type", "notification");

                    this.transitionSteps.add(idx + 1, notificationStep);
                    validateIncomingStepAfterFirstStep();
                    return;
                }
            }
        }
    }

    /**
     * Checks that every next_step target names an existing step and, if all do, builds a directed
     * graph of the steps and reports those not linked to an end step. Any dangling reference stops
     * the method before the graph is built, so graph issues are not raised in that run.
     */
    public void validatingProcessGraphRoutes() {
        this.directedGraph = new DefaultDirectedGraph<>(DefaultEdge.class);

        // Build set of valid step names for reference checking
        Set<String> knownStepNames = this.transitionSteps.stream()
            .map(step -> (String) step.get("name"))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        // First pass: validate references
        boolean hasDanglingRefs = false;
        for (Map<String, Object> step : this.transitionSteps) {
            String stepName = (String) step.get("name");
            String nextStep = (String) step.get("next_step");

            // Check next_step reference
            if (nextStep != null && !knownStepNames.contains(nextStep)) {
                this.transitionIssues.add("The step `" + stepName + "` has next_step `" + nextStep + "` which does not match any step name in the transitions. Change next_step to one of the existing step names: " + knownStepNames + ".");
                hasDanglingRefs = true;
            }

            // Check condition next_step references
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            for (Map<String, Object> condition : conditions) {
                String condNextStep = (String) condition.get("next_step");
                if (condNextStep != null && !knownStepNames.contains(condNextStep)) {
                    this.transitionIssues.add("A condition in step `" + stepName + "` references next_step `" + condNextStep + "` which does not exist. Use one of: " + knownStepNames + ".");
                    hasDanglingRefs = true;
                }
            }

            // Check decision next_step references
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());
            for (Map<String, Object> decision : decisions) {
                String decNextStep = (String) decision.get("next_step");
                if (decNextStep != null && !knownStepNames.contains(decNextStep)) {
                    this.transitionIssues.add("A decision in step `" + stepName + "` references next_step `" + decNextStep + "` which does not exist. Use one of: " + knownStepNames + ".");
                    hasDanglingRefs = true;
                }
            }
        }

        // If dangling references were found, report them and skip the graph-based checks
        if (hasDanglingRefs) {
            LogUtil.info(TAG, "Issues found for the given process: " + this.transitionIssues);
            return;
        }

        for (Map<String, Object> step : this.transitionSteps) {
            String stepName = (String) step.get("name");
            String stepType = (String) step.get("type");
            String nextStep = (String) step.get("next_step");

            // Every step becomes a vertex, and next_step targets are added as vertices too, even
            // for types that get no next_step edge, such as route and end.
            this.directedGraph.addVertex(stepName);
            if (nextStep != null) {
                this.directedGraph.addVertex(nextStep);
            }

            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());

            // Edges come from next_step for start, notification and task steps, and from branches
            // only for route steps; steps of any other type get no outgoing edges.
            if ("start".equals(stepType) || "notification".equals(stepType)) {
                if (nextStep != null) {
                    this.directedGraph.addEdge(stepName, nextStep);
                }
            } else if ("route".equals(stepType)) {
                // A route with decisions uses only its decisions; its conditions become edges only
                // when it has no decisions.
                if (!decisions.isEmpty()) {
                    for (Map<String, Object> decision : decisions) {
                        String decisionNextStep = (String) decision.get("next_step");
                        if (decisionNextStep != null) {
                            this.directedGraph.addVertex(decisionNextStep);
                            this.directedGraph.addEdge(stepName, decisionNextStep);
                        }
                    }
                } else if (!conditions.isEmpty()) {
                    for (Map<String, Object> condition : conditions) {
                        String conditionNextStep = (String) condition.get("next_step");
                        if (conditionNextStep != null) {
                            this.directedGraph.addVertex(conditionNextStep);
                            this.directedGraph.addEdge(stepName, conditionNextStep);
                        }
                    }
                }
            } else if ("task".equals(stepType)) {
                if (nextStep != null) {
                    this.directedGraph.addEdge(stepName, nextStep);
                }
            }
        }

        // Find end node(s) — steps with type "end", plus the name "End"
        Set<String> endNodeNames = this.transitionSteps.stream()
            .filter(step -> "end".equals(step.get("type")))
            .map(step -> (String) step.get("name"))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // "End" is treated as an end node even if no step bears that name, and it is added as a
        // vertex so the check below can query it.
        endNodeNames.add("End");

        for (String endNode : endNodeNames) {
            this.directedGraph.addVertex(endNode);
        }

        // On a directed graph ConnectivityInspector works with weakly connected components, so
        // pathExists ignores edge direction: a step counts as reaching an end when any chain of
        // links, in either direction, joins them.
        ConnectivityInspector<String, DefaultEdge> inspector = new ConnectivityInspector<>(this.directedGraph);

        for (String node : this.directedGraph.vertexSet()) {
            if (endNodeNames.contains(node)) continue;

            boolean reachesAnyEnd = endNodeNames.stream().anyMatch(end -> inspector.pathExists(node, end));
            if (!reachesAnyEnd) {
                // Example: with Start to Approve to End plus a task Archive that has no next_step
                // and no incoming link, Archive forms its own component and is reported.
                this.transitionIssues.add("The step `" + node + "` does not end at `End` step and there is a disconnection.");
            }
        }

        if (!this.transitionIssues.isEmpty()) {
            LogUtil.info(TAG, "Issues found for the given process: " + this.transitionIssues);
        }
    }

    /**
     * Validates that no transition step has 'system' as a participant.
     */
    public void validateNoSystemParticipant() {
        // Flags participants named system in any letter case, with surrounding spaces ignored,
        // e.g. " System "; list entries are compared through toString.
        for (Map<String, Object> step : this.transitionSteps) {
            Object participant = extractStepParticipant(step, null);
            List<String> parts = new ArrayList<>();
            if (participant instanceof String) {
                parts.add((String) participant);
            } else if (participant instanceof List) {
                ((List<?>) participant).forEach(p -> parts.add(p.toString()));
            }
            for (String p : parts) {
                if ("system".equalsIgnoreCase(p.trim())) {
                    this.transitionIssues.add("In transitions, step `" + step.get("name") + "` has participant `" + p + "`. A participant named 'system' is not allowed. Reassign this step to an appropriate human participant.");
                }
            }
        }
    }

    /**
     * Validates that route-type steps have at least one decision or condition.
     */
    public void validateRouteStepsHaveDecisions() {
        // Only a route with neither kind of branch is flagged, so a route with a single decision
        // passes.
        for (Map<String, Object> step : this.transitionSteps) {
            if (!"route".equals(step.get("type"))) continue;
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());
            if (conditions.isEmpty() && decisions.isEmpty()) {
                this.transitionIssues.add("In transitions, route step `" + step.get("name") + "` has no decisions or conditions defined. Add at least two decision/condition branches with next_step references.");
            }
        }
    }

    /**
     * Validates that end-type steps do not have a next_step defined.
     */
    public void validateEndStepsHaveNoNextStep() {
        for (Map<String, Object> step : this.transitionSteps) {
            if (!"end".equals(step.get("type"))) continue;
            // A blank or whitespace-only next_step is accepted; in driver this runs after
            // validatingStartingEndingSteps has removed all but one end step.
            String nextStep = (String) step.get("next_step");
            if (nextStep != null && !nextStep.trim().isEmpty()) {
                this.transitionIssues.add("In transitions, end step `" + step.get("name") + "` has next_step `" + nextStep + "`. End steps must not have a next_step.");
            }
        }
    }

    /**
     * Validates that no step has a next_step that references itself (self-loop).
     */
    public void validateNoSelfLoops() {
        // Names are compared exactly, not by slug, and loops are only reported, not removed; a
        // step with a null name is skipped.
        for (Map<String, Object> step : this.transitionSteps) {
            String stepName = (String) step.get("name");
            String nextStep = (String) step.get("next_step");
            if (stepName != null && stepName.equals(nextStep)) {
                this.transitionIssues.add("In transitions, step `" + stepName + "` has next_step pointing to itself. This creates an infinite loop. Change next_step to a different step.");
            }
            // Also check conditions and decisions for self-loops
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            for (Map<String, Object> condition : conditions) {
                String condNext = (String) condition.get("next_step");
                if (stepName != null && stepName.equals(condNext)) {
                    this.transitionIssues.add("In transitions, a condition in step `" + stepName + "` has next_step pointing to itself. This creates an infinite loop.");
                }
            }
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());
            for (Map<String, Object> decision : decisions) {
                String decNext = (String) decision.get("next_step");
                if (stepName != null && stepName.equals(decNext)) {
                    this.transitionIssues.add("In transitions, a decision in step `" + stepName + "` has next_step pointing to itself. This creates an infinite loop.");
                }
            }
        }
    }

    /**
     * Runs the passes in a fixed order and returns a result map. Cleanup runs before validation so
     * that issues describe the repaired steps, and multi-page children are mapped to parents
     * before the one-form rule compares task forms with the start form.
     * validatingStartingEndingSteps comes before the back-link fix because that fix targets the
     * first step by name, which by then is Start. The graph check runs last so it sees every
     * inserted step.
     */
    public Map<String, Object> driver() {
        parseTransitionsYaml();
        stripAutoGeneratedFields();
        enforceMultiPageParentReferences();
        enforceOneFormRule();

        if (this.checkTransitions) {
            validateTransitionsToEntsAndParts();
            validateFormsEntsToTransitions();
            validatingStartingEndingSteps();
            validateTransitionStepNames();
            validateIncomingStepAfterFirstStep();
            validateNoSystemParticipant();
            validateRouteStepsHaveDecisions();
            validateEndStepsHaveNoNextStep();
            validateNoSelfLoops();
            validatingProcessGraphRoutes();
            // With blank input this serialises the empty initial map, since parsing was skipped.
            this.transitions = StringUtils.parseTextToYaml(this.proposedWorkflowParsed);
        } else {
            LogUtil.info(TAG, "The check_transitions flag is disabled therefore skipping all other steps.");
        }

        Map<String, Object> result = new HashMap<>();
        // Collections are returned as new lists, but designedForms is the stored map itself, which
        // is the caller's map when one was given, now possibly stripped.
        result.put("transitionIssues", new ArrayList<>(this.transitionIssues));
        result.put("forms", new ArrayList<>(this.forms));
        result.put("participants", new ArrayList<>(this.participants));
        result.put("transitions", this.transitions);
        result.put("designedForms", this.designedForms);
        result.put("formsAndParticipantsIssues", new ArrayList<>(this.formsAndParticipantsIssues));
        result.put("shouldRegenerateFormsAndParticipants", this.shouldRegenerateFormsAndParticipants);
        return result;
    }

    // Getters
    public Set<String> getTransitionIssues() {
        // The getters return the live collections, so edits made by callers change this object's
        // state.
        return transitionIssues;
    }

    public Set<String> getFormsAndParticipantsIssues() {
        return formsAndParticipantsIssues;
    }

    public List<Map<String, Object>> getTransitionSteps() {
        return transitionSteps;
    }

    /**
     * Null until validatingProcessGraphRoutes has run.
     */
    public Graph<String, DefaultEdge> getDirectedGraph() {
        return directedGraph;
    }

    public Map<String, List<String>> getMultiPageMapping() {
        return multiPageMapping;
    }

    /**
     * Stored as given, with no null replacement and without re-filtering forms as the constructor
     * does; enforceMultiPageParentReferences and buildMultiPageChildToParentMap both accept null.
     */
    public void setMultiPageMapping(Map<String, List<String>> multiPageMapping) {
        this.multiPageMapping = multiPageMapping;
    }

    /**
     * True once validateTransitionsToEntsAndParts found forms or participants empty while the
     * steps reference some.
     */
    public boolean shouldRegenerateFormsAndParticipants() {
        return shouldRegenerateFormsAndParticipants;
    }
}
