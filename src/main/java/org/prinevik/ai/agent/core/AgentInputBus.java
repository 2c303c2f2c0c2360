package org.prinevik.ai.agent.core;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.prinevik.ai.agent.model.AgentAbortedException;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.commons.util.LogUtil;

/**
 * Thread-safe blocking store for user-ask input between HITL (Human In The Loop)
 * worker threads and the threads that deliver the user's answer.
 *
 * <p><strong>How it works:</strong></p>
 * <ul>
 *   <li>A waiting step calls {@link #awaitInput}, which blocks the worker thread.
 *   <li>Another thread calls {@link #submitInput} with the user's answer to unblock the worker thread.
 * </ul>
 */
public class AgentInputBus {

    private static final String LOG_PREFIX = "[AgentInputBus] ";

    /** How often a blocked HITL thread repolls the store for a cross-node input. */
    private static final long POLL_MILLIS = 1000L;

    private static final int MAX_RUN_DEPTH = 10;

    /**
     * Pending input futures, keyed by {@code "runId:callId"}.
     * A waiting HITL worker thread holds a reference to the matching entry.
     */
    private static final Map<String, CompletableFuture<String>> PENDING = new ConcurrentHashMap<>();

    /**
     * Optional cross-node store. When the answer is submitted on one cluster node but the blocked
     * thread sits on another, the answer is handed over through here instead of the in-memory future.
     * Null when none is installed, leaving the in-memory path untouched.
     */
    private static volatile AgentInputStore store;

    /**
     * Install the cluster-wide input handoff store.
     *
     * @param inputStore the store, or null to use in-memory only
     */
    public static void setStore(AgentInputStore inputStore) {
        store = inputStore;
    }

