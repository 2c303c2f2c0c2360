/*
 * Serves the chat window of the process builder and the orchestrator's edit_process function, and
 * saves the processes the agent builds into an app. handleMessage parses each websocket message,
 * builds a fresh ProcessComposerService and routes it by its "type" field. persistArtifact takes
 * an artifact holding "xpdl" plus "activityForms", "activityPlugins" and "participants" objects.
 * It merges the built processes into the app's current package by process id, converts the result
 * to XML and deploys it. Only after the deploy does it rewrite the package mappings, and it limits
 * them to the built process ids so other processes' mappings survive.
 */
package org.prinevik.ai.agent.lib.composer;

import com.github.underscore.lodash.U;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.Activator;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.lib.ComposerPaletteTool;
import org.prinevik.ai.agent.model.SystemAgentAbstract;
import org.prinevik.ai.agent.service.ProcessComposerService;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.PackageActivityForm;
import org.prinevik.apps.app.model.PackageActivityPlugin;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.model.PackageParticipant;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessComposerChat extends AbstractComposerChat {

    public static final String COMPOSER_UUID = "550e8400-e29b-41d4-a716-446655440002";

    @Override
    public String getComposerUuid() {
        return COMPOSER_UUID;
    }

    @Override
    public String getName() {
        return "AI Composer - Process Builder Agent";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version",
                AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return "Chat window for AI Composer - Process Builder Agent";
    }

    // ── Template hooks ────────────────────────────────────────────────────────

    @Override
    protected String getBuilderLabel() { return "process"; }

    @Override
    protected String getInputPlaceholder() {
        return "Describe the workflow process you'd like to create or modify.";
    }

    @Override
    public String[] getInjectUrlPatterns() {
        return new String[]{"/web/console/app/*/*/process/builder*"};
    }

    @Override
    protected String getPlatformVersion() { return Activator.PLATFORM_VERSION; }

    @Override
    protected String getMessagePath() { return "agent/messages/agentPlugins"; }

    @Override
    protected String getAgentBuilderClassName() { return AgentBuilder.class.getName(); }

    // ── Message handler ───────────────────────────────────────────────────────

    @Override
    protected void handleMessage(String message, Session session) {
        try {
            // A new service is built for every message but shares the executorService field from
            // the base class, so a long agent run is scheduled on that shared executor rather than
            // tied to this call.
            ProcessComposerService service = new ProcessComposerService(new ProcessBuilderAgent(), executorService);
            JSONObject incoming = new JSONObject(message);
            // A message with no "type" becomes "chat_message", which has no case of its own and so
            // takes the default branch, like "agentic_edit".
            String type = incoming.optString("type", "chat_message");

            switch (type) {
                case "init":            service.handleInitMessage(session, incoming); break;
                case "agentic_edit":
                default:
                    // Both "agentic_edit" and any unrecognised type reach here; when
                    // ensureAiServiceConfigured returns false the message is dropped without
                    // touching the service.
                    if (!ensureAiServiceConfigured(session, type)) return;
                    service.handleAgenticEditMessage(session, incoming);
                    break;
                case "abort_run": {
                    // The run id is read from the session's user properties under "agentRunId"; if
                    // no run has been recorded, abort_run does nothing.
                    String runId = (String) session.getUserProperties().get("agentRunId");
                    if (runId != null) DbHelper.requestAbort(runId);
                    break;
                }
            }
        } catch (LLMCredentialNotFoundException e) {
            // This handler sits before the generic one so a missing LLM credential gets a
            // localized message and the "AI_SERVICES_NOT_CONFIGURED" code instead of the raw
            // exception text.
            WebsocketUtil.sendErrorMessage(this, session,
                    AppPluginUtil.getMessage("agentComposer.common.error.noAiServices",
                            getAgentBuilderClassName(), "agent/messages/agentComposer"),
                    "AI_SERVICES_NOT_CONFIGURED");
        } catch (Exception e) {
            // Every other failure, including a message that is not valid JSON, is reported with
            // the exception's own message.
            WebsocketUtil.sendErrorMessage(this, session, e.getMessage());
        }
    }

    // ── Orchestrator integration ─────────────────────────────────────────────

    @Override public String getOrchestratorFunctionName() { return "edit_process"; }

    @Override
    public String getOrchestratorFunctionDescription() {
        return "Create or edit a Prinevik workflow process. Pass the user's instruction and the current process JSON. Returns {message, json} with the updated process definition.";
    }

    @Override
    public String getOrchestratorRules() {
        return """
                edit_process may reference forms for activity data entry:
                - A process can be created standalone — forms are optional, not required.
                - If the process includes data-collection activities, check APP FORMS for relevant forms.
                - If the required forms don't exist and the user wants them, call edit_form first,
                  then reference the returned form IDs in the process activity configuration.
                - Do NOT call edit_form unless the user explicitly asked for forms alongside the process.""";
    }

    @Override
    public JSONObject getServerSidePaletteElements() {
        return ComposerPaletteTool.buildProcessPalette();
    }

    @Override
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Headless runs get their own single-thread executor instead of the shared executorService
        // field.
        new ProcessComposerService(new ProcessBuilderAgent(),
                Executors.newSingleThreadExecutor()).executeHeadless(incoming, eventSink);
    }

    @Override
    public boolean persistArtifact(String appId, String appVersion, JSONObject artifactJson) {
        // Returns false without deploying when the artifact has no "xpdl" object, the XPDL holds
        // no process with an id, or the app version cannot be loaded; any exception is logged as a
        // warning and also yields false.
        try {
            JSONObject xpdlObj = artifactJson.optJSONObject("xpdl");
            if (xpdlObj == null) return false;
            Set<String> processIds = getProcessIds(xpdlObj);
            // A non-empty id set also guarantees the built XPDL has a "Package" object, which
            // mergeIntoAppPackage relies on.
            if (processIds.isEmpty()) return false;
            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("appDefinitionDao");
            // An empty version string is read as version 1; a non-numeric one throws
            // NumberFormatException, which the catch below turns into false.
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            if (appDef == null) return false;
            // Merge the built processes into the app's current package, if it has one.
            JSONObject baseXpdl = appDef.getPackageDefinition() != null
                    ? AppUtil.getXpdlAndMappingJsonObj(appDef) : null;
            JSONObject mergedXpdlJson = mergeIntoAppPackage(
                    baseXpdl != null ? baseXpdl.optJSONObject("xpdl") : null,
                    xpdlObj, appDef.getAppId(), appDef.getName());
            // underscore-java turns the merged JSON back into XPDL XML, with "-"-prefixed keys
            // such as "-Id" becoming attributes.
            String xpdlXml = U.jsonToXml(mergedXpdlJson.toString());
            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            appService.deployWorkflowPackage(appId, String.valueOf(appDef.getVersion()),
                    xpdlXml.getBytes("UTF-8"), true);
            // Re-load after deploy so the mappings are written against the deployed definition.
            AppDefinition deployedAppDef = appDefDao.loadVersion(appId, appDef.getVersion());
            // Falls back to the version loaded before the deploy if the reload returns null.
            saveMappings(deployedAppDef != null ? deployedAppDef : appDef, artifactJson, processIds);
            return true;
        } catch (Exception e) {
            LogUtil.warn(this.getClass().getName(), "persistArtifact failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the artifact's activity forms, plugins, and participants as package mappings
     * of the given app version and logs how many were saved.
     */
    private void saveMappings(AppDefinition appDef, JSONObject artifactJson, Set<String> processIds) {
        PackageDefinitionDao packageDefinitionDao = (PackageDefinitionDao) AppUtil
                .getApplicationContext().getBean("packageDefinitionDao");
        int count = writeMappings(packageDefinitionDao, appDef.getAppId(), appDef.getVersion(),
                artifactJson, processIds);
        LogUtil.info(ProcessComposerChat.class.getName(),
                "Saved " + count + " mapping(s) of process " + processIds
                        + " in app=" + appDef.getAppId());
    }

    /**
     * Writes package-mapping rows for the artifact's processes. For every process in
     * {@code processIds}, any stored form, plugin or participant mapping that the artifact
     * does not list is removed; mappings of other processes are left untouched. The
     * artifact's mappings are then added. Returns the number of mappings added.
     */
    static int writeMappings(PackageDefinitionDao dao, String appId, Long appVersion,
                             JSONObject artifactJson, Set<String> processIds) {
        // Entries whose key names a process outside processIds, or that are malformed, are dropped
        // while converting, so they are neither added nor protected from removal.
        List<PackageActivityForm> forms = toActivityForms(artifactJson.optJSONObject("activityForms"), processIds);
        List<PackageActivityPlugin> plugins = toActivityPlugins(artifactJson.optJSONObject("activityPlugins"), processIds);
        List<PackageParticipant> participants = toParticipants(artifactJson.optJSONObject("participants"), processIds);
        PackageDefinition current = dao.loadAppPackageDefinition(appId, appVersion);
        // With no stored package definition nothing is removed; the artifact's mappings are only
        // added.
        if (current != null) {
            // One keep set is reused for all three kinds and cleared between them, so a form uid
            // cannot protect a plugin or participant row with the same key.
            Set<String> keep = new HashSet<>();
            for (PackageActivityForm f : forms) {
                keep.add(f.getUid());
            }
            for (String[] ids : staleMappings(current.getPackageActivityFormMap(), processIds, keep)) {
                dao.removeAppActivityForm(appId, appVersion, ids[0], ids[1]);
            }
            keep.clear();
            for (PackageActivityPlugin p : plugins) {
                keep.add(p.getUid());
            }
            for (String[] ids : staleMappings(current.getPackageActivityPluginMap(), processIds, keep)) {
                dao.removeAppActivityPlugin(appId, appVersion, ids[0], ids[1]);
            }
            keep.clear();
            for (PackageParticipant p : participants) {
                keep.add(p.getUid());
            }
            for (String[] ids : staleMappings(current.getPackageParticipantMap(), processIds, keep)) {
                dao.removeAppParticipant(appId, appVersion, ids[0], ids[1]);
            }
        }
        // Additions run after all removals, so a mapping listed in the artifact ends up present
        // whether or not it was stored before.
        for (PackageActivityForm f : forms) {
            dao.addAppActivityForm(appId, appVersion, f);
        }
        for (PackageActivityPlugin p : plugins) {
            dao.addAppActivityPlugin(appId, appVersion, p);
        }
        for (PackageParticipant p : participants) {
            dao.addAppParticipant(appId, appVersion, p);
        }
        // The count covers added mappings only; removed stale rows are not counted.
        return forms.size() + plugins.size() + participants.size();
    }

    /** Package definition ids of the built processes (used to scope mapping replacement). */
    static Set<String> getProcessIds(JSONObject xpdl) {
        // A LinkedHashSet keeps the processes in document order and drops repeated ids. A single
        // process object {"-Id":"p1"} yields {"p1"}, and processes without an "-Id" are skipped.
        Set<String> ids = new LinkedHashSet<>();
        JSONObject pkg = xpdl != null ? xpdl.optJSONObject("Package") : null;
        JSONObject wps = pkg != null ? pkg.optJSONObject("WorkflowProcesses") : null;
        // The XML-derived JSON holds one WorkflowProcess as a bare object and several as an array;
        // asArray turns both into an array.
        JSONArray arr = wps != null ? asArray(wps.opt("WorkflowProcess")) : new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject wp = arr.optJSONObject(i);
            String id = wp != null ? wp.optString("-Id", "") : "";
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    /**
     * Merges the built XPDL into the app's current package so that processes the built
     * package does not contain are kept. Processes, participants and applications are
     * matched by element id.
     */
    static JSONObject mergeIntoAppPackage(JSONObject appXpdl, JSONObject builtXpdl,
                                          String appId, String appName) {
        JSONObject builtPkg = builtXpdl.optJSONObject("Package");
        // A built XPDL without "Package" is treated as an empty package so the lookups below
        // return nothing instead of failing.
        if (builtPkg == null) builtPkg = new JSONObject();
        Set<String> builtIds = getProcessIds(builtXpdl);
        if (appXpdl == null || appXpdl.optJSONObject("Package") == null) {
            // No current package: persist the built XPDL as-is, stamped with the app as its package.
            JSONObject merged = new JSONObject(builtXpdl.toString());
            merged.getJSONObject("Package").put("-Id", appId).put("-Name", appName);
            return merged;
        }
        // The app XPDL is copied the same way; only the copy is modified.
        JSONObject merged = new JSONObject(appXpdl.toString());
        JSONObject pkg = merged.getJSONObject("Package");
        // A single WorkflowProcess may be a bare object - normalize both sides to arrays before filtering.
        JSONObject curWps = pkg.optJSONObject("WorkflowProcesses");
        JSONArray current = curWps != null ? asArray(curWps.opt("WorkflowProcess")) : new JSONArray();
        JSONArray processes = new JSONArray();
        // Current processes whose id matches a built one are dropped and the built ones are
        // appended. For example, current [A, B] and built [B', C] merge to [A, B', C].
        for (int i = 0; i < current.length(); i++) {
            JSONObject wp = current.optJSONObject(i);
            if (wp != null && !builtIds.contains(wp.optString("-Id", ""))) {
                processes.put(wp);
            }
        }
        JSONObject builtWps = builtPkg.optJSONObject("WorkflowProcesses");
        JSONArray built = builtWps != null ? asArray(builtWps.opt("WorkflowProcess")) : new JSONArray();
        for (int i = 0; i < built.length(); i++) {
            processes.put(built.get(i));
        }
        pkg.put("WorkflowProcesses", new JSONObject().put("WorkflowProcess", processes));
        // Unlike processes, participants and applications already in the package are kept as they
        // are; a built one is added only when its id is not present yet.
        addMissingById(pkg, builtPkg, "Participants", "Participant");
        addMissingById(pkg, builtPkg, "Applications", "Application");
        return merged;
    }

    /**
     * Turns "processDefId::activityDefId" keyed entries into form mappings; entries with a bad or
     * out-of-scope key, or a value that is not an object, are skipped.
     */
    static List<PackageActivityForm> toActivityForms(JSONObject mappings, Set<String> processIds) {
        List<PackageActivityForm> result = new ArrayList<>();
        if (mappings == null) return result;
        for (String key : mappings.keySet()) {
            String[] ids = splitMappingKey(key, processIds);
            JSONObject mapping = mappings.optJSONObject(key);
            if (ids == null || mapping == null) continue;
            PackageActivityForm form = new PackageActivityForm();
            form.setProcessDefId(ids[0]);
            form.setActivityDefId(ids[1]);
            form.setAutoContinue(mapping.optBoolean("autoContinue", false));
            // A mapping counts as EXTERNAL only if it also has a non-empty formUrl; an EXTERNAL
            // entry without one falls through to the SINGLE branch.
            if ("EXTERNAL".equals(mapping.optString("type")) && !mapping.optString("formUrl", "").isEmpty()) {
                form.setType("EXTERNAL");
                form.setFormUrl(mapping.optString("formUrl"));
                form.setFormIFrameStyle(mapping.optString("formIFrameStyle", ""));
            } else {
                String formId = mapping.optString("formId", "");
                // A SINGLE mapping without a formId is kept only when autoContinue is set, so
                // {"autoContinue":true} gives a SINGLE mapping with an empty form id, while {} is
                // dropped.
                if (formId.isEmpty() && !form.isAutoContinue()) continue;
                form.setType("SINGLE");
                form.setFormId(formId);
                form.setDisableSaveAsDraft(mapping.optBoolean("disableSaveAsDraft", false));
            }
            result.add(form);
        }
        return result;
    }

    /**
     * Builds plugin mappings from the same key format, skipping entries without a "className"; the
     * "properties" object is stored as a JSON string, or "" when absent.
     */
    static List<PackageActivityPlugin> toActivityPlugins(JSONObject mappings, Set<String> processIds) {
        List<PackageActivityPlugin> result = new ArrayList<>();
        if (mappings == null) return result;
        for (String key : mappings.keySet()) {
            String[] ids = splitMappingKey(key, processIds);
            JSONObject mapping = mappings.optJSONObject(key);
            if (ids == null || mapping == null || mapping.optString("className", "").isEmpty()) continue;
            PackageActivityPlugin plugin = new PackageActivityPlugin();
            plugin.setProcessDefId(ids[0]);
            plugin.setActivityDefId(ids[1]);
            plugin.setPluginName(mapping.optString("className"));
            JSONObject props = mapping.optJSONObject("properties");
            plugin.setPluginProperties(props != null ? props.toString() : "");
            result.add(plugin);
        }
        return result;
    }

    /**
     * Here the second part of the key is a participant id rather than an activity id. Entries
     * without a "type" are skipped, and properties are stored only for type "plugin", otherwise
     * null.
     */
    static List<PackageParticipant> toParticipants(JSONObject mappings, Set<String> processIds) {
        List<PackageParticipant> result = new ArrayList<>();
        if (mappings == null) return result;
        for (String key : mappings.keySet()) {
            String[] ids = splitMappingKey(key, processIds);
            JSONObject mapping = mappings.optJSONObject(key);
            if (ids == null || mapping == null || mapping.optString("type", "").isEmpty()) continue;
            PackageParticipant participant = new PackageParticipant();
            participant.setProcessDefId(ids[0]);
            participant.setParticipantId(ids[1]);
            participant.setType(mapping.optString("type"));
            participant.setValue(mapping.optString("value", ""));
            JSONObject props = mapping.optJSONObject("properties");
            participant.setPluginProperties("plugin".equals(participant.getType()) && props != null ? props.toString() : null);
            result.add(participant);
        }
        return result;
    }

    /**
     * The {@code [processDefId, activityDefId]} pairs of existing package-mapping rows that
     * belong to one of the given processes but are not in {@code keep} and must therefore be
     * removed. Mapping keys are {@code processDefId::activityDefId}.
     */
    private static List<String[]> staleMappings(Map<String, ?> existing, Set<String> processIds, Set<String> keep) {
        List<String[]> stale = new ArrayList<>();
        if (existing == null) return stale;
        for (String uid : existing.keySet()) {
            // Stored uids use the same "process::element" form, so rows of processes outside
            // processIds come back null and are left alone.
            String[] ids = splitMappingKey(uid, processIds);
            if (ids != null && !keep.contains(uid)) stale.add(ids);
        }
        return stale;
    }

    /** Parses a {@code processDefId::activityDefId} key; null if malformed or out of scope. */
    private static String[] splitMappingKey(String key, Set<String> processIds) {
        int sep = key != null ? key.indexOf("::") : -1;
        // A separator at index 0 or missing returns null, so "::a" and "a" are rejected; "p::"
        // fails the empty-element check below.
        if (sep <= 0) return null;
        String processId = key.substring(0, sep);
        // Only the first "::" splits the key, so "p1::act::x" gives ["p1", "act::x"].
        String elementId = key.substring(sep + "::".length());
        if (elementId.isEmpty() || !processIds.contains(processId)) return null;
        return new String[]{processId, elementId};
    }

    /** Appends {@code <element>} entries from {@code builtPkg} whose {@code -Id} is absent in {@code pkg}. */
    private static void addMissingById(JSONObject pkg, JSONObject builtPkg, String container, String element) {
        JSONObject builtContainer = builtPkg.optJSONObject(container);
        JSONArray builtItems = builtContainer != null ? asArray(builtContainer.opt(element)) : new JSONArray();
        // With nothing to add, the package's container is left untouched rather than rewritten.
        if (builtItems.length() == 0) return;
        JSONObject currentContainer = pkg.optJSONObject(container);
        JSONArray items = currentContainer != null ? asArray(currentContainer.opt(element)) : new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) ids.add(item.optString("-Id", ""));
        }
        for (int i = 0; i < builtItems.length(); i++) {
            JSONObject item = builtItems.optJSONObject(i);
            // Set.add returns false for an id already seen, so built items matching an existing
            // id, or an earlier built item, are skipped; all items without "-Id" share the key ""
            // and only the first is added.
            if (item != null && ids.add(item.optString("-Id", ""))) items.put(item);
        }
        pkg.put(container, new JSONObject().put(element, items));
    }

    /**
     * Normalizes an XML-derived child that may be an array, a single object or absent; anything
     * other than a JSONArray or JSONObject, including null, becomes an empty array.
     */
    private static JSONArray asArray(Object raw) {
        if (raw instanceof JSONArray) return (JSONArray) raw;
        if (raw instanceof JSONObject) return new JSONArray().put(raw);
        return new JSONArray();
    }

    // ── Inner agent class ─────────────────────────────────────────────────────

    private static class ProcessBuilderAgent extends SystemAgentAbstract {
        @Override protected String getAgentName()  { return "Process Composer Agent"; }
        @Override protected String getLoggedName() { return "AI Composer"; }
    }
}
