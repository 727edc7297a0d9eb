/*
 * Robolectric tests cover the tanks list, the tank detail with its chart and water wave, the map
 * screen, and the model and chart-filling rules these screens use. Flow tests register a phone
 * through the launcher and connect devices through DevicesService against the local BackendServer.
 * They then build the screens, lay list rows out at a fixed size and read their views. Some tests
 * reach into the backend's data through AppTestSupport.standIn while holding the backend's lock.
 * One routes traffic through tamperingProxy by swapping ServiceGenerator.baseUrl and clearing the
 * DevicesService singleton, and restores both in finally. The rule tests call DevicesModel storage
 * and TimeUtils.getProcessedData directly.
 */
package com.obtarel.raqeb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtarel.raqeb.activities.MapActivity;
import com.obtarel.raqeb.activities.RegisterDeviceActivity;
import com.obtarel.raqeb.activities.TankDetailActivity;
import com.obtarel.raqeb.activities.TanksListActivity;
import com.obtarel.raqeb.adapters.TanksListAdapter;
import com.obtarel.raqeb.fragments.TankFragment;
import com.obtarel.raqeb.misc.Constants;
import com.obtarel.raqeb.misc.TimeUtils;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.WaveHelper;
import com.obtarel.raqeb.model.ChartModel;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.MeasureModel;
import com.obtarel.raqeb.model.TankTypeModel;
import com.obtarel.raqeb.rest.ServiceGenerator;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.security.HmacSha256;
import com.obtarel.raqeb.view.DonutProgress;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import rx.Observable;

