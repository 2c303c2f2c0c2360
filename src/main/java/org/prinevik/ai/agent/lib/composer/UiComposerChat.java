/*
 * Chat element that carries WebSocket messages from the userview builder page to a
 * UiComposerService. It also offers itself to an orchestrator as the function edit_userview and
 * can save userview JSON into an app version. handleMessage parses each message, builds a fresh
 * service around a private UiBuilderAgent and the executorService field from the parent class, and
 * branches on the "type" field. executeHeadless does the same work with no socket and reports
 * events to a consumer. persistArtifact writes a userview definition through the DAOs and reports
 * failure as false rather than throwing.
 */
package org.prinevik.ai.agent.lib.composer;

import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.Activator;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.lib.ComposerPaletteTool;
import org.prinevik.ai.agent.model.SystemAgentAbstract;
import org.prinevik.ai.agent.service.UiComposerService;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

/**
 * AI Composer — UI Builder Agent Chat Element
 * 
 * Composer UUID 550e8400-e29b-41d4-a716-446655440001
 * 
 * Chat element that provides AI-powered UI manipulation for the Prinevik Userview Builder. It uses the shared WebsocketUtil for WebSocket communication and delegates AI logic to
 * UiComposerService.
 * 
 * Injected into the Userview Builder page, where users can describe UI changes in natural language and have the AI modify the userview accordingly.
 */
public class UiComposerChat extends AbstractComposerChat {

    /**
     * Fixed identifier returned by getComposerUuid; the class comment repeats the same value, so
     * both must change together.
     */
    public static final String COMPOSER_UUID = "550e8400-e29b-41d4-a716-446655440001";

    @Override
    public String getComposerUuid() {
        return COMPOSER_UUID;
    }

    @Override
    public String getName() {
        return "AI Composer - UI Builder Agent";
    }

    @Override
    public String getVersion() {
        // The version is read from the agentPlugins message bundle under agentBuilder.version and
        // resolved against AgentBuilder's class name, so this composer reports whatever that
        // bundle holds.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return "Chat window for AI Composer - UI Builder Agent";
    }

    @Override
    protected String getBuilderLabel() {
        return "UI";
    }

    @Override
    protected String getRootElementClassName() {
        // Fully qualified class name of the userview model, given as a string rather than a class
        // reference.
        return "org.prinevik.apps.userview.model.Userview";
    }

    @Override
    protected String getInputPlaceholder() {
        return "Describe the UI you'd like to create or modify.";
    }

    // ==================== System Abstract Contract ====================

    @Override
    public String[] getInjectUrlPatterns() {
        // The chat is injected only into pages whose URL fits this pattern, which is the userview
        // builder under the console app path.
        return new String[] { "/web/console/app/*/*/userview/builder/*" };
    }

    @Override
    protected String getPlatformVersion() {
        return Activator.PLATFORM_VERSION;
    }

    @Override
    protected String getMessagePath() {
        return "agent/messages/agentPlugins";
    }

    @Override
    protected String getAgentBuilderClassName() {
        return AgentBuilder.class.getName();
    }

