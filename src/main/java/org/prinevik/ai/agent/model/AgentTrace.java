package org.prinevik.ai.agent.model;

import org.prinevik.plugin.property.model.PropertyEditable;

/**
 * Static entry point for tracing. If no handler is installed, trace() only runs the work, so
 * nothing is recorded.
 */
public final class AgentTrace {

    /**
     * Volatile so that a handler installed on one thread is visible to every other thread.
     */
    private static volatile AgentTraceHandler handler = null;

    // Request payload recorded for the current thread's enclosing trace() scope.
    private static final ThreadLocal<Object> RECORDED_REQUEST = new ThreadLocal<Object>();

    private AgentTrace() {
    }

    public static void setHandler(AgentTraceHandler traceHandler) {
        handler = traceHandler;
    }

    public static AgentTraceHandler getHandler() {
        return handler;
    }

    public static <T> T trace(String type, PropertyEditable node, LLMConfig config, Object request, TraceWork<T> work) {
        return trace(type, node, null, config, request, work);
    }

    public static <T> T trace(String type, PropertyEditable node, String displayName, LLMConfig config, Object request, TraceWork<T> work) {
        // The handler is read once into a local, so a concurrent setHandler cannot swap it between
        // the null check and the call.
        AgentTraceHandler traceHandler = handler;
        if (traceHandler == null) {
            return work.run();
        }

        String defId = node != null ? node.getPropertyString("id") : null;
        String label = node != null ? node.getLabel() : null;
        String personalizedName = node != null ? node.getPropertyString("personalizedName") : null;
        // A non-empty displayName replaces both the node label and personalizedName; a null or
        // empty one leaves the node values in place.
        if (displayName != null && !displayName.isEmpty()) {
            label = displayName;
            personalizedName = displayName;
        }
        String runId = config != null ? config.getRunId() : null;

        TraceInfo info = new TraceInfo(type, defId, label, personalizedName, runId, request);
        // Preserve the enclosing scope's recorded request across nested trace() calls so an
        // inner (unrecorded) scope cannot wipe it before the outer scope consumes it.
        Object previous = RECORDED_REQUEST.get();
        // Each scope starts empty, so the handler only sees a payload recorded during this work.
        RECORDED_REQUEST.remove();
        try {
            return traceHandler.trace(info, work);
        } finally {
            // This runs in finally, so the outer payload is restored even when the work throws.
            if (previous == null) {
                RECORDED_REQUEST.remove();
            } else {
                RECORDED_REQUEST.set(previous);
            }
        }
    }

    /** Stores the request payload on this thread for the enclosing trace(). */
    public static void recordRequest(Object payload) {
        RECORDED_REQUEST.set(payload);
    }

    /** Returns the payload recorded by {@link #recordRequest(Object)} on this thread. */
    public static Object getRecordedRequest() {
        return RECORDED_REQUEST.get();
    }
}