    /**
     * Blocks the calling thread until the user submits input or the timeout expires.
     *
     * <p>If {@code defaultResponse} is non-null, it is returned on timeout instead of
     * throwing an exception. Otherwise, an {@link AgentException} is thrown.</p>
     *
     * @param runId           the agent execution id
     * @param callId          the call id assigned to the input component in the agent loop
     * @param timeoutSeconds  maximum seconds to wait before timing out
     * @param defaultResponse value to return on timeout, or null to throw
     * @return the user-submitted response string, or the defaultResponse on timeout
     * @throws AgentException if no response arrives before the timeout and no default is provided
     */
    public static String awaitInput(String runId, String callId, int timeoutSeconds,
                                    String defaultResponse) throws AgentException {
        // cancelPending finds waiters by the "runId:" prefix, so this key format must stay in step
        // with it.
        String key = buildKey(runId, callId);
        CompletableFuture<String> future = new CompletableFuture<>();
        // The future is registered before the store is checked, so a local submit that arrives
        // during that check still completes it.
        PENDING.put(key, future);
        LogUtil.debug(AgentInputBus.class.getName(), LOG_PREFIX + "Awaiting input | key=" + key + " | timeout=" + timeoutSeconds + "s");
        try {
            // The deadline is fixed once, for example 30 s gives now + 30000 ms. A timeout of zero
            // or less expires right after the up-front store check.
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
            AgentInputStore shared = store;

            // The answer may have landed before this thread got here, so check the
            // cross-node store once up front.
            String early = consume(shared, runId, callId);
            if (early != null) {
                return early;
            }

            while (true) {
                long remaining = deadline - System.currentTimeMillis();
                // An expired deadline is treated as a timeout: the default is returned if one was
                // given, otherwise an AgentException is thrown.
                if (remaining <= 0) {
                    throw new TimeoutException();
                }
                try {
                    // A single node waits on the in-memory future for the whole timeout; a cluster
                    // node polls in short slices so a cross-node answer or an abort is noticed fast.
                    long slice = (shared != null) ? Math.min(remaining, POLL_MILLIS) : remaining;
                    // Example: with 2500 ms left on a cluster node, the waits are 1000, 1000 and
                    // 500 ms.
                    return future.get(slice, TimeUnit.MILLISECONDS);
                } catch (TimeoutException slice) {
                    if (shared == null) {
                        // Single node: the full timeout already elapsed in future.get() above.
                        throw slice;
                    }
                    // Cluster: check whether another node answered, or the run was aborted elsewhere.
                    String answer = consume(shared, runId, callId);
                    if (answer != null) {
                        return answer;
                    }
                    // The store is checked for an answer before the abort flag, so an answer found
                    // in the same slice wins over an abort.
                    if (abortRequested(shared, runId)) {
                        throw new AgentAbortedException("Agent run aborted while waiting for user input.");
                    }
                }
            }
        } catch (TimeoutException e) {
            LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "Timeout waiting for input | key=" + key);
            if (defaultResponse != null) {
                return defaultResponse;
            }
            throw new AgentException("User input timed out after " + timeoutSeconds + " seconds.");
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new AgentException("Interrupted while waiting for user input.");
        } catch (AgentAbortedException e) {
            // This catch must stay ahead of the generic Exception catch, otherwise the abort would
            // be rewrapped as a plain AgentException.
            throw e;
        } catch (ExecutionException e) {
            // CompletableFuture.get() wraps a completeExceptionally failure (e.g. an abort delivered
            // by cancelPending) in ExecutionException — unwrap it so a deliberate
            // AgentAbortedException propagates as-is.
            if (e.getCause() instanceof AgentAbortedException) {
                throw (AgentAbortedException) e.getCause();
            }
            if (e.getCause() instanceof AgentException) {
                throw (AgentException) e.getCause();
            }
            throw new AgentException("Error awaiting user input: " + e.getMessage());
        } catch (Exception e) {
            throw new AgentException("Error awaiting user input: " + e.getMessage());
        } finally {
            // Removed on every exit, so a late submit for this key goes to the store or returns
            // false instead of completing a dead future.
            PENDING.remove(key, future);
        }
    }

    /**
     * Submits user input and unblocks the waiting worker thread, or hands it to the
     * cross-node store when no thread on this node is waiting.
     *
     * @param runId    the agent execution id
     * @param callId   the call id of the input component in the agent loop
     * @param response the response string entered by the user
     * @return true if the input was delivered or stored; false otherwise
     */
    public static boolean submitInput(String runId, String callId, String response) {
        String key = buildKey(runId, callId);
        CompletableFuture<String> future = PENDING.get(key);
        if (future != null) {
            // A null response is delivered as "". Completing a future that is already done changes
            // nothing, yet true is still returned.
            future.complete(response != null ? response : "");
            LogUtil.debug(AgentInputBus.class.getName(), LOG_PREFIX + "Input submitted | key=" + key);
            return true;
        }
        // The waiting step is on another cluster node (or the run already ended) — hand the answer
        // over through the shared store so that node's blocked thread picks it up.
        AgentInputStore shared = store;
        if (shared != null) {
            try {
                shared.save(runId, callId, response != null ? response : "");
                LogUtil.debug(AgentInputBus.class.getName(), LOG_PREFIX + "Input saved for another node | key=" + key);
                return true;
            } catch (Exception e) {
                LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "Could not save input | key=" + key + " | reason=" + e.getMessage());
                return false;
            }
        }
        LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "No pending input found | key=" + key);
        return false;
    }

    /**
     * Cancels all pending input futures for the given run id.
     * Uses the run id prefix to find all matching keys.
     *
     * <p>Waiting worker threads of the run are unblocked with an {@link AgentAbortedException}.</p>
     *
     * @param runId the agent execution id
     */
    public static void cancelPending(String runId) {
        // The colon in the prefix keeps run "a1" from cancelling the waiters of run "a10".
        String prefix = runId + ":";
        PENDING.entrySet().removeIf(entry -> {
            if (entry.getKey().startsWith(prefix)) {
                // The waiter receives this as an ExecutionException, which awaitInput unwraps, and
                // its own finally removal then finds nothing.
                entry.getValue().completeExceptionally(new AgentAbortedException("Agent run aborted while waiting for user input."));
                LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "Cancelled pending input | key=" + entry.getKey());
                return true;
            }
            return false;
        });
        // Also drop any cross-node answer the aborted run had not consumed yet.
        AgentInputStore shared = store;
        if (shared != null) {
            try {
                shared.clearRun(runId);
            } catch (Exception e) {
                LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "Could not clear stored input | runId=" + runId + " | reason=" + e.getMessage());
            }
        }
    }

    /** Reads (and consumes) a stored cross-node answer, or null when none is available. */
    private static String consume(AgentInputStore shared, String runId, String callId) {
        // Store errors are logged and treated as "no answer", so the waiter keeps polling until
        // its deadline.
        if (shared == null) {
            return null;
        }
        try {
            return shared.consume(runId, callId);
        } catch (Exception e) {
            LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "Could not read stored input | runId=" + runId + " | reason=" + e.getMessage());
            return null;
        }
    }

    /**
     * True when the run, or any of its ancestors in the parent chain, has been aborted. A sub-agent
     * waits with its own runId, so an abort requested against its parent must unblock it too.
     */
    private static boolean abortRequested(AgentInputStore shared, String runId) {
        String current = runId;
        // Walks at most 10 runs, the run itself plus up to 9 ancestors from AgentEventBus. A store
        // error for one run is logged and the walk moves on to its parent.
        for (int depth = 0; current != null && depth < MAX_RUN_DEPTH; depth++) {
            try {
                if (shared.isAbortRequested(current)) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "Could not check abort | runId=" + current + " | reason=" + e.getMessage());
            }
            current = AgentEventBus.getParent(current);
        }
        return false;
    }

    private static String buildKey(String runId, String callId) {
        return runId + ":" + callId;
    }
}
