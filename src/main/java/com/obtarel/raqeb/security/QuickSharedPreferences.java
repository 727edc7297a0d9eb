/*
 * Static helpers over the app's default SharedPreferences, plus the key names stored there. Every
 * accessor first calls initialize, which points the shared static sPreferences at the default
 * preferences of the given context, so callers need no separate setup step. Writes use apply: the
 * new value is visible in memory at once and reaches disk in the background, so a get right after
 * a put returns it. A get throws ClassCastException when the key holds a value of another type.
 */
package com.obtarel.raqeb.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class helps managing quick shared preferences retrieving.
 */

public class QuickSharedPreferences {
	/**
	 * The string values, not the constant names, identify saved data. Changing a value leaves
	 * whatever was stored under the old string unreadable through these constants.
	 */
	public static final String USER_ID_PREF 	= "user_id_pref";
	public static final String USER_PASSWORD_PREF = "user_password_pref";
	public static final String IS_FIRST_TIME_FOR_INTRO = "is_first_time_for_intro";
    /**
     * The stored string differs from the constant name; code reading this flag must use the
     * constant.
     */
    public static final String DEVICES_MIGRATION_CHECKED = "devices_migration_needed";
	public static final String PASSWORD = "password";
	public static final String ACCOUNT_USER_ID_PREF = "account_id_pref";
	public static final String IS_ADMIN_USER = "is_admin_user";
	public static final String MOBILE_DEVICE_ID = "mobile_device_id";
    public static final String LOGIN_DIALOG_DONT_SHOW = "LOGIN_DIALOG_DONT_SHOW";
    public static final String DEVICE_INFO_JSON = "device_info_json";
    public static final String PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";
    public static final String UPDATE_PUSH_NOTIFICATION_TIME = "update_push_notification_time";
    public static final String REMOTE_CONFIG_INFO = "REMOTE_CONFIG_INFO";

	/**
	 * Overwritten by every accessor and holds only the instance fetched for the last context
	 * passed in.
	 */
	private static SharedPreferences sPreferences;
	
	private static void initialize(Context context)
	{
		sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key, String defaultValue)
	{
		initialize(context);
		// Returns defaultValue when the key is absent.
		return sPreferences.getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value)
	{
		initialize(context);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue)
	{
		initialize(context);
		return sPreferences.getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value)
	{
		initialize(context);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static boolean contains(Context context, String key)
	{
		initialize(context);
		// True for a key of any stored type, including one whose type differs from the getter used
		// later.
		return sPreferences.contains(key);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		initialize(context);
		return sPreferences.getLong(key,defaultValue);
	}

	public static void putLong(Context context, String key, long value) {
		initialize(context);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putLong(key, value);
		editor.apply();
	}
}
