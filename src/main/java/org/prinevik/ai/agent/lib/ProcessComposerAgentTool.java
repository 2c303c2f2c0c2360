/*
 * Lets a language model build and edit workflow processes kept as XPDL-shaped JSON, together with
 * the activityForms, activityPlugins and participants maps keyed "processId::id". getFunctions
 * declares the callable functions. execute passes each call through
 * ComposerPluginPolicy.guardToolCall to run, which picks the target WorkflowProcess and then lets
 * dispatch hand the call to one exec* handler. Handlers edit the JSON in place and store it with
 * saveResult in the CURRENT_PROCESS and RESULT_HOLDER thread locals, so the next call in the same
 * thread starts from the edited model. The instance fields targetProcessId, runProcessId,
 * multiProcess and processChanged carry the process choice and the change flag between calls.
 * After a call that saved a change, findStructureIssues checks the whole process and any problems
 * are appended to the reply.
 */
package org.prinevik.ai.agent.lib;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Function;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import java.util.stream.Collectors;
import java.time.Instant;
import com.github.underscore.lodash.U;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Hidden agent tool whose functions share state between calls: the process model in thread locals
 * and the chosen process in instance fields. isParallelSafe reports false, so calls on one
 * instance are expected to run one after another.
 */
public class ProcessComposerAgentTool extends AgentToolAbstract {

    /**
     * Working process model for the current thread. getCurrentProcess reads it before falling back
     * to the currentProcess property, and saveResult replaces it after every successful edit.
     * Handlers mutate the returned object in place, so a change is visible to later calls even
     * before saveResult runs.
     */
    public static final ThreadLocal<JSONObject> CURRENT_PROCESS = new ThreadLocal<>();
    /**
     * Holds the same object that saveResult puts into CURRENT_PROCESS. Within this class it is
     * only written, never read; it is handed to ComposerPluginPolicy.guardToolCall together with
     * CURRENT_PROCESS.
     */
    public static final ThreadLocal<JSONObject> RESULT_HOLDER   = new ThreadLocal<>();
    /**
     * Palette data keyed by plugin class name. Each value may carry label, propertyOptions and
     * properties. get_tool_plugins and get_tool_details read it; when it is null or empty they
     * return a fixed fallback list or an error.
     */
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS = new ThreadLocal<>();
    /**
     * App forms, datalists and processes returned by get_app_context. The value is copied before
     * packageProcesses is added, so the thread-local object itself is never changed here.
     */
    public static final ThreadLocal<JSONObject> APP_CONTEXT      = new ThreadLocal<>();

    /**
     * Horizontal distance in pixels between neighbouring nodes. For example, nextActivityXY
     * returns the rightmost x plus 180, and create_process places its first activity at 100 + 180
     * = 280.
     */
    private static final int X_STEP = 180;
    private static final String CN_ASSIGNMENT_FORM_ACTIONS = "org.prinevik.process.AssignmentFormActions";
    private static final String CN_RULES_DECISION_PLUGIN   = "org.prinevik.apps.app.lib.RulesDecisionPlugin";
    private static final String EMAIL_TOOL_CLASS    = "org.prinevik.apps.app.lib.EmailTool";
    /**
     * Plugin property keys that count as a recipient for an email tool. findStructureIssues
     * reports an email tool plugin when every one of these keys is blank.
     */
    private static final String[] EMAIL_RECIPIENT_KEYS = {"to", "toSpecific", "toParticipantId", "cc", "bcc"};

    /**
     * Operation names listed in the mutate_process description. The error message in the default
     * branch of execMutateProcess spells out the same list separately, so adding an operation
     * means changing the switch, this constant and that message together.
     */
    private static final String MUTATE_OPERATIONS =
            "rename_activity, rename_participant, move_activity, remove_activity, remove_transition, " +
            "remove_participant, set_start, update_form_assignment";

    /**
     * Allow-list of XPDL keys patch_element may set, by element kind as returned by
     * getElementKind. Route, Start and End nodes are activities and share the activity list; for
     * them a Performer key is refused later in execPatchElement.
     */
    private static final Map<String, String[]> PATCHABLE_XPDL_KEYS = new HashMap<>();
    static {
        PATCHABLE_XPDL_KEYS.put("activity",    new String[]{"-Name", "Description", "Limit", "Performer"});
        PATCHABLE_XPDL_KEYS.put("participant", new String[]{"-Name", "Description"});
        PATCHABLE_XPDL_KEYS.put("transition",  new String[]{"-Name", "Description", "Condition"});
    }

    // Unicode characters that look like a hyphen
    private static final String DASH_LOOKALIKES = "\u2010\u2011\u2012\u2013\u2014\u2015\u2212\ufe58\ufe63\uff0d";

    private final static String PROCESS_ID_PARAM_DESCRIPTION =
            "Optional. Id of the process to edit when the app has more than one process (see get_app_context " +
            "packageProcesses). Omit it to edit the process open on the canvas. Once given, later calls in this " +
            "reply keep editing that process until another processId is given.";

    /**
     * Id of the WorkflowProcess that getWorkflowProcess returns, and so of the process every
     * handler edits. It is null in a single-process package, where the first or only process is
     * used. It is set by selectTargetProcess and by create_process after a merge.
     */
    private String targetProcessId;
    /**
     * Process chosen earlier on this instance. A call without processId keeps editing it.
     * selectTargetProcess replaces it when a new processId is named or when it no longer exists in
     * the package.
     */
    private String runProcessId;
    /**
     * True when the package held more than one WorkflowProcess at the last selection. It decides
     * whether createAck reports the processId and whether create_process merges the new process
     * into the package instead of replacing it.
     */
    private boolean multiProcess;
    /**
     * Set by saveResult and cleared by run before each dispatch. run appends the structure check
     * only when this is true, so read-only calls and calls that returned an error before saving
     * get no validation block.
     */
    private boolean processChanged;

    // Keys known on each kind of XPDL element
    private static final Set<String> XPDL_ACTIVITY_KEYS;
    private static final Set<String> XPDL_TRANSITION_KEYS;
    private static final Set<String> XPDL_PARTICIPANT_KEYS;
    private static final Set<String> XPDL_EXT_ATTR_KEYS;
    static {
        // Keys that findXpdlIssues accepts on each kind of element; any other key is reported as
        // not being an XPDL property. As elsewhere in this class, keys starting with '-' are XML
        // attributes, "#text" is element text and "-self-closing" marks an empty element in the
        // JSON form that U.jsonToXml converts.
        XPDL_ACTIVITY_KEYS = new HashSet<>(Arrays.asList(new String[]{"-Id", "-Name", "Description", "Limit", "Route",
                "Implementation", "BlockActivity", "Performer", "StartMode", "FinishMode", "Priority", "Deadline",
                "SimulationInformation", "Icon", "Documentation", "TransitionRestrictions", "ExtendedAttributes",
                "-self-closing"}));
        XPDL_TRANSITION_KEYS = new HashSet<>(Arrays.asList(new String[]{"-Id", "-From", "-To", "-Name", "Condition",
                "Description", "ExtendedAttributes", "-self-closing"}));
        XPDL_PARTICIPANT_KEYS = new HashSet<>(Arrays.asList(new String[]{"-Id", "-Name", "ParticipantType",
                "Description", "ExtendedAttributes", "-self-closing"}));
        XPDL_EXT_ATTR_KEYS = new HashSet<>(Arrays.asList(new String[]{"-Name", "-Value", "-self-closing", "#text"}));
    }

    @Override
    public String getName() {
        return "ProcessComposerAgentTool";
    }

    @Override
    public String getVersion() {
        // The version string is looked up in the agent message bundle under the AgentBuilder class
        // name, so this tool reports the same version as the agent builder.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return "Process Composer";
    }

    public String getDescription() {
        return "Creates and modifies Prinevik process builder JSON (XPDL-based).";
    }

    @Override
    public String getPropertyOptions() {
        // An empty JSON array: the tool has no configurable properties. Its inputs come from
        // thread locals and from properties such as currentProcess, activeProcessId and
        // availableForms, read with getPropertyString.
        return "[]";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-project-diagram\"></i>";
    }

    @Override
    public Boolean isHidden() {
        // The tool is hidden from the plugin list; it is used through the agent's own function
        // calls.
        return true;
    }

    @Override
    public boolean isParallelSafe() {
        // Calls must not run in parallel, because the selected process and processChanged are
        // instance fields, and the model lives in thread locals that each call reads and
        // overwrites.
        return false;
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Name</dt><dd>ProcessComposerAgentTool</dd><dt>Description</dt>" +
               "<dd>Creates and modifies Prinevik process builder JSON (XPDL-based).</dd></dl></div>";
    }

