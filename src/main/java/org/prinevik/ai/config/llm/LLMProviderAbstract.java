package org.prinevik.ai.config.llm;

import org.prinevik.plugin.base.ExtDefaultPlugin;

/**
 * Abstract base class for LLM provider plugins.
 */
public abstract class LLMProviderAbstract extends ExtDefaultPlugin implements LLMProviderPlugin {
}
