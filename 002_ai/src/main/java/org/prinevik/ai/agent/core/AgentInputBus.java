package org.prinevik.ai.agent.core;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.prinevik.ai.agent.model.AgentAbortedException;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.commons.util.LogUtil;

/**
 * Pairs a thread waiting for user input with the reply submitted later,
 * keyed by {@code runId + ":" + callId}.
 *
 * <p>The waiting thread blocks on a {@link CompletableFuture}; a call to
 * {@link #submitInput(String, String, String)} unblocks it.
 */
public class AgentInputBus {

    private static final String LOG_PREFIX = "[AgentInputBus] ";

    // Key: "runId:callId"
    private static final Map<String, CompletableFuture<String>> PENDING
            = new ConcurrentHashMap<>();

    /**
     * Registers a pending future for the given run/call pair and blocks until
     * {@link #submitInput} is called or the timeout elapses.
     *
     * @param runId the agent execution run ID
     * @param callId the tool call ID for this input request
     * @param timeoutSeconds how long to wait before timing out
     * @param defaultResponse value to return on timeout instead of throwing, or
     * {@code null} to throw {@link AgentException} on timeout
     * @return the user's text response
     * @throws AgentException on timeout (if no defaultResponse) or interruption
     * @throws AgentAbortedException if the run is aborted while waiting
     */
    public static String awaitInput(String runId, String callId, int timeoutSeconds, String defaultResponse)
            throws AgentException {
        // For example, runId "r1" and callId "c7" give the key "r1:c7".
        String key = buildKey(runId, callId);
        CompletableFuture<String> future = new CompletableFuture<>();
        // A second wait on the same key replaces the earlier future in the map, so submitInput
        // then completes only the newer one.
        PENDING.put(key, future);
        LogUtil.debug(AgentInputBus.class.getName(),
                LOG_PREFIX + "Awaiting input | key=" + key + " | timeout=" + timeoutSeconds + "s");
        try {
            // Input submitted before this put finds no future and is not buffered; submitInput
            // returns false.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "Timeout waiting for input | key=" + key);
            // Only null means "throw on timeout"; an empty string is a valid default.
            if (defaultResponse != null) {
                return defaultResponse;
            }
            throw new AgentException(
                    "User input timed out after " + timeoutSeconds + " seconds.");
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new AgentException("Interrupted while waiting for user input.");
        } catch (Exception e) {
            // Exceptional completion arrives wrapped in ExecutionException. The cause is unwrapped
            // so an abort from cancelPending reaches the caller as AgentAbortedException.
            if (e.getCause() instanceof AgentAbortedException) {
                throw (AgentAbortedException) e.getCause();
            }
            if (e.getCause() instanceof AgentException) {
                throw (AgentException) e.getCause();
            }
            throw new AgentException("Error awaiting user input: " + e.getMessage());
        } finally {
            // This waiter's own entry is removed on every outcome, so a reply that arrives late
            // makes submitInput return false.
            PENDING.remove(key, future);
        }
    }

    /**
     * Completes the pending future for the given run/call pair with the given response.
     *
     * @param runId the agent execution run ID
     * @param callId the tool call ID
     * @param response the user's text response
     * @return {@code true} if a pending future was found and completed
     */
    public static boolean submitInput(String runId, String callId, String response) {
        String key = buildKey(runId, callId);
        CompletableFuture<String> future = PENDING.get(key);
        if (future != null) {
            // A null reply is turned into an empty string, so the waiter never receives null.
            future.complete(response != null ? response : "");
            LogUtil.debug(AgentInputBus.class.getName(), LOG_PREFIX + "Input submitted | key=" + key);
            return true;
        }
        LogUtil.warn(AgentInputBus.class.getName(), LOG_PREFIX + "No pending input found | key=" + key);
        return false;
    }

    /**
     * Cancels any pending input futures for the given run ID.
     * Completes them exceptionally with {@link AgentAbortedException}.
     */
    public static void cancelPending(String runId) {
        String prefix = runId + ":";
        // Matching entries are completed and removed in a single pass. The waiter's own removal in
        // its finally block then finds nothing.
        PENDING.entrySet().removeIf(entry -> {
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().completeExceptionally(
                        new AgentAbortedException(
                                "Agent run aborted while waiting for user input."));
                LogUtil.warn(AgentInputBus.class.getName(),
                        LOG_PREFIX + "Cancelled pending input | key=" + entry.getKey());
                return true;
            }
            return false;
        });
    }

    private static String buildKey(String runId, String callId) {
        return runId + ":" + callId;
    }
}
