/*
 * Holds the setting key MY_AI_SERVICES, from which loadConfiguration reads the configured AI
 * service entries.
 */
package org.prinevik.ai.config.config;

/**
 * Constants for LLM plugin configuration
 */
public class LLMConfigConstants {
    public static final String MY_AI_SERVICES = "MY_AI_SERVICES";
    
    private LLMConfigConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
