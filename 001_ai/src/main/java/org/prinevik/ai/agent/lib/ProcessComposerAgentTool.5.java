package org.prinevik.ai.agent.lib;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessComposerAgentTool extends AgentToolAbstract {

    // ── Patchable XPDL keys per element kind ─────────────────────────────────
    //
    // Keys are matched by normalisation, not exact matching: leading dashes
    // (present, missing or doubled, including dash lookalikes) are stripped and
    // the match is case-insensitive, so '-NAME', 'Name' and '--Name' all reach
    // '-Name'. The canonical key stored is always the allow-listed member.
    //
    // A key that matches nothing in the element's list is rejected, with a
    // pointer to the operations that move activities, change connections or
    // set deadlines.
    private static final Map<String, String[]> PATCHABLE_XPDL_KEYS = new HashMap<>();

    /**
     * Update an existing process element (activity, participant, or transition)
     * in place, and/or the properties of the plugin registered for an activity.
     *
     * xpdlProperties (optional): the element's patchable XPDL keys per
     *   PATCHABLE_XPDL_KEYS. Keys are matched case-insensitively and may be
     *   written with one leading dash or several. 'Performer' moves the activity
     *   to another participant; 'Condition' takes an expression or a condition
     *   object. Keys not allowed for the element are rejected.
     *
     * pluginProperties (optional): merged into the properties of the plugin
     *   registered for the activity.
     *
     * @param process  the AgentWorkspace process object (mutated)
     * @param params   elementId and the property maps as JSON strings
     * @return JSON envelope via createAck() on success, or {"status":"error",…}
     */
    private String execPatchElement(JSONObject process, JSONObject params) {
        // A missing elementId becomes "" and is rejected below, so the lookups never run with a
        // null id.
        String elementId = params.optString("elementId", "").trim();
        // The maps arrive as JSON strings. A null result from parsing is treated the same as an
        // empty object in the checks below.
        JSONObject xpdlProps = parseJsonObject(params.optString("xpdlProperties", "{}"));
        JSONObject pluginProps = parseJsonObject(params.optString("pluginProperties", "{}"));

        if (elementId.isEmpty()) {
            JSONObject err = new JSONObject();
            err.put("status", "error");
            err.put("message", "elementId is required.");
            return err.toString();
        }
        boolean hasXpdl = xpdlProps != null && xpdlProps.length() > 0;
        boolean hasPlugin = pluginProps != null && pluginProps.length() > 0;
        if (!hasXpdl && !hasPlugin) {
            JSONObject err = new JSONObject();
            err.put("status", "error");
            err.put("message", "At least one of xpdlProperties or pluginProperties must be non-empty.");
            return err.toString();
        }

        // ── Validate everything before any mutation (all-or-nothing) ──────────
        JSONObject element = null;
        // This collects validated XPDL values, and nothing touches the process until every key has
        // passed. The value JSONObject.NULL means the key is removed. Entries keep insertion
        // order, so changes are applied in the order they were validated.
        Map<String, Object> xpdlChanges = new LinkedHashMap<>();
        // 'Performer' is never put in xpdlChanges. It stays non-null only when a Performer key
        // validated, and it is applied through moveActivity.
        String newPerformer = null;
        if (hasXpdl) {
            String kind = getElementKind(process, elementId);
            if (kind == null) {
                return patchError("Element '" + elementId + "' not found in activities, participants, or transitions.");
            }
            // This searches activities, participants and transitions in the same order as
            // getElementKind, so the element found is the one whose kind chose the allow-list.
            element = findProcessElementById(process, elementId);
            String[] allowed = PATCHABLE_XPDL_KEYS.get(kind);
            for (String rawKey : xpdlProps.keySet()) {
                // A null return means no allow-listed key matches, even after dash and case
                // folding.
                String key = normaliseXpdlKey(rawKey, allowed);
                if (key == null) {
                    return patchError("patch_element cannot set '" + rawKey + "' on " + kind + " '" + elementId
                            + "'. It sets only " + Arrays.toString(allowed)
                            + ". To move an activity to another swim lane use mutate_process move_activity; "
                            + "connect or disconnect nodes with add_transition / mutate_process "
                            + "remove_transition; deadlines use set_activity_deadline.");
                }
                Object value = xpdlProps.get(rawKey);
                if ("Performer".equals(key)) {
                    // A Performer change moves the activity to another swim lane;
                    // route activities cannot take one.
                    if (element.has("Route")) {
                        return patchError("Cannot set 'Performer' on '" + elementId
                                + "' — it is a Route/gateway (or Start/End) activity. "
                                + "Only task/tool activities can have a Performer.");
                    }
                    // A non-string value such as a number or an object becomes "" and is rejected
                    // just below.
                    newPerformer = (value instanceof String) ? ((String) value).trim() : "";
                    if (newPerformer.isEmpty()) {
                        return patchError("'Performer' must be the id of a participant (swim lane).");
                    }
                } else if ("Condition".equals(key)) {
                    // Accepts a plain expression string or a
                    // {"-Type":...,"#text":...} object; "" removes the condition.
                    Object condition = normaliseCondition(value);
                    // Null here means the value was malformed. JSONObject.NULL means the condition
                    // should be removed.
                    if (condition == null) {
                        return patchError("'Condition' must be an expression, or "
                                + "{\"-Type\":\"CONDITION\",\"#text\":\"...\"} / "
                                + "{\"-Type\":\"OTHERWISE\"}; an empty string removes the condition.");
                    }
                    xpdlChanges.put(key, condition);
                } else {
                    // Booleans, arrays and objects are rejected. A number is stored as its text,
                    // so 5 becomes "5".
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        return patchError("'" + key + "' must be plain text.");
                    }
                    String text = value.toString().trim();
                    // Only '-Name' must be non-empty. Every other plain-text key accepts "" and
                    // stores it.
                    if ("-Name".equals(key) && text.isEmpty()) {
                        return patchError("'-Name' must not be empty.");
                    }
                    xpdlChanges.put(key, text);
                }
            }
        }

        JSONObject plugin = null;
        if (hasPlugin) {
            JSONObject plugins = process.optJSONObject("activityPlugins");
            if (plugins == null) {
                return patchError("No activityPlugins found in process.");
            }
            // Plugins are registered under "<processId>::<elementId>", for example "p1::act3".
            String key = getProcessId(process) + "::" + elementId;
            plugin = plugins.optJSONObject(key);
            if (plugin == null) {
                return patchError("No plugin registered for activity '" + elementId
                        + "'. Register a plugin first with configure_activity_plugin or add_tool_activity.");
            }
        }

        // ── Apply (validation passed) ─────────────────────────────────────────
        if (newPerformer != null) {
            String error = moveActivity(process, elementId, newPerformer);
            if (error != null) {
                return patchError(error);
            }
        }
        for (Map.Entry<String, Object> change : xpdlChanges.entrySet()) {
            // The JSONObject.NULL value from normaliseCondition removes the key instead of storing
            // a JSON null.
            if (change.getValue() == JSONObject.NULL) {
                element.remove(change.getKey());
            } else {
                element.put(change.getKey(), change.getValue());
            }
        }
        if (plugin != null) {
            JSONObject props = plugin.optJSONObject("properties");
            if (props == null) {
                props = new JSONObject();
                plugin.put("properties", props);
            }
            // This is a shallow merge. Top-level keys overwrite existing ones, and a nested object
            // replaces the old one whole.
            for (String pk : pluginProps.keySet()) {
                props.put(pk, pluginProps.get(pk));
            }
        }

        // The result is saved once, after all changes have been applied.
        saveResult(process);
        return createAck("Element '" + elementId + "' patched.");
    }

    /** {"status":"error","message":...} envelope. */
    private static String patchError(String message) {
        JSONObject err = new JSONObject();
        err.put("status", "error");
        err.put("message", message);
        return err.toString();
    }

    /**
     * Kind of the process element an id belongs to ("activity", "participant"
     * or "transition", checked in that order), or null when it matches none.
     */
    private String getElementKind(JSONObject process, String elementId) {
        // The activity lookup is tried first, so an id shared by an activity and a transition
        // resolves to "activity".
        if (findActivityById(process, elementId) != null) {
            return "activity";
        }
        JSONArray parts = getParticipantsArray(process);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && elementId.equals(p.optString("-Id"))) {
                return "participant";
            }
        }
        return findTransitionById(process, elementId) != null ? "transition" : null;
    }

    /** Transition by '-Id', or null when absent. */
    private JSONObject findTransitionById(JSONObject process, String transitionId) {
        JSONArray trans = getTransitionsArray(process);
        for (int i = 0; i < trans.length(); i++) {
            JSONObject t = trans.optJSONObject(i);
            if (t != null && transitionId.equals(t.optString("-Id"))) {
                return t;
            }
        }
        return null;
    }

    /** Non-ASCII dash-like characters weaker models reach for in place of
     *  ASCII '-'; each maps back to '-' during normalisation. Escaped by code
     *  point so no invisible character is hidden in this source. */
    private static final String DASH_LOOKALIKES =
            "\u2010"  // hyphen ‐
          + "\u2011"  // non-breaking hyphen ‑
          + "\u2012"  // figure dash ‒
          + "\u2013"  // en dash –
          + "\u2014"  // em dash —
          + "\u2015"  // horizontal bar ―
          + "\u2212"  // minus sign −
          + "\ufe58"  // small em dash ﹘
          + "\ufe63"  // small hyphen-minus ﹣
          + "\uff0d"; // fullwidth hyphen-minus －

    /** Replace every dash-lookalike character with ASCII '-'. */
    static String replaceDashLookalikes(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // The check works on single chars. Every lookalike listed is one UTF-16 unit, so no
            // surrogate pair is ever split.
            sb.append(DASH_LOOKALIKES.indexOf(c) >= 0 ? '-' : c);
        }
        return sb.toString();
    }

    /**
     * Dash-insensitive, case-insensitive match of a typed patch key against an
     * allow-list, returning the canonical allow-listed key (or null). Dash
     * lookalikes are folded to '-' first, then only the leading run of dashes
     * is stripped; dashes elsewhere in the key are kept.
     */
    static String normaliseXpdlKey(String rawKey, String[] allowed) {
        // The user key loses all leading dashes, but the allow-listed key loses only one. For
        // example, "——name" folds to "--name", then "name", which matches "-Name".
        String bare = replaceDashLookalikes(rawKey.trim()).replaceFirst("^-+", "");
        for (String key : allowed) {
            // The comparison ignores case. The allow-listed spelling is returned, so stored keys
            // always match the list exactly.
            if (key.replaceFirst("^-", "").equalsIgnoreCase(bare)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Validate a transition condition value and return the XPDL-shaped object
     * to store ('-Type' and '#text'), or JSONObject.NULL to remove it. Null, a
     * JSON null or an empty string removes the condition; any other string
     * becomes a CONDITION. A JSON object needs a Type of CONDITION or EXCEPTION
     * with non-empty text (under "#text" or "text"), or OTHERWISE /
     * DEFAULTEXCEPTION; keys may use any dash spelling. Anything else yields
     * null and the caller rejects the call.
     */
    private Object normaliseCondition(Object value) {
        // Both Java null and JSON null mean the condition should be removed.
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? JSONObject.NULL
                    : new JSONObject().put("-Type", "CONDITION").put("#text", text);
        }
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject in = (JSONObject) value;
        // Scan keys (plain "Type", "-Type", "--#text" etc.) rather than
        // require one exact spelling.
        String type = "";
        String text = "";
        for (String key : in.keySet()) {
            // Keys are folded the same way as patch keys, so "Type", "-type" and "--#text" are all
            // recognised.
            String bare = replaceDashLookalikes(key.trim()).replaceFirst("^-+", "");
            if ("Type".equalsIgnoreCase(bare)) {
                // The type is upper-cased, so "condition" is accepted as CONDITION. A missing Type
                // stays "" and falls to the default case, which returns null.
                type = in.optString(key, "").trim().toUpperCase();
            } else if ("#text".equalsIgnoreCase(bare) || "text".equalsIgnoreCase(bare)) {
                // If both "#text" and "text" are present, the one iterated last wins.
                text = in.optString(key, "").trim();
            } else if (!"self-closing".equalsIgnoreCase(bare)) {
                // Unknown keys are rejected.
                return null;
            }
        }
        switch (type) {
            case "CONDITION":
            case "EXCEPTION":
                if (text.isEmpty()) {
                    return null;
                }
                return new JSONObject().put("-Type", type).put("#text", text);
            case "OTHERWISE":
            case "DEFAULTEXCEPTION":
                // Default rules carry no text.
                return new JSONObject().put("-Type", type).put("-self-closing", "true");
            default:
                return null;
        }
    }

    /**
     * Move an activity to the swim lane {@code participantId}. The lane must
     * already exist. The lane is recorded in the activity's Performer (where
     * allowed) and in its JaWE_GRAPH_PARTICIPANT_ID extended attribute.
     *
     * <p>Returns null on success, or an error string on failure.
     */
    private String moveActivity(JSONObject process, String activityId, String participantId) {
        JSONObject activity = findActivityById(process, activityId);
        if (activity == null) {
            return "Error: move_activity targetId '" + activityId + "' does not match any activity.";
        }
        // A null participant id is normalised to "" and rejected just below.
        participantId = participantId == null ? "" : participantId.trim();
        if (participantId.isEmpty()) {
            return "Error: move_activity requires payload {\"participantId\":\"<lane id>\"}.";
        }
        // Verify the lane exists before re-pointing.
        boolean exists = false;
        JSONArray parts = getParticipantsArray(process);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && participantId.equals(p.optString("-Id"))) {
                exists = true;
            }
        }
        if (!exists) {
            return "Error: participant '" + participantId + "' does not exist. Add the swim lane first with "
                    + "add_participant, then move the activity.";
        }
        // This is reached only after the activity and the lane have both been verified.
        updateParticipantOrder(process, participantId);
        // Route activities get a Performer only when they already have one.
        if (!activity.has("Route") || activity.has("Performer")) {
            activity.put("Performer", participantId);
        }
        // Record the lane in the JaWE_GRAPH_PARTICIPANT_ID extended attribute,
        // creating the ExtendedAttributes wrapper when missing.
        JSONObject wrapper = activity.optJSONObject("ExtendedAttributes");
        if (wrapper == null) {
            wrapper = new JSONObject();
            activity.put("ExtendedAttributes", wrapper);
        }
        Object raw = wrapper.opt("ExtendedAttribute");
        // A single ExtendedAttribute may be a bare object rather than an array. It is wrapped so
        // both shapes are handled, and it is written back as an array at the end.
        JSONArray attrs = (raw instanceof JSONArray) ? (JSONArray) raw
                : ((raw instanceof JSONObject) ? new JSONArray().put(raw) : new JSONArray());
        boolean found = false;
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            // There is no break, so every matching attribute gets the new lane, including
            // duplicates.
            if (attr != null && "JaWE_GRAPH_PARTICIPANT_ID".equals(attr.optString("-Name"))) {
                attr.put("-Value", participantId);
                found = true;
            }
        }
        if (!found) {
            attrs.put(buildExtAttr("JaWE_GRAPH_PARTICIPANT_ID", participantId));
        }
        wrapper.put("ExtendedAttribute", attrs);

        return null;
    }

    /**
     * Look up an activity, participant or transition (searched in that order)
     * by '-Id', or null when absent.
     */
    private JSONObject findProcessElementById(JSONObject process, String elementId) {
        JSONArray acts = getActivitiesArray(process);
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a != null && elementId.equals(a.optString("-Id"))) {
                return a;
            }
        }
        JSONArray parts = getParticipantsArray(process);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && elementId.equals(p.optString("-Id"))) {
                return p;
            }
        }
        JSONArray trans = getTransitionsArray(process);
        for (int i = 0; i < trans.length(); i++) {
            JSONObject t = trans.optJSONObject(i);
            if (t != null && elementId.equals(t.optString("-Id"))) {
                return t;
            }
        }
        return null;
    }

    // ── XPDL builder ──────────────────────────────────────────────────────────

    JSONObject buildEmptyProcess() {
        // The result has the XPDL package under "xpdl" and empty "activityForms",
        // "activityPlugins" and "participants" maps. Every collection starts as an empty array, so
        // later code can append to it directly.
        JSONObject process = new JSONObject();

        JSONObject pkg = new JSONObject();
        pkg.put("-xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        pkg.put("-xsi:schemaLocation",
                "http://www.wfmc.org/2002/XPDL1.0 http://wfmc.org/standards/docs/TC-1025_schema_10_xpdl.xsd");
        pkg.put("-xmlns", "http://www.wfmc.org/2002/XPDL1.0");
        pkg.put("-xmlns:xpdl", "http://www.wfmc.org/2002/XPDL1.0");
        pkg.put("-Name", "");
        pkg.put("-Id", "");
        // "-self-closing":"true" marks an element written with no content.
        pkg.put("Script", new JSONObject().put("-Type", "text/javascript").put("-self-closing", "true"));

        JSONArray pkgExt = new JSONArray();
        pkgExt.put(buildExtAttr("EDITING_TOOL", "App Generator"));
        pkgExt.put(buildExtAttr("EDITING_TOOL_VERSION", "Version: 9.0.5 - build 96242d5"));
        pkgExt.put(buildExtAttr("JaWE_CONFIGURATION", "default"));
        // Package attributes are stored as an array even when there is only one, which is the
        // shape the ExtendedAttribute readers handle directly.
        pkg.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", pkgExt));

        pkg.put("Applications", new JSONObject().put("Application", new JSONObject()
                .put("-Id", "default_application").put("-self-closing", "true")));

        pkg.put("PackageHeader", new JSONObject()
                .put("Vendor", "Together")
                .put("XPDLVersion", "1.0")
                .put("Created", Instant.now().toString()));

        JSONObject wp = new JSONObject();
        wp.put("-Name", "");
        wp.put("-Id", "");
        wp.put("ProcessHeader", new JSONObject().put("-DurationUnit", "h").put("Created", Instant.now().toString()));
        wp.put("DataFields", new JSONObject().put("DataField", new JSONArray()));
        wp.put("Activities", new JSONObject().put("Activity", new JSONArray()));
        wp.put("Transitions", new JSONObject().put("Transition", new JSONArray()));
        wp.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", new JSONArray()));
        pkg.put("WorkflowProcesses", new JSONObject().put("WorkflowProcess", wp));

        pkg.put("Participants", new JSONObject().put("Participant", new JSONArray()));

        // The package is nested under "xpdl" next to "#standalone".
        process.put("xpdl", new JSONObject().put("#standalone", "no").put("Package", pkg));
        process.put("activityForms", new JSONObject());
        process.put("activityPlugins", new JSONObject());
        process.put("participants", new JSONObject());
        return process;
    }

    /**
     * A participant is built as a ROLE with the given id and display name.
     */
    private JSONObject buildParticipant(String id, String label) {
        return new JSONObject()
                .put("-Id", id).put("-Name", label)
                .put("ParticipantType", new JSONObject().put("-Type", "ROLE").put("-self-closing", "true"));
    }

    /** STRING DataField for the given variable id. */
    private JSONObject buildDataField(String variableId) {
        // The value is a scalar, so "-IsArray" is "FALSE".
        return new JSONObject().put("-Id", variableId).put("-IsArray", "FALSE")
                .put("DataType", new JSONObject().put("BasicType",
                        new JSONObject().put("-Type", "STRING").put("-self-closing", "true")));
    }

    /**
     * This returns true when the activity after the XPDL start, skipping one route, is in the
     * start's lane.
     */
    private boolean computeAutoContinueFromProcess(JSONObject process) {
        try {
            JSONObject wp = getWorkflowProcess(process);
            JSONArray acts = getActivitiesArray(process);
            JSONArray trans = getTransitionsArray(process);

            // Find start activity
            String startId = null;
            String startPid = null;
            for (int i = 0; i < acts.length(); i++) {
                JSONObject a = acts.optJSONObject(i);
                // The start is a Route with no Implementation or Performer. The workflow's
                // JaWE_GRAPH_START_OF_WORKFLOW value must also contain
                // "CONNECTING_ACTIVITY_ID=<id>".
                if (a != null && a.has("Route") && !a.has("Implementation") && !a.has("Performer")) {
                    String aid = a.optString("-Id", "");
                    String ea = getExtAttr(wp, "JaWE_GRAPH_START_OF_WORKFLOW");
                    if (ea != null && ea.contains("CONNECTING_ACTIVITY_ID=" + aid)) {
                        startId = aid;
                        // The start's lane comes from its JaWE_GRAPH_PARTICIPANT_ID attribute, and
                        // it is "" when that attribute is absent.
                        startPid = getActivityParticipant(a);
                        break;
                    }
                }
            }
            if (startId == null) return false;

            // Build maps
            java.util.Map<String, String> firstOut = new java.util.HashMap<>();
            java.util.Map<String, String> actPid = new java.util.HashMap<>();
            java.util.Map<String, Boolean> isRoute = new java.util.HashMap<>();

            for (int i = 0; i < trans.length(); i++) {
                JSONObject t = trans.optJSONObject(i);
                if (t != null) {
                    String from = t.optString("-From", ""), to = t.optString("-To", "");
                    // Only the first transition in array order is kept for each source. Later
                    // transitions from the same node are ignored.
                    if (!from.isEmpty() && !to.isEmpty() && !firstOut.containsKey(from)) firstOut.put(from, to);
                }
            }
            for (int i = 0; i < acts.length(); i++) {
                JSONObject a = acts.optJSONObject(i);
                if (a != null) {
                    String aid = a.optString("-Id", "");
                    actPid.put(aid, getActivityParticipant(a));
                    isRoute.put(aid, a.has("Route") && !a.has("Implementation") && !a.has("Performer"));
                }
            }

            // Follow from start, skipping one route
            String next = firstOut.get(startId);
            // At most one route is skipped. A route that follows a route is then compared by its
            // own lane.
            if (next != null && Boolean.TRUE.equals(isRoute.get(next)))
                next = firstOut.get(next);

            return next != null && startPid.equals(actPid.get(next));
        } catch (Exception e) { return false; }
    }

    /**
     * This returns the value of the workflow attribute with the given name, or null when the
     * attribute or its wrapper is missing.
     */
    private String getExtAttr(JSONObject wp, String name) {
        try {
            // getJSONObject throws when ExtendedAttributes is missing. The exception is caught,
            // and null is returned.
            Object raw = wp.getJSONObject("ExtendedAttributes").opt("ExtendedAttribute");
            JSONArray attrs = (raw instanceof JSONArray) ? (JSONArray) raw
                    : ((raw instanceof JSONObject) ? new JSONArray().put(raw) : new JSONArray());
            for (int i = 0; i < attrs.length(); i++) {
                JSONObject ea = attrs.optJSONObject(i);
                if (ea != null && name.equals(ea.optString("-Name", "")))
                    return ea.optString("-Value", "");
            }
        } catch (Exception ignored) {}
        return null;
    }

    private String getActivityParticipant(JSONObject activity) {
        try {
            Object raw = activity.getJSONObject("ExtendedAttributes").opt("ExtendedAttribute");
            JSONArray attrs = (raw instanceof JSONArray) ? (JSONArray) raw
                    : ((raw instanceof JSONObject) ? new JSONArray().put(raw) : new JSONArray());
            for (int i = 0; i < attrs.length(); i++) {
                JSONObject ea = attrs.optJSONObject(i);
                if (ea != null && "JaWE_GRAPH_PARTICIPANT_ID".equals(ea.optString("-Name", "")))
                    return ea.optString("-Value", "");
            }
        } catch (Exception ignored) {}
        // "" means the activity has no lane attribute.
        return "";
    }

    /**
     * This makes the same "next step in the start's lane" decision as the XPDL version, but for
     * the simplified activity and transition arrays.
     */
    private boolean computeAutoContinue(JSONArray activities, JSONArray transitions) {
        java.util.Map<String, String> actPid = new java.util.HashMap<>();
        java.util.Map<String, String> actType = new java.util.HashMap<>();
        String startId = null, startPid = null;
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null) {
                // Unlike the XPDL walk, this reads the simplified "id", "type", "participantId",
                // "from" and "to" shape. A missing type counts as "task".
                String aid = a.optString("id", ""), type = a.optString("type", "task");
                String pid = a.optString("participantId", "");
                actPid.put(aid, pid); actType.put(aid, type);
                // If several activities are typed "start", the last one in array order is used.
                if ("start".equals(type)) { startId = aid; startPid = pid; }
            }
        }
        // startPid is never null once startId is set, because optString defaults to "". The second
        // check is only a guard.
        if (startId == null || startPid == null) return false;

        java.util.Map<String, String> firstOut = new java.util.HashMap<>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t != null) {
                String from = t.optString("from", ""), to = t.optString("to", "");
                // As in the XPDL walk, only the first transition in array order from each node
                // counts.
                if (!from.isEmpty() && !to.isEmpty() && !firstOut.containsKey(from))
                    firstOut.put(from, to);
            }
        }

        String next = firstOut.get(startId);
        // If the start has no outgoing transition, take the first other non-start activity
        if (next == null) {
            for (int i = 0; i < activities.length(); i++) {
                JSONObject a = activities.optJSONObject(i);
                if (a != null) {
                    String aid = a.optString("id", "");
                    String type = a.optString("type", "task");
                    if (!aid.equals(startId) && !"start".equals(type)) {
                        next = aid; break;
                    }
                }
            }
        }
        // A route is passed through once, and its own successor is compared instead.
        if (next != null && "route".equals(actType.getOrDefault(next, ""))) {
            // Follow the route's first outgoing transition
            String afterRoute = firstOut.get(next);
            if (afterRoute == null) {
                // Route has no transitions — take the next task by array position
                boolean passedRoute = false;
                // The fallback takes the first "task" after the route in array order. Activities
                // before the route are not considered.
                for (int i = 0; i < activities.length(); i++) {
                    JSONObject a = activities.optJSONObject(i);
                    if (a != null) {
                        String aid = a.optString("id", "");
                        if (aid.equals(next)) { passedRoute = true; continue; }
                        if (passedRoute && "task".equals(a.optString("type", "task"))) {
                            afterRoute = aid; break;
                        }
                    }
                }
            }
            // If nothing follows the route, the route itself is compared.
            if (afterRoute != null) next = afterRoute;
        }
        return next != null && startPid.equals(actPid.get(next));
    }

    /**
     * Set the autoContinue flag of the existing "runProcess" activityForms entry
     * for processId: true when the activity following the start (skipping one
     * route) belongs to the start's participant.
     */
    private void applyAutoContinue(JSONObject process,
                                    String processId,
                                    JSONArray activities,
                                    JSONArray transitionDefs) {
        // Locate start activity and its participant
        String startPid = null;
        String startId  = null;
        java.util.Map<String, String> actPid  = new java.util.HashMap<>();
        java.util.Map<String, String> actType = new java.util.HashMap<>();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String aid  = a.optString("id", "");
            String type = a.optString("type", "task");
            String pid  = a.optString("participantId", "");
            actPid.put(aid, pid);
            actType.put(aid, type);
            // The last activity typed "start" wins. Its "participantId" defaults to "".
            if ("start".equals(type)) { startId = aid; startPid = pid; }
        }
        if (startId == null || startPid == null) return;

        // Walk the first outgoing transition from the start activity
        java.util.Map<String, String> outgoing = new java.util.HashMap<>();
        for (int i = 0; i < transitionDefs.length(); i++) {
            JSONObject t = transitionDefs.optJSONObject(i);
            if (t == null) continue;
            // Activities here use the simplified keys, but transitions are read in XPDL form as
            // "-From" and "-To".
            String from = t.optString("-From", "");
            String to   = t.optString("-To",   "");
            if (!from.isEmpty() && !to.isEmpty() && !outgoing.containsKey(from))
                outgoing.put(from, to);
        }
        String next = outgoing.get(startId);
        // At most one route is skipped. If nothing follows it, next becomes null and autoContinue
        // is set to false.
        if (next != null && "route".equals(actType.getOrDefault(next, ""))) {
            next = outgoing.get(next);
        }

        // The entry key is "<processId>::runProcess", for example "p1::runProcess".
        String runProcessKey = processId + "::runProcess";
        JSONObject actForms = process.optJSONObject("activityForms");
        if (actForms == null) return;
        // Only an existing entry is updated.
        JSONObject entry = actForms.optJSONObject(runProcessKey);
        if (entry == null) return;

        // If the next step is missing or has no known lane, the result is false.
        boolean sameParticipant = next != null && startPid.equals(actPid.get(next));
        entry.put("autoContinue", sameParticipant);
    }

}
