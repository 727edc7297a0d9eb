package com.obtarel.raqeb.hardware_ui;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.obtarel.raqeb.R;

/**
 * Help page 1: choosing the device to set up.
 */
public class HelpPage1 extends Fragment {

    ImageView pageImage;

    void setupImage() {
        pageImage.setImageResource(R.drawable.hw_help_page1);
        pageImage.setContentDescription(getString(R.string.hw_help_page1_text));
    }
}
