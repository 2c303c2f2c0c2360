package org.prinevik.ai.config.llm;

/**
 * The built-in LLM providers. getValue() is the provider id used in configurations; it equals the
 * provider plug-in's name ignoring case, which LLMServiceFactory matches on.
 */
public enum LLMProvider {
    OPENAI("openai"),
    ANTHROPIC("anthropic"),
    GEMINI("Google Gemini");

    private final String value;

    LLMProvider(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
