/*
 * Robolectric tests that drive the launcher, intro, tank-shape and add-device screens through
 * their real layouts, following each hop by reading the Intent that the activity's shadow recorded
 * as started. Each test begins from AppTestSupport.backend() in setUp. Work that finishes later
 * (registration, PUK verification, connecting, list loading) is polled with waitUntil. The private
 * helpers at the end share one pattern: find a view by id, set its text or selection, click, then
 * inspect the next Intent, a field error or the latest dialog. Because nextScreen consumes the
 * recorded Intent, tests drain the launcher's automatic start before checking the Intent they care
 * about.
 */
package com.obtarel.raqeb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obtarel.raqeb.activities.AddDeviceActivity;
import com.obtarel.raqeb.activities.AppIntroActivity;
import com.obtarel.raqeb.activities.LoginActivity;
import com.obtarel.raqeb.activities.RegisterDeviceActivity;
import com.obtarel.raqeb.activities.TankSettingsActivity;
import com.obtarel.raqeb.activities.TankTypeActivity;
import com.obtarel.raqeb.activities.TanksListActivity;
import com.obtarel.raqeb.fragments.TanksListFragment;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.validation.InputFilterMinMax;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.TankTypeModel;
import com.obtarel.raqeb.security.QuickSharedPreferences;
import com.obtarel.raqeb.view.DonutProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.obtarel.raqeb.AppTestSupport.dialogText;
import static com.obtarel.raqeb.AppTestSupport.visibleText;
import static com.obtarel.raqeb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, intro, adding a tank; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartAndAddTankTest {

    /**
     * Parameter values in the same order as the entries of R.array.tank_type_array, so an index
     * selects both. Index 0 (rectangle) is the only shape that keeps a length, and index 2 is the
     * shape chosen when adding a tank.
     */
    private static final String[] SHAPES = {"rectangle", "h_cylinder", "v_cylinder", "h_capsule", "v_capsule"};

    @Before
    public void setUp() throws Exception {
        // Runs before every test, and the registration, PUK checks and connect calls below rely on
        // it.
        AppTestSupport.backend();
    }

    // A fresh phone registers with the backend and is sent to the intro.
    @Test
    public void firstStartRegistersThePhoneAndOpensTheIntro() {
        // setup() alone is enough: with nothing stored, the launcher starts the intro by itself,
        // without any click.
        RegisterDeviceActivity launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        assertEquals(AppIntroActivity.class.getName(), nextScreen(launcher).getComponent().getClassName());
        // Registration completes after the screen is up, so it is polled rather than checked at
        // once.
        waitUntil(() -> new User(launcher).isRegistered());
        assertFalse(new User(launcher).getPassword().isEmpty());
        // Unlike the routed case, the launcher stays open under the intro, and the intro later
        // returns to it.
        assertFalse(launcher.isFinishing());
    }

    // Routing at start: an account user or one with stored tanks goes straight to the tanks list.
    @Test
    public void accountOrStoredTanksGoToTheTanksList() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored before the launcher is built, because the routing is decided when the activity is
        // created.
        QuickSharedPreferences.putString(context, QuickSharedPreferences.ACCOUNT_USER_ID_PREF, "acc1");
        RegisterDeviceActivity launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        assertEquals(TanksListActivity.class.getName(), nextScreen(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // An empty account id removes the first condition, so the second launch tests the
        // stored-tank route on its own.
        QuickSharedPreferences.putString(context, QuickSharedPreferences.ACCOUNT_USER_ID_PREF, "");
        DevicesModel tank = new DevicesModel();
        tank.setDeviceId("d0c1a2b30009");
        tank.save();
        // A fresh launcher is needed; the first one has already routed and finished.
        launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        assertEquals(TanksListActivity.class.getName(), nextScreen(launcher).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    // The intro pages through its slides and its last page returns to the device id + PUK form.
    @Test
    public void introPagesAndEndsOnTheDeviceForm() {
        RegisterDeviceActivity launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        Activity intro = Robolectric.buildActivity(AppIntroActivity.class, nextScreen(launcher)).setup().get();
        ViewPager pager = intro.findViewById(R.id.activityIntroViewPager);
        View next = intro.findViewById(R.id.activityIntroNextBtn);
        // Four pages: the loop clicks next three times and expects indexes 1, 2 and 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(visibleText(pager).contains(intro.getString(R.string.intro_monitor_title)));
        for (int page = 1; page < 4; page++) {
            next.performClick();
            waitUntil(() -> true);
            assertEquals(page, pager.getCurrentItem());
        }
        assertTrue(visibleText(pager).contains("raqeb@example.com"));
        // On the last page the next button reads Done, and the skip label is no longer anywhere on
        // screen.
        assertEquals(intro.getString(R.string.label_done), visibleText(next).trim());
        assertFalse(visibleText(intro.getWindow().getDecorView()).contains(intro.getString(R.string.label_skip)));
        // Done finishes only the intro; the launcher beneath it now shows the device id field.
        next.performClick();
        assertTrue(intro.isFinishing());
        assertFalse(launcher.isFinishing());
        assertTrue(launcher.findViewById(R.id.activityRegisterDeviceNoTxt).isShown());
    }

    // Adding a tank: id (typed upper case) + PUK -> shape and size -> title -> connect -> the list shows the tank's level.
    @Test
    public void addingATankConnectsItAndTheListShowsItsLevel() {
        // A launcher that is already registered and whose intro Intent has been drained.
        RegisterDeviceActivity launcher = registeredLauncher();
        // Typed in upper case; the Intent below carries the id in lower case.
        type(launcher, R.id.activityRegisterDeviceNoTxt, "D0C1A2B30002");
        type(launcher, R.id.activityRegisterDevicePukCodeTxt, "90314726");
        launcher.findViewById(R.id.activityRegisterDeviceContinueBtn).performClick();
        // Verification waits on the backend, so the next screen is polled for.
        Intent toType = waitForScreen(launcher);
        assertEquals(TankTypeActivity.class.getName(), toType.getComponent().getClassName());
        assertEquals("d0c1a2b30002", toType.getStringExtra("deviceIdExtra"));
        assertEquals("90314726", toType.getStringExtra("pukExtra"));

        Activity tankType = Robolectric.buildActivity(TankTypeActivity.class, toType).setup().get();
        // Index 2 is v_cylinder in SHAPES, which the model sent on is checked against.
        selectShape(tankType, 2);
        type(tankType, R.id.activityTankTypeHeightTxt, "200");
        type(tankType, R.id.activityTankTypeWidthTxt, "150");
        tankType.findViewById(R.id.activityTankTypeNextBtn).performClick();
        Intent toAdd = nextScreen(tankType);
        assertEquals(AddDeviceActivity.class.getName(), toAdd.getComponent().getClassName());
        // The shape and sizes travel as one Serializable TankTypeModel under "tank_type_data".
        TankTypeModel sizes = (TankTypeModel) toAdd.getSerializableExtra("tank_type_data");
        assertEquals("v_cylinder", sizes.getTankTypeParameter());
        assertEquals("200", sizes.getHeight());

        Activity add = Robolectric.buildActivity(AddDeviceActivity.class, toAdd).setup().get();
        type(add, R.id.activityAddDeviceTitleTxt, "Roof tank");
        add.findViewById(R.id.activityAddDeviceConnectBtn).performClick();
        Intent toList = waitForScreen(add);
        assertEquals(TanksListActivity.class.getName(), toList.getComponent().getClassName());

        TanksListActivity list = Robolectric.buildActivity(TanksListActivity.class, toList).setup().get();
        // The list lives in the fragment held in the item_list container.
        ListView listView = ((TanksListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
        // Rows load later; the wait ends only when exactly the new tank is listed.
        waitUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        // Builds the first row with no recycled view so its texts and progress can be read
        // directly.
        View row = listView.getAdapter().getView(0, null, listView);
        String rowText = visibleText(row);
        assertTrue(rowText, rowText.contains("Roof tank") && rowText.contains("d0c1a2b30002"));
        DonutProgress level = row.findViewById(R.id.itemListActivityProgress);
        assertEquals(View.VISIBLE, level.getVisibility());
        // The ring must show a level above zero, and its text must contain that number; for
        // example, progress 42 needs "42" in the text.
        assertTrue(level.getText(), level.getProgress() > 0 && level.getText().contains(String.valueOf(level.getProgress())));

        // Verified again (lower case), the device set up before brings its stored shape and title.
        type(launcher, R.id.activityRegisterDeviceNoTxt, "d0c1a2b30002");
        // Only the id is retyped; the PUK field still holds 90314726 from the first pass.
        launcher.findViewById(R.id.activityRegisterDeviceContinueBtn).performClick();
        Intent again = waitForScreen(launcher);
        // This time the Intent carries the stored device model, which the next two screens read.
        assertTrue(again.hasExtra("deviceModel"));
        // The same Intent is given to both TankTypeActivity and AddDeviceActivity to check what
        // each restores from it.
        tankType = Robolectric.buildActivity(TankTypeActivity.class, again).setup().get();
        waitUntil(() -> true);
        // Position 2 is v_cylinder, the shape saved in the first pass.
        assertEquals(2, ((AppCompatSpinner) tankType.findViewById(R.id.activityTankTypeSpinner)).getSelectedItemPosition());
        assertEquals("200", field(tankType, R.id.activityTankTypeHeightTxt).getText().toString());
        add = Robolectric.buildActivity(AddDeviceActivity.class, again).setup().get();
        assertEquals("Roof tank", field(add, R.id.activityAddDeviceTitleTxt).getText().toString());
    }

    // Empty id and PUK show the required message beside each field; no call is made.
    @Test
    public void emptyFieldsShowTheRequiredMessage() {
        RegisterDeviceActivity launcher = registeredLauncher();
        launcher.findViewById(R.id.activityRegisterDeviceContinueBtn).performClick();
        String required = launcher.getString(R.string.required);
        assertEquals(required, String.valueOf(field(launcher, R.id.activityRegisterDeviceNoTxt).getError()));
        assertEquals(required, String.valueOf(field(launcher, R.id.activityRegisterDevicePukCodeTxt).getError()));
        // A null Intent shows that validation stopped the flow before any screen was started.
        assertNull(nextScreen(launcher));

        // Built without extras, so the form starts empty, and the empty height gets the required
        // error.
        Activity tankType = Robolectric.buildActivity(TankTypeActivity.class).setup().get();
        tankType.findViewById(R.id.activityTankTypeNextBtn).performClick();
        assertEquals(required, String.valueOf(field(tankType, R.id.activityTankTypeHeightTxt).getError()));
        assertNull(nextScreen(tankType));
    }

    // An unknown device (404) and no network each show their dialog.
    @Test
    public void invalidPukAndNoNetworkShowTheirDialogs() {
        RegisterDeviceActivity launcher = registeredLauncher();
        String invalid = launcher.getString(R.string.error_invalid_puk);
        // Waits for a dialog that holds the invalid-PUK text and also the status code 404.
        verifyShows(launcher, "ffffffffffff", "48213507", invalid, "404");
        assertNull(nextScreen(launcher));

        ConnectivityManager connectivity = (ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network report DISCONNECTED over Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        type(launcher, R.id.activityRegisterDeviceNoTxt, "d0c1a2b30001");
        type(launcher, R.id.activityRegisterDevicePukCodeTxt, "48213507");
        launcher.findViewById(R.id.activityRegisterDeviceContinueBtn).performClick();
        // Checked without waiting: the no-internet dialog appears as soon as the button is
        // clicked.
        assertTrue(dialogText().contains(launcher.getString(R.string.no_internet)));

        // The disconnected network set above still holds here, so connect shows the same dialog.
        Activity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.activityAddDeviceConnectBtn).performClick();
        assertTrue(dialogText().contains(launcher.getString(R.string.no_internet)));
        assertNull(nextScreen(launcher));
    }

    // Size rule: above 0 up to 1,000,000 on height, width and length.
    @Test
    public void sizesMustBeAboveZeroAndAtMostAMillion() {
        Activity tankType = Robolectric.buildActivity(TankTypeActivity.class).setup().get();
        String invalid = tankType.getString(R.string.invalid_input);
        // "0" fails the rule that a size must be above zero; "1000000.5" is half over the upper
        // bound.
        for (String bad : new String[]{"0", "1000000.5"}) {
            type(tankType, R.id.activityTankTypeHeightTxt, bad);
            tankType.findViewById(R.id.activityTankTypeNextBtn).performClick();
            assertEquals(bad, invalid, String.valueOf(field(tankType, R.id.activityTankTypeHeightTxt).getError()));
            assertNull(bad, nextScreen(tankType));
        }
        // 0.5 is above zero and is accepted, so the error moves to the length field.
        type(tankType, R.id.activityTankTypeHeightTxt, "0.5");
        type(tankType, R.id.activityTankTypeLengthTxt, "0");
        tankType.findViewById(R.id.activityTankTypeNextBtn).performClick();
        assertEquals(invalid, String.valueOf(field(tankType, R.id.activityTankTypeLengthTxt).getError()));
        assertNull(nextScreen(tankType));
        // An empty length passes while "0" did not, and 1000000 exactly is accepted, so the upper
        // bound is inclusive.
        type(tankType, R.id.activityTankTypeLengthTxt, "");
        type(tankType, R.id.activityTankTypeWidthTxt, "1000000");
        tankType.findViewById(R.id.activityTankTypeNextBtn).performClick();
        assertEquals(AddDeviceActivity.class.getName(), nextScreen(tankType).getComponent().getClassName());

        // The min-max filter takes 10..100 digit by digit and checks each edit where it is made.
        EditText box = new EditText(tankType);
        // Trace: "1" is kept, "15" is kept, replacing the 5 gives "10", and appending "1" would
        // make 101, which is over 100 and is dropped, leaving "10".
        box.setFilters(new InputFilter[]{new InputFilterMinMax(10, 100)});
        box.append("1");
        box.append("5");
        box.getText().replace(1, 2, "0");
        box.append("1");
        assertEquals("10", box.getText().toString());
    }

    // Each spinner entry maps to its shape, only a rectangle keeps the length field, and an edit
    // started for a result gets the model back.
    @Test
    public void shapeEntriesMapToTheirShapesAndOnlyARectangleHasALength() {
        Activity tankType = Robolectric.buildActivity(TankTypeActivity.class).setup().get();
        String[] labels = tankType.getResources().getStringArray(R.array.tank_type_array);
        assertEquals(SHAPES.length, labels.length);
        for (int i = 0; i < SHAPES.length; i++) {
            // The length is typed before each shape is chosen, so a shape without length must also
            // drop it from the model (expected "").
            type(tankType, R.id.activityTankTypeLengthTxt, "40");
            selectShape(tankType, i);
            type(tankType, R.id.activityTankTypeHeightTxt, "100");
            tankType.findViewById(R.id.activityTankTypeNextBtn).performClick();
            TankTypeModel sent = (TankTypeModel) nextScreen(tankType).getSerializableExtra("tank_type_data");
            assertEquals(labels[i], SHAPES[i], sent.getTankTypeParameter());
            assertEquals(labels[i], i == 0 ? "40" : "", sent.getLength());
            // The length field is visible only at index 0.
            assertEquals(labels[i], i == 0, tankType.findViewById(R.id.activityTankTypeLengthTil).getVisibility() == View.VISIBLE);
        }
        // The shown hints follow the last shape, a vertical capsule: height and diameter.
        assertEquals(tankType.getString(R.string.diameter), field(tankType, R.id.activityTankTypeWidthTxt).getHint().toString());

        // An edit request for a horizontal capsule, height 120 and width 80, with no length.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), TankTypeActivity.class)
                .putExtra(TankTypeActivity.EDIT_TANK_TYPE_DATA, new TankTypeModel("h_capsule", "120", "80", null));
        ActivityController<TankTypeActivity> editing = Robolectric.buildActivity(TankTypeActivity.class, edit);
        // Set before setup so the activity, when created, sees it was started for a result by
        // TankSettingsActivity.
        shadowOf(editing.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), TankSettingsActivity.class));
        TankTypeActivity editor = editing.setup().get();
        waitUntil(() -> true);
        // h_capsule is index 3 in SHAPES.
        assertEquals(3, ((AppCompatSpinner) editor.findViewById(R.id.activityTankTypeSpinner)).getSelectedItemPosition());
        assertEquals(View.GONE, editor.findViewById(R.id.activityTankTypeLengthTil).getVisibility());
        type(editor, R.id.activityTankTypeHeightTxt, "130");
        editor.findViewById(R.id.activityTankTypeNextBtn).performClick();
        // In edit mode Next returns RESULT_OK with the model instead of starting a screen. The
        // changed height is 130, and the width 80 comes back as given.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        TankTypeModel back = (TankTypeModel) shadowOf(editor).getResultIntent().getSerializableExtra(TankTypeActivity.EDIT_TANK_TYPE_RESULT);
        assertEquals("h_capsule", back.getTankTypeParameter());
        assertEquals("130", back.getHeight());
        assertEquals("80", back.getWidth());
    }

    // "Need help" opens the help page; "register / login" opens the login screen once registered.
    @Test
    public void helpOpensTheHelpPageAndLoginOpensOnceRegistered() {
        RegisterDeviceActivity launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        // Drains the intro Intent so that the next Intent read is the help link.
        nextScreen(launcher);
        launcher.findViewById(R.id.activityRegisterDeviceNeedHelpBtn).performClick();
        Intent help = nextScreen(launcher);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(launcher.getString(R.string.help_page_url), help.getDataString());

        // The login entry is clicked only after registration has completed.
        waitUntil(() -> new User(launcher).isRegistered());
        launcher.findViewById(R.id.activityRegisterDeviceRegLyt).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(launcher).getComponent().getClassName());
    }

    /**
     * Returns a launcher past registration, with the intro Intent already consumed, so the next
     * nextScreen shows only what the test itself triggers.
     */
    private static RegisterDeviceActivity registeredLauncher() {
        RegisterDeviceActivity launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        waitUntil(() -> new User(launcher).isRegistered());
        nextScreen(launcher);
        return launcher;
    }

    /**
     * Fills the id and PUK, then continues. It waits until the dialog holds parts[0], then
     * requires every part in it, and dismisses the latest dialog before returning.
     */
    private static void verifyShows(RegisterDeviceActivity launcher, String id, String puk, String... parts) {
        type(launcher, R.id.activityRegisterDeviceNoTxt, id);
        type(launcher, R.id.activityRegisterDevicePukCodeTxt, puk);
        launcher.findViewById(R.id.activityRegisterDeviceContinueBtn).performClick();
        waitUntil(() -> dialogText().contains(parts[0]));
        for (String part : parts) {
            assertTrue(dialogText(), dialogText().contains(part));
        }
        ShadowAlertDialog.getLatestDialog().dismiss();
    }

    /**
     * Selects by index, which is the same index used for SHAPES and the label array.
     */
    private static void selectShape(Activity activity, int index) {
        ((AppCompatSpinner) activity.findViewById(R.id.activityTankTypeSpinner)).setSelection(index);
        waitUntil(() -> true);
    }

    /**
     * Casts the view found by id; any id passed here must belong to a TextInputEditText.
     */
    private static TextInputEditText field(Activity activity, int id) {
        return (TextInputEditText) activity.findViewById(id);
    }

    /**
     * Replaces the whole text, so passing "" clears a field.
     */
    private static void type(Activity activity, int id, String text) {
        field(activity, id).setText(text);
    }

    /**
     * Consumes the recorded Intent, so a second call does not return it again; returns null when
     * no activity was started.
     */
    private static Intent nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The one-element array lets the lambda keep the Intent it found. Since nextScreen consumes
     * it, calling nextScreen again after the wait would not return it.
     */
    private static Intent waitForScreen(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextScreen(activity)) != null);
        return next[0];
    }
}
