package org.prinevik.ai.agent.lib;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tool that lets an AI create and build Prinevik Workflow processes inside
 * the visual Process Builder.
 *
 * The tool receives commands from the AI, builds/updates a process JSON
 * document, and keeps the result available for the Process Builder.
 */
public class ProcessComposerAgentTool extends AgentToolAbstract {

    // ------------------------------------------------------------------ //
    // Constants
    // ------------------------------------------------------------------ //

    /** Thread-local holding the current process JSON during AI generation */
    public static final ThreadLocal<JSONObject> CURRENT_PROCESS = new ThreadLocal<>();

    /** Thread-local holding the latest process saved by a tool call */
    public static final ThreadLocal<JSONObject> RESULT_HOLDER = new ThreadLocal<>();

    /**
     * Thread-local holding the full palette elements map (className → element def).
     * When set, get_tool_plugins and get_tool_details read plugin definitions from it.
     */
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS = new ThreadLocal<>();

    /**
     * Thread-local holding the live app context (forms, datalists). When set,
     * execGetAppContext() returns this data so the AI knows what form and
     * datalist IDs actually exist.
     */
    public static final ThreadLocal<JSONObject> APP_CONTEXT = new ThreadLocal<>();

    // ------------------------------------------------------------------ //
    // AgentTool implementation
    // ------------------------------------------------------------------ //

    private static void addProcessIdParameter(Function function) {
        // false marks processId as an optional parameter.
        function.addParameter("processId", Function.ParameterType.STRING,
                "Optional. Id of the process to edit when the app has more than one process (see "
                + "get_app_context packageProcesses). Omit it to edit the process open on the canvas. "
                + "Once given, later calls in this reply keep editing that process until another "
                + "processId is given.",
                false);
    }

    // ------------------------------------------------------------------ //
    // Execution (ToolHandler callback)
    // ------------------------------------------------------------------ //

    /**
     * Handles incoming function calls from the AI model.
     */
    @Override
    public String execute(final AgentLLM llm, final LLMConfig config, final ToolExecution toolExecution)
            throws AgentException {
        // The tool call runs through ComposerPluginPolicy.guardToolCall, which is handed both
        // process thread-locals.
        return ComposerPluginPolicy.guardToolCall(
                () -> run(toolExecution.getName(), toolExecution.getArguments()),
                null, CURRENT_PROCESS, RESULT_HOLDER);
    }

    /**
     * Routes a tool call to its handler and, after an edit, appends the
     * process structure check to the result.
     */
    String run(String functionName, JSONObject params) {
        // A missing arguments object is treated as empty, so every optString lookup below gets its
        // default instead of throwing.
        if (params == null) {
            params = new JSONObject();
        }

        try {
            JSONObject current = getCurrentProcess();

            // Pick the process to edit first. A call that names no process keeps
            // the last target, or falls back to the active one.
            String processError = selectTargetProcess(current,
                    "create_process".equals(functionName) ? "" : params.optString("processId", "").trim());
            if (processError != null) {
                return processError; // no structural check: the run is unchanged
            }
            // processChanged is an instance field shared by all calls, so it must be cleared
            // before each dispatch. Otherwise a read-only call after an edit would still get the
            // structure check appended.
            processChanged = false;

            String result = dispatch(functionName, current, params);

            // Only tool calls that saved a new state are checked, so a failed param
            // lookup doesn't re-report a problem the model already saw.
            if (processChanged && !"create_process".equals(functionName)) {
                // This reads CURRENT_PROCESS, not `current`, because saveResult has replaced the
                // thread-local with the edited document. `current` still holds the state from
                // before the edit.
                result = withValidation(result, CURRENT_PROCESS.get());
            }

            return result;

        } catch (Exception e) {
            // Any exception, including the NullPointerException a switch on a null function name
            // throws, is logged. It is returned to the model as error text rather than propagated.
            LogUtil.error(this.getClass().getName(), e, "Error executing " + functionName);
            return "Error: " + e.getMessage();
        }
    }

