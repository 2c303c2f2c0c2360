package org.prinevik.ai.agent.lib;

import com.github.underscore.lodash.U;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool for AI-powered Process Composer manipulation.
 */
public class ProcessComposerAgentTool extends AgentToolAbstract {

    /**
     * Any one of these keys with a non-blank value counts as a recipient for an EmailTool, so a
     * tool with only "bcc" set passes the check.
     */
    private static final String[] EMAIL_RECIPIENT_KEYS = {"to", "toSpecific", "toParticipantId", "cc", "bcc"};

    /**
     * Keys that are legal XPDL properties of activities, transitions and participants.
     */
    private static final Set<String> XPDL_ACTIVITY_KEYS;
    private static final Set<String> XPDL_TRANSITION_KEYS;
    private static final Set<String> XPDL_PARTICIPANT_KEYS;

    /**
     * Structural issues for the agent to fix before saving: missing or duplicate ids, Start/End
     * markers, wiring of activities and transitions, route rules, plugin references, deadlines and
     * properties that are not valid XPDL.
     */
    List<String> findStructureIssues(JSONObject process, JSONArray activities, JSONArray transitions, boolean creating) {
        // Issues are appended in the order the checks run, and an empty list means no check found
        // anything. Later checks still run when earlier ones fail, so one fault can show up in
        // several messages.
        List<String> issues = new ArrayList<String>();

        // Ids present in this process, so references that dangle can be reported by name.
        Set<String> activityIds = new HashSet<String>();
        Set<String> seenAids = new HashSet<String>();
        Set<String> routeIds = new HashSet<String>();
        Set<String> performerIds = new HashSet<String>();

        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;

            String aid = a.optString("-Id", "").trim();
            if (aid.isEmpty()) {
                issues.add("Activity at position " + (i + 1) + " has no id. " +
                        "Every activity must have a unique id.");
                // An activity with no id is left out of every id set, so nothing later can match
                // it, and it is not checked for spaces.
                continue;
            }
            // Set.add returns false on every repeat, so an id used three times gives two duplicate
            // messages.
            if (!seenAids.add(aid)) {
                issues.add("Duplicate activity id '" + aid + "'. " +
                        "Every activity must have a unique id. " +
                        "Rename one of the duplicates and update all references.");
            }
            activityIds.add(aid);
            // Only the presence of the "Route" or "Performer" key matters here, not its value.
            if (a.has("Route")) routeIds.add(aid);
            if (a.has("Performer")) performerIds.add(aid);

            if (aid.contains(" ")) {
                issues.add("Activity id '" + aid + "' contains spaces. " +
                        "Use snake_case (e.g. '" + aid.replaceAll("\\s+", "_").toLowerCase() + "').");
            }
        }

