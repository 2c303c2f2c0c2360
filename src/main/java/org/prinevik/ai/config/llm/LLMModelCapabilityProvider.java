package org.prinevik.ai.config.llm;

import java.util.Collections;
import java.util.List;

import org.prinevik.plugin.base.Plugin;

/**
 * Contributes (and may extend) per-model inference-parameter capabilities for a
 * specific LLM provider.
 *
 * <p>This is the extension point for advanced, provider-specific configuration.
 * Register an implementation with {@link LLMModelCapabilityRegistry#register} or install
 * it as a plugin, which the registry discovers, to make these models and their options
 * available to the core.</p>
 */
public interface LLMModelCapabilityProvider extends Plugin {

    /**
     * The provider name this contributor serves, as it appears in the provider
     * dropdown. Matching is case-insensitive.
     */
    String getProviderName();

    /**
     * Declares the parameters a specific model accepts.
     *
     * @param modelName the normalised model identifier
     * @return its declared {@link LLMModelCapability.Capabilities}, or {@code null} if
     *         this provider does not recognise the model — the core then falls back to
     *         the built-ins and, failing those, the permissive all-parameters default.
     */
    LLMModelCapability.Capabilities getCapabilities(String modelName);

    /**
     * The <em>extra</em> (non-built-in) parameter definitions this provider mandates or
     * offers, rendered generically by the editor without core changes. These are merged
     * with the built-ins and any other provider's to populate both the editor's fields and
     * the capability map. Defaults to none, so implementors override only when they
     * mandate configuration.
     */
    default List<LLMParameter> getParameters() {
        // An empty list leaves the editor with only the built-ins for this provider. The registry
        // skips a null return and logs an exception, then moves on, so neither one breaks
        // parameter listing for other contributors.
        return Collections.emptyList();
    }
}
