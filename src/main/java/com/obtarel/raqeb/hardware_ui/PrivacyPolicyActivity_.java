/*
 * Extends PrivacyPolicyActivity to create its preferences, set its layout and bind its views.
 * onCreate registers the activity on its own notifier, runs the parent's onCreate and then sets
 * activity_privacy_policy. Every setContentView overload fires the notifier, so onViewChanged
 * binds the title, header, policy text and web view, attaches the text click handler and calls
 * setupViews. IntentBuilder_ starts the activity from a context, a platform fragment or a support
 * fragment.
 */
package com.obtarel.raqeb.hardware_ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PrivacyPolicyActivity_
    extends PrivacyPolicyActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so preferences is set when the parent's onCreate
        // executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the view fields are still null during
        // the parent's onCreate and are bound here instead.
        setContentView(R.layout.activity_privacy_policy);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Delegates to the activity's findViewById, which returns null for ids absent from the
        // current content view.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new SharedPreferencesInterface_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Every setContentView overload rebinds the fields, so replacing the content view later
        // reruns onViewChanged and setupViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleTextView = ((TextView) hasViews.internalFindViewById(R.id.privacy_policy_ti_textview));
        policyTextView = ((TextView) hasViews.internalFindViewById(R.id.privacy_policy_textView));
        policyWebView = ((WebView) hasViews.internalFindViewById(R.id.privacy_policy_webview));
        headerTextView = ((TextView) hasViews.internalFindViewById(R.id.privacy_policy_ti_textview_header));
        // Only the policy text gets a click handler, and only if the layout contains it.
        if (policyTextView!= null) {
            policyTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onPolicyTextClick();
                }

            });
        }
        setupViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<PrivacyPolicyActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, by whichever constructor is used; both stay null for the
         * Context constructor.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PrivacyPolicyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PrivacyPolicyActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PrivacyPolicyActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The dispatch order is support fragment, then platform fragment, then an Activity
            // context, so the result returns to whoever asked. A context that is not an Activity
            // can only start the activity, and requestCode is ignored in that case.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The overloads that take an options Bundle exist from API 16 (JELLY_BEAN);
                    // below that, lastOptions is dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        // ActivityCompat passes lastOptions where the platform supports it.
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returned on every path, including the one that gets no result, and built from the
            // builder's context.
            return new PostActivityStarter(context);
        }

    }

}