        Set<String> transitionIds = new HashSet<String>();
        Set<String> seenTids = new HashSet<String>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String tid = t.optString("-Id", "").trim();
            String from = t.optString("-From", "").trim();
            String to = t.optString("-To", "").trim();
            if (tid.isEmpty()) {
                issues.add("Transition at position " + (i + 1) + " has no id. " +
                        "Every transition must have a unique id.");
                // A transition with no id reports only that, not a missing '-From' or '-To'. Later
                // loops do not skip it, so it still counts toward successors, incoming counts and
                // duplicate arcs.
                continue;
            }
            if (from.isEmpty()) issues.add("Transition '" + tid + "' is missing '-From'. Specify the source activity id.");
            if (to.isEmpty()) issues.add("Transition '" + tid + "' is missing '-To'. Specify the target activity id.");
            if (!seenTids.add(tid)) {
                issues.add("Duplicate transition id '" + tid + "'. " +
                        "Every transition must have a unique id. Rename one of the duplicates.");
            }
            transitionIds.add(tid);
            if (tid.contains(" ")) {
                issues.add("Transition id '" + tid + "' contains spaces. Use snake_case.");
            }
        }

        // ---- Start / End nodes ----
        // Start and End nodes are stored as JaWE graph markers in the workflow process's extended
        // attributes; each marker names the activity it connects to and the lane it sits in.
        Set<String> startIds = new HashSet<String>();
        Set<String> endIds = new HashSet<String>();
        Set<String> packageParticipantIds = new HashSet<String>();
        // These are the trimmed ids of all participants. They are used only to check which lane
        // each Start and End marker sits in.
        JSONArray packageParticipants = getParticipantsArray(process);
        for (int i = 0; i < packageParticipants.length(); i++) {
            JSONObject p = packageParticipants.optJSONObject(i);
            if (p != null) packageParticipantIds.add(p.optString("-Id", "").trim());
        }
        // Counted apart from startIds, because two Start markers naming the same activity collapse
        // to one entry in the set. Only this counter shows there are two.
        int startMarkers = 0;
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper != null) {
            Object raw = extAttrsWrapper.opt("ExtendedAttribute");
            // ExtendedAttribute may hold one object or an array. A single object is wrapped so
            // that both shapes go through the same loop.
            JSONArray attrs = (raw instanceof JSONArray) ? (JSONArray) raw
                    : (raw instanceof JSONObject) ? new JSONArray().put(raw) : new JSONArray();
            for (int i = 0; i < attrs.length(); i++) {
                JSONObject attr = attrs.optJSONObject(i);
                if (attr == null) continue;
                String attrName = attr.optString("-Name", "");
                boolean isStart = "JaWE_GRAPH_START_OF_WORKFLOW".equals(attrName);
                boolean isEnd = "JaWE_GRAPH_END_OF_WORKFLOW".equals(attrName);
                if (!isStart && !isEnd) continue;
                String value = attr.optString("-Value", "");
                String id = getMarkerField(value, "CONNECTING_ACTIVITY_ID");
                if (isStart) {
                    startMarkers++;
                    startIds.add(id);
                } else {
                    endIds.add(id);
                }
                String node = isStart ? "The Start node" : "An End node";
                // The marker must connect to an existing activity and sit in an existing lane.
                if (!activityIds.contains(id)) {
                    issues.add(node + " connects to '" + id + "', which is not an activity of this process. "
                            + (isStart
                            ? "\u2192 call mutate_process set_start with the activity the process begins with."
                            : "\u2192 end the branch at an existing node with add_end_node."));
                }
                String lane = getMarkerField(value, "JaWE_GRAPH_PARTICIPANT_ID");
                // The lane is checked only when the process declares participants at all. With
                // none declared, any lane passes.
                if (!packageParticipantIds.isEmpty() && !packageParticipantIds.contains(lane)) {
                    issues.add(node + " sits in lane '" + lane + "', which is not a participant of this app. "
                            + "\u2192 add that participant back (add_participant) or reconnect the node"
                            + (isStart ? " (mutate_process set_start)." : "."));
                }
            }
        }
        // With no Start id, the reachability walk and the Start form check below are skipped as
        // well.
        if (startIds.isEmpty()) {
            issues.add("The process has no Start node. \u2192 call mutate_process with operation=set_start "
                    + "and targetId = the activity the process begins with.");
        } else if (startMarkers > 1) {
            issues.add("The process has " + startMarkers + " Start nodes; the Process Builder allows exactly one. "
                    + "\u2192 call mutate_process with operation=set_start for the activity the process "
                    + "begins with (the others are dropped).");
        }
        if (endIds.isEmpty()) {
            issues.add("The process has no End node. \u2192 call add_end_node with connectFrom = the "
                    + "last activity of each branch that finishes the process.");
        }

        // A process made only of Start/End nodes has nothing to do.
        long nonStartEndPerformers = performerIds.stream().filter(id -> !startIds.contains(id) && !endIds.contains(id)).count();
        if (nonStartEndPerformers == 0 && activityIds.stream().allMatch(id ->
                startIds.contains(id) || endIds.contains(id) || routeIds.contains(id))) {
            if (!routeIds.stream().anyMatch(id -> !startIds.contains(id) && !endIds.contains(id))) {
                issues.add("The process has no task or tool activities (only Start/End). Add at least one user task.");
            }
        }

        // Outgoing transition ids and successors per activity
        Map<String, List<String>> outgoingTids = new HashMap<String, List<String>>();
        // Successors are kept as a set, so parallel transitions add one edge to the walk. Outgoing
        // ids are kept as a list, so messages show every transition in order.
        Map<String, Set<String>> successors = new HashMap<String, Set<String>>();
        boolean hasDangling = false;

        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "").trim();
            String to = t.optString("-To", "").trim();
            String tid = t.optString("-Id", "").trim();
            // A transition with no id adds nothing to outgoingTids, but it still adds a successor
            // on the next line.
            if (!from.isEmpty() && !tid.isEmpty()) outgoingTids.computeIfAbsent(from, k -> new ArrayList<String>()).add(tid);
            if (!from.isEmpty() && !to.isEmpty()) successors.computeIfAbsent(from, k -> new HashSet<String>()).add(to);
        }

        // A Route activity needs at least one outgoing transition; with two or more it needs route
        // rules or transition conditions to choose a branch.
        String processIdForCheck = getProcessId(process);
        JSONObject activityPluginsForCheck = process.optJSONObject("activityPlugins");
        // routeIds is a HashSet, so Route messages do not follow the order of the activities
        // array.
        for (String rid : routeIds) {
            if (startIds.contains(rid) || endIds.contains(rid)) continue;
            List<String> routs = outgoingTids.getOrDefault(rid, new ArrayList<String>());
            int outCount = routs.size();
            if (outCount == 0) {
                issues.add("Route '" + getActivityName(activities, rid) + "' (id: '" + rid + "') has no outgoing "
                        + "transitions \u2014 it is completely disconnected. "
                        + "\u2192 call add_transition to wire at least one outgoing path from '" + rid + "'.");
                continue;
            }
            // A Route with exactly one outgoing transition needs no rules or conditions.
            if (outCount >= 2) {
                // Plugin keys have the form "<processId>::<activityId>". The same format is
                // matched at the plugin prefix check and the Start form keys below.
                String key = processIdForCheck + "::" + rid;
                boolean hasRules = activityPluginsForCheck != null && activityPluginsForCheck.has(key);
                // Conditions set on the outgoing transitions themselves also count as routing.
                boolean hasConditions = false;
                for (int i = 0; i < transitions.length(); i++) {
                    JSONObject t = transitions.optJSONObject(i);
                    if (t == null || !rid.equals(t.optString("-From", "").trim())) continue;
                    // Element 0 of getRouting is read as the condition type here. Element 1 is
                    // read as the exception name in the deadline check.
                    String type = getRouting(t)[0];
                    // One CONDITION or OTHERWISE on any outgoing transition is enough to pass; the
                    // check does not need one per transition.
                    if ("CONDITION".equals(type) || "OTHERWISE".equals(type)) hasConditions = true;
                }
                if (!hasRules && !hasConditions) {
                    issues.add("Decision route '" + getActivityName(activities, rid) + "' (id: '" + rid + "') has "
                            + outCount + " outgoing transitions but no route rules configured. "
                            + "\u2192 call configure_route_rules for '" + rid + "' with one condition per outgoing "
                            + "transition: " + routs + ".");
                }
                // Route rules must only point at transitions that leave this Route.
                if (hasRules) {
                    Set<String> ruleTargets = new LinkedHashSet<String>();
                    // LinkedHashSet keeps the order in which targets are first seen and drops
                    // repeats, so each stray target is reported once.
                    collectRuleTransitions(activityPluginsForCheck.opt(key), ruleTargets);
                    for (String tid : ruleTargets) {
                        // This runs whenever rules exist, even if the transitions also carry
                        // conditions.
                        if (!routs.contains(tid)) {
                            issues.add("Route rules of '" + rid + "' send the process to transition '" + tid
                                    + "', which is not one of its outgoing transitions " + routs + ". "
                                    + "\u2192 call configure_route_rules for '" + rid
                                    + "' again with its current transitions.");
                        }
                    }
                }
            }
        }

        // An End activity is terminal; when creating, any outgoing transition from it is reported.
        for (String eid : (creating ? endIds : Collections.<String>emptySet())) {
            List<String> outs = outgoingTids.getOrDefault(eid, new ArrayList<String>());
            if (!outs.isEmpty()) {
                issues.add("End activity '" + eid + "' has " + outs.size() + " outgoing transition(s): " + outs + ". " +
                        "End activities are terminal. \u2192 call mutate_process with operation=remove_transition " +
                        "for each of these transition ids.");
            }
        }

        // A transition whose target is a Start activity.
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String to = t.optString("-To", "").trim();
            // "?" stands in for the id in messages, because these loops do not skip transitions
            // that have no id.
            String tid = t.optString("-Id", "?").trim();
            if (!to.isEmpty() && startIds.contains(to)) {
                issues.add("Transition '" + tid + "' points back to Start activity '" + to + "'. " +
                        "Looping to Start is not allowed. \u2192 call mutate_process with " +
                        "operation=remove_transition for '" + tid + "', then add_transition routing the " +
                        "path to an End activity instead.");
            }
        }

        // A transition from an activity to itself.
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "").trim();
            String to = t.optString("-To", "").trim();
            String tid = t.optString("-Id", "?").trim();
            if (!from.isEmpty() && from.equals(to)) {
                issues.add("Transition '" + tid + "' is a self-loop ('" + from + "' \u2192 itself). " +
                        "\u2192 call mutate_process with operation=remove_transition for '" + tid + "'.");
            }
        }

        // Transitions whose source or target is not an activity of this process.
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "").trim();
            String to = t.optString("-To", "").trim();
            String tid = t.optString("-Id", "?").trim();
            if (!from.isEmpty() && !activityIds.contains(from)) {
                issues.add("Transition '" + tid + "' source '" + from + "' does not match any activity id. " +
                        "Known activity ids: " + activityIds + ". " +
                        "\u2192 call mutate_process with operation=remove_transition for '" + tid + "' and re-add it with the correct source id.");
                // Any dangling endpoint turns off the reachability walk below.
                hasDangling = true;
            }
            if (!to.isEmpty() && !activityIds.contains(to)) {
                issues.add("Transition '" + tid + "' target '" + to + "' does not match any activity id. " +
                        "Known activity ids: " + activityIds + ". " +
                        "\u2192 call mutate_process with operation=remove_transition for '" + tid + "' and re-add it with the correct target id.");
                hasDangling = true;
            }
        }

        // Activity-level: Performer references participantId not in participants
        Set<String> knownParticipantIds = new HashSet<String>();
        JSONArray participants = getParticipantsArray(process);
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p != null) {
                String pid = p.optString("-Id", "").trim();
                if (!pid.isEmpty()) knownParticipantIds.add(pid);
            }
        }
        // With no participants declared, Performer values are not checked at all.
        if (!knownParticipantIds.isEmpty()) {
            for (int i = 0; i < activities.length(); i++) {
                JSONObject a = activities.optJSONObject(i);
                if (a == null) continue;
                String aid = a.optString("-Id", "").trim();
                if (startIds.contains(aid) || endIds.contains(aid)) continue;
                String performer = a.optString("Performer", "").trim();
                if (!performer.isEmpty() && !knownParticipantIds.contains(performer)) {
                    issues.add("Activity '" + a.optString("-Name", aid) + "' (id: '" + aid + "') has Performer '" +
                            performer + "' which is not a known participant id. " +
                            "Known participants: " + knownParticipantIds + ". " +
                            "Use one of these.");
                }
            }
        }

        // Reachability from Start, by BFS along successors. Skipped while dangling endpoints exist,
        // since those are reported above and would make this result noise.
        if (!hasDangling && !startIds.isEmpty()) {
            Set<String> reachable = new HashSet<String>(startIds);
            Queue<String> queue = new LinkedList<String>(startIds);
            while (!queue.isEmpty()) {
                String curr = queue.poll();
                for (String next : successors.getOrDefault(curr, Collections.<String>emptySet())) {
                    // Set.add returns false for ids already visited, so cycles stop the walk
                    // instead of looping forever.
                    if (reachable.add(next)) queue.add(next);
                }
            }
            for (String aid : activityIds) {
                if (!reachable.contains(aid)) {
                    issues.add("Activity '" + getActivityName(activities, aid) + "' (id: '" + aid + "') is " +
                            "unreachable from Start. \u2192 call add_transition to wire it from a preceding "
                            + "activity in the flow.");
                }
            }
        }

        // Plugin config: clarificationActivityDefId / reassignmentActivityId must refer to an existing activity
        JSONObject activityPlugins = process.optJSONObject("activityPlugins");
        if (activityPlugins != null) {
            for (String key : activityPlugins.keySet()) {
                // Only plugins whose key starts with this process's id and "::" are checked.
                // Plugins of other processes in the same map are ignored.
                if (!key.startsWith(processIdForCheck + "::")) continue;
                JSONObject plugin = activityPlugins.optJSONObject(key);
                if (plugin == null) continue;
                JSONObject props = plugin.optJSONObject("properties");
                if (props == null) continue;
                String clarifyAct = props.optString("clarificationActivityDefId", "").trim();
                String reassignAct = props.optString("reassignmentActivityId", "").trim();
                if (!clarifyAct.isEmpty() && !activityIds.contains(clarifyAct)) {
                    issues.add("Plugin for '" + key + "' references clarificationActivityDefId '" + clarifyAct +
                            "' which does not exist. \u2192 call configure_activity_plugin with the correct " +
                            "clarificationActivity id from: " + activityIds);
                }
                if (!reassignAct.isEmpty() && !activityIds.contains(reassignAct)) {
                    issues.add("Plugin for '" + key + "' references reassignmentActivityId '" + reassignAct +
                            "' which does not exist. \u2192 call configure_activity_plugin with the correct " +
                            "reassignmentActivity id from: " + activityIds);
                }

                // An email tool with no recipient sends nothing.
                if ("org.prinevik.apps.app.lib.EmailTool".equals(plugin.optString("className", ""))) {
                    boolean hasRecipient = false;
                    for (String recipientKey : EMAIL_RECIPIENT_KEYS) {
                        if (!props.optString(recipientKey, "").trim().isEmpty()) {
                            hasRecipient = true;
                            break;
                        }
                    }
                    if (!hasRecipient) {
                        issues.add("Email tool '" + key + "' has no recipient \u2014 'to' is empty, so it will "
                                + "never send. \u2192 call configure_activity_plugin (or re-run add_tool_activity) "
                                + "with a 'to' value in toolProperties. Draw it from the flow: the submitter is "
                                + "#currentUser.email#, an approver named in a form field is "
                                + "#user.{form.<tableName>.<fieldId>}.email#, a stored address is "
                                + "#form.<tableName>.<emailField>#.");
                    }
                }
            }
        }

        // Every non-End activity must have an outgoing transition.
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String aid = a.optString("-Id", "").trim();
            // Activities with no id and End activities are exempt from needing an outgoing
            // transition.
            if (aid.isEmpty() || endIds.contains(aid)) continue;
            List<String> outs = outgoingTids.getOrDefault(aid, new ArrayList<String>());
            if (outs.isEmpty()) {
                issues.add("Activity '" + a.optString("-Name", aid) + "' (id: '" + aid + "') has no outgoing "
                        + "transitions. Every non-End activity must connect to a successor. "
                        + "\u2192 call add_transition from '" + aid + "' to the next activity in the flow. "
                        + "Known activity ids: " + activityIds + ".");
            }
        }

        // Every non-Start activity must have an incoming transition.
        Map<String, Integer> incomingCount = new HashMap<String, Integer>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String to = t.optString("-To", "").trim();
            // The count comes from every transition with a non-blank target, including ones that
            // have no id.
            if (!to.isEmpty()) incomingCount.merge(to, 1, Integer::sum);
        }
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String aid = a.optString("-Id", "").trim();
            // Start activities are exempt; every other activity needs at least one incoming
            // transition.
            if (aid.isEmpty() || startIds.contains(aid)) continue;
            int incoming = incomingCount.getOrDefault(aid, 0);
            if (incoming == 0) {
                issues.add("Activity '" + a.optString("-Name", aid) + "' (id: '" + aid + "') has no incoming "
                        + "transitions \u2014 it is unreachable. \u2192 call add_transition from a "
                        + "preceding activity to '" + aid + "'.");
            }
        }

        // When creating and forms are available, the Start activity should have a form, mapped
        // either to runProcess or to the start activity itself.
        List<String> availableFormIds = creating ? getAvailableFormIds() : new ArrayList<String>();
        if (!availableFormIds.isEmpty() && !startIds.isEmpty()) {
            JSONObject actForms = process.optJSONObject("activityForms");
            String pid = getProcessId(process);
            for (String sid : startIds) {
                boolean hasForm = false;
                // A non-blank formId under either the runProcess key or the Start activity's own
                // key is enough.
                for (String key : new String[]{pid + "::runProcess", pid + "::" + sid}) {
                    JSONObject form = actForms == null ? null : actForms.optJSONObject(key);
                    if (form != null && !form.optString("formId", "").isEmpty()) hasForm = true;
                }
                if (!hasForm) {
                    issues.add("The Start activity '" + sid + "' has no form assigned, but forms are available: "
                            + availableFormIds + ". \u2192 call configure_activity_form with activityId='" + sid
                            + "' and the most appropriate formId from the list above.");
                }
            }
        }

        // Each deadline of an activity needs an EXCEPTION transition carrying its exception name.
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null || a.opt("Deadline") == null) continue;
            String aid = a.optString("-Id", "").trim();
            Object rawDeadlines = a.opt("Deadline");
            // Deadline may be a single object or an array; a single object is wrapped so both
            // shapes are handled alike.
            JSONArray deadlines = (rawDeadlines instanceof JSONArray) ? (JSONArray) rawDeadlines
                    : new JSONArray().put(rawDeadlines);
            // These are the exception names of EXCEPTION transitions that leave this activity. One
            // such transition covers every deadline with that name.
            Set<String> handled = new HashSet<String>();
            for (int j = 0; j < transitions.length(); j++) {
                JSONObject t = transitions.optJSONObject(j);
                if (t == null || !aid.equals(t.optString("-From", "").trim())) continue;
                String[] routing = getRouting(t);
                if ("EXCEPTION".equals(routing[0])) handled.add(routing[1]);
            }
            for (int j = 0; j < deadlines.length(); j++) {
                JSONObject d = deadlines.optJSONObject(j);
                String exceptionName = (d == null) ? "" : d.optString("ExceptionName", "").trim();
                if (!handled.contains(exceptionName)) {
                    issues.add("Activity '" + a.optString("-Name", aid) + "' (id: '" + aid + "') has a deadline "
                            + "('" + exceptionName + "') with nowhere to go when it fires. "
                            + "\u2192 call add_transition from '" + aid + "' to the escalation activity with "
                            + "type='EXCEPTION' and exceptionName='" + exceptionName + "'.");
                }
            }
        }

        // At most one transition per directed pair of activities.
        Set<String> arcs = new HashSet<String>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "").trim();
            String to = t.optString("-To", "").trim();
            // The NUL separator keeps pairs from colliding, so "a"+"bc" and "ab"+"c" stay distinct
            // keys. Each extra parallel transition is reported, so three between the same pair
            // give two messages.
            if (!arcs.add(from + "\0" + to)) {
                issues.add("There is more than one transition from '" + from + "' to '" + to + "' (one is '"
                        + t.optString("-Id") + "'); the engine rejects the package. \u2192 call mutate_process "
                        + "with operation=remove_transition for the extra one; end a second branch at its own "
                        + "End node (add_end_node).");
            }
        }

        // Properties that are not valid XPDL, and whether the model still converts to XML.
        issues.addAll(findXpdlIssues(process, wp, activities, transitions));

        return issues;
    }

    private List<String> findXpdlIssues(JSONObject process, JSONObject wp,
                                        JSONArray activities, JSONArray transitions) {
        List<String> issues = new ArrayList<String>();

        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String where = "Activity '" + a.optString("-Id") + "'";
            addUnknownKeys(issues, where, a, XPDL_ACTIVITY_KEYS);
            addUnknownExtAttrKeys(issues, where, a);
        }
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String where = "Transition '" + t.optString("-Id") + "'";
            addUnknownKeys(issues, where, t, XPDL_TRANSITION_KEYS);
            addUnknownExtAttrKeys(issues, where, t);
        }
        JSONArray participants = getParticipantsArray(process);
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null) continue;
            addUnknownKeys(issues, "Participant '" + p.optString("-Id") + "'", p, XPDL_PARTICIPANT_KEYS);
        }
        // Extended attributes of the workflow process itself.
        addUnknownExtAttrKeys(issues, "Process '" + wp.optString("-Id") + "'", wp);

        // The XML round-trip runs only when no key issue was found, so a bad key is not reported a
        // second time as a conversion failure.
        if (issues.isEmpty()) {
            // Only once every key check has passed: round-trip the XPDL through XML to make sure it
            // still converts.
            try {
                JSONObject xpdl = process.optJSONObject("xpdl");
                if (xpdl != null) {
                    // If there is no "xpdl" object, the round-trip is skipped and nothing is
                    // reported.
                    String xml = U.jsonToXml(xpdl.toString());
                    U.fromXml(xml);
                }
            } catch (Exception e) {
                issues.add("The process no longer converts to valid XPDL (" + e.getMessage() + "), "
                        + "so Save will fail. \u2192 undo the last change (remove what it added) and "
                        + "make it again with the dedicated tools.");
            }
        }
        return issues;
    }

    /**
     * Every key of the element must be in the allowed set, and keys are compared exactly. Each
     * unknown key gives its own issue.
     */
    private void addUnknownKeys(List<String> issues, String where, JSONObject element, Set<String> allowed) {
        for (String key : element.keySet()) {
            if (!allowed.contains(key)) {
                issues.add(where + " has '" + key + "', which is not an XPDL property, so Save "
                        + "will fail. \u2192 undo the change that wrote it; set properties only through "
                        + "the dedicated tools.");
            }
        }
    }

}
