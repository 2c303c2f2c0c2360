/*
 * Serves the chat window of the theme designer and the orchestrator's edit_theme function, and
 * stores the resulting theme in an app. handleMessage routes each websocket message by its "type"
 * field to a fresh ThemeBuilderComposerService, in the same way as the other composers.
 * persistArtifact saves the whole artifact JSON as a builder definition of type "theme". The
 * definition's id comes from the artifact's "properties.id", and an existing definition with that
 * id in the app version is updated instead of added.
 */
package org.prinevik.ai.agent.lib.composer;

import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.websocket.Session;

import org.prinevik.ai.agent.Activator;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.SystemAgentAbstract;
import org.prinevik.ai.agent.service.ThemeBuilderComposerService;
import org.prinevik.ai.agent.utils.DbHelper;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.apps.app.dao.AppDefinitionDao;
import org.prinevik.apps.app.dao.BuilderDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.BuilderDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public class ThemeBuilderComposerChat extends AbstractComposerChat {

    public static final String COMPOSER_UUID = "550e8400-e29b-41d4-a716-446655440004";

    @Override
    public String getComposerUuid() {
        return COMPOSER_UUID;
    }

    @Override
    public String getName() {
        return "AI Composer - Theme Builder Agent";
    }

    @Override
    public String getVersion() {
        return AppPluginUtil.getMessage("agentBuilder.version",
                AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        return "Chat window for AI Composer - Theme Builder Agent";
    }

    @Override
    protected boolean showSelectedElementBar() {
        return false;
    }

    // ── Template hooks ────────────────────────────────────────────────────────

    @Override
    protected String getBuilderLabel() { return "theme"; }

    @Override
    protected String getInputPlaceholder() {
        return "Describe the theme changes you'd like to make.";
    }

    @Override
    public String[] getInjectUrlPatterns() {
        return new String[]{"/web/console/app/*/*/cbuilder/theme/design/*"};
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
            // A new service is built for every message but runs on the executorService field
            // shared through the base class.
            ThemeBuilderComposerService service = new ThemeBuilderComposerService(new ThemeBuilderAgent(), executorService);
            JSONObject incoming = new JSONObject(message);
            // A missing "type" becomes "chat_message" and is handled by the default branch, the
            // same as "agentic_edit".
            String type = incoming.optString("type", "chat_message");

            switch (type) {
                case "init":            service.handleInitMessage(session, incoming); break;
                case "agentic_edit":
                default:
                    // When ensureAiServiceConfigured returns false the message is dropped without
                    // reaching the service.
                    if (!ensureAiServiceConfigured(session, type)) return;
                    service.handleAgenticEditMessage(session, incoming);
                    break;
                case "abort_run": {
                    // abort_run only acts when the session has recorded a run id under
                    // "agentRunId".
                    String runId = (String) session.getUserProperties().get("agentRunId");
                    if (runId != null) DbHelper.requestAbort(runId);
                    break;
                }
            }
        } catch (LLMCredentialNotFoundException e) {
            // A missing LLM credential gets a localized message and the
            // "AI_SERVICES_NOT_CONFIGURED" code; every other failure, including invalid JSON,
            // reports the exception's message.
            WebsocketUtil.sendErrorMessage(this, session,
                    AppPluginUtil.getMessage("agentComposer.common.error.noAiServices",
                            getAgentBuilderClassName(), "agent/messages/agentComposer"),
                    "AI_SERVICES_NOT_CONFIGURED");
        } catch (Exception e) {
            WebsocketUtil.sendErrorMessage(this, session, e.getMessage());
        }
    }

    // ── Orchestrator integration ─────────────────────────────────────────────

    @Override public String getOrchestratorFunctionName() { return "edit_theme"; }

    @Override
    public String getOrchestratorFunctionDescription() {
        return "Create or edit a Prinevik theme (visual appearance, colors, fonts, spacing). Pass the user's instruction and the current theme JSON. Returns {message, json} with the updated theme definition.";
    }

    @Override
    public String getOrchestratorRules() {
        return """
                edit_theme controls the visual appearance of the application:
                - Use edit_theme when the user asks about colors, fonts, spacing, or visual style.
                - Theme changes are independent — no prerequisite artifacts needed.
                - Do NOT call edit_theme unless the user explicitly asked to change the theme/appearance.""";
    }

    @Override
    public String getOrchestratorBuilderType() { return "theme"; }

    @Override
    public JSONObject getServerSidePaletteElements() {
        // No palette elements are supplied from the server for themes.
        return null;
    }

    @Override
    public void executeHeadless(JSONObject incoming, Consumer<JSONObject> eventSink) {
        // Headless runs get their own single-thread executor instead of the shared one.
        new ThemeBuilderComposerService(new ThemeBuilderAgent(),
                Executors.newSingleThreadExecutor()).executeHeadless(incoming, eventSink);
    }

    @Override
    public boolean persistArtifact(String appId, String appVersion, JSONObject artifactJson) {
        try {
            JSONObject props = artifactJson.optJSONObject("properties");
            // Without "properties" or an "id" the theme is stored as "theme_default", and the name
            // falls back to the id.
            String themeId   = props != null ? props.optString("id",   "theme_default") : "theme_default";
            String themeName = props != null ? props.optString("name", themeId)          : themeId;

            AppDefinitionDao appDefDao = (AppDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("appDefinitionDao");
            // An empty version string is read as version 1; a non-numeric one throws and ends in
            // false below.
            AppDefinition appDef = appDefDao.loadVersion(appId,
                    Long.parseLong(appVersion.isEmpty() ? "1" : appVersion));
            if (appDef == null) return false;

            BuilderDefinitionDao builderDao = (BuilderDefinitionDao) AppUtil.getApplicationContext()
                    .getBean("builderDefinitionDao");
            // The lookup is by theme id within this app version; the DAO's result decides between
            // update and add.
            BuilderDefinition existing = builderDao.loadById(themeId, appDef);
            if (existing != null) {
                // On update only the JSON is replaced; the stored name and type stay as they were
                // even if the artifact carries a new name.
                existing.setJson(artifactJson.toString());
                return builderDao.update(existing);
            } else {
                BuilderDefinition def = new BuilderDefinition();
                def.setId(themeId);
                def.setName(themeName);
                def.setType("theme");
                def.setJson(artifactJson.toString());
                def.setAppDefinition(appDef);
                return builderDao.add(def);
            }
        } catch (Exception e) {
            // Any failure is logged as a warning and reported to the caller as false rather than
            // thrown.
            LogUtil.warn(this.getClass().getName(), "persistArtifact failed: " + e.getMessage());
            return false;
        }
    }

    // ── Inner agent class ─────────────────────────────────────────────────────

    private static class ThemeBuilderAgent extends SystemAgentAbstract {
        @Override protected String getAgentName()  { return "Theme Composer Agent"; }
        @Override protected String getLoggedName() { return "AI Composer"; }
    }
}
