package org.prinevik.ai.agent.lib;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Input activities use plain keys such as "id", "type", "from" and "to", while the built XPDL JSON
 * uses "-Id", "-From" and "-To". Lookups between the two rely on input ids being equal to the XPDL
 * ids.
 */
public class ProcessComposerAgentTool extends AgentToolAbstract {

    /**
     * Ensures an XPDL process has at least one End node. When none exists, every
     * leaf task or tool activity (one with no outgoing transition) is wired to its
     * own End node.
     */
    private void autoCreateEndIfMissing(JSONObject process, String processId,
            JSONArray activities, JSONArray activityDefs, JSONArray transitionDefs,
            List<String> participantIds, int lastXPos) {

        // 1. Check if an End node already exists — if so, nothing to do
        boolean hasEnd = false;
        // Only the input activities are checked; an End present only in activityDefs does not
        // count.
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && "end".equals(a.optString("type", ""))) { hasEnd = true; break; }
        }
        if (hasEnd) return;

        // 2. Collect the used activity IDs (to avoid collisions) and the sources of transitions
        java.util.Set<String> existingIds = new java.util.HashSet<>();
        java.util.Set<String> hasOutgoing = new java.util.HashSet<>();
        for (int i = 0; i < activityDefs.length(); i++) {
            JSONObject a = activityDefs.optJSONObject(i);
            if (a != null) existingIds.add(a.optString("-Id", ""));
        }
        for (int i = 0; i < transitionDefs.length(); i++) {
            JSONObject t = transitionDefs.optJSONObject(i);
            if (t != null) hasOutgoing.add(t.optString("-From", ""));
        }

        // Build a participant lookup from the input activities
        java.util.Map<String, String> actPidMap = new java.util.HashMap<>();
        java.util.Map<String, String> actTypeMap = new java.util.HashMap<>();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null) {
                actPidMap.put(a.optString("id", ""), a.optString("participantId", ""));
                actTypeMap.put(a.optString("id", ""), a.optString("type", "task"));
            }
        }

        // 3. Find all leaf activities (task/tool with NO outgoing transitions) = dead-ends
        java.util.List<JSONObject> leaves = new java.util.ArrayList<>();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String type = a.optString("type", "task");
            String aid = a.optString("id", "");
            if (("task".equals(type) || "tool".equals(type)) && !hasOutgoing.contains(aid)) {
                leaves.add(a);
            }
        }
        // If no leaves found (e.g. everything wires through a Route), fallback to the
        // very last task or tool activity as the leaf
        if (leaves.isEmpty()) {
            // Scanning from the end picks the last task or tool in input order, and only that one.
            for (int i = activities.length() - 1; i >= 0; i--) {
                JSONObject a = activities.optJSONObject(i);
                if (a != null) {
                    String type = a.optString("type", "task");
                    if ("task".equals(type) || "tool".equals(type)) {
                        leaves.add(a);
                        break;
                    }
                }
            }
        }
        // Reached only when the input has no task or tool activity, leaving the process without an
        // End.
        if (leaves.isEmpty()) return; // nothing we can do

        // With no participants every End uses the literal lane id "participant"; otherwise the
        // last lane is used.
        String defaultPid = participantIds.isEmpty() ? "participant" : participantIds.get(participantIds.size() - 1);
        int endCounter = 1;

        for (JSONObject leaf : leaves) {
            String leafId = leaf.optString("id", "");
            String leafPid = leaf.optString("participantId", defaultPid);
            // optString's default only covers a missing key, so an explicitly empty participantId
            // is replaced here too.
            if (leafPid.isEmpty()) leafPid = defaultPid;

            // Generate a unique End activity ID
            String endId = leaves.size() == 1 ? "end" : "end_" + endCounter++;
            while (existingIds.contains(endId)) {
                endId = endId + "_node";
            }
            // Recording the new id keeps later leaves in this loop from reusing it.
            existingIds.add(endId);

            // Create the End node
            int endX = lastXPos + 180;
            // Rows are 120 apart starting at 75, so lane index 2 gives Y 315. An unknown lane
            // gives indexOf -1, which is clamped to row 0 (Y 75).
            int endY = 75 + Math.max(0, participantIds.indexOf(leafPid)) * 120;
            JSONObject endActivity = buildEndActivity(endId, "End", leafPid, endX, endY);
            activityDefs.put(endActivity);

            // Wire the leaf directly to its dedicated End node
            transitionDefs.put(buildTransition(leafId + "_to_" + endId, leafId, endId, ""));

            // Add the end-of-workflow extended attribute annotation
            JSONObject wp = getWorkflowProcess(process);
            // Without an ExtendedAttributes wrapper the End node and transition are still added,
            // but no graph annotation is written.
            JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
            if (extAttrsWrapper != null) {
                Object raw = extAttrsWrapper.opt("ExtendedAttribute");
                // ExtendedAttribute may hold one object or an array. A single object is wrapped so
                // the new entry can be appended, and the array is written back below so that form
                // persists.
                JSONArray attrs = raw instanceof JSONArray ? (JSONArray) raw
                        : raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray();
                String extVal = "JaWE_GRAPH_PARTICIPANT_ID=" + leafPid
                        + ",CONNECTING_ACTIVITY_ID=" + endId
                        + ",X_OFFSET=" + endX + ",Y_OFFSET=80"
                        + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL"
                        + ",TYPE=END_DEFAULT";
                attrs.put(buildExtAttr("JaWE_GRAPH_END_OF_WORKFLOW", extVal));
                extAttrsWrapper.put("ExtendedAttribute", attrs);
            }

            LogUtil.debug(getClass().getName(), "Auto-created End node '" + endId
                    + "' and wired from leaf '" + leafId + "'.");
        }
    }

    /**
     * After transitions are wired, automatically generates route activity rules
     * for any Route activities that have no user-provided rules. Uses approvalStatuses
     * from predecessor activities and transition names to build sensible defaults.
     */
    private void autoGenerateRouteRules(JSONObject process, String processId,
            JSONArray activities, JSONArray activityDefs, JSONArray transitionDefs) {

        // Build lookups: activity ID → list of predecessor activity IDs
        // and activity ID → list of outgoing transitions
        java.util.Map<String, java.util.List<String>> predecessors = new java.util.HashMap<>();
        java.util.Map<String, java.util.List<JSONObject>> outTrans = new java.util.HashMap<>();
        for (int i = 0; i < transitionDefs.length(); i++) {
            JSONObject t = transitionDefs.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "");
            String to = t.optString("-To", "");
            // A transition feeds the predecessor map only when both ends are set, while the
            // outgoing map needs only a source.
            if (!from.isEmpty() && !to.isEmpty()) {
                predecessors.computeIfAbsent(to, k -> new java.util.ArrayList<>()).add(from);
            }
            if (!from.isEmpty()) {
                outTrans.computeIfAbsent(from, k -> new java.util.ArrayList<>()).add(t);
            }
        }

        // Build lookup of input activities by ID for approvalStatuses
        java.util.Map<String, JSONObject> inputActMap = new java.util.HashMap<>();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null) inputActMap.put(a.optString("id", ""), a);
        }

        // Find all route activities in the built XPDL
        for (int i = 0; i < activityDefs.length(); i++) {
            JSONObject act = activityDefs.optJSONObject(i);
            // Routes are recognised by a "Route" key in the XPDL definition, not by the input
            // type.
            if (act == null || !act.has("Route")) continue;

            String rid = act.optString("-Id", "");
            if (rid.isEmpty()) continue;

            // Skip if a plugin config already exists for this route
            String key = processId + "::" + rid;
            // This is re-read for every route, so a map created for an earlier route in this loop
            // is found and reused.
            JSONObject plugins = process.optJSONObject("activityPlugins");
            if (plugins != null && plugins.has(key)) {
                continue; // existing rules preserved
            }

            // Get outgoing transitions
            java.util.List<JSONObject> routeOuts = outTrans.getOrDefault(rid, new java.util.ArrayList<>());
            if (routeOuts.size() < 2) continue; // not a split point

            // Find approvalStatuses from predecessor activities
            JSONArray approvalStatuses = null;
            // This never changes, so every generated rule tests the "status" variable.
            String wfVar = "status"; // default
            // The first predecessor in transition order with a non-empty status list wins.
            for (String predId : predecessors.getOrDefault(rid, new java.util.ArrayList<>())) {
                JSONObject inputAct = inputActMap.get(predId);
                if (inputAct != null) {
                    JSONArray statuses = parseJsonArray(inputAct.optString("approvalStatuses", "[]"));
                    if (statuses.length() > 0) {
                        approvalStatuses = statuses;
                        break;
                    }
                }
            }

            // Fallback: no statuses from predecessors
            if (approvalStatuses == null || approvalStatuses.length() == 0) {
                // Use generic approved/rejected
                approvalStatuses = new JSONArray().put("Approved").put("Rejected");
            }

            // Build rules: match each status to the best transition
            JSONArray rules = new JSONArray();
            for (int s = 0; s < approvalStatuses.length(); s++) {
                String status = approvalStatuses.optString(s, "");
                if (status.isEmpty()) continue;
                // Find transition whose name contains the status keyword
                JSONObject matched = null;
                for (JSONObject tr : routeOuts) {
                    String label = tr.optString("-Name", "");
                    // This is a case-insensitive substring test on the transition name, e.g.
                    // status "Approved" matches "Approved by manager". The first matching
                    // transition in transition order is taken.
                    if (label.toLowerCase().contains(status.toLowerCase())) {
                        matched = tr;
                        break;
                    }
                }
                // If no name match, use positional: first status → first transition, etc.
                if (matched == null && s < routeOuts.size()) {
                    matched = routeOuts.get(s);
                }
                if (matched != null) {
                    rules.put(new JSONObject()
                        .put("variable", wfVar)
                        .put("operation", "==")
                        .put("value", status)
                        .put("transitionId", matched.optString("-Id", "")));
                }
            }

            // With fewer than two rules no plugin is written, and the route stays without
            // conditions.
            if (rules.length() >= 2) {
                if (plugins == null) {
                    plugins = new JSONObject();
                    process.put("activityPlugins", plugins);
                }
                plugins.put(key, buildRulesDecisionPlugin(rules));
                LogUtil.debug(getClass().getName(), "Auto-generated route rules for decision route '"
                        + rid + "' with " + rules.length() + " conditions.");
            }
        }
    }

    private void deduplicateTransitions(JSONArray transitions) {
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        java.util.List<Integer> toRemove = new java.util.ArrayList<>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) { toRemove.add(i); continue; }
            String from = t.optString("-From", "").trim();
            String to   = t.optString("-To",   "").trim();
            // This also drops entries whose From and To are both empty or blank. Duplicates are
            // judged only by the trimmed From and To pair, and the first occurrence is kept
            // whatever its id or name.
            if (from.equals(to)) { toRemove.add(i); continue; }
            String key = from + "→" + to;
            if (!seen.add(key)) toRemove.add(i);
        }
        // Removal runs from the highest index down, so each removal leaves the pending lower
        // indices valid.
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            transitions.remove((int) toRemove.get(i));
        }
    }

    private void normalizeIds(JSONArray participants, JSONArray activities, JSONArray transitions) {
        // One map serves participants, activities and transitions, so an original id shared by two
        // kinds maps to whichever slug was recorded last.
        java.util.Map<String, String> remap = new java.util.LinkedHashMap<>();

        // Every id is rewritten before any reference is resolved, because references still hold
        // original ids. A reference matching no original id is left unchanged.
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null) continue;
            String orig = p.optString("id", "");
            if (!orig.isEmpty()) { String slug = slugify(orig); remap.put(orig, slug); p.put("id", slug); }
        }
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String orig = a.optString("id", "");
            if (!orig.isEmpty()) { String slug = slugify(orig); remap.put(orig, slug); a.put("id", slug); }
        }
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String orig = t.optString("id", "");
            if (!orig.isEmpty()) { String slug = slugify(orig); remap.put(orig, slug); t.put("id", slug); }
        }

        // Resolve cross-references
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i); if (a == null) continue;
            remapField(a, "participantId",           remap);
            remapField(a, "clarificationActivity",    remap);
            remapField(a, "reassignmentActivity",     remap);
        }
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i); if (t == null) continue;
            remapField(t, "from", remap);
            remapField(t, "to",   remap);
        }
    }

    private void remapField(JSONObject obj, String field, java.util.Map<String, String> remap) {
        String val = obj.optString(field, "");
        if (!val.isEmpty() && remap.containsKey(val)) obj.put(field, remap.get(val));
    }

    private void autoWireStartToFirstNode(JSONArray activities, JSONArray activityDefs,
            JSONArray transitionDefs, List<String> participantIds) {

        // 1. Find the Start activity
        String startId = findStartActivityId(activities);
        if (startId == null || startId.isEmpty()) return;

        // 2. Check if Start already has an outgoing transition
        for (int i = 0; i < transitionDefs.length(); i++) {
            JSONObject t = transitionDefs.optJSONObject(i);
            // Any existing transition out of Start, whatever its target, counts as wired.
            if (t != null && startId.equals(t.optString("-From", ""))) return; // already wired
        }

        // 3. Find the first non-Start, non-End activity in the activities array
        String targetId = null;
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String type = a.optString("type", "task");
            String aid = a.optString("id", "");
            if (aid.isEmpty() || aid.equals(startId)) continue;
            // Route activities qualify as targets, since only Start and End types are skipped. The
            // first match in input order is used.
            if ("start".equals(type) || "end".equals(type)) continue;
            targetId = aid;
            break;
        }
        if (targetId == null || targetId.isEmpty()) return; // no target to wire to

        // 4. Create the transition
        transitionDefs.put(buildTransition(startId + "_to_" + targetId, startId, targetId, ""));
        LogUtil.info(getClass().getName(), "Auto-wired missing Start transition: "
                + startId + " → " + targetId);
    }

    /**
     * Removes redundant Route nodes that sit as pass-throughs between the Start node
     * and the real first step, i.e. a Route that unconditionally forwards to a single
     * activity.
     * <p>Collapses {@code Start -> Route -> X} into {@code Start -> X} when the Route
     * has exactly one incoming and one outgoing transition and X is not Start itself.
     */
    void collapseRedundantStartRoutes(JSONArray activities, JSONArray activityDefs,
            JSONArray transitionDefs) {
        String startId = findStartActivityId(activities);
        if (startId == null || startId.isEmpty()) return;

        // all Route activity ids
        Set<String> routeIds = new HashSet<>();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && "route".equals(a.optString("type", ""))) {
                routeIds.add(a.optString("id", ""));
            }
        }
        if (routeIds.isEmpty()) return;

        // Repeat until no collapsible Route remains (handles chained pass-throughs)
        int maxPasses = routeIds.size();
        for (int guard = 0; guard < maxPasses; guard++) {
            String routeId = null;
            int startToRouteIdx = -1;
            for (int i = 0; i < transitionDefs.length(); i++) {
                JSONObject t = transitionDefs.optJSONObject(i); if (t == null) continue;
                if (startId.equals(t.optString("-From", ""))) {
                    String to = t.optString("-To", "");
                    if (routeIds.contains(to)) { routeId = to; startToRouteIdx = i; }
                    // Only the first transition leaving Start is examined. If it does not lead to
                    // a Route, collapsing stops even when a later Start transition does.
                    break; // only care about the first Start outgoing transition
                }
            }
            if (routeId == null) return;

            // Find the route's single incoming and single outgoing transitions
            int incoming = 0, outgoingIdx = -1, outgoing = 0;
            for (int i = 0; i < transitionDefs.length(); i++) {
                JSONObject t = transitionDefs.optJSONObject(i); if (t == null) continue;
                if (routeId.equals(t.optString("-To", ""))) incoming++;
                if (routeId.equals(t.optString("-From", ""))) { outgoing++; outgoingIdx = i; }
            }
            // The single incoming transition must be the one from Start, so a Route also reached
            // from elsewhere is kept.
            if (incoming != 1 || outgoing != 1) return; // not a simple pass-through

            String nextId = transitionDefs.getJSONObject(outgoingIdx).optString("-To", "");
            // Forwarding back to Start would create a Start self-loop, so collapsing stops.
            if (nextId.isEmpty() || nextId.equals(startId)) return;

            boolean startAlreadyReachesNext =false;
            for (int i = 0; i < transitionDefs.length(); i++) {
                JSONObject t = transitionDefs.optJSONObject(i);
                if (t != null && i != startToRouteIdx && startId.equals(t.optString("-From", "")) && nextId.equals(t.optString("-To", ""))) {
                    startAlreadyReachesNext = true;
                    break;
                }
            }

            // Redirecting here would give Start two transitions to the same target, so the
            // Start-to-Route transition is dropped instead. Otherwise it is retargeted in place
            // and keeps its own id and name.
            if (startAlreadyReachesNext) {
                transitionDefs.remove(startToRouteIdx);
                // Removing the Start-to-Route transition shifts every later element down one, so
                // the saved index of the route's outgoing transition must shift too before it is
                // removed below.
                if (outgoingIdx > startToRouteIdx) outgoingIdx--;
            } else {
                transitionDefs.getJSONObject(startToRouteIdx).put("-To", nextId);
            }

            transitionDefs.remove(outgoingIdx);
            // Only the XPDL definition is removed; the input activities array still lists the
            // Route.
            removeActivityDef(activityDefs, routeId);
            routeIds.remove(routeId);

            LogUtil.info(getClass().getName(), "Collapsed redundant pass-through route '"
                    + routeId + "' between Start and '" + nextId + "'.");
        }
    }

    private String findStartActivityId(JSONArray activities) {
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            // Only the first start activity is considered; an empty id on it yields null even if a
            // later start has one.
            if (a != null && "start".equals(a.optString("type", ""))) {
                String id = a.optString("id", "");
                return id.isEmpty() ? null : id;
            }
        }
        return null;
    }

    private void removeActivityDef(JSONArray activityDefs, String activityId) {
        for (int i = 0; i < activityDefs.length(); i++) {
            JSONObject a = activityDefs.optJSONObject(i);
            if (a != null && activityId.equals(a.optString("-Id", ""))) {
                // Only the first definition with this id is removed.
                activityDefs.remove(i);
                return;
            }
        }
    }

    private void fixTransitionRestrictions(JSONArray activities, JSONArray transitions) {
        // Count outgoing and incoming transitions for each activity
        Map<String, List<String>> outgoing = new HashMap<>();
        Map<String, Integer> incoming = new HashMap<>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i); if (t == null) continue;
            String from = t.optString("-From", ""), to = t.optString("-To", ""), tid = t.optString("-Id", "");
            // Transitions without an id are left out of the outgoing list because a Split must
            // reference each by id. Incoming counts any transition that has a target.
            if (!from.isEmpty() && !tid.isEmpty()) outgoing.computeIfAbsent(from, k -> new ArrayList<>()).add(tid);
            if (!to.isEmpty()) incoming.merge(to, 1, Integer::sum);
        }
        for (int i = 0; i < activities.length(); i++) {
            JSONObject act = activities.optJSONObject(i); if (act == null) continue;
            // This is matched on "-Id", so it expects XPDL activity definitions rather than input
            // activities.
            String aid = act.optString("-Id", "");
            List<String> outs = outgoing.getOrDefault(aid, new ArrayList<>()); int inCnt = incoming.getOrDefault(aid,0);
            boolean needsSplit = outs.size() >= 2, needsJoin = inCnt >= 2;
            if (!needsSplit && !needsJoin) {
                // Neither split nor join needed: drop TransitionRestrictions that carry no Join
                if (act.has("TransitionRestrictions")) {
                    JSONObject tr = act.optJSONObject("TransitionRestrictions");
                    if (tr != null) {
                        JSONObject restriction = tr.optJSONObject("TransitionRestriction");
                        if (restriction != null && !restriction.has("Join")) {
                            act.remove("TransitionRestrictions");
                        }
                    }
                }
                continue;
            }

            JSONObject trWrapper = act.optJSONObject("TransitionRestrictions");
            JSONObject restriction;
            if (trWrapper == null) {
                restriction = new JSONObject();
                trWrapper = new JSONObject().put("TransitionRestriction", restriction);
                act.put("TransitionRestrictions", trWrapper);
            } else {
                restriction = trWrapper.optJSONObject("TransitionRestriction");
                // A TransitionRestriction that is not a JSON object is replaced by an empty one.
                if (restriction == null) {
                    restriction = new JSONObject();
                    trWrapper.put("TransitionRestriction", restriction);
                }
            }

            // The Split lists every outgoing transition and replaces any earlier Split entirely.
            // Both Split and Join are always XOR.
            if (needsSplit) {
                JSONArray refs = new JSONArray();
                for (String tid : outs) refs.put(new JSONObject().put("-Id", tid).put("-self-closing", "true"));
                restriction.put("Split", new JSONObject().put("-Type", "XOR").put("TransitionRefs", new JSONObject().put("TransitionRef", refs)));
            } else {
                restriction.remove("Split");
            }

            if (needsJoin) {
                restriction.put("Join", new JSONObject().put("-Type", "XOR").put("-self-closing", "true"));
            } else {
                restriction.remove("Join");
            }
        }
    }

    private String validateProcessStructure(JSONObject process, JSONArray activities, JSONArray transitions) {
        List<String> issues = findStructureIssues(process, activities, transitions, true);
        // A null result means no issues; otherwise the issues are numbered from 1.
        if (issues.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("The process was created but has structural issues that must be fixed using targeted tool calls.\n")
                .append("Do NOT call create_process again. Use add_transition / mutate_process / configure_route_rules / add_activity / add_workflow_variable as appropriate for each issue below:\n\n");
        for (int i = 0; i < issues.size(); i++)
            sb.append(i + 1).append(". ").append(issues.get(i)).append("\n");
        return sb.toString();
    }

}
