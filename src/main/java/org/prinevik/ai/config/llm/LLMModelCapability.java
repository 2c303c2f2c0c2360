package org.prinevik.ai.config.llm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides which inference parameters each LLM model supports.
 *
 * <p>Accepted sampling params vary by model: OpenAI reasoning models reject
 * {@code temperature}/{@code top_p}; Claude 4.7+ rejects them plus {@code top_k}.</p>
 *
 * <p>Capabilities resolve in order: a {@link LLMModelCapabilityProvider} declared by this
 * installation, then the built-in family fallback below, then a permissive fallback when
 * the family is unknown.</p>
 *
 * <p>Each family is captured as an immutable {@link Capabilities} profile, and per-provider
 * <em>extra</em> parameters as {@link LLMParameter} definitions. {@link #resolve} is the
 * single entry point.</p>
 */
public final class LLMModelCapability {

    // Sampling-parameter identifiers. Admin-declared parameters use ids too; anything not
    // a built-in is treated as an arbitrary field the editor renders dynamically.
    public static final String TEMPERATURE = "temperature";
    /**
     * Ids are editor field names, not request keys. Each built-in LLMParameter maps its id to a
     * JSON key, e.g. topP to top_p and maxTokens to max_tokens. The UI_RULES field lists spell
     * these ids literally, so renaming one means changing them too.
     */
    public static final String TOP_P = "topP";
    public static final String TOP_K = "topK";
    public static final String MAX_TOKENS = "maxTokens";
    public static final String THINKING_BUDGET_TOKENS = "thinkingBudgetTokens";
    public static final String REASONING_EFFORT = "reasoningEffort";

    /** How a model accepts thinking, reflected by the correct sub-field in the editor. */
    public enum Thinking {
        /** The model does not expose extended thinking. */
        NONE,
        /** Budget-based thinking — a token budget is set ({@code thinkingBudgetTokens}). */
        BUDGET,
        /** Adaptive thinking — the model chooses thinking; only effort is configurable. */
        ADAPTIVE
    }

    /**
     * The declared capability of a model.
     *
     * <p>One object answers every question about what a model supports or accepts.</p>
     */
    public static final class Capabilities {
        /**
         * Insertion-ordered and unmodifiable, so getParameters returns ids in the order the
         * profile listed them. That order becomes the array order in the capability JSON.
         */
        private final Set<String> parameters;
        private final Thinking thinking;

        private Capabilities(Set<String> parameters, Thinking thinking) {
            // The set is copied before wrapping, so later calls on the same Builder never change a
            // profile already built.
            this.parameters = Collections.unmodifiableSet(new LinkedHashSet<>(parameters));
            // Never null when built through Builder, which defaults to NONE and ignores null.
            this.thinking = thinking;
        }

        /** The accepted {@code parameter-id} names, in a stable order. */
        public Set<String> getParameters() {
            return parameters;
        }

        /**
         * An exact, case-sensitive match. Ids are stored trimmed, so " topP" returns false.
         */
        public boolean supports(String parameterId) {
            return parameters.contains(parameterId);
        }

        /** How the model accepts thinking (drives the editor's thinking sub-field). */
        public Thinking getThinking() {
            return thinking;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Fluent builder for a {@link Capabilities} profile. */
        public static final class Builder {
            private final Set<String> parameters = new LinkedHashSet<>();
            private Thinking thinking = Thinking.NONE;

            private Builder() {}

            /**
             * Null and blank ids are dropped, and each id is trimmed. A repeated id keeps its
             * first position. A null array adds nothing.
             */
            public Builder parameters(String... parameterIds) {
                if (parameterIds != null) {
                    for (String id : parameterIds) {
                        if (id != null && !id.trim().isEmpty()) {
                            parameters.add(id.trim());
                        }
                    }
                }
                return this;
            }

            /**
             * Uses the same trimming and de-duplication as parameters(String...), so the two can
             * be mixed on one builder.
             */
            public Builder addParameters(Collection<String> parameterIds) {
                if (parameterIds != null) {
                    for (String id : parameterIds) {
                        if (id != null && !id.trim().isEmpty()) {
                            parameters.add(id.trim());
                        }
                    }
                }
                return this;
            }

            /**
             * A null argument keeps the current mode, so the default NONE survives thinking(null).
             */
            public Builder thinking(Thinking thinking) {
                if (thinking != null) {
                    this.thinking = thinking;
                }
                return this;
            }

            public Capabilities build() {
                return new Capabilities(parameters, thinking);
            }
        }
    }

    // The built-in parameters the editor renders by name for a recognised model. They
    // carry labels/validation, unlike admin-declared extras which interpolate generically.
    private static final List<LLMParameter> BUILT_IN_PARAMETERS = List.of(
            LLMParameter.builder(TEMPERATURE).jsonKey("temperature")
                    .valueType(LLMParameter.ValueType.DECIMAL)
                    .label("@@aiag.fieldTemperature@@")
                    .description("@@aiag.fieldTemperature.desc@@")
                    .placeholder("@@aiag.fieldTemperaturePlaceholder@@")
                    .validation("^(?!\\s*$)(?!(?:0(?:\\.\\d+)?|1(?:\\.\\d+)?|2(?:\\.0+)?)$).*",
                            "@@aiag.fieldTemperature@@ @@aiag.validation.temperature@@")
                    .build(),
            LLMParameter.builder(MAX_TOKENS).jsonKey("max_tokens")
                    .valueType(LLMParameter.ValueType.INTEGER)
                    .label("@@aiag.fieldMaxTokens@@")
                    .description("@@aiag.fieldMaxTokens.desc@@")
                    .placeholder("@@aiag.fieldMaxTokensPlaceholder@@")
                    .validation("^(?!\\s*$)(?![1-9]\\d*$).*",
                            "@@aiag.fieldMaxTokens@@ @@aiag.validation.maxTokens@@")
                    .build(),
            LLMParameter.builder(TOP_P).jsonKey("top_p")
                    .valueType(LLMParameter.ValueType.DECIMAL)
                    .label("@@aiag.fieldTopP@@")
                    .description("@@aiag.fieldTopP.desc@@")
                    .placeholder("@@aiag.fieldTopPPlaceholder@@")
                    .validation("^(?!\\s*$)(?!(?:0(?:\\.\\d+)?|1(?:\\.0+)?)$).*",
                            "@@aiag.fieldTopP@@ @@aiag.validation.topP@@")
                    .build(),
            LLMParameter.builder(TOP_K).jsonKey("top_k")
                    .valueType(LLMParameter.ValueType.INTEGER)
                    .label("@@aiag.fieldTopK@@")
                    .description("@@aiag.fieldTopK.desc@@")
                    .placeholder("@@aiag.fieldTopKPlaceholder@@")
                    .validation("^(?!\\s*$)(?!(?:0|[1-9]\\d*)$).*",
                            "@@aiag.fieldTopK@@ @@aiag.validation.topK@@")
                    .build(),
            LLMParameter.builder(REASONING_EFFORT).jsonKey("reasoning_effort")
                    .valueType(LLMParameter.ValueType.STRING)
                    .label("@@aiag.fieldReasoningEffort@@")
                    .description("@@aiag.fieldReasoningEffort.desc@@")
                    .placeholder("@@aiag.fieldReasoningEffortPlaceholder@@")
                    .options(List.of("", "none", "minimal", "low", "medium", "high", "xhigh", "max"))
                    .build(),
            LLMParameter.builder(THINKING_BUDGET_TOKENS).jsonKey("thinkingBudgetTokens")
                    .valueType(LLMParameter.ValueType.INTEGER)
                    .label("@@aiag.fieldThinkingBudgetTokens@@")
                    .description("@@aiag.fieldThinkingBudgetTokens.desc@@")
                    .placeholder("@@aiag.fieldThinkingBudgetTokensPlaceholder@@")
                    .validation("^(?!\\s*$)(?![1-9]\\d*$).*",
                            "@@aiag.fieldThinkingBudgetTokens@@ @@aiag.validation.thinkingBudgetTokens@@")
                    .build()
    );
    /**
     * Built once, in the order of BUILT_IN_PARAMETERS. It holds ids only, for membership checks.
     */
    private static final Set<String> BUILT_IN_PARAMETER_IDS;
    static {
        Set<String> ids = new LinkedHashSet<>();
        for (LLMParameter p : BUILT_IN_PARAMETERS) {
            ids.add(p.getId());
        }
        BUILT_IN_PARAMETER_IDS = Collections.unmodifiableSet(ids);
    }

    /** The parameters the admin-console editor renders by name for a recognised model. */
    public static List<LLMParameter> getBuiltInParameters() {
        // A shared list created by List.of; callers cannot modify it.
        return BUILT_IN_PARAMETERS;
    }

    /** The built-in parameter ids; anything else is rendered as an arbitrary field. */
    public static Set<String> getBuiltInParameterIds() {
        return BUILT_IN_PARAMETER_IDS;
    }

    // --- Shared capability profiles -------------------------------------
    // The generic portions of the family logic. resolveBuiltIn picks one; registered
    // LLMModelCapabilityProvider contributors are consulted before it.

    /** Builds an immutable profile — a thinking mode plus an ordered set of parameter ids. */
    private static Capabilities profile(Thinking thinking, String... parameters) {
        // Parameter order here is the order written to the byModel and fallback arrays.
        return Capabilities.builder().thinking(thinking).parameters(parameters).build();
    }

    /** OpenAI Chat Completions families — exposes the standard sampling parameters. */
    private static final Capabilities OPENAI_CHAT = profile(Thinking.NONE,
            TEMPERATURE, TOP_P, MAX_TOKENS);
    /** Open-weight {@code gpt-oss} — accepts sampling parameters plus {@code reasoning_effort}. */
    private static final Capabilities OPENAI_OSS = profile(Thinking.ADAPTIVE,
            TEMPERATURE, TOP_P, MAX_TOKENS, REASONING_EFFORT);
    /** OpenAI reasoning families and unrecognised OpenAI models — fixed sampling, configurable reasoning effort. */
    private static final Capabilities OPENAI_REASONING = profile(Thinking.ADAPTIVE,
            MAX_TOKENS, REASONING_EFFORT);
    /** Claude 4.7+ (and mythos / fable) — fixed sampling, adaptive thinking with effort. */
    private static final Capabilities ANTHROPIC_ADAPTIVE = profile(Thinking.ADAPTIVE,
            MAX_TOKENS, REASONING_EFFORT);
    /** Claude 4.6 — sampling params plus adaptive thinking with effort. */
    private static final Capabilities ANTHROPIC_4_6 = profile(Thinking.ADAPTIVE,
            TEMPERATURE, TOP_P, TOP_K, MAX_TOKENS, REASONING_EFFORT);
    /** Claude 4.5 — budget-based thinking plus effort. */
    private static final Capabilities ANTHROPIC_4_5 = profile(Thinking.BUDGET,
            TEMPERATURE, TOP_P, TOP_K, MAX_TOKENS, THINKING_BUDGET_TOKENS, REASONING_EFFORT);
    /** Older Claude, including all legacy ({@code claude-3-*}) ids. */
    private static final Capabilities ANTHROPIC_LEGACY = profile(Thinking.BUDGET,
            TEMPERATURE, TOP_P, TOP_K, MAX_TOKENS, THINKING_BUDGET_TOKENS);
    /** Gemini 3 / latest — thinking levels plus effort. */
    private static final Capabilities GEMINI_3 = profile(Thinking.ADAPTIVE,
            TEMPERATURE, TOP_P, TOP_K, MAX_TOKENS, REASONING_EFFORT);
    /** Older Gemini (major version 0-2) — budget-based thinking. */
    private static final Capabilities GEMINI_2 = profile(Thinking.BUDGET,
            TEMPERATURE, TOP_P, TOP_K, MAX_TOKENS, THINKING_BUDGET_TOKENS);
    /** Permissive fallback for an unrecognised model — every parameter shown. */
    private static final Capabilities PERMISSIVE = profile(Thinking.BUDGET,
            TEMPERATURE, TOP_P, TOP_K, MAX_TOKENS, THINKING_BUDGET_TOKENS);

    // Matches the date-snapshot trailer on a model id, e.g. "-20251001" or "-2025-10-01".
    private static final Pattern SNAPSHOT_SUFFIX = Pattern.compile("-\\d{4}-?\\d{2}-?\\d{2}$");

    // Chat Completions model ids that keep the standard sampling parameters.
    private static final Pattern OPENAI_LEGACY_CHAT =
            Pattern.compile("^(gpt-4|gpt-3|chatgpt-|text-|davinci)");
    /**
     * Only the prefix is checked, so every gpt-oss variant takes OPENAI_OSS.
     */
    private static final Pattern OPENAI_OSS_MODEL = Pattern.compile("^gpt-oss");

    // A Gemini major version of 0, 1 or 2 is a legacy (2.x) model; 3 or above — including the
    // bare "gemini-pro"/"gemini-ultra" aliases and date-stamped 3.x ids — is the 3.0 family.
    private static final Pattern GEMINI_LEGACY = Pattern.compile("^gemini-[0-2](\\.|-|$)");

    // Anthropic names a model one of two ways, and both must be read:
    //   new style:  claude-<family>-<major>-<minor>    e.g. claude-opus-4-6
    //   old style:  claude-<major>-<minor>-<family>    e.g. claude-3-5-sonnet
    // A bare "claude-<major>-<family>" (claude-3-opus) has no minor and reads as X.0.
    private static final Pattern CLAUDE_NEW_STYLE =
            Pattern.compile("^claude-(?:opus|sonnet|haiku)-(\\d+)(?:-(\\d+))?");
    /**
     * Tried only after CLAUDE_NEW_STYLE fails. Both patterns capture the major in group 1 and the
     * optional minor in group 2, and anthropicGeneration relies on that.
     */
    private static final Pattern CLAUDE_OLD_STYLE =
            Pattern.compile("^claude-(\\d+)(?:-(\\d+))?-(?:opus|sonnet|haiku)");

    // Named capability rules, most-specific first, used only to *display* parameters per
    // model in the admin console (resolve() is the generation-based runtime source).
    // Each entry is { provider, regex matched against the normalised id, comma-separated
    // parameter ids }. The Claude rows stay in step with resolve(); update both together.
    private static final List<String[]> UI_RULES = List.of(
            new String[]{"OpenAI", "^(gpt-4|gpt-3|chatgpt-)", "temperature,topP,maxTokens"},
            new String[]{"OpenAI", "^gpt-oss", "temperature,topP,maxTokens,reasoningEffort"},
            new String[]{"Anthropic", "^claude-(opus|sonnet|haiku)-4-6", "temperature,topP,topK,maxTokens,reasoningEffort"},
            new String[]{"Anthropic", "^claude-(opus|sonnet|haiku)-4-5", "temperature,topP,topK,maxTokens,thinkingBudgetTokens,reasoningEffort"},
            new String[]{"Anthropic", "^claude-([0-3]-|(opus|sonnet|haiku)-([0-3]|4-[0-4]|4$))", "temperature,topP,topK,maxTokens,thinkingBudgetTokens"},
            new String[]{"Google Gemini", "^gemini-[0-2](\\.|-|$)", "temperature,topP,topK,maxTokens,thinkingBudgetTokens"}
    );

    private LLMModelCapability() {
    }

    /**
     * Resolves the capabilities for a model: a plugin-contributed provider that recognises
     * the model, else the built-in family fallback below.
     *
     * @param provider the provider name (from {@link LLMProvider#getValue()}); plugins
     *                 register against this name. May be {@code null} or unknown for the
     *                 built-in fallback alone.
     */
    public static Capabilities resolve(String provider, String modelName) {
        // The id is normalised before the registry call. Contributors therefore receive
        // lower-cased ids with no owner prefix or snapshot trailer.
        String model = normalise(modelName);

        // Plugin-contributed providers take precedence over the built-in defaults.
        Capabilities declared = LLMModelCapabilityRegistry.resolve(provider, model);
        // A contributor's answer is returned as-is; the family logic below never adjusts it.
        if (declared != null) {
            return declared;
        }

        return resolveBuiltIn(provider, model);
    }

    /** Typed-provider overload; built-ins continue to work with no plugin installed. */
    public static Capabilities resolve(LLMProvider provider, String modelName) {
        // A null provider reaches resolveBuiltIn as null and is routed by model id alone.
        return resolve(provider == null ? null : provider.getValue(), modelName);
    }

    /** The built-in family-generation fallback (see class doc). */
    private static Capabilities resolveBuiltIn(String provider, String model) {
        // Providers are matched by prefix on the lower-cased name. A null provider becomes "",
        // matches none of these, and is routed by the model-id checks below.
        String p = provider == null ? "" : provider.trim().toLowerCase();

        // Route by provider first; fall back to the model id so direct callers without a
        // provider still resolve correctly.
        if (p.startsWith("openai") || p.startsWith("azure")) {
            return resolveOpenAI(model);
        }
        if (p.startsWith("anthropic") || p.startsWith("claude")) {
            return resolveAnthropic(model);
        }
        if (p.startsWith("gemini") || p.startsWith("google")) {
            return resolveGemini(model);
        }
        // These checks route callers with no recognised provider by model id. For example,
        // "o3-mini" reaches resolveOpenAI and "claude-3-opus" reaches resolveAnthropic.
        if (model.startsWith("gpt-") || model.startsWith("o1") || model.startsWith("o3") || model.startsWith("o4")) {
            return resolveOpenAI(model);
        }
        if (model.startsWith("claude-")) {
            return resolveAnthropic(model);
        }
        if (model.startsWith("gemini")) {
            return resolveGemini(model);
        }

        // Reached for any unrecognised provider and model. This includes the empty id with an
        // unknown provider, so that is what the fallback map shows for such providers.
        return PERMISSIVE;
    }

    /**
     * OpenAI: the reasoning families ({@code o1}/{@code o3}/{@code o4}, all {@code gpt-5.*},
     * and codex) reject sampling params but accept {@code reasoning_effort}; the open-weight
     * {@code gpt-oss} family accepts sampling params plus {@code reasoning_effort}; standard
     * Chat Completions models keep sampling and have no reasoning effort.
     */
    private static Capabilities resolveOpenAI(String model) {
        // An empty id, which the fallback map uses as its probe, yields the reasoning profile
        // rather than the chat one.
        if (model.isEmpty()) {
            return OPENAI_REASONING;
        }
        if (OPENAI_OSS_MODEL.matcher(model).find()) {
            return OPENAI_OSS;
        }
        // For example, gpt-4o and gpt-4.1 match here and keep sampling. gpt-5 and o3 miss and fall
        // to OPENAI_REASONING.
        if (OPENAI_LEGACY_CHAT.matcher(model).find()) {
            return OPENAI_CHAT;
        }
        return OPENAI_REASONING;
    }

    /**
     * Anthropic, driven by the model <em>generation</em> read from the id: the sampling
     * params and thinking style are fixed per generation rather than listed per model name.
     */
    private static Capabilities resolveAnthropic(String model) {
        // Names that carry no version are the present-day "latest" generation.
        if (model.contains("fable") || model.contains("mythos")) {
            // A substring match anywhere in the id. It runs before version parsing because these
            // names carry no version.
            return ANTHROPIC_ADAPTIVE;
        }
        // Examples: claude-opus-4-6 gives 4.6, claude-3-5-sonnet gives 3.5, claude-3-opus gives
        // 3.0, and claude-instant gives -1.
        double generation = anthropicGeneration(model);

        // Grouped by generation, in descending order. Sampling params and thinking style
        // are fixed per generation rather than listed per model name.
        if (generation < 0) {
            // -1 covers unversioned ids, unreadable numbers and the empty id used for the fallback
            // map. All of them take the newest profile.
            return ANTHROPIC_ADAPTIVE;
        }
        // Thresholds are checked from high to low. Moving a lower check above a higher one would
        // capture the newer generations too.
        if (generation >= 4.7) {                                  // sonnet / opus / haiku 4.7 and all future releases
            return ANTHROPIC_ADAPTIVE;                               //   fixed sampling, adaptive thinking + effort
        }
        if (generation >= 4.6) {                                  // sonnet / opus 4.6
            return ANTHROPIC_4_6;
        }
        if (generation >= 4.5) {                                  // sonnet / opus / haiku 4.5
            // Covers 4.5 up to, but not including, 4.6.
            return ANTHROPIC_4_5;
        }
        // all earlier generations, e.g. claude-3-* and 4.0 - 4.4
        return ANTHROPIC_LEGACY;
    }

    /**
     * Gemini: a {@code gemini-0/1/2(.x)} major version takes a thinking budget;
     * 3.0 and above take adaptive thinking. Bare {@code gemini-pro} and {@code gemini-ultra}
     * carry no version and are treated as the 3.0 family.
     */
    private static Capabilities resolveGemini(String model) {
        // For example, gemini-2.5-flash and gemini-1.5-pro take GEMINI_2, while gemini-3-pro,
        // gemini-pro and the empty id take GEMINI_3.
        return GEMINI_LEGACY.matcher(model).find() ? GEMINI_2 : GEMINI_3;
    }

    /**
     * Reads the Anthropic generation (e.g. {@code 4.6}) from a normalised id, covering both
     * naming styles — new ({@code claude-opus-4-6}) and old ({@code claude-3-5-sonnet}). A
     * bare major with no minor (e.g. {@code claude-3-opus}) reads as {@code X.0}. Returns
     * {@code -1} when no version is present, which the caller treats as the latest generation.
     */
    private static double anthropicGeneration(String model) {
        // The new style is tried first. An id that matches neither form returns -1.
        Matcher m = CLAUDE_NEW_STYLE.matcher(model);
        if (!m.find()) {
            m = CLAUDE_OLD_STYLE.matcher(model);
            if (!m.find()) {
                return -1;
            }
        }
        try {
            int major = Integer.parseInt(m.group(1));
            // A missing minor counts as 0, so claude-opus-4 reads as 4.0 and takes the legacy
            // profile.
            int minor = (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2));
            // Example: major 4 and minor 6 give 4 + 6/10.0 = 4.6.
            return major + (minor / 10.0);
        } catch (NumberFormatException e) {
            // Reached when a digit run is too long for an int. The id is then treated as
            // unversioned.
            return -1;
        }
    }

    /** Lower-cases, trims, strips an {@code owner/} prefix and a date-snapshot trailer. */
    public static String normalise(String modelName) {
        // Null becomes "", which every family resolver accepts.
        if (modelName == null) {
            return "";
        }
        String model = modelName.trim().toLowerCase();
        int slash = model.lastIndexOf('/');
        // Only the segment after the last slash is kept, e.g. "a/b/gpt-4o" gives "gpt-4o". A
        // trailing slash leaves the id whole, because nothing follows it.
        if (slash >= 0 && slash < model.length() - 1) {
            model = model.substring(slash + 1);
        }
        // Runs after prefix removal and is anchored at the end. "claude-3-5-sonnet-20241022"
        // becomes "claude-3-5-sonnet", and "gpt-4o-2024-08-06" becomes "gpt-4o". Without this step
        // the Claude patterns would read the date digits as a minor version.
        return SNAPSHOT_SUFFIX.matcher(model).replaceAll("");
    }

    /**
     * Builds the capability map for every {@code provider → model} this installation
     * can surface, as JSON with three parts: {@code byModel} ({@code provider → { modelName → [params] }}),
     * {@code rules} (the client-side display rules) and {@code fallback}
     * ({@code provider → [params]} for an unknown model). Each leaf is the resolved
     * parameter list for that model via {@link #resolve(String, String)}.
     *
     * <p>Models are enumerated per provider from the supplied lists, then the built-in
     * {@link LLMModel} lists (keyed by each {@link LLMProvider#getValue() value}), then every
     * provider name the registry knows. A supplied list replaces the bundled list for that
     * provider. A provider with no models still contributes an empty {@code {}}. Keys are
     * {@link #normalise(String) normalised}, so case/prefix/snapshot variants collapse to one
     * entry.</p>
     *
     * @param providerModels model ids keyed by provider value, or {@code null} to use the
     *                       bundled lists as-is. Entries take priority over the bundled
     *                       list and may introduce new non-built-in providers.
     */
    public static JSONObject getCapabilitiesAsJson(Map<String, List<String>> providerModels) {
        JSONObject byModel = new JSONObject();
        JSONObject fallback = new JSONObject();

        // Caller-supplied lists first, so putIfAbsent below keeps them over the bundled ones.
        Map<String, List<String>> providers = new LinkedHashMap<>();
        if (providerModels != null) {
            // Caller entries go in first so that the putIfAbsent calls below never replace them. A
            // caller list that is empty or null still suppresses the bundled list for that
            // provider.
            providers.putAll(providerModels);
        }
        for (LLMProvider option : LLMProvider.values()) {
            // Fills only the providers the caller did not supply, matched by exact key.
            providers.putIfAbsent(option.getValue(), LLMModel.getModels(option));
        }
        // Registered contributors may introduce non-built-in providers.
        for (String providerName : LLMModelCapabilityRegistry.getProviderNames()) {
            // A provider known only to the registry gets an empty list, so it still receives a
            // byModel entry and a fallback.
            providers.putIfAbsent(providerName, Collections.<String>emptyList());
        }

        for (Map.Entry<String, List<String>> entry : providers.entrySet()) {
            String provider = entry.getKey();
            JSONObject perModel = new JSONObject();
            List<String> models = entry.getValue();
            if (models != null) {
                for (String model : models) {
                    if (model != null && !model.trim().isEmpty()) {
                        // The key is normalised, and resolve normalises the raw id again itself.
                        // Ids that normalise alike share one key, and the last one written stays.
                        perModel.put(normalise(model), new JSONArray(resolve(provider, model).getParameters()));
                    }
                }
            }
            // Written even when perModel is empty, so every provider has a byModel entry.
            byModel.put(provider, perModel);
            // Fallback for an unknown model of this provider, used client-side to
            // show parameters before the map arrives (PERMISSIVE when the provider is new).
            fallback.put(provider, new JSONArray(resolve(provider, "").getParameters()));
        }

        JSONArray rules = new JSONArray();
        for (String[] rule : UI_RULES) {
            // Field lists are split on bare commas, so the UI_RULES lists must not contain spaces.
            rules.put(new JSONObject().put("provider", rule[0]).put("pattern", rule[1])
                    .put("fields", new JSONArray(Arrays.asList(rule[2].split(",")))));
        }
        return new JSONObject().put("byModel", byModel).put("rules", rules).put("fallback", fallback);
    }

    /** Builds the capability map using the bundled model lists as-is. See {@link #getCapabilitiesAsJson(Map)}. */
    public static JSONObject getCapabilitiesAsJson() {
        return getCapabilitiesAsJson(null);
    }

    /** The ids of every parameter the editor can render (built-in plus declared extras). */
    public static List<String> getAllParameterIds() {
        // Built-in ids come first, followed by contributor extras in provider order.
        List<String> ids = new ArrayList<String>();
        for (LLMParameter p : LLMModelCapabilityRegistry.getAllParameters()) {
            ids.add(p.getId());
        }
        return ids;
    }
}
