package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessComposerAgentTool extends AgentToolAbstract {

    /**
     * When null, every lookup uses the first WorkflowProcess in the package.
     */
    private String targetProcessId;

    // Keys an ExtendedAttribute element may carry; any other key is reported as unknown.
    private static final Set<String> XPDL_EXT_ATTR_KEYS;

    /**
     * Collect the foreign keys of every ExtendedAttribute directly under the
     * element's "ExtendedAttributes" wrapper into issues.
     */
    private void addUnknownExtAttrKeys(List<String> issues, String where, JSONObject element) {
        JSONObject wrapper = element.optJSONObject("ExtendedAttributes");
        if (wrapper == null) return;
        Object raw = wrapper.opt("ExtendedAttribute");
        // A single ExtendedAttribute arrives as a bare object and is wrapped in an array. Any
        // other value yields no attributes.
        JSONArray attrs = raw instanceof JSONArray ? (JSONArray) raw
                        : raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray();
        for (int i = 0; i < attrs.length(); i++) {
            // Non-object entries are skipped, not reported.
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null) {
                addUnknownKeys(issues, where + " extended attribute", attr, XPDL_EXT_ATTR_KEYS);
            }
        }
    }

    /**
     * Walk an arbitrary JSON value and add every transition id named by a
     * `{type:"transition", name:id}` action into `out`. It visits every nested
     * object and array rather than unwrapping a fixed shape.
     */
    private void collectRuleTransitions(Object node, Set<String> out) {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            // Entries with an empty name are ignored. The recursion below still descends into the
            // matched object's own children.
            if ("transition".equals(obj.optString("type")) && !obj.optString("name").isEmpty()) {
                out.add(obj.optString("name"));
            }
            for (String k : obj.keySet()) {
                collectRuleTransitions(obj.opt(k), out);
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                collectRuleTransitions(arr.opt(i), out);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Element builders
    // -------------------------------------------------------------------------

    private String getActivityName(JSONArray activities, String activityId) {
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && activityId.equals(a.optString("-Id", ""))) {
                // The id is used when -Name is absent, and also when no activity has this id.
                return a.optString("-Name", activityId);
            }
        }
        return activityId;
    }

    private JSONObject buildUserTask(String id, String name, String participantId, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name);
        activity.put("Performer", participantId);
        activity.put("Implementation", new JSONObject().put("No", new JSONObject().put("-self-closing", "true")));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        // Join is added by postProcessTransitions once all transitions are known
        return activity;
    }

    /**
     * Build a route activity with an XOR Split referencing the given outgoing
     * transition ids.
     */
    private JSONObject buildRoute(String id, String name, String participantId, JSONArray outTransitions, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name);
        activity.put("Route", new JSONObject().put("-self-closing", "true"));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));

        JSONArray transitionRefs = new JSONArray();
        for (int i = 0; i < outTransitions.length(); i++) {
            // optString turns non-string entries into their string form. These refs are rewritten
            // from the real transitions by postProcessTransitions.
            transitionRefs.put(new JSONObject().put("-Id", outTransitions.optString(i)).put("-self-closing", "true"));
        }
        JSONObject split = new JSONObject()
                .put("-Type", "XOR")
                .put("TransitionRefs", new JSONObject().put("TransitionRef", transitionRefs));
        activity.put("TransitionRestrictions", new JSONObject()
                .put("TransitionRestriction", new JSONObject().put("Split", split)));
        return activity;
    }

    private JSONObject buildToolActivity(String id, String name, String participantId, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name);
        activity.put("Performer", participantId);
        activity.put("Implementation", new JSONObject()
                .put("Tool", new JSONObject().put("-Id", "default_application").put("-self-closing", "true")));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        // Tool activities always get an XOR Join, whatever their incoming transitions.
        activity.put("TransitionRestrictions", new JSONObject().put("TransitionRestriction",
                new JSONObject().put("Join", new JSONObject().put("-Type", "XOR").put("-self-closing", "true"))));
        return activity;
    }

    private JSONObject buildSubprocessActivity(String id, String name, String participantId,
            String subprocessId, String execution, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name);
        activity.put("Performer", participantId);
        activity.put("Implementation", new JSONObject()
                .put("SubFlow", new JSONObject()
                        .put("-Id", subprocessId)
                        .put("-Execution", execution)
                        .put("ActualParameters", new JSONObject())));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        // Subprocess activities always get an XOR Join as well.
        activity.put("TransitionRestrictions", new JSONObject().put("TransitionRestriction",
                new JSONObject().put("Join", new JSONObject().put("-Type", "XOR").put("-self-closing", "true"))));
        return activity;
    }

    /**
     * Build a deadline element for an activity. The exception name is
     * {activityId}_deadline. The DeadlineCondition script expression computes
     * triggerTime = ACTIVITY_ACTIVATED_TIME + limit*multiplier where multiplier
     * is 1000 (seconds) / 60000 (minutes) / 3600000 (hours, default) / 86400000
     * (days). Allowed units: h | m | s | D. Out-of-set units are coerced to h.
     */
    private JSONObject buildDeadline(String activityId, String durationUnit, String limit) {
        String unit = (durationUnit == null || durationUnit.trim().isEmpty())
                ? "h" : durationUnit.trim();
        long millisPerUnit;
        switch (unit) {
            case "D": millisPerUnit = 86400000L; break;
            case "h": millisPerUnit = 3600000L;  break;
            case "m": millisPerUnit = 60000L;    break;
            case "s": millisPerUnit = 1000L;     break;
            // unit is reset here so that the script variable matches the hours multiplier.
            // Matching is case-sensitive, so "d" or "H" fall back to hours.
            default:  unit = "h"; millisPerUnit = 3600000L; break;
        }
        // BigDecimal throws NumberFormatException for a null, blank or non-numeric limit, so only
        // plain numeric text reaches the script. toPlainString removes exponent notation, so
        // "1E+1" becomes "10".
        String limitValue = new java.math.BigDecimal(limit == null ? "" : limit.trim()).toPlainString();
        // The unit letter doubles as the script variable name. For unit "m" and limit "30" this
        // yields "var m=new java.util.Date();
        // m.setTime(ACTIVITY_ACTIVATED_TIME.getTime()+(30*60000)); m;".
        String deadlineCondition =
                "var " + unit + "=new java.util.Date(); " + unit +
                ".setTime(ACTIVITY_ACTIVATED_TIME.getTime()+(" + limitValue + "*" + millisPerUnit + ")); " + unit + ";";
        JSONObject deadline = new JSONObject();
        deadline.put("-Execution", "ASYNCHR");
        deadline.put("DeadlineCondition", deadlineCondition);
        deadline.put("ExceptionName", activityId + "_deadline");
        return deadline;
    }

    private JSONObject buildStartActivity(String id, String name, String participantId, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        // An empty name falls back to "start".
        activity.put("-Name", name.isEmpty() ? "start" : name);
        activity.put("Route", new JSONObject().put("-self-closing", "true"));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        return activity;
    }

    private JSONObject buildEndActivity(String id, String name, String participantId, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        // An empty name falls back to "end".
        activity.put("-Name", name.isEmpty() ? "end" : name);
        activity.put("Route", new JSONObject().put("-self-closing", "true"));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        return activity;
    }

    private JSONObject buildToolPlugin(String toolClassName, JSONObject toolProperties) {
        JSONObject props = new JSONObject();
        if (toolProperties != null) {
            for (String k : toolProperties.keySet()) {
                // Only top-level keys are copied into a new object. Nested objects and arrays are
                // the same instances as in toolProperties.
                props.put(k, toolProperties.opt(k));
            }
        }
        return new JSONObject()
                .put("className", toolClassName)
                .put("properties", props);
    }

    private JSONArray buildActivityExtAttrs(String participantId, int x, int y) {
        JSONArray attrs = new JSONArray();
        attrs.put(buildExtAttr("JaWE_GRAPH_PARTICIPANT_ID", participantId));
        // The offset text is "x, y", for example 120 and 40 give "120, 40".
        attrs.put(buildExtAttr("JaWE_GRAPH_OFFSET", x + ", " + y));
        return attrs;
    }

    private JSONObject buildTransition(String id, String from, String to, String name) {
        return buildTransition(id, from, to, name, "", "", "");
    }

    private JSONObject buildTransition(String id, String from, String to, String name,
                                        String conditionType, String expression, String exceptionRef) {
        JSONObject t = new JSONObject();
        t.put("-Id", id);
        t.put("-From", from);
        t.put("-To", to);
        // -Name is omitted, not written empty, when no name is given.
        if (name != null && !name.isEmpty()) t.put("-Name", name);
        // Condition element is emitted only for a known condition type.
        switch (conditionType == null ? "" : conditionType) {
            case "CONDITION":
                // expression carries the condition text inside #text
                t.put("Condition", new JSONObject()
                        .put("-Type", "CONDITION")
                        .put("#text", expression == null ? "" : expression));
                break;
            case "OTHERWISE":
                t.put("Condition", new JSONObject().put("-Type", "OTHERWISE").put("-self-closing", "true"));
                break;
            case "EXCEPTION":
                // exception name inside #text
                t.put("Condition", new JSONObject()
                        .put("-Type", "EXCEPTION")
                        .put("#text", exceptionRef == null ? "" : exceptionRef));
                break;
            case "DEFAULTEXCEPTION":
                t.put("Condition", new JSONObject().put("-Type", "DEFAULTEXCEPTION").put("-self-closing", "true"));
                break;
            default:
                break;
        }
        // The style attribute is a single object rather than a one-element array.
        t.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildExtAttr("JaWE_GRAPH_TRANSITION_STYLE", "NO_ROUTING_ORTHOGONAL")));
        return t;
    }

    private JSONObject buildExtAttr(String name, String value) {
        return new JSONObject()
                .put("-Name", name)
                .put("-Value", value)
                .put("-self-closing", "true");
    }

    // -------------------------------------------------------------------------
    // Plugin builders
    // -------------------------------------------------------------------------

    private JSONObject buildActivityForm(String formId) {
        // autoContinue defaults to false.
        return buildActivityForm(formId, false);
    }

    private JSONObject buildActivityForm(String formId, boolean autoContinue) {
        return new JSONObject()
                .put("formId", formId)
                .put("disableSaveAsDraft", false)
                .put("autoContinue", autoContinue)
                .put("type", "SINGLE");
    }

    private JSONObject buildAssignmentPlugin(boolean enableApproval, JSONArray approvalStatuses,
            String workflowVariable, boolean readOnly, boolean enableClarification,
            String clarificationActivityId, boolean enableReassignment, String reassignmentActivityId) {
        // One entry per standard status
        JSONArray statusValue = new JSONArray();
        // statusValue always has these six entries in this order. A custom value is set only when
        // approval is enabled and a caller status matches, ignoring case. The caller's spelling is
        // kept, and the first match wins.
        for (String std : new String[]{"Approved", "Rejected", "Clarification", "Reassignment", "Withdrawal", "Completed"}) {
            String customValue = "";
            String customLabel = "";
            if (enableApproval) {
                // approvalStatuses is read only when enableApproval is true.
                for (int i = 0; i < approvalStatuses.length(); i++) {
                    if (std.equalsIgnoreCase(approvalStatuses.optString(i))) {
                        customValue = approvalStatuses.optString(i);
                        customLabel = approvalStatuses.optString(i);
                        break;
                    }
                }
            }
            statusValue.put(new JSONObject()
                    .put("status", std)
                    .put("customValue", customValue)
                    .put("customLabel", customLabel));
        }
        JSONObject props = new JSONObject();
        // Boolean flags are written as the string "true" or an empty string, not as JSON booleans.
        props.put("readonly", readOnly ? "true" : "");
        props.put("readonlyLabel", "true");
        props.put("enableClarification", enableClarification ? "true" : "");
        props.put("enableReassignment", enableReassignment ? "true" : "");
        props.put("enableWithdrawal", "");
        props.put("enableApproval", enableApproval ? "true" : "");
        props.put("multiApproval", "");
        props.put("enableComments", "true");
        props.put("showActivityName", "true");
        props.put("noOfComments", "5");
        props.put("disabledAddNewComments", "");
        props.put("enableProcessStatus", "true");
        props.put("showProcessName", "");
        props.put("showFutureActivities", "true");
        props.put("showSkippedActivities", "");
        props.put("usernameFormat", "name");
        props.put("processTable", "{appId}_pd");
        props.put("updateStatus", "true");
        // The same workflowVariable value also fills parentFieldId.
        props.put("workflowVariable", workflowVariable);
        props.put("parentFieldId", workflowVariable);
        props.put("statusValue", statusValue);
        // The clarification, reassignment and options-binder settings are emitted only with
        // approval enabled. Null activity ids become empty strings.
        if (enableApproval) {
            props.put("clarificationActivityDefId", clarificationActivityId != null ? clarificationActivityId : "");
            props.put("reassignmentActivityId", reassignmentActivityId != null ? reassignmentActivityId : "");
            props.put("reassignIgnoreValidation", "true");
            props.put("optionsBinder", new JSONObject()
                    .put("className", "org.prinevik.plugin.enterprise.UserOptionsBinder")
                    .put("properties", new JSONObject()
                            .put("orgId", "")
                            .put("deptId", "")
                            .put("groupId", "")
                            .put("addEmptyOption", "")
                            .put("emptyLabel", "")
                            .put("optionLabel", "")
                            .put("grouping", "")
                            .put("useAjax", "")
                            .put("cacheInterval", "")
                            .put("cacheIdlePause", "120")));
        }
        return new JSONObject()
                .put("className", "org.prinevik.process.AssignmentFormActions")
                .put("properties", props);
    }

    private JSONObject buildRulesDecisionPlugin(JSONArray rules) {
        JSONArray ifrules = new JSONArray();
        JSONArray elseRule = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null) {
                // Missing keys default to variable "status" and operation "==". Missing value and
                // transitionId become empty strings.
                String variable = rule.optString("variable", "status");
                String operation = rule.optString("operation", "==");
                String value = rule.optString("value");
                String transitionId = rule.optString("transitionId");
                JSONObject ifrule = new JSONObject();
                ifrule.put("andOr", "and");
                ifrule.put("revert", false);
                ifrule.put("conditions", new JSONArray().put(new JSONObject()
                        .put("variable", variable)
                        .put("revert", false)
                        .put("operation", operation)
                        .put("value", value)));
                ifrule.put("actions", new JSONArray().put(new JSONObject()
                        .put("name", transitionId)
                        .put("type", "transition")
                        .put("value", "")));
                ifrules.put(ifrule);
                // elseRule is replaced on every valid rule, so the else branch always targets the
                // last rule's transition. For example, rules to t1 and t2 give else t2. With no
                // usable rules, else stays an empty array.
                elseRule = new JSONArray().put(new JSONObject()
                        .put("name", transitionId)
                        .put("type", "transition")
                        .put("value", ""));
            }
        }
        return new JSONObject()
                .put("className", "org.prinevik.apps.app.lib.RulesDecisionPlugin")
                .put("properties", new JSONObject().put("rules", new JSONObject()
                        .put("ifrules", ifrules)
                        .put("else", elseRule)));
    }

    // -------------------------------------------------------------------------
    // Form ID validation
    // -------------------------------------------------------------------------

    /**
     * Parse the availableForms property and return the list of valid form IDs.
     * The property is a JSON array of objects carrying an "id".
     * Returns an empty list (validation skipped) if the property is not set.
     */
    private List<String> getAvailableFormIds() {
        String raw = getPropertyString("availableForms");
        if (raw == null || raw.trim().isEmpty()) return new ArrayList<>(); // not set — skip validation
        try {
            JSONArray arr = new JSONArray(raw);
            List<String> ids = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject form = arr.optJSONObject(i);
                if (form != null) {
                    // Ids are trimmed and blank ids are dropped. Non-object entries are ignored.
                    String id = form.optString("id", "").trim();
                    if (!id.isEmpty()) ids.add(id);
                }
            }
            return ids;
        } catch (Exception e) {
            // Unparseable JSON is treated like an unset property, so form validation is silently
            // skipped.
            return new ArrayList<>();
        }
    }

    /**
     * Validate that formId matches one of the available form IDs.
     * Returns an error string if invalid, null if valid or if validation is skipped.
     */
    private String validateFormId(String formId, String activityContext) {
        // An empty formId is always accepted.
        if (formId == null || formId.isEmpty()) return null;
        // The property is re-read and re-parsed on every call.
        List<String> validIds = getAvailableFormIds();
        if (validIds.isEmpty()) return null; // not set — skip validation
        // This is an exact, case-sensitive match. formId is not trimmed, so " f1" fails against
        // "f1".
        if (validIds.contains(formId)) return null; // valid
        return "ERROR: formId '" + formId + "' (on " + activityContext +
               ") does not exist in this app. Available form IDs: " + validIds +
               ". Use one of these exact IDs (case-sensitive) or leave formId empty.";
    }

    /**
     * Final pass over an in-memory process: rewrite each Split of an activity
     * that already has one as an XOR Split over its actual outgoing transitions,
     * and ensure user-task activities with multiple incoming transitions have an
     * XOR Join. The transitions array is the source of truth. Activity order is
     * preserved.
     */
    private void postProcessTransitions(JSONObject process) {
        JSONArray transitions = getTransitionsArray(process);
        JSONArray activities = getActivitiesArray(process);

        // A LinkedHashMap keeps outgoing ids in transitions-array order, and that order becomes
        // the TransitionRef order of each rewritten Split. Duplicate ids are kept.
        Map<String, List<String>> outgoing = new LinkedHashMap<>();
        Map<String, Integer> incomingCount = new HashMap<>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From"), to = t.optString("-To"), tid = t.optString("-Id");
            if (!from.isEmpty()) outgoing.computeIfAbsent(from, k -> new ArrayList<>()).add(tid);
            if (!to.isEmpty()) incomingCount.merge(to, 1, Integer::sum);
        }

        JSONArray updated = new JSONArray();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) { continue; }
            String aid = a.optString("-Id");
            JSONObject tr = a.optJSONObject("TransitionRestrictions");
            JSONObject restriction = tr != null ? tr.optJSONObject("TransitionRestriction") : null;
            boolean hasSplit = restriction != null && restriction.has("Split");

            // Split: only activities that already carry a Split get it replaced by
            // an XOR Split whose TransitionRefs list the actual outgoing transitions.
            // Activities without outgoing transitions keep their Split unchanged.
            if (hasSplit) {
                // The Split is replaced on the restriction object inside the activity itself, so
                // no re-wrapping is needed here. The Join branch below does re-wrap, because it
                // may create a new restriction.
                List<String> actualOut = outgoing.getOrDefault(aid, Collections.emptyList());
                if (!actualOut.isEmpty()) {
                    JSONArray refs = new JSONArray();
                    for (String tid : actualOut) {
                        refs.put(new JSONObject().put("-Id", tid).put("-self-closing", "true"));
                    }
                    restriction.put("Split", new JSONObject().put("-Type", "XOR")
                        .put("TransitionRefs", new JSONObject().put("TransitionRef", refs)));
                }
            }

            // Join: user-task activity with multiple incoming transitions (rejoin
            // loop) → ensure an XOR Join.
            JSONObject impl = a.optJSONObject("Implementation");
            // User tasks are recognised solely by an Implementation holding "No", which is the
            // marker buildUserTask writes.
            boolean isUserTask = impl != null && impl.has("No");
            if (isUserTask && incomingCount.getOrDefault(aid, 0) > 1) {
                if (restriction == null) { restriction = new JSONObject(); }
                // An existing Join is left untouched whatever its type. Only a missing Join is
                // added.
                if (!restriction.has("Join")) {
                    restriction.put("Join", new JSONObject().put("-Type", "XOR").put("-self-closing", "true"));
                    a.put("TransitionRestrictions", new JSONObject().put("TransitionRestriction", restriction));
                }
            }

            // Null entries in the activities array are dropped. All other activities keep their
            // original order.
            updated.put(a);
        }
        // Writing back also normalises a single Activity object into an array.
        setActivitiesArray(process, updated);
    }

    // -------------------------------------------------------------------------
    // JSON model navigation helpers
    // XPDL lists use the pattern: {"Elements":{"Element":[...]}}
    // -------------------------------------------------------------------------

    /**
     * Returns the targeted WorkflowProcess element. If targetProcessId is set,
     * finds the process with that ID. Otherwise returns the first (or only) process.
     */
    private JSONObject getWorkflowProcess(JSONObject process) {
        JSONObject wps = process.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("WorkflowProcesses");
        Object raw = wps.opt("WorkflowProcess");
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            JSONObject first = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject wp = arr.optJSONObject(i);
                if (wp == null) continue;
                // A process whose id matches targetProcessId wins wherever it sits in the array.
                // Otherwise the first non-null entry is used.
                if (targetProcessId != null && targetProcessId.equals(wp.optString("-Id"))) return wp;
                if (first == null) first = wp;
            }
            if (first != null) return first;
        }
        // A lone WorkflowProcess object is returned even if its id differs from targetProcessId. A
        // JSONException is thrown if the xpdl/Package/WorkflowProcesses path is missing or the
        // value is not an object.
        return wps.getJSONObject("WorkflowProcess");
    }

    /** Returns all WorkflowProcess elements as an array, or an empty array if none can be read. */
    private JSONArray getWorkflowProcessArray(JSONObject process) {
        try {
            Object raw = process.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("WorkflowProcesses").opt("WorkflowProcess");
            if (raw instanceof JSONArray) return (JSONArray) raw;
            if (raw instanceof JSONObject) return new JSONArray().put(raw);
        } catch (Exception e) {}
        return new JSONArray();
    }

    private List<String> getProcessIds(JSONObject process) {
        List<String> ids = new ArrayList<>();
        JSONArray wps = getWorkflowProcessArray(process);
        for (int i = 0; i < wps.length(); i++) {
            JSONObject wp = wps.optJSONObject(i);
            // A process without -Id contributes an empty string, so the list length always equals
            // the process count.
            if (wp != null) ids.add(wp.optString("-Id", ""));
        }
        return ids;
    }

    private String getProcessId(JSONObject process) {
        return getWorkflowProcess(process).optString("-Id", "process");
    }

    private boolean isStartActivity(JSONObject process, String activityId) {
        try {
            JSONObject wp = getWorkflowProcess(process);
            Object raw = wp.getJSONObject("Activities").opt("Activity");
            JSONArray acts = raw instanceof JSONArray ? (JSONArray) raw : raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray();
            for (int i = 0; i < acts.length(); i++) {
                JSONObject a = acts.optJSONObject(i);
                // Only the first activity with this id is checked.
                if (a != null && activityId.equals(a.optString("-Id", ""))) {
                    // Start activity: has Route but no Implementation
                    return a.has("Route") && !a.has("Implementation");
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private JSONArray getParticipantsArray(JSONObject process) {
        // A missing xpdl or Package throws. A missing Participants element yields an empty array.
        JSONObject parts = process.getJSONObject("xpdl").getJSONObject("Package").optJSONObject("Participants");
        if (parts == null) return new JSONArray();
        Object arr = parts.opt("Participant");
        if (arr instanceof JSONArray) return (JSONArray) arr;
        if (arr instanceof JSONObject) return new JSONArray().put(arr);
        return new JSONArray();
    }

    private void setParticipants(JSONObject process, JSONArray participants) {
        // The whole Participants wrapper is replaced by the given array.
        process.getJSONObject("xpdl").getJSONObject("Package")
                .put("Participants", new JSONObject().put("Participant", participants));
    }

    private JSONArray getActivitiesArray(JSONObject process) {
        JSONObject acts = getWorkflowProcess(process).optJSONObject("Activities");
        if (acts == null) return new JSONArray();
        Object arr = acts.opt("Activity");
        // When Activity is already an array this returns the model's own instance, so changes to
        // it show up in the process. A single Activity object is wrapped in a fresh array instead,
        // which is why callers always write the result back through setActivitiesArray.
        if (arr instanceof JSONArray) return (JSONArray) arr;
        if (arr instanceof JSONObject) return new JSONArray().put(arr);
        return new JSONArray();
    }

    private void setActivitiesArray(JSONObject process, JSONArray activities) {
        // The whole Activities wrapper is replaced, discarding any other keys it held.
        getWorkflowProcess(process).put("Activities", new JSONObject().put("Activity", activities));
    }

    void addActivityToProcess(JSONObject process, JSONObject activity) {
        JSONArray acts = getActivitiesArray(process);
        acts.put(activity);
        // This write-back is required for the case where Activity was a single object. There, acts
        // is a new array, and without the write the appended activity would be lost.
        setActivitiesArray(process, acts);
    }

    private JSONArray getTransitionsArray(JSONObject process) {
        JSONObject trans = getWorkflowProcess(process).optJSONObject("Transitions");
        if (trans == null) return new JSONArray();
        Object arr = trans.opt("Transition");
        if (arr instanceof JSONArray) return (JSONArray) arr;
        if (arr instanceof JSONObject) return new JSONArray().put(arr);
        return new JSONArray();
    }

    private void setTransitionsArray(JSONObject process, JSONArray transitions) {
        // The whole Transitions wrapper is replaced, discarding any other keys it held.
        getWorkflowProcess(process).put("Transitions", new JSONObject().put("Transition", transitions));
    }

    private JSONObject addTransitionToProcess(JSONObject process, JSONObject transition) {
        // Transitions are de-duplicated by their From/To pair alone. If one already links these
        // activities, that transition is returned and the new one is dropped, even if its id or
        // condition differs. Callers must read the id from the returned object.
        JSONObject existing = findTransitionBetween(process, transition.optString("-From"), transition.optString("-To"));
        if (existing != null) return existing;
        JSONArray trans = getTransitionsArray(process);
        trans.put(transition);
        setTransitionsArray(process, trans);
        return transition;
    }

    private JSONObject findTransitionBetween(JSONObject process, String fromId, String toId) {
        JSONArray trans = getTransitionsArray(process);
        for (int i = 0; i < trans.length(); i++) {
            JSONObject t = trans.optJSONObject(i);
            if (t == null) continue;
            // The first transition with this From/To pair is returned.
            if (fromId.equals(t.optString("-From")) && toId.equals(t.optString("-To"))) return t;
        }
        return null;
    }

    private JSONObject findActivityById(JSONObject process, String activityId) {
        JSONArray acts = getActivitiesArray(process);
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a != null && activityId.equals(a.optString("-Id"))) return a;
        }
        return null;
    }

}
