/*
 * Turns a process proposal into lists of form names and participant names, plus a mapping from
 * multi-page parent forms to their child page forms. The constructor fills the proposal text and
 * hints into a prompt template. generateParticipants, also reached through driver, runs that
 * prompt through the inherited helper and passes the names through a fixed chain: clean form
 * names, clean the mapping, make child names distinct, then merge all mapping names into the form
 * list. Every cleaning step shares truncateFormName, so names in the form list and in the mapping
 * are shortened the same way and can match each other.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.prinevik.ai.designer.service.WorkflowManagerAbstract;
import org.prinevik.ai.designer.utils.Prompts;
import org.prinevik.commons.util.LogUtil;

/**
 * Generates Form and Participants from process proposal.
 */
public class FormsAndParticipants extends WorkflowManagerAbstract {
    private static final String TAG = FormsAndParticipants.class.getName();
    /**
     * Filled-in prompt, built once in the constructor and reused on every generateParticipants
     * call.
     */
    private String prompt;

    public FormsAndParticipants(Object processProposal, String multiPageHints) throws Exception {
        Prompts prompts = new Prompts();
        // A proposal that is not a String is turned into text with toString before substitution.
        String processProposalStr = processProposal instanceof String ? (String) processProposal : processProposal.toString();
        // String.replace substitutes literally, so every occurrence of each placeholder is filled.
        this.prompt = prompts.forms_and_participants_prompt
                .replace("{workflow}", processProposalStr)
                .replace("{multi_page_hints}", multiPageHints);

        LogUtil.info(TAG, "Initialized FormsAndParticipants");
    }

    public FormsAndParticipantsResult generateParticipants() {
        LogUtil.info(TAG, "Generating forms and participants from process proposal");

        // Asks the inherited helper to run the prompt, naming the three keys expected in the
        // reply.
        Map<String, Object> result = helper.generateFromPrompt(prompt, "forms", "participants", "multi_page_mapping");

        List<String> forms = LLMWorkflowHelper.extractList(result, "forms");
        List<String> participants = LLMWorkflowHelper.extractList(result, "participants");

        // Handle multi_page_mapping
        Map<String, Object> mapping = LLMWorkflowHelper.extractMap(result, "multi_page_mapping");
        // Keeps the reply's key order. Entries whose value is not a list are dropped, and each
        // child is stored as its toString text.
        Map<String, List<String>> multiPageMapping = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mapping.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            if (val instanceof List) {
                List<?> rawList = (List<?>) val;
                List<String> children = new ArrayList<>();
                for (Object child : rawList) {
                    children.add(child.toString());
                }
                multiPageMapping.put(key, children);
            }
        }

        // Clean up form names by removing "form" and "Form"
        forms = cleanFormNames(forms);
        // Mapping names get the same cleaning as the form list so that parents and children can
        // later match entries in it.
        multiPageMapping = cleanMultiPageMapping(multiPageMapping);
        // Runs after cleaning because truncation can make a child equal to its parent, for example
        // when both are cut to the same 20 characters.
        multiPageMapping = enforceDistinctMultiPageNames(multiPageMapping);
        // Runs last so the form list gains the final, adjusted parent and child names rather than
        // the raw ones.
        forms = reconcileFormsWithMultiPageMapping(forms, multiPageMapping);

        LogUtil.info(TAG, "Generated " + forms.size() + " forms and " + participants.size() + " participants");
        LogUtil.info(TAG, "Forms: " + forms);
        LogUtil.info(TAG, "Participants: " + participants);

