package org.prinevik.ai.config.llm;

/**
 * The built-in LLM providers. getValue() is the lower-case provider id used in configurations.
 */
public enum LLMProvider {
    OPENAI("openai"),
    ANTHROPIC("anthropic"),
    GEMINI("gemini");

    private final String value;

    LLMProvider(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
