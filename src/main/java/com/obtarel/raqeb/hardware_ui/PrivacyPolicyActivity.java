package com.obtarel.raqeb.hardware_ui;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

/**
 * The privacy policy of the device setup: a short text that opens the full policy, held in the
 * app's strings, in a WebView.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    SharedPreferencesInterface_ preferences;
    TextView titleTextView;
    TextView policyTextView;
    WebView policyWebView;
    TextView headerTextView;

    void setupViews() {
        headerTextView.setText(R.string.app_name);
        titleTextView.setText(R.string.hw_privacy_policy_title);
        policyTextView.setText(R.string.hw_privacy_policy_summary);
        policyWebView.loadDataWithBaseURL(null, getString(R.string.hw_privacy_policy_html), "text/html", "utf-8", null);
        policyWebView.setVisibility(View.GONE);
    }

    void onPolicyTextClick() {
        policyWebView.setVisibility(policyWebView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
