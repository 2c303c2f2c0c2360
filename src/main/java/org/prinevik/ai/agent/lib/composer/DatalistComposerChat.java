/*
 * Connects a chat window on the datalist builder page to a DataListComposerService and stores the
 * datalist definitions it produces. handleMessage parses each websocket message and dispatches on
 * its type. For every message it builds a fresh service around a new DatalistBuilderAgent and the
 * inherited shared executorService. executeHeadless runs the same service without a socket. The
 * orchestrator finds this composer through its function name and rule text. persistArtifact writes
 * the finished JSON back to the app version, updating an existing definition with the same id or
 * adding a new one.
 */
package org.prinevik.ai.agent.lib.composer;

import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.Activator;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.lib.ComposerPaletteTool;
import org.prinevik.ai.agent.model.SystemAgentAbstract;
import org.prinevik.ai.agent.service.DataListComposerService;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

/**
 * Chat-driven datalist composer. Extends {@link AbstractComposerChat};
 * {@link DataListComposerService} handles the per-message agent loop.
 */
public class DatalistComposerChat extends AbstractComposerChat {

    public static final String COMPOSER_UUID = "550e8400-e29b-41d4-a716-446655440003";

    @Override public String getComposerUuid() { return COMPOSER_UUID; }
    @Override public String getName() { return "AI Composer - Datalist Builder Agent"; }
    @Override public String getVersion() { return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins"); }
    @Override public String getDescription() { return "Chat window for AI Composer - Datalist Builder Agent"; }

    @Override protected String getBuilderLabel() { return "datalist"; }
    @Override protected String getRootElementClassName() { return "org.prinevik.apps.datalist.model.DataList"; }
    @Override protected String getInputPlaceholder() { return "Describe the datalist you'd like to create or modify."; }
    /**
     * The wildcard segments match any value in those positions of the datalist builder URL, so the
     * chat is injected on every such page.
     */
    @Override public String[] getInjectUrlPatterns() { return new String[]{"/web/console/app/*/*/datalist/builder/*"}; }
    @Override protected String getPlatformVersion() { return Activator.PLATFORM_VERSION; }
    @Override protected String getMessagePath() { return "agent/messages/agentPlugins"; }
    @Override protected String getAgentBuilderClassName() { return AgentBuilder.class.getName(); }

    // -- Message handling --

    @Override
    protected void handleMessage(String message, Session session) {
        try {
            // A fresh DataListComposerService is built per message from the
            // shared executor.
            DataListComposerService service = new DataListComposerService(
                    new DatalistBuilderAgent(), executorService);

            // Text that is not valid JSON throws here and is reported by the generic catch below
            // as an error carrying the exception text.
            JSONObject incoming = new JSONObject(message);
            // A missing type defaults to chat_message, which no case names, so it falls through to
            // the default branch and is handled as an agentic edit, like any unrecognised type.
            String type = incoming.optString("type", "chat_message");

            switch (type) {
                case "init":
                    service.handleInitMessage(session, incoming);
                    break;
                case "abort_run": {
                    // The run id is read from the session under agentRunId; when none is stored,
                    // the abort does nothing and no reply is sent.
                    String runId = (String) session.getUserProperties().get("agentRunId");
                    if (runId != null) DbHelper.requestAbort(runId);
                    break;
                }
                case "agentic_edit":
                default:
                    // Only the edit path checks AI configuration and returns before the service is
                    // called; init and abort are handled even when no AI service is set up.
                    if (!ensureAiServiceConfigured(session, type)) return;
                    service.handleAgenticEditMessage(session, incoming);
                    break;
            }
        } catch (LLMCredentialNotFoundException e) {
            // The credential exception must be caught before the general Exception clause because
            // it is a subtype; it yields a translated text with the AI_SERVICES_NOT_CONFIGURED
            // code instead of the raw exception message.
            WebsocketUtil.sendErrorMessage(this, session,
                AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", getAgentBuilderClassName(), "agent/messages/agentComposer"),
                "AI_SERVICES_NOT_CONFIGURED");
        } catch (Exception e) {
            WebsocketUtil.sendErrorMessage(this, session, e.getMessage());
        }
    }

    // -- Orchestrator integration --

    @Override public String getOrchestratorFunctionName() { return "edit_datalist"; }
    /**
     * The orchestrator's handleInit turns the name edit_datalist into the capability label
     * datalists, and this description tells the calling model not to pass form JSON.
     */
    @Override public String getOrchestratorFunctionDescription() {
        return "Create or edit a Prinevik datalist. Form field IDs are auto-injected by the framework from "
                + "the preceding edit_form call — do NOT pass formJson. "
                + "Returns {message, id, name} on success.";
    }
    @Override public String getOrchestratorRules() {
        return "edit_datalist rules:\n"
                + "- A datalist must be bound to a Prinevik form — call edit_form first if no form exists yet.\n"
                + "- Form field IDs are injected automatically by the framework; do NOT pass formJson.\n"
                + "- edit_datalist should be called AFTER edit_form and BEFORE edit_userview.";
    }

    @Override
    public JSONObject getServerSidePaletteElements() {
        return ComposerPaletteTool.buildDatalistPalette();
    }

    @Override
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // A fresh service with its own single-thread executor for this headless call.
        new DataListComposerService(new DatalistBuilderAgent(),
                Executors.newSingleThreadExecutor())
                .executeHeadless(incoming, eventSink);
    }

    /** Persist datalist JSON back to Prinevik DB (create or update). */
    @Override
    public boolean persistArtifact(String appId, String appVersion, JSONObject artifactJson) {
        try {
            // The id is read only from the top-level id; an absent or empty id stops the save and
            // returns false.
            String dlId = artifactJson.optString("id", "");
            if (dlId.isEmpty()) return false;
            AppDefinitionDao adao = (AppDefinitionDao) AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // An empty version string falls back to version 1; a non-numeric one throws
            // NumberFormatException, which the catch below turns into a logged warning and false.
            AppDefinition app = adao.loadVersion(appId, Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            if (app == null) return false;
            DatalistDefinitionDao dao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            DatalistDefinition existing = dao.loadById(dlId, app);
            // An existing definition only has its JSON replaced, keeping its stored name; the
            // update result is returned as the success flag.
            if (existing != null) { existing.setJson(artifactJson.toString()); return dao.update(existing); }
            DatalistDefinition dld = new DatalistDefinition();
            // A new definition takes its name from the JSON name, or the id when name is missing,
            // and is bound to the loaded app version before being added.
            dld.setId(dlId); dld.setName(artifactJson.optString("name", dlId)); dld.setJson(artifactJson.toString()); dld.setAppDefinition(app);
            return dao.add(dld);
        } catch (Exception e) {
            // Any failure, such as a DAO error or a null app version string, is logged and
            // returned as false rather than thrown to the caller.
            LogUtil.warn(getClass().getName(), "persistArtifact failed: " + e.getMessage());
            return false;
        }
    }

    // -- Agent class --

    /**
     * Lightweight agent for the datalist composer. The actual
     * composer loop runs in {@link DataListComposerService}.
     */
    private static class DatalistBuilderAgent extends SystemAgentAbstract {
        @Override protected String getAgentName() { return "Datalist Composer Agent"; }
        @Override protected String getLoggedName() { return "AI Composer"; }
    }
}