    /**
     * Each Function name must match a case label in dispatch, or the call ends as "Unknown
     * function". Every parameter is a string; array and object values are sent as JSON text and
     * parsed by parseJsonArray or parseJsonObject in the handlers. Editing functions get the
     * shared processId parameter through addProcessIdParameter, which run reads before any handler
     * runs.
     */
    @Override
    public Functions getFunctions() {
        Functions fns = new Functions();

        // create_process builds a whole process from scratch in execCreateProcess. Its processId
        // names the new process rather than selecting one to edit, so run passes an empty id to
        // selectTargetProcess for this call.
        Function cp = new Function(
            "create_process",
            "Create a brand-new process with participants, activities, routes, transitions, variables, " +
            "activity forms and plugins. Returns the complete process JSON."
        );
        cp.addParameter("processName", Function.ParameterType.STRING, "Human-readable process name (e.g. \"Procurement Approval System\")");
        cp.addParameter("processId",   Function.ParameterType.STRING, "Snake_case process ID (e.g. \"procurement_approval_system\")");
        cp.addParameter("participants", Function.ParameterType.STRING,
            "JSON array of participant objects: [{\"id\":\"...\",\"label\":\"...\"}]. Order matters for swim-lane layout.");
        cp.addParameter("activities",  Function.ParameterType.STRING,
            "JSON array of activity objects. Fields: id, name, type (task|route|tool|start|end), " +
            "participantId, formId (task only), approvalStatuses (task only, e.g. [\"Approved\",\"Rejected\"]), " +
            "readOnly (task only — \"true\" for APPROVER activities where the assigned user reviews but should not " +
            "edit the form; omit or \"\" for SUBMITTER activities), " +
            "enableClarification (task only — \"true\" to add Clarify button), " +
            "clarificationActivity (task only — activity ID to return to on clarification), " +
            "enableReassignment (task only — \"true\" to add Reassign button), " +
            "reassignmentActivity (task only — activity ID that handles re-assignment), " +
            "toolClassName (tool only — exact className from paletteElements, e.g. \"org.prinevik.apps.app.lib.EmailTool\"), " +
            "toolProperties (tool only — JSON object of plugin config). " +
            "route type: add outTransitions array. start/end type: no extra fields needed."
        );
        cp.addParameter("transitions", Function.ParameterType.STRING,
            "JSON array of transition objects: [{\"id\":\"...\",\"from\":\"...\",\"to\":\"...\",\"label\":\"...\"}]. " +
            "For route splits also include condition label."
        );
        cp.addParameter("variables",   Function.ParameterType.STRING,
            "JSON array of workflow variable IDs (strings), e.g. [\"status\",\"amount\"]. " +
            "Always include variables referenced in route conditions."
        );
        fns.add(cp);

        // add_participant reuses a package participant with the same id and only adds it to this
        // process's lane order.
        Function ap = new Function(
            "add_participant",
            "Add a new swim-lane participant to the existing process. Participants are " +
            "shared by every process of the app: an existing participant id is reused and " +
            "only added as a lane of this process."
        );
        ap.addParameter("participantId",    Function.ParameterType.STRING, "Snake_case participant ID");
        ap.addParameter("participantLabel", Function.ParameterType.STRING, "Human-readable participant name");
        addProcessIdParameter(ap);
        fns.add(ap);

        Function aa = new Function(
            "add_activity",
            "Add a user-task activity (human step) to the process under the given participant."
        );
        aa.addParameter("activityId",      Function.ParameterType.STRING, "Snake_case activity ID");
        aa.addParameter("activityName",    Function.ParameterType.STRING, "Human-readable activity name");
        aa.addParameter("participantId",   Function.ParameterType.STRING, "ID of the participant swim lane");
        aa.addParameter("formId",          Function.ParameterType.STRING, "Form ID to attach to this activity (empty string if none)");
        aa.addParameter("approvalStatuses", Function.ParameterType.STRING,
            "JSON array of approval status strings e.g. [\"Approved\",\"Rejected\"]. Empty array for informational/submitter steps.");
        aa.addParameter("readOnly",    Function.ParameterType.STRING,
            "\"true\" if this activity is for an APPROVER who reviews but should not edit the form. \"\" or omit for submitters/requestors who fill the form.");
        aa.addParameter("enableClarification", Function.ParameterType.STRING,
            "\"true\" to add a Clarify button. \"\" to disable.");
        aa.addParameter("clarificationActivity", Function.ParameterType.STRING,
            "Activity ID to return to on clarification (required when enableClarification is \"true\").");
        aa.addParameter("enableReassignment", Function.ParameterType.STRING,
            "\"true\" to add a Reassign button. \"\" to disable.");
        aa.addParameter("reassignmentActivity", Function.ParameterType.STRING,
            "Activity ID that handles the re-assignment flow.");
        addProcessIdParameter(aa);
        fns.add(aa);

        // add_route places a Route activity; its outgoing transitions are added with
        // add_transition, and fixTransitionRestrictions keeps the route's Split in line with them.
        Function ar = new Function("add_route", "Add a decision/gateway route (XOR split) to the process.");
        ar.addParameter("routeId",    Function.ParameterType.STRING, "Snake_case route ID");
        ar.addParameter("routeName",  Function.ParameterType.STRING, "Human-readable route name");
        ar.addParameter("participantId", Function.ParameterType.STRING, "ID of the participant swim lane");
        ar.addParameter("outTransitions", Function.ParameterType.STRING,
            "JSON array of outgoing transition IDs this route will split into, e.g. [\"transition_a\",\"transition_b\"]");
        addProcessIdParameter(ar);
        fns.add(ar);

        // add_tool_activity connects the new node only when connectFrom or connectTo is given;
        // otherwise the reply tells the model to wire it by hand.
        Function at = new Function(
            "add_tool_activity",
            "Add an automated tool activity (green node). Always use exact className from paletteElements. " +
            "Use connectFrom/connectTo to auto-wire transitions."
        );
        at.addParameter("activityId",      Function.ParameterType.STRING, "Snake_case activity ID");
        at.addParameter("activityName",    Function.ParameterType.STRING, "Human-readable activity name");
        at.addParameter("participantId",   Function.ParameterType.STRING, "ID of the participant swim lane");
        at.addParameter("toolClassName",   Function.ParameterType.STRING,
            "Exact className from paletteElements (e.g. \"org.prinevik.apps.app.lib.EmailTool\"). Empty string if none found.");
        at.addParameter("toolProperties",  Function.ParameterType.STRING,
            "JSON of tool config properties. Use {} for defaults. Examples: " +
            "EmailTool→{\"toParticipantId\":\"...\",\"subject\":\"...\",\"message\":\"...\"}, " +
            "JsonTool→{\"url\":\"...\",\"requestType\":\"GET\"}, " +
            "AgentProcessTool→{\"agent\":{\"className\":\"AI-<agentId>\",\"properties\":{}},\"runMode\":\"sync\"}");
        at.addParameter("connectFrom",     Function.ParameterType.STRING,
            "Source node ID to auto-wire a transition into this tool. Empty string to connect manually.");
        at.addParameter("connectTo",       Function.ParameterType.STRING,
            "Target node ID to auto-wire a transition from this tool. Empty string to connect manually.");
        addProcessIdParameter(at);
        fns.add(at);

        // add_subprocess_activity writes an XPDL SubFlow whose -Id is subprocessId; the handler
        // does not check that id against the package.
        Function as = new Function(
            "add_subprocess_activity",
            "Add a sub-process activity that calls another process by ID (XPDL SubFlow). " +
            "Use connectFrom/connectTo to auto-wire transitions. This tool does not check " +
            "the referenced process ID, but Prinevik rejects the deploy unless it is an " +
            "existing process in this app — create the child process first. The step is " +
            "added to the process being edited (processId), never to the called process."
        );
        as.addParameter("activityId",     Function.ParameterType.STRING, "Snake_case activity ID");
        as.addParameter("activityName",   Function.ParameterType.STRING, "Human-readable activity name");
        as.addParameter("participantId",  Function.ParameterType.STRING, "ID of the participant swim lane");
        as.addParameter("subprocessId",   Function.ParameterType.STRING, "ID of the process to call.");
        as.addParameter("execution",      Function.ParameterType.STRING,
            "\"SYNCHR\" (wait for the sub-process to finish, default) or \"ASYNCHR\" (fire and continue).");
        as.addParameter("connectFrom",    Function.ParameterType.STRING,
            "Source node ID to auto-wire a transition into this sub-process. Empty string to connect manually.");
        as.addParameter("connectTo",      Function.ParameterType.STRING,
            "Target node ID to auto-wire a transition from this sub-process. Empty string to connect manually.");
        addProcessIdParameter(as);
        fns.add(as);

        // add_transition refuses a second transition between the same source and target and a
        // transition whose endpoints are not activities; a re-add with identical routing is
        // answered as a success.
        Function atr = new Function(
            "add_transition",
            "Connect two activities/routes with a transition arrow. Only one transition may join the " +
            "same two nodes: an identical one is reused, a second differently-routed one is refused " +
            "(use add_end_node to end another branch)."
        );
        atr.addParameter("transitionId", Function.ParameterType.STRING, "Unique transition ID");
        atr.addParameter("fromId",       Function.ParameterType.STRING, "Source activity/route ID");
        atr.addParameter("toId",         Function.ParameterType.STRING, "Target activity/route ID");
        atr.addParameter("label",        Function.ParameterType.STRING, "Transition label / condition string (empty string for unconditional)");
        atr.addParameter("type",          Function.ParameterType.STRING,
            "Optional. One of: CONDITION, OTHERWISE, EXCEPTION, DEFAULTEXCEPTION. Empty string for a " +
            "normal transition. Use EXCEPTION to route a set_activity_deadline's timeout to an " +
            "escalation/reminder activity.", false);
        atr.addParameter("exceptionName", Function.ParameterType.STRING,
            "Required when type is EXCEPTION. Must exactly match the ExceptionName set_activity_deadline " +
            "returned (the pattern is \"<activityId>_deadline\") so the deadline has somewhere to route " +
            "when it fires.", false);
        atr.addParameter("condition",     Function.ParameterType.STRING,
            "Used only when type is CONDITION: a plain comparison of workflow variables and literals, " +
            "e.g. status == 'Approved' && amount > 1000. No dots, function calls, brackets or " +
            "assignments — anything else is refused, because the engine runs it as JavaScript.", false);
        addProcessIdParameter(atr);
        fns.add(atr);

        // add_end_node creates an End node with its own END marker; with connectFrom it also adds
        // a plain transition into it.
        Function ae = new Function(
            "add_end_node",
            "Add an End node (the terminal red dot) to the process. Every branch that finishes " +
            "the process needs an End node of its own — two transitions may never join the same " +
            "two nodes. Pass connectFrom to wire the branch into it with a plain transition; for a " +
            "decision-route branch that needs a condition or OTHERWISE type, leave connectFrom empty " +
            "and call add_transition afterwards."
        );
        ae.addParameter("endId",         Function.ParameterType.STRING,
            "Snake_case id of the End node, e.g. \"end_rejected\"");
        ae.addParameter("participantId", Function.ParameterType.STRING,
            "Swim lane of the End node — the lane of the activity that leads to it. Empty string to " +
            "use that activity's lane.");
        ae.addParameter("connectFrom",   Function.ParameterType.STRING,
            "Id of the activity/route whose branch ends here. Empty string to connect it later with add_transition.");
        addProcessIdParameter(ae);
        fns.add(ae);

        Function cf = new Function(
            "configure_activity_form",
            "Assign a form to an activity (sets activityForms entry)."
        );
        addProcessIdParameter(cf);
        cf.addParameter("activityId", Function.ParameterType.STRING, "Activity ID");
        cf.addParameter("formId",     Function.ParameterType.STRING, "Form definition ID");
        fns.add(cf);

        Function cp2 = new Function(
            "configure_activity_plugin",
            "Configure the AssignmentFormActions plugin for a user-task activity."
        );
        addProcessIdParameter(cp2);
        cp2.addParameter("activityId",              Function.ParameterType.STRING, "Activity ID");
        cp2.addParameter("enableApproval",           Function.ParameterType.STRING, "\"true\" to show Approve/Reject buttons instead of plain Submit, \"\" to hide");
        cp2.addParameter("approvalStatuses",         Function.ParameterType.STRING, "JSON array of status strings e.g. [\"Approved\",\"Rejected\"]");
        cp2.addParameter("workflowVariable",         Function.ParameterType.STRING, "Workflow variable ID that stores the selected status (usually \"status\")");
        cp2.addParameter("readOnly",                 Function.ParameterType.STRING, "\"true\" for approvers (view-only). \"\" for submitters.");
        cp2.addParameter("enableClarification",       Function.ParameterType.STRING, "\"true\" to add a Clarify button. \"\" to disable.");
        cp2.addParameter("clarificationActivity",     Function.ParameterType.STRING, "Activity ID to return to on clarification.");
        cp2.addParameter("enableReassignment",        Function.ParameterType.STRING, "\"true\" to add a Reassign button. \"\" to disable.");
        cp2.addParameter("reassignmentActivity",      Function.ParameterType.STRING, "Activity ID that handles the re-assignment flow.");
        fns.add(cp2);

        Function crr = new Function("configure_route_rules", "Set conditions on a route (RulesDecisionPlugin).");
        addProcessIdParameter(crr);
        crr.addParameter("routeId", Function.ParameterType.STRING, "Route activity ID");
        crr.addParameter("rules",   Function.ParameterType.STRING,
            "JSON array of rule objects: [{\"variable\":\"...\",\"operation\":\"==\",\"value\":\"...\",\"transitionId\":\"...\"}]. " +
            "Last rule is used as the 'else' default."
        );
        fns.add(crr);

        Function awv = new Function("add_workflow_variable", "Add a workflow variable (DataField) to the process.");
        awv.addParameter("variableId", Function.ParameterType.STRING, "Variable ID (snake_case)");
        addProcessIdParameter(awv);
        fns.add(awv);

        // mutate_process bundles several edits selected by the operation name; each operation
        // reads its own fields from the payload JSON.
        Function mp = new Function(
            "mutate_process",
            "Generic patch operation on the process JSON. Operations: " + MUTATE_OPERATIONS + ". " +
            "remove_activity also removes the activity's transitions and form/plugin mappings, and " +
            "moves or removes the Start/End node connected to it — reconnect its neighbours with " +
            "add_transition when the flow should continue (A -> B -> C without B becomes A -> C). " +
            "remove_participant is refused while activities are still in its lane. set_start connects " +
            "the Start node to targetId. move_activity moves targetId to another swim lane (its " +
            "performer): payload {\"participantId\":\"...\"} — add a new lane first with add_participant."
        );
        mp.addParameter("operation", Function.ParameterType.STRING,
            "One of: " + MUTATE_OPERATIONS);
        mp.addParameter("targetId",  Function.ParameterType.STRING, "ID of the element to operate on");
        mp.addParameter("payload",   Function.ParameterType.STRING,
            "JSON object with operation-specific fields (e.g. {\"newName\":\"...\"} or {\"formId\":\"...\"})");
        addProcessIdParameter(mp);
        fns.add(mp);

        // patch_element validates every requested key before changing anything, so a refused key
        // leaves the process untouched.
        Function patchEl = new Function(
            "patch_element",
            "Fallback: change simple properties of a process element by id. xpdlProperties sets only: " +
            "activity/route -Name, Description, Limit, Performer (task/tool only — moves it to that " +
            "swim lane, like mutate_process move_activity); participant -Name, Description; " +
            "transition -Name (label), Description, Condition. Anything else is refused — lanes, " +
            "wiring, routes and deadlines have dedicated tools. Use pluginProperties for plugin " +
            "config of an activity (user task or tool). " +
            "Also invoke when the user asks for a process property not handled by dedicated tools."
        );
        patchEl.addParameter("elementId",          Function.ParameterType.STRING,
            "ID of the activity, participant, route, or transition to patch.");
        patchEl.addParameter("xpdlProperties",     Function.ParameterType.STRING,
            "JSON of the XPDL properties to set, spelled with a plain ASCII hyphen. Example: " +
            "{\"-Name\": \"New Name\"}. Omit or {} to skip.");
        patchEl.addParameter("pluginProperties",   Function.ParameterType.STRING,
            "JSON to merge into the element's plugin properties. Example: " +
            "{\"readOnly\": \"true\", \"approveButtonLabel\": \"Approve\"}. Omit or {} to skip.");
        addProcessIdParameter(patchEl);
        fns.add(patchEl);

        // set_activity_deadline writes one Deadline whose ExceptionName is the activity id plus
        // "_deadline"; with escalationActivityId it also adds the matching EXCEPTION transition.
        Function sad = new Function(
            "set_activity_deadline",
            "Set a deadline/timeout on a user-task activity (XPDL Deadline). " +
            "Fires the given amount of time after the activity is activated. " +
            "Use for requests like 'add a 48 hour deadline to Review'."
        );
        sad.addParameter("activityId",               Function.ParameterType.STRING,
            "ID of the activity to set the deadline on.");
        sad.addParameter("durationUnit",              Function.ParameterType.STRING,
            "One of: D (day), h (hour), m (minute), s (second).");
        sad.addParameter("limit",                     Function.ParameterType.STRING,
            "Numeric amount of durationUnit, e.g. \"48\" with durationUnit \"h\" for 48 hours.");
        sad.addParameter("escalationActivityId",      Function.ParameterType.STRING,
            "Strongly recommended. ID of an existing reminder/escalation activity on its own branch " +
            "(e.g. an EmailTool that leads to an End) to route to when the deadline fires. The deadline " +
            "is asynchronous: the overdue task stays open, so never point this at the process's next " +
            "business step. It must not be an activity activityId already has a transition to — only one " +
            "transition may join the same two activities. When given, this call also adds the required " +
            "EXCEPTION-type transition from activityId to it — a deadline with no such transition is a " +
            "dead end: Process Builder flags the activity invalid ('unhandled deadline') because the " +
            "engine has nowhere to go when the timer expires. Create the escalation activity first " +
            "(e.g. add_tool_activity) if it doesn't exist yet. Leave empty only if you will wire the " +
            "EXCEPTION transition yourself via add_transition.", false);
        addProcessIdParameter(sad);
        fns.add(sad);

        // get_tool_plugins lists palette entries without script plugins; the handler falls back to
        // a fixed list when the palette is empty.
        Function gpe = new Function(
            "get_tool_plugins",
            "Compact index of all workflow tool plugins. Skip for known plugins (EmailTool, JsonTool, " +
            "DatabaseUpdateTool, AgentProcessTool). Script plugins (BeanShell) are not available to the composer. Returns simpleName, " +
            "label, className per entry. Use className in add_tool_activity. Call get_tool_details(simpleName) " +
            "for full property details."
        );
        fns.add(gpe);

        Function gte = new Function(
            "get_tool_details",
            "Full property definition for one or more workflow tool plugins by simple class name. " +
            "Batch multiple names in one call. Returns definitions[] with propertyOptions; " +
            "'name' is the plugin config key, 'value' is the default. " +
            "Example: 'emailtool,jsontool'."
        );
        gte.addParameter("simpleNames", Function.ParameterType.STRING,
            "Comma-separated simple class names (case-insensitive). Call get_tool_plugins() first. Example: 'emailtool,jsontool'.");
        fns.add(gte);

        // get_app_context returns the seeded app context plus packageProcesses, which
        // execGetAppContext computes from the current package.
        Function gac = new Function(
            "get_app_context",
            "Return all forms, datalists, and processes in the app. " +
            "Call before choosing a formId for activities, when the user references by name, or when linking a process or datalist. " +
            "forms[] has {id, name, tableName, columnNames[]}. Analyse name, tableName, and purpose to pick the best form. " +
            "packageProcesses[] has {id, name, editing} for every process of the app; editing=true marks the one " +
            "tools change when processId is omitted. " +
            "Never invent form IDs — only use IDs from this response."
        );
        fns.add(gac);

        return fns;
    }



    // ------------------------------------------------------------------ //
    // AgentTool implementation
    // ------------------------------------------------------------------ //

    private static void addProcessIdParameter(Function function) {
        // Shared by the editing functions so the parameter reads the same everywhere. The handlers
        // never read processId themselves: run passes it to selectTargetProcess, which sets
        // targetProcessId before dispatch.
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
        // Runs the call through ComposerPluginPolicy.guardToolCall, passing the CURRENT_PROCESS
        // and RESULT_HOLDER thread locals; run is only invoked through the supplier lambda, so the
        // policy can decide around it.
        return ComposerPluginPolicy.guardToolCall(
                () -> run(toolExecution.getName(), toolExecution.getArguments()),
                null, CURRENT_PROCESS, RESULT_HOLDER);
    }

    /**
     * Routes a tool call to its handler and, after an edit, appends the
     * process structure check to the result.
     */
    String run(String functionName, JSONObject params) {
        // A call with no arguments is treated as an empty argument object, so handlers can use
        // optString without null checks.
        if (params == null) {
            params = new JSONObject();
        }

        try {
            // The model is read before the target is chosen; handlers later reach the chosen
            // WorkflowProcess through getWorkflowProcess, which looks at targetProcessId, so
            // selection must happen before dispatch.
            JSONObject current = getCurrentProcess();

            // Pick the process to edit first. A call that names no process keeps
            // the last target, or falls back to the active one.
            String processError = selectTargetProcess(current,
                    "create_process".equals(functionName) ? "" : params.optString("processId", "").trim());
            // An unknown explicit processId stops the call before any handler runs; nothing is
            // saved and no structure check is added.
            if (processError != null) {
                return processError; // no structural check: the run is unchanged
            }
            // Cleared here so a save made by an earlier call cannot trigger validation of this
            // one.
            processChanged = false;

            // The handler receives the same object that CURRENT_PROCESS holds, when one is set,
            // and edits it in place.
            String result = dispatch(functionName, current, params);

            // Only tool calls that saved a new state are checked, so a failed param
            // lookup doesn't re-report a problem the model already saw.
            if (processChanged && !"create_process".equals(functionName)) {
                // create_process is left out because execCreateProcess already runs
                // validateProcessStructure and returns those issues itself. The check reads
                // CURRENT_PROCESS, which holds what saveResult stored, including a merged package.
                result = withValidation(result, CURRENT_PROCESS.get());
            }

            return result;

        } catch (Exception e) {
            // Any exception from selection, a handler or validation becomes an "Error: ..."
            // string, so the model sees the failure as a tool result instead of the call aborting.
            LogUtil.error(this.getClass().getName(), e, "Error executing " + functionName);
            return "Error: " + e.getMessage();
        }
    }

    /**
     * Maps each function name to its handler. The get_* functions only read data and never call
     * saveResult, so run adds no validation to them.
     */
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
        // Uses creating=false, which skips the two checks findStructureIssues limits to creation:
        // outgoing transitions from End nodes and a missing start form.
        if (process == null) {
            return result;
        }
        List<String> issues;
        try {
            issues = findStructureIssues(process, getActivitiesArray(process),
                    getTransitionsArray(process), false);
        } catch (Exception e) {
            LogUtil.warn(this.getClass().getName(), "Process structure check failed: " + e.getMessage());
            return result;
        }
        if (issues.isEmpty()) {
            return result;
        }

