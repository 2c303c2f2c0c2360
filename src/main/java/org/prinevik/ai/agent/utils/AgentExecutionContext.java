package org.prinevik.ai.agent.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-agent-run key/value context, held per thread and keyed by run id.
 */
public final class AgentExecutionContext {

    /**
     * The outer map is keyed by run id and held per thread. Values put on one thread are invisible
     * to every other thread, even for the same run id.
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> CONTEXTS =
            ThreadLocal.withInitial(HashMap::new);

    private AgentExecutionContext() { }

    private static Map<String, Object> context(String runId) {
        // Every call creates an empty entry for an unknown run id, reads included. clearRun is
        // therefore needed even when a run only read.
        return CONTEXTS.get().computeIfAbsent(runId, k -> new HashMap<>());
    }

    public static void put(String runId, String key, Object value) {
        context(runId).put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String runId, String key) {
        return (T) context(runId).get(key);
    }

    public static void putAll(String runId, Map<String, Object> values) {
        context(runId).putAll(values);
    }

    public static Map<String, Object> getAll(String runId) {
        // This returns a copy, so changes to the result never reach the stored context.
        return new HashMap<>(context(runId));
    }

    /**
     * Records the run's user under "username" and "fullName", where the run looks for them when
     * the thread has no signed-in user.
     */
    public static void putUser(String runId, String username, String fullName) {
        put(runId, "username", username);
        put(runId, "fullName", fullName);
    }

    /**
     * Counts the run's tasks: "taskSequence" becomes 1 for the first task, then 2, 3, ...
     */
    public static void nextTaskSequence(String runId) {
        Integer seq = get(runId, "taskSequence");
        put(runId, "taskSequence", seq == null ? 1 : seq + 1);
    }

    public static void remove(String runId, String key) {
        context(runId).remove(key);
    }

    public static void clearRun(String runId) {
        CONTEXTS.get().remove(runId);
        if (CONTEXTS.get().isEmpty()) {
            // This drops the thread's map once no runs remain, so a pooled thread does not keep
            // it.
            CONTEXTS.remove();
        }
    }
}
