package org.prinevik.ai.validation;

/**
 * A generic, functional interface for validating an object of type <T>.
 * @param <T> The type of object to validate.
 */
@FunctionalInterface
public interface IValidator<T> {
    /**
     * Validates the given object.
     * @param value The object to validate.
     * @return null if the object is valid, or a String containing the error message if it is invalid.
     */
    String validate(T value);
}