        // Same wording for JSON and plain-text results so the model reads one instruction either
        // way.
        final String note = "The change was applied, but the process now fails these checks and the "
                + "Process Builder will refuse to save it. Fix each one with further tool calls "
                + "before you reply; if a call you were about to make already fixes it, just make that call.";
        try {
            // Replies from createAck and patchError are JSON objects and get a "validation"
            // member. Plain-text replies, such as the "has NO transitions" message of
            // add_tool_activity, fail to parse and take the catch branch.
            JSONObject json = new JSONObject(result); // non-JSON results fall through to plain text
            json.put("validation", new JSONObject()
                    .put("valid", false)
                    .put("note", note)
                    .put("issues", new JSONArray(issues)));
            return json.toString();
        } catch (Exception notJson) {
            // Plain-text form: a blank line, the note, then a numbered list. For two issues "A"
            // and "B" the text ends with "1. A\n2. B\n".
            StringBuilder sb = new StringBuilder(result).append("\n\n").append(note).append("\n");
            for (int i = 0; i < issues.size(); i++) {
                sb.append(i + 1).append(". ").append(issues.get(i)).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Resolves which inner process this run edits.
     * Returns a tool error when an explicitly-named process id does not exist —
     * that is a reason to STOP, not to edit a substitute.
     */
    String selectTargetProcess(JSONObject xpdl, String requestedId) {
        // Example: ids [a, b] with activeProcessId "b". A first call without processId picks b; a
        // call with processId "a" switches to a; later calls without processId stay on a. With one
        // process, targetProcessId is null so getWorkflowProcess returns that process.
        List<String> ids = getProcessIds(xpdl);
        // Recomputed on every call, because create_process can add a process between calls.
        multiProcess = ids.size() > 1;
        if (!multiProcess) {
            targetProcessId = null;
            return null;
        }
        if (requestedId != null && !requestedId.isEmpty()) {
            if (!ids.contains(requestedId)) {
                return "Error: process '" + requestedId + "' does not exist in this app. "
                        + "Processes: " + ids + ". Omit processId to edit the process open on the canvas.";
            }
            runProcessId = requestedId;
        }
        // The earlier choice is dropped when it no longer matches any process id, for example
        // after the package was reloaded.
        if (runProcessId == null || !ids.contains(runProcessId)) {
            // First touch this run (or the run's earlier pick no longer exists):
            // the active process, then the first one.
            String active = getPropertyString("activeProcessId");
            active = active == null ? "" : active.trim();
            // An activeProcessId that names no process of the package falls back to the first
            // process.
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
        // With no context seeded, the reply still carries empty forms, datalists and processes
        // arrays plus a note, so the model gets the same shape either way.
        JSONObject ctx = APP_CONTEXT.get();
        JSONObject result;
        if (ctx == null || ctx.length() == 0) {
            result = new JSONObject();
            result.put("note", "App context not seeded — no form/datalist data available.");
            result.put("forms", new JSONArray());
            result.put("datalists", new JSONArray());
            result.put("processes", new JSONArray());
        } else {
            // Deep copy through toString, so adding packageProcesses does not write into the
            // APP_CONTEXT object.
            result = new JSONObject(ctx.toString());
        }
        // packageProcesses is always computed from the current package, not from the seeded
        // context, so it includes processes added earlier in this run.
        result.put("packageProcesses", describePackageProcesses(getCurrentProcess()));
        return result.toString();
    }

    /** Lists the package's processes and marks the one being edited ("editing"). */
    private JSONArray describePackageProcesses(JSONObject xpdl) {
        // The editing id comes from getWorkflowProcess, which honours targetProcessId. If the
        // package structure is missing, the exception leaves the id empty and no entry is marked
        // editing.
        JSONArray out = new JSONArray();
        String editing;
        try {
            editing = getWorkflowProcess(xpdl).optString("-Id", "");
        } catch (Exception e) {
            editing = "";
        }
        JSONArray wps = getWorkflowProcessArray(xpdl);
        for (int i = 0; i < wps.length(); i++) {
            JSONObject wp = wps.optJSONObject(i);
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
        // The palette keys are class names; each value may hold a label. The fallback list below
        // is used only when the palette is null or empty.
        JSONObject palette = PALETTE_ELEMENTS.get();
        if (palette == null || palette.length() == 0) {
            // Fallback to well-known entries when no palette data is available
            JSONObject result = new JSONObject();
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
            // Script plugins are left out of the listing, so the model is not offered them.
            if (ComposerPluginPolicy.isScriptPlugin(className)) {
                continue;
            }
            JSONObject comp = palette.optJSONObject(className);
            String label = comp != null ? comp.optString("label", className) : className;
            // simpleName is the class name after the last dot, lower-cased. For example
            // "org.prinevik.apps.app.lib.EmailTool" gives "emailtool", the form get_tool_details
            // matches against.
            String simple = extractProcSimpleName(className);
            entries.add(procEntry(simple.toLowerCase(), label, className));
        }
        // Sorted by simpleName so the listing comes out in the same order whatever order the
        // palette keys have.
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
        // Either "simpleNames" or "simpleName" is accepted; an absent or blank value returns an
        // error JSON instead of an empty result.
        if (raw.isEmpty()) {
            return "{\"error\":\"simpleNames is required. Call get_tool_plugins() to see available names.\"}";
        }

        JSONObject palette = PALETTE_ELEMENTS.get();
        if (palette == null || palette.length() == 0) {
            return "{\"error\":\"No palette data available for this session.\"}";
        }

        Map<String, String> simpleToClass = new LinkedHashMap<>();
        for (String className : palette.keySet()) {
            // Lookup keys are lower-cased simple names without spaces. When two classes share a
            // simple name, put overwrites, so the class iterated last is the one returned.
            String simple = extractProcSimpleName(className).toLowerCase().replace(" ", "");
            simpleToClass.put(simple, className);
        }

        String[] tokens = raw.split(",");
        JSONArray definitions = new JSONArray();

        for (String t : tokens) {
            // Each token is trimmed, lower-cased and stripped of dots and spaces, so " EmailTool "
            // and "emailtool." both become "emailtool". Empty tokens, as in "a,,b", are skipped.
            String input = t.trim().toLowerCase().replace(".", "").replace(" ", "");
            if (input.isEmpty()) continue;
            // Each token gives its own entry, either success or error, so one bad name does not
            // hide the others in a batch.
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
            // The reply carries className, label, propertyOptions and the palette's default
            // properties (as defaultProperties), each copied from the palette entry when present.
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
        // Any simple name containing the input counts as a partial match; for example "email"
        // matches "emailtool".
        for (String sn : simpleToClass.keySet()) {
            if (sn.startsWith(input) || sn.contains(input)) {
                partialMatches.add(sn);
            }
        }

        // The error lists every known simple name, sorted, so the model can retry with an exact
        // one.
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

    /**
     * One entry in the shape both the fallback list and the palette listing use.
     */
    private static JSONObject procEntry(String simpleName, String label, String className) {
        JSONObject obj = new JSONObject();
        obj.put("simpleName", simpleName);
        obj.put("label", label);
        obj.put("className", className);
        return obj;
    }

    private JSONObject getCurrentProcess() {
        // A model already stored in this thread wins over the currentProcess property, so edits
        // from earlier calls are not lost to the stored original.
        JSONObject threadState = CURRENT_PROCESS.get();
        if (threadState != null) {
            return threadState;
        }

        String raw = getPropertyString("currentProcess");
        // A missing, blank or literal "null" property starts from an empty process. The result is
        // not cached; CURRENT_PROCESS changes only through saveResult.
        if (raw == null || raw.trim().isEmpty() || raw.equals("null")) {
            return buildEmptyProcess();
        }
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return buildEmptyProcess();
        }
    }

    private void saveResult(JSONObject process) {
        // Marks the call as a change, which makes run append the structure check. Both thread
        // locals get the same object.
        processChanged = true;
        // Keep thread-local state in sync for any code that reads CURRENT_PROCESS
        // within the same request, and hold the result for pickup.
        CURRENT_PROCESS.set(process);
        RESULT_HOLDER.set(process);
    }

    /**
     * Build a small JSON status object to return to the AI instead of the full
     * process definition.
     */
    private String createAck(String message) {
        // Example reply: {"status":"ok","message":"Activity added."}, plus "processId":"p2" when
        // the package has several processes and p2 is being edited.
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
        // Builds a complete process from input-shaped JSON (id, type, participantId, from, to) and
        // converts it to XPDL-shaped definitions (-Id, -From, -To). Repair passes then work on the
        // converted arrays. In a single-process app the new process replaces the stored model; in
        // a multi-process app it is merged in.
        String processName = params.optString("processName", "").trim();
        String processId   = params.optString("processId", "").trim();

        if (processName.isEmpty()) processName = "New Process";
        // An empty processId is derived from the name: "Procurement Approval System" gives
        // "procurement_approval_system".
        if (processId.isEmpty())   processId   = slugify(processName);
        // A given id is slugified too, so "My-Proc!" becomes "my_proc".
        processId = slugify(processId); // sanitize: always valid Prinevik id

        // Each list tolerates a single object, which becomes a one-element array, and malformed
        // JSON, which becomes an empty array.
        JSONArray participants = parseJsonArray(params.optString("participants", "[]"));
        JSONArray activities   = parseJsonArray(params.optString("activities",   "[]"));
        JSONArray transitions  = parseJsonArray(params.optString("transitions",  "[]"));
        JSONArray variables    = parseJsonArray(params.optString("variables",    "[]"));

        // Checked before anything is built, so a refused call leaves no trace in the process.
        String participantError = validateNoSystemParticipant(participants);
        if (participantError != null) {
            return participantError;
        }

        // ── [Layer 1] Normalize node IDs ────────────────────────────────────
        normalizeIds(participants, activities, transitions);

        // ── Validation: check each activity's formId ──
        for (int i = 0; i < activities.length(); i++) {
            // Form ids are checked before the build, so the first unknown formId aborts the call
            // with nothing saved. Activities without an id are named by their index in the
            // message.
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String fid = a.optString("formId", "");
            if (!fid.isEmpty()) {
                String err = validateFormId(fid, "activity '" + a.optString("id", "index " + i) + "'");
                if (err != null) return err;
            }
        }

        // Starts from a fresh model; nothing of the current process except the package id is
        // carried into the new one.
        JSONObject process = buildEmptyProcess();

        // ── Participants ────────────────────────────────────────────────
        JSONArray participantDefs = new JSONArray();
        List<String> participantIds    = new ArrayList<>();
        List<String> participantLabels = new ArrayList<>();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null) continue;
            // A participant without id gets "participant_<index>", and a missing label falls back
            // to the id. Ids from the input have already been slugified by normalizeIds.
            String pid    = p.optString("id", "participant_" + i);
            String plabel = p.optString("label", pid);
            participantDefs.put(buildParticipant(pid, plabel));
            participantIds.add(pid);
            participantLabels.add(plabel);
        }
        setParticipants(process, participantDefs);

        // ── Package / WorkflowProcess metadata ─────────────────────────
        String appPackageId = "";
        // The app's package id is kept, so mappings and other processes stay under the same
        // package. The lookup may fail on a model without that structure, and the id then falls
        // back to processId.
        try { appPackageId = getCurrentProcess().getJSONObject("xpdl")
                .getJSONObject("Package").optString("-Id", ""); } catch(Exception ignored) {}

        JSONObject pkg = process.getJSONObject("xpdl").getJSONObject("Package");
        pkg.put("-Name", processName);
        pkg.put("-Id", appPackageId.isEmpty() ? processId : appPackageId);

        JSONObject wp = getWorkflowProcess(process);
        wp.put("-Name", processName);
        wp.put("-Id", processId);

        // A start whitelist entry keyed under the new process id, so mergeIntoPackage copies it
        // with the other mappings and drops the old one when the same id is replaced.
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
        // A "status" variable is needed when any activity has approval statuses, because those
        // activities get assignment plugins that write to "status".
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
        // Example: one activity with approvalStatuses ["Approved"] and variables ["amount"] gives
        // DataFields "status" then "amount"; if variables already holds "status", it is added only
        // from the variables loop.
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
        // x starts at 100 and grows by X_STEP before each non-null activity, so activities sit at
        // 280, 460, 640 and so on in input order.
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
            // Lane y follows the participant's position: index 2 gives 75 + 240 = 315. An unknown
            // participant (index -1) is drawn in the first lane.
            int y = 75 + (Math.max(0, pidIdx) * 120);

            xPos += X_STEP;

            JSONObject activityJson;

            // Any type other than route, tool, start or end, including a missing one, becomes a
            // user task.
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

            // The start activity's form is keyed "processId::runProcess" and takes the computed
            // autoContinue; other forms use "processId::activityId" with autoContinue false. Only
            // task activities with a form get an assignment plugin, with approval enabled when
            // statuses were given.
            if (!formId.isEmpty()) {
                // Start activity: autoContinue as computed above
                process.getJSONObject("activityForms").put(key,
                        buildActivityForm(formId, "start".equals(type) && startAutoContinue));
                // Only user tasks get an assignment plugin
                if ("task".equals(type)) {
                    process.getJSONObject("activityPlugins").put(key,
                        buildAssignmentPlugin(!approvalStatuses.isEmpty(), approvalStatuses, "status", rdOnly, enClarify, clarifyAct, enReassign, reassignAct));
                }
            } else if ("start".equals(type)) {
                // A start activity without a form still gets a runProcess entry with an empty
                // formId, so the autoContinue flag is recorded.
                process.getJSONObject("activityForms").put(key, buildActivityForm("", startAutoContinue));
            }

            // Tool activities get their tool plugin
            if ("tool".equals(type) && !toolClassName.isEmpty()) {
                // A tool's plugin is written whether or not it has a form, keyed like every other
                // activity mapping.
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
            // Input transitions carry no type here; the label becomes -Name. A transition without
            // id gets "transition_<index>".
            transitionDefs.put(buildTransition(
                    t.optString("id", "transition_" + i),
                    t.optString("from"),
                    t.optString("to"),
                    t.optString("label", "")));
        }
        // The same JSONArray objects are stored in the WorkflowProcess, so the later passes that
        // add, remove or re-point entries in transitionDefs and activityDefs change the stored
        // process directly.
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
        // The Start marker connects to whichever activity is first in activityDefs, so the start
        // activity is expected to be listed first in the input.
        String startActivityId  = activityDefs.length() > 0
                ? activityDefs.getJSONObject(0).optString("-Id") : "";
        String firstPid = participantIds.isEmpty() ? "" : participantIds.get(0);
        String lastPid  = participantIds.isEmpty() ? "" : participantIds.get(participantIds.size() - 1);

        // Collect end-type activity ids
        List<String[]> endActivities = new ArrayList<>();
        // End activities are taken from the input list. An end without participantId, or with an
        // empty one, goes to the last lane.
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && "end".equals(a.optString("type", ""))) {
                String eid = a.optString("id", "");
                String epid = a.optString("participantId", lastPid);
                if (epid.isEmpty()) epid = lastPid;
                if (!eid.isEmpty()) {
                    endActivities.add(new String[]{eid, epid});
                }
            }
        }

        // The process attributes are rebuilt from scratch: participant order, one Start marker and
        // one END marker per input end activity, all at X offset xPos + X_STEP and Y offset 80.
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
        int endXOffset = xPos + X_STEP;
        for (String[] endEntry : endActivities) {
            extAttrs.put(buildExtAttr("JaWE_GRAPH_END_OF_WORKFLOW",
                    "JaWE_GRAPH_PARTICIPANT_ID=" + endEntry[1]
                    + ",CONNECTING_ACTIVITY_ID=" + endEntry[0]
                    + ",X_OFFSET=" + endXOffset + ",Y_OFFSET=80"
                    + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL,TYPE=END_DEFAULT"));
        }
        // Keep the End markers that autoCreateEndIfMissing wrote for the End nodes it added.
        for (Object attr : getProcessExtAttrs(process)) {
            // autoCreateEndIfMissing adds its End nodes only to activityDefs, not to the input
            // list, so the loop above cannot see them; their markers are copied from the
            // attributes it wrote before those are replaced below.
            if ("JaWE_GRAPH_END_OF_WORKFLOW".equals(((JSONObject) attr).optString("-Name"))) extAttrs.put(attr);
        }
        wp.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", extAttrs));

        // Runs after every repair pass, so Splits and Joins describe the final transitions.
        postProcessTransitions(process);

        // In a multi-process app, merge the new process into the package as a
        // sibling process. Its id must not collide with an existing process —
        // return a tool error the model can react to.
        JSONObject result = process;
        // In a multi-process app the new process joins the package as a sibling, or replaces the
        // process being edited when it has the same id. Later calls in this run then edit the new
        // process.
        if (multiProcess) {
            result = mergeIntoPackage(getCurrentProcess(), process, processId);
            if (result == null) {
                return "Error: process id '" + processId + "' is already used by another process in this "
                        + "app (" + getProcessIds(getCurrentProcess()) + "). Call create_process again with "
                        + "a different processId, or edit that process by passing processId='" + processId
                        + "' to the edit tools.";
            }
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
            // Runs with creating=true on the new process alone, even after a merge. The model was
            // already saved, so the issues are returned for targeted fixes rather than a repeat of
            // create_process.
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
        // The target process is replaced only when the new id is the target's own id; otherwise the
        // new process is added as a sibling.
        String replacedId = newProcessId.equals(targetProcessId) ? targetProcessId : null;

        // Example: package [a, b] with target a. A new id "b" returns null; "a" replaces a in its
        // slot; "c" is appended after b.
        JSONArray existing = getWorkflowProcessArray(original);
        for (int i = 0; i < existing.length(); i++) {
            JSONObject wp = existing.optJSONObject(i);
            if (wp != null && newProcessId.equals(wp.optString("-Id")) && !newProcessId.equals(replacedId)) {
                return null;
            }
        }

        // Works on a deep copy, so the stored model stays unchanged until saveResult stores the
        // merged result.
        JSONObject merged = new JSONObject(original.toString());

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
            if (wp == null) continue;
            // Only the first process with the replaced id is swapped; when no process is replaced,
            // the new one goes at the end.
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
        merged.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("WorkflowProcesses")
                .put("WorkflowProcess", processes);

        JSONArray participants = getParticipantsArray(merged);
        JSONArray createdParticipants = getParticipantsArray(created);
        // Participants are shared by the whole package. A created participant overwrites a same-id
        // entry in place, which keeps its position but takes the new label; a new one is appended.
        for (int i = 0; i < createdParticipants.length(); i++) {
            JSONObject p = createdParticipants.optJSONObject(i);
            if (p == null) continue;
            boolean found = false;
            for (int j = 0; j < participants.length(); j++) {
                JSONObject q = participants.optJSONObject(j);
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
            // The three mapping objects are created when missing, so the copy below always has
            // somewhere to write.
            JSONObject mappings = merged.optJSONObject(mapKey);
            if (mappings == null) {
                mappings = new JSONObject();
                merged.put(mapKey, mappings);
            }
            if (replacedId != null) {
                // Keys are copied to a list first so entries can be removed while the keys are
                // scanned.
                for (String key : new ArrayList<>(mappings.keySet())) {
                    if (key.startsWith(replacedId + "::")) {
                        mappings.remove(key);
                    }
                }
            }
            JSONObject createdMappings = created.optJSONObject(mapKey);
            if (createdMappings != null) {
                for (String key : createdMappings.keySet()) {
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
        // Matching ignores case and surrounding spaces, so an id "System" or a label " system " is
        // refused too.
        if (participants == null) return null;
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null) continue;
            String pid = p.optString("id", "").trim();
            String plabel = p.optString("label", "").trim();
            if ("system".equalsIgnoreCase(pid) || "system".equalsIgnoreCase(plabel)) {
                return "ERROR: A participant named 'system' is not allowed. Tool activities (email, scripts, API calls, etc.) must be placed under an existing human participant (e.g. the submitter's lane for confirmation emails, or the approver's lane for outcome notifications). Please retry without the 'system' participant and reassign its activities to the appropriate human participant.";
            }
        }
        return null;
    }

    private String execAddParticipant(JSONObject process, JSONObject params) {
        // When participantLabel is absent, the id is used as the label.
        String pid    = params.optString("participantId");
        String plabel = params.optString("participantLabel", pid);
        // Same rule as validateNoSystemParticipant, for the single participant added here.
        if ("system".equalsIgnoreCase(pid.trim()) || "system".equalsIgnoreCase(plabel.trim())) {
            return "ERROR: A participant named 'system' is not allowed. Tool activities must be placed under an existing human participant. Please retry using an appropriate human participant instead.";
        }

        // Participants are package-wide; an id already in the package is not added a second time.
        JSONArray existing = getParticipantsArray(process);
        boolean alreadyExists = false;
        for (int i = 0; i < existing.length(); i++) {
            JSONObject p = existing.optJSONObject(i);
            if (p != null && pid.equals(p.optString("-Id"))) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            existing.put(buildParticipant(pid, plabel));
            // setParticipants writes the array back, because getParticipantsArray returns a new
            // array when the package held a single participant object.
            setParticipants(process, existing);
        }

        // Called even for an existing participant: adding it to this process's lane order is what
        // turns a shared participant into a lane of this process.
        updateParticipantOrder(process, pid);
        saveResult(process);
        String ack = alreadyExists
            ? "Participant already existed; it is a lane of this process."
            : "Participant added.";
        return createAck(ack);
    }

    private void updateParticipantOrder(JSONObject process, String pid) {
        // Appends a lane id to the process's participant-order attribute, creating the
        // ExtendedAttributes wrapper and the attribute when missing. Example: "a;b" plus "c" gives
        // "a;b;c"; an id already in the list leaves it unchanged.
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper == null) {
            extAttrsWrapper = new JSONObject().put("ExtendedAttribute", new JSONArray());
            wp.put("ExtendedAttributes", extAttrsWrapper);
        }

        Object raw = extAttrsWrapper.opt("ExtendedAttribute");
        JSONArray attrs;
        if (raw instanceof JSONArray) {
            attrs = (JSONArray) raw;
        } else if (raw instanceof JSONObject) {
            // A single attribute object is wrapped in an array, and the array is written back at
            // the end, so the stored form is always an array afterwards.
            attrs = new JSONArray().put(raw);
        } else {
            attrs = new JSONArray();
        }

        boolean found = false;
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null && "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER".equals(attr.optString("-Name"))) {
                String current = attr.optString("-Value", "");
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
        // Example: "a;b;c" without b gives "a;c". Only exact ids are removed, so removing "a"
        // leaves "ab" in place.
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper == null) return;

        Object raw = extAttrsWrapper.opt("ExtendedAttribute");
        JSONArray attrs = raw instanceof JSONArray ? (JSONArray) raw
                : raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray();

        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            if (attr != null && "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER".equals(attr.optString("-Name"))) {
                String current = attr.optString("-Value", "");
                String updated = Arrays.stream(current.split(";"))
                        .filter(p -> !p.equals(pid))
                        .collect(Collectors.joining(";"));
                // Changes the attribute object itself, so the value is updated even when the
                // wrapper held a single object rather than an array.
                attr.put("-Value", updated);
                break;
            }
        }
    }

    private String execAddActivity(JSONObject process, JSONObject params) {
        // The activity is added with no transitions; the structure check that run appends will
        // report it until add_transition connects it.
        String aid         = params.optString("activityId");
        String aname       = params.optString("activityName", aid);
        String pid         = params.optString("participantId");
        String formId      = params.optString("formId", "");
        // Approval statuses are read as a JSON array; a single string such as "Approved" is not
        // valid JSON and parses to an empty array.
        JSONArray approvalStatuses = parseJsonArray(params.optString("approvalStatuses", "[]"));

        // Guard: validate formId
        String formErr = validateFormId(formId, "activity '" + aid + "'");
        if (formErr != null) return formErr;

        boolean readOnly       = "true".equalsIgnoreCase(params.optString("readOnly", ""));
        boolean enableClarify  = "true".equalsIgnoreCase(params.optString("enableClarification", ""));
        String clarifyAct      = params.optString("clarificationActivity", "");
        boolean enableReassign = "true".equalsIgnoreCase(params.optString("enableReassignment", ""));
        String reassignAct     = params.optString("reassignmentActivity", "");

        // Position comes from nextActivityXY: one step right of the rightmost activity, in the
        // lane's row.
        int[] xy = nextActivityXY(process, pid);
        JSONObject activity = buildUserTask(aid, aname, pid, xy[0], xy[1]);
        addActivityToProcess(process, activity);

        String processId = getProcessId(process);
        // Form and assignment plugin are written together and only when a form is given; with no
        // form the activity has no plugin.
        if (!formId.isEmpty()) {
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
        // The Split written from outTransitions lasts only while the transitions exist:
        // fixTransitionRestrictions below drops a restriction without a Join from a route with
        // fewer than two outgoing and incoming transitions, and adds a Split again once
        // add_transition gives it two outgoing ones.
        String routeId   = params.optString("routeId");
        String routeName = params.optString("routeName", routeId);
        String pid       = params.optString("participantId");
        JSONArray outTrans = parseJsonArray(params.optString("outTransitions", "[]"));

        int[] xy = nextActivityXY(process, pid);
        JSONObject route = buildRoute(routeId, routeName, pid, outTrans, xy[0], xy[1]);
        addActivityToProcess(process, route);

        fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));

        saveResult(process);
        return createAck("Route added.");
    }

    private String execAddToolActivity(JSONObject process, JSONObject params) {
        // Adds an automated activity with an optional plugin, and connects it when connectFrom or
        // connectTo is given.
        String aid           = params.optString("activityId");
        String aname         = params.optString("activityName", aid);
        String pid           = params.optString("participantId");
        String toolClassName = params.optString("toolClassName", "");
        JSONObject toolProps = parseJsonObject(params.optString("toolProperties", "{}"));
        String connectFrom   = params.optString("connectFrom", "");
        String connectTo     = params.optString("connectTo", "");

        // Plugin policy: refuse disallowed tool classes up front.
        String refused = ComposerPluginPolicy.checkPluginClass(toolClassName);
        if (refused != null) return refused;

        int[] xy = nextActivityXY(process, pid);
        JSONObject tool = buildToolActivity(aid, aname, pid, xy[0], xy[1]);
        addActivityToProcess(process, tool);

        // Without a class name the activity has no plugin entry.
        if (!toolClassName.isEmpty()) {
            String processId = getProcessId(process);
            String key = processId + "::" + aid;
            process.getJSONObject("activityPlugins").put(key, buildToolPlugin(toolClassName, toolProps));
        }

        // A tool with no transitions causes "Missing transition" errors; tell the agent to wire it.
        if (connectFrom.isEmpty() && connectTo.isEmpty()) {
            // Saved even though it is unconnected; this plain-text reply tells the model the two
            // add_transition calls still needed.
            saveResult(process);
            return "Tool activity '" + aid + "' was added but has NO transitions. A disconnected tool "
                + "causes 'Missing transition' errors in the process builder. \u2192 call add_transition to "
                + "connect '" + aid + "': first call add_transition from the preceding activity to '"
                + aid + "', then call add_transition from '" + aid + "' to the next activity.";
        }
        if (!connectFrom.isEmpty()) {
            // Generated ids follow "from_to_to", e.g. "review_to_notify". addTransitionToProcess
            // returns an existing transition between the same pair instead of adding a second.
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
        // Mirrors execAddToolActivity, with a SubFlow implementation instead of a tool plugin and
        // no plugin policy check.
        String aid          = params.optString("activityId");
        String aname        = params.optString("activityName", aid);
        String pid          = params.optString("participantId");
        String subprocessId = params.optString("subprocessId", "");
        // A missing or blank execution becomes "SYNCHR"; any other value is written unchanged into
        // -Execution.
        String execution    = params.optString("execution", "SYNCHR").trim();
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
        // Checks run in order — activity id, limit, activity, escalation target, duplicate pair —
        // and any failure returns before the process is changed.
        String activityId            = params.optString("activityId", "").trim();
        // durationUnit defaults to hours; buildDeadline turns an unknown unit into "h".
        String durationUnit          = params.optString("durationUnit", "h").trim();
        String limit                 = params.optString("limit", "").trim();
        String escalationActivityId  = params.optString("escalationActivityId", "").trim();

        if (activityId.isEmpty()) {
            return "elementId is required.";
        }
        if (limit.isEmpty()) {
            return "limit is required (numeric amount of durationUnit).";
        }
        // Accepts plain decimal numbers such as "48" or "1.5". A sign, exponent or unit suffix is
        // refused, which also keeps buildDeadline's BigDecimal parse from failing.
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
            // An escalation target that activityId already reaches cannot take a second, EXCEPTION
            // transition, so the deadline is not saved.
            return "Deadline was not saved: '" + activityId + "' already has a transition to '"
                + escalationActivityId + "', and only one transition may join the same two activities. "
                + "Route the deadline to a different activity \u2014 e.g. add a reminder EmailTool with "
                + "add_tool_activity and pass its id as escalationActivityId.";
        }

        JSONObject deadline = buildDeadline(activityId, durationUnit, limit);
        // Replaces any earlier Deadline, so an activity keeps a single deadline.
        activity.put("Deadline", new JSONArray().put(deadline));
        String message = "Deadline set on '" + activityId + "'.";

        if (!escalationActivityId.isEmpty()) {
            // The deadline is routed as an EXCEPTION transition named after the Deadline's ExceptionName.
            String exceptionName = deadline.getString("ExceptionName");
            // Example: activity "review" with escalation "remind" gives ExceptionName
            // "review_deadline" and transition "review_to_remind_deadline".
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
        // Validation runs in order — exception name, endpoints, self-loop, existing pair — and
        // only then is the transition built and the restrictions recomputed.
        String tid   = params.optString("transitionId");
        String from  = params.optString("fromId");
        String to    = params.optString("toId");
        String label = params.optString("label", "");
        String type            = params.optString("type", "").trim();
        String condition       = params.optString("condition", "");
        String exceptionNameIn = params.optString("exceptionName", "").trim();

        // An EXCEPTION transition must carry its exception name.
        if ("EXCEPTION".equals(type) && exceptionNameIn.isEmpty()) {
            // An EXCEPTION transition without a name could not be matched to any deadline, so it
            // is refused.
            return "exceptionName is required when type is EXCEPTION.";
        }

        // Reject a transition whose endpoint is not an activity/route that exists in the process.
        if (findActivityById(process, from) == null || findActivityById(process, to) == null) {
            // Reports whichever endpoint is missing, checking the source first.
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
        // Only one transition may join the same two nodes.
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

        // An unrecognised type leaves the transition without a Condition element.
        JSONObject transition = buildTransition(tid, from, to, label, type, condition, exceptionNameIn);
        addTransitionToProcess(process, transition);

        // Restrictions are recomputed from the updated transition list, then
        // postProcessTransitions rewrites existing Splits to list the actual outgoing transitions.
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
        // Example: an existing plain transition matches a request with type "". An existing
        // CONDITION "a==1" does not match a CONDITION request "a == 1", because expressions are
        // compared as text after trimming.
        String[] routing = getRouting(existing);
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
        // Example: a CONDITION transition with text "status == 'x'" gives ", CONDITION status ==
        // 'x'"; a plain transition gives "".
        String[] routing = getRouting(transition);
        if (routing[0].isEmpty()) return "";
        return ", " + routing[0] + (routing[1].isEmpty() ? "" : " " + routing[1]);
    }

    /** Returns {type, exceptionName-or-condition-expression} of a transition's routing block. */
    private String[] getRouting(JSONObject transition) {
        // A Condition stored as a plain string counts as CONDITION. The object form comes from
        // buildTransition or normaliseCondition, with -Type and #text; anything else counts as no
        // routing.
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
        // Adds an End node named "End" with its own END marker, and a plain transition into it
        // when connectFrom is given.
        String endId = params.optString("endId", "").trim();
        String pid   = params.optString("participantId", "").trim();
        String connectFrom = params.optString("connectFrom", "").trim();

        if (endId.isEmpty()) return "Error: endId is required.";
        // The id is checked against activities, participants and transitions, so an End node
        // cannot share an id with any element.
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
            pid = lanes.isEmpty() ? "" : lanes.get(lanes.size() - 1);
        }

        // Example: when nextActivityXY returns (640, 195), the node is placed there and its END
        // marker gets X_OFFSET 820 and Y_OFFSET 195.
        int[] xy = nextActivityXY(process, pid);
        addActivityToProcess(process, buildEndActivity(endId, "End", pid, xy[0], xy[1]));
        // Place the end marker to the right of the new activity.
        addEndMarker(process, endId, pid, xy[0] + X_STEP, xy[1]);

        String message = "End node '" + endId + "' added.";
        if (from != null) {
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
        // Appends to the live attribute array that getProcessExtAttrs returns, so nothing has to
        // be written back. The Y offset is the given y, whereas create_process writes a fixed 80.
        getProcessExtAttrs(process).put(buildExtAttr("JaWE_GRAPH_END_OF_WORKFLOW",
            "JaWE_GRAPH_PARTICIPANT_ID=" + participantId
            + ",CONNECTING_ACTIVITY_ID=" + activityId
            + ",X_OFFSET=" + x + ",Y_OFFSET=" + y
            + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL"
            + ",TYPE=END_DEFAULT"));
    }

    // ── Plugin execution ──────────────────────────────────────────────────────

    private String execConfigureActivityForm(JSONObject process, JSONObject params) {
        // Replaces the activity's form entry and does not touch its plugin.
        String processId = getProcessId(process);
        String activityId = params.optString("activityId");
        String formId     = params.optString("formId");

        // Guard: validate formId
        String formErr = validateFormId(formId, "activity '" + activityId + "'");
        if (formErr != null) return formErr;

        // The start activity's form is keyed as runProcess; only there is auto-continue computed.
        boolean isStart = isStartActivity(process, activityId);
        String key = isStart ? processId + "::runProcess" : processId + "::" + activityId;
        boolean autoContinue = isStart && computeAutoContinueFromProcess(process);
        process.getJSONObject("activityForms").put(key, buildActivityForm(formId, autoContinue));
        saveResult(process);
        return createAck("Activity form configured.");
    }

    private String execConfigureActivityPlugin(JSONObject process, JSONObject params) {
        // The defaults differ from add_activity: approval is on and statuses are Approved/Rejected
        // when those parameters are absent.
        String processId        = getProcessId(process);
        String activityId       = params.optString("activityId");
        boolean enableApproval  = "true".equalsIgnoreCase(params.optString("enableApproval", "true"));
        JSONArray statuses      = parseJsonArray(params.optString("approvalStatuses", "[\"Approved\",\"Rejected\"]"));
        String wfVar            = params.optString("workflowVariable", "status");
        boolean readOnly        = "true".equalsIgnoreCase(params.optString("readOnly", ""));
        boolean enableClarify   = "true".equalsIgnoreCase(params.optString("enableClarification", ""));
        String clarifyAct       = params.optString("clarificationActivity", "");
        boolean enableReassign  = "true".equalsIgnoreCase(params.optString("enableReassignment", ""));
        String reassignAct      = params.optString("reassignmentActivity", "");
        // The whole plugin entry is replaced, so properties merged earlier with patch_element are
        // not kept.
        String key = processId + "::" + activityId;
        process.getJSONObject("activityPlugins").put(key,
            buildAssignmentPlugin(enableApproval, statuses, wfVar, readOnly, enableClarify, clarifyAct, enableReassign, reassignAct));
        saveResult(process);
        return createAck("Activity plugin configured.");
    }

    private String execConfigureRouteRules(JSONObject process, JSONObject params) {
        // Replaces any earlier rules for the route. buildRulesDecisionPlugin also uses the last
        // rule's transition as the else action.
        String processId = getProcessId(process);
        String routeId   = params.optString("routeId");
        JSONArray rules  = parseJsonArray(params.optString("rules", "[]"));
        String key = processId + "::" + routeId;
        process.getJSONObject("activityPlugins").put(key, buildRulesDecisionPlugin(rules));
        saveResult(process);
        return createAck("Route rules configured.");
    }



    // === add_workflow_variable ===

    private String execAddWorkflowVariable(JSONObject process, JSONObject params) {
        // Adds one STRING DataField unless one with the same id exists.
        String variableId = params.optString("variableId");

        JSONObject wp = getWorkflowProcess(process);
        JSONObject dataFields = wp.optJSONObject("DataFields");
        if (dataFields == null) {
            dataFields = new JSONObject();
            wp.put("DataFields", dataFields);
        }
        // DataField may be stored as an array, a single object or not at all; it is normalised to
        // an array that holds any single field, and written back.
        JSONArray dfArray = dataFields.optJSONArray("DataField");
        if (dfArray == null) {
            dfArray = new JSONArray();
            Object singleField = dataFields.opt("DataField");
            if (singleField instanceof JSONObject) {
                dfArray.put(singleField);
            }
            dataFields.put("DataField", dfArray);
        }

        // Check for duplicates
        for (int i = 0; i < dfArray.length(); i++) {
            // A duplicate still counts as a save, so run appends the structure check even though
            // nothing changed.
            if (variableId.equals(dfArray.getJSONObject(i).optString("-Id"))) {
                saveResult(process);
                return createAck("Workflow variable already exists.");
            }
        }

        dfArray.put(buildDataField(variableId));
        saveResult(process);
        return createAck("Workflow variable added.");
    }

    // === mutate_process ===

    private String execMutateProcess(JSONObject process, JSONObject params) {
        // Each operation either returns an "Error: ..." message before changing anything or falls
        // through to the single saveResult at the end.
        String operation = params.optString("operation");
        String targetId = params.optString("targetId");
        JSONObject payload = parseJsonObject(params.optString("payload", "{}"));

        switch (operation) {
            case "rename_activity": {
                // An empty newName is refused, because an activity label must not be blank.
                String newName = payload.optString("newName").trim();
                if (newName.isEmpty()) {
                    return "Error: rename_activity requires a non-empty 'newName' in payload.";
                }
                JSONArray acts = getActivitiesArray(process);
                boolean found = false;
                // The loop does not stop at the first match, so every activity with that id is
                // renamed.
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
                    // Only -Name changes; lane ids in activity attributes and markers stay the
                    // same.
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
                // removeActivity also removes the activity's transitions, markers and mappings and
                // returns an error only when the id is unknown.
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
                // An unchanged length means no transition had that id; nulls are dropped from the
                // array either way.
                if (updated.length() == trans.length()) {
                    return "Error: remove_transition targetId '" + targetId + "' does not match any transition.";
                }
                setTransitionsArray(process, updated);
                // Rules pointing at the removed transition are pruned before Splits are
                // recomputed, so the route's rules and Split both match what is left.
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
                // The lane comes from payload.participantId; moveActivity refuses an empty or
                // unknown lane.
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
                // Unlike configure_activity_form, the key is always "processId::targetId", with no
                // runProcess key for a start node and no form id validation.
                String key = processId + "::" + targetId;
                process.getJSONObject("activityForms").put(key, buildActivityForm(formId));
                break;
            }

            default:
                // Unknown operations are logged and answered with the list of valid ones; the
                // process is not saved.
                LogUtil.warn(getClass().getName(), "Unknown mutate operation: " + operation);
                return "Error: unknown operation '" + operation
                        + "'. Use one of: rename_activity, rename_participant, move_activity, "
                        + "remove_activity, remove_transition, remove_participant, set_start, update_form_assignment.";
        }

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
        // An unknown id returns before any change.
        if (findActivityById(process, activityId) == null) {
            return "Error: remove_activity targetId '" + activityId + "' does not match any activity.";
        }

        // Distinct neighbours of the removed activity. Self-loops are not counted, so a looping
        // activity is not its own successor.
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
        setTransitionsArray(process, keptTrans);

        // The activity list is rebuilt without the removed id.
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
        // Activities that already own an END marker before any re-pointing; a second marker must
        // not be moved onto them.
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
                // Example: Start on A with A -> B gives a Start marker on B, in B's lane. End on C
                // with B -> C, where B has no other outgoing transition, moves the End marker onto
                // B.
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
                // A marker whose new target is unknown or missing is dropped: without a single
                // neighbour the flow to keep cannot be chosen.
                if (target == null) {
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
                    endConnected.add(newTarget);
                }
            }
            keptAttrs.put(attr);
        }
        // The wrapper exists here because getProcessExtAttrs created it above; the filtered list
        // replaces the old one.
        getWorkflowProcess(process).getJSONObject("ExtendedAttributes").put("ExtendedAttribute", keptAttrs);

        // Drop the removed activity's form/plugin references.
        String key = getProcessId(process) + "::" + activityId;
        // Only this process's mappings for the removed id are removed.
        JSONObject forms = process.optJSONObject("activityForms");
        if (forms != null) {
            forms.remove(key);
        }
        JSONObject plugins = process.optJSONObject("activityPlugins");
        if (plugins != null) {
            plugins.remove(key);
        }
        // Route rules, Splits and Joins are brought in line with the remaining transitions.
        pruneRouteRules(process, removedTransitionIds);
        fixTransitionRestrictions(getActivitiesArray(process), getTransitionsArray(process));
        postProcessTransitions(process);
        return null;
    }

    private boolean hasOutgoingTransition(JSONArray transitions, String activityId) {
        // True when any transition in the given array starts at the activity.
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
        // Nothing to prune when no transition was removed.
        if (removedTransitionIds.isEmpty()) {
            return;
        }
        JSONObject plugins = process.optJSONObject("activityPlugins");
        if (plugins == null) {
            return;
        }
        // Only this process's plugins are touched, and among them only RulesDecisionPlugin
        // entries.
        String prefix = getProcessId(process) + "::";
        for (String key : plugins.keySet()) {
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
                        // Example: a rule with actions [t1], where t1 was removed, is dropped; one
                        // with [t1, setVar] keeps [setVar]. A rule that had no actions at all is
                        // kept.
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
                // The else list is filtered without being dropped, so it may end up empty.
                rules.put("else", withoutTransitionActions(elseActions, removedTransitionIds));
            }
        }
    }

    private JSONArray withoutTransitionActions(JSONArray actions, Set<String> removedTransitionIds) {
        // Entries that are not objects, are not transition actions or name a kept transition stay
        // as they were.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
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
        // Lanes come from this process's participant order; the participant list from the package.
        List<String> lanes = getLaneIds(process);
        boolean inPackage = false;
        JSONArray parts = getParticipantsArray(process);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && participantId.equals(p.optString("-Id"))) {
                inPackage = true;
            }
        }
        // An id known neither as a package participant nor as a lane is an error; one known as
        // either may be removed.
        if (!inPackage && !lanes.contains(participantId)) {
            return "Error: remove_participant targetId '" + participantId + "' does not match any participant.";
        }

