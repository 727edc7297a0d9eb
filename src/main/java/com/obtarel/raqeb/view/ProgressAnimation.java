/*
 * Animates a ProgressBar and its text label from one value to another, tinting the bar by level.
 * On each frame applyTransformation interpolates between from and to and picks a color from
 * waterLevelColors by tens of the value. It then caps the value at 100 and shows it both as bar
 * progress and as text followed by the localized percent symbol.
 */
package com.obtarel.raqeb.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtarel.raqeb.R;

import java.util.Locale;

public class ProgressAnimation extends Animation{
    private ProgressBar progressBar;
    private float from;
    private float  to;
    private TextView textView;
    private PorterDuff.Mode mode;
    private final Resources resources;
    /**
     * Eleven colors, indices 0 to 10. Index i serves values from 10i up to 10i+9, and index 10
     * serves 100 and above.
     */
    private String[] waterLevelColors = new String[]{"#ff0000", "#ff3333", "#ff4d4d", "#ff944d", "#ff6600", "#ff8533", "#ff944d"
        , "#4dcdff", "#33c6ff", "#1abfff", "#00B8FF"};

    public ProgressAnimation(ProgressBar progressBar, TextView textView, float from, float to, Resources resources) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
        this.textView = textView;
        this.resources = resources;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mode = PorterDuff.Mode.SCREEN;
        } else {
            mode = PorterDuff.Mode.SCREEN;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear interpolation: from 20 to 80 at interpolatedTime 0.5 gives 50.
        float value = from + (to - from) * interpolatedTime;
        // Values below 10, negatives included, take the first color.
        if (value < 10){
            progressBar.getProgressDrawable().setColorFilter(Color.parseColor(waterLevelColors[0]), mode);
        }else {
            // For example, 57.9 gives index 5, and 135 gives 13, which is capped to 10 so the
            // array index stays in range.
            int progressIndex = (int) value / 10;
            if (progressIndex > 10) {
                progressIndex = 10;
            }
            progressBar.getProgressDrawable().setColorFilter(Color.parseColor(waterLevelColors[progressIndex]), mode);
        }
            // The cap applies only to what is displayed; the color was already chosen from the
            // uncapped value. Values below zero are passed on unchanged.
            if(((int) value) > 100){
                value = 100;
            }

        progressBar.setProgress((int) value);
        // Formats with the default locale, so the digits follow the device language, e.g. "50" and
        // then the percent string.
        textView.setText(String.format(Locale.getDefault(), "%d", (int) value) + " " + resources.getString(R.string.percentage_symbol));
    }
}
