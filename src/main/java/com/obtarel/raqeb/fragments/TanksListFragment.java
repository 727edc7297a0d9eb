/*
 * Shows the signed-in user's tanks in a list and lets the user add, refresh, inspect, configure
 * and delete them, log out, and start hardware setup. getDevicesFromServer fetches the devices
 * through RxJava, saves the records whose secret hash matches into the local database, and falls
 * back to stored records when there is no internet. The subscriber then fills devicesList, which
 * is the same list instance the adapter holds. devicesList is also changed by local broadcasts,
 * activity results and deletions, and each change is followed by notifyDataSetChanged.
 * onActivityCreated must build the adapter and the User before the first fetch, because both are
 * read when results arrive.
 */
package com.obtarel.raqeb.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.MyApplication;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.activities.AppSettingsActivity;
import com.obtarel.raqeb.activities.CC3XConfigActivity;
import com.obtarel.raqeb.activities.DeviceMigrationActivity;
import com.obtarel.raqeb.activities.LoginActivity;
import com.obtarel.raqeb.activities.RegisterDeviceActivity;
import com.obtarel.raqeb.activities.TankSettingsActivity;
import com.obtarel.raqeb.activities.TanksListActivity;
import com.obtarel.raqeb.adapters.TanksListAdapter;
import com.obtarel.raqeb.exceptions.InvalidSecretException;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.hardware_ui.MainActivity_;
import com.obtarel.raqeb.misc.DevicesComparator;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.Utils;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.DevicesPojoModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.rest.MigrationHelper;
import com.obtarel.raqeb.rest.SecretHashGenerator;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.AccountsService;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.security.QuickSharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * List fragment that also receives permission results, the login prompt's button clicks and the
 * outcome of the device migration check.
 */
public class TanksListFragment extends ListFragment implements ActivityCompat.OnRequestPermissionsResultCallback, DialogUtils.DialogUtilsListener.LoginDialogListener, MigrationHelper.MigrationListener
{
    private final String TAG = "TanksListFragment";
    /**
     * Request code used to start RegisterDeviceActivity; a successful result carries the new
     * device under ADD_DEVICE_DATA.
     */
    public final static int ADD_TANK_REQ_CODE = 0x01;
    public final static String ADD_DEVICE_DATA = "add_device_data";
    /**
     * Local broadcast action this fragment listens for; the intent carries an updated device under
     * CHANGED_DEVICE_DATA, which replaces the matching list entry.
     */
    public final static String UPDATE_BROADCAST = "fragment_br_initialized";
    public static final String CHANGED_DEVICE_DATA = "changed_device_data";
    private Toolbar toolbar;
    private Callbacks mCallbacks;
    /**
     * Position of the last clicked row, or ListView.INVALID_POSITION when none; it is kept across
     * instance state.
     */
    private int mActivatedPosition;
    /**
     * Set by the long-click listener and read in onContextItemSelected, because the context menu
     * opens after the long press and receives no position of its own.
     */
    private int listItemLongClickIndex;
    /**
     * Backing list shared with tanksAdapter; it is replaced in place and never reassigned after
     * setAdapterAndListener, so the adapter keeps seeing it.
     */
    ArrayList<DevicesModel> devicesList;
    TanksListAdapter tanksAdapter;
    private BroadcastReceiver broadCastReceiver;
    private View progressContainer;
    private View listContainer;
    private static final String SAVED_INSTANCE = "saved_instance";
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private Subscription getAllDevicesSubscription;
    private Subscription disconnectDeviceSubscription;
    private Subscription logoutSubscription;
    private TextView emptyTextView;
    /**
     * Reset to true at the start of every fetch and set to false only when the fetch fails with
     * NoInternetException; onNext reads it to choose between the update toast and the offline
     * dialog.
     */
    private boolean isConnectedToInternet;
    /**
     * True only for a fetch that refreshTanksList started with show set; onNext clears it after
     * the update toast is shown.
     */
    private boolean isRefreshButtonClicked = false;
    private MigrationHelper migrationHelper;
    /**
     * Keeps the migration prompt to at most one showing per fragment instance, even if several
     * fetches report that migration is needed.
     */
    private boolean isMigrationDialogShown = false;
    private User user;
    /**
     * Activity request code for the system location settings screen; on return, onActivityResult
     * checks GPS again.
     */
    private final static int REQ_GPS_PERMISSION = 101;
    private static final int SETTINGS_REQ_CODE = 100;
    /**
     * Static, so it is shared by every instance for the life of the process; the login prompt for
     * non-account users is shown once, then this is cleared.
     */
    public static boolean IS_SHOW_LOGIN_DIALOG = true;

