/*
 * Builds an XPDL 1.0 workflow package as indented XML text from a list of participant names and a
 * transitions text holding a process name and a list of steps. The constructor parses the input
 * and seeds the layout state. proposedProcessXpdl then runs processTransitionSteps, which rewrites
 * the step list and fills the incoming-edge map, the participant and activity orders, the end
 * steps and the numeric step indexes. The builders then append Participants, the WorkflowProcess
 * and its DataFields, Activities, Transitions and ExtendedAttributes to one shared DOM document.
 * Each builder needs the document, workflowProcessElement or maps filled by earlier calls, and the
 * horizontal offset x keeps growing across activitiesXml and extendedAttributesXml.
 */
package org.prinevik.ai.designer.service.AppDesigner;

import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each call of proposedProcessXpdl rewrites condition and decision maps of the input in place and
 * keeps appending to the order lists and to x. A second call on the same instance therefore starts
 * from the rewritten state, not from the original input.
 */
public class ProcessXPDL {

    private static final String TAG = ProcessXPDL.class.getName();

    /**
     * Participant display names in input order, never null after construction. A name's index in
     * this list picks its row offset from yMapping.
     */
    private List<String> participants;
    /**
     * Parsed input; only the "name" and "steps" keys are read from it.
     */
    private Map<String, Object> transitionsMap;
    private String processName;
    /**
     * Slug of the process name, used as the Id of both the Package and the WorkflowProcess
     * element.
     */
    private String processNameSlug;
    /**
     * Each map may carry name, type, participant, next_step and an optional conditions or
     * decisions list. processTransitionSteps replaces this list with a rewritten one, and every
     * later builder iterates that rewritten list.
     */
    private List<Map<String, Object>> transitionSteps;
    /**
     * Shared DOM document whose root is Package. It is created in getPackageDefinition and must
     * exist before any other builder runs.
     */
    private Document parsedXpdlXml;

    private Element xmlWorkflowProcesses;
    /**
     * Set only by workflowProcessXml; DataFields, Activities, Transitions and the process
     * ExtendedAttributes are all appended to it.
     */
    private Element workflowProcessElement;
    private Element xmlActivities;
    private Element xmlTransitions;
    private Element extendedAttributesElement;

    /**
     * First space-separated token of each non-empty route condition expression, e.g. "amount >
     * 100" gives "amount". Each one becomes a STRING DataField.
     */
    private Set<String> conditionVariables;
    /**
     * Set when any step's decisions are processed. It adds a "status" DataField, which matches the
     * "status == value" names of decision transitions.
     */
    private boolean containsDecision;
    /**
     * Maps a target step name (raw, not slugified) to the names of the steps that lead to it. A
     * set larger than one gives the activity an XOR Join, and the map is also used to detect a
     * loop back into the first real step.
     */
    private Map<String, Set<String>> stepIncomingMapping;

    /**
     * Participant slugs in order of first appearance on steps. They are joined with ";" for the
     * process attribute, and the first entry is the lane of the start marker.
     */
    private List<String> participantOrder;
    /**
     * Slugs of steps with a participant, in step order; repeated names are kept. Entry 1 is the
     * activity the start marker connects to.
     */
    private List<String> activityOrder;
    /**
     * One entry per activity that leads to End, holding the participant display name and the
     * activity slug. Each entry becomes an end-of-workflow marker.
     */
    private List<Map<String, String>> endStepMapping;
    /**
     * Running horizontal offset starting at 100. It grows by 180 per laid-out activity and by 120
     * per end marker.
     */
    private int x;
    /**
     * Participant index to vertical offset, 70 + 5 * index; e.g. the third participant (index 2)
     * gets 80.
     */
    private Map<Integer, Integer> yMapping;

    /**
     * Values are 1-based positions in the final rewritten step list, and they are built only after
     * any synthetic start step is inserted. If a name appears twice, the later position wins.
     */
    private Map<String, Integer> stepNameToIdx; // Maps step names to integer IDs for XPDL


    /**
     * Fails fast with IllegalArgumentException when the parsed input yields no steps. An empty
     * process name is caught later, in workflowProcessXml.
     */
    public ProcessXPDL(List<String> participants, String transitions) {
        // A null participant list becomes empty, so no participant gets a row and every lookup
        // falls back to y 70.
        this.participants = participants != null ? participants : new ArrayList<>();
        this.transitionsMap = StringUtils.parseTextToReturnJson(transitions);
        this.processName = (String) transitionsMap.getOrDefault("name", "");
        this.processNameSlug = StringUtils.returnStringSlugify(this.processName);
        Object stepsObj = transitionsMap.get("steps");
        // Any steps value that is not a List, including a missing key, becomes an empty list and
        // is rejected just below.
        if (stepsObj instanceof List) {
            this.transitionSteps = (List<Map<String, Object>>) stepsObj;
        } else {
            this.transitionSteps = new ArrayList<>();
        }

        
        if (this.transitionSteps.isEmpty()) {
            throw new IllegalArgumentException("Failed at constructing the XPDL, try to regenerate the output or use a different model");
        }

        this.conditionVariables = new HashSet<>();
        this.containsDecision = false;
        this.stepIncomingMapping = new HashMap<>();

        this.participantOrder = new ArrayList<>();
        this.activityOrder = new ArrayList<>();
        this.endStepMapping = new ArrayList<>();
        // Starting at 100 with a +180 step before use, the first laid-out activity lands at x 280.
        this.x = 100;
        this.yMapping = new HashMap<>();

        // A step participant missing from this list gets index -1 from indexOf, which has no entry
        // here, so the callers fall back to 70.
        for (int i = 0; i < this.participants.size(); i++) {
            this.yMapping.put(i, 70 + (i * 5));
        }
    }


