/*
 * Drives the account screens under Robolectric against the backend server that
 * AppTestSupport.backend starts in this JVM, so the app makes real HTTP calls off the main thread
 * and each test pumps the main looper until the app reacts. A test first registers the phone the
 * way the launcher does, then builds activities, types into fields and clicks buttons. It reads
 * outcomes from started intents, toasts, alert dialogs, field errors and the User preferences.
 * awaitScreen, awaitDialog and waitUntil are the points where a test waits; a step that relies on
 * a dialog or a started screen must come after the matching wait. newEmail gives every account its
 * own address because the server and its records live for the whole JVM.
 */
package com.obtarel.raqeb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obtarel.raqeb.activities.AppIntroActivity;
import com.obtarel.raqeb.activities.DeviceMigrationActivity;
import com.obtarel.raqeb.activities.ForgotPasswordActivity;
import com.obtarel.raqeb.activities.LoginActivity;
import com.obtarel.raqeb.activities.RegisterAccountActivity;
import com.obtarel.raqeb.activities.RegisterDeviceActivity;
import com.obtarel.raqeb.activities.TanksListActivity;
import com.obtarel.raqeb.fragments.TanksListFragment;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.TankTypeModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.security.HmacSha256;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obtarel.raqeb.AppTestSupport.dialogText;
import static com.obtarel.raqeb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account login, registration, password reset, logout and moving devices. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Appended to each generated e-mail so two addresses made within the same nanosecond reading
     * still differ; shared by every test in the JVM.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * Seven characters: long enough to pass the register screen's length rule, which "abc" fails
     * in registerShowsFieldRulesAndTakenEmail.
     */
    private static final String PASSWORD = "secret1";
    private Application app;

    /**
     * backend() starts the server only on its first call but sets ServiceGenerator.baseUrl on
     * every call, so each test's REST calls reach it.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    // --- the main flows

    @Test
    public void registerAccountOpensTanksList() {
        // Each account test starts from a phone the backend already knows, as registerPhone sets
        // it up.
        registerPhone();
        Activity screen = registerAccount(newEmail(), PASSWORD);
        assertEquals(app.getString(R.string.account_registered_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(new User(app).isUserAccountBased());
        // registerAccount has already waited for the tanks list to start; by then the register
        // screen has finished itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginOpensTanksListAsNewTask() {
        registerPhone();
        String email = createAccount();
        // login returns as soon as Done is clicked; the answer comes back through the looper,
        // hence the awaitScreen that follows.
        LoginActivity login = login(email, PASSWORD);
        awaitScreen(TanksListActivity.class);
        assertTrue(new User(app).isUserAccountBased());
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordResetsWithMailedCode() {
        registerPhone();
        String email = createAccount();
        // Built directly, so the screen opens on its e-mail step.
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // sendCode reads the code from the server's printed output, since nothing is really
        // mailed.
        String code = sendCode(screen, email);
        type(screen, R.id.activityForgotPasswordCodeTxt, code);
        type(screen, R.id.activityForgotPasswordNewPTxt, "newpass");
        type(screen, R.id.activityForgotPasswordCfmNewPTxt, "newpass");
        click(screen, R.id.activityForgotPasswordChangeBtn);
        awaitScreen(TanksListActivity.class);
        assertEquals(app.getString(R.string.password_changed_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(new User(app).isUserAccountBased());
        // the new password now logs in
        new User(app).deleteAccount();
        login(email, "newpass");
        awaitScreen(TanksListActivity.class);
    }

    @Test
    public void logoutFromListReturnsToStartScreen() {
        registerPhone();
        registerAccount(newEmail(), PASSWORD);
        TanksListActivity list = openList();
        // A row stored under the account id gives the logout an account-owned tank in the local
        // store to remove.
        DevicesModel stored = new DevicesModel();
        stored.setDeviceId("d0c1a2b30003");
        stored.setDeviceAccountId(new User(app).getAccountId());
        stored.save();
        menu(list, R.id.action_logout);
        // The confirmation stays open (false) so press can click its positive button.
        assertTrue(awaitDialog(false).contains(app.getString(R.string.logout_confirmation)));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitScreen(RegisterDeviceActivity.class);
        assertFalse(new User(app).isUserAccountBased());
        assertTrue(list.isFinishing());
        // The account's tanks went with it: the launcher starts afresh with the intro.
        RegisterDeviceActivity launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        assertEquals(AppIntroActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAsksToMoveStoredDevicesAndMovesThem() throws Exception {
        // Leaves an account list with the move question open and no rows yet.
        TanksListActivity list = accountListAskingToMove();
        press(DialogInterface.BUTTON_POSITIVE);
        // After the move the list reloads; both tanks appear once its adapter holds two.
        waitUntil(() -> adapter(list).getCount() == 2);
        // Both local rows now carry the account id.
        assertEquals(2, DevicesModel.getAllAccountDevices(new User(app).getAccountId()).size());
    }

    @Test
    public void migrationScreenMovesTheTickedDevices() throws Exception {
        TanksListActivity list = accountListAskingToMove();
        // Declining leaves both tanks with the phone, so the migration screen has two to offer.
        press(DialogInterface.BUTTON_NEGATIVE);
        menu(list, R.id.action_migrate);
        // The started intent is kept and reused to build three separate migration screens with the
        // same extras.
        Intent next = awaitScreen(DeviceMigrationActivity.class);

        // Skip only finishes the screen; nothing is moved.
        DeviceMigrationActivity skip = Robolectric.buildActivity(DeviceMigrationActivity.class, next).setup().get();
        click(skip, R.id.activityMigrationSkipBtn);
        assertTrue(skip.isFinishing());

        DeviceMigrationActivity screen = Robolectric.buildActivity(DeviceMigrationActivity.class, next).setup().get();
        RecyclerView rows = screen.findViewById(R.id.activityMigrationRecyclerView);
        // The rows load asynchronously; one row per tank, so two.
        waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).findViewById(R.id.itemListMigrationCheckBox).performClick();
        rows.getChildAt(1).findViewById(R.id.itemListMigrationCheckBox).performClick();
        click(screen, R.id.activityMigrationMoveBtn);
        // With both ticked, Move is refused with an error dialog; awaitDialog(true) closes it.
        assertTrue(awaitDialog(true).contains(app.getString(R.string.select_migration_error_message)));

        // Clicking the second row's box again leaves one ticked, and Move then succeeds and
        // returns to the tanks list.
        rows.getChildAt(1).findViewById(R.id.itemListMigrationCheckBox).performClick();
        click(screen, R.id.activityMigrationMoveBtn);
        awaitScreen(TanksListActivity.class);
        assertEquals(app.getString(R.string.device_migration_success), ShadowToast.getTextOfLatestToast());
        TanksListActivity moved = openList();
        // The account's fresh list holds exactly the one tank moved.
        assertEquals(1, adapter(moved).getCount());
        // The moved tank's id is compared with the id text of the migration screen's second row.
        assertEquals(((TextView) rows.getChildAt(1).findViewById(R.id.itemListMigrationDeviceId)).getText().toString(),
                ((DevicesModel) adapter(moved).getItem(0)).getDeviceId());

        // Left while the answer to moving the other is on its way: it finds no screen to act on.
        ActivityController<DeviceMigrationActivity> left = Robolectric.buildActivity(DeviceMigrationActivity.class, next).setup();
        waitUntil(() -> ((RecyclerView) left.get().findViewById(R.id.activityMigrationRecyclerView)).getChildCount() == 2);
        // Started intents and toasts are cleared so the null checks at the end see only what this
        // third screen might produce.
        shadowOf(app).clearNextStartedActivities();
        ShadowToast.reset();
        click(left.get(), R.id.activityMigrationMoveBtn);
        // Polls the server's record, not the app: once both ids list this account among their
        // owners the move request has been served; 15 seconds at most, 20 ms between tries.
        for (long end = System.currentTimeMillis() + 15000; !inAccount("d0c1a2b30001") || !inAccount("d0c1a2b30002"); Thread.sleep(20))
            assertTrue("stand-in reached", System.currentTimeMillis() < end);
        Thread.sleep(500); // the answer is queued on the main looper, which runs nothing meanwhile
        // The screen is destroyed before the looper runs, so the queued answer arrives for a
        // finished activity.
        left.pause().stop().destroy();
        // Now the queued answer runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither a tanks-list start nor a success toast follows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // --- error branches

    @Test
    public void loginShowsFieldErrorsAndServerRefusals() {
        registerPhone();
        String email = createAccount();
        // Validation is stepped through field by field: empty e-mail, malformed e-mail, then a
        // valid e-mail with an empty password.
        LoginActivity login = login("", "");
        assertEquals(app.getString(R.string.required), error(login, R.id.activityLoginEmailTxt));
        type(login, R.id.activityLoginEmailTxt, "not-an-email");
        click(login, R.id.activityLoginDoneBtn);
        assertEquals(app.getString(R.string.invalid_email), error(login, R.id.activityLoginEmailTxt));
        type(login, R.id.activityLoginEmailTxt, email);
        click(login, R.id.activityLoginDoneBtn);
        assertEquals(app.getString(R.string.required), error(login, R.id.activityLoginPasswordTxt));

        // A wrong password for an existing account comes back as 404 and is shown as
        // account-not-found with that code.
        type(login, R.id.activityLoginPasswordTxt, "wrong-password");
        click(login, R.id.activityLoginDoneBtn);
        String text = awaitDialog(true);
        assertTrue(text, text.contains(app.getString(R.string.error_account_not_exist)) && text.contains("404"));
        // A refused login leaves the phone without an account.
        assertFalse(new User(app).isUserAccountBased());

        // a phone the backend no longer knows: refused (401), shown as try-again with the code
        new User(app).setUserId("0123456789abcdef");
        login(email, PASSWORD);
        text = awaitDialog(true);
        // error_code is formatted with 401, so the dialog must carry that exact text.
        assertTrue(text, text.contains(app.getString(R.string.error_try_again)) && text.contains(app.getString(R.string.error_code, 401)));
    }

    @Test
    public void registerShowsFieldRulesAndTakenEmail() {
        registerPhone();
        String email = createAccount();
        RegisterAccountActivity screen = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        // All fields empty: both e-mail and password report required.
        click(screen, R.id.activityRegisterUserRegisterBtn);
        assertEquals(app.getString(R.string.required), error(screen, R.id.activityRegisterUserEmailTxt));
        assertEquals(app.getString(R.string.required), error(screen, R.id.activityRegisterUserPasswordTxt));

        type(screen, R.id.activityRegisterUserEmailTxt, "not-an-email");
        type(screen, R.id.activityRegisterUserPasswordTxt, "abc");
        // "abc" is too short and "abd" differs from it, so each of the three fields shows its own
        // rule's error.
        type(screen, R.id.activityRegisterUserConfirmPasswordTxt, "abd");
        click(screen, R.id.activityRegisterUserRegisterBtn);
        assertEquals(app.getString(R.string.invalid_email), error(screen, R.id.activityRegisterUserEmailTxt));
        assertEquals(app.getString(R.string.invalid_password_length), error(screen, R.id.activityRegisterUserPasswordTxt));
        assertEquals(app.getString(R.string.password_not_match), error(screen, R.id.activityRegisterUserConfirmPasswordTxt));

        // 406: the e-mail is taken
        type(screen, R.id.activityRegisterUserEmailTxt, email);
        type(screen, R.id.activityRegisterUserPasswordTxt, PASSWORD);
        type(screen, R.id.activityRegisterUserConfirmPasswordTxt, PASSWORD);
        // createAccount registered this e-mail already, so the server refuses it with 406.
        click(screen, R.id.activityRegisterUserRegisterBtn);
        // The taken-e-mail error comes from the server's answer, later, so it is waited for rather
        // than read at once.
        waitUntil(() -> error(screen, R.id.activityRegisterUserEmailTxt) != null);
        assertEquals(app.getString(R.string.email_already_exists), error(screen, R.id.activityRegisterUserEmailTxt));
        // peek leaves the queue as it is; nothing was started.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(new User(app).isUserAccountBased());
    }

    @Test
    public void resetRefusesWrongAndOverusedCodesAndStepsBack() {
        registerPhone();
        String email = createAccount();
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        String code = sendCode(screen, email);
        // A code sure to differ from the mailed one: mailed 000000 gives 111111, any other code
        // gives 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        type(screen, R.id.activityForgotPasswordNewPTxt, "newpass");
        type(screen, R.id.activityForgotPasswordCfmNewPTxt, "newpass");
        // three wrong codes (406), then even the right one is refused (408)
        for (int i = 0; i < 4; i++) {
            // i = 0, 1, 2 type the wrong code and i = 3 the right one, which is still refused once
            // three tries are spent.
            type(screen, R.id.activityForgotPasswordCodeTxt, i < 3 ? wrong : code);
            click(screen, R.id.activityForgotPasswordChangeBtn);
            // Each refusal dialog is closed so the next awaitDialog waits for a new one.
            String text = awaitDialog(true);
            int expected = i < 3 ? R.string.error_invalid_code : R.string.error_verify_code_limit_exceeded;
            assertTrue(text, text.contains(app.getString(expected)));
        }

        // toolbar home and back go from the code step to the e-mail step, then back leaves
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(visible(screen, R.id.layoutForgotPasswordEmailLayout));
        // Sending again returns to the code step, so the first back press has a step to go back
        // to.
        sendCode(screen, email);
        screen.onBackPressed();
        assertTrue(visible(screen, R.id.layoutForgotPasswordEmailLayout));
        assertFalse(screen.isFinishing());
        // The second back press, from the e-mail step, finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertFalse(new User(app).isUserAccountBased());
    }

    @Test
    public void withoutNetworkAccountScreensShowNoInternet() {
        registerPhone();
        // This address is never registered; it only has to reach the no-internet check.
        String email = newEmail();
        registerAccount(newEmail(), PASSWORD);
        // Opened while still online, so the logout item is reachable later.
        TanksListActivity list = openList();
        // No active network from here on, for every screen in this test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String noInternet = app.getString(R.string.pls_check_internet);

        login(email, PASSWORD);
        assertTrue(awaitDialog(true).contains(noInternet));
        RegisterAccountActivity register = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        // Register clicked with all fields empty still shows no-internet, so there the network
        // check comes before field validation.
        click(register, R.id.activityRegisterUserRegisterBtn);
        assertTrue(awaitDialog(true).contains(noInternet));
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.activityLoginEmailTxt, email);
        click(forgot, R.id.activityForgotPasswordSendCodeBtn);
        assertTrue(awaitDialog(true).contains(noInternet));
        // The screen stays on its e-mail step.
        assertTrue(visible(forgot, R.id.layoutForgotPasswordEmailLayout));

        menu(list, R.id.action_logout);
        awaitDialog(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(awaitDialog(true).contains(noInternet));
        // An offline logout keeps the account.
        assertTrue(new User(app).isUserAccountBased());
    }

    // --- helpers

    private String newEmail() {
        // Nanosecond clock plus the counter, e.g. user123456789-7@..., unique among all tests
        // sharing the server.
        return "user" + System.nanoTime() + "-" + SEQ.incrementAndGet() + "@example.com";
    }

    /** First start as the launcher does it: the phone gets its user on the backend. */
    private void registerPhone() {
        // Building the launcher starts the phone's registration; once it is registered the
        // launcher's own screen starts are cleared so later checks of started screens see only
        // what a test causes.
        Robolectric.buildActivity(RegisterDeviceActivity.class).setup();
        waitUntil(() -> new User(app).isRegistered());
        shadowOf(app).clearNextStartedActivities();
    }

    private RegisterAccountActivity registerAccount(String email, String password) {
        // The screen is returned so callers can check that it finishes.
        RegisterAccountActivity screen = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        type(screen, R.id.activityRegisterUserEmailTxt, email);
        type(screen, R.id.activityRegisterUserPasswordTxt, password);
        type(screen, R.id.activityRegisterUserConfirmPasswordTxt, password);
        click(screen, R.id.activityRegisterUserRegisterBtn);
        awaitScreen(TanksListActivity.class);
        return screen;
    }

    /** An account on the backend that this phone is not logged in to. */
    private String createAccount() {
        String email = newEmail();
        registerAccount(email, PASSWORD);
        // Logs out locally only; the account stays on the server for a later login.
        new User(app).deleteAccount();
        return email;
    }

    private LoginActivity login(String email, String password) {
        // No waiting here; callers await the outcome they expect.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.activityLoginEmailTxt, email);
        type(login, R.id.activityLoginPasswordTxt, password);
        click(login, R.id.activityLoginDoneBtn);
        return login;
    }

    /** Step one of the reset; returns the code the backend "mails" (prints). */
    private String sendCode(ForgotPasswordActivity screen, String email) {
        // The server prints the code; since it runs in this JVM, swapping System.out for an
        // auto-flushing buffer captures the line.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            type(screen, R.id.activityLoginEmailTxt, email);
            click(screen, R.id.activityForgotPasswordSendCodeBtn);
            assertTrue(awaitDialog(true).contains(app.getString(R.string.send_code_success_msg)));
            waitUntil(() -> visible(screen, R.id.layoutForgotPasswordCodeLayout));
        } finally {
            System.setOut(out);
        }
        // The code step has replaced the e-mail step.
        assertFalse(visible(screen, R.id.layoutForgotPasswordEmailLayout));
        // Takes the first six-digit code printed for exactly this address; quote() keeps the
        // address's dots from matching any character.
        Matcher m = Pattern.compile("one-time code for " + Pattern.quote(email) + ": (\\d{6})").matcher(log.toString());
        assertTrue(log.toString(), m.find());
        return m.group(1);
    }

    /**
     * A phone with two tanks stored as its own, then logged in to an account that lacks them:
     * the list it opens asks to move them.
     */
    private TanksListActivity accountListAskingToMove() throws Exception {
        registerPhone();
        String email = createAccount();
        // Connects two tanks through the REST service directly, as this phone's user, before any
        // list is opened.
        connect("d0c1a2b30001", "48213507");
        connect("d0c1a2b30002", "90314726");
        TanksListActivity own = openList();
        waitUntil(() -> adapter(own).getCount() == 2);
        // The list stored both tanks locally under the phone's user id.
        assertEquals(2, DevicesModel.getAllUserDevices(new User(app).getUserId()).size());
        own.finish();
        // A dialog the previous list left open is dismissed so awaitDialog below cannot read it.
        if (ShadowAlertDialog.getLatestDialog() != null)
            ShadowAlertDialog.getLatestDialog().dismiss(); // the list's login suggestion, shown once a run

        LoginActivity login = login(email, PASSWORD);
        awaitScreen(TanksListActivity.class);
        TanksListActivity list = openList();
        // Left open (false) for the caller to answer with press.
        assertTrue(awaitDialog(false).contains(app.getString(R.string.ask_for_migration)));
        // The account has no tanks of its own yet.
        assertEquals(0, adapter(list).getCount());
        return list;
    }

    private void connect(String deviceId, String puk) throws Exception {
        User user = new User(app);
        // The PUK is hashed with HMAC-SHA256 keyed by the user's password and cut to its first
        // eight characters.
        String pukHash = HmacSha256.getHashCode(puk, user.getPassword()).substring(0, 8);
        // toBlocking().first() waits on this thread for the server's answer, so the device exists
        // before the list loads.
        DevicesService.getInstance().getConnectDeviceObservable(Params.Devices.connectDevice(user,
                new TankTypeModel("rectangle", "200", "100", "100"), deviceId, pukHash, "Tank " + deviceId,
                "", "", "", "", TimeAndTokenHelper.getTimestamp())).toBlocking().first();
    }

    private TanksListActivity openList() {
        TanksListActivity list = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        View progress = list.findViewById(R.id.fragmentTanksListProgressContainer);
        // The progress container stops being visible once the list has loaded.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        return list;
    }

    /** Whether the stand-in holds the device under this phone's account. */
    private boolean inAccount(String deviceId) {
        try {
            // Locks the server object while reading its map, as standIn asks of callers, because
            // the server's threads may be changing it.
            synchronized (AppTestSupport.backend()) {
                return AppTestSupport.<Set<?>>standIn("devices", deviceId, "owners").contains(new User(app).getAccountId());
            }
        } catch (Exception e) {
            // Reflection failures become test failures instead of checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static ListAdapter adapter(TanksListActivity list) {
        // The list fragment sits in the item_list container; its adapter holds one DevicesModel
        // per tank.
        return ((TanksListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListAdapter();
    }

    /** Picks a tanks-list menu item the way the toolbar's overflow does; it must be shown. */
    private static void menu(TanksListActivity list, int id) {
        Toolbar toolbar = list.findViewById(R.id.tool_bar);
        MenuItem item = toolbar.getMenu().findItem(id);
        // The title goes into the failure message, so a hidden item is named.
        assertTrue(item.getTitle() + " shown", item.isVisible());
        // Runs the item's handler the same way the overflow menu does on a tap.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** Waits for an alert (not a progress dialog), returns its text; error dialogs are closed. */
    private static String awaitDialog(boolean close) {
        // A ProgressDialog is an AlertDialog too and may be the latest while a call runs, so it is
        // passed over; the dialog must also be showing with text.
        waitUntil(() -> !dialogText().isEmpty() && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        String text = dialogText();
        if (close)
            ShadowAlertDialog.getLatestDialog().dismiss();
        return text;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
    }

    /** Waits until the app starts the given screen; screens started before it are passed over. */
    private static Intent awaitScreen(Class<? extends Activity> screen) {
        // A one-slot array lets the lambda hand its result out.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            // Each poll drains the started-intent queue and discards what does not match, so an
            // earlier screen cannot be found by a later call.
            while ((started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (started[0].getComponent().getClassName().equals(screen.getName()))
                    return true;
            return false;
        });
        return started[0];
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        // A multi-line error, e.g. "Required\nInvalid e-mail", yields just "Required".
        return error == null ? null : error.toString().split("\n")[0]; // the first rule that fails
    }

    private static boolean visible(Activity screen, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
