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

public class ProcessComposerAgentTool extends AgentToolAbstract {

    /**
     * These are static, so each thread holds one value that is shared by every instance. On pooled
     * threads a value stays in place until remove() is called, and it would then be seen by the
     * next task on that thread.
     */
    public static final ThreadLocal<JSONObject> CURRENT_PROCESS = new ThreadLocal<>();
    public static final ThreadLocal<JSONObject> RESULT_HOLDER   = new ThreadLocal<>();
    public static final ThreadLocal<JSONObject> PALETTE_ELEMENTS = new ThreadLocal<>();
    public static final ThreadLocal<JSONObject> APP_CONTEXT      = new ThreadLocal<>();

    private static final int X_STEP = 180;
    /**
     * Class names are held as strings, so the compiler does not check them. A typo here only shows
     * up when the name fails to match at run time.
     */
    private static final String CN_ASSIGNMENT_FORM_ACTIONS = "org.prinevik.process.AssignmentFormActions";
    private static final String CN_RULES_DECISION_PLUGIN   = "org.prinevik.apps.app.lib.RulesDecisionPlugin";
    private static final String EMAIL_TOOL_CLASS    = "org.prinevik.apps.app.lib.EmailTool";
    private static final String[] EMAIL_RECIPIENT_KEYS = {"to", "toSpecific", "toParticipantId", "cc", "bcc"};

    /**
     * Plain text, not parsed. It is built into both the mutate_process description and its
     * operation parameter, so adding an operation here updates both.
     */
    private static final String MUTATE_OPERATIONS =
            "rename_activity, rename_participant, move_activity, remove_activity, remove_transition, " +
            "remove_participant, set_start, update_form_assignment";

    /**
     * XPDL keys that patch_element may set, per element kind. A leading hyphen marks an XML
     * attribute of the element (Id, Name, From, To), and a bare name marks a child element. The
     * patch_element description lists the same keys, so a change here must be made there too.
     */
    private static final Map<String, String[]> PATCHABLE_XPDL_KEYS = new HashMap<>();
    static {
        PATCHABLE_XPDL_KEYS.put("activity",    new String[]{"-Name", "Description", "Limit", "Performer"});
        PATCHABLE_XPDL_KEYS.put("participant", new String[]{"-Name", "Description"});
        PATCHABLE_XPDL_KEYS.put("transition",  new String[]{"-Name", "Description", "Condition"});
    }

    // Unicode characters that look like a hyphen
    private static final String DASH_LOOKALIKES = "\u2010\u2011\u2012\u2013\u2014\u2015\u2212\ufe58\ufe63\uff0d";

    /**
     * This text promises that a given processId stays in effect for later calls in the same reply.
     * Any change to how the target process is picked must keep that promise true.
     */
    private final static String PROCESS_ID_PARAM_DESCRIPTION =
            "Optional. Id of the process to edit when the app has more than one process (see get_app_context " +
            "packageProcesses). Omit it to edit the process open on the canvas. Once given, later calls in this " +
            "reply keep editing that process until another processId is given.";

    /**
     * This state changes from call to call on one instance, so calls must not overlap;
     * isParallelSafe returns false.
     */
    private String targetProcessId;
    private String runProcessId;
    private boolean multiProcess;
    private boolean processChanged;