import static com.obtarel.raqeb.AppTestSupport.dialogText;
import static com.obtarel.raqeb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tanks list, tank detail and map, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TanksListAndDetailTest {

    /**
     * Device ids paired with their PUKs; the PUK is hashed before it is sent.
     */
    private static final String ID1 = "d0c1a2b30001", PUK1 = "48213507"; // last reading 157.2 cm
    private static final String ID2 = "d0c1a2b30002", PUK2 = "90314726"; // last reading 120.2 cm

    @Before
    public void setUp() throws Exception {
        // Makes sure the backend is running before any screen is built.
        AppTestSupport.backend();
    }

    // ---- flows through the screens ----

    @Test
    public void listShowsConnectedTanksAndLongPressDeleteRemovesOne() {
        User user = registerPhone();
        connectTwoTanks(user);
        TanksListActivity activity = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Rows load asynchronously; both tanks must be in the adapter before the rows are read.
        waitUntil(() -> list.getAdapter().getCount() == 2);

        // Ordered by title; rings show the whole percentage.
        assertRow(list, 0, "Basement", 60);
        // Roof is 157.2/300 = 52.4 %, shown as 52, and Basement is 120.2/200 = 60.1 %, shown as
        // 60, so the fraction is dropped.
        assertRow(list, 1, "Roof", 52);
        // The list has also stored both tanks locally under this user.
        assertEquals(2, DevicesModel.getAllUserDevices(user.getUserId()).size());

        // Long press on "Basement" -> context menu -> Delete -> confirm.
        row(list, 0).performLongClick();
        // The long press opens the context menu as an AlertDialog, with Delete at index 2.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete), shadowOf(menu).getAdapter().getItem(2).toString());
        shadowOf(menu).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_tank_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A long press on "Roof" while the request is out leaves "Basement" the one deleted.
        row(list, 1).performLongClick();
        // Dismissed so that the menu for Roof takes no action.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The delete request is asynchronous, so the test waits for the row count to drop.
        waitUntil(() -> list.getAdapter().getCount() == 1);

        assertRow(list, 0, "Roof", 52);
        // Basement (ID2) is gone locally and on the backend, while Roof (ID1) remains.
        assertNull(DevicesModel.getTank(ID2));
        assertNotNull(DevicesModel.getTank(ID1));
        assertEquals(List.of(ID1), ids(serverDevices(user)));

        // The 20 s refresh brings in a tank connected meanwhile, without a toast; Refresh toasts.
        connect(user, ID2, PUK2, "Basement", new TankTypeModel("", "200", null, null), null, null);
        // Cleared so the null check below sees only what the timed refresh does.
        ShadowToast.reset();
        // Advancing the main looper by 20 s fires the periodic refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The Refresh menu item, unlike the timed refresh, ends with the devices_list_updated
        // toast.
        waitUntil(() -> activity.getString(R.string.devices_list_updated).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailShowsLevelPercentageAndEachChartPeriod() throws Exception {
        User user = registerPhone();
        // 100 x 200 cm base, 300 cm high: 6000 litres, 157.2 cm of it filled = 3144 litres.
        connect(user, ID1, PUK1, "Roof", new TankTypeModel("rectangle", "300", "100", "200"), null, null);
        TanksListActivity listActivity = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        ListView list = listActivity.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // Clicking the row starts TankDetailActivity for this device.
        list.performItemClick(row(list, 0), 0, 0);
        TankDetailActivity activity = openDetail(startedActivity(listActivity, TankDetailActivity.class));
        LineChart chart = activity.findViewById(R.id.volumeChart);
        TextView period = activity.findViewById(R.id.lblChartInfo);
        // 157.2 cm of 300 is 3144 of 6000 litres, and 52.4 % is shown as 52.
        assertEquals("3144 / 6000", text(activity.getWindow().getDecorView(), R.id.activityMainTankLevel));
        assertEquals("Level (liters)", text(activity.getWindow().getDecorView(), R.id.fragmentTankLevelMessageView));
        assertEquals("52 %", text(activity.getWindow().getDecorView(), R.id.activityMainTankPercentage));

        // Week first, then the day and month buttons: one point (data set) per slot of the period.
        assertChart(chart, period, activity.getString(R.string.last_week), Constants.ChartType.WEEK);
        // The day button reloads the chart; the wait is for the label, since the data arrives
        // asynchronously.
        activity.findViewById(R.id.fab_24_hrs).performClick();
        waitUntil(() -> period.getText().toString().equals(activity.getString(R.string.last_day)));
        assertChart(chart, period, activity.getString(R.string.last_day), Constants.ChartType.DAY);
        // The newest hour holds the latest reading alone.
        assertEquals(3144f, newestLevel(chart), 0.01f);

        // The device reports 200 cm (4000 litres); Refresh shows it in the text and the chart.
        long now = System.currentTimeMillis() / 1000;
        // The device's readings, keyed by epoch seconds; writes to them happen under the backend's
        // lock.
        TreeMap<Long, Double> readings = AppTestSupport.standIn("devices", ID1, "readings");
        synchronized (AppTestSupport.backend()) {
            // 200 cm of a 300 cm tank is 4000 of 6000 litres.
            readings.put(now, 200.0);
        }
        try {
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.activityMainTankLevel).equals("4000 / 6000"));
            // Only a lower bound is asserted for the newest chart point, not an exact 4000.
            assertTrue(String.valueOf(newestLevel(chart)), newestLevel(chart) > 3500f);
        } finally {
            // The added reading is removed in finally, so later tests see the original readings.
            synchronized (AppTestSupport.backend()) {
                readings.remove(now);
            }
        }

        // The wave follows a reading whose text is part of the one shown: 50 % then 5 %.
        TankFragment fragment = (TankFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tank_detail_container);
        // Two readings are applied in turn, 50 % and then 5 %.
        for (String percentage : new String[]{"50", "5"}) {
            MeasureModel measure = new MeasureModel();
            measure.setPercentage(percentage);
            fragment.setTankHeight(measure);
        }
        WaveHelper wave = ReflectionHelpers.getField(fragment, "mWaveHelper");
        // The wave helper's private waterLevel ends at 0.05, so the later 5 % reading set the
        // level and not the earlier 50 %.
        assertEquals(0.05f, ReflectionHelpers.<Float>getField(wave, "waterLevel"), 0.001f);
    }

    @Test
    public void mapOpensCentredOnTheTankAndNoLocationGivesDialog() {
        User user = registerPhone();
        connectTwoTanks(user);
        // Sorted by id, so index 0 is Roof (ID1, with a location) and index 1 is Basement (ID2,
        // without one).
        List<DevicesModel> tanks = serverDevices(user);

        // Basement has no location, so the location item shows a dialog instead.
        TankDetailActivity noMap = openDetail(detailIntent(tanks.get(1)));
        shadowOf(noMap).clickMenuItem(R.id.action_tank_location);
        assertTrue(dialogText().startsWith(noMap.getString(R.string.location_not_found)));
        // No MapActivity intent was started.
        assertNull(startedActivity(noMap, MapActivity.class));

        TankDetailActivity detail = openDetail(detailIntent(tanks.get(0)));
        shadowOf(detail).clickMenuItem(R.id.action_tank_location);
        MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, startedActivity(detail, MapActivity.class)).setup().get();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) mapActivity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        // Waits until the map callback has run and the map type is hybrid.
        waitUntil(() -> map.get() != null && map.get().getMapType() == GoogleMap.MAP_TYPE_HYBRID);
        // The camera centres on the coordinates that connectTwoTanks gave Roof, at zoom 15.
        assertEquals(24.7136, map.get().getCameraPosition().target.latitude, 1e-6);
        assertEquals(46.6753, map.get().getCameraPosition().target.longitude, 1e-6);
        assertEquals(15f, map.get().getCameraPosition().zoom, 0f);
        // The marker's title and coordinates appear as text in the activity's views.
        assertTrue(AppTestSupport.visibleText(mapActivity.getWindow().getDecorView()).contains("marker Roof at 24.71360, 46.67530"));
    }

    // The stand-in has forgotten the app's token; the list's call gets 401, the app fetches a
    // new token and the list loads.
    @Test
    public void forgottenTokenIsRenewedAndTheCallSucceeds() throws Exception {
        User user = registerPhone();
        connectTwoTanks(user);
        // Kept to show that a different token is in use after the renewal.
        String token = MyApplication.TOKEN;
        synchronized (AppTestSupport.backend()) {
            // Clearing the user's tokens on the backend makes the app's current token unknown
            // there.
            AppTestSupport.<Map<?, ?>>standIn("users", user.getUserId(), "tokens").clear();
        }
        TanksListActivity activity = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertNotEquals(token, MyApplication.TOKEN);
    }

    // ---- rules the screens rest on ----

    @Test
    public void timeUtilsFillsTheGapsOfEachPeriod() {
        // Day, in cubic metres: litres 1000 * (slot + 1) shown as m3; slots 5, 6 and 15 missing.
        DevicesModel day = chartDevice("m", Calendar.HOUR_OF_DAY, 24, 0, 1000, 5, 6, 15);
        // The points come back oldest first, with every slot of the period present.
        ChartModel[] points = TimeUtils.getProcessedData(day, Constants.ChartType.DAY).getListChartModel();
        // Each gap takes the mean of the point before it (already filled) and the next reading:
        // slot 5 = (5 + 8) / 2 = 6.5, slot 6 = (6.5 + 8) / 2 = 7.25, slot 15 = (15 + 17) / 2 = 16.
        assertFilled(points, 24, new int[]{5, 6, 15}, new float[]{6.5f, 7.25f, 16f});
        // Slot 4 holds 5000 litres, shown as 5.0 m3, and slot 23 holds 24000, shown as 24.0.
        assertEquals("5.0", points[4].getTankVolume());
        assertEquals("24.0", points[23].getTankVolume());

        // Month in litres, slot value 10 * (slot + 1); a missing first day takes the next reading.
        DevicesModel month = chartDevice("l", Calendar.DAY_OF_YEAR, 30, 1, 10, 0, 10, 20, 21);
        // Slot s holds 10(s + 1). Slot 0 takes slot 1's 20. Slot 10 = (100 + 120) / 2 = 110. Slot
        // 20 = (200 + 230) / 2 = 215. Slot 21 = (215 + 230) / 2 = 222.5.
        assertFilled(TimeUtils.getProcessedData(month, Constants.ChartType.MONTH).getListChartModel(), 30,
                new int[]{0, 10, 20, 21}, new float[]{20f, 110f, 215f, 222.5f});
    }

    @Test
    public void tamperedMeasureIsDroppedAndNotStored() throws Exception {
        User user = registerPhone();
        connectTwoTanks(user);
        // Kept so the real backend url can be restored in finally.
        String backendUrl = ServiceGenerator.baseUrl;
        HttpServer proxy = tamperingProxy(backendUrl, ID2);
        // All app requests now go to the proxy, which forwards them to the backend.
        ServiceGenerator.baseUrl = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
        // Cleared so the next getInstance builds its client against the proxy url.
        resetDevicesService();
        try {
            TanksListActivity activity = Robolectric.buildActivity(TanksListActivity.class).setup().get();
            ListView list = activity.findViewById(android.R.id.list);
            waitUntil(() -> list.getAdapter().getCount() == 2);
            // Basement (ID2), whose percentage the proxy changed, sorts first, shows the
            // no-measure alert and hides its ring.
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.itemListActivityNoMeasureAlert).getVisibility());
            assertEquals(View.GONE, row(list, 0).findViewById(R.id.itemListActivityProgress).getVisibility());
            assertRow(list, 1, "Roof", 52);
            // The changed device is not stored locally, while Roof is.
            assertNull(DevicesModel.getTank(ID2));
            assertNotNull(DevicesModel.getTank(ID1));
        } finally {
            // Restores the url and the client even when an assertion fails, so later tests talk to
            // the backend directly.
            ServiceGenerator.baseUrl = backendUrl;
            resetDevicesService();
            proxy.stop(0);
        }

        // A reading whose percentage is no number shows as no measurement too.
        DevicesModel odd = new DevicesModel();
        MeasureModel measure = new MeasureModel();
        // Tank and filled are set but the percentage is left unset.
        measure.setTank("6000");
        measure.setFilled("3144");
        odd.setMeasureModel(measure);
        Context app = RuntimeEnvironment.getApplication();
        // A single-entry list is rendered straight through the adapter, without a screen.
        View row = new TanksListAdapter(app, new ArrayList<>(List.of(odd))).getView(0, null, new ListView(app));
        assertEquals(View.VISIBLE, row.findViewById(R.id.itemListActivityNoMeasureAlert).getVisibility());
    }

    @Test
    public void devicesModelQueries() {
        store("aa01", "u1", null, "A");
        // The id "it's" contains a quote, to test how quoted id lists are parsed.
        store("it's", "u1", null, "B");
        store("cc03", "u1", null, "C");
        store("dd04", "u2", null, "D");
        store("ee05", null, "acc1", "E");

        // Only the devices saved under u1 are counted; the devices of u2 and account acc1 are
        // excluded.
        assertEquals(3, DevicesModel.getAllUserDevices("u1").size());
        assertEquals("E", DevicesModel.getAllAccountDevices("acc1").get(0).getTankTitle());
        assertEquals("C", DevicesModel.getTank("cc03").getTankTitle());
        // Ids as MigrationHelper quotes them ('..', inner quotes doubled), double quotes, bare, none.
        assertEquals(List.of("cc03"), ids(DevicesModel.getUnMigratedUserDevices("u1", "'aa01','it''s'")));
        // A double-quoted aa01 and a bare cc03 are both excluded, which leaves it's.
        assertEquals(List.of("it's"), ids(DevicesModel.getUnMigratedUserDevices("u1", "\"aa01\", cc03")));
        // An empty quoted entry excludes nothing, so all three come back.
        assertEquals(List.of("aa01", "cc03", "it's"), ids(DevicesModel.getUnMigratedUserDevices("u1", "''")));
        // The only device of u2 is excluded, which leaves an empty list.
        assertEquals(List.of(), ids(DevicesModel.getUnMigratedUserDevices("u2", "'dd04'")));

        // A fresh copy of a stored device is the same device, in hashed sets too; roles read back.
        DevicesModel fresh = new DevicesModel();
        fresh.setDeviceId("cc03");
        // The hashed set finds a copy that has only its id set, so equality and hashing match for
        // models with the same id.
        assertTrue(new HashSet<>(List.of(DevicesModel.getTank("cc03"))).contains(fresh));
        // A model with no role set reads back as Administrator.
        assertEquals(DevicesModel.Roles.Administrator, fresh.getUserRole());
    }

    @Test
    public void offlineRestartShowsStoredTanksAndNoInternetDialog() {
        User user = registerPhone();
        connectTwoTanks(user);
        TanksListActivity first = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        ListView firstList = first.findViewById(android.R.id.list);
        waitUntil(() -> firstList.getAdapter().getCount() == 2);
        // Viewing a tank stores its fresh data again; it must stay this user's.
        firstList.performItemClick(row(firstList, 1), 1, 0);
        // Opening the detail screen stores the tank's data again; the offline list below must
        // still show it for this user.
        openDetail(startedActivity(first, TankDetailActivity.class));

        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the app finds itself offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TanksListActivity second = Robolectric.buildActivity(TanksListActivity.class).setup().get();
        ListView list = second.findViewById(android.R.id.list);
        waitUntil(() -> dialogText().contains(app.getString(R.string.no_internet)));
        // The offline list shows the two stored tanks, ordered by title, alongside the no-internet
        // dialog.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(dialogText().contains(app.getString(R.string.showing_last_updated_devices)));
        assertEquals("Basement", text(row(list, 0), R.id.itemListActivityDeviceName));
        assertEquals("Roof", text(row(list, 1), R.id.itemListActivityDeviceName));
        // The list container stays visible offline.
        assertEquals(View.VISIBLE, second.findViewById(R.id.fragmentTanksListMainContainer).getVisibility());
    }

    // ---- helpers ----

    /** A fresh phone registration, as the launcher makes it on first start. */
    private static User registerPhone() {
        RegisterDeviceActivity launcher = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        // Registration finishes in the background, so the test waits for it before reading the
        // user.
        waitUntil(() -> new User(launcher).isRegistered());
        return new User(launcher);
    }

    /** Roof: 157.2 of 300 cm (52.4 %), with a location; Basement: 120.2 of 200 cm (60.1 %), none. */
    private static void connectTwoTanks(User user) {
        // Only Roof gets coordinates; each shape has an empty kind and only its height, the second
        // argument, set.
        connect(user, ID1, PUK1, "Roof", new TankTypeModel("", "300", null, null), "24.7136", "46.6753");
        connect(user, ID2, PUK2, "Basement", new TankTypeModel("", "200", null, null), null, null);
    }

    /** Connects a device as AddDeviceActivity does: PUK hashed with the password, Params.Devices. */
    private static void connect(User user, String id, String puk, String title, TankTypeModel shape, String lat, String lng) {
        // The timestamp is fetched first and fed into the connect call in a single chain;
        // exceptions thrown while hashing become Observable errors.
        TimeAndTokenHelper.getTimestampObservable().flatMap(timestamp -> {
            try {
                String pukHash = HmacSha256.getHashCode(puk, user.getPassword()).substring(0, 8);
                return DevicesService.getInstance().getConnectDeviceObservable(Params.Devices.connectDevice(user,
                        shape, id, pukHash, title, "", "", lat, lng, timestamp));
            } catch (Exception e) {
                return Observable.error(e);
            }
        }).toBlocking().single();
    }

    /** The user's devices as the stand-in sends them, ordered by id. */
    private static List<DevicesModel> serverDevices(User user) {
        DevicesModel[] devices = DevicesService.getInstance().getAllDevicesObservable(user.getUserId()).toBlocking().single().getDevices();
        // Sorted by device id, so positions are the same on every call.
        return Arrays.stream(devices).sorted(Comparator.comparing(DevicesModel::getDeviceId)).collect(Collectors.toList());
    }

    private static Intent detailIntent(DevicesModel model) {
        // "tankModel" is the extra key the detail screen reads its device from.
        return new Intent(RuntimeEnvironment.getApplication(), TankDetailActivity.class).putExtra("tankModel", model);
    }

    /** The detail screen once its first chart has arrived. */
    private static TankDetailActivity openDetail(Intent intent) {
        TankDetailActivity activity = Robolectric.buildActivity(TankDetailActivity.class, intent).setup().get();
        LineChart chart = activity.findViewById(R.id.volumeChart);
        // Waits until the chart has data, so the first period has loaded.
        waitUntil(() -> chart.getData() != null);
        return activity;
    }

    private static Intent startedActivity(android.app.Activity from, Class<?> type) {
        // Takes started intents in order until one targets the given type; intents skipped on the
        // way are consumed, and null is returned if none matches.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                return next;
        return null;
    }

    /** The list's row at a position, laid out as the screen shows it. */
    private static View row(ListView list, int position) {
        // The list is measured and laid out at 480 by 1600 so it creates its child views;
        // getChildAt is relative to the first visible position.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void assertRow(ListView list, int position, String name, int percent) {
        View row = row(list, position);
        assertEquals(name, text(row, R.id.itemListActivityDeviceName));
        DonutProgress ring = row.findViewById(R.id.itemListActivityProgress);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // The ring's progress and its text both carry the whole percentage.
        assertEquals(percent, ring.getProgress());
        assertEquals(percent + "%", ring.getText());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The level of the chart's newest point. */
    private static float newestLevel(LineChart chart) {
        LineData data = chart.getData();
        // The last data set is the newest slot, and the y of its first entry is that slot's level.
        return data.getDataSetByIndex(data.getDataSetCount() - 1).getEntryForIndex(0).getY();
    }

    private static void assertChart(LineChart chart, TextView period, String label, Constants.ChartType type) {
        assertEquals(label, period.getText().toString());
        LineData data = chart.getData();
        // There is one data set per slot and 2n - 1 entries in all for n = type.getValue(); for
        // example, 3 sets hold 5 entries.
        assertEquals(type.getValue(), data.getDataSetCount());
        assertEquals(2 * type.getValue() - 1, data.getEntryCount());
    }

    /** A volume tank with one chart point per slot of the last `slots` hours or days, some missing. */
    private static DevicesModel chartDevice(String unit, int field, int slots, int shift, float step, int... missing) {
        List<ChartModel> points = new ArrayList<>();
        outer:
        for (int slot = 0; slot < slots; slot++) {
            // Missing slots get no point at all.
            for (int m : missing)
                if (m == slot) continue outer;
            Calendar time = Calendar.getInstance();
            // Slot 0 lies slots - shift units back and the last slot shift - 1 units back; for
            // example, 30 days with shift 1 ends today.
            time.add(field, -slots + slot + shift);
            ChartModel point = new ChartModel();
            point.setTimestampVolume(String.valueOf(time.getTimeInMillis() / 1000));
            point.setSlotVolume(String.valueOf(slot));
            // Slot s carries the value step × (s + 1), so each value reveals its slot.
            point.setTankVolume(String.valueOf(step * (slot + 1)));
            points.add(0, point); // newest first: the app sorts them
        }
        MeasureModel measure = new MeasureModel();
        // Marked as a volume tank, so the chart values are read as volumes in the tank's unit.
        measure.setVolume(true);
        DevicesModel model = new DevicesModel();
        // The test uses "m" for cubic metres and "l" for litres.
        model.setTankUnit(unit);
        model.setMeasureModel(measure);
        model.setListChartModel(points.toArray(new ChartModel[0]));
        return model;
    }

    /** `count` points oldest first; the missing slots hold the given fill values and no slot index. */
    private static void assertFilled(ChartModel[] points, int count, int[] missing, float[] values) {
        assertEquals(count, points.length);
        // Timestamps must strictly increase, so the points are sorted oldest first with no
        // duplicates.
        for (int i = 1; i < count; i++)
            assertTrue(Long.parseLong(points[i - 1].getTimestampVolume()) < Long.parseLong(points[i].getTimestampVolume()));
        for (int i = 0; i < missing.length; i++) {
            // Filled slots carry no slot index; their volume is compared within 0.001.
            assertNull(points[missing[i]].getSlotVolume());
            assertEquals(values[i], Float.parseFloat(points[missing[i]].getTankVolume()), 0.001f);
        }
    }

    private static void store(String id, String userId, String accountId, String title) {
        DevicesModel model = new DevicesModel();
        model.setDeviceId(id);
        model.setDeviceUserId(userId);
        model.setDeviceAccountId(accountId);
        model.setTankTitle(title);
        // Saved only to local storage, with no backend involved.
        model.save();
    }

    private static List<String> ids(List<DevicesModel> models) {
        // Sorted, so the comparisons do not depend on query order.
        return models.stream().map(DevicesModel::getDeviceId).sorted().collect(Collectors.toList());
    }

    /** DevicesService keeps its client; a new one is made against the current base url. */
    private static void resetDevicesService() throws Exception {
        java.lang.reflect.Field instance = DevicesService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new client.
        instance.set(null, null);
    }

    /** Passes requests on to the backend, changing one device's measure in the devices lists. */
    private static HttpServer tamperingProxy(String target, String tamperedId) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request URI's leading slash is dropped before it is appended to the target url.
            HttpURLConnection c = (HttpURLConnection) new URL(target + exchange.getRequestURI().toString().substring(1)).openConnection();
            c.setRequestMethod(exchange.getRequestMethod());
            // Only the Authorization and Content-Type headers are copied to the forwarded request.
            for (String header : new String[]{"Authorization", "Content-Type"})
                if (exchange.getRequestHeaders().containsKey(header))
                    c.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The body is written only when there is one, since setDoOutput makes a request send a
            // body.
            if (body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            // For status 400 and above the body comes from the error stream, so error replies pass
            // through with their code.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only successful replies to paths ending in /devices are rewritten; every other reply
            // passes through unchanged.
            if (code == 200 && exchange.getRequestURI().getPath().endsWith("/devices")) {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                for (JsonElement device : json.getAsJsonArray("devices"))
                    if (device.getAsJsonObject().get("device_id").getAsString().equals(tamperedId))
                        device.getAsJsonObject().getAsJsonObject("measure").addProperty("percentage", "99.0");
                text = json.toString();
            }
            byte[] answer = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is taken from the re-encoded text, since a rewrite can change the size.
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }
}
