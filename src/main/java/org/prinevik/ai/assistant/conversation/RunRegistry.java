package org.prinevik.ai.assistant.conversation;

import org.prinevik.ai.core.AppContext;
import org.prinevik.commons.util.LogUtil;

/**
 * Maps a run id to the user who started it and the conversation it belongs to, so
 * conversation mutations arriving from inside the agent loop are attributed to the
 * correct owner without re-sending identity in the request body.
 *
 * <p>The record is stored through the {@link ConversationDao}. {@link #getOwned}
 * resolves the run id against the STORED username, not a value the caller supplied.</p>
 */
public final class RunRegistry {

    /**
     * Static-only holder; it cannot be instantiated.
     */
    private RunRegistry() {
    }

    /** Resolved run owner and the conversation it belongs to. */
    public static final class Run {
        private final String runId;
        private final String appId;
        private final String agentId;
        private final String username;
        private final String conversationId;

        /**
         * Copies the stored row, so scoping uses the persisted owner rather than anything from the
         * request.
         */
        Run(AssistantRun row) {
            this.runId = row.getRunId();
            this.appId = row.getAppId();
            this.agentId = row.getAgentId();
            this.username = row.getUsername();
            this.conversationId = row.getConversationId();
        }

        public String getRunId() {
            return runId;
        }

        public String getUsername() {
            return username;
        }

        public String getConversationId() {
            return conversationId;
        }

        /** The conversation store bound to this run, or null when the run is unattached. */
        public ConversationRepository repository() {
            // Uses the three-argument forUser, so anonymous runs get the default quota and
            // retention.
            return conversationId == null ? null
                    : ConversationRepository.forUser(appId, agentId, username);
        }
    }

    private static ConversationDao dao() {
        return (ConversationDao) AppContext.getInstance().getAppContext().getBean("assistantConversationDao");
    }

    public static void register(String runId, String appId, String agentId, String username, String conversationId) {
        // A top-level run is saved with a null parent id.
        dao().saveRun(runId, null, conversationId, appId, agentId, username);
    }

    /**
     * Records a nested (sub-agent) run so its conversation mutations are attributed to
     * the owner and conversation of the parent run.
     */
    public static void registerChild(String childRunId, String parentRunId) {
        try {
            // An unknown parent records nothing. Any failure is only logged, so starting a
            // sub-agent never fails here.
            AssistantRun parent = dao().getRun(parentRunId);
            if (parent != null) {
                // The child inherits the parent's app, agent, username and conversation, so
                // getOwned on the child resolves to the parent's owner.
                dao().saveRun(childRunId, parentRunId, parent.getConversationId(), parent.getAppId(),
                        parent.getAgentId(), parent.getUsername());
            }
        } catch (Exception e) {
            LogUtil.warn(RunRegistry.class.getName(), "Could not record the sub-agent run: " + e.getMessage());
        }
    }

    public static void unregister(String runId) {
        // Null is ignored, and deletion failures are logged rather than thrown.
        if (runId == null) {
            return;
        }
        try {
            dao().deleteRun(runId);
        } catch (Exception e) {
            LogUtil.warn(RunRegistry.class.getName(), "Could not remove the run record: " + e.getMessage());
        }
    }

    /**
     * Resolves {@code runId} to its run ONLY when it is owned by {@code username}; otherwise
     * null. Callers use the returned owner's {@link Run#getUsername()} as the ground truth for
     * repository scoping, never a username supplied in a request body.
     */
    public static Run getOwned(String runId, String username) {
        // A null run id or username never matches.
        if (runId == null || username == null) {
            return null;
        }
        AssistantRun row = dao().getRun(runId);
        // Exact, case-sensitive comparison against the stored username.
        return (row != null && username.equals(row.getUsername())) ? new Run(row) : null;
    }
}
