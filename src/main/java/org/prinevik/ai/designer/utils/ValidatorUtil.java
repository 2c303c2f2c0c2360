package org.prinevik.ai.designer.utils;

import org.prinevik.ai.designer.validation.IValidator;

/**
 * Runs validators in the order given.
 */
public class ValidatorUtil {

    /**
     * Returns the first error message, or null when every validator passes.
     */
    @SafeVarargs
    public static <T> String validateAll(T value, IValidator<T>... validators) {
        for (IValidator<T> validator : validators) {
            String error = validator.validate(value);
            if (error != null) {
                return error;
            }
        }
        return null;
    }
}
