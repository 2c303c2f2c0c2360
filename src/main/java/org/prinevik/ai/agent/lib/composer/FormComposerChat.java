/*
 * Links a chat window on the form builder page to a FormComposerService and saves the forms it
 * produces. handleMessage parses each websocket message and dispatches on its type. For every
 * message it builds a fresh service with a new FormBuilderAgent over the inherited shared
 * executorService. executeHeadless gives the service a private single-thread executor for calls
 * made without a socket. The orchestrator discovers this composer as edit_form, and its rules ask
 * for forms to be built before datalists, processes and userviews. persistArtifact first reshapes
 * the model-produced JSON in place with normalizeFormJson, then updates the stored form with the
 * same id or adds a new one with a derived name and table.
 */
package org.prinevik.ai.agent.lib.composer;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.Activator;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.lib.ComposerPaletteTool;
import org.prinevik.ai.agent.model.SystemAgentAbstract;
import org.prinevik.ai.agent.service.FormComposerService;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat-driven form composer. Extends {@link AbstractComposerChat};
 * {@link FormComposerService} handles the per-message agent loop.
 */
public class FormComposerChat extends AbstractComposerChat {

    public static final String COMPOSER_UUID = "550e8400-e29b-41d4-a716-446655440000";

    @Override public String getComposerUuid() { return COMPOSER_UUID; }
    @Override public String getName() { return "AI Composer - Form Builder Agent"; }
    @Override public String getVersion() { return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins"); }
    @Override public String getDescription() { return "Chat window for AI Composer - Form Builder Agent"; }

    @Override protected String getBuilderLabel() { return "form"; }
    @Override protected String getRootElementClassName() { return "org.prinevik.apps.form.model.Form"; }
    @Override protected String getInputPlaceholder() { return "Describe the form you'd like to create or modify."; }
    @Override public String[] getInjectUrlPatterns() { return new String[]{"/web/console/app/*/*/form/builder/*"}; }
    @Override protected String getPlatformVersion() { return Activator.PLATFORM_VERSION; }
    @Override protected String getMessagePath() { return "agent/messages/agentPlugins"; }
    @Override protected String getAgentBuilderClassName() { return AgentBuilder.class.getName(); }

    // -- Message handling --

    @Override
    protected void handleMessage(String message, Session session) {
        try {
            // Each message gets its own service and agent; only the inherited executorService is
            // shared across messages.
            FormComposerService service = new FormComposerService(new FormBuilderAgent(), executorService);

            JSONObject incoming = new JSONObject(message);
            // No type means chat_message, which falls to the default branch and is handled as an
            // agentic edit, like any unrecognised type.
            String type = incoming.optString("type", "chat_message");

            switch (type) {
                case "init":
                    service.handleInitMessage(session, incoming);
                    break;
                case "abort_run": {
                    // When no agentRunId is stored in the session, the abort is silently ignored.
                    String runId = (String) session.getUserProperties().get("agentRunId");
                    if (runId != null) DbHelper.requestAbort(runId);
                    break;
                }
                case "agentic_edit":
                default:
                    // Only the edit path checks AI configuration; init and abort proceed even when
                    // no AI service is set up.
                    if (!ensureAiServiceConfigured(session, type)) return;
                    service.handleAgenticEditMessage(session, incoming);
                    break;
            }
        } catch (LLMCredentialNotFoundException e) {
            // The credential case is caught ahead of Exception, as Java requires for a subtype,
            // and sends a translated text with the AI_SERVICES_NOT_CONFIGURED code.
            WebsocketUtil.sendErrorMessage(this, session,
                AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", getAgentBuilderClassName(), "agent/messages/agentComposer"),
                "AI_SERVICES_NOT_CONFIGURED");
        } catch (Exception e) {
            WebsocketUtil.sendErrorMessage(this, session, e.getMessage());
        }
    }

    // -- Orchestrator integration --

    @Override public String getOrchestratorFunctionName() { return "edit_form"; }
    /**
     * Unlike edit_datalist, this function expects the caller to pass the current form JSON and
     * returns the updated definition under json.
     */
    @Override public String getOrchestratorFunctionDescription() {
        return "Create or edit a Prinevik form. Pass the user's instruction and the current form JSON. "
                + "Returns {message, json} with the updated form definition.";
    }
    @Override public String getOrchestratorRules() {
        return "edit_form should be called FIRST when building multiple artifacts:\n"
                + "- Datalists, processes, and useviews all reference form IDs and table columns.\n"
                + "- Create the form(s) before calling edit_datalist, edit_process, or edit_userview.\n"
                + "- Form JSON is auto-injected into edit_datalist by the framework — do NOT pass formJson as a parameter.";
    }

    @Override
    public JSONObject getServerSidePaletteElements() {
        return ComposerPaletteTool.buildFormPalette();
    }

    @Override
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Headless calls use their own single-thread executor rather than the shared
        // executorService used for websocket messages.
        new FormComposerService(new FormBuilderAgent(),
                Executors.newSingleThreadExecutor())
                .executeHeadless(incoming, eventSink);
    }

