/*
 * Exercises the hardware setup screens reached from the tanks list: the CC3X SmartConfig screen
 * and the tabbed setup screen with its device, configuration, SmartConfig and help fragments. Each
 * test fakes the phone's Wi-Fi state, DHCP gateway, scan results and location through Robolectric
 * shadows. A ProvisioningDevice HTTP server, whose URL is stored in the app's preferences as the
 * device address, plays the device; results are read from dialogs, popups, view states and the
 * profile that server received. setUp must run before any screen is built so the address is in
 * place; tearDown stops the device server and destroys the CC3X screen kept in cc3x. idle() and
 * waitUntil pump the main looper between steps.
 */
package com.obtarel.raqeb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.integrity_project.smartconfiglib.FirstTimeConfigListener.FtcEvent;
import com.obtarel.raqeb.activities.CC3XConfigActivity;
import com.obtarel.raqeb.activities.RegisterDeviceActivity;
import com.obtarel.raqeb.activities.TanksListActivity;
import com.obtarel.raqeb.ccx3000.CC3XApiManager;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;
import com.obtarel.raqeb.hardware_ui.DeviceConfiguration;
import com.obtarel.raqeb.hardware_ui.HelpFragment;
import com.obtarel.raqeb.hardware_ui.MainActivity;
import com.obtarel.raqeb.hardware_ui.MainActivity_;
import com.obtarel.raqeb.hardware_ui.NewSmartConfigFragment;
import com.obtarel.raqeb.hardware_ui.PrivacyPolicyActivity_;
import com.obtarel.raqeb.misc.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import device.ProvisioningDevice;

