/*
 * Extends IOException, so it is checked, and any catch block written for IOException also catches
 * it; the constructors pass the message and cause through unchanged.
 */
package com.obtarel.raqeb.exceptions;

import java.io.IOException;

/**
 * Internet connection error exception class
 *
 */
public class NoInternetException extends IOException {
    public NoInternetException() {
    }

    public NoInternetException(String detailMessage) {
        super(detailMessage);
    }

    public NoInternetException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoInternetException(Throwable cause) {
        super(cause);
    }
}
