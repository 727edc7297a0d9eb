/*
 * Lets the Saripaar validation library read a TextInputEditText: the field's current text is
 * handed back as a String for the validation rules to check.
 */
package com.obtarel.raqeb.adapters;

import android.support.design.widget.TextInputEditText;

import com.mobsandgeeks.saripaar.adapter.ViewDataAdapter;
import com.mobsandgeeks.saripaar.exception.ConversionException;

/**
 * Add-On class to support custom text layout
 *
 */
public class AdapterTextInputLayout implements ViewDataAdapter<TextInputEditText, String>{

    @Override
    public String getData(TextInputEditText view) throws ConversionException {
        return view.getText().toString();
    }

}