        return new FormsAndParticipantsResult(forms, participants, multiPageMapping);
    }

    /**
     * Each name loses the word "form", then is shortened by truncateFormName. Names that end up
     * empty are dropped, so "Form" becomes "" and disappears, and the result can be shorter than
     * the input.
     */
    private List<String> cleanFormNames(List<String> forms) {
        // Removes the whole word "form" in any case when it follows an underscore, whitespace or the string
        // start; $1 keeps that separator, e.g. "Leave Form" -> "Leave " -> "Leave".
        Pattern pattern = Pattern.compile("(_|^|\\s)form\\b", Pattern.CASE_INSENSITIVE);
        return forms.stream()
                .map(form -> {
                    // First remove "form" occurrences
                    String cleaned = pattern.matcher(form).replaceAll("$1")
                            .trim();
                    LogUtil.debug(TAG, "After cleaning 'form': '" + form + "' -> '" + cleaned + "'");

                    // Then apply truncation
                    String truncated = truncateFormName(cleaned);
                    LogUtil.debug(TAG, "After truncation: '" + cleaned + "' -> '" + truncated + "'");

                    return truncated;
                })
                .filter(form -> !form.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Applies the same two steps as cleanFormNames to each parent key and child. Empty children
     * are dropped, but an empty parent key is kept. When two parents clean to the same key, the
     * later entry replaces the earlier one in the LinkedHashMap.
     */
    private Map<String, List<String>> cleanMultiPageMapping(Map<String, List<String>> mapping) {
        Map<String, List<String>> cleanedMapping = new LinkedHashMap<>();
        Pattern pattern = Pattern.compile("(_|^|\\s)form\\b", Pattern.CASE_INSENSITIVE);

        for (Map.Entry<String, List<String>> entry : mapping.entrySet()) {
            String parent = entry.getKey();

            String cleanedParent = pattern.matcher(parent).replaceAll("$1").trim();
            cleanedParent = truncateFormName(cleanedParent);

            List<String> cleanedChildren = new ArrayList<>();
            for (String child : entry.getValue()) {
                String cleanedChild = pattern.matcher(child).replaceAll("$1").trim();
                cleanedChild = truncateFormName(cleanedChild);
                if (!cleanedChild.isEmpty()) {
                    cleanedChildren.add(cleanedChild);
                }
            }

            cleanedMapping.put(cleanedParent, cleanedChildren);
        }

        return cleanedMapping;
    }

    /**
     * Shortens a name to at most 20 characters, not counting a leading "__MULTI_PAGE__:" marker.
     * The marker is cut off first and put back unchanged at the end.
     */
    private String truncateFormName(String name) {
        final int MAX_LENGTH = 20;
        String prefix = "";
        if (name.startsWith("__MULTI_PAGE__:")) {
            prefix = "__MULTI_PAGE__:";
            name = name.substring(prefix.length()).trim();
        }

        // Remove generic words like "Submission"
        String[] genericWords = {"Submission", "Details", "Information", "Form", "Request"};
        // Matches whole words only, in any case. Removal can leave doubled spaces, which the split
        // on \s+ below absorbs.
        for (String gw : genericWords) {
            name = name.replaceAll("(?i)\\b" + Pattern.quote(gw) + "\\b", "").trim();
        }

        // Abbreviate certain words
        Map<String, String> abbreviations = Map.of(
                "Documentation", "Doc",
                "Specification", "Specs",
                "Application", "App",
                "Information", "Info"
        );
        // No abbreviation key overlaps another, so the unspecified iteration order of Map.of does
        // not change the result.
        for (Map.Entry<String, String> entry : abbreviations.entrySet()) {
            name = name.replaceAll("(?i)\\b" + Pattern.quote(entry.getKey()) + "\\b", entry.getValue());
        }

        // Packs whole words while the total, counting one joining space, stays within 20. For
        // "Employee Leave Approval" it takes "Employee" (8), then " Leave" (14); adding "
        // Approval" would reach 23, so the result is "Employee Leave".
        String[] words = name.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() + w.length() + (sb.length() > 0 ? 1 : 0) > MAX_LENGTH) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(w);
        }

        // Fallback if empty
        String truncated = sb.toString().isEmpty() ? name : sb.toString();
        // Matters when the first word alone is over 20 characters: the packing loop adds nothing,
        // so the whole name is used and hard-cut. A 24-letter word, for example, keeps its first
        // 20 letters.
        if (truncated.length() > MAX_LENGTH) {
            truncated = truncated.substring(0, MAX_LENGTH).trim();
        }
        return prefix + truncated;
    }

    /**
     * Works per parent. Each child is compared, ignoring case and the multi-page marker, to the
     * parent name and to the children already kept for that parent; on a clash a generated name
     * replaces it. Children of different parents are never compared with each other. For example,
     * parent "__MULTI_PAGE__:Leave" with children ["Leave", "Leave"] yields ["Leave Info", "Leave
     * Details"].
     */
    private Map<String, List<String>> enforceDistinctMultiPageNames(Map<String, List<String>> multiPageMapping) {
        Map<String, List<String>> adjustedMapping = new LinkedHashMap<>();

        // Null or empty input gives a new empty map rather than the argument itself.
        if (multiPageMapping == null || multiPageMapping.isEmpty()) {
            return adjustedMapping;
        }

        for (Map.Entry<String, List<String>> entry : multiPageMapping.entrySet()) {
            String parent = entry.getKey();
            String parentDisplay = stripMultiPagePrefix(parent);
            Set<String> usedChildNames = new LinkedHashSet<>();
            List<String> adjustedChildren = new ArrayList<>();

            for (String child : entry.getValue()) {
                String adjustedChild = child;
                if (stripMultiPagePrefix(adjustedChild).equalsIgnoreCase(parentDisplay)
                        || usedChildNames.contains(adjustedChild.toLowerCase())) {
                    adjustedChild = generateDistinctChildName(parentDisplay, usedChildNames);
                    LogUtil.warn(TAG, "Adjusted multi-page child form name '" + child + "' to '" + adjustedChild
                            + "' because child forms must not share the same name as the parent or another child.");
                }
                // Names are stored lower-cased so later duplicates are found regardless of case.
                // Generated names are recorded too, so the same one cannot be handed out twice for
                // one parent.
                usedChildNames.add(adjustedChild.toLowerCase());
                adjustedChildren.add(adjustedChild);
            }

            adjustedMapping.put(parent, adjustedChildren);
        }

        return adjustedMapping;
    }

    /**
     * Null gives an empty string. Any spaces after the marker are removed along with it.
     */
    private String stripMultiPagePrefix(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceFirst("^__MULTI_PAGE__:\\s*", "").trim();
    }

    /**
     * Tries six word suffixes, then " 1" to " 9". Each time it cuts the parent so that parent plus
     * suffix fits in 20 characters, and the first candidate that differs from the parent and is
     * not yet used wins. For the 19-character parent "Employee Onboarding", " Info" (5 characters)
     * leaves 15 for the base, giving "Employee Onboar Info". If all fifteen candidates are taken,
     * the last line returns a truncated "parent Info" without checking the used names.
     */
    private String generateDistinctChildName(String parentDisplay, Set<String> usedChildNames) {
        List<String> suffixes = Arrays.asList(" Info", " Details", " Data", " Page 1", " Page 2", " Page 3");
        for (String suffix : suffixes) {
            int baseLength = Math.max(1, 20 - suffix.length());
            String candidateBase = parentDisplay.length() > baseLength
                    ? parentDisplay.substring(0, baseLength).trim()
                    : parentDisplay;
            String candidate = (candidateBase + suffix).trim();
            if (!candidate.equalsIgnoreCase(parentDisplay) && !usedChildNames.contains(candidate.toLowerCase())) {
                return candidate;
            }
        }

        for (int i = 1; i < 10; i++) {
            String suffix = " " + i;
            int baseLength = Math.max(1, 20 - suffix.length());
            String candidateBase = parentDisplay.length() > baseLength
                    ? parentDisplay.substring(0, baseLength).trim()
                    : parentDisplay;
            String candidate = (candidateBase + suffix).trim();
            if (!candidate.equalsIgnoreCase(parentDisplay) && !usedChildNames.contains(candidate.toLowerCase())) {
                return candidate;
            }
        }

        return truncateFormName(parentDisplay + " Info");
    }

    @Override
    public FormsAndParticipantsResult driver() {
        return generateParticipants();
    }

    /**
     * Merges the cleaned form list with every parent key and child in the mapping. The
     * LinkedHashSet keeps first-seen order and drops exact, case-sensitive duplicates. Parent keys
     * keep their marker, so forms ["Leave"] with mapping {"__MULTI_PAGE__:Leave": ["Leave Info"]}
     * give ["Leave", "__MULTI_PAGE__:Leave", "Leave Info"].
     */
    private List<String> reconcileFormsWithMultiPageMapping(List<String> forms, Map<String, List<String>> multiPageMapping) {
        LinkedHashSet<String> reconciled = new LinkedHashSet<>(forms != null ? forms : new ArrayList<>());

        if (multiPageMapping == null || multiPageMapping.isEmpty()) {
            return new ArrayList<>(reconciled);
        }

        for (Map.Entry<String, List<String>> entry : multiPageMapping.entrySet()) {
            reconciled.add(entry.getKey());
            if (entry.getValue() != null) {
                reconciled.addAll(entry.getValue());
            }
        }

        return new ArrayList<>(reconciled);
    }

    /**
     * Holds the generated lists. The constructor swaps null arguments for empty collections, so
     * the getters return null only if setMultiPageMapping is given null.
     */
    public static class FormsAndParticipantsResult {
        /**
         * Prefixes removed by getFormsWithoutAffix; at most one is stripped from each name.
         */
        private static final List<String> AFFIXES = List.of("__MULTI_PAGE__:");
        private List<String> forms;
        private List<String> participants;
        private Map<String, List<String>> multiPageMapping;

        public FormsAndParticipantsResult(List<String> forms, List<String> participants, Map<String, List<String>> multiPageMapping) {
            this.forms = forms != null ? forms : new ArrayList<>();
            this.participants = participants != null ? participants : new ArrayList<>();
            this.multiPageMapping = multiPageMapping != null ? multiPageMapping : new LinkedHashMap<>();
        }

        /**
         * Returns the stored list itself, so changes made by the caller show up in this result.
         */
        public List<String> getForms() {
            return forms;
        }

        /**
         * Builds a new list in which each form loses the first matching prefix, so
         * "__MULTI_PAGE__:Leave" becomes "Leave". Names without a prefix are copied as they are.
         */
        public List<String> getFormsWithoutAffix() {
            List<String> result = new ArrayList<>();
            for (String form : forms) {
                String stripped = form;
                for (String affix : AFFIXES) {
                    if(stripped.startsWith(affix)) {
                        stripped = stripped.substring(affix.length());
                        break;
                    }
                }
                result.add(stripped);
            }
            return result;
        }

        public List<String> getParticipants() {
            return participants;
        }

        @Override
        public String toString() {
            // Leaves out the multi-page mapping.
            return "FormsAndParticipantsResult{" +
                    "forms=" + forms +
                    ", participants=" + participants +
                    '}';
        }

        public Map<String, List<String>> getMultiPageMapping() {
            return multiPageMapping;
        }

        public void setMultiPageMapping(Map<String, List<String>> multiPageMapping) {
            this.multiPageMapping = multiPageMapping;
        }
    }
}