    private String dispatch(String functionName, JSONObject current, JSONObject params) {
        switch (functionName) {
            case "create_process":
                return execCreateProcess(params);
            case "add_participant":
                return execAddParticipant(current, params);
            case "add_activity":
                return execAddActivity(current, params);
            case "add_route":
                return execAddRoute(current, params);
            case "add_tool_activity":
                return execAddToolActivity(current, params);
            case "add_subprocess_activity":
                return execAddSubprocessActivity(current, params);
            case "set_activity_deadline":
                return execSetActivityDeadline(current, params);
            case "add_transition":
                return execAddTransition(current, params);
            case "add_end_node":
                return execAddEndNode(current, params);
            case "configure_activity_form":
                return execConfigureActivityForm(current, params);
            case "configure_activity_plugin":
                return execConfigureActivityPlugin(current, params);
            case "configure_route_rules":
                return execConfigureRouteRules(current, params);
            case "add_workflow_variable":
                return execAddWorkflowVariable(current, params);
            case "mutate_process":
                return execMutateProcess(current, params);
            case "patch_element":
                return execPatchElement(current, params);
            case "get_tool_plugins":
                return execGetToolPlugins();
            case "get_tool_details":
                return execGetToolDetails(params);
            case "get_app_context":
                return execGetAppContext();
            default:
                return "Unknown function: " + functionName;
        }
    }

