package org.prinevik.ai.validation;

/**
 * A collection of common-purpose, reusable validator factories.
 * This class cannot be instantiated.
 */
public class Validators {
    private Validators() {} // Prevent instantiation

    /**
     * Creates a validator that checks if a string is not null and not empty after trimming.
     * @param errorMessage The error message to return if validation fails.
     * @return A validator for strings.
     */
    public static IValidator<String> notEmptyString(String errorMessage) {
        // A string of only spaces fails because it is trimmed first; null also fails instead of
        // throwing.
        return value -> (value != null && !value.trim().isEmpty()) ? null : errorMessage;
    }

    /**
     * Creates a validator that checks if a string meets a minimum length.
     * @param minLength The minimum required length.
     * @param errorMessage The error message to return if validation fails.
     * @return A validator for strings.
     */
    public static IValidator<String> minLength(int minLength, String errorMessage) {
        // Length is counted without trimming, so spaces count toward the minimum; null fails, and
        // a minLength of zero or less accepts any non-null string.
        return value -> (value != null && value.length() >= minLength) ? null : errorMessage;
    }
}