    /**
     * Creates a fresh document with the Package root carrying the XPDL namespaces, a script
     * element, editing-tool attributes, a default Application and a header with the current
     * timestamp. It must run before participantsXml and workflowProcessXml, which append to the
     * document element.
     */
    public void getPackageDefinition() throws ParserConfigurationException {

        LogUtil.info(TAG, "Getting package definition");
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // Every call replaces the previous document, discarding anything built into it.
        parsedXpdlXml = docBuilder.newDocument();

        // packageElement
        Element packageElement = parsedXpdlXml.createElement("Package");
        packageElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        packageElement.setAttribute("xsi:schemaLocation", "http://www.wfmc.org/2002/XPDL1.0 http://wfmc.org/standards/docs/TC-1025_schema_10_xpdl.xsd");
        packageElement.setAttribute("xmlns", "http://www.wfmc.org/2002/XPDL1.0");
        packageElement.setAttribute("Name", processName);
        packageElement.setAttribute("Id", processNameSlug);
        packageElement.setAttribute("xmlns:xpdl", "http://www.wfmc.org/2002/XPDL1.0");

        Element scriptElement = parsedXpdlXml.createElement("Script");
        scriptElement.setAttribute("Type", "text/javascript");
        packageElement.appendChild(scriptElement);

        // This local shadows the field of the same name; the field itself is set only in
        // extendedAttributesXml.
        Element extendedAttributesElement = parsedXpdlXml.createElement("ExtendedAttributes");

        Element extendedAttribute1 = parsedXpdlXml.createElement("ExtendedAttribute");
        extendedAttribute1.setAttribute("Name", "EDITING_TOOL");
        extendedAttribute1.setAttribute("Value", "Web Workflow Designer");
        extendedAttributesElement.appendChild(extendedAttribute1);

        Element extendedAttribute2 = parsedXpdlXml.createElement("ExtendedAttribute");
        extendedAttribute2.setAttribute("Name", "EDITING_TOOL_VERSION");
        extendedAttribute2.setAttribute("Value", "Version: 8.0.12 - build f90b20f");
        extendedAttributesElement.appendChild(extendedAttribute2);

        Element extendedAttribute3 = parsedXpdlXml.createElement("ExtendedAttribute");
        extendedAttribute3.setAttribute("Name", "JaWE_CONFIGURATION");
        extendedAttribute3.setAttribute("Value", "default");
        extendedAttributesElement.appendChild(extendedAttribute3);
        packageElement.appendChild(extendedAttributesElement);

        // Placeholder for 'Application' tag
        Element applicationsElement = parsedXpdlXml.createElement("Applications");
        Element applicationElement = parsedXpdlXml.createElement("Application");
        // Notification activities point their Tool element at this Id in activitiesXml.
        applicationElement.setAttribute("Id", "default_application");
        applicationsElement.appendChild(applicationElement);
        packageElement.appendChild(applicationsElement);

        Element packageHeaderElement = parsedXpdlXml.createElement("PackageHeader");
        
        Element vendorElement = parsedXpdlXml.createElement("Vendor");
        vendorElement.setTextContent("Together");
        packageHeaderElement.appendChild(vendorElement);

        Element xpdlVersionElement = parsedXpdlXml.createElement("XPDLVersion");
        xpdlVersionElement.setTextContent("1.0");
        packageHeaderElement.appendChild(xpdlVersionElement);

        Element createdElement = parsedXpdlXml.createElement("Created");
        // Instant.toString gives an ISO-8601 UTC timestamp, so the output text differs on every
        // run.
        createdElement.setTextContent(Instant.now().toString());
        packageHeaderElement.appendChild(createdElement);
        packageElement.appendChild(packageHeaderElement);

        // The root is attached last; until then getDocumentElement returns null, so no other
        // builder can run before this method.
        parsedXpdlXml.appendChild(packageElement);
    }


    /**
     * Only names in the participants list become Participant elements of type ROLE. The Id uses
     * the same slug function that activities use for Performer and lane attributes, so those
     * references match. A step participant missing from the list is still written as a Performer
     * slug.
     */
    public void participantsXml() {
        LogUtil.info(TAG, "Attempting to generate participants XPDL");
        Element xmlParticipants = parsedXpdlXml.createElement("Participants");

        for (String participant : participants) {
            String participantSlug = StringUtils.returnStringSlugify(participant);
            Element participantElement = parsedXpdlXml.createElement("Participant");
            participantElement.setAttribute("Name", participant);
            participantElement.setAttribute("Id", participantSlug);

            Element participantTypeElement = parsedXpdlXml.createElement("ParticipantType");
            participantTypeElement.setAttribute("Type", "ROLE");
            participantElement.appendChild(participantTypeElement);

            xmlParticipants.appendChild(participantElement);
        }
        parsedXpdlXml.getDocumentElement().appendChild(xmlParticipants);
    }