    /**
     * Appends the process's remaining structure problems to a tool result, so the
     * model sees them in the round it next edits anyway.
     * On failure to check, the result is returned unchanged — the check is advisory.
     */
    private String withValidation(String result, JSONObject process) {
        if (process == null) {
            return result;
        }
        List<String> issues;
        try {
            // If the check itself throws, it is treated as advisory: the warning is logged and the
            // original result is returned.
            issues = findStructureIssues(process, getActivitiesArray(process),
                    getTransitionsArray(process), false);
        } catch (Exception e) {
            LogUtil.warn(this.getClass().getName(), "Process structure check failed: " + e.getMessage());
            return result;
        }
        if (issues.isEmpty()) {
            return result;
        }

        final String note = "The change was applied, but the process now fails these checks and the "
                + "Process Builder will refuse to save it. Fix each one with further tool calls "
                + "before you reply; if a call you were about to make already fixes it, just make that call.";
        try {
            // Plain-text results such as "Error: ..." are not JSON objects, so the constructor
            // throws and the issues are appended as text instead.
            JSONObject json = new JSONObject(result); // non-JSON results fall through to plain text
            json.put("validation", new JSONObject()
                    .put("valid", false)
                    .put("note", note)
                    .put("issues", new JSONArray(issues)));
            return json.toString();
        } catch (Exception notJson) {
            StringBuilder sb = new StringBuilder(result).append("\n\n").append(note).append("\n");
            for (int i = 0; i < issues.size(); i++) {
                // The issues are numbered from 1, e.g. "1. <first issue>", "2. <second issue>".
                sb.append(i + 1).append(". ").append(issues.get(i)).append("\n");
            }
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------ //
    // Target-process selection for multi-process apps
    // ------------------------------------------------------------------ //

    /**
     * True when the current process document has more than one XPDL process.
     */
    private boolean multiProcess;

    /**
     * The process this run edits, or null for single-process apps.
     */
    private String targetProcessId;

    /**
     * The process picked by this run, or null when nothing has been picked yet.
     * Later calls keep editing it until another processId is given.
     */
    private String runProcessId;

    /**
     * True when the current tool call saved a new process state. Reset before each
     * dispatch and set only by {@link #saveResult}.
     */
    private boolean processChanged;

    /**
     * Resolves which inner process this run edits.
     * Returns a tool error when an explicitly-named process id does not exist —
     * that is a reason to STOP, not to edit a substitute.
     */
    String selectTargetProcess(JSONObject xpdl, String requestedId) {
        List<String> ids = getProcessIds(xpdl);
        multiProcess = ids.size() > 1;
        if (!multiProcess) {
            // In a single-process document only targetProcessId is cleared. runProcessId keeps its
            // value but is ignored until the document has two or more processes.
            targetProcessId = null;
            return null;
        }
        if (requestedId != null && !requestedId.isEmpty()) {
            if (!ids.contains(requestedId)) {
                return "Error: process '" + requestedId + "' does not exist in this app. "
                        + "Processes: " + ids + ". Omit processId to edit the process open on the canvas.";
            }
            // An explicit id becomes sticky. Later calls that omit processId keep editing it until
            // another valid id is given.
            runProcessId = requestedId;
        }
        // A pick from an earlier call is dropped when its id no longer appears in the document.
        // Selection then falls back to activeProcessId, and then to the first process. Example:
        // ids [a, b] with activeProcessId "x" selects "a".
        if (runProcessId == null || !ids.contains(runProcessId)) {
            // First touch this run (or the run's earlier pick no longer exists):
            // the active process, then the first one.
            String active = getPropertyString("activeProcessId");
            active = active == null ? "" : active.trim();
            runProcessId = ids.contains(active) ? active : ids.get(0);
        }
        targetProcessId = runProcessId;
        return null;
    }

    /**
     * Returns the app context (forms + datalists), plus the processes in the
     * package. The AI should call this first so it knows what form IDs, datalist
     * IDs and column names actually exist in the app (and picks the right
     * processId in a multi-process app).
     */
    private String execGetAppContext() {
        JSONObject ctx = APP_CONTEXT.get();
        JSONObject result;
        if (ctx == null || ctx.length() == 0) {
            result = new JSONObject();
            result.put("note", "App context not seeded — no form/datalist data available.");
            result.put("forms", new JSONArray());
            result.put("datalists", new JSONArray());
            result.put("processes", new JSONArray());
        } else {
            // The context is copied through toString, so adding packageProcesses below never
            // changes the object held in APP_CONTEXT.
            result = new JSONObject(ctx.toString());
        }
        result.put("packageProcesses", describePackageProcesses(getCurrentProcess()));
        return result.toString();
    }

    /** Lists the package's processes and marks the one being edited ("editing"). */
    private JSONArray describePackageProcesses(JSONObject xpdl) {
        JSONArray out = new JSONArray();
        String editing;
        try {
            // If the editing process cannot be resolved, editing stays empty and no entry is
            // marked as being edited.
            editing = getWorkflowProcess(xpdl).optString("-Id", "");
        } catch (Exception e) {
            editing = "";
        }
        JSONArray wps = getWorkflowProcessArray(xpdl);
        for (int i = 0; i < wps.length(); i++) {
            JSONObject wp = wps.optJSONObject(i);
            // Array slots that are not JSON objects are skipped.
            if (wp == null) continue;
            String id = wp.optString("-Id", "");
            out.put(new JSONObject()
                    .put("id", id)
                    .put("name", wp.optString("-Name", id))
                    .put("editing", id.equals(editing)));
        }
        return out;
    }

    // ------------------------------------------------------------------ //
    // Tool plugin discovery (get_tool_plugins / get_tool_details)
    // ------------------------------------------------------------------ //

    /**
     * Lists available tool plugins from the palette data, skipping script
     * plugins. Falls back to a small set of known-good entries when the
     * palette is empty.
     */
    private String execGetToolPlugins() {
        JSONObject palette = PALETTE_ELEMENTS.get();
        if (palette == null || palette.length() == 0) {
            // Fallback to well-known entries when no palette data is available
            JSONObject result = new JSONObject();
            // This list is returned unchanged whenever PALETTE_ELEMENTS is unset or empty.
            result.put("note", "No palette data available. These well-known classNames are always valid:");
            result.put("plugins", new JSONArray()
                .put(procEntry("emailtool", "Email Tool", "org.prinevik.apps.app.lib.EmailTool"))
                .put(procEntry("jsontool", "JSON/REST API", "org.prinevik.apps.app.lib.JsonTool"))
                .put(procEntry("databaseupdatetool", "SQL/Database Update", "org.prinevik.apps.app.lib.DatabaseUpdateTool"))
                .put(procEntry("agentprocesstool", "AI Agent", "org.prinevik.ai.agent.lib.AgentProcessTool"))
                .put(procEntry("formdataupdatetool", "Update Form Data", "org.prinevik.plugin.enterprise.FormDataUpdateTool"))
                .put(procEntry("presetformdatatool", "Preset Form Data", "org.prinevik.plugin.enterprise.PresetFormDataTool"))
                .put(procEntry("multitools", "Multi Tools", "org.prinevik.apps.app.lib.MultiTools"))
                .put(procEntry("soaptool", "SOAP", "org.prinevik.plugin.enterprise.SoapTool"))
                .put(procEntry("csvimporttool", "CSV Import", "org.prinevik.plugin.enterprise.CsvImportTool")));
            return result.toString();
        }

        List<JSONObject> entries = new ArrayList<>();
        for (String className : palette.keySet()) {
            // Script plugins are left out of the listing.
            if (ComposerPluginPolicy.isScriptPlugin(className)) {
                continue;
            }
            JSONObject comp = palette.optJSONObject(className);
            String label = comp != null ? comp.optString("label", className) : className;
            String simple = extractProcSimpleName(className);
            // simpleName is lowercased here, e.g. "EmailTool" becomes "emailtool". This is the
            // form get_tool_details matches against.
            entries.add(procEntry(simple.toLowerCase(), label, className));
        }
        // Entries are sorted by simpleName, so the list order does not depend on palette key
        // order.
        entries.sort((a, b) -> a.optString("simpleName").compareTo(b.optString("simpleName")));

        JSONArray arr = new JSONArray();
        for (JSONObject e : entries) arr.put(e);

        JSONObject result = new JSONObject();
        result.put("plugins", arr);
        result.put("hint", "Call get_tool_details(simpleName) to get the full property list for any plugin.");
        return result.toString();
    }

    /**
     * Returns full property definitions for one or more tool plugins from the
     * palette data. Takes a comma-separated "simpleNames" parameter.
     */
    private String execGetToolDetails(JSONObject args) {
        // Accept "simpleNames" (plural) with comma separation, fall back to "simpleName"
        String raw = args.optString("simpleNames", args.optString("simpleName", "")).trim();
        if (raw.isEmpty()) {
            return "{\"error\":\"simpleNames is required. Call get_tool_plugins() to see available names.\"}";
        }

        JSONObject palette = PALETTE_ELEMENTS.get();
        if (palette == null || palette.length() == 0) {
            return "{\"error\":\"No palette data available for this session.\"}";
        }

        Map<String, String> simpleToClass = new LinkedHashMap<>();
        for (String className : palette.keySet()) {
            // Keys are lowercase with spaces removed. When two classes share a simple name in
            // different packages, the one iterated last replaces the earlier one.
            String simple = extractProcSimpleName(className).toLowerCase().replace(" ", "");
            simpleToClass.put(simple, className);
        }

        String[] tokens = raw.split(",");
        JSONArray definitions = new JSONArray();

        for (String t : tokens) {
            // The token is normalised to the same form as the map keys, and dots are also removed.
            // Example: " Email Tool " becomes "emailtool".
            String input = t.trim().toLowerCase().replace(".", "").replace(" ", "");
            // Empty tokens from inputs like "a,,b" or a trailing comma are skipped and produce no
            // definition entry.
            if (input.isEmpty()) continue;
            definitions.put(resolveProcDefinition(input, palette, simpleToClass));
        }

        JSONObject result = new JSONObject();
        result.put("definitions", definitions);
        return result.toString();
    }

    /**
     * Resolves a single plugin input to a definition result by exact simple-name
     * match; otherwise returns an error listing partial matches and all names.
     */
    private JSONObject resolveProcDefinition(String input, JSONObject palette, Map<String, String> simpleToClass) {
        // Exact simple name match
        if (simpleToClass.containsKey(input)) {
            String className = simpleToClass.get(input);
            JSONObject comp = palette.optJSONObject(className);
            JSONObject entry = new JSONObject();
            entry.put("success", true);
            entry.put("className", className);
            entry.put("simpleName", input);
            entry.put("label", comp != null ? comp.optString("label", className) : className);
            if (comp != null) {
                JSONArray propOpts = comp.optJSONArray("propertyOptions");
                if (propOpts != null) {
                    entry.put("propertyOptions", propOpts);
                }
                JSONObject defaults = comp.optJSONObject("properties");
                if (defaults != null) {
                    entry.put("defaultProperties", defaults);
                }
            }
            return entry;
        }

        // No exact match: collect partial matches for the error
        List<String> partialMatches = new ArrayList<>();
        for (String sn : simpleToClass.keySet()) {
            // Any simple name that contains the input counts as a partial match, e.g. "email"
            // matches "emailtool".
            if (sn.startsWith(input) || sn.contains(input)) {
                partialMatches.add(sn);
            }
        }

        List<String> available = new ArrayList<>(simpleToClass.keySet());
        Collections.sort(available);
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("requestedSimpleName", input);
        error.put("error", "No plugin found matching '" + input + "'.");
        if (!partialMatches.isEmpty()) {
            error.put("partialMatches", new JSONArray(partialMatches));
        }
        error.put("availableSimpleNames", new JSONArray(available));
        return error;
    }

    private static String extractProcSimpleName(String className) {
        // "org.prinevik.apps.app.lib.EmailTool" gives "EmailTool". A name without a dot is returned
        // whole.
        int lastDot = className.lastIndexOf('.');
        return lastDot >= 0 ? className.substring(lastDot + 1) : className;
    }

    private static JSONObject procEntry(String simpleName, String label, String className) {
        JSONObject obj = new JSONObject();
        obj.put("simpleName", simpleName);
        obj.put("label", label);
        obj.put("className", className);
        return obj;
    }

    private JSONObject getCurrentProcess() {
        // The thread-local takes precedence, so a later call in the same request sees what an
        // earlier call saved rather than the original property.
        JSONObject threadState = CURRENT_PROCESS.get();
        if (threadState != null) {
            return threadState;
        }

        String raw = getPropertyString("currentProcess");
        // A blank property or the literal text "null" counts as no process.
        if (raw == null || raw.trim().isEmpty() || raw.equals("null")) {
            return buildEmptyProcess();
        }
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            // Unparsable JSON also falls back to an empty process, without an error being
            // reported.
            return buildEmptyProcess();
        }
    }

    private void saveResult(JSONObject process) {
        // This is the only place processChanged is set. Tool calls that never reach saveResult get
        // no structure check appended.
        processChanged = true;
        // Keep thread-local state in sync for any code that reads CURRENT_PROCESS
        // within the same request, and hold the result for pickup.
        CURRENT_PROCESS.set(process);
        // Both thread-locals point to the same object. A later change to one is visible through
        // the other.
        RESULT_HOLDER.set(process);
    }

    /**
     * Build a small JSON status object to return to the AI instead of the full
     * process definition.
     */
    private String createAck(String message) {
        JSONObject ack = new JSONObject();
        ack.put("status", "ok");
        ack.put("message", message);
        // In a multi-process app, tell the model (and the chat) which process it
        // is editing, so a wrong guess is visible instead of silent.
        if (multiProcess && targetProcessId != null) {
            ack.put("processId", targetProcessId);
        }
        return ack.toString();
    }

    // ------------------------------------------------------------------ //
    // Function implementations
    // ------------------------------------------------------------------ //

    private String execCreateProcess(JSONObject params) {
        String processName = params.optString("processName", "").trim();
        String processId   = params.optString("processId", "").trim();

        if (processName.isEmpty()) processName = "New Process";
        if (processId.isEmpty())   processId   = slugify(processName);
        // A caller-supplied id is slugified as well, so the stored id always comes from slugify.
        processId = slugify(processId); // sanitize: always valid Prinevik id

        // List arguments arrive as JSON text and are parsed here; "[]" is the default for an
        // absent one.
        JSONArray participants = parseJsonArray(params.optString("participants", "[]"));
        JSONArray activities   = parseJsonArray(params.optString("activities",   "[]"));
        JSONArray transitions  = parseJsonArray(params.optString("transitions",  "[]"));
        JSONArray variables    = parseJsonArray(params.optString("variables",    "[]"));

        // The participant check runs before anything is built, so a rejected call leaves the saved
        // process untouched.
        String participantError = validateNoSystemParticipant(participants);
        if (participantError != null) {
            return participantError;
        }

        // ── [Layer 1] Normalize node IDs ────────────────────────────────────
        normalizeIds(participants, activities, transitions);

        // ── Validation: check each activity's formId ──
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String fid = a.optString("formId", "");
            if (!fid.isEmpty()) {
                String err = validateFormId(fid, "activity '" + a.optString("id", "index " + i) + "'");
                // The first invalid formId aborts the whole creation. Nothing is built or saved.
                if (err != null) return err;
            }
        }

        JSONObject process = buildEmptyProcess();

        // ── Participants ────────────────────────────────────────────────
        JSONArray participantDefs = new JSONArray();
        List<String> participantIds    = new ArrayList<>();
        List<String> participantLabels = new ArrayList<>();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null) continue;
            // Fallback ids use the array index, counting skipped null slots. The second entry
            // without an id becomes "participant_1".
            String pid    = p.optString("id", "participant_" + i);
            String plabel = p.optString("label", pid);
            participantDefs.put(buildParticipant(pid, plabel));
            participantIds.add(pid);
            participantLabels.add(plabel);
        }
        setParticipants(process, participantDefs);

        // ── Package / WorkflowProcess metadata ─────────────────────────
        String appPackageId = "";
        // The new process keeps the package id of the document already open. Only when there is
        // none does the package take processId.
        try { appPackageId = getCurrentProcess().getJSONObject("xpdl")
                .getJSONObject("Package").optString("-Id", ""); } catch(Exception ignored) {}

        JSONObject pkg = process.getJSONObject("xpdl").getJSONObject("Package");
        pkg.put("-Name", processName);
        pkg.put("-Id", appPackageId.isEmpty() ? processId : appPackageId);

        JSONObject wp = getWorkflowProcess(process);
        wp.put("-Name", processName);
        wp.put("-Id", processId);

        // By default any logged-in user may start the process.
        process.getJSONObject("participants").put(
            processId + "::processStartWhiteList",
            new JSONObject()
                .put("type", "role")
                .put("value", "loggedInUser")
                .put("properties", new JSONObject()));

        // ── DataFields (process variables) ─────────────────────────────
        // Auto-inject 'status' when any activity carries approvalStatuses
        // and the AI did not already declare it.
        boolean anyApprovalActivity = false;
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && parseJsonArray(a.optString("approvalStatuses", "[]")).length() > 0) {
                anyApprovalActivity = true;
                break;
            }
        }
        boolean statusVarDeclared = false;
        for (int i = 0; i < variables.length(); i++) {
            if ("status".equals(variables.optString(i))) { statusVarDeclared = true; break; }
        }

        JSONArray dataFields = new JSONArray();
        // The auto-added "status" field is placed before the declared variables. It is skipped
        // when "status" is already among them.
        if (anyApprovalActivity && !statusVarDeclared) {
            dataFields.put(buildDataField("status"));
        }
        for (int i = 0; i < variables.length(); i++) {
            String vid = variables.optString(i);
            if (vid != null && !vid.isEmpty()) dataFields.put(buildDataField(vid));
        }
        wp.put("DataFields", new JSONObject().put("DataField", dataFields));

        // ── Auto-continue setting for the start form ──
        boolean startAutoContinue = computeAutoContinue(activities, transitions);

        // ── Activities ──────────────────────────────────────────────────
        JSONArray activityDefs = new JSONArray();
        int xPos = 100;
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;

            String aid           = a.optString("id");
            String aname         = a.optString("name", aid);
            String type          = a.optString("type", "task");
            // Use first participant by default
            String pid           = a.optString("participantId", participantIds.isEmpty() ? "" : participantIds.get(0));

            // Lane y position follows the participant's index
            int pidIdx = participantIds.indexOf(pid);
            // An unknown participant maps to lane 0. Lane index 2 gives y = 75 + 2 * 120 = 315.
            int y = 75 + (Math.max(0, pidIdx) * 120);

            // x is advanced before use, so the first activity sits at 280, the next at 460, and so
            // on in steps of 180.
            xPos += 180;

            JSONObject activityJson;

            if ("route".equals(type)) {
                JSONArray outTrans = parseJsonArray(a.optString("outTransitions", "[]"));
                activityJson = buildRoute(aid, aname, pid, outTrans, xPos, y);
            } else if ("tool".equals(type)) {
                activityJson = buildToolActivity(aid, aname, pid, xPos, y);
            } else if ("start".equals(type)) {
                activityJson = buildStartActivity(aid, aname, pid, xPos, y);
            } else if ("end".equals(type)) {
                activityJson = buildEndActivity(aid, aname, pid, xPos, y);
            } else {
                activityJson = buildUserTask(aid, aname, pid, xPos, y);
            }
            activityDefs.put(activityJson);

            // ── activityForms / activityPlugins ──────────────────────
            String formId          = a.optString("formId", "");
            JSONArray  approvalStatuses = parseJsonArray(a.optString("approvalStatuses", "[]"));
            boolean rdOnly         = "true".equalsIgnoreCase(a.optString("readOnly", ""));
            boolean enClarify      = "true".equalsIgnoreCase(a.optString("enableClarification", ""));
            String  clarifyAct     = a.optString("clarificationActivity", "");
            boolean enReassign     = "true".equalsIgnoreCase(a.optString("enableReassignment", ""));
            String  reassignAct    = a.optString("reassignmentActivity", "");
            String  toolClassName  = a.optString("toolClassName", "");
            JSONObject toolProperties = parseJsonObject(a.optString("toolProperties", "{}"));

            // activityForms key format: "processId::activityId" (normal) or "processId::runProcess" (start)
            String key = "start".equals(type) ? processId + "::runProcess" : processId + "::" + aid;

            if (!formId.isEmpty()) {
                // Start activity: autoContinue as computed above
                process.getJSONObject("activityForms").put(key,
                        buildActivityForm(formId, "start".equals(type) && startAutoContinue));
                // Only user tasks get an assignment plugin
                if ("task".equals(type)) {
                    // An assignment plugin is only added for a user task that has a form. Approval
                    // handling is on only when approvalStatuses is non-empty.
                    process.getJSONObject("activityPlugins").put(key,
                        buildAssignmentPlugin(!approvalStatuses.isEmpty(), approvalStatuses, "status", rdOnly, enClarify, clarifyAct, enReassign, reassignAct));
                }
            } else if ("start".equals(type)) {
                // A start activity without a form still gets a form entry, so its autoContinue
                // setting is recorded.
                process.getJSONObject("activityForms").put(key, buildActivityForm("", startAutoContinue));
            }

            // Tool activities get their tool plugin
            if ("tool".equals(type) && !toolClassName.isEmpty()) {
                process.getJSONObject("activityPlugins").put(key,
                        buildToolPlugin(toolClassName, toolProperties));
            }
        }
        wp.put("Activities", new JSONObject().put("Activity", activityDefs));

        // ── Transitions ─────────────────────────────────────────────────
        JSONArray transitionDefs = new JSONArray();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            transitionDefs.put(buildTransition(
                    t.optString("id", "transition_" + i),
                    t.optString("from"),
                    t.optString("to"),
                    t.optString("label", "")));
        }
        // wp holds this same transitionDefs array. Any in-place change the layers below make to it
        // therefore shows up in the saved document.
        wp.put("Transitions", new JSONObject().put("Transition", transitionDefs));

        // ── [Layer 2] Deduplicate transitions ──
        deduplicateTransitions(transitionDefs);

        // ── [Layer 3] Auto-connect start→first node when AI omitted the transition ──
        autoWireStartToFirstNode(activities, activityDefs, transitionDefs, participantIds);

        // ── [Layer 3b] Collapse redundant routes out of the start ────────────
        collapseRedundantStartRoutes(activities, activityDefs, transitionDefs);

        // ── [Layer 4] Ensure an end event always exists ──────────────────────
        autoCreateEndIfMissing(process, processId, activities, activityDefs,
                               transitionDefs, participantIds, xPos);

        // ── [Layer 5] Auto-generate route rules ──────
        autoGenerateRouteRules(process, processId, activities, activityDefs, transitionDefs);

        // ── [Layer 6] Fix transition restrictions ─────────────────
        fixTransitionRestrictions(activityDefs, transitionDefs);

        // ── ExtendedAttributes (visual ordering) ────────────────────────
        // Rebuild participant order and start/end event attrs
        String participantOrder = String.join(";", participantIds);
        // The first built activity is taken as the start of the graph, so activity order in the
        // input matters.
        String startActivityId  = activityDefs.length() > 0
                ? activityDefs.getJSONObject(0).optString("-Id") : "";
        String firstPid = participantIds.isEmpty() ? "" : participantIds.get(0);
        String lastPid  = participantIds.isEmpty() ? "" : participantIds.get(participantIds.size() - 1);

        // Collect end-type activity ids
        List<String[]> endActivities = new ArrayList<>();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && "end".equals(a.optString("type", ""))) {
                String eid = a.optString("id", "");
                String epid = a.optString("participantId", lastPid);
                // An end activity without a participant, or with an empty one, is placed in the
                // last participant's lane.
                if (epid.isEmpty()) epid = lastPid;
                if (!eid.isEmpty()) {
                    endActivities.add(new String[]{eid, epid});
                }
            }
        }

        JSONArray extAttrs = new JSONArray();
        extAttrs.put(buildExtAttr("JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER", participantOrder));
        if (!startActivityId.isEmpty()) {
            extAttrs.put(buildExtAttr("JaWE_GRAPH_START_OF_WORKFLOW",
                    "JaWE_GRAPH_PARTICIPANT_ID=" + firstPid
                    + ",CONNECTING_ACTIVITY_ID=" + startActivityId
                    + ",X_OFFSET=100,Y_OFFSET=80"
                    + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL,TYPE=START_DEFAULT"));
        }
        // One END_DEFAULT entry per end activity
        int endXOffset = xPos + 180;
        for (String[] endEntry : endActivities) {
            extAttrs.put(buildExtAttr("JaWE_GRAPH_END_OF_WORKFLOW",
                    "JaWE_GRAPH_PARTICIPANT_ID=" + endEntry[1]
                    + ",CONNECTING_ACTIVITY_ID=" + endEntry[0]
                    + ",X_OFFSET=" + endXOffset + ",Y_OFFSET=80"
                    + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL,TYPE=END_DEFAULT"));
        }
        wp.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", extAttrs));

        postProcessTransitions(process);

        // In a multi-process app, merge the new process into the package as a
        // sibling process. Its id must not collide with an existing process —
        // return a tool error the model can react to.
        JSONObject result = process;
        // multiProcess was set by selectTargetProcess from the document open before this call. So
        // a create in a multi-process app adds a sibling process instead of replacing the package.
        if (multiProcess) {
            // A null return means processId collides with an existing process. In that case
            // nothing is saved and the target is left unchanged.
            result = mergeIntoPackage(getCurrentProcess(), process, processId);
            if (result == null) {
                return "Error: process id '" + processId + "' is already used by another process in this "
                        + "app (" + getProcessIds(getCurrentProcess()) + "). Call create_process again with "
                        + "a different processId, or edit that process by passing processId='" + processId
                        + "' to the edit tools.";
            }
            // The new process becomes this run's target, so later edit calls in the same reply
            // apply to it without naming it.
            runProcessId = processId;
            targetProcessId = processId;
        }
        // Saved before the structural check, so the built process is kept even
        // when the check reports errors.
        saveResult(result);

        // ── [Structural Validation] ──────────────────────────────────────
        // Check for structural mistakes and return a detailed error to the AI
        // so it can self-correct in the next turn.
        {
            // Only the newly built process is checked, not the merged package. The result was
            // already saved above, so returning this error does not discard the process.
            String structuralError = validateProcessStructure(process, activityDefs, transitionDefs);
            if (structuralError != null) {
                return structuralError;
            }
        }

        // Return a compact acknowledgement — NOT the full process definition.
        StringBuilder summary = new StringBuilder();
        summary.append("Process created.");

        return createAck(summary.toString());
    }

}