    public interface Callbacks
    {
        void onItemSelected(DevicesModel devicesModel);
    }

    public TanksListFragment()
    {
        // The host is bound again in onAttach, which replaces this value with the attached
        // activity.
        mCallbacks = (TanksListActivity) getActivity();
        mActivatedPosition = ListView.INVALID_POSITION;
        isConnectedToInternet = true;
    }

    /**
     * Inflates the layout, makes its toolbar the support action bar and keeps the progress and
     * list containers that setMyListShown switches between.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tanks_list_layout, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        progressContainer = view.findViewById(R.id.fragmentTanksListProgressContainer);
        listContainer = view.findViewById(R.id.fragmentTanksListMainContainer);
        toolbar.inflateMenu(R.menu.menu_main);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Must run before the fetch, because onNext writes into devicesList and notifies
        // tanksAdapter, and both are created here.
        setAdapterAndListener();
        // Created before the fetch, because getDevicesFromServerObservable and the database
        // fallback read the user's type and ids.
        user = new User(getActivity());
        // First load; passing true hides the list behind the progress container until the result
        // or an error arrives.
        getDevicesFromServer(true);

        // Receives device updates sent from elsewhere in the app; a device not already in the list
        // is ignored rather than added.
        broadCastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG, "Broadcast receiver called");
                DevicesModel deviceModel = (DevicesModel) intent.getSerializableExtra(CHANGED_DEVICE_DATA);

                // The match uses DevicesModel.equals, so the broadcast copy takes the old entry's
                // place and keeps its sort position.
                if (devicesList.contains(deviceModel))
                {
                    int dIndex = devicesList.indexOf(deviceModel);
                    Log.d(TAG, "Index: " + dIndex);
                    devicesList.set(dIndex, deviceModel);
                    tanksAdapter.notifyDataSetChanged();
                }
            }
        };

        // Registered with the activity's LocalBroadcastManager; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadCastReceiver, new IntentFilter(UPDATE_BROADCAST));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null && isAdded())
        {
            String actionBarTitle = getResources().getString(R.string.app_name);
        }
    }

    /**
     * Called by MigrationHelper after checkForMigration; an empty message means nothing to
     * migrate, and the prompt is shown only once.
     */
    @Override
    public void isMigrationNeeded(String message)
    {
        Log.d(TAG, "Migration Needed: " + message);

        if (!TextUtils.isEmpty(message))
        {
            if (!isMigrationDialogShown)
            {
                // OK passes the same message on to proceedWithMigration; Cancel reveals the
                // action_migrate menu item so the user can open DeviceMigrationActivity later.
                DialogUtils.confirmationDialog(getActivity(), R.string.app_name, R.string.ask_for_migration, R.string.ok, R.string.button_cancel, (dialog, which) ->
                {
                    dialog.dismiss();
                    migrationHelper.proceedWithMigration(message);
                }, (dialog, which) ->
                {
                    dialog.dismiss();
                    toolbar.getMenu().findItem(R.id.action_migrate).setVisible(true);
                }, android.R.drawable.ic_dialog_alert);
                isMigrationDialogShown = true;
            }
        }
    }

    /**
     * Records that the migration check is done, so the next onNext creates no new MigrationHelper,
     * then reloads the list with the progress view shown.
     */
    @Override
    public void onSuccess()
    {
        Log.d(TAG, "Migration Success");
        QuickSharedPreferences.putBoolean(getActivity(), QuickSharedPreferences.DEVICES_MIGRATION_CHECKED, true);
        getDevicesFromServer(true);
    }

    @Override
    public void onFailure()
    {
        Log.d(TAG, "Migration Failure");
    }

