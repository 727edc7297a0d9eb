/*
 * Unchecked exception whose constructors pass an optional message and cause straight to
 * RuntimeException, so throwing it needs no throws clause.
 */
package com.obtarel.raqeb.exceptions;

/**
 * invalid login exception class
 *
 */
public class InvalidLoginException extends RuntimeException {
    public InvalidLoginException() {
    }

    public InvalidLoginException(String message) {
        super(message);
    }

    public InvalidLoginException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidLoginException(Throwable cause) {
        super(cause);
    }
}
