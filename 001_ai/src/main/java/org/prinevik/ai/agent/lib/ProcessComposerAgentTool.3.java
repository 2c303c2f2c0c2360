package org.prinevik.ai.agent.lib;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool for creating and editing workflow processes in the Prinevik Process Composer.
 */
public class ProcessComposerAgentTool extends AgentToolAbstract {



    /**
     * When null, no process is being replaced, so mergeIntoPackage treats any Id collision as a
     * conflict and appends the new process.
     */
    private String targetProcessId;

    /**
     * Merges the workflow process in {@code created} into a copy of {@code original}.
     *
     *   - Returns null when {@code newProcessId} already exists in original and is not the process being replaced.
     *   - The process whose Id equals targetProcessId is replaced in its slot; otherwise the new one is appended.
     *   - Participants are unioned by Id; a participant whose Id matches an existing entry is overwritten in place.
     *   - activityForms/activityPlugins/participants mappings keyed under the replaced process are dropped,
     *     then the created mappings are copied in by key, overwriting existing ones.
     */
    private JSONObject mergeIntoPackage(JSONObject original, JSONObject created, String newProcessId) {
        // A set targetProcessId marks the process that is being replaced rather than duplicated.
        String replacedId = targetProcessId;

        JSONArray existing = getWorkflowProcessArray(original);
        for (int i = 0; i < existing.length(); i++) {
            JSONObject wp = existing.optJSONObject(i);
            // Because newProcessId.equals(null) is false, a null replacedId rejects every
            // collision. Only a collision with the process being replaced is allowed. newProcessId
            // must be non-null.
            if (wp != null && newProcessId.equals(wp.optString("-Id")) && !newProcessId.equals(replacedId)) {
                return null;
            }
        }

        // Round-trips through a string to get a deep copy, so the caller's original package is
        // never mutated, even when the merge later writes into nested objects.
        JSONObject merged = new JSONObject(original.toString());

        // Expects exactly one WorkflowProcess as an object. getJSONObject throws JSONException if
        // any level is missing or if WorkflowProcess is an array.
        JSONObject newWp = created.getJSONObject("xpdl")
                .getJSONObject("Package")
                .getJSONObject("WorkflowProcesses")
                .getJSONObject("WorkflowProcess");

        // When replacing a process, swap it into its original slot by Id (preserving package
        // position) instead of appending.
        JSONArray processes = new JSONArray();
        boolean replaced = false;
        JSONArray mergedWps = getWorkflowProcessArray(merged);
        for (int i = 0; i < mergedWps.length(); i++) {
            JSONObject wp = mergedWps.optJSONObject(i);
            // Null entries are dropped from the rebuilt array rather than copied through.
            if (wp == null) continue;
            // Only the first process with replacedId is swapped. Later entries with the same Id
            // are kept as they are. With a null replacedId nothing matches, and the new process is
            // appended below.
            if (!replaced && wp.optString("-Id").equals(replacedId)) {
                processes.put(newWp);
                replaced = true;
            } else {
                processes.put(wp);
            }
        }
        if (!replaced) {
            processes.put(newWp);
        }
        // Always written back as an array, even if the package held a single WorkflowProcess
        // object.
        merged.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("WorkflowProcesses")
                .put("WorkflowProcess", processes);

        JSONArray participants = getParticipantsArray(merged);
        JSONArray createdParticipants = getParticipantsArray(created);
        for (int i = 0; i < createdParticipants.length(); i++) {
            JSONObject p = createdParticipants.optJSONObject(i);
            if (p == null) continue;
            boolean found = false;
            for (int j = 0; j < participants.length(); j++) {
                JSONObject q = participants.optJSONObject(j);
                // Participants without -Id read as "", so a created Id-less participant overwrites
                // the first Id-less existing one. Two created participants with the same Id leave
                // only the second.
                if (q != null && q.optString("-Id").equals(p.optString("-Id"))) {
                    participants.put(j, p);
                    found = true;
                    break;
                }
            }
            if (!found) {
                participants.put(p);
            }
        }
        setParticipants(merged, participants);

        // Mappings of the replaced process are keyed under replacedId::<activityId>; drop them so
        // nothing from the old definition lingers beside the new one.
        for (String mapKey : new String[]{"activityForms", "activityPlugins", "participants"}) {
            JSONObject mappings = merged.optJSONObject(mapKey);
            if (mappings == null) {
                mappings = new JSONObject();
                merged.put(mapKey, mappings);
            }
            if (replacedId != null) {
                // Iterates a copy of the key set, because removing keys through the live key set
                // view while iterating it would throw ConcurrentModificationException.
                for (String key : new ArrayList<>(mappings.keySet())) {
                    // The "::" suffix keeps prefixes exact. For example, replacing "p1" drops
                    // "p1::approve" but keeps "p10::approve".
                    if (key.startsWith(replacedId + "::")) {
                        mappings.remove(key);
                    }
                }
            }
            JSONObject createdMappings = created.optJSONObject(mapKey);
            if (createdMappings != null) {
                for (String key : createdMappings.keySet()) {
                    // Values are stored by reference, so the merged package shares these nested
                    // objects with created.
                    mappings.put(key, createdMappings.get(key));  // overwrite-in-place
                }
            }
        }
        return merged;
    }

