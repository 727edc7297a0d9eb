/*
 * Loads the second help picture into pageImage and sets the page's text as its content
 * description, so screen readers read the picture; pageImage must already be bound.
 */
package com.obtarel.raqeb.hardware_ui;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.obtarel.raqeb.R;

/**
 * Help page 2: the home network and its password.
 */
public class HelpPage2 extends Fragment {

    ImageView pageImage;

    void setupImage() {
        pageImage.setImageResource(R.drawable.hw_help_page2);
        pageImage.setContentDescription(getString(R.string.hw_help_page2_text));
    }
}
