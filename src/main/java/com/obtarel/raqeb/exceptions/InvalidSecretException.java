/*
 * Unchecked exception whose constructors pass an optional message and cause straight to
 * RuntimeException, so callers need not declare or catch it.
 */
package com.obtarel.raqeb.exceptions;

/**
 * Invalid secret access key exception class
 *
 */
public class InvalidSecretException extends RuntimeException {
    public InvalidSecretException() {
    }

    public InvalidSecretException(String message) {
        super(message);
    }

    public InvalidSecretException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidSecretException(Throwable cause) {
        super(cause);
    }
}
