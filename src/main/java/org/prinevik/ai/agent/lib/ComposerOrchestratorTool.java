package org.prinevik.ai.agent.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.prinevik.ai.agent.lib.composer.AbstractComposerChat;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentToolAbstract;
import org.prinevik.ai.agent.model.Functions;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.ToolExecution;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orchestrator tool that exposes each orchestrator-enabled composer as its own
 * named function, plus helper functions for app context, user permission and
 * artifact notes. Each composer invocation runs with its own headless context.
 */
public class ComposerOrchestratorTool extends AgentToolAbstract {

    // Thread-local state — never cross-contaminates between concurrent requests on the same server
    static final ThreadLocal<List<JSONObject>> SUGGESTION_COLLECTOR =
            ThreadLocal.withInitial(ArrayList::new);
    static final ThreadLocal<String[]> APP_CONTEXT = new ThreadLocal<>(); // {appId, appVersion}
    static final ThreadLocal<JSONObject> IMAGES_CONTEXT = new ThreadLocal<>();
    static final ThreadLocal<JSONObject> LAST_FORM_JSON = new ThreadLocal<>(); // captured from last edit_form for datalist binding
    static final ThreadLocal<Consumer<JSONObject>> TRACE_SINK = new ThreadLocal<>();
    // Optional interactive confirmation callback: (composerName, description) -> approved
    static final ThreadLocal<BiFunction<String, String, Boolean>> CONFIRM_CALLBACK = new ThreadLocal<>();

    // Orchestrator mode: "interactive" | "auto" | "ask_create" — set per request
    public static final ThreadLocal<String> ORCHESTRATOR_MODE = new ThreadLocal<>();

    // Callback for interactive permission: (request arguments) -> {approved, instruction}
    public static final ThreadLocal<Function<org.json.JSONObject, org.json.JSONObject>> CONFIRM_CALLBACK_V2 = new ThreadLocal<>();

    // App artifacts context for get_app_context() — injected before execution
    public static final ThreadLocal<JSONObject> APP_ARTIFACTS_CONTEXT = new ThreadLocal<>();

    // Selected AI service name — passed on so headless composers use the right provider
    public static final ThreadLocal<String> SELECTED_AI_SERVICE = new ThreadLocal<>();

    // -----------------------------------------------------------------------
    // Public accessors
    // -----------------------------------------------------------------------

    public static void setTraceSink(Consumer<JSONObject> sink) {
        TRACE_SINK.set(sink);
    }

    public static void setConfirmCallback(BiFunction<String, String, Boolean> cb) {
        CONFIRM_CALLBACK.set(cb);
    }

    /**
     * Each setter stores its value for the calling thread only. It must be called on the same
     * thread that later runs execute.
     */
    public static void setAppContext(String appId, String appVersion) {
        APP_CONTEXT.set(new String[]{appId, appVersion});
    }

    public static void setImages(JSONObject imagesContext) {
        IMAGES_CONTEXT.set(imagesContext);
    }

    // Overrides the AI service used by headless composers
    public static void setSelectedAiService(String serviceName) {
        SELECTED_AI_SERVICE.set(serviceName);
    }

    /**
     * Returns the collected suggestions WITHOUT clearing the collector.
     * Use this when you want to read but not wipe ThreadLocal state.
     */
    public static List<JSONObject> peekSuggestions() {
        // This returns a copy, so callers cannot change the collector through the returned list.
        return new ArrayList<>(SUGGESTION_COLLECTOR.get());
    }

    public static final ThreadLocal<List<String>> ARTIFACT_NOTES =
            ThreadLocal.withInitial(ArrayList::new);

    public static List<String> peekArtifactNotes() {
        // This returns a copy, so callers cannot change the notes through the returned list.
        return new ArrayList<>(ARTIFACT_NOTES.get());
    }

    /**
     * Returns collected suggestions after this request and clears all
     * per-request ThreadLocal state on this thread.
     */
    public static List<JSONObject> popSuggestions() {
        // The copy is taken before clearing, because clearThreadContext removes the collector and
        // the next get() would return a new empty list.
        List<JSONObject> copy = new ArrayList<>(SUGGESTION_COLLECTOR.get());
        clearThreadContext();
        return copy;
    }

    /**
     * Clears all per-request ThreadLocal state on this thread.
     * Should be called when a request ends to prevent leaks.
     */
    public static void clearThreadContext() {
        // remove() is used rather than set(null). The two withInitial collectors come back as
        // fresh empty lists on the next get(), and the plain ones read null. Pooled threads would
        // otherwise carry values into the next request.
        SUGGESTION_COLLECTOR.remove();
        APP_CONTEXT.remove();
        IMAGES_CONTEXT.remove();
        LAST_FORM_JSON.remove();
        TRACE_SINK.remove();
        CONFIRM_CALLBACK.remove();
        ORCHESTRATOR_MODE.remove();
        CONFIRM_CALLBACK_V2.remove();
        APP_ARTIFACTS_CONTEXT.remove();
        SELECTED_AI_SERVICE.remove();
        ARTIFACT_NOTES.remove();
    }

    // -----------------------------------------------------------------------
    // AgentToolAbstract overrides
    // -----------------------------------------------------------------------

