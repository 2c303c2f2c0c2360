/*
 * Builds String validators as lambdas that return the given message on failure and null on
 * success.
 */
package org.prinevik.ai.designer.validation;

/**
 * 常用验证器工厂类
 */
public class Validators {

    private Validators() {}

    public static IValidator<String> notEmptyString(String errorMessage) {
        return value -> {
            // Whitespace-only input such as "  " fails too.
            if (value == null || value.trim().isEmpty()) {
                return errorMessage;
            }
            return null;
        };
    }

    public static IValidator<String> minLength(int min, String errorMessage) {
        return value -> {
            // Null fails; untrimmed length counts, so "ab" fails when min is 3.
            if (value == null || value.length() < min) {
                return errorMessage;
            }
            return null;
        };
    }
}
