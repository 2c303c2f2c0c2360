/*
 * Holds immutable generation settings for a model request. They are assembled through the Builder,
 * whose build() runs range checks before any instance exists. populateConfig then copies every
 * non-null field into a request JSON under the key named by its JsonKey annotation, which it reads
 * by reflection. Unset optional settings stay null and are left out of the request. model and
 * max_tokens are mandatory.
 */
package org.prinevik.ai.agent.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.prinevik.commons.util.LogUtil;
import org.json.JSONObject;

public final class HyperParameters {
    /**
     * Each field's JsonKey value is the JSON name populateConfig writes, and a field without the
     * annotation would be written under its Java name.
     */
    @JsonKey("model")
    private final String model;

    @JsonKey("temperature")
    private final Double temperature;

    @JsonKey("top_p")
    private final Double topP;

    @JsonKey("top_k")
    private final Integer topK;

    @JsonKey("frequency_penalty")
    private final Double frequencyPenalty;

    @JsonKey("presence_penalty")
    private final Double presencePenalty;

    @JsonKey("repetition_penalty")
    private final Double repetitionPenalty;
    
    @JsonKey("min_p")
    private final Double minP;

    @JsonKey("top_a")
    private final Double topA;

    @JsonKey("max_tokens")
    private final Integer maxTokens;

    /**
     * Setters store values unchecked, in any order, with the last call winning; checking happens
     * only in build.
     */
    public static final class Builder {
        private String model;
        private Double temperature;
        private Double topP;
        private Integer topK;
        private Double frequencyPenalty;
        private Double presencePenalty;
        private Double repetitionPenalty;
        private Double minP;
        private Double topA;
        private Integer maxTokens;

        // ===== fluent setters =====
        public Builder model(String v) {
            this.model = v; return this;
        }
        public Builder temperature(Double v) {
            this.temperature = v; return this;
        }
        public Builder topP(Double v) {
            this.topP = v; return this;
        }
        public Builder topK(Integer v) {
            this.topK = v; return this;
        }
        public Builder topA(Double v) {
            this.topA = v; return this;
        }
        public Builder frequencyPenalty(Double v) {
            this.frequencyPenalty = v; return this;
        }
        public Builder presencePenalty(Double v) {
            this.presencePenalty = v; return this;
        }
        public Builder repetitionPenalty(Double v) {
            this.repetitionPenalty = v; return this;
        }
        public Builder minP(Double v) {
            this.minP = v; return this;
        }
        public Builder maxTokens(Integer v) {
            this.maxTokens = v; return this;
        }

        public HyperParameters build() {
            return new HyperParameters(this);
        }
    }
    
    /**
     * Copies from the builder and then validates, so an invalid builder never yields an instance
     * and can be corrected and built again.
     */
    private HyperParameters(Builder b) {
        this.model = b.model;
        this.temperature = b.temperature;
        this.topP = b.topP;
        this.topK = b.topK;
        this.topA = b.topA;
        this.frequencyPenalty = b.frequencyPenalty;
        this.presencePenalty = b.presencePenalty;
        this.repetitionPenalty = b.repetitionPenalty;
        this.minP = b.minP;
        this.maxTokens = b.maxTokens;

        validate();
    }

    /**
     * Bounds are inclusive: temperature 2.0 passes and 2.01 throws. Checks run top to bottom, so
     * only the first failing setting is reported.
     */
    private void validate() {
        if (temperature != null && (temperature < 0.0 || temperature > 2.0)) throw new IllegalArgumentException("Temperature must be between 0.0 and 2.0");
        if (topP != null && (topP < 0.0 || topP > 1.0)) throw new IllegalArgumentException("Top P must be between 0.0 and 1.0");
        if (topK != null && topK < 0) throw new IllegalArgumentException("Top K must be 0 or greater");
        if (topA != null && (topA < 0.0 || topA > 1.0)) throw new IllegalArgumentException("Top A must be between 0.0 and 1.0");
        
        if (frequencyPenalty != null && (frequencyPenalty < -2.0 || frequencyPenalty > 2.0)) throw new IllegalArgumentException("Frequency Penalty must be between -2.0 and 2.0");
        if (presencePenalty != null && (presencePenalty < -2.0 || presencePenalty > 2.0)) throw new IllegalArgumentException("Presence Penalty must be between -2.0 and 2.0");
        
        if (repetitionPenalty != null && (repetitionPenalty < 0.0 || repetitionPenalty > 2.0)) throw new IllegalArgumentException("Repetition Penalty must be between 0.0 and 2.0");
        if (minP != null && (minP < 0.0 || minP > 1.0)) throw new IllegalArgumentException("Min P must be between 0.0 and 1.0");
        
        // Unlike the optional settings, a null maxTokens fails, as does 0. A missing model is only
        // reported once every other check has passed.
        if (maxTokens == null || maxTokens < 1) throw new IllegalArgumentException("Max Tokens must be at least 1");
        if (model == null || model.isEmpty()) throw new IllegalArgumentException("Model is required");
    }

    /**
     * Injects the non-null hyperparameters into the config JSON, keyed by their JsonKey.
     */
    public void populateConfig(JSONObject config) {
        // getDeclaredFields returns only this class's fields, not the Builder's. Static fields are
        // skipped so that only per-instance settings are written.
        for (Field field : HyperParameters.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue; 
            }
            try {
                // Needed because every setting field is private.
                field.setAccessible(true);
                Object val = field.get(this);

                if (val != null) {
                    JsonKey keyAnn = field.getAnnotation(JsonKey.class);
                    String key = (keyAnn != null) ? keyAnn.value() : field.getName();
                    // Overwrites any existing key of the same name in config and stores boxed
                    // values. For example, model "m", temperature 0.7 and maxTokens 512 add
                    // exactly model, temperature and max_tokens.
                    config.put(key, val);
                }
            } catch (Exception e) {
                // Logs and rethrows, which aborts the copy; config may already hold keys from
                // fields mapped earlier.
                LogUtil.error(this.getClass().getName(), e, "Error mapping Hyperparameter: " + field.getName());
                throw new RuntimeException("Unable to map Hyperparameter: " + field.getName(), e);
            }
        }
    }
}
