/*
 * Lets the user edit one tank device's settings on a preference screen and send only the changed
 * settings to the server. The caller passes a DevicesModel in the intent; the screen fills each
 * preference's value and summary from it, then copies each accepted edit back into the model. A
 * property listener on the model collects every value that differs from the old one into
 * updateParams and shows the save button. Saving first gets a timestamp, then posts updateParams,
 * and on success returns the updated model as the activity result and closes. An AppCompatDelegate
 * supplies the toolbar and the view lookups that a plain PreferenceActivity lacks.
 */
package com.obtarel.raqeb.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.fragments.ThresholdFragment;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.ProgressDialogUtils;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.Utils;
import com.obtarel.raqeb.misc.helpers.TankTypeHelper;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.model.TankTypeModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own listener for preference changes and clicks, button clicks and dialog dismissal,
 * so each callback tells the sender apart by comparing it with the stored fields.
 */
public class TankSettingsActivity extends PreferenceActivity implements DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener {
    /**
     * Intent extra key under which the caller must pass the DevicesModel; onCreate reads it and
     * uses it at once, so it has to be present.
     */
    public static final String DEVICE_MODEL = "deviceModel";
    /**
     * Result extra key that carries the model back to the caller after a successful save.
     */
    public static final String UPDATED_DEVICE_MODEL = "updated_device_model";
    /**
     * Boolean result extra, set to true when the caller should fetch the tank's data again.
     */
    public static final String EDIT_TANK_RELOAD = "edit_tank_reload";
    private static final String TAG = "PreferenceScreen";
    /**
     * Created on first use by getDelegate; every AppCompat call goes through it.
     */
    private AppCompatDelegate mDelegate;
    private ListPreference notifyWhenListPref, unitsListPref;
    private SwitchPreference notificationSwitchPref;
    private EditTextPreference notifyTitlePref, notifyFrequencyPref, liquidTypePref;
    private Preference notifyThresholdPref, tankTypePref, locationPref;
    /**
     * The most recent place returned by the place picker.
     */
    private Place place;
    /**
     * The two request codes let onActivityResult tell a place picker result from a tank type
     * result.
     */
    private int PLACE_PICKER_REQUEST = 100;
    private int TANK_TYPE_REQUEST = 101;
    private TextAndSummaryHelper summaryHelper;
    private DevicesModel model;
    private ImageButton backBtn;
    private TextView saveBtn, titleView;
    /**
     * Maps each changed property name to its latest new value; a later change to the same name
     * overwrites the earlier one. Its entries are sent unchanged to the server, and a non-empty
     * map makes the back button ask before leaving.
     */
    private Map<String, String> updateParams = new HashMap<>();
    private PropertyChangeListener propertyChangeListener;
    private ProgressDialogUtils progressDialogUtils;
    private Toolbar toolbar;
    /**
     * Kept so that onDestroy can cancel a save that is still running.
     */
    private Subscription updateSubscription;
    /**
     * Set by a unit change or a tank type result, and read only when building the success result.
     */
    private boolean isRefreshNeeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatDelegate requires installViewFactory and its own onCreate to run before
        // super.onCreate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the overridden setContentView below, which hands the layout to the
        // delegate.
        setContentView(R.layout.activity_tank_settings);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "settings_screen", null);
        toolbar = (Toolbar) findViewById(R.id.activitySettingsToolbar);
        setSupportActionBar(toolbar);
        // The preference keys looked up next must exist in the settings XML with the types they
        // are cast to, or the cast fails here.
        addPreferencesFromResource(R.xml.settings);
        notificationSwitchPref = (SwitchPreference) findPreference("notification_pref");
        notifyTitlePref = (EditTextPreference) findPreference("notification_title_pref");
        notifyFrequencyPref = (EditTextPreference) findPreference("notification_interval_pref");
        notifyThresholdPref = findPreference("notification_threshold_pref");
        tankTypePref = findPreference("tank_type_pref");
        liquidTypePref = (EditTextPreference) findPreference("tank_liq_type_pref");
        notifyWhenListPref = (ListPreference) findPreference("notification_type_pref");
        unitsListPref = (ListPreference) findPreference("tank_units_pref");
        locationPref = findPreference("tank_location_pref");
        // The toolbar views live in the layout inflated by the delegate, so they are found through
        // it.
        saveBtn = (TextView) getDelegate().findViewById(R.id.activitySettingsSaveTxt);
        assert saveBtn != null;
        saveBtn.setOnClickListener(this);
        titleView = (TextView) getDelegate().findViewById(R.id.activitySettingsTitleTxt);
        backBtn = (ImageButton) getDelegate().findViewById(R.id.activitySettingsBackBtn);
        assert backBtn != null;
        backBtn.setOnClickListener(this);
        notificationSwitchPref.setOnPreferenceChangeListener(this);
        notifyTitlePref.setOnPreferenceChangeListener(this);
        notifyFrequencyPref.setOnPreferenceChangeListener(this);
        notifyThresholdPref.setOnPreferenceChangeListener(this);
        liquidTypePref.setOnPreferenceChangeListener(this);
        notifyWhenListPref.setOnPreferenceChangeListener(this);

        unitsListPref.setOnPreferenceChangeListener(this);
        locationPref.setOnPreferenceClickListener(this);
        tankTypePref.setOnPreferenceClickListener(this);
        summaryHelper = new TextAndSummaryHelper();
        // The screen is filled before the model listener is attached at the end of onCreate, so
        // nothing done while filling can add entries to updateParams.
        model = (DevicesModel) getIntent().getSerializableExtra(DEVICE_MODEL);
        fillData();
        ((ThresholdFragment) notifyThresholdPref).setValue(model.getAlertThreshold());
        // Hidden until the first change that really differs from the stored value.
        saveBtn.setVisibility(View.GONE);
        propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Log.d(TAG, "Property Changed: " + evt.getPropertyName() + " N:" + evt.getNewValue() + " O:" + evt.getOldValue());
                String newValue = String.valueOf(evt.getNewValue());
                String oldValue = String.valueOf(evt.getOldValue());
                String updateKey = String.valueOf(evt.getPropertyName());
                // Values are compared as strings; for example an old 5 and a new 5 both give "5"
                // and are ignored. An entry already in updateParams stays even if a later change
                // restores the first value.
                if (newValue.equals(oldValue))
                    Log.d(TAG, "Values are same");
                else {
                    Log.d(TAG, "Values are different");
                    updateParams.put(updateKey, newValue);
                    if (saveBtn.getVisibility() != View.VISIBLE)
                        saveBtn.setVisibility(View.VISIBLE);
                }

            }
        };
        model.setPropertyChangeListener(propertyChangeListener);
        // Shown while the update request runs and hidden in both onCompleted and onError.
        progressDialogUtils = new ProgressDialogUtils(this, getString(R.string.app_name), getString(R.string.please_wait_settings));
    }

    /**
     * Copies the model's values into the title view and every preference, using the helper so that
     * value and summary stay in step.
     */
    private void fillData() {
        // A tank with no title is shown by its device id.
        if (!TextUtils.isEmpty(model.getTankTitle())) {
            titleView.setText(model.getTankTitle());
        } else {
            titleView.setText(model.getDeviceId());
        }
        // An alert status of 1 means notifications are on; any other value shows the switch off.
        notificationSwitchPref.setChecked(model.getAlertStatus() == 1);
        summaryHelper.setTitleSummary(model.getTankTitle());
        summaryHelper.setFrequencySummary(model.getAlertFrequency());
        summaryHelper.setThresholdSummary(model.getAlertThreshold());
        summaryHelper.setNotifyWhenSummary(model.getAlertWhen());
        summaryHelper.setUnitsSummary(model.getTankUnit());

        String tankType = String.valueOf(model.getTankType());
        summaryHelper.setTankTypeSummary(tankType);
        summaryHelper.setLiquidTypeSummary(model.getTankLiquidType());

        // The summary only says whether a valid location exists; the address is shown after a new
        // pick.
        if (Utils.isValidLocation(model.getTankLatitude(), model.getTankLongitude())) {
            locationPref.setSummary(getString(R.string.location_set));
        } else {
            locationPref.setSummary(getString(R.string.not_selected_yet));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK, for example a cancelled picker, leaves the model and
        // summary as they were.
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                place = PlacePicker.getPlace(data, this);
                // Coordinates are kept in the model as strings.
                String lat = String.valueOf(place.getLatLng().latitude);
                String lon = String.valueOf(place.getLatLng().longitude);
                model.setTankLatitude(lat);
                model.setTankLongitude(lon);
                model.setLocationForUi(String.valueOf(place.getAddress()));
                locationPref.setSummary(place.getAddress());
            }
        } else if (requestCode == TANK_TYPE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Results without the tank type extra are ignored.
                if (data.hasExtra(TankTypeActivity.EDIT_TANK_TYPE_RESULT)) {
                    TankTypeModel details = (TankTypeModel) data
                            .getSerializableExtra(TankTypeActivity.EDIT_TANK_TYPE_RESULT);
                    model.setTankType(details.getTankTypeParameter());
                    model.setTankHeight(details.getHeight());
                    // An empty width or length is stored as "0"; for example a width of "" becomes
                    // "0", while the height is copied unchanged.
                    model.setTankWidth(TextUtils.isEmpty(details.getWidth()) ? "0" : details.getWidth());
                    model.setTankLength(TextUtils.isEmpty(details.getLength()) ? "0" : details.getLength());
                    isRefreshNeeded = true;
                    summaryHelper.setTankTypeSummary(details.getTankTypeParameter());
                }
            }
        }
    }

    /**
     * These lifecycle overrides forward each event to the delegate so its toolbar and views follow
     * the activity.
     */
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

    /**
     * Unsubscribing stops the update callbacks from reaching this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
        }
    }

    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Passes a null callback to the delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d(TAG, "Pref changed");
        // When the switch already matches the model's status, control falls through to the final
        // return false and the change is rejected.
        if (preference == notificationSwitchPref) {
            Log.d(TAG, "Notification Pref");
            boolean val = (Boolean) newValue;
            int value = (val) ? 1 : 0;
            if (model.getAlertStatus() != value) {
                model.setAlertStatus(value);
                return true;
            }
        } else if (preference == notifyTitlePref) {
            hideKeyboard();
            String value = (String) newValue;
            if (!TextUtils.isEmpty(value)) {
                summaryHelper.setTitleSummary(value);
                model.setTankTitle(value);
            }
            return true;
        } else if (preference == notifyFrequencyPref) {
            hideKeyboard();
            String value = (String) newValue;
            if (!TextUtils.isEmpty(value)) {
                int val;
                try {
                    val = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    // Not a whole number that fits an int: the text is rejected and the value stays.
                    return false;
                }
                if (val > 0) {
                    model.setAlertFrequency(val);
                    summaryHelper.setFrequencySummary(val);
                }
            }
            return true;
        } else if (preference == notifyThresholdPref) {

            String value = String.valueOf(newValue);
            if (!TextUtils.isEmpty(value)) {
                int val = Integer.valueOf(value);
                if (val > 0) {
                    model.setAlertThreshold(val);
                    summaryHelper.setThresholdSummary(val);
                }
            }
            return true;
        } else if (preference == liquidTypePref) {
            hideKeyboard();
            String value = (String) newValue;
            model.setTankLiquidType(value);
            summaryHelper.setLiquidTypeSummary(value);
            return true;
        } else if (preference == notifyWhenListPref) {
            // The list values start at 1 while the model stores an index that starts at 0; for
            // example a value of "2" stores 1 and shows entry 1 of the notify-when array.
            int which = Integer.valueOf(String.valueOf(newValue)) - 1;
            model.setAlertWhen(which);
            summaryHelper.setNotifyWhenSummary(which);
            return true;
        } else if (preference == unitsListPref) {
            String units = String.valueOf(newValue);
            model.setTankUnit(units);
            // The charted readings are converted to the unit when fetched, so they are fetched again.
            isRefreshNeeded = true;
            summaryHelper.setUnitsSummary(units);
            return true;
        }
        return false;
    }

    /**
     * Any failure, such as there being no focused view, is caught and printed, so hiding the
     * keyboard never breaks the caller.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The save button is visible only after a real change, so a save always has at least one
        // entry to send.
        if (v == saveBtn) {
            updateSettingsOnServer();
        } else if (v == backBtn) {
            // With unsaved edits the dialog offers to save, and the activity then closes only if
            // the save succeeds, or to leave and discard the edits.
            if (updateParams != null && updateParams.size() > 0) {
                DialogUtils.confirmationDialog(this, R.string.app_name, R.string.exit_without_saving_settings_confirmation, R.string.save, R.string.exit_without_saving, (dialog, which) -> {
                    dialog.dismiss();
                    updateSettingsOnServer();
                }, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }, android.R.drawable.ic_dialog_alert);
            } else {
                finish();
            }
        }
    }

    /**
     * Sends updateParams to the server for this device, with the user and a fresh timestamp.
     * Calling it again while a request is running replaces updateSubscription.
     */
    private void updateSettingsOnServer() {
        User user = new User(this);
        progressDialogUtils.showProgressDialog();
        updateSubscription = TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<MessageResponsePojoModel>>() {
                    @Override
                    public Observable<MessageResponsePojoModel> call(String timestamp) {
                        // Exceptions thrown while building the request become an error Observable,
                        // so they reach onError instead of breaking the chain.
                        try {
                            return DevicesService.getInstance().getUpdateDeviceSettingsObservable(model.getDeviceId(), Params.Devices.updateDevice(user, model.getDeviceId(), timestamp, updateParams));
                        } catch (Exception e) {
                            return Observable.error(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MessageResponsePojoModel>() {
                    @Override
                    public void onCompleted() {
                        progressDialogUtils.hideProgressDialog();
                        Log.d(TAG, "Update device completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the activity stays open and keeps updateParams, so the user
                        // can press save again. HTTP errors show their status code, a
                        // NoInternetException gets its own message, and every other error shows
                        // the generic retry message.
                        progressDialogUtils.hideProgressDialog();
                        Log.e(TAG, "Update device Error", e);
                        if (e instanceof HttpException) {
                            HttpException ex = (HttpException) e;
                            MyLogger.logRetrofitError(TAG, ex.response());
                            DialogUtils.showErrorDialog(TankSettingsActivity.this, ErrorTypes.TRY_AGAIN, ex.code());
                        } else if (e instanceof NoInternetException)
                            DialogUtils.showErrorDialog(TankSettingsActivity.this, ErrorTypes.NO_INTERNET);
                        else
                            DialogUtils.showErrorDialog(TankSettingsActivity.this, ErrorTypes.TRY_AGAIN);
                    }

                    @Override
                    public void onNext(MessageResponsePojoModel messageResponsePojoModel) {
                        // The model is saved and its listener removed before it is put into the
                        // result intent.
                        model.save();
                        model.removeListener();
                        Intent intent = new Intent();
                        intent.putExtra(UPDATED_DEVICE_MODEL, model);
                        // EDIT_TANK_RELOAD is added only when the unit, or the tank type or its
                        // dimensions in TankTypeActivity, changed.
                        if (isRefreshNeeded)
                            intent.putExtra(EDIT_TANK_RELOAD, true);
                        // The caller receives RESULT_OK with the updated model, and the activity
                        // finishes straight away.
                        setResult(RESULT_OK, intent);
                        Toast.makeText(TankSettingsActivity.this, getString(R.string.device_updated_successfully), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // If the picker intent cannot be built, the error is only printed, and the click still
        // counts as handled.
        if (preference == locationPref) {
            try {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                Intent intent = builder.build(this);
                startActivityForResult(intent, PLACE_PICKER_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (preference == tankTypePref) {
            // Passes the current type and dimensions so that TankTypeActivity opens with them.
            TankTypeModel details = new TankTypeModel(model.getTankType(), model.getTankHeight(), model.getTankWidth(), model.getTankLength());
            Intent intent = new Intent(this, TankTypeActivity.class);
            intent.putExtra(TankTypeActivity.EDIT_TANK_TYPE_DATA, details);
            startActivityForResult(intent, TANK_TYPE_REQUEST);
            return true;
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        hideKeyboard();
    }

    /**
     * Each setter writes both the stored value and the visible summary of one preference, and is
     * used both when filling the screen and after each edit.
     */
    private class TextAndSummaryHelper {

        void setTitleSummary(String title) {
            // The preference keeps the raw title, even an empty one, while the summary shows the
            // not-entered text in its place.
            String sumTitle = (TextUtils.isEmpty(title)) ? getString(R.string.not_entered_yet) : title;
            notifyTitlePref.setText(title);
            notifyTitlePref.setSummary(sumTitle);
        }

        void setFrequencySummary(int val) {
            String hours = getString(R.string.hrs);
            // For example, a value of 6 gives "6" followed by the hours string.
            String alertFreq = String.format(Locale.getDefault(), "%d %s", val, hours);
            notifyFrequencyPref.setText(String.valueOf(val));
            notifyFrequencyPref.setSummary(alertFreq);
        }

        /**
         * Only the summary is set here; onCreate gives the threshold value to the
         * ThresholdFragment directly.
         */
        void setThresholdSummary(int val) {
            String percentage = getString(R.string.percentage_symbol);
            String thresholdSummary = String.format(Locale.getDefault(), "%d %s", val, percentage);
            notifyThresholdPref.setSummary(thresholdSummary);
        }

        /**
         * The value must be a valid index starting at 0 into both the list entries and the
         * notify-when array.
         */
        void setNotifyWhenSummary(int value) {
            String[] notificationsType = getResources().getStringArray(R.array.settings_notify_when);
            notifyWhenListPref.setValueIndex(value);
            notifyWhenListPref.setSummary(notificationsType[value]);
        }

        /**
         * The unit is found by its position in the values array, and the same position picks the
         * display name, so both arrays must be in the same order and the value must be one of the
         * listed values.
         */
        void setUnitsSummary(String value) {
            List<String> unitsList = Arrays.asList(getResources().getStringArray(R.array.settings_units_measure_values));
            int i = unitsList.indexOf(value);
            String[] unitsSummary = getResources().getStringArray(R.array.settings_units_measure);
            unitsListPref.setValueIndex(i);
            unitsListPref.setSummary(unitsSummary[i]);
        }

        /**
         * An empty parameter selects index 0, the first tank type.
         */
        void setTankTypeSummary(String parameter) {
            int tankType = 0;
            if (!TextUtils.isEmpty(parameter)) {
                tankType = TankTypeHelper.getIndexFromParameter(parameter);
            }
            String[] tankTypes = getResources().getStringArray(R.array.tank_type_array);
            // Fall back to the first tank type when the index is out of range
            String tankName = tankTypes[tankType < 0 || tankType > tankTypes.length - 1 ? 0 : tankType];
            // Only the default value and the summary are set; the type and dimensions themselves
            // live in the model.
            tankTypePref.setDefaultValue(tankName);
            tankTypePref.setSummary(tankName);
        }

        void setLiquidTypeSummary(String type) {
            // An empty liquid type shows the not-entered text, while the preference keeps the
            // empty string.
            String summary = TextUtils.isEmpty(type) ? getString(R.string.not_entered_yet) : type;
            liquidTypePref.setText(type);
            liquidTypePref.setSummary(summary);
        }
    }
}
