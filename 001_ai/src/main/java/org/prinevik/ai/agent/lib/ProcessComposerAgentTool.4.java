package org.prinevik.ai.agent.lib;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool whose exec methods edit a process JSON in place, then save it and acknowledge. A
 * failure returns an "Error: ..." or explanatory message instead.
 */
public class ProcessComposerAgentTool extends AgentToolAbstract {

    // === add_workflow_variable ===

    private String execAddWorkflowVariable(JSONObject process, JSONObject params) {
        String variableId = params.optString("variableId");

        JSONObject wp = getWorkflowProcess(process);
        JSONObject dataFields = wp.optJSONObject("DataFields");
        if (dataFields == null) {
            dataFields = new JSONObject();
            wp.put("DataFields", dataFields);
        }
        JSONArray dfArray = dataFields.optJSONArray("DataField");
        if (dfArray == null) {
            dfArray = new JSONArray();
            dataFields.put("DataField", dfArray);
        }

        // Check for duplicates
        for (int i = 0; i < dfArray.length(); i++) {
            // An existing id is not an error: the process is still saved and an ack returned, and
            // no second DataField is added.
            if (variableId.equals(dfArray.getJSONObject(i).optString("-Id"))) {
                saveResult(process);
                return createAck("Workflow variable already exists.");
            }
        }

        // The new variable is appended after any existing DataField entries.
        dfArray.put(buildDataField(variableId));
        saveResult(process);
        return createAck("Workflow variable added.");
    }

    // === mutate_process ===

