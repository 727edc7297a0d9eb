/*
 * Shows the Wi-Fi scan results in a dialog and reports one pick to a NetworkPickListener. show
 * stores the filter and the listener, opens the dialog and runs startScan, which fills the results
 * list and the adapter side by side so that a list position indexes both. Tapping a row sets
 * selected and shows or hides the password row by the network's security. OK runs dismissPopup,
 * which checks the choice and the password before connectToNetwork closes the dialog and calls the
 * listener. clearResults resets this shared state before each scan.
 */
package com.obtarel.raqeb.hardware.utils;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obtarel.raqeb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks in range in a dialog (only the devices' access points, or all of
 * them), asks for the chosen network's password when it has security and hands the choice to its
 * listener. Build it with ScanResultsPopUpView_.build(context).
 */
public class ScanResultsPopUpView extends RelativeLayout {

    public interface NetworkPickListener {
        void onNetworkPicked(String ssid, String bssid, SecurityType security, String password);
    }

    SharedPreferencesInterface_ sharedPreferencesInterface;
    ListView scanResultsList;
    Button okButton;
    Button rescanButton;
    ProgressBar loader;
    RelativeLayout passwordLayout;
    EditText passwordEditText;
    CheckBox scanCheckBox;

    /**
     * Kept in step with adapter: entry i here is the network shown at list position i, which
     * onItemClick and connectToNetwork rely on.
     */
    private final List<ScanResult> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Index into results of the tapped row; -1 means nothing is chosen, which dismissPopup treats
     * as closing without a pick.
     */
    private int selected = -1;
    private boolean devicesOnly;
    private NetworkPickListener listener;
    /**
     * Set only by show, and dismissPopup and connectToNetwork close it, so OK works only after
     * show has run.
     */
    private Dialog dialog;

    public ScanResultsPopUpView(Context context) {
        super(context);
    }

    void bindViews() {
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice);
        scanResultsList.setAdapter(adapter);
        scanResultsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        scanResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                // fromCapabilities checks for WPA before WEP, so a capabilities string such as
                // [WPA2-PSK-CCMP][ESS] gives WPA and asks for a password, while a string with
                // neither gives OPEN and hides the row.
                if (SecurityType.fromCapabilities(results.get(position).capabilities) == SecurityType.OPEN) {
                    passwordLayout.setVisibility(View.GONE);
                } else {
                    // Empties the field, so a password typed for an earlier row is not carried
                    // over to this one.
                    showPasswordPrompt("");
                }
            }
        });
        scanCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordEditText.setTransformationMethod(isChecked
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
            }
        });
        // Starts with no choice, an empty list and the password row and loader hidden.
        resetView();
    }

    /**
     * Shows the list in a dialog and scans; devicesOnly keeps only the devices' access points.
     */
    public void show(boolean devicesOnly, NetworkPickListener listener) {
        this.devicesOnly = devicesOnly;
        this.listener = listener;
        dialog = new Dialog(getContext());
        dialog.setContentView(this);
        dialog.show();
        startScan();
    }

    void rescan() {
        startScan();
    }

    void startScan() {
        // Empties results and adapter first, so a rescan replaces the list instead of adding
        // duplicates.
        clearResults();
        loader.setVisibility(View.VISIBLE);
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only requests a scan; getScanResults below reads whatever results the manager holds
        // right after the request.
        wifiManager.startScan();
        String prefix = sharedPreferencesInterface.deviceSsidPrefix().get();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                // Networks without an SSID can't be listed by name, so they are left out.
                if (result.SSID == null || result.SSID.isEmpty()) {
                    continue;
                }
                // Keeps a network only when Device.isDeviceSsid agrees with devicesOnly: with true
                // only device access points stay, with false every device access point is dropped.
                if (devicesOnly != Device.isDeviceSsid(result.SSID, prefix)) {
                    continue;
                }
                results.add(result);
                adapter.add(result.SSID);
            }
        }
        loader.setVisibility(View.GONE);
        // An empty list after filtering is reported with a short toast.
        if (results.isEmpty()) {
            showMessage(getContext().getString(R.string.hw_no_networks_found));
        }
    }

    void resetView() {
        clearResults();
    }

    private void clearResults() {
        selected = -1;
        results.clear();
        adapter.clear();
        scanResultsList.clearChoices();
        passwordEditText.setText("");
        passwordLayout.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }

    void showPasswordPrompt(String password) {
        passwordEditText.setText(password);
        passwordLayout.setVisibility(View.VISIBLE);
    }

    void showMessage(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * OK: with no network chosen the dialog just closes; a network with security needs a password.
     */
    void dismissPopup() {
        // With no row chosen, OK closes the dialog and the listener is never called.
        if (selected < 0) {
            dialog.dismiss();
            return;
        }
        String password = passwordEditText.getText().toString();
        // For example, a WEP network with an empty field shows the no-password toast and leaves
        // the dialog open.
        if (SecurityType.fromCapabilities(results.get(selected).capabilities) != SecurityType.OPEN
                && password.isEmpty()) {
            showMessage(getContext().getString(R.string.hw_error_no_password));
            return;
        }
        connectToNetwork(password);
    }

    void connectToNetwork(String password) {
        // Read before dismissing; security is derived again from capabilities, and the password is
        // whatever the field holds.
        ScanResult result = results.get(selected);
        dialog.dismiss();
        if (listener != null) {
            listener.onNetworkPicked(result.SSID, result.BSSID, SecurityType.fromCapabilities(result.capabilities), password);
        }
    }
}
