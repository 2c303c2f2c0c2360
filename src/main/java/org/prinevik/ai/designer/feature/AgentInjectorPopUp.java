/*
 * Drives a three-step agent design chat over a WebSocket. A chat message long enough to pass
 * validation stores the query in the session's conversation state and runs step 1, which asks the
 * agent API for a proposal. Each continue_step message then runs the step after the stored one:
 * the proposal's workflow document is sent to get a structure, then the structure's parsed
 * workflow is sent to get the final agent JSON. Steps run on the executor, store their replies in
 * the state and answer with a step message that lists the allowed actions. Failures go back to the
 * client as error messages.
 */
package org.prinevik.ai.designer.feature;

import io.vavr.control.Try;

import java.util.List;

import javax.websocket.Session;

import org.prinevik.ai.designer.Activator;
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

public class AgentInjectorPopUp
        extends BaseInjectorPopUp<AgentInjectorPopUp.ConversationState>
        implements PluginWebSocket {
    /**
     * The count of these names, 3, is the total step number sent to the client and the step number
     * of the final branch.
     */
    private static final String[] STEPS = {"step_1_proposal", "step_2_structure", "step_3_prinevik_agent"};
    /**
     * Queries shorter than 50 characters are rejected before any API call is made.
     */
    private static final Integer MIN_QUERY_LENGTH = 50;

    // --- Metadata ---
    @Override
    public String getName() { return "AI Designer - Agent Injector"; }

    @Override
    public String getVersion() { return Activator.VERSION; }

    @Override
    public String getDescription() { return "Chat pop up window for AI Designer - Agent Injector"; }

    @Override
    public String[] getInjectUrlPatterns() { return new String[]{"/web/console/app/*/*/cbuilder/agent/design/*"}; }

    @Override
    protected String getTemplatePath() { return "/resources/feature/AgentInjectorPopUp/AgentInjectorPopUp.ftl"; }

    @Override
    protected String[] getSteps() { return STEPS; }

    @Override
    protected JSONArray getActions() {
        // Builds a new array on each call through an instance initializer; actionsForStep includes
        // it only before the last step.
        return new JSONArray() {{ put("continue"); }};
    }

    @Override
    protected ConversationState createState() { return new ConversationState(); }

    // ---- WebSocket Event Handlers ----
    @Override
    public void onMessage(String message, Session session) {
        try {
            JSONObject incoming = new JSONObject(message);
            String type = incoming.optString("type", "chat_message");
            // Each WebSocket session has one ConversationState, kept in its user properties and
            // created on the first message of any type.
            ConversationState state = (ConversationState) session.getUserProperties().get("conversationState");

            if (state == null) {
                state = createState();
                session.getUserProperties().put("conversationState", state);
            }

            switch (type) {
                case "init" -> handleInitMessage(session, incoming);

                // state.step advances only on success, so continuing after a failed step retries
                // that step. After step 3 this asks for step 4, which matches no branch in
                // handlePipelineStep, so nothing is sent.
                case "continue_step" ->
                    handlePipelineStep(session, state.step + 1, state);

                // "chat_message" and any other type are handled as a chat message
                default -> {
                    String query = incoming.optString("message");
                    // Checks the text with the notEmptyString and minLength validators. Any
                    // non-empty text they return is sent to the client as the error, and no step
                    // runs.
                    String error = ValidatorUtil.validateAll(query, 
                        Validators.notEmptyString("Please provide a message."),
                        Validators.minLength(MIN_QUERY_LENGTH, "Message must be at least " + MIN_QUERY_LENGTH + " characters long")
                    );
                    if (error != null && !error.isEmpty()) {
                        Helper.sendErrorMessage(session, error);
                        break;
                    } else {
                        // A valid chat message always restarts at step 1 with the new query. The
                        // proposal and structure from an earlier run stay in the state until later
                        // steps overwrite them.
                        state.query = query;
                        handlePipelineStep(session, 1, state);
                    }
                }
            }
        } catch (Exception e) {
            Helper.sendErrorMessage(session, e.getMessage());
        }
    }

    @Override
    protected void handleInitMessage(Session session, JSONObject message) {
        try {
            String userId = WorkflowUtil.getCurrentUsername();
            String sessionId = message.optString("sessionId");

            LogUtil.info(getClassName(), "Initializing chat for user: " + userId + ", session: " + sessionId);

            // Stores the current user name and the sessionId sent by the client on the session.
            // The conversation state is not touched.
            session.getUserProperties().put("userId", userId);
            session.getUserProperties().put("sessionId", sessionId);

            JSONObject response = new JSONObject();
            response.put("type", "status");
            response.put("message", "Chat initialized successfully");
            // Sends a status reply first, then the welcome text as a chat_response.
            Helper.sendMessage(session, response.toString());

            JSONObject welcomeResponse = new JSONObject();
            welcomeResponse.put("type", "chat_response");
            welcomeResponse.put("content", "Welcome to the AI Agent Builder!" + " <br> "
                    + "Describe the agent you'd like to create." + " <br> "
                    + "Please configure Prinevik Inteligence settings and register the LLM service of your choice if not done already." + " <br><br> "
                    + "Note: This is a PREVIEW feature only and might fail. Use with caution.");
            Helper.sendMessage(session, welcomeResponse.toString());

        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Error handling init message");
            Helper.sendErrorMessage(session, "Initialization failed");
        }
    }

    @Override
    protected void handlePipelineStep(Session session, int step, ConversationState state) {
        executor.submit(() -> {
            try {
                // The config and API client are rebuilt from the setup manager on every step, so a
                // settings change made between steps takes effect on the next step.
                ApiServiceConfig config = ApiServiceConfig.fromSetupManager((SetupManager) AppUtil.getApplicationContext().getBean("setupManager"));
                AgentApiService agentApiService = new AgentApiService(config.apiServerUrl, config.apiServerKey);
                String query = state.query;

                // Step 1 needs only the query. A reply with null data still produces a step
                // message, with null content.
                if (step == 1) {
                    Try<AgentProposalResponse> proposalTry = agentApiService.callAgentProposal(query, config);
                    if (proposalTry.isFailure()) {
                        Helper.sendErrorMessage(session, "Proposal failed: " + proposalTry.getCause());
                        return;
                    }
                    AgentProposalResponse proposalResp = proposalTry.get();
                    List<String> workflowDoc = null;
                    if (proposalResp.data != null) {
                        workflowDoc = proposalResp.data.workflow_document;
                    }
                    // Storing the proposal and setting step 1 lets a later continue_step run step
                    // 2.
                    state.proposal = proposalResp;
                    state.step = 1;
                    Helper.sendMessage(session, Helper.stepMessage("step_1_proposal", workflowDoc, 1, getSteps().length, getActions(), null));
                    return;
                }

                if (step == 2) {
                    AgentProposalResponse agentProposal = state.proposal;
                    List<String> proposalList = null;
                    if (agentProposal != null && agentProposal.data != null) {
                        proposalList = agentProposal.data.workflow_document;
                    }
                    // Step 2 does not call the API without a non-empty workflow document from step
                    // 1, for example after a failed or empty proposal.
                    if (proposalList == null || proposalList.isEmpty()) {
                        Helper.sendErrorMessage(session, "Proposal/workflow document missing or invalid in previous step.");
                        return;
                    }
                    Try<AgentStructureResponse> structureTry = agentApiService.callAgentStructure(query, config, proposalList);
                    if (structureTry.isFailure()) {
                        Helper.sendErrorMessage(session, "Structure failed: " + structureTry.getCause());
                        return;
                    }
                    AgentStructureResponse structureResp = structureTry.get();
                    state.structure = structureResp;
                    state.step = 2;
                    // The client gets the raw data JSON with the actions continue and restart,
                    // because 2 is below 3.
                    Helper.sendMessage(session, Helper.stepMessage("step_2_structure", structureResp.getDataJson(), 2, getSteps().length, getActions(), null));
                    return;
                }

                // The typed structure serves only to test that a parsed workflow exists before the
                // API call.
                if (step == getSteps().length) {
                    AgentStructureResponse.AgentStructureData structureData = state.structure != null ? state.structure.data : null;
                    AgentStructureResponse.ProposedWorkflowParsed agentStructure = null;
                    if (structureData != null) {
                        agentStructure = structureData.proposed_workflow_parsed;
                    }
                    if (agentStructure == null) {
                        Helper.sendErrorMessage(session, "No agent structure found for final step.");
                        return;
                    }
                    // getJSONObject throws if the raw key is missing, and the catch below turns
                    // that into an error message.
                    Try<AgentPrinevikResponse> prinevikTry = agentApiService.callStructureToPrinevikAgent(query, config, state.structure.getDataJson().getJSONObject("proposed_workflow_parsed"));
                    if (prinevikTry.isFailure()) {
                        Helper.sendErrorMessage(session, "Prinevik Agent failed: " + prinevikTry.getCause());
                        return;
                    }
                    AgentPrinevikResponse prinevikResp = prinevikTry.get();
                    state.step = getSteps().length;
                    JSONObject out = new JSONObject();
                    out.put("successMessage", "Agent has been created and loaded successfully.");
                    // agentJson holds the whole data object of the final reply. Step 3 equals the
                    // maximum, so restart is the only action offered.
                    out.put("agentJson", prinevikResp.getDataJson());
                    // STEPS[getSteps().length - 1] is the last step name, "step_3_prinevik_agent".
                    Helper.sendMessage(session, Helper.stepMessage(STEPS[getSteps().length - 1], out, getSteps().length, getSteps().length, getActions(), null));
                    return;
                }
            } catch (Exception ex) {
                // state.step stays unchanged here, because it is set only after a successful call.
                Helper.sendErrorMessage(session, ex.getMessage());
            }
        });
    }

    // --- Conversation State ---
    protected static class ConversationState extends BaseInjectorPopUp.BaseConversationState {
        /**
         * Replies from steps 1 and 2, each read by the step that follows it.
         */
        AgentProposalResponse proposal;
        AgentStructureResponse structure;
    }
}
