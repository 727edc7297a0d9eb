/*
 * Runs the SmartConfig tab: the network field starts with the phone's current SSID and can be
 * replaced from a scan popup, a device can be picked the same way, and startConfiguration hands
 * network, password, device name and gateway to a FirstTimeConfig that transmits until it reports
 * to onFirstTimeConfigEvent. running and firstTimeConfig are volatile because that callback may
 * come off the main thread. Every end of a run (Stop, onStop or the device's answer) goes through
 * stopTransmitting. View updates check getView first, so results that arrive after the view is
 * gone are dropped. A success is stored in the recent devices list.
 */
package com.obtarel.raqeb.hardware_ui;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.ccx3000.CC3XWifiManager;
import com.obtarel.raqeb.hardware.utils.Device;
import com.obtarel.raqeb.hardware.utils.RecentDeviceListAdapter;
import com.obtarel.raqeb.hardware.utils.ScanResultsPopUpView;
import com.obtarel.raqeb.hardware.utils.ScanResultsPopUpView_;
import com.obtarel.raqeb.hardware.utils.SecurityType;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

/**
 * SmartConfig tab: sends the home network (the phone's current one or one chosen from the scan),
 * its password and a device name through FirstTimeConfig until the device answers.
 */
public class NewSmartConfigFragment extends PopupFragment implements FirstTimeConfigListener {

    /**
     * Sent as the device name when the name field is blank or only spaces.
     */
    private static final String DEFAULT_DEVICE_NAME = "CC3000";
    /**
     * The text Android reports when the SSID can't be read; refreshViews treats it like no
     * connection and keeps asking the user to choose a network.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    SharedPreferencesInterface_ preferences;
    EditText deviceNameEditText;
    RelativeLayout deviceToConfigureLayout;
    ImageView tab_device_configuration_sc_start_button;
    RelativeLayout deviceNameLayout;
    RelativeLayout configurationKeyLayout;
    RelativeLayout iotUuidLayout;
    EditText iotUuidNameEditText;
    RelativeLayout connectionTextViewLayout;
    ImageView networkPickImage;
    TextView tab_device_configuration_network_to_configure_network_pick_label;
    ImageView devicePickImage;
    TextView devicePickLabel;
    RelativeLayout loaderLayout;
    TextView loaderLabel;
    TextView deviceConnectionLabel;
    CheckBox passwordCheckbox;
    RelativeLayout tab_device_sc_configuration_password_check_layout;
    EditText passwordEditText;
    RelativeLayout scLayout;

    private Device device;
    private String networkSsid;
    private volatile boolean running;
    private volatile FirstTimeConfig firstTimeConfig;
    /**
     * Snapshot of the inputs taken at start, so typing during a run changes neither what is sent
     * nor the name saved on success.
     */
    private String configSsid;
    private String configPassword;
    private String configDeviceName;
    private String configGateway;

