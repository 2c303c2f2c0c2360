package org.prinevik.ai.agent.embedding;

import org.prinevik.ai.agent.model.AgentException;

/**
 * Interface for embedding service implementations (OpenAI, Gemini, etc.).
 */
public interface AgentEmbedding {

    /**
     * Generates a vector embedding for the given text.
     *
     * @param text the text to embed
     * @return the embedding vector as a float array
     * @throws AgentException if the embedding call fails
     */
    float[] embed(String text) throws AgentException;
}
