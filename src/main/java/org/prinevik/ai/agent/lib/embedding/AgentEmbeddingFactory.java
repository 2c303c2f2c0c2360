/*
 * Picks the embedding implementation by the config's provider: OpenAI and Gemini are supported,
 * and any other provider throws IllegalArgumentException.
 */
package org.prinevik.ai.agent.lib.embedding;

import org.prinevik.ai.agent.embedding.AgentEmbedding;
import org.prinevik.ai.agent.embedding.EmbeddingConfig;

public class AgentEmbeddingFactory {

    public static AgentEmbedding create(EmbeddingConfig config) {
        return switch (config.getProvider()) {
            case OPENAI ->
                new OpenAIEmbedding(config);
            case GEMINI ->
                new GeminiEmbedding(config);
            default ->
                throw new IllegalArgumentException("Unsupported embedding provider: " + config.getProvider());
        };
    }
}