    private String execMutateProcess(JSONObject process, JSONObject params) {
        String operation = params.optString("operation");
        String targetId = params.optString("targetId");
        // A missing payload parses as an empty object, so the optString reads below yield ""
        // rather than failing.
        JSONObject payload = parseJsonObject(params.optString("payload", "{}"));

        switch (operation) {
            case "rename_activity": {
                // Trimming makes a whitespace-only name count as empty.
                String newName = payload.optString("newName").trim();
                if (newName.isEmpty()) {
                    return "Error: rename_activity requires a non-empty 'newName' in payload.";
                }
                JSONArray acts = getActivitiesArray(process);
                boolean found = false;
                // The loop doesn't stop at the first match, so every activity with this id gets
                // the new name.
                for (int i = 0; i < acts.length(); i++) {
                    JSONObject a = acts.optJSONObject(i);
                    if (a != null && targetId.equals(a.optString("-Id"))) {
                        a.put("-Name", newName);
                        found = true;
                    }
                }
                if (!found) {
                    return "Error: rename_activity targetId '" + targetId + "' does not match any activity.";
                }
                break;
            }
            case "rename_participant": {
                // Renames the participant (lane) — its -Name display label only. Lane ids are
                // never edited; the activities on the lane stay where they are.
                String newName = payload.optString("newName").trim();
                if (newName.isEmpty()) {
                    return "Error: rename_participant requires a non-empty 'newName' in payload.";
                }
                JSONArray parts = getParticipantsArray(process);
                boolean found = false;
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject p = parts.optJSONObject(i);
                    if (p != null && targetId.equals(p.optString("-Id"))) {
                        p.put("-Name", newName);
                        found = true;
                    }
                }
                if (!found) {
                    return "Error: rename_participant targetId '" + targetId + "' does not match any participant.";
                }
                break;
            }
            case "remove_activity": {
                String error = removeActivity(process, targetId);
                if (error != null) {
                    return error;
                }
                break;
            }

            case "remove_transition": {
                JSONArray trans = getTransitionsArray(process);
                JSONArray updated = new JSONArray();
                for (int i = 0; i < trans.length(); i++) {
                    JSONObject t = trans.optJSONObject(i);
                    if (t == null) {
                        continue;
                    }
                    if (!targetId.equals(t.optString("-Id"))) {
                        updated.put(t);
                    }
                }
                // An unchanged length means no transition had this id.
                if (updated.length() == trans.length()) {
                    return "Error: remove_transition targetId '" + targetId + "' does not match any transition.";
                }
                setTransitionsArray(process, updated);
                // Route rules are pruned first. The restrictions are then recomputed from the
                // freshly stored arrays, and post-processing runs last.
                pruneRouteRules(process, Collections.singleton(targetId));
                fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));
                postProcessTransitions(process);
                break;
            }

            case "remove_participant": {
                String error = removeParticipant(process, targetId);
                if (error != null) {
                    return error;
                }
                break;
            }

            case "set_start": {
                String error = setStart(process, targetId);
                if (error != null) {
                    return error;
                }
                break;
            }

            case "move_activity": {
                String error = moveActivity(process, targetId, payload.optString("participantId", ""));
                if (error != null) {
                    return error;
                }
                break;
            }

            case "update_form_assignment": {
                String formId = payload.optString("formId");
                // Key convention: {processId}::{activityId}
                String processId = getProcessId(process);
                // For example, process "p1" and activity "a2" give the key "p1::a2".
                String key = processId + "::" + targetId;
                // This requires an existing activityForms object, since getJSONObject throws when
                // the key is absent.
                process.getJSONObject("activityForms").put(key, buildActivityForm(formId));
                break;
            }

            default:
                LogUtil.warn(getClass().getName(), "Unknown mutate operation: " + operation);
                return "Error: unknown operation '" + operation
                        + "'. Use one of: rename_activity, rename_participant, move_activity, "
                        + "remove_activity, remove_transition, remove_participant, set_start, update_form_assignment.";
        }

        // Only reached after an operation succeeded. Every error path above returns without
        // saving.
        saveResult(process);
        return createAck("Process updated.");
    }

    /**
     * Removes an activity and every transition connected to it, then repairs the workflow around
     * the gap: the Start marker is re-pointed to the single successor of the removed activity,
     * the End marker to its single predecessor when that one has no other way out, markers that
     * can't be re-pointed are dropped, and the activity's form/plugin references are removed.
     *
     * @return null on success, or an "Error: ..." message when the activity doesn't exist.
     */
    private String removeActivity(JSONObject process, String activityId) {
        if (findActivityById(process, activityId) == null) {
            return "Error: remove_activity targetId '" + activityId + "' does not match any activity.";
        }

        List<String> successors = new ArrayList<>();
        List<String> predecessors = new ArrayList<>();
        Set<String> removedTransitionIds = new HashSet<>();
        JSONArray trans = getTransitionsArray(process);
        JSONArray keptTrans = new JSONArray();
        for (int i = 0; i < trans.length(); i++) {
            JSONObject t = trans.optJSONObject(i);
            if (t == null) {
                continue;
            }
            String from = t.optString("-From");
            String to = t.optString("-To");
            if (activityId.equals(from) || activityId.equals(to)) {
                removedTransitionIds.add(t.optString("-Id"));
                // A self-loop on the removed activity is neither a successor nor a predecessor.
                // Duplicates are skipped, so the size checks below count distinct activities.
                if (activityId.equals(from) && !activityId.equals(to) && !successors.contains(to)) {
                    successors.add(to);
                }
                if (activityId.equals(to) && !activityId.equals(from) && !predecessors.contains(from)) {
                    predecessors.add(from);
                }
            } else {
                keptTrans.put(t);
            }
        }
        // The transitions are replaced before the activities, and keptTrans is reused below for
        // the outgoing-transition check on the predecessor.
        setTransitionsArray(process, keptTrans);

        JSONArray acts = getActivitiesArray(process);
        JSONArray keptActs = new JSONArray();
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a != null && !activityId.equals(a.optString("-Id"))) {
                keptActs.put(a);
            }
        }
        setActivitiesArray(process, keptActs);

        // Re-point the Start/End markers that were connected to the removed activity.
        JSONArray attrs = getProcessExtAttrs(process);
        // Collects every End marker's activity before any marker is changed. This includes the
        // marker on the removed activity, so a predecessor that already has its own End marker is
        // never given a second one.
        Set<String> endConnected = new HashSet<>();
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null && "JaWE_GRAPH_END_OF_WORKFLOW".equals(attr.optString("-Name"))) {
                endConnected.add(getMarkerField(attr.optString("-Value"), "CONNECTING_ACTIVITY_ID"));
            }
        }
        JSONArray keptAttrs = new JSONArray();
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr == null) {
                continue;
            }
            String name = attr.optString("-Name");
            String value = attr.optString("-Value");
            boolean isStart = "JaWE_GRAPH_START_OF_WORKFLOW".equals(name);
            boolean isEnd = "JaWE_GRAPH_END_OF_WORKFLOW".equals(name);
            if ((isStart || isEnd) && activityId.equals(getMarkerField(value, "CONNECTING_ACTIVITY_ID"))) {
                String newTarget = null;
                // For example, with A -> X -> B, removing X moves a Start marker on X to B. If X
                // also leads to C, there are two successors and the marker is dropped.
                if (isStart && successors.size() == 1) {
                    newTarget = successors.get(0);
                } else if (isEnd && predecessors.size() == 1 && !endConnected.contains(predecessors.get(0))
                        && !hasOutgoingTransition(keptTrans, predecessors.get(0))) {
                    // Only when the predecessor has no End marker yet and no outgoing transition left.
                    newTarget = predecessors.get(0);
                }
                // Without a single in/out link the intended flow can't be guessed, so the marker
                // is dropped.
                JSONObject target = newTarget == null ? null : findActivityById(process, newTarget);
                if (target == null) {
                    // Skipping the put below drops this marker from the kept attributes.
                    continue;
                }
                // Put the retargeted marker in the lane of its new target.
                value = setMarkerField(value, "CONNECTING_ACTIVITY_ID", newTarget);
                String lane = getActivityParticipant(target);
                if (!lane.isEmpty()) {
                    value = setMarkerField(value, "JaWE_GRAPH_PARTICIPANT_ID", lane);
                }
                attr.put("-Value", value);
                // One End marker per activity — don't retarget a second marker onto it.
                if (isEnd) {
                    // Records the new End target so a later End marker from the removed activity
                    // can't also land on it.
                    endConnected.add(newTarget);
                }
            }
            // Markers not connected to the removed activity, and all other attributes, are kept
            // unchanged.
            keptAttrs.put(attr);
        }
        getWorkflowProcess(process).getJSONObject("ExtendedAttributes").put("ExtendedAttribute", keptAttrs);

        // Drop the removed activity's form/plugin references.
        String key = getProcessId(process) + "::" + activityId;
        JSONObject forms = process.optJSONObject("activityForms");
        if (forms != null) {
            forms.remove(key);
        }
        JSONObject plugins = process.optJSONObject("activityPlugins");
        if (plugins != null) {
            plugins.remove(key);
        }
        // Uses the ids of every transition that touched the removed activity, collected in the
        // first loop.
        pruneRouteRules(process, removedTransitionIds);
        fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));
        postProcessTransitions(process);
        return null;
    }

    private boolean hasOutgoingTransition(JSONArray transitions, String activityId) {
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t != null && activityId.equals(t.optString("-From"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the <code>transition</code> actions that name a removed transition from the rules
     * of this process's RulesDecisionPlugin entries. A rule whose actions were all such
     * transitions is dropped.
     */
    private void pruneRouteRules(JSONObject process, Set<String> removedTransitionIds) {
        // Nothing to prune when no transitions were removed.
        if (removedTransitionIds.isEmpty()) {
            return;
        }
        JSONObject plugins = process.optJSONObject("activityPlugins");
        if (plugins == null) {
            return;
        }
        String prefix = getProcessId(process) + "::";
        for (String key : plugins.keySet()) {
            // Only plugin entries of the edited process, keyed "{processId}::...", are pruned.
            if (!key.startsWith(prefix)) {
                continue;
            }
            JSONObject plugin = plugins.optJSONObject(key);
            if (plugin == null
                    || !"org.prinevik.apps.app.lib.RulesDecisionPlugin".equals(plugin.optString("className"))) {
                continue;
            }
            JSONObject props = plugin.optJSONObject("properties");
            JSONObject rules = props == null ? null : props.optJSONObject("rules");
            if (rules == null) {
                continue;
            }
            JSONArray ifrules = rules.optJSONArray("ifrules");
            if (ifrules != null) {
                JSONArray keptRules = new JSONArray();
                for (int i = 0; i < ifrules.length(); i++) {
                    JSONObject rule = ifrules.optJSONObject(i);
                    if (rule == null) {
                        continue;
                    }
                    JSONArray actions = rule.optJSONArray("actions");
                    if (actions != null) {
                        JSONArray keptActions = withoutTransitionActions(actions, removedTransitionIds);
                        // A rule is dropped only when it had actions and all of them were removed
                        // transitions. A rule whose actions array was already empty is kept. For
                        // example, [transition t1] with t1 removed drops the rule, while [] stays.
                        if (keptActions.length() == 0 && actions.length() > 0) {
                            continue; // every action was a removed transition — drop the whole rule
                        }
                        rule.put("actions", keptActions);
                    }
                    keptRules.put(rule);
                }
                rules.put("ifrules", keptRules);
            }
            JSONArray elseActions = rules.optJSONArray("else");
            if (elseActions != null) {
                // Else actions are filtered but never dropped, even when nothing is left.
                rules.put("else", withoutTransitionActions(elseActions, removedTransitionIds));
            }
        }
    }

    private JSONArray withoutTransitionActions(JSONArray actions, Set<String> removedTransitionIds) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            // Non-object entries and actions of other types are kept. The original element is
            // re-added, not the parsed object.
            if (action == null || !"transition".equals(action.optString("type"))
                    || !removedTransitionIds.contains(action.optString("name"))) {
                kept.put(actions.get(i));
            }
        }
        return kept;
    }

    /**
     * Removes a participant (lane) from the edited process. Removal is refused while activities of
     * this process are still in the lane, or when it is the only lane and Start/End markers sit on
     * it. Start/End markers in the lane are moved to the lane of their connected activity, or to
     * the first remaining lane. The participant itself is deleted from the package only when no
     * other process references it.
     *
     * @return null on success, or a message explaining why the participant was not removed.
     */
    private String removeParticipant(JSONObject process, String participantId) {
        List<String> lanes = getLaneIds(process);
        boolean inPackage = false;
        JSONArray parts = getParticipantsArray(process);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && participantId.equals(p.optString("-Id"))) {
                inPackage = true;
            }
        }
        // A participant counts as present when it is in the package participants or in this
        // process's lane list.
        if (!inPackage && !lanes.contains(participantId)) {
            return "Error: remove_participant targetId '" + participantId + "' does not match any participant.";
        }

        // An activity still in the lane blocks removal.
        List<String> inLane = new ArrayList<>();
        JSONArray acts = getActivitiesArray(process);
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            // An activity blocks removal through either its Performer or its graph participant.
            if (a != null && (participantId.equals(a.optString("Performer"))
                    || participantId.equals(getActivityParticipant(a)))) {
                // The label falls back to the id when the activity has no name.
                inLane.add(a.optString("-Name", a.optString("-Id")) + " (" + a.optString("-Id") + ")");
            }
        }
        if (!inLane.isEmpty()) {
            return "Participant '" + participantId
                    + "' was not removed: these activities are still in its lane: " + inLane
                    + ". Remove them (mutate_process remove_activity) or move them to another lane first"
                    + " (mutate_process move_activity), then remove the participant.";
        }

        // The remaining lanes are the fallback for a marker whose connected activity has no other lane.
        List<String> otherLanes = new ArrayList<>(lanes);
        // A String argument selects List.remove(Object), removing the value rather than an index.
        otherLanes.remove(participantId);

        // Work out the new lane of every Start/End marker in the removed lane before changing any of them.
        JSONArray attrs = getProcessExtAttrs(process);
        // Keyed by the marker objects themselves, so the second pass updates the same objects that
        // stay in the ExtendedAttribute array.
        Map<JSONObject, String> markerLanes = new LinkedHashMap<>();
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr == null) {
                continue;
            }
            String name = attr.optString("-Name");
            String value = attr.optString("-Value");
            if (!("JaWE_GRAPH_START_OF_WORKFLOW".equals(name) || "JaWE_GRAPH_END_OF_WORKFLOW".equals(name))
                    || !participantId.equals(getMarkerField(value, "JaWE_GRAPH_PARTICIPANT_ID"))) {
                continue;
            }
            JSONObject connected = findActivityById(process, getMarkerField(value, "CONNECTING_ACTIVITY_ID"));
            String lane = connected == null ? "" : getActivityParticipant(connected);
            // When the connected activity has no usable lane, the first remaining lane is used.
            if (lane.isEmpty() || lane.equals(participantId)) {
                lane = otherLanes.isEmpty() ? "" : otherLanes.get(0);
            }
            // Returning here leaves every marker untouched, because new lanes are only written in
            // the loop below, after all markers have passed this check.
            if (lane.isEmpty()) {
                return "Participant '" + participantId + "' was not removed: it is the only lane of this process,"
                        + " and the Start/End nodes need a lane. Add the lane that replaces it first (add_participant).";
            }
            markerLanes.put(attr, lane);
        }
        for (Map.Entry<JSONObject, String> e : markerLanes.entrySet()) {
            e.getKey().put("-Value",
                    setMarkerField(e.getKey().optString("-Value"), "JaWE_GRAPH_PARTICIPANT_ID", e.getValue()));
        }

        // The lane order entry and this process's participant mapping are always removed. The
        // package participant is removed only when unused elsewhere.
        removeFromParticipantOrder(process, participantId);
        JSONObject participantMappings = process.optJSONObject("participants");
        if (participantMappings != null) {
            participantMappings.remove(getProcessId(process) + "::" + participantId);
        }
        // Another process still using the participant keeps it in the package.
        if (!isUsedByAnotherProcess(process, participantId)) {
            JSONArray updated = new JSONArray();
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.optJSONObject(i);
                if (p != null && !participantId.equals(p.optString("-Id"))) {
                    updated.put(p);
                }
            }
            // Rebuilt from the parts read at the start; none of the steps in between change it.
            setParticipants(process, updated);
        }
        return null;
    }

    /**
     * @return true when another process of the package references this participant id.
     */
    private boolean isUsedByAnotherProcess(JSONObject process, String participantId) {
        String editedId = getProcessId(process);
        JSONArray wps = getWorkflowProcessArray(process);
        for (int i = 0; i < wps.length(); i++) {
            JSONObject wp = wps.optJSONObject(i);
            if (wp == null || editedId.equals(wp.optString("-Id"))) {
                continue;
            }
            String order = getExtAttr(wp, "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER");
            // The order value is ";"-separated, for example "lane1;lane2".
            if (order != null && Arrays.asList(order.split(";")).contains(participantId)) {
                return true;
            }
            JSONObject actsWrapper = wp.optJSONObject("Activities");
            Object raw = actsWrapper == null ? null : actsWrapper.opt("Activity");
            // Activity may hold a single object or an array; both are normalised to an array.
            JSONArray acts = raw instanceof JSONArray ? (JSONArray) raw
                    : (raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray());
            for (int j = 0; j < acts.length(); j++) {
                JSONObject a = acts.optJSONObject(j);
                if (a != null && (participantId.equals(a.optString("Performer"))
                        || participantId.equals(getActivityParticipant(a)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Points the Start of Workflow marker at the given activity and puts it in that activity's
     * lane (or the first lane when the activity has none). Further Start markers are dropped; when
     * there is none, a new one is added to the left of the activity.
     *
     * @return null on success, or an "Error: ..." message when the activity doesn't exist.
     */
    private String setStart(JSONObject process, String activityId) {
        JSONObject activity = findActivityById(process, activityId);
        if (activity == null) {
            return "Error: set_start targetId '" + activityId + "' does not match any activity.";
        }

        String lane = getActivityParticipant(activity);
        if (lane.isEmpty()) {
            List<String> lanes = getLaneIds(process);
            // Falls back to the first lane, or "" when the process has no lanes.
            lane = lanes.isEmpty() ? "" : lanes.get(0);
        }

        JSONArray attrs = getProcessExtAttrs(process);
        JSONArray keptAttrs = new JSONArray();
        boolean connected = false;
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr == null) {
                continue;
            }
            if ("JaWE_GRAPH_START_OF_WORKFLOW".equals(attr.optString("-Name"))) {
                if (connected) {
                    // Any Start marker after the first is left out of keptAttrs.
                    continue; // only one Start marker is kept
                }
                String value = setMarkerField(attr.optString("-Value"), "CONNECTING_ACTIVITY_ID", activityId);
                attr.put("-Value", setMarkerField(value, "JaWE_GRAPH_PARTICIPANT_ID", lane));
                connected = true;
            }
            keptAttrs.put(attr);
        }
        if (!connected) {
            // The new marker is placed 180 to the left of the activity, clamped at 0. For example,
            // an activity at 400,120 gives 220,120, and the default 100,75 gives 0,75.
            int[] xy = getActivityOffset(activity);
            keptAttrs.put(buildExtAttr("JaWE_GRAPH_START_OF_WORKFLOW",
                    "JaWE_GRAPH_PARTICIPANT_ID=" + lane + ",CONNECTING_ACTIVITY_ID=" + activityId
                    + ",X_OFFSET=" + Math.max(0, xy[0] - 180) + ",Y_OFFSET=" + xy[1]
                    + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL,TYPE=START_DEFAULT"));
        }
        getWorkflowProcess(process).getJSONObject("ExtendedAttributes").put("ExtendedAttribute", keptAttrs);
        return null;
    }

    /** Reads one {@code key=value} field from a comma-separated marker value, or "" when absent. */
    private static String getMarkerField(String markerValue, String key) {
        // Matching needs the exact "key=" prefix, so a field with a space after the comma is not
        // found. For example, reading B from "A=1,B=2" gives "2".
        for (String part : markerValue.split(",")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1).trim();
            }
        }
        return "";
    }

    /** Replaces (or appends) one {@code key=value} field in a comma-separated marker value. */
    private static String setMarkerField(String markerValue, String key, String newValue) {
        // The -1 limit keeps trailing empty fields, so the join rebuilds the value exactly apart
        // from the one replaced field. Only the first matching field is replaced. For example,
        // setting B to 9 in "A=1,B=2," gives "A=1,B=9,".
        String[] parts = markerValue.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith(key + "=")) {
                parts[i] = key + "=" + newValue;
                return String.join(",", parts);
            }
        }
        // A missing key is appended, with no leading comma when the value is empty.
        return markerValue.isEmpty() ? key + "=" + newValue : markerValue + "," + key + "=" + newValue;
    }

    /** Returns {x, y} from the activity's JaWE_GRAPH_OFFSET, or {100, 75} when absent. */
    private int[] getActivityOffset(JSONObject activity) {
        // Any failure here falls back to the default offset, including missing attributes, a
        // non-numeric value or a single coordinate.
        try {
            Object raw = activity.getJSONObject("ExtendedAttributes").opt("ExtendedAttribute");
            JSONArray attrs = raw instanceof JSONArray ? (JSONArray) raw
                    : (raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray());
            for (int i = 0; i < attrs.length(); i++) {
                JSONObject ea = attrs.optJSONObject(i);
                if (ea != null && "JaWE_GRAPH_OFFSET".equals(ea.optString("-Name", ""))) {
                    String[] xy = ea.optString("-Value", "").split(",");
                    // The offset value is "x,y", for example "100,75".
                    return new int[]{Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())};
                }
            }
        } catch (Exception ignored) {
        }
        return new int[]{100, 75};
    }

}
