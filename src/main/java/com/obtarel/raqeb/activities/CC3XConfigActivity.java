/*
 * Lets the user send the phone's Wi-Fi SSID, password and gateway address to a CC3000 device
 * through the FirstTimeConfig smart-config library, and reports the outcome in a dialog. The start
 * button toggles sendPacketData, which builds a FirstTimeConfig from the input fields and starts
 * transmitting. The library answers through onFirstTimeConfigEvent, whose events are posted to the
 * main-thread handler; the handler shows a dialog and then stops transmission. A broadcast
 * receiver keeps the SSID and gateway fields current, while onCreate, onResume and a three-minute
 * timer raise a no-internet dialog when Wi-Fi is down. These paths share the static
 * sIsNetworkAlertVisible flag to avoid stacking dialogs, and the receiver and timer started in
 * onCreate are released in onDestroy.
 */
package com.obtarel.raqeb.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.ccx3000.CC3XDialogManager;
import com.obtarel.raqeb.ccx3000.CC3XWifiManager;
import com.obtarel.raqeb.ccx3000.CCX300Utils;
import com.obtarel.raqeb.misc.DialogUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CC3XConfigActivity extends BaseActivity implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, FirstTimeConfigListener {
    private CC3XWifiManager mCC3XWifiManager = null;
    private Button mSendDataPackets = null;

    /**
     * Id that onCreateDialog recognises to build the no-network alert.
     */
    private static final int NO_NETWORK_DIALOG_ID = 2;
    private EditText mSSIDInputField = null;
    private EditText mPasswordInputField = null;
    private TextView mGateWayIPInputField = null;
    private CC3XDialogManager mCC3xDialogManager = null;
    private CheckBox mconfig_key_checkbox = null;
    private ProgressBar mconfigProgress = null;
    /**
     * The single timer started by scheduleNetworkCheck and cancelled in onDestroy; a cancelled
     * java.util.Timer cannot schedule further tasks.
     */
    private Timer timer = new Timer();

    /**
     * Static, so its value is shared by every instance of this activity and outlives any one of
     * them; onDestroy resets it. While it is true, the other network checks skip showing another
     * no-internet dialog.
     */
    public static boolean sIsNetworkAlertVisible;

    /**
     * Set to true by the receiver once Wi-Fi reports CONNECTED; while it is true, onCreate and
     * onResume skip their own Wi-Fi check.
     */
    public boolean isNetworkConnecting = false;
    private String encryptionKey = null;

    private String TAG = "CC3XConfigActivity";

    private FirstTimeConfig firstConfig = null;

    /**
     * True from a start until stopPacketData runs; it decides whether the button starts or stops,
     * and makes stopPacketData a no-op when nothing is being sent.
     */
    public boolean isTransmitting = false;
    /**
     * When true, getFirstTimeConfigInstance passes a 16-byte key to the library; otherwise the key
     * is null.
     */
    private boolean isKeyChecked = true;
    private Toolbar toolbar;

    int encryptionKeyLength =0;
    /**
     * Built while the activity is constructed on the main thread, so messages from
     * onFirstTimeConfigEvent are handled where dialogs and views may be touched. Each message
     * shows its matching dialog and then calls stopPacketData, whatever the code; for example
     * DIALOG_TIMEOUT shows the timeout alert and ends transmission.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CC3XDialogManager.DIALOG_SUCCESS: {
                    showConnectionSuccess(CC3XDialogManager.DIALOG_SUCCESS);
                    break;
                }
                case CC3XDialogManager.DIALOG_FAILURE: {
                    showFailureAlert(CC3XDialogManager.DIALOG_FAILURE);
                    break;
                }
                case CC3XDialogManager.DIALOG_TIMEOUT: {
                    showConnectionTimedOut(CC3XDialogManager.DIALOG_TIMEOUT);
                    break;
                }
            }
            stopPacketData();
        }
    };


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CCX300Utils.setPortraitOrientationEnabled(this);
        setContentView(R.layout.activity_configration);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "cc3x_config_screen", "cc3x_config_screen");


        // On a fresh instance isNetworkConnecting is still false, so the check is skipped only
        // when a no-network alert is already up.
        if (!isNetworkConnecting) {
            if (!sIsNetworkAlertVisible) {
                checkNetwork("ONCREATE");
            }
        }
        // Views must be bound before initData writes into the SSID and gateway fields.
        this.initViews();
        this.setViewClickListeners();
        this.initData();
        scheduleNetworkCheck();
        // Registered here and unregistered in onDestroy; these four Wi-Fi actions drive the field
        // updates in wifiStateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        registerReceiver(wifiStateReceiver, filter);

    }

    /**
     * Creates the wrapper on first use and returns the same instance afterwards, so every caller
     * shares it.
     */
    public CC3XWifiManager getWiFiManagerInstance() {
        if (mCC3XWifiManager == null) {
            mCC3XWifiManager = new CC3XWifiManager(this);
        }
        return mCC3XWifiManager;
    }

    /**
     * With a known, non-empty SSID the field is filled and locked against editing; with a null or
     * empty SSID it stays editable for manual entry. The gateway field is filled in both cases.
     */
    private void initData() {
        if (getWiFiManagerInstance().getCurrentSSID() != null
                && getWiFiManagerInstance().getCurrentSSID().length() > 0) {
            mSSIDInputField.setText(getWiFiManagerInstance().getCurrentSSID());
            mSSIDInputField.setEnabled(false);
            mSSIDInputField.setFocusable(false);
            mSSIDInputField.setFocusableInTouchMode(false);
        }
        mGateWayIPInputField.setText(getWiFiManagerInstance().getGatewayIpAddress());

    }

    /**
     * Returns true when Wi-Fi is connected; otherwise it shows the no-internet dialog, marks it
     * visible and returns false, which makes onClick skip sending.
     */
    private boolean checkNetwork(String data) {
        if (!getWiFiManagerInstance().isWifiConnected()) {
            sIsNetworkAlertVisible = true;
            AlertDialog dialog = DialogUtils.showErrorDialog(this, ErrorTypes.NO_INTERNET, getString(R.string.app_name));
            // Cleared when the dialog closes, so that resume and the periodic check warn again.
            if (dialog != null) dialog.setOnDismissListener(d -> sIsNetworkAlertVisible = false);
            return false;
        }
        return true;
    }

    private void initViews() {
        mSendDataPackets = ((Button) findViewById(R.id.config_start_button));

        mSSIDInputField = ((EditText) findViewById(R.id.config_ssid_input));
        mPasswordInputField = ((EditText) findViewById(R.id.config_passwd_input));

        mGateWayIPInputField = ((TextView) findViewById(R.id.config_gateway_input));

        mconfigProgress = ((ProgressBar) findViewById(R.id.config_progress));
        mconfig_key_checkbox = ((CheckBox) findViewById(R.id.config_key_checkbox));
        // The box is cleared before its listener is attached, so this reset does not trigger
        // onCheckedChanged.
        mconfig_key_checkbox.setChecked(false);
        mconfig_key_checkbox.setOnCheckedChangeListener(this);
        isKeyChecked = true;
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setTitle(R.string.action_setup);
    }

    private void setViewClickListeners() {
        this.mSendDataPackets.setOnClickListener(this);
    }

    /**
     * Sends only after checkNetwork confirms Wi-Fi; if sending throws, isTransmitting is cleared
     * so that the next click tries to start again.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.config_start_button) {
                if (checkNetwork("bUTTON")) {
                    try {
                        sendPacketData();
                    } catch (Exception e) {
                        isTransmitting = false;
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG,"No internet");
                }

        }

    }

    /**
     * When idle, this keeps the screen on, marks the activity as transmitting, relabels the button
     * as stop and starts the library; when already transmitting, the same click stops instead.
     * isTransmitting is set before the config is built, so the stopPacketData call on a build
     * failure really resets the screen and button.
     */
    private void sendPacketData() throws Exception {
        if (!isTransmitting) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.isTransmitting = true;
            mSendDataPackets.setText(getResources().getString(R.string.stop_label));
            try {
                this.firstConfig = getFirstTimeConfigInstance(this);

            } catch (Exception e) {
              e.printStackTrace();
              // Nothing is sent: the screen and the button go back to their stopped state.
              stopPacketData();
              return;
            }
            this.firstConfig.transmitSettings();
            mSendDataPackets.setBackgroundResource(R.drawable.selection_focus_btn);
            mconfigProgress.setVisibility(View.VISIBLE);
        } else if (this.firstConfig != null) {
            stopPacketData();
        }
    }

    /**
     * Does work only while isTransmitting, so later calls from onStop or the handler after a stop
     * do nothing. Any exception during the reset is printed and swallowed, so the caller carries
     * on.
     */
    private void stopPacketData() {
        if (isTransmitting) {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isTransmitting = false;
                mSendDataPackets.setText(getResources().getString(R.string.start_label));
               mSendDataPackets.setBackgroundResource(R.drawable.selection);
                if (mconfigProgress != null) {
                    mconfigProgress.setVisibility(View.INVISIBLE);
                }
                firstConfig.stopTransmitting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new FirstTimeConfig for each start from the current fields: the SSID is trimmed,
     * but the password is passed as typed, so its leading and trailing spaces are kept. This
     * activity is the listener, so the library reports back through onFirstTimeConfigEvent.
     */
    private FirstTimeConfig getFirstTimeConfigInstance(
            FirstTimeConfigListener listener) throws Exception {
        String ssid = mSSIDInputField.getText().toString().trim();
        String password = mPasswordInputField.getText().toString();
        byte[] keyBytes = null;
        if (isKeyChecked) {
            this.encryptionKey = "smartconfigAES16";
            // The fixed key is 16 characters long, so this branch always yields key bytes; a key
            // of any other length would leave keyBytes null.
            if (this.encryptionKey.length() == 16) {
                keyBytes = this.encryptionKey.getBytes();
            }
        }

        return new FirstTimeConfig(
                listener, password, keyBytes,
                this.getWiFiManagerInstance().getGatewayIpAddress(), ssid,
                "CC3000");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!CCX300Utils.isScreenXLarge(getApplicationContext())) {
            return;
        }
    }



    /**
     * When the supplicant reports a disconnect, both fields are cleared. When the network state
     * reaches CONNECTED, the SSID is written without its surrounding quotes and locked, and the
     * gateway is filled in.
     */
    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if (!connected) {
                    if (!sIsNetworkAlertVisible) {
                        getWiFiManagerInstance().isWifiConnected();
                    }
                    mSSIDInputField.setText("");
                    mGateWayIPInputField.setText("");
                }
            }
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                info.getType();
                NetworkInfo.DetailedState detailedState = info.getDetailedState();
                if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                    isNetworkConnecting = true;
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    mSSIDInputField.setText(CC3XWifiManager.removeSSIDQuotes(connectionInfo.getSSID()));
                    mSSIDInputField.setEnabled(false);
                    mSSIDInputField.setFocusable(false);
                    mSSIDInputField.setFocusableInTouchMode(false);

                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    int ipAddress = dhcpInfo.gateway;
                    // DhcpInfo.gateway stores the first octet in the lowest byte, so the bytes are
                    // read from low to high; for example 0x0101A8C0 yields 0xC0, 0xA8, 0x01 and
                    // 0x01, printed as 192.168.1.1. Locale.US keeps the digits ASCII.
                    String ipString = String.format(Locale.US, "%d.%d.%d.%d",
                            (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                            (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                    mGateWayIPInputField.setText(ipString);
                }
            }
        }
    };


    /**
     * Each event is turned into a handler message instead of touching views here, so the dialogs
     * run on the main thread. If e is null, the catch absorbs the NullPointerException from
     * printStackTrace. An event outside these three cases sends nothing and leaves transmission
     * running.
     */
    @Override
    public void onFirstTimeConfigEvent(FtcEvent ftcEvent, Exception e) {
        try {
            e.printStackTrace();
        } catch (Exception ignored) {
        }
        switch (ftcEvent) {
            case FTC_SUCCESS: {
                handler.sendEmptyMessage(CC3XDialogManager.DIALOG_SUCCESS);
                break;
            }
            case FTC_ERROR: {
                handler.sendEmptyMessage(CC3XDialogManager.DIALOG_FAILURE);
                break;
            }
            case FTC_TIMEOUT: {
                handler.sendEmptyMessage(CC3XDialogManager.DIALOG_TIMEOUT);
                break;
            }
        }

    }

    /**
     * All three show methods share one lazily created CC3XDialogManager and differ only in the id
     * passed from the handler.
     */
    private void showConnectionTimedOut(int dialogId) {
        if (mCC3xDialogManager == null) {
            mCC3xDialogManager = new CC3XDialogManager(this);
        }
        mCC3xDialogManager.showCustomAlertDialog(dialogId);
    }

    private void showFailureAlert(int dialogId) {
        if (mCC3xDialogManager == null) {
            mCC3xDialogManager = new CC3XDialogManager(this);
        }
        mCC3xDialogManager.showCustomAlertDialog(dialogId);
    }

    private void showConnectionSuccess(int dialogId) {
        if (mCC3xDialogManager == null) {
            mCC3xDialogManager = new CC3XDialogManager(this);
        }
        mCC3xDialogManager.showCustomAlertDialog(dialogId);
    }

    /**
     * Warns again on return to the screen when no dialog is up, no connection has been seen and
     * Wi-Fi is down. The dialog shown here does not set sIsNetworkAlertVisible, so the timer may
     * still show its own.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!sIsNetworkAlertVisible) {
            if (!isNetworkConnecting) {
                if (!getWiFiManagerInstance().isWifiConnected()) {
                    DialogUtils.showErrorDialog(this, ErrorTypes.NO_INTERNET, getString(R.string.app_name));
                }
            }
            sIsNetworkAlertVisible = false;
        }


    }

    /**
     * Stops transmission once the screen is no longer visible, which also clears the
     * keep-screen-on flag.
     */
    protected void onStop() {
        super.onStop();
        stopPacketData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showAboutUsScreen() {

    }

    /**
     * Checked shows the password as plain text; unchecked masks it.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


        if (isChecked) {
            mPasswordInputField.setTransformationMethod(new HideReturnsTransformationMethod());
        } else {
            mPasswordInputField.setTransformationMethod(new PasswordTransformationMethod());

        }

    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Acts only when the key box is checked: it enables the start button when the encryption key
     * is exactly 16 characters, and otherwise disables it and dims it to alpha 150 of 255. When
     * the box is unchecked, the button is left as it is.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {




        if (mconfig_key_checkbox.isChecked()) {
            encryptionKeyLength = encryptionKey
                    .length();
            if (encryptionKeyLength == 16) {
                mSendDataPackets.setEnabled(true);
                mSendDataPackets.getBackground().setAlpha(255);
            } else {
                mSendDataPackets.setEnabled(false);
                mSendDataPackets.getBackground().setAlpha(150);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    // Periodically shows the no-internet dialog while Wi-Fi is disconnected
    void scheduleNetworkCheck() {
        // The first run comes after 1 second, then one every 1000*60*3 = 180000 ms, that is every
        // three minutes. The task runs on the timer's own thread, so it moves to the UI thread
        // through runOnUiThread before showing a dialog.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CC3XConfigActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!sIsNetworkAlertVisible) {
                            if (!getWiFiManagerInstance().isWifiConnected()) {
                                DialogUtils.showErrorDialog(CC3XConfigActivity.this, ErrorTypes.NO_INTERNET, getString(R.string.app_name));
                            }
                        }
                    }
                });

            }
        }, 1000, (1000 * 60 * 3));
    }

    /**
     * Undoes what onCreate started by cancelling the timer and unregistering the receiver. The
     * static flag is reset so that a later instance does not believe a dialog is still showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sIsNetworkAlertVisible = false;
        timer.cancel();
        unregisterReceiver(wifiStateReceiver);
    }

    /**
     * The last alert built by onCreateDialog, kept so that a repeat call can dismiss it first.
     */
    private AlertDialog alert = null;

    /**
     * Dismisses any earlier alert. For NO_NETWORK_DIALOG_ID it then builds and shows the alert
     * itself and marks it visible until OK is pressed; the later setCancelable(false) overrides
     * the earlier true. The method returns whatever the base class gives, not the alert shown
     * here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        try {
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
        } catch (Exception ignore) {
        }
        if (id == NO_NETWORK_DIALOG_ID) {
            sIsNetworkAlertVisible = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true)
                    .setTitle(getResources().getString(R.string.alert_cc3x_title))
                    .setMessage(getResources().getString(R.string.alert_no_network_title))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sIsNetworkAlertVisible = false;
                        }
                    });
            alert = builder.create();
            alert.show();
        }
        return super.onCreateDialog(id);
    }


}
