/*
 * Collects a tank's shape and dimensions on a form and passes them on as a TankTypeModel. The
 * starting model comes from a device extra, an edit extra or a blank model, and initViews copies
 * it into the spinner and text fields. Picking a shape records its index and, through
 * updateLayout, changes the hints, the image and whether the length field is shown. The next
 * button starts annotation-driven validation. On success the fields are written into a model that
 * is either returned to a caller that asked for a result, or forwarded with all incoming extras to
 * AddDeviceActivity.
 */
package com.obtarel.raqeb.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.analytics.AnalyticsEvents;
import com.obtarel.raqeb.misc.helpers.TankTypeHelper;
import com.obtarel.raqeb.misc.validation.SizeMinMax;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.TankTypeModel;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import org.apache.commons.lang3.math.NumberUtils;

public class TankTypeActivity extends InputValidationActivity implements View.OnClickListener {

    private static final String TAG = "TankTypeActivity";
    private AppCompatSpinner spinner;
    private Toolbar toolbar;
    /**
     * The unique constant string to send TankTypeModel using Intent.putExtra(EDIT_TANK_TYPE_DATA).
     */
    public static final String EDIT_TANK_TYPE_DATA = "edit_tank_type_data";
    /**
     * The unique constant string to get result TankTypeModel using Intent.getExtra((EDIT_TANK_TYPE_RESULT)
     */
    public static final String EDIT_TANK_TYPE_RESULT = "edit_tank_type_result";
    private Button nextBtn;
    /**
     * Set in onCreate on every path, and filled back from the form in the result branch of
     * onValidationSucceeded.
     */
    private TankTypeModel tankTypeModel;

    /**
     * Height is checked for emptiness first (sequence 1) and only then against the SizeMinMax rule
     * (sequence 2). Width and length have no NotEmpty rule, and the Order values fix the field
     * order as height, width, length.
     */
    @SizeMinMax(sequence = 2, messageResId = R.string.invalid_input)
    @NotEmpty(sequence = 1, messageResId = R.string.required)
    @Order(1)
    private TextInputEditText heightText;

    @SizeMinMax(messageResId = R.string.invalid_input)
    @Order(2)
    private TextInputEditText widthText;

    @SizeMinMax(messageResId = R.string.invalid_input)
    @Order(3)
    private TextInputEditText lengthText;

