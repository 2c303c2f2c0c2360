/*
 * Handles chat WebSocket messages for the agent-design page: an "init" message registers the user,
 * a long enough chat message starts the pipeline at step 1, and "continue_step" runs the step
 * after the last one stored. Each step runs on the executor from the base class, builds a fresh
 * AgentApiService from setup settings, calls the remote service and stores the typed reply in the
 * session's ConversationState. The next step reads that stored reply, and each result goes back as
 * a step message whose actions come from Helper.actionsForStep. Failures are reported to the
 * client as error-type messages rather than thrown.
 */
package org.prinevik.ai.feature;

import io.vavr.control.Try;

import java.util.List;

import javax.websocket.Session;

import org.prinevik.ai.designer.dto.AgentPrinevikResponse;
import org.prinevik.ai.designer.dto.AgentProposalResponse;
import org.prinevik.ai.designer.dto.AgentStructureResponse;
import org.prinevik.ai.designer.model.ApiServiceConfig;
import org.prinevik.ai.designer.service.AgentApiService;
import org.prinevik.ai.designer.utils.ValidatorUtil;
import org.prinevik.ai.designer.validation.Validators;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.base.PluginWebSocket;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Three-step chat pipeline: a proposal, then a structure built from it, then the Prinevik agent built
 * from that structure. Each step reads what the previous step stored in the per-session state.
 */
