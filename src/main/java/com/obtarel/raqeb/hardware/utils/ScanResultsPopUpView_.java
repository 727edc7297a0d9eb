/*
 * Builds a ScanResultsPopUpView from code and routes several of its methods onto the UI thread.
 * During construction it creates the preferences helper and registers itself with its own
 * view-change notifier. build() then forces onFinishInflate, which inflates
 * scan_results_pop_up_view once and fires the notifier. onViewChanged stores the list, buttons,
 * loader, password views and checkbox in the parent's fields. It also binds the rescan and OK
 * buttons and then calls bindViews. The parent's showMessage, resetView, showPasswordPrompt,
 * connectToNetwork and startScan are each wrapped so their bodies are handed to the UI-thread
 * executor rather than run on the caller's thread.
 */
package com.obtarel.raqeb.hardware.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtarel.raqeb.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanResultsPopUpView_ extends ScanResultsPopUpView
    implements HasViews, OnViewChangedListener {

    /**
     * Keeps onFinishInflate from inflating the layout a second time.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ScanResultsPopUpView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Calling onFinishInflate here is what loads the layout and binds the views for an instance
     * created in code.
     */
    public static ScanResultsPopUpView build(Context context) {
        ScanResultsPopUpView_ instance = new ScanResultsPopUpView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.scan_results_pop_up_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // The preferences helper is assigned during construction, so it is available before the
        // layout is inflated and before bindViews runs.
        sharedPreferencesInterface = new SharedPreferencesInterface_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null. That is why the buttons are
        // null-checked before their listeners are attached.
        scanResultsList = (ListView) hasViews.internalFindViewById(R.id.scan_results_pop_up_list);
        okButton = (Button) hasViews.internalFindViewById(R.id.scan_results_pop_up_bottons_ok_button);
        rescanButton = (Button) hasViews.internalFindViewById(R.id.scan_results_pop_up_bottons_rescan_button);
        loader = (ProgressBar) hasViews.internalFindViewById(R.id.scan_results_pop_up_loader);
        passwordLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.scan_results_pop_up_password_layout);
        passwordEditText = (EditText) hasViews.internalFindViewById(R.id.scan_results_pop_up_pas_edittext);
        scanCheckBox = (CheckBox) hasViews.internalFindViewById(R.id.scan_checkbox);
        // Rescan triggers rescan() and OK triggers dismissPopup(); neither handler is attached if
        // its button was not found.
        if (rescanButton != null) {
            rescanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanResultsPopUpView_.this.rescan();
                }
            });
        }
        if (okButton != null) {
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanResultsPopUpView_.this.dismissPopup();
                }
            });
        }
        this.bindViews();
    }

    @Override
    void showMessage(final String s) {
        // The work is handed to the UI-thread executor with an empty id and a zero delay, so the
        // parent's view updates run on the main thread whatever thread calls this.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Qualifying super with the class name reaches the parent's implementation from
                // inside the anonymous Runnable; an unqualified call would re-enter this override.
                ScanResultsPopUpView_ .super.showMessage(s);
            }
        }, 0L);
    }

    @Override
    void resetView() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScanResultsPopUpView_ .super.resetView();
            }
        }, 0L);
    }

    @Override
    void showPasswordPrompt(final String password) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScanResultsPopUpView_ .super.showPasswordPrompt(password);
            }
        }, 0L);
    }

    @Override
    void connectToNetwork(final String password) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The password is captured as a final parameter so the Runnable can still read it
                // when it runs later.
                ScanResultsPopUpView_ .super.connectToNetwork(password);
            }
        }, 0L);
    }

    @Override
    void startScan() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScanResultsPopUpView_ .super.startScan();
            }
        }, 0L);
    }

}
