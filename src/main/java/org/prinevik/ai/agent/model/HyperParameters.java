package org.prinevik.ai.agent.model;

import org.json.JSONObject;

/**
 * Immutable set of sampling settings for a model request, created only through Builder, whose
 * build() hands its fields to the private constructor. The constructor copies every field and then
 * validates. An out-of-range value, or a missing model or maxTokens, therefore fails at build()
 * with IllegalArgumentException rather than when the request is sent. populateConfig later writes
 * the non-null settings into a request JSON object under snake_case keys.
 */
public final class HyperParameters {
	private final String  model;
	private final Double  temperature;
	private final Double  topP;
	private final Integer topK;
	private final Double  frequencyPenalty;
	private final Double  presencePenalty;
	private final Double  repetitionPenalty;
	private final Double  minP;
	private final Double  topA;
	private final Integer maxTokens;

	/**
	 * Each setter stores the value as given and returns the builder for chaining. Null means
	 * unset, and a later call overwrites an earlier one.
	 */
	public static final class Builder {
		private String  model;
		private Double  temperature;
		private Double  topP;
		private Integer topK;
		private Double  frequencyPenalty;
		private Double  presencePenalty;
		private Double  repetitionPenalty;
		private Double  minP;
		private Double  topA;
		private Integer maxTokens;

		public Builder model(String v) {
			model = v;
			return this;
		}

		public Builder temperature(Double v) {
			temperature = v;
			return this;
		}

		public Builder topP(Double v) {
			topP = v;
			return this;
		}

		public Builder topK(Integer v) {
			topK = v;
			return this;
		}

		public Builder topA(Double v) {
			topA = v;
			return this;
		}

		public Builder frequencyPenalty(Double v) {
			frequencyPenalty = v;
			return this;
		}

		public Builder presencePenalty(Double v) {
			presencePenalty = v;
			return this;
		}

		public Builder repetitionPenalty(Double v) {
			repetitionPenalty = v;
			return this;
		}

		public Builder minP(Double v) {
			minP = v;
			return this;
		}

		public Builder maxTokens(Integer v) {
			maxTokens = v;
			return this;
		}

		public HyperParameters build() {
			return new HyperParameters(this);
		}
	}

	private HyperParameters(Builder b) {
		this.model             = b.model;
		this.temperature       = b.temperature;
		this.topP              = b.topP;
		this.topK              = b.topK;
		this.topA              = b.topA;
		this.frequencyPenalty  = b.frequencyPenalty;
		this.presencePenalty   = b.presencePenalty;
		this.repetitionPenalty = b.repetitionPenalty;
		this.minP              = b.minP;
		this.maxTokens         = b.maxTokens;
		// Runs last so it checks the copied values; a builder left with its default nulls fails
		// here on maxTokens.
		validate();
	}

	/**
	 * Optional settings are checked only when non-null, against inclusive bounds: temperature 2.0
	 * passes while 2.01 throws, and topK 0 passes while -1 throws. maxTokens and model are checked
	 * last and are mandatory, so both must be set even when every other value is left null.
	 */
	private void validate() {
		if (this.temperature != null && (this.temperature < 0.0 || this.temperature > 2.0)) {
			throw new IllegalArgumentException("Temperature must be between 0.0 and 2.0");
		}
		if (this.topP != null && (this.topP < 0.0 || this.topP > 1.0)) {
			throw new IllegalArgumentException("Top P must be between 0.0 and 1.0");
		}
		if (this.topK != null && this.topK < 0) {
			throw new IllegalArgumentException("Top K must be 0 or greater");
		}
		if (this.topA != null && (this.topA < 0.0 || this.topA > 1.0)) {
			throw new IllegalArgumentException("Top A must be between 0.0 and 1.0");
		}
		if (this.frequencyPenalty != null
				&& (this.frequencyPenalty < -2.0 || this.frequencyPenalty > 2.0)) {
			throw new IllegalArgumentException("Frequency Penalty must be between -2.0 and 2.0");
		}
		if (this.presencePenalty != null
				&& (this.presencePenalty < -2.0 || this.presencePenalty > 2.0)) {
			throw new IllegalArgumentException("Presence Penalty must be between -2.0 and 2.0");
		}
		if (this.repetitionPenalty != null
				&& (this.repetitionPenalty < 0.0 || this.repetitionPenalty > 2.0)) {
			throw new IllegalArgumentException("Repetition Penalty must be between 0.0 and 2.0");
		}
		if (this.minP != null && (this.minP < 0.0 || this.minP > 1.0)) {
			throw new IllegalArgumentException("Min P must be between 0.0 and 1.0");
		}
		// A null maxTokens throws here too, e.g. for a builder that set only model and temperature
		// 0.7.
		if (this.maxTokens == null || this.maxTokens < 1) {
			throw new IllegalArgumentException("Max Tokens must be at least 1");
		}
		if (this.model == null || this.model.isEmpty()) {
			throw new IllegalArgumentException("Model is required");
		}
	}

	/**
	 * Keys already in config are overwritten for set values and left untouched for unset ones. For
	 * example, topP 0.9 with nothing else set beyond model and maxTokens yields only model, top_p
	 * and max_tokens entries.
	 */
	public void populateConfig(JSONObject config) {
		putIfSet(config, "model",              this.model);
		putIfSet(config, "temperature",        this.temperature);
		putIfSet(config, "top_p",              this.topP);
		putIfSet(config, "top_k",              this.topK);
		putIfSet(config, "frequency_penalty",  this.frequencyPenalty);
		putIfSet(config, "presence_penalty",   this.presencePenalty);
		putIfSet(config, "repetition_penalty", this.repetitionPenalty);
		putIfSet(config, "min_p",              this.minP);
		putIfSet(config, "top_a",              this.topA);
		putIfSet(config, "max_tokens",         this.maxTokens);
	}

	private static void putIfSet(JSONObject config, String key, Object value) {
		if (value != null) {
			config.put(key, value);
		}
	}
}
