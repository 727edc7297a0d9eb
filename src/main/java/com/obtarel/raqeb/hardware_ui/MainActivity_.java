/*
 * Binds MainActivity to its layout: onCreate creates the preferences, registers this object for
 * view callbacks and inflates activity_hardware_main. Each setContentView variant notifies
 * onViewChanged, which finds the toolbar, tabs and pager and then runs setupViews. The options
 * menu is inflated here, and its help and privacy policy items go to toggleHelp and
 * openPrivacyPolicy.
 */
package com.obtarel.raqeb.hardware_ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Activity subclass that injects preferences, sets the setup layout, binds its views and routes
 * the options menu into MainActivity.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes onViewChangedNotifier_ the current notifier and returns the
        // previous one, so the registration inside init_ lands on this activity's notifier; the
        // previous one is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so fragments are already restored when
        // setupViews checks for an existing help overlay.
        setContentView(R.layout.activity_hardware_main);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // prefs is created before setContentView because setupViews reads showHelpOnStart from it.
        prefs = new SharedPreferencesInterface_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Every setContentView variant notifies, so setting a layout again rebinds the three views
        // and runs setupViews again, with a new pager adapter.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_hardware_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class already handles return true without reaching the help and privacy
        // policy checks below.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.hw_action_help) {
            toggleHelp();
            return true;
        }
        if (itemId_ == R.id.hw_action_privacy_policy) {
            openPrivacyPolicy();
            return true;
        }
        // Unknown items return false so they are left to other handlers.
        return false;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is looked up by id in the layout just set; a missing id leaves the field null
        // and setupViews then fails on it.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.tool_bar));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.hw_main_tabs));
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.hw_main_pager));
        setupViews();
    }

}