    void setupViews() {
        loaderLayout.setVisibility(View.GONE);
        configurationKeyLayout.setVisibility(View.GONE);
        iotUuidLayout.setVisibility(View.GONE);
        passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordEditText.setTransformationMethod(isChecked
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
            }
        });
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Before any network is picked the password row shows with the generic hint, since the
        // cipher name is empty.
        setPasswordCheck(true, "");
        // Takes a device chosen before this tab's views existed; later choices arrive through
        // selectDevice.
        if (getActivity() instanceof MainActivity) {
            device = ((MainActivity) getActivity()).getSelectedDevice();
        }
        refreshViews();
    }

    /**
     * A device chosen in the devices tab.
     */
    public void selectDevice(Device device) {
        this.device = device;
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTransmitting();
    }

    /**
     * Shows the network (the phone's current one until another is chosen) and the chosen device.
     */
    void refreshViews() {
        // Before the view is created or after it is destroyed the bound views can't be used, so
        // nothing is refreshed.
        if (getView() == null) {
            return;
        }
        // The current SSID is read only while no network is set; a picked or read one stays until
        // setToReady(true) clears it. Example: phone on "HomeNet" shows HomeNet, while "<unknown
        // ssid>" leaves networkSsid null and the label shows hw_choose_network, to be tried again
        // on the next refresh.
        if (networkSsid == null) {
            String current = new CC3XWifiManager(getActivity()).getCurrentSSID();
            if (current != null && !current.isEmpty() && !UNKNOWN_SSID.equals(current)) {
                networkSsid = current;
            }
        }
        tab_device_configuration_network_to_configure_network_pick_label.setText(
                networkSsid != null ? networkSsid : getString(R.string.hw_choose_network));
        if (device != null) {
            devicePickLabel.setText(device.ssid);
            // The name is filled only into an empty field, so a name the user typed survives each
            // onResume.
            if (deviceNameEditText.getText().length() == 0) {
                deviceNameEditText.setText(device.name);
            }
        } else {
            devicePickLabel.setText(R.string.hw_choose_device_optional);
        }
    }

    void pickNetwork() {
        // The picked network also brings its password and decides the password row: hidden for
        // OPEN, otherwise shown with the security constant's name in the hint.
        ScanResultsPopUpView_.build(getActivity()).show(false, new ScanResultsPopUpView.NetworkPickListener() {
            @Override
            public void onNetworkPicked(String ssid, String bssid, SecurityType security, String password) {
                networkSsid = ssid;
                passwordEditText.setText(password);
                setPasswordCheck(security != SecurityType.OPEN, security.name());
                refreshViews();
            }
        });
    }

    void pickDevice() {
        ScanResultsPopUpView_.build(getActivity()).show(true, new ScanResultsPopUpView.NetworkPickListener() {
            @Override
            public void onNetworkPicked(String ssid, String bssid, SecurityType security, String password) {
                // The scanned SSID serves as both name and SSID of the device, and here it
                // overwrites the name field, unlike refreshViews which only fills an empty one.
                device = new Device(ssid, ssid, bssid, security);
                deviceNameEditText.setText(ssid);
                refreshViews();
            }
        });
    }

    /**
     * Start, or Stop while sending; an empty network name ends at once with an error.
     */
    void startConfiguration() {
        // The same button starts and stops: while running it stops sending, reports that, and
        // keeps the fields for another try.
        if (running) {
            stopTransmitting();
            print(getString(R.string.hw_sc_stopped));
            setToReady(false);
            return;
        }
        // Null or blank input becomes "", for example "  " gives ""; the run then ends with the
        // no-network error popup and nothing is sent.
        configSsid = networkSsid == null ? "" : networkSsid.trim();
        if (configSsid.isEmpty()) {
            setStatusResId(R.string.hw_error_no_network);
            return;
        }
        // The password is sent as typed, without trimming, so leading and trailing spaces stay in
        // it.
        configPassword = passwordEditText.getText().toString();
        configDeviceName = deviceNameEditText.getText().toString().trim();
        if (configDeviceName.isEmpty()) {
            configDeviceName = DEFAULT_DEVICE_NAME;
        }
        configGateway = new CC3XWifiManager(getActivity()).getGatewayIpAddress();
        // running is set before runConfigurationTask, which transmits only while it is still true;
        // a stop that comes between building the config and transmitting skips the transmit.
        running = true;
        showProgress();
        setStatusMessage(R.string.hw_sc_sending, configSsid);
        runConfigurationTask();
    }

    void runConfigurationTask() {
        try {
            FirstTimeConfig config = new FirstTimeConfig(this, configPassword, null, configGateway,
                    configSsid, configDeviceName);
            // Stored before transmitting so stopTransmitting can reach this config while it sends.
            firstTimeConfig = config;
            if (running) {
                config.transmitSettings();
            }
        } catch (Exception e) {
            // A failure to build or start the config is printed and then handled as FTC_ERROR,
            // which ends in the failure status because running is still true.
            print(e.toString());
            onFirstTimeConfigEvent(FtcEvent.FTC_ERROR, e);
        }
    }

    /**
     * The device's answer, on a background thread: sending stops and the result shows.
     */
    @Override
    public void onFirstTimeConfigEvent(FtcEvent ftcEvent, Exception e) {
        // Events after a stop are ignored, so an answer that comes after the user pressed Stop
        // shows no result.
        if (!running) {
            return;
        }
        // Stopping first clears running, so any further event for this run returns at the check
        // above.
        stopTransmitting();
        switch (ftcEvent) {
            case FTC_SUCCESS:
                // Without a picked device the saved entry uses the device name as its SSID, no
                // BSSID and OPEN security; with a device its SSID, BSSID and security are kept.
                String ssid = device != null ? device.ssid : configDeviceName;
                RecentDeviceListAdapter.add(preferences, new Device(configDeviceName, ssid,
                        device != null ? device.bssid : null, device != null ? device.securityType : SecurityType.OPEN));
                setStatusResId(R.string.hw_sc_success);
                // Only success clears the inputs; timeout and failure keep them so the user can
                // retry.
                setToReady(true);
                break;
            case FTC_TIMEOUT:
                setStatusResId(R.string.hw_sc_timeout);
                setToReady(false);
                break;
            default:
                setStatusResId(R.string.hw_sc_failure);
                setToReady(false);
                break;
        }
    }

    private void stopTransmitting() {
        // running is cleared before the config is stopped, so a callback that follows the stop is
        // ignored.
        running = false;
        // Taking a local copy and nulling the field means a second call finds nothing left to
        // stop.
        FirstTimeConfig config = firstTimeConfig;
        firstTimeConfig = null;
        if (config != null) {
            try {
                config.stopTransmitting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void showProgress() {
        if (getView() == null) {
            return;
        }
        applyProgress(true);
    }

    void hideProgress() {
        if (getView() == null) {
            return;
        }
        applyProgress(false);
    }

    private void applyProgress(boolean visible) {
        loaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // While sending, the start button shows the stop icon and label; otherwise start.
        tab_device_configuration_sc_start_button.setImageResource(visible ? R.drawable.hw_ic_stop : R.drawable.hw_ic_start);
        ((TextView) getView().findViewById(R.id.tab_device_configuration_sc_start_label)).setText(visible ? R.string.stop_label : R.string.start_label);
    }

    void setStatusText(String message) {
        if (getView() == null) {
            return;
        }
        applyStatusText(message);
    }

    void setStatusMessage(int resId, String params) {
        if (getView() == null) {
            return;
        }
        // resId is a format string that takes params, e.g. hw_sc_sending filled with the network
        // name.
        applyStatusText(getString(resId, params));
    }

    /**
     * The same text goes to the loader label and the connection label.
     */
    private void applyStatusText(String message) {
        loaderLabel.setText(message);
        deviceConnectionLabel.setText(message);
    }

    /**
     * The final status of a run: shown in the status line and in a popup.
     */
    void setStatusResId(int statusResId) {
        if (getView() == null) {
            return;
        }
        applyProgress(false);
        String message = getString(statusResId);
        applyStatusText(message);
        // Success is decided by the resource id alone; every other status, no-network included,
        // gets the error title and icon.
        boolean success = statusResId == R.string.hw_sc_success;
        showPopup(getString(success ? R.string.hw_success_title : R.string.hw_error_title), message,
                success ? R.drawable.hw_status_success : R.drawable.hw_status_error, null, null);
    }

    public void print(String message) {
        if (getView() == null) {
            return;
        }
        deviceConnectionLabel.setText(message);
    }

    /**
     * Ready for a new start; clearFields also forgets the chosen device, network and name.
     */
    public void setToReady(Boolean clearFields) {
        if (getView() == null) {
            return;
        }
        applyProgress(false);
        // Only success passes true; Stop, timeout and failure only restore the Start button.
        if (clearFields) {
            device = null;
            networkSsid = null;
            deviceNameEditText.setText("");
            passwordEditText.setText("");
            // With device and network cleared, this refresh shows hw_choose_device_optional and
            // reads the phone's current SSID again.
            refreshViews();
        }
    }

    /**
     * The password row, shown when the network needs one; cipherTypeName goes into its hint.
     */
    void setPasswordCheck(Boolean checkValue, String cipherTypeName) {
        if (getView() == null) {
            return;
        }
        tab_device_sc_configuration_password_check_layout.setVisibility(checkValue ? View.VISIBLE : View.GONE);
        // An empty cipherTypeName gives the generic hint; otherwise the name is placed in
        // hw_network_password_type.
        passwordEditText.setHint(cipherTypeName.isEmpty()
                ? getString(R.string.hw_network_password)
                : getString(R.string.hw_network_password_type, cipherTypeName));
    }

    /**
     * Each help button opens a help popup whose More help button opens the help pages through
     * MainActivity.showHelp.
     */
    void showDeviceNameHelp() {
        showHelpPopup(R.string.hw_help_device_name);
    }

    void showConfigurationKeyHelp() {
        showHelpPopup(R.string.hw_help_configuration_key);
    }

    void showNetworkHelp() {
        showHelpPopup(R.string.hw_help_router);
    }

    void showDeviceHelp() {
        showHelpPopup(R.string.hw_help_sc_device);
    }

    void showPasswordHelp() {
        showHelpPopup(R.string.hw_help_password);
    }
}