    // Keys known on each kind of XPDL element
    private static final Set<String> XPDL_ACTIVITY_KEYS;
    private static final Set<String> XPDL_TRANSITION_KEYS;
    private static final Set<String> XPDL_PARTICIPANT_KEYS;
    private static final Set<String> XPDL_EXT_ATTR_KEYS;
    static {
        // Keys known for each XPDL element kind. Besides the XPDL names, the sets hold the
        // "-self-closing" and "#text" markers used by the JSON form of the XML. The sets are
        // mutable HashSets, filled only in this block.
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
        // The version is read from the AgentBuilder message bundle, so this tool reports the same
        // version as the agent plugin.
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

    /**
     * This text is repeated in getInfoTemplate, so the two must be kept in step.
     */
    public String getDescription() {
        return "Creates and modifies Prinevik process builder JSON (XPDL-based).";
    }

    @Override
    public String getPropertyOptions() {
        // Has no configurable properties. The functions below take all their input as call
        // parameters.
        return "[]";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-project-diagram\"></i>";
    }

    @Override
    public Boolean isHidden() {
        return true;
    }

    @Override
    public boolean isParallelSafe() {
        // Calls must run one at a time, because the instance fields and the thread-local holders
        // carry state from one call to the next.
        return false;
    }

    @Override
    public String getInfoTemplate() {
        return "<div><dl><dt>Name</dt><dd>ProcessComposerAgentTool</dd><dt>Description</dt>" +
               "<dd>Creates and modifies Prinevik process builder JSON (XPDL-based).</dd></dl></div>";
    }

    @Override
    public Functions getFunctions() {
        // The descriptions below are the only guide the model gets. Limits stated in them, such as
        // one transition per node pair, must agree with what the handlers accept.
        Functions fns = new Functions();

        Function cp = new Function(
            "create_process",
            "Create a brand-new process with participants, activities, routes, transitions, variables, " +
            "activity forms and plugins. Returns the complete process JSON."
        );
        cp.addParameter("processName", Function.ParameterType.STRING, "Human-readable process name (e.g. \"Procurement Approval System\")");
        cp.addParameter("processId",   Function.ParameterType.STRING, "Snake_case process ID (e.g. \"procurement_approval_system\")");
        // Every parameter is declared as STRING. Arrays and objects arrive as JSON text and have
        // to be parsed before use.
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

        // Participants belong to the whole app, so an existing id is reused rather than duplicated
        // and is only added as a lane of this process.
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

        Function ar = new Function("add_route", "Add a decision/gateway route (XOR split) to the process.");
        ar.addParameter("routeId",    Function.ParameterType.STRING, "Snake_case route ID");
        ar.addParameter("routeName",  Function.ParameterType.STRING, "Human-readable route name");
        ar.addParameter("participantId", Function.ParameterType.STRING, "ID of the participant swim lane");
        ar.addParameter("outTransitions", Function.ParameterType.STRING,
            "JSON array of outgoing transition IDs this route will split into, e.g. [\"transition_a\",\"transition_b\"]");
        addProcessIdParameter(ar);
        fns.add(ar);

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

        // The referenced process is not checked here, so the child process has to exist in the app
        // before deploy. The step always goes into the process being edited.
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

        // One transition per node pair is the rule that add_end_node and set_activity_deadline
        // also describe, so each branch that ends the process needs its own End node.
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
        // These take a trailing false, unlike the three-argument calls. The same is done for each
        // parameter here that the text calls optional or conditional.
        atr.addParameter("type",          Function.ParameterType.STRING,
            "Optional. One of: CONDITION, OTHERWISE, EXCEPTION, DEFAULTEXCEPTION. Empty string for a " +
            "normal transition. Use EXCEPTION to route a set_activity_deadline's timeout to an " +
            "escalation/reminder activity.", false);
        // Must match the name set_activity_deadline returns. For example, activityId "review"
        // gives "review_deadline", and any other spelling leaves the deadline with no route.
        atr.addParameter("exceptionName", Function.ParameterType.STRING,
            "Required when type is EXCEPTION. Must exactly match the ExceptionName set_activity_deadline " +
            "returned (the pattern is \"<activityId>_deadline\") so the deadline has somewhere to route " +
            "when it fires.", false);
        // The text promises that dots, calls, brackets and assignments are refused, because the
        // engine runs the condition as JavaScript. The validation behind this tool has to keep
        // refusing them.
        atr.addParameter("condition",     Function.ParameterType.STRING,
            "Used only when type is CONDITION: a plain comparison of workflow variables and literals, " +
            "e.g. status == 'Approved' && amount > 1000. No dots, function calls, brackets or " +
            "assignments — anything else is refused, because the engine runs it as JavaScript.", false);
        addProcessIdParameter(atr);
        fns.add(atr);

        // An End node is needed per finishing branch. connectFrom only makes a plain transition,
        // so conditional or OTHERWISE branches must be wired with add_transition.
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

        // Rule order matters: the last rule acts as the else branch, so an empty array leaves no
        // default.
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

        // Routes are patched as activities. Performer applies to task and tool activities only, so
        // changing it moves them to that lane in the same way as move_activity.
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
        // Keys such as "-Name" start with a plain ASCII hyphen, so a key typed with a lookalike
        // from DASH_LOOKALIKES, e.g. U+2013 in "–Name", is a different string and matches no entry
        // of PATCHABLE_XPDL_KEYS.
        patchEl.addParameter("xpdlProperties",     Function.ParameterType.STRING,
            "JSON of the XPDL properties to set, spelled with a plain ASCII hyphen. Example: " +
            "{\"-Name\": \"New Name\"}. Omit or {} to skip.");
        patchEl.addParameter("pluginProperties",   Function.ParameterType.STRING,
            "JSON to merge into the element's plugin properties. Example: " +
            "{\"readOnly\": \"true\", \"approveButtonLabel\": \"Approve\"}. Omit or {} to skip.");
        addProcessIdParameter(patchEl);
        fns.add(patchEl);

        Function sad = new Function(
            "set_activity_deadline",
            "Set a deadline/timeout on a user-task activity (XPDL Deadline). " +
            "Fires the given amount of time after the activity is activated. " +
            "Use for requests like 'add a 48 hour deadline to Review'."
        );
        sad.addParameter("activityId",               Function.ParameterType.STRING,
            "ID of the activity to set the deadline on.");
        // Units are case-sensitive: "D" is upper case and the others are lower. For example, limit
        // "48" with "h" and limit "2" with "D" both mean two days.
        sad.addParameter("durationUnit",              Function.ParameterType.STRING,
            "One of: D (day), h (hour), m (minute), s (second).");
        sad.addParameter("limit",                     Function.ParameterType.STRING,
            "Numeric amount of durationUnit, e.g. \"48\" with durationUnit \"h\" for 48 hours.");
        // The deadline does not close the overdue task, so the escalation activity must sit on its
        // own branch. It also cannot already be a direct target of activityId, since that pair
        // would then need a second transition.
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
        // Names are compared without regard to case and are separated by commas, so
        // "EmailTool,jsontool" and "emailtool,JsonTool" ask for the same plugins.
        gte.addParameter("simpleNames", Function.ParameterType.STRING,
            "Comma-separated simple class names (case-insensitive). Call get_tool_plugins() first. Example: 'emailtool,jsontool'.");
        fns.add(gte);

        // The editing flag marks the process that is changed when processId is omitted. Form ids
        // must come from this response.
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

}
