/*
 * Robolectric tests drive the tank settings screen, the app settings sound pickers, the FCM
 * messaging service and the update check against the in-process BackendServer that
 * AppTestSupport.backend() returns. Tests that need a user register the phone through
 * RegisterDeviceActivity and connect devices directly through DevicesService. They then work the
 * screens by tapping preferences and pressing dialog buttons through the click, ok and edit
 * helpers. Backend state is read back through DevicesService or the users data the backend keeps,
 * and posted notifications are looked up under id 100, with their channel taken from
 * NotificationManager. tearDown restores the US locale and clears the remote-config property that
 * criticalVersionForcesUpdate sets.
 */
package com.obtarel.raqeb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import com.obtarel.raqeb.activities.AppSettingsActivity;
import com.obtarel.raqeb.activities.RegisterDeviceActivity;
import com.obtarel.raqeb.activities.TankSettingsActivity;
import com.obtarel.raqeb.activities.TanksListActivity;
import com.obtarel.raqeb.fcm.MyFirebaseMessagingService;
import com.obtarel.raqeb.fcm.QuickstartPreferences;
import com.obtarel.raqeb.fragments.TanksListFragment;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.RemoteConfigInfo;
import com.obtarel.raqeb.model.TankTypeModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.security.HmacSha256;
import com.obtarel.raqeb.security.QuickSharedPreferences;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;