        // An activity still in the lane blocks removal.
        List<String> inLane = new ArrayList<>();
        JSONArray acts = getActivitiesArray(process);
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            // An activity counts as in the lane when its Performer or its lane attribute names the
            // participant.
            if (a != null && (participantId.equals(a.optString("Performer"))
                    || participantId.equals(getActivityParticipant(a)))) {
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
        otherLanes.remove(participantId);

        // Work out the new lane of every Start/End marker in the removed lane before changing any of them.
        JSONArray attrs = getProcessExtAttrs(process);
        // All new marker lanes are worked out before any is written, so an error about the last
        // remaining lane leaves every marker unchanged.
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
            if (lane.isEmpty() || lane.equals(participantId)) {
                // When the connected activity has no other lane, the marker moves to the first
                // remaining lane.
                lane = otherLanes.isEmpty() ? "" : otherLanes.get(0);
            }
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

        removeFromParticipantOrder(process, participantId);
        JSONObject participantMappings = process.optJSONObject("participants");
        if (participantMappings != null) {
            // This process's mapping for the participant is removed under
            // "processId::participantId".
            participantMappings.remove(getProcessId(process) + "::" + participantId);
        }
        // The package entry stays while any other process uses the participant, so removing a lane
        // here does not break a sibling process.
        if (!isUsedByAnotherProcess(process, participantId)) {
            JSONArray updated = new JSONArray();
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.optJSONObject(i);
                if (p != null && !participantId.equals(p.optString("-Id"))) {
                    updated.put(p);
                }
            }
            setParticipants(process, updated);
        }
        return null;
    }

    /**
     * @return true when another process of the package references this participant id.
     */
    private boolean isUsedByAnotherProcess(JSONObject process, String participantId) {
        // Another process uses the participant when its participant order lists it, or when one of
        // its activities names it as Performer or lane attribute.
        String editedId = getProcessId(process);
        JSONArray wps = getWorkflowProcessArray(process);
        for (int i = 0; i < wps.length(); i++) {
            JSONObject wp = wps.optJSONObject(i);
            if (wp == null || editedId.equals(wp.optString("-Id"))) {
                continue;
            }
            String order = getExtAttr(wp, "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER");
            if (order != null && Arrays.asList(order.split(";")).contains(participantId)) {
                return true;
            }
            JSONObject actsWrapper = wp.optJSONObject("Activities");
            Object raw = actsWrapper == null ? null : actsWrapper.opt("Activity");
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
        // An unknown activity id returns before any change.
        JSONObject activity = findActivityById(process, activityId);
        if (activity == null) {
            return "Error: set_start targetId '" + activityId + "' does not match any activity.";
        }

        // The marker's lane comes from the activity's lane attribute, or the first lane of the
        // process order when the activity has none.
        String lane = getActivityParticipant(activity);
        if (lane.isEmpty()) {
            List<String> lanes = getLaneIds(process);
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
                    // Start markers after the first one are dropped.
                    continue; // only one Start marker is kept
                }
                String value = setMarkerField(attr.optString("-Value"), "CONNECTING_ACTIVITY_ID", activityId);
                attr.put("-Value", setMarkerField(value, "JaWE_GRAPH_PARTICIPANT_ID", lane));
                connected = true;
            }
            keptAttrs.put(attr);
        }
        if (!connected) {
            // A new marker sits one X_STEP left of the activity, clamped at 0: an activity at
            // (460, 195) gives X_OFFSET 280 and Y_OFFSET 195.
            int[] xy = getActivityOffset(activity);
            keptAttrs.put(buildExtAttr("JaWE_GRAPH_START_OF_WORKFLOW",
                    "JaWE_GRAPH_PARTICIPANT_ID=" + lane + ",CONNECTING_ACTIVITY_ID=" + activityId
                    + ",X_OFFSET=" + Math.max(0, xy[0] - X_STEP) + ",Y_OFFSET=" + xy[1]
                    + ",JaWE_GRAPH_TRANSITION_STYLE=NO_ROUTING_ORTHOGONAL,TYPE=START_DEFAULT"));
        }
        getWorkflowProcess(process).getJSONObject("ExtendedAttributes").put("ExtendedAttribute", keptAttrs);
        return null;
    }

    /** Reads one {@code key=value} field from a comma-separated marker value, or "" when absent. */
    private static String getMarkerField(String markerValue, String key) {
        // Example: "JaWE_GRAPH_PARTICIPANT_ID=p1,CONNECTING_ACTIVITY_ID=a1" with key
        // CONNECTING_ACTIVITY_ID gives "a1". Fields are split on commas, so a value holding a
        // comma would be cut.
        for (String part : markerValue.split(",")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1).trim();
            }
        }
        return "";
    }

    /** Replaces (or appends) one {@code key=value} field in a comma-separated marker value. */
    private static String setMarkerField(String markerValue, String key, String newValue) {
        // The -1 limit keeps trailing empty fields, so the join rebuilds the rest of the value as
        // it was. Example: replacing CONNECTING_ACTIVITY_ID=a1 with b2 changes only that field; a
        // missing key is appended after a comma.
        String[] parts = markerValue.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith(key + "=")) {
                parts[i] = key + "=" + newValue;
                return String.join(",", parts);
            }
        }
        return markerValue.isEmpty() ? key + "=" + newValue : markerValue + "," + key + "=" + newValue;
    }

    /** Returns {x, y} from the activity's JaWE_GRAPH_OFFSET, or {100, 75} when absent. */
    private int[] getActivityOffset(JSONObject activity) {
        // "460, 195" gives {460, 195}. Any missing wrapper, bad format or parse error falls back
        // to {100, 75}.
        try {
            Object raw = activity.getJSONObject("ExtendedAttributes").opt("ExtendedAttribute");
            JSONArray attrs = raw instanceof JSONArray ? (JSONArray) raw
                    : (raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray());
            for (int i = 0; i < attrs.length(); i++) {
                JSONObject ea = attrs.optJSONObject(i);
                if (ea != null && "JaWE_GRAPH_OFFSET".equals(ea.optString("-Name", ""))) {
                    String[] xy = ea.optString("-Value", "").split(",");
                    return new int[]{Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())};
                }
            }
        } catch (Exception ignored) {
        }
        return new int[]{100, 75};
    }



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
        // All checks run before any change; the apply section below runs only after every key and
        // the plugin entry have passed.
        String elementId = params.optString("elementId", "").trim();
        JSONObject xpdlProps = parseJsonObject(params.optString("xpdlProperties", "{}"));
        JSONObject pluginProps = parseJsonObject(params.optString("pluginProperties", "{}"));

        if (elementId.isEmpty()) {
            JSONObject err = new JSONObject();
            err.put("status", "error");
            err.put("message", "elementId is required.");
            return err.toString();
        }
        // Null is checked because the signature allows it; parseJsonObject itself returns an empty
        // object for bad input.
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
        Map<String, Object> xpdlChanges = new LinkedHashMap<>();
        String newPerformer = null;
        if (hasXpdl) {
            // The kind picks the allow-list. getElementKind and findProcessElementById search in
            // the same order, so element is the element the kind was found for.
            String kind = getElementKind(process, elementId);
            if (kind == null) {
                return patchError("Element '" + elementId + "' not found in activities, participants, or transitions.");
            }
            element = findProcessElementById(process, elementId);
            String[] allowed = PATCHABLE_XPDL_KEYS.get(kind);
            for (String rawKey : xpdlProps.keySet()) {
                // Example: "--name" or "NAME" both map to "-Name"; a key outside the list is
                // refused with the list of allowed keys.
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
                    newPerformer = (value instanceof String) ? ((String) value).trim() : "";
                    if (newPerformer.isEmpty()) {
                        return patchError("'Performer' must be the id of a participant (swim lane).");
                    }
                } else if ("Condition".equals(key)) {
                    // Accepts a plain expression string or a
                    // {"-Type":...,"#text":...} object; "" removes the condition.
                    Object condition = normaliseCondition(value);
                    if (condition == null) {
                        return patchError("'Condition' must be an expression, or "
                                + "{\"-Type\":\"CONDITION\",\"#text\":\"...\"} / "
                                + "{\"-Type\":\"OTHERWISE\"}; an empty string removes the condition.");
                    }
                    xpdlChanges.put(key, condition);
                } else {
                    // Only strings and numbers are accepted, so a nested object cannot be written
                    // as a plain property; the number 5 is stored as "5".
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        return patchError("'" + key + "' must be plain text.");
                    }
                    String text = value.toString().trim();
                    if ("-Name".equals(key) && text.isEmpty()) {
                        return patchError("'-Name' must not be empty.");
                    }
                    xpdlChanges.put(key, text);
                }
            }
        }

        JSONObject plugin = null;
        if (hasPlugin) {
            // The plugin must already exist under "processId::elementId"; patch_element never
            // creates one.
            JSONObject plugins = process.optJSONObject("activityPlugins");
            if (plugins == null) {
                return patchError("No activityPlugins found in process.");
            }
            String key = getProcessId(process) + "::" + elementId;
            plugin = plugins.optJSONObject(key);
            if (plugin == null) {
                return patchError("No plugin registered for activity '" + elementId
                        + "'. Register a plugin first with configure_activity_plugin or add_tool_activity.");
            }
        }

        // ── Apply (validation passed) ─────────────────────────────────────────
        if (newPerformer != null) {
            // The Performer move runs through moveActivity, which also updates the lane attribute
            // and participant order. Its checks all come before its changes.
            String error = moveActivity(process, elementId, newPerformer);
            if (error != null) {
                return patchError(error);
            }
        }
        for (Map.Entry<String, Object> change : xpdlChanges.entrySet()) {
            // JSONObject.NULL comes from normaliseCondition and means the key is removed, which is
            // how "" clears a Condition.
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
            // Properties are merged one key at a time; keys not in the patch keep their values.
            for (String pk : pluginProps.keySet()) {
                props.put(pk, pluginProps.get(pk));
            }
        }

        saveResult(process);
        return createAck("Element '" + elementId + "' patched.");
    }

    /** {"status":"error","message":...} envelope. */
    private static String patchError(String message) {
        // Same envelope as the other patch_element errors; withValidation would treat it as JSON
        // if it ever followed a save.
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
        // Transitions are checked last, so an id shared with an activity or participant reports
        // that kind.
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
        // First transition with the id, or null.
        JSONArray trans = getTransitionsArray(process);
        for (int i = 0; i < trans.length(); i++) {
            JSONObject t = trans.optJSONObject(i);
            if (t != null && transitionId.equals(t.optString("-Id"))) {
                return t;
            }
        }
        return null;
    } // fullwidth hyphen-minus －

    /** Replace every dash-lookalike character with ASCII '-'. */
    static String replaceDashLookalikes(String text) {
        // Each character found in DASH_LOOKALIKES becomes an ASCII hyphen; every other character
        // is copied unchanged.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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
        // The allowed key loses only one leading dash before comparison, while the input loses
        // every leading dash, so "---Description" matches "Description" and "name" matches
        // "-Name".
        String bare = replaceDashLookalikes(rawKey.trim()).replaceFirst("^-+", "");
        for (String key : allowed) {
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
        // Examples: "amount > 5" gives a CONDITION with that text; {"Type":"otherwise"} gives
        // {"-Type":"OTHERWISE","-self-closing":"true"}; {"-Type":"CONDITION"} without text gives
        // null and is refused.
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
            String bare = replaceDashLookalikes(key.trim()).replaceFirst("^-+", "");
            if ("Type".equalsIgnoreCase(bare)) {
                // The type is upper-cased, so "condition" and "CONDITION" are the same.
                type = in.optString(key, "").trim().toUpperCase();
            } else if ("#text".equalsIgnoreCase(bare) || "text".equalsIgnoreCase(bare)) {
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
        // The activity and lane checks come before any change, so a refused move leaves the
        // activity untouched.
        JSONObject activity = findActivityById(process, activityId);
        if (activity == null) {
            return "Error: move_activity targetId '" + activityId + "' does not match any activity.";
        }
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
        // The lane is added to this process's participant order, so a package participant becomes
        // a lane of this process when an activity moves into it.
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
        JSONArray attrs = (raw instanceof JSONArray) ? (JSONArray) raw
                : ((raw instanceof JSONObject) ? new JSONArray().put(raw) : new JSONArray());
        boolean found = false;
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject attr = attrs.optJSONObject(i);
            // Every lane attribute on the activity is updated, and one is added when none exists,
            // so getActivityParticipant reads the new lane.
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
        // The first match by -Id among activities, then participants, then transitions.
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
        // The empty model has one WorkflowProcess with empty ids and empty lists and no
        // participants, plus the three top-level mapping objects keyed "processId::...". Each call
        // makes new Created timestamps.
        JSONObject process = new JSONObject();

        JSONObject pkg = new JSONObject();
        pkg.put("-xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        pkg.put("-xsi:schemaLocation",
                "http://www.wfmc.org/2002/XPDL1.0 http://wfmc.org/standards/docs/TC-1025_schema_10_xpdl.xsd");
        pkg.put("-xmlns", "http://www.wfmc.org/2002/XPDL1.0");
        pkg.put("-xmlns:xpdl", "http://www.wfmc.org/2002/XPDL1.0");
        pkg.put("-Name", "");
        pkg.put("-Id", "");
        // The package declares a text/javascript script type; deadline conditions built by
        // buildDeadline are script expressions.
        pkg.put("Script", new JSONObject().put("-Type", "text/javascript").put("-self-closing", "true"));

        JSONArray pkgExt = new JSONArray();
        pkgExt.put(buildExtAttr("EDITING_TOOL", "App Generator"));
        pkgExt.put(buildExtAttr("EDITING_TOOL_VERSION", "Version: 9.0.5 - build 96242d5"));
        pkgExt.put(buildExtAttr("JaWE_CONFIGURATION", "default"));
        pkg.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", pkgExt));

        // Tool activities point at this default_application id in their Implementation.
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

        process.put("xpdl", new JSONObject().put("#standalone", "no").put("Package", pkg));
        process.put("activityForms", new JSONObject());
        process.put("activityPlugins", new JSONObject());
        process.put("participants", new JSONObject());
        return process;
    }

    /**
     * Every participant is a ROLE, so a lane stands for a role rather than a single user.
     */
    private JSONObject buildParticipant(String id, String label) {
        return new JSONObject()
                .put("-Id", id).put("-Name", label)
                .put("ParticipantType", new JSONObject().put("-Type", "ROLE").put("-self-closing", "true"));
    }

    /** STRING DataField for the given variable id. */
    private JSONObject buildDataField(String variableId) {
        // Every variable is a non-array STRING, whatever value it later holds.
        return new JSONObject().put("-Id", variableId).put("-IsArray", "FALSE")
                .put("DataType", new JSONObject().put("BasicType",
                        new JSONObject().put("-Type", "STRING").put("-self-closing", "true")));
    }

    /**
     * Same idea as computeAutoContinue, but on the stored XPDL model. The start node is a Route
     * with neither Implementation nor Performer that the Start marker names. Example: Start in
     * lane p1 -> route r -> task t in p1 gives true; any failure gives false.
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
                if (a != null && a.has("Route") && !a.has("Implementation") && !a.has("Performer")) {
                    String aid = a.optString("-Id", "");
                    // getExtAttr returns the first Start marker only; a start node named by a
                    // later marker is not found.
                    String ea = getExtAttr(wp, "JaWE_GRAPH_START_OF_WORKFLOW");
                    if (ea != null && ea.contains("CONNECTING_ACTIVITY_ID=" + aid)) {
                        startId = aid;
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

            // Only the first outgoing transition of each node is followed, in transition list
            // order.
            for (int i = 0; i < trans.length(); i++) {
                JSONObject t = trans.optJSONObject(i);
                if (t != null) {
                    String from = t.optString("-From", ""), to = t.optString("-To", "");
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
            // At most one route is skipped; a second route in a row is compared as the next
            // activity itself.
            if (next != null && Boolean.TRUE.equals(isRoute.get(next)))
                next = firstOut.get(next);

            return next != null && startPid.equals(actPid.get(next));
        } catch (Exception e) { return false; }
    }

    /**
     * First attribute with the name. Null means absent or unreadable, while "" means present with
     * an empty value.
     */
    private String getExtAttr(JSONObject wp, String name) {
        try {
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

    /**
     * The lane comes from the lane attribute, not from Performer, so Start and End nodes, which
     * have no Performer, still have a lane. Returns "" when absent.
     */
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
        return "";
    }

    /**
     * Works on input-shaped activities (id, type, participantId) and transitions (from, to). True
     * when the first step after the start, skipping one route, is in the start's lane. Example:
     * start in p1 -> route -> review in p1 gives true; review in p2 gives false.
     */
    private boolean computeAutoContinue(JSONArray activities, JSONArray transitions) {
        java.util.Map<String, String> actPid = new java.util.HashMap<>();
        java.util.Map<String, String> actType = new java.util.HashMap<>();
        String startId = null, startPid = null;
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null) {
                String aid = a.optString("id", ""), type = a.optString("type", "task");
                String pid = a.optString("participantId", "");
                actPid.put(aid, pid); actType.put(aid, type);
                // When several activities are of type start, the last one in the list wins.
                if ("start".equals(type)) { startId = aid; startPid = pid; }
            }
        }
        if (startId == null || startPid == null) return false;

        java.util.Map<String, String> firstOut = new java.util.HashMap<>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t != null) {
                String from = t.optString("from", ""), to = t.optString("to", "");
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
        if (next != null && "route".equals(actType.getOrDefault(next, ""))) {
            // Follow the route's first outgoing transition
            String afterRoute = firstOut.get(next);
            // A route with no outgoing transition is followed to the next task after it in list
            // order.
            if (afterRoute == null) {
                // Route has no transitions — take the next task by array position
                boolean passedRoute = false;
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
            if ("start".equals(type)) { startId = aid; startPid = pid; }
        }
        if (startId == null || startPid == null) return;

        // Walk the first outgoing transition from the start activity
        java.util.Map<String, String> outgoing = new java.util.HashMap<>();
        for (int i = 0; i < transitionDefs.length(); i++) {
            JSONObject t = transitionDefs.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "");
            String to   = t.optString("-To",   "");
            if (!from.isEmpty() && !to.isEmpty() && !outgoing.containsKey(from))
                outgoing.put(from, to);
        }
        String next = outgoing.get(startId);
        if (next != null && "route".equals(actType.getOrDefault(next, ""))) {
            next = outgoing.get(next);
        }

        String runProcessKey = processId + "::runProcess";
        JSONObject actForms = process.optJSONObject("activityForms");
        if (actForms == null) return;
        // Only an existing entry is updated.
        JSONObject entry = actForms.optJSONObject(runProcessKey);
        if (entry == null) return;

        boolean sameParticipant = next != null && startPid.equals(actPid.get(next));
        entry.put("autoContinue", sameParticipant);
    }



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
        // Any input activity of type end means End nodes exist already; nothing is added.
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && "end".equals(a.optString("type", ""))) { hasEnd = true; break; }
        }
        if (hasEnd) return;

        // 2. Collect the used activity IDs (to avoid collisions) and the sources of transitions
        java.util.Set<String> existingIds = new java.util.HashSet<>();
        // Sources of transitions in the built definitions, which include the wiring added by
        // autoWireStartToFirstNode and the route collapse.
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
            // Only task and tool activities can be leaves; an unwired route or start is not given
            // an End.
            if (("task".equals(type) || "tool".equals(type)) && !hasOutgoing.contains(aid)) {
                leaves.add(a);
            }
        }
        // If no leaves found (e.g. everything wires through a Route), fallback to the
        // very last task or tool activity as the leaf
        if (leaves.isEmpty()) {
            // When every task has an outgoing transition, the last task or tool in input order
            // gets the End, so the process still has at least one.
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
        if (leaves.isEmpty()) return; // nothing we can do

        // The last participant is the default lane; with no participants the literal "participant"
        // is used.
        String defaultPid = participantIds.isEmpty() ? "participant" : participantIds.get(participantIds.size() - 1);
        int endCounter = 1;

        for (JSONObject leaf : leaves) {
            String leafId = leaf.optString("id", "");
            String leafPid = leaf.optString("participantId", defaultPid);
            if (leafPid.isEmpty()) leafPid = defaultPid;

            // Generate a unique End activity ID
            String endId = leaves.size() == 1 ? "end" : "end_" + endCounter++;
            // Ids are "end" for a single leaf and "end_1", "end_2" and so on otherwise; a clash
            // appends "_node", so a taken "end" becomes "end_node".
            while (existingIds.contains(endId)) {
                endId = endId + "_node";
            }
            existingIds.add(endId);

            // Create the End node
            int endX = lastXPos + X_STEP;
            // Every new End node sits one step right of the last activity, in its leaf's lane row:
            // lane index 1 gives y = 195.
            int endY = 75 + Math.max(0, participantIds.indexOf(leafPid)) * 120;
            JSONObject endActivity = buildEndActivity(endId, "End", leafPid, endX, endY);
            activityDefs.put(endActivity);

            // Wire the leaf directly to its dedicated End node
            transitionDefs.put(buildTransition(leafId + "_to_" + endId, leafId, endId, ""));

            // Add the end-of-workflow extended attribute annotation
            JSONObject wp = getWorkflowProcess(process);
            JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
            // The END marker is written into the process attributes, which execCreateProcess later
            // copies into the rebuilt list, since these End nodes are not in the input activities.
            if (extAttrsWrapper != null) {
                Object raw = extAttrsWrapper.opt("ExtendedAttribute");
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
        // Predecessors and outgoing transitions per node, taken from the built transition
        // definitions.
        java.util.Map<String, java.util.List<JSONObject>> outTrans = new java.util.HashMap<>();
        for (int i = 0; i < transitionDefs.length(); i++) {
            JSONObject t = transitionDefs.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "");
            String to = t.optString("-To", "");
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
            if (act == null || !act.has("Route")) continue;

            String rid = act.optString("-Id", "");
            if (rid.isEmpty()) continue;

            // Skip if a plugin config already exists for this route
            String key = processId + "::" + rid;
            JSONObject plugins = process.optJSONObject("activityPlugins");
            // A route that already has a plugin entry keeps it, even one written from input in
            // this same call.
            if (plugins != null && plugins.has(key)) {
                continue; // existing rules preserved
            }

            // Get outgoing transitions
            java.util.List<JSONObject> routeOuts = outTrans.getOrDefault(rid, new java.util.ArrayList<>());
            // A route with one or no outgoing transition needs no rules.
            if (routeOuts.size() < 2) continue; // not a split point

            // Find approvalStatuses from predecessor activities
            JSONArray approvalStatuses = null;
            String wfVar = "status"; // default
            // The first predecessor with approval statuses provides the values; predecessors are
            // looked up in the input activities, which hold approvalStatuses.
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
                // A status matches the first transition whose -Name contains it, ignoring case;
                // otherwise it takes the transition at the same index. Example: [Approved,
                // Rejected] with t_ok named "Approved path" and unnamed t_no gives Approved ->
                // t_ok by name and Rejected -> t_no by index.
                for (JSONObject tr : routeOuts) {
                    String label = tr.optString("-Name", "");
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

            // Written only with at least two rules, so a split is never left with a single branch
            // rule.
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

    /**
     * Removes null entries, self-loops and repeated source-target pairs, keeping the first of each
     * pair. Indexes are collected first and removed from the back so earlier positions stay valid;
     * for example, duplicates at 2 and 5 are removed as 5, then 2.
     */
    private void deduplicateTransitions(JSONArray transitions) {
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        java.util.List<Integer> toRemove = new java.util.ArrayList<>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) { toRemove.add(i); continue; }
            String from = t.optString("-From", "").trim();
            String to   = t.optString("-To",   "").trim();
            if (from.equals(to)) { toRemove.add(i); continue; }
            String key = from + "→" + to;
            if (!seen.add(key)) toRemove.add(i);
        }
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            transitions.remove((int) toRemove.get(i));
        }
    }

    private void normalizeIds(JSONArray participants, JSONArray activities, JSONArray transitions) {
        // One map for participants, activities and transitions, from original id to slug, so
        // references written with the original spelling can be rewritten. Example: "Manager
        // Review" becomes "manager_review", and a transition from "Manager Review" follows.
        java.util.Map<String, String> remap = new java.util.LinkedHashMap<>();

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
        // A value not found in the map is kept unchanged.
        String val = obj.optString(field, "");
        if (!val.isEmpty() && remap.containsKey(val)) obj.put(field, remap.get(val));
    }

    /**
     * Gives the start an outgoing transition when the input had none, pointing at the first
     * activity in input order that is neither start nor end. Example: start with tasks review then
     * approve gives transition "start_to_review".
     */
    private void autoWireStartToFirstNode(JSONArray activities, JSONArray activityDefs,
            JSONArray transitionDefs, List<String> participantIds) {

        // 1. Find the Start activity
        String startId = findStartActivityId(activities);
        if (startId == null || startId.isEmpty()) return;

        // 2. Check if Start already has an outgoing transition
        for (int i = 0; i < transitionDefs.length(); i++) {
            JSONObject t = transitionDefs.optJSONObject(i);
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
        // Routes are found in the input list; each pass removes at most one route and returns as
        // soon as the first start transition does not lead to a pass-through route.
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
        // Every pass that does not return removes one route, so routeIds.size() passes are enough.
        for (int guard = 0; guard < maxPasses; guard++) {
            String routeId = null;
            int startToRouteIdx = -1;
            for (int i = 0; i < transitionDefs.length(); i++) {
                JSONObject t = transitionDefs.optJSONObject(i); if (t == null) continue;
                if (startId.equals(t.optString("-From", ""))) {
                    String to = t.optString("-To", "");
                    // Only the first transition out of the start is considered, in list order.
                    if (routeIds.contains(to)) { routeId = to; startToRouteIdx = i; }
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
            // A route with several incoming or outgoing transitions is a real join or split and is
            // kept.
            if (incoming != 1 || outgoing != 1) return; // not a simple pass-through

            String nextId = transitionDefs.getJSONObject(outgoingIdx).optString("-To", "");
            if (nextId.isEmpty() || nextId.equals(startId)) return;

            boolean startAlreadyReachesNext =false;
            for (int i = 0; i < transitionDefs.length(); i++) {
                JSONObject t = transitionDefs.optJSONObject(i);
                if (t != null && i != startToRouteIdx && startId.equals(t.optString("-From", "")) && nextId.equals(t.optString("-To", ""))) {
                    startAlreadyReachesNext = true;
                    break;
                }
            }

            // When the start already reaches the next node, re-pointing would create a duplicate
            // pair, so the start-to-route transition is removed instead. Removing an earlier index
            // shifts the route's outgoing one: indexes 0 and 3 become removal of 0, then of 2.
            if (startAlreadyReachesNext) {
                transitionDefs.remove(startToRouteIdx);
                if (outgoingIdx > startToRouteIdx) outgoingIdx--;
            } else {
                transitionDefs.getJSONObject(startToRouteIdx).put("-To", nextId);
            }

            transitionDefs.remove(outgoingIdx);
            // The route leaves the definitions only; the input activities still list it, while
            // routeIds drops it so later passes ignore it.
            removeActivityDef(activityDefs, routeId);
            routeIds.remove(routeId);

            LogUtil.info(getClass().getName(), "Collapsed redundant pass-through route '"
                    + routeId + "' between Start and '" + nextId + "'.");
        }
    }

    /**
     * First activity of type start; an empty id counts as none.
     */
    private String findStartActivityId(JSONArray activities) {
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && "start".equals(a.optString("type", ""))) {
                String id = a.optString("id", "");
                return id.isEmpty() ? null : id;
            }
        }
        return null;
    }

    /**
     * Removes only the first definition with the id.
     */
    private void removeActivityDef(JSONArray activityDefs, String activityId) {
        for (int i = 0; i < activityDefs.length(); i++) {
            JSONObject a = activityDefs.optJSONObject(i);
            if (a != null && activityId.equals(a.optString("-Id", ""))) {
                activityDefs.remove(i);
                return;
            }
        }
    }

    /**
     * Recomputes each activity's Split and Join from the current transitions. Example: two
     * outgoing and one incoming gives an XOR Split listing both ids and no Join; one outgoing and
     * two incoming gives an XOR Join and no Split.
     */
    private void fixTransitionRestrictions(JSONArray activities, JSONArray transitions) {
        // Count outgoing and incoming transitions for each activity
        Map<String, List<String>> outgoing = new HashMap<>();
        Map<String, Integer> incoming = new HashMap<>();
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i); if (t == null) continue;
            String from = t.optString("-From", ""), to = t.optString("-To", ""), tid = t.optString("-Id", "");
            // Outgoing transitions are counted only when they have an id, since the Split refers
            // to them by id; incoming ones are counted regardless.
            if (!from.isEmpty() && !tid.isEmpty()) outgoing.computeIfAbsent(from, k -> new ArrayList<>()).add(tid);
            if (!to.isEmpty()) incoming.merge(to, 1, Integer::sum);
        }
        for (int i = 0; i < activities.length(); i++) {
            JSONObject act = activities.optJSONObject(i); if (act == null) continue;
            String aid = act.optString("-Id", "");
            List<String> outs = outgoing.getOrDefault(aid, new ArrayList<>()); int inCnt = incoming.getOrDefault(aid,0);
            boolean needsSplit = outs.size() >= 2, needsJoin = inCnt >= 2;
            if (!needsSplit && !needsJoin) {
                // Neither split nor join needed: drop TransitionRestrictions that carry no Join
                if (act.has("TransitionRestrictions")) {
                    JSONObject tr = act.optJSONObject("TransitionRestrictions");
                    if (tr != null) {
                        JSONObject restriction = tr.optJSONObject("TransitionRestriction");
                        // With neither a split nor a join needed, a restriction that has a Join is
                        // kept, so the preset Join of tool and sub-process activities survives.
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
                // A missing TransitionRestriction is added inside an existing wrapper, so other
                // keys in the wrapper stay.
                restriction = trWrapper.optJSONObject("TransitionRestriction");
                if (restriction == null) {
                    restriction = new JSONObject();
                    trWrapper.put("TransitionRestriction", restriction);
                }
            }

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

    /**
     * Formats creation issues as numbered instructions that steer the model to targeted fixes
     * instead of another create_process.
     */
    private String validateProcessStructure(JSONObject process, JSONArray activities, JSONArray transitions) {
        List<String> issues = findStructureIssues(process, activities, transitions, true);
        if (issues.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("The process was created but has structural issues that must be fixed using targeted tool calls.\n")
                .append("Do NOT call create_process again. Use add_transition / mutate_process / configure_route_rules / add_activity / add_workflow_variable as appropriate for each issue below:\n\n");
        for (int i = 0; i < issues.size(); i++)
            sb.append(i + 1).append(". ").append(issues.get(i)).append("\n");
        return sb.toString();
    }



    /**
     * Structural issues for the agent to fix before saving: missing or duplicate ids, Start/End
     * markers, wiring of activities and transitions, route rules, plugin references, deadlines and
     * properties that are not valid XPDL.
     */
    List<String> findStructureIssues(JSONObject process, JSONArray activities, JSONArray transitions, boolean creating) {
        // Every check adds to one list rather than stopping early, so the model gets every problem
        // in one round.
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
            // An activity without id is reported by its position and left out of all later
            // id-based checks.
            if (aid.isEmpty()) {
                issues.add("Activity at position " + (i + 1) + " has no id. " +
                        "Every activity must have a unique id.");
                continue;
            }
            if (!seenAids.add(aid)) {
                issues.add("Duplicate activity id '" + aid + "'. " +
                        "Every activity must have a unique id. " +
                        "Rename one of the duplicates and update all references.");
            }
            activityIds.add(aid);
            if (a.has("Route")) routeIds.add(aid);
            if (a.has("Performer")) performerIds.add(aid);

            // Example suggestion: id "Manager Review" is reported with "manager_review".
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
        JSONArray packageParticipants = getParticipantsArray(process);
        for (int i = 0; i < packageParticipants.length(); i++) {
            JSONObject p = packageParticipants.optJSONObject(i);
            if (p != null) packageParticipantIds.add(p.optString("-Id", "").trim());
        }
        // Counts Start markers separately, since startIds would merge two markers on the same
        // activity into one.
        int startMarkers = 0;
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper != null) {
            Object raw = extAttrsWrapper.opt("ExtendedAttribute");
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
                // The lane check runs only when the package lists participants.
                if (!packageParticipantIds.isEmpty() && !packageParticipantIds.contains(lane)) {
                    issues.add(node + " sits in lane '" + lane + "', which is not a participant of this app. "
                            + "\u2192 add that participant back (add_participant) or reconnect the node"
                            + (isStart ? " (mutate_process set_start)." : "."));
                }
            }
        }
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
        // Start and End nodes are Routes, so every Performer activity is a task, even the one the
        // Start marker connects to.
        long nonStartEndPerformers = performerIds.size();
        // Start and End nodes are Routes without Performer, so no Performer at all plus only
        // Start, End and route ids means nothing to do; a remaining decision route still
        // suppresses the message.
        if (nonStartEndPerformers == 0 && activityIds.stream().allMatch(id ->
                startIds.contains(id) || endIds.contains(id) || routeIds.contains(id))) {
            if (!routeIds.stream().anyMatch(id -> !startIds.contains(id) && !endIds.contains(id))) {
                issues.add("The process has no task or tool activities (only Start/End). Add at least one user task.");
            }
        }

        // Outgoing transition ids and successors per activity
        Map<String, List<String>> outgoingTids = new HashMap<String, List<String>>();
        Map<String, Set<String>> successors = new HashMap<String, Set<String>>();
        boolean hasDangling = false;

        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "").trim();
            String to = t.optString("-To", "").trim();
            String tid = t.optString("-Id", "").trim();
            if (!from.isEmpty() && !tid.isEmpty()) outgoingTids.computeIfAbsent(from, k -> new ArrayList<String>()).add(tid);
            if (!from.isEmpty() && !to.isEmpty()) successors.computeIfAbsent(from, k -> new HashSet<String>()).add(to);
        }

        // A Route activity needs at least one outgoing transition; with two or more it needs route
        // rules or transition conditions to choose a branch.
        String processIdForCheck = getProcessId(process);
        JSONObject activityPluginsForCheck = process.optJSONObject("activityPlugins");
        // Start and End nodes are also Routes, so they are skipped here; their wiring is checked
        // below.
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
            // Two or more branches need either a plugin entry for the route or a CONDITION or
            // OTHERWISE transition among its outgoing ones.
            if (outCount >= 2) {
                String key = processIdForCheck + "::" + rid;
                boolean hasRules = activityPluginsForCheck != null && activityPluginsForCheck.has(key);
                // Conditions set on the outgoing transitions themselves also count as routing.
                boolean hasConditions = false;
                for (int i = 0; i < transitions.length(); i++) {
                    JSONObject t = transitions.optJSONObject(i);
                    if (t == null || !rid.equals(t.optString("-From", "").trim())) continue;
                    String type = getRouting(t)[0];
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
                    // Rule targets are collected from any depth of the plugin JSON, then each must
                    // be among the route's outgoing ids.
                    collectRuleTransitions(activityPluginsForCheck.opt(key), ruleTargets);
                    for (String tid : ruleTargets) {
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
            // Only while creating; withValidation passes false, so edits are not checked for this.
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
            String tid = t.optString("-Id", "?").trim();
            // A transition into the node the Start marker connects to is reported.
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
            // Dangling endpoints set hasDangling, which skips the reachability check below.
            if (!from.isEmpty() && !activityIds.contains(from)) {
                issues.add("Transition '" + tid + "' source '" + from + "' does not match any activity id. " +
                        "Known activity ids: " + activityIds + ". " +
                        "\u2192 call mutate_process with operation=remove_transition for '" + tid + "' and re-add it with the correct source id.");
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
        // With no participants in the package the Performer check is skipped, as is the marker
        // lane check above.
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
            // Breadth-first walk from the Start-connected nodes along successor sets. Example:
            // Start s with s -> a -> b and an isolated c reaches s, a and b; c is reported.
            Set<String> reachable = new HashSet<String>(startIds);
            Queue<String> queue = new LinkedList<String>(startIds);
            while (!queue.isEmpty()) {
                String curr = queue.poll();
                for (String next : successors.getOrDefault(curr, Collections.<String>emptySet())) {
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
                // Only this process's plugins are checked, as in pruneRouteRules.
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
                    // Recipients are read from EMAIL_RECIPIENT_KEYS; one non-blank key is enough.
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
            // Every activity except End nodes needs an outgoing transition, routes included.
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String aid = a.optString("-Id", "").trim();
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
        // Every activity except the Start-connected one needs at least one incoming transition.
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String to = t.optString("-To", "").trim();
            if (!to.isEmpty()) incomingCount.merge(to, 1, Integer::sum);
        }
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a == null) continue;
            String aid = a.optString("-Id", "").trim();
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
        // Runs only while creating and when availableForms lists at least one form.
        if (!availableFormIds.isEmpty() && !startIds.isEmpty()) {
            JSONObject actForms = process.optJSONObject("activityForms");
            String pid = getProcessId(process);
            for (String sid : startIds) {
                boolean hasForm = false;
                // A start counts as having a form under either the runProcess key or its own id
                // key, as long as formId is not empty.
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
            // A single Deadline object is wrapped into an array. Each ExceptionName must appear as
            // the #text of an EXCEPTION transition from that activity.
            JSONObject a = activities.optJSONObject(i);
            if (a == null || a.opt("Deadline") == null) continue;
            String aid = a.optString("-Id", "").trim();
            Object rawDeadlines = a.opt("Deadline");
            JSONArray deadlines = (rawDeadlines instanceof JSONArray) ? (JSONArray) rawDeadlines
                    : new JSONArray().put(rawDeadlines);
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
        // Each source-target pair is stored with a NUL separator; the second and later transitions
        // of a pair are reported by id.
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject t = transitions.optJSONObject(i);
            if (t == null) continue;
            String from = t.optString("-From", "").trim();
            String to = t.optString("-To", "").trim();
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

        // Unknown keys on activities, transitions and participants, and on their extended
        // attributes, are collected first.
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

        // The XML round trip runs only when no key issue was found, so a key problem is not
        // reported twice in another form.
        if (issues.isEmpty()) {
            // Only once every key check has passed: round-trip the XPDL through XML to make sure it
            // still converts.
            try {
                JSONObject xpdl = process.optJSONObject("xpdl");
                if (xpdl != null) {
                    // U.jsonToXml then U.fromXml; an exception from either is reported with its
                    // message.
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

    private void addUnknownKeys(List<String> issues, String where, JSONObject element, Set<String> allowed) {
        // Each key not in the allowed set gives one issue; an activity with "Performer2" gives
        // "Activity 'x' has 'Performer2', ...".
        for (String key : element.keySet()) {
            if (!allowed.contains(key)) {
                issues.add(where + " has '" + key + "', which is not an XPDL property, so Save "
                        + "will fail. \u2192 undo the change that wrote it; set properties only through "
                        + "the dedicated tools.");
            }
        }
    }



    /**
     * Collect the foreign keys of every ExtendedAttribute directly under the
     * element's "ExtendedAttributes" wrapper into issues.
     */
    private void addUnknownExtAttrKeys(List<String> issues, String where, JSONObject element) {
        // Only the element's direct ExtendedAttributes are checked, whether stored as an array or
        // a single object.
        JSONObject wrapper = element.optJSONObject("ExtendedAttributes");
        if (wrapper == null) return;
        Object raw = wrapper.opt("ExtendedAttribute");
        JSONArray attrs = raw instanceof JSONArray ? (JSONArray) raw
                        : raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray();
        for (int i = 0; i < attrs.length(); i++) {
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
        // Example:
        // {"ifrules":[{"actions":[{"type":"transition","name":"t1"}]}],"else":[{"type":"transition","name":"t2"}]}
        // adds t1 and t2. Transition actions with an empty name are skipped.
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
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
        // Falls back to the id when the activity is missing or has no -Name.
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            if (a != null && activityId.equals(a.optString("-Id", ""))) {
                return a.optString("-Name", activityId);
            }
        }
        return activityId;
    }

    /**
     * Implementation "No" marks a human task; postProcessTransitions looks for that key when
     * deciding on a Join.
     */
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
        // Each id in outTransitions becomes a TransitionRef of the XOR Split, whether or not such
        // a transition exists yet.
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name);
        activity.put("Route", new JSONObject().put("-self-closing", "true"));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));

        JSONArray transitionRefs = new JSONArray();
        for (int i = 0; i < outTransitions.length(); i++) {
            transitionRefs.put(new JSONObject().put("-Id", outTransitions.optString(i)).put("-self-closing", "true"));
        }
        JSONObject split = new JSONObject()
                .put("-Type", "XOR")
                .put("TransitionRefs", new JSONObject().put("TransitionRef", transitionRefs));
        activity.put("TransitionRestrictions", new JSONObject()
                .put("TransitionRestriction", new JSONObject().put("Split", split)));
        return activity;
    }

    /**
     * Points at default_application from buildEmptyProcess and starts with an XOR Join, which
     * fixTransitionRestrictions keeps when no split or join is needed.
     */
    private JSONObject buildToolActivity(String id, String name, String participantId, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name);
        activity.put("Performer", participantId);
        activity.put("Implementation", new JSONObject()
                .put("Tool", new JSONObject().put("-Id", "default_application").put("-self-closing", "true")));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        activity.put("TransitionRestrictions", new JSONObject().put("TransitionRestriction",
                new JSONObject().put("Join", new JSONObject().put("-Type", "XOR").put("-self-closing", "true"))));
        return activity;
    }

    /**
     * The SubFlow -Id names the called process; ActualParameters starts empty, so nothing is
     * passed to it.
     */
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
        // Units are case-sensitive: "d" is not "D" and falls back to hours.
        String unit = (durationUnit == null || durationUnit.trim().isEmpty())
                ? "h" : durationUnit.trim();
        long millisPerUnit;
        switch (unit) {
            case "D": millisPerUnit = 86400000L; break;
            case "h": millisPerUnit = 3600000L;  break;
            case "m": millisPerUnit = 60000L;    break;
            case "s": millisPerUnit = 1000L;     break;
            default:  unit = "h"; millisPerUnit = 3600000L; break;
        }
        // toPlainString writes the number without an exponent; "1.50" stays "1.50". Non-numeric
        // text would throw here, which the caller's regex prevents.
        String limitValue = new java.math.BigDecimal(limit == null ? "" : limit.trim()).toPlainString();
        // The script variable is named after the unit. For "h" and "48": var h=new
        // java.util.Date(); h.setTime(ACTIVITY_ACTIVATED_TIME.getTime()+(48*3600000)); h;
        String deadlineCondition =
                "var " + unit + "=new java.util.Date(); " + unit +
                ".setTime(ACTIVITY_ACTIVATED_TIME.getTime()+(" + limitValue + "*" + millisPerUnit + ")); " + unit + ";";
        JSONObject deadline = new JSONObject();
        deadline.put("-Execution", "ASYNCHR");
        deadline.put("DeadlineCondition", deadlineCondition);
        deadline.put("ExceptionName", activityId + "_deadline");
        return deadline;
    }

    /**
     * Start and End nodes have the same shape, a Route with no Performer or Implementation; only
     * the Start and End markers tell them apart.
     */
    private JSONObject buildStartActivity(String id, String name, String participantId, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name.isEmpty() ? "start" : name);
        activity.put("Route", new JSONObject().put("-self-closing", "true"));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        return activity;
    }

    /**
     * The name defaults to "end" when empty.
     */
    private JSONObject buildEndActivity(String id, String name, String participantId, int x, int y) {
        JSONObject activity = new JSONObject();
        activity.put("-Id", id);
        activity.put("-Name", name.isEmpty() ? "end" : name);
        activity.put("Route", new JSONObject().put("-self-closing", "true"));
        activity.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildActivityExtAttrs(participantId, x, y)));
        return activity;
    }

    /**
     * Top-level property keys are copied one by one; nested values are not copied.
     */
    private JSONObject buildToolPlugin(String toolClassName, JSONObject toolProperties) {
        JSONObject props = new JSONObject();
        if (toolProperties != null) {
            for (String k : toolProperties.keySet()) {
                props.put(k, toolProperties.opt(k));
            }
        }
        return new JSONObject()
                .put("className", toolClassName)
                .put("properties", props);
    }

    /**
     * The offset is written as "x, y"; every parser here splits on the comma and trims.
     */
    private JSONArray buildActivityExtAttrs(String participantId, int x, int y) {
        JSONArray attrs = new JSONArray();
        attrs.put(buildExtAttr("JaWE_GRAPH_PARTICIPANT_ID", participantId));
        attrs.put(buildExtAttr("JaWE_GRAPH_OFFSET", x + ", " + y));
        return attrs;
    }

    /**
     * Plain transition: no Condition, and a -Name only when name is non-empty.
     */
    private JSONObject buildTransition(String id, String from, String to, String name) {
        return buildTransition(id, from, to, name, "", "", "");
    }

    /**
     * The conditionType picks the Condition element: CONDITION takes expression, EXCEPTION takes
     * exceptionRef; OTHERWISE and DEFAULTEXCEPTION carry no text.
     */
    private JSONObject buildTransition(String id, String from, String to, String name,
                                        String conditionType, String expression, String exceptionRef) {
        JSONObject t = new JSONObject();
        t.put("-Id", id);
        t.put("-From", from);
        t.put("-To", to);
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
        // Every transition gets the same orthogonal line style attribute.
        t.put("ExtendedAttributes", new JSONObject().put("ExtendedAttribute", buildExtAttr("JaWE_GRAPH_TRANSITION_STYLE", "NO_ROUTING_ORTHOGONAL")));
        return t;
    }

    /**
     * Every extended attribute is an empty element with -Name and -Value.
     */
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
        // Forms written through this overload never auto-continue.
        return buildActivityForm(formId, false);
    }

    /**
     * disableSaveAsDraft is false and type is SINGLE on every form entry.
     */
    private JSONObject buildActivityForm(String formId, boolean autoContinue) {
        return new JSONObject()
                .put("formId", formId)
                .put("disableSaveAsDraft", false)
                .put("autoContinue", autoContinue)
                .put("type", "SINGLE");
    }

    /**
     * Example: enableApproval with ["approved","Rejected"] gives Approved custom value "approved"
     * and Rejected "Rejected"; the other four have empty values. Statuses outside the six standard
     * ones get no entry.
     */
    private JSONObject buildAssignmentPlugin(boolean enableApproval, JSONArray approvalStatuses,
            String workflowVariable, boolean readOnly, boolean enableClarification,
            String clarificationActivityId, boolean enableReassignment, String reassignmentActivityId) {
        // One entry per standard status
        JSONArray statusValue = new JSONArray();
        for (String std : new String[]{"Approved", "Rejected", "Clarification", "Reassignment", "Withdrawal", "Completed"}) {
            String customValue = "";
            String customLabel = "";
            if (enableApproval) {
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
        // Booleans are stored as "true" or "", matching the string form these properties use.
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
        props.put("workflowVariable", workflowVariable);
        props.put("parentFieldId", workflowVariable);
        props.put("statusValue", statusValue);
        // The clarification and reassignment ids and the options binder are written only when
        // approval is on, so findStructureIssues checks those ids only on approval plugins.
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

    /**
     * Each rule becomes one ifrule with one condition and one transition action; the last rule's
     * transition is also the else action. Two rules for t_ok and t_no give two ifrules and an else
     * of t_no; no rules give both lists empty.
     */
    private JSONObject buildRulesDecisionPlugin(JSONArray rules) {
        JSONArray ifrules = new JSONArray();
        JSONArray elseRule = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null) {
                // A rule without variable tests "status" and one without operation uses "==".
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
        // A missing, blank or unreadable property gives an empty list, which turns form id
        // validation off; entries without an id are skipped.
        String raw = getPropertyString("availableForms");
        if (raw == null || raw.trim().isEmpty()) return new ArrayList<>(); // not set — skip validation
        try {
            JSONArray arr = new JSONArray(raw);
            List<String> ids = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject form = arr.optJSONObject(i);
                if (form != null) {
                    String id = form.optString("id", "").trim();
                    if (!id.isEmpty()) ids.add(id);
                }
            }
            return ids;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Validate that formId matches one of the available form IDs.
     * Returns an error string if invalid, null if valid or if validation is skipped.
     */
    private String validateFormId(String formId, String activityContext) {
        // An empty formId is always accepted, and any id is accepted when no forms are configured.
        if (formId == null || formId.isEmpty()) return null;
        List<String> validIds = getAvailableFormIds();
        if (validIds.isEmpty()) return null; // not set — skip validation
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
        // Outgoing lists keep transition order, so TransitionRefs list transitions as they appear
        // in the array.
        JSONArray transitions = getTransitionsArray(process);
        JSONArray activities = getActivitiesArray(process);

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
                // A Split is rewritten only when the activity has outgoing transitions; with none,
                // its old Split stays.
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
            boolean isUserTask = impl != null && impl.has("No");
            if (isUserTask && incomingCount.getOrDefault(aid, 0) > 1) {
                // A restriction that already existed gets the Join added and keeps its Split; a
                // new one gets just the Join.
                if (restriction == null) { restriction = new JSONObject(); }
                if (!restriction.has("Join")) {
                    restriction.put("Join", new JSONObject().put("-Type", "XOR").put("-self-closing", "true"));
                    a.put("TransitionRestrictions", new JSONObject().put("TransitionRestriction", restriction));
                }
            }

            updated.put(a);
        }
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
        // Example: processes [a, b] with targetProcessId "b" gives b; a null or unknown target
        // gives a. A single object is returned directly.
        JSONObject wps = process.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("WorkflowProcesses");
        Object raw = wps.opt("WorkflowProcess");
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            JSONObject first = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject wp = arr.optJSONObject(i);
                if (wp == null) continue;
                if (targetProcessId != null && targetProcessId.equals(wp.optString("-Id"))) return wp;
                if (first == null) first = wp;
            }
            if (first != null) return first;
        }
        return wps.getJSONObject("WorkflowProcess");
    }

    /** Returns all WorkflowProcess elements as an array, or an empty array if none can be read. */
    private JSONArray getWorkflowProcessArray(JSONObject process) {
        // Returns the live array when stored as one; a single process is wrapped in a new array,
        // and a missing structure gives an empty array.
        try {
            Object raw = process.getJSONObject("xpdl").getJSONObject("Package").getJSONObject("WorkflowProcesses").opt("WorkflowProcess");
            if (raw instanceof JSONArray) return (JSONArray) raw;
            if (raw instanceof JSONObject) return new JSONArray().put(raw);
        } catch (Exception e) {}
        return new JSONArray();
    }

    private List<String> getProcessIds(JSONObject process) {
        // Ids in package order; a process without -Id is listed as "".
        List<String> ids = new ArrayList<>();
        JSONArray wps = getWorkflowProcessArray(process);
        for (int i = 0; i < wps.length(); i++) {
            JSONObject wp = wps.optJSONObject(i);
            if (wp != null) ids.add(wp.optString("-Id", ""));
        }
        return ids;
    }

    private String getProcessId(JSONObject process) {
        // A process without -Id gives "process", which then prefixes mapping keys as
        // "process::...".
        return getWorkflowProcess(process).optString("-Id", "process");
    }

    private boolean isStartActivity(JSONObject process, String activityId) {
        // True when the activity has Route and no Implementation, the shape of nodes built by
        // buildStartActivity; false when it is missing or the model cannot be read.
        try {
            JSONObject wp = getWorkflowProcess(process);
            Object raw = wp.getJSONObject("Activities").opt("Activity");
            JSONArray acts = raw instanceof JSONArray ? (JSONArray) raw : raw instanceof JSONObject ? new JSONArray().put(raw) : new JSONArray();
            for (int i = 0; i < acts.length(); i++) {
                JSONObject a = acts.optJSONObject(i);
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
        // Returns the stored array itself when it is one, so a put changes the package directly; a
        // single participant is wrapped in a new array that must be written back.
        JSONObject parts = process.getJSONObject("xpdl").getJSONObject("Package").optJSONObject("Participants");
        if (parts == null) return new JSONArray();
        Object arr = parts.opt("Participant");
        if (arr instanceof JSONArray) return (JSONArray) arr;
        if (arr instanceof JSONObject) return new JSONArray().put(arr);
        return new JSONArray();
    }

    private void setParticipants(JSONObject process, JSONArray participants) {
        // Replaces the whole Participant list of the package.
        process.getJSONObject("xpdl").getJSONObject("Package")
                .put("Participants", new JSONObject().put("Participant", participants));
    }

    private JSONArray getActivitiesArray(JSONObject process) {
        // Same live-array rule as getParticipantsArray, for the target process's activities.
        JSONObject acts = getWorkflowProcess(process).optJSONObject("Activities");
        if (acts == null) return new JSONArray();
        Object arr = acts.opt("Activity");
        if (arr instanceof JSONArray) return (JSONArray) arr;
        if (arr instanceof JSONObject) return new JSONArray().put(arr);
        return new JSONArray();
    }

    private void setActivitiesArray(JSONObject process, JSONArray activities) {
        // Writes the list into the target process, replacing the Activities wrapper.
        getWorkflowProcess(process).put("Activities", new JSONObject().put("Activity", activities));
    }

    void addActivityToProcess(JSONObject process, JSONObject activity) {
        // Writing back turns a single stored activity into an array that holds both.
        JSONArray acts = getActivitiesArray(process);
        acts.put(activity);
        setActivitiesArray(process, acts);
    }

    private JSONArray getTransitionsArray(JSONObject process) {
        // Same live-array rule, for the target process's transitions.
        JSONObject trans = getWorkflowProcess(process).optJSONObject("Transitions");
        if (trans == null) return new JSONArray();
        Object arr = trans.opt("Transition");
        if (arr instanceof JSONArray) return (JSONArray) arr;
        if (arr instanceof JSONObject) return new JSONArray().put(arr);
        return new JSONArray();
    }

    private void setTransitionsArray(JSONObject process, JSONArray transitions) {
        // Replaces the Transitions wrapper of the target process.
        getWorkflowProcess(process).put("Transitions", new JSONObject().put("Transition", transitions));
    }

    private JSONObject addTransitionToProcess(JSONObject process, JSONObject transition) {
        // An existing transition between the same two nodes is returned instead, and the new
        // transition and its id are dropped; this keeps auto-wiring from creating duplicate pairs.
        JSONObject existing = findTransitionBetween(process, transition.optString("-From"), transition.optString("-To"));
        if (existing != null) return existing;
        JSONArray trans = getTransitionsArray(process);
        trans.put(transition);
        setTransitionsArray(process, trans);
        return transition;
    }

    private JSONObject findTransitionBetween(JSONObject process, String fromId, String toId) {
        // First transition with exactly this source and target, or null.
        JSONArray trans = getTransitionsArray(process);
        for (int i = 0; i < trans.length(); i++) {
            JSONObject t = trans.optJSONObject(i);
            if (t == null) continue;
            if (fromId.equals(t.optString("-From")) && toId.equals(t.optString("-To"))) return t;
        }
        return null;
    }

    private JSONObject findActivityById(JSONObject process, String activityId) {
        // Activities of the target process only; participants and transitions are not searched.
        JSONArray acts = getActivitiesArray(process);
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a != null && activityId.equals(a.optString("-Id"))) return a;
        }
        return null;
    }



    
    // -------------------------------------------------------------------------
    // Internal helpers for process model JSON manipulation
    // -------------------------------------------------------------------------

    private JSONArray getProcessExtAttrs(JSONObject process) {
        // Always leaves an array stored in the wrapper and returns that array, so appending to the
        // result changes the process directly.
        JSONObject wp = getWorkflowProcess(process);
        JSONObject extAttrsWrapper = wp.optJSONObject("ExtendedAttributes");
        if (extAttrsWrapper == null) {
            extAttrsWrapper = new JSONObject();
            wp.put("ExtendedAttributes", extAttrsWrapper);
        }
        Object raw = extAttrsWrapper.opt("ExtendedAttribute");
        JSONArray arr;
        if (raw instanceof JSONArray) {
            arr = (JSONArray) raw;
        } else if (raw instanceof JSONObject) {
            arr = new JSONArray();
            arr.put(raw);
        } else {
            arr = new JSONArray();
        }
        extAttrsWrapper.put("ExtendedAttribute", arr);
        return arr;
    }

    private List<String> getLaneIds(JSONObject process) {
        // Lanes come from the participant-order attribute, trimmed and without blanks; an absent
        // attribute gives an empty list.
        JSONObject wp = getWorkflowProcess(process);
        String order = getExtAttr(wp, "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER");
        List<String> lanes = new ArrayList<>();
        if (order != null) {
            for (String s : order.split(";")) {
                if (!s.trim().isEmpty()) lanes.add(s.trim());
            }
        }
        return lanes;
    }

    /**
     * Example: lane at index 2 of the package participants gives y 315; a rightmost x of 460 gives
     * (640, 315). An unknown lane uses y 75, and an empty process gives x 280.
     */
    private int[] nextActivityXY(JSONObject process, String laneId) {
        JSONArray acts = getActivitiesArray(process);
        // Find x of rightmost activity
        int maxX = 100;
        // Find approximate y of the swimlane
        int laneY = 75;
        JSONArray parts = getParticipantsArray(process);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && laneId.equals(p.optString("-Id"))) {
                laneY = 75 + i * 120;
                break;
            }
        }

        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a == null) continue;
            JSONObject ea = a.optJSONObject("ExtendedAttributes");
            if (ea == null) continue;
            Object raw = ea.opt("ExtendedAttribute");
            // Only array-shaped ExtendedAttribute values are scanned; an activity with a single
            // attribute object does not count toward the rightmost x.
            JSONArray eaArr = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
            for (int j = 0; j < eaArr.length(); j++) {
                JSONObject attr = eaArr.optJSONObject(j);
                if (attr != null && "JaWE_GRAPH_OFFSET".equals(attr.optString("-Name"))) {
                    String[] xy = attr.optString("-Value").split(",");
                    try {
                        maxX = Math.max(maxX, Integer.parseInt(xy[0].trim()));
                    } catch (Exception e) {
                        // Ignore parsing errors
                    }
                }
            }
        }
        return new int[]{maxX + X_STEP, laneY};
    }

    private JSONArray parseJsonArray(String jsonStr) {
        // Null or blank input gives an empty array.
        if (jsonStr == null || jsonStr.trim().isEmpty()) return new JSONArray();
        String trimmed = jsonStr.trim();
        try {
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            // A single object is accepted and wrapped, so "{...}" gives a one-element array. Other
            // text, or a parse error, gives an empty array; failures log the first 200 characters.
            if (trimmed.startsWith("{")) {
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject(trimmed));
                return arr;
            }
        } catch (Exception e) {
            LogUtil.warn(this.getClass().getName(), "Failed to parse JSON array from LLM tool call (" + e.getMessage() + "). Raw input: " + trimmed.substring(0, Math.min(200, trimmed.length())));
        }
        return new JSONArray();
    }

    private JSONObject parseJsonObject(String jsonStr) {
        // Null, blank or malformed input gives an empty object; failures log the first 200
        // characters.
        if (jsonStr == null || jsonStr.trim().isEmpty()) return new JSONObject();
        String trimmed = jsonStr.trim();
        try {
            return new JSONObject(trimmed);
        } catch (Exception e) {
            LogUtil.warn(this.getClass().getName(), "Failed to parse JSON object from LLM tool call (" + e.getMessage() + "). Raw input: " + trimmed.substring(0, Math.min(200, trimmed.length())));
            return new JSONObject();
        }
    }

    private String slugify(String text) {
        // Example: "Manager Review!" gives "manager_review". Runs of other characters become one
        // underscore and one leading and one trailing underscore are cut; text with no letters or
        // digits gives "".
        if (text == null) return "process";
        return text.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }
}
