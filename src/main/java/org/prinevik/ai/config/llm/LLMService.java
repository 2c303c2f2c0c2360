package org.prinevik.ai.config.llm;

/**
 * LLM Service interface for handling all model implementations.
 * Extends LLMInterface with additional service-specific methods.
 */
public interface LLMService extends LLMInterface {
    /**
     * Sets the maximum length this service instance applies.
     */
    void setMaxLength(int maxLength);
}