    // ── Tool execution ─────────────────────────────────────────────────────────

    /**
     * Rejects any explicit reference to a participant named "system" (by id or label,
     * case-insensitive). Returns a guard-style error string, or null if the input is clean.
     */
    private String validateNoSystemParticipant(JSONArray participants) {
        if (participants == null) return null;
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null) continue;
            String pid = p.optString("id", "").trim();
            String plabel = p.optString("label", "").trim();
            // Compared after trimming and ignoring case, so " System " is rejected while
            // "system_bot" passes.
            if ("system".equalsIgnoreCase(pid) || "system".equalsIgnoreCase(plabel)) {
                return "ERROR: A participant named 'system' is not allowed. Tool activities (email, scripts, API calls, etc.) must be placed under an existing human participant (e.g. the submitter's lane for confirmation emails, or the approver's lane for outcome notifications). Please retry without the 'system' participant and reassign its activities to the appropriate human participant.";
            }
        }
        return null;
    }

    private String execAddParticipant(JSONObject process, JSONObject params) {
        String pid    = params.optString("participantId");
        String plabel = params.optString("participantLabel", pid);
        if ("system".equalsIgnoreCase(pid.trim()) || "system".equalsIgnoreCase(plabel.trim())) {
            return "ERROR: A participant named 'system' is not allowed. Tool activities must be placed under an existing human participant. Please retry using an appropriate human participant instead.";
        }

        JSONArray existing = getParticipantsArray(process);
        boolean alreadyExists = false;
        for (int i = 0; i < existing.length(); i++) {
            JSONObject p = existing.optJSONObject(i);
            // Compared exactly and untrimmed, unlike the trimmed "system" check above.
            if (p != null && pid.equals(p.optString("-Id"))) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            existing.put(buildParticipant(pid, plabel));
            setParticipants(process, existing);
        }

        // Runs even for an existing participant, so a participant already in the package but
        // absent from this process's lane order still gets a lane. The dedupe in
        // updateParticipantOrder makes repeat calls harmless.
        updateParticipantOrder(process, pid);
        saveResult(process);
        String ack = alreadyExists
            ? "Participant already existed; it is a lane of this process."
            : "Participant added.";
        return createAck(ack);
    }

    private void updateParticipantOrder(JSONObject process, String pid) {
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper == null) {
            extAttrsWrapper = new JSONObject().put("ExtendedAttribute", new JSONArray());
            wp.put("ExtendedAttributes", extAttrsWrapper);
        }

        // ExtendedAttribute may hold one object or an array. It is normalised to an array here and
        // written back at the end, so a lone object becomes a one-element array.
        Object raw = extAttrsWrapper.opt("ExtendedAttribute");
        JSONArray attrs;
        if (raw instanceof JSONArray) {
            attrs = (JSONArray) raw;
        } else if (raw instanceof JSONObject) {
            attrs = new JSONArray().put(raw);
        } else {
            attrs = new JSONArray();
        }

        boolean found = false;
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null && "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER".equals(attr.optString("-Name"))) {
                String current = attr.optString("-Value", "");
                // Matches whole ";"-separated tokens. For example, "a;b" plus "c" gives "a;b;c",
                // while "a;b" plus "b" is unchanged. An empty value becomes just pid, with no
                // leading ";".
                if (!Arrays.asList(current.split(";")).contains(pid)) {
                    attr.put("-Value", current.isEmpty() ? pid : current + ";" + pid);
                }
                found = true;
                break;
            }
        }
        if (!found) {
            attrs.put(buildExtAttr("JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER", pid));
        }

        extAttrsWrapper.put("ExtendedAttribute", attrs);
    }

    /**
     * Removes a participant id from the JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER ExtendedAttribute.
     * Inverse of updateParticipantOrder. No-op when the ExtendedAttributes wrapper is absent.
     */
    private void removeFromParticipantOrder(JSONObject process, String pid) {
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper == null) return;

        Object raw = extAttrsWrapper.opt("ExtendedAttribute");
        // For a lone object, the wrapping array is not stored back. The edit still persists
        // because attr is the stored object itself.
        JSONArray attrs = raw instanceof JSONArray ? (JSONArray) raw
                : raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray();

        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null && "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER".equals(attr.optString("-Name"))) {
                String current = attr.optString("-Value", "");
                // Removes every token equal to pid. For example, "a;b;c" without "b" gives "a;c",
                // and removing the only id leaves "".
                String updated = Arrays.stream(current.split(";"))
                        .filter(p -> !p.equals(pid))
                        .collect(Collectors.joining(";"));
                attr.put("-Value", updated);
                break;
            }
        }
    }

    private String execAddActivity(JSONObject process, JSONObject params) {
        String aid         = params.optString("activityId");
        String aname       = params.optString("activityName", aid);
        String pid         = params.optString("participantId");
        String formId      = params.optString("formId", "");
        JSONArray approvalStatuses = parseJsonArray(params.optString("approvalStatuses", "[]"));

        // Guard: validate formId
        String formErr = validateFormId(formId, "activity '" + aid + "'");
        // Returns before anything is added, so a rejected form leaves the process untouched.
        if (formErr != null) return formErr;

        boolean readOnly       = "true".equalsIgnoreCase(params.optString("readOnly", ""));
        boolean enableClarify  = "true".equalsIgnoreCase(params.optString("enableClarification", ""));
        String clarifyAct      = params.optString("clarificationActivity", "");
        boolean enableReassign = "true".equalsIgnoreCase(params.optString("enableReassignment", ""));
        String reassignAct     = params.optString("reassignmentActivity", "");

        int[] xy = nextActivityXY(process, pid);
        JSONObject activity = buildUserTask(aid, aname, pid, xy[0], xy[1]);
        addActivityToProcess(process, activity);

        String processId = getProcessId(process);
        if (!formId.isEmpty()) {
            // Uses the <processId>::<activityId> key format that mergeIntoPackage strips when the
            // process is replaced.
            String key = processId + "::" + aid;
            process.getJSONObject("activityForms").put(key, buildActivityForm(formId));
            // The assignment plugin is attached whenever a form is configured; approval is
            // enabled only when approvalStatuses were supplied.
            String varId = "status";
            process.getJSONObject("activityPlugins").put(key,
                buildAssignmentPlugin(!approvalStatuses.isEmpty(), approvalStatuses, varId, readOnly,
                    enableClarify, clarifyAct, enableReassign, reassignAct));
        }

        saveResult(process);
        return createAck("Activity added.");
    }

    private String execAddRoute(JSONObject process, JSONObject params) {
        String routeId   = params.optString("routeId");
        String routeName = params.optString("routeName", routeId);
        String pid       = params.optString("participantId");
        JSONArray outTrans = parseJsonArray(params.optString("outTransitions", "[]"));

        int[] xy = nextActivityXY(process, pid);
        JSONObject route = buildRoute(routeId, routeName, pid, outTrans, xy[0], xy[1]);
        addActivityToProcess(process, route);

        // Recomputed over the whole activity and transition arrays, so it runs only after the
        // route is in place.
        fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));

        saveResult(process);
        return createAck("Route added.");
    }

    private String execAddToolActivity(JSONObject process, JSONObject params) {
        String aid           = params.optString("activityId");
        String aname         = params.optString("activityName", aid);
        String pid           = params.optString("participantId");
        String toolClassName = params.optString("toolClassName", "");
        JSONObject toolProps = parseJsonObject(params.optString("toolProperties", "{}"));
        String connectFrom   = params.optString("connectFrom", "");
        String connectTo     = params.optString("connectTo", "");

        // Plugin policy: refuse disallowed tool classes up front.
        String refused = ComposerPluginPolicy.checkPluginClass(toolClassName);
        // Returns before any mutation or save, so a refused class leaves the process unchanged.
        if (refused != null) return refused;

        int[] xy = nextActivityXY(process, pid);
        JSONObject tool = buildToolActivity(aid, aname, pid, xy[0], xy[1]);
        addActivityToProcess(process, tool);

        // With no class name, the activity is still added but gets no plugin entry.
        if (!toolClassName.isEmpty()) {
            String processId = getProcessId(process);
            String key = processId + "::" + aid;
            process.getJSONObject("activityPlugins").put(key, buildToolPlugin(toolClassName, toolProps));
        }

        // A tool with no transitions causes "Missing transition" errors; tell the agent to wire it.
        if (connectFrom.isEmpty() && connectTo.isEmpty()) {
            // The activity is saved even on this path. The return is plain guidance text rather
            // than a createAck acknowledgement.
            saveResult(process);
            return "Tool activity '" + aid + "' was added but has NO transitions. A disconnected tool "
                + "causes 'Missing transition' errors in the process builder. \u2192 call add_transition to "
                + "connect '" + aid + "': first call add_transition from the preceding activity to '"
                + aid + "', then call add_transition from '" + aid + "' to the next activity.";
        }
        if (!connectFrom.isEmpty()) {
            // Transition ids follow <from>_to_<to>. For example, connectFrom "approve" and aid
            // "notify" give "approve_to_notify".
            String tid = connectFrom + "_to_" + aid;
            addTransitionToProcess(process, buildTransition(tid, connectFrom, aid, ""));
        }
        if (!connectTo.isEmpty()) {
            String tid = aid + "_to_" + connectTo;
            addTransitionToProcess(process, buildTransition(tid, aid, connectTo, ""));
        }

        // Only reached when this call connected a transition.
        fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));

        saveResult(process);
        return createAck("Tool activity added.");
    }

    private String execAddSubprocessActivity(JSONObject process, JSONObject params) {
        String aid          = params.optString("activityId");
        String aname        = params.optString("activityName", aid);
        String pid          = params.optString("participantId");
        String subprocessId = params.optString("subprocessId", "");
        String execution    = params.optString("execution", "SYNCHR").trim();
        // Blank or whitespace-only input falls back to SYNCHR. Any other value is passed on as
        // given.
        if (execution.isEmpty()) execution = "SYNCHR";
        String connectFrom  = params.optString("connectFrom", "");
        String connectTo    = params.optString("connectTo", "");

        int[] xy = nextActivityXY(process, pid);
        JSONObject subflow = buildSubprocessActivity(aid, aname, pid, subprocessId, execution, xy[0], xy[1]);
        addActivityToProcess(process, subflow);

        if (connectFrom.isEmpty() && connectTo.isEmpty()) {
            saveResult(process);
            return "Sub-process activity '" + aid + "' was added but has NO transitions. A disconnected activity "
                + "causes 'Missing transition' errors in the process builder. \u2192 call add_transition to "
                + "connect '" + aid + "': first call add_transition from the preceding activity to '"
                + aid + "', then call add_transition from '" + aid + "' to the next activity.";
        }
        if (!connectFrom.isEmpty()) {
            String tid = connectFrom + "_to_" + aid;
            addTransitionToProcess(process, buildTransition(tid, connectFrom, aid, ""));
        }
        if (!connectTo.isEmpty()) {
            String tid = aid + "_to_" + connectTo;
            addTransitionToProcess(process, buildTransition(tid, aid, connectTo, ""));
        }

        // Only reached when this call connected a transition.
        fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));

        saveResult(process);
        return createAck("Sub-process activity added.");
    }

    String execSetActivityDeadline(JSONObject process, JSONObject params) {
        String activityId            = params.optString("activityId", "").trim();
        String durationUnit          = params.optString("durationUnit", "h").trim();
        String limit                 = params.optString("limit", "").trim();
        String escalationActivityId  = params.optString("escalationActivityId", "").trim();

        // All checks run before the activity is touched, so a rejected call writes no partial
        // deadline.
        if (activityId.isEmpty()) {
            return "elementId is required.";
        }
        if (limit.isEmpty()) {
            return "limit is required (numeric amount of durationUnit).";
        }
        // Accepts digits with an optional fractional part: "48" and "1.5" pass, while "-1", ".5",
        // "48h" and "1e3" fail. durationUnit is not checked.
        if (!limit.matches("\\d+(\\.\\d+)?")) {
            return "limit must be a plain number, e.g. \"48\".";
        }
        JSONObject activity = findProcessElementById(process, activityId);
        if (activity == null) {
            return "Activity '" + activityId + "' not found.";
        }
        if (!escalationActivityId.isEmpty()
                && findProcessElementById(process, escalationActivityId) == null) {
            return "Deadline was not saved: escalationActivityId '" + escalationActivityId
                + "' does not exist. Create it first (e.g. add_tool_activity), then retry.";
        }
        // Only one transition may join the same source and target pair.
        if (!escalationActivityId.isEmpty()
                && findTransitionBetween(process, activityId, escalationActivityId) != null) {
            return "Deadline was not saved: '" + activityId + "' already has a transition to '"
                + escalationActivityId + "', and only one transition may join the same two activities. "
                + "Route the deadline to a different activity \u2014 e.g. add a reminder EmailTool with "
                + "add_tool_activity and pass its id as escalationActivityId.";
        }

        JSONObject deadline = buildDeadline(activityId, durationUnit, limit);
        // Replaces any existing Deadline entries with this single one.
        activity.put("Deadline", new JSONArray().put(deadline));
        String message = "Deadline set on '" + activityId + "'.";

        if (!escalationActivityId.isEmpty()) {
            // The deadline is routed as an EXCEPTION transition named after the Deadline's ExceptionName.
            String exceptionName = deadline.getString("ExceptionName");
            // The "_deadline" suffix keeps this id distinct from a plain link. For example, review
            // to remind gives "review_to_remind_deadline".
            String tid = activityId + "_to_" + escalationActivityId + "_deadline";
            JSONObject transition = buildTransition(tid, activityId, escalationActivityId,
                "", "EXCEPTION", "", exceptionName);
            addTransitionToProcess(process, transition);
            fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));
            postProcessTransitions(process);
            message = message + " Routed to '" + escalationActivityId
                + "' on timeout via EXCEPTION transition '" + tid + "'.";
        }

        saveResult(process);
        return createAck(message);
    }

    String execAddTransition(JSONObject process, JSONObject params) {
        String tid   = params.optString("transitionId");
        String from  = params.optString("fromId");
        String to    = params.optString("toId");
        String label = params.optString("label", "");
        String type            = params.optString("type", "").trim();
        String condition       = params.optString("condition", "");
        String exceptionNameIn = params.optString("exceptionName", "").trim();

        // An EXCEPTION transition must carry its exception name.
        if ("EXCEPTION".equals(type) && exceptionNameIn.isEmpty()) {
            return "exceptionName is required when type is EXCEPTION.";
        }

        // Reject a transition whose endpoint is not an activity/route that exists in the process.
        if (findActivityById(process, from) == null || findActivityById(process, to) == null) {
            // When both endpoints are unknown, only fromId is reported.
            String unknown = findActivityById(process, from) == null ? from : to;
            return "Transition not added: '" + unknown + "' does not match any activity or route in "
                + "this process. Add the node first, then connect it.";
        }

        // Self-loops are rejected.
        if (from.equals(to)) {
            return "Transition not added: a transition cannot lead from '" + from + "' back to itself.";
        }

        // Only one transition may join the same two nodes.
        JSONObject existing = findTransitionBetween(process, from, to);
        if (existing != null) {
            String existingId = existing.optString("-Id");
            // Re-adding a link with the same routing is treated as a no-op success.
            if (hasSameRouting(existing, type, condition, exceptionNameIn)) {
                return createAck("Transition from '" + from + "' to '" + to + "' already exists ('"
                    + existingId + "'); it was reused and no second one was added.");
            }
            return "Transition not added: '" + from + "' already has a transition to '" + to
                + "' ('" + existingId + "'" + describeRouting(existing)
                + "). Only one transition may join the same two nodes \u2014 a second one makes the "
                + "Process Builder's Save fail with 'Multiple activity connections'. If this branch "
                + "must end the process too, give it its own End node: call add_end_node, then "
                + "add_transition from '" + from + "' to that End node. To change how the existing "
                + "transition routes, remove it (mutate_process remove_transition '" + existingId
                + "') and add it again.";
        }

        JSONObject transition = buildTransition(tid, from, to, label, type, condition, exceptionNameIn);
        addTransitionToProcess(process, transition);

        fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));

        postProcessTransitions(process);

        saveResult(process);
        return createAck("Transition added.");
    }

    // ── Transition re-encounter helpers ─────────────────────────────────────────

    /**
     * True when an existing transition already carries the same routing as a requested re-add:
     * the same {@code type} and, for CONDITION or EXCEPTION, the same expression or exception name.
     */
    private boolean hasSameRouting(JSONObject existing, String type, String condition, String exceptionName) {
        String[] routing = getRouting(existing);
        // An empty requested type matches only a transition without routing. Types other than
        // CONDITION and EXCEPTION match on type alone, at the final return.
        if (!routing[0].equals(type == null ? "" : type)) return false;
        if ("CONDITION".equals(routing[0])) {
            return routing[1].equals(condition == null ? "" : condition.trim());
        }
        if ("EXCEPTION".equals(routing[0])) {
            return routing[1].equals(exceptionName == null ? "" : exceptionName.trim());
        }
        return true;
    }

    /** Routing summary of a transition for the "already exists" reject — empty when it has no routing type. */
    private String describeRouting(JSONObject transition) {
        String[] routing = getRouting(transition);
        if (routing[0].isEmpty()) return "";
        // For example, a conditioned transition yields ", CONDITION status=='Approved'", which is
        // appended after the existing id in the reject message.
        return ", " + routing[0] + (routing[1].isEmpty() ? "" : " " + routing[1]);
    }

    /** Returns {type, exceptionName-or-condition-expression} of a transition's routing block. */
    private String[] getRouting(JSONObject transition) {
        // Condition is either an object such as {"-Type":"EXCEPTION","#text":"deadline1"}, giving
        // {"EXCEPTION","deadline1"}, or a bare expression string, which is read as CONDITION.
        Object raw = transition.opt("Condition");
        if (raw instanceof JSONObject) {
            JSONObject cond = (JSONObject) raw;
            return new String[]{cond.optString("-Type", ""), cond.optString("#text", "").trim()};
        } else if (raw instanceof String && !((String) raw).trim().isEmpty()) {
            return new String[]{"CONDITION", ((String) raw).trim()};
        }
        return new String[]{"", ""};
    }

    // ── End-node execution ────────────────────────────────────────────────────

    private String execAddEndNode(JSONObject process, JSONObject params) {
        String endId = params.optString("endId", "").trim();
        String pid   = params.optString("participantId", "").trim();
        String connectFrom = params.optString("connectFrom", "").trim();

        if (endId.isEmpty()) return "Error: endId is required.";
        // Checked against every process element, not only activities, so the new id collides with
        // nothing.
        if (findProcessElementById(process, endId) != null) {
            return "Error: id '" + endId + "' is already used in this process. Choose another endId.";
        }

        // Fail fast on a bad connectFrom rather than creating an orphan End node.
        JSONObject from = null;
        if (!connectFrom.isEmpty()) {
            from = findActivityById(process, connectFrom);
            if (from == null) {
                return "Error: connectFrom '" + connectFrom
                    + "' does not match any activity or route in this process.";
            }
        }

        // Resolve the lane: explicit pid, else the connected activity's lane, else the last lane.
        if (pid.isEmpty() && from != null) pid = getActivityParticipant(from);
        if (pid.isEmpty()) {
            List<String> lanes = getLaneIds(process);
            // With no lanes at all, pid stays "" and the node is placed with an empty participant.
            pid = lanes.isEmpty() ? "" : lanes.get(lanes.size() - 1);
        }

        int[] xy = nextActivityXY(process, pid);
        addActivityToProcess(process, buildEndActivity(endId, "End", pid, xy[0], xy[1]));
        // Place the end marker to the right of the new activity.
        addEndMarker(process, endId, pid, xy[0] + 180, xy[1]);

        String message = "End node '" + endId + "' added.";
        if (from != null) {
            // No duplicate-transition check is needed, because endId was just verified to be new.
            addTransitionToProcess(process, buildTransition(connectFrom + "_to_" + endId, connectFrom, endId, ""));
            fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));
            postProcessTransitions(process);
            message += " Connected from '" + connectFrom + "'.";
        }
        saveResult(process);
        return createAck(message);
    }

    /**
     * Adds the JaWE_GRAPH_END_OF_WORKFLOW ExtendedAttribute for the given activity, participant
     * and offsets to the process's extended attributes.
     */
    private void addEndMarker(JSONObject process, String activityId, String participantId, int x, int y) {
        // The value is a comma-separated list of KEY=value pairs. For example,
        // "JaWE_GRAPH_PARTICIPANT_ID=approver,CONNECTING_ACTIVITY_ID=end2,X_OFFSET=480,Y_OFFSET=40,…".
        getProcessExtAttrs(process).put(buildExtAttr("JaWE_GRAPH_END_OF_WORKFLOW",
            "JaWE_GRAPH_PARTICIPANT_ID=" + participantId
            + ",CONNECTING_ACTIVITY_ID=" + activityId
            + ",X_OFFSET=" + x + ",Y_OFFSET=" + y
            + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL"
            + ",TYPE=END_DEFAULT"));
    }

    // ── Plugin execution ──────────────────────────────────────────────────────

    private String execConfigureActivityForm(JSONObject process, JSONObject params) {
        String processId = getProcessId(process);
        String activityId = params.optString("activityId");
        String formId     = params.optString("formId");

        // Guard: validate formId
        String formErr = validateFormId(formId, "activity '" + activityId + "'");
        if (formErr != null) return formErr;

        // The start activity's form is keyed as runProcess; only there is auto-continue computed.
        boolean isStart = isStartActivity(process, activityId);
        // For example, process "leave" stores the start form under "leave::runProcess" and other
        // activities under "leave::<activityId>".
        String key = isStart ? processId + "::runProcess" : processId + "::" + activityId;
        boolean autoContinue = isStart && computeAutoContinueFromProcess(process);
        process.getJSONObject("activityForms").put(key, buildActivityForm(formId, autoContinue));
        saveResult(process);
        return createAck("Activity form configured.");
    }

    private String execConfigureActivityPlugin(JSONObject process, JSONObject params) {
        String processId        = getProcessId(process);
        String activityId       = params.optString("activityId");
        // Defaults differ from execAddActivity. A missing enableApproval means true and statuses
        // default to Approved/Rejected. Any value other than "true", such as "yes", disables
        // approval.
        boolean enableApproval  = "true".equalsIgnoreCase(params.optString("enableApproval", "true"));
        JSONArray statuses      = parseJsonArray(params.optString("approvalStatuses", "[\"Approved\",\"Rejected\"]"));
        String wfVar            = params.optString("workflowVariable", "status");
        boolean readOnly        = "true".equalsIgnoreCase(params.optString("readOnly", ""));
        boolean enableClarify   = "true".equalsIgnoreCase(params.optString("enableClarification", ""));
        String clarifyAct       = params.optString("clarificationActivity", "");
        boolean enableReassign  = "true".equalsIgnoreCase(params.optString("enableReassignment", ""));
        String reassignAct      = params.optString("reassignmentActivity", "");
        String key = processId + "::" + activityId;
        // put replaces whatever plugin is already stored under this key, including a tool or rules
        // plugin, so each activity or route keeps one plugin.
        process.getJSONObject("activityPlugins").put(key,
            buildAssignmentPlugin(enableApproval, statuses, wfVar, readOnly, enableClarify, clarifyAct, enableReassign, reassignAct));
        saveResult(process);
        return createAck("Activity plugin configured.");
    }

    private String execConfigureRouteRules(JSONObject process, JSONObject params) {
        String processId = getProcessId(process);
        String routeId   = params.optString("routeId");
        JSONArray rules  = parseJsonArray(params.optString("rules", "[]"));
        String key = processId + "::" + routeId;
        // With no rules given, a decision plugin with an empty rule list is stored, replacing any
        // plugin already under this key.
        process.getJSONObject("activityPlugins").put(key, buildRulesDecisionPlugin(rules));
        saveResult(process);
        return createAck("Route rules configured.");
    }

}
