package org.prinevik.ai.designer.service.AppDesigner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.prinevik.ai.designer.utils.StringUtils;
import org.prinevik.commons.util.LogUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns a process XPDL back into the transitions YAML the design stages work on: the format that
 * transitions_prompt asks for and ProcessXPDL builds XPDL from (name, then steps with a Start,
 * one step per activity and a single End). Forms come from the activity_names of the designed
 * forms. No LLM is involved.
 */
public class XpdlToYaml {
    private static final String TAG = XpdlToYaml.class.getName();
    /**
     * ProcessXPDL names a decision transition "status == <decision>"; conditions of that shape
     * become decisions again, anything else stays a condition.
     */
    private static final Pattern DECISION = Pattern.compile("^\\s*status\\s*==\\s*'?([^']*?)'?\\s*$");
    private static final Pattern START_LANE = Pattern.compile("JaWE_GRAPH_PARTICIPANT_ID=([^,]+)");

    private final Map<String, Object> prinevikDesignedForms;
    private final String xpdl;

    public XpdlToYaml(Map<String, Object> prinevikDesignedForms, String xpdl) {
        this.prinevikDesignedForms = prinevikDesignedForms != null ? prinevikDesignedForms : new HashMap<>();
        this.xpdl = xpdl != null ? xpdl : "";
    }

    /**
     * A blank XPDL (an app without a process) gives an empty YAML. Malformed XML throws.
     */
    public XpdlToYamlResult driver() throws Exception {
        if (xpdl.trim().isEmpty()) {
            LogUtil.info(TAG, "No XPDL given, returning empty transitions");
            return new XpdlToYamlResult("");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations to prevent external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xpdl.getBytes(StandardCharsets.UTF_8)));

        Map<String, String> participantNames = new HashMap<>();
        for (Element participant : elements(document.getDocumentElement(), "Participant")) {
            participantNames.put(participant.getAttribute("Id"), participant.getAttribute("Name"));
        }

        // Only the first process is converted, as createAppDefinition deploys one process.
        List<Element> processes = elements(document.getDocumentElement(), "WorkflowProcess");
        Element process = processes.isEmpty() ? document.getDocumentElement() : processes.get(0);

        Map<String, Element> activities = new LinkedHashMap<>();
        Map<String, String> activityNames = new HashMap<>();
        for (Element activity : elements(process, "Activity")) {
            String id = activity.getAttribute("Id");
            activities.put(id, activity);
            activityNames.put(id, activity.getAttribute("Name").isEmpty() ? id : activity.getAttribute("Name"));
        }

        Map<String, List<Element>> outgoing = new HashMap<>();
        Set<String> targets = new HashSet<>();
        for (Element transition : elements(process, "Transition")) {
            outgoing.computeIfAbsent(transition.getAttribute("From"), k -> new ArrayList<>()).add(transition);
            targets.add(transition.getAttribute("To"));
        }

        // The first activity is the first one no transition leads to, or else the first listed.
        String firstId = null;
        for (String id : activities.keySet()) {
            if (firstId == null || (targets.contains(firstId) && !targets.contains(id))) {
                firstId = id;
            }
        }

        List<Map<String, Object>> steps = new ArrayList<>();
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("name", "Start");
        start.put("type", "start");
        // The start's lane is in the process's JaWE_GRAPH_START_OF_WORKFLOW attribute, else the
        // first activity's participant is taken.
        String startParticipant = null;
        for (Element attribute : elements(process, "ExtendedAttribute")) {
            Matcher lane = START_LANE.matcher(attribute.getAttribute("Value"));
            if ("JaWE_GRAPH_START_OF_WORKFLOW".equals(attribute.getAttribute("Name")) && lane.find()) {
                startParticipant = participantNames.getOrDefault(lane.group(1), lane.group(1));
                break;
            }
        }
        if (startParticipant == null && firstId != null) {
            startParticipant = participantOf(activities.get(firstId), participantNames);
        }
        putIfNotNull(start, "participant", startParticipant);
        String startForm = formOf("start");
        if (startForm == null && !prinevikDesignedForms.isEmpty()) {
            // Same fallback as createAppDefinition: the first designed form runs the process.
            startForm = prinevikDesignedForms.keySet().iterator().next();
        }
        if (startForm != null) {
            start.put("form", List.of(startForm));
        }
        start.put("next_step", firstId != null ? activityNames.get(firstId) : "End");
        steps.add(start);