    /**
     * Sets workflowProcessElement, which dataFieldsXml, activitiesXml, transitionsXml and
     * extendedAttributesXml append to. A null or empty process name throws before anything is
     * appended.
     */
    public void workflowProcessXml() {
        LogUtil.info(TAG, "Attempting to generate Workflow process XPDL");
        xmlWorkflowProcesses = parsedXpdlXml.createElement("WorkflowProcesses");

        if (processName != null && !processName.isEmpty()) {
            workflowProcessElement = parsedXpdlXml.createElement("WorkflowProcess");
            workflowProcessElement.setAttribute("Name", processName);
            workflowProcessElement.setAttribute("Id", processNameSlug);

            Element processHeaderElement = parsedXpdlXml.createElement("ProcessHeader");
            processHeaderElement.setAttribute("DurationUnit", "h");

            Element createdElement = parsedXpdlXml.createElement("Created");
            createdElement.setTextContent(Instant.now().toString());

            processHeaderElement.appendChild(createdElement);
            workflowProcessElement.appendChild(processHeaderElement);

            xmlWorkflowProcesses.appendChild(workflowProcessElement);
            parsedXpdlXml.getDocumentElement().appendChild(xmlWorkflowProcesses);
        } else {
            throw new IllegalArgumentException("Failed at constructing the XPDL, try to regenerate the output or use a different model");
        }
    }

    /**
     * Single pass that rewrites the steps. It records edges, orders and end steps, replaces
     * branches to End with notification steps, then inserts a synthetic start step if needed and
     * numbers the final list. Every element builder reads what this leaves behind, so it must run
     * first.
     */
    public void processTransitionSteps() {
        List<Map<String, Object>> updatedTransitionSteps = new ArrayList<>();

        for (Map<String, Object> step : transitionSteps) {
            String stepName = (String) step.get("name");
            String stepParticipant = (String) step.get("participant");
            String stepType = (String) step.get("type");
            // A missing key gives an empty list, so a step without branches falls through to the
            // plain next_step branch.
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());

            // Only route steps feed conditionVariables, though conditions on any step type still
            // produce transitions.
            if ("route".equals(stepType)) {
                for (Map<String, Object> condition : conditions) {
                    String expression = (String) condition.get("expression");
                    if (expression != null && !expression.isEmpty()) {
                        // An expression without spaces, e.g. "approved", is kept whole.
                        String variable = expression.split(" ")[0].trim();
                        conditionVariables.add(variable);
                    }
                }
            }

            // End steps are passed through unchanged, with no order entry and no edges. Start
            // steps are not skipped here and continue below.
            if ("end".equals(stepType)) {
                updatedTransitionSteps.add(step);
                continue;
            }

            // Only steps with a participant take part in the lane and activity ordering.
            if (stepParticipant != null) {
                String stepNameSlug = StringUtils.returnStringSlugify(stepName);
                String stepParticipantSlug = StringUtils.returnStringSlugify(stepParticipant);

                if (!participantOrder.contains(stepParticipantSlug)) {
                    participantOrder.add(stepParticipantSlug);
                }

                // A repeated slug is only logged and still appended, so activityOrder can hold the
                // same slug twice.
                if (activityOrder.contains(stepNameSlug)) {
                    LogUtil.warn(TAG, "Repeated activity is present somehow: " + step);
                }

                activityOrder.add(stepNameSlug);

                String nextStep = (String) step.get("next_step");
                // Only a plain next_step of "End" is recorded here; branches that lead to End are
                // handled below through notification steps.
                if ("End".equals(nextStep)) {
                    Map<String, String> endMapping = new HashMap<>();
                    endMapping.put("participant", stepParticipant);
                    endMapping.put("activity", stepNameSlug);
                    endStepMapping.add(endMapping);
                }
            }

            // Conditions take precedence over decisions. A step with both is handled only here and
            // does not set containsDecision.
            if (!conditions.isEmpty()) {
                List<Map<String, Object>> newDocs = new ArrayList<>();
                
                for (Map<String, Object> condition : conditions) {
                    String conditionNextStep = (String) condition.get("next_step");

                    // The edge is recorded under the raw target name before any rewrite, so "End"
                    // also collects its source steps.
                    if (!stepIncomingMapping.containsKey(conditionNextStep)) {
                        stepIncomingMapping.put(conditionNextStep, new HashSet<>());
                    }
                    stepIncomingMapping.get(conditionNextStep).add(stepName);

                    // transitionsXml skips every edge to End, so such a branch would emit no
                    // transition. A notification step for the same participant takes the branch's
                    // place and becomes the activity an end marker attaches to. For example, step
                    // "Review" with expression "score > 5" yields the step "Review_score >
                    // 5_End_notification".
                    if ("End".equals(conditionNextStep)) {
                        String expression = (String) condition.get("expression");
                        String newStepName = stepName + "_" + expression + "_" + conditionNextStep + "_notification";

                        Map<String, Object> newStep = new HashMap<>();
                        newStep.put("name", newStepName);
                        newStep.put("type", "notification");
                        newStep.put("participant", stepParticipant);
                        newStep.put("next_step", "End");
                        newDocs.add(newStep);

                        // The input condition map is changed in place, so activitiesXml and
                        // transitionsXml see the notification step as the target.
                        condition.put("next_step", newStepName);

                        if (!stepIncomingMapping.containsKey(newStepName)) {
                            stepIncomingMapping.put(newStepName, new HashSet<>());
                        }
                        stepIncomingMapping.get(newStepName).add(stepName);

                        Map<String, String> endMapping = new HashMap<>();
                        endMapping.put("participant", stepParticipant);
                        endMapping.put("activity", StringUtils.returnStringSlugify(newStepName));
                        endStepMapping.add(endMapping);
                    }
                }

                // The parent goes first and its new notification steps directly after it, so they
                // take the following indexes in stepNameToIdx.
                updatedTransitionSteps.add(step);
                updatedTransitionSteps.addAll(newDocs);
            }

            else if (!decisions.isEmpty()) {
                // Same rewrite as for conditions, but the decision value goes into the name; e.g.
                // step "Approve" with decision "rejected" yields
                // "Approve_rejected_End_notification".
                containsDecision = true;
                List<Map<String, Object>> newDocs = new ArrayList<>();

                for (Map<String, Object> decision : decisions) {
                    String decisionNextStep = (String) decision.get("next_step");

                    if (!stepIncomingMapping.containsKey(decisionNextStep)) {
                        stepIncomingMapping.put(decisionNextStep, new HashSet<>());
                    }
                    stepIncomingMapping.get(decisionNextStep).add(stepName);

                    if ("End".equals(decisionNextStep)) {
                        String decisionValue = (String) decision.get("decision");
                        String newStepName = stepName + "_" + decisionValue + "_" + decisionNextStep + "_notification";

                        Map<String, Object> newStep = new HashMap<>();
                        newStep.put("name", newStepName);
                        newStep.put("type", "notification");
                        newStep.put("participant", stepParticipant);
                        newStep.put("next_step", "End");
                        newDocs.add(newStep);

                        decision.put("next_step", newStepName);

                        if (!stepIncomingMapping.containsKey(newStepName)) {
                            stepIncomingMapping.put(newStepName, new HashSet<>());
                        }
                        stepIncomingMapping.get(newStepName).add(stepName);

                        Map<String, String> endMapping = new HashMap<>();
                        endMapping.put("participant", stepParticipant);
                        endMapping.put("activity", StringUtils.returnStringSlugify(newStepName));
                        endStepMapping.add(endMapping);
                    }
                }

                updatedTransitionSteps.add(step);
                updatedTransitionSteps.addAll(newDocs);
            }

            else {
                // Edges out of start steps are not recorded, so a start step never counts toward
                // an activity's Join or toward the loop-back test below.
                String nextStep = (String) step.get("next_step");
                if (nextStep != null && !"start".equals(stepType)) {
                    if (!stepIncomingMapping.containsKey(nextStep)) {
                        stepIncomingMapping.put(nextStep, new HashSet<>());
                    }
                    stepIncomingMapping.get(nextStep).add(stepName);
                }
                updatedTransitionSteps.add(step);
            }
        }

