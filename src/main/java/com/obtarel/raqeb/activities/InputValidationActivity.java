/*
 * Base activity that builds a Saripaar validator over a subclass's annotated fields and shows each
 * failure beside its field.
 */
package com.obtarel.raqeb.activities;

import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Toast;

import com.obtarel.raqeb.adapters.AdapterTextInputLayout;
import com.obtarel.raqeb.misc.validation.SizeMinMax;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;

import java.util.List;

public abstract class InputValidationActivity extends BaseActivity implements Validator.ValidationListener {
    private Validator validator;

    public void hasInputValidation() {
        initValidator(null);
    }

    /**
     * The adapter lets Saripaar validate TextInputEditText values, and a null mode keeps the
     * library default. This activity is the listener, so subclasses implement only
     * onValidationSucceeded. SizeMinMax is registered on the Validator class itself.
     */
    private void initValidator(Validator.Mode validationMode) {
        validator = new Validator(this);
        validator.registerAdapter(TextInputEditText.class, new AdapterTextInputLayout());
        if (validationMode != null)
            validator.setValidationMode(validationMode);
        validator.setValidationListener(this);
        Validator.registerAnnotation(SizeMinMax.class);
    }

    public void hasInputValidation(Validator.Mode validationMode) {
        initValidator(validationMode);
    }

    /**
     * Throws NullPointerException if called before hasInputValidation has created the validator.
     */
    public void beginValidation() {
        validator.validate();
    }

    public Validator getValidator() {
        return validator;
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Every error is shown: field errors go on the input itself, and errors on any other view
        // become a long Toast.
        for (ValidationError error : errors) {
            View view = error.getView();

            String message = error.getCollatedErrorMessage(this);
            // Display error messages
            if (view instanceof TextInputEditText) {
                TextInputEditText textInputEditText = (TextInputEditText) view;
                textInputEditText.setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

}
