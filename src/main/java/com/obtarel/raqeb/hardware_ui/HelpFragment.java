package com.obtarel.raqeb.hardware_ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

/**
 * The help pages over the setup tabs: a pager of HelpPage1 to HelpPage3, a toggle for showing
 * them when the setup starts and a close button.
 */
public class HelpFragment extends Fragment {

    SharedPreferencesInterface_ prefs;
    RelativeLayout backgroundLayout;
    ViewPager pager;
    ToggleButton toggleButton;

    void setupViews() {
        // Touches on the help's background stay here instead of reaching the tabs below.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return HelpPage1_.builder().build();
                    case 1:
                        return HelpPage2_.builder().build();
                    default:
                        return HelpPage3_.builder().build();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        toggleButton.setChecked(prefs.showHelpOnStart().get());
    }

    void onToggle() {
        prefs.showHelpOnStart().put(toggleButton.isChecked());
    }

    void close() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideHelp();
        } else if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
