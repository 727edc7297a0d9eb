/*
 * Runs access point provisioning of a device as a small state machine. The user picks the device's
 * network and the home router through ScanResultsPopUpView. startConfiguration then checks the
 * input, sets configuring and calls connectToNetwork for the device. Once the phone has joined,
 * sendConfiguration posts the form on a background thread and, on HTTP 200, sets profileSent and
 * calls connectToNetwork again for the router. When the phone can't join by itself, the Wi-Fi
 * settings open and handleDeviceResult or handleRouterResult carry the flow on. Success, errors
 * and setToReady all end in applyReady, which clears configuring.
 */
package com.obtarel.raqeb.hardware_ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.ccx3000.CC3XWifiManager;
import com.obtarel.raqeb.hardware.utils.Device;
import com.obtarel.raqeb.hardware.utils.Popup;
import com.obtarel.raqeb.hardware.utils.RecentDeviceListAdapter;
import com.obtarel.raqeb.hardware.utils.ScanResultsPopUpView;
import com.obtarel.raqeb.hardware.utils.ScanResultsPopUpView_;
import com.obtarel.raqeb.hardware.utils.SecurityType;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import org.androidannotations.api.BackgroundExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Configuration tab, access point provisioning: the phone joins the device's access point, sends
 * it the home network (SSID, security, password) and a name over HTTP at the address in the
 * preferences, then joins the home network again.
 */
public class DeviceConfiguration extends PopupFragment {

    /**
     * Request codes for the Wi-Fi settings screen: 4 when the router must be joined after the
     * profile was sent, 44 when the device's access point must be joined first.
     */
    static final int REQUEST_ROUTER_NETWORK = 4;
    static final int REQUEST_DEVICE_NETWORK = 44;
    static final String PROFILE_PATH = "/profile";
    /**
     * Used for both the connect and the read of the POST, so an unreachable device fails after
     * about 10 seconds for each.
     */
    private static final int TIMEOUT_MS = 10000;

    SharedPreferencesInterface_ prefs;
    Button tab_device_configuration_start_button;
    EditText deviceNameEditText;
    RelativeLayout deviceNameLayout;
    RelativeLayout connectionLayout;
    RelativeLayout devicePickLayout;
    TextView devicePickLabel;
    TextView bssidText;
    ImageView devicePickImage;
    RelativeLayout loaderLayout;
    TextView loaderLabel;
    RelativeLayout routerLayout;
    TextView tab_device_configuration_router_device_pick_label;
    RelativeLayout routerPickLayout;
    ImageView routerPickImage;
    TextView deviceConnectionText;
    RelativeLayout iotUuidLayout;
    EditText iotUuidNameEditText;
    CheckBox passwordCheckBox;
    RelativeLayout tab_device_configuration_password_check_layout;
    EditText passwordCheckEditText;

    private Device device;
    /**
     * Password of the device's own access point; stays empty unless the device was picked from the
     * scan with a password.
     */
    private String devicePassword = "";
    private String routerSsid;
    private String routerBssid;
    private SecurityType routerSecurity = SecurityType.OPEN;
    private String routerPassword = "";
    private String deviceName;
    /**
     * True from a passed startConfiguration until applyReady; it blocks a second start and makes
     * connectToNetwork and the settings results ignore late calls.
     */
    private boolean configuring;
    /**
     * False until the device accepts the profile, true after; it decides which network
     * connectToNetwork is joining and which request code the settings screen gets.
     */
    private boolean profileSent;