        // From here on every builder works on this list, which includes the notification steps.
        this.transitionSteps = updatedTransitionSteps;

        // If the first real step is reached from another activity (a loop back), insert a synthetic
        // notification step before it so the process still has a starting activity
        String firstRealName = null;
        String firstRealParticipant = null;
        int firstRealInsertIdx = -1;
        // The first real step is the first one that is neither start nor end and has a
        // participant; it can be one of the inserted notification steps.
        for (int i = 0; i < transitionSteps.size(); i++) {
            Map<String, Object> s = transitionSteps.get(i);
            String t = (String) s.get("type");
            if (!"start".equals(t) && !"end".equals(t) && s.get("participant") != null) {
                firstRealName = (String) s.get("name");
                firstRealParticipant = (String) s.get("participant");
                firstRealInsertIdx = i;
                break;
            }
        }

        // No recorded incoming edge means the first real step can start the process as it is.
        Set<String> incoming = stepIncomingMapping.get(firstRealName);
        if (incoming == null || incoming.isEmpty()) {
            // incoming look good, let's move on to next part
        } else {
            // A loop back exists when any source of the first real step is itself a step of
            // another type than start or end. Only the first step matching each source name is
            // inspected.
            boolean hasLoopback = false;
            for (String incomingName : incoming) {
                for (Map<String, Object> ts : transitionSteps) {
                    if (incomingName.equals(ts.get("name"))) {
                        String tsType = (String) ts.get("type");
                        // The previous step being 'start' is fine
                        if (!"start".equals(tsType) && !"end".equals(tsType)) {
                            hasLoopback = true;
                            break;
                        }
                        break;
                    }
                }
                if (hasLoopback) break;
            }

            // The synthetic notification step has no incoming edges, so it can serve as the
            // starting activity ahead of the looped step. It is inserted at the first real step's
            // list position, pushing later steps one index up; stepNameToIdx is built afterwards,
            // so all ids stay consistent.
            if (hasLoopback) {
                String syntheticName = "Process_Start";
                Map<String, Object> syntheticStep = new HashMap<>();
                syntheticStep.put("name", syntheticName);
                syntheticStep.put("type", "notification");
                syntheticStep.put("participant", firstRealParticipant);
                syntheticStep.put("next_step", firstRealName);
                transitionSteps.add(firstRealInsertIdx, syntheticStep);

                // Place the synthetic step just before the first real step in the activity order
                String syntheticSlug = StringUtils.returnStringSlugify(syntheticName);
                String firstRealSlug = StringUtils.returnStringSlugify(firstRealName);
                // If the first real step's slug is not in activityOrder, the synthetic slug goes
                // to the front.
                int orderIdx = activityOrder.indexOf(firstRealSlug);
                if (orderIdx >= 0) {
                    activityOrder.add(orderIdx, syntheticSlug);
                } else {
                    activityOrder.add(0, syntheticSlug);
                }

                // The first real step now also has an incoming transition from the synthetic step
                stepIncomingMapping.get(firstRealName).add(syntheticName);
                LogUtil.info(TAG, "Inserted synthetic start notification before '" + firstRealName + "' to avoid 'No starting activity' error");
            }
        }