import static com.obtarel.raqeb.AppTestSupport.dialogText;
import static com.obtarel.raqeb.AppTestSupport.visibleText;
import static com.obtarel.raqeb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tank settings, push alerts, notification sounds and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAlertsTest {

    /**
     * Prefix of an android.resource URI into the app's raw sounds; appending an R.raw id (an int)
     * gives the exact Uri that a notification channel's sound is compared against.
     */
    private static final String RAW = "android.resource://com.obtarel.raqeb/raw/";
    /**
     * Shared backend; standInUser synchronizes on it before copying the user's data out of it.
     */
    private BackendServer backend;
    private Context app;
    /**
     * Source of posted notifications (through its shadow) and of the channel each notification
     * names.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Obtained first so the registration and device calls each test makes have a running
        // server.
        backend = AppTestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any sound the preview plays is taken as playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // soundAndChannelFollowReasonAndLanguage switches the default locale to en and ar;
        // resetting here means a failed assertion cannot leave Arabic in place for the next test.
        Locale.setDefault(Locale.US);
        // criticalVersionForcesUpdate points this property at its temporary config file; clearing
        // it keeps later launchers from reading that file.
        System.clearProperty("raqeb.remoteConfig");
    }

    // A new threshold and title reach the stand-in and the list.
    @Test
    public void tankSettingsChangesReachBackendAndList() throws Exception {
        // A registered user comes first, since the connect request is built from the user's id and
        // password.
        User user = register();
        connect(user, "d0c1a2b30002", "90314726");
        // setup() runs the activity through create, start and resume, so the list fragment begins
        // loading devices.
        TanksListActivity list = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        TanksListFragment fragment = (TanksListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list);
        // Loading is asynchronous; waiting for a non-empty adapter guarantees item 0 exists before
        // it is read.
        waitUntil(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        // Picks whichever of 35 and 40 differs from the stored threshold, so the later equality
        // checks prove a change: a stored 35 gives 40, any other value gives 35.
        int threshold = ((DevicesModel) fragment.getListAdapter().getItem(0)).getAlertThreshold() == 35 ? 40 : 35;
        // The long press on position 0 marks row 0 as the item the following context-menu choice
        // acts on; no row view is passed.
        fragment.getListView().getOnItemLongClickListener().onItemLongClick(fragment.getListView(), null, 0, 0);
        // Choosing Settings starts TankSettingsActivity for a result; that intent is captured so
        // the result can be delivered against it later.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.context_menu_settings));
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;

        // Built from the captured intent, so the screen receives the device model the list put
        // into it.
        TankSettingsActivity settings = Robolectric.buildActivity(TankSettingsActivity.class, open).setup().get();
        EditTextPreference title = (EditTextPreference) settings.findPreference("notification_title_pref");
        // Opens the title dialog, whose edit text and OK button are used next.
        click(settings, title);
        title.getEditText().setText("Garden tank");
        ok(title);
        DialogPreference thresholdPref = (DialogPreference) settings.findPreference("notification_threshold_pref");
        click(settings, thresholdPref);
        // The NumberPicker is found by a depth-first search of the open dialog's decor view.
        find(thresholdPref.getDialog().getWindow().getDecorView(), NumberPicker.class).setValue(threshold);
        ok(thresholdPref);
        // The summaries update as soon as OK is pressed, before anything is saved.
        assertEquals("Garden tank", title.getSummary());
        assertEquals(threshold + " %", thresholdPref.getSummary());
        // Save sends the changes to the backend; waiting for isFinishing orders the backend checks
        // after the update has been answered.
        settings.findViewById(R.id.activitySettingsSaveTxt).performClick();
        waitUntil(settings::isFinishing);

        // Read back from the backend, not from the screen's model.
        DevicesModel saved = standInDevice(user, "d0c1a2b30002");
        assertEquals("Garden tank", saved.getTankTitle());
        assertEquals(threshold, saved.getAlertThreshold());
        ShadowActivity shadow = shadowOf(settings);
        // Delivers the settings screen's result code and intent to the list as an activity result;
        // this is the path by which the row comes to show the new title and threshold.
        shadowOf(list).receiveResult(open, shadow.getResultCode(), shadow.getResultIntent());
        ListAdapter adapter = fragment.getListAdapter();
        // A row view is inflated fresh from the adapter and its visible text is searched for the
        // new title.
        assertTrue(visibleText(adapter.getView(0, null, fragment.getListView())).contains("Garden tank"));
        assertEquals(threshold, ((DevicesModel) adapter.getItem(0)).getAlertThreshold());
    }

    // Settings rules: summaries show the model, and only the fields changed here are sent.
    @Test
    public void settingsSummariesAndOnlyChangedFieldsSent() throws Exception {
        User user = register();
        connect(user, "d0c1a2b30001", "48213507");
        // The model is fetched from the backend, as the list would pass it; its title is emptied
        // so the title summary falls back to the not_entered_yet string.
        DevicesModel model = standInDevice(user, "d0c1a2b30001");
        model.setTankTitle("");
        // DEVICE_MODEL is the extra key under which TankSettingsActivity reads its model.
        Intent open = new Intent(app, TankSettingsActivity.class).putExtra(TankSettingsActivity.DEVICE_MODEL, model);
        TankSettingsActivity settings = Robolectric.buildActivity(TankSettingsActivity.class, open).setup().get();
        View save = settings.findViewById(R.id.activitySettingsSaveTxt);
        assertEquals(app.getString(R.string.not_entered_yet), settings.findPreference("notification_title_pref").getSummary());
        // The summary formats are frequency + " hours", threshold + " %", and getAlertWhen() used
        // as an index into the settings_notify_when array.
        assertEquals(model.getAlertFrequency() + " hours", settings.findPreference("notification_interval_pref").getSummary());
        assertEquals(model.getAlertThreshold() + " %", settings.findPreference("notification_threshold_pref").getSummary());
        assertEquals(app.getResources().getStringArray(R.array.settings_notify_when)[model.getAlertWhen()],
                settings.findPreference("notification_type_pref").getSummary());

        // A zero or too large interval and an unchanged liquid type change nothing.
        EditTextPreference interval = (EditTextPreference) settings.findPreference("notification_interval_pref");
        // An interval of 0 is rejected, so the summary keeps the stored frequency.
        edit(settings, interval, "0");
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647) and is rejected as well.
        edit(settings, interval, "99999999999");
        // Re-entering the current liquid type counts as no change.
        edit(settings, (EditTextPreference) settings.findPreference("tank_liq_type_pref"), model.getTankLiquidType());
        assertEquals(model.getAlertFrequency() + " hours", interval.getSummary());
        // The save button stays hidden because none of the three edits counted as a change.
        assertEquals(View.GONE, save.getVisibility());

        // Another phone renames the tank meanwhile; saving a new interval must not undo that.
        Map<String, String> other = new HashMap<>();
        other.put("title", "Renamed elsewhere");
        // The backend timestamp is one of the inputs to the update params.
        String ts = TimeAndTokenHelper.getTimestampObservable().toBlocking().first();
        // Sent directly through DevicesService, as another phone would; only the title changes on
        // the backend, while the open screen still holds the old, empty title.
        DevicesService.getInstance().getUpdateDeviceSettingsObservable("d0c1a2b30001",
                Params.Devices.updateDevice(user, "d0c1a2b30001", ts, other)).toBlocking().first();
        // Three hours more than stored guarantees a real change; a stored 6 becomes 9.
        int hours = model.getAlertFrequency() + 3;
        edit(settings, interval, String.valueOf(hours));
        assertEquals(hours + " hours", interval.getSummary());
        // A real change makes the save button visible.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        waitUntil(settings::isFinishing);
        DevicesModel saved = standInDevice(user, "d0c1a2b30001");
        assertEquals(hours, saved.getAlertFrequency());
        // The backend title keeps the other phone's rename, so the screen sent the interval alone
        // and not its own stale title.
        assertEquals("Renamed elsewhere", saved.getTankTitle());
    }

    // The sound picked for an alert type is the one the next alert of that type uses.
    @Test
    public void chosenSoundIsUsedByLaterAlert() {
        // setupService creates the service so onMessageReceived can be called directly, in place
        // of FCM delivering a data message.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // One alert is received before the sound is chosen, so the later check concerns an alert
        // that comes after a change of sound.
        service.onMessageReceived(message("limit", "Tank low"));
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        DialogPreference below = (DialogPreference) settings.findPreference("below_threshold_notification_pref");
        click(settings, below);
        AlertDialog dialog = (AlertDialog) below.getDialog();
        // Item 1 of the below-threshold list; the summary check below shows it is the Arabic
        // below-threshold sound.
        shadowOf(dialog.getListView()).performItemClick(1);
        ok(below);
        assertEquals(app.getString(R.string.ar_below_notification_sound), below.getSummary());

        service.onMessageReceived(message("limit", "Tank low again"));
        // The sound lives on the notification's channel, looked up by channel id; the expected URI
        // is RAW followed by the numeric id of R.raw.below_ar.
        assertEquals(Uri.parse(RAW + R.raw.below_ar), channelOf(postedNotification()).getSound());

        // "System default" for routine alerts leaves overflow alerts their own channel.
        DialogPreference normal = (DialogPreference) settings.findPreference("normal_notification_pref");
        click(settings, normal);
        // Item 1 of the routine sound list sends "other" alerts to channel_system_default.
        shadowOf(((AlertDialog) normal.getDialog()).getListView()).performItemClick(1);
        ok(normal);
        service.onMessageReceived(message("other", "Routine"));
        assertEquals("channel_system_default", postedNotification().getChannelId());
        service.onMessageReceived(message("overflow", "Full"));
        // Under the US locale an overflow alert still goes to channel_overflow_en, so the routine
        // choice did not carry over to it.
        assertEquals("channel_overflow_en", postedNotification().getChannelId());
    }

    // Alert rules: sound and channel by reason and language; "System default" drops the sound.
    @Test
    public void soundAndChannelFollowReasonAndLanguage() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Each row holds the reason, then the English channel and sound, then the Arabic channel
        // and sound; "other" uses channel_app_default with overload_ar in both languages.
        String[][] expected = {
                {"limit", "channel_below_en", RAW + R.raw.below_en, "channel_below_ar", RAW + R.raw.below_ar},
                {"overflow", "channel_overflow_en", RAW + R.raw.overflow_en, "channel_overflow_ar", RAW + R.raw.overflow_ar},
                {"NO_CONNECTION", "channel_no_connection_en", RAW + R.raw.no_connection_en, "channel_no_connection_ar", RAW + R.raw.no_connection_ar},
                {"other", "channel_app_default", RAW + R.raw.overload_ar, "channel_app_default", RAW + R.raw.overload_ar}};
        for (String language : new String[]{"en", "ar"}) {
            Locale.setDefault(new Locale(language));
            // Column 1 is English and column 3 is Arabic, with the matching sound at column + 1;
            // for example, ar with "limit" expects channel_below_ar and RAW + R.raw.below_ar.
            int column = language.equals("en") ? 1 : 3;
            for (String[] row : expected) {
                // bundleOf turns the text "Tank" into "Tank en" and "Tank ar".
                service.onMessageReceived(message(row[0], "Tank"));
                // Alerts are read under id 100, so this returns the alert just received.
                Notification notification = postedNotification();
                assertEquals(row[0] + " " + language, row[column], notification.getChannelId());
                assertEquals(row[0] + " " + language, Uri.parse(row[column + 1]), channelOf(notification).getSound());
                // The body is the message_en or message_ar field, chosen by the default locale.
                assertEquals("Tank " + language, notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        // Switched back to English before the settings screen is built, so its summary matches the
        // English strings.
        Locale.setDefault(Locale.US);
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        DialogPreference noConnection = (DialogPreference) settings.findPreference("no_connection_notification_pref");
        click(settings, noConnection);
        // Item 3 of the no-connection list; the summary then reads s_default.
        shadowOf(((AlertDialog) noConnection.getDialog()).getListView()).performItemClick(3);
        ok(noConnection);
        assertEquals(app.getString(R.string.s_default), noConnection.getSummary());
        // The reason is in lower case here, where the table above used NO_CONNECTION; the alert
        // still takes the sound chosen for no-connection alerts.
        service.onMessageReceived(message("no_connection", "Offline"));
        Notification notification = postedNotification();
        assertEquals("channel_system_default", notification.getChannelId());
        // With the system default, the channel's sound is Settings.System.DEFAULT_NOTIFICATION_URI
        // rather than a raw resource.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelOf(notification).getSound());
    }

    // An alert becomes one notification that opens the list with the message; the list and a
    // new token send the push id and device details to the stand-in and record what was sent.
    @Test
    public void pushAlertOpensListAndTokenReachesBackend() throws Exception {
        User user = register();
        // An earlier alert left untapped: the notification replacing it opens with its own message.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("overflow", "Garden tank"));
        // An intent with FCM's MESSAGING_EVENT action and the data in its extras goes through
        // startCommand, as the platform delivers it, rather than through a direct
        // onMessageReceived call.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtras(bundleOf("no_connection", "Roof tank is offline"));
        // Flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // Only one notification remains: the second alert replaced the first under the same id.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The saved intent of the PendingIntent is what a tap would start.
        Intent tap = shadowOf(postedNotification().contentIntent).getSavedIntent();
        assertEquals(TanksListActivity.class.getName(), tap.getComponent().getClassName());

        // The list, started with the tap intent, shows the message as a warning dialog, in English
        // because the locale is US.
        TanksListActivity list = Robolectric.buildActivity(TanksListActivity.class, tap).setup().get();
        // The dialog text is the title, then the message; the message is the no_connection text
        // with bundleOf's " en" suffix, not the earlier overflow text.
        assertEquals(app.getString(R.string.warning) + "\nRoof tank is offline en", dialogText());
        // Opening the list sends the push id and the device details in the background; both
        // records must exist before the backend is checked.
        waitUntil(() -> QuickSharedPreferences.getBoolean(app, QuickstartPreferences.SENT_TOKEN_TO_SERVER, false)
                && !QuickSharedPreferences.getString(app, QuickSharedPreferences.DEVICE_INFO_JSON, "").isEmpty());
        // "NA" is used only when no push id has been stored.
        String token = QuickSharedPreferences.getString(app, QuickSharedPreferences.PUSH_NOTIFICATION_ID, "NA");
        assertEquals(token, standInUser(user.getUserId()).get("push_notification_id"));
        assertEquals(QuickSharedPreferences.getString(app, QuickSharedPreferences.DEVICE_INFO_JSON, ""),
                standInUser(user.getUserId()).get("device_info"));
        // A positive value records when the push id was last sent.
        assertTrue(QuickSharedPreferences.getLong(app, QuickSharedPreferences.UPDATE_PUSH_NOTIFICATION_TIME, 0) > 0);

        // onNewToken on its own must carry the new token to the backend; the wait ends once the
        // user's push_notification_id equals it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fresh-token");
        waitUntil(() -> "fresh-token".equals(standInUser(user.getUserId()).get("push_notification_id")));
    }

    // A token update that the stand-in refuses (a wrong secret: 403) is not taken as sent.
    @Test
    public void refusedTokenIsNotRecordedAsSent() {
        User user = register();
        // A token is fetched while the local password still matches the one the backend
        // registered.
        TimeAndTokenHelper.refreshToken(app);
        // The backend keeps the registered password, so requests signed with this one are refused.
        user.setPassword("not-the-registered-one");
        // On start, the list sends both updates.
        Robolectric.buildActivity(TanksListActivity.class).setup();
        // Both updates, push token and device details, answered: two error logs, or the flag set.
        waitUntil(() -> QuickSharedPreferences.getBoolean(app, QuickstartPreferences.SENT_TOKEN_TO_SERVER, false)
                || ShadowLog.getLogsForTag("MyLogger").stream().filter(l -> l.msg.startsWith("TanksListActivity")).count() == 2);
        // The wait above ends on either outcome; this assertion then requires the failure path,
        // counting only MyLogger entries that begin with TanksListActivity.
        assertFalse(QuickSharedPreferences.getBoolean(app, QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    // A higher critical version code on the remote config brings an update dialog that
    // can't be got around.
    @Test
    public void criticalVersionForcesUpdate() throws Exception {
        // A properties file whose path is handed to the app through a system property;
        // deleteOnExit removes it when the JVM ends.
        File config = File.createTempFile("remote-config", ".properties");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config)) {
            // One key per line, in properties format.
            out.write("and_version=5\nand_critical_version=2\n");
        }
        // The app reads its remote config from the file this property names; tearDown clears the
        // property.
        System.setProperty("raqeb.remoteConfig", config.getPath());
        ActivityController<RegisterDeviceActivity> launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup();
        RegisterDeviceActivity activity = launcher.get();
        // Runs the work the launcher posted to the main looper before the activity is paused and
        // resumed.
        shadowOf(Looper.getMainLooper()).idle();
        launcher.pause().resume(); // back from the intro the launcher opened
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_title) + "\n" + app.getString(R.string.update_critical_message), dialogText());
        // The dialog is not cancelable and its negative button is hidden; neither a back press nor
        // the update button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // The update button starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Update rules: a newer version name only offers the update; the same version asks nothing.
    @Test
    public void versionComparison() {
        // Each case is the remote version name, the critical version code, and the expected
        // outcome: "" for no dialog, "optional" for a cancelable one, "forced" for one that is
        // not.
        String[][] cases = {{"1.0", "1", ""}, {"1.0.1", "1", "optional"}};
        for (String[] c : cases) {
            // A fresh launcher for each case, so one case's dialog cannot affect the next.
            RegisterDeviceActivity activity = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RemoteConfigInfo info = new RemoteConfigInfo();
            info.setVersion(c[0]);
            info.setCriticalVersionCode(Long.parseLong(c[1]));
            // checkForAppUpdate is called right after this static field is set, bypassing the
            // config file.
            MyApplication.remoteConfigInfo = info;
            // Reset so that getLatestDialog returns null when a case shows nothing, instead of an
            // older dialog.
            ShadowAlertDialog.reset();
            activity.checkForAppUpdate();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Classifies by cancelability: no dialog gives "", a cancelable one "optional", any
            // other "forced".
            String shown = dialog == null ? "" : shadowOf(dialog).isCancelable() ? "optional" : "forced";
            assertEquals(c[0] + "/" + c[1], c[2], shown);
        }
    }

    /**
     * Builds the launcher, which registers this phone, waits until User reports registration, then
     * reads the user through the application context.
     */
    private User register() {
        RegisterDeviceActivity activity = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        waitUntil(() -> new User(activity).isRegistered());
        return new User(app);
    }

    /** Connects a stand-in device to this phone the way AddDeviceActivity does. */
    private void connect(User user, String deviceId, String puk) throws Exception {
        String ts = TimeAndTokenHelper.getTimestampObservable().toBlocking().first();
        // The PUK is hashed with HmacSha256, keyed by the user's password, and only the first 8
        // characters are sent.
        String pukHash = HmacSha256.getHashCode(puk, user.getPassword()).substring(0, 8);
        // The positional params give a rect tank with 200, 100 and 100 as its dimensions and Water
        // as its liquid; the title and the other fields are empty.
        DevicesService.getInstance().getConnectDeviceObservable(Params.Devices.connectDevice(user,
                new TankTypeModel("rect", "200", "100", "100"), deviceId, pukHash, "", "", "Water", "", "", ts))
                .toBlocking().first();
    }

    /**
     * Scans the user's devices on the backend for the given id; if none matches, the test fails
     * with an AssertionError.
     */
    private DevicesModel standInDevice(User user, String deviceId) {
        for (DevicesModel model : DevicesService.getInstance().getAllDevicesObservable(user.getUserId()).toBlocking().first().getDevices())
            if (model.getDeviceId().equals(deviceId))
                return model;
        throw new AssertionError("no device " + deviceId);
    }

    private Map<String, String> standInUser(String userId) {
        try {
            synchronized (backend) {
                // Copies the user's info map while holding the backend's lock, so callers compare
                // against a snapshot; any lookup failure fails the test.
                return new HashMap<>(AppTestSupport.<Map<String, String>>standIn("users", userId, "info"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static RemoteMessage message(String reason, String text) {
        return new RemoteMessage(bundleOf(reason, text));
    }

    /** A data message as FCM delivers it, text in both languages. */
    private static Bundle bundleOf(String reason, String text) {
        Bundle b = new Bundle();
        b.putString("from", "backend");
        b.putString("reason", reason);
        // A fixed device id; the " en" and " ar" suffixes below let the assertions tell which
        // language was shown.
        b.putString("device_id", "d0c1a2b30003");
        b.putString("message_en", text + " en");
        b.putString("message_ar", text + " ar");
        return b;
    }

    private Notification postedNotification() {
        // Every alert in these tests is looked up under notification id 100.
        return shadowOf(notifications).getNotification(100);
    }

    private NotificationChannel channelOf(Notification notification) {
        return notifications.getNotificationChannel(notification.getChannelId());
    }

    /** Taps a preference in the screen's list. */
    private static void click(PreferenceActivity activity, Preference preference) {
        // onItemClick needs the preference's position in the root adapter, which is found by
        // identity comparison.
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) {
                // A click on the screen's list opens the preference's dialog.
                activity.getPreferenceScreen().onItemClick(activity.getListView(), null, i, i);
                return;
            }
        // Fails the test when the preference is not on the screen.
        throw new AssertionError("not shown: " + preference.getKey());
    }

    /** Presses OK on the preference's open dialog. */
    private static void ok(DialogPreference preference) {
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the listeners and summary updates posted after OK have run
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void edit(PreferenceActivity activity, EditTextPreference preference, String text) {
        click(activity, preference);
        preference.getEditText().setText(text);
        ok(preference);
    }

    /**
     * A depth-first search of the view tree that returns the first view of the given type, or null
     * if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
