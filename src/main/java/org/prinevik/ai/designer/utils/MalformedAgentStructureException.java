package org.prinevik.ai.designer.utils;

/**
 * Exception thrown when an AI agent structure is malformed or invalid.
 */
public class MalformedAgentStructureException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The fixed serialVersionUID keeps serialized
     * instances readable by later builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new MalformedAgentStructureException with the specified detail message.
     *
     * @param message the detail message explaining the exception
     */
    public MalformedAgentStructureException(String message) {
        super(message);
    }

    /**
     * Constructs a new MalformedAgentStructureException with the specified detail message
     * and cause.
     *
     * @param message the detail message explaining the exception
     * @param cause the cause of the exception
     */
    public MalformedAgentStructureException(String message, Throwable cause) {
        super(message, cause);
    }
}
