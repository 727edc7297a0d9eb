/*
 * Builds the device-configuration tab on top of DeviceConfiguration and supplies the view plumbing
 * and threading it relies on. During creation it registers itself with its own notifier and sets
 * up the preferences helper. It then inflates the layout, unless the superclass supplies a view,
 * and once the view exists looks up the widgets into the inherited fields. It also attaches click
 * handlers that call the superclass actions, and finally runs updateViews. Several superclass UI
 * methods are overridden to queue their bodies onto the main thread. onActivityResult routes two
 * request codes to the router or device result handlers.
 */
package com.obtarel.raqeb.hardware_ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.SecurityType;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeviceConfiguration_
    extends DeviceConfiguration
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; only listeners registered while it is the current notifier, during
     * onCreate, get the onViewChanged callback when the view is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands here;
        // the previous notifier is kept and restored afterwards so other components created later
        // are not attached to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so prefs is already set and the listener already registered
        // when the superclass's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null while there is no content view, that is before onCreateView or after
     * onDestroyView; the cast is unchecked, so a wrong target type only fails where the result is
     * used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the superclass takes precedence; the fixed layout is inflated only
        // as a fallback, without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.tab_device_configuration, container, false);
        }
        return contentView_;
    }

    /**
     * Drops every view reference once the view is destroyed so the fragment instance does not keep
     * the old view hierarchy alive; they are found again in onViewChanged when a new view is
     * created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        tab_device_configuration_start_button = null;
        deviceNameEditText = null;
        deviceNameLayout = null;
        connectionLayout = null;
        devicePickLayout = null;
        devicePickLabel = null;
        bssidText = null;
        devicePickImage = null;
        loaderLayout = null;
        loaderLabel = null;
        routerLayout = null;
        tab_device_configuration_router_device_pick_label = null;
        routerPickLayout = null;
        routerPickImage = null;
        deviceConnectionText = null;
        iotUuidLayout = null;
        iotUuidNameEditText = null;
        passwordCheckBox = null;
        tab_device_configuration_password_check_layout = null;
        passwordCheckEditText = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new SharedPreferencesInterface_(getActivity());
        // Registers with whichever notifier is current, which onCreate has just set to this
        // instance's own notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the superclass has handled the new view, passing this
        // fragment as the lookup source so internalFindViewById searches contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Callers should obtain instances through this builder so they get this subclass with its
     * bindings rather than the bare DeviceConfiguration.
     */
    public static DeviceConfiguration_.FragmentBuilder_ builder() {
        return new DeviceConfiguration_.FragmentBuilder_();
    }

    /**
     * Binds all widget fields first, then attaches click handlers, then calls updateViews, so
     * updateViews can rely on the fields being set; any id missing from the layout leaves its
     * field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        tab_device_configuration_start_button = ((Button) hasViews.internalFindViewById(R.id.tab_device_configuration_start_button));
        deviceNameEditText = ((EditText) hasViews.internalFindViewById(R.id.tab_device_configuration_device_name_edittext));
        deviceNameLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_device_name_layout));
        connectionLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.textViewConnectionTextView));
        devicePickLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_device_to_configure_device_pick_layout));
        devicePickLabel = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_device_to_configure_device_pick_label));
        bssidText = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_device_to_configure_bssid));
        devicePickImage = ((ImageView) hasViews.internalFindViewById(R.id.tab_device_configuration_device_to_configure_device_pick_image));
        loaderLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_laoder_layout));
        loaderLabel = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_laoder_label));
        routerLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_router_layout));
        tab_device_configuration_router_device_pick_label = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_router_device_pick_label));
        routerPickLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_router_device_pick_layout));
        routerPickImage = ((ImageView) hasViews.internalFindViewById(R.id.tab_device_configuration_router_device_pick_image));
        deviceConnectionText = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_device_connection));
        iotUuidLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_iot_uuid_layout));
        iotUuidNameEditText = ((EditText) hasViews.internalFindViewById(R.id.tab_device_configuration_iot_uuid_name_edittext));
        passwordCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.tab_device_configuration_password_checkbox));
        tab_device_configuration_password_check_layout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_password_check_layout));
        passwordCheckEditText = ((EditText) hasViews.internalFindViewById(R.id.tab_device_configuration_password_check_edittext));
        // These four help and info buttons are needed only to attach click handlers, so they stay
        // local instead of becoming fields.
        View view_tab_device_configuration_router_question_button = hasViews.internalFindViewById(R.id.tab_device_configuration_router_question_button);
        View view_tab_device_configuration_device_to_configure_question_button = hasViews.internalFindViewById(R.id.tab_device_configuration_device_to_configure_question_button);
        View view_tab_device_configuration_device_name_question_button = hasViews.internalFindViewById(R.id.tab_device_configuration_device_name_question_button);
        View view_tab_device_configuration_iot_uuid_button = hasViews.internalFindViewById(R.id.tab_device_configuration_iot_uuid_button);
        // Each handler is attached only if the view was found; a missing view silently gets no
        // handler instead of throwing.
        if (view_tab_device_configuration_router_question_button!= null) {
            view_tab_device_configuration_router_question_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceConfiguration_.this.showRouterHelp();
                }

            });
        }
        if (view_tab_device_configuration_device_to_configure_question_button!= null) {
            view_tab_device_configuration_device_to_configure_question_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceConfiguration_.this.showDeviceHelp();
                }

            });
        }
        if (view_tab_device_configuration_device_name_question_button!= null) {
            view_tab_device_configuration_device_name_question_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceConfiguration_.this.showDeviceNameHelp();
                }

            });
        }
        if (tab_device_configuration_start_button!= null) {
            tab_device_configuration_start_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceConfiguration_.this.startConfiguration();
                }

            });
        }
        if (devicePickLayout!= null) {
            devicePickLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceConfiguration_.this.pickDevice();
                }

            });
        }
        if (routerPickLayout!= null) {
            routerPickLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceConfiguration_.this.pickRouter();
                }

            });
        }
        if (view_tab_device_configuration_iot_uuid_button!= null) {
            view_tab_device_configuration_iot_uuid_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DeviceConfiguration_.this.showIotUuidHelp();
                }

            });
        }
        // Called last so the superclass can adjust the freshly bound widgets.
        updateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first; only request code 4 (router) and 44 (device) are
        // routed here, and other codes fall through with no further handling.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                handleRouterResult(resultCode, data);
                break;
            case 44:
                handleDeviceResult(resultCode, data);
                break;
        }
    }

    /**
     * The superclass body is queued on the main thread with no delay instead of running on the
     * caller's thread, so background code may call this; the same wrapping is used by the
     * overrides below.
     */
    @Override
    void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.showProgress();
            }

        }
        , 0L);
    }

    @Override
    void showMessage(final String message) {
        // Parameters are final because the anonymous Runnable captures them for the deferred call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.showMessage(message);
            }

        }
        , 0L);
    }

    @Override
    public void setToReady(final Boolean clearFields) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.setToReady(clearFields);
            }

        }
        , 0L);
    }

    @Override
    public void closeDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.closeDialog();
            }

        }
        , 0L);
    }

    @Override
    void connectToNetwork(final String ssid, final SecurityType security, final String password) {
        // Network name, security type and password are handed to the superclass unchanged, only
        // moved onto the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.connectToNetwork(ssid, security, password);
            }

        }
        , 0L);
    }

    @Override
    void showConfigurationPanel() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.showConfigurationPanel();
            }

        }
        , 0L);
    }

    @Override
    void setPasswordVisible(final Boolean visible) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.setPasswordVisible(visible);
            }

        }
        , 0L);
    }

    @Override
    public void print(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.print(message);
            }

        }
        , 0L);
    }

    @Override
    void showError(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.showError(message);
            }

        }
        , 0L);
    }

    @Override
    void hideLoader() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.hideLoader();
            }

        }
        , 0L);
    }

    @Override
    void showSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.showSuccess();
            }

        }
        , 0L);
    }

    @Override
    void setPasswordCheck(final Boolean checked, final String password) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.setPasswordCheck(checked, password);
            }

        }
        , 0L);
    }

    @Override
    void onDeviceSelected(final int fromRouter, final String bssid) {
        // Both the router flag and the bssid string are forwarded as received; their meaning is
        // decided by the superclass.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.onDeviceSelected(fromRouter, bssid);
            }

        }
        , 0L);
    }

    @Override
    void onStatusChanged(final int stringRes) {
        // Receives a string resource id rather than text, forwarded unchanged to the superclass on
        // the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DeviceConfiguration_.super.onStatusChanged(stringRes);
            }

        }
        , 0L);
    }

    /**
     * Fragment builder whose inherited args bundle collects arguments before build.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<DeviceConfiguration_.FragmentBuilder_, DeviceConfiguration>
    {


        @Override
        public DeviceConfiguration build() {
            // Always creates the subclass so the view bindings and main-thread wrappers above are
            // in place, then attaches the collected arguments.
            DeviceConfiguration_ fragment_ = new DeviceConfiguration_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