        // Example: for [Start, Submit, Review] the indexes are Start 1, Submit 2, Review 3, and
        // the edge Submit to Review gets the id "transition_2_3". Start and end steps take up
        // positions too.
        stepNameToIdx = new HashMap<>();
        for (int i = 0; i < transitionSteps.size(); i++) {
            String stepName = (String) transitionSteps.get(i).get("name");
            stepNameToIdx.put(stepName, i + 1);
        }
    }


    /**
     * Writes one STRING DataField per collected condition variable, in HashSet order, so their
     * order is not fixed, plus "status" when any decision exists. It appends to
     * workflowProcessElement, so workflowProcessXml must have run.
     */
    public void dataFieldsXml() {
        LogUtil.info(TAG, "Attempting to generate Data Fields XPDL");
        Element xmlDataFields = parsedXpdlXml.createElement("DataFields");

        for (String conditionVariable : conditionVariables) {
            Element dataFieldElement = parsedXpdlXml.createElement("DataField");
            dataFieldElement.setAttribute("IsArray", "FALSE");
            dataFieldElement.setAttribute("Id", conditionVariable);

            Element dataTypeElement = parsedXpdlXml.createElement("DataType");
            Element basicTypeElement = parsedXpdlXml.createElement("BasicType");
            basicTypeElement.setAttribute("Type", "STRING");
            dataTypeElement.appendChild(basicTypeElement);
            dataFieldElement.appendChild(dataTypeElement);

            xmlDataFields.appendChild(dataFieldElement);
        }

        if (containsDecision) {
            Element dataFieldElement = parsedXpdlXml.createElement("DataField");
            dataFieldElement.setAttribute("IsArray", "FALSE");
            dataFieldElement.setAttribute("Id", "status");

            Element dataTypeElement = parsedXpdlXml.createElement("DataType");
            Element basicTypeElement = parsedXpdlXml.createElement("BasicType");
            basicTypeElement.setAttribute("Type", "STRING");
            dataTypeElement.appendChild(basicTypeElement);
            dataFieldElement.appendChild(dataTypeElement);

            xmlDataFields.appendChild(dataFieldElement);
        }

        workflowProcessElement.appendChild(xmlDataFields);
    }


    /**
     * Every step except start and end becomes an Activity with its slug as Id. Steps with a
     * participant also get an implementation or route, layout offsets and Split and Join
     * restrictions. Steps without a participant keep only Name and Id.
     */
    public void activitiesXml() {
        LogUtil.info(TAG, "Attempting to generate Activities XPDL");
        xmlActivities = parsedXpdlXml.createElement("Activities");

        for (Map<String, Object> step : transitionSteps) {
            String stepType = (String) step.get("type");
            if ("start".equals(stepType) || "end".equals(stepType)) {
                continue;
            }

            String stepName = (String) step.get("name");
            String participant = (String) step.get("participant");
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());

            Element activityElement = parsedXpdlXml.createElement("Activity");
            activityElement.setAttribute("Name", stepName);
            activityElement.setAttribute("Id", StringUtils.returnStringSlugify(stepName));

            if (participant != null) {
                // The lookup is by display name, not slug; a name missing from the list gets -1
                // and therefore y 70.
                int participantIdx = participants.indexOf(participant);
                int y = yMapping.getOrDefault(participantIdx, 70);

                // A step without branches must be a task (implementation No) or a notification
                // (Tool default_application). Any other type throws and aborts the whole
                // generation.
                if (conditions.isEmpty() && decisions.isEmpty()) {
                    if ("task".equals(stepType) || "notification".equals(stepType)) {
                        Element performerElement = parsedXpdlXml.createElement("Performer");
                        performerElement.setTextContent(StringUtils.returnStringSlugify(participant));
                        activityElement.appendChild(performerElement);

                        Element implementationElement = parsedXpdlXml.createElement("Implementation");

                        if ("task".equals(stepType)) {
                            Element noElement = parsedXpdlXml.createElement("No");
                            implementationElement.appendChild(noElement);
                        }
                        // Notifications use the default application tool
                        else {
                            Element toolElement = parsedXpdlXml.createElement("Tool");
                            toolElement.setAttribute("Id", "default_application");
                            implementationElement.appendChild(toolElement);
                        }
                        activityElement.appendChild(implementationElement);
                    } else {
                        String errorMsg = "This step_type is not handled yet: " + stepType;
                        LogUtil.error(TAG, null, errorMsg);
                        throw new IllegalArgumentException("Failed at constructing the XPDL, try to regenerate the output or use a different model");
                    }
                } else {
                    // A step with conditions or decisions becomes a Route activity with no
                    // Performer, whatever its type.
                    Element routeElement = parsedXpdlXml.createElement("Route");
                    activityElement.appendChild(routeElement);
                }

                Element extendedAttributesElement = parsedXpdlXml.createElement("ExtendedAttributes");

                Element extendedAttribute1 = parsedXpdlXml.createElement("ExtendedAttribute");
                extendedAttribute1.setAttribute("Name", "JaWE_GRAPH_PARTICIPANT_ID");
                extendedAttribute1.setAttribute("Value", StringUtils.returnStringSlugify(participant));
                extendedAttributesElement.appendChild(extendedAttribute1);

                // x grows before it is used. With participants A and B, a first activity for B is
                // placed at "280, 75" and the next one at 460.
                this.x += 180;
                Element extendedAttribute2 = parsedXpdlXml.createElement("ExtendedAttribute");
                extendedAttribute2.setAttribute("Name", "JaWE_GRAPH_OFFSET");
                extendedAttribute2.setAttribute("Value", "" + this.x + ", " + y);
                extendedAttributesElement.appendChild(extendedAttribute2);
                activityElement.appendChild(extendedAttributesElement);

                // An XOR Split lists the ids of the outgoing condition transitions. They are built
                // exactly as transitionsXml builds them, and End branches are skipped as there, so
                // every ref names an emitted transition.
                if (!conditions.isEmpty()) {
                    Element transitionRestrictionsElement = parsedXpdlXml.createElement("TransitionRestrictions");
                    Element transitionRestrictionElement = parsedXpdlXml.createElement("TransitionRestriction");
                    Element splitElement = parsedXpdlXml.createElement("Split");
                    splitElement.setAttribute("Type", "XOR");

                    Element transitionRefsElement = parsedXpdlXml.createElement("TransitionRefs");
                    for (Map<String, Object> condition : conditions) {
                        String conditionNextStep = (String) condition.get("next_step");
                        if ("End".equals(conditionNextStep)) {
                            continue;
                        }

                        String expression = (String) condition.get("expression");
                        // Condition ids use the slug form with the true flag and decision ids the
                        // one-argument form, matching transitionsXml and incomingTransitionIds.
                        // Example: Review at index 3 branching to Approve at index 5 gives
                        // "transition_3_5_" followed by the expression slug.
                        String transitionId = "transition_" + stepNameToIdx.get(stepName) + "_" +
                                             stepNameToIdx.get(conditionNextStep) + "_" +
                                             StringUtils.returnStringSlugify(expression, true);

                        Element transitionRefElement = parsedXpdlXml.createElement("TransitionRef");
                        transitionRefElement.setAttribute("Id", transitionId);
                        transitionRefsElement.appendChild(transitionRefElement);
                    }

                    splitElement.appendChild(transitionRefsElement);
                    transitionRestrictionElement.appendChild(splitElement);
                    transitionRestrictionsElement.appendChild(transitionRestrictionElement);
                    activityElement.appendChild(transitionRestrictionsElement);
                }

                if (!decisions.isEmpty()) {
                    Element transitionRestrictionsElement = parsedXpdlXml.createElement("TransitionRestrictions");
                    Element transitionRestrictionElement = parsedXpdlXml.createElement("TransitionRestriction");
                    Element splitElement = parsedXpdlXml.createElement("Split");
                    splitElement.setAttribute("Type", "XOR");

                    Element transitionRefsElement = parsedXpdlXml.createElement("TransitionRefs");
                    for (Map<String, Object> decision : decisions) {
                        String decisionNextStep = (String) decision.get("next_step");
                        if ("End".equals(decisionNextStep)) {
                            continue;
                        }

                        String decisionValue = (String) decision.get("decision");
                        String transitionId = "transition_" + stepNameToIdx.get(stepName) + "_" +
                                            stepNameToIdx.get(decisionNextStep) + "_" +
                                            StringUtils.returnStringSlugify(decisionValue);

                        Element transitionRefElement = parsedXpdlXml.createElement("TransitionRef");
                        transitionRefElement.setAttribute("Id", transitionId);
                        transitionRefsElement.appendChild(transitionRefElement);
                    }

                    splitElement.appendChild(transitionRefsElement);
                    transitionRestrictionElement.appendChild(splitElement);
                    transitionRestrictionsElement.appendChild(transitionRestrictionElement);
                    activityElement.appendChild(transitionRestrictionsElement);
                }

                // A Join is needed only with two or more distinct source steps. It goes into the
                // same TransitionRestriction as any Split written above.
                Set<String> incomingSteps = stepIncomingMapping.get(stepName);
                if (incomingSteps != null && incomingSteps.size() > 1) {
                    // Try to find existing TransitionRestrictions (from Split)
                    Element transitionRestrictionsElement = (Element) activityElement.getElementsByTagName("TransitionRestrictions").item(0);
                    Element transitionRestrictionElement;

                    if (transitionRestrictionsElement == null) {
                        // No existing Split, create new TransitionRestrictions and TransitionRestriction
                        transitionRestrictionsElement = parsedXpdlXml.createElement("TransitionRestrictions");
                        transitionRestrictionElement = parsedXpdlXml.createElement("TransitionRestriction");
                        transitionRestrictionsElement.appendChild(transitionRestrictionElement);
                        activityElement.appendChild(transitionRestrictionsElement);
                    } else {
                        // Reuse existing TransitionRestriction (e.g., with Split)
                        transitionRestrictionElement = (Element) transitionRestrictionsElement.getElementsByTagName("TransitionRestriction").item(0);
                    }

                    Element joinElement = parsedXpdlXml.createElement("Join");
                    joinElement.setAttribute("Type", "XOR");

                    Element transitionRefsElement = parsedXpdlXml.createElement("TransitionRefs");
                    // Each source may contribute several ids, one per branch aimed at this step,
                    // so the Join refs match the transitions emitted for those branches.
                    for (String incomingStep : incomingSteps) {
                        for (String transitionId : incomingTransitionIds(incomingStep, stepName)) {
                            Element transitionRefElement = parsedXpdlXml.createElement("TransitionRef");
                            transitionRefElement.setAttribute("Id", transitionId);
                            transitionRefsElement.appendChild(transitionRefElement);
                        }
                    }

                    joinElement.appendChild(transitionRefsElement);
                    transitionRestrictionElement.appendChild(joinElement);
                }
            }

            // Activities without a participant are appended too, with only Name and Id.
            xmlActivities.appendChild(activityElement);
        }

        workflowProcessElement.appendChild(xmlActivities);
    }


    /**
     * Rebuilds the ids of the transitions from incomingStep to targetStep the same way
     * transitionsXml creates them. Only the first step named incomingStep is used. A source with
     * branches yields one id per branch aimed at the target, or none if no branch aims there. A
     * plain source yields the bare prefix, e.g. "transition_2_4".
     */
    private List<String> incomingTransitionIds(String incomingStep, String targetStep) {
        List<String> ids = new ArrayList<>();
        String prefix = "transition_" + stepNameToIdx.get(incomingStep) + "_" + stepNameToIdx.get(targetStep);
        for (Map<String, Object> s : transitionSteps) {
            if (!incomingStep.equals(s.get("name"))) {
                continue;
            }
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) s.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) s.getOrDefault("decisions", new ArrayList<>());
            // Conditions take precedence over decisions here as in transitionsXml, so a step
            // holding both gets ids only from its conditions.
            if (!conditions.isEmpty()) {
                for (Map<String, Object> condition : conditions) {
                    if (targetStep.equals(condition.get("next_step"))) {
                        ids.add(prefix + "_" + StringUtils.returnStringSlugify((String) condition.get("expression"), true));
                    }
                }
            } else if (!decisions.isEmpty()) {
                for (Map<String, Object> decision : decisions) {
                    if (targetStep.equals(decision.get("next_step"))) {
                        ids.add(prefix + "_" + StringUtils.returnStringSlugify((String) decision.get("decision")));
                    }
                }
            } else {
                ids.add(prefix);
            }
            // The result is final after the first step with the source name, even if that list is
            // empty.
            return ids;
        }
        // With no step of that name, the plain edge id is assumed.
        ids.add(prefix);
        return ids;
    }


    /**
     * Writes one Transition per outgoing edge of every step except start and end, skipping edges
     * to End. The start point is expressed only by the start-of-workflow attribute in
     * extendedAttributesXml, and end points by the end markers.
     */
    public void transitionsXml() {
        LogUtil.info(TAG, "Attempting to generate Transitions XPDL");
        xmlTransitions = parsedXpdlXml.createElement("Transitions");

        for (Map<String, Object> step : transitionSteps) {
            String stepType = (String) step.get("type");
            if ("start".equals(stepType) || "end".equals(stepType)) {
                continue;
            }

            String stepName = (String) step.get("name");
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) step.getOrDefault("conditions", new ArrayList<>());
            List<Map<String, Object>> decisions = (List<Map<String, Object>>) step.getOrDefault("decisions", new ArrayList<>());

            if (!conditions.isEmpty()) {
                for (Map<String, Object> condition : conditions) {
                    String conditionNextStep = (String) condition.get("next_step");
                    if ("End".equals(conditionNextStep)) {
                        continue;
                    }

                    String expression = (String) condition.get("expression");
                    // Only the Name text is rewritten: quotes are dropped and whole-word AND and
                    // OR in any case become && and ||. For example "status = 'ok' and amount > 5"
                    // becomes "status = ok && amount > 5". The id still uses the original
                    // expression so it matches the Split and Join refs.
                    expression = expression.replace("'", "")
                                         .replace("\"", "");
                    expression = expression.replaceAll("(?i)\\bAND\\b", "&&");
                    expression = expression.replaceAll("(?i)\\bOR\\b", "||");

                    String transitionId = "transition_" + stepNameToIdx.get(stepName) + "_" +
                                         stepNameToIdx.get(conditionNextStep) + "_" +
                                         StringUtils.returnStringSlugify((String) condition.get("expression"), true);

                    Element transitionElement = parsedXpdlXml.createElement("Transition");
                    transitionElement.setAttribute("Id", transitionId);
                    transitionElement.setAttribute("Name", expression);
                    transitionElement.setAttribute("To", StringUtils.returnStringSlugify(conditionNextStep));
                    transitionElement.setAttribute("From", StringUtils.returnStringSlugify(stepName));

                    Element extendedAttributesElement = parsedXpdlXml.createElement("ExtendedAttributes");
                    Element extendedAttributeElement = parsedXpdlXml.createElement("ExtendedAttribute");
                    extendedAttributeElement.setAttribute("Name", "JaWE_GRAPH_TRANSITION_STYLE");
                    extendedAttributeElement.setAttribute("Value", "NO_ROUTING_ORTHOGONAL");
                    extendedAttributesElement.appendChild(extendedAttributeElement);
                    transitionElement.appendChild(extendedAttributesElement);

                    xmlTransitions.appendChild(transitionElement);
                }
            }

            else if (!decisions.isEmpty()) {
                for (Map<String, Object> decision : decisions) {
                    String decisionNextStep = (String) decision.get("next_step");
                    if ("End".equals(decisionNextStep)) {
                        continue;
                    }

                    String decisionValue = (String) decision.get("decision");
                    String transitionId = "transition_" + stepNameToIdx.get(stepName) + "_" +
                                         stepNameToIdx.get(decisionNextStep) + "_" +
                                         StringUtils.returnStringSlugify(decisionValue);

                    Element transitionElement = parsedXpdlXml.createElement("Transition");
                    transitionElement.setAttribute("Id", transitionId);
                    // The name compares the "status" DataField declared by dataFieldsXml, e.g.
                    // "status == approved".
                    transitionElement.setAttribute("Name", "status == " + decisionValue);
                    transitionElement.setAttribute("To", StringUtils.returnStringSlugify(decisionNextStep));
                    transitionElement.setAttribute("From", StringUtils.returnStringSlugify(stepName));

                    Element extendedAttributesElement = parsedXpdlXml.createElement("ExtendedAttributes");
                    Element extendedAttributeElement = parsedXpdlXml.createElement("ExtendedAttribute");
                    extendedAttributeElement.setAttribute("Name", "JaWE_GRAPH_TRANSITION_STYLE");
                    extendedAttributeElement.setAttribute("Value", "NO_ROUTING_ORTHOGONAL");
                    extendedAttributesElement.appendChild(extendedAttributeElement);
                    transitionElement.appendChild(extendedAttributesElement);

                    xmlTransitions.appendChild(transitionElement);
                }
            }

            else {
                // A plain edge has no suffix in its id and an empty Name, e.g. "transition_2_3".
                String nextStep = (String) step.get("next_step");
                if ("End".equals(nextStep)) {
                    continue;
                }

                String transitionId = "transition_" + stepNameToIdx.get(stepName) + "_" +
                                     stepNameToIdx.get(nextStep);

                Element transitionElement = parsedXpdlXml.createElement("Transition");
                transitionElement.setAttribute("Id", transitionId);
                transitionElement.setAttribute("Name", "");
                transitionElement.setAttribute("To", StringUtils.returnStringSlugify(nextStep));
                transitionElement.setAttribute("From", StringUtils.returnStringSlugify(stepName));

                Element extendedAttributesElement = parsedXpdlXml.createElement("ExtendedAttributes");
                Element extendedAttributeElement = parsedXpdlXml.createElement("ExtendedAttribute");
                extendedAttributeElement.setAttribute("Name", "JaWE_GRAPH_TRANSITION_STYLE");
                extendedAttributeElement.setAttribute("Value", "NO_ROUTING_ORTHOGONAL");
                extendedAttributesElement.appendChild(extendedAttributeElement);
                transitionElement.appendChild(extendedAttributesElement);

                xmlTransitions.appendChild(transitionElement);
            }
        }

        workflowProcessElement.appendChild(xmlTransitions);
    }


    /**
     * Writes the process-level layout attributes: the lane order, one start marker and one end
     * marker per end step. The end markers continue from the x that activitiesXml left, so this
     * must run after it for the markers to sit to the right of the activities.
     */
    public void extendedAttributesXml() {
        LogUtil.info(TAG, "Attempting to generate Extended Attributes XPDL");
        extendedAttributesElement = parsedXpdlXml.createElement("ExtendedAttributes");

        Element extendedAttribute1 = parsedXpdlXml.createElement("ExtendedAttribute");
        extendedAttribute1.setAttribute("Name", "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER");
        extendedAttribute1.setAttribute("Value", String.join(";", participantOrder));
        extendedAttributesElement.appendChild(extendedAttribute1);

        // The start marker sits in the first participant's lane at fixed offsets 100, 80 and
        // connects to the second activityOrder entry. With fewer than two entries, or no
        // participants, no start marker is written.
        if (!participantOrder.isEmpty() && activityOrder.size() > 1) {
            Element extendedAttribute2 = parsedXpdlXml.createElement("ExtendedAttribute");
            extendedAttribute2.setAttribute("Name", "JaWE_GRAPH_START_OF_WORKFLOW");
            String startValue = "JaWE_GRAPH_PARTICIPANT_ID=" + participantOrder.get(0) + "," +
                               "CONNECTING_ACTIVITY_ID=" + activityOrder.get(1) + "," +
                               "X_OFFSET=100,Y_OFFSET=80,JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL,TYPE=START_DEFAULT";
            extendedAttribute2.setAttribute("Value", startValue);
            extendedAttributesElement.appendChild(extendedAttribute2);
        }

        // Each end marker moves 120 further right. For example, after three laid-out activities x
        // is 640, so the first end marker lands at 760 and the second at 880, each in its
        // participant's row.
        for (Map<String, String> endStep : endStepMapping) {
            this.x += 120;
            String participant = endStep.get("participant");
            String activity = endStep.get("activity");
            int participantIdx = participants.indexOf(participant);
            int y = yMapping.getOrDefault(participantIdx, 70);

            Element extendedAttributeEnd = parsedXpdlXml.createElement("ExtendedAttribute");
            extendedAttributeEnd.setAttribute("Name", "JaWE_GRAPH_END_OF_WORKFLOW");
            String endValue = "JaWE_GRAPH_PARTICIPANT_ID=" + StringUtils.returnStringSlugify(participant) + "," +
                             "CONNECTING_ACTIVITY_ID=" + activity + "," +
                             "X_OFFSET=" + this.x + ",Y_OFFSET=" + y + "," +
                             "JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL,TYPE=START_DEFAULT";
            extendedAttributeEnd.setAttribute("Value", endValue);
            extendedAttributesElement.appendChild(extendedAttributeEnd);
        }

        workflowProcessElement.appendChild(extendedAttributesElement);
    }


    /**
     * Runs the pipeline in the order the builders require, then serializes the document with
     * indentation and an XML declaration. Any IllegalArgumentException raised by a builder or by
     * the constructor propagates unchanged, and no partial XML is returned.
     */
    public String proposedProcessXpdl() throws Exception {
        LogUtil.info(TAG, "Attempting to generate process XPDL");

        processTransitionSteps();
        getPackageDefinition();
        participantsXml();
        workflowProcessXml();
        dataFieldsXml();
        activitiesXml();
        transitionsXml();
        extendedAttributesXml();
        LogUtil.info(TAG, "Done with all steps");

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // OutputKeys.INDENT alone does not set the width, so the width of 2 spaces is requested
        // through this processor-specific output property key.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(parsedXpdlXml), new StreamResult(writer));
        String xpdlString = writer.toString();
        // The whole generated document is written to the info log on every run.
        LogUtil.info(TAG, "Generated XPDL: " + xpdlString);
        return xpdlString;
    }


    /**
     * Delegates directly, so it has the same result, side effects and exceptions as
     * proposedProcessXpdl.
     */
    public String driver() throws Exception {
        return proposedProcessXpdl();
    }
}
