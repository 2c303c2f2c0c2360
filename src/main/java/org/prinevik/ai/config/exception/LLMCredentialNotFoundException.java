/*
 * An unchecked exception carrying only a message, raised when a credential cannot be found.
 */
package org.prinevik.ai.config.exception;

public class LLMCredentialNotFoundException extends RuntimeException{
    public LLMCredentialNotFoundException(String message){
        super(message);
    }
}
