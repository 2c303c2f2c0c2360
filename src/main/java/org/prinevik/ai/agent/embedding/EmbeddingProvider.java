package org.prinevik.ai.agent.embedding;

/**
 * Supported embedding provider types.
 */
public enum EmbeddingProvider {
    /**
     * Constant names are the text that valueOf and name() use, so renaming one changes that text.
     */
    OPENAI,
    GEMINI
}
