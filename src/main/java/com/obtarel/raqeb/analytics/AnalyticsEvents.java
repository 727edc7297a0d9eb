/*
 * Event name strings kept in one place so that every report of an event uses the same spelling.
 */
package com.obtarel.raqeb.analytics;

public class AnalyticsEvents {

    public static final String ADD_DEVICE = "add_device";
    public static final String FORGOT_PASSWORD = "forgot_password";
    public static final String CONTINUE_WITH_LOGIN = "continue_with_login";
    public static final String TANK_SHAPE = "tank_shape";
    public static final String VERIFY_ID_PUK = "verify_id_puk";


}
