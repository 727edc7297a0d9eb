/*
 * Checked exception with an optional message and cause, so any method that throws it must declare
 * it and callers must handle it.
 */
package com.obtarel.raqeb.exceptions;

/**
 * Location exception class
 *
 */
public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }

    public LocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocationException(Throwable cause) {
        super(cause);
    }
}
