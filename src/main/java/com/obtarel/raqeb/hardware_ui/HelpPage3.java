/*
 * Loads the third help picture into pageImage and sets the page's text as its content description,
 * so screen readers read the picture; pageImage must already be bound.
 */
package com.obtarel.raqeb.hardware_ui;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.obtarel.raqeb.R;

/**
 * Help page 3: starting the setup and its result.
 */
public class HelpPage3 extends Fragment {

    ImageView pageImage;

    void setupImage() {
        pageImage.setImageResource(R.drawable.hw_help_page3);
        pageImage.setContentDescription(getString(R.string.hw_help_page3_text));
    }
}
