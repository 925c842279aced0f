/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.alvavia.view;

public class EglException extends RuntimeException {
    public EglException(String message) {
        super(message);
    }
}
