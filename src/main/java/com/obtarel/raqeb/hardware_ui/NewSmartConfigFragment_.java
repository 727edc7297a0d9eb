/*
 * Extends NewSmartConfigFragment to create its preferences, bind its views and click handlers, and
 * run selected methods on specific threads. onCreate builds the preferences object and registers
 * this fragment on its own notifier, and onCreateView falls back to tab_new_smart_config.
 * onViewCreated fires the notifier, so onViewChanged assigns every view field, wires the help,
 * start and pick buttons, and then calls setupViews. The overridden status, progress, print,
 * dialog and ready methods re-post the superclass implementation to the main thread, while
 * runConfigurationTask is sent to a background executor. onDestroyView nulls all view fields.
 */
package com.obtarel.raqeb.hardware_ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewSmartConfigFragment_
    extends NewSmartConfigFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Private to this fragment; init_ registers the fragment on it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the static registration in init_ land on onViewChangedNotifier_. init_
        // also runs before super.onCreate, so preferences already exists when the parent's
        // onCreate executes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, which keeps lookups from throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Used only when the superclass's onCreateView returns null.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.tab_new_smart_config, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every field assigned in onViewChanged is reset here, so the fragment holds no part of
        // the destroyed view hierarchy. A new view reassigns them all.
        contentView_ = null;
        deviceNameEditText = null;
        deviceToConfigureLayout = null;
        tab_device_configuration_sc_start_button = null;
        deviceNameLayout = null;
        configurationKeyLayout = null;
        iotUuidLayout = null;
        iotUuidNameEditText = null;
        connectionTextViewLayout = null;
        networkPickImage = null;
        tab_device_configuration_network_to_configure_network_pick_label = null;
        devicePickImage = null;
        devicePickLabel = null;
        loaderLayout = null;
        loaderLabel = null;
        deviceConnectionLabel = null;
        passwordCheckbox = null;
        tab_device_sc_configuration_password_check_layout = null;
        passwordEditText = null;
        scLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Built from getActivity(), so this depends on onCreate running while the fragment is
        // attached.
        preferences = new SharedPreferencesInterface_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Comes after super.onViewCreated, so onViewChanged and setupViews see a fully created
        // content view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts fix the widget type each id must have in the layout. A type mismatch fails
        // here with ClassCastException, while a missing id just leaves the field null.
        deviceNameEditText = ((EditText) hasViews.internalFindViewById(R.id.tab_device_configuration_sc_device_name_edittext));
        deviceToConfigureLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_sc_device_to_configure_layout));
        tab_device_configuration_sc_start_button = ((ImageView) hasViews.internalFindViewById(R.id.tab_device_configuration_sc_start_button));
        deviceNameLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_sc_device_name_layout));
        configurationKeyLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_configuration_key_layout));
        iotUuidLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_iot_uuid_layout));
        iotUuidNameEditText = ((EditText) hasViews.internalFindViewById(R.id.tab_device_configuration_iot_uuid_name_edittext));
        connectionTextViewLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.textViewConnectionTextView));
        networkPickImage = ((ImageView) hasViews.internalFindViewById(R.id.tab_device_configuration_network_to_configure_network_pick_image));
        tab_device_configuration_network_to_configure_network_pick_label = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_network_to_configure_network_pick_label));
        devicePickImage = ((ImageView) hasViews.internalFindViewById(R.id.tab_device_configuration_device_to_configure_device_pick_image));
        devicePickLabel = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_device_to_configure_device_pick_label));
        loaderLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_sc_laoder_layout));
        loaderLabel = ((TextView) hasViews.internalFindViewById(R.id.tab_sc_laoder_label));
        deviceConnectionLabel = ((TextView) hasViews.internalFindViewById(R.id.tab_device_configuration_device_connection));
        passwordCheckbox = ((CheckBox) hasViews.internalFindViewById(R.id.tab_device_sc_configuration_password_checkbox));
        tab_device_sc_configuration_password_check_layout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_sc_configuration_password_check_layout));
        passwordEditText = ((EditText) hasViews.internalFindViewById(R.id.tab_device_sc_configuration_password_check_edittext));
        scLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.tab_device_configuration_sc_layout));
        // The five help buttons are kept only as locals, since they need a click listener but no
        // field.
        View view_tab_device_configuration_sc_device_name_question_button = hasViews.internalFindViewById(R.id.tab_device_configuration_sc_device_name_question_button);
        View view_tab_device_configuration_configuration_key_question_button = hasViews.internalFindViewById(R.id.tab_device_configuration_configuration_key_question_button);
        View view_tab_device_configuration_sc_network_question_button = hasViews.internalFindViewById(R.id.tab_device_configuration_sc_network_question_button);
        View view_tab_device_configuration_sc_device_question_button = hasViews.internalFindViewById(R.id.tab_device_configuration_sc_device_question_button);
        View view_tab_device_sc_configuration_password_check_button = hasViews.internalFindViewById(R.id.tab_device_sc_configuration_password_check_button);
        // Each listener is attached only if its view exists, so a layout without one of these ids
        // still binds.
        if (view_tab_device_configuration_sc_device_name_question_button!= null) {
            view_tab_device_configuration_sc_device_name_question_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showDeviceNameHelp();
                }

            });
        }
        if (view_tab_device_configuration_configuration_key_question_button!= null) {
            view_tab_device_configuration_configuration_key_question_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showConfigurationKeyHelp();
                }

            });
        }
        if (view_tab_device_configuration_sc_network_question_button!= null) {
            view_tab_device_configuration_sc_network_question_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showNetworkHelp();
                }

            });
        }
        if (view_tab_device_configuration_sc_device_question_button!= null) {
            view_tab_device_configuration_sc_device_question_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showDeviceHelp();
                }

            });
        }
        if (view_tab_device_sc_configuration_password_check_button!= null) {
            view_tab_device_sc_configuration_password_check_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showPasswordHelp();
                }

            });
        }
        // The start button and both pick images are fields, so they get their listeners from the
        // fields set above.
        if (tab_device_configuration_sc_start_button!= null) {
            tab_device_configuration_sc_start_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    startConfiguration();
                }

            });
        }
        if (devicePickImage!= null) {
            devicePickImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    pickDevice();
                }

            });
        }
        if (networkPickImage!= null) {
            networkPickImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    pickNetwork();
                }

            });
        }
        // Called last, after all fields and listeners are in place, so setupViews can rely on
        // them.
        setupViews();
    }

    @Override
    void refreshViews() {
        // UiThreadExecutor, with an empty id and zero delay, hands the superclass call to the main
        // thread. The caller does not wait, so code after refreshViews() may run before the
        // refresh does.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches NewSmartConfigFragment's method. Calling
                // refreshViews() here would hit this override and post again endlessly.
                NewSmartConfigFragment_.super.refreshViews();
            }

        }, 0L);
    }

    @Override
    public void print(final String message) {
        // message is captured as final so the posted task prints the value that was passed in.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewSmartConfigFragment_.super.print(message);
            }

        }, 0L);
    }

    @Override
    void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewSmartConfigFragment_.super.showProgress();
            }

        }, 0L);
    }

    @Override
    void setStatusText(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewSmartConfigFragment_.super.setStatusText(message);
            }

        }, 0L);
    }

    @Override
    void setStatusMessage(final int resId, final String params) {
        // Both arguments are captured and forwarded in the same order once the main thread runs
        // the task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewSmartConfigFragment_.super.setStatusMessage(resId, params);
            }

        }, 0L);
    }

    @Override
    void setStatusResId(final int statusResId) {
        // setStatusResId, setStatusText and setStatusMessage all go through the same main-thread
        // posting, so calls made in a row from one thread run in the order they were posted.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewSmartConfigFragment_.super.setStatusResId(statusResId);
            }

        }, 0L);
    }

    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewSmartConfigFragment_.super.hideProgress();
            }

        }, 0L);
    }

    @Override
    public void closeDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // closeDialog is public, as are print and setToReady, yet each one still runs only
                // on the main thread, queued after any tasks already posted.
                NewSmartConfigFragment_.super.closeDialog();
            }

        }, 0L);
    }

    /**
     * clearFields is a boxed Boolean and is passed through unchanged, null included.
     */
    @Override
    public void setToReady(final Boolean clearFields) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewSmartConfigFragment_.super.setToReady(clearFields);
            }

        }, 0L);
    }

    @Override
    void setPasswordCheck(final Boolean checkValue, final String cipherTypeName) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // checkValue is boxed like setToReady's flag and reaches the superclass unchanged,
                // null included.
                NewSmartConfigFragment_.super.setPasswordCheck(checkValue, cipherTypeName);
            }

        }, 0L);
    }

    @Override
    void runConfigurationTask() {
        // Returns at once. The superclass's runConfigurationTask runs on a BackgroundExecutor
        // thread rather than the main thread, with an empty id and serial and no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NewSmartConfigFragment_.super.runConfigurationTask();
                } catch (Throwable e) {
                    // A Throwable escaping the task is passed to the default uncaught exception
                    // handler together with the current worker thread, so it is reported as
                    // uncaught instead of vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Extends the library's FragmentBuilder, which collects arguments into args before build() is
     * called.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, NewSmartConfigFragment>
    {


        @Override
        public NewSmartConfigFragment build() {
            // The builder's args Bundle is set on a new NewSmartConfigFragment_, which is returned
            // as the parent type.
            NewSmartConfigFragment_ fragment_ = new NewSmartConfigFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
