/*
 * JSON request config that also carries per-run state in Java fields kept outside its JSON
 * content. These cover run and parent ids, a parallel tool call switch with a thread count, a
 * streaming target with a token callback, and timeout and retry numbers. JSONObject serialization
 * covers only the JSON content, so cloneForTask copies the fields it needs into a fresh instance
 * by hand.
 */
package org.prinevik.ai.agent.model;

import java.util.function.Consumer;

import org.json.JSONObject;

public class LLMConfig extends JSONObject {

    /**
     * Both ids are null until set and are passed on by cloneForTask.
     */
    private String runId;
    private String parentId;
    private boolean parallelToolCalls = false;
    /**
     * Defaults to 4 and is copied by cloneForTask even when parallelToolCalls is false.
     */
    private int parallelToolCallThreads = 4;

    // Streaming support
    private String streamNodeId;
    /**
     * Null by default and not copied by cloneForTask, so a cloned config has no callback until one
     * is set again.
     */
    private Consumer<String> tokenStreamCallback;

    // LLM request resilience config
    private int llmSocketTimeoutSeconds = 120;
    private int llmConnectTimeoutSeconds = 30;
    private int llmRetryMaxAttempts = 3;
    private int llmRetryInitialDelayMs = 1000;
    private int llmRetryMaxDelayMs = 30000;

    public LLMConfig() {

    }

    public LLMConfig(String string) {
        // Parses the JSON into the content, while every Java field keeps its default.
        super(string);
    }

    /**
     * Create a lightweight copy carrying the run identity, the parallel tool call
     * settings and the LLM request timeout and retry settings. Streaming settings
     * and JSON content are not copied.
     */
    public static LLMConfig cloneForTask(LLMConfig base) {
        // Starts from an empty config, so JSON keys set on base are absent from the clone.
        LLMConfig clone = new LLMConfig();
        // Core identity
        clone.setRunId(base.getRunId());
        clone.setParentId(base.getParentId());
        // Tool call and request settings
        clone.setParallelToolCalls(base.isParallelToolCalls());
        clone.setParallelToolCallThreads(base.getParallelToolCallThreads());
        clone.setLlmSocketTimeoutSeconds(base.getLlmSocketTimeoutSeconds());
        clone.setLlmConnectTimeoutSeconds(base.getLlmConnectTimeoutSeconds());
        clone.setLlmRetryMaxAttempts(base.getLlmRetryMaxAttempts());
        clone.setLlmRetryInitialDelayMs(base.getLlmRetryInitialDelayMs());
        clone.setLlmRetryMaxDelayMs(base.getLlmRetryMaxDelayMs());
        return clone;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isParallelToolCalls() {
        return parallelToolCalls;
    }

    public void setParallelToolCalls(boolean parallelToolCalls) {
        this.parallelToolCalls = parallelToolCalls;
    }

    public int getParallelToolCallThreads() {
        return parallelToolCallThreads;
    }

    public void setParallelToolCallThreads(int parallelToolCallThreads) {
        this.parallelToolCallThreads = parallelToolCallThreads;
    }

    public int getLlmSocketTimeoutSeconds() {
        return llmSocketTimeoutSeconds;
    }
    public void setLlmSocketTimeoutSeconds(int v) {
        this.llmSocketTimeoutSeconds = v;
    }

    public int getLlmConnectTimeoutSeconds() {
        return llmConnectTimeoutSeconds;
    }
    public void setLlmConnectTimeoutSeconds(int v) {
        this.llmConnectTimeoutSeconds = v;
    }

    public int getLlmRetryMaxAttempts() {
        return llmRetryMaxAttempts;
    }
    public void setLlmRetryMaxAttempts(int v) {
        this.llmRetryMaxAttempts = v;
    }

    public int getLlmRetryInitialDelayMs() {
        return llmRetryInitialDelayMs;
    }
    public void setLlmRetryInitialDelayMs(int v) {
        this.llmRetryInitialDelayMs = v;
    }

    public int getLlmRetryMaxDelayMs() {
        return llmRetryMaxDelayMs;
    }
    public void setLlmRetryMaxDelayMs(int v) {
        this.llmRetryMaxDelayMs = v;
    }

    public String getStreamNodeId() {
        return streamNodeId;
    }

    public void setStreamNodeId(String v) {
        this.streamNodeId = v;
    }

    public Consumer<String> getTokenStreamCallback() {
        return tokenStreamCallback;
    }

    public void setTokenStreamCallback(Consumer<String> v) {
        this.tokenStreamCallback = v;
    }

}