    private TextInputLayout lengthTil;
    private ImageView shapeImageView;
    /**
     * Spinner position of the chosen shape, kept current by the item-selected listener. It is 0
     * until the listener first runs, and TankTypeHelper maps it back to a shape parameter on
     * submit.
     */
    private int selectedTankIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tank_type_layout);
        logScreenView(this, "tank_type_screen");
        // The device extra is checked before the edit extra, so if both are present the device's
        // stored tank values win.
        if (getIntent().hasExtra("deviceModel")) {
            DevicesModel deviceModel = (DevicesModel) getIntent().
                    getSerializableExtra("deviceModel");
            tankTypeModel = new TankTypeModel(deviceModel.getTankType(),
                    deviceModel.getTankHeight(),
                    deviceModel.getTankWidth(),
                    deviceModel.getTankLength());
        } else if (getIntent().hasExtra(EDIT_TANK_TYPE_DATA)) {
            tankTypeModel = (TankTypeModel) getIntent().getSerializableExtra(EDIT_TANK_TYPE_DATA);
        } else {
            tankTypeModel = new TankTypeModel();
        }
        initViews();
        // Called only after initViews has bound heightText, widthText and lengthText, the fields
        // that carry validation annotations.
        hasInputValidation();
    }

    private void initViews() {
        shapeImageView = (ImageView) findViewById(R.id.activityTankTypeImageView);
        nextBtn = (Button) findViewById(R.id.activityTankTypeNextBtn);
        heightText = (TextInputEditText) findViewById(R.id.activityTankTypeHeightTxt);
        widthText = (TextInputEditText) findViewById(R.id.activityTankTypeWidthTxt);
        lengthText = (TextInputEditText) findViewById(R.id.activityTankTypeLengthTxt);
        spinner = (AppCompatSpinner) findViewById(R.id.activityTankTypeSpinner);
        lengthTil = (TextInputLayout) findViewById(R.id.activityTankTypeLengthTil);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.tank_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.getBackground().setColorFilter(getResources().getColor(R.color.icons), PorterDuff.Mode.SRC_ATOP);
        spinner.setSelection(0);
        nextBtn.setOnClickListener(this);
        if (tankTypeModel != null) {
            // The saved shape parameter is turned back into a spinner index, overriding the
            // default selection of 0 set just above.
            spinner.setSelection(TankTypeHelper.getIndexFromParameter(tankTypeModel.getTankTypeParameter()));
            // Height is restored whenever it is non-empty, but width and length only when isValid
            // finds a positive number, so a stored "0" leaves those fields blank.
            if (!TextUtils.isEmpty(tankTypeModel.getHeight())) {
                heightText.setText(tankTypeModel.getHeight());
            }
            if (isValid(tankTypeModel.getWidth())) {
                widthText.setText(tankTypeModel.getWidth());
            }
            if (isValid(tankTypeModel.getLength())) {
                lengthText.setText(tankTypeModel.getLength());
            }
        }
        // The listener is attached after the initial selection is made. When it runs for a
        // non-rectangular shape, updateLayout clears lengthText, so a restored length does not
        // survive for those shapes.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                Log.d(TAG, "Position: " + position + " Id:" + id);
                selectedTankIndex = position;
                updateLayout(position);
                // Change the selected item's text color
                TextView selectedTextView = (TextView) parent.getChildAt(0);
                if (selectedTextView != null)
                    selectedTextView.setTextColor(ContextCompat.getColor(TankTypeActivity.this, R.color.icons));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Returns true only for a non-empty string that NumberUtils accepts and whose value is above
     * zero: "2.5" gives true, while "0", "-1", "abc" and "" give false. The catch only logs and
     * falls through to false.
     */
    private boolean isValid(String str) {
        try {
            if (!TextUtils.isEmpty(str) && NumberUtils.isParsable(str)) {
                return Double.parseDouble(str) > 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onValidationSucceeded() {
        // A non-null calling activity means this screen was started for a result, so the edited
        // model is returned with RESULT_OK and the screen closes. Otherwise the flow moves forward
        // to adding a device.
        if (getCallingActivity() != null && tankTypeModel != null) {
            tankTypeModel.setTankTypeParameter(TankTypeHelper.getParameterFromIndex(selectedTankIndex));
            tankTypeModel.setHeight(heightText.getText().toString());
            tankTypeModel.setWidth(widthText.getText().toString());
            tankTypeModel.setLength(lengthText.getText().toString());
            Bundle params = new Bundle();
            params.putString("shape", tankTypeModel.getTankTypeParameter());
            analytics.logEvent(AnalyticsEvents.TANK_SHAPE, params);
            Intent intent = new Intent();
            intent.putExtra(EDIT_TANK_TYPE_RESULT, tankTypeModel);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, AddDeviceActivity.class);
            // Every extra of the incoming intent is copied, so whatever the previous screen passed
            // reaches AddDeviceActivity alongside the new tank data.
            intent.putExtras(getIntent());
            // A fresh local model shadows the field here, so only the shape and the three
            // dimension texts are sent under "tank_type_data".
            TankTypeModel tankTypeModel = new TankTypeModel();
            tankTypeModel.setTankTypeParameter(TankTypeHelper.getParameterFromIndex(selectedTankIndex));
            tankTypeModel.setHeight(heightText.getText().toString());
            tankTypeModel.setWidth(widthText.getText().toString());
            tankTypeModel.setLength(lengthText.getText().toString());
            intent.putExtra("tank_type_data", tankTypeModel);
            Bundle params = new Bundle();
            params.putString("shape", tankTypeModel.getTankTypeParameter());
            analytics.logEvent(AnalyticsEvents.TANK_SHAPE, params);
            startActivity(intent);
        }
    }

    /**
     * Maps a spinner position to the form. Position 0 shows all three fields. Positions 1 to 4
     * hide the length layout and clear its text, so a hidden length is never submitted, and
     * relabel the first two fields as height, diameter, width or length to suit the shape. Any
     * other index leaves the form unchanged.
     */
    private void updateLayout(int index) {
        switch (index) {
            case 0:
                heightText.setHint(R.string.height);
                widthText.setHint(R.string.width);
                lengthTil.setVisibility(View.VISIBLE);
                shapeImageView.setImageResource(R.drawable.tank_rect);
                break;
            case 1:
                // For position 1 the height field holds the diameter and the width field holds the
                // length.
                heightText.setHint(R.string.diameter);
                widthText.setHint(R.string.length);
                lengthText.setText("");
                lengthTil.setVisibility(View.GONE);
                shapeImageView.setImageResource(R.drawable.tank_h_cy);
                break;
            case 2:
                heightText.setHint(R.string.height);
                widthText.setHint(R.string.diameter);
                lengthText.setText("");
                lengthTil.setVisibility(View.GONE);
                shapeImageView.setImageResource(R.drawable.tank_v_cy);
                break;
            case 3:
                heightText.setHint(R.string.diameter);
                widthText.setHint(R.string.width);
                lengthText.setText("");
                lengthTil.setVisibility(View.GONE);
                shapeImageView.setImageResource(R.drawable.tank_h_cp);
                break;
            case 4:
                heightText.setHint(R.string.height);
                widthText.setHint(R.string.diameter);
                lengthText.setText("");
                lengthTil.setVisibility(View.GONE);
                shapeImageView.setImageResource(R.drawable.tank_v_cp);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == nextBtn) {
            // Success is reported to onValidationSucceeded, which submits the form.
            beginValidation();
        }
    }
}
