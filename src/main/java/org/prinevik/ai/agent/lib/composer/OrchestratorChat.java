/*
 * Serves the orchestrator chat on the app builders page, taking websocket messages and handing
 * orchestration runs to OrchestratorService. handleMessage dispatches on type to four handlers:
 * init sends a welcome listing the enabled composer plugins, orchestrate submits a run and relays
 * its events, orchestrator_confirm completes a pending confirmation future, and abort_run cancels
 * the current run. The current run id is shared through the session's user properties under
 * orchestratorRunId. It is written after submit returns and cleared by terminal events or by an
 * abort. Confirmation futures live in a pendingConfirmations map in the same properties, which
 * this class only reads and removes from.
 */
package org.prinevik.ai.agent.lib.composer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.websocket.Session;

import org.prinevik.ai.agent.Activator;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.service.OrchestratorService;
import org.prinevik.ai.agent.utils.PluginProxyUtil;
import org.prinevik.ai.agent.utils.WebsocketUtil;
import org.prinevik.ai.config.exception.LLMCredentialNotFoundException;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-agent orchestrator for Prinevik builders.
 *
 * <p>Injects into the app builders page via {@link #getInjectUrlPatterns()}
 * and routes user requests to the appropriate composer sub-agent by
 * delegating to {@link OrchestratorService}.
 *
 * <p>Each WebSocket session owns one running orchestration at a time. The
 * run id is kept in the session's user properties so an {@code abort_run}
 * message can cancel it.
 *
 * <p>Orchestrator is an {@link AbstractComposerChat} with
 * {@link #isOrchestrator()} {@code = true}. It is never listed as a
 * sub-agent of itself.
 */
public class OrchestratorChat extends AbstractComposerChat {

    public static final String COMPOSER_UUID = "550e8400-e29b-41d4-a716-446655440005";

    /**
     * Session property key for the id of the run this session started; only one id is held, so
     * each new orchestrate message overwrites the previous one.
     */
    private static final String ORCHESTRATOR_RUN_ID = "orchestratorRunId";

    @Override public String getComposerUuid() { return COMPOSER_UUID; }
    @Override public String getName() { return "AI Orchestrator Agent"; }
    @Override public String getVersion() { return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins"); }
    @Override public String getDescription() { return "Multi-agent orchestrator for Prinevik builders — routes requests to Form or Datalist Composer sub-agents and answers general questions."; }

    // Only inject on the app builders page.
    @Override
    public String[] getInjectUrlPatterns() {
        return new String[]{
            "/web/console/app/*/*/builders*"
        };
    }

    @Override protected boolean isOrchestrator() { return true; }

    @Override
    protected String getPlatformVersion() { return Activator.PLATFORM_VERSION; }

    @Override protected String getMessagePath() { return "agent/messages/agentPlugins"; }
    @Override protected String getAgentBuilderClassName() { return AgentBuilder.class.getName(); }

    /** Translated display name of this agent. */
    @Override
    public String getAgentName() {
        PluginManager pm = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        // The translation key is built from the simple name returned by
        // PluginProxyUtil.getRealSimpleName and resolved against the agentPlugins message bundle.
        return pm.processPluginTranslation("@@composer." + PluginProxyUtil.getRealSimpleName(this) + ".name@@", AgentBuilder.class.getName(), "agent/messages/agentPlugins");
    }

    // -- Message handling --

    @Override
    protected void handleMessage(String message, Session session) {
        try {

            JSONObject incoming = new JSONObject(message);

            // A message without a type is treated as an orchestrate request, and any unknown type
            // also ends there.
            String type = incoming.optString("type", "orchestrate");
            switch (type) {
                case "init":
                    handleInit(session);
                    break;
                case "orchestrator_confirm":
                    handleConfirmResponse(session, incoming);
                    break;
                case "abort_run":
                    handleAbortRun(session);
                    break;
                case "orchestrate":
                default:
                    handleOrchestrate(session, incoming);
                    break;
            }

        } catch (LLMCredentialNotFoundException e) {
            // The credential failure gets a translated text and the AI_SERVICES_NOT_CONFIGURED
            // code, distinct from the raw exception text sent for other errors.
            WebsocketUtil.sendErrorMessage(this, session,
                AppPluginUtil.getMessage("agentComposer.common.error.noAiServices", getClassName(), "agent/messages/agentComposer"),
                "AI_SERVICES_NOT_CONFIGURED");
        } catch (Exception e) {
            WebsocketUtil.sendErrorMessage(this, session, e.getMessage());
        }
    }

    private void handleInit(Session session) {
        // Unlike the composers, init here checks AI configuration first, so no welcome is sent
        // when no service is set up.
        if (!ensureAiServiceConfigured(session, "init")) return;
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        StringBuilder capabilities = new StringBuilder();
        JSONArray capabilityLabels = new JSONArray();
        for (Plugin p : pluginManager.list()) {
            // A plugin is listed only if it is a composer other than the orchestrator, has a
            // function name, and reports both orchestrator and feature enabled; when none qualify,
            // the welcome lists only the question-answering line.
            if (p instanceof AbstractComposerChat && !(p instanceof OrchestratorChat)) {
                AbstractComposerChat composer = (AbstractComposerChat) p;
                if (composer.getOrchestratorFunctionName() == null) continue;
                if (!composer.isOrchestratorEnabled()) continue;
                if (!composer.isComposerFeatureEnabled()) continue;
                String label = deriveCapabilityLabel(composer);
                capabilities.append("- Create or edit ").append(label).append("\n");
                capabilityLabels.put(label);
            }
        }
        // The question-answering line is always appended, so the capability list is never empty
        // even though capabilityLabels may be.
        capabilities.append("- Answer questions about Prinevik");

        String welcomeMessage = "Hello! I'm your Prinevik AI Orchestrator.\n"
            + "I can help you:\n"
            + capabilities + "\n\n"
            + "How can I help you today?";

        JSONObject initMsg = createWelcomeMessage(welcomeMessage);
        // The labels go out as a JSON array alongside the welcome text, so the client receives
        // them separately from the prose.
        initMsg.put("capabilityLabels", capabilityLabels);
        WebsocketUtil.sendMessage(this, session, initMsg.toString());
    }

    /**
     * Derive a readable plural label from the orchestrator function name.
     * Convention: edit_X -> "Xs" / "Xes". Falls back to getName() for non-edit_ functions.
     */
    private static String deriveCapabilityLabel(AbstractComposerChat composer) {
        String fn = composer.getOrchestratorFunctionName();
        // Only edit_ names are pluralised: edit_form gives forms and edit_datalist gives
        // datalists, while a noun already ending in s gets es, so edit_process gives processes.
        // Any other name, or null, falls back to getName.
        if (fn != null && fn.startsWith("edit_")) {
            String noun = fn.substring(5);
            return noun.endsWith("s") ? noun + "es" : noun + "s";
        }
        return composer.getName();
    }

    private void handleConfirmResponse(Session session, JSONObject incoming) {
        String confirmId = incoming.optString("confirmId");
        boolean approved = incoming.optBoolean("approved", false);
        String instruction = incoming.optString("instruction", "");
        @SuppressWarnings("unchecked")
        Map<String, CompletableFuture<JSONObject>> pending =
            (Map<String, CompletableFuture<JSONObject>>) session.getUserProperties().get("pendingConfirmations");
        // A missing map or an unknown confirmId is ignored. Removing the future before completing
        // it means a repeated confirmation for the same id finds nothing.
        if (pending != null) {
            CompletableFuture<JSONObject> future = pending.remove(confirmId);
            if (future != null) {
                JSONObject response = new JSONObject();
                response.put("approved", approved);
                response.put("instruction", instruction);
                // Completing the future passes approved, which defaults to false when absent, and
                // the optional instruction to whatever waits on it.
                future.complete(response);
            }
        }
    }

    /**
     * Handle an abort request: cancel the currently running orchestration
     * (if any) and notify the client that the run was aborted.
     */
    private void handleAbortRun(Session session) {
        // Removing the id instead of only reading it means a second abort finds no run and only
        // logs.
        String runId = (String) session.getUserProperties().remove(ORCHESTRATOR_RUN_ID);
        if (runId == null) {
            LogUtil.info(getClassName(),
                    "Abort requested for session " + session.getId() + " but no orchestration is running — nothing to cancel.");
        } else {
            // Cancellation goes through a new OrchestratorService instance, keyed only by the
            // stored run id.
            boolean cancelled = new OrchestratorService().cancel(runId);
            LogUtil.info(getClassName(),
                    "Abort requested for orchestration runId=" + runId + " (cancelled=" + cancelled + ").");
        }
        // The aborted notice is sent whether or not a run was found.
        WebsocketUtil.sendAgenticAborted(this, session);
    }

    private void handleOrchestrate(Session session, JSONObject incoming) {
        if (!ensureAiServiceConfigured(session, incoming.optString("type", "orchestrate"))) return;
        // This progress text is sent before the run is submitted, so the client gets a reply
        // before any run event.
        WebsocketUtil.sendAgenticTextDelta(this, session, "Working on your request...\n");
        OrchestratorService service = new OrchestratorService();
        // The callback is created before submit returns the id, so it reads the id through this
        // reference once it is set below. Events delivered before that see null and leave the
        // session property alone.
        final AtomicReference<String> runIdRef = new AtomicReference<>();
        String runId = service.submit(incoming, session, payload -> {
            String eventType = payload.optString("type");
            if ("orchestrator_complete".equals(eventType)
                    || "orchestrator_error".equals(eventType)) {
                // Terminal events clear the stored run id, only when it is still this run's id,
                // so a later abort does not try to cancel a finished run.
                String ownId = runIdRef.get();
                if (ownId != null) {
                    // The two-argument remove clears the property only while it still holds this
                    // run's id, so a run finishing after a newer one started leaves the newer id
                    // in place.
                    session.getUserProperties().remove(ORCHESTRATOR_RUN_ID, ownId);
                }
            }
            if ("orchestrator_complete".equals(eventType)) {
                String summary = payload.optString("message", "");
                // A non-empty summary is forwarded as a chat_response; an empty one is skipped
                // both here and in the suggestion message.
                if (!summary.isEmpty()) {
                    JSONObject chat = new JSONObject();
                    chat.put("type", "chat_response");
                    chat.put("content", summary);
                    WebsocketUtil.sendMessage(this, session, chat.toString());
                }
                JSONArray suggestions = payload.optJSONArray("suggestions");
                JSONArray pending = payload.optJSONArray("pendingItems");
                boolean hasSuggestions = suggestions != null && suggestions.length() > 0;
                boolean hasPending = pending != null && pending.length() > 0;
                // An orchestrator_suggest message is sent only when suggestions or pending items
                // exist, and it carries just the non-empty parts; two suggestions and no pending
                // items send only suggestions.
                if (hasSuggestions || hasPending) {
                    JSONObject sMsg = new JSONObject();
                    sMsg.put("type", "orchestrator_suggest");
                    if (hasSuggestions) sMsg.put("suggestions", suggestions);
                    if (hasPending) sMsg.put("pendingItems", pending);
                    if (!summary.isEmpty()) sMsg.put("summary", summary);
                    WebsocketUtil.sendMessage(this, session, sMsg.toString());
                }
            } else if ("orchestrator_error".equals(eventType)) {
                // Errors go through the agentic error channel, with Orchestration failed as the
                // text when the event carries no message.
                WebsocketUtil.sendAgenticError(this, session, payload.optString("message", "Orchestration failed"));
            } else if (!"run_started".equals(eventType)) {
                WebsocketUtil.sendMessage(this, session, payload.toString());
            }
        });
        runIdRef.set(runId);
        // Storing the id replaces any id left by an earlier run in this session, so abort_run
        // targets the latest submission.
        session.getUserProperties().put(ORCHESTRATOR_RUN_ID, runId);
    }
}
