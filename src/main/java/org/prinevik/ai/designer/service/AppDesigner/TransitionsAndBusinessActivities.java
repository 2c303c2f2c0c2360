/*
 * Produces workflow transitions for a process proposal from the LLM, then corrects them, parses
 * them into a map and turns them into process XPDL. The constructor cleans the form list, creates
 * a ProcessCorrection for it and fills the transitions prompt. driver runs generation, correction,
 * parsing and XPDL building as one unit. When any step throws, it repeats the whole chain after a
 * growing pause.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.GenerationUtils.FormGenerationUtils;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;

public class TransitionsAndBusinessActivities extends WorkflowManagerAbstract {
    private static final String TAG = TransitionsAndBusinessActivities.class.getName();

    /**
     * Inserted into the prompt and later passed to ProcessXPDL; a null argument becomes an empty
     * list here.
     */
    private List<String> participants;
    private ProcessCorrection processCorrectionObject;
    /**
     * Handed to the ProcessCorrection object before each correction run.
     */
    private Map<String, List<String>> multiPageMapping;
    private String prompt;

    public TransitionsAndBusinessActivities(Object processProposal, List<String> forms, List<String> participants, Map <String, List<String>> multiPageMapping) throws Exception {
        this.participants = participants != null ? participants : new ArrayList<>();
        // Removes from the caller's list, in place, the multi-page children that
        // FormGenerationUtils reports as suppressed, so the caller sees this change as well.
        forms.removeAll(FormGenerationUtils.getSuppressedMultiPageChildren(new HashSet<>(forms), multiPageMapping));
        // The local variable then points to a new list with the "__MULTI_PAGE__:" marker stripped,
        // whitespace trimmed and duplicates dropped; e.g. ["__MULTI_PAGE__: Order", "Order"]
        // becomes ["Order"].
        forms = forms.stream()
                .map(f -> f.replace("__MULTI_PAGE__:", "").trim())
                .distinct()
                .collect(Collectors.toList());
        // The correction object receives the cleaned forms and the participants argument as given,
        // not the defaulted field.
        this.processCorrectionObject = new ProcessCorrection(forms, participants, null, null, true);
        this.multiPageMapping = multiPageMapping != null ? multiPageMapping : new HashMap<>();

        // Build prompt
        Prompts prompts = new Prompts();
        // A proposal that is not a String is inserted as its toString text.
        String processProposalStr = processProposal instanceof String ? (String) processProposal : processProposal.toString();
        // String.replace swaps every occurrence of each placeholder literally, so braces or $ in
        // the proposal or names are inserted unchanged.
        this.prompt = prompts.transitions_prompt
                .replace("{workflow}", processProposalStr)
                .replace("{forms}", forms != null ? forms.toString() : "[]")
                .replace("{participants}", participants != null ? participants.toString() : "[]");

        LogUtil.info(TAG, "Initialized TransitionsAndBusinessActivities with " + forms.size() + " forms and " + this.participants.size() + " participants");
    }

    /**
     * Makes one LLM call and returns the reply text once StringUtils.checkOutputJsonValidity has
     * checked it; any exception reaches driver's catch.
     */
    public String generateProcess() throws Exception {
        LogUtil.info(TAG, "Attempting to get Transitions and Business activities");
        Map<String, Object> result = llmService.generateText(prompt, null, null);
        String response = (String) result.get("text");
        StringUtils.checkOutputJsonValidity(response);
        return response;
    }

    @Override
    public TransitionsAndBusinessActivitiesResult driver() {
        int maxAttempts = this.config.getMaxAttempts();
        Exception lastException = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LogUtil.info(TAG, "Transitions generation attempt " + attempt + " of " + maxAttempts);

                // Generate raw transitions
                String transitions = generateProcess();

                // The same correction object is reused on every attempt, so its transitions,
                // mapping and error-detection flag are set again before each run.
                this.processCorrectionObject.setTransitions(transitions);
                this.processCorrectionObject.setMultiPageMapping(this.multiPageMapping);
                this.processCorrectionObject.setDetectErrors(true);

                ProcessCorrection.ProcessCorrectionResult correctionResult = this.processCorrectionObject.driver();
                transitions = correctionResult.getTransitions();

                // Parse the corrected transitions into Java-friendly format
                Map<String, Object> transitionsParsed = StringUtils.parseTextWithLlmAssistance(this.llmService, transitions);

                // The XPDL is built from the corrected transitions text, not from the parsed map.
                ProcessXPDL processXpdlObject = new ProcessXPDL(this.participants, transitions);
                String processXpdl = processXpdlObject.driver();

                LogUtil.info(TAG, "Successfully generated transitions and XPDL");
                return new TransitionsAndBusinessActivitiesResult(transitions, transitionsParsed, processXpdl);

            } catch (Exception e) {
                // A failure in any step, including correction, parsing or XPDL building, discards
                // this attempt's output, and the next attempt starts with a new LLM call.
                lastException = e;
                LogUtil.warn(TAG, "Attempt " + attempt + " failed: " + e.getMessage());

                if (attempt < maxAttempts) {
                    try {
                        // Waits 1000 ms times the attempt number, e.g. 1000 ms and then 2000 ms
                        // with three attempts, and never waits after the last one.
                        long sleepTime = 1000L * attempt;
                        LogUtil.info(TAG, "Retrying after " + sleepTime + "ms...");
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before aborting the retries.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted during retry backoff", ie);
                    }
                }
            }
        }

        // The last failure is attached as the cause; if maxAttempts is zero or less, no attempt
        // runs and the cause is null.
        throw new RuntimeException(
                "Failed to generate transitions and business activities after " + maxAttempts + " attempts",
                lastException
        );
    }

    public static class TransitionsAndBusinessActivitiesResult {
        private String transitions;
        private Map<String, Object> transitionsParsed;
        private String processXpdl;

        public TransitionsAndBusinessActivitiesResult(String transitions, Map<String, Object> transitionsParsed, String processXpdl) {
            this.transitions = transitions;
            // Only the parsed map defaults to empty; transitions and processXpdl may be null.
            this.transitionsParsed = transitionsParsed != null ? transitionsParsed : new HashMap<>();
            this.processXpdl = processXpdl;
        }

        public String getTransitions() {
            return transitions;
        }

        public Map<String, Object> getTransitionsParsed() {
            return transitionsParsed;
        }

        public String getProcessXpdl() {
            return processXpdl;
        }

        @Override
        public String toString() {
            return "TransitionsAndBusinessActivitiesResult{" +
                    "transitions='" + transitions + '\'' +
                    ", transitionsParsed=" + transitionsParsed +
                    ", processXpdl length=" + (processXpdl != null ? processXpdl.length() : 0) +
                    '}';
        }
    }

    public List<String> getParticipants() {
        return participants;
    }

    public String getPrompt() {
        return prompt;
    }

    public ProcessCorrection getProcessCorrectionObject() {
        return processCorrectionObject;
    }

    public Map<String, List<String>> getMultiPageMapping() {
        return multiPageMapping;
    }

    /**
     * Unlike the constructor, this stores null as given, and driver passes the stored value to the
     * correction object on its next attempt.
     */
    public void setMultiPageMapping(Map<String, List<String>> multiPageMapping) {
        this.multiPageMapping = multiPageMapping;
    }
}
