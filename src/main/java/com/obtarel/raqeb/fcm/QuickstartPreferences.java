/*
 * Key strings for stored flags about push token registration.
 */
package com.obtarel.raqeb.fcm;

public class QuickstartPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
