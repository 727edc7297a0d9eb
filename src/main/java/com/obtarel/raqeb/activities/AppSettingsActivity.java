package com.obtarel.raqeb.activities;

import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.view.RingtoneListPreference;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * App settings: the notification sound of each alert type (res/xml/app_settings.xml), stored under
 * the keys MyFirebaseMessagingService reads. Hosts an AppCompatDelegate for the support Toolbar,
 * as TankSettingsActivity does.
 */
public class AppSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private AppCompatDelegate mDelegate;
    private RingtoneListPreference normalPref, belowThresholdPref, overflowPref, noConnectionPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "app_settings_screen", null);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getDelegate().getSupportActionBar().setTitle(R.string.menu_settings);
        addPreferencesFromResource(R.xml.app_settings);

        normalPref = (RingtoneListPreference) findPreference(getString(R.string.normal_notification_pref));
        belowThresholdPref = (RingtoneListPreference) findPreference(getString(R.string.below_threshold_notification_pref));
        overflowPref = (RingtoneListPreference) findPreference(getString(R.string.overflow_notification_pref));
        noConnectionPref = (RingtoneListPreference) findPreference(getString(R.string.no_connection_notification_pref));
        for (RingtoneListPreference pref : new RingtoneListPreference[]{normalPref,
                belowThresholdPref, overflowPref, noConnectionPref}) {
            pref.setOnPreferenceChangeListener(this);
            pref.setSummary(pref.getEntryTitle(pref.getValue()));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        RingtoneListPreference pref = (RingtoneListPreference) preference;
        String value = String.valueOf(newValue);
        pref.setSummary(pref.getEntryTitle(value));
        // From Android O the sound belongs to the channel, so each sound gets its own channel id;
        // "0" (system default) selects the system default channel.
        String channelKey;
        if (pref == belowThresholdPref) {
            channelKey = getString(R.string.below_channel_id_pref);
        } else if (pref == noConnectionPref) {
            channelKey = getString(R.string.no_connection_channel_id_pref);
        } else if (pref == overflowPref) {
            channelKey = getString(R.string.overflow_channel_id_pref);
        } else {
            channelKey = getString(R.string.normal_channel_id_pref);
        }
        String channelId = value.equals("0")
                ? getString(R.string.default_system_notification_channel_id)
                : "channel_sound_" + Uri.parse(value).getLastPathSegment();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(channelKey, channelId).apply();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