    void updateViews() {
        loaderLayout.setVisibility(View.GONE);
        iotUuidLayout.setVisibility(View.GONE);
        routerLayout.setVisibility(View.GONE);
        deviceNameLayout.setVisibility(View.GONE);
        tab_device_configuration_password_check_layout.setVisibility(View.GONE);
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPasswordVisible(isChecked);
            }
        });
        setPasswordVisible(false);
        // With no device yet, takes the one already chosen in MainActivity, so a device picked on
        // the devices tab shows up here.
        if (device == null && getActivity() instanceof MainActivity) {
            device = ((MainActivity) getActivity()).getSelectedDevice();
        }
        if (device != null) {
            onDeviceSelected(0, device.bssid);
        }
        // Restores an earlier router choice after the views are bound again.
        if (routerSsid != null) {
            onDeviceSelected(1, routerBssid);
        }
        // false resets progress and configuring but keeps the chosen device and router.
        setToReady(false);
    }

    /**
     * A device chosen in the devices tab.
     */
    public void selectDevice(Device device) {
        this.device = device;
        // A device from the list carries no access point password, so any earlier one is dropped.
        devicePassword = "";
        onDeviceSelected(0, device.bssid);
    }

    void pickDevice() {
        ScanResultsPopUpView_.build(getActivity()).show(true, new ScanResultsPopUpView.NetworkPickListener() {
            @Override
            public void onNetworkPicked(String ssid, String bssid, SecurityType security, String password) {
                // The SSID serves as the first name; the user can change it in the name field.
                device = new Device(ssid, ssid, bssid, security);
                devicePassword = password;
                onDeviceSelected(0, bssid);
            }
        });
    }

    void pickRouter() {
        ScanResultsPopUpView_.build(getActivity()).show(false, new ScanResultsPopUpView.NetworkPickListener() {
            @Override
            public void onNetworkPicked(String ssid, String bssid, SecurityType security, String password) {
                routerSsid = ssid;
                routerBssid = bssid;
                // Security is stored before onDeviceSelected so that setPasswordCheck shows or
                // hides the password row for this network.
                routerSecurity = security;
                routerPassword = password;
                onDeviceSelected(1, bssid);
            }
        });
    }

    /**
     * Shows the chosen network: fromRouter 1 for the home router, 0 for the device's access point
     * (with its BSSID).
     */
    void onDeviceSelected(int fromRouter, String bssid) {
        if (getView() == null) {
            return;
        }
        if (fromRouter == 1) {
            tab_device_configuration_router_device_pick_label.setText(routerSsid);
            setPasswordCheck(false, routerPassword);
        } else if (device != null) {
            devicePickLabel.setText(device.ssid);
            bssidText.setText(bssid);
            // Only fills an empty name field, so a name the user typed survives picking the device
            // again.
            if (deviceNameEditText.getText().length() == 0) {
                deviceNameEditText.setText(device.name);
            }
            showConfigurationPanel();
        }
    }

    void showConfigurationPanel() {
        if (getView() == null) {
            return;
        }
        routerLayout.setVisibility(View.VISIBLE);
        deviceNameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The router's password row, shown for a network with security, filled with password.
     */
    void setPasswordCheck(Boolean checked, String password) {
        if (getView() == null) {
            return;
        }
        // Example: a router picked as WPA shows the row with the password from the scan dialog,
        // while an OPEN one hides it.
        tab_device_configuration_password_check_layout.setVisibility(
                routerSecurity == SecurityType.OPEN ? View.GONE : View.VISIBLE);
        passwordCheckEditText.setText(password);
        // When the box was checked, unchecking it fires the listener set in updateViews, which
        // masks the password again.
        passwordCheckBox.setChecked(checked);
    }

    void setPasswordVisible(Boolean visible) {
        if (getView() == null) {
            return;
        }
        passwordCheckEditText.setTransformationMethod(visible
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
    }

    void startConfiguration() {
        if (configuring) {
            return;
        }
        if (device == null) {
            showError(getString(R.string.hw_error_no_device));
            return;
        }
        if (TextUtils.isEmpty(routerSsid)) {
            showError(getString(R.string.hw_error_no_network));
            return;
        }
        // Reads the field, so a password edited after the scan dialog is the one sent.
        routerPassword = passwordCheckEditText.getText().toString();
        if (routerSecurity != SecurityType.OPEN && routerPassword.isEmpty()) {
            showError(getString(R.string.hw_error_no_password));
            return;
        }
        // Example: a name made only of spaces trims to empty, and the device's stored name is
        // used.
        deviceName = deviceNameEditText.getText().toString().trim();
        if (deviceName.isEmpty()) {
            deviceName = device.name;
        }
        configuring = true;
        profileSent = false;
        showProgress();
        onStatusChanged(R.string.hw_status_connecting_device);
        // First leg: profileSent is false, so a successful join leads to sendConfiguration.
        connectToNetwork(device.ssid, device.securityType, devicePassword);
    }

    /**
     * Joins the device's access point (before the profile is sent) or the router (after); when the
     * phone can't join by itself the Wi-Fi settings open and the result comes back as 44 or 4.
     */
    void connectToNetwork(String ssid, SecurityType security, String password) {
        // Stops when the view is gone or the run has already ended, for example after an error.
        if (getView() == null || !configuring) {
            return;
        }
        if (joinNetwork(ssid, security, password)) {
            if (profileSent) {
                showSuccess();
            } else {
                sendConfiguration();
            }
        } else {
            showMessage(getString(R.string.hw_join_network_manually, ssid));
            // The request code follows profileSent, so the return from settings reaches the
            // matching step.
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),
                    profileSent ? REQUEST_ROUTER_NETWORK : REQUEST_DEVICE_NETWORK);
        }
    }

    private boolean joinNetwork(String ssid, SecurityType security, String password) {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain SSID inside double quotes, so home becomes "home"; the
        // WPA and WEP keys are quoted the same way as text passphrases.
        config.SSID = "\"" + ssid + "\"";
        if (security == SecurityType.WPA) {
            config.preSharedKey = "\"" + password + "\"";
        } else {
            // Open and WEP networks use no key management; for WEP the key goes in slot 0, which
            // is also set as the key to send with.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (security == SecurityType.WEP) {
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
            }
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork gives -1 on failure; a network counts as joined only when it was added and
        // enabled, and enableNetwork with true disables the other networks so the phone moves to
        // this one.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    void handleDeviceResult(int resultCode, Intent data) {
        if (!configuring || device == null) {
            return;
        }
        // Continues only when the phone is now on the device's SSID, whatever the settings screen
        // returned; otherwise the run ends with an error.
        if (device.ssid.equals(new CC3XWifiManager(getActivity()).getCurrentSSID())) {
            sendConfiguration();
        } else {
            showError(getString(R.string.hw_error_not_on_device_network, device.ssid));
        }
    }

    void handleRouterResult(int resultCode, Intent data) {
        // Once the profile is sent, the return from settings counts as success; the current
        // network is not compared here.
        if (configuring) {
            showSuccess();
        }
    }

    /**
     * Sends the home network and the name to the device on a background thread.
     */
    private void sendConfiguration() {
        // The application context outlives the fragment, so the background task can still load
        // strings after the fragment is detached.
        final Context context = getActivity().getApplicationContext();
        final String url = prefs.deviceAddress().get() + PROFILE_PATH;
        // The saved entry takes the chosen name together with the device's SSID, BSSID and
        // security.
        final Device configured = new Device(deviceName, device.ssid, device.bssid, device.securityType);
        final String body;
        try {
            // Form-encoded body; URLEncoder turns a space into +, so the SSID My Home with WPA
            // gives ssid=My+Home&security=WPA&password=...&name=...
            body = "ssid=" + URLEncoder.encode(routerSsid, "UTF-8")
                    + "&security=" + routerSecurity.name()
                    + "&password=" + URLEncoder.encode(routerPassword, "UTF-8")
                    + "&name=" + URLEncoder.encode(deviceName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            showError(e.toString());
            return;
        }
        onStatusChanged(R.string.hw_status_sending);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread; post blocks until the device answers or a timeout
                    // throws.
                    int code = post(url, body);
                    // Only HTTP 200 counts; any other code ends the run with an error that shows
                    // the code.
                    if (code == HttpURLConnection.HTTP_OK) {
                        profileSent = true;
                        // Stored before the router is joined again, so the device is in the recent
                        // list even if that join fails; an older entry with the same name is
                        // replaced.
                        RecentDeviceListAdapter.add(prefs, configured);
                        onStatusChanged(R.string.hw_status_joining_router);
                        // Second leg: profileSent is now true, so a successful join ends in
                        // showSuccess.
                        connectToNetwork(routerSsid, routerSecurity, routerPassword);
                    } else {
                        showError(context.getString(R.string.hw_error_device_answer, code));
                    }
                } catch (IOException e) {
                    // Timeouts and refused connections end up here, shown with the exception's
                    // message.
                    showError(context.getString(R.string.hw_error_device_unreachable, e.getMessage()));
                }
            }
        });
    }

    private static int post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is written as UTF-8 bytes before getResponseCode waits for the device's
            // answer.
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            return connection.getResponseCode();
        } finally {
            // Disconnects whether the request worked or threw.
            connection.disconnect();
        }
    }

    void showProgress() {
        if (getView() == null) {
            return;
        }
        loaderLayout.setVisibility(View.VISIBLE);
        tab_device_configuration_start_button.setEnabled(false);
    }

    void hideLoader() {
        if (getView() == null) {
            return;
        }
        loaderLayout.setVisibility(View.GONE);
    }

    void onStatusChanged(int stringRes) {
        if (getView() == null) {
            return;
        }
        loaderLabel.setText(stringRes);
        deviceConnectionText.setText(stringRes);
    }

    public void print(String message) {
        if (getView() == null) {
            return;
        }
        deviceConnectionText.setText(message);
    }

    void showMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    void showSuccess() {
        if (getView() == null) {
            return;
        }
        String message = getString(R.string.hw_config_success, deviceName);
        deviceConnectionText.setText(message);
        // Only the left handler does any work: it closes the dialog and clears every field for the
        // next device.
        showPopup(getString(R.string.hw_success_title), message, R.drawable.hw_status_success, null,
                new Popup.PopupListener() {
                    @Override
                    public void onPopupLeftButtonClick() {
                        closeDialog();
                        setToReady(true);
                    }

                    @Override
                    public void onPopupRightButtonClick() {
                    }
                });
        // Ends the run but keeps the fields until the popup's button clears them.
        applyReady(false);
    }

    void showError(String message) {
        if (getView() == null) {
            return;
        }
        deviceConnectionText.setText(message);
        showPopup(getString(R.string.hw_error_title), message, R.drawable.hw_status_error, null, null);
        // Keeps the device and router choices so the user can start again after an error.
        applyReady(false);
    }

    /**
     * Ready for a (new) start; clearFields also forgets the chosen device, router and name.
     */
    public void setToReady(Boolean clearFields) {
        if (getView() == null) {
            return;
        }
        // applyReady has no view check of its own, so every caller checks getView first.
        applyReady(clearFields);
    }

    private void applyReady(boolean clearFields) {
        configuring = false;
        loaderLayout.setVisibility(View.GONE);
        tab_device_configuration_start_button.setEnabled(true);
        // Resets every choice and password to the state before any pick and hides the router and
        // name panels.
        if (clearFields) {
            device = null;
            devicePassword = "";
            routerSsid = null;
            routerBssid = null;
            routerSecurity = SecurityType.OPEN;
            routerPassword = "";
            devicePickLabel.setText(R.string.hw_choose_device);
            bssidText.setText("");
            tab_device_configuration_router_device_pick_label.setText(R.string.hw_choose_network);
            deviceNameEditText.setText("");
            passwordCheckEditText.setText("");
            tab_device_configuration_password_check_layout.setVisibility(View.GONE);
            routerLayout.setVisibility(View.GONE);
            deviceNameLayout.setVisibility(View.GONE);
        }
    }

    void showRouterHelp() {
        showHelpPopup(R.string.hw_help_router);
    }

    void showDeviceHelp() {
        showHelpPopup(R.string.hw_help_device);
    }

    void showDeviceNameHelp() {
        showHelpPopup(R.string.hw_help_device_name);
    }

    void showIotUuidHelp() {
        showHelpPopup(R.string.hw_help_iot_uuid);
    }
}