    @Override
    public void onLoginClick(DialogInterface dialogInterface)
    {
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Stores the user's "don't show" choice; onNext reads LOGIN_DIALOG_DONT_SHOW before it shows
     * the login prompt again.
     */
    @Override
    public void onCancelClick(DialogInterface dialogInterface, boolean dontShow)
    {
        QuickSharedPreferences.putBoolean(getActivity(), QuickSharedPreferences.LOGIN_DIALOG_DONT_SHOW, dontShow);
        dialogInterface.dismiss();
    }

    /**
     * Builds the device fetch: the server response is saved through getSaveDevicesInDbObservable,
     * errors are mapped by type, work runs on the io scheduler and results come to the main
     * thread. With show false, the current list stays visible during the refresh.
     */
    private void getDevicesFromServer(boolean show)
    {
        if (show) setMyListShown(false);

        // Reset so that an earlier offline result does not make this fetch show the offline
        // dialog.
        isConnectedToInternet = true;
        // A fetch still running is dropped for this one.
        if (getAllDevicesSubscription != null) getAllDevicesSubscription.unsubscribe();
        getAllDevicesSubscription = getDevicesFromServerObservable()
                .flatMap(new Func1<DevicesPojoModel, Observable<List<DevicesModel>>>()
                {
                    @Override
                    public Observable<List<DevicesModel>> call(DevicesPojoModel devicesPojoModel)
                    {
                        return getSaveDevicesInDbObservable(devicesPojoModel);
                    }
                }).onErrorResumeNext(new Func1<Throwable, Observable<? extends List<DevicesModel>>>()
                {
                    @Override
                    public Observable<? extends List<DevicesModel>> call(Throwable throwable)
                    {
                        Log.e(TAG, "Error on Resume next", throwable);

                        // An HTTP error is logged and then falls through to an empty result, so
                        // the subscriber only gets onCompleted and the list is left unchanged.
                        if (throwable instanceof HttpException)
                        {
                            MyLogger.logRetrofitError(TAG, ((HttpException) throwable).response());
                        }
                        else if (throwable instanceof NoInternetException)
                        {
                            // Offline: the flag tells onNext to show the offline dialog, and the
                            // stored devices for the same user or account are shown instead.
                            isConnectedToInternet = false;
                            return getFetchDevicesFromDbObservable();
                        }
                        else if (throwable instanceof InvalidSecretException)
                        {
                            // Rethrown so the subscriber's onError runs; any other error type ends
                            // in Observable.empty like the HTTP case.
                            throw Exceptions.propagate(throwable);
                        }
                        return Observable.empty();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getAllDevicesSubscriber());
    }

    /**
     * true shows the list and hides the progress view; false does the opposite.
     */
    private void setMyListShown(boolean state)
    {
        if (state)
        {
            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            progressContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Account-based users fetch by account id and user id through AccountsService; other users
     * fetch by user id alone through DevicesService.
     */
    private Observable<DevicesPojoModel> getDevicesFromServerObservable()
    {
        if (user.isUserAccountBased())
        {
            Log.d(TAG, "Getting account devices");
            return AccountsService.getInstance().getAllDevicesObservable(user.getAccountId(), user.getUserId());
        }
        else
        {
            Log.d(TAG, "Getting user devices");
            return DevicesService.getInstance().getAllDevicesObservable(user.getUserId());
        }
    }

    /**
     * Offline fallback; the database read runs lazily inside fromCallable, only when the stream
     * switches to it, and it picks the account's or the user's stored devices.
     */
    private Observable<List<DevicesModel>> getFetchDevicesFromDbObservable()
    {
        return Observable.fromCallable(() ->
        {
            if (user.isUserAccountBased())
                return DevicesModel.getAllAccountDevices(user.getAccountId());
            else
                return DevicesModel.getAllUserDevices(user.getUserId());
        });
    }

    /**
     * Verifies each downloaded device and saves only the verified ones. Every device is still
     * returned, so a device that fails verification stays in the list but has no measure and an
     * empty last measurement time. An empty array saves nothing and yields an empty list.
     */
    private Observable<List<DevicesModel>> getSaveDevicesInDbObservable(final DevicesPojoModel devicesPojoModel)
    {
        return Observable.fromCallable(new Callable<List<DevicesModel>>()
        {
            @Override
            public List<DevicesModel> call() throws InvalidSecretException
            {
                /**
                 * Logic:  check the Secret key sent from server with generated
                 *         if not matched => set last Measurement time empty & measures to null
                 *         if matched => values are saved so used it in list and adapter
                 */
                if (devicesPojoModel.getDevices().length > 0)
                {
                    Log.d(TAG, "Saving in database");

                    for (DevicesModel model : devicesPojoModel.getDevices())
                    {
                        try
                        {
                            // Each device is checked inside its own try, so a hash failure on one
                            // device clears only that device's measurement and the loop goes on
                            // with the rest.
                            String secDeviceKey = SecretHashGenerator.getDeviceSecretHash(model, user);

                            if (!TextUtils.isEmpty(model.getSecret()) && model.getSecret().equals(secDeviceKey))
                            {
                                // The owner id is set before save so the database fallback can
                                // find the record by account id or user id.
                                if (user.isUserAccountBased())
                                    model.setDeviceAccountId(user.getAccountId());
                                else
                                    model.setDeviceUserId(user.getUserId());

                                // The device id is stored in lower case before the record is
                                // saved.
                                model.setDeviceId(model.getDeviceId().toLowerCase());
                                model.save();
                            }
                            else
                            {
                                model.setMeasureModel(null);
                                model.setLastMeasurementTime("");
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            model.setMeasureModel(null);
                            model.setLastMeasurementTime("");
                        }
                    }
                }
                // Arrays.asList gives a fixed-size view of the array; onNext can still sort it in
                // place, because sorting needs only set, not add or remove.
                return Arrays.asList(devicesPojoModel.getDevices());
            }
        });
    }

    /**
     * onCompleted and onError both hide the progress view; onNext replaces the list and then runs
     * the migration or login prompts and the refresh feedback.
     */
    private Subscriber<List<DevicesModel>> getAllDevicesSubscriber()
    {
        return new Subscriber<List<DevicesModel>>()
        {
            @Override
            public void onCompleted()
            {
                Log.d(TAG, "Get devices completed");
                setMyListShown(true);
            }

            @Override
            public void onError(Throwable throwable)
            {
                Log.e(TAG, "Error in subscriber", throwable);
                setMyListShown(true);
            }

            @Override
            public void onNext(List<DevicesModel> devicesModelList)
            {
                // Cleared and refilled rather than reassigned, because tanksAdapter holds this
                // exact list instance.
                devicesList.clear();
                // Sorted before it is copied in, so the list order follows DevicesComparator and
                // not the server's order.
                Collections.sort(devicesModelList, new DevicesComparator());
                devicesList.addAll(devicesModelList);

                Log.d(TAG, "Array Size: " + devicesModelList.size());
                Log.d(TAG, "List size: " + devicesList.size());
                tanksAdapter.notifyDataSetChanged();

                // Account users are checked for migration until DEVICES_MIGRATION_CHECKED is set,
                // and a new MigrationHelper is created for each fetch until then; other users may
                // get the login prompt.
                if (user.isUserAccountBased())
                {
                    // check for migration
                    boolean migrationDone = QuickSharedPreferences.getBoolean(getActivity(), QuickSharedPreferences.DEVICES_MIGRATION_CHECKED, false);

                    if (!migrationDone)
                    {
                        migrationHelper = new MigrationHelper(getActivity());
                        migrationHelper.setMigrationListener(TanksListFragment.this);
                        migrationHelper.checkForMigration(devicesList);
                    }
                }
                else
                {
                    // The prompt appears only if this process has not shown it yet and the user
                    // has not chosen "don't show"; the static flag is cleared only when the prompt
                    // is actually shown.
                    if (IS_SHOW_LOGIN_DIALOG)
                    {
                        boolean isDontShowMsg = QuickSharedPreferences.getBoolean(getActivity(), QuickSharedPreferences.LOGIN_DIALOG_DONT_SHOW, false);
                        if (!isDontShowMsg)
                        {
                            DialogUtils.showLoginDialog(getActivity(), TanksListFragment.this);
                            IS_SHOW_LOGIN_DIALOG = false;
                        }
                    }
                }

                // Example: a refresh while online shows the "list updated" toast and clears the
                // flag; an offline result shows the dialog instead, and the flag stays set.
                if (isRefreshButtonClicked && isConnectedToInternet)
                {
                    Toast.makeText(getActivity(), getString(R.string.devices_list_updated), Toast.LENGTH_SHORT).show();
                    isRefreshButtonClicked = false;
                }
                else if (!isConnectedToInternet)
                {
                    DialogUtils.showErrorDialog(getActivity(), getString(R.string.no_internet), getNoInternetDialogMessage(), ContextCompat.getColor(getActivity(), R.color.orange), android.R.drawable.stat_sys_warning);
                }

                // The offline path shows the list here, without waiting for onCompleted.
                if (!isConnectedToInternet)
                    setMyListShown(true);
                Log.d(TAG, "Get devices onNext, data add to list");
            }
        };
    }

    /**
     * Creates devicesList and the adapter, then records long-pressed positions for the context
     * menu.
     */
    private void setAdapterAndListener()
    {
        devicesList = new ArrayList<>();
        tanksAdapter = new TanksListAdapter(getActivity(), devicesList);

        setListAdapter(tanksAdapter);
        getListView().setOnItemLongClickListener((parent, view, position, id) ->
        {
            listItemLongClickIndex = position;
            // Returning false leaves the long click unconsumed, so the context menu registered in
            // onViewCreated still opens.
            return false;
        });
    }

    /**
     * Builds a hidden, centred message view and adds it next to the list in the list's parent; the
     * ListView then shows it whenever the adapter is empty. The list must already have a ViewGroup
     * parent.
     */
    private TextView noItems(String message)
    {
        TextView text = new TextView(getActivity());

        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        text.setTextColor(getResources().getColor(R.color.gray_text_color));
        text.setText(message);
        text.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
        text.setVisibility(View.GONE);
        text.setGravity(Gravity.CENTER);
        ((ViewGroup) getListView().getParent()).addView(text);

        return text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // New device from RegisterDeviceActivity: it is appended at the end without sorting, and
        // the next fetch puts it in order.
        if (requestCode == ADD_TANK_REQ_CODE)
        {
            // Handle result from add tank activity
            if (resultCode == Activity.RESULT_OK)
            {
                DevicesModel model = (DevicesModel) intent.getSerializableExtra(ADD_DEVICE_DATA);
                if (model != null)
                {
                    devicesList.add(model);
                    tanksAdapter.notifyDataSetChanged();
                }
            }
        }
        else if (requestCode == REQ_GPS_PERMISSION)
        {
            // Back from the location settings screen: device setup starts only if GPS is now on;
            // otherwise nothing happens.
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                startDeviceSetupActivity();
            }
        }
        else if (requestCode == SETTINGS_REQ_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // TankSettingsActivity asks for a full reload with EDIT_TANK_RELOAD; otherwise the
                // returned device replaces its match in place.
                if (intent.hasExtra(TankSettingsActivity.EDIT_TANK_RELOAD) && intent.getBooleanExtra(TankSettingsActivity.EDIT_TANK_RELOAD, false))
                {
                    refreshTanksList(true);
                }
                else
                {
                    DevicesModel updatedDevice = (DevicesModel) intent.getSerializableExtra(TankSettingsActivity.UPDATED_DEVICE_MODEL);
                    if (updatedDevice != null)
                    {
                        int devIndex = devicesList.indexOf(updatedDevice);
                        // A device not found in the list is not added, although the adapter is
                        // still notified.
                        if (devIndex >= 0)
                        {
                            devicesList.set(devIndex, updatedDevice);
                        }
                        tanksAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The message view is attached here, after the view exists, because noItems needs the
        // list's parent.
        getListView().setEmptyView(noItems(getResources().getString(R.string.no_data_available)));

        ListView listView = getListView();
        listView.setTextFilterEnabled(true);

        // Enables the long-press context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        // The position is restored only when onSaveInstanceState stored one; a saved state with
        // only the SAVED_INSTANCE marker restores nothing.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
        {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Account-based users see Logout and not Login; other users see the reverse.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        if (user.isUserAccountBased())
        {
            menu.findItem(R.id.action_login).setVisible(false);
            menu.findItem(R.id.action_logout).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.action_login).setVisible(true);
            menu.findItem(R.id.action_logout).setVisible(false);
        }
    }

    /**
     * Acts on the row recorded by the long-click listener; every branch falls through to the super
     * call, whose result is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        DevicesModel deviceModel = devicesList.get(listItemLongClickIndex);

        switch (item.getItemId())
        {
            case R.id.context_menu_detail:
                mCallbacks.onItemSelected(devicesList.get(listItemLongClickIndex));
                break;
            case R.id.context_menu_Delete:
                deleteTankFromList(deviceModel);
                break;
            case R.id.context_menu_settings:
                // Opened for a result with SETTINGS_REQ_CODE, so onActivityResult can reload the
                // list or swap in the edited device.
                Intent intent = new Intent(getActivity(), TankSettingsActivity.class);
                intent.putExtra(TankSettingsActivity.DEVICE_MODEL, deviceModel);
                startActivityForResult(intent, SETTINGS_REQ_CODE);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation first; the negative button has no listener and only closes the dialog.
     */
    private void deleteTankFromList(DevicesModel deviceModel)
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete))
                .setMessage(getResources().getString(R.string.delete_tank_msg))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        disconnectDevice(deviceModel);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Gets a server timestamp first, then sends the disconnect request built from it. Work runs on
     * a new thread and results arrive on the main thread.
     */
    private void disconnectDevice(final DevicesModel deviceModel)
    {
        disconnectDeviceSubscription = TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<MessageResponsePojoModel>>()
                {
                    @Override
                    public Observable<MessageResponsePojoModel> call(String timestamp)
                    {
                        try
                        {
                            // The confirmed device, whatever the list or the long pressed index
                            // holds by now.
                            return DevicesService.getInstance().getDisconnectDeviceObservable(
                                    Params.Devices.disconnectDevice(user,
                                            deviceModel.getDeviceId(),
                                            user.getAccountId(), timestamp));
                        }
                        catch (Exception e)
                        {
                            // A failure while building the request parameters goes to onError as a
                            // stream error, so the user still gets the try-again dialog.
                            return Observable.error(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MessageResponsePojoModel>()
                {
                    @Override
                    public void onCompleted()
                    {
                        Log.d(TAG, "Delete device completed");
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {
                        Log.e(TAG, "Delete device Error", throwable);

                        // HTTP errors show the try-again dialog with the status code; an offline
                        // error shows the no-internet dialog; anything else shows a plain
                        // try-again.
                        if (throwable instanceof HttpException)
                        {
                            HttpException exception = (HttpException) throwable;
                            MyLogger.logRetrofitError(TAG, exception.response());
                            DialogUtils.showErrorDialog(getActivity(), ErrorTypes.TRY_AGAIN, exception.code());
                        }
                        else if (throwable instanceof NoInternetException)
                        {
                            DialogUtils.showErrorDialog(getActivity(), ErrorTypes.NO_INTERNET);
                        }
                        else
                        {
                            DialogUtils.showErrorDialog(getActivity(), ErrorTypes.TRY_AGAIN);
                        }
                    }

                    @Override
                    public void onNext(MessageResponsePojoModel messageResponsePojoModel)
                    {
                        // The local record and the list entry of the confirmed device are removed
                        // only after the server confirms; equals matches the entry by device id.
                        DevicesModel.deleteTank(deviceModel.getDeviceId());
                        Log.d(TAG, "Delete device onNext");
                        devicesList.remove(deviceModel);
                        tanksAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), getString(R.string.device_deleted_successfully), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only action_add returns true directly; every other item, handled or not, returns the
        // result of the super call.
        int id = item.getItemId();

        if (id == R.id.action_add)
        {
            startActivityForResult(new Intent(getActivity(), RegisterDeviceActivity.class), ADD_TANK_REQ_CODE);
            return true;
        }
        else if (id == R.id.action_refresh)
        {
            refreshTanksList(true);
        }
        else if (id == R.id.action_share)
        {
            Utils.shareHelpPage(getActivity());
        }
        else if (id == R.id.action_logout)   // Logout || delete account
        {
            // Logout runs only after confirmation; Cancel just closes the dialog.
            DialogUtils.confirmationDialog(getActivity(), R.string.app_name, R.string.logout_confirmation, R.string.ok, R.string.button_cancel, (dialog, which) ->
            {
                dialog.dismiss();
                logout();
            }, (dialog, which) ->
            {
                dialog.dismiss();
            }, android.R.drawable.ic_dialog_alert);
        }
        else if (id == R.id.action_setup_hardware)
        {
            openVersionDialog();
        }
        else if (id == R.id.action_login)
        {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
        else if (id == R.id.action_settings)
        {
            startActivity(new Intent(getActivity(), AppSettingsActivity.class));
        }
        else if (id == R.id.action_need_help)
        {
            Utils.startHelpPage(getActivity());
        }
        else if (id == R.id.action_migrate)
        {
            startActivity(new Intent(getActivity(), DeviceMigrationActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the hardware versions from R.array.version_array. Index 0 opens CC3XConfigActivity,
     * and index 1 goes through the location permission and GPS checks before device setup. Every
     * choice shows its label as a toast.
     */
    private void openVersionDialog()
    {
        final CharSequence[] items = getResources().getStringArray(R.array.version_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.version_option_title));
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                if (which == 0)   // CC3X
                {
                    startActivity(new Intent(getActivity(), CC3XConfigActivity.class));
                }
                else if (which == 1)
                {
                    checkWifiPermission();
                }

                Toast.makeText(getContext(), items[which], Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On API 23 and above the location permission is requested at runtime if missing, and the
     * answer arrives in onRequestPermissionsResult; below that it is granted at install time, so
     * the GPS check runs at once.
     */
    private void checkWifiPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // android >= 6.0
        {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION_PERMISSION);
            }
            else
            {
                checkGPSEnabledStatus();
            }
        }
        else   // android < 6
        {
            checkGPSEnabledStatus();
        }
    }

    /**
     * Starts device setup when the GPS provider is on; otherwise it asks the user to turn GPS on.
     */
    private void checkGPSEnabledStatus()
    {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            startDeviceSetupActivity();
        }
        else
        {
            showGPSDisabledAlertToUser();
        }
    }

    private void showGPSDisabledAlertToUser()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user has to choose; Enable GPS opens location settings for a
        // result, and onActivityResult checks GPS again when the user returns.
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Enable GPS",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(callGPSSettingIntent, REQ_GPS_PERMISSION);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void startDeviceSetupActivity()
    {
        startActivity(new Intent(getActivity(), MainActivity_.class));
    }

    /**
     * Request code for the runtime permission request; permission results arrive separately from
     * activity results.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION_PERMISSION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An interrupted request gives no results, and nothing is done.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION_PERMISSION && grantResults.length > 0)
        {
            // If permission is granted, the flow goes on to the GPS check just as it would if
            // permission had already been granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permission enabled
                checkGPSEnabledStatus();
            }
            else
            {
                // After a denial, false here means the user chose not to be asked again, so the
                // only way left is the app settings screen, which this dialog offers.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    Utils.showDialogOK(getActivity(), getString(R.string.location_permission), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                Utils.openSettingsScreen(getActivity());
                        }
                    });
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Public entry point for reloading the list. With show true the progress view is shown and a
     * successful online result gives the update toast. Without connectivity no request is made and
     * only the offline dialog appears.
     */
    public void refreshTanksList(boolean show)
    {
        // The refresh flag is set only when a request will actually be made, so the toast is not
        // shown later for a refresh that never ran, nor for the timer's silent refresh.
        if (MyApplication.IS_INTERNET_AVAILABLE)
        {
            isRefreshButtonClicked = show;
            getDevicesFromServer(show);
        }
        else
        {
            DialogUtils.showErrorDialog(getActivity(), getString(R.string.no_internet), getNoInternetDialogMessage(), ContextCompat.getColor(getActivity(), R.color.orange), android.R.drawable.stat_sys_warning);
        }
    }

    /**
     * Example: with an empty list the message is only the "check internet" text; with devices
     * listed, a blank line and the "showing last updated devices" text are added.
     */
    private String getNoInternetDialogMessage()
    {
        String message = "";
        if (devicesList == null || devicesList.size() == 0)
            message = getString(R.string.pls_check_internet);
        else
            message = String.format("%s\n\n%s", getString(R.string.pls_check_internet), getString(R.string.showing_last_updated_devices));
        return message;
    }

    /**
     * Gets a timestamp, then sends the logout request; local data is removed only after the server
     * answers, in onNext.
     */
    private void logout()
    {
        logoutSubscription = TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<MessageResponsePojoModel>>()
                {
                    @Override
                    public Observable<MessageResponsePojoModel> call(String timestamp)
                    {
                        try
                        {
                            return AccountsService.getInstance().getLogoutObservable(
                                    Params.Accounts.logout(user, timestamp));
                        }
                        catch (Exception e)
                        {
                            // A failure while building the parameters surfaces as a plain
                            // RuntimeException, so onError shows the generic try-again dialog.
                            throw Exceptions.propagate(new RuntimeException());
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MessageResponsePojoModel>()
                {
                    @Override
                    public void onCompleted()
                    {
                        Log.d(TAG, "Logout: onCompleted()");
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        Log.d(TAG, "Logout: onError()", e);
                        if (e instanceof HttpException)
                        {
                            MyLogger.logRetrofitError(TAG, ((HttpException) e).response());

                            HttpException exception = (HttpException) e;
                            DialogUtils.showErrorDialog(getActivity(), ErrorTypes.TRY_AGAIN, exception.code());
                        }
                        else if (e instanceof NoInternetException)
                        {
                            DialogUtils.showErrorDialog(getActivity(), ErrorTypes.NO_INTERNET);
                        }
                        else
                        {
                            DialogUtils.showErrorDialog(getActivity(), ErrorTypes.TRY_AGAIN);
                        }
                    }

                    @Override
                    public void onNext(MessageResponsePojoModel messageResponsePojoModel)
                    {
                        Log.d(TAG, "Logout: onNext()");
                        deleteDevicesDataAndLogout();
                    }
                });
    }

    private void deleteDevicesDataAndLogout()
    {
        // Cleared so that the next account login runs the migration check again.
        QuickSharedPreferences.putBoolean(getActivity(), QuickSharedPreferences.DEVICES_MIGRATION_CHECKED, false);

        user.deleteAccount();  // Delete account
        DevicesModel.deleteAllDevices();
        startActivity(new Intent(getActivity(), RegisterDeviceActivity.class));
        // On API 16 and above finishAffinity closes this activity and those below it in the task
        // that share its affinity; on older versions only this activity is finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            getActivity().finishAffinity();
        }
        else
        {
            getActivity().finish();
        }
    }

    /**
     * The host must implement Callbacks or attaching fails with IllegalStateException; list clicks
     * and the detail action are sent through it.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Unregisters the broadcast receiver and ends any subscription still running, so no result is
     * delivered after destruction; the migration helper is destroyed as well.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadCastReceiver);

        if (getAllDevicesSubscription != null && !getAllDevicesSubscription.isUnsubscribed())
            getAllDevicesSubscription.unsubscribe();

        if (disconnectDeviceSubscription != null && !disconnectDeviceSubscription.isUnsubscribed())
            disconnectDeviceSubscription.unsubscribe();

        if (logoutSubscription != null && !logoutSubscription.isUnsubscribed())
            logoutSubscription.unsubscribe();

        if (migrationHelper != null)
            migrationHelper.destroy();
    }

    /**
     * Records the clicked row for onSaveInstanceState and passes the device to the host.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        mActivatedPosition = position;
        mCallbacks.onItemSelected(devicesList.get(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A valid position is saved under STATE_ACTIVATED_POSITION; otherwise only the
        // SAVED_INSTANCE marker is written.
        if (mActivatedPosition != ListView.INVALID_POSITION)
        {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        else
        {
            outState.putBoolean(SAVED_INSTANCE, true);
        }
    }

    /**
     * For the host to switch single-choice highlighting on or off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the row that was active before; any other value takes focus and
     * scrolls to that row.
     */
    private void setActivatedPosition(int position)
    {
        if (position == ListView.INVALID_POSITION)
        {
            getListView().setItemChecked(mActivatedPosition, false);
        }
        else
        {
            getListView().requestFocusFromTouch();
            getListView().setSelection(position);
        }
        mActivatedPosition = position;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the context menu only for the fragment's own list, which uses the
        // android.R.id.list id.
        if (v.getId() == android.R.id.list)
        {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.list_context_menu, menu);
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    private void showErrorDialog(String title, String message, boolean showTryAgain)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(message).setTitle(title).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        if (showTryAgain)
            alertDialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