import static com.obtarel.raqeb.AppTestSupport.dialogText;
import static com.obtarel.raqeb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's Wi-Fi setup, CC3X SmartConfig and the newer setup screens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    /**
     * The scanned network the setup screens list as the device; the device server later receives
     * it as its name.
     */
    private static final String DEVICE_AP = "mysimplelink-A1B2";
    /**
     * The network the phone is connected to, also the second scan result.
     */
    private static final String HOME = "HomeNet";
    private Application app;
    /**
     * A fresh device server per test; set to null once a test stops it so tearDown does not stop
     * it twice.
     */
    private ProvisioningDevice device;
    /** A CC3X screen to close after the test, ending its network-check timer. */
    private ActivityController<? extends Activity> cc3x;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port; its URL then carries the one chosen.
        device = new ProvisioningDevice().start(0);
        // Written before any screen reads it, so the setup screens talk to this server.
        prefs().deviceAddress().put(device.url());
    }

    @After
    public void tearDown() {
        // Null when a test has already stopped the server itself.
        if (device != null) {
            device.stop();
        }
        // Set only by tests that keep a CC3X screen; destroying it ends that screen's
        // network-check timer.
        if (cc3x != null) {
            cc3x.pause().stop().destroy();
        }
    }

    // --- the main flows

    @Test
    public void cc3xSetupSendsUntilTheDeviceAnswers() {
        // Wi-Fi must be faked before the screen opens, since it fills the SSID and gateway fields
        // from it.
        wifi(true);
        cc3x = openSetup(0, CC3XConfigActivity.class);
        CC3XConfigActivity screen = (CC3XConfigActivity) cc3x.get();
        assertEquals(HOME, text(screen.findViewById(R.id.config_ssid_input)));
        assertEquals("192.168.1.1", text(screen.findViewById(R.id.config_gateway_input)));
        // Connected, so no no-internet dialog appeared.
        assertEquals("", dialogText());
        // Dotted addresses keep ASCII digits on a phone set to Arabic.
        Locale.setDefault(new Locale("ar"));
        try {
            assertEquals("0.0.0.0", screen.getWiFiManagerInstance().getCurrentIpAddressConnected());
        } finally {
            // Restored in finally so a failure here cannot leave later tests in Arabic.
            Locale.setDefault(Locale.US);
        }
        EditText password = screen.findViewById(R.id.config_passwd_input);
        password.setText("homepass1");
        // Ticking the key box shows the password as typed.
        screen.findViewById(R.id.config_key_checkbox).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        Button start = screen.findViewById(R.id.config_start_button);
        // Start begins transmitting: the button turns into Stop and the progress shows.
        start.performClick();
        assertEquals(app.getString(R.string.stop_label), text(start));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.config_progress).getVisibility());
        // The success dialog appears once the device server has answered.
        waitUntil(() -> dialogText().contains(app.getString(R.string.hw_cc3x_success)));
        // After success the button reads Start again and the progress is hidden, not gone.
        assertEquals(app.getString(R.string.start_label), text(start));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.config_progress).getVisibility());
    }

    @Test
    public void newSetupConfiguresTheChosenDeviceOnTheChosenNetwork() {
        wifi(true);
        // Help off at start, so the help fragment does not cover the tabs.
        prefs().showHelpOnStart().put(false);
        MainActivity screen = (MainActivity) openSetup(1, MainActivity_.class).get();
        assertNull(help(screen));
        ListView nearby = screen.findViewById(R.id.devices_list_listview);
        // Of the two scan results only one is listed here, and clicking it fills the configuration
        // tab with DEVICE_AP.
        assertEquals(1, nearby.getAdapter().getCount());
        shadowOf(nearby).performItemClick(0);
        idle();
        // Picking a device moves the pager to the configuration tab, page 1.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.hw_main_pager)).getCurrentItem());
        View tab = tab(screen, DeviceConfiguration.class).getView();
        assertEquals(DEVICE_AP, text(tab.findViewById(R.id.tab_device_configuration_device_to_configure_device_pick_label)));

        pickNetwork(tab.findViewById(R.id.tab_device_configuration_router_device_pick_layout), "homepass1");
        assertEquals(HOME, text(tab.findViewById(R.id.tab_device_configuration_router_device_pick_label)));

        Button start = tab.findViewById(R.id.tab_device_configuration_start_button);
        start.performClick();
        // Runs just the first queued task, so the loader is seen showing and Start disabled before
        // the device's answer is handled.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_device_configuration_laoder_layout).getVisibility());
        assertFalse(start.isEnabled());
        // Waits for the success headline, then checks the message names the device.
        waitUntil(() -> popupText().startsWith(app.getString(R.string.hw_success_title)));
        assertTrue(popupText().contains(app.getString(R.string.hw_config_success, DEVICE_AP)));
        // The device server recorded what was sent: the chosen network, WPA security, the typed
        // password and the device's name.
        Map<String, String> profile = device.profile();
        assertEquals(HOME, profile.get("ssid"));
        assertEquals("WPA", profile.get("security"));
        assertEquals("homepass1", profile.get("password"));
        assertEquals(DEVICE_AP, profile.get("name"));
        assertEquals(View.GONE, tab.findViewById(R.id.tab_device_configuration_laoder_layout).getVisibility());
        assertTrue(start.isEnabled());

        // the devices tab lists it among the recent ones after a refresh
        screen.findViewById(R.id.devices_refresh_button).performClick();
        idle();
        ListView recent = screen.findViewById(R.id.devices_recent_listview);
        assertEquals(1, recent.getAdapter().getCount());
        assertTrue(AppTestSupport.visibleText(recent).contains(DEVICE_AP));
    }

    @Test
    public void helpPagesPageThroughAndPrivacyPolicyOpens() {
        wifi(true);
        // Built directly, not from the tanks list, with the help preference left as it starts.
        MainActivity screen = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Lets the fragment transactions queued at creation complete.
        idle();
        HelpFragment help = help(screen);
        assertNotNull("help shows at the first start", help);
        ViewPager pager = help.getView().findViewById(R.id.pager);
        // Three help pages; the third's image is described by hw_help_page3_text.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idle();
        ImageView page3 = help.getView().findViewById(R.id.page3_image);
        assertEquals(app.getString(R.string.hw_help_page3_text), page3.getContentDescription());
        // The toggle turns off showing help at start and writes that at once.
        help.getView().findViewById(R.id.toggleButton1).performClick();
        assertFalse(prefs().showHelpOnStart().get());
        help.getView().findViewById(R.id.help_fragment_close_button).performClick();
        idle();
        // Close removes the fragment tagged "help".
        assertNull(help(screen));
        // The toolbar's help item brings it back on demand.
        menu(screen, R.id.hw_action_help);
        idle();
        assertNotNull(help(screen));
        // A second screen reads the stored preference and opens without help.
        MainActivity again = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        assertNull("help off at start once toggled off", help(again));

        menu(screen, R.id.hw_action_privacy_policy);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity_.class.getName(), next.getComponent().getClassName());
        PrivacyPolicyActivity_ policy = Robolectric.buildActivity(PrivacyPolicyActivity_.class, next).setup().get();
        assertEquals(app.getString(R.string.hw_privacy_policy_title), text(policy.findViewById(R.id.privacy_policy_ti_textview)));
        View web = policy.findViewById(R.id.privacy_policy_webview);
        // The policy's web view stays hidden until its text is clicked.
        assertEquals(View.GONE, web.getVisibility());
        policy.findViewById(R.id.privacy_policy_textView).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    // --- branches

    @Test
    public void newSetupWaitsForLocationPermissionAndGps() {
        // GPS is off before anything starts, and the location permission is not granted yet.
        gps(false);
        TanksListActivity list = openList();
        chooseSetup(list, 1);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is handed to the list by hand, as the system would after the user's answer.
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // With GPS still off, the list asks to turn it on.
        AlertDialog gpsOff = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(gpsOff.isShowing());
        // Yes opens the location source settings.
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS turned on while in settings; the list acts on coming back even though the result is
        // RESULT_CANCELED.
        gps(true);
        shadowOf(list).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Permission and GPS both in place, the list starts the tabbed setup screen.
        assertEquals(MainActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cc3xFailureAndTimeOutShowTheirDialogsAndStopSending() throws Exception {
        wifi(true);
        // Built directly and kept in cc3x so tearDown destroys it.
        cc3x = Robolectric.buildActivity(CC3XConfigActivity.class).setup();
        CC3XConfigActivity screen = (CC3XConfigActivity) cc3x.get();
        Button start = screen.findViewById(R.id.config_start_button);
        // Each pair is an event the config library can report and the dialog text it must produce.
        Object[][] answers = {{FtcEvent.FTC_ERROR, R.string.hw_cc3x_failure}, {FtcEvent.FTC_TIMEOUT, R.string.hw_cc3x_timeout}};
        for (Object[] answer : answers) {
            start.performClick();
            assertEquals(app.getString(R.string.stop_label), text(start));
            // The event is handed to the screen directly, as the library's listener would receive
            // it.
            screen.onFirstTimeConfigEvent((FtcEvent) answer[0], null);
            idle();
            assertTrue(dialogText().contains(app.getString((Integer) answer[1])));
            // Either answer stops the transmission: the button reads Start again.
            assertEquals(app.getString(R.string.start_label), text(start));
            ShadowAlertDialog.getLatestDialog().dismiss();
        }
        // the stopped transmission gets no late success
        Thread.sleep(800);
        idle();
        assertEquals("", dialogText());
        // progress and success events come with no exception
        new CC3XApiManager().onFirstTimeConfigEvent(FtcEvent.FTC_SUCCESS, null);
    }

    @Test
    public void cc3xWithoutWifiShowsNoInternetDialogAndSendsNothing() {
        wifi(false);
        String noInternet = app.getString(R.string.pls_check_internet);
        // Opened twice to show the dialog appears on each opening, not only the first.
        for (int open = 0; open < 2; open++) {
            ActivityController<CC3XConfigActivity> controller = Robolectric.buildActivity(CC3XConfigActivity.class).setup();
            CC3XConfigActivity screen = controller.get();
            idle();
            assertTrue("opened " + (open + 1) + " times", dialogText().contains(noInternet));
            ShadowAlertDialog.getLatestDialog().dismiss();
            Button start = screen.findViewById(R.id.config_start_button);
            // Start without Wi-Fi shows the same dialog and never switches to Stop.
            start.performClick();
            assertTrue(dialogText().contains(noInternet));
            assertEquals(app.getString(R.string.start_label), text(start));
            ShadowAlertDialog.getLatestDialog().dismiss();
            // Each screen is destroyed in turn so its network-check timer ends.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void configurationErrorsShowInPopupAndLeaveStartReady() {
        wifi(true);
        prefs().showHelpOnStart().put(false);
        MainActivity screen = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        View tab = tab(screen, DeviceConfiguration.class).getView();
        Button start = tab.findViewById(R.id.tab_device_configuration_start_button);
        // No device picked yet: Start reports no device.
        start.performClick();
        idle();
        assertEquals(app.getString(R.string.hw_error_no_device), popupMessage());

        // With a device picked but no network chosen, the network name is empty.
        shadowOf((ListView) screen.findViewById(R.id.devices_list_listview)).performItemClick(0);
        idle();
        start.performClick();
        idle();
        assertEquals("empty network name", app.getString(R.string.hw_error_no_network), popupMessage());

        // With the "short" password the device server answers 400, shown with that code, and
        // stores no profile.
        pickNetwork(tab.findViewById(R.id.tab_device_configuration_router_device_pick_layout), "short");
        start.performClick();
        waitUntil(() -> popupMessage().equals(app.getString(R.string.hw_error_device_answer, 400)));
        // A refused attempt leaves Start enabled for another try.
        assertTrue(start.isEnabled());

        assertNull(device.profile());
        // Stopping the server makes the next attempt fail to connect; device is nulled so tearDown
        // skips it.
        device.stop();
        device = null;
        start.performClick();
        // The unreachable message carries a detail in parentheses; only the format's text before
        // its first "(" is compared, with an empty argument filled in.
        waitUntil(() -> popupMessage().startsWith(app.getString(R.string.hw_error_device_unreachable, "").split("\\(")[0]));
        assertEquals(View.GONE, tab.findViewById(R.id.tab_device_configuration_laoder_layout).getVisibility());
        assertTrue(start.isEnabled());
    }

    @Test
    public void smartConfigTabSendsAndShowsEachAnswer() {
        wifi(true);
        prefs().showHelpOnStart().put(false);
        MainActivity screen = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        NewSmartConfigFragment smartConfig = tab(screen, NewSmartConfigFragment.class);
        View tab = smartConfig.getView();
        // The network label is filled from the phone's current Wi-Fi.
        assertEquals(HOME, text(tab.findViewById(R.id.tab_device_configuration_network_to_configure_network_pick_label)));
        ((EditText) tab.findViewById(R.id.tab_device_configuration_sc_device_name_edittext)).setText("Roof tank");
        View start = tab.findViewById(R.id.tab_device_configuration_sc_start_button);
        start.performClick();
        idle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_sc_laoder_layout).getVisibility());
        waitUntil(() -> popupText().startsWith(app.getString(R.string.hw_success_title)));
        assertEquals(View.GONE, tab.findViewById(R.id.tab_sc_laoder_layout).getVisibility());
        // The typed name was added to the recent-devices preference.
        assertTrue(prefs().recentDevices().get().contains("Roof tank"));

        // the device's failure and time-out, and Stop while sending
        Object[][] answers = {{FtcEvent.FTC_ERROR, R.string.hw_sc_failure}, {FtcEvent.FTC_TIMEOUT, R.string.hw_sc_timeout}};
        for (Object[] answer : answers) {
            start.performClick();
            idle();
            // Each injected event ends sending: its message shows and the loader hides.
            smartConfig.onFirstTimeConfigEvent((FtcEvent) answer[0], null);
            idle();
            assertEquals(app.getString((Integer) answer[1]), popupMessage());
            assertEquals(View.GONE, tab.findViewById(R.id.tab_sc_laoder_layout).getVisibility());
        }
        // Start then Stop at once: the connection label reads stopped and the loader hides.
        start.performClick();
        idle();
        start.performClick();
        idle();
        assertEquals(app.getString(R.string.hw_sc_stopped), text(tab.findViewById(R.id.tab_device_configuration_device_connection)));
        assertEquals(View.GONE, tab.findViewById(R.id.tab_sc_laoder_layout).getVisibility());

        // without a network name Start ends at once with an error
        wifi(false);
        MainActivity offline = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        tab(offline, NewSmartConfigFragment.class).getView().findViewById(R.id.tab_device_configuration_sc_start_button).performClick();
        idle();
        assertEquals(app.getString(R.string.hw_error_no_network), popupMessage());
    }

    // --- helpers

    private SharedPreferencesInterface_ prefs() {
        // A new accessor on each call; it reads and writes the app's stored settings.
        return new SharedPreferencesInterface_(app);
    }

    /** The phone's Wi-Fi: on HomeNet with gateway 192.168.1.1, or disconnected; both in range of the device's access point. */
    private void wifi(boolean connected) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Connected or disconnected, the Wi-Fi network info says so; the last flag marks it
        // connected only when connected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            // The SSID is set only when connected; disconnected, the info is left as created.
            shadowOf(info).setSSID(HOME);
        }
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = connected ? 0x0101A8C0 : 0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Both networks stay in range even offline, so the setup screens have something to list.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(DEVICE_AP, "d0:c1:a2:b3:00:01", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance(HOME, "a4:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
    }

    /** From the tanks list's "setup hardware" menu item, with location allowed and GPS on, the choice'th setup screen. */
    private ActivityController<? extends Activity> openSetup(int choice, Class<? extends Activity> expected) {
        // Permission and GPS are settled first, so choosing a setup leads straight to its screen
        // with no detour.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        chooseSetup(openList(), choice);
        // openList cleared earlier starts, so the next started intent is the chosen setup screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(expected, next).setup();
        // Lets the new screen's queued work run before the test reads it.
        idle();
        return screen;
    }

    private TanksListActivity openList() {
        // The phone must be registered before the tanks list can open; this waits for it.
        Robolectric.buildActivity(RegisterDeviceActivity.class).setup();
        waitUntil(() -> new User(app).isRegistered());
        TanksListActivity list = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        View progress = list.findViewById(R.id.fragmentTanksListProgressContainer);
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        // Clears the launcher's and list's own starts so callers see only the setup screen.
        shadowOf(app).clearNextStartedActivities();
        return list;
    }

    private void chooseSetup(TanksListActivity list, int choice) {
        menu(list, R.id.action_setup_hardware);
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The choice dialog has one entry per version_array string; index 0 leads to the CC3X
        // screen, 1 to the tabbed setup.
        assertEquals(app.getResources().getStringArray(R.array.version_array).length, choices.getListView().getCount());
        shadowOf(choices).clickOnItem(choice);
    }

    private void gps(boolean on) {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Picks the home network in the scan popup that the pick row opens, with its password. */
    private void pickNetwork(View pickRow, String password) {
        pickRow.performClick();
        idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView networks = popup.findViewById(R.id.scan_results_pop_up_list);
        // Only HOME is offered; the device's own network is not among the choices.
        assertEquals(1, networks.getAdapter().getCount());
        assertEquals(HOME, networks.getAdapter().getItem(0));
        shadowOf(networks).performItemClick(0);
        idle();
        ((EditText) popup.findViewById(R.id.scan_results_pop_up_pas_edittext)).setText(password);
        popup.findViewById(R.id.scan_results_pop_up_bottons_ok_button).performClick();
        idle();
        // OK takes the network and password and closes the popup.
        assertFalse(popup.isShowing());
    }

    private static void menu(Activity screen, int id) {
        Toolbar toolbar = screen.findViewById(R.id.tool_bar);
        // A hidden item fails the test rather than being run.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static <T extends Fragment> T tab(MainActivity screen, Class<T> type) {
        // The first fragment of the type wins; none found fails the test with its name.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static HelpFragment help(MainActivity screen) {
        // The help fragment is added under the tag "help"; null when it is not shown.
        return (HelpFragment) screen.getSupportFragmentManager().findFragmentByTag("help");
    }

    /** The showing setup popup's headline and text, else "". */
    private static String popupText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a popup_text view counts, so alert dialogs are passed over.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.popup_text) == null) {
            return "";
        }
        return text(dialog.findViewById(R.id.popup_text_headline)) + "\n" + text(dialog.findViewById(R.id.popup_text));
    }

    private static String popupMessage() {
        String text = popupText();
        // Drops the headline up to the first newline; for "" indexOf gives -1, so the whole empty
        // text is returned.
        return text.substring(text.indexOf('\n') + 1);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs everything queued on the main looper, without waiting for background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