public class AgentInjectorPopUp extends BaseInjectorPopUp<AgentInjectorPopUp.ConversationState>
        implements PluginWebSocket {
    // Constants
    private static final String[] STEPS = { "step_1_proposal", "step_2_structure", "step_3_prinevik_agent" };
    /**
     * Used both as the threshold handed to the minimum-length validator and in the text of its
     * error message.
     */
    private static final Integer MIN_QUERY_LENGTH = 50;

    // Plugin metadata methods
    @Override
    public String getName() {
        return "AI Designer - Agent Injector";
    }

    @Override
    public String getVersion() {
        return "8.2-SNAPSHOT";
    }

    @Override
    public String getDescription() {
        return "Chat pop up window for AI Designer - Agent Injector";
    }

    @Override
    public String[] getInjectUrlPatterns() {
        // The popup is injected only on pages whose path matches this wildcard pattern.
        return new String[] { "/web/console/app/*/*/cbuilder/agent/design/*" };
    }

    // Abstract method implementations
    @Override
    protected String getTemplatePath() {
        return "/resources/feature/AgentInjectorPopUp/AgentInjectorPopUp.ftl";
    }

    @Override
    protected String[] getSteps() {
        return STEPS;
    }

    /**
     * "continue" is the only custom action; Helper.actionsForStep includes it only for steps
     * before the last one, and a new array is built on each call.
     */
    @Override
    protected JSONArray getActions() {
        return new JSONArray() {
            {
                put("continue");
            }
        };
    }

    @Override
    protected ConversationState createState() {
        return new ConversationState();
    }

    @Override
    public void onMessage(String message, Session session) {
        try {
            JSONObject incoming = new JSONObject(message);
            // A message without a type, or with an unknown type, falls through to the chat branch.
            String type = incoming.optString("type", "chat_message");
            // State lives in the session's user properties under "conversationState" and is
            // created on first use, so later messages in the same session see what earlier steps
            // stored.
            ConversationState state = (ConversationState) session.getUserProperties().get("conversationState");

            if (state == null) {
                state = createState();
                session.getUserProperties().put("conversationState", state);
            }

            switch (type) {
                case "init":
                    handleInitMessage(session, incoming);
                    break;
                case "continue_step":
                    // Runs the step after the one last completed: after step 1 this is 2, after 2
                    // it is 3; after 3 it is 4, which matches no branch in handlePipelineStep, so
                    // nothing is sent.
                    handlePipelineStep(session, state.step + 1, state);
                    break;
                case "chat_message":
                default:
                    String query = incoming.optString("message");
                    // A null or empty result counts as valid; any other result is sent to the
                    // client as the error and the pipeline is not started.
                    String error = ValidatorUtil.validateAll(
                            query,
                            Validators.notEmptyString("Please provide a message."),
                            Validators.minLength(MIN_QUERY_LENGTH,
                                    "Message must be at least " + MIN_QUERY_LENGTH + " characters long"));
                    if (error != null && !error.isEmpty()) {
                        Helper.sendErrorMessage(session, error);
                        return;
                    }
                    // The query is stored before step 1 because every later step reads it back
                    // from the state.
                    state.query = query;
                    handlePipelineStep(session, 1, state);
                    break;
            }
        } catch (Exception e) {
            // Any exception here, including unparsable JSON in the incoming message, is sent to
            // the client as its message text.
            Helper.sendErrorMessage(session, e.getMessage());
        }
    }

    @Override
    protected void handleInitMessage(Session session, JSONObject message) {
        try {
            // The current workflow user and the client-supplied sessionId are kept in the session
            // properties.
            String userId = WorkflowUtil.getCurrentUsername();
            String sessionId = message.optString("sessionId");

            LogUtil.info(getClassName(), "Initializing chat for user: " + userId + ", session: " + sessionId);

            session.getUserProperties().put("userId", userId);
            session.getUserProperties().put("sessionId", sessionId);

            // The client first gets a status message, then a chat_response welcome whose content
            // uses HTML line breaks.
            JSONObject response = new JSONObject();
            response.put("type", "status");
            response.put("message", "Chat initialized successfully");
            Helper.sendMessage(session, response.toString());

            JSONObject welcomeResponse = new JSONObject();
            welcomeResponse.put("type", "chat_response");
            welcomeResponse.put("content", 
                "Welcome to the AI Agent Builder! <br> Describe the agent you'd like to create. <br> " +
                "Please configure Prinevik Inteligence settings and register the LLM service of your choice if not done already. <br><br> " +
                "Note: This is a PREVIEW feature only and might fail. Use with caution."
            );
            Helper.sendMessage(session, welcomeResponse.toString());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error handling init message");
            Helper.sendErrorMessage(session, "Initialization failed");
        }
    }

    @Override
    protected void handlePipelineStep(Session session, int step, ConversationState state) {
        // Work is queued on the executor, so onMessage returns at once and results are sent back
        // asynchronously.
        executor.submit(() -> {
            try {
                // Settings are read again on every step, and a new service instance is made for
                // each call.
                ApiServiceConfig config = ApiServiceConfig.fromSetupManager(
                        (SetupManager) AppUtil.getApplicationContext().getBean("setupManager"));
                AgentApiService agentApiService = new AgentApiService(config.apiServerUrl, config.apiServerKey);
                String query = state.query;

                if (step == 1) {
                    Try<AgentProposalResponse> proposalTry = agentApiService.callAgentProposal(query, config);
                    if (proposalTry.isFailure()) {
                        Helper.sendErrorMessage(session, "Proposal failed: " + proposalTry.getCause());
                        return;
                    }
                    AgentProposalResponse proposalResp = proposalTry.get();
                    // The reply's data may be absent, in which case the step message carries a
                    // null document.
                    List<String> workflowDoc = proposalResp.data != null ? proposalResp.data.workflow_document : null;
                    state.proposal = proposalResp;
                    // The step number is recorded only after a successful call, so a failed step
                    // leaves state.step as it was and a later continue_step retries the same step.
                    state.step = 1;
                    Helper.sendMessage(session, Helper.stepMessage(
                            STEPS[0], workflowDoc, 1, getSteps().length, getActions(), null));
                    return;
                }

                if (step == 2) {
                    // Step 2 depends on the proposal stored by step 1; without it, or with an
                    // empty workflow document, it stops before calling the service.
                    AgentProposalResponse agentProposal = state.proposal;
                    List<String> proposalList = (agentProposal != null && agentProposal.data != null)
                            ? agentProposal.data.workflow_document
                            : null;
                    if (proposalList == null || proposalList.isEmpty()) {
                        Helper.sendErrorMessage(session, "Proposal/workflow document missing or invalid in previous step.");
                        return;
                    }
                    // The structure call receives the original query together with the proposal's
                    // workflow document.
                    Try<AgentStructureResponse> structureTry = agentApiService.callAgentStructure(query, config,
                            proposalList);
                    if (structureTry.isFailure()) {
                        Helper.sendErrorMessage(session, "Structure failed: " + structureTry.getCause());
                        return;
                    }
                    AgentStructureResponse structureResp = structureTry.get();
                    state.structure = structureResp;
                    state.step = 2;
                    // The client gets the raw data JSON that AgentStructureResponse.parseResponse
                    // kept, not the typed fields.
                    Helper.sendMessage(session, Helper.stepMessage(
                            STEPS[1], structureResp.getDataJson(), 2, getSteps().length, getActions(), null));
                    return;
                }

                // The final step is matched against the step count (3) rather than a literal.
                if (step == getSteps().length) {
                    AgentStructureResponse.AgentStructureData structureData = state.structure != null
                            ? state.structure.data
                            : null;
                    // The typed field is checked for presence, but the raw JSON copy of the same
                    // object is what gets sent, since parseResponse stored both from one reply.
                    AgentStructureResponse.ProposedWorkflowParsed agentStructure = (structureData != null)
                            ? structureData.proposed_workflow_parsed : null;
                    if (agentStructure == null) {
                        Helper.sendErrorMessage(session, "No agent structure found for final step.");
                        return;
                    }
                    Try<AgentPrinevikResponse> prinevikTry = agentApiService.callStructureToPrinevikAgent(query, config, state.structure.getDataJson().getJSONObject("proposed_workflow_parsed"));
                    if (prinevikTry.isFailure()) {
                        Helper.sendErrorMessage(session, "Prinevik Agent failed: " + prinevikTry.getCause());
                        return;
                    }
                    AgentPrinevikResponse prinevikResp = prinevikTry.get();
                    // Marks the pipeline as finished; Helper.actionsForStep then offers only
                    // "restart" for this step.
                    state.step = getSteps().length;
                    // The result wraps a success message and the raw agent data JSON from the
                    // final reply.
                    JSONObject out = new JSONObject();
                    out.put("successMessage", "Agent has been created and loaded successfully.");
                    out.put("agentJson", prinevikResp.getDataJson());
                    Helper.sendMessage(session, Helper.stepMessage(
                            STEPS[getSteps().length - 1], out, getSteps().length, getSteps().length, getActions(), null));
                    return;
                }
            } catch (Exception ex) {
                // Exceptions thrown inside the queued task are sent to the client here and not
                // rethrown to the executor.
                Helper.sendErrorMessage(session, ex.getMessage());
            }
        });
    }

    // State class
    protected static class ConversationState extends BaseInjectorPopUp.BaseConversationState {
        /**
         * Results of steps 1 and 2, read by steps 2 and 3 respectively.
         */
        AgentProposalResponse proposal;
        AgentStructureResponse structure;
    }
}
