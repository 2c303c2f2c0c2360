package org.prinevik.ai.agent.core;

/**
 * Cluster-wide store for user-ask answers on a multi-node Prinevik cluster.
 *
 * <p>{@link AgentInputBus} hands a user's reply to the worker thread waiting on this node. On a
 * cluster the user's reply can arrive on a different node than the one running the agent. This
 * store carries the answer across nodes, so the worker thread blocked on the other node can
 * pick it up.</p>
 *
 * <p>When no implementation is installed, {@link AgentInputBus} keeps using its purely in-memory
 * path and this store is never touched.</p>
 */
public interface AgentInputStore {

	/**
	 * Stores a user-ask answer so whichever node is running the agent can pick it up.
	 *
	 * @param runId    the agent execution id
	 * @param callId   the call id of the user-ask component
	 * @param response the user's answer
	 */
	void save(String runId, String callId, String response);

	/**
	 * Retrieves a stored user-ask answer and removes it from the store.
	 *
	 * @param runId  the agent execution id
	 * @param callId the call id of the user-ask component
	 * @return the stored answer, or null when none is stored
	 */
	String consume(String runId, String callId);

	/**
	 * Drops any stored user-ask answer for the run (called on abort).
	 *
	 * @param runId the agent execution id
	 */
	void clearRun(String runId);

	/**
	 * Whether the run has been flagged for abort. Used so a worker waiting on user input
	 * gives up even if the abort landed on another cluster node.
	 *
	 * @param runId the agent execution id
	 * @return true when an abort has been requested for the run
	 */
	boolean isAbortRequested(String runId);
}
