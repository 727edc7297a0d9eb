/*
 * An intro slide with no arguments or state that only inflates a fixed layout; it is not attached
 * to the container because the fragment manager adds the view itself.
 */
package com.obtarel.raqeb.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtarel.raqeb.R;

public class AboutWaterIntroFragment extends Fragment {


    public static AboutWaterIntroFragment newInstance() {
        return new AboutWaterIntroFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_about_app, container, false);
    }
}