    /** Persist form JSON back to Prinevik DB (create or update). */
    @Override
    public boolean persistArtifact(String appId, String appVersion, JSONObject artifactJson) {
        try {
            // Normalisation runs before the id is read and mutates the caller's object, so both
            // the saved JSON and the caller's copy carry the cleaned form.
            normalizeFormJson(artifactJson);
            JSONObject fp = artifactJson.optJSONObject("properties");
            // The id comes from properties.id when a properties object exists, otherwise from the
            // top-level id. For example, {"properties":{"id":"leave"}} yields leave, while a
            // properties block without an id yields an empty id and returns false, with no
            // fallback to the top level.
            String formId = (fp != null ? fp.optString("id", "") : artifactJson.optString("id", ""));
            if (formId.isEmpty()) return false;
            AppDefinitionDao adao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // An empty version means 1; a non-numeric version throws and ends in the catch,
            // returning false.
            AppDefinition app = adao.loadVersion(appId, Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            if (app == null) return false;
            FormDefinitionDao dao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
            FormDefinition existing = dao.loadById(formId, app);
            // An existing form only has its JSON replaced, so a changed name or tableName inside
            // the JSON is not copied to the definition's own fields.
            if (existing != null) { existing.setJson(artifactJson.toString()); return dao.update(existing); }
            String name = (fp != null ? fp.optString("name", formId) : formId);
            // New forms default to the form id as name and to tbl_ plus the id as table; id leave
            // with no tableName gives tbl_leave.
            String tbl = (fp != null ? fp.optString("tableName", "tbl_" + formId) : "tbl_" + formId);
            FormDefinition fd = new FormDefinition();
            fd.setId(formId); fd.setName(name); fd.setTableName(tbl); fd.setJson(artifactJson.toString()); fd.setAppDefinition(app);
            return dao.add(fd);
        } catch (Exception e) {
            // Any exception, from JSON handling or the DAOs, is logged as a warning and reported
            // as false.
            LogUtil.warn(getClass().getName(), "persistArtifact failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Clean up model-generated form JSON so it opens in the builder:
     * <ul>
     *   <li>stringified JSON properties (e.g. {@code "options"}) are parsed to objects,</li>
     *   <li>the {@code "options"} property is always a JSON array,</li>
     *   <li>string values of {@code validator}/{@code optionsBinder}/{@code loadBinder}/{@code storeBinder}
     *       are replaced by {@code {}},</li>
     *   <li>any property object carrying a {@code className} but no {@code properties} block
     *       gets an empty one.</li>
     * </ul>
     * Mutates {@code node} (and its children) recursively, in place.
     */
    private static void normalizeFormJson(JSONObject node) {
        if (node == null) return;
        JSONObject p = node.optJSONObject("properties");
        if (p != null) {
            // parse string-embedded JSON props
            for (String key : new ArrayList<String>(p.keySet())) {
                Object v = p.opt(key);
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    if (s.startsWith("[")) {
                        try { p.put(key, new JSONArray(s)); } catch (Exception ignore) {}
                    } else if (s.startsWith("{")) {
                        try { p.put(key, new JSONObject(s)); } catch (Exception ignore) {}
                    }
                }
            }
            // ensure "options" is an array
            Object opt = p.opt("options");
            // Array-like strings were already parsed above, so a string left here is either empty
            // or unparseable, and both become an empty array. A JSONObject or a number is replaced
            // the same way; options given as {"a":1} ends as [].
            if (opt != null && !(opt instanceof JSONArray)) {
                if (opt instanceof String) {
                    String s = ((String) opt).trim();
                    try {
                        p.put("options", s.isEmpty() ? new JSONArray() : new JSONArray(s));
                    } catch (Exception e) {
                        p.put("options", new JSONArray());
                    }
                } else {
                    p.put("options", new JSONArray());
                }
            }
            // binder props left as a string are replaced by {}
            for (String key : new ArrayList<String>(p.keySet())) {
                Object v = p.opt(key);
                if (v instanceof String && ("validator".equals(key) || "optionsBinder".equals(key)
                        || "loadBinder".equals(key) || "storeBinder".equals(key))) {
                    p.put(key, new JSONObject());
                }
            }
            // plugin props need a "properties" block alongside "className"
            for (String key : new ArrayList<String>(p.keySet())) {
                Object v = p.opt(key);
                if (v instanceof JSONObject) {
                    JSONObject plugin = (JSONObject) v;
                    if (plugin.has("className") && !plugin.has("properties")) {
                        plugin.put("properties", new JSONObject());
                    }
                }
            }
        }
        // Recursion walks the child elements. Entries that are not objects give null from
        // optJSONObject and are skipped by the null check at the top.
        JSONArray elements = node.optJSONArray("elements");
        if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                normalizeFormJson(elements.optJSONObject(i));
            }
        }
    }

    // -- Agent class --

    /**
     * Lightweight agent for the form composer. The actual
     * composer loop runs in {@link FormComposerService}.
     */
    private static class FormBuilderAgent extends SystemAgentAbstract {
        @Override protected String getAgentName() { return "Form Composer Agent"; }
        @Override protected String getLoggedName() { return "AI Composer"; }
    }
}
