/*
 * A settings preference that stores an integer alert threshold and edits it in a dialog holding a
 * single NumberPicker. onCreateDialogView builds the picker, onBindDialogView sets its range to 1
 * to 100 and its current value, and onDialogClosed saves the new value when the user confirms and
 * the change listener accepts it. The first value is either the persisted value or a default taken
 * from the preference XML or DevicesModel.
 */
package com.obtarel.raqeb.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.obtarel.raqeb.model.DevicesModel;

public class ThresholdFragment extends DialogPreference {
    /**
     * Allow wrapping from the first to last value on the selector
     */
    public static final boolean WRAP_SELECTOR_WHEEL = true;
    private static final int MAX_VALUE = 100;
    private static final int MIN_VALUE = 1;
    private static final int STEP = 5;

    private NumberPicker picker;

    private int value;

    public ThresholdFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThresholdFragment(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(final View v) {
        super.onBindDialogView(v);
        final String[] vals = new String[((MAX_VALUE - MIN_VALUE) / STEP) + 1];
        for (int i = 0; i < vals.length; i++)
            vals[i] = Integer.toString(i * STEP);

        // The picker steps one by one through the full 1 to 100 range.
        picker.setMinValue(MIN_VALUE);
        picker.setMaxValue(MAX_VALUE);
        picker.setWrapSelectorWheel(WRAP_SELECTOR_WHEEL);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any number typed into the picker's text field before its
            // value is read.
            picker.clearFocus();
            int newValue = picker.getValue();
            // If a change listener rejects the value, nothing is stored.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // If the XML attribute has no integer value, 1 is used.
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(final boolean restore, final Object defaultValue) {
        int initialValue = DevicesModel.DEFAULT_ALERT_THRESHOLD;
        try {
            if (defaultValue != null) {
                // The default arrives as an Integer; any other type throws, the exception is
                // caught, and the DevicesModel default is kept.
                initialValue = (int) defaultValue;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // When restoring with nothing persisted yet, the value falls back to MIN_VALUE, which is
        // 1.
        setValue(restore ? getPersistedInt(MIN_VALUE) : initialValue);
    }

    /**
     * Each call also writes the value to storage, so the initial setup persists too.
     */
    public void setValue(final int value) {
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }
}
