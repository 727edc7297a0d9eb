/*
 * Hosts the device setup screen: a ViewPager of three tabs (devices, configuration, SmartConfig)
 * tied to a TabLayout, and a help overlay added as a fragment tagged HELP_TAG in
 * hw_main_help_container. setupViews needs prefs, toolbar, tabLayout and viewPager already set;
 * MainActivity_ sets them and calls it once the layout is bound. The device picked in the devices
 * tab is kept in selectedDevice and pushed to the configuration fragments that already exist,
 * while NewSmartConfigFragment also reads it through getSelectedDevice when its views are set up.
 */
package com.obtarel.raqeb.hardware_ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.Device;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

/**
 * Device Wi-Fi setup: tabs for the nearby and recent devices, the access point configuration and
 * SmartConfig, with the help pages over them and the privacy policy in the menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tab positions must match the switch cases in TabsAdapter; position 2 has no constant and
     * reaches the SmartConfig tab through the default branch.
     */
    static final int TAB_DEVICES = 0;
    static final int TAB_CONFIGURATION = 1;

    private static final String HELP_TAG = "help";

    SharedPreferencesInterface_ prefs;
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;

    private Device selectedDevice;

    void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.action_setup);
        // With three pages and a limit of 2, every tab's fragment stays created from any position,
        // so the getFragments loop in onDeviceChosen can reach both configuration tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // After recreation the FragmentManager restores an overlay that was open, so the tag
        // lookup stops a second copy being added on top.
        if (prefs.showHelpOnStart().get() && getSupportFragmentManager().findFragmentByTag(HELP_TAG) == null) {
            showHelp();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * A device chosen in the devices tab: the configuration tabs take it and the configuration tab
     * opens.
     */
    public void onDeviceChosen(Device device) {
        selectedDevice = device;
        // getFragments holds only fragments already created; the loop hands the device to each
        // that is a DeviceConfiguration or NewSmartConfigFragment and skips the rest.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceConfiguration) {
                ((DeviceConfiguration) fragment).selectDevice(device);
            } else if (fragment instanceof NewSmartConfigFragment) {
                ((NewSmartConfigFragment) fragment).selectDevice(device);
            }
        }
        viewPager.setCurrentItem(TAB_CONFIGURATION);
    }

    void toggleHelp() {
        if (getSupportFragmentManager().findFragmentByTag(HELP_TAG) != null) {
            hideHelp();
        } else {
            showHelp();
        }
    }

    public void showHelp() {
        // commitAllowingStateLoss lets the overlay be added or removed even after the activity's
        // state is saved, at the price that the change can be lost if the activity is then
        // restored.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.hw_main_help_container, HelpFragment_.builder().build(), HELP_TAG)
                .commitAllowingStateLoss();
    }

    public void hideHelp() {
        Fragment help = getSupportFragmentManager().findFragmentByTag(HELP_TAG);
        if (help != null) {
            getSupportFragmentManager().beginTransaction().remove(help).commitAllowingStateLoss();
        }
    }

    void openPrivacyPolicy() {
        PrivacyPolicyActivity_.intent(this).start();
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 2, and any other position, falls to the default and builds the SmartConfig
            // tab.
            switch (position) {
                case TAB_DEVICES:
                    return DevicesFragment_.builder().build();
                case TAB_CONFIGURATION:
                    return DeviceConfiguration_.builder().build();
                default:
                    return NewSmartConfigFragment_.builder().build();
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs getItem and getPageTitle answer for: positions 0, 1
            // and 2.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_DEVICES:
                    return getString(R.string.hw_tab_devices);
                case TAB_CONFIGURATION:
                    return getString(R.string.hw_tab_configuration);
                default:
                    return getString(R.string.hw_tab_smart_config);
            }
        }
    }
}
