package com.obtarel.raqeb.enums;

/**
 * Reason of a push alert.
 */
public enum NotificationType {
    NORMAL,
    BELOW_THRESHOLD,
    OVERFLOW,
    NO_CONNECTION
}
