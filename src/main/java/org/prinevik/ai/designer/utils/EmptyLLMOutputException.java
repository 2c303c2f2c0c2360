/*
 * Declares an unchecked exception, with a message constructor and a message-plus-cause
 * constructor, so callers need not declare it.
 */
package org.prinevik.ai.designer.utils;

public class EmptyLLMOutputException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EmptyLLMOutputException(String message) {
        super(message);
    }

    public EmptyLLMOutputException(String message, Throwable cause) {
        super(message, cause);
    }
}
