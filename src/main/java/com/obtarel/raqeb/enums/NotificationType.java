package com.obtarel.raqeb.enums;

/**
 * Reason of a push alert; the values match the RingtoneType attribute of RingtoneListPreference.
 */
public enum NotificationType {
    NORMAL(1),
    BELOW_THRESHOLD(2),
    OVERFLOW(3),
    NO_CONNECTION(4);

    private final int value;

    NotificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