    @Override
    protected void handleMessage(String message, Session session) {
        try {
            // A new service and agent are built for every incoming message, so neither keeps state
            // between messages; the run id needed for abort is kept in the session's user
            // properties instead.
            UiComposerService service = new UiComposerService(new UiBuilderAgent(), executorService);
            JSONObject data = new JSONObject(message);
            // A message with no "type" becomes "chat_message", which has no case of its own and
            // goes to the default branch.
            String type = data.optString("type", "chat_message");

            switch (type) {
                case "init":
                    service.handleInitMessage(session, data);
                    break;
                case "agentic_edit":
                    // Only edit requests check that an AI service is configured; init and
                    // abort_run proceed without one.
                    if (ensureAiServiceConfigured(session, type)) {
                        service.handleAgenticEditMessage(session, data);
                    }
                    break;
                case "abort_run":
                    // The run id is read from the session; if no run has stored one yet, the abort
                    // request is ignored.
                    String runId = (String) session.getUserProperties().get("agentRunId");
                    if (runId != null) {
                        DbHelper.requestAbort(runId);
                    }
                    break;
                // Any other type, including the "chat_message" default, takes the same edit path
                // as agentic_edit.
                default:
                    if (ensureAiServiceConfigured(session, type)) {
                        service.handleAgenticEditMessage(session, data);
                    }
                    break;
            }
        } catch (LLMCredentialNotFoundException e) {
            // Missing LLM credentials get a localized message plus the code
            // AI_SERVICES_NOT_CONFIGURED, so the client can tell this case apart from the generic
            // failure below, which sends only the exception text.
            WebsocketUtil.sendErrorMessage(this, session, AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", getAgentBuilderClassName(), "agent/messages/agentComposer"), "AI_SERVICES_NOT_CONFIGURED");
        } catch (Exception e) {
            WebsocketUtil.sendErrorMessage(this, session, e.getMessage());
        }
    }

    @Override
    public boolean isOrchestratorEnabled() {
        return true;
    }

    @Override
    public String getOrchestratorFunctionName() {
        // The rules text from getOrchestratorRules refers to this name, so the two must stay in
        // step.
        return "edit_userview";
    }

    @Override
    public String getOrchestratorFunctionDescription() {
        return "Create or edit a Prinevik userview (UI page). Pass the user's instruction and the current userview JSON. "
            + "To edit a userview that already exists, pass json='{\"id\":\"<its id from get_app_context>\"}': the saved userview is loaded and edited in place, and no new userview is created. "
            + "Returns {message, json} with the updated userview definition.";
    }

    @Override
    public String getOrchestratorRules() {
        return "edit_userview should be called AFTER forms and datalists exist:\n"
            + "- A userview embeds forms and datalists as portlets — those must exist first.\n"
            + "- If the user's request implies a complete app, call edit_form and edit_datalist before edit_userview.\n"
            + "- Pass form IDs and datalist IDs in userMessage so the userview composer can reference them.";
    }

    @Override
    public JSONObject getServerSidePaletteElements() {
        return ComposerPaletteTool.buildUiPalette();
    }

    @Override
    public void executeHeadless(JSONObject message, Consumer<JSONObject> eventSink) {
        // Each headless call gets its own single-thread executor rather than the shared
        // executorService used by socket messages.
        UiComposerService service = new UiComposerService(new UiBuilderAgent(),
                Executors.newSingleThreadExecutor());
        service.executeHeadless(message, eventSink);
    }

    @Override
    public boolean persistArtifact(String appId, String appVersion, JSONObject artifactJson) {
        try {
            // The id and name come from a nested "properties" object when there is one, otherwise
            // from the top level. For example, {"properties":{"id":"uv1"}} gives the id "uv1", and
            // the name then falls back to "uv1" as well.
            JSONObject props = artifactJson.optJSONObject("properties");
            String uvId = (props != null) ? props.optString("id", "") : artifactJson.optString("id", "");
            String uvName = (props != null) ? props.optString("name", "") : artifactJson.optString("name", "");
            // With no id there is nothing to key the row on, so nothing is saved.
            if (uvId.isEmpty()) return false;
            if (uvName.isEmpty()) uvName = uvId;

            AppDefinitionDao appDefDao = (AppDefinitionDao)
                AppUtil.getApplicationContext().getBean("appDefinitionDao");
            // An empty version string means version 1. A non-numeric version throws
            // NumberFormatException, which the catch below turns into false.
            AppDefinition appDef = appDefDao.loadVersion(appId, Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            if (appDef == null) return false;

            UserviewDefinitionDao uvDao = (UserviewDefinitionDao)
                AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
            UserviewDefinition existing = uvDao.loadById(uvId, appDef);
            // An existing userview has only its JSON replaced, so its stored name is kept even if
            // the artifact carries a different one.
            if (existing != null) {
                existing.setJson(artifactJson.toString());
                return uvDao.update(existing);
            } else {
                UserviewDefinition uvDef = new UserviewDefinition();
                uvDef.setId(uvId);
                uvDef.setName(uvName);
                uvDef.setJson(artifactJson.toString());
                uvDef.setAppDefinition(appDef);
                return uvDao.add(uvDef);
            }
        } catch (Exception e) {
            // Every failure, including a missing bean or a bad version, is logged as a warning and
            // reported as false.
            LogUtil.warn(getClass().getName(), "persistArtifact failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Minimal SystemAgentAbstract that backs the UiComposerService with this composer's agent name.
     */
    private static class UiBuilderAgent extends SystemAgentAbstract {

        /**
         * Supplies only the names the service needs; the rest of the agent behaviour comes from
         * SystemAgentAbstract.
         */
        @Override
        protected String getAgentName() {
            return "UI Composer Agent";
        }

        @Override
        protected String getLoggedName() {
            return "AI Composer";
        }
    }
}