    @Override
    public String getName() {
        return "ComposerOrchestratorTool";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    public String getDescription() {
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        // Empty — configured programmatically
        return "[]";
    }

    @Override
    public Boolean isHidden() {
        // Hidden from Agent Designer dropdown
        return true;
    }

    @Override
    public boolean isParallelSafe() {
        return false; // Composer calls hit DB and LLM — must run sequentially
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-sitemap\"></i>";
    }

    @Override
    public String getInfoTemplate() {
        return "<div>Composer Orchestrator Tool</div>";
    }

    /**
     * Returns one function per orchestrator-enabled composer, plus the
     * get_app_context, add_artifact_note and (in interactive or ask_create mode)
     * request_user_permission helpers.
     */
    @Override
    public Functions getFunctions() {
        Functions functions = new Functions();

        // get_app_context — returns app artifact names so LLM can check what already exists
        org.prinevik.ai.agent.model.Function appCtxFn = new org.prinevik.ai.agent.model.Function("get_app_context",
                "Return all artifacts (forms, datalists, userviews) that already exist in the current app.\n\n"
                + "WHEN TO CALL: Call this BEFORE calling request_user_permission or any edit_* function "
                + "whenever the user's request involves creating or editing an artifact, so you know whether it already exists.\n\n"
                + "HOW TO USE THE RESPONSE:\n"
                + "- 'forms' array: each entry has {id, name}. These forms are already saved in the database.\n"
                + "- 'datalists' array: each entry has {id, name}.\n"
                + "- 'userviews' array: each entry has {id, name}.\n"
                + "If the artifact the user wants already appears in this list:\n"
                + "  → It is an UPDATE, not a creation. Describe it as 'Update [type] [name]' in request_user_permission.\n"
                + "If the artifact does not appear and the user just asked to create it unchanged:\n"
                + "  → Tell the user it already exists rather than re-creating it.");
        functions.add(appCtxFn);

        // request_user_permission — interactive modes only: ask user before composer
        String mode = ORCHESTRATOR_MODE.get();
        // The mode is read when the function list is built, so ORCHESTRATOR_MODE must be set on
        // this thread before getFunctions runs.
        if ("interactive".equals(mode) || "ask_create".equals(mode)) {
            org.prinevik.ai.agent.model.Function permFn = new org.prinevik.ai.agent.model.Function("request_user_permission",
                    "Ask the user for approval before making a change. You MUST call this before every "
                    + "edit_* function. Provide a specific, detailed description of exactly what you are about to do.");
            // Only the description is required; artifactType and artifactName may be absent.
            permFn.addParameter("description", org.prinevik.ai.agent.model.Function.ParameterType.STRING,
                    "Specific description of the planned action. " +
                    "Examples: 'Create form \"Donor Registration\" with fields: full name (text), email (email), donation amount (decimal), payment method (select: credit card/bank transfer), date (date).' " +
                    "OR 'Create datalist \"Donor Entries\" bound to donorRegistration form, columns: name, email, amount, date, status; filters: date range, status dropdown.'", true);
            permFn.addParameter("artifactType", org.prinevik.ai.agent.model.Function.ParameterType.STRING,
                    "Type of artifact: form, datalist, userview, process, or theme", false);
            permFn.addParameter("artifactName", org.prinevik.ai.agent.model.Function.ParameterType.STRING,
                    "Name of the artifact to be created or modified", false);
            functions.add(permFn);
        }

        // add_artifact_note — record manual-configuration steps for artifacts with external-service plugins
        org.prinevik.ai.agent.model.Function noteFn = new org.prinevik.ai.agent.model.Function("add_artifact_note",
                "Record a manual-configuration note for an artifact you just built. " +
                "Call this after edit_process (or any edit_* call) when the artifact includes tools or settings " +
                "that the user must configure manually before they work — for example EmailTool activities " +
                "needing SMTP credentials, payment plugins needing API keys, or webhook tools needing endpoint URLs. " +
                "The note is shown to the user as a step-by-step action item in the completion report. " +
                "Be specific: name the activities, describe exactly what to configure, and where to do it.");
        // Both note parameters are required. A blank note is still accepted by fnAddArtifactNote
        // and then dropped.
        noteFn.addParameter("artifactId", org.prinevik.ai.agent.model.Function.ParameterType.STRING,
                "The ID of the artifact this note applies to (e.g. 'donation001')", true);
        noteFn.addParameter("note", org.prinevik.ai.agent.model.Function.ParameterType.STRING,
                "Step-by-step configuration instructions. Example: " +
                "'EmailTool is used at activities \\'Generate Receipt\\' and \\'Notify Rejection\\'.\\n" +
                "1. Go to Admin → General Settings → Email.\\n" +
                "2. Configure SMTP host, port, username, and password.\\n" +
                "3. Save and send a test email to verify delivery.'", true);
        functions.add(noteFn);

        // Composer functions follow the helpers, and a composer returning no function is left out.
        for (AbstractComposerChat composer : discoverComposers()) {
            org.prinevik.ai.agent.model.Function fn = composer.getOrchestratorFunction();
            if (fn != null) {
                functions.add(fn);
            }
        }
        return functions;
    }

    /**
     * Dispatches to the correct composer headless entry point.
     * The function name identifies which composer to call.
     */
    @Override
    public String execute(AgentLLM llm, LLMConfig config, ToolExecution call) throws AgentException {
        String functionName = call.getName();

        // Handle get_app_context directly without a composer
        if ("get_app_context".equals(functionName)) {
            return fnGetAppContext();
        }

        // Handle request_user_permission directly — calls CONFIRM_CALLBACK_V2
        if ("request_user_permission".equals(functionName)) {
            // This is handled in every mode, even when getFunctions did not list it.
            return fnRequestPermission(call.getArguments());
        }

        // Handle add_artifact_note — accumulates config notes for the completion report
        if ("add_artifact_note".equals(functionName)) {
            return fnAddArtifactNote(call.getArguments());
        }

        // Find the composer that handles this function name
        for (AbstractComposerChat composer : discoverComposers()) {
            if (functionName.equals(composer.getOrchestratorFunctionName())) {
                // Requests that only translate or rename UI text belong to the
                // userview; form, datalist and process composers are skipped.
                String userMessage = call.getArguments().optString("userMessage", "");
                if (isUiTextScopeViolation(functionName, userMessage)) {
                    return buildUiTextScopeReply(functionName);
                }
                return runComposer(composer, call.getArguments());
            }
        }

        // This is also reached for a composer disabled after the function list was built, because
        // discovery runs again on each call.
        throw new AgentException("No composer registered for function: " + functionName);
    }

    /** Matches requests to translate, localise or rename UI text. */
    private static final java.util.regex.Pattern UI_TEXT_REQUEST =
            java.util.regex.Pattern.compile(
            "\\b(translat\\w*|locali[sz]\\w*|rename)\\b.*"
                    + "\\b(ui|user interface|userview|menus?|labels?|app(lication)?)\\b|\\b(ui|user interface|userview|menus?)\\b.*\\b(translat\\w*|locali[sz]\\w*)",
            java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

    /** Matches mentions of artifacts other than the userview. */
    private static final java.util.regex.Pattern NAMES_OTHER_ARTIFACT =
            java.util.regex.Pattern.compile(
            "\\b(forms?|fields?|data ?lists?|lists?|columns?|process(es)?|workflows?|activit\\w+|theme)\\b",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * True when a form, datalist or process composer is asked to change UI text
     * only, without the message naming one of those artifacts.
     */
    static boolean isUiTextScopeViolation(String functionName, String userMessage) {
        // Only these three composers are checked. Any other function name is never a violation.
        if (!("edit_form".equals(functionName) || "edit_datalist".equals(functionName)
                || "edit_process".equals(functionName))) {
            return false;
        }
        if (userMessage == null || userMessage.isEmpty()) {
            return false; // no message → no evidence → let it run
        }
        // find() looks anywhere in the message. "Rename the app menus" is a violation. "Translate
        // the form labels" is not, because "form" names another artifact, so that composer runs.
        return UI_TEXT_REQUEST.matcher(userMessage).find()
                && !NAMES_OTHER_ARTIFACT.matcher(userMessage).find();
    }

    /**
     * Reply returned instead of running a composer for a UI-text-only request.
     */
    static String buildUiTextScopeReply(String functionName) {
        // This is returned as a normal result rather than thrown, with persisted false, so the
        // calling LLM receives the redirect to edit_userview.
        return new org.json.JSONObject()
                .put("status", "skipped")
                .put("persisted", false)
                .put("message", functionName + " was not run: translating or renaming the"
                        + " app's UI text changes the userview only.")
                .put("note", "Do not call form, list or process composers for this request."
                        + " Use edit_userview, or tell the user which artifact they must name"
                        + " to have it changed.")
                .toString();
    }

    private String fnAddArtifactNote(JSONObject args) {
        // Blank notes are dropped, but the reply is the same acknowledgement either way.
        String note = args.optString("note", "").trim();
        if (!note.isEmpty()) {
            ARTIFACT_NOTES.get().add(note);
        }
        return new JSONObject().put("acknowledged", true).toString();
    }

    // -----------------------------------------------------------------------
    // Config-required scan
    // -----------------------------------------------------------------------

    /**
     * Maps activity plugin className → user-facing configuration instruction.
     * When the composer result contains one of these plugins bound to an activity,
     * the returned JSON includes a 'requiresConfiguration' list so the LLM knows
     * to tell the user they must set up credentials before the feature works.
     */
    private static final Map<String, String> EXTERNAL_CONFIG_PLUGINS = new HashMap<>();
    static {
        EXTERNAL_CONFIG_PLUGINS.put("org.prinevik.apps.app.lib.EmailTool",
                "Configure SMTP credentials in Admin \u2192 General Settings \u2192 Email");
    }

    /**
     * Scans a composer result JSON for plugin bindings that require manual
     * credential configuration after the artifact is deployed.
     *
     * Returns a JSONArray of {activity, plugin, hint} objects, or an empty
     * array if nothing requires configuration.
     */
    private JSONArray scanRequiresConfiguration(JSONObject resultJson) {
        JSONArray found = new JSONArray();
        if (resultJson == null) return found;

        // Check activityPlugins section (process composer output)
        JSONObject activityPlugins = resultJson.optJSONObject("activityPlugins");
        // Only a top-level activityPlugins object is scanned. Results without it yield an empty
        // array.
        if (activityPlugins == null) return found;

        for (String activityKey : activityPlugins.keySet()) {
            JSONObject plugin = activityPlugins.optJSONObject(activityKey);
            if (plugin == null) continue;
            String className = plugin.optString("className", "");
            if (className.isEmpty()) continue;
            for (Map.Entry<String, String> entry : EXTERNAL_CONFIG_PLUGINS.entrySet()) {
                // This matches the full class name or any class with the same simple name; for
                // example, "a.b.EmailTool" matches the EmailTool entry. The break keeps the result
                // to one entry per activity.
                if (className.equals(entry.getKey()) || className.endsWith("." + entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1))) {
                    found.put(new JSONObject()
                            .put("activity", activityKey)
                            .put("plugin", className)
                            .put("hint", entry.getValue()));
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Builds the tool result returned to the calling LLM, per outcome rather
     * than a cover-all "saved".
     */
    static JSONObject buildResultSummary(String message, String artifactId,
            String artifactName, boolean savingMode, boolean persisted, String saveError) {
        JSONObject summary = new JSONObject();
        // A failed save reports status "error" with persisted false, and the text tells the LLM
        // not to call the artifact saved.
        if (saveError != null) {
            summary.put("status", "error");
            summary.put("error", "The artifact was built but NOT saved: " + saveError
                    + ". It does not exist in the app. Tell the user it was not saved;"
                + " never call it saved or created.");
        } else {
            summary.put("status", "success");
        }
        // "persisted" is in every outcome so nothing has to be inferred from the
        // status alone.
        summary.put("persisted", persisted);
        // A preview still has status "success". The note and persisted false are what mark it as
        // unsaved.
        if (!savingMode) {
            // Preview mode: state explicitly that nothing was saved.
            summary.put("note", "Preview only: nothing was saved. "
                    + "The user applies it in its builder.");
        }
        summary.put("message", message);
        // artifactId and artifactName must not be null. Empty values are left out of the summary.
        if (!artifactId.isEmpty()) {
            summary.put("id", artifactId);
        }
        if (!artifactName.isEmpty()) {
            summary.put("name", artifactName);
        }
        return summary;
    }

    /**
     * True when the composer reported no change or returned no JSON definition.
     */
    static boolean isNoChangeResult(JSONObject result) {
        JSONObject json = result.optJSONObject("json");
        // A missing "changed" flag counts as changed, but a missing or empty "json" always counts
        // as no change. For example, {"changed":true,"json":{}} is a no-change result.
        return !result.optBoolean("changed", true) || json == null || json.length() == 0;
    }

    /**
     * Reply for a composer run that built nothing, so it is not reported as a
     * newly created artifact.
     */
    static JSONObject buildNoChangeReply(String message) {
        JSONObject reply = new JSONObject();
        reply.put("status", "no_changes");
        reply.put("persisted", false);
        reply.put("message", message);
        reply.put("note", "Nothing was built or saved. Pass the composer's message on to the "
                + "user; if it asks a question, ask the user that question.");
        return reply;
    }

    /**
     * Returns all app artifact names so the LLM can check what already exists before
     * deciding whether to request_user_permission and call edit_* or report it exists.
     * Context is read from APP_ARTIFACTS_CONTEXT; empty lists are returned when absent.
     */
    private String fnGetAppContext() {
        org.json.JSONObject ctx = APP_ARTIFACTS_CONTEXT.get();
        // An empty context object is treated the same as none and yields the empty lists.
        if (ctx != null && ctx.length() > 0) {
            return ctx.toString();
        }
        JSONObject empty = new JSONObject();
        empty.put("note", "No app context available.");
        empty.put("forms", new JSONArray());
        empty.put("datalists", new JSONArray());
        empty.put("userviews", new JSONArray());
        return empty.toString();
    }

    /**
     * Calls CONFIRM_CALLBACK_V2 to ask the user for permission.
     * Returns the user response JSON (which includes an "instruction" field if modified).
     * Returns {"approved":true} if no callback is set (headless / autonomous mode).
     */
    private String fnRequestPermission(JSONObject args) throws AgentException {
        Function<org.json.JSONObject, org.json.JSONObject> cb = CONFIRM_CALLBACK_V2.get();
        // With no callback the request is approved. A null response or a throwing callback denies
        // it, with an empty instruction in both cases.
        if (cb == null) {
            // Headless / agentic mode — auto-approve
            JSONObject approved = new JSONObject();
            approved.put("approved", true);
            approved.put("instruction", "");
            return approved.toString();
        }
        try {
            // The callback receives the tool arguments unchanged: description, artifactType and
            // artifactName.
            org.json.JSONObject response = cb.apply(args);
            return response != null ? response.toString() : new JSONObject().put("approved", false).put("instruction", "").toString();
        } catch (Exception e) {
            LogUtil.warn(getClass().getName(), "request_user_permission callback failed: " + e.getMessage());
            JSONObject denied = new JSONObject();
            denied.put("approved", false);
            denied.put("instruction", "");
            return denied.toString();
        }
    }

    // -----------------------------------------------------------------------
    // Private implementation
    // -----------------------------------------------------------------------

    /**
     * Calls executeHeadless() on the composer, accumulates suggestion events,
     * and returns a summary string to the calling LLM.
     */
    private String runComposer(AbstractComposerChat composer, JSONObject args) throws AgentException {
        try {
            String[] ctx = APP_CONTEXT.get();
            // Without setAppContext on this thread, the app id is empty and the version defaults
            // to "1".
            String appId = ctx != null ? ctx[0] : "";
            String appVersion = ctx != null ? ctx[1] : "1";

            // Set the Prinevik AppDefinition context so plugin API calls inside the
            // composer can resolve the app correctly.
            if (!appId.isEmpty()) {
                try {
                    org.prinevik.apps.app.dao.AppDefinitionDao dao =
                            (org.prinevik.apps.app.dao.AppDefinitionDao)
                                    org.prinevik.apps.app.service.AppUtil.getApplicationContext()
                                            .getBean("appDefinitionDao");
                    org.prinevik.apps.app.model.AppDefinition appDef =
                            dao.loadVersion(appId, Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
                    if (appDef != null) {
                        org.prinevik.apps.app.service.AppUtil.setCurrentAppDefinition(appDef);
                    }
                } catch (Exception e) {
                    LogUtil.warn(getClass().getName(), "Could not set app context for appId=" + appId + ": " + e.getMessage());
                }
            }

            // Build the incoming JSON payload that executeHeadless() expects
            JSONObject incoming = new JSONObject();
            incoming.put("message", args.optString("userMessage", ""));
            incoming.put("appId", appId);
            incoming.put("appVersion", appVersion);
            incoming.put("orchestrated", true); // Suppress chat bubble for this per-composer call

            // Propagate selected AI service so headless composers use the right provider
            String selectedService = SELECTED_AI_SERVICE.get();
            if (selectedService != null && !selectedService.isEmpty()) {
                incoming.put("selectedAiService", selectedService);
            }

            // Pass current JSON definition for edit workflows
            String jsonStr = args.optString("json", "{}");
            // A "json" argument that does not parse as a JSON object is replaced by an empty
            // object instead of failing the call.
            try {
                incoming.put("json", new JSONObject(jsonStr));
            } catch (Exception e) {
                incoming.put("json", new JSONObject());
            }

            // The incoming definition is checked with no baseline before the composer runs. A
            // refusal here costs no composer call and sends nothing to it.
            List<String> seededCode = org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy
                    .newCodeContent(null, incoming.optJSONObject("json"));
            if (!seededCode.isEmpty()) {
                return refusedReply(org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy
                        .refusalForModel(seededCode));
            }

            // Pass file attachments from the thread-local images context
            JSONObject imagesCtx = IMAGES_CONTEXT.get();
            // Attachments are forwarded only when hasImage is true, and each field is copied only
            // when present.
            if (imagesCtx != null && imagesCtx.optBoolean("hasImage", false)) {
                incoming.put("hasImage", true);
                // Forward the full documents array so each composer can process all files
                if (imagesCtx.has("images")) {
                    incoming.put("images", imagesCtx.optJSONArray("images"));
                }
                // Keep single-image fields for composers that still read them
                if (imagesCtx.has("imageBase64")) {
                    incoming.put("imageBase64", imagesCtx.optString("imageBase64"));
                }
                if (imagesCtx.has("imageFileName")) {
                    incoming.put("imageFileName", imagesCtx.optString("imageFileName"));
                }
            }

            // Pass formJson and paletteElements for edit_datalist.
            // The LLM may pass "{}" or a non-JSON string here, so guard carefully.
            Object formJsonRaw = args.opt("formJson");
            // formJson may arrive as a JSON object or as a string. An object is turned back into a
            // string so both take the same parsing path below.
            String formJsonStr = (formJsonRaw instanceof JSONObject)
                    ? formJsonRaw.toString()
                    : args.optString("formJson", "");
            boolean isEditDatalist = "edit_datalist".equals(composer.getOrchestratorFunctionName());

            // Auto-inject LAST_FORM_JSON when edit_datalist is called with no real formJson.
            // The LLM often omits formJson or passes a human-readable summary after a form
            // was saved within the same session — use the captured JSON instead.
            if (isEditDatalist) {
                // Parseable JSON with className, elements or properties.elements counts as a form.
                // For example, {"elements":[]} is kept. "Form with name and email" or "{}" is
                // replaced by LAST_FORM_JSON when one was captured; with none captured, the
                // original string stays.
                boolean isRealFormJson = false;
                if (!formJsonStr.isEmpty() && !formJsonStr.equals("{}")) {
                    try {
                        org.json.JSONObject candidate = new org.json.JSONObject(formJsonStr);
                        // A real Prinevik form JSON has className or elements
                        isRealFormJson = candidate.has("className") || candidate.has("elements")
                                || (candidate.optJSONObject("properties") != null
                                    && candidate.optJSONObject("properties").has("elements"));
                    } catch (Exception ignored) {
                        // not parseable JSON → treat as summary text, inject last form
                    }
                }
                if (!isRealFormJson) {
                    org.json.JSONObject lastForm = LAST_FORM_JSON.get();
                    if (lastForm != null && lastForm.length() > 0) {
                        formJsonStr = lastForm.toString();
                        LogUtil.debug(getClass().getName(),
                                "Auto-injecting LAST_FORM_JSON for edit_datalist (LLM passed summary or empty formJson)");
                    }
                }
            }

            org.json.JSONObject palette;
            // The palette comes from the parsed form JSON when one is present, otherwise from the
            // composer's server-side palette. This applies to every composer, not only
            // edit_datalist.
            if (!formJsonStr.isEmpty() && !formJsonStr.equals("{}")) {
                // Use the form JSON for the column/field palette
                // (also reached via auto-injection above)
                org.json.JSONObject formJson = null;
                try {
                    // Text that is not JSON, such as a summary string left in place above, fails
                    // here. The server-side palette is then used and no formJson is sent.
                    formJson = new org.json.JSONObject(formJsonStr);
                } catch (Exception e) {
                    LogUtil.warn(getClass().getName(), "Failed to parse formJson string: " + e.getMessage());
                }
                if (formJson != null) {
                    incoming.put("formJson", formJson);
                    // Build palette from the form JSON so edit_datalist gets correct fields
                    try {
                        palette = ComposerPaletteTool.buildDatalistPaletteFromForm(formJson);
                    } catch (Exception e) {
                        LogUtil.warn(getClass().getName(), "Failed to build datalist palette from formJson, using server-side palette: " + e.getMessage());
                        palette = composer.getServerSidePaletteElements();
                    }
                } else {
                    palette = composer.getServerSidePaletteElements();
                }
            } else {
                palette = composer.getServerSidePaletteElements();
            }
            // paletteElements is left out when no palette, or an empty one, was found.
            if (palette != null && !palette.isEmpty()) {
                incoming.put("paletteElements", palette);
            }

            // Optional interactive confirmation
            BiFunction<String, String, Boolean> confirmCb = CONFIRM_CALLBACK.get();
            // This callback runs after the payload is built and before the composer. It is
            // separate from CONFIRM_CALLBACK_V2, which only serves request_user_permission.
            if (confirmCb != null) {
                String desc = "create or edit using " + composer.getName();
                boolean approved = confirmCb.apply(composer.getName(), desc);
                // A denial returns "skipped" without running the composer and without adding a
                // pending entry.
                if (!approved) {
                    JSONObject skipped = new JSONObject();
                    skipped.put("status", "skipped");
                    skipped.put("message", "User skipped " + composer.getName());
                    return skipped.toString();
                }
            }

            // Execute headless — progress events go to the calling thread's trace sink only
            Consumer<JSONObject> progressSink = TRACE_SINK.get();
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<JSONObject> resultRef = new AtomicReference<>();
            AtomicReference<String> errorRef = new AtomicReference<>();

            composer.executeHeadless(incoming, payload -> {
                String type = payload.optString("type");
                if ("agentic_complete".equals(type)) {
                    resultRef.set(payload);
                    latch.countDown();
                } else if ("agentic_error".equals(type)) {
                    // A missing message falls back to "<composer name> failed".
                    errorRef.set(payload.optString("message", composer.getName() + " failed"));
                    latch.countDown();
                } else {
                    // Forward all other events to the captured sink; failures are ignored
                    Consumer<JSONObject> sink = progressSink;
                    if (sink != null) {
                        try { sink.accept(payload); } catch (Exception ignored) {}
                    }
                }
            });

            // executeHeadless runs asynchronously; wait for completion
            boolean finished = latch.await(120, java.util.concurrent.TimeUnit.SECONDS);
            if (!finished) {
                throw new AgentException(composer.getName() + " timed out after 120 seconds");
            }

            // An error wins over a result. If both events arrived before the wait ended, the error
            // is thrown and the result is ignored.
            if (errorRef.get() != null) {
                throw new AgentException(errorRef.get());
            }
            if (resultRef.get() == null) {
                throw new AgentException(composer.getName() + " returned no result");
            }

            JSONObject result = resultRef.get();

            // Refuse results that introduce new plugin code, before the suggestion is collected
            List<String> resultCode = org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy
                    .newCodeContent(incoming.optJSONObject("json"), result.optJSONObject("json"));
            if (!resultCode.isEmpty()) {
                return refusedReply(org.prinevik.ai.agent.lib.composer.ComposerPluginPolicy
                        .refusalForModel(resultCode));
            }

            // A result without changes is reported as such, not as a new artifact
            if (isNoChangeResult(result)) {
                return buildNoChangeReply(result.optString("message", "")).toString();
            }

            // Capture form JSON from edit_form result so it can be injected into the next
            // edit_datalist call.
            if ("edit_form".equals(composer.getOrchestratorFunctionName())) {
                org.json.JSONObject formJson = result.optJSONObject("json");
                if (formJson != null) {
                    // Each edit_form result with JSON overwrites the captured form, so the latest
                    // one is used by the next edit_datalist on this thread.
                    LAST_FORM_JSON.set(formJson);
                }
            }

            // Build the suggestion JSON to be streamed to the client.
            JSONObject suggestion = new JSONObject();
            suggestion.put("composerFunction", composer.getOrchestratorFunctionName());
            suggestion.put("composerName", composer.getName());
            suggestion.put("builderPath", composer.getOrchestratorBuilderPath());
            suggestion.put("artifactInUrl", composer.isOrchestratorArtifactInUrl());
            suggestion.put("json", result.optJSONObject("json"));
            suggestion.put("message", result.optString("message", ""));

            // Extract artifactId from the composer's output JSON (needed for storageKey and event)
            String artifactId = "";
            String artifactName = "";
            String tableName = "";  // for datalist: pass tableName so userview composer can auto-derive datalistId
            // The id is looked up in order: top-level id/name, then properties.id/name, then the
            // WorkflowProcess "-Id"/"-Name" under xpdl.Package. A later source is only tried while
            // the id is still empty.
            org.json.JSONObject resultJson = result.optJSONObject("json");
            if (resultJson != null) {
                artifactId = resultJson.optString("id", "");
                artifactName = resultJson.optString("name", "");
                if (artifactId.isEmpty()) {
                    // Datalist composer nests under "properties" — also capture tableName
                    org.json.JSONObject props = resultJson.optJSONObject("properties");
                    if (props != null) {
                        artifactId = props.optString("id", "");
                        // The name falls back to the id when the properties carry none.
                        artifactName = props.optString("name", artifactId);
                        tableName = props.optString("tableName", "");
                    }
                }
                if (artifactId.isEmpty()) {
                    // Process composer nests under xpdl.Package.WorkflowProcesses.WorkflowProcess
                    try {
                        org.json.JSONObject xpdlPkg = resultJson.optJSONObject("xpdl");
                        if (xpdlPkg != null) {
                            org.json.JSONObject pkg = xpdlPkg.optJSONObject("Package");
                            if (pkg != null) {
                                org.json.JSONObject wps = pkg.optJSONObject("WorkflowProcesses");
                                if (wps != null) {
                                    Object wpRaw = wps.opt("WorkflowProcess");
                                    // WorkflowProcess may be a single object or an array. For an
                                    // array only the first entry is used, and an empty array
                                    // yields no id.
                                    org.json.JSONObject wp = (wpRaw instanceof org.json.JSONObject)
                                            ? (org.json.JSONObject) wpRaw
                                            : (wpRaw instanceof org.json.JSONArray && ((org.json.JSONArray)wpRaw).length() > 0)
                                                ? ((org.json.JSONArray)wpRaw).optJSONObject(0) : null;
                                    if (wp != null) {
                                        artifactId = wp.optString("-Id", "");
                                        artifactName = wp.optString("-Name", artifactId);
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // This is the final fallback, so the name is never empty while an id exists.
                if (artifactName.isEmpty()) artifactName = artifactId;
            }

            suggestion.put("artifactId", artifactId);
            suggestion.put("artifactName", artifactName);

            // Build storageKey
            String storageKey;
            // With storage key "k" and id "f1", a composer with the artifact in the URL gets
            // "k.f1". Otherwise, or when there is no id, the bare key is used.
            if (!artifactId.isEmpty() && composer.isOrchestratorArtifactInUrl()) {
                storageKey = composer.getOrchestratorStorageKey() + "." + artifactId;
            } else {
                storageKey = composer.getOrchestratorStorageKey();
            }
            suggestion.put("storageKey", storageKey);

            String mode = ORCHESTRATOR_MODE.get();
            // Interactive: preview only, nothing is saved here.
            // Auto and Ask/Create: the artifact is saved directly.
            boolean savingMode = "auto".equals(mode) || "ask_create".equals(mode);

            boolean persisted = false;
            String saveError = null;
            // Saving needs the mode, an id and a definition together. Preview is not an error. A
            // saving mode without an id becomes a save error, and only a save error adds a pending
            // entry below.
            if (resultJson != null && !artifactId.isEmpty() && savingMode) {
                // Save to DB so multi-step processes (e.g. form → datalist)
                // see the prerequisite in the database for the next call.
                persisted = composer.persistArtifact(appId, appVersion, resultJson);
                if (persisted) {
                    LogUtil.info(getClass().getName(), "Persisted artifact " + artifactId + " to DB (" + mode + " mode)");
                } else {
                    LogUtil.warn(getClass().getName(), "persistArtifact returned false for artifactId=" + artifactId + " in " + mode + " mode");
                    saveError = "saving it to the app failed";
                }
            } else if (!savingMode) {
                // Preview only: nothing was saved, and that is expected. The
                // artifact flows back to the builder as a suggestion.
                LogUtil.info(getClass().getName(), "Preview only — artifact " + (artifactId.isEmpty() ? "(no id)" : artifactId)
                        + " was NOT persisted (mode=" + mode + "). It is staged for the builder to apply.");
            } else if (artifactId.isEmpty()) {
                // A save was requested but the composer returned nothing to
                // save. This is a real failure and must not read as a preview.
                LogUtil.warn(getClass().getName(), "Cannot persist " + composer.getName()
                        + " result in " + mode + " mode: the returned JSON carries no artifact id.");
                saveError = "the composer returned it without an id";
            } else {
                LogUtil.warn(getClass().getName(), "Cannot persist artifact " + artifactId
                        + " in " + mode + " mode: the composer returned no JSON.");
                saveError = "the composer returned no definition to save";
            }
            // A failed save is recorded as pending for the completion report.
            if (saveError != null) {
                JSONObject pending = new JSONObject();
                // The type is the function name without "edit_"; for example, "edit_form" becomes
                // "form".
                pending.put("type", composer.getOrchestratorFunctionName().replace("edit_", ""));
                pending.put("name", artifactName.isEmpty() ? artifactId : artifactName);
                pending.put("reason", "Built but NOT saved: " + saveError + ".");
                pending.put("composer", composer.getClass().getSimpleName());
                org.prinevik.ai.agent.lib.CompletionReportAgentTool.PENDING_COLLECTOR.get().add(pending);
            }
            suggestion.put("persistedToDb", persisted);
            // The suggestion is collected in every mode, including preview and failed saves.
            // persistedToDb tells the client which case it is.
            SUGGESTION_COLLECTOR.get().add(suggestion);

            // ── Send artifact_available to sidebar via the trace sink ──────────────
            // Fired in every mode so the frontend can offer the builder for the artifact.
            String builderPath = composer.getOrchestratorBuilderPath();
            // The sidebar event is sent when there is an id or a builder path. A failing sink is
            // ignored, so the tool result is still returned.
            if (!artifactId.isEmpty() || builderPath != null) {
                Consumer<JSONObject> traceSink = TRACE_SINK.get();
                if (traceSink != null) {
                    try {
                        JSONObject sidebarEvent = new JSONObject();
                        sidebarEvent.put("type", "orchestrator_artifact_available");
                        sidebarEvent.put("artifactId", artifactId);
                        sidebarEvent.put("artifactName", artifactName.isEmpty() ? artifactId : artifactName);
                        sidebarEvent.put("builderPath", builderPath);
                        sidebarEvent.put("builderType", composer.getOrchestratorBuilderType());
                        sidebarEvent.put("composerFunction", composer.getOrchestratorFunctionName());
                        sidebarEvent.put("artifactInUrl", composer.isOrchestratorArtifactInUrl());
                        sidebarEvent.put("persistedToDb", persisted);
                        sidebarEvent.put("mode", mode == null ? "" : mode);
                        // Pass tableName for datalist events so the userview composer can
                        // auto-derive the datalistId.
                        if (!tableName.isEmpty()) {
                            sidebarEvent.put("tableName", tableName);
                        }
                        traceSink.accept(sidebarEvent);
                    } catch (Exception ignored) {}
                }
            }

            JSONObject summary = buildResultSummary(
                    result.optString("message", ""), artifactId, artifactName,
                    savingMode, persisted, saveError);

            // Surface a static requiresConfiguration list from the result JSON plugin scan
            // for any infrastructure-level plugins that need manual setup.
            JSONArray configRequired = scanRequiresConfiguration(resultJson);
            if (configRequired.length() > 0) {
                summary.put("requiresConfiguration", configRequired);
            }

            return summary.toString();

        } catch (AgentException e) {
            JSONObject pending = new JSONObject();
            pending.put("type", composer.getOrchestratorFunctionName() != null ? composer.getOrchestratorFunctionName().replace("edit_", "") : "unknown");
            pending.put("name", args.optString("artifactName", ""));
            pending.put("reason", e.getMessage());
            pending.put("composer", PluginProxyUtil.getRealSimpleName(composer));
            org.prinevik.ai.agent.lib.CompletionReportAgentTool.PENDING_COLLECTOR.get().add(pending);
            throw e;
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "ComposerOrchestratorTool execution failed for " + composer.getName());

            JSONObject pending = new JSONObject();
            pending.put("type", composer.getOrchestratorFunctionName() != null ? composer.getOrchestratorFunctionName().replace("edit_", "") : "unknown");
            pending.put("name", args.optString("artifactName", ""));
            pending.put("reason", e.getMessage());
            pending.put("composer", PluginProxyUtil.getRealSimpleName(composer));
            org.prinevik.ai.agent.lib.CompletionReportAgentTool.PENDING_COLLECTOR.get().add(pending);

            throw new AgentException("Composer error: " + e.getMessage());
        }
    }

    /**
     * Builds the reply returned when the plugin policy refuses new code content;
     * the message is the policy's own refusal text.
     */
    private static String refusedReply(String refusal) {
        JSONObject reply = new JSONObject();
        reply.put("status", "refused");
        reply.put("persisted", false);
        reply.put("message", refusal);
        return reply.toString();
    }

    /**
     * Returns the composer plugins that:
     * 1. Are instances of AbstractComposerChat
     * 2. Return a non-null value from getOrchestratorFunctionName()
     * 3. Are enabled in isOrchestratorEnabled() and isComposerFeatureEnabled()
     *
     * The plugin list is read fresh on every call.
     */
    private Collection<AbstractComposerChat> discoverComposers() {
        // The plugin list is read on every call, in getFunctions and again in execute. The order
        // follows pluginManager.list().
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        List<AbstractComposerChat> result = new ArrayList<>();
        for (Plugin plugin : pluginManager.list()) {
            if (plugin instanceof AbstractComposerChat) {
                AbstractComposerChat composer = (AbstractComposerChat) plugin;
                if (composer.getOrchestratorFunctionName() != null && composer.isOrchestratorEnabled()
                        && composer.isComposerFeatureEnabled()) {
                    result.add(composer);
                }
            }
        }
        return result;
    }
}
