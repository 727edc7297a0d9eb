/*
 * Builds a Popup from code by inflating popup_layout into itself and then wiring its child views.
 * The constructor registers the instance with its own view-change notifier. build() then forces
 * onFinishInflate, which inflates the layout once and fires that notifier. onViewChanged runs in
 * response: it looks up each child by id, stores it in the parent's fields and attaches the left
 * and right click handlers. Only after all of this does it call bindViews, so bindViews can rely
 * on the fields already being set.
 */
package com.obtarel.raqeb.hardware.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtarel.raqeb.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Popup_ extends Popup
    implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice if onFinishInflate is called more than once.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public Popup_(Context context) {
        super(context);
        init_();
    }

    /**
     * A view created with new is not inflated from XML, so onFinishInflate is called here
     * explicitly to load the layout and bind the views.
     */
    public static Popup build(Context context) {
        Popup_ instance = new Popup_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.popup_layout, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent's onFinishInflate runs on every call, including calls where the inflate step
        // was skipped.
        super.onFinishInflate();
    }

    private void init_() {
        // The shared current notifier is swapped out briefly so that the registration lands on
        // this instance's own notifier. Restoring the previous one leaves any enclosing object's
        // registration untouched.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field stays null if the inflated layout lacks that id, which is why the click handlers
        // below are attached only to buttons that were found.
        leftButton = (Button) hasViews.internalFindViewById(R.id.popup_leftButton);
        rightButton = (Button) hasViews.internalFindViewById(R.id.popup_rightButton);
        rightButtonLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.popup_right_button_layout);
        text = (TextView) hasViews.internalFindViewById(R.id.popup_text);
        textHeadline = (TextView) hasViews.internalFindViewById(R.id.popup_text_headline);
        statusImage = (ImageView) hasViews.internalFindViewById(R.id.popup_status_image);
        buttonsLayout = (LinearLayout) hasViews.internalFindViewById(R.id.popup_buttons_layout);
        if (leftButton != null) {
            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Popup_.this.onLeftButtonClick();
                }
            });
        }
        if (rightButton != null) {
            rightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Popup_.this.onRightButtonClick();
                }
            });
        }
        // bindViews runs last, after every field and click handler has been assigned.
        this.bindViews();
    }

}