        for (Map.Entry<String, Element> entry : activities.entrySet()) {
            Element activity = entry.getValue();
            String type = !elements(activity, "Route").isEmpty() ? "route"
                    : !elements(activity, "Tool").isEmpty() ? "notification" : "task";

            Map<String, Object> step = new LinkedHashMap<>();
            step.put("name", activityNames.get(entry.getKey()));
            step.put("type", type);
            putIfNotNull(step, "participant", participantOf(activity, participantNames));
            String form = formOf(entry.getKey());
            if (form != null && !"route".equals(type)) {
                step.put("form", List.of(form));
            }

            List<Element> outs = outgoing.getOrDefault(entry.getKey(), new ArrayList<>());
            if ("route".equals(type) && !outs.isEmpty()) {
                List<Map<String, Object>> decisions = new ArrayList<>();
                List<Map<String, Object>> conditions = new ArrayList<>();
                for (Element transition : outs) {
                    String expression = conditionOf(transition);
                    String nextStep = activityNames.getOrDefault(transition.getAttribute("To"), transition.getAttribute("To"));
                    Matcher matcher = DECISION.matcher(expression);
                    Map<String, Object> branch = new LinkedHashMap<>();
                    if (matcher.matches()) {
                        branch.put("decision", matcher.group(1));
                        branch.put("next_step", nextStep);
                        decisions.add(branch);
                    }
                    branch = new LinkedHashMap<>();
                    branch.put("expression", expression);
                    branch.put("next_step", nextStep);
                    conditions.add(branch);
                }
                // A route is a decision only when every branch reads "status == ..."; otherwise
                // all its branches are kept as conditions.
                if (decisions.size() == outs.size()) {
                    step.put("decisions", decisions);
                } else {
                    step.put("conditions", conditions);
                }
            } else {
                // An activity with no outgoing transition ends the process.
                step.put("next_step", outs.isEmpty() ? "End"
                        : activityNames.getOrDefault(outs.get(0).getAttribute("To"), outs.get(0).getAttribute("To")));
            }
            steps.add(step);
        }

        Map<String, Object> end = new LinkedHashMap<>();
        end.put("name", "End");
        end.put("type", "end");
        steps.add(end);

        Map<String, Object> transitions = new LinkedHashMap<>();
        transitions.put("name", process.getAttribute("Name"));
        transitions.put("steps", steps);
        LogUtil.info(TAG, "Converted XPDL with " + activities.size() + " activities to transitions YAML");
        return new XpdlToYamlResult(StringUtils.parseTextToYaml(transitions));
    }

    private static List<Element> elements(Element parent, String tagName) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /**
     * The Performer, or for a route (which has none) the lane it is drawn in.
     */
    private static String participantOf(Element activity, Map<String, String> participantNames) {
        String participantId = null;
        List<Element> performers = elements(activity, "Performer");
        if (!performers.isEmpty()) {
            participantId = performers.get(0).getTextContent().trim();
        } else {
            for (Element attribute : elements(activity, "ExtendedAttribute")) {
                if ("JaWE_GRAPH_PARTICIPANT_ID".equals(attribute.getAttribute("Name"))) {
                    participantId = attribute.getAttribute("Value");
                }
            }
        }
        return participantId == null || participantId.isEmpty() ? null : participantNames.getOrDefault(participantId, participantId);
    }

    /**
     * The Condition text when there is one, else the transition's Name, with the entities
     * ProcessXPDL writes into names turned back into operators.
     */
    private static String conditionOf(Element transition) {
        List<Element> conditions = elements(transition, "Condition");
        String expression = !conditions.isEmpty() && !conditions.get(0).getTextContent().trim().isEmpty()
                ? conditions.get(0).getTextContent() : transition.getAttribute("Name");
        return expression.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    /**
     * The designed form whose activity_names lists the activity id ("start" for the start form).
     */
    private String formOf(String activityId) {
        for (Map.Entry<String, Object> entry : prinevikDesignedForms.entrySet()) {
            if (entry.getValue() instanceof Map) {
                Object activityNames = ((Map<?, ?>) entry.getValue()).get("activity_names");
                if (activityNames instanceof List && ((List<?>) activityNames).contains(activityId)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static class XpdlToYamlResult {
        private final String formattedTransitionsYaml;

        public XpdlToYamlResult(String formattedTransitionsYaml) {
            this.formattedTransitionsYaml = formattedTransitionsYaml;
        }

        public String getFormattedTransitionsYaml() {
            return formattedTransitionsYaml;
        }
    }
}
