/*
 * Checked exception with an optional message and cause, so any method that throws it must declare
 * it and its callers must catch or rethrow it.
 */
package com.obtarel.raqeb.exceptions;

/**
 * record already exists exception class
 *
 */
public class RecordAlreadyExistsException extends Exception {
    public RecordAlreadyExistsException() {
    }

    public RecordAlreadyExistsException(String message) {
        super(message);
    }

    public RecordAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecordAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
